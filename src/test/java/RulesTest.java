/*
 * Checks single rules of GameCanvas and Actor by calling them directly through reflection. Each
 * check runs inside Phone.onPhone, on the phone's event thread, so that it never overlaps one of
 * the game's frames. The checks set statics, spawn actors into the shared pool and paint into
 * offscreen images. Most of them put back the statics they change, in finally blocks or in
 * withBareTank, so that PlayTest still finds the game as it left it. The class setup waits until
 * the game has loaded its sprite sets, because most checks use them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each run on the phone's event thread against the loaded game. */
public class RulesTest {
   @BeforeClass
   public static void phone() throws Exception {
      Phone.start();
      // spriteSets is null until loading ends, and the checks need the frame sets, so up to 400
      // frames are played first.
      Phone.until(() -> Phone.get("GameCanvas", "spriteSets") != null, 400, "the game's data loaded");
   }

   static Object actor(String name, Object target) throws Exception {
      // Reads a public instance field by name from any object, not only from actors.
      return Phone.field(target, name);
   }

   static int num(Object target, String name) throws Exception {
      return ((Number) Phone.field(target, name)).intValue();
   }

   static void put(Object target, String name, Object value) throws Exception {
      // Writes a public instance field; a boxed int or boolean is unboxed to the field's primitive
      // type.
      target.getClass().getField(name).set(target, value);
   }

   static int slot(Object actor) throws Exception {
      // The actor's index in the pool; -1 once it is released.
      return num(actor, "slot");
   }

   @Test
   public void actorPoolMovesSlotsBetweenFreeAndActiveLists() throws Exception {
      Phone.onPhone(() -> {
         Object owners = Phone.get("GameCanvas", "objectActors");
         // After a reset, two activations take slots 0 and 1. Each one is pushed onto the front of
         // the active list, so activeHead is 1, and the free list starts at slot 2.
         Phone.call("GameCanvas", "resetActors");
         Object first = Phone.call("GameCanvas", "activateActor", -1, true);
         Object second = Phone.call("GameCanvas", "activateActor", -1, true);
         assertEquals(0, slot(first));
         assertEquals(1, slot(second));
         assertEquals(1, Phone.num("GameCanvas", "activeHead"));
         assertEquals(2, Phone.num("GameCanvas", "freeHead"));
         assertEquals(2, Phone.num("GameCanvas", "activeCount"));
         // Activation with object index -1 stores -64 in the actor, and activating the same actor
         // again stores -128.
         assertEquals(-64, num(first, "objectIndex"));
         // A released slot goes back to the front of the free list, and slot 1, which pointed to
         // slot 0, now ends the active list with -1.
         assertSame(first, Phone.call("GameCanvas", "releaseActor", 0));
         assertEquals(0, Phone.num("GameCanvas", "freeHead"));
         assertEquals(-1, ((short[]) Phone.get("GameCanvas", "nextActor"))[1]);
         assertEquals(-1, slot(first));
         Object again = Phone.call("GameCanvas", "activateActor", -1, true);
         assertSame(first, again);
         assertEquals(-128, num(again, "objectIndex"));
         // Releasing a slot that is not active, or an actor whose cooldown is still above 0,
         // returns null.
         assertNull(Phone.call("GameCanvas", "releaseActor", 5));
         put(again, "cooldown", 3);
         assertNull(Phone.call("GameCanvas", "releaseActor", 0));
         // With objectActors set to {4}, object 0 already has an owner and cannot be activated
         // again.
         Phone.set("GameCanvas", "objectActors", new short[] {4});
         assertNull(Phone.call("GameCanvas", "activateActor", 0, false));
         Phone.call("GameCanvas", "resetActors");
         // The real ownership table is put back and the pool emptied, so the game rebuilds its
         // actors on its own.
         Phone.set("GameCanvas", "objectActors", owners);
         assertEquals(-1, Phone.num("GameCanvas", "activeHead"));
         return true;
      });
   }

