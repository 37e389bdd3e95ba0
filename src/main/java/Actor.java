/*
 * Drives every moving object of a battle from one pooled class. update() dispatches on type to a
 * per-type routine once per tick, and draw() renders the sprite, adds the scroll offset and
 * advances the animation in play states, so both must run each frame. New actors come from spawn()
 * or activate(), which set type and position or load the level's spawn record, call changeState()
 * and then init(), whose type switch prepares the per-type fields; they leave through
 * GameCanvas.releaseActor, remove() or kill(). Most routines are static and share state in static
 * fields (the player reference, boss progress flags and timers, wave counters, weapon levels and
 * two scratch rectangles), so one boss fight and one enemy wave are tracked at a time. Collision
 * uses two boxes per frame, box 0 for the body and box 1 for a muzzle or inner area, and each way
 * of hurting the tank repeats the same health, invulnerability, damage-look and death steps.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every dynamic object of a battle: the player's tank, its wingman and shield orbs,
 * enemies, bosses, bullets, pickups and effects. Positions and velocities are 8.8 fixed
 * point (256 = 1 pixel). The behaviour of an actor is chosen by its type.
 */
public final class Actor {

    //--- Player ---
    public static Actor player;

    //--- Actor Instance Fields ---
    public int stateTimer = 50;
    public int slot = -1;                       // Slot in the actor pool (-1 = inactive)
    public int objectIndex;                     // Index of the level spawn record this actor came from
    /**
     * While above zero, remove() refuses to free the slot; reset() sets it back to 0.
     */
    public int cooldown;
    /**
     * Sprite data of the type: frame sequences, 8 box shorts per frame and animation velocities.
     * It is the shared entry of GameCanvas.spriteSets for the type, and it is null after reset()
     * and remove().
     */
    public SpriteSet frameSet;
    public int state;                           // Current animation state
    public short[] args;                        // Spawn arguments read from the level data
    /**
     * Mirrors box y coordinates in getRect, and several routines also use it as a direction
     * switch: bullets add velocityY when it is set and subtract it otherwise, and type 11 places
     * its second bullet above instead of below.
     */
    public boolean flipY;
    /**
     * Mirrors box x coordinates in getRect and negates the x velocity and x acceleration read by
     * applyAnimData.
     */
    public boolean flipX;
    /**
     * Origin in 8.8; getRect adds the frame boxes to posX >> 8 and posY >> 8, so boxes are offsets
     * from this point.
     */
    public int posX;
    public int posY;
    /**
     * Per-tick speed, set from animation data by applyAnimData or by the type routines. Bullets
     * subtract it from posX while bosses and mines add it.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Acceleration from animation data; bullets in modes 0 and 3 use it as the step added to
     * velocityX every few ticks.
     */
    public int accelX;
    public int accelY;
    /**
     * Aim point for bullet mode 4, set before aimBullet by the gunship's spread volley.
     */
    public int destX;
    public int destY;
    /**
     * Layer number; reset() sets -1, spawn sets 12, and load and the type inits overwrite it.
     */
    public int layer;
    /**
     * Selects the init and update routine in enterTypeState and updateTypeState, as well as the
     * sprite set and sheet.
     */
    public int type;
    /**
     * update() checks bit 0x4000 and the exact values 0x4002 and 0x4003; remove() tests bit 32
     * through hasFlag.
     */
    public int flags;
    /**
     * Bit 0x10 holds the last animation frame, bit 0x400 is copied into the spawn record's
     * objectFlags by remove(), and bit 0x4000 makes draw() release the actor once its animation
     * ends.
     */
    public int statusFlags;
    /**
     * Ticks spent on the current frame; a negative value never reaches frameLength, which freezes
     * the animation.
     */
    public int frameTick;
    /**
     * Duration of the current frame in ticks, 0 to 31, from the low 5 bits of the packed frame
     * entry.
     */
    public int frameLength;
    /**
     * Sprite frame to draw, from the upper bits of the packed entry; it also selects the boxes
     * used by getRect.
     */
    public int frameId;
    /**
     * Position in the state's frame sequence; it is -1 after a non-held sequence ends, so the next
     * advance wraps to 0.
     */
    public int frameIndex;
    /**
     * Set when the sequence of the current state runs out, and cleared only by setState and
     * changeState. It therefore stays true while a non-held sequence starts over.
     */
    public boolean animDone;
    public int spriteId;
    /**
     * While GameCanvas.currentTrigger is non-negative, a non-negative value here keeps remove()
     * from freeing the slot.
     */
    public int lockIndex;

    //--- Shared Temporary Rectangles ---
    public static short[] rect = new short[4];
    /**
     * Second scratch box, filled by intersects, intersectsInner and drawLaser, so that rect can
     * hold the other box during the same comparison.
     */
    public static short[] ownRect = new short[4];

    /**
     * Per-type sub state. destroyEnemy sets -1 on a destroyed boss or boss part and 1 on a
     * destroyed ordinary enemy.
     */
    public int subState;
    private int tickCount;                      // Frames since the last state change
    /**
     * Per-type behaviour stage. For enemy bullets it is the movement mode set by aimBullet, for
     * player shots 0 means straight and 1 homing, and for bosses it marks body or part role.
     */
    public int phase;

    //--- Option (Type 27) ---
    public static final byte[][][] optionChances;   // Per level: {state, cumulative chance}
    /**
     * World y in 8.8 that the option is moving to; scrollOptionTarget moves it with the scroll.
     */
    public static int optionTargetY;
    /**
     * Pixel shifts added to the orb circle's centre x during the first seven ticks of a tilt, read
     * forwards while tilting in and backwards while tilting out.
     */
    public static final byte[] tiltOffsets;

    //--- Boss Common ---
    public static int bossBaseY;
    /**
     * Set by every boss init and cleared by initPlayer. It switches drones, mines and beams to
     * their boss behaviour and makes the player wait for bossReady before firing.
     */
    public static boolean bossActive;
    /**
     * Set by updateBossDeath each tick of the death; remaining parts and beams release themselves
     * when they see it.
     */
    public static boolean bossDefeated;
    /**
     * False while a boss moves in, and set once a firing path step, the serpent's anchor waypoint
     * or the charging boss's stop point is reached. Until then the tank is steered to the centre
     * and does not fire, and shots and bombs leave boss health alone.
     */
    public static boolean bossReady;

    //--- Charging Boss (Type 14) ---
    public static short[][] chargeConfig;
    public static int chargeDelay;
    /**
     * Charges since the last wall run or volley; reaching four starts the aimed volley.
     */
    public static int chargeCount;
    public static int volleyCount;
    /**
     * Current charge speed in whole pixels per tick; steerCharge raises it.
     */
    public static int chargeSpeed;
    /**
     * Player position locked when a charge starts, in 8.8.
     */
    public static int chargeTargetX;
    public static int chargeTargetY;
    /**
     * Velocity of the last started charge; the rebound after an impact reverses its x part and
     * keeps its y part.
     */
    public static int chargeVelocityX;
    public static int chargeVelocityY;

    //--- Turret Boss (Type 16) ---
    public static short[] turretSlots;
    /**
     * Next free index in turretSlots; the body's init resets it.
     */
    public static int turretCount;
    /**
     * Row 0: [0] ticks between turret picks, [1] laser duration, [2] body bullet row, [3] body
     * fire interval, [4] turret health.
     */
    public static short[][] turretConfig;
    public static int turretTimer;
    /**
     * Set once the body is at or under 30% of its start health. From then on turrets keep firing
     * and the body gun stays open whatever turretMode says.
     */
    public static boolean turretEnraged;
    public static int turretShots;
    /**
     * Flipped each time the turret or carrier path loop restarts. While set and not enraged,
     * turrets fire and the body gun closes.
     */
    public static boolean turretMode;

    //--- Carrier Boss (Type 15) ---
    public static short[][] carrierConfig;
    /**
     * Vertical gap in pixels between the two bullets of a twin shot, used by the carrier and by
     * type 11.
     */
    public static int twinSpacing;
    /**
     * Pixel offsets from the carrier's origin for its three launch points, used in turn by drones
     * and mines.
     */
    public static final byte[][] launchOffsets;
    public static int launchIndex;
    public static int launchCount;
    public static int launchTimer;
    public static boolean launching;
    /**
     * Live carrier drones: launchDrones increments it, remove() decrements it for type 9 while a
     * boss is active, and carrierConfig[0][14] caps it.
     */
    public static int activeDrones;
    public static boolean mineLaunching;
    public static int mineIndex;
    public static int mineTimer;
    public static int minesLaunched;

    //--- Serpent Boss (Type 17) ---
    public static short[][] pathPoints;
    /**
     * Row 0: [0] anchor waypoint, [1] base speed, [2] attack choice interval, [3]/[4] weapon rows,
     * [5] resume delay, [6]..[9] speed ramp steps, [10] contact damage, [11]/[12]/[13] beam start,
     * growth and full length.
     */
    public static short[][] serpentConfig;
    /**
     * Extra core width added to the serpent's laser; it grows each tick of phase 5.
     */
    public static int beamLength;
    public static int waypoint;
    /**
     * Ticks spent on the current leg; followPath starts a new leg only when this equals
     * waypointTicks.
     */
    public static int waypointTick;
    /**
     * Length of the current leg in ticks, at least 1.
     */
    public static int waypointTicks;
    /**
     * Added to the serpent's base speed; it ramps up and down near the ends of the loop.
     */
    public static int speedBonus;
    /**
     * Picked together with the serpent's weapon; when false, the loop beyond the anchor is walked
     * in descending order.
     */
    public static boolean reversePath;

    //--- Dual Boss (Type 18) ---
    public static short[][] dualConfig;
    public static int burstCount;
    public static boolean bursting;
    /**
     * Shared by the dual boss body and its parts: startSpin sets it after a burst, and the first
     * part that finishes its sweep clears it.
     */
    public static boolean spinning;
    public static boolean spinReverse;
    public static int sideShotTimer;
    public static int aimShotTimer;
    /**
     * Sweep length in ticks, dualConfig[0][6] / dualConfig[0][7].
     */
    public static int spinDuration;

    /**
     * Set to 0 by boss deaths, bombs and the tank's death; updatePlayer turns 3 into 100 while
     * dying and sets 100 when the death ends.
     */
    public static int clearStage;
    /**
     * Position of the boss whose death is running; type 20 state 4 effects stick to it.
     */
    public static int explosionX;
    public static int explosionY;
    /**
     * Holds a different thing per type: beam or shooter slot for beams and enemies, orbit angle
     * for orbs, 8.8 offset from bossBaseY for boss parts, the sweep offset in pixels for dual boss
     * parts while they sweep, and the enemy type offset for wave spawners.
     */
    public int linkedSlot;
    /**
     * Holds a different thing per type: wave size for spawners, linked slot for dual boss beams,
     * laser tick count for turrets, and the running target y for bullet mode 7.
     */
    public int auxIndex;
    /**
     * Wave spawners: pickup state left by the last kill, -1 for none.
     */
    public int dropState;
    /**
     * Holds a different thing per type: spawn interval of wave spawners, fly-out ticks of carrier
     * drones, index in turretSlots for turrets, 0 for level-placed mines and 1 for others.
     */
    public int auxValue;

    //--- Enemy Waves ---
    public static int waveKills;
    public static int waveEscaped;
    public static int waveRemaining;

    //--- Player State ---
    public static int[] damageThresholds;       // Health values below which the tank shows damage
    /**
     * Set by any hit while cheats are off. It blocks further damage until updatePlayer has counted
     * invulnerableTimer up to 30.
     */
    public static boolean invulnerable;
    public static int invulnerableTimer;
    public static Actor wingman;
    public static Actor[] ringActors;
    /**
     * Row of speedTable in use, 0 to 4, raised by speed pickups.
     */
    public static int speedLevel;
    public static final byte[][] speedTable;    // Per speed level: {up speed, down speed}
    /**
     * Largest posY the tank has reached.
     */
    public static int maxPlayerY;
    /**
     * One of tiltNone, tiltIn or tiltOut; orbitPlayer reads it to shift the orb circle.
     */
    public static int tiltState;
    public static int tiltNone;
    public static int tiltIn;
    public static int tiltOut;
    /**
     * lockUp or lockDown keeps the tank moving that way each tick until a key for the other
     * direction is seen.
     */
    public static int moveLock;
    public static int lockNone;
    public static int lockUp;
    public static int lockDown;

    //--- Player Weapons ---
    public static final short[][] shotPatterns;    // Per main gun level: {state, angle} pairs
    public static final byte[][] shotOffsets;      // Per main gun level: {x, y} pairs
    /**
     * Row of shotPatterns, shotOffsets and mainGunConfig, 0 to 4; -1 turns the main gun off.
     */
    public static int mainGunLevel;
    /**
     * Levels by index: [0] homing gun, [1] upper gun, [2] orb count minus one, [3] lower gun, [4]
     * option; -1 turns the weapon off.
     */
    public static byte[] weaponLevels;
    public static int upgradePoints;
    public static final int[] upgradePointsPerLevel;
    /**
     * For homing shots, the slot of the locked enemy. For enemies, the slot of the wave spawner
     * that made them, or -1. For turrets, the slot of their mount.
     */
    public int targetSlot;
    /**
     * Row per enemy type 1..12 at index type - 1: [0] bullet row, [1]..[4] path choices, [5]
     * health, [6] score.
     */
    public static short[][] typeConfig;
    /**
     * Bullet rows indexed by configIndex: [0] damage to the tank, [1] speed, [7] launch state,
     * [11] score when destroyed, [12] movement mode, [13] health; the other columns depend on the
     * mode (see aimBullet and updateFlight).
     */
    public static short[][] animConfig;
    public int health;
    /**
     * Row of animConfig for this actor's bullets, or for a bullet, its own row.
     */
    public int configIndex;
    /**
     * Row of GameCanvas.paths. Each step gives [2] dx and [3] dy in pixels per tick, [4] ticks and
     * [6] 1 to start firing, and step 0's [1] is the start y relative to cameraY.
     */
    public int pathIndex;
    public int pathTick;
    public int pathStep;
    public boolean firing;
    public int shotTimer;
    public static int killCount;
    public int shotCount;
    /**
     * Bullets in modes 0 and 3: ticks since the last x or y speed change.
     */
    public int accelTickX;
    public int accelTickY;
    /**
     * Per-tick 8.8 step used by aimed bullets, homing shots, carrier drones and the serpent.
     */
    public int moveX;
    public int moveY;
    /**
     * Bombs held; pickups raise it up to 3.
     */
    public static int bombCount;
    /**
     * One entry per pickup kind 0..3, set when that kind is collected on level index 0.
     */
    public static boolean[] itemSeen;
    /**
     * Rows per main gun level: [0] speed, [1] interval in frames, [2] damage. The homing, upper
     * and lower gun configs use the same columns, while optionConfig[0] is indexed by option level
     * for damage.
     */
    public static short[][] mainGunConfig;
    public static short[][] homingConfig;
    public static short[][] upperGunConfig;
    public static short[][] lowerGunConfig;
    public static short[][] optionConfig;
    public int weaponLevel;
    public boolean hasTarget;
    public int damage;
    public static int score;

    static {
        // With the cumulative bounds, level 0 picks state 0 for 25% of rolls, state 3 for 35%,
        // state 4 for 30% and state 2 for 10%; higher levels shrink the state 3 band.
        optionChances = new byte[][][]{
                new byte[][]{
                        new byte[]{0, 25},
                        new byte[]{3, 60},
                        new byte[]{4, 90},
                        new byte[]{2, 100}
                },
                new byte[][]{
                        new byte[]{0, 25},
                        new byte[]{3, 50},
                        new byte[]{4, 90},
                        new byte[]{2, 100}
                },
                new byte[][]{
                        new byte[]{0, 25},
                        new byte[]{3, 40},
                        new byte[]{4, 90},
                        new byte[]{2, 100}
                }
        };
        tiltOffsets = new byte[]{0, 0, 6, 16, 22, 22, 22};
        chargeCount = 0;
        volleyCount = 0;
        turretSlots = new short[6];
        turretShots = 0;
        turretMode = false;
        twinSpacing = 74;
        // Launch points: 56 px above, level with and 62 px below the carrier origin, each 22 to 28
        // px to its left.
        launchOffsets = new byte[][]{
                new byte[]{-25, -56},
                new byte[]{-28, -1},
                new byte[]{-22, 62}
        };
        launching = false;
        mineLaunching = false;
        damageThresholds = new int[2];
        wingman = null;
        ringActors = null;
        // Speed level 0 moves 6 px per tick up and down; level 4 moves 8.
        speedTable = new byte[][]{{6, 6}, {6, 7}, {7, 7}, {7, 8}, {8, 8}};
        tiltNone = 0;
        tiltIn = 1;
        tiltOut = 2;
        lockNone = 0;
        lockUp = 1;
        lockDown = 2;
        // Level 0 fires one shot straight ahead, level 1 two at 5 and 355 degrees, and higher
        // levels three at 10, 0 and 350 degrees with their own sprite states.
        shotPatterns = new short[][]{
                new short[]{72, 0},
                new short[]{73, 5, 76, 355},
                new short[]{74, 10, 72, 0, 75, 350},
                new short[]{79, 10, 77, 0, 80, 350},
                new short[]{84, 10, 82, 0, 85, 350}
        };
        // Offsets from the first corner of the tank's box 1: 48 px forward, and 8 px above or
        // below for the angled shots.
        shotOffsets = new byte[][]{
                new byte[]{48, 0},
                new byte[]{48, -8, 48, 8},
                new byte[]{48, -8, 48, 0, 48, 8},
                new byte[]{48, -8, 48, 0, 48, 8},
                new byte[]{48, -8, 48, 0, 48, 8}
        };
        weaponLevels = new byte[5];
        upgradePoints = 0;
        // Starting upgrade points per level index, read by resetWeapons.
        upgradePointsPerLevel = new int[]{2, 4, 6, 8, 10, 12};
        typeConfig = new short[0][];
        animConfig = new short[0][];
        itemSeen = new boolean[4];
    }

    /**
     * Activates this actor in a pool slot, loading its spawn record when one is given.
     *
     * @return false if the actor is already active
     */
    public final boolean activate(int slot, int spawnIndex) {
        // A non-negative slot means the actor is in use, so a second activation is refused without
        // touching it.
        if (this.slot >= 0) {
            return false;
        }
        // The index is stored before reset() and load, which read objectIndex no more than this
        // method does; reset() clears motion, flags, args and frameSet left by the previous
        // occupant.
        objectIndex = spawnIndex;
        reset();
        // A negative spawnIndex activates a blank actor without reading a record.
        if (spawnIndex >= 0) {
            load(GameCanvas.levelData, GameCanvas.objectOffsets[spawnIndex]);
        }
        // slot is set last, so if loading throws the actor stays inactive.
        this.slot = slot;
        return true;
    }

