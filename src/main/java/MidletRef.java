import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it makes the one GameCanvas and hands it the display.
public final class MidletRef extends MIDlet {
   public static MidletRef midlet;
   private GameCanvas canvas;

   protected final void startApp() {
      // startApp runs again after every resume; the null check keeps a single canvas and a single
      // game loop.
      if (this.canvas == null) {
         midlet = this;
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.startGame();
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
