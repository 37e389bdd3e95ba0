import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into modules (rectangles of the image). Sheet file format, big endian:
 * u16 module count; per module x, y, width, height as u16; then an int byte count and
 * that many bytes of PNG.
 */
public final class SpriteSheet {
   public Image image;
   public short[] modules;                     // Per module: {x, y}
   public short[] moduleSizes;                 // Per module: {width, height}
   public byte[] imageData;
   public int originX;
   public int originY;
   public int color;

   public final void load(String path) {
      try {
         // The resource is looked up through String's class, so the path must start with "/"; a
         // relative name would be taken against java.lang.
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         int count = GameCanvas.readUnsignedShortBE(stream);
         this.modules = new short[count * 2];
         this.moduleSizes = new short[count * 2];

         for (int i = 0; i < count; ++i) {
            // The (short) casts keep the u16 bit pattern, so values over 32767 read back negative.
            this.modules[i * 2] = (short) GameCanvas.readUnsignedShortBE(stream);
            this.modules[i * 2 + 1] = (short) GameCanvas.readUnsignedShortBE(stream);
            this.moduleSizes[i * 2] = (short) GameCanvas.readUnsignedShortBE(stream);
            this.moduleSizes[i * 2 + 1] = (short) GameCanvas.readUnsignedShortBE(stream);
         }

         this.imageData = new byte[GameCanvas.readInt(stream)];
         GameCanvas.readBytesInto(stream, this.imageData, 0, this.imageData.length);
         stream.close();
      } catch (Exception e) {
         System.out.println("SpriteSheet Exception " + path);
         e.printStackTrace();
      }
   }

   public final void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   // Decodes the PNG read by load; the bytes are dropped once the image exists.
   public final void prepare() {
      try {
         // Later calls do nothing: the image is kept and the PNG bytes are already gone.
         if (this.image == null && this.imageData != null) {
            this.image = Image.createImage(this.imageData, 0, this.imageData.length);
            this.imageData = null;
         }
      } catch (Exception e) {
         System.out.println("SpriteSheet prepare Exception");
         e.printStackTrace();
      }
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void drawModule(Graphics g, int module, int x, int y, int transform, int anchor) {
      if (this.image == null) {
         return;
      }

      // The sheet origin shifts every module drawn from this sheet.
      g.drawRegion(this.image, this.modules[module * 2], this.modules[module * 2 + 1], this.moduleSizes[module * 2], this.moduleSizes[module * 2 + 1], transform, x + this.originX, y + this.originY, anchor);
   }
}