    /**
     * Frees the actor's slot unless it is locked or still needed.
     *
     * @return true if the slot was freed
     */
    public final boolean remove() {
        // Flips and sprite data are dropped even when one of the checks below ends up keeping the
        // slot.
        flipX = false;
        flipY = false;
        if (frameSet != null) {
            frameSet = null;
        }
        if (slot < 0) {
            return false;
        }
        // Each early return keeps the actor in its slot and reports false.
        if (cooldown > 0) {
            return false;
        }
        // The record mark is copied before the remaining checks, so it is set even when the actor
        // stays.
        if ((statusFlags & 0x400) != 0) {
            GameCanvas.objectFlags[objectIndex] |= 0x400;
        }
        if (hasFlag(32)) {
            return false;
        }
        // A running trigger keeps any actor that has a lock index.
        if (GameCanvas.currentTrigger >= 0 && lockIndex >= 0) {
            return false;
        }
        // Homing shots and beams tied to this enemy are detached before the slot number is
        // cleared, because detachLinks matches them on it.
        if (isEnemy(this)) {
            detachLinks(this);
        }
        // Keeps the carrier's drone count in step, so launchDrones can send more.
        if (type == 9 && bossActive) {
            activeDrones--;
        }
        slot = -1;
        return true;
    }

    /**
     * Releases homing shots aimed at the actor and marks beams attached to it for removal.
     */
    public static final void detachLinks(Actor actor) {
        short next;
        // nextActor is read before the body runs, so walking the active list stays valid when the
        // loop changes it.
        for (int n = GameCanvas.activeHead; n >= 0; n = next) {
            next = GameCanvas.nextActor[n];
            Actor other = GameCanvas.actors[n];
            // Homing shots (type 25, phase 1) that lose their target keep flying with their last
            // step, because updateSeek only re-aims while hasTarget is set.
            if (other.type == 25 && other.phase == 1) {
                if (other.targetSlot == actor.slot) {
                    other.hasTarget = false;
                }
            } else if (other.type == 23 && other.linkedSlot == actor.slot) {
                other.statusFlags |= 0x4000;
            }
        }
    }

    /**
     * Only the low 30 bits of mask count, and all of them must be set in flags; a mask of 0
     * therefore always matches.
     */
    public final boolean hasFlag(int mask) {
        int bits = mask & 0x3fffffff;
        if ((flags & bits) == bits) {
            return true;
        }
        return false;
    }

    /**
     * Activates a pooled actor without a spawn record and sets it up in order: type and position,
     * sprite set, state, then the type init. changeState runs before init because several inits
     * branch on the state (bosses, mines, spawners) and some overwrite the velocities it loads.
     */
    public static final Actor spawn(int type, int state, int x, int y, boolean flipX) {
        Actor actor = GameCanvas.activateActor(-1, true);
        actor.posX = x;
        actor.posY = y;
        actor.type = type;
        try {
            // A type with no entry in spriteSets throws here; the exception is ignored and
            // frameSet is left unassigned.
            actor.frameSet = GameCanvas.spriteSets[type];
        } catch (Exception e) {}
        actor.flipX = flipX;
        // Default layer; many type inits overwrite it.
        actor.layer = 12;
        // state -1 skips changeState, so no frame data or animation velocities are loaded.
        if (state != -1) {
            actor.changeState(state, true);
        }
        actor.init(-1);
        return actor;
    }

    /**
     * Releases the slot through GameCanvas and, on request, marks the spawn record with 0x400;
     * objectIndex must then be a valid record index.
     */
    public final void kill(boolean markDestroyed) {
        GameCanvas.releaseActor(slot);
        if (markDestroyed) {
            GameCanvas.objectFlags[objectIndex] |= 0x400;
        }
    }

    /**
     * Clears motion, drawing and flag state for reuse; position, type, state, health and the
     * per-type fields keep their values. linkedSlot becomes 0 rather than -1, so types that use -1
     * for none set it themselves, as initEnemy does.
     */
    public final boolean reset() {
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        layer = -1;
        spriteId = 0;
        cooldown = 0;
        flags = 0;
        statusFlags = 0;
        stateTimer = 50;
        linkedSlot = 0;
        args = null;
        frameSet = null;
        return true;
    }

    /**
     * Returns a bounding rectangle {x1, y1, x2, y2} in world pixels.
     * Mode 0 and 1 read the current frame's two boxes, mode 2 the spawn record's box.
     */
    public final short[] getRect(int mode, short[] out) {
        // Each frame owns 8 shorts in frameSet.boxes: box 0 at +0 and box 1 at +4, as offsets from
        // the origin.
        int offset = frameId << 3;
        try {
            if (mode != 2) {
                System.arraycopy(frameSet.boxes, offset + (mode == 0 ? 0 : 4), out, 0, 4);
                // Mirroring negates and swaps the two x edges so x1 stays the smaller, e.g. {-4,
                // 0, 10, 6} becomes {-10, 0, 4, 6}.
                if (flipX) {
                    short left = out[0];
                    out[0] = (short) -out[2];
                    out[2] = (short) -left;
                }
                if (flipY) {
                    short top = out[1];
                    out[1] = (short) -out[3];
                    out[3] = (short) -top;
                }
                // Shifts the box by the whole-pixel position, giving world pixels rather than
                // screen pixels.
                GameCanvas.moveRect(out, posX >> 8, posY >> 8);
            } else {
                // Mode 2 reads 4 shorts per spawn record and ignores frame and flips.
                System.arraycopy(GameCanvas.objectBounds, objectIndex << 2, out, 0, 4);
            }
        } catch (Exception e) {}
        // When a lookup throws, out is returned with the contents it already had.
        return out;
    }

    /**
     * Switches the animation state without restarting the frame sequence.
     */
    public final void setState(int state) {
        // The tank's death state during play (game state 10) also shakes the screen and spawns
        // effect state 5 on the tank.
        if (this == player && state == 3 && GameCanvas.state == 10) {
            clearStage = 0;
            GameCanvas.startShake();
            spawn(20, 5, posX, posY, false);
        }
        // The frame index is kept, so the new state continues at the same position in its
        // sequence; only -1 (ended) maps back to 0. Damage looks swap this way without restarting
        // the animation.
        animDone = false;
        this.state = state;
        if (frameIndex == -1) {
            frameIndex = 0;
        }
        // Unlike changeState, velocities and tickCount are left alone.
        frameTick = 0;
        currentFrame();
    }

    /**
     * Restarts the state from frame 0, reloads velocities from the animation data and zeroes
     * tickCount, which many type routines use as a timer. Without force, a request for the current
     * state does nothing.
     */
    public final void changeState(int state, boolean force) {
        if (state == this.state && !force) {
            return;
        }
        animDone = false;
        this.state = state;
        frameIndex = 0;
        frameTick = 0;
        currentFrame();
        applyAnimData();
        tickCount = 0;
    }