   @Test
   public void keysMapToBitsAndCountPressHoldAndDoubleTap() throws Exception {
      Phone.onPhone(() -> {
         // FIRE (-5) maps to bit 1 << 20, and UP (-1) and key '2' (50) map to the same bit. Key
         // '5' (53) maps to 512 and '#' (35) maps to 131072, while 'c' (99) maps to no bit.
         assertEquals(1048576, Phone.call("GameCanvas", "mapKey", -5));
         assertEquals(Phone.call("GameCanvas", "mapKey", -1), Phone.call("GameCanvas", "mapKey", 50));
         assertEquals(512, Phone.call("GameCanvas", "mapKey", 53));
         assertEquals(131072, Phone.call("GameCanvas", "mapKey", 35));
         assertEquals(0, Phone.call("GameCanvas", "mapKey", 99));
         Object canvas = Phone.canvas;
         Class<?> type = canvas.getClass();
         // Empties the queue and clears the key bits, so input left over from play cannot change
         // the results.
         Phone.set("GameCanvas", "keyQueueHead", Phone.get("GameCanvas", "keyQueueTail"));
         Phone.set("GameCanvas", "keyState", 0);
         Phone.set("GameCanvas", "keysHeld", 0);
         Phone.set("GameCanvas", "lastPressed", 0);
         Phone.invoke(type, canvas, "keyPressed", -1);
         Phone.call("GameCanvas", "updateKeys");
         // A press reads as pressed for one update only, but as held until a release is taken.
         assertTrue((Boolean) Phone.call("GameCanvas", "isKeyPressed", 1));
         assertTrue((Boolean) Phone.call("GameCanvas", "isKeyHeld", 1));
         Phone.call("GameCanvas", "updateKeys");
         assertFalse((Boolean) Phone.call("GameCanvas", "isKeyPressed", 1));
         assertTrue((Boolean) Phone.call("GameCanvas", "isKeyHeld", 1));
         // The release and the new press are queued together. The game takes one entry per update:
         // the first update takes the release, and the second takes the press and counts it as a
         // double tap.
         Phone.invoke(type, canvas, "keyReleased", -1);
         Phone.invoke(type, canvas, "keyPressed", -1);
         Phone.call("GameCanvas", "updateKeys");
         assertFalse((Boolean) Phone.call("GameCanvas", "isKeyHeld", 1));
         Phone.call("GameCanvas", "updateKeys");
         assertEquals(1, Phone.num("GameCanvas", "keysDoubleTapped"));
         Phone.invoke(type, canvas, "keyReleased", -1);
         Phone.set("GameCanvas", "keyQueueHead", Phone.get("GameCanvas", "keyQueueTail"));
         // With the queue empty, five entries fit and a sixth is refused.
         for (int i = 0; i < 5; ++i) {
            assertTrue((Boolean) Phone.call("GameCanvas", "enqueueKey", i));
         }
         assertFalse((Boolean) Phone.call("GameCanvas", "enqueueKey", 9));
         // Drops the test's entries so the game never plays them as input.
         Phone.set("GameCanvas", "keyQueueHead", Phone.get("GameCanvas", "keyQueueTail"));
         Phone.set("GameCanvas", "keyState", 0);
         Phone.call("GameCanvas", "updateKeys");
         return true;
      });
   }

