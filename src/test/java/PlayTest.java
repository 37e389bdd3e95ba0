/*
 * Plays the game on the emulated phone the way a player would, driving it with key presses, taps
 * and frames through Phone, and reading the game's statics and the player actor by reflection.
 * JUnit runs the jobs in name order, and each job starts from the screen the one before it left.
 * For example, job01 ends on the main menu (state 7), job04 leaves the first level running for
 * job05, and job09 leaves the upgrade screen for job10. The helpers chain the menu steps, and
 * count and find walk the game's list of active actors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, played on the phone as a player plays it, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @BeforeClass
   public static void phone() throws Exception {
      // Phone.start returns at once if the emulator is already running, so this class and
      // RulesTest share one phone in the same JVM.
      Phone.start();
   }

   static Object player() throws Exception {
      // The static Actor.player field, read through the MIDlet's class loader.
      return Phone.get("Actor", "player");
   }

   static int playerInt(String name) throws Exception {
      // Phone.field looks the name up with getField, so only public fields of the player can be
      // read this way.
      return ((Number) Phone.field(player(), name)).intValue();
   }

   /** The active actors of a type. */
   static int count(int type) throws Exception {
      // Walks the active list: it starts at activeHead and follows nextActor until it reaches a
      // negative index. For example, with activeHead 1, nextActor[1] = 0 and nextActor[0] = -1, it
      // visits slots 1 and then 0.
      Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
      short[] next = (short[]) Phone.get("GameCanvas", "nextActor");
      int n = 0;
      for (int i = Phone.num("GameCanvas", "activeHead"); i >= 0; i = next[i]) {
         if (((Number) Phone.field(actors[i], "type")).intValue() == type) {
            ++n;
         }
      }
      return n;
   }

   static Object find(int type) throws Exception {
      Object[] actors = (Object[]) Phone.get("GameCanvas", "actors");
      short[] next = (short[]) Phone.get("GameCanvas", "nextActor");
      // Returns the first match in list order, which is the actor activated last, or null when no
      // active actor has the type.
      for (int i = Phone.num("GameCanvas", "activeHead"); i >= 0; i = next[i]) {
         if (((Number) Phone.field(actors[i], "type")).intValue() == type) {
            return actors[i];
         }
      }
      return null;
   }

   /**
    * The key that steerTo holds down, or 0 when none. It is kept between calls, so a key stays
    * pressed across frames and is released only when the wanted direction changes.
    */
   private static int steering;

   /** Holds up or down while the tank is more than 8 px from the actor's y; null lets go. */
   static void steerTo(Object actor) throws Exception {
      int key = 0;
      if (actor != null) {
         // Positions are 8.8 fixed point, so 2048 is 8 px. With dy = -3000 (the actor about 11.7
         // px higher on screen) UP is held; with dy = 1000, no key is held.
         int dy = ((Number) Phone.field(actor, "posY")).intValue() - playerInt("posY");
         key = Math.abs(dy) <= 2048 ? 0 : dy < 0 ? Phone.UP : Phone.DOWN;
      }
      // Presses and releases happen only on a change, because pressing again on each call would
      // count as a new press.
      if (key != steering) {
         if (steering != 0) {
            Phone.display().keyReleased(steering);
         }
         if (key != 0) {
            Phone.display().keyPressed(key);
         }
         steering = key;
      }
   }

   /** Moves the menu cursor to an item with the left and right keys. */
   static void menuItem(int item) throws Exception {
      // Presses LEFT while the index is below the item and RIGHT while it is above, with at most 8
      // presses so that an item that is never reached cannot loop forever.
      for (int i = 0; i < 8 && Phone.num("GameCanvas", "menuIndex") != item; ++i) {
         Phone.key(Phone.num("GameCanvas", "menuIndex") < item ? Phone.LEFT : Phone.RIGHT);
      }
      // A panel opens some frames after the cursor stops, so the wait lasts until it shows the
      // item and reports that it has settled.
      Phone.until(() -> Phone.num("GameCanvas", "panelItem") == item && (Boolean) Phone.get("GameCanvas", "panelSettled"), 30, "panel open");
   }

   /** From the main menu: a new game, the notice, the points spent, and the first level loaded. */
   static void newGameToPlay() throws Exception {
      newGameToUpgrades();
      spendPointsAndGo();
   }

   static void newGameToUpgrades() throws Exception {
      menuItem(1);
      // From menu item 1, FIRE leads to state 50, the notice, and a second FIRE leads to state 49,
      // the upgrade screen.
      Phone.key(Phone.FIRE);
      Phone.untilState(50, 5);
      Phone.key(Phone.FIRE);
      Phone.untilState(49, 5);
   }

   static void spendPointsAndGo() throws Exception {
      // Each pass puts up to three points into the current slot with RIGHT and moves down one
      // slot. It stops after five slots or once no points are left.
      for (int slot = 0; slot < 5 && Phone.num("Actor", "upgradePoints") > 0; ++slot) {
         for (int i = 0; i < 3; ++i) {
            Phone.key(Phone.RIGHT);
         }
         Phone.key(Phone.DOWN);
      }
      Phone.key(Phone.FIRE);
      // Loading the level can take many frames, so the wait allows up to 200 for play (state 10).
      Phone.untilState(10, 200);
   }

   static void backToMenuFromPlay() throws Exception {
      // In play, RIGHT_SOFT pauses (state 11). Item 1 of the pause menu with FIRE then returns to
      // the main menu (state 7).
      Phone.key(Phone.RIGHT_SOFT);
      Phone.untilState(11, 5);
      menuItem(1);
      Phone.key(Phone.FIRE);
      Phone.untilState(7, 5);
   }

   @Test
   public void job01_startUpReachesTheMainMenu() throws Exception {
      // Start-up goes through state 55 and then state 47 before it reaches state 2, when all 110
      // strings are loaded.
      Phone.until(() -> Phone.state() == 55, 60, "second logo");
      Phone.until(() -> Phone.state() == 47, 60, "loading");
      Phone.untilState(2, 200);
      assertEquals(110, ((String[]) Phone.get("GameCanvas", "strings")).length);
      Phone.key(Phone.RIGHT_SOFT);
      // After RIGHT_SOFT the title slides in; it counts as done when slideX is back to 0.
      Phone.until(() -> Phone.state() == 1, 60, "title slid in");
      assertEquals(0, Phone.num("GameCanvas", "slideX"));
      Phone.key(Phone.FIRE);
      Phone.untilState(7, 5);
   }

   @Test
   public void job02_soundQuestionAndVolumePanelSetTheMusic() throws Exception {
      // musicEnabled is an instance field of the canvas, so it is read from the canvas object and
      // not as a static.
      assertTrue((Boolean) Phone.field(Phone.canvas, "musicEnabled"));
      assertEquals(2, Phone.num("GameCanvas", "volumeLevel"));
      menuItem(3);
      // UP lowers the volume. Three presses from level 2 end at 0 and not below, and level 0 turns
      // the music off.
      Phone.key(Phone.UP);
      Phone.key(Phone.UP);
      Phone.key(Phone.UP);
      assertEquals(0, Phone.num("GameCanvas", "volumeLevel"));
      assertFalse((Boolean) Phone.field(Phone.canvas, "musicEnabled"));
      // DOWN raises the volume again, and any level above 0 turns the music back on.
      Phone.key(Phone.DOWN);
      assertEquals(1, Phone.num("GameCanvas", "volumeLevel"));
      assertTrue((Boolean) Phone.field(Phone.canvas, "musicEnabled"));
   }

   @Test
   public void job03_menuPanelsShowScoresHelpAndAbout() throws Exception {
      menuItem(2);
      assertEquals(2, Phone.num("GameCanvas", "panelItem"));
      menuItem(4);
      String[] pages = (String[]) Phone.get("GameCanvas", "textPages");
      assertTrue(pages.length > 1);
      // DOWN moves to the next help page. Two UP presses from page 1 go to page 0 and then wrap
      // round to the last page.
      Phone.key(Phone.DOWN);
      assertEquals(1, Phone.num("GameCanvas", "textPage"));
      Phone.key(Phone.UP);
      Phone.key(Phone.UP);
      assertEquals(pages.length - 1, Phone.num("GameCanvas", "textPage"));
      menuItem(5);
      // Panel text marks its line breaks with '|', so the breaks are removed before the joined
      // pages are searched.
      assertTrue(String.join("", (String[]) Phone.get("GameCanvas", "textPages")).replace("|", "").contains("4000000000"));
   }

   @Test
   public void job04_newGameSpendsPointsAndStartsTheLevel() throws Exception {
      newGameToUpgrades();
      // A new game gives 2 points, and RIGHT on the first slot raises weaponLevels[0] from 0 to 1.
      assertEquals(2, Phone.num("Actor", "upgradePoints"));
      Phone.key(Phone.RIGHT);
      assertEquals(1, ((byte[]) Phone.get("Actor", "weaponLevels"))[0]);
      // FIRE on the upgrade screen goes back to state 50, and FIRE there returns to the upgrades.
      // Two DOWN presses then reach slot 2.
      Phone.key(Phone.FIRE);
      Phone.untilState(50, 5);
      Phone.key(Phone.FIRE);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.RIGHT);
      assertEquals(1, ((byte[]) Phone.get("Actor", "weaponLevels"))[2]);
      Phone.frames(3);
      // Buying slot 2 brings one actor of type 26 into play within three frames.
      assertEquals(1, count(26));
      Phone.key(Phone.FIRE);
      Phone.untilState(10, 200);
      // When the level starts, slot 0 reads 0 and slot 1 reads -1, the tank has 10 health and the
      // single type 26 actor is still there.
      assertEquals(0, ((byte[]) Phone.get("Actor", "weaponLevels"))[0]);
      assertEquals(-1, ((byte[]) Phone.get("Actor", "weaponLevels"))[1]);
      assertEquals(10, playerInt("health"));
      assertEquals(1, count(26));
   }

   @Test
   public void job05_playingMovesFiresScoresAndBombs() throws Exception {
      // The on-screen y in 8.8: cameraY is in pixels, so it is shifted left by 8 before it is
      // subtracted.
      int y = playerInt("posY") - (Phone.num("GameCanvas", "cameraY") << 8);
      Phone.hold(Phone.UP, 5);
      // Holding UP for five frames must lift the tank more than 20 px on screen.
      assertTrue(playerInt("posY") - (Phone.num("GameCanvas", "cameraY") << 8) < y - 20 * 256);
      Phone.key(Phone.RIGHT);
      // RIGHT puts the player into state 4, and the player goes back to state 0 within 30 frames.
      assertEquals(4, playerInt("state"));
      Phone.until(() -> playerInt("state") == 0, 30, "landed");
      assertTrue(count(25) > 0);
      Phone.until(() -> Phone.num("Actor", "killCount") > 0, 400, "an enemy destroyed");
      assertTrue(Phone.num("Actor", "score") > 0);
      int gun = Phone.num("Actor", "mainGunLevel");
      // Steers toward the first type 24 actor on each frame until the main gun level goes up.
      Phone.until(() -> {
         steerTo(find(24));
         return Phone.num("Actor", "mainGunLevel") > gun;
      }, 400, "the gun pickup taken");
      // Releases the held direction key so that it is not still pressed for the steps that follow.
      steerTo(null);
      Phone.until(() -> count(22) > 0, 400, "an enemy bullet");
      assertEquals(1, Phone.num("Actor", "bombCount"));
      // The key code is the character '0' (48). It uses the single bomb and removes every type 22
      // actor.
      Phone.key('0');
      assertEquals(0, Phone.num("Actor", "bombCount"));
      assertEquals(0, count(22));
   }

   @Test
   public void job06_pauseResumesAndLeavesToTheMenu() throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      Phone.untilState(11, 5);
      // While the game is paused the camera does not move over 10 frames; within 3 frames after
      // resuming it has moved.
      int cameraY = Phone.num("GameCanvas", "cameraY");
      Phone.frames(10);
      assertEquals(cameraY, Phone.num("GameCanvas", "cameraY"));
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(10, 5);
      Phone.frames(3);
      assertNotEquals(cameraY, Phone.num("GameCanvas", "cameraY"));
      Phone.key(Phone.RIGHT_SOFT);
      Phone.untilState(11, 5);
      menuItem(0);
      Phone.key(Phone.FIRE);
      Phone.untilState(10, 5);
      // Another screen covers the game, as a call does, and the game comes back paused.
      Phone.display().getDisplay().setCurrent(new Form("call"));
      // Waits for the event thread to handle the screen switch before the canvas is shown again.
      Phone.onPhone(() -> true);
      Phone.display().getDisplay().setCurrent((Displayable) Phone.canvas);
      Phone.frame();
      assertEquals(11, Phone.state());
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(10, 5);
      backToMenuFromPlay();
   }

   /** A tap as the emulator's window sends it; the key bits that the game queued for it. */
   static int tap(int x, int y) throws Exception {
      // The tap's entry goes into the slot at the queue tail, so that slot is read back after the
      // game has taken the entry.
      int slot = Phone.num("GameCanvas", "keyQueueTail");
      Phone.display().pointerPressed(x, y);
      Phone.display().pointerReleased(x, y);
      Phone.frame();
      Phone.keysTaken();
      return ((int[]) Phone.get("GameCanvas", "keyQueue"))[slot];
   }

   /** Each tap area is tapped at two opposite corners just inside it, and once just outside. */
   @Test
   public void job06b_tapsActAsTheSoftKeys() throws Exception {
      newGameToPlay();
      // Taps at (1, 301) and (19, 319) queue 65536, while (20, 310) and (228, 314) queue nothing
      // and leave the game in play.
      assertEquals(65536, tap(1, 301));
      assertEquals(65536, tap(19, 319));
      assertEquals(0, tap(20, 310));
      assertEquals(0, tap(228, 314));
      assertEquals(10, Phone.state());
      // A tap at (229, 314) pauses, a tap at (6, 301) resumes, and a tap at (237, 276) pauses
      // again.
      tap(229, 314);
      assertEquals(11, Phone.state());
      tap(6, 301);
      assertEquals(10, Phone.state());
      tap(237, 276);
      assertEquals(11, Phone.state());
      // On the pause screen, x 80 and x 160 queue nothing, while x 79 and x 161 both resume play.
      assertEquals(0, tap(80, 310));
      assertEquals(0, tap(160, 310));
      tap(79, 319);
      assertEquals(10, Phone.state());
      tap(229, 314);
      menuItem(0);
      tap(161, 319);
      assertEquals(10, Phone.state());
      tap(229, 314);
      menuItem(1);
      // With item 1 selected on the pause menu, a tap at (234, 301) leads to the main menu.
      tap(234, 301);
      assertEquals(7, Phone.state());
   }

   /** The tank is left with 1 health and waits for a hit: the death, the curtain, game over. */
   static void dieOnce() throws Exception {
      Object player = player();
      // health is a public field, so it can be set directly; the next hit ends the tank.
      player.getClass().getField("health").set(player, 1);
      // State 53 is game over, and up to 900 frames are allowed for an enemy to land the hit.
      Phone.untilState(53, 900);
   }

   @Test
   public void job07_gameOverRetriesAndGoesBack() throws Exception {
      newGameToPlay();
      dieOnce();
      // LEFT_SOFT on game over retries: the loading state (9) is followed by play with full
      // health.
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(9, 5);
      Phone.untilState(10, 200);
      assertEquals(10, playerInt("health"));
      dieOnce();
      // After the second death the game moves on to state 54 by itself, and LEFT_SOFT there
      // retries with loadingImages[0] set.
      Phone.untilState(54, 400);
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(9, 5);
      assertTrue(((Object[]) Phone.get("GameCanvas", "loadingImages"))[0] != null);
      Phone.untilState(10, 200);
      dieOnce();
      // RIGHT_SOFT on game over goes straight to the main menu.
      Phone.key(Phone.RIGHT_SOFT);
      Phone.untilState(7, 5);
   }

   @Test
   public void job08_keySequenceMakesTheTankInvulnerable() throws Exception {
      assertFalse((Boolean) Phone.get("GameCanvas", "cheatUnlocked"));
      // Typed on the main menu, the digits 1, 3, 7 and 9 unlock the cheat.
      for (int key : new int[] {'1', '3', '7', '9'}) {
         Phone.key(key);
      }
      assertTrue((Boolean) Phone.get("GameCanvas", "cheatUnlocked"));
      newGameToPlay();
      // The camera scrolls past y 600 with the tank still at full health.
      Phone.until(() -> Phone.num("GameCanvas", "cameraY") > 600, 700, "the boss near");
      assertEquals(10, playerInt("health"));
   }

   @Test
   public void job09_bossDestroyedSavesAndLeadsToTheNextLevel() throws Exception {
      // Once the boss is ready, the bomb ends it and the results screen (state 32) follows.
      Phone.until(() -> (Boolean) Phone.get("Actor", "bossReady"), 300, "the boss ready");
      Phone.key('0');
      Phone.untilState(32, 200);
      // strings[70] holds the score target that the run must reach.
      assertTrue(Phone.num("Actor", "score") >= Integer.parseInt(((String[]) Phone.get("GameCanvas", "strings"))[70]));
      Phone.key(Phone.FIRE);
      Phone.untilState(49, 5);
      assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
      assertTrue(((int[]) Phone.get("GameCanvas", "highScores"))[0] >= 2000);
      // After the level is cleared, the saved level record holds 1 in byte 0 and a non-zero star
      // count in byte 4.
      byte[] record = (byte[]) Phone.get("GameCanvas", "levelRecord");
      assertEquals(1, record[0]);
      assertTrue(record[4] > 0);
      assertEquals(4, Phone.num("Actor", "upgradePoints"));
   }

   @Test
   public void job10_continueTheSavedGame() throws Exception {
      Phone.key(Phone.LEFT_SOFT);
      Phone.untilState(7, 5);
      assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
      // levelIndex is set to 0 first, so reading 1 afterwards shows that continuing took the level
      // from the save.
      Phone.set("GameCanvas", "levelIndex", 0);
      Phone.key(Phone.FIRE);
      Phone.untilState(49, 5);
      assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
      spendPointsAndGo();
      // Loading the second level fills sprite sheet 14.
      assertTrue(((Object[]) Phone.get("GameCanvas", "spriteSheets"))[14] != null);
      backToMenuFromPlay();
   }

   @Test
   public void job11_exitEndsTheMidlet() throws Exception {
      menuItem(6);
      Phone.key(Phone.FIRE);
      // Leaving the MIDlet takes the emulator some time, so the check waits 500 ms before it
      // looks.
      Thread.sleep(500);
      assertNotEquals("MidletRef", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
   }
}