    /**
     * Reads the velocity and acceleration of the current state from the animation data.
     */
    public final void applyAnimData() {
        try {
            // animIndex maps the state to a row of four values in animValues: x velocity, y
            // velocity, x acceleration and y acceleration.
            byte index = frameSet.animIndex[state];
            accelY = 0;
            velocityY = 0;
            velocityY = frameSet.animValues[(index << 2) + 1];
            accelY = frameSet.animValues[(index << 2) + 3];
            velocityX = 0;
            accelX = 0;
            velocityX = frameSet.animValues[index << 2];
            // flipX mirrors only the x parts.
            if (flipX) {
                velocityX = -velocityX;
            }
            accelX = frameSet.animValues[(index << 2) + 2];
            if (!flipX) {
                return;
            }
            accelX = -accelX;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the animation by one tick.
     *
     * @return the frame to show, or 0 once the animation has ended
     */
    public final int updateAnimation() {
        if (frameTick >= 0) {
            frameTick++;
        }
        // A frame of length L is shown for L updates before the index advances; lengths 0 and 1
        // both last one update.
        if (frameTick < frameLength) {
            return frameId;
        }
        frameIndex++;
        try {
            // frameCounts[state] is the number of frames in the state's sequence.
            if (frameIndex >= frameSet.frameCounts[state]) {
                // STATUS flag 0x10 holds the last frame instead of ending the sequence
                if ((statusFlags & 0x10) == 0) {
                    // After -1 the following advance wraps to frame 0, so the sequence loops while
                    // animDone stays true until the next state change.
                    frameIndex = -1;
                } else {
                    frameIndex--;
                }
                animDone = true;
                return 0;
            }
        } catch (Exception e) {}
        frameTick = 0;
        currentFrame();
        return frameId;
    }

    private void currentFrame() {
        try {
            // 16 bit entry: upper 11 bits frame, lower 5 bits duration
            int packed = (frameSet.frameData[state][frameIndex << 1] << 8) + (frameSet.frameData[state][(frameIndex << 1) + 1] & 0xff);
            frameId = packed >> 5;
            frameLength = packed & 0x1f;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void draw(Graphics graphics) {
        try {
            // Actors given status bit 0x4000 by detachLinks are released here once their animation
            // ends, instead of being drawn.
            if (animDone && (statusFlags & 0x4000) != 0) {
                GameCanvas.releaseActor(slot);
                return;
            }
            // Type 32 (spawners) is never drawn and moves itself in updateSpawner.
            if (type != 32) {
                // Scrolling is applied here rather than in update: in game states 10, 37 and 53
                // each drawn actor except types 29 and 24 moves down by scrollSpeed pixels. An
                // actor that is not drawn does not scroll either.
                if ((GameCanvas.state == 10 || GameCanvas.state == 37 || GameCanvas.state == 53) && type != 29 && type != 24) {
                    posY += GameCanvas.scrollSpeed << 8;
                }
                int frame = frameId;
                if (type == 0) {
                    if (invulnerable) {
                        // Blink while invulnerable
                        if (tickCount % 3 == 0) {
                            frameSet.drawFrame(spriteId, frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, flipX, flipY);
                        }
                    } else {
                        frameSet.drawFrame(spriteId, frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, flipX, flipY);
                    }
                } else {
                    // Lasers are drawn before the sprite. drawLaser also hurts the tank, so these
                    // beams deal their damage during drawing.
                    if (type == 16 && phase == 1 && subState == 1) {
                        // Turret laser: from the turret to x 12 px at the turret's own y.
                        drawLaser(this, 12, posY >> 8, 5, 2, 1);
                    } else if (type == 18 && subState == 2) {
                        // Dual boss part: the end point sits linkedSlot pixels below the part, an
                        // offset that sweeps during its spin.
                        drawLaser(this, 12, (posY >> 8) + linkedSlot, 5, 2, 1);
                    } else if (type == 17 && phase == 5) {
                        // Serpent beam: core widened by beamLength and aimed at the top of box 1.
                        getRect(1, rect);
                        drawLaser(this, 12, rect[1], 5 + beamLength, 2, 1);
                    } else if (type == 23 && state == 1) {
                        drawLaser(this, 12, posY >> 8, 5, 2, 1);
                    }
                    frameSet.drawFrame(spriteId, frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, flipX, flipY);
                }
            }
            // The clip is reset to the full 240 x 320 screen after each actor, so the next one
            // starts unclipped.
            graphics.setClip(0, 0, 240, 320);
            // Animation only advances in game states 10, 49, 37 and 53; in other states actors are
            // drawn on a frozen frame.
            if (GameCanvas.state != 10 && GameCanvas.state != 49 && GameCanvas.state != 37 && GameCanvas.state != 53) {
                return;
            }
            updateAnimation();
            return;
        } catch (Exception e) {
            // Any error while drawing is printed, and the actor is skipped for this frame.
            e.printStackTrace();
            return;
        }
    }

    public final void update() {
        if (slot == -1) {
            return;
        }
        // Without bit 0x4000 the actor runs normally. tickCount is counted before the type
        // routine, so a state entered before this update reads tickCount 1 on its first run.
        if ((flags & 0x4000) == 0) {
            tickCount++;
            stateTimer++;
            updateTypeState();
            return;
        }
        // With bit 0x4000 set the actor is frozen; the exact values 0x4002 and 0x4003 (16386,
        // 16387) remove it, and 0x4003 also marks its spawn record.
        if (flags == 16386) {
            kill(false);
            return;
        }
        if (flags == 16387) {
            kill(true);
        }
    }

    /**
     * Runs after changeState in spawn: it attaches the sprite sheet, then the per-type setup.
     */
    public final void init(int unused) {
        applySprite();
        enterTypeState();
    }

    private void applySprite() {
        // Only types below 31 have a sheet in GameCanvas.spriteSheets.
        if (type < 31) {
            // frameSet is the set shared by every actor of the type, so this assigns the sheet for
            // all of them.
            frameSet.sheet = GameCanvas.spriteSheets[type];
        }
    }

    private void enterTypeState() {
        // Types without a case here, such as 20, 21, 26 and 30, need no setup; 23, 24 and 29 are
        // listed but do nothing either.
        switch (type) {
            case 0:
                initPlayer();
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                initEnemy();
                return;
            case 13:
                initGunship(this);
                return;
            case 14:
                initChargeBoss(this);
                return;
            case 15:
                initCarrier(this);
                return;
            case 16:
                initTurretBoss(this);
                return;
            case 17:
                initSerpent(this);
                return;
            case 18:
                initDualBoss(this);
                return;
            case 19:
                initMine(this);
                return;
            case 22:
                initBullet();
                return;
            case 23:
                return;
            case 24:
                return;
            case 25:
                initShot();
                return;
            case 27:
                initOption(this);
                return;
            case 28:
                initEffect();
                return;
            case 29:
                return;
            case 32:
                initSpawner();
                break;
            default:
                break;
        }
    }

    private void updateTypeState() {
        // Type 31 falls to the default and is not updated.
        switch (type) {
            case 0:
                updatePlayer();
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                updateEnemy();
                return;
            case 13:
                updateGunship(this);
                return;
            case 14:
                updateChargeBoss(this);
                return;
            case 15:
                updateCarrier(this);
                return;
            case 16:
                updateTurretBoss(this);
                return;
            case 17:
                updateSerpent(this);
                return;
            case 18:
                updateDualBoss(this);
                return;
            case 19:
                updateMine(this);
                return;
            case 20:
                updateTimedHit();
                return;
            case 21:
                removeAfterAnim();
                return;
            case 22:
                updateFlight();
                return;
            case 23:
                updateFollow(this);
                return;
            case 24:
                updatePickup(this);
                return;
            case 25:
                updateSeek();
                return;
            case 26:
                orbitPlayer(this);
                return;
            case 27:
                updateOption(this);
                return;
            case 28:
                scrollDown();
                return;
            case 29:
                removeWhenFinished(this);
                return;
            case 30:
                removeIfDone(this);
                return;
            case 32:
                updateSpawner();
                break;
            default:
                break;
        }
    }

    //--- Option (Type 27) ---

    /**
     * Picks the option's next action at random, weighted by the option's level.
     */
    public static final void chooseOptionAction(Actor option) {
        // Example at option level 1: a roll of 55 misses the 0..24 and 25..49 bands, falls in
        // 50..89 and picks state 4. A roll of 100 or more matches no band and keeps choice 0,
        // state 0.
        int roll = GameCanvas.randomRange(0, 100);
        // weaponLevels[4] must be 0, 1 or 2, the rows of optionChances.
        byte level = weaponLevels[4];
        int choice = 0;
        for (int i = 0; i < optionChances[level].length; i++) {
            if (i > 0) {
                if (roll < optionChances[level][i][1] && roll >= optionChances[level][i - 1][1]) {
                    choice = i;
                    break;
                }
            } else if (roll >= 0 && roll < optionChances[level][i][1]) {
                choice = i;
                break;
            }
        }
        // phase 0 means acting; updateOption returns to phase 1 to choose again.
        option.phase = 0;
        option.changeState(optionChances[level][choice][0], true);
        // The moving states 0, 2 and 3 need a target y.
        switch (option.state) {
            case 0:
            case 2:
            case 3:
                pickOptionTarget(option);
                return;
            case 4:
                // Firing (state 4) is only kept within 100 px of the view centre; further away the
                // option moves back with state 3 instead.
                if ((option.posY >> 8) - (GameCanvas.cameraY + 160) >= 100) {
                    option.changeState(3, true);
                    option.flipY = false;
                    pickOptionTarget(option);
                    return;
                }
                if ((option.posY >> 8) - (GameCanvas.cameraY + 160) <= -100) {
                    option.changeState(3, true);
                    option.flipY = true;
                    pickOptionTarget(option);
                }
                break;
            default:
                break;
        }
    }

    public static final void pickOptionTarget(Actor option) {
        // The offset from randomRange(0, 150) puts the target between the view centre and 150 px
        // below it.
        int offset = GameCanvas.randomRange(0, 150);
        optionTargetY = GameCanvas.cameraY + 160 + offset << 8;
        // Heads down with flipY set when the target is at or below the option, otherwise up; state
        // 0 moves 6 px per tick, the other states 4 px.
        if (optionTargetY >= option.posY) {
            option.flipY = true;
            if (option.state == 0) {
                option.velocityY = 1536;
                return;
            }
            option.velocityY = 1024;
            return;
        }
        option.flipY = false;
        if (option.state == 0) {
            option.velocityY = -1536;
            return;
        }
        option.velocityY = -1024;
    }

    public static final void scrollOptionTarget() {
        // Keeps the target in step with the scroll that draw() adds to the option's posY, so the
        // arrival check compares like with like.
        optionTargetY += GameCanvas.scrollSpeed << 8;
    }

    public static final void initOption(Actor option) {
        // In game state 49 the option is created idle.
        if (GameCanvas.state != 49) {
            chooseOptionAction(option);
        }
    }

    public static final void updateOption(Actor option) {
        // Game state 49 freezes the option entirely, including its movement.
        if (GameCanvas.state == 49) {
            return;
        }
        if (option.phase == 0) {
            switch (option.state) {
                case 0:
                case 2:
                case 3:
                    scrollOptionTarget();
                    // A move ends within 6 px of the target, or for state 2 also when its
                    // animation ends.
                    if (Math.abs(option.posY - optionTargetY >> 8) <= 6) {
                        option.phase = 1;
                        break;
                    }
                    if (option.state == 2 && option.animDone) {
                        option.phase = 1;
                    }
                    break;
                case 4:
                    {
                        // A homing shot leaves on each tick whose frame has a box 1 of non-zero
                        // width, so the animation's frames decide how often the option fires.
                        option.getRect(1, rect);
                        if (rect[0] != rect[2]) {
                            // The shot's state block (24 facings per level) matches the option
                            // level, and its damage is optionConfig[0] at that level.
                            Actor shot = spawn(25, 0 + weaponLevels[4] * 24, rect[0] << 8, rect[1] << 8, false);
                            shot.weaponLevel = weaponLevels[4];
                            findTarget(shot);
                            shot.phase = 1;
                            shot.damage = optionConfig[0][shot.weaponLevel];
                        }
                        if (option.animDone) {
                            option.phase = 1;
                        }
                        break;
                    }
                // State 5 is the knock-back after touching a mine.
                case 5:
                    if (option.animDone) {
                        option.phase = 1;
                    }
                    break;
                default:
                    break;
            }
        } else if (option.phase == 1) {
            chooseOptionAction(option);
        }
        // Except while firing, the option sets off the first live mine its box 0 overlaps, turns
        // away from it and plays state 5.
        if (option.state != 4) {
            short next;
            for (int n = GameCanvas.activeHead; n >= 0; n = next) {
                next = GameCanvas.nextActor[n];
                Actor other = GameCanvas.actors[n];
                // Live mines only: not its shot (5), not sliding out (8), not exploding (2, 9).
                if (other.type == 19 && other.state != 5 && other.state != 8 && other.state != 9 && other.state != 2) {
                    option.getRect(0, rect);
                    if (other.intersects(rect)) {
                        other.changeState(2, true);
                        if (option.posY < other.posY) {
                            option.flipY = false;
                        } else {
                            option.flipY = true;
                        }
                        option.changeState(5, true);
                        option.phase = 0;
                        // Only one mine is handled per tick.
                        break;
                    }
                }
            }
        }
        // Player state 10, set by updateBossDeath, parks the option in state 1 with phase 2, which
        // neither branch above handles.
        if (option.state != 1 && player.state == 10) {
            option.changeState(1, true);
            option.phase = 2;
        }
        // Only y moves; x stays where the option was spawned.
        option.posY += option.velocityY;
        if (player.state == 3) {
            // The option goes when the tank enters its death state 3.
            GameCanvas.releaseActor(option.slot);
        }
    }

    /**
     * Places the actor on a circle of radius 25 around (x, y) at the given angle in degrees.
     */
    public static final void placeOnArc(Actor actor, int x, int y, int angle) {
        // angle must be 0..359; 360 gives quadrant 5, which no case handles, leaving only the raw
        // offsets in posX and posY.
        int quadrant = angle / 90 + 1;
        int step = angle % 90;
        switch (quadrant) {
            case 2:
                // In quadrants 2 and 4 the table index runs backwards; the mirrored index 90 is
                // clamped to 89.
                if ((step = 90 - step) == 90) {
                    step = 89;
                }
                break;
            case 4:
                if ((step = 90 - step) == 90) {
                    step = 89;
                }
                break;
            default:
                break;
        }
        // sinTable holds 1/256 units (updateSeek compares it with (dy << 8) / dist), so the
        // product with 25 is an 8.8 offset of up to 25 px.
        actor.posX = GameCanvas.sinTable[step] * 25;
        actor.posY = GameCanvas.cosTable[step] * 25;
        // Angle 0 puts the actor below the centre, 90 to its right, 180 above and 270 to its left,
        // since y grows downwards.
        switch (quadrant) {
            case 1:
                actor.posX = x + actor.posX;
                actor.posY = y + actor.posY;
                return;
            case 2:
                actor.posX = x + actor.posX;
                actor.posY = y - actor.posY;
                return;
            case 3:
                actor.posX = x - actor.posX;
                actor.posY = y - actor.posY;
                return;
            case 4:
                actor.posX = x - actor.posX;
                actor.posY = y + actor.posY;
                break;
            default:
                break;
        }
    }

    /**
     * Circles the shield orb around the player and blocks enemy bullets it touches.
     */
    public static final void orbitPlayer(Actor orb) {
        // linkedSlot holds the orb's angle in degrees; 20 degrees per tick makes a full turn every
        // 18 ticks.
        orb.linkedSlot += 20;
        if (orb.linkedSlot >= 360) {
            orb.linkedSlot -= 360;
        }
        // The circle is centred 15 px (3840) ahead of the tank.
        int centerX = player.posX + 3840;
        int centerY = player.posY;
        // The centre is nudged by the same step the player is about to take, so the orbs stay
        // level with the tank while the boss is moving in.
        if (!bossActive || bossReady) {
            if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyPressed(1)) {
                if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyPressed(2)) {
                    centerY += speedTable[speedLevel][1] << 8;
                }
            } else {
                centerY -= speedTable[speedLevel][0] << 8;
            }
        }
        // During a tilt the centre moves right by up to 22 px over the first seven ticks of the
        // tilt animation (player.tickCount), and back again while tilting out.
        if (tiltState == tiltIn) {
            if (player.tickCount < tiltOffsets.length) {
                centerX += tiltOffsets[player.tickCount] << 8;
            }
        } else if (tiltState == tiltOut && player.tickCount < tiltOffsets.length) {
            centerX += tiltOffsets[tiltOffsets.length - player.tickCount - 1] << 8;
        }
        placeOnArc(orb, centerX, centerY, orb.linkedSlot);
        orb.getRect(0, rect);
        short next;
        for (int n = GameCanvas.activeHead; n >= 0; n = next) {
            next = GameCanvas.nextActor[n];
            Actor other = GameCanvas.actors[n];
            // Enemy bullets other than walls (phase 6) are blocked when their box 1 overlaps the
            // orb's box 0.
            if (other.type == 22 && other.phase != 6 && other.intersectsInner(rect)) {
                // Effect 2 for bullets in phase 0 or 2, or in phase 3 while still in their launch
                // state; effect 3 for the rest.
                if (other.phase != 0 && other.phase != 2 && (other.phase != 3 || other.state != animConfig[other.configIndex][7])) {
                    spawn(20, 3, orb.posX, orb.posY, false);
                } else {
                    spawn(20, 2, orb.posX, orb.posY, false);
                }
                GameCanvas.releaseActor(other.slot);
                // A block scores like a destroyed bullet.
                score += animConfig[other.configIndex][11];
                // At most one bullet per orb per tick; the return also skips the player-state
                // check below for this tick.
                return;
            }
        }
        // Orbs go when the tank dies (state 3) or enters state 10.
        if (player.state == 3 || player.state == 10) {
            GameCanvas.releaseActor(orb.slot);
        }
    }

    public static final void removeIfDone(Actor actor) {
        if (actor.animDone) {
            GameCanvas.releaseActor(actor.slot);
        }
    }

    //--- Gunship Boss (Type 13) ---

    public static final void initGunship(Actor boss) {
        // Every gunship actor passes through here: state 0 is the body (phase 0), state 2 a part
        // firing single aimed shots (phase 1), and state 6 a part firing spreads (phase 2); both
        // parts read their bullet row from args[1].
        bossActive = true;
        switch (boss.state) {
            case 0:
                bossBaseY = boss.posY;
                boss.phase = 0;
                aimPlayerAtCenter();
                break;
            case 2:
                boss.phase = 1;
                boss.configIndex = boss.args[1];
                break;
            case 6:
                boss.phase = 2;
                boss.configIndex = boss.args[1];
                break;
            default:
                break;
        }
        // args[0] of the spawn record is the start health.
        boss.health = boss.args[0];
        // 8.8 offset from the last body's bossBaseY; the boss-start spawner subtracts it from the
        // path start y, so parts keep their place relative to the body.
        boss.linkedSlot = bossBaseY - boss.posY;
        // Parks the boss 500 px (128000) right of its record position until the boss-start spawner
        // moves it back.
        boss.posX += 128000;
        boss.pathIndex = Integer.parseInt(GameCanvas.strings[60]);
        boss.subState = 0;
        bossDefeated = false;
        bossReady = false;
        boss.pathStep = 0;
        boss.pathTick = 0;
        boss.shotCount = 0;
        boss.shotTimer = 0;
        GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
    }

    public static final void updateGunship(Actor boss) {
        // Until the boss-start spawner clears GameCanvas.scrolling, the gunship neither moves nor
        // fires.
        if (!GameCanvas.scrolling) {
            switch (boss.phase) {
                case 0:
                    // The body only handles its death; the guns are the parts.
                    switch (boss.subState) {
                        case -1:
                            updateBossDeath(boss);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (boss.subState) {
                        // A destroyed part finishes its current animation and then stays in state
                        // 5.
                        case -1:
                            if (boss.animDone && boss.state != 5) {
                                boss.changeState(5, true);
                            }
                            break;
                        case 0:
                            // Every animConfig[..][6] ticks, once bossReady, the part plays its
                            // windup (state 4); the shot leaves when that animation ends.
                            if (boss.tickCount % animConfig[boss.configIndex][6] == 0 && bossReady) {
                                boss.subState = 1;
                                boss.changeState(4, true);
                            }
                            break;
                        case 1:
                            if (boss.animDone) {
                                boss.subState = 0;
                                boss.changeState(2, true);
                                boss.getRect(1, rect);
                                // The bullet starts at the first corner of box 1 of the current
                                // frame and takes the part's row and vertical direction.
                                Actor shot = spawn(22, animConfig[boss.configIndex][7], rect[0] << 8, rect[1] << 8, false);
                                shot.configIndex = boss.configIndex;
                                shot.flipY = boss.flipY;
                                shot.aimBullet(boss);
                            }
                            break;
                        default:
                            break;
                    }
                    // Parts go once the body's death has started.
                    if (bossDefeated) {
                        GameCanvas.releaseActor(boss.slot);
                    }
                    break;
                case 2:
                    switch (boss.subState) {
                        case 0:
                            // Fires animConfig[..][5] bullets at once, each in mode 4 aimed at the
                            // tank's x and at a y animConfig[..][8] px further down per bullet
                            // from the top of box 1; e.g. three bullets with spacing 20 aim at +0,
                            // +20 and +40 px.
                            if (boss.tickCount % animConfig[boss.configIndex][6] == 0 && bossReady) {
                                boss.getRect(1, rect);
                                for (int i = 0; i < animConfig[boss.configIndex][5]; i++) {
                                    Actor shot = spawn(22, animConfig[boss.configIndex][7], rect[0] << 8, rect[1] << 8, false);
                                    shot.destX = player.posX;
                                    shot.destY = rect[1] + animConfig[boss.configIndex][8] * i << 8;
                                    shot.configIndex = boss.configIndex;
                                    shot.flipY = boss.flipY;
                                    shot.aimBullet(boss);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (bossDefeated) {
                        GameCanvas.releaseActor(boss.slot);
                    }
                    break;
                default:
                    break;
            }
            // Path step: moves [2] and [3] whole pixels per tick for [4] ticks, e.g. dx -2 for 30
            // ticks covers 60 px leftwards.
            boss.posX += GameCanvas.paths[boss.pathIndex][boss.pathStep][2] << 8;
            boss.posY += GameCanvas.paths[boss.pathIndex][boss.pathStep][3] << 8;
            boss.pathTick++;
            if (boss.pathTick >= GameCanvas.paths[boss.pathIndex][boss.pathStep][4]) {
                boss.pathStep++;
                boss.pathTick = 0;
                // Entering a step whose [6] is 1 lets the boss fire; only the boss inits clear
                // bossReady again.
                if (boss.pathStep < GameCanvas.paths[boss.pathIndex].length && GameCanvas.paths[boss.pathIndex][boss.pathStep][6] == 1) {
                    boss.firing = true;
                    bossReady = true;
                }
            }
            // Reaching the loop end in pathInfo[..][1] jumps back to step [..][0]. The end must
            // be reached before pathStep runs past the data.
            if (boss.pathStep == GameCanvas.pathInfo[boss.pathIndex][1]) {
                boss.pathStep = GameCanvas.pathInfo[boss.pathIndex][0];
                boss.pathTick = 0;
            }
        }
    }

    //--- Charging Boss (Type 14) ---

    public static final void initChargeBoss(Actor boss) {
        bossActive = true;
        boss.phase = 0;
        // Starts 290 px (74240) from the left, at the view's vertical centre.
        boss.posX = 74240;
        boss.posY = GameCanvas.cameraY + 160 << 8;
        boss.health = boss.args[0];
        boss.subState = 0;
        chargeDelay = chargeConfig[0][0];
        bossReady = false;
        bossDefeated = false;
        GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
        // The tank is aimed at the view centre; updatePlayer moves it there until bossReady.
        aimPlayerAtCenter();
    }

    /**
     * Plays the boss death: clears enemy bullets on the first frame and ends the stage
     * once the death animation is over.
     */
    public static final void updateBossDeath(Actor boss) {
        // The position is refreshed each tick so state 4 explosion effects follow the boss.
        explosionX = boss.posX;
        explosionY = boss.posY;
        bossDefeated = true;
        // changeState in destroyEnemy zeroes tickCount, so the next update reads 1 and this sweep
        // runs once.
        if (boss.tickCount == 1) {
            clearStage = 0;
            short next;
            for (int n = GameCanvas.activeHead; n >= 0; n = next) {
                next = GameCanvas.nextActor[n];
                Actor other = GameCanvas.actors[n];
                // Removes enemy bullets, player shots, drones and mines.
                if (other.type == 22 || other.type == 25 || other.type == 9 || other.type == 19) {
                    GameCanvas.releaseActor(other.slot);
                }
            }
        }
        if (boss.animDone) {
            score += Integer.parseInt(GameCanvas.strings[70 + GameCanvas.levelIndex]);
            GameCanvas.releaseActor(boss.slot);
            player.changeState(10, true);
            player.statusFlags |= 0x10;
            invulnerable = false;
        }
    }

    public static final void aimPlayerAtCenter() {
        // The shift applies to cameraY + 160, the view centre. The player moves up if at or below
        // it, otherwise down.
        if (player.posY >= GameCanvas.cameraY + 160 << 8) {
            // Uses the up or down speed of the current speed level, in 8.8.
            player.velocityY = -(speedTable[speedLevel][0] << 8);
            return;
        }
        player.velocityY = speedTable[speedLevel][1] << 8;
    }

    public static final void movePlayerToCenter() {
        // Moves only while the tank is still on the far side of the centre, so it stops after the
        // first step that reaches or crosses it.
        if (player.velocityY < 0) {
            if (player.posY > GameCanvas.cameraY + 160 << 8) {
                player.posY += player.velocityY;
            }
        } else if (player.posY < GameCanvas.cameraY + 160 << 8) {
            player.posY += player.velocityY;
        }
        if (player.posY > maxPlayerY) {
            maxPlayerY = player.posY;
        }
    }

    public static final void updateChargeBoss(Actor boss) {
        // A destroyed boss only plays its death.
        if (boss.subState == -1) {
            updateBossDeath(boss);
            return;
        }
        switch (boss.phase) {
            // Phase 0 slides in 5 px per tick once scrolling has stopped and halts at x 160 px
            // (40960), which makes the boss ready.
            case 0:
                if (!GameCanvas.scrolling) {
                    boss.posX -= 1280;
                }
                if (boss.posX <= 40960) {
                    boss.posX = 40960;
                    boss.phase = 1;
                    boss.tickCount = 0;
                    bossReady = true;
                }
                break;
            case 1:
                // Phase 1 waits chargeDelay ticks from arrival; tickCount was zeroed there.
                if (boss.tickCount >= chargeDelay) {
                    startCharge(boss);
                    boss.phase = 2;
                }
                break;
            case 2:
                // Phase 2 is the charge; it ends on contact with the tank or at the left wall,
                // both checked after this switch.
                steerCharge(boss);
                break;
            case 3:
                // Phase 3: after the impact animation the boss rebounds with the charge's x
                // reversed and its y kept.
                if (boss.animDone) {
                    boss.phase = 4;
                    boss.setState(0);
                    boss.velocityX = -chargeVelocityX;
                    boss.velocityY = chargeVelocityY;
                }
                break;
            case 4:
                {
                    // Phase 4 (rebound): reaching the top or bottom of the view with box 0 starts
                    // the wall run (phase 7); getting back to x 160 px counts a charge, and the
                    // fourth starts the volley instead. The x test runs second, so it wins when
                    // both happen in one tick.
                    boss.getRect(0, rect);
                    if (boss.velocityY < 0) {
                        if (rect[1] <= GameCanvas.cameraY) {
                            boss.phase = 7;
                            boss.changeState(3, true);
                            chargeCount = 0;
                        }
                    } else if (rect[3] >= GameCanvas.cameraY + 320) {
                        boss.phase = 7;
                        boss.changeState(3, true);
                        chargeCount = 0;
                    }
                    if (boss.posX >= 40960) {
                        chargeCount++;
                        if (chargeCount >= 4) {
                            volleyCount = 0;
                            boss.phase = 9;
                            boss.changeState(2, true);
                            break;
                        }
                        boss.phase = 2;
                        boss.changeState(0, true);
                        startCharge(boss);
                    }
                    break;
                }
            case 5:
                {
                    // Phase 5 runs vertically, firing side volleys; at an edge it turns round and
                    // heads back to the centre.
                    boss.getRect(0, rect);
                    if (boss.velocityY < 0) {
                        if (rect[1] <= GameCanvas.cameraY) {
                            boss.phase = 6;
                            boss.velocityY = -boss.velocityY;
                            break;
                        }
                        // flipY follows the direction: false while moving up, true while moving
                        // down.
                        fireSideVolley(boss, false, false);
                        break;
                    }
                    if (rect[3] >= GameCanvas.cameraY + 320) {
                        boss.phase = 6;
                        boss.velocityY = -boss.velocityY;
                        break;
                    }
                    fireSideVolley(boss, true, false);
                    break;
                }
            case 6:
                // Phase 6: once the centre is reached or passed, charge again.
                if (boss.velocityY < 0) {
                    if (boss.posY <= GameCanvas.cameraY + 160 << 8) {
                        boss.phase = 2;
                        boss.changeState(0, true);
                        startCharge(boss);
                    }
                    break;
                }
                if (boss.posY >= GameCanvas.cameraY + 160 << 8) {
                    boss.phase = 2;
                    boss.changeState(0, true);
                    startCharge(boss);
                }
                break;
            case 7:
                // Phase 7: after the turn animation, move right at the start charge speed.
                if (boss.animDone) {
                    boss.changeState(4, true);
                    boss.velocityX = chargeConfig[0][1] << 8;
                    boss.phase = 8;
                }
                break;
            case 8:
                // Phase 8: back at x 160 px, run away from the centre, upwards from below it and
                // downwards from above it, with a forced first volley.
                if (boss.posX >= 40960) {
                    boss.phase = 5;
                    boss.changeState(4, true);
                    boss.velocityY = chargeConfig[0][4] << 8;
                    if (boss.posY > GameCanvas.cameraY + 160 << 8) {
                        boss.velocityY = -boss.velocityY;
                        fireSideVolley(boss, false, true);
                        break;
                    }
                    fireSideVolley(boss, true, true);
                }
                break;
            case 9:
                // Phase 9: chargeConfig[0][11] aimed shots, one every [10] ticks, then a fresh
                // series of charges.
                if (boss.tickCount % chargeConfig[0][10] == 0) {
                    boss.getRect(1, rect);
                    short bullet = chargeConfig[0][9];
                    Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
                    shot.configIndex = bullet;
                    shot.aimBullet(boss);
                    volleyCount++;
                    if (volleyCount >= chargeConfig[0][11]) {
                        boss.phase = 2;
                        boss.changeState(0, true);
                        chargeCount = 0;
                        startCharge(boss);
                    }
                }
                break;
            default:
                break;
        }
        // Contact changes the phase only during a charge, but it is tested, and damages the tank,
        // in every phase.
        if (checkBossContact(boss, chargeConfig[0][12]) && boss.phase == 2) {
            boss.phase = 3;
            boss.changeState(5, true);
            GameCanvas.startShake();
            spawn(20, 2, boss.posX, boss.posY, false);
            chargeCount = 0;
        }
        // Velocity is applied after the phase logic, so a charge started this tick moves at once.
        boss.posX += boss.velocityX;
        boss.posY += boss.velocityY;
        // The left wall stops a charge at x 12 px with state 1 and a shake.
        if (boss.posX <= 3072 && boss.phase == 2) {
            boss.posX = 3072;
            boss.phase = 3;
            boss.changeState(1, true);
            GameCanvas.startShake();
        }
    }

    public static final void fireSideVolley(Actor boss, boolean flipY, boolean force) {
        // Two guns with separate intervals and rows from chargeConfig; force fires both at once.
        // Both read tickCount, which state changes zero.
        if (boss.tickCount % chargeConfig[0][6] == 0 || force) {
            boss.getRect(1, rect);
            short bullet = chargeConfig[0][5];
            Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
            shot.configIndex = bullet;
            shot.flipY = flipY;
            shot.aimBullet(boss);
        }
        if (boss.tickCount % chargeConfig[0][8] == 0 || force) {
            boss.getRect(1, rect);
            short bullet = chargeConfig[0][7];
            Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
            shot.configIndex = bullet;
            shot.flipY = flipY;
            shot.aimBullet(boss);
        }
    }

    /**
     * Locks the player's current position as the charge target.
     */
    public static final void startCharge(Actor boss) {
        // Each charge restarts at the base speed.
        chargeSpeed = chargeConfig[0][1];
        chargeTargetX = player.posX;
        chargeTargetY = player.posY;
        int dx = chargeTargetX - boss.posX >> 8;
        int dy = chargeTargetY - boss.posY >> 8;
        // Velocity comes out about chargeSpeed px per tick along the line. Example: target 100 px
        // left at speed 4 gives dist 100, steps (100 << 8) / 4 = 6400 and velocityX = (-25600 /
        // 6400) << 8 = -1024, 4 px left per tick. The division yields whole pixels before the
        // shift.
        int dist = isqrt(dx * dx + dy * dy);
        int steps = (dist << 8) / chargeSpeed;
        boss.velocityX = (dx << 8) / steps << 8;
        boss.velocityY = (dy << 8) / steps << 8;
        chargeVelocityX = boss.velocityX;
        chargeVelocityY = boss.velocityY;
    }

    public static final void steerCharge(Actor boss) {
        // Re-aims at the locked point each tick, so the boss homes on where the tank was, not
        // where it is.
        int dx = chargeTargetX - boss.posX >> 8;
        int dy = chargeTargetY - boss.posY >> 8;
        int dist = isqrt(dx * dx + dy * dy);
        int steps = (dist << 8) / chargeSpeed;
        boss.velocityX = (dx << 8) / steps << 8;
        boss.velocityY = (dy << 8) / steps << 8;
        // Speed grows by [2] per tick while below [3], so it can end up to one step above [3].
        if (chargeSpeed < chargeConfig[0][3]) {
            chargeSpeed += chargeConfig[0][2];
        }
    }

    /**
     * Damages the player when the boss body touches it.
     *
     * @return true if the player was hit
     */
    public static final boolean checkBossContact(Actor boss, int damage) {
        // Box 1 of the boss is tested against the tank's box 0.
        boss.getRect(1, rect);
        // Damage applies only outside the invulnerable window. cheatUnlocked skips both the loss
        // and the window.
        if (player.intersects(rect) && !invulnerable) {
            if (!GameCanvas.cheatUnlocked) {
                player.health -= damage;
                invulnerable = true;
            }
            // Thresholds are checked from the lowest up: health at or below damageThresholds[1]
            // picks state 2, else at or below [0] state 1, and above both the state is kept. With
            // maxHealth 9 the thresholds are 6 and 3, so health 5 gives state 1 and 2 gives state
            // 2.
            if (player.health > 0) {
                for (int i = damageThresholds.length - 1; i >= 0; i--) {
                    if (player.health <= damageThresholds[i]) {
                        player.setState(i + 1);
                        return true;
                    }
                }
                return true;
            }
            // At 0 or below the tank enters state 3 with its last frame held by bit 0x10.
            player.setState(3);
            player.statusFlags |= 0x10;
            return true;
        }
        return false;
    }

    //--- Turret Boss (Type 16) ---

    public static final void initTurretBoss(Actor boss) {
        bossActive = true;
        // State 0 is the body and resets the shared turret registry and timers, state 10 is a
        // turret, and any other state is a mount that creates its own turret.
        switch (boss.state) {
            case 0:
                bossBaseY = boss.posY;
                boss.phase = 0;
                aimPlayerAtCenter();
                boss.health = boss.args[0];
                GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
                turretCount = 0;
                turretTimer = 0;
                turretMode = false;
                turretEnraged = false;
                break;
            case 10:
                boss.phase = 1;
                // Turret health comes from turretConfig, not from a record.
                boss.health = turretConfig[0][4];
                // Registers the turret; turretSlots has room for six.
                turretSlots[turretCount] = (short) boss.slot;
                boss.auxValue = turretCount;
                turretCount++;
                break;
            default:
                {
                    boss.phase = 2;
                    boss.getRect(1, rect);
                    // The mount spawns its turret at its box 1 and links it to itself; spawn runs
                    // this init again for the turret with state 10.
                    Actor turret = spawn(16, 10, rect[0] << 8, rect[1] << 8, false);
                    turret.targetSlot = boss.slot;
                    GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
                    break;
                }
        }
        // This tail also runs for turrets, but a turret's position is replaced from its mount on
        // every tick.
        boss.linkedSlot = bossBaseY - boss.posY;
        boss.posX += 128000;
        boss.pathIndex = Integer.parseInt(GameCanvas.strings[62]);
        boss.subState = 0;
        bossDefeated = false;
        bossReady = false;
        boss.pathStep = 0;
        boss.pathTick = 0;
        boss.shotCount = 0;
        boss.shotTimer = 0;
    }

    public static final void updateTurretBoss(Actor boss) {
        // Destroyed actors: the body plays its death, a turret frees its registry entry and is
        // released, and a mount waits for the body to fall.
        if (boss.subState == -1) {
            switch (boss.phase) {
                case 0:
                    updateBossDeath(boss);
                    return;
                case 1:
                    {
                        if (bossDefeated) {
                            GameCanvas.releaseActor(boss.slot);
                            return;
                        }
                        // -1 makes the turret picker skip this index.
                        turretSlots[boss.auxValue] = -1;
                        GameCanvas.releaseActor(boss.slot);
                        // break rather than return lets the rest of the routine run for this
                        // turret once more this tick.
                        break;
                    }
                default:
                    if (bossDefeated) {
                        GameCanvas.releaseActor(boss.slot);
                        return;
                    }
                    break;
            }
        }
        // Every turret part goes once the body's death has begun.
        if (bossDefeated) {
            GameCanvas.releaseActor(boss.slot);
            return;
        }
        if (!GameCanvas.scrolling) {
            phaseSwitch: switch (boss.phase) {
                case 0:
                    // Enraged at or below 30% of start health, with the division done first: start
                    // health 105 gives 10 * 3 = 30.
                    if (boss.health <= boss.args[0] / 10 * 3) {
                        turretEnraged = true;
                    }
                    // In turret mode or enraged, one live turret is told to fire every
                    // turretConfig[0][0] + 1 ticks.
                    if (turretMode || turretEnraged) {
                        if (turretTimer < turretConfig[0][0]) {
                            turretTimer++;
                        } else {
                            turretTimer = 0;
                            // Pick a random turret that is still alive
                            int start = GameCanvas.randomRange(0, 5);
                            boolean found = true;
                            // If the pick is dead, walk forward with wrap-around; coming back to
                            // the start means none is left, which ends turret mode.
                            if (turretSlots[start] == -1) {
                                int index = start;
                                while (turretSlots[index] == -1) {
                                    if (++index >= 6) {
                                        index = 0;
                                    }
                                    if (index == start) {
                                        found = false;
                                        break;
                                    }
                                }
                                start = index;
                            }
                            if (found) {
                                Actor turret = GameCanvas.actors[turretSlots[start]];
                                // subState 2 plays the turret's windup in state 11; its laser
                                // follows in subState 1.
                                turret.subState = 2;
                                turret.changeState(11, true);
                            } else {
                                turretMode = false;
                            }
                        }
                    }
                    switch (boss.subState) {
                        case 0:
                            // subState 0: the gun opens (state 1) once bossReady, unless turret
                            // mode is on without enrage.
                            if (turretMode && !turretEnraged || !bossReady) {
                                break phaseSwitch;
                            }
                            boss.subState = 3;
                            boss.changeState(1, true);
                            break phaseSwitch;
                        // A plain break leaves only this inner switch, so subStates 3 and 4 both
                        // go on to the firing code below, while the labelled breaks skip it.
                        case 3:
                            if (boss.animDone) {
                                boss.subState = 4;
                                boss.changeState(2, true);
                                turretShots = 0;
                            }
                            break;
                        case 4:
                            break;
                        case 5:
                            if (boss.animDone) {
                                boss.subState = 0;
                                boss.changeState(0, true);
                            }
                            break phaseSwitch;
                        default:
                            break phaseSwitch;
                    }
                    // Turret mode without enrage closes the gun (state 3). Otherwise one aimed
                    // bullet leaves every turretConfig[0][3] ticks, counted from the last shot
                    // because tickCount is zeroed.
                    if (turretMode && !turretEnraged) {
                        boss.subState = 5;
                        boss.changeState(3, true);
                        break;
                    }
                    if (boss.tickCount % turretConfig[0][3] == 0) {
                        turretShots++;
                        boss.tickCount = 0;
                        boss.getRect(1, rect);
                        short bullet = turretConfig[0][2];
                        Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
                        shot.configIndex = bullet;
                        shot.aimBullet(boss);
                    }
                    break;
                case 1:
                    {
                        // A turret sticks to box 1 of its mount each tick.
                        GameCanvas.actors[boss.targetSlot].getRect(1, rect);
                        boss.posX = rect[0] << 8;
                        boss.posY = rect[1] << 8;
                        switch (boss.subState) {
                            case 1:
                                // subState 1 is the laser, drawn by draw() for turretConfig[0][1]
                                // + 1 ticks, before the turret returns to idle state 10.
                                if (boss.auxIndex < turretConfig[0][1]) {
                                    boss.auxIndex++;
                                    break;
                                }
                                boss.subState = 0;
                                boss.changeState(10, true);
                                break;
                            case 2:
                                if (boss.animDone) {
                                    boss.subState = 1;
                                    boss.auxIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Turrets skip the path; body and mounts use the same path row, so they move together.
            if (boss.phase != 1) {
                boss.posX += GameCanvas.paths[boss.pathIndex][boss.pathStep][2] << 8;
                boss.posY += GameCanvas.paths[boss.pathIndex][boss.pathStep][3] << 8;
                boss.pathTick++;
                if (boss.pathTick >= GameCanvas.paths[boss.pathIndex][boss.pathStep][4]) {
                    boss.pathStep++;
                    boss.pathTick = 0;
                    if (boss.pathStep < GameCanvas.paths[boss.pathIndex].length && GameCanvas.paths[boss.pathIndex][boss.pathStep][6] == 1) {
                        boss.firing = true;
                        bossReady = true;
                    }
                }
                if (boss.pathStep == GameCanvas.pathInfo[boss.pathIndex][1]) {
                    boss.pathStep = GameCanvas.pathInfo[boss.pathIndex][0];
                    boss.pathTick = 0;
                    // Each completed loop toggles turret mode, alternating body gun and turret
                    // attacks.
                    turretMode = !turretMode;
                }
            }
        }
    }

    /**
     * Damages the player if a laser from the source to (endX, endY) crosses it, then draws the laser.
     */
    public static final void drawLaser(Actor source, int endX, int endY, int core, int glow, int edge) {
        // Hit test: three x samples at endX, endX + 5 and endX + 10, each tested at the band's
        // upper and lower edge, (core + glow + edge) / 2 px from endY. With 5, 2, 1 the edges sit
        // 4 px above and below endY. Only a tank box strictly containing one of these six points
        // is hit.
        player.getRect(0, ownRect);
        int x = endX;
        for (int step = 0; step < 3; step++) {
            int side = 0;
            while (side < 2) {
                int y;
                if (side == 0) {
                    y = endY - (core + glow + edge) / 2;
                } else {
                    y = endY + (core + glow + edge) / 2;
                }
                // Once the tank is invulnerable the tests are skipped, so with cheats off at most
                // one hit lands per call.
                if (!containsPoint(x, y, ownRect) || invulnerable) {
                    side++;
                    continue;
                }
                if (!GameCanvas.cheatUnlocked) {
                    // A laser hit costs 1 health.
                    player.health--;
                    invulnerable = true;
                }
                if (player.health > 0) {
                    for (int i = damageThresholds.length - 1; i >= 0; i--) {
                        if (player.health <= damageThresholds[i]) {
                            player.setState(i + 1);
                            break;
                        }
                    }
                    // A hit ends the pair of tests for this x; the later x samples then find the
                    // tank invulnerable.
                    break;
                }
                player.setState(3);
                player.statusFlags |= 0x10;
                break;
            }
            x += 5;
        }
        int startX = source.posX >> 8;
        // Drawing converts to screen space by subtracting cameraY; x uses no scroll offset.
        int startY = (source.posY >> 8) - GameCanvas.cameraY;
        int targetY = endY - GameCanvas.cameraY;
        // White core of core lines centred on the axis: core 5 gives offsets -2 to 2.
        GameCanvas.screen.setColor(16777215);
        int offset = 0 - core / 2;
        for (int i = 0; i < core; i++) {
            GameCanvas.screen.drawLine(startX, startY + offset, endX, targetY + offset);
            offset++;
        }
        // Outline pairs drawn from the outside in: the first edge pairs in 0xCC66CC, then the glow
        // pairs in 0xFFCCFF. With 5, 2, 1 the edge sits at ±5 and the glow at ±4 and ±3, so the
        // band spans 11 px.
        int top = 0 - (core / 2 + glow + edge);
        int bottom = 0 + (core / 2 + glow + edge);
        for (int i = 0; i < glow + edge; i++) {
            if (i < edge) {
                GameCanvas.screen.setColor(13395660);
            } else {
                GameCanvas.screen.setColor(16764159);
            }
            GameCanvas.screen.drawLine(startX, startY + top, endX, targetY + top);
            GameCanvas.screen.drawLine(startX, startY + bottom, endX, targetY + bottom);
            top++;
            bottom--;
        }
    }

    public static final boolean containsPoint(int x, int y, short[] box) {
        // An empty box (both corners equal) contains nothing, and points on an edge count as
        // outside.
        if (box[0] == box[2] && box[1] == box[3]) {
            return false;
        }
        if (box[0] < x && box[2] > x && box[1] < y && box[3] > y) {
            return true;
        }
        return false;
    }

    //--- Carrier Boss (Type 15) ---

    public static final void initCarrier(Actor boss) {
        bossActive = true;
        boss.linkedSlot = 0;
        boss.posX += 128000;
        boss.pathIndex = Integer.parseInt(GameCanvas.strings[61]);
        boss.subState = 0;
        bossDefeated = false;
        bossReady = false;
        boss.pathStep = 0;
        boss.pathTick = 0;
        boss.shotCount = 0;
        boss.shotTimer = 0;
        boss.health = boss.args[0];
        GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
        aimPlayerAtCenter();
        // startLaunch resets the drone counters, then launching is turned off so the first wave
        // waits carrierConfig[0][2] ticks of the launch timer.
        startLaunch();
        launching = false;
        activeDrones = 0;
    }

    public static final void updateCarrier(Actor boss) {
        if (boss.subState == -1) {
            updateBossDeath(boss);
            return;
        }
        switch (boss.subState) {
            // subState 1 is the opening animation replayed on each firing step; subState 2 runs
            // drone and mine launches every tick.
            case 1:
                if (boss.animDone) {
                    boss.subState = 2;
                    boss.changeState(2, true);
                }
                break;
            case 2:
                launchDrones(boss);
                launchMines(boss);
                break;
            default:
                break;
        }
        if (!GameCanvas.scrolling) {
            // Twin shots need bossReady; movement and shots need scrolling to have stopped.
            if (bossReady) {
                fireTwinShots(boss);
            }
            boss.posX += GameCanvas.paths[boss.pathIndex][boss.pathStep][2] << 8;
            boss.posY += GameCanvas.paths[boss.pathIndex][boss.pathStep][3] << 8;
            boss.pathTick++;
            if (boss.pathTick >= GameCanvas.paths[boss.pathIndex][boss.pathStep][4]) {
                boss.pathStep++;
                boss.pathTick = 0;
                if (boss.pathStep < GameCanvas.paths[boss.pathIndex].length && GameCanvas.paths[boss.pathIndex][boss.pathStep][6] == 1) {
                    boss.firing = true;
                    bossReady = true;
                    // Each entry to a firing step replays the opening animation.
                    boss.subState = 1;
                    boss.changeState(1, true);
                }
            }
            if (boss.pathStep == GameCanvas.pathInfo[boss.pathIndex][1]) {
                boss.pathStep = GameCanvas.pathInfo[boss.pathIndex][0];
                boss.pathTick = 0;
                // turretMode is toggled here as well.
                turretMode = !turretMode;
            }
        }
    }

    public static final void fireTwinShots(Actor boss) {
        // Uses the global frameCount, not the boss's own tick, so the spacing holds across state
        // changes.
        if (GameCanvas.frameCount % carrierConfig[0][1] == 0) {
            boss.getRect(1, rect);
            short bullet = carrierConfig[0][0];
            Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
            shot.configIndex = bullet;
            boolean downward;
            // flipY is set when the current path step moves down.
            if (GameCanvas.paths[boss.pathIndex][boss.pathStep][3] > 0) {
                downward = true;
            } else {
                downward = false;
            }
            shot.flipY = downward;
            shot.aimBullet(boss);
            // The second bullet is twinSpacing (74) px lower.
            rect[1] += twinSpacing;
            Actor second = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
            second.configIndex = bullet;
            second.flipY = downward;
            second.aimBullet(boss);
        }
    }

    public static final void startLaunch() {
        launchIndex = 0;
        launching = true;
        launchCount = 0;
        launchTimer = 0;
    }

    public static final void launchDrones(Actor boss) {
        // Between waves the timer counts ticks, and every carrierConfig[0][2] ticks a wave starts.
        if (!launching) {
            launchTimer++;
            if (launchTimer % carrierConfig[0][2] == 0) {
                startLaunch();
            }
        }
        // During a wave one drone leaves every carrierConfig[0][3] frames, cycling the three
        // launch points, while fewer than [14] drones are alive; the wave ends after [4] drones.
        if (launching && GameCanvas.frameCount % carrierConfig[0][3] == 0 && activeDrones < carrierConfig[0][14]) {
            activeDrones++;
            Actor drone = spawn(9, 0, boss.posX + (launchOffsets[launchIndex][0] << 8), boss.posY + (launchOffsets[launchIndex][1] << 8), false);
            drone.health = carrierConfig[0][6];
            // The drone's position must be set before aimDrone, which derives its fly-out from it.
            aimDrone(drone, launchIndex);
            launchIndex++;
            if (launchIndex >= 3) {
                launchIndex = 0;
            }
            launchCount++;
            if (launchCount >= carrierConfig[0][4]) {
                launching = false;
                launchTimer = 0;
            }
        }
    }

    /**
     * Sets the drone's flight out of the carrier for the given launch position.
     */
    public static final void aimDrone(Actor drone, int position) {
        int offsetX = 0;
        int offsetY = 0;
        switch (position) {
            case 0:
                offsetX = -35;
                offsetY = -40;
                break;
            case 1:
                offsetX = -35;
                offsetY = 0;
                break;
            case 2:
                offsetX = -35;
                offsetY = 40;
                break;
            default:
                break;
        }
        // The target is 35 px left and 40 px up, level or 40 px down; cameraY cancels out of dx
        // and dy.
        int targetX = (drone.posX >> 8) + offsetX;
        int targetY = (drone.posY >> 8) - GameCanvas.cameraY + offsetY;
        int startX = drone.posX >> 8;
        int startY = (drone.posY >> 8) - GameCanvas.cameraY;
        int dx = targetX - startX;
        int dy = targetY - startY;
        // Example for point 0 at launch speed 3: dx -35, dy -40, dist 54, steps 18, so moveX =
        // -8960 / 18 = -497 and moveY = -10240 / 18 = -568 per tick.
        int dist = isqrt(dx * dx + dy * dy);
        int steps = (dist << 8) / (carrierConfig[0][9] << 8);
        drone.moveX = (dx << 8) / steps;
        drone.moveY = (dy << 8) / steps;
        // flipY is false when flying up or level.
        if (startY - targetY >= 0) {
            drone.flipY = false;
        } else {
            drone.flipY = true;
        }
        // updateEnemy flies the drone out for this many ticks.
        drone.auxValue = steps;
    }

    public static final void startMines() {
        mineIndex = 0;
        mineLaunching = true;
        mineTimer = 0;
        minesLaunched = 0;
    }

    public static final void launchMines(Actor boss) {
        // Same pattern as launchDrones with carrierConfig[0][10], [11] and [12]; mines start in
        // state 6 facing the tank.
        if (!mineLaunching) {
            mineTimer++;
            if (mineTimer % carrierConfig[0][10] == 0) {
                startMines();
            }
        }
        if (mineLaunching && GameCanvas.frameCount % carrierConfig[0][11] == 0) {
            // initMine, run inside spawn, reads mineIndex before it is advanced here.
            facePlayer(spawn(19, 6, boss.posX + (launchOffsets[mineIndex][0] << 8), boss.posY + (launchOffsets[mineIndex][1] << 8), false));
            mineIndex++;
            if (mineIndex >= 3) {
                mineIndex = 0;
            }
            minesLaunched++;
            if (minesLaunched >= carrierConfig[0][12]) {
                mineLaunching = false;
                mineTimer = 0;
            }
        }
    }

    //--- Serpent Boss (Type 17) ---

    public static final void initSerpent(Actor boss) {
        boss.subState = 0;
        bossActive = true;
        boss.phase = 0;
        boss.health = boss.args[0];
        bossReady = false;
        bossDefeated = false;
        GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
        aimPlayerAtCenter();
        // Restarts the waypoint walk and the speed ramp.
        waypoint = 0;
        waypointTick = 0;
        speedBonus = 0;
    }

    public static final void updateSerpent(Actor boss) {
        if (boss.subState == -1) {
            updateBossDeath(boss);
            return;
        }
        switch (boss.phase) {
            // Phase 0 follows the waypoint loop; if followPath stops at the anchor and switches to
            // phase 1, this tick's step is skipped.
            case 0:
                if (!GameCanvas.scrolling) {
                    followPath(boss);
                    if (boss.phase == 0) {
                        boss.posX += boss.moveX;
                        boss.posY += boss.moveY;
                        waypointTick++;
                    }
                }
                break;
            case 1:
                // Phase 1 picks an attack every serpentConfig[0][2] ticks: shots (phase 2) or the
                // beam (phase 4).
                if (boss.tickCount % serpentConfig[0][2] == 0) {
                    if (GameCanvas.randomRange(0, 1) == 1) {
                        boss.phase = 2;
                        boss.changeState(0, true);
                        break;
                    }
                    boss.phase = 4;
                    boss.changeState(5, true);
                }
                break;
            case 2:
                // Phase 2 runs state 0 opening, state 3 firing and state 1 closing, then state 2
                // in phase 3.
                switch (boss.state) {
                    case 0:
                        if (boss.animDone) {
                            boss.changeState(3, true);
                            chooseSerpentWeapon(boss);
                        }
                        break;
                    case 1:
                        if (boss.animDone) {
                            boss.changeState(2, true);
                            boss.phase = 3;
                        }
                        break;
                    case 3:
                        // Fires animConfig[..][5] shots, one every [6] ticks.
                        if (boss.shotCount < animConfig[boss.configIndex][5]) {
                            boss.shotTimer++;
                            if (boss.shotTimer >= animConfig[boss.configIndex][6]) {
                                boss.getRect(1, rect);
                                // Spread the shots evenly over the mouth's height
                                int height = rect[3] - rect[1];
                                short total = animConfig[boss.configIndex][5];
                                // Example with box height 40 and 4 shots: offsets 0, 10, 20 and 30
                                // px from the top, or from the bottom when animConfig[..][3] is
                                // negative.
                                if (animConfig[boss.configIndex][3] < 0) {
                                    rect[1] = (short) (rect[3] - height * boss.shotCount / total);
                                } else {
                                    rect[1] = (short) (rect[1] + height * boss.shotCount / total);
                                }
                                // fireBullet reads the adjusted rect as the muzzle.
                                fireBullet(boss);
                                boss.shotTimer = 0;
                                boss.shotCount++;
                            }
                            break;
                        }
                        boss.changeState(1, true);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Phase 3 waits for the next multiple of serpentConfig[0][5] ticks, then starts
                // the next leg; followPath sees phase 3 and does not stop at the anchor again.
                if (boss.tickCount % serpentConfig[0][5] == 0) {
                    followPath(boss);
                    boss.phase = 0;
                }
                break;
            case 4:
                // Phase 4 charges the beam; in phase 5 it grows from [11] by [12] per tick up to
                // [13].
                if (boss.animDone) {
                    boss.phase = 5;
                    boss.changeState(6, true);
                    beamLength = serpentConfig[0][11];
                }
                break;
            case 5:
                beamLength += serpentConfig[0][12];
                if (beamLength >= serpentConfig[0][13]) {
                    if (GameCanvas.randomRange(0, 1) == 1) {
                        boss.phase = 2;
                        boss.changeState(0, true);
                        break;
                    }
                    boss.changeState(2, true);
                    boss.phase = 3;
                }
                break;
            default:
                break;
        }
        // Contact damage is tested in every phase except the death.
        if (checkBossContact(boss, serpentConfig[0][10])) {
            spawn(20, 2, boss.posX, boss.posY, false);
        }
    }

    public static final void chooseSerpentWeapon(Actor boss) {
        // The weapon row and the direction of the next lap are picked together.
        if (GameCanvas.randomRange(0, 1) == 0) {
            reversePath = true;
            boss.configIndex = serpentConfig[0][3];
        } else {
            reversePath = false;
            boss.configIndex = serpentConfig[0][4];
        }
        boss.shotTimer = 0;
        boss.shotCount = 0;
        // auxIndex starts the running target y used by bullet mode 7.
        boss.auxIndex = animConfig[boss.configIndex][2];
    }

    /**
     * Moves on to the next waypoint once the current one is reached, speeding up and
     * slowing down near the ends of the path.
     */
    public static final void followPath(Actor boss) {
        // Nothing happens until the current leg is finished.
        if (waypointTick == waypointTicks) {
            // Waypoint 0 snaps the boss onto the first point before its first leg.
            if (waypoint == 0) {
                boss.posX = pathPoints[0][waypoint * 2] << 8;
                boss.posY = pathPoints[0][waypoint * 2 + 1] + GameCanvas.cameraY << 8;
            }
            // Reaching the anchor in phase 0 stops for an attack; no new leg is set until phase 3
            // calls again.
            if (waypoint == serpentConfig[0][0] && boss.phase == 0) {
                boss.phase = 1;
                boss.tickCount = 0;
                bossReady = true;
                return;
            }
            int next;
            // Descending walk: from the anchor jump to the last waypoint, then count down to the
            // anchor. Waypoints before the anchor form the entry and are only walked forwards.
            if (!reversePath && waypoint >= serpentConfig[0][0]) {
                if (waypoint == serpentConfig[0][0]) {
                    next = pathPoints[0].length / 2 - 1;
                } else {
                    next = waypoint - 1;
                }
                // Speed ramps: each lap adds serpentConfig[0][6..9] over four legs at one end and
                // removes them over four legs at the other, so the changes cancel over a full lap.
                if (waypoint == serpentConfig[0][0] + 1) {
                    speedBonus -= serpentConfig[0][6];
                } else if (waypoint == serpentConfig[0][0] + 2) {
                    speedBonus -= serpentConfig[0][7];
                } else if (waypoint == serpentConfig[0][0] + 3) {
                    speedBonus -= serpentConfig[0][8];
                } else if (waypoint == serpentConfig[0][0] + 4) {
                    speedBonus -= serpentConfig[0][9];
                } else if (waypoint == pathPoints[0].length / 2 - 4) {
                    speedBonus += serpentConfig[0][9];
                } else if (waypoint == pathPoints[0].length / 2 - 3) {
                    speedBonus += serpentConfig[0][8];
                } else if (waypoint == pathPoints[0].length / 2 - 2) {
                    speedBonus += serpentConfig[0][7];
                } else if (waypoint == pathPoints[0].length / 2 - 1) {
                    speedBonus += serpentConfig[0][6];
                }
            } else {
                // The forward walk wraps from the last waypoint back to the anchor.
                if ((next = waypoint + 1) >= pathPoints[0].length / 2) {
                    next = serpentConfig[0][0];
                }
                if (waypoint == serpentConfig[0][0] + 1) {
                    speedBonus += serpentConfig[0][6];
                } else if (waypoint == serpentConfig[0][0] + 2) {
                    speedBonus += serpentConfig[0][7];
                } else if (waypoint == serpentConfig[0][0] + 3) {
                    speedBonus += serpentConfig[0][8];
                } else if (waypoint == serpentConfig[0][0] + 4) {
                    speedBonus += serpentConfig[0][9];
                } else if (waypoint == pathPoints[0].length / 2 - 4) {
                    speedBonus -= serpentConfig[0][9];
                } else if (waypoint == pathPoints[0].length / 2 - 3) {
                    speedBonus -= serpentConfig[0][8];
                } else if (waypoint == pathPoints[0].length / 2 - 2) {
                    speedBonus -= serpentConfig[0][7];
                } else if (waypoint == pathPoints[0].length / 2 - 1) {
                    speedBonus -= serpentConfig[0][6];
                }
            }
            int startX = boss.posX >> 8;
            int startY = boss.posY >> 8;
            short targetX = pathPoints[0][next * 2];
            // Waypoint y is relative to the view top, so the loop follows the camera.
            int targetY = pathPoints[0][next * 2 + 1] + GameCanvas.cameraY;
            int dx = targetX - startX;
            int dy = targetY - startY;
            int dist = isqrt(dx * dx + dy * dy);
            // Leg length in ticks is distance / speed in whole pixels, at least 1; 100 px at speed
            // 4 gives 25 ticks with moveX = (dx << 8) / 25.
            waypointTicks = (dist << 8) / (serpentConfig[0][1] + speedBonus << 8);
            if (waypointTicks == 0) {
                waypointTicks = 1;
            }
            boss.moveX = (dx << 8) / waypointTicks;
            boss.moveY = (dy << 8) / waypointTicks;
            waypoint = next;
            waypointTick = 0;
        }
    }

    //--- Dual Boss (Type 18) ---

    public static final void initDualBoss(Actor boss) {
        bossActive = true;
        // State 0 is the body (phase 0); states 2 and 3 are beam parts (phases 2 and 1), which
        // updateDualBoss handles alike.
        switch (boss.state) {
            case 0:
                bossBaseY = boss.posY;
                boss.phase = 0;
                aimPlayerAtCenter();
                break;
            case 2:
                boss.phase = 2;
                break;
            case 3:
                boss.phase = 1;
                break;
            default:
                break;
        }
        boss.health = boss.args[0];
        boss.linkedSlot = bossBaseY - boss.posY;
        boss.posX += 128000;
        boss.pathIndex = Integer.parseInt(GameCanvas.strings[63]);
        boss.subState = 0;
        bossDefeated = false;
        bossReady = false;
        GameCanvas.objectFlags[boss.objectIndex] |= 0x400;
        boss.pathStep = 0;
        boss.pathTick = 0;
        boss.shotCount = 0;
        boss.shotTimer = 0;
        burstCount = 0;
        bursting = false;
        spinning = false;
        // Both timers start at 1 and count up; each fires when its count is a multiple of its
        // interval.
        sideShotTimer = 1;
        aimShotTimer = 1;
    }

    public static final void updateDualBoss(Actor boss) {
        if (boss.subState == -1) {
            // Only the body plays the death; parts keep moving until bossDefeated.
            switch (boss.phase) {
                case 0:
                    updateBossDeath(boss);
                    return;
                default:
                    break;
            }
        }
        if (bossDefeated && boss.phase != 0) {
            GameCanvas.releaseActor(boss.slot);
            return;
        }
        if (!GameCanvas.scrolling) {
            switch (boss.phase) {
                case 0:
                    // Every dualConfig[0][10] ticks two mines leave 30 px (7680) right of the
                    // body, one upwards and one downwards, linked to the body so updateMine state
                    // 3 turns them at the edge of its box.
                    if (sideShotTimer % dualConfig[0][10] == 0 && bossReady) {
                        Actor upper = spawn(19, 3, boss.posX + 7680, boss.posY, false);
                        upper.flipY = false;
                        upper.linkedSlot = boss.slot;
                        Actor lower = spawn(19, 3, boss.posX + 7680, boss.posY, false);
                        lower.flipY = true;
                        lower.linkedSlot = boss.slot;
                        sideShotTimer = 1;
                    }
                    // An aimed shot of row [11] every [12] ticks, with flipY set unless the path
                    // moves down.
                    if (aimShotTimer % dualConfig[0][12] == 0 && bossReady) {
                        boss.getRect(1, rect);
                        boss.configIndex = dualConfig[0][11];
                        Actor shot = spawn(22, animConfig[boss.configIndex][7], rect[0] << 8, rect[1] << 8, false);
                        shot.configIndex = boss.configIndex;
                        shot.layer = 8;
                        if (GameCanvas.paths[boss.pathIndex][boss.pathStep][3] > 0) {
                            shot.flipY = false;
                        } else {
                            shot.flipY = true;
                        }
                        shot.aimBullet(boss);
                        aimShotTimer = 1;
                    }
                    sideShotTimer++;
                    aimShotTimer++;
                    switch (boss.subState) {
                        case 0:
                            // subState 0 starts a burst every dualConfig[0][1] ticks.
                            if (boss.tickCount % dualConfig[0][1] == 0 && bossReady && !bursting) {
                                bursting = true;
                                boss.tickCount = 0;
                                boss.subState = 1;
                            }
                            break;
                        case 1:
                            if (boss.state == 1 && boss.animDone) {
                                boss.changeState(0, true);
                            }
                            // During a burst, every [3] frames fire [2] bullets of row [0] from
                            // box 1 and replay state 1; after [4] such shots stop and start a
                            // spin.
                            if (bursting && GameCanvas.frameCount % dualConfig[0][3] == 0) {
                                boss.getRect(1, rect);
                                boss.configIndex = dualConfig[0][0];
                                for (int i = 0; i < dualConfig[0][2]; i++) {
                                    fireBullet(boss);
                                }
                                burstCount++;
                                boss.changeState(1, true);
                            }
                            if (burstCount >= dualConfig[0][4]) {
                                burstCount = 0;
                                bursting = false;
                                boss.subState = 0;
                                boss.changeState(0, true);
                                startSpin(boss);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                    if (boss.subState == -1) {
                        break;
                    }
                    switch (boss.subState) {
                        case 0:
                            // Parts: while spinning, every dualConfig[0][5] frames a part spawns a
                            // beam at its box 1, and the two store each other's slot.
                            if (spinning && GameCanvas.frameCount % dualConfig[0][5] == 0) {
                                boss.getRect(1, rect);
                                Actor beam = spawn(23, 0, rect[0] << 8, rect[1] << 8, false);
                                boss.auxIndex = beam.slot;
                                beam.auxIndex = boss.slot;
                                boss.subState = 3;
                            }
                            break;
                        case 2:
                            // subState 2 sweeps the laser: linkedSlot now holds an offset in
                            // pixels, moved by dualConfig[0][7] per tick for spinDuration ticks,
                            // and the first part to finish clears spinning for all.
                            if (boss.tickCount >= spinDuration) {
                                spinning = false;
                                boss.subState = 0;
                                break;
                            }
                            if (spinReverse) {
                                boss.linkedSlot -= dualConfig[0][7];
                                break;
                            }
                            boss.linkedSlot += dualConfig[0][7];
                            break;
                        case 3:
                            // subState 3 waits for the beam's animation, removes the beam and
                            // starts the sweep from offset 0.
                            if (boss.auxIndex != -1 && GameCanvas.actors[boss.auxIndex].animDone) {
                                GameCanvas.releaseActor(GameCanvas.actors[boss.auxIndex].slot);
                                boss.subState = 2;
                                boss.tickCount = 0;
                                boss.linkedSlot = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Same path stepping as the gunship; entering a firing step also zeroes tickCount,
            // which the burst timer reads.
            boss.posX += GameCanvas.paths[boss.pathIndex][boss.pathStep][2] << 8;
            boss.posY += GameCanvas.paths[boss.pathIndex][boss.pathStep][3] << 8;
            boss.pathTick++;
            if (boss.pathTick >= GameCanvas.paths[boss.pathIndex][boss.pathStep][4]) {
                boss.pathStep++;
                boss.pathTick = 0;
                if (boss.pathStep < GameCanvas.paths[boss.pathIndex].length && GameCanvas.paths[boss.pathIndex][boss.pathStep][6] == 1) {
                    boss.firing = true;
                    bossReady = true;
                    boss.tickCount = 0;
                }
            }
            if (boss.pathStep == GameCanvas.pathInfo[boss.pathIndex][1]) {
                boss.pathStep = GameCanvas.pathInfo[boss.pathIndex][0];
                boss.pathTick = 0;
            }
        }
    }

    public static final void startSpin(Actor boss) {
        if (GameCanvas.randomRange(0, 1) == 0) {
            spinReverse = true;
        } else {
            spinReverse = false;
        }
        spinning = true;
        boss.tickCount = 0;
        // Resets the global frame counter, so beam timing in the other parts starts from this
        // spin. This also shifts every other frameCount-based interval.
        GameCanvas.frameCount = 0;
        // Example: [6] 360 and [7] 6 give a 60-tick sweep covering 360 px.
        spinDuration = dualConfig[0][6] / dualConfig[0][7];
    }

    //--- Mines (Type 19) ---

    public static final void initMine(Actor mine) {
        // The mine from the middle launch point is drawn on layer 13, others on layer 9; mineIndex
        // is shared, so other mines get whichever layer its current value gives.
        if (mineIndex == 1) {
            mine.layer = 13;
        } else {
            mine.layer = 9;
        }
        // Level-placed mines outside a boss fight, other than mine shots, are pinned to x 12 px,
        // mark their record, and keep auxValue 0 to remember where they came from.
        if (!bossActive && mine.state != 5) {
            mine.auxValue = 0;
            mine.posX = 3072;
            GameCanvas.objectFlags[mine.objectIndex] |= 0x400;
            return;
        }
        mine.auxValue = 1;
    }

    public static final void updateMine(Actor mine) {
        switch (mine.state) {
            // Exploding (2) or shot down (9): removed when the animation ends.
            case 2:
            case 9:
                if (mine.animDone) {
                    GameCanvas.releaseActor(mine.slot);
                }
                break;
            case 3:
                if (bossActive) {
                    // Dual boss side mines drift until they reach the bottom (flipped) or top edge
                    // of the body's box 0, then slide (state 6) towards the tank.
                    if (mine.linkedSlot != -1) {
                        GameCanvas.actors[mine.linkedSlot].getRect(0, rect);
                        if (mine.flipY) {
                            if (mine.posY >> 8 >= rect[3]) {
                                mine.changeState(6, true);
                                facePlayer(mine);
                            }
                            break;
                        }
                        if (mine.posY >> 8 <= rect[1]) {
                            mine.changeState(6, true);
                            facePlayer(mine);
                        }
                    }
                    break;
                }
                // Outside a boss fight state 3 plays out into state 4.
                if (mine.animDone) {
                    mine.changeState(4, true);
                }
                break;
            case 4:
            case 12:
            case 14:
                // After states 4, 12 or 14 the mine goes to state 10 facing the tank.
                if (mine.animDone) {
                    if (mine.posY - player.posY >= 25600) {
                        mine.changeState(10, true);
                        facePlayer(mine);
                        break;
                    }
                    mine.changeState(10, true);
                    facePlayer(mine);
                }
                break;
            case 5:
                {
                    // State 5 is a mine's shot: touching the tank costs 1 health and removes the
                    // shot.
                    mine.getRect(1, rect);
                    if (player.intersects(rect) && player.intersects(rect) && !invulnerable) {
                        if (!GameCanvas.cheatUnlocked) {
                            player.health--;
                            invulnerable = true;
                        }
                        if (player.health > 0) {
                            for (int i = damageThresholds.length - 1; i >= 0; i--) {
                                if (player.health <= damageThresholds[i]) {
                                    player.setState(i + 1);
                                    break;
                                }
                            }
                        } else {
                            player.setState(3);
                            player.statusFlags |= 0x10;
                        }
                        GameCanvas.releaseActor(mine.slot);
                        spawn(20, 3, mine.posX, mine.posY, false);
                    }
                    break;
                }
            // States 6, 7 and 8 slide left at carrierConfig[0][13] px per tick; the velocity is
            // set again after each change because changeState loads animation velocities.
            case 6:
                if (mine.animDone) {
                    mine.changeState(7, true);
                    mine.velocityX = -carrierConfig[0][13] << 8;
                }
                break;
            case 7:
                if (mine.animDone) {
                    mine.changeState(8, true);
                    mine.velocityX = -carrierConfig[0][13] << 8;
                }
                break;
            case 8:
                // At x 12 px the slide ends in state 12 or 14 at random.
                if (mine.posX <= 3072) {
                    if (GameCanvas.randomRange(0, 1) == 1) {
                        mine.changeState(12, true);
                    } else {
                        mine.changeState(14, true);
                    }
                    facePlayer(mine);
                }
                break;
            case 10:
                {
                    // A shot leaves on each tick whose frame has a box 1 of non-zero width and
                    // height.
                    mine.getRect(1, rect);
                    if (rect[0] != rect[2] && rect[1] != rect[3]) {
                        facePlayer(spawn(19, 5, rect[0] << 8, rect[1] << 8, false));
                    }
                    if (mine.animDone) {
                        mine.changeState(15, true);
                        facePlayer(mine);
                    }
                    break;
                }
            case 15:
                if (mine.animDone) {
                    // Mines 50 px (12800) or more below the tank take state 0, the others state 1.
                    if (mine.posY - player.posY >= 12800) {
                        mine.changeState(0, true);
                        facePlayer(mine);
                        break;
                    }
                    mine.changeState(1, true);
                    facePlayer(mine);
                }
                break;
            default:
                break;
        }
        // x is clamped at 12 px; flipY reverses the sign of the vertical step.
        mine.posX += mine.velocityX;
        if (mine.posX <= 3072) {
            mine.posX = 3072;
        }
        if (mine.flipY) {
            mine.posY -= mine.velocityY;
        } else {
            mine.posY += mine.velocityY;
        }
        // Touching the tank's box 0 sets the mine off (state 2, turned away) or, while sliding,
        // shoots it down (state 9); no health is taken here.
        if (mine.state != 5 && mine.state != 9 && mine.state != 2) {
            player.getRect(0, rect);
            if (mine.intersects(rect)) {
                if (mine.state != 8 && mine.state != 7 && mine.state != 6) {
                    mine.changeState(2, true);
                    if (player.posY < mine.posY) {
                        mine.flipY = false;
                    } else {
                        mine.flipY = true;
                    }
                } else {
                    mine.changeState(9, true);
                }
            }
        }
        // Outside the view top or bottom the mine is released unless in state 3, and level mines
        // in states 0 or 1 also mark their record.
        if (mine.posY <= GameCanvas.cameraY << 8 || mine.posY >= GameCanvas.cameraY + 320 << 8) {
            if (mine.state != 3) {
                GameCanvas.releaseActor(mine.slot);
            }
            if ((mine.state == 0 || mine.state == 1) && mine.auxValue == 0) {
                GameCanvas.objectFlags[mine.objectIndex] |= 0x400;
            }
        }
    }

    public static final void facePlayer(Actor actor) {
        // flipY is true when the actor is level with or above the tank.
        if (actor.posY <= player.posY) {
            actor.flipY = true;
            return;
        }
        actor.flipY = false;
    }

    /**
     * Damages every enemy, removes enemy bullets and sets off mines.
     */
    public static final void detonateBomb() {
        // Full-screen flash of type 29 at x 120 px and the view centre, on layer 5.
        Actor flash = spawn(29, 0, 30720, GameCanvas.cameraY + 160 << 8, false);
        flash.layer = 5;
        clearStage = 0;
        short next;
        for (int n = GameCanvas.activeHead; n >= 0; n = next) {
            next = GameCanvas.nextActor[n];
            Actor other = GameCanvas.actors[n];
            // Enemies lose 100 health (bosses only once ready); at 0 or below destroyEnemy runs,
            // otherwise a hit effect shows. Type 12 is not an enemy and is untouched.
            if (isEnemy(other)) {
                if (isBoss(other)) {
                    if (bossReady) {
                        other.health -= 100;
                    }
                } else {
                    other.health -= 100;
                }
                if (other.health <= 0) {
                    destroyEnemy(other);
                } else {
                    spawn(20, 2, other.posX, other.posY, false);
                }
            }
            // All enemy bullets, walls included, are removed.
            if (other.type == 22) {
                GameCanvas.releaseActor(other.slot);
            } else if (other.type == 19) {
                // Mine shots vanish with an effect; mines explode.
                if (other.state == 5) {
                    spawn(20, 3, other.posX, other.posY, false);
                    GameCanvas.releaseActor(other.slot);
                } else {
                    other.changeState(2, true);
                }
            }
        }
    }

    public static final boolean isEnemy(Actor actor) {
        // Types 1 to 18 except 12, bosses included.
        if (actor.type >= 1 && actor.type <= 18 && actor.type != 12) {
            return true;
        }
        return false;
    }

    public static final boolean isBoss(Actor actor) {
        if (actor.type >= 13 && actor.type <= 18) {
            return true;
        }
        return false;
    }

    public static final void destroyEnemy(Actor enemy) {
        if (isBoss(enemy)) {
            // The subState -1 check makes a boss's destruction run once.
            if (enemy.subState != -1) {
                enemy.subState = -1;
                if (enemy.type != 13) {
                    enemy.subState = -1;
                    detachLinks(enemy);
                }
                explosionX = enemy.posX;
                explosionY = enemy.posY;
                // Each boss picks its death state and explosion; the bodies then run
                // updateBossDeath, which waits for that animation.
                switch (enemy.type) {
                    case 13:
                        enemy.subState = -1;
                        if (enemy.phase == 0) {
                            detachLinks(enemy);
                            enemy.changeState(1, true);
                            spawn(20, 4, enemy.posX, enemy.posY, false);
                            return;
                        }
                        enemy.changeState(5, true);
                        return;
                    case 14:
                        {
                            spawn(20, 8, enemy.posX, enemy.posY, false);
                            enemy.changeState(6, true);
                            return;
                        }
                    case 15:
                        {
                            spawn(20, 4, enemy.posX, enemy.posY, false);
                            enemy.changeState(4, true);
                            return;
                        }
                    case 16:
                        // Turret parts and mounts keep their state; updateTurretBoss removes
                        // turrets.
                        if (enemy.phase == 0) {
                            spawn(20, 8, enemy.posX, enemy.posY, false);
                            enemy.changeState(12, true);
                            return;
                        }
                        return;
                    case 17:
                        {
                            spawn(20, 11, enemy.posX, enemy.posY, false);
                            enemy.changeState(5, true);
                            return;
                        }
                    case 18:
                        if (enemy.phase == 0) {
                            enemy.changeState(5, true);
                            spawn(20, 4, enemy.posX, enemy.posY, false);
                            return;
                        }
                        enemy.changeState(4, true);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            // Ordinary enemies score at once and explode on their next update.
            enemy.subState = 1;
            score += typeConfig[enemy.type - 1][6];
        }
    }

    public static final boolean isOnScreen(Actor actor) {
        // Strictly inside x 0..240 px and the 320 px view height.
        if (actor.posX < 61440 && actor.posY > GameCanvas.cameraY << 8 && actor.posY < 320 + GameCanvas.cameraY << 8 && actor.posX > 0) {
            return true;
        }
        return false;
    }

    public static final boolean isAlive(Actor actor) {
        // Only subState -1 counts as dead, for bosses and other types alike.
        if (isBoss(actor)) {
            if (actor.subState != -1) {
                return true;
            }
            return false;
        }
        if (actor.subState == -1) {
            return false;
        }
        return true;
    }

    public static final boolean hasHitbox(Actor actor) {
        // Overwrites the shared rect.
        actor.getRect(0, rect);
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        }
        return true;
    }

    public static final void removeWhenFinished(Actor actor) {
        if (actor.animDone) {
            GameCanvas.releaseActor(actor.slot);
        }
    }

    //--- Spawners and Effects ---

    public final void initSpawner() {
        tickCount = 0;
        switch (state) {
            // State 0 is a wave: args are the enemy type offset, wave size, pickup state for the
            // last kill (-1 for none) and spawn interval. The wave counters are global, so a new
            // wave restarts them.
            case 0:
                linkedSlot = args[0];
                auxIndex = args[1];
                dropState = args[2];
                auxValue = args[3];
                waveKills = 0;
                waveEscaped = 0;
                waveRemaining = auxIndex;
                return;
            case 1:
                {
                    // Starts the boss: stop scrolling and move bosses onto their paths
                    GameCanvas.scrolling = false;
                    GameCanvas.scrollSpeed = 0;
                    GameCanvas.farScrollSpeed = 0;
                    GameCanvas.nearScrollSpeed = 0;
                    GameCanvas.objectFlags[objectIndex] |= 0x400;
                    // The spawner is released during its own init; the loop below still runs.
                    GameCanvas.releaseActor(slot);
                    short next;
                    for (int n = GameCanvas.activeHead; n >= 0; n = next) {
                        next = GameCanvas.nextActor[n];
                        Actor other = GameCanvas.actors[n];
                        // Gunship, turret, carrier and dual boss actors move back 500 px and onto
                        // their path start minus their offset from the body; the charging and
                        // serpent bosses place themselves.
                        if (other.type == 13 || other.type == 16 || other.type == 15 || other.type == 18) {
                            other.posX -= 128000;
                            other.posY = (GameCanvas.paths[other.pathIndex][0][1] << 8) + (GameCanvas.cameraY << 8);
                            other.posY -= other.linkedSlot;
                        }
                    }
                    // Type 30 is placed at the view centre (cameraX + 120, cameraY + 160).
                    spawn(30, 0, GameCanvas.cameraX + 120 << 8, GameCanvas.cameraY + 160 << 8, false);
                    return;
                }
            case 2:
                {
                    // State 2 builds a wall of args[1] bullets of row args[0] at x 180 px, evenly
                    // spaced: 3 bullets give spacing 80 at y 80, 160 and 240 below the view top.
                    short bullet = args[0];
                    short count = args[1];
                    int spacing = 320 / (count + 1);
                    for (int i = 0; i < count; i++) {
                        Actor wall = spawn(22, 18, 46080, GameCanvas.cameraY + spacing * (i + 1) << 8, false);
                        wall.velocityX = animConfig[bullet][1] << 8;
                        wall.configIndex = bullet;
                        // Phase 6 bullets are not removed by the view bounds; see updateFlight.
                        wall.phase = 6;
                        wall.health = animConfig[bullet][13];
                        wall.layer = 8;
                    }
                    GameCanvas.objectFlags[objectIndex] |= 0x400;
                    GameCanvas.releaseActor(slot);
                    break;
                }
            default:
                break;
        }
    }

    public final void updateSpawner() {
        switch (state) {
            case 0:
                // One enemy every auxValue ticks until the wave size is used up; the enemy's
                // targetSlot points back here so its kill or escape is counted. Interval 20 with
                // wave size 5 spawns at ticks 20, 40, 60, 80 and 100.
                if (tickCount % auxValue == 0 && waveRemaining != 0) {
                    Actor enemy = spawn(1 + linkedSlot, 0, posX, posY, false);
                    enemy.targetSlot = slot;
                    waveRemaining--;
                }
                // Done once each enemy has been either killed or has escaped.
                if (waveEscaped + waveKills == auxIndex) {
                    GameCanvas.objectFlags[objectIndex] |= 0x400;
                    GameCanvas.releaseActor(slot);
                }
                // Spawners are not drawn, so they apply the scroll themselves.
                posY += GameCanvas.scrollSpeed << 8;
                break;
            default:
                break;
        }
    }

    public final void initEffect() {
        layer = 1;
    }

    public final void scrollDown() {
        // Type 28 drifts up by the near scroll speed and lives at most 40 ticks, or until it is 10
        // px above the view.
        posY -= GameCanvas.nearScrollSpeed << 8;
        if (posY <= GameCanvas.cameraY - 10 << 8 || tickCount % 40 == 0) {
            GameCanvas.releaseActor(slot);
        }
    }

    public final void updateTimedHit() {
        switch (state) {
            case 4:
                // State 4 sits on the boss whose death is running.
                posX = explosionX;
                posY = explosionY;
                break;
            case 7:
                {
                    // State 7 hurts the tank once on contact with its box 1 and vanishes.
                    getRect(1, rect);
                    if (player.intersects(rect) && !invulnerable) {
                        if (!GameCanvas.cheatUnlocked) {
                            player.health--;
                            invulnerable = true;
                        }
                        if (player.health > 0) {
                            for (int i = damageThresholds.length - 1; i >= 0; i--) {
                                if (player.health <= damageThresholds[i]) {
                                    player.setState(i + 1);
                                    break;
                                }
                            }
                        } else {
                            player.setState(3);
                            player.statusFlags |= 0x10;
                        }
                        GameCanvas.releaseActor(slot);
                        spawn(20, 2, rect[0] << 8, posY, false);
                    }
                    break;
                }
            default:
                break;
        }
        if (animDone) {
            GameCanvas.releaseActor(slot);
        }
    }

    public final void removeAfterAnim() {
        if (animDone) {
            GameCanvas.releaseActor(slot);
        }
    }

    //--- Player (Type 0) ---

    public final void initPlayer() {
        // A new tank clears the boss flag and becomes the shared player reference before the
        // camera, orbs and option, which read it, are set up.
        bossActive = false;
        player = this;
        GameCanvas.initCamera();
        if (GameCanvas.state != 49) {
            // x is 12 px (3072) except in game state 49.
            posX = 3072;
        }
        maxPlayerY = posY;
        // Start health is read from text line levelIndex.
        health = Integer.parseInt(GameCanvas.strings[0 + GameCanvas.levelIndex]);
        layer = 11;
        // Thresholds at two thirds and one third of maxHealth: 10 gives step 3 and thresholds 7
        // and 4.
        int step = GameCanvas.maxHealth / 3;
        for (int i = 0; i < damageThresholds.length; i++) {
            damageThresholds[i] = GameCanvas.maxHealth - step * (i + 1);
        }
        invulnerable = false;
        invulnerableTimer = 0;
        tiltState = tiltNone;
        spawnRing();
        // The option exists only when its level is not -1, and not in game state 49.
        if (GameCanvas.state != 49 && weaponLevels[4] != -1) {
            spawn(27, 0, posX, posY, false);
        }
        moveLock = lockNone;
    }

    /**
     * Creates the shield orbs, evenly spaced around the player.
     */
    public static final Actor[] spawnRing() {
        int spacing;
        // One orb per level plus one: level 0 gives one orb at 0 degrees, level 1 two at 0 and
        // 180, level 2 three at 0, 120 and 240; level -1 gives none.
        if (weaponLevels[2] == 2) {
            spacing = 120;
        } else {
            spacing = 180;
        }
        Actor[] orbs = new Actor[weaponLevels[2] + 1];
        for (int i = 0; i <= weaponLevels[2]; i++) {
            orbs[i] = spawn(26, 0, player.posX, player.posY, false);
            orbs[i].linkedSlot = i * spacing;
            // Each orb is placed at once on the circle centred 15 px ahead of the tank.
            placeOnArc(orbs[i], player.posX + 3840, player.posY, orbs[i].linkedSlot);
        }
        return orbs;
    }

    public final void updatePlayer() {
        // Nothing here runs in game states 37 and 53.
        if (GameCanvas.state != 37 && GameCanvas.state != 53) {
            // While a boss moves in, the tank is steered to the centre and its invulnerability
            // still times out; everything else waits unless it is dying.
            if (bossActive && !bossReady) {
                movePlayerToCenter();
                if (invulnerable) {
                    invulnerableTimer++;
                }
                if (invulnerableTimer >= 30) {
                    invulnerableTimer = 0;
                    invulnerable = false;
                }
                if (state != 3) {
                    return;
                }
            }
            // State 10, set by updateBossDeath, waits for its animation and then switches the game
            // to state 32.
            if (state == 10) {
                if (animDone) {
                    GameCanvas.setState(32);
                }
                return;
            }
            // Invulnerability lasts 30 ticks after a hit.
            if (invulnerable) {
                invulnerableTimer++;
                if (invulnerableTimer >= 30) {
                    invulnerableTimer = 0;
                    invulnerable = false;
                }
            }
            // Dying: at the end of the animation the game moves to state 37.
            if (state == 3) {
                invulnerable = false;
                tiltState = tiltNone;
                if (clearStage == 3) {
                    clearStage = 100;
                }
                if (animDone) {
                    GameCanvas.setState(37);
                    clearStage = 100;
                    return;
                }
            } else {
                if (GameCanvas.state == 10) {
                    // Movement keys in priority order: masks 1 or 64 move up, else 2 or 4096 down,
                    // else 128 up or 8192 down, the last two only during a tilt. A key adds no
                    // step in the direction moveLock already moves, and y stays within 15..305 px
                    // of the view top.
                    if (!GameCanvas.isKeyHeld(1) && !GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyHeld(64) && !GameCanvas.isKeyPressed(64)) {
                        if (!GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyHeld(4096) && !GameCanvas.isKeyPressed(4096)) {
                            if (!GameCanvas.isKeyPressed(128) && !GameCanvas.isKeyHeld(128)) {
                                if ((GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyHeld(8192)) && moveLock != lockDown && tiltState != tiltNone) {
                                    posY += speedTable[speedLevel][1] << 8;
                                    if (posY >= 305 + GameCanvas.cameraY << 8) {
                                        posY = 305 + GameCanvas.cameraY << 8;
                                    }
                                }
                            } else if (moveLock != lockUp && tiltState != tiltNone) {
                                posY -= speedTable[speedLevel][0] << 8;
                                if (posY <= 15 + GameCanvas.cameraY << 8) {
                                    posY = 15 + GameCanvas.cameraY << 8;
                                }
                            }
                        } else if (moveLock != lockDown) {
                            posY += speedTable[speedLevel][1] << 8;
                            if (posY >= 305 + GameCanvas.cameraY << 8) {
                                posY = 305 + GameCanvas.cameraY << 8;
                            }
                        }
                    } else if (moveLock != lockUp) {
                        posY -= speedTable[speedLevel][0] << 8;
                        if (posY <= 15 + GameCanvas.cameraY << 8) {
                            posY = 15 + GameCanvas.cameraY << 8;
                        }
                    }
                    // Bomb keys 16, 1048576 or 512 use one bomb if any are left.
                    if ((GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1048576) || GameCanvas.isKeyPressed(512)) && bombCount > 0) {
                        bombCount--;
                        detonateBomb();
                        GameCanvas.startShake();
                    }
                    // Keys 1024 or 8 start a tilt from states 0..2 into 4, 6 or 8, matching the
                    // damage look.
                    if ((GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(8)) && state >= 0 && state <= 2) {
                        changeState(4 + state * 2, true);
                        tiltState = tiltIn;
                    }
                    // A lock moves the tank one step per tick until a key for the other direction
                    // arrives.
                    if (moveLock == lockUp) {
                        posY -= speedTable[speedLevel][0] << 8;
                        if (posY <= 15 + GameCanvas.cameraY << 8) {
                            posY = 15 + GameCanvas.cameraY << 8;
                        }
                        if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyHeld(4096) || GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyHeld(8192)) {
                            moveLock = lockNone;
                        }
                    } else if (moveLock == lockDown) {
                        posY += speedTable[speedLevel][1] << 8;
                        if (posY >= 305 + GameCanvas.cameraY << 8) {
                            posY = 305 + GameCanvas.cameraY << 8;
                        }
                        if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyHeld(64) || GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(128) || GameCanvas.isKeyHeld(128)) {
                            moveLock = lockNone;
                        }
                    }
                    // Keys 128 or 8192 from an untilted state start a tilt and lock movement up or
                    // down.
                    if (state >= 0 && state <= 2) {
                        if (!GameCanvas.isKeyPressed(128) && !GameCanvas.isKeyHeld(128)) {
                            if (GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyHeld(8192)) {
                                changeState(4 + state * 2, true);
                                tiltState = tiltIn;
                                moveLock = lockDown;
                            }
                        } else {
                            changeState(4 + state * 2, true);
                            tiltState = tiltIn;
                            moveLock = lockUp;
                        }
                    }
                }
                // Tilt states go in (4, 6, 8), then out (5, 7, 9), then back to the look they came
                // from: 7 returns to (7 - 4) / 2 = 1.
                if (state != 4 && state != 6 && state != 8) {
                    if ((state == 5 || state == 7 || state == 9) && animDone) {
                        changeState(0 + (state - 4) / 2, true);
                        tiltState = tiltNone;
                        moveLock = lockNone;
                    }
                } else if (animDone) {
                    changeState(state + 1, true);
                    tiltState = tiltOut;
                }
                // Weapons fire outside states 3..9, and during a boss fight only once it is ready.
                if (state < 3 || state > 9) {
                    if (bossActive) {
                        if (bossReady) {
                            firePlayerWeapons();
                        }
                    } else {
                        firePlayerWeapons();
                    }
                }
                if (posY > maxPlayerY) {
                    maxPlayerY = posY;
                }
            }
            return;
        }
    }

    /**
     * Fires every weapon of the player whose interval has come round.
     */
    public static final void firePlayerWeapons() {
        // Muzzles are relative to the first corner of the tank's box 1; intervals count the global
        // frameCount, so the guns stay in step with one another.
        player.getRect(1, rect);
        if (mainGunLevel != -1 && GameCanvas.frameCount % mainGunConfig[mainGunLevel][1] == 0) {
            // One shot per {state, angle} pair; the offsets use the same index.
            for (int i = 0; i < shotPatterns[mainGunLevel].length; i += 2) {
                Actor shot = spawn(25, shotPatterns[mainGunLevel][i], rect[0] + shotOffsets[mainGunLevel][i] << 8, rect[1] + shotOffsets[mainGunLevel][i + 1] << 8, false);
                shot.phase = 0;
                shot.weaponLevel = mainGunLevel;
                shot.damage = mainGunConfig[mainGunLevel][2];
                setVelocityFromAngle(shot, shotPatterns[mainGunLevel][i + 1], mainGunConfig[mainGunLevel][0]);
            }
        }
        // Homing gun: facing block level * 24, 28 px ahead and 12 px up, locked on at once.
        if (weaponLevels[0] != -1 && GameCanvas.frameCount % homingConfig[weaponLevels[0]][1] == 0) {
            Actor shot = spawn(25, 0 + weaponLevels[0] * 24, rect[0] + 28 << 8, rect[1] - 12 << 8, false);
            shot.weaponLevel = weaponLevels[0];
            findTarget(shot);
            shot.phase = 1;
            shot.damage = homingConfig[shot.weaponLevel][2];
        }
        // The upper gun fires at 30 degrees from 21 px above, the lower gun at 330 degrees from 21
        // px below.
        if (weaponLevels[1] != -1 && GameCanvas.frameCount % upperGunConfig[weaponLevels[1]][1] == 0) {
            Actor shot = spawn(25, 87 + weaponLevels[1], rect[0] + 26 << 8, rect[1] - 21 << 8, false);
            shot.phase = 0;
            shot.weaponLevel = weaponLevels[1];
            shot.damage = upperGunConfig[shot.weaponLevel][2];
            setVelocityFromAngle(shot, 30, upperGunConfig[shot.weaponLevel][0]);
        }
        if (weaponLevels[3] != -1 && GameCanvas.frameCount % lowerGunConfig[weaponLevels[3]][1] == 0) {
            Actor shot = spawn(25, 87 + weaponLevels[3], rect[0] + 26 << 8, rect[1] + 21 << 8, false);
            shot.phase = 0;
            shot.weaponLevel = weaponLevels[3];
            shot.damage = lowerGunConfig[shot.weaponLevel][2];
            setVelocityFromAngle(shot, 330, lowerGunConfig[shot.weaponLevel][0]);
        }
    }

    public static final void clearWeapons() {
        // -1 turns off every gun, the orbs (none are spawned) and the option.
        for (int i = 0; i < weaponLevels.length; i++) {
            weaponLevels[i] = -1;
        }
    }

    public static final void resetWeapons() {
        // Level 0 for all: every gun on, one orb, option level 0.
        for (int i = 0; i < weaponLevels.length; i++) {
            weaponLevels[i] = 0;
        }
        // GameCanvas.levelIndex must be 0..5 for the bonus table.
        upgradePoints = upgradePointsPerLevel[GameCanvas.levelIndex];
    }

    //--- Enemies (Types 1-12) ---

    public final void initEnemy() {
        layer = 12;
        subState = 0;
        // Carrier drones get their health and flight from launchDrones and aimDrone instead.
        if (bossActive && type == 9) {
            dropState = 0;
            return;
        }
        health = typeConfig[type - 1][5];
        configIndex = typeConfig[type - 1][0];
        // One of four paths per type, columns 1..4 of typeConfig, chosen at random.
        int variant = GameCanvas.randomRange(1, 4);
        pathIndex = typeConfig[type - 1][variant];
        pathTick = 0;
        pathStep = 0;
        // Start y comes from the path's first step relative to the view top; a start above the
        // view flips the enemy.
        posY = (GameCanvas.paths[pathIndex][0][1] << 8) + (GameCanvas.cameraY << 8);
        if (posY >> 8 < GameCanvas.cameraY) {
            flipY = true;
        }
        shotCount = 0;
        shotTimer = 0;
        firing = false;
        // targetSlot -1 means not part of a wave, and a spawner sets it after spawn returns;
        // linkedSlot -1 means no beam.
        targetSlot = -1;
        linkedSlot = -1;
    }

    public static final void dropItem(Actor carrier) {
        // args[0] is both the pickup's state and its phase, which updatePickup uses as the item
        // kind.
        short item = carrier.args[0];
        Actor pickup = spawn(24, item, carrier.posX, carrier.posY, false);
        pickup.phase = item;
    }

    public static final void attachBeam(Actor shooter) {
        // Uses rect as filled by the caller's getRect; beam and shooter store each other's slot.
        Actor beam = spawn(23, 0, rect[0] << 8, rect[1] << 8, false);
        shooter.linkedSlot = beam.slot;
        beam.linkedSlot = shooter.slot;
        beam.configIndex = shooter.configIndex;
    }

    /**
     * Fires the shooter's bullet from the position in the shared rectangle; type 11 fires a second one.
     */
    public static final void fireBullet(Actor shooter) {
        Actor shot = spawn(22, animConfig[shooter.configIndex][7], rect[0] << 8, rect[1] << 8, false);
        shot.configIndex = shooter.configIndex;
        shot.flipY = shooter.flipY;
        shot.aimBullet(shooter);
        if (shooter.type == 11) {
            if (shooter.flipY) {
                rect[1] -= twinSpacing;
            } else {
                rect[1] += twinSpacing;
            }
            Actor second = spawn(22, animConfig[shooter.configIndex][7], rect[0] << 8, rect[1] << 8, false);
            second.configIndex = shooter.configIndex;
            second.flipY = shooter.flipY;
            second.aimBullet(shooter);
        }
    }

    public final void updateEnemy() {
        if (bossActive && type == 9) {
            // Drone launched by the carrier boss
            if (subState == 1) {
                GameCanvas.releaseActor(slot);
                spawn(20, 0, posX, posY, false);
                return;
            }
            if (tickCount < auxValue) {
                posX += moveX;
                posY += moveY;
                return;
            }
            if (animDone) {
                changeState(GameCanvas.randomRange(1, 3), true);
                tickCount = 1000;
            }
            if (GameCanvas.frameCount % carrierConfig[0][7] == 0) {
                getRect(1, rect);
                short bullet = carrierConfig[0][8];
                Actor shot = spawn(22, animConfig[bullet][7], rect[0] << 8, rect[1] << 8, false);
                shot.configIndex = bullet;
                shot.aimBullet(this);
            }
            facePlayer(this);
            return;
        }
        if (type == 9) {
            facePlayer(this);
        }
        switch (subState) {
            case 0:
                {
                    posX += GameCanvas.paths[pathIndex][pathStep][2] << 8;
                    posY += GameCanvas.paths[pathIndex][pathStep][3] << 8;
                    getRect(1, rect);
                    if (type == 10 && linkedSlot != -1) {
                        GameCanvas.actors[linkedSlot].posX = rect[0] << 8;
                        GameCanvas.actors[linkedSlot].posY = rect[1] << 8;
                    }
                    pathTick++;
                    if (firing) {
                        if (shotCount >= animConfig[configIndex][5]) {
                            firing = false;
                            shotTimer = 0;
                        }
                        shotTimer++;
                        if (shotTimer >= animConfig[configIndex][6] && firing) {
                            if (type == 12) {
                                dropItem(this);
                                shotTimer = 0;
                                shotCount++;
                            } else if (animConfig[configIndex][12] == 5) {
                                attachBeam(this);
                                shotTimer = 0;
                            } else {
                                fireBullet(this);
                                shotTimer = 0;
                                shotCount++;
                            }
                        }
                    }
                    if (pathTick >= GameCanvas.paths[pathIndex][pathStep][4]) {
                        pathStep++;
                        pathTick = 0;
                        if (pathStep < GameCanvas.paths[pathIndex].length && GameCanvas.paths[pathIndex][pathStep][6] == 1) {
                            firing = true;
                            auxIndex = animConfig[configIndex][2];
                            if (type == 12) {
                                dropItem(this);
                                shotCount++;
                            } else if (animConfig[configIndex][12] == 5) {
                                attachBeam(this);
                            } else {
                                fireBullet(this);
                                shotCount++;
                            }
                        }
                    }
                    if (pathStep == GameCanvas.pathInfo[pathIndex][1]) {
                        pathStep = GameCanvas.pathInfo[pathIndex][0];
                        pathTick = 0;
                    }
                    if (pathStep >= GameCanvas.paths[pathIndex].length - 1) {
                        if (targetSlot != -1) {
                            waveEscaped++;
                        } else {
                            GameCanvas.objectFlags[objectIndex] |= 0x400;
                        }
                        GameCanvas.releaseActor(slot);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    if (type != 1 && type != 2 && type != 3 && type != 8 && type != 9 && type != 10) {
                        spawn(20, 1, posX, posY, false);
                    } else {
                        spawn(20, 0, posX, posY, false);
                    }
                    if (targetSlot != -1) {
                        waveKills++;
                        // The last enemy of a wave leaves the spawner's item behind
                        if (waveKills == GameCanvas.actors[targetSlot].auxIndex && GameCanvas.actors[targetSlot].dropState != -1) {
                            spawn(24, GameCanvas.actors[targetSlot].dropState, posX, posY, false);
                        }
                        GameCanvas.releaseActor(slot);
                        return;
                    }
                    GameCanvas.objectFlags[objectIndex] |= 0x400;
                    GameCanvas.releaseActor(slot);
                    break;
                }
            default:
                break;
        }
    }

    //--- Enemy Bullets (Type 22) ---

    public final void initBullet() {
        layer = 13;
        accelTickX = 0;
        accelTickY = 0;
    }

    /**
     * Sets the bullet's movement from its configured mode.
     */
    public final void aimBullet(Actor shooter) {
        if (animConfig[configIndex][12] == 1) {
            // Aimed at the player
            int dx = player.posX - posX >> 8;
            int dy = player.posY - posY >> 8;
            int dist = isqrt(dx * dx + dy * dy);
            int steps = Math.max((dist << 8) / (animConfig[configIndex][1] << 8), 1);
            moveX = (dx << 8) / steps;
            moveY = (dy << 8) / steps;
            phase = 1;
            return;
        }
        if (animConfig[configIndex][12] == 0) {
            accelX = animConfig[configIndex][3] << 8;
            velocityX = animConfig[configIndex][1] << 8;
            accelY = animConfig[configIndex][10] << 8;
            velocityY = animConfig[configIndex][8] << 8;
            phase = 0;
            health = animConfig[configIndex][13];
            return;
        }
        if (animConfig[configIndex][12] == 2) {
            moveX = 0;
            moveY = 0;
            phase = 2;
            health = animConfig[configIndex][13];
            return;
        }
        if (animConfig[configIndex][12] == 3) {
            accelX = animConfig[configIndex][3] << 8;
            velocityX = animConfig[configIndex][1] << 8;
            accelY = animConfig[configIndex][10] << 8;
            velocityY = animConfig[configIndex][8] << 8;
            phase = 3;
            health = animConfig[configIndex][13];
            return;
        }
        if (animConfig[configIndex][12] == 4) {
            // Aimed at the destination point
            int dx = destX - posX >> 8;
            int dy = destY - posY >> 8;
            int dist = isqrt(dx * dx + dy * dy);
            int steps = Math.max((dist << 8) / (animConfig[configIndex][1] << 8), 1);
            moveX = (dx << 8) / steps;
            moveY = (dy << 8) / steps;
            phase = 1;
            return;
        }
        if (animConfig[configIndex][12] == 7) {
            // Sweeps down the left edge, one step further per shot
            int dx = 12 - (posX >> 8);
            int dy = shooter.auxIndex + GameCanvas.cameraY - (posY >> 8);
            int dist = isqrt(dx * dx + dy * dy);
            int steps = Math.max((dist << 8) / (animConfig[configIndex][1] << 8), 1);
            moveX = (dx << 8) / steps;
            moveY = (dy << 8) / steps;
            phase = 1;
            shooter.auxIndex += animConfig[configIndex][3];
            return;
        }
        if (animConfig[configIndex][12] == 8) {
            // Aimed at a random point on the left edge
            int targetY = GameCanvas.randomRange(0, 320) + GameCanvas.cameraY;
            int dx = 12 - (posX >> 8);
            int dy = targetY - (posY >> 8);
            int dist = isqrt(dx * dx + dy * dy);
            int steps = Math.max((dist << 8) / (animConfig[configIndex][1] << 8), 1);
            moveX = (dx << 8) / steps;
            moveY = (dy << 8) / steps;
            phase = 1;
        }
    }

    public final void updateFlight() {
        switch (phase) {
            case 0:
                if (animDone && state == animConfig[configIndex][7]) {
                    setState(state + 1);
                }
                posX -= velocityX;
                if (velocityY != 0) {
                    if (flipY) {
                        posY += velocityY;
                    } else {
                        posY -= velocityY;
                    }
                }
                accelTickX++;
                if (accelTickX >= animConfig[configIndex][2]) {
                    accelTickX = 0;
                    velocityX += accelX;
                    if (velocityX >= animConfig[configIndex][4] << 8) {
                        velocityX = animConfig[configIndex][4] << 8;
                    }
                }
                accelTickY++;
                if (accelTickY >= animConfig[configIndex][9]) {
                    accelTickY = 0;
                    velocityY -= accelY;
                    if (velocityY <= 0) {
                        velocityY = 0;
                    }
                }
                break;
            case 1:
                posX += moveX;
                posY += moveY;
                break;
            case 2:
                {
                    // Homes in on the player and turns the sprite to match its heading
                    posX -= 512;
                    flipY = false;
                    posX += moveX;
                    posY += moveY;
                    int dx = posX - player.posX >> 8;
                    int dy = posY - player.posY >> 8;
                    int dist = isqrt(dx * dx + dy * dy);
                    int steps;
                    if ((steps = (dist << 8) / (animConfig[configIndex][1] << 8)) == 0) {
                        steps = 1;
                    }
                    moveX = (dx << 8) / steps;
                    moveY = (dy << 8) / steps;
                    int angle = 0;
                    int sine = Math.abs((dy << 8) / dist);
                    for (int i = 0; i < 90; i++) {
                        if (sine <= GameCanvas.sinTable[i]) {
                            angle = i;
                            break;
                        }
                        if (i == 89) {
                            angle = i;
                            break;
                        }
                        if (sine < GameCanvas.sinTable[i + 1]) {
                            angle = i;
                            break;
                        }
                    }
                    if (dx >= 0) {
                        if (dy >= 0) {
                            angle = 180 - angle;
                            if (moveX > 0) {
                                moveX = -moveX;
                            }
                            if (moveY > 0) {
                                moveY = -moveY;
                            }
                        } else {
                            angle += 180;
                            if (moveX > 0) {
                                moveX = -moveX;
                            }
                            moveY = Math.abs(moveY);
                        }
                    } else if (dy >= 0) {
                        moveX = Math.abs(moveX);
                        if (moveY > 0) {
                            moveY = -moveY;
                        }
                    } else {
                        angle = 360 - angle;
                        moveX = Math.abs(moveX);
                        if (moveY < 0) {
                            moveY = -moveY;
                        }
                    }
                    setState(angle / 15 + 4 - 5);
                    break;
                }
            case 3:
                if (state == animConfig[configIndex][7]) {
                    posX -= velocityX;
                    if (velocityY != 0) {
                        if (flipY) {
                            posY += velocityY;
                        } else {
                            posY -= velocityY;
                        }
                    }
                    accelTickX++;
                    if (accelTickX >= animConfig[configIndex][2]) {
                        accelTickX = 0;
                        velocityX += accelX;
                        if (velocityX >= animConfig[configIndex][4] << 8) {
                            velocityX = animConfig[configIndex][4] << 8;
                        }
                    }
                    accelTickY++;
                    if (accelTickY >= animConfig[configIndex][9]) {
                        accelTickY = 0;
                        velocityY -= accelY;
                        if (velocityY <= 0) {
                            velocityY = 0;
                        }
                    }
                    break;
                }
                if (animDone) {
                    GameCanvas.releaseActor(slot);
                }
                break;
            case 6:
                switch (state) {
                    case 17:
                        posX -= velocityX;
                        break;
                    case 18:
                        posX += velocityX;
                        if (posX > 92160) {
                            setState(17);
                            velocityX = animConfig[configIndex][2] << 8;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        getRect(1, rect);
        if (player.intersects(rect) && !invulnerable) {
            if (!GameCanvas.cheatUnlocked) {
                player.health -= animConfig[configIndex][0];
                invulnerable = true;
            }
            if (player.health > 0) {
                for (int i = damageThresholds.length - 1; i >= 0; i--) {
                    if (player.health <= damageThresholds[i]) {
                        player.setState(i + 1);
                        break;
                    }
                }
            } else {
                player.setState(3);
                player.statusFlags |= 0x10;
            }
            GameCanvas.releaseActor(slot);
            spawn(20, 2, rect[0] << 8, posY, false);
            return;
        }
        if (rect[0] <= 12) {
            if (phase != 3) {
                if (state == 22) {
                    Actor effect = spawn(20, 7, rect[0] << 8, posY, false);
                    effect.layer = 6;
                    GameCanvas.releaseActor(slot);
                    return;
                }
                spawn(21, 0, rect[0] << 8, posY, false);
                spawn(28, GameCanvas.randomRange(0, 2), 3072, posY, false);
                GameCanvas.releaseActor(slot);
                return;
            }
            if (state == animConfig[configIndex][7]) {
                changeState(state + 1, true);
                posX = 3072;
                return;
            }
        } else if ((posX >= 61440 || posY <= GameCanvas.cameraY << 8 || posY >= 320 + GameCanvas.cameraY << 8 || posX <= 0) && phase != 6) {
            GameCanvas.releaseActor(slot);
        }
    }

    //--- Beams (Type 23) and Pickups (Type 24) ---

    public static final void updateFollow(Actor beam) {
        switch (beam.state) {
            case 0:
                if (bossActive) {
                    if (bossDefeated) {
                        GameCanvas.releaseActor(beam.slot);
                        return;
                    }
                    if (GameCanvas.actors[beam.auxIndex].subState == -1) {
                        GameCanvas.releaseActor(beam.slot);
                        return;
                    }
                    if (beam.auxIndex != -1) {
                        beam.posX = GameCanvas.actors[beam.auxIndex].posX;
                        beam.posY = GameCanvas.actors[beam.auxIndex].posY;
                        return;
                    }
                    break;
                }
                if (GameCanvas.actors[beam.linkedSlot].subState == 1) {
                    GameCanvas.releaseActor(beam.slot);
                    return;
                }
                if (beam.animDone) {
                    beam.changeState(1, true);
                }
                break;
            case 1:
                {
                    if (GameCanvas.actors[beam.linkedSlot].subState == 1) {
                        GameCanvas.releaseActor(beam.slot);
                        return;
                    }
                    GameCanvas.actors[beam.linkedSlot].getRect(1, rect);
                    beam.posX = rect[0] << 8;
                    beam.posY = rect[1] << 8;
                    if (beam.tickCount == animConfig[beam.configIndex][5]) {
                        GameCanvas.releaseActor(beam.slot);
                        GameCanvas.actors[beam.linkedSlot].linkedSlot = -1;
                    }
                    break;
                }
            default:
                break;
        }
        if (beam.posY <= GameCanvas.cameraY << 8 || beam.posY >= 320 + GameCanvas.cameraY << 8) {
            GameCanvas.releaseActor(beam.slot);
        }
    }

    public static final void updatePickup(Actor pickup) {
        if (pickup.phase == 100) {
            // Pickup effect that follows the player
            pickup.posY = player.posY;
            if (pickup.animDone) {
                GameCanvas.releaseActor(pickup.slot);
            }
            return;
        }
        if (pickup.posX > 3072) {
            pickup.posX -= 1024;
        }
        if (pickup.posX == 3072) {
            pickup.posX = 3072;
        }
        pickup.getRect(0, rect);
        if (player.intersects(rect)) {
            Actor effect = spawn(24, 4, 3072, player.posY, false);
            effect.layer = 6;
            effect.phase = 100;
            switch (pickup.phase) {
                case 0:
                    if (mainGunLevel < 4) {
                        mainGunLevel++;
                    }
                    if (GameCanvas.levelIndex == 0 && !itemSeen[0]) {
                        itemSeen[0] = true;
                    }
                    break;
                case 1:
                    if (bombCount < 3) {
                        bombCount++;
                    }
                    if (GameCanvas.levelIndex == 0 && !itemSeen[1]) {
                        itemSeen[1] = true;
                    }
                    break;
                case 2:
                    player.health += 3;
                    if (player.health > GameCanvas.maxHealth) {
                        player.health = GameCanvas.maxHealth;
                    }
                    for (int i = damageThresholds.length - 1; i >= 0; i--) {
                        if (player.health <= damageThresholds[i]) {
                            player.setState(i + 1);
                            break;
                        }
                    }
                    if (GameCanvas.levelIndex == 0 && !itemSeen[2]) {
                        itemSeen[2] = true;
                    }
                    break;
                case 3:
                    if (speedLevel < speedTable.length - 1) {
                        speedLevel++;
                    }
                    if (GameCanvas.levelIndex == 0 && !itemSeen[3]) {
                        itemSeen[3] = true;
                    }
                    break;
                default:
                    break;
            }
            GameCanvas.releaseActor(pickup.slot);
        }
        if (pickup.posX >= 61440 || pickup.posY <= GameCanvas.cameraY << 8 || pickup.posY >= 320 + GameCanvas.cameraY << 8) {
            GameCanvas.releaseActor(pickup.slot);
        }
    }

    /**
     * Sets the actor's per-frame movement for an angle in degrees (0 = right, 90 = up).
     */
    public static final void setVelocityFromAngle(Actor actor, int angle, int speed) {
        if (angle == 0) {
            actor.moveX = speed << 8;
            actor.moveY = 0;
            return;
        }
        if (angle == 90) {
            actor.moveX = 0;
            actor.moveY = -speed << 8;
            return;
        }
        if (angle == 180) {
            actor.moveX = -speed << 8;
            actor.moveY = 0;
            return;
        }
        if (angle == 270) {
            actor.moveX = 0;
            actor.moveY = speed << 8;
            return;
        }
        if (angle > 0 && angle < 90) {
            actor.moveY = -(GameCanvas.sinTable[angle] * speed);
            actor.moveX = GameCanvas.sinTable[90 - angle] * speed;
            return;
        }
        if (angle > 90 && angle < 180) {
            int reflected = 180 - angle;
            actor.moveY = -(GameCanvas.sinTable[reflected] * speed);
            actor.moveX = -(GameCanvas.sinTable[90 - reflected] * speed);
            return;
        }
        if (angle > 180 && angle < 270) {
            angle -= 180;
            actor.moveY = GameCanvas.sinTable[angle] * speed;
            actor.moveX = -(GameCanvas.sinTable[90 - angle] * speed);
            return;
        }
        if (angle > 270 && angle < 360) {
            int reflected = 360 - angle;
            actor.moveY = GameCanvas.sinTable[reflected] * speed;
            actor.moveX = GameCanvas.sinTable[90 - reflected] * speed;
        }
    }

    //--- Player Shots (Type 25) ---

    /**
     * Locks the homing shot onto the nearest living enemy on screen.
     *
     * @return true if a target was found
     */
    public static final boolean findTarget(Actor shot) {
        int bestSlot = -1;
        int bestDist = 0;
        short next;
        for (int n = GameCanvas.activeHead; n >= 0; n = next) {
            next = GameCanvas.nextActor[n];
            Actor other = GameCanvas.actors[n];
            if (isEnemy(other) && isOnScreen(other) && isAlive(other) && hasHitbox(other)) {
                int dx = other.posX - shot.posX >> 8;
                int dy = other.posY - shot.posY >> 8;
                int dist = isqrt(dx * dx + dy * dy);
                if (bestDist == 0 || dist < bestDist) {
                    bestDist = dist;
                    bestSlot = n;
                }
            }
        }
        if (bestSlot != -1) {
            shot.targetSlot = bestSlot;
            int steps;
            if ((steps = bestDist / homingConfig[shot.weaponLevel][0]) == 0) {
                steps = 1;
            }
            shot.moveX = (GameCanvas.actors[bestSlot].posX - shot.posX >> 8 << 8) / steps;
            shot.moveY = (GameCanvas.actors[bestSlot].posY - shot.posY >> 8 << 8) / steps;
            shot.hasTarget = true;
            return true;
        }
        shot.moveX = homingConfig[shot.weaponLevel][0] << 8;
        shot.moveY = 0;
        shot.hasTarget = false;
        return false;
    }

    public final void initShot() {
        moveX = 0;
        moveY = 0;
        hasTarget = false;
        targetSlot = -1;
    }

    public final void updateSeek() {
        if (slot == -1) {
            return;
        }
        switch (phase) {
            case 0:
                posX += moveX;
                posY += moveY;
                break;
            case 1:
                posX += moveX;
                posY += moveY;
                if (hasTarget) {
                    // Steer towards the target and turn the sprite to match the heading
                    int dx = posX - GameCanvas.actors[targetSlot].posX >> 8;
                    int dy = posY - GameCanvas.actors[targetSlot].posY >> 8;
                    int dist = isqrt(dx * dx + dy * dy);
                    int steps;
                    if ((steps = (dist << 8) / (homingConfig[weaponLevel][0] << 8)) == 0) {
                        steps = 1;
                    }
                    moveX = (dx << 8) / steps;
                    moveY = (dy << 8) / steps;
                    int angle = 0;
                    int sine = Math.abs((dy << 8) / dist);
                    for (int i = 0; i < 90; i++) {
                        if (sine <= GameCanvas.sinTable[i]) {
                            angle = i;
                            break;
                        }
                        if (i == 89) {
                            angle = i;
                            break;
                        }
                        if (sine < GameCanvas.sinTable[i + 1]) {
                            angle = i;
                            break;
                        }
                    }
                    if (dx >= 0) {
                        if (dy >= 0) {
                            angle = 180 - angle;
                            if (moveX > 0) {
                                moveX = -moveX;
                            }
                            if (moveY > 0) {
                                moveY = -moveY;
                            }
                        } else {
                            angle += 180;
                            if (moveX > 0) {
                                moveX = -moveX;
                            }
                            moveY = Math.abs(moveY);
                        }
                    } else if (dy >= 0) {
                        moveX = Math.abs(moveX);
                        if (moveY > 0) {
                            moveY = -moveY;
                        }
                    } else {
                        angle = 360 - angle;
                        moveX = Math.abs(moveX);
                        if (moveY < 0) {
                            moveY = -moveY;
                        }
                    }
                    setState(angle / 15 + 0 + weaponLevel * 24);
                }
                break;
            default:
                break;
        }
        getRect(1, rect);
        short next;
        for (int n = GameCanvas.activeHead; n >= 0; n = next) {
            next = GameCanvas.nextActor[n];
            Actor other = GameCanvas.actors[n];
            if (isEnemy(other)) {
                if (other.intersects(rect)) {
                    if (isBoss(other)) {
                        if (bossReady) {
                            other.health -= damage;
                        }
                    } else {
                        other.health -= damage;
                        if (other.health <= 0 && !bossActive) {
                            killCount++;
                        }
                    }
                    if (other.health <= 0) {
                        destroyEnemy(other);
                    } else if (phase == 1) {
                        spawn(20, 2, posX, posY, false);
                    } else {
                        spawn(20, 3, posX, posY, false);
                    }
                    GameCanvas.releaseActor(slot);
                    return;
                }
            } else if (other.type == 22) {
                if ((other.phase == 0 || other.phase == 2 || other.phase == 3 && other.state == animConfig[other.configIndex][7] || other.phase == 6) && phase == 0 && other.intersects(rect)) {
                    other.health -= damage;
                    if (other.health <= 0) {
                        if (other.phase == 6) {
                            spawn(20, 0, posX, posY, false);
                        } else {
                            spawn(20, 2, posX, posY, false);
                        }
                        GameCanvas.releaseActor(other.slot);
                        score += animConfig[other.configIndex][11];
                    } else {
                        spawn(20, 3, posX, posY, false);
                    }
                    GameCanvas.releaseActor(slot);
                    return;
                }
            } else if (other.type == 19 && (other.state == 8 || other.state == 7 || other.state == 6) && other.intersects(rect)) {
                other.changeState(9, true);
            }
        }
        if (posX >= 61440 || posY <= GameCanvas.cameraY << 8 || posY >= 320 + GameCanvas.cameraY << 8 || posX <= 0) {
            GameCanvas.releaseActor(slot);
        }
    }

    //--- Loading and Helpers ---

    /**
     * Reads the actor's spawn record from the level data.
     */
    public final void load(byte[] data, int offset) {
        offset += 2;
        type = data[offset++];
        state = data[offset++];
        int bits = GameCanvas.readUnsigned(data, offset, 4, true);
        offset += 4;
        flipX = (bits & 1) != 0;
        flipY = (bits & 2) != 0;
        layer = data[offset++];
        int count = data[offset++] >> 1;
        args = new short[count];
        posX = GameCanvas.readUnsigned(data, offset, 2, true) << 8;
        offset += 2;
        posY = GameCanvas.readUnsigned(data, offset, 2, true) << 8;
        offset += 2;
        offset += 8;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                args[i] = (short) GameCanvas.readUnsigned(data, offset, 2, true);
                offset += 2;
            }
        }
        frameSet = GameCanvas.spriteSets[type];
        changeState(state, true);
    }

    private boolean intersects(short[] box) {
        if (box[0] == box[2] && box[1] == box[3]) {
            return false;
        }
        getRect(0, ownRect);
        if (ownRect[0] < box[2] && ownRect[1] < box[3] && ownRect[2] > box[0] && ownRect[3] > box[1]) {
            return true;
        }
        return false;
    }

    private boolean intersectsInner(short[] box) {
        if (box[0] == box[2] && box[1] == box[3]) {
            return false;
        }
        getRect(1, ownRect);
        if (ownRect[0] < box[2] && ownRect[1] < box[3] && ownRect[2] > box[0] && ownRect[3] > box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Approximate integer square root by bisection.
     */
    public static final int isqrt(int value) {
        int low = 1;
        int high = value / 2;
        while (low + 1 < high) {
            int mid;
            if ((mid = (low + high) / 2) * mid < value) {
                low = mid;
                continue;
            }
            high = mid;
        }
        return low + 1;
    }

    /**
     * Parses consecutive text lines of comma separated numbers into a table.
     */
    public static final short[][] parseTable(int start, int count) {
        short[][] table = new short[count][];
        int from = 0;
        for (int row = 0; row < count; row++) {
            String line = GameCanvas.strings[start + row].trim();
            int fields = 0;
            int comma;
            for (; (comma = line.indexOf(",", from)) != -1; from = comma + 1) {
                fields++;
            }
            fields++;
            table[row] = new short[fields];
            int pos = 0;
            int column = 0;
            int end;
            for (; (end = line.indexOf(",", pos)) != -1; pos = end + 1) {
                String value = line.substring(pos, end);
                table[row][column] = (short) Integer.parseInt(value);
                column++;
            }
            String value = line.substring(pos, line.length());
            table[row][column] = (short) Integer.parseInt(value);
            from = 0;
        }
        return table;
    }
}
