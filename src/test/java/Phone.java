import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM, headless, with the MIDlet class loader
 * the emulator gives a phone's jar; the game's statics are read through that loader. (Under
 * "--appclassloader system" the game's "/s".getClass().getResourceAsStream would look in the
 * JDK's own module on Java 9 and later and find none of the game's files.)
 */
final class Phone {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   private static ClassLoader loader;
   private static Graphics offscreen;
   static Object canvas;

   static synchronized void start() throws Exception {
      if (loader != null) {
         return;
      }
      // The in-memory record store gives each run fresh saves; 240 x 320 matches the offscreen
      // image and the tap points in PlayTest.
      final String[] args = {"--rms", "memory", "-d", "org/microemu/device/resizable/device.xml",
            "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "MidletRef"};
      // A daemon thread, so the emulator does not keep the JVM alive after the tests end.
      Thread phone = new Thread(() -> Headless.main(args), "phone");
      phone.setDaemon(true);
      phone.start();
      // Waits up to 200 x 50 ms = 10 s for the game and its canvas; if they never come, the next
      // line fails on a null MIDlet.
      for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null || !isGame()); ++i) {
         Thread.sleep(50);
      }
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      offscreen = Image.createImage(240, 320).getGraphics();
      canvas = display().getCurrent();
   }

   private static boolean isGame() {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // Another MIDlet may be current first; only MidletRef with a Displayable on screen counts.
      return midlet.getClass().getName().equals("MidletRef") && display() != null && display().getCurrent() != null;
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static Class<?> type(String name) throws Exception {
      return Class.forName(name, true, loader);
   }

   static Object get(String owner, String name) throws Exception {
      return field(owner, name).get(null);
   }

   static int num(String owner, String name) throws Exception {
      return ((Number) get(owner, name)).intValue();
   }

   static void set(String owner, String name, Object value) throws Exception {
      field(owner, name).set(null, value);
   }

   /**
    * Public fields of an instance, inherited ones included; used for actor fields.
    */
   static Object field(Object target, String name) throws Exception {
      Field f = target.getClass().getField(name);
      return f.get(target);
   }

   /**
    * Declared fields of a class loaded through the MIDlet loader, private ones included.
    */
   static Field field(String owner, String name) throws Exception {
      Field f = type(owner).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static Object call(String owner, String name, Object... args) throws Exception {
      return invoke(type(owner), null, name, args);
   }

   static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
      for (Method m : type.getDeclaredMethods()) {
         // Overloads are told apart only by parameter count, and the first match wins; boxed
         // arguments are unboxed by invoke.
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static int state() throws Exception {
      return num("GameCanvas", "state");
   }

   /** One frame of the game, painted offscreen on the phone's event thread between its own frames. */
   static void frame() throws Exception {
      onPhone(() -> {
         display().paint(offscreen);
         return true;
      });
   }

   /** Runs the body on the phone's event thread, between the game's frames. */
   static void onPhone(Check body) throws Exception {
      final Throwable[] failure = {null};
      final boolean[] ran = {false};
      // callSerially queues the body between the game's paints, so game state is read and changed
      // on the thread that runs the game.
      display().getDisplay().callSerially(() -> {
         try {
            body.holds();
         } catch (Throwable e) {
            failure[0] = e;
         }
         synchronized (ran) {
            ran[0] = true;
            ran.notifyAll();
         }
      });
      synchronized (ran) {
         // Waits up to 100 x 100 ms = 10 s; the flag also covers missed or spurious wakeups.
         for (int i = 0; i < 100 && !ran[0]; ++i) {
            ran.wait(100);
         }
      }
      // Assertion errors from the body are rethrown as they are, so the test reports the body's
      // own failure.
      if (failure[0] instanceof Exception) {
         throw (Exception) failure[0];
      } else if (failure[0] != null) {
         throw (Error) failure[0];
      } else if (!ran[0]) {
         throw new AssertionError("the phone ran nothing");
      }
   }

   static void frames(int count) throws Exception {
      for (int i = 0; i < count; ++i) {
         frame();
      }
   }

   interface Check {
      boolean holds() throws Exception;
   }

   /** Plays frames until the check holds; fails after the given number of frames. */
   static void until(Check check, int max, String what) throws Exception {
      for (int i = 0; i < max; ++i) {
         if (check.holds()) {
            return;
         }
         frame();
      }
      // One last check, so a check that first holds after the final frame still passes.
      if (!check.holds()) {
         throw new AssertionError("not reached in " + max + " frames: " + what + " (state " + state() + ")");
      }
   }

   static void untilState(int wanted, int max) throws Exception {
      until(() -> state() == wanted, max, "state " + wanted);
   }

   /** Presses and releases a key as the emulator does, with a frame in between, until the game has taken it. */
   static void key(int code) throws Exception {
      // The frame in between lets the game see the key held for at least one frame before it is
      // released.
      display().keyPressed(code);
      frame();
      display().keyReleased(code);
      frame();
      keysTaken();
   }

   /**
    * Frames until the game's key queue is empty. A soft key leaves one entry more than it sent,
    * as the game lets go of it itself, and the game reads one entry a frame.
    */
   static void keysTaken() throws Exception {
      until(() -> num("GameCanvas", "keyQueueHead") == num("GameCanvas", "keyQueueTail"), 5, "keys taken");
   }

   static void hold(int code, int count) throws Exception {
      display().keyPressed(code);
      frames(count);
      display().keyReleased(code);
      frame();
   }
}