   @Test
   public void scoresAreStoredAsFiveDigitsEach() throws Exception {
      Phone.onPhone(() -> {
         int[] saved = ((int[]) Phone.get("GameCanvas", "highScores")).clone();
         int[] scores = {12345, 7, 0, 99999, 500, 1};
         // Each score takes five bytes of decimal digits, most significant first: 12345 gives
         // 1,2,3,4,5 and 7 gives 0,0,0,0,7.
         Phone.call("GameCanvas", "encodeScores", (Object) scores);
         byte[] record = (byte[]) Phone.get("GameCanvas", "scoreRecord");
         assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, java.util.Arrays.copyOfRange(record, 0, 5));
         assertArrayEquals(new byte[] {0, 0, 0, 0, 7}, java.util.Arrays.copyOfRange(record, 5, 10));
         // Decoding reverses the encoding for all six scores, including 0 and the five-digit
         // maximum 99999.
         Phone.call("GameCanvas", "decodeScores");
         assertArrayEquals(scores, (int[]) Phone.get("GameCanvas", "highScores"));
         // Copies the saved values back into the same array the game holds, not into a new one.
         System.arraycopy(saved, 0, (int[]) Phone.get("GameCanvas", "highScores"), 0, 6);
         return true;
      });
   }

   @Test
   public void wrapTextBreaksLinesAndPagesToThePanel() throws Exception {
      Phone.onPhone(() -> {
         // A text that already fits comes back as one page unchanged, and its '|' stays as a line
         // break.
         assertArrayEquals(new String[] {"ab|cd"}, (String[]) Phone.call("GameCanvas", "wrapText", "ab|cd", 1, 1, 150, 120, 1));
         StringBuilder text = new StringBuilder();
         for (int i = 0; i < 40; ++i) {
            text.append("word").append(i).append(' ');
         }
         String[] pages = (String[]) Phone.call("GameCanvas", "wrapText", text.toString(), 1, 1, 150, 120, 1);
         assertTrue(pages.length > 1);
         // Font.getFont(0, 2, 8) is the small italic system font, used here to measure the wrapped
         // lines.
         Font font = Font.getFont(0, 2, 8);
         int lines = 0;
         for (String page : pages) {
            for (String line : page.split("\\|")) {
               // Every wrapped line must be narrower than 140 px; the line itself is the failure
               // message.
               assertTrue(line, font.stringWidth(line) < 140);
               ++lines;
            }
         }
         assertTrue(lines > 6);
         // Joining the pages and removing the '|' marks gives back the input, so wrapping adds
         // only breaks and drops no characters, spaces included.
         assertEquals(text.toString(), String.join("", pages).replace("|", ""));
         return true;
      });
   }

   @Test
   public void parseTableReadsRowsOfCommaSeparatedNumbers() throws Exception {
      Phone.onPhone(() -> {
         String[] saved = (String[]) Phone.get("GameCanvas", "strings");
         // The test strings are put in place of the game's table, and the finally block restores
         // the real table even when an assertion fails.
         Phone.set("GameCanvas", "strings", new String[] {"x", " 1,2,3 ", "-4,5", "70000"});
         try {
            // Rows 1 to 3 are read. Spaces around a row are ignored, a minus sign is kept, and
            // 70000 is cut to a short: 70000 - 65536 = 4464.
            short[][] table = (short[][]) Phone.call("Actor", "parseTable", 1, 3);
            assertArrayEquals(new short[] {1, 2, 3}, table[0]);
            assertArrayEquals(new short[] {-4, 5}, table[1]);
            assertArrayEquals(new short[] {(short) 70000}, table[2]);
         } finally {
            Phone.set("GameCanvas", "strings", saved);
         }
         // In the real tables, each typeConfig row has 7 values and each animConfig row has 14.
         assertEquals(7, ((short[][]) Phone.get("Actor", "typeConfig"))[0].length);
         assertEquals(14, ((short[][]) Phone.get("Actor", "animConfig"))[0].length);
         return true;
      });
   }

   /** A level object record: length, type, state, flags, layer, argument bytes, x, y, bounds, arguments. */
   static byte[] record(int type, int state, int flags, int x, int y, short[] bounds, short... args) {
      // The fixed fields take 22 bytes, and each argument adds 2; the length field holds 16 plus 2
      // per argument.
      ByteBuffer data = ByteBuffer.allocate(22 + args.length * 2);
      // The layer byte is always 12, and the byte after it gives the argument length in bytes.
      data.putShort((short) (16 + args.length * 2)).put((byte) type).put((byte) state).putInt(flags).put((byte) 12);
      data.put((byte) (args.length * 2)).putShort((short) x).putShort((short) y);
      for (short value : bounds) {
         data.putShort(value);
      }
      for (short value : args) {
         data.putShort(value);
      }
      return data.array();
   }

   @Test
   public void levelObjectsAreParsedAndLoadedIntoActors() throws Exception {
      Phone.onPhone(() -> {
         byte[] one = record(19, 1, 0x12, 40, 300, new short[] {0, 290, 240, 300});
         byte[] two = record(32, 0, 0, 262, 400, new short[] {0, 380, 240, 390}, (short) 2, (short) 4, (short) -1, (short) 15);
         ByteBuffer level = ByteBuffer.allocate(2 + one.length + two.length + 1);
         // The level holds a u16 object count, the two records and a final zero byte.
         level.putShort((short) 2).put(one).put(two).put((byte) 0);
         Object saved = Phone.get("GameCanvas", "levelData");
         Phone.set("GameCanvas", "levelData", level.array());
         try {
            Phone.call("GameCanvas", "parseLevelObjects");
            assertEquals(2, Phone.num("GameCanvas", "objectCount"));
            // objectOffsets holds where each record starts: 2 for the first, just after the count,
            // and 2 plus the first record's length for the second.
            assertArrayEquals(new int[] {2, 2 + one.length}, (int[]) Phone.get("GameCanvas", "objectOffsets"));
            assertArrayEquals(new int[] {0x12, 0}, (int[]) Phone.get("GameCanvas", "objectFlags"));
            assertArrayEquals(new short[] {0, 290, 240, 300, 0, 380, 240, 390}, (short[]) Phone.get("GameCanvas", "objectBounds"));
            assertEquals(0, Phone.num("GameCanvas", "triggerCount"));
            // A new actor is loaded straight from the level bytes at a record's offset.
            Object actor = Phone.type("Actor").getConstructor().newInstance();
            Phone.invoke(actor.getClass(), actor, "load", level.array(), 2 + one.length);
            assertEquals(32, num(actor, "type"));
            // Pixel positions are stored in 8.8, so x 262 becomes 262 << 8 = 67072.
            assertEquals(262 << 8, num(actor, "posX"));
            assertEquals(400 << 8, num(actor, "posY"));
            assertArrayEquals(new short[] {2, 4, -1, 15}, (short[]) actor("args", actor));
            Phone.invoke(actor.getClass(), actor, "load", level.array(), 2);
            // Flags 0x12 leave flipX off and set flipY.
            assertFalse((Boolean) actor("flipX", actor));
            assertTrue((Boolean) actor("flipY", actor));
            assertEquals(1, num(actor, "state"));
            // The frame set is picked by type, so type 19 gets spriteSets[19].
            assertSame(((Object[]) Phone.get("GameCanvas", "spriteSets"))[19], actor("frameSet", actor));
         } finally {
            Phone.set("GameCanvas", "levelData", saved);
         }
         return true;
      });
   }

   static Object tank(int x, int y) throws Exception {
      // A new Actor with the first sprite set, placed at pixel (x, y) in 8.8.
      Object tank = Phone.type("Actor").getConstructor().newInstance();
      put(tank, "frameSet", ((Object[]) Phone.get("GameCanvas", "spriteSets"))[0]);
      put(tank, "posX", x << 8);
      put(tank, "posY", y << 8);
      return tank;
   }

   @Test
   public void getRectMirrorsTheFrameBoxesAboutTheOrigin() throws Exception {
      Phone.onPhone(() -> {
         Object tank = tank(100, 50);
         short[] out = new short[4];
         // Box 0 at origin (100, 50) is the first frame's outer box {2, -10, 42, 10} moved by the
         // origin: x 102 to 142, y 40 to 60.
         Phone.invoke(tank.getClass(), tank, "getRect", 0, out);
         assertArrayEquals(new short[] {102, 40, 142, 60}, out);
         put(tank, "flipX", true);
         Phone.invoke(tank.getClass(), tank, "getRect", 0, out);
         // flipX mirrors the x edges about the origin: 100 - 42 = 58 and 100 - 2 = 98.
         assertArrayEquals(new short[] {58, 40, 98, 60}, out);
         put(tank, "flipY", true);
         Phone.invoke(tank.getClass(), tank, "getRect", 1, out);
         // With both flips, inner box {0, 0, 1, 1} becomes x 99 to 100 and y 49 to 50.
         assertArrayEquals(new short[] {99, 49, 100, 50}, out);
         return true;
      });
   }

   @Test
   public void damageStepsThroughThresholdsAndHealingStopsAtTheCap() throws Exception {
      withBareTank(() -> {
         Phone.set("GameCanvas", "cheatUnlocked", false);
         Object tank = Phone.get("Actor", "player");
         // Damage thresholds are 7 and 4, and the bare tank starts at 10 health.
         assertArrayEquals(new int[] {7, 4}, (int[]) Phone.get("Actor", "damageThresholds"));
         assertEquals(10, num(tank, "health"));
         // The boss stands on the tank at 12 px, 160 px; spawn's 3072 is 12 << 8, so their boxes
         // meet.
         Object boss = tank(12, 160);
         put(boss, "frameSet", ((Object[]) Phone.get("GameCanvas", "spriteSets"))[14]);
         // 3 damage takes health from 10 to 7, which reaches the first threshold, so the state
         // becomes 1.
         assertTrue((Boolean) Phone.call("Actor", "checkBossContact", boss, 3));
         assertEquals(7, num(tank, "health"));
         assertEquals(1, num(tank, "state"));
         // Right after a hit the tank is invulnerable and the contact does nothing, until the flag
         // is cleared by hand.
         assertFalse((Boolean) Phone.call("Actor", "checkBossContact", boss, 3));
         Phone.set("Actor", "invulnerable", false);
         // Health 7 - 3 = 4 reaches the second threshold, so the state becomes 2.
         Phone.call("Actor", "checkBossContact", boss, 3);
         assertEquals(2, num(tank, "state"));
         Object heal = Phone.call("Actor", "spawn", 24, 2, 3072, 160 << 8, false);
         put(heal, "phase", 2);
         // A heal pickup taken in phase 2 adds 3: 4 becomes 7, and the state drops back to 1.
         Phone.call("Actor", "updatePickup", heal);
         assertEquals(7, num(tank, "health"));
         assertEquals(1, num(tank, "state"));
         for (int i = 0; i < 2; ++i) {
            heal = Phone.call("Actor", "spawn", 24, 2, 3072, 160 << 8, false);
            put(heal, "phase", 2);
            Phone.call("Actor", "updatePickup", heal);
         }
         // Two more heals give 7 + 3 = 10, and then 10 again, because health stops at the cap.
         assertEquals(10, num(tank, "health"));
         Phone.set("Actor", "invulnerable", false);
         // 12 damage from 10 health puts the tank into state 3 and sets status flag 0x10.
         Phone.call("Actor", "checkBossContact", boss, 12);
         assertEquals(3, num(tank, "state"));
         assertEquals(0x10, num(tank, "statusFlags") & 0x10);
         Phone.set("Actor", "invulnerable", false);
         // With the cheat on, a hit leaves health at 5 and does not make the tank invulnerable.
         Phone.set("GameCanvas", "cheatUnlocked", true);
         put(tank, "health", 5);
         Phone.call("Actor", "checkBossContact", boss, 3);
         assertEquals(5, num(tank, "health"));
         assertFalse((Boolean) Phone.get("Actor", "invulnerable"));
         return true;
      });
   }

   @Test
   public void resultsScreenTakesStarsForKillRateAndHealthLost() throws Exception {
      Phone.onPhone(() -> {
         int saved = Phone.state();
         byte[] record = (byte[]) Phone.get("GameCanvas", "levelRecord");
         byte[] kept = record.clone();
         Phone.call("GameCanvas", "resetActors");
         Phone.set("GameCanvas", "levelIndex", 0);
         Object tank = Phone.call("Actor", "spawn", 0, 0, 3072, 160 << 8, false);
         Graphics g = Image.createImage(240, 320).getGraphics();
         // strings[76] holds the level's kill target; killCount is set as a percentage of it.
         String target = ((String[]) Phone.get("GameCanvas", "strings"))[76];
         Object stage = Phone.get("Actor", "clearStage");
         Phone.set("Actor", "clearStage", 1);
         try {
            // State 32 is the results screen, and painting it stores the stars in levelRecord[4].
            Phone.call("GameCanvas", "setState", 32);
            // Each case gives the kill rate in percent, the health left and the expected stars.
            // For example, a full kill rate with 10 health earns 5, and the same rate with 6
            // health earns 2.
            int[][] cases = {{100, 10, 5}, {90, 10, 4}, {90, 6, 2}, {50, 0, 0}};
            for (int[] c : cases) {
               record[4] = 0;
               Phone.set("Actor", "killCount", c[0] * Integer.parseInt(target) / 100);
               put(tank, "health", c[1]);
               Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "paint", g);
               assertEquals("kill rate " + c[0] + ", health " + c[1], c[2], record[4]);
            }
            // A record of 4 stars is not lowered by a poorer run with no kills.
            record[4] = 4;
            Phone.set("Actor", "killCount", 0);
            put(tank, "health", 10);
            Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "paint", g);
            assertEquals(4, record[4]);
         } finally {
            // Restores the record in place, because the game keeps this same array.
            System.arraycopy(kept, 0, record, 0, kept.length);
            Phone.set("Actor", "clearStage", stage);
            Phone.call("GameCanvas", "resetActors");
            Phone.call("GameCanvas", "setState", saved);
         }
         return true;
      });
   }

   @Test
   public void spriteSetAndSheetLoadTheirFiles() throws Exception {
      Phone.onPhone(() -> {
         Object sheet = Phone.type("SpriteSheet").getConstructor().newInstance();
         // Loads the sheet the game reads as a resource, then decodes its image.
         Phone.invoke(sheet.getClass(), sheet, "load", "/player");
         Phone.invoke(sheet.getClass(), sheet, "prepare");
         Image image = (Image) actor("image", sheet);
         assertEquals(44, image.getWidth());
         assertEquals(48, image.getHeight());
         // The sheet has two modules of 44 by 24 that fill the 44 by 48 image, and the PNG bytes
         // are dropped after decoding.
         assertArrayEquals(new short[] {44, 24, 44, 24}, (short[]) actor("moduleSizes", sheet));
         assertNull(actor("imageData", sheet));
         Object set = Phone.type("SpriteSet").getConstructor().newInstance();
         // The game data file is read from the build output. 2 + 33 * 9 + 2 bytes are skipped to
         // reach the first set's int byte count.
         try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/a"))) {
            in.skipBytes(2 + 33 * 9 + 2);
            Phone.invoke(set.getClass(), set, "load", in, 0);
         }
         assertEquals(((int[]) Phone.get("SpriteSet", "sizes"))[0], num(set, "size"));
         assertEquals(11, ((int[]) actor("frameCounts", set)).length);
         assertEquals(4, ((int[]) actor("frameCounts", set))[3]);
         // State 0's only frame is u16 10: frame id 10 >> 5 = 0, shown for 10 & 31 = 10 ticks.
         assertArrayEquals(new byte[] {0, 10}, ((byte[][]) actor("frameData", set))[0]);
         // Frame id 0 has outer box {2, -10, 42, 10} and inner box {0, 0, 1, 1}.
         assertArrayEquals(new short[] {2, -10, 42, 10, 0, 0, 1, 1}, java.util.Arrays.copyOf((short[]) actor("boxes", set), 8));
         put(set, "sheet", sheet);
         Image screen = Image.createImage(240, 320);
         Graphics g = screen.getGraphics();
         Object keep = Phone.get("GameCanvas", "screen");
         // drawFrame paints to GameCanvas.screen, so an offscreen Graphics is put there and the
         // real one restored afterwards.
         Phone.set("GameCanvas", "screen", g);
         try {
            Phone.invoke(set.getClass(), set, "drawFrame", 0, 0, 100, 50, false, false);
            Phone.invoke(set.getClass(), set, "drawFrame", 0, 1, 100, 150, true, false);
         } finally {
            Phone.set("GameCanvas", "screen", keep);
         }
         int[] pixel = new int[1];
         // The unflipped frame covers (120, 45), to the right of its origin at x 100.
         screen.getRGB(pixel, 0, 1, 120, 45, 1, 1);
         assertEquals(0x3ca03c, pixel[0] & 0xffffff);
         // The frame drawn with flipX lies left of its origin, so it covers (80, 145) and its
         // colour is missing at (120, 145).
         screen.getRGB(pixel, 0, 1, 80, 145, 1, 1);
         assertEquals(0xa0c83c, pixel[0] & 0xffffff);
         screen.getRGB(pixel, 0, 1, 120, 145, 1, 1);
         assertNotEquals(0xa0c83c, pixel[0] & 0xffffff);
         return true;
      });
   }

   /** A tank with no orbs and no wingman, as the actor that the others aim at. */
   static Object bareTank() throws Exception {
      // Levels of -1 in slots 2 and 4 leave out the orbs and the wingman, so no actor of either
      // kind joins the tank.
      byte[] levels = (byte[]) Phone.get("Actor", "weaponLevels");
      levels[2] = -1;
      levels[4] = -1;
      Phone.call("GameCanvas", "resetActors");
      // The tank is spawned at 12 px by 160 px; 3072 is 12 << 8.
      return Phone.call("Actor", "spawn", 0, 0, 3072, 160 << 8, false);
   }

   /** Runs the body on the phone with a bare tank, then puts back the pool, tank, gear and flags. */
   static void withBareTank(Phone.Check body) throws Exception {
      Phone.onPhone(() -> {
         // Saves the player, the cheat flag and a copy of the weapon levels before the bare tank
         // replaces them.
         Object saved = Phone.get("Actor", "player");
         Object cheat = Phone.get("GameCanvas", "cheatUnlocked");
         byte[] levels = ((byte[]) Phone.get("Actor", "weaponLevels")).clone();
         try {
            bareTank();
            return body.holds();
         } finally {
            System.arraycopy(levels, 0, (byte[]) Phone.get("Actor", "weaponLevels"), 0, levels.length);
            Phone.call("GameCanvas", "resetActors");
            Phone.set("Actor", "player", saved);
            Phone.set("GameCanvas", "cheatUnlocked", cheat);
            // The boss and invulnerability flags are set to false instead of restored, since the
            // checks may set either one.
            Phone.set("Actor", "bossActive", false);
            Phone.set("Actor", "invulnerable", false);
         }
      });
   }

   static int effects(int state) throws Exception {
      int n = 0;
      // Scans every pooled actor and not the active list; slot >= 0 picks the active ones, here
      // actors of type 20 in the given state.
      for (Object actor : (Object[]) Phone.get("GameCanvas", "actors")) {
         if (slot(actor) >= 0 && num(actor, "type") == 20 && num(actor, "state") == state) {
            ++n;
         }
      }
      return n;
   }

   @Test
   public void bombScoresEachEnemyOnceAndShieldOrbsBlockBullets() throws Exception {
      withBareTank(() -> {
         short[][] types = (short[][]) Phone.get("Actor", "typeConfig");
         Object enemy = Phone.call("Actor", "spawn", 1, 0, 200 << 8, 100 << 8, false);
         Object bullet = Phone.call("Actor", "spawn", 22, 23, 150 << 8, 100 << 8, false);
         Object shot = Phone.call("Actor", "spawn", 19, 5, 12 << 8, 60 << 8, false);
         // The mine is spawned after bossActive is set, so it takes part in the bomb check.
         Phone.set("Actor", "bossActive", true);
         Object mine = Phone.call("Actor", "spawn", 19, 0, 12 << 8, 200 << 8, false);
         Phone.set("Actor", "score", 0);
         // The bomb adds the enemy's score typeConfig[0][6] once, moves the enemy to sub-state 1,
         // releases the bullet and the shot, and sets off the mine (state 2).
         Phone.call("Actor", "detonateBomb");
         assertEquals(types[0][6], Phone.num("Actor", "score"));
         assertEquals(1, num(enemy, "subState"));
         assertEquals(-1, slot(bullet));
         assertEquals(-1, slot(shot));
         assertEquals(2, num(mine, "state"));

         bareTank();
         short[][] kinds = (short[][]) Phone.get("Actor", "animConfig");
         // A fresh bare tank and a single orb, which orbitPlayer places around the tank.
         Object orb = Phone.call("Actor", "spawn", 26, 0, 0, 0, false);
         Phone.call("Actor", "orbitPlayer", orb);
         put(orb, "linkedSlot", num(orb, "linkedSlot") - 20);
         put(orb, "configIndex", 0);
         // The bullet is spawned at the orb's position, so the orb's next step meets it.
         bullet = Phone.call("Actor", "spawn", 22, (int) kinds[3][7], num(orb, "posX"), num(orb, "posY"), false);
         put(bullet, "configIndex", 3);
         put(bullet, "phase", 3);
         Phone.set("Actor", "score", 0);
         // The orb releases the bullet and adds kinds[3][11] to the score. It leaves one type 20
         // actor in state 2 and none in state 3.
         Phone.call("Actor", "orbitPlayer", orb);
         assertEquals(-1, slot(bullet));
         assertEquals(kinds[3][11], Phone.num("Actor", "score"));
         assertEquals(1, effects(2));
         assertEquals(0, effects(3));
         return true;
      });
   }

   @Test
   public void wingmanSetsOffLiveMinesOnly() throws Exception {
      withBareTank(() -> {
         ((byte[]) Phone.get("Actor", "weaponLevels"))[4] = 0;
         Object wingman = Phone.call("Actor", "spawn", 27, 2, 100 << 8, 100 << 8, false);
         Phone.set("Actor", "bossActive", true);
         // The mine is spawned after bossActive is set and then moved to x 100, under the wingman.
         Object mine = Phone.call("Actor", "spawn", 19, 0, 12 << 8, 100 << 8, false);
         put(mine, "posX", 100 << 8);
         Phone.invoke(wingman.getClass(), wingman, "changeState", 2, true);
         put(wingman, "phase", 2);
         // In state 2 and phase 2 the wingman sets off the live mine (state 2) and moves to state
         // 5.
         Phone.call("Actor", "updateOption", wingman);
         assertEquals(2, num(mine, "state"));
         assertEquals(5, num(wingman, "state"));
         Phone.invoke(wingman.getClass(), wingman, "changeState", 0, true);
         put(wingman, "phase", 2);
         put(mine, "frameIndex", 2);
         // A mine already set off is left alone: the wingman stays in state 0 and the mine's frame
         // index stays at 2.
         Phone.call("Actor", "updateOption", wingman);
         assertEquals(0, num(wingman, "state"));
         assertEquals(2, num(mine, "frameIndex"));
         return true;
      });
   }

   @Test
   public void shotsAimedFromWithinOneStepOfTheirMarkKeepFlying() throws Exception {
      withBareTank(() -> {
         Object tank = Phone.get("Actor", "player");
         Class<?> type = tank.getClass();
         Object aimed = Phone.call("Actor", "spawn", 22, 23, 14 << 8, 160 << 8, false);
         put(aimed, "configIndex", 0);
         // The bullet starts 2 px to the right of the tank (14 px against 12 px) and still flies
         // at -512, that is 2 px a frame toward it, and not at 0.
         Phone.invoke(type, aimed, "aimBullet", tank);
         assertEquals(-512, num(aimed, "moveX"));
         Object atPoint = Phone.call("Actor", "spawn", 22, 31, 100 << 8, 100 << 8, false);
         put(atPoint, "configIndex", 5);
         put(atPoint, "destX", 102 << 8);
         put(atPoint, "destY", 100 << 8);
         // A bullet 2 px short of its mark moves at 512, one full step, toward the mark.
         Phone.invoke(type, atPoint, "aimBullet", tank);
         assertEquals(512, num(atPoint, "moveX"));
         // The tank's auxIndex plus cameraY puts the sweep on the tank's row.
         int wallY = num(tank, "auxIndex") + Phone.num("GameCanvas", "cameraY");
         Object sweep = Phone.call("Actor", "spawn", 22, 29, 14 << 8, wallY << 8, false);
         put(sweep, "configIndex", 6);
         Phone.invoke(type, sweep, "aimBullet", tank);
         assertEquals(-512, num(sweep, "moveX"));
         return true;
      });
   }

   @Test
   public void clearingTheSixthLevelSavesItsScoreAndStartsOver() throws Exception {
      Phone.onPhone(() -> {
         int saved = Phone.state();
         Object stage = Phone.get("Actor", "clearStage");
         // Level 6 has index 5, so clearing it at the results screen is the last level.
         Phone.set("Actor", "clearStage", 1);
         Phone.call("GameCanvas", "resetActors");
         Phone.set("GameCanvas", "levelIndex", 5);
         Phone.call("Actor", "spawn", 0, 0, 3072, 160 << 8, false);
         Graphics g = Image.createImage(240, 320).getGraphics();
         try {
            Phone.call("GameCanvas", "setState", 32);
            Phone.set("Actor", "score", 54321);
            // FIRE is pressed before the paint and released after it, so the results screen sees
            // the key while it paints.
            Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "keyPressed", -5);
            Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "paint", g);
            Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "keyReleased", -5);
            // The game moves to state 40, stores the score in the last of the six high scores,
            // clears the saved level and starts over at level 0.
            assertEquals(40, Phone.state());
            assertEquals(54321, ((int[]) Phone.get("GameCanvas", "highScores"))[5]);
            assertEquals(0, ((byte[]) Phone.get("GameCanvas", "levelRecord"))[0]);
            assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
         } finally {
            // Paints once more before restoring the stage and the saved state.
            Phone.invoke(Phone.canvas.getClass(), Phone.canvas, "paint", g);
            Phone.set("Actor", "clearStage", stage);
            Phone.call("GameCanvas", "setState", saved);
         }
         return true;
      });
   }
}
