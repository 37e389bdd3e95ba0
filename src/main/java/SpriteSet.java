import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One actor type's animations, frames and boxes. Set format, big endian, after the u16 that
 * GameCanvas.loadGameData skips: an int byte count, then that many bytes holding
 * u8 state count; per state a u8 frame count, the frames as u16 (frame id << 5 | ticks) and
 * a u8 row of animValues; u8 row count and per row vx, vy, ax, ay as shorts (8.8);
 * u16 frame id count and per frame id its module, its draw offset x and y, the outer box
 * and the inner box {x1, y1, x2, y2}, all shorts relative to the actor's origin.
 */
public final class SpriteSet {
   public static long[] levelMasks;
   public static int[] sizes;
   public int size;
   public byte[] data;
   public byte[][] frameData;
   public int[] frameCounts;
   public byte[] animIndex;
   public short[] animValues;
   public short[] frames;                      // Per frame id: {module, offset x, offset y}
   public short[] boxes;                       // Per frame id: outer box, inner box
   public SpriteSheet sheet;

   public final void load(DataInputStream stream, int index) throws Exception {
      this.size = GameCanvas.readInt(stream);
      this.data = new byte[this.size];
      GameCanvas.readBytesInto(stream, this.data, 0, this.size);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
      // The & 0xff keeps each count in 0 to 255.
      int states = GameCanvas.readUnsignedByte(in) & 0xff;
      this.frameData = new byte[states][];
      this.frameCounts = new int[states];
      this.animIndex = new byte[states];

      for (int i = 0; i < states; ++i) {
         this.frameCounts[i] = GameCanvas.readUnsignedByte(in) & 0xff;
         // Two bytes per frame, one big-endian u16 (frame id << 5 | ticks); bytes {0, 10} are
         // frame id 0 held for 10 ticks.
         this.frameData[i] = new byte[this.frameCounts[i] * 2];
         GameCanvas.readBytesInto(in, this.frameData[i], 0, this.frameData[i].length);
         this.animIndex[i] = GameCanvas.readSignedByte(in);
      }

      // Four shorts per row, so 3 rows give 12 values; in 8.8 the short 0x0180 is 1.5 px.
      this.animValues = new short[(GameCanvas.readUnsignedByte(in) & 0xff) * 4];
      for (int i = 0; i < this.animValues.length; ++i) {
         this.animValues[i] = GameCanvas.readShortBE(in);
      }

      int count = GameCanvas.readUnsignedShortBE(in);
      // frames and boxes share the frame id as index, with strides of 3 and 8 shorts.
      this.frames = new short[count * 3];
      this.boxes = new short[count * 8];
      for (int i = 0; i < count; ++i) {
         for (int j = 0; j < 3; ++j) {
            this.frames[i * 3 + j] = GameCanvas.readShortBE(in);
         }

         for (int j = 0; j < 8; ++j) {
            this.boxes[i * 8 + j] = GameCanvas.readShortBE(in);
         }
      }
   }

   // Draws a frame with the actor's origin at (x, y); the flips mirror it about that origin.
   public final void drawFrame(int spriteId, int frameId, int x, int y, boolean flipX, boolean flipY) {
      // Until a prepared sheet is attached, drawing does nothing.
      if (this.sheet == null || this.sheet.image == null) {
         return;
      }

      int module = this.frames[frameId * 3];
      int left = this.frames[frameId * 3 + 1];
      int top = this.frames[frameId * 3 + 2];
      int transform = 0;
      if (flipX) {
         // The module's span is mirrored about the origin: offset 2 with width 44 becomes -46, so
         // it covers -46 to -2.
         left = -left - this.sheet.moduleSizes[module * 2];
         // 2, 1 and 3 are the drawRegion transforms Sprite.TRANS_MIRROR, TRANS_MIRROR_ROT180 and
         // TRANS_ROT180; both flips together give 3.
         transform = 2;
      }

      if (flipY) {
         top = -top - this.sheet.moduleSizes[module * 2 + 1];
         transform = flipX ? 3 : 1;
      }

      // 20 is Graphics.TOP | Graphics.LEFT, so (x + left, y + top) is the module's top-left
      // corner.
      this.sheet.drawModule(GameCanvas.screen, module, x + left, y + top, transform, 20);
   }
}
