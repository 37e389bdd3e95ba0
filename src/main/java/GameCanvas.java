/*
 * Runs the whole game on one MIDP Canvas. run() keeps re-queuing itself on the display thread with
 * callSerially and repaints at most once every 75 ms. paint() does each frame's work: it takes the
 * frame's key snapshot, then switches on the integer state to update and draw the logos, title,
 * menus, staged loading, play, pause, upgrade, results, game-over and game-clear screens. setState
 * changes screens and calls loadStateResources, which loads the images the new screen draws and
 * drops the rest. Actors come from a fixed pool of 200 slots, kept in doubly linked active and
 * free lists held in shared static arrays, and level objects become actors once their bounds meet
 * the camera rectangle. Data comes from packed binary resources, and progress and high scores are
 * kept in two record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   // Secret key sequence on the keypad: 1, 3, 7, 9
   public final int[] cheatKeys = {32, 128, 2048, 8192};
   /**
    * Index into cheatKeys of the next key expected on the main menu; it only moves forward when
    * that exact key is pressed, and after the fourth key it returns to 0.
    */
   public static int cheatProgress;
   /**
    * When true, the text routines draw with a device Font instead of the bitmap glyph sheets;
    * callers set it just before a text call and clear it just after.
    */
   public static boolean useSystemFont;
   /**
    * Resource paths indexed in step with spriteSheets; entries 13 to 18 hold one boss sheet per
    * level, and loadBossSprite loads only the one for levelIndex.
    */
   public static final String[] spritePaths;
   public static SpriteSheet[] spriteSheets;
   public static SpriteSet[] spriteSets;
   /**
    * Raw bytes of the current level entry, read by loadLevelData and indexed by parseLevelObjects
    * and parseTriggers; unloadLevel sets it to null.
    */
   public static byte[] levelData;
   /**
    * Byte offset of each object's record inside levelData.
    */
   public static int[] objectOffsets;
   /**
    * Four shorts per object, stored at index * 4, in the left, top, right, bottom order that
    * rectsOverlap compares.
    */
   public static short[] objectBounds;
   public static int spriteSetCount;
   /**
    * Fixed pool of actors; a slot number is an index into this array and into nextActor,
    * prevActor, drawNext and dynamicIds.
    */
   public static Actor[] actors;
   /**
    * Forward link for the list the slot is on, which is either the active list or the free list;
    * -1 ends a list.
    */
   public static short[] nextActor;
   /**
    * Backward link matching nextActor; -1 marks the first slot of a list.
    */
   public static short[] prevActor;
   /**
    * First slot of the active list, or -1 when no actor is active; new actors are pushed here, so
    * the newest actor is updated first.
    */
   public static int activeHead;
   /**
    * First slot of the free list, or -1 when all 200 slots are in use, in which case activateActor
    * returns null.
    */
   public static int freeHead;
   /**
    * Second link array that drawLevel uses to build a layer-sorted draw list without disturbing
    * the active list.
    */
   public static short[] drawNext;
   /**
    * Shared loop index: the next slot during updateLevel's update pass and the current slot during
    * drawLevel's draw pass.
    */
   public static int cursor;
   /**
    * Negative id per slot for actors not bound to a level object; it starts at -slot - 64 and
    * drops by 64 on each release, so it stays below zero and differs from the slot's earlier ids.
    */
   public static int[] dynamicIds;
   public static int activeCount;
   /**
    * Three scrolling layers drawn in index order, so layer 0 is at the back; updateLevel scrolls
    * them by 1, 2 and 3 pixels per frame.
    */
   public static Image[] backgroundLayers;
   public static int[] backgroundOffsets;
   public static Image cometImage;
   public static int cometX;
   public static int cometY;
   /**
    * Frames counted by drawBackground; the comet is drawn only once this reaches 200, and it is
    * zeroed when the comet leaves.
    */
   public static int cometTimer;
   public static Random random;
   /**
    * Number of triggers parsed from levelData; the next four arrays are indexed by trigger.
    */
   public static int triggerCount;
   public static short[] triggerIds;
   public static byte[] triggerSizes;
   /**
    * Per trigger, one short key for each of its entries.
    */
   public static short[][] triggerKeys;
   /**
    * Per trigger entry, a block of length * 8 bytes copied out of levelData.
    */
   public static byte[][][] triggerData;
   /**
    * Trigger currently in progress, or -1; resetLevel and unloadLevel set it back to -1.
    */
   public static int currentTrigger;
   public static int cameraX;
   public static int cameraY;
   /**
    * Visible world rectangle as left, top, right, bottom (240 by 320), rebuilt by initCamera and
    * updateCamera and tested against object bounds to activate objects.
    */
   public static short[] cameraRect;
   /**
    * Horizontal camera and player limits; -1 means no limit, and updateCamera clamps only when
    * both limits are set.
    */
   public static int cameraMinX;
   public static int cameraMaxX;
   /**
    * Camera x of the previous frame; updateCamera returns to it when the right edge would reach
    * cameraMaxX.
    */
   public static int lastCameraX;
   /**
    * While true, updateCamera moves the camera down the level by scrollSpeed each frame and
    * updateLevel scrolls the background layers.
    */
   public static boolean scrolling;
   public static int farScrollY;
   public static int nearScrollY;
   public static int scrollSpeed;
   public static int farScrollSpeed;
   public static int nearScrollSpeed;
   public static int objectCount;
   /**
    * Per-object flag bits as used by updateLevel: 0x10 activates regardless of the camera, while 4
    * and 0x400 block activation, and 0x400 also blocks forcedObject.
    */
   public static int[] objectFlags;
   /**
    * Zero-based level 0 to 5; it indexes levelLengths, highScores, the star bytes at levelRecord[4
    * + level], the boss sheet, and the level data entry levelIndex * 3.
    */
   public static int levelIndex;
   /**
    * Slot of the actor bound to each level object, or -1; this keeps an object from being
    * activated twice while its actor lives.
    */
   public static short[] objectActors;
   public static int levelTick;
   public static boolean cheatUnlocked;
   /**
    * Object index that updateLevel activates without a camera overlap (unless it has flag 0x400);
    * -1 means none.
    */
   public static int forcedObject;
   public static boolean shaking;
   public static int shakeTimer;
   /**
    * Camera x step applied while shaking; its sign flips every frame so the view jitters left and
    * right.
    */
   public static int shakeStep;
   public static boolean exitRequested;
   /**
    * Time read at the start of each run(); lastFrameTime is when the last repaint was let through.
    */
   public static long now;
   public static long lastFrameTime;
   public static int maxHealth;
   /**
    * World length in pixels for each of the six levels; drawHud scales cameraY by it to place the
    * progress marker.
    */
   public static final int[] levelLengths;
   /**
    * Progress counter for the staged loaders loadGameData and loadLevelStep; drawLoading shows it
    * as a fraction of 100.
    */
   public static int loadStep;
   /**
    * Current screen id dispatched by paint and loadStateResources; only setState should change it,
    * so the resources and counters follow.
    */
   public static int state;
   /**
    * Frames spent in the current state; setState zeroes it and paint does not advance it while
    * paused in state 11.
    */
   public static int stateTick;
   public static int frameCount;
   public static Graphics screen;
   /**
    * Title slide-in on state 52: x starts at 240 and moves left by slideSpeed, which grows by
    * slideAccel up to slideMaxSpeed each frame.
    */
   public static int slideX;
   public static int slideSpeed;
   public static int slideAccel;
   public static int slideMaxSpeed;
   public static boolean slideDone;
   public static int bounceIndex;
   /**
    * x positions played one per frame after the slide lands, giving a small bounce before the
    * title screen.
    */
   public static final byte[] bounceOffsets;
   public static int gameOverTick;
   public static Image[] logoImages;
   public static Image[] loadingImages;
   public static Image[] menuImages;
   public static Image soundImage;
   public static Image optionsImage;
   public static Image[] hudImages;
   public static Image gameOverImage;
   public static Image[] menuItemImages;
   public static Image[] upgradeImages;
   /**
    * Label numbers into the menuItemImages strip for each main-menu position; the position also
    * selects mainMenuTextIds for the panel text.
    */
   public byte[] mainMenuItems;
   /**
    * strings indices of the panel text for each main-menu position, read by openPanel.
    */
   public static byte[] mainMenuTextIds;
   public static byte[] pauseMenuTextIds;
   public byte[] pauseMenuItems;
   public static Image trailImage;
   /**
    * Top-left corner of each upgrade slot on the upgrade screen.
    */
   public static short[][] upgradeSlotPositions;
   /**
    * Offsets inside a slot of the lower button, the slot icon, the raise button and the level
    * digits, in the order of the part switch in paint.
    */
   public static byte[][] upgradePartOffsets;
   public static Image tickerImage;
   public static Graphics tickerGraphics;
   /**
    * Width of tickerText measured with the medium proportional bold-italic font that drawTicker
    * draws with.
    */
   public static int tickerTextWidth;
   public static int tickerX;
   public static String tickerText;
   /**
    * tickerX restarts at tickerStartX once the text has moved fully left of tickerEndX.
    */
   public static int tickerStartX;
   public static int tickerEndX;
   public static int tickerY;
   public static Image titleImage;
   public static Image cachedSoundImage;
   public static Image[] anyKeyImages;
   /**
    * Panel position; panelY moves in 60-pixel steps as the panel slides in and out of view.
    */
   public static int panelX;
   public static int panelY;
   /**
    * Set once the sliding panel reaches y 20; the main menu only pages text or changes volume
    * after this.
    */
   public static boolean panelSettled;
   /**
    * Page of textPages shown in the panel; setState, openPanel and the paging keys change it.
    */
   public static int textPage;
   public static Image panelImage;
   public static Graphics panelGraphics;
   /**
    * True while the panel slides in or rests; closePanel clears it, which makes drawPanel slide
    * the panel away and reopen it with the new selection.
    */
   public static boolean panelOpening;
   /**
    * y positions played one per frame after the panel settles, giving it a short bounce.
    */
   public static short[] panelBounce;
   public static int panelBounceIndex;
   /**
    * Menu position captured by openPanel; drawPanel picks the panel content from it rather than
    * from the live menuIndex.
    */
   public static int panelItem;
   /**
    * Row numbers in the seven-row optionsImage strip used by drawSoftkeys; labelNone (-1) leaves
    * that side blank.
    */
   public static int labelNone;
   public static int labelYes;
   public static int labelNo;
   public static int labelRetry;
   public static int labelConfirm;
   public static int labelResume;
   public static int labelBack;
   /**
    * When true, confirming in state 50 calls startLevel again before returning to the upgrade
    * screen; the New Game path sets it.
    */
   public static boolean resetOnReturn;
   public static SpriteSheet currentFont;
   /**
    * Bitmap fonts: entry 0 is the large glyph set, 1 the small glyph set and 2 the digit set,
    * chosen by drawWrappedText.
    */
   public static SpriteSheet[] fonts;
   public static int fontPage;
   public static int lineHeight;
   /**
    * Characters of the current bitmap font in module order; a character's index here is its glyph
    * number.
    */
   public static String glyphChars;
   public static int glyphCount;
   public static final Font smallFont;
   public static final Font largeFont;
   public static Font systemFont;
   public static boolean largeText;
   public static boolean digitFont;
   /**
    * Module codes for the line being drawn, indexed from the line's first character.
    */
   public static short[] glyphBuffer;
   /**
    * Marks characters whose glyph is really present, indexed by position in the whole string; it
    * keeps glyph 0 from being drawn for unknown characters.
    */
   public static boolean[] glyphVisible;
   public boolean musicEnabled;
   /**
    * Selected entry of the current menu or upgrade slot; the game-over states reuse it as the
    * curtain height in pixels.
    */
   public static int menuIndex;
   /**
    * Ten-byte progress record stored as record 1 of the "Level" store.
    */
   public static byte[] levelRecord;
   public static int[] highScores;
   /**
    * Six scores at five bytes each, the layout written to record 1 of the "score" store.
    */
   public static byte[] scoreRecord;
   /**
    * Key bits seen by the previous frame; updateKeys compares the next snapshot with it to find
    * new presses.
    */
   public static int keysHeld;
   /**
    * Bits that went from up to down in this frame; isKeyPressed and anyKeyPressed test this mask.
    */
   public static int keysPressed;
   /**
    * Bits pressed twice within about three frames; cleared on the next frame without a new press.
    */
   public static int keysDoubleTapped;
   public static int lastPressed;
   public static int tapTimer;
   /**
    * Live key mask kept by keyPressed and keyReleased; dequeueKey falls back to it when no
    * snapshot is waiting.
    */
   public static int keyState;
   /**
    * Ring of six key snapshots filled on the event thread and drained once per frame; one slot
    * stays empty, so at most five wait at once.
    */
   private static int[] keyQueue;
   private static int keyQueueTail;
   private static int keyQueueHead;
   /**
    * For each path, its points as seven shorts; loadPaths fills the first five from little-endian
    * pairs and the last two from single signed bytes.
    */
   public static short[][][] paths;
   public static byte[][] pathInfo;
   /**
    * Ninety values each, read interleaved from /cfValue by loadCfValues.
    */
   public static short[] sinTable;
   public static short[] cosTable;
   /**
    * Offset table of the last opened packed resource: four big-endian bytes per entry, each
    * holding where that entry ends.
    */
   public static byte[] levelOffsets;
   public static int levelEntryCount;
   public static String[] strings;
   public static String[] textPages;
   /**
    * Per sprite set flag byte; with bit 0x80 set, the low seven bits name an earlier set whose
    * data is shared.
    */
   public static byte[] spriteSetFlags;
   public static DataInputStream resourceStream;
   public static Random rangeRandom;
   private Player musicPlayer;
   public static String[] musicFiles;
   /**
    * Music volume step from 0 to 4; setVolume receives it times 25, so 0 to 100.
    */
   public static int volumeLevel;
   public static Image clearTitleImage;
   public static Image clearScrollImage;
   public static Image coverImage;
   /**
    * x of the scrolling game-clear image; run() moves it 2 pixels per frame from -157 and wraps
    * back once it passes 197.
    */
   public static int clearScrollX;

   static {
      (new String[1])[0] = "racoon";
      spritePaths = new String[]{"/player", "/enemy1", "/enemy2", "/enemy3", "/enemy4", "/enemy5", "/enemy6", "/enemy7", "/enemy8", "/enemy9", "/enemy10", "/enemy11", "/enemy12", "/bo1", "/bo2", "/bo3", "/bo4", "/bo5", "/bo6", "/xr", "/e_bo1", "/e_bo2", "/e_b", "/laser", "/item", "/p_b", "/p_fh", "/p_man", "/b_m", "/p_b_b", "/b_hint"};
      spriteSheets = new SpriteSheet[31];
      backgroundLayers = new Image[3];
      backgroundOffsets = new int[3];
      random = new Random();
      cameraRect = new short[4];
      scrolling = false;
      farScrollY = 0;
      nearScrollY = 0;
      cheatUnlocked = false;
      forcedObject = -1;
      shaking = false;
      shakeTimer = 0;
      shakeStep = 4;
      maxHealth = 10;
      levelLengths = new int[]{2880, 3840, 5120, 6400, 7680, 8960};
      loadStep = 0;
      stateTick = 0;
      frameCount = 0;
      slideX = 240;
      slideSpeed = 15;
      slideAccel = 3;
      slideMaxSpeed = 30;
      slideDone = false;
      bounceIndex = 0;
      bounceOffsets = new byte[]{10, 0, 6, 0, 3, 0};
      loadingImages = new Image[2];
      menuImages = new Image[23];
      hudImages = new Image[4];
      menuItemImages = new Image[2];
      upgradeImages = new Image[20];
      mainMenuTextIds = new byte[]{83, 82, 84, 88, 85, 86, 87};
      pauseMenuTextIds = new byte[]{83, 89, 88, 87};
      upgradeSlotPositions = new short[][]{{107, 34}, {53, 80}, {53, 142}, {53, 204}, {107, 246}};
      upgradePartOffsets = new byte[][]{{4, 10}, {19, 5}, {48, 10}, {16, 40}};
      new Actor();
      anyKeyImages = new Image[2];
      textPage = 0;
      panelBounce = new short[]{30, 20, 25};
      labelNone = -1;
      labelYes = 0;
      labelNo = 1;
      labelRetry = 2;
      labelConfirm = 3;
      labelResume = 4;
      labelBack = 6;
      resetOnReturn = false;
      fonts = new SpriteSheet[3];
      glyphChars = "";
      smallFont = Font.getFont(0, 2, 8);
      largeFont = Font.getFont(0, 1, 16);
      glyphBuffer = new short[200];
      glyphVisible = new boolean[200];
      levelRecord = new byte[10];
      highScores = new int[6];
      scoreRecord = new byte[30];
      keyQueue = new int[6];
      sinTable = new short[90];
      cosTable = new short[90];
      rangeRandom = new Random();
      musicFiles = new String[]{"menu_bgm", "game_start_star", "game_over", "game_title"};
      volumeLevel = 0;
      clearScrollX = -157;
   }

   /**
    * Allocates the 200 actors and their link arrays once; startGame calls it before the loop
    * starts, and resetActors must link the slots before activateActor is used.
    */
   public static final void createActors() {
      actors = new Actor[200];
      nextActor = new short[200];
      prevActor = new short[200];
      drawNext = new short[200];
      dynamicIds = new int[200];

      for (int i = 0; i < 200; ++i) {
         actors[i] = new Actor();
      }

   }

   // Links every actor slot into the free list.
   private static void resetActors() {
      activeCount = 0;

      for (int i = 0; i < 200; ++i) {
         nextActor[i] = (short) (i + 1);
         prevActor[i] = (short) (i - 1);
         actors[i].slot = -1;
         actors[i].reset();
         // Slot 0 starts at -64 and slot 5 at -69, so unbound actors get ids below zero, which
         // activateActor and releaseActor use to tell them from level objects.
         dynamicIds[i] = -i - 64;
      }

      // The loop's first and last links are patched so both list ends hold -1 and all 200 slots
      // form one free list.
      prevActor[0] = -1;
      nextActor[199] = -1;
      activeHead = -1;
      freeHead = 0;
   }

   // Moves the first free actor to the active list; a negative id spawns an actor not bound to a level object.
   public static final Actor activateActor(int id, boolean force) {
      short slot = (short) freeHead;
      // freeHead is -1 once all 200 slots are in use.
      if (slot < 0) {
         return null;
      }

      // Unbound actors are always allowed; a level object already holding an actor is skipped
      // unless force is true.
      boolean allowed = id < 0 || force || objectActors[id] < 0;
      try {
         // If the actor refuses to activate, the slot is still at the head of the free list and
         // nothing else has changed.
         if (!allowed || !actors[slot].activate(slot, id)) {
            return null;
         }

         if (id >= 0) {
            objectActors[id] = slot;
         } else {
            // The slot's dynamic id is stored as objectIndex, so releaseActor later sees a
            // negative index and treats the actor as unbound.
            id = actors[slot].objectIndex = dynamicIds[slot];
         }

         // The slot is popped from the front of the free list and pushed onto the front of the
         // active list.
         freeHead = nextActor[slot];
         if (freeHead >= 0) {
            prevActor[freeHead] = -1;
         }

         nextActor[slot] = (short) activeHead;
         if (activeHead >= 0) {
            prevActor[activeHead] = slot;
         }

         activeHead = slot;
         ++activeCount;
         // id was replaced by a negative dynamic id above, so init runs only for actors
         // bound to a level object.
         if (id >= 0) {
            actors[slot].init(id);
         }

         return actors[slot];
      } catch (Exception e) {
         System.out.println("ActorActivate Exception");
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Returns a slot to the pool: it asks the actor to remove itself, clears the object binding or
    * retires the dynamic id, unlinks the slot from anywhere in the active list and pushes it onto
    * the front of the free list, so the next activation reuses it. Returns the actor, or null when
    * the actor refuses or an exception occurs.
    */
   public static final Actor releaseActor(int slot) {
      try {
         if (!actors[slot].remove()) {
            return null;
         }

         int objectIndex;
         if ((objectIndex = actors[slot].objectIndex) >= 0) {
            objectActors[objectIndex] = -1;
         } else {
            // Lowering by 64 gives the next unbound actor in this slot a fresh id; slot 2 goes
            // from -66 to -130.
            dynamicIds[slot] -= 64;
         }

         if (prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
         } else {
            // With no previous slot, the released slot was the head, so the head moves to its
            // successor.
            activeHead = nextActor[slot];
         }

         if (nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
         }

         prevActor[slot] = -1;
         nextActor[slot] = (short) freeHead;
         if (freeHead >= 0) {
            prevActor[freeHead] = (short) slot;
         }

         freeHead = slot;
         --activeCount;
         return actors[slot];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * level is zero-based but the file names count from one, so level 2 loads /background3_1.png to
    * /background3_3.png. Layers already loaded are kept and only their scroll offsets are reset;
    * the comet image is loaded only for level 2.
    */
   public static final void loadBackground(int level) {
      try {
         for (int layer = 1; layer <= 3; ++layer) {
            if (backgroundLayers[layer - 1] == null) {
               backgroundLayers[layer - 1] = Image.createImage(new StringBuffer("/background").append(level + 1).append("_").append(layer).append(".png").toString());
            }

            backgroundOffsets[layer - 1] = 0;
         }

         if (level == 2 && cometImage == null) {
            cometImage = Image.createImage("/comet.png");
            cometX = 240;
            // The comet starts at the right edge with a random y that keeps the whole image within
            // the 320-pixel height.
            cometY = random.nextInt(320 - cometImage.getHeight());
            cometTimer = 0;
         }

      } catch (Exception e) {
         System.out.print("MapCreate Exception");
         e.toString();
      }
   }

   /**
    * Tiles each layer down the screen from its scroll offset, drawing enough rows to cover 320
    * pixels plus one extra layer height so a scrolled layer leaves no gap; a 100-pixel layer draws
    * rows 0 to 4. Anchor 24 (top, right) puts layer 0 against the right edge, and 20 (top, left)
    * is used for the others.
    */
   public static final void drawBackground(Graphics g) {
      int row;
      for (row = 0; row * backgroundLayers[0].getHeight() <= 320 + backgroundLayers[0].getHeight(); ++row) {
         g.drawImage(backgroundLayers[0], 240, row * backgroundLayers[0].getHeight() + backgroundOffsets[0], 24);
      }

      // The comet is drawn between layers 0 and 1, so the nearer layers cover it; after it passes
      // x = 100 minus its width it restarts at the right edge with a new y.
      if (levelIndex == 2) {
         ++cometTimer;
         if (cometTimer >= 200) {
            drawComet(g);
            if (cometX <= 100 - cometImage.getWidth()) {
               cometTimer = 0;
               cometX = 240;
               cometY = random.nextInt(320 - cometImage.getHeight());
               cometTimer = 0;
            }
         }
      }

      for (row = 0; row * backgroundLayers[1].getHeight() <= 320 + backgroundLayers[1].getHeight(); ++row) {
         // In level 4 the middle layer is right-aligned against layer 0's left edge; otherwise it
         // starts where layer 2's width ends.
         if (levelIndex == 4) {
            g.drawImage(backgroundLayers[1], 240 - backgroundLayers[0].getWidth(), row * backgroundLayers[1].getHeight() + backgroundOffsets[1], 24);
         } else {
            g.drawImage(backgroundLayers[1], backgroundLayers[2].getWidth(), row * backgroundLayers[1].getHeight() + backgroundOffsets[1], 20);
         }
      }

      for (row = 0; row * backgroundLayers[2].getHeight() <= 320 + backgroundLayers[2].getHeight(); ++row) {
         g.drawImage(backgroundLayers[2], 0, row * backgroundLayers[2].getHeight() + backgroundOffsets[2], 20);
      }

   }

   /**
    * Dropping the images makes the next loadBackground read them again, which lets the next level
    * use its own layers.
    */
   public static final void releaseBackground() {
      for (int i = 0; i < backgroundLayers.length; ++i) {
         backgroundLayers[i] = null;
      }

      cometImage = null;
      System.gc();
   }

   /**
    * Each call draws the comet and then moves it 5 pixels left and 5 up, so it crosses the screen
    * diagonally.
    */
   public static final void drawComet(Graphics g) {
      g.drawImage(cometImage, cometX, cometY + cometImage.getHeight(), 20);
      cometX -= 5;
      cometY -= 5;
   }

   public static final void clearCameraLimits() {
      resetCameraLimits();
   }

   public static final void resetCameraLimits() {
      // -1 turns off the horizontal limits; updateCamera checks both values against -1.
      cameraMinX = -1;
      cameraMaxX = -1;
   }

   /**
    * Puts the camera at the left edge with the player a fixed distance below its top. Positions
    * are fixed point with 8 fraction bits: a player at 41728 is at pixel 163, minus 179 gives -16,
    * which is clamped to 0. State 36 uses 160 instead of 179. It also sets the scroll speeds and
    * turns scrolling on.
    */
   public static final void initCamera() {
      scrollSpeed = 1;
      farScrollSpeed = 2;
      nearScrollSpeed = 3;
      int top = Actor.player.posY >> 8;
      if (state != 36) {
         top -= 179;
      } else {
         top -= 160;
      }

      if (top <= 0) {
         top = 0;
      }

      cameraX = 0;
      cameraY = top;
      farScrollY = cameraY;
      nearScrollY = cameraY;
      cameraRect[0] = (short) cameraX;
      cameraRect[1] = (short) cameraY;
      cameraRect[2] = (short) (cameraX + 240);
      cameraRect[3] = (short) (cameraY + 320);
      scrolling = true;
      shaking = false;
   }

   /**
    * Runs once per play frame from updateLevel: shake first, then the limits, then the rectangle,
    * then vertical scrolling. The rectangle is built before cameraY advances, so objects are
    * tested against the position this frame was drawn at.
    */
   public static final void updateCamera(boolean unused) {
      if (shaking) {
         // The timer is decremented before the test, so a timer of 4 gives four shake frames.
         shaking = --shakeTimer > 0;
         shakeStep = -shakeStep;
         cameraX += shakeStep;
      }

      if (cameraMinX != -1 && cameraMaxX != -1) {
         if (cameraX <= cameraMinX) {
            cameraX = cameraMinX;
         }

         if (cameraX + 240 >= cameraMaxX) {
            // Rather than clamping, the camera returns to last frame's x when its right edge would
            // reach the limit.
            cameraX = lastCameraX;
         }

         // The player's x is fixed point, so the pixel limits are shifted left by 8 before being
         // stored.
         if (Actor.player.posX >> 8 <= cameraMinX) {
            Actor.player.posX = cameraMinX << 8;
         }

         if (Actor.player.posX >> 8 >= cameraMaxX) {
            Actor.player.posX = cameraMaxX << 8;
         }
      }

      lastCameraX = cameraX;
      cameraRect[0] = (short) cameraX;
      cameraRect[1] = (short) cameraY;
      cameraRect[2] = (short) (cameraX + 240);
      cameraRect[3] = (short) (cameraY + 320);
      if (scrolling) {
         cameraY += scrollSpeed;
      }

   }

   /**
    * Empties the pool, forgets the player and trigger, and zeroes cameraRect, which makes
    * rectsOverlap fail so no object activates by overlap until initCamera or updateCamera rebuilds
    * it.
    */
   public static final void resetLevel() {
      resetActors();
      Actor.player = null;
      levelTick = 0;
      currentTrigger = -1;
      // On the upgrade screen (state 49) the object bindings are left as they are; updateLevel
      // does not activate objects in that state either.
      if (state != 49) {
         for (int i = 0; i < objectCount; ++i) {
            objectActors[i] = -1;
         }
      }

      clearCameraLimits();
      shaking = false;
      cameraRect[0] = 0;
      cameraRect[1] = 0;
      cameraRect[2] = 0;
      cameraRect[3] = 0;
      System.gc();
   }

   public static final void updateLevel() {
      // The next index is saved in cursor before update() runs, because an update may release this
      // actor and relink nextActor[i].
      for (int i = activeHead; i >= 0; i = cursor) {
         cursor = nextActor[i];
         actors[i].update();
      }

      // In states 49, 47 and 50 only the actors update; object activation, camera, background
      // scroll and the level tick are skipped.
      if (state != 49 && state != 47 && state != 50) {
         try {
            for (int i = 0; i < objectCount; ++i) {
               int flags = objectFlags[i];
               // An object with no live actor activates when flag 0x10 is set or its bounds meet
               // the camera, and neither flag 4 nor 0x400 is set; forcedObject skips the overlap
               // test. activateActor is called with force false, so a forced object still spawns
               // only while it has no live actor.
               if (objectActors[i] < 0 && (((flags & 0x10) != 0 || rectsOverlap(cameraRect, readBoundsInto(i, Actor.rect))) && (flags & 4) == 0 && (flags & 0x400) == 0 || forcedObject == i && (flags & 0x400) == 0)) {
                  activateActor(i, false);
               }
            }
         } catch (Exception e) {
            System.out.println("LevalUpdate Exception");
            e.printStackTrace();
         }

         updateCamera(true);
         if (scrolling) {
            // Each layer moves up 1, 2 or 3 pixels per frame and is reset to 0 after one full
            // height; the extra tiled row in drawBackground hides the jump.
            --backgroundOffsets[0];
            if (backgroundOffsets[0] < -backgroundLayers[0].getHeight()) {
               backgroundOffsets[0] = 0;
            }

            backgroundOffsets[1] -= 2;
            if (backgroundOffsets[1] < -backgroundLayers[1].getHeight()) {
               backgroundOffsets[1] = 0;
            }

            backgroundOffsets[2] -= 3;
            if (backgroundOffsets[2] < -backgroundLayers[2].getHeight()) {
               backgroundOffsets[2] = 0;
            }
         }

         // These two offsets advance every play frame, even while scrolling is off.
         farScrollY += farScrollSpeed;
         nearScrollY += nearScrollSpeed;
         ++levelTick;
      }
   }

   /**
    * Starts a four-frame jitter from x 0: the step flips to -4, 4, -4, 4, so cameraX goes -4, 0,
    * -4 and ends back at 0.
    */
   public static final void startShake() {
      cameraX = 0;
      shakeStep = 4;
      shaking = true;
      shakeTimer = 4;
   }

   /**
    * Draws the backgrounds, then the trail image clipped to the area above maxPlayerY. While the
    * player is above that line, the line rises by (nearScrollSpeed - scrollSpeed) << 8, which is 2
    * pixels per frame with the speeds set by initCamera. The clip is left in place; drawLevel
    * resets it afterwards.
    */
   public static final void drawLevelBackground(Graphics g) {
      drawBackground(g);
      if (Actor.player.posY < Actor.maxPlayerY) {
         Actor.maxPlayerY -= nearScrollSpeed - scrollSpeed << 8;
      }

      g.setClip(0, 0, 240, (Actor.maxPlayerY >> 8) - cameraY);
      g.drawImage(trailImage, 12, 0, 0);
   }

   public static final void drawLevel(Graphics g) {
      if (state != 49) {
         // During the ending the background is replaced by flat colours chosen by clearStage;
         // stage 0 later fills the screen white-ish over the actors.
         switch (Actor.clearStage) {
            case 1:
            case 2:
               g.setColor(16775830);
               g.fillRect(0, 0, 240, 320);
               break;
            case 3:
            case 4:
               g.setColor(16764565);
               g.fillRect(0, 0, 240, 320);
               break;
            case 5:
            case 6:
               g.setColor(16570073);
               g.fillRect(0, 0, 240, 320);
               break;
            default:
               drawLevelBackground(g);
         }
      }

      // Restores the full clip that drawLevelBackground narrowed for the trail image.
      g.setClip(0, 0, 240, 320);

      // Sort the active actors into a draw list ordered by layer.
      int head = -1;
      for (int i = activeHead; i >= 0; i = nextActor[i]) {
         int layer;
         if ((layer = actors[i].layer) >= 0) {
            int next = head;
            int prev = -1;
            for (; next >= 0 && actors[next].layer < layer; next = drawNext[next]) {
               prev = next;
            }

            if (prev < 0) {
               head = i;
            } else {
               drawNext[prev] = (short) i;
            }

            drawNext[i] = (short) next;
         }
      }

      cursor = head;
      while (cursor >= 0) {
         // Actors of type 32 stay in the draw list but are never rendered.
         if (actors[cursor].type != 32) {
            // The clip is reset before every actor because an actor's draw may narrow it.
            screen.setClip(0, 0, 240, 320);
            actors[cursor].draw(g);
         }

         cursor = drawNext[cursor];
      }

      if (state != 49) {
         // At clearStage 0 a near-white fill covers the actors already drawn this frame.
         if (Actor.clearStage == 0) {
            g.setColor(16710906);
            g.fillRect(0, 0, 240, 320);
         }

         // In state 10 clearStage advances once per frame, which steps through the colour fills
         // above.
         if (state == 10) {
            ++Actor.clearStage;
         }

      }
   }

   /**
    * Copies object index's four bounds into the caller's array and returns it, so the call can be
    * passed straight into rectsOverlap; reusing Actor.rect avoids allocating a rectangle per
    * object per frame.
    */
   public static final short[] readBoundsInto(int index, short[] rect) {
      rect[0] = objectBounds[index * 4];
      rect[1] = objectBounds[index * 4 + 1];
      rect[2] = objectBounds[index * 4 + 2];
      rect[3] = objectBounds[index * 4 + 3];
      return rect;
   }

   public GameCanvas() {
      this.mainMenuItems = new byte[]{1, 0, 2, 3, 4, 5, 6};
      this.pauseMenuItems = new byte[]{1, 7, 3, 6};
      this.musicPlayer = null;
      String vendor;
      if ((vendor = MidletRef.midlet.getAppProperty("MIDlet-Vendor")) != null) {
         vendor.indexOf("sammy");
      }

      // State 0 loads the logo images through loadStateResources before the first paint.
      setState(0);
      this.setFullScreenMode(true);
   }

   /**
    * The thread runs run() once; run() then keeps itself going through callSerially on the display
    * thread.
    */
   public final void startGame() {
      createActors();
      loadStep = 0;
      (new Thread(this)).start();
   }

   public final void exitApp() {
      MidletRef.midlet.destroyApp(true);
   }

   /**
    * Game loop step. A repaint is let through when 75 ms have passed or the clock went backwards.
    * In loading state 9, lastFrameTime is set 70 ms in the past, so the next repaint is due after
    * about 5 ms and loading advances quickly: at 1000 ms it becomes 930, and the next repaint
    * comes at 1005. callSerially queues run() again after pending paint events, so the loop needs
    * no sleep; setting exitRequested ends it and destroys the MIDlet.
    */
   public final void run() {
      now = System.currentTimeMillis();
      if (!exitRequested) {
         if (now >= lastFrameTime + 75L || now < lastFrameTime) {
            if (state == 9) {
               lastFrameTime = System.currentTimeMillis() + 5L - 75L;
            } else {
               lastFrameTime = System.currentTimeMillis();
            }

            // The game-clear scroll image advances here, once per let-through frame, rather than
            // in paint.
            if (state == 40) {
               clearScrollX += 2;
               if (clearScrollX > 197) {
                  clearScrollX = -157;
               }
            }

            this.repaint();
         }

         Display.getDisplay(MidletRef.midlet).callSerially(this);
      } else {
         this.exitApp();
      }
   }

   /**
    * When the canvas is hidden during play, the game drops into the pause menu and the music
    * stops.
    */
   public final void hideNotify() {
      if (state == 10) {
         setState(11);
      }

      this.stopMusic();
   }

   /**
    * The menu and upgrade screens resume track 0, while play, pause and the game-over screens
    * resume track 1; playMusic does nothing while music is off.
    */
   public final void showNotify() {
      if (state != 7 && state != 26 && state != 50 && state != 49) {
         if (state == 10 || state == 11 || state == 53 || state == 54) {
            this.playMusic(1, -1);
         }
      } else {
         this.playMusic(0, -1);
      }

   }

   /**
    * Draws the play HUD. Health pips stack down from y 8, overlapping by 1 pixel. At 3 health or
    * less they blink, hidden on frames where stateTick is a multiple of 3. The score is drawn
    * upward from y 213. The progress marker sits at 226 + cameraY * 40 / level length: level 0
    * (2880) with cameraY 1440 gives y 246. Bomb icons stack down from y 4 with 1-pixel gaps.
    */
   public static final void drawHud(int bombs, int hp, int score) {
      screen.setClip(0, 0, 240, 320);
      screen.drawImage(hudImages[0], 240 - hudImages[0].getWidth(), 0, 0);
      int barY = 8;
      if (hp > 3) {
         for (int i = 0; i < hp; ++i) {
            screen.drawImage(hudImages[1], 230, barY, 0);
            barY += hudImages[1].getHeight() - 1;
         }
      } else if (stateTick % 3 != 0) {
         for (int i = 0; i < hp; ++i) {
            screen.drawImage(hudImages[1], 230, barY, 0);
            barY += hudImages[1].getHeight() - 1;
         }
      }

      drawNumberVertical(menuImages[11], score, 231, 213, 1, 1, screen);
      screen.drawImage(hudImages[2], 234, 226 + cameraY * 40 / levelLengths[levelIndex], 0);
      int bombY = 4;

      for (int i = 0; i < bombs; ++i) {
         screen.drawImage(hudImages[3], 210, bombY, 0);
         bombY += hudImages[3].getHeight() + 1;
      }

   }

   /**
    * Per-frame handler. States 47 and 9 run one load step before drawing; state 9 runs another
    * inside the switch, so level loading advances two steps per frame. The first Graphics is kept
    * in screen for the static draw helpers. updateKeys runs once here, so every isKeyPressed in
    * the frame sees the same newly pressed bits.
    */
   public final void paint(Graphics g) {
      if (state == 47) {
         this.loadGameData();
      } else if (state == 9) {
         this.loadLevelStep();
      }

      try {
         if (screen == null) {
            screen = g;
         }

         updateKeys();
         switch (state) {
            case 0:
               g.setColor(16777215);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(logoImages[0], 120, 160, 3);
               // Each logo stays for 13 frames; the chain goes 0, 55, 56, then the loading state
               // 47.
               if (stateTick > 12) {
                  stateTick = 0;
                  setState(55);
               }
               break;
            case 1:
               g.drawImage(titleImage, 0, 0, 20);
               g.drawImage(anyKeyImages[0], 5, (320 - anyKeyImages[0].getHeight()) / 2, 20);
               // The second prompt image shows on 9 of every 12 frames, which makes it blink.
               if (stateTick % 12 > 2) {
                  g.drawImage(anyKeyImages[1], 7, (320 - anyKeyImages[1].getHeight()) / 2, 20);
               }

               if (anyKeyPressed()) {
                  setState(7);
                  this.stopMusic();
                  if (this.musicEnabled) {
                     this.playMusic(0, -1);
                  }
               }
               break;
            case 2:
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, (320 - soundImage.getHeight()) / 2, 20);
               drawSoftkeys(labelNo, labelYes);
               // Left soft key (65536) turns music off; right soft key (131072) turns it on at
               // volume step 2 and starts track 3. Both then go to the title slide.
               if (isKeyPressed(65536)) {
                  this.musicEnabled = false;
                  volumeLevel = 0;
                  setState(52);
                  break;
               }

               if (isKeyPressed(131072)) {
                  this.musicEnabled = true;
                  volumeLevel = 2;
                  this.playMusic(3, -1);
                  setState(52);
               }
               break;
            case 7:
               // The post-increment test is true only when the fourth key of the sequence is
               // pressed.
               if (isKeyPressed(this.cheatKeys[cheatProgress]) && cheatProgress++ >= 3) {
                  cheatUnlocked = true;
                  cheatProgress = 0;
               }

               g.drawImage(titleImage, 0, 0, 20);
               this.drawPanel();
               // Entries are laid out leftward from x 206, 26 pixels apart.
               drawMenuItems(g, this.mainMenuItems, 206, 210, 26);
               drawSoftkeys(labelNone, labelConfirm);
               this.handleMenuKeys(this.mainMenuItems.length);
               this.handleMenuSelect(menuIndex);
               break;
            case 9:
               drawLoading();
               this.loadLevelStep();
               break;
            case 10:
               // Right soft key pauses, but the rest of this frame still updates and draws.
               if (isKeyPressed(131072)) {
                  setState(11);
               }

               updateLevel();
               g.setColor(0);
               g.setClip(0, 0, 240, 320);
               g.fillRect(0, 0, 240, 320);
               drawLevel(g);
               drawHud(Actor.bombCount, Actor.player.health, Actor.score);
               break;
            case 11:
               // In pause the level is drawn but not updated, so it stays frozen behind the menu.
               drawLevel(g);
               this.drawPanel();
               drawMenuItems(g, this.pauseMenuItems, 206, 210, 26);
               drawSoftkeys(labelResume, labelConfirm);
               this.handleMenuKeys(this.pauseMenuItems.length);
               this.handleMenuSelect(menuIndex);
               break;
            case 32: {
               drawLevel(g);
               // The frame image is drawn twice, once rotated 180 degrees (transform 3) as the
               // left half and once plain as the right half.
               screen.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(), (320 - menuImages[0].getHeight()) / 2, 20);
               screen.drawImage(menuImages[0], 120, (320 - menuImages[0].getHeight()) / 2, 20);
               clearPanel();
               menuImages[20].getWidth();
               int rowStep = menuImages[20].getHeight() + 10;
               panelGraphics.drawImage(menuImages[20], 1, 1, 0);
               drawNumberHorizontal(menuImages[14], Actor.score, panelImage.getWidth() - 30, 1, 1, 1, panelGraphics);
               int rowY = 1 + rowStep;
               panelGraphics.drawImage(menuImages[16], 1, rowY, 0);
               drawNumberHorizontal(menuImages[14], highScores[levelIndex], panelImage.getWidth() - 30, rowY, 1, 1, panelGraphics);
               rowY += rowStep;
               panelGraphics.drawImage(menuImages[17], 1, rowY, 0);
               drawNumberHorizontal(menuImages[14], Actor.killCount, panelImage.getWidth() - 30, rowY, 1, 1, panelGraphics);
               rowY += rowStep;
               panelGraphics.drawImage(menuImages[18], 1, rowY, 0);
               int killRate;
               // Kill rate is a percentage of a per-level target stored in strings[76 +
               // levelIndex] and is capped at 99: 45 kills of a target of 50 gives 90.
               if ((killRate = Actor.killCount * 100 / Integer.parseInt(strings[76 + levelIndex])) >= 99) {
                  killRate = 99;
               }

               drawNumberHorizontal(menuImages[14], killRate, panelImage.getWidth() - menuImages[19].getWidth() - 2 - 30, rowY, 1, 1, panelGraphics);
               panelGraphics.drawImage(menuImages[19], panelImage.getWidth() - menuImages[19].getWidth() - 30, rowY, 0);
               rowY += rowStep;
               // Stars start at 5. The kill-rate band removes 0 to 4, and health below the level's
               // reference value in strings[levelIndex] removes 0 to 4 more. A rate of 90 (-1)
               // with health 5 below the reference (-2) gives 2 stars. Only a positive count is
               // drawn, and it is stored in the star bytes only if it beats the earlier one.
               int stars = 5;
               int hpLoss = Actor.player.health - Integer.parseInt(strings[levelIndex]);
               if (killRate >= 85 && killRate <= 94) {
                  --stars;
               } else if (killRate >= 75 && killRate <= 84) {
                  stars -= 2;
               } else if (killRate >= 65 && killRate <= 74) {
                  stars -= 3;
               } else if (killRate <= 64) {
                  stars -= 4;
               }

               if (hpLoss <= -1 && hpLoss >= -3) {
                  --stars;
               } else if (hpLoss <= -4 && hpLoss >= -6) {
                  stars -= 2;
               } else if (hpLoss <= -7 && hpLoss >= -9) {
                  stars -= 3;
               } else if (hpLoss < -9) {
                  stars -= 4;
               }

               panelGraphics.drawImage(menuImages[22], 10, rowY, 0);
               if (stars > 0) {
                  if (stars > levelRecord[4 + levelIndex]) {
                     levelRecord[4 + levelIndex] = (byte) stars;
                  }

                  for (int i = 0; i < stars; ++i) {
                     panelGraphics.drawImage(menuImages[15], 40 + i * 8, rowY, 0);
                  }
               }

               // The panel is drawn rotated 90 degrees (transform 5), the same sideways layout the
               // vertical number routines use.
               screen.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58, (320 - panelImage.getHeight()) / 2, 20);
               drawSoftkeys(labelNone, labelConfirm);
               // Mask 1180160 is 1048576 + 131072 + 512: the select key, the right soft key or key
               // 5.
               if (isKeyPressed(1180160)) {
                  // levelIndex is advanced before saveRecords, which therefore writes the high
                  // score at levelIndex - 1; after the sixth level it sets levelIndex back to 0.
                  ++levelIndex;
                  saveRecords();
                  // levelIndex returns to 0 only after the sixth level, so the game-clear screen
                  // follows; otherwise the upgrade screen opens for the next level.
                  if (levelIndex == 0) {
                     setPanelText(strings[104]);
                     setState(40);
                     break;
                  }

                  setState(49);
                  startLevel();
                  this.stopMusic();
                  if (this.musicEnabled) {
                     this.playMusic(0, -1);
                  }
               }
               break;
            }
            case 37:
               updateLevel();
               drawLevel(g);
               drawCurtainClosing();
               break;
            case 40:
               drawLevel(g);
               drawGameClear(g);
               drawSoftkeys(labelNone, labelConfirm);
               // Leaving game clear drops the level and HUD and returns to the main menu;
               // playMusic starts the menu track only if music is enabled.
               if (isKeyPressed(1180160) && isKeyPressed(1180160)) {
                  unloadLevel(true);
                  releaseHudImages();
                  setState(7);
                  this.playMusic(0, -1);
               }
               break;
            case 47:
               drawLoading();
               break;
            case 49: {
               g.drawImage(titleImage, 0, 0, 20);
               // The frame is one quarter image drawn four times around the centre (120, 160),
               // using transforms 0, 2 (mirror), 3 (rotate 180) and 1 (mirror and rotate 180).
               g.drawImage(upgradeImages[0], 120, 160, 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2, 120 - upgradeImages[0].getWidth(), 160, 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3, 120 - upgradeImages[0].getWidth(), 160 - upgradeImages[0].getHeight(), 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120, 160 - upgradeImages[0].getHeight(), 0);
               g.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), 160 - upgradeImages[1].getHeight() / 2, 0);
               g.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2, 240 - upgradeImages[1].getWidth() * 2, 160 - upgradeImages[1].getHeight() / 2, 0);
               // weaponLevels are lowered by one while the preview updates and draws, then
               // restored, so the preview actors see the values one below the ones shown in the
               // menu.
               for (int slot = 0; slot < Actor.weaponLevels.length; ++slot) {
                  // The lowering happens before updateLevel and drawLevel and is undone straight
                  // after, so only the preview actors see the lowered values.
                  Actor.weaponLevels[slot]--;
               }

               updateLevel();
               drawLevel(g);
               for (int slot = 0; slot < Actor.weaponLevels.length; ++slot) {
                  Actor.weaponLevels[slot]++;
               }

               g.drawImage(upgradeImages[2], 240 - upgradeImages[2].getWidth() - upgradeImages[1].getWidth() * 2 + 5, 160 - upgradeImages[2].getHeight() / 2, 0);
               g.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
               g.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160, 0);
               // Each slot draws its background (highlighted when selected) and four parts; on the
               // selected slot, the lower and raise parts also act on the keys for this frame and
               // draw a pressed button image.
               for (int slot = 0; slot < Actor.weaponLevels.length; ++slot) {
                  if (slot == menuIndex) {
                     g.drawImage(upgradeImages[19], upgradeSlotPositions[menuIndex][0], upgradeSlotPositions[menuIndex][1], 0);
                  } else {
                     g.drawImage(upgradeImages[4], upgradeSlotPositions[slot][0], upgradeSlotPositions[slot][1], 0);
                  }

                  for (int part = 0; part < upgradePartOffsets.length; ++part) {
                     switch (part) {
                        case 0:
                           // Mask 4 lowers the selected weapon and refunds a point, unless it is
                           // already 0, in which case it stays at 0 and no point is refunded.
                           if (isKeyPressed(4) && slot == menuIndex) {
                              Actor.weaponLevels[menuIndex]--;
                              if (Actor.weaponLevels[menuIndex] < 0) {
                                 Actor.weaponLevels[menuIndex] = 0;
                              } else {
                                 ++Actor.upgradePoints;
                                 // Slot 2's ring actors are released and respawned with the level
                                 // briefly lowered, matching the preview offset; slot 4's wingman
                                 // is removed once its level reaches 0.
                                 if (menuIndex == 2) {
                                    if (Actor.ringActors != null) {
                                       for (int i = 0; i < Actor.ringActors.length; ++i) {
                                          releaseActor(Actor.ringActors[i].slot);
                                       }
                                    }

                                    Actor.weaponLevels[menuIndex]--;
                                    Actor.ringActors = Actor.spawnRing();
                                    Actor.weaponLevels[menuIndex]++;
                                 } else if (menuIndex == 4 && Actor.weaponLevels[menuIndex] == 0 && Actor.wingman != null) {
                                    releaseActor(Actor.wingman.slot);
                                    Actor.wingman = null;
                                 }
                              }

                              g.drawImage(upgradeImages[9], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                              break;
                           }

                           g.drawImage(upgradeImages[8], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 1:
                           g.drawImage(upgradeImages[10 + slot], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 2:
                           // Mask 8 raises the selected weapon when points remain; at the cap of 3
                           // it stays at 3 and no point is spent.
                           if (isKeyPressed(8) && slot == menuIndex) {
                              if (Actor.upgradePoints > 0) {
                                 Actor.weaponLevels[menuIndex]++;
                                 if (Actor.weaponLevels[menuIndex] > 3) {
                                    Actor.weaponLevels[menuIndex] = 3;
                                 } else {
                                    --Actor.upgradePoints;
                                    if (menuIndex == 2) {
                                       if (Actor.ringActors != null) {
                                          for (int i = 0; i < Actor.ringActors.length; ++i) {
                                             releaseActor(Actor.ringActors[i].slot);
                                          }
                                       }

                                       Actor.weaponLevels[menuIndex]--;
                                       Actor.ringActors = Actor.spawnRing();
                                       Actor.weaponLevels[menuIndex]++;
                                    } else if (menuIndex == 4 && Actor.wingman == null) {
                                       // The wingman spawns at fixed-point (37120, 46848), which
                                       // is pixel (145, 183).
                                       Actor.wingman = Actor.spawn(27, 0, 37120, 46848, false);
                                    }
                                 }
                              }

                              g.drawImage(upgradeImages[7], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                              break;
                           }

                           g.drawImage(upgradeImages[6], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 3:
                           // The level digit is drawn top-down (direction 0) inside the slot.
                           drawNumberVertical(upgradeImages[15], Actor.weaponLevels[slot], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 1, 0, screen);
                           break;
                        default:
                           break;
                     }
                  }
               }

               g.drawImage(upgradeImages[5], upgradeSlotPositions[menuIndex][0], upgradeSlotPositions[menuIndex][1], 0);
               this.drawTicker();
               g.drawImage(upgradeImages[16], 124, 124, 0);
               drawNumberVertical(upgradeImages[15], Actor.upgradePoints, 122, 196, 1, 1, screen);
               drawSoftkeys(labelBack, labelConfirm);
               // Confirming with points left opens a message panel in state 50 and returns here
               // afterwards. With none left, the levels are lowered by one, the same offset the
               // preview uses, and the level load begins in state 9.
               if (isKeyPressed(1180160)) {
                  if (Actor.upgradePoints != 0) {
                     clearPanel();
                     setPanelText(strings[95]);
                     setState(50);
                     resetOnReturn = false;
                     break;
                  }

                  for (int slot = 0; slot < Actor.weaponLevels.length; ++slot) {
                     Actor.weaponLevels[slot]--;
                  }

                  this.stopMusic();
                  Actor.itemSeen = new boolean[4];
                  setState(9);
                  break;
               }

               if (isKeyPressed(65536)) {
                  setState(7);
                  break;
               }

               // Masks 1 and 2 step the selected slot within range and restart the ticker with
               // that slot's text in strings[90 + slot]; at either end the ticker is left
               // unchanged.
               if (isKeyPressed(1)) {
                  --menuIndex;
                  if (menuIndex < 0) {
                     menuIndex = 0;
                     break;
                  }

                  setScrollText(strings[90 + menuIndex], tickerImage.getWidth(), 0, 2);
                  break;
               }

               if (isKeyPressed(2)) {
                  ++menuIndex;
                  if (menuIndex >= Actor.weaponLevels.length) {
                     menuIndex = Actor.weaponLevels.length - 1;
                     break;
                  }

                  setScrollText(strings[90 + menuIndex], tickerImage.getWidth(), 0, 2);
               }
               break;
            }
            // The same upgrade screen, drawn without input, under a message panel; confirming
            // returns to state 49 and restarts the preview only when resetOnReturn is set.
            case 50: {
               g.drawImage(titleImage, 0, 0, 20);
               g.drawImage(upgradeImages[0], 120, 160, 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2, 120 - upgradeImages[0].getWidth(), 160, 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3, 120 - upgradeImages[0].getWidth(), 160 - upgradeImages[0].getHeight(), 0);
               g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120, 160 - upgradeImages[0].getHeight(), 0);
               g.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), 160 - upgradeImages[1].getHeight() / 2, 0);
               g.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2, 240 - upgradeImages[1].getWidth() * 2, 160 - upgradeImages[1].getHeight() / 2, 0);
               g.drawImage(upgradeImages[2], 240 - upgradeImages[2].getWidth() - upgradeImages[1].getWidth() * 2 + 5, 160 - upgradeImages[2].getHeight() / 2, 0);
               g.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
               g.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160, 0);

               for (int slot = 0; slot < Actor.weaponLevels.length; ++slot) {
                  g.drawImage(upgradeImages[4], upgradeSlotPositions[slot][0], upgradeSlotPositions[slot][1], 0);

                  for (int part = 0; part < upgradePartOffsets.length; ++part) {
                     switch (part) {
                        case 0:
                           g.drawImage(upgradeImages[8], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 1:
                           g.drawImage(upgradeImages[10 + slot], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 2:
                           g.drawImage(upgradeImages[6], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 0);
                           break;
                        case 3:
                           drawNumberVertical(upgradeImages[15], Actor.weaponLevels[slot], upgradeSlotPositions[slot][0] + upgradePartOffsets[part][0], upgradeSlotPositions[slot][1] + upgradePartOffsets[part][1], 1, 0, screen);
                           break;
                        default:
                           break;
                     }
                  }
               }

               g.drawImage(upgradeImages[5], upgradeSlotPositions[menuIndex][0], upgradeSlotPositions[menuIndex][1], 0);
               g.drawImage(upgradeImages[16], 124, 124, 0);
               drawNumberVertical(upgradeImages[15], Actor.upgradePoints, 122, 196, 1, 1, screen);
               screen.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(), (320 - menuImages[0].getHeight()) / 2, 20);
               screen.drawImage(menuImages[0], 120, (320 - menuImages[0].getHeight()) / 2, 20);
               int color = 16777215;
               useSystemFont = true;
               drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
               useSystemFont = false;
               screen.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58, (320 - panelImage.getHeight()) / 2 - 6, 20);
               drawSoftkeys(labelNone, labelConfirm);
               if (isKeyPressed(1180160)) {
                  setState(49);
                  if (resetOnReturn) {
                     startLevel();
                  }
               }
               break;
            }
            case 52:
               screen.setColor(0);
               screen.fillRect(0, 0, 240, 320);
               // The title is drawn before it moves. Speeds 15, 18, 21, 24, 27 and then 30 take x
               // from 240 through 225, 207, 186, 162, 135, 105, 75, 45 and 15 to -15, which sets
               // slideDone.
               g.drawImage(titleImage, slideX, 0, 20);
               if (slideDone) {
                  // After the slide, x is set to 10, 0, 6, 0, 3 and 0 on successive frames, then
                  // the title screen starts.
                  slideX = bounceOffsets[bounceIndex];
                  ++bounceIndex;
                  if (bounceIndex >= bounceOffsets.length) {
                     setState(1);
                  }
                  break;
               }

               slideX -= slideSpeed;
               if (slideX <= 0) {
                  slideDone = true;
               }

               slideSpeed += slideAccel;
               if (slideSpeed >= slideMaxSpeed) {
                  slideSpeed = slideMaxSpeed;
               }
               break;
            case 53:
               updateLevel();
               drawLevel(g);
               drawGameOverScreen();
               drawSoftkeys(labelRetry, labelBack);
               ++gameOverTick;
               // After 320 frames the game-over screen stops updating the level; setState zeroes
               // menuIndex, so it is set back to 320 to keep the curtain fully closed.
               if (gameOverTick >= 320) {
                  setState(54);
                  menuIndex = 320;
               }

               // Retry: progress is reloaded from the stores (or the starting loadout is used on
               // the first level) and the same level loads again through state 9.
               if (isKeyPressed(65536)) {
                  this.stopMusic();
                  loadLoadingImages();
                  if (levelIndex != 0) {
                     loadRecords();
                  } else {
                     Actor.mainGunLevel = 0;
                     Actor.bombCount = 1;
                     Actor.speedLevel = 0;
                  }

                  setState(9);
               }

               if (isKeyPressed(131072)) {
                  unloadLevel(true);
                  releaseHudImages();
                  setState(7);
                  this.stopMusic();
                  if (this.musicEnabled) {
                     this.playMusic(0, -1);
                  }
               }
               break;
            case 54:
               drawLevel(g);
               drawGameOverScreen();
               drawSoftkeys(labelRetry, labelBack);
               if (isKeyPressed(65536)) {
                  this.stopMusic();
                  loadLoadingImages();
                  if (levelIndex != 0) {
                     loadRecords();
                  } else {
                     Actor.mainGunLevel = 0;
                     Actor.bombCount = 1;
                     Actor.speedLevel = 0;
                  }

                  setState(9);
               }

               if (isKeyPressed(131072)) {
                  unloadLevel(true);
                  releaseHudImages();
                  setState(7);
                  this.stopMusic();
                  if (this.musicEnabled) {
                     this.playMusic(0, -1);
                  }
               }
               break;
            case 55:
               g.setColor(16777215);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(logoImages[1], 120, 160, 3);
               if (stateTick > 12) {
                  stateTick = 0;
                  setState(56);
               }
               break;
            case 56:
               g.setColor(16777215);
               g.fillRect(0, 0, 240, 320);
               g.drawImage(logoImages[2], 120, 160, 3);
               if (stateTick <= 12 && !anyKeyPressed()) {
                  break;
               }

               stateTick = 0;
               setState(47);
               break;
            default:
               break;
         }

         if (state != 11) {
            ++stateTick;
         }

         ++frameCount;
      } catch (Exception e) {
         System.out.println("Paint Exception");
         e.printStackTrace();
      }

      if (isKeyPressed(65536)) {
         this.keyReleased(-6);
      } else if (isKeyPressed(131072)) {
         this.keyReleased(-7);
      }

   }

   /**
    * Called by setState after the new state is stored: it loads what the new screen draws and
    * drops what it no longer needs, then runs the garbage collector. An exception is printed and
    * skips the rest of that case. State 7 drops all level, HUD, upgrade and title images and all
    * sprites before reloading the menu set; state 49 keeps sheets 0, 25, 26 and 27 for the upgrade
    * preview.
    */
   public static final void loadStateResources(int newState) {
      try {
         switch (newState) {
            case 0:
               loadLogoImages();
               break;
            case 1:
               releaseLoadingImages();
               break;
            case 2:
               loadSoundImage();
               break;
            case 7:
               clearTitleImage = null;
               clearScrollImage = null;
               coverImage = null;
               unloadLevel(true);
               releaseHudImages();
               releaseUpgradeImages();
               releaseTitleImages();
               releaseSprites();
               loadMenuImages();
               openPanel();
               Actor.score = 0;
               loadRecords();
               if (titleImage == null) {
                  titleImage = Image.createImage("/title.png");
               }
               break;
            case 10:
               releaseUpgradeImages();
               releaseLoadingImages();
               break;
            case 11:
               openPanel();
               break;
            case 32:
               releaseSprites();
               loadMenuImages();
               createPanel();
               break;
            case 37:
               releaseSprites();
               gameOverImage = Image.createImage("/shibaizi.png");
               if (menuImages[0] == null) {
                  menuImages[0] = Image.createImage("/menu_0.png");
               }

               if (menuImages[6] == null) {
                  menuImages[6] = Image.createImage("/menu_6.png");
               }

               if (upgradeImages[17] == null) {
                  upgradeImages[17] = Image.createImage("/up_17.png");
               }
               break;
            case 40:
               resetGame();
               loadMenuImages();
               clearTitleImage = Image.createImage("/gameclear_0.png");
               clearScrollImage = Image.createImage("/gameclear_1.png");
               coverImage = Image.createImage("/cover.png");
               break;
            case 47:
               releaseLogoImages();
               loadLoadingImages();
               loadRecords();
               if (optionsImage == null) {
                  optionsImage = Image.createImage("/options.png");
               }
               break;
            case 49:
               releaseHudImages();
               createTicker();
               if (titleImage == null) {
                  titleImage = Image.createImage("/title.png");
               }

               if (menuImages[6] == null) {
                  menuImages[6] = Image.createImage("/menu_6.png");
               }

               loadSprite(0, true);
               loadSprite(25, true);
               loadSprite(26, true);
               loadSprite(27, true);
               loadUpgradeImages();
               loadLoadingImages();
               break;
            case 50:
               createPanel();
               if (menuImages[0] == null) {
                  menuImages[0] = Image.createImage("/menu_0.png");
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         System.out.println("resManager Exception");
         e.printStackTrace();
      }

      System.gc();
   }

   /**
    * Switches screens. menuIndex is set before loadStateResources because openPanel, called for
    * states 7 and 11, reads it to choose the panel text. On the main menu with no saved level,
    * position 1 is selected so entry 0 is skipped. Entering state 49 releases the wingman and ring
    * actors so the preview starts empty. The counters are zeroed last, so staged loaders start
    * from step 0.
    */
   public static final void setState(int newState) {
      state = newState;
      if (state == 7 && levelRecord[0] <= 0) {
         menuIndex = 1;
      } else {
         menuIndex = 0;
      }

      loadStateResources(state);
      if (newState == 7) {
         Actor.score = 0;
      } else if (newState == 49) {
         if (Actor.wingman != null) {
            releaseActor(Actor.wingman.slot);
            Actor.wingman = null;
         }

         if (Actor.ringActors != null) {
            for (int i = 0; i < Actor.ringActors.length; ++i) {
               releaseActor(Actor.ringActors[i].slot);
            }

            Actor.ringActors = null;
         }
      }

      stateTick = 0;
      frameCount = 0;
      loadStep = 0;
      textPage = 0;
   }

   // The menu index doubles as the curtain height on the game over screens.
   public static final void drawCurtainClosing() {
      screen.setColor(0);
      // The curtain grows 20 pixels per frame, so it closes in 16 frames; the edge images are
      // drawn ending at the curtain's bottom.
      menuIndex += 20;
      if (menuIndex >= 320) {
         setState(53);
         gameOverTick = 0;
         // setState zeroes menuIndex, so it is restored to 320 to keep the curtain closed on the
         // game-over screen.
         menuIndex = 320;
      }

      screen.fillRect(100, 0, 60, menuIndex);
      screen.setClip(0, 0, 240, 320);
      screen.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3, 160, menuIndex - 320, 20);
      screen.drawImage(upgradeImages[17], 100, menuIndex - 320, 0);
   }

   /**
    * Draws the closed curtain and the game-over image, which slides down from above while
    * menuIndex is below 320 and rests in the middle once it reaches 320.
    */
   public static final void drawGameOverScreen() {
      screen.setColor(0);
      menuIndex += 20;
      if (menuIndex >= 320) {
         menuIndex = 320;
      }

      screen.fillRect(100, 0, 60, 320);
      screen.setClip(0, 0, 240, 320);
      screen.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3, 160, 0, 20);
      screen.drawImage(upgradeImages[17], 100, 0, 0);
      screen.drawImage(gameOverImage, 115, menuIndex - 320 + (320 - gameOverImage.getHeight()) / 2, 0);
   }

   /**
    * digits is a vertical strip of ten glyphs, 0 at the top, each a tenth of the height tall. Each
    * digit is shown by clipping to one cell and drawing the strip shifted up by digit * cell
    * height. Direction 0 writes the first digit at y and moves down; direction 1 writes the last
    * digit ending at y and moves up. Value 305 with 10-pixel cells, spacing 1 and direction 1 from
    * y 213 puts 5 at 203-213, 0 at 192-202 and 3 at 181-191. The clip is reset to the full screen
    * afterwards.
    */
   public static final void drawNumberVertical(Image digits, int value, int x, int y, int spacing, int direction, Graphics g) {
      int digitHeight = digits.getHeight() / 10;
      int width = digits.getWidth();
      String text = Integer.toString(value);
      if (direction == 0) {
         for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;
            g.setClip(x, y, width, digitHeight);
            g.drawImage(digits, x, y + -digit * digitHeight, 0);
            y += digitHeight + spacing;
         }
      } else if (direction == 1) {
         for (int i = text.length() - 1; i >= 0; --i) {
            int top = y - digitHeight;
            int digit = text.charAt(i) - 48;
            g.setClip(x, top, width, digitHeight);
            g.drawImage(digits, x, top + -digit * digitHeight, 0);
            y = top - spacing;
         }
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * The horizontal form of drawNumberVertical: the strip's cells are a tenth of its width;
    * direction 0 starts at x and moves right, and direction 1 right-aligns the number to end at x.
    */
   public static final void drawNumberHorizontal(Image digits, int value, int x, int y, int spacing, int direction, Graphics g) {
      int digitWidth = digits.getWidth() / 10;
      int height = digits.getHeight();
      String text = Integer.toString(value);
      if (direction == 0) {
         for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;
            g.setClip(x, y, digitWidth, height);
            g.drawImage(digits, x + -digit * digitWidth, y, 0);
            x += digitWidth + spacing;
         }
      } else if (direction == 1) {
         for (int i = text.length() - 1; i >= 0; --i) {
            int left = x - digitWidth;
            int digit = text.charAt(i) - 48;
            g.setClip(left, y, digitWidth, height);
            g.drawImage(digits, left + -digit * digitWidth, y, 0);
            x = left - spacing;
         }
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Loads /logo_0.png to /logo_2.png the first time only; releaseLogoImages drops them after the
    * logo screens.
    */
   public static final void loadLogoImages() {
      try {
         if (logoImages == null) {
            logoImages = new Image[3];

            for (int i = 0; i < logoImages.length; ++i) {
               logoImages[i] = Image.createImage(new StringBuffer("/logo_").append(i).append(".png").toString());
            }
         }
      } catch (Exception e) {
         System.out.println("LoadLogoRes Exception");
         e.printStackTrace();
      }

   }

   /**
    * An IOException stops the loop and is ignored, leaving the remaining images as they were.
    */
   public static final void loadLoadingImages() {
      try {
         for (int i = 0; i < loadingImages.length; ++i) {
            if (loadingImages[i] == null) {
               loadingImages[i] = Image.createImage(new StringBuffer("/loading_").append(i).append(".png").toString());
            }
         }

      } catch (IOException e) {
      }
   }

   public static final void releaseLoadingImages() {
      for (int i = 0; i < loadingImages.length; ++i) {
         loadingImages[i] = null;
      }

   }

   public static final void releaseLogoImages() {
      logoImages = null;
      System.gc();
   }

   /**
    * Loads any missing /menu_0.png to /menu_22.png and the two /menuItem label strips, then makes
    * sure the panel buffer exists.
    */
   public static final void loadMenuImages() {
      try {
         for (int i = 0; i < menuImages.length; ++i) {
            if (menuImages[i] == null) {
               menuImages[i] = Image.createImage(new StringBuffer("/menu_").append(i).append(".png").toString());
            }
         }

         for (int i = 0; i < menuItemImages.length; ++i) {
            if (menuItemImages[i] == null) {
               menuItemImages[i] = Image.createImage(new StringBuffer("/menuItem").append(i + 1).append(".png").toString());
            }
         }

         createPanel();
      } catch (Exception e) {
         System.out.println("LoadFontRes Exception");
         e.printStackTrace();
      }

   }

   /**
    * Creates the 230 by 28 off-screen ticker buffer once; drawTicker draws it rotated onto the
    * screen.
    */
   public static final void createTicker() {
      if (tickerImage == null) {
         tickerImage = Image.createImage(230, 28);
         tickerGraphics = tickerImage.getGraphics();
      }

   }

   /**
    * Restarts the ticker at startX with new text. The width is measured with the medium
    * proportional bold-italic font that drawTicker sets before drawing, so the wrap point matches
    * what is drawn.
    */
   public static final void setScrollText(String text, int startX, int endX, int y) {
      tickerStartX = startX;
      tickerEndX = endX;
      tickerY = y;
      tickerText = text;
      tickerGraphics.setFont(Font.getFont(64, 3, 8));
      Font font = Font.getFont(64, 3, 0);
      tickerTextWidth = font.stringWidth(text);
      tickerX = startX;
   }

   /**
    * Redraws the buffer with the text at tickerX and moves it 3 pixels left per frame. Once the
    * text has passed fully left of tickerEndX, it restarts at tickerStartX: with start 230, end 0
    * and width 300 that takes 177 frames. The buffer is drawn rotated 90 degrees at (20, 46).
    */
   public final void drawTicker() {
      tickerGraphics.setColor(0);
      tickerGraphics.fillRect(0, 0, tickerImage.getWidth(), tickerImage.getHeight());
      tickerGraphics.setColor(16777215);
      tickerGraphics.setFont(Font.getFont(64, 3, 0));
      tickerGraphics.drawString(tickerText, tickerX, tickerY, 0);
      tickerX -= 3;
      if (tickerX < tickerEndX - tickerTextWidth) {
         tickerX = tickerStartX;
      }

      screen.drawRegion(tickerImage, 0, 0, tickerImage.getWidth(), tickerImage.getHeight(), 5, 20, 46, 20);
   }

   /**
    * Loads any missing /up_0.png to /up_19.png; an exception stops the loop and is printed.
    */
   public static final void loadUpgradeImages() {
      try {
         for (int i = 0; i < upgradeImages.length; ++i) {
            if (upgradeImages[i] == null) {
               upgradeImages[i] = Image.createImage(new StringBuffer("/up_").append(i).append(".png").toString());
            }
         }

      } catch (Exception e) {
         System.out.println("loadUpgradeRes Exception");
         e.printStackTrace();
      }
   }

   /**
    * Also drops the title and ticker images, so createTicker or the state loaders must recreate
    * them before use.
    */
   public static final void releaseUpgradeImages() {
      for (int i = 0; i < upgradeImages.length; ++i) {
         if (upgradeImages[i] != null) {
            upgradeImages[i] = null;
         }
      }

      titleImage = null;
      tickerImage = null;
      System.gc();
   }

   /**
    * Loads any missing /i_0.png to /i_3.png for drawHud, plus the trail image drawn by
    * drawLevelBackground.
    */
   public static final void loadHudImages() {
      try {
         for (int i = 0; i < hudImages.length; ++i) {
            if (hudImages[i] == null) {
               hudImages[i] = Image.createImage(new StringBuffer("/i_").append(i).append(".png").toString());
            }
         }

         trailImage = Image.createImage("/guiji.png");
      } catch (IOException e) {
      }
   }

   /**
    * Also drops the game-over and trail images.
    */
   public static final void releaseHudImages() {
      for (int i = 0; i < hudImages.length; ++i) {
         if (hudImages != null) {
            hudImages[i] = null;
         }
      }

      if (gameOverImage != null) {
         gameOverImage = null;
      }

      trailImage = null;
      System.gc();
   }

   /**
    * Start-up loader run once per frame in state 47, with loadStep also driving the loading bar.
    * Step 0 loads the menu and prompt images. Steps 1 to 39 only count up. At 40 strings, sine
    * tables, paths and the sprite-set index are read in one go and the step jumps to 50. It then
    * counts to 100 and opens the sound prompt. In /a, a set count is followed by a flag byte and a
    * 64-bit level mask per set, and then each set's size (shared sets) or a skipped 16-bit value
    * and its data.
    */
   public final void loadGameData() {
      if (loadStep == 0) {
         loadMenuImages();
         loadAnyKeyImages();
         ++loadStep;
      } else if (loadStep < 40) {
         ++loadStep;
      } else if (loadStep < 50) {
         loadStrings();
         this.loadCfValues();
         this.loadPaths();

         try {
            resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            spriteSetCount = resourceStream.readUnsignedShort();
            spriteSetFlags = new byte[spriteSetCount];
            SpriteSet.levelMasks = new long[spriteSetCount];

            for (int i = 0; i < spriteSetCount; ++i) {
               spriteSetFlags[i] = resourceStream.readByte();
               SpriteSet.levelMasks[i] = resourceStream.readLong();
            }

            spriteSets = new SpriteSet[spriteSetCount];
            SpriteSet.sizes = new int[spriteSetCount];

            for (int i = 0; i < spriteSetCount; ++i) {
               // A set with the high bit shares the data of an earlier set.
               if ((spriteSetFlags[i] & 0x80) != 0) {
                  // The low seven bits must name a set earlier in the file, which is already
                  // loaded at this point.
                  spriteSets[i] = spriteSets[spriteSetFlags[i] & 0x7f];
                  SpriteSet.sizes[i] = resourceStream.readInt();
               } else {
                  resourceStream.readUnsignedShort();
                  SpriteSet set = new SpriteSet();
                  spriteSets[i] = set;
                  set.load(resourceStream, i);
                  SpriteSet.sizes[i] = set.size;
               }
            }

            resourceStream.close();
            resourceStream = null;
            if (titleImage == null) {
               titleImage = Image.createImage("/title.png");
            }
         } catch (Exception e) {
            System.out.println("loadRes Exception");
            e.printStackTrace();
         }

         loadStep = 50;
      } else if (loadStep < 100) {
         ++loadStep;
      } else if (loadStep >= 100) {
         setState(2);
      }

   }

   /**
    * Loads /sound.png for the sound prompt screen.
    */
   public static final void loadSoundImage() {
      try {
         if (cachedSoundImage != null) {
            return;
         }

         soundImage = Image.createImage("/sound.png");
      } catch (Exception e) {
         System.out.println("loadSoundImage Exception");
         e.printStackTrace();
      }

   }

   public static final void loadAnyKeyImages() {
      try {
         for (int i = 0; i < anyKeyImages.length; ++i) {
            anyKeyImages[i] = Image.createImage(new StringBuffer("/anykey").append(i).append(".png").toString());
         }

      } catch (IOException e) {
         System.out.println("loadTitleImage Exception");
         e.printStackTrace();
      }
   }

   /**
    * Drops the prompt images and the title and sound images; state 7 reloads the title straight
    * after.
    */
   public static final void releaseTitleImages() {
      for (int i = 0; i < anyKeyImages.length; ++i) {
         anyKeyImages[i] = null;
      }

      titleImage = null;
      soundImage = null;
   }

   /**
    * Draws menu entries leftward from x, step apart. Each label is one of eight cells in a
    * menuItemImages strip, counted from the right: with a 400-pixel strip (50-pixel cells), label
    * 2 starts at x 250. The selected entry uses the second strip and a highlight frame. On the
    * main menu with no saved level, entry 0 is skipped and the row shifts 12 pixels left.
    */
   public static final void drawMenuItems(Graphics g, byte[] items, int x, int y, int step) {
      int labelWidth = menuItemImages[0].getWidth() / 8;
      int first = 0;
      if (levelRecord[0] <= 0 && state == 7) {
         first = 1;
         x -= 12;
      }

      for (int i = first; i < items.length; ++i) {
         g.drawImage(menuImages[3], x - menuImages[3].getWidth(), y, 0);
         int imageIndex;
         if (menuIndex == i) {
            g.drawImage(menuImages[4], x - menuImages[4].getWidth(), y, 0);
            imageIndex = 1;
         } else {
            imageIndex = 0;
         }

         int labelX = menuItemImages[imageIndex].getWidth() - (items[i] + 1) * labelWidth;
         g.drawRegion(menuItemImages[imageIndex], labelX, 0, labelWidth, menuItemImages[imageIndex].getHeight(), 0, x - menuImages[3].getWidth() + 4, y + menuImages[3].getHeight() / 2 - menuItemImages[imageIndex].getHeight() / 2, 0);
         x -= step;
      }

   }

   /**
    * Creates the 150 by 120 off-screen panel once; the panel text and score tables are drawn into
    * it and then drawn rotated onto the screen.
    */
   public static final void createPanel() {
      if (panelImage == null) {
         panelImage = Image.createImage(150, 120);
         panelGraphics = panelImage.getGraphics();
         clearPanel();
      }

   }

   public static final void clearPanel() {
      panelGraphics.setColor(0);
      panelGraphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Restarts the panel below the screen at y 240 and chooses its text from panelItem. On the main
    * menu, position 1 shows strings[96] when a saved level exists; on the pause menu, position 0
    * shows strings[97]; otherwise the per-position text tables are used.
    */
   public static final void openPanel() {
      panelX = 23;
      panelY = 240;
      panelSettled = false;
      panelOpening = true;
      panelBounceIndex = 0;
      panelItem = menuIndex;
      clearPanel();
      textPage = 0;
      String text;
      if (state == 7) {
         if (panelItem == 1) {
            if (levelRecord[0] > 0) {
               text = strings[96];
            } else {
               text = strings[mainMenuTextIds[panelItem]];
            }
         } else {
            text = strings[mainMenuTextIds[panelItem]];
         }
      } else if (panelItem == 0) {
         text = strings[97];
      } else {
         text = strings[pauseMenuTextIds[panelItem]];
      }

      setPanelText(text);
   }

   /**
    * drawPanel then slides the panel down 60 pixels per frame and calls openPanel again once it is
    * off screen, which picks up the new selection.
    */
   public static final void closePanel() {
      panelOpening = false;
   }

   /**
    * Draws the panel frame, its content for panelItem, and then moves it. Opening from 240, it
    * goes to 180, 120, 60 and 0, then is clamped to 20 and marked settled, bounces to 30, 20 and
    * 25, and stays at 20. Closing moves it down 60 per frame until it reaches 240 and reopens. On
    * the main menu, item 3 shows volume, item 2 shows the record table, and other items show
    * wrapped text; in pause, item 2 shows volume.
    */
   public final void drawPanel() {
      screen.drawImage(menuImages[5], (240 - menuImages[5].getWidth()) / 2, 0, 20);
      screen.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, panelX, panelY, 20);
      screen.drawImage(menuImages[0], panelX + menuImages[0].getWidth(), panelY, 20);
      int color = 16777215;
      if (state == 7) {
         if (textPages.length > 1) {
            drawScrollArrows(panelY);
         }

         if (panelItem == 3) {
            drawVolumePanel();
         } else if (panelItem == 2) {
            panelGraphics.setColor(color);
            panelGraphics.drawImage(menuImages[21], 4, 1, 0);
            panelGraphics.drawImage(menuImages[16], 60, 1, 0);
            panelGraphics.drawImage(menuImages[22], 110, 1, 0);

            // One row per level, 18 pixels apart: the level number, the high score right-aligned
            // at x 100, then the stars from that level's byte in levelRecord.
            for (int level = 0; level < 6; ++level) {
               panelGraphics.drawImage(menuImages[13], 2, 20 + level * 18, 0);
               drawNumberHorizontal(menuImages[14], level + 1, 2 + menuImages[13].getWidth() + 2, 20 + level * 18, 1, 0, panelGraphics);
               drawNumberHorizontal(menuImages[14], highScores[level], 100, 20 + level * 18, 1, 1, panelGraphics);

               for (int star = 0; star < levelRecord[level + 4]; ++star) {
                  panelGraphics.drawImage(menuImages[15], 110 + star * 8, 20 + level * 18, 0);
               }
            }
         } else {
            useSystemFont = true;
            if (panelItem == 4) {
               drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
            } else if (panelItem == 5) {
               drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
            } else if (panelItem != 0 && panelItem != 1) {
               drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
            } else {
               // "@" is replaced by the saved level number.
               int marker;
               if ((marker = textPages[textPage].indexOf("@")) != -1) {
                  String head = textPages[textPage].substring(0, marker);
                  String withLevel = new StringBuffer(String.valueOf(head)).append(levelRecord[0] + 1).toString();
                  String text = new StringBuffer(String.valueOf(withLevel)).append(textPages[textPage].substring(marker + 1, textPages[textPage].length())).toString();
                  drawWrappedText(text, 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
               } else {
                  drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
               }
            }

            useSystemFont = false;
         }
      } else if (panelItem != 2) {
         useSystemFont = true;
         drawWrappedText(textPages[textPage], 0, 0, 1, 0, 20, 240, true, 0, color, false, panelGraphics);
         useSystemFont = false;
      } else {
         drawVolumePanel();
      }

      screen.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58, panelY + 15, 20);
      screen.drawImage(menuImages[1], 153, panelY + menuImages[0].getHeight(), 20);
      if (!panelOpening) {
         // Subtracting -60 moves the closing panel 60 pixels down.
         panelY -= -60;
         if (panelY >= 240) {
            panelY = 240;
            openPanel();
         }
      } else if (panelSettled) {
         if (panelBounceIndex >= panelBounce.length) {
            panelY = 20;
         } else {
            panelY = panelBounce[panelBounceIndex];
            ++panelBounceIndex;
         }
      } else if (panelY <= 20) {
         panelY = 20;
         panelSettled = true;
      } else {
         panelY -= 60;
      }

      screen.drawImage(menuImages[2], 240 - menuImages[2].getWidth(), 320 - menuImages[2].getHeight() - menuImages[6].getHeight(), 20);
   }

   /**
    * Draws the soft-key bar, mirrored on the left and plain on the right, and the chosen rows of
    * the seven-row optionsImage strip. The left label is left-aligned at x 8 and the right label
    * right-aligned at x 232 (anchor 24).
    */
   public static final void drawSoftkeys(int left, int right) {
      screen.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 0, 320 - menuImages[6].getHeight(), 20);
      screen.drawImage(menuImages[6], menuImages[6].getWidth(), 320 - menuImages[6].getHeight(), 20);
      int labelHeight = optionsImage.getHeight() / 7;
      if (left != labelNone) {
         screen.drawRegion(optionsImage, 0, left * labelHeight, optionsImage.getWidth(), labelHeight, 0, 8, 320 - labelHeight - 3, 20);
      }

      if (right != labelNone) {
         screen.drawRegion(optionsImage, 0, right * labelHeight, optionsImage.getWidth(), labelHeight, 0, 232, 320 - labelHeight - 3, 24);
      }

   }

   /**
    * Builds the upgrade-screen preview. setScrollText needs tickerImage, which state 49 creates,
    * so callers enter state 49 before calling this. The pool is emptied, the level unloaded
    * (sheets 0 and 25 to 27 stay), one updateLevel runs, and the player is spawned at fixed-point
    * (37120, 41728), which is pixel (145, 163).
    */
   public static final void startLevel() {
      setScrollText(strings[90], tickerImage.getWidth(), 0, 2);
      resetLevel();
      unloadLevel(true);
      updateLevel();
      Actor.clearWeapons();
      Actor.spawn(0, 0, 37120, 41728, false);
      Actor.resetWeapons();
   }

   /**
    * Acts on confirm (mask 1180160). On the main menu: entry 0 continues from the saved level;
    * entry 1 starts a new game with the base loadout, builds the preview, and shows strings[109]
    * in state 50 with resetOnReturn set; entry 6 exits. In pause: entry 0 resumes, entry 1 returns
    * to the main menu, entry 3 exits. The left soft key also resumes from pause.
    */
   public final void handleMenuSelect(int item) {
      if (isKeyPressed(1180160)) {
         if (state == 7) {
            switch (item) {
               case 0:
                  levelIndex = levelRecord[0];
                  if (levelIndex != 0) {
                     loadRecords();
                  }

                  setState(49);
                  startLevel();
                  break;
               case 1:
                  Actor.mainGunLevel = 0;
                  Actor.bombCount = 1;
                  Actor.speedLevel = 0;
                  levelIndex = 0;
                  clearPanel();
                  setState(49);
                  startLevel();
                  setPanelText(strings[109]);
                  setState(50);
                  resetOnReturn = true;
                  break;
               case 6:
                  this.exitApp();
                  break;
               default:
                  break;
            }
         } else {
            switch (item) {
               case 0:
                  setState(10);
                  break;
               case 1:
                  unloadLevel(true);
                  releaseHudImages();
                  loadMenuImages();
                  setState(7);
                  this.stopMusic();
                  this.playMusic(0, -1);
                  break;
               case 3:
                  this.exitApp();
                  break;
               default:
                  break;
            }
         }
      }

      if (isKeyPressed(65536) && state == 11) {
         setState(10);
      }

   }

   /**
    * Draws up to lineCount lines from position start, one line per lineHeight. In delimited mode a
    * line ends at the next '|', which is skipped; otherwise about lineWidth characters are taken
    * and the break moves back to the last space. Lines at y 0 or above the screen are skipped and
    * drawing stops past y 320. It returns true only when it ends with y still negative. For bitmap
    * fonts lineHeight is not set here and keeps its last value.
    */
   public static final boolean drawWrappedText(String text, int start, int x, int y, int align, int lineCount, int lineWidth, boolean delimited, int page, int color, boolean large, Graphics g) {
      largeText = large;
      fontPage = page;
      if (useSystemFont) {
         g.setColor(color);
         if (largeText) {
            systemFont = largeFont;
         } else {
            systemFont = smallFont;
         }

         g.setFont(systemFont);
         lineHeight = systemFont.getHeight() + 2;
      } else if (digitFont) {
         if (largeText) {
            currentFont = fonts[2];
            currentFont.setColor(color);
            glyphChars = "0123456789-";
            glyphCount = glyphChars.length();
         } else {
            currentFont = fonts[2];
            currentFont.setColor(color);
            glyphChars = "0123456789-";
            glyphCount = glyphChars.length();
         }
      } else if (largeText) {
         currentFont = fonts[0];
         currentFont.setColor(color);
         glyphChars = "\u8fd4\u9000\u5173\u58f0\u82f1\u7ee7\u65b0\u56de\u51fa\u4e8e\u97f3\u96c4\u7eed\u7684\u4e3b\u6e38\u6311\u8bbe\u699c\u594b\u6218\u83dc\u5355\u620f\u7f6e\u52a9\u5e2e\u4e89\u91cd\u8bd5\u7ffb\u9875\u786e\u5b9a\u5f00";
         glyphCount = glyphChars.length();
      } else {
         currentFont = fonts[1];
         currentFont.setColor(color);
         glyphChars = "\u6e38\u620f\u4ecb\u7ecd\u864e\u4e4b\u56fd\u5168\u529b\u62b5\u6297\u9e70\u7684\u5165\u4fb5\u4f46\u5374\u56e0\u4e3a\u843d\u540e\u800c\u51e0\u4e4e\u519b\u8986\u6ca1\u76f4\u5230\u51fa\u73b0\u4e86\u6280\u672f\u9ad8\u8d85\u5f02\u5e38\u8d2a\u8d22\u5929\u624d\u5766\u514b\u5236\u9020\u8005\u827e\u7433\u5a1c\u5c0f\u59d0\u652f\u4ed8\u5979\u5927\u91cf\u91d1\u94b1\u53f2\u4e0a\u6700\u5f3a\u7834\u574f\u8bde\u751f\u73a9\u5bb6\u63a7\u5c04\u51fb\u654c\u4eba\u5e76\u83b7\u5f97\u5404\u79cd\u9053\u5177\u548c\u6536\u96c6\u5229\u7528\u5728\u5404\u5c3e\u8d2d\u4e70\u5e76\u5347\u7ea7\u89c4\u5219\u8fc7\u5173\u8eb2\u907f\u5b50\u5f39\u5728\u547d\u503c\u672a\u6d88\u8017\u5b8c\u524d\u6bc1\u5e95\u5934\u76ee\u5c31\u6210\u529f\u6b7b\u4ea1\u6bcf\u5f53\u88ab\u4e2d\u90fd\u4f1a\u51cf\u5c11\u8d39\u4e3b\u89d2\u64cd\u4f5c\u5bfc\u822a\u952e\u4e0b\u5de6\u53f3\u79fb\u52a8\u8c03\u6574\u526f\u6218\u8f66\u5c04\u65b9\u5411\u786e\u5b9a\u53d1\u7ea7\u6b66\u5668\u8f6f\u4ef6\u6253\u5f00\u83dc\u5355\u8fd0\u8425\u5317\u4eac\u89c6\u901a\u4fe1\u606f\u6709\u9650\u516c\u53f8\u7535\u8bdd\u5ba2\u670d\u90ae\u7bb1\u3002\uff0c\uff1a\u201c\u201d\uff01-\uff1f@abcdefghijklmnopqrstuvwxyz1234567890";
         glyphCount = glyphChars.length();
      }

      int end = start;
      int length = text.length();

      // Callers pass y 1, 20 lines and delimited mode, matching the '|' breaks that wrapText
      // inserts.
      for (; lineCount > 0; --lineCount) {
         if (delimited) {
            while (end < length && text.charAt(end) != '|') {
               ++end;
            }
         } else if ((end += lineWidth) < length) {
            while (end > start && text.charAt(end) != ' ') {
               --end;
            }

            if (end > start) {
               ++end;
            }
         } else {
            end = length;
         }

         if (y > 320) {
            return false;
         }

         if (y > 0) {
            drawTextLine(text, start, end, x, y, align, g);
         }

         if (end == length) {
            if (y < 0) {
               return true;
            }

            return false;
         }

         y += lineHeight;
         if (delimited) {
            ++end;
         }

         start = end;
      }

      if (y < 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws one line. With the system font it draws the substring at (x, y) on g. With a bitmap
    * font it maps each character to its glyph number plus fontPage * glyphCount and draws the
    * glyphs on screen, advancing along y rather than x. Unknown characters map to glyph 0, which
    * is drawn only when that character really is glyph 0. Align 8 shifts the start back by the
    * measured length, align 1 by half of it, and align 4 skips the measuring.
    */
   public static final void drawTextLine(String text, int start, int end, int x, int y, int align, Graphics g) {
      int lineX = x;
      int cursorPos = y;
      int glyph = 0;
      int lineWidth = 0;

      for (int i = start; i < end; ++i) {
         try {
            glyphVisible[i] = false;
            char ch = text.charAt(i);
            if (!useSystemFont) {
               if (digitFont && !largeText) {
                  // In the small digit mode glyphs come from the second set, 11 codes on, so '0'
                  // becomes 11 and is marked visible.
                  glyph = glyphChars.indexOf(ch) + 11;
               } else {
                  glyph = glyphChars.indexOf(ch);
               }

               if (digitFont && !largeText) {
                  if (glyph == 11) {
                     glyphVisible[i] = true;
                  } else if (glyph < 0) {
                     glyph = 0;
                  }
               } else if (glyph >= 0) {
                  glyphVisible[i] = true;
               } else if (glyph < 0) {
                  glyph = 0;
               }

               glyphBuffer[i - start] = (short) (glyph + fontPage * glyphCount);
            }

            if (glyph >= 0 && align != 4) {
               if (useSystemFont) {
                  lineWidth += systemFont.charWidth(ch) - 1;
               } else {
                  lineWidth += currentFont.moduleSizes[(glyph + fontPage * glyphCount) * 2];
               }

               ++lineWidth;
            }
         } catch (Exception e) {
            System.out.println("DrawTextLine Exception");
            e.printStackTrace();
         }
      }

      if (align == 8) {
         cursorPos = y - lineWidth;
      } else if (align == 1) {
         cursorPos = y - lineWidth / 2;
      }

      if (useSystemFont) {
         g.setFont(systemFont);
         g.drawString(text.substring(start, end), lineX, y, 20);
         return;
      }

      for (int i = start; i < end; ++i) {
         short code;
         if ((code = glyphBuffer[i - start]) % glyphCount != 0 || glyphVisible[i]) {
            currentFont.drawModule(screen, code, lineX, cursorPos, 0, 36);
         }

         if (code >= 0) {
            if (digitFont) {
               // Digit glyphs and codes above 177 overlap by 4 pixels; each glyph then gets a
               // 1-pixel gap, so widths 10 and 12 advance the cursor by 11 and 13.
               cursorPos += currentFont.moduleSizes[code << 1] - 4;
            } else if (code > 177) {
               cursorPos += currentFont.moduleSizes[code << 1] - 4;
            } else {
               cursorPos += currentFont.moduleSizes[code << 1];
            }

            ++cursorPos;
         }
      }

   }

   /**
    * Mask 8 moves the selection back and mask 4 forward, wrapping at both ends. On the main menu
    * with no saved level, entry 0 is skipped: from 1, stepping back gives 0, which wraps to count
    * - 1. Changing the selection closes the panel so it slides out and reopens. Masks 1 and 2 page
    * the panel text, or on the volume entry (3 on the main menu, 2 in pause) change the volume
    * from 0 to 4. Lowering at 0 turns music off and raising turns it on. It returns true only when
    * a key was handled on the main menu.
    */
   public final boolean handleMenuKeys(int count) {
      if (isKeyPressed(8)) {
         --menuIndex;
         if (menuIndex < 0 || state == 7 && levelRecord[0] <= 0 && menuIndex == 0) {
            menuIndex = count - 1;
         }

         closePanel();
         return true;
      } else if (isKeyPressed(4)) {
         ++menuIndex;
         if (menuIndex >= count) {
            menuIndex = 0;
            if (state == 7 && levelRecord[0] <= 0) {
               menuIndex = 1;
            }
         }

         closePanel();
         return true;
      } else {
         if (state == 7) {
            if (panelSettled) {
               if (isKeyPressed(1)) {
                  clearPanel();
                  if (menuIndex == 3) {
                     if (volumeLevel > 0) {
                        --volumeLevel;
                     } else {
                        volumeLevel = 0;
                        this.musicEnabled = false;
                     }

                     this.playMusic(0, -1);
                  } else {
                     --textPage;
                     if (textPage < 0) {
                        textPage = textPages.length - 1;
                     }
                  }

                  return true;
               }

               if (isKeyPressed(2)) {
                  clearPanel();
                  if (menuIndex == 3) {
                     this.musicEnabled = true;
                     if (volumeLevel < 4) {
                        ++volumeLevel;
                     } else {
                        volumeLevel = 4;
                     }

                     this.playMusic(0, -1);
                  } else {
                     ++textPage;
                     if (textPage >= textPages.length) {
                        textPage = 0;
                     }
                  }

                  return true;
               }
            }
         } else if (isKeyPressed(1)) {
            clearPanel();
            if (menuIndex == 2) {
               if (volumeLevel > 0) {
                  --volumeLevel;
               } else {
                  volumeLevel = 0;
                  this.musicEnabled = false;
               }

               this.playMusic(1, -1);
            } else {
               --textPage;
               if (textPage < 0) {
                  textPage = textPages.length - 1;
               }
            }
         } else if (isKeyPressed(2)) {
            clearPanel();
            if (menuIndex == 2) {
               this.musicEnabled = true;
               if (volumeLevel < 4) {
                  ++volumeLevel;
               } else {
                  volumeLevel = 4;
               }

               this.playMusic(1, -1);
            } else {
               ++textPage;
               if (textPage >= textPages.length) {
                  textPage = 0;
               }
            }
         }

         return false;
      }
   }

   /**
    * Draws the volume slider into the panel, with the knob at one of five x positions for steps 0
    * to 4. With the 150-pixel panel and a 10-pixel knob, the centre is 70 and the positions are 3,
    * 37, 70, 103 and 137. The knob image alternates, the first showing on 9 of every 12 frames.
    */
   public static final void drawVolumePanel() {
      panelGraphics.drawImage(menuImages[12], 10, 1, 0);
      panelGraphics.drawImage(menuImages[7], panelImage.getWidth() / 2 - menuImages[7].getWidth(), 40, 0);
      panelGraphics.drawRegion(menuImages[7], 0, 0, menuImages[7].getWidth(), menuImages[7].getHeight(), 2, panelImage.getWidth() / 2, 40, 20);
      int centerX = panelImage.getWidth() / 2 - menuImages[8].getWidth() / 2;
      Image knob;
      if (frameCount % 12 > 2) {
         knob = menuImages[8];
      } else {
         knob = menuImages[9];
      }

      switch (volumeLevel) {
         case 0:
            panelGraphics.drawImage(knob, centerX - panelImage.getWidth() / 2 + 8, 40, 0);
            break;
         case 1:
            panelGraphics.drawImage(knob, centerX - panelImage.getWidth() / 4 + 4, 40, 0);
            break;
         case 2:
            panelGraphics.drawImage(knob, centerX, 40, 0);
            break;
         case 3:
            panelGraphics.drawImage(knob, centerX + panelImage.getWidth() / 4 - 4, 40, 0);
            break;
         case 4:
            panelGraphics.drawImage(knob, centerX + panelImage.getWidth() / 2 - 8, 40, 0);
            break;
         default:
            break;
      }

   }

   /**
    * Draws up and down arrows around the panel's centre line; their distance from it switches
    * between 10 and 15 every five frames so they pulse.
    */
   public static final void drawScrollArrows(int y) {
      int offset;
      if (frameCount % 10 > 5) {
         offset = 15;
      } else {
         offset = 10;
      }

      int centerY = menuImages[0].getHeight() / 2 + y;
      screen.drawImage(menuImages[10], 35, centerY - offset - menuImages[10].getHeight(), 0);
      screen.drawRegion(menuImages[10], 0, 0, menuImages[10].getWidth(), menuImages[10].getHeight(), 3, 35, centerY + offset, 20);
   }

   /**
    * Reads record 1 of the "score" store into highScores and record 1 of the "Level" store into
    * levelRecord and the loadout. If the score store is empty, the scores are zeroed and the
    * method returns without reading the level store, leaving levelRecord and the loadout as they
    * were.
    */
   private static void loadRecords() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("score", true)).getNumRecords() == 0) {
            for (int i = 0; i < 6; ++i) {
               highScores[i] = 0;
            }

            store.closeRecordStore();
            return;
         }

         store.getRecord(1, scoreRecord, 0);
         decodeScores();
         store.closeRecordStore();
         RecordStore levelStore;
         (levelStore = RecordStore.openRecordStore("Level", true)).getRecord(1, levelRecord, 0);
         // Level record bytes 0-3 hold the next level, main gun level, bombs and speed level; bytes
         // 4-9 hold the star counts for the six levels.
         Actor.mainGunLevel = levelRecord[1];
         Actor.bombCount = levelRecord[2];
         Actor.speedLevel = levelRecord[3];
         levelStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println("LoadRecord Exception");
         e.printStackTrace();
      }

   }

   // Each score is stored as five decimal digits.
   public static final void encodeScores(int[] scores) {
      for (int i = 0; i < scores.length; ++i) {
         // 12345 is stored as 1, 2, 3, 4, 5. A score of 100000 or more puts the overflow in the
         // first byte, so 123456 is stored as 12, 3, 4, 5, 6 and still decodes back exactly while
         // the first byte fits in a signed byte.
         scoreRecord[i * 5] = (byte) (scores[i] / 10000);
         scoreRecord[i * 5 + 1] = (byte) ((scores[i] - scoreRecord[i * 5] * 10000) / 1000);
         scoreRecord[i * 5 + 2] = (byte) ((scores[i] - scoreRecord[i * 5] * 10000 - scoreRecord[i * 5 + 1] * 1000) / 100);
         scoreRecord[i * 5 + 3] = (byte) ((scores[i] - scoreRecord[i * 5] * 10000 - scoreRecord[i * 5 + 1] * 1000 - scoreRecord[i * 5 + 2] * 100) / 10);
         scoreRecord[i * 5 + 4] = (byte) (scores[i] - scoreRecord[i * 5] * 10000 - scoreRecord[i * 5 + 1] * 1000 - scoreRecord[i * 5 + 2] * 100 - scoreRecord[i * 5 + 3] * 10);
      }

   }

   /**
    * Rebuilds each score as a weighted sum of its five bytes, the reverse of encodeScores.
    */
   public static final void decodeScores() {
      for (int i = 0; i < highScores.length; ++i) {
         highScores[i] = scoreRecord[i * 5] * 10000 + scoreRecord[i * 5 + 1] * 1000 + scoreRecord[i * 5 + 2] * 100 + scoreRecord[i * 5 + 3] * 10 + scoreRecord[i * 5 + 4];
      }

   }

   /**
    * Runs after levelIndex has moved to the next level. It keeps the best score for the level just
    * played, then writes progress. After the sixth level the progress and loadout return to the
    * start; otherwise one bomb is added, capped at 3. Each store gets record 1 added the first
    * time and overwritten later.
    */
   public static final void saveRecords() {
      try {
         RecordStore store = RecordStore.openRecordStore("score", true);
         if (highScores[levelIndex - 1] < Actor.score) {
            highScores[levelIndex - 1] = Actor.score;
         }

         encodeScores(highScores);
         if (store.getNumRecords() == 0) {
            store.addRecord(scoreRecord, 0, scoreRecord.length);
         } else {
            store.setRecord(1, scoreRecord, 0, scoreRecord.length);
         }

         store.closeRecordStore();
         RecordStore levelStore = RecordStore.openRecordStore("Level", true);
         if (levelIndex >= 6) {
            levelIndex = 0;
            Actor.mainGunLevel = 0;
            Actor.bombCount = 1;
            Actor.speedLevel = 0;
         } else {
            ++Actor.bombCount;
            if (Actor.bombCount >= 3) {
               Actor.bombCount = 3;
            }
         }

         levelRecord[0] = (byte) levelIndex;
         levelRecord[1] = (byte) Actor.mainGunLevel;
         levelRecord[2] = (byte) Actor.bombCount;
         levelRecord[3] = (byte) Actor.speedLevel;
         if (levelStore.getNumRecords() == 0) {
            levelStore.addRecord(levelRecord, 0, levelRecord.length);
         } else {
            levelStore.setRecord(1, levelRecord, 0, levelRecord.length);
         }

         levelStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println("SaveRecord Exception");
         e.printStackTrace();
      }

   }

   /**
    * Adds a key snapshot to the ring; when tail + 1 equals head (head 0, tail 5), the ring is full
    * and the snapshot is dropped with false.
    */
   public static final boolean enqueueKey(int keys) {
      if ((keyQueueTail + 1) % 6 == keyQueueHead) {
         return false;
      } else {
         keyQueue[keyQueueTail] = keys;
         keyQueueTail = (keyQueueTail + 1) % 6;
         return true;
      }
   }

   /**
    * With nothing waiting it returns the live mask, so held keys stay set in every frame.
    */
   public static final int dequeueKey() {
      if (keyQueueTail == keyQueueHead) {
         return keyState;
      } else {
         int keys = keyQueue[keyQueueHead];
         keyQueueHead = (keyQueueHead + 1) % 6;
         return keys;
      }
   }

   /**
    * Takes one snapshot per frame and finds the bits newly pressed since the last frame. A second
    * press of the same bits within three frames of the first counts as a double tap: a press on
    * frame 10 and again on frame 12 finds tapTimer at 2. A double tap clears lastPressed, so a
    * third press starts a new pair.
    */
   public static final void updateKeys() {
      int keys = dequeueKey();
      keysPressed = ~keysHeld & keys;
      keysHeld = keys;
      ++tapTimer;
      if (keysPressed != 0) {
         if (lastPressed != 0 && tapTimer < 4 && lastPressed == keysPressed) {
            keysDoubleTapped = keysPressed;
            lastPressed = 0;
            return;
         }

         tapTimer = 0;
         keysDoubleTapped = 0;
         lastPressed = keysPressed;
         return;
      }

      if (keysDoubleTapped != 0) {
         keysDoubleTapped = 0;
      }
   }

   public static final boolean isKeyHeld(int mask) {
      return (keysHeld & mask) != 0;
   }

   public static final boolean anyKeyPressed() {
      return keysPressed != 0;
   }

   public static final boolean isKeyPressed(int mask) {
      return (keysPressed & mask) != 0;
   }

   /**
    * Key events arrive on the event thread; queuing a snapshot on each change lets a press and
    * release inside one frame still give one frame with the bit set.
    */
   public final void keyPressed(int keyCode) {
      int mask = mapKey(keyCode);
      keyState |= mask;
      enqueueKey(keyState);
   }

   public final void keyReleased(int keyCode) {
      keyState &= ~mapKey(keyCode);
      enqueueKey(keyState);
   }

   /**
    * Turns taps into soft-key presses: any tap on the title screen is the right soft key; during
    * play only a 20-pixel corner at bottom left and a narrow strip at the right edge count;
    * elsewhere the two 75-pixel bottom corners do.
    */
   public final void pointerPressed(int x, int y) {
      if (state == 1) {
         this.keyPressed(-7);
      } else if (state == 10) {
         if (x > 0 && x < 20 && y > 300 && y < 320) {
            this.keyPressed(-6);
         } else if (x > 228 && x < 238 && y > 275 && y < 315) {
            this.keyPressed(-7);
         }
      } else if (x > 5 && x < 80 && y > 300 && y < 320) {
         this.keyPressed(-6);
      } else if (x > 160 && x < 235 && y > 300 && y < 320) {
         this.keyPressed(-7);
      }

   }

   /**
    * mapKey(0) is 0, so this changes nothing; soft keys pressed by touch are released by the
    * synthetic release at the end of paint.
    */
   public final void pointerReleased(int x, int y) {
      this.keyReleased(0);
   }

   /**
    * Maps key codes to game bits. Codes 48 to 57 are digits 0 to 9, 35 is '#' and 42 is '*'.
    * Digits 2, 4, 6 and 8 share bits 1, 4, 8 and 2 with the arrow codes, 5 shares 512 with
    * nothing, and select is 1048576. Digits 1, 3, 7 and 9 have their own bits, which the cheat
    * sequence uses. Unknown codes give 0.
    */
   public static final int mapKey(int keyCode) {
      switch (keyCode) {
         case -22:
         case -7:
         case 22:
         case 35:
            return 131072;
         case -21:
         case -6:
         case 21:
         case 42:
            return 65536;
         case -5:
         case 20:
            return 1048576;
         case -4:
         case 5:
            return 8;
         case -3:
         case 2:
            return 4;
         case -2:
         case 6:
            return 2;
         case -1:
         case 1:
            return 1;
         case 48:
            return 16;
         case 49:
            return 32;
         case 50:
            return 1;
         case 51:
            return 128;
         case 52:
            return 4;
         case 53:
            return 512;
         case 54:
            return 8;
         case 55:
            return 2048;
         case 56:
            return 2;
         case 57:
            return 8192;
         default:
            return 0;
      }
   }

   /**
    * Reads /path: a byte count, then per path a skipped short, a point count and two info bytes,
    * then per point five little-endian 16-bit values and two signed bytes. An IOException stops
    * reading and is ignored, so paths may be partly filled.
    */
   public final void loadPaths() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/path"));
         byte count = stream.readByte();
         paths = new short[count][][];
         pathInfo = new byte[count][2];

         for (int i = 0; i < count; ++i) {
            stream.readShort();
            byte pointCount = stream.readByte();
            pathInfo[i][0] = stream.readByte();
            pathInfo[i][1] = stream.readByte();
            paths[i] = new short[pointCount][7];

            for (int j = 0; j < pointCount; ++j) {
               // Values are stored low byte first.
               byte low = stream.readByte();
               byte high = stream.readByte();
               paths[i][j][0] = combineBytes(high, low);
               low = stream.readByte();
               high = stream.readByte();
               paths[i][j][1] = combineBytes(high, low);
               low = stream.readByte();
               high = stream.readByte();
               paths[i][j][2] = combineBytes(high, low);
               low = stream.readByte();
               high = stream.readByte();
               paths[i][j][3] = combineBytes(high, low);
               low = stream.readByte();
               high = stream.readByte();
               paths[i][j][4] = combineBytes(high, low);
               paths[i][j][5] = stream.readByte();
               paths[i][j][6] = stream.readByte();
            }
         }
         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * Reads 90 pairs of shorts from /cfValue, alternating between the two tables.
    */
   public final void loadCfValues() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/cfValue"));

         for (int i = 0; i < 90; ++i) {
            sinTable[i] = stream.readShort();
            cosTable[i] = stream.readShort();
         }
         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * Reads entry index of the packed /c resource into levelData; the size is the difference
    * between that entry's end offset and the previous one.
    */
   private static void loadLevelData(int index) throws Exception {
      DataInputStream stream = openLevelStream("/c", index);
      int size;
      levelData = new byte[size = getLevelSize(index)];
      stream.readFully(levelData, 0, size);
      stream.close();
      System.gc();
   }

   /**
    * Walks the object records after a 2-byte object count. Each record starts with a 2-byte length
    * and spans length + 6 bytes: a record at offset 2 with length 30 is followed by one at 38. The
    * flags come from bytes 4 to 7 cut to a short, and the bounds from the shorts at 14, 16, 18 and
    * 20. The trigger table follows the last record.
    */
   public static final void parseLevelObjects() {
      objectCount = readUnsigned(levelData, 0, 2, true);
      objectOffsets = new int[objectCount];
      int offset = 2;
      objectBounds = new short[objectCount * 4];
      objectFlags = new int[objectCount];

      for (int i = 0; i < objectCount; ++i) {
         objectOffsets[i] = offset;
         objectFlags[i] = (short) readUnsigned(levelData, offset + 4, 4, true);
         objectBounds[i * 4] = (short) readUnsigned(levelData, offset + 10 + 3 + 1, 2, true);
         objectBounds[i * 4 + 1] = (short) readUnsigned(levelData, offset + 12 + 3 + 1, 2, true);
         objectBounds[i * 4 + 2] = (short) readUnsigned(levelData, offset + 14 + 3 + 1, 2, true);
         objectBounds[i * 4 + 3] = (short) readUnsigned(levelData, offset + 16 + 3 + 1, 2, true);
         offset += 6 + readUnsigned(levelData, offset, 2, true);
      }

      parseTriggers(offset);
   }

   public static final byte readByteAt(byte[] data, int offset) {
      return data[offset];
   }

   public static final byte[] copyBytes(byte[] data, int offset, byte[] target) {
      System.arraycopy(data, offset, target, 0, target.length);
      return target;
   }

   /**
    * Big-endian signed 16-bit read from a byte array.
    */
   public static final short readShortAt(byte[] data, int offset) {
      return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
   }

   /**
    * Reads a signed count byte and returns at once when it is 0. Otherwise, for each trigger, a
    * short id and an entry count, then for each entry a short key, a length byte and length * 8
    * data bytes copied out.
    */
   public static final void parseTriggers(int offset) {
      triggerCount = readByteAt(levelData, offset);
      if (triggerCount == 0) {
         return;
      }

      ++offset;
      triggerIds = new short[triggerCount];
      triggerSizes = new byte[triggerCount];
      triggerKeys = new short[triggerCount][];
      triggerData = new byte[triggerCount][][];

      for (int i = 0; i < triggerCount; ++i) {
         triggerIds[i] = readShortAt(levelData, offset);
         offset += 2;
         byte count = readByteAt(levelData, offset);
         ++offset;
         triggerSizes[i] = count;
         triggerKeys[i] = new short[count];
         triggerData[i] = new byte[count][];

         for (int j = 0; j < count; ++j) {
            triggerKeys[i][j] = readShortAt(levelData, offset);
            offset += 2;
            byte length = readByteAt(levelData, offset);
            ++offset;
            triggerData[i][j] = new byte[length * 8];
            copyBytes(levelData, offset, triggerData[i][j]);
            offset += triggerData[i][j].length;
         }
      }

   }

   // Reads the offset table of a packed resource and skips to the requested entry.
   public static final DataInputStream openLevelStream(String path, int index) throws Exception {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      // The table holds big-endian end offsets measured from just after the table, so entry n
      // starts where entry n - 1 ends: with ends 100, 250 and 400, entry 1 is reached by skipping
      // 100 bytes.
      levelEntryCount = stream.readUnsignedShort();
      levelOffsets = new byte[levelEntryCount * 4];
      stream.readFully(levelOffsets, 0, levelEntryCount * 4);
      int skip = 0;
      if (index > 0) {
         skip = readUnsigned(levelOffsets, (index - 1) * 4, 4, true);
      }

      stream.skip(skip);
      return stream;
   }

   /**
    * Reads the UTF string table from /s, replaces four entries with texts held in the code, and
    * then parses the Actor tables, whose counts come from the string before each table (strings[6]
    * gives the count for the table at 7). A failure prints and leaves the later tables unparsed.
    */
   public static final void loadStrings() {
      try {
         DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
         int count = stream.readUnsignedShort();
         strings = new String[count];

         for (int i = 0; i < count; ++i) {
            strings[i] = stream.readUTF();
         }

         strings[85] = "\u3010\u94c1\u7532\u96c4\u72ee-\u7ec8\u7ed3\u8005\u3011|==\u64cd\u4f5c\u8bf4\u660e==|\u5de6\\\u53f3\u65b9\u5411\u952e\u62162\\8\u952e\uff1a\u5766\u514b\u5de6\\\u53f3\u79fb\u52a8|\u4e0a\u65b9\u5411\u952e\u62166\u952e\uff1a\u5766\u514b\u5f39\u8df3|\u4e2d\u95f4\u952e\u62165\u952e\uff1a\u6838\u5f39\u653b\u51fb|3\\9\u952e\uff1a\u5766\u514b\u5de6\u53f3\u5f39\u8df3|\u89e6\u6478\u5c4f\uff1a\u6309\u5c4f\u5e55\u6587\u5b57\u63d0\u793a\u83dc\u5355/\u786e\u5b9a/\u8fd4\u56de| |==\u6e38\u620f\u8bf4\u660e==|\u7ecf\u5178\u5766\u514b\u6e38\u620f\u7684\u624b\u673a\u7248\uff0c\u7edd\u5bf9\u65b0\u9896\u7684\u73a9\u6cd5\uff0c\u73a9\u5bb6\u901a\u8fc7\u6309\u952e\u63a7\u5236\u5df1\u65b9\u5766\u514b\u548c\u654c\u65b9\u98de\u673a\u7fa4\u8fdb\u884c\u6fc0\u70c8\u7684\u5bf9\u653b\uff0c\u753b\u9762\u4e30\u5bcc\uff0c\u80cc\u666f\u97f3\u4e50\u52a8\u611f\uff0c\u5f39\u836f\u79cd\u7c7b\u4e30\u5bcc\uff0c\u9010\u6b65\u5347\u7ea7\u7684\u5173\u5361\uff0c\u5feb\u6765\u6311\u6218\u4f60\u7684\u6781\u9650\u5427";
         strings[86] = " \u8fd0\u8425\u516c\u53f8\uff1a|\u793a\u4f8b\u53d1\u884c\u5546|\u5ba2\u670d\u7535\u8bdd\uff1a|4000000000|\u5ba2\u670d\u90ae\u7bb1\uff1a|support@publisher.example|\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4";
         strings[87] = "\u9000\u51fa\u3010\u94c1\u7532\u96c4\u72ee\u3011|\u6309\u4e2d\u95f4\u952e\u786e\u5b9a.";
         strings[96] = "\u5f53\u524d\u3010\u94c1\u7532\u96c4\u72ee\u3011\u8fdb\u5ea6\u5df2\u81f3\u7b2c@\u5173\uff0c\u653e\u5f03\u800c\u91cd\u65b0\u5f00\u59cb\u5417\uff1f";
         stream.close();
         Actor.typeConfig = Actor.parseTable(7, Integer.parseInt(strings[6]));
         Actor.animConfig = Actor.parseTable(20, Integer.parseInt(strings[19]));
         Actor.mainGunConfig = Actor.parseTable(41, Integer.parseInt(strings[40]));
         int turretCount = Integer.parseInt(strings[46]);
         Actor.homingConfig = Actor.parseTable(47, turretCount);
         Actor.upperGunConfig = Actor.parseTable(50, turretCount);
         Actor.lowerGunConfig = Actor.parseTable(53, turretCount);
         Actor.parseTable(56, turretCount);
         Actor.optionConfig = Actor.parseTable(59, 1);
         Actor.chargeConfig = Actor.parseTable(64, 1);
         Actor.turretConfig = Actor.parseTable(65, 1);
         Actor.carrierConfig = Actor.parseTable(66, 1);
         Actor.pathPoints = Actor.parseTable(67, 1);
         Actor.serpentConfig = Actor.parseTable(68, 1);
         Actor.dualConfig = Actor.parseTable(69, 1);
      } catch (Exception e) {
         System.out.println("LoadString Exception");
         e.printStackTrace();
      }

   }

   /**
    * Splits text into pages that fit the 150 by 120 panel and makes them the current textPages.
    */
   public static final void setPanelText(String text) {
      textPages = wrapText(text, 1, 1, 150, 120, 1);
   }

   // Splits text into pages that fit the panel; '|' marks a line break.
   public static final String[] wrapText(String text, int padding, int startY, int containerWidth, int containerHeight, int lineSpacing) {
      // The width allowed is the container width less twice the padding and 20 more, so 128 pixels
      // for the panel.
      int availableWidth = containerWidth - (padding * 2 + 20);
      Font font = smallFont;
      String[] pages = new String[20];
      int fontHeight = font.getHeight();
      int currentY = startY;
      int currentPage = 0;
      int substringStart = 0;
      int substringEnd = 0;
      while (true) {
         pages[currentPage] = "";
         while (true) {
            // A page is full once the next line would start within one line height of the bottom;
            // the text moves to a new page from startY.
            if (currentY >= containerHeight - fontHeight - lineSpacing) {
               currentY = startY;
               currentPage++;
               break;
            }
            int textWidth = font.substringWidth(text, substringStart, substringEnd);
            // A '|' in the source forces a break by pretending the line is 2000 pixels wide; the
            // break then steps past it so it is not copied.
            if (text.charAt(substringStart + substringEnd) == '|') {
               textWidth = 2000;
            }
            // Each break adds '|' to the page text, the delimiter that drawWrappedText splits on
            // in delimited mode.
            if (textWidth > availableWidth) {
               substringStart += substringEnd;
               substringEnd = 0;
               String current = pages[currentPage];
               pages[currentPage] = new StringBuffer(String.valueOf(current)).append('|').toString();
               if (textWidth == 2000) {
                  substringStart++;
               }
               currentY += fontHeight + lineSpacing;
            } else {
               String current = pages[currentPage];
               pages[currentPage] = new StringBuffer(String.valueOf(current)).append(text.charAt(substringStart + substringEnd)).toString();
               substringEnd++;
            }
            if (substringStart + substringEnd >= text.length()) {
               int pageCount;
               // Only the pages that were started are returned, up to 20.
               for (pageCount = 0; pageCount < 20 && pages[pageCount] != null; pageCount++) {
               }
               String[] trimmedPages = new String[pageCount];
               System.arraycopy(pages, 0, trimmedPages, 0, trimmedPages.length);
               return trimmedPages;
            }
         }
      }
   }

   /**
    * Level loader run from paint in state 9, one step per call. Step 0 frees the upgrade and
    * sprite images, 1 loads the HUD, 2 unloads the old level, 19 to 49 load one sheet each, 68
    * loads the boss sheet, 70 the menu images, 73 the background, 80 the level data entry
    * levelIndex * 3, and 99 parses objects and primes the level. Step 100 starts play. The other
    * steps only count so the loading bar moves. An exception leaves loadStep unchanged, so the
    * same step runs again on the next call.
    */
   public final int loadLevelStep() {
      try {
         if (loadStep < 1) {
            Actor.killCount = 0;
            releaseUpgradeImages();
            releaseSprites();
            loadStep = 1;
         } else if (loadStep < 2) {
            loadHudImages();
            loadStep = 2;
         } else if (loadStep < 19) {
            unloadLevel(true);
            loadStep = 19;
         } else if (loadStep < 19 + spriteSheets.length) {
            loadSprite(loadStep - 19, false);
            ++loadStep;
         } else if (loadStep < 68) {
            ++loadStep;
         } else if (loadStep == 68) {
            loadBossSprite();
            loadStep = 69;
         } else if (loadStep == 69) {
            loadStep = 70;
         } else if (loadStep == 70) {
            loadMenuImages();
            loadStep = 71;
         } else if (loadStep == 71) {
            loadStep = 72;
         } else if (loadStep == 72) {
            loadStep = 73;
         } else if (loadStep == 73) {
            loadBackground(levelIndex);
            loadStep = 80;
         } else if (loadStep == 80) {
            loadLevelData(levelIndex * 3);
            loadStep = 99;
         } else if (loadStep == 99) {
            parseLevelObjects();
            // objectActors is sized before resetLevel, which fills it with -1, and before
            // updateLevel, which reads it.
            objectActors = new short[objectCount];
            resetLevel();
            updateLevel();
            ++loadStep;
         } else if (loadStep == 100) {
            setState(10);
            if (this.musicEnabled) {
               this.playMusic(1, -1);
            }
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("LoadLevel Exception");
         e.printStackTrace();
      }

      return loadStep;
   }

   /**
    * Empties the pool and drops the level data, triggers and backgrounds. When releaseSpriteData
    * is true it also drops every sprite sheet and set data except 0, 25, 26 and 27. Shared sets
    * point to the same object, so clearing one clears it for all sets that share it. clearStage 10
    * selects the normal background path in drawLevel.
    */
   public static final void unloadLevel(boolean releaseSpriteData) {
      Actor.clearStage = 10;
      Actor.score = 0;
      objectFlags = null;
      objectActors = null;
      triggerIds = null;
      triggerSizes = null;
      triggerKeys = null;
      triggerData = null;
      currentTrigger = -1;
      Actor.player = null;
      resetActors();
      if (releaseSpriteData) {
         for (int i = 0; i < spriteSheets.length; ++i) {
            if (i != 0 && i != 25 && i != 26 && i != 27) {
               spriteSheets[i] = null;
            }
         }

         for (int i = 0; i < spriteSets.length; ++i) {
            if (i != 0 && i != 25 && i != 26 && i != 27) {
               spriteSets[i].data = null;
            }
         }
      }

      levelData = null;
      scrolling = false;
      releaseBackground();
      System.gc();
   }

   /**
    * With always set, a missing sheet is simply loaded. Otherwise a sheet loads only when it is
    * missing and either its level mask has bit levelIndex * 3 set (bit 6 for level 2) or it is in
    * the fixed list of sheets every level needs.
    */
   private static void loadSprite(int index, boolean always) throws Exception {
      if (always) {
         if (spriteSheets[index] == null) {
            spriteSheets[index] = new SpriteSheet();
            spriteSheets[index].load(spritePaths[index]);
            spriteSheets[index].setOrigin(0, 0);
            spriteSheets[index].prepare();
         }
      } else if (((SpriteSet.levelMasks[index] & 1L << levelIndex * 3) != 0L || index == 19 || index == 20 || index == 21 || index == 22 || index == 23 || index == 24 || index == 28 || index == 29 || index == 30 || index == 0 || index == 26 || index == 27 || index == 25) && spriteSheets[index] == null) {
         spriteSheets[index] = new SpriteSheet();
         spriteSheets[index].load(spritePaths[index]);
         spriteSheets[index].setOrigin(0, 0);
         spriteSheets[index].prepare();
      }

   }

   private static void releaseSprites() {
      for (int i = 0; i < spriteSheets.length; ++i) {
         spriteSheets[i] = null;
      }

      System.gc();
   }

   /**
    * Boss sheets 13 to 18 are freed before the new one is made, so only the current level's boss
    * sheet is in memory: level 3 loads /bo4.
    */
   private static void loadBossSprite() {
      for (int i = 13; i < 19; ++i) {
         spriteSheets[i] = null;
      }

      System.gc();
      spriteSheets[levelIndex + 13] = new SpriteSheet();
      spriteSheets[levelIndex + 13].load(spritePaths[levelIndex + 13]);
      spriteSheets[levelIndex + 13].setOrigin(0, 0);
      spriteSheets[levelIndex + 13].prepare();
   }

   /**
    * Bytes are combined most significant first whatever the last argument says; a 4-byte value
    * with its top bit set comes out negative.
    */
   public static final int readUnsigned(byte[] data, int offset, int length, boolean bigEndian) {
      int value = 0;

      for (int i = 0; i < length; ++i) {
         value = value << 8 | data[offset + i] & 255;
      }

      return value;
   }

   /**
    * The low byte is masked so its sign does not spill into the high byte: high 1 and low -1 give
    * 511.
    */
   public static final short combineBytes(byte high, byte low) {
      return (short) (high << 8 | low & 255);
   }

   /**
    * Entry index's size is its end offset minus the previous entry's end, with entry 0 starting at
    * 0.
    */
   public static final int getLevelSize(int index) {
      int start = 0;
      if (index > 0) {
         start = readUnsigned(levelOffsets, (index - 1) * 4, 4, true);
      }

      return readUnsigned(levelOffsets, index * 4, 4, true) - start;
   }

   /**
    * Strict comparisons mean rectangles that only touch do not overlap, and a rectangle with left
    * equal to right (such as the zeroed cameraRect) meets nothing.
    */
   public static final boolean rectsOverlap(short[] rectA, short[] rectB) {
      return rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1];
   }

   public static final void moveRect(short[] rect, int dx, int dy) {
      rect[0] += dx;
      rect[2] += dx;
      rect[1] += dy;
      rect[3] += dy;
   }

   /**
    * Returns a value from min to max inclusive: min 3 and max 5 gives a random value modulo 3,
    * plus 3.
    */
   public static final int randomRange(int min, int max) {
      return Math.abs(rangeRandom.nextInt()) % (max - min + 1) + min;
   }

   /**
    * The VolumeControl level runs from 0 to 100; playMusic passes volumeLevel times 25.
    */
   public final void setVolume(int level) {
      VolumeControl control = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
      control.setLevel(level);
   }

   /**
    * Does nothing while music is off. Otherwise it stops the current player and plays
    * musicFiles[track] + ".mid" as MIDI, loops -1 meaning play until stopped. The name has no
    * leading slash, so Class.getResourceAsStream resolves it against this class's package.
    * Failures are printed and leave no player running.
    */
   public final void playMusic(int track, int loops) {
      if (this.musicEnabled && track >= 0) {
         try {
            this.stopMusic();
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer(String.valueOf(musicFiles[track])).append(".mid").toString()), "audio/midi");
            this.musicPlayer.realize();
            this.setVolume(volumeLevel * 25);
            this.musicPlayer.setLoopCount(loops);
            this.musicPlayer.start();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Stops, closes and forgets the player so a new one can be created; errors are ignored.
    */
   public final void stopMusic() {
      try {
         if (this.musicPlayer == null) {
            return;
         }

         this.musicPlayer.stop();
         this.musicPlayer.close();
         this.musicPlayer = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   public static final byte readSignedByte(DataInputStream stream) throws Exception {
      return stream.readByte();
   }

   public static final byte readUnsignedByte(DataInputStream stream) throws Exception {
      return (byte) (stream.readByte() & 0xff);
   }

   /**
    * Big-endian reads built from single bytes, each masked so sign bits do not spread between
    * bytes.
    */
   public static final int readUnsignedShortBE(DataInputStream stream) throws Exception {
      return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
   }

   public static final short readShortBE(DataInputStream stream) throws Exception {
      return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
   }

   public static final int readInt(DataInputStream stream) throws Exception {
      return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
   }

   /**
    * Fills target[offset] onward with length bytes and returns length. It returns -1 for a null
    * target, a range past the array's end, or a read failure; on a failure the bytes read so far
    * stay written.
    */
   public static final int readBytesInto(DataInputStream stream, byte[] target, int offset, int length) throws Exception {
      if (target == null) {
         return -1;
      } else if (offset + length > target.length) {
         return -1;
      } else {
         int count = 0;
         while (count < length) {
            try {
               target[offset + count] = stream.readByte();
               ++count;
            } catch (Exception e) {
               return -1;
            }
         }

         return count;
      }
   }

   /**
    * Returns to the first level with the starting weapons, as used when the game-clear screen
    * opens.
    */
   public static final void resetGame() {
      levelIndex = 0;
      Actor.clearWeapons();
      Actor.resetWeapons();
   }

   /**
    * Draws the loading frame and reveals the bar image through a fixed clip window. Anchor 36
    * (bottom, left) places the bar's bottom edge height * loadStep / 100 below the frame's top: a
    * 200-pixel bar at step 50 ends 100 pixels down. The clip is left narrowed.
    */
   public static final void drawLoading() {
      screen.setColor(0);
      screen.fillRect(0, 0, 240, 320);
      screen.drawImage(loadingImages[0], 5, (320 - loadingImages[0].getHeight()) / 2, 20);
      screen.setClip(11, (320 - loadingImages[0].getHeight()) / 2 + 7, loadingImages[1].getWidth(), loadingImages[1].getHeight());
      screen.drawImage(loadingImages[1], 11, (320 - loadingImages[0].getHeight()) / 2 + loadingImages[1].getHeight() * loadStep / 100, 36);
   }

   /**
    * Draws the game-clear frame from two halves of menuImages[0], the title at y 81, the scrolling
    * image inside a 164 by 120 window at (33, 117), and the cover image anchored bottom-left under
    * the frame.
    */
   public static final void drawGameClear(Graphics g) {
      g.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(), (320 - menuImages[0].getHeight()) / 2, 20);
      g.drawImage(menuImages[0], 120, (320 - menuImages[0].getHeight()) / 2, 20);
      g.drawImage(clearTitleImage, (240 - clearTitleImage.getWidth()) / 2, 81, 20);
      g.setClip(33, 117, 164, 120);
      g.drawImage(clearScrollImage, clearScrollX, 117, 20);
      g.setClip(0, 0, 240, 320);
      g.drawImage(coverImage, 120 - menuImages[0].getWidth(), (320 + menuImages[0].getHeight()) / 2, 36);
   }
}
