/*
 * Runs the hero's weapons. fireShot resolves an instant shot along the hero's facing and draws its
 * trail. spawnShot fills a slot with an enemy shot, rocket, grenade or mine. updateShots moves
 * those slots each tick and applies their damage, and drawShots and drawExplosions paint them.
 * Slot state lives in capacity-sized static arrays indexed by slot, where fixedX at -1979 marks an
 * empty slot and explosionFrame runs a short animation of its own. useShot, updateReload and
 * finishReload keep a clip count and reload timer keyed by lastWeapon, which every fire or spawn
 * path overwrites. The tables below hold the starting stats and the per-weapon upgrade counts,
 * prices and values, and resetUpgrades restores them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only the hitscan state is per instance: pellet count, jitter, range, damage, shot end points and
 * muzzle height. Slots, reload state, stats and upgrade tables are static, so every instance
 * shares them.
 */
public final class WeaponSystem {
    // grenade flight parameters, 12-bit fixed point
    private static int gravity;
    private static int velocity;
    private static int acceleration;
    /**
     * Shared by every grenade slot. spawnShot resets it to 10 << 12 = 40960, which moves a grenade
     * 10 pixels per tick, and the per-tick update adds 0 to it, so it stays constant in flight.
     */
    private static int horizontalVelocity;
    /**
     * Starts each throw at -5 << 12 = -20480 and gains acceleration (8400) on each grenade update:
     * -12080 after one update, -3680 after two and 4720 after three, so the grenade first rises
     * and then falls.
     */
    private static int verticalVelocity;
    private static int timeStep;
    /**
     * Selects the fireShot case. Values 0, 1, 2, 3 and 5 load hitscan stats there, and any other
     * value skips that setup.
     */
    public static byte weaponType;
    /**
     * fireShot sets it to 4 for weapon 2 and to 1 for the other hitscan weapons.
     */
    byte pelletCount = 1;
    /**
     * Half-width passed to RandomUtil.nextSigned for the sideways offset of the shot end point. It
     * is 5 for weapons 0 and 3, 4 for weapon 1, wideSpread (10) for weapon 2 and pierceSpread / 2
     * = 2 for weapon 5.
     */
    private int jitterSpan = 0;
    private int jitterX;
    private int jitterY;
    /**
     * Distance in pixels from the hero to the shot end point along the facing, copied from the
     * weapon's range scalar in fireShot.
     */
    int range;
    private int damage;
    /**
     * fireShot uses only index 0, which holds the current shot end point in world coordinates. A
     * hit pulls it back to the edge of the struck figure, so the trail stops there.
     */
    int[] shotX = new int[4];
    int[] shotY = new int[4];
    /**
     * Muzzle start point in screen coordinates, stored at a different index per facing: facing 1
     * uses 0, facing 0 uses 1, facing 3 uses 2 and facing 2 uses 3. Adding the camera offset turns
     * it back into world coordinates for the hit tests.
     */
    private int[] originX = new int[4];
    private int[] originY = new int[4];
    /**
     * Starts at 1000. fireShot sets it to the hitscan weapon's delay scalar, and spawnShot sets it
     * to the rocket, grenade or mine delay.
     */
    static int fireDelay = 1000;
    /**
     * Raised by grenade and rocket explosions and by a mine trigger in updateShots. This class
     * never lowers it.
     */
    public static boolean shakePending = false;
    /**
     * When set, grenades spawn with blastRadius grenadeRadius + 20, and applyBlast gives type 1
     * figures a tenth rather than a fifth of grenadeDamage. drawExplosions also adds four offset
     * copies while lastWeapon is 6.
     */
    public static boolean grenadeCluster = false;
    /**
     * When set, mines spawn with blastRadius mineRadius + 20 and type 1 figures take mineDamage /
     * 10 instead of / 5. drawExplosions also adds the extra copies while lastWeapon is 7.
     */
    public static boolean mineCluster = false;
    /**
     * Index of the slot spawnShot filled last. It is incremented before use and wraps to 0 when it
     * reaches capacity - 1.
     */
    private static int cycleIndex = 0;
    /**
     * Length of every per-slot array. The wrap in spawnShot also rebuilds slotType and slotSprite
     * at this length.
     */
    private static int capacity = 80;
    /**
     * Per-tick vertical steps added to a settling mine's pixelY.
     */
    private static int[] bounceOffsets = { 3, 2, 0, -1, 0 };
    /**
     * Per-tick lift for a grenade thrown left or right once it has travelled more than 70 pixels.
     * The hop stops at stepCount 6, so only the first six entries are used, and they lift it 2
     * pixels in total (2+1+1+0-1-1).
     */
    private static int[] hopOffsets = { 2, 1, 1, 0, -1, -1, -2 };
    /**
     * Per-tick vertical steps for a grenade thrown up or down. The 24 entries sum to 78, so an
     * upward throw rises 78 pixels, and a downward throw, which adds one more per step, drops 102.
     */
    private static int[] fallOffsets = { 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 8, 5, 4, 4, 3, 3, 2, 2, 0, 1, 2, 1, 0 };
    /**
     * Read from Assets when this class initialises, so they keep the explosion size Assets had at
     * that moment. drawExplosions shifts the extra cluster copies by one full explosion width or
     * height.
     */
    private static int[] clusterOffsetX = { -Assets.explosionWidth, Assets.explosionWidth };
    private static int[] clusterOffsetY = { -Assets.explosionHeight, Assets.explosionHeight };
    /**
     * Per-slot tick counter that times a grenade's fuse after landing and a mine's arming, and
     * drives the mine's blinking light.
     */
    private static int[] slotTicks = new int[capacity];
    /**
     * World point where a slot's explosion is drawn. Mines fix it at placement, and other slots
     * take their current pixel position in startExplosion.
     */
    private static int[] explodeX = new int[capacity];
    private static int[] explodeY = new int[capacity];
    public static int[] explosionFrame = new int[capacity];
    /**
     * Index into hopOffsets, fallOffsets or bounceOffsets for the slot's next step. It is a byte,
     * and the tables are at most 24 entries long.
     */
    private static byte[] stepCount = new byte[capacity];
    /**
     * Throw point of a grenade in whole pixels, taken before the muzzle offset. deltaX is measured
     * from here to end the sideways flight.
     */
    private static int[] startX = new int[capacity];
    private static int[] startY = new int[capacity];
    private static int[] deltaX = new int[capacity];
    private static int[] deltaY = new int[capacity];
    /**
     * Per-tick move of an enemy shot in quarter-pixel units, recomputed every tick toward targetX
     * and targetY.
     */
    private static int[] stepDx = new int[capacity];
    private static int[] stepDy = new int[capacity];
    /**
     * Remaining offset to the target in quarter pixels, measured before the tick's move.
     */
    private static int[] diffX = new int[capacity];
    private static int[] diffY = new int[capacity];
    /**
     * Move per tick in quarter-pixel units for rockets. Enemy shots also store enemyShotSpeed
     * here.
     */
    private static int[] slotSpeed = new int[capacity];
    /**
     * Ticks left before a slot is emptied. spawnShot sets 70, or 50 for a mine. Types 2, 4 and 5
     * decrement it every tick, and the mine case never does.
     */
    private static int[] slotLife = new int[capacity];
    /**
     * Slot kind read by updateShots and drawShots: 2 enemy shot, 4 rocket, 5 grenade, 6 mine. Any
     * other value is skipped by updateShots.
     */
    private static int[] slotType = new int[capacity];
    /**
     * spawnShot stores sprites from Assets.sprites, so slots of the same kind share one Sprite
     * object, which drawShots repositions before each paint.
     */
    private static Sprite[] slotSprite = new Sprite[capacity];
    /**
     * Extra reach to the left of and above a target's box in the hit tests for enemy shots and
     * rockets.
     */
    private static byte[] hitRangeLeft = new byte[capacity];
    private static byte[] hitRangeUp = new byte[capacity];
    /**
     * Aim point in quarter pixels (aim << 2). Only enemy-shot movement reads it.
     */
    private static int[] targetX = new int[capacity];
    private static int[] targetY = new int[capacity];
    /**
     * Larger of |diffX| and |diffY|, the divisor that scales an enemy shot's step.
     */
    private static int[] distance = new int[capacity];
    // -1979 marks an empty slot
    public static int[] fixedX = new int[capacity];
    private static int[] fixedY = new int[capacity];
    /**
     * Direction from spawnShot, using fireShot's facing codes: 0 toward larger y, 1 toward smaller
     * y, 2 toward larger x, 3 toward smaller x.
     */
    private static int[] slotDirection = new int[capacity];
    /**
     * Whole-pixel world position used for drawing and for the blast and trigger tests.
     */
    private static int[] pixelX = new int[capacity];
    private static int[] pixelY = new int[capacity];
    /**
     * Animation counter for enemy shots that have a sprite. drawShots shows frame frameTimer >> 2.
     */
    private static int[] frameTimer = new int[capacity];
    private static int[] frameIndex = new int[capacity];
    /**
     * Pixels a hit figure is shoved along the shot's direction. fireShot sets it per weapon before
     * any hit test reads it.
     */
    private static int knockback;
    /**
     * shotsFired and reloadElapsed are indexed by lastWeapon, but only weapons 0-6 fit; lastWeapon 7,
     * set by mines, is outside these arrays.
     */
    private static int[] shotsFired = new int[7];
    /**
     * Sum of GameCanvas.frameTime values added while reloading, per weapon, cleared by
     * finishReload.
     */
    public static int[] reloadElapsed = new int[7];
    /**
     * The weapon the reload logic acts on. fireShot sets 0, 1, 2, 3 or 5, and spawnShot sets 4, 6
     * or 7 for rockets, grenades and mines.
     */
    public static int lastWeapon;
    /**
     * useShot and finishReload set reloading and clipReady to opposite values, and updateReload
     * holds clipReady false while time accumulates.
     */
    public static boolean reloading;
    static boolean overheated;
    static boolean locked;
    public static boolean clipReady = true;
    /**
     * Reset at the start of every fireShot and set when that shot damages any figure. walkerHit
     * additionally records that a type 2 figure was among them.
     */
    public static boolean entityHit;
    public static boolean walkerHit;
    /**
     * Half-width of the square splash for grenades and mines. The most recent grenade or mine
     * spawn sets it, and applyBlast and the mine case read it. Rockets use rocketRadius instead.
     */
    private static int blastRadius;
    /**
     * Set per rocket per tick when the rocket's box touches a figure. A set value then triggers
     * the splash pass.
     */
    private static boolean blastHit = false;
    /**
     * Scratch pair rebuilt by every fireShot. Entry k of hitDistances and hitIndices describes
     * figure k + 1, giving its distance from the hero and its index.
     */
    private static int[] hitDistances;
    private static int[] hitIndices;
    /**
     * Jitter span for weapon 2. pierceSpread is halved to 2 for weapon 5.
     */
    private static int wideSpread = 10;
    private static int pierceSpread = 4;
    /**
     * Clip sizes in shots. limitStats copies these values when it is built, so changing a scalar
     * alone leaves limitStats as it was.
     */
    public static int beamLimit = 15;
    public static int heavyBeamLimit = 20;
    public static int spreadLimit = 8;
    public static int tripleLimit = 100;
    private static int rocketLimit = 1;
    public static int pierceLimit = 12;
    private static int grenadeLimit = 1;
    private static int mineLimit = 1;
    /**
     * Per-weapon clip sizes for useShot. A -1 entry means that weapon reloads as soon as it is
     * used.
     */
    public static int[] limitStats = { beamLimit, heavyBeamLimit, spreadLimit, tripleLimit, -1, pierceLimit, -1, -1 };
    /**
     * Damage scalars read directly by fireShot, updateShots and applyBlast. damageStats holds
     * copies taken when it was built.
     */
    public static int beamDamage = 25;
    public static int heavyBeamDamage = 50;
    public static int spreadDamage = 25;
    public static int tripleDamage = 15;
    public static int pierceDamage = 50;
    public static int rocketDamage = 80;
    public static int grenadeDamage = 70;
    public static int mineDamage = 90;
    /**
     * Indexed by weapon 0-7, in the order the scalars are listed, with rocket at 4 and pierce at
     * 5.
     */
    private static int[] damageStats = { beamDamage, heavyBeamDamage, spreadDamage, tripleDamage, rocketDamage, pierceDamage, grenadeDamage, mineDamage };
    /**
     * Weapons 6 and 7 start at 0, and their single purchasable flag level grants 1.
     */
    private static int[] flagStats = { -1, -1, -1, -1, -1, -1, 0, 0 };
    /**
     * Delay scalars. fireShot and spawnShot copy them into fireDelay, and updateReload reads
     * rocketDelay as the rocket's reload threshold.
     */
    public static int beamDelay = 1000;
    public static int heavyBeamDelay = 1000;
    public static int spreadDelay = 1000;
    public static int tripleDelay = 100;
    public static int rocketDelay = 4000;
    public static int pierceDelay = 2000;
    public static int grenadeDelay = 3000;
    public static int mineDelay = 2000;
    /**
     * A copy of the delay scalars by weapon index, taken when the table is built.
     */
    private static int[] delayStats = { beamDelay, heavyBeamDelay, spreadDelay, tripleDelay, rocketDelay, pierceDelay, grenadeDelay, mineDelay };
    /**
     * Ranges are pixels from the hero to the shot end point. The three radius scalars are
     * half-widths of a square splash area.
     */
    public static int beamRange = 56;
    public static int heavyBeamRange = 63;
    public static int spreadRange = 56;
    public static int tripleRange = 70;
    public static int pierceRange = 77;
    public static int rocketRadius = 24;
    public static int grenadeRadius = 24;
    public static int mineRadius = 24;
    /**
     * rangeStats applies to the hitscan weapons and radiusStats to weapons 4, 6 and 7. Each has -1
     * in the other columns.
     */
    private static int[] rangeStats = { beamRange, heavyBeamRange, spreadRange, tripleRange, -1, pierceRange, -1, -1 };
    private static int[] radiusStats = { -1, -1, -1, -1, rocketRadius, -1, grenadeRadius, mineRadius };
    /**
     * Knockback in pixels applied along the shot direction by fireShot. grenadeKnockback is stored
     * by grenade spawns.
     */
    private static int beamKnockback = 4;
    private static int heavyBeamKnockback = 8;
    private static int spreadKnockback = 10;
    private static int tripleKnockback = 3;
    private static int pierceKnockback = 10;
    private static int grenadeKnockback = 14;
    /**
     * Stored into slotSpeed for enemy shots.
     */
    private static int enemyShotSpeed = 3;
    /**
     * Rocket speed in pixels per tick, scaled to quarter pixels by spawnShot.
     */
    private static int rocketSpeed = 10;

    /**
     * Purchase price by weapon index 0-7. Weapon 0 costs 0.
     */
    public static final int[] weaponPrices = { 0, 350, 1500, 4500, 3000, 2500, 2000, 2000 };

    /**
     * Levels per stat in the order damage, delay, range, limit, radius, flag. The beam offers 4,
     * 3, 3 and 4 levels of the first four stats and none of radius or flag.
     */
    private static int[] beamLevelCounts = { 4, 3, 3, 4, 0, 0 };
    private static int[] beamDamagePrices = { 150, 250, 350, 350 };
    private static int[] beamDelayPrices = { 120, 220, 320 };
    private static int[] beamRangePrices = { 90, 150, 250 };
    private static int[] beamLimitPrices = { 80, 120, 150, 200 };
    private static int[] beamRadiusPrices = { -1 };
    private static int[] beamFlagPrices = { -1 };
    /**
     * Indexed [stat][level]. The radius and flag lists hold a single -1 because those stats have 0
     * levels here.
     */
    private static int[][] beamPrices = { beamDamagePrices, beamDelayPrices, beamRangePrices, beamLimitPrices,
            beamRadiusPrices, beamFlagPrices };
    /**
     * Value granted per level, aligned with the price lists. For example, levelPrices[0][0][2] is
     * 350 and levelValues[0][0][2] is 70 damage, against a starting beamDamage of 25.
     */
    private static int[] beamDamageValues = { 40, 60, 70, 90 };
    private static int[] beamDelayValues = { 800, 600, 500 };
    private static int[] beamRangeValues = { 63, 70, 91 };
    private static int[] beamLimitValues = { 20, 25, 30, 35 };
    private static int[] beamRadiusValues = { -1 };
    private static int[] beamFlagValues = { -1 };
    private static int[][] beamValues = { beamDamageValues, beamDelayValues, beamRangeValues, beamLimitValues,
            beamRadiusValues, beamFlagValues };
    /**
     * The heavy beam has four delay levels, 900 down to 500, against a starting delay of 1000.
     */
    private static int[] heavyBeamLevelCounts = { 3, 4, 3, 4, 0, 0 };
    private static int[] heavyBeamDamagePrices = { 200, 300, 400 };
    private static int[] heavyBeamDelayPrices = { 100, 200, 350, 500 };
    private static int[] heavyBeamRangePrices = { 100, 200, 200 };
    private static int[] heavyBeamLimitPrices = { 120, 160, 200, 200 };
    private static int[] heavyBeamRadiusPrices = { -1 };
    private static int[] heavyBeamFlagPrices = { -1 };
    private static int[][] heavyBeamPrices = { heavyBeamDamagePrices, heavyBeamDelayPrices, heavyBeamRangePrices,
            heavyBeamLimitPrices, heavyBeamRadiusPrices, heavyBeamFlagPrices };
    private static int[] heavyBeamDamageValues = { 70, 85, 100 };
    private static int[] heavyBeamDelayValues = { 900, 800, 700, 500 };
    private static int[] heavyBeamRangeValues = { 70, 77, 98 };
    private static int[] heavyBeamLimitValues = { 25, 30, 40, 45 };
    private static int[] heavyBeamRadiusValues = { -1 };
    private static int[] heavyBeamFlagValues = { -1 };
    private static int[][] heavyBeamValues = { heavyBeamDamageValues, heavyBeamDelayValues, heavyBeamRangeValues,
            heavyBeamLimitValues, heavyBeamRadiusValues, heavyBeamFlagValues };
    /**
     * The spread weapon has five damage levels, the last two priced 2500 and 3000.
     */
    private static int[] spreadLevelCounts = { 5, 2, 2, 4, 0, 0 };
    private static int[] spreadDamagePrices = { 400, 400, 600, 2500, 3000 };
    private static int[] spreadDelayPrices = { 300, 300 };
    private static int[] spreadRangePrices = { 200, 220 };
    private static int[] spreadLimitPrices = { 200, 200, 300, 300 };
    private static int[] spreadRadiusPrices = { -1 };
    private static int[] spreadFlagPrices = { -1 };
    private static int[][] spreadPrices = { spreadDamagePrices, spreadDelayPrices, spreadRangePrices,
            spreadLimitPrices, spreadRadiusPrices, spreadFlagPrices };
    private static int[] spreadDamageValues = { 30, 35, 45, 50, 60 };
    private static int[] spreadDelayValues = { 800, 600 };
    private static int[] spreadRangeValues = { 66, 77 };
    private static int[] spreadLimitValues = { 10, 12, 16, 20 };
    private static int[] spreadRadiusValues = { -1 };
    private static int[] spreadFlagValues = { -1 };
    private static int[][] spreadValues = { spreadDamageValues, spreadDelayValues, spreadRangeValues,
            spreadLimitValues, spreadRadiusValues, spreadFlagValues };
    /**
     * The triple weapon's clip levels run from 130 up to 300 shots, above its starting limit of
     * 100.
     */
    private static int[] tripleLevelCounts = { 5, 4, 3, 5, 0, 0 };
    private static int[] tripleDamagePrices = { 600, 700, 800, 1000, 1600 };
    private static int[] tripleDelayPrices = { 500, 800, 800, 1000 };
    private static int[] tripleRangePrices = { 400, 400, 500 };
    private static int[] tripleLimitPrices = { 200, 200, 300, 400, 500 };
    private static int[] tripleRadiusPrices = { -1 };
    private static int[] tripleFlagPrices = { -1 };
    private static int[][] triplePrices = { tripleDamagePrices, tripleDelayPrices, tripleRangePrices,
            tripleLimitPrices, tripleRadiusPrices, tripleFlagPrices };
    private static int[] tripleDamageValues = { 22, 30, 35, 40, 45 };
    private static int[] tripleDelayValues = { 120, 110, 100, 80 };
    private static int[] tripleRangeValues = { 84, 98, 112 };
    private static int[] tripleLimitValues = { 130, 160, 180, 210, 300 };
    private static int[] tripleRadiusValues = { -1 };
    private static int[] tripleFlagValues = { -1 };
    private static int[][] tripleValues = { tripleDamageValues, tripleDelayValues, tripleRangeValues,
            tripleLimitValues, tripleRadiusValues, tripleFlagValues };
    /**
     * Rockets upgrade only damage, delay and radius. Range and limit have 0 levels, since rockets
     * are not hitscan and have no clip size.
     */
    private static int[] rocketLevelCounts = { 4, 2, 0, 0, 3, 0 };
    private static int[] rocketDamagePrices = { 900, 1000, 1200, 1600 };
    private static int[] rocketDelayPrices = { 300, 400 };
    private static int[] rocketRangePrices = { -1 };
    private static int[] rocketLimitPrices = { -1 };
    private static int[] rocketRadiusPrices = { 400, 500, 600 };
    private static int[] rocketFlagPrices = { -1 };
    private static int[][] rocketPrices = { rocketDamagePrices, rocketDelayPrices, rocketRangePrices,
            rocketLimitPrices, rocketRadiusPrices, rocketFlagPrices };
    private static int[] rocketDamageValues = { 90, 100, 150, 180 };
    private static int[] rocketDelayValues = { 3500, 3000 };
    private static int[] rocketRangeValues = { -1 };
    private static int[] rocketLimitValues = { -1 };
    private static int[] rocketRadiusValues = { 31, 38, 45 };
    private static int[] rocketFlagValues = { -1 };
    private static int[][] rocketValues = { rocketDamageValues, rocketDelayValues, rocketRangeValues,
            rocketLimitValues, rocketRadiusValues, rocketFlagValues };
    /**
     * The pierce weapon's two range levels, 105 and 140, are the longest of any weapon.
     */
    private static int[] pierceLevelCounts = { 3, 3, 2, 4, 0, 0 };
    private static int[] pierceDamagePrices = { 300, 500, 700 };
    private static int[] pierceDelayPrices = { 300, 400, 550 };
    private static int[] pierceRangePrices = { 200, 300 };
    private static int[] pierceLimitPrices = { 100, 200, 200, 350 };
    private static int[] pierceRadiusPrices = { -1 };
    private static int[] pierceFlagPrices = { -1 };
    private static int[][] piercePrices = { pierceDamagePrices, pierceDelayPrices, pierceRangePrices,
            pierceLimitPrices, pierceRadiusPrices, pierceFlagPrices };
    private static int[] pierceDamageValues = { 70, 90, 110 };
    private static int[] pierceDelayValues = { 1800, 1400, 1000 };
    private static int[] pierceRangeValues = { 105, 140 };
    private static int[] pierceLimitValues = { 16, 18, 22, 28 };
    private static int[] pierceRadiusValues = { -1 };
    private static int[] pierceFlagValues = { -1 };
    private static int[][] pierceValues = { pierceDamageValues, pierceDelayValues, pierceRangeValues,
            pierceLimitValues, pierceRadiusValues, pierceFlagValues };
    /**
     * Grenades and mines are the only weapons with a purchasable flag level, priced at 1000.
     */
    private static int[] grenadeLevelCounts = { 3, 1, 0, 0, 2, 1 };
    private static int[] grenadeDamagePrices = { 500, 700, 900 };
    private static int[] grenadeDelayPrices = { 700 };
    private static int[] grenadeRangePrices = { -1 };
    private static int[] grenadeLimitPrices = { -1 };
    private static int[] grenadeRadiusPrices = { 300, 600 };
    private static int[] grenadeFlagPrices = { 1000 };
    private static int[][] grenadePrices = { grenadeDamagePrices, grenadeDelayPrices, grenadeRangePrices,
            grenadeLimitPrices, grenadeRadiusPrices, grenadeFlagPrices };
    private static int[] grenadeDamageValues = { 100, 150, 250 };
    private static int[] grenadeDelayValues = { 2000 };
    private static int[] grenadeRangeValues = { -1 };
    private static int[] grenadeLimitValues = { -1 };
    private static int[] grenadeRadiusValues = { 28, 35 };
    private static int[] grenadeFlagValues = { 1 };
    private static int[][] grenadeValues = { grenadeDamageValues, grenadeDelayValues, grenadeRangeValues,
            grenadeLimitValues, grenadeRadiusValues, grenadeFlagValues };
    /**
     * Mines have four radius levels, 31 to 49, against a starting mineRadius of 24.
     */
    private static int[] mineLevelCounts = { 3, 1, 0, 0, 4, 1 };
    private static int[] mineDamagePrices = { 200, 300, 600 };
    private static int[] mineDelayPrices = { 700 };
    private static int[] mineRangePrices = { -1 };
    private static int[] mineLimitPrices = { -1 };
    private static int[] mineRadiusPrices = { 500, 600, 700, 900 };
    private static int[] mineFlagPrices = { 1000 };
    private static int[][] minePrices = { mineDamagePrices, mineDelayPrices, mineRangePrices, mineLimitPrices,
            mineRadiusPrices, mineFlagPrices };
    private static int[] mineDamageValues = { 95, 100, 150 };
    private static int[] mineDelayValues = { 1500 };
    private static int[] mineRangeValues = { -1 };
    private static int[] mineLimitValues = { -1 };
    private static int[] mineRadiusValues = { 31, 38, 42, 49 };
    private static int[] mineFlagValues = { 1 };
    private static int[][] mineValues = { mineDamageValues, mineDelayValues, mineRangeValues, mineLimitValues,
            mineRadiusValues, mineFlagValues };
    /**
     * Rows are weapons 0-7 and columns are damage, delay, range, limit, radius and flag. Each entry
     * is the number of purchasable levels, and 0 means that stat cannot be upgraded.
     */
    public static final int[][] levelCounts = { beamLevelCounts, heavyBeamLevelCounts, spreadLevelCounts,
            tripleLevelCounts, rocketLevelCounts, pierceLevelCounts, grenadeLevelCounts, mineLevelCounts };
    /**
     * This holds the level bought for each [weapon][stat], using the same layout as
     * levelCounts.
     */
    public static final int[][] levelsBought = new int[levelCounts.length][beamLevelCounts.length];
    /**
     * The rows follow the same stat order as the columns of levelCounts and hold each weapon's
     * current value. A value of -1 means the stat does not apply.
     */
    public static int[][] currentStats = { damageStats, delayStats, rangeStats, limitStats, radiusStats, flagStats };
    /**
     * levelPrices holds the price of each level and levelValues the value that level grants, indexed
     * [weapon][stat][level]. Each level list is as long as the count in levelCounts. The
     * single-entry -1 lists pair with counts of 0.
     */
    public static final int[][][] levelPrices = { beamPrices, heavyBeamPrices, spreadPrices, triplePrices,
            rocketPrices, piercePrices, grenadePrices, minePrices };
    public static final int[][][] levelValues = { beamValues, heavyBeamValues, spreadValues, tripleValues,
            rocketValues, pierceValues, grenadeValues, mineValues };
    /**
     * Offset from the hero's position to the muzzle, chosen per weapon and facing in fireShot. It
     * is static, so the last fireShot's value remains until the next.
     */
    private static int muzzleDx = 0;
    private static int muzzleDy = 0;
    /**
     * Vertical muzzle lift used only for facing 1, toward smaller y. Facing 0 uses a fixed 17
     * instead.
     */
    private int muzzleHeight = 20;

    /**
     * The stat tables capture the values of the scalars when they are built, so after resetting
     * the scalars every table is rebuilt. currentStats is rebuilt last so that it points at the
     * new tables. levelsBought is cleared in place because it is final.
     */
    public static void resetUpgrades() {
        beamLimit = 15;
        heavyBeamLimit = 20;
        spreadLimit = 8;
        tripleLimit = 100;
        rocketLimit = 1;
        pierceLimit = 12;
        grenadeLimit = 1;
        mineLimit = 1;
        // A new array is built rather than updated in place, so any holder of the old limitStats
        // array keeps the old values.
        limitStats = new int[] { beamLimit, heavyBeamLimit, spreadLimit, tripleLimit, -1, pierceLimit, -1, -1 };

        beamDamage = 25;
        heavyBeamDamage = 50;
        spreadDamage = 25;
        tripleDamage = 15;
        pierceDamage = 50;
        rocketDamage = 80;
        grenadeDamage = 70;
        mineDamage = 90;

        damageStats = new int[] { beamDamage, heavyBeamDamage, spreadDamage, tripleDamage, rocketDamage, pierceDamage, grenadeDamage, mineDamage };

        flagStats = new int[] { -1, -1, -1, -1, -1, -1, 0, 0 };

        beamDelay = 1000;
        heavyBeamDelay = 1000;
        spreadDelay = 1000;
        tripleDelay = 100;
        rocketDelay = 4000;
        pierceDelay = 2000;
        grenadeDelay = 3000;
        mineDelay = 2000;

        delayStats = new int[] { beamDelay, heavyBeamDelay, spreadDelay, tripleDelay, rocketDelay, pierceDelay, grenadeDelay, mineDelay };

        beamRange = 56;
        heavyBeamRange = 63;
        spreadRange = 56;
        tripleRange = 70;
        pierceRange = 77;
        rocketRadius = 24;
        grenadeRadius = 24;
        mineRadius = 24;

        rangeStats = new int[] { beamRange, heavyBeamRange, spreadRange, tripleRange, -1, pierceRange, -1, -1 };
        radiusStats = new int[] { -1, -1, -1, -1, rocketRadius, -1, grenadeRadius, mineRadius };
        currentStats = new int[][] { damageStats, delayStats, rangeStats, limitStats, radiusStats, flagStats };
        for (int i = 0; i < levelsBought.length; i++) {
            for (int j = 0; j < levelsBought[i].length; j++) {
                levelsBought[i][j] = 0;
            }
        }
    }

    /**
     * Resolves one hitscan shot and draws its trail in a single call. The first switch loads the
     * weapon's muzzle offset and stats into fields, and weapon types without a case keep whatever
     * the previous call left. The second switch, by hero facing, places the end point range pixels
     * ahead with random sideways jitter and finds the nearest eligible figure in that lane. It
     * then applies damage and knockback and clamps the end point to the hit. The call ends by
     * clearing GameCanvas.gunFired.
     */
    final void fireShot(Graphics g) {
        // The trail's first pixel uses this grey, because drawTrail plots it before choosing its
        // fading colours.
        g.setColor(0x999999);
        // Cleared first so that they report only this shot's hits.
        entityHit = false;
        walkerHit = false;
        switch (weaponType) {
            // Muzzle offsets per facing: 2 toward larger x, 3 toward smaller x, 0 toward larger y,
            // 1 toward smaller y. The two horizontal facings mirror the x offset.
            case 0: {
                if (LevelLoader.hero.facing == 2) {
                    muzzleDx = 5;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 3) {
                    muzzleDx = -5;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 0) {
                    muzzleDx = 4;
                    muzzleDy = 5;
                } else if (LevelLoader.hero.facing == 1) {
                    muzzleDx = 3;
                    muzzleDy = 0;
                }
                pelletCount = 1;
                jitterSpan = 5;
                damage = beamDamage;
                fireDelay = beamDelay;
                range = beamRange;
                knockback = beamKnockback;
                lastWeapon = 0;
            }
                break;
            case 1: {
                if (LevelLoader.hero.facing == 2) {
                    muzzleDx = 7;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 3) {
                    muzzleDx = -7;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 0) {
                    muzzleDx = 4;
                    muzzleDy = 5;
                } else if (LevelLoader.hero.facing == 1) {
                    muzzleDx = 3;
                    muzzleDy = 0;
                }
                pelletCount = 1;
                jitterSpan = 4;
                damage = heavyBeamDamage;
                fireDelay = heavyBeamDelay;
                range = heavyBeamRange;
                knockback = heavyBeamKnockback;
                lastWeapon = 1;
            }
                break;
            case 2: {
                if (LevelLoader.hero.facing == 2) {
                    muzzleDx = 13;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 3) {
                    muzzleDx = -13;
                    muzzleDy = 1;
                } else if (LevelLoader.hero.facing == 0) {
                    muzzleDx = 4;
                    muzzleDy = 11;
                } else if (LevelLoader.hero.facing == 1) {
                    muzzleDx = 3;
                    muzzleDy = 0;
                }
                // Weapon 2 widens the sideways jitter to wideSpread (10).
                pelletCount = 4;
                jitterSpan = wideSpread;
                damage = spreadDamage;
                fireDelay = spreadDelay;
                range = spreadRange;
                knockback = spreadKnockback;
                lastWeapon = 2;
            }
                break;
            case 3: {
                if (LevelLoader.hero.facing == 2) {
                    muzzleDx = 4;
                    muzzleDy = 7;
                } else if (LevelLoader.hero.facing == 3) {
                    muzzleDx = -5;
                    muzzleDy = 7;
                } else if (LevelLoader.hero.facing == 0) {
                    muzzleDx = 3;
                    muzzleDy = 16;
                } else if (LevelLoader.hero.facing == 1) {
                    muzzleDx = 2;
                    muzzleDy = 0;
                }
                pelletCount = 1;
                jitterSpan = 5;
                damage = tripleDamage;
                fireDelay = tripleDelay;
                range = tripleRange;
                knockback = tripleKnockback;
                lastWeapon = 3;
            }
                break;
            // Weapon 5 damages every qualifying special figure in the lane rather than only the
            // nearest one, in the weaponType == 5 branches below.
            case 5: {
                if (LevelLoader.hero.facing == 2) {
                    muzzleDx = 8;
                    muzzleDy = 0;
                } else if (LevelLoader.hero.facing == 3) {
                    muzzleDx = -8;
                    muzzleDy = 0;
                } else if (LevelLoader.hero.facing == 0) {
                    muzzleDx = 4;
                    muzzleDy = 16;
                } else if (LevelLoader.hero.facing == 1) {
                    muzzleDx = 3;
                    muzzleDy = 0;
                }
                pelletCount = 1;
                jitterSpan = pierceSpread / 2;
                damage = pierceDamage;
                fireDelay = pierceDelay;
                range = pierceRange;
                knockback = pierceKnockback;
                lastWeapon = 5;
            }
                break;
            // Other weapon types load no hitscan stats, so damage, range and knockback keep the
            // values of the previous call.
            default:
                break;
        }

        // Facing 0 sends the shot toward larger y, 1 toward smaller y, 2 toward larger x and 3
        // toward smaller x. Each case runs the same steps: end point, lane scan, nearest pick,
        // damage, trail.
        switch (LevelLoader.hero.facing) {
            case 0: {
                // nextSigned adds random sideways jitter within jitterSpan to the end of the shot.
                jitterX = RandomUtil.nextSigned(jitterSpan);
                // Example: a hero at (100, 200) with weapon 0 (muzzle 4, 5, range 56) and jitter
                // +3 gets an end point of (103, 261).
                shotX[0] = LevelLoader.hero.worldX + jitterX - 4 + muzzleDx;
                shotY[0] = LevelLoader.hero.worldY + range + muzzleDy;
                // Muzzle point in screen coordinates: 2 pixels left of and 17 above the muzzle
                // offset, minus the camera.
                originX[1] = muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX;
                originY[1] = muzzleDy + LevelLoader.hero.worldY - 17 - LevelLoader.cameraY;

                // There is one entry per figure index 1..figureCount-1, and GameCanvas.figureCount
                // must be at least 1. Entries are preset to the -1979 empty marker so that the
                // first non-empty index after sorting is the nearest candidate.
                hitDistances = new int[GameCanvas.figureCount - 1];
                hitIndices = new int[GameCanvas.figureCount - 1];
                ArrayUtil.clear(hitDistances);
                ArrayUtil.clear(hitIndices);

                // A figure qualifies if it is live, in play, not type 1 and has health. Its y
                // minus 20 must lie below the muzzle, and its x must be within 8 of the end
                // point's x.
                for (int i = 1; i < GameCanvas.figureCount; i++) {
                    if (LevelLoader.figures[i] != null && LevelLoader.figures[i].alive
                            && LevelLoader.figures[i].inPlay && LevelLoader.figures[i].type != 1
                            && LevelLoader.figures[i].health > 0
                            && LevelLoader.figures[i].worldY - 20 > originY[1] + LevelLoader.cameraY
                            && shotX[0] > LevelLoader.figures[i].worldX - 8
                            && shotX[0] < LevelLoader.figures[i].worldX + 8) {
                        // Vertical distance is the sort key for shots travelling along y.
                        hitDistances[i - 1] = Math.abs(LevelLoader.figures[i].relY);
                        hitIndices[i - 1] = i;
                    }
                }
                GameCanvas.sortPairs(hitDistances, hitIndices, 0, hitIndices.length - 1);

                // When no figure qualifies, nearestIndex stays 1. Figure 1 then still goes through
                // the box tests below and is damaged only if they pass.
                int nearestIndex = 1;
                for (int i = 0; i < hitIndices.length; i++) {
                    if (hitIndices[i] != -1979) {
                        nearestIndex = hitIndices[i];
                        break;
                    }
                }
                Figure enemyFigure = LevelLoader.figures[nearestIndex];
                // A hit needs the end point inside the figure's collision box and the muzzle above
                // the figure's top edge. The end point is then pulled back to that edge, so the
                // trail stops on the figure.
                if (weaponType != 5) {
                    if (enemyFigure.health > 0) {
                        if (shotY[0] > enemyFigure.worldY - enemyFigure.colHeight
                                && shotX[0] > enemyFigure.worldX - enemyFigure.colWidth
                                && shotX[0] < enemyFigure.worldX + enemyFigure.colWidth) {
                            if (originY[1] + LevelLoader.cameraY < enemyFigure.worldY + enemyFigure.halfHeight
                                    - enemyFigure.spriteHeight && enemyFigure.inPlay) {
                                shotY[0] = enemyFigure.worldY + enemyFigure.halfHeight - enemyFigure.spriteHeight;
                                enemyFigure.health -= damage;
                                entityHit = true;
                                if (enemyFigure.type == 2) {
                                    walkerHit = true;
                                }
                                // Type 4 figures take damage but are not moved by this class's
                                // knockback.
                                if (enemyFigure.type != 4) {
                                    enemyFigure.setWorldPos(enemyFigure.facing, enemyFigure.worldX,
                                            enemyFigure.worldY + knockback);
                                }
                            }
                        } else if (originX[1] + LevelLoader.cameraX > enemyFigure.worldX - 12
                                && originX[1] + LevelLoader.cameraX < enemyFigure.worldX + 12
                                && originY[1] + LevelLoader.cameraY > enemyFigure.worldY - 25
                                && originY[1] + LevelLoader.cameraY < enemyFigure.worldY + 4) {
                            shotY[0] = LevelLoader.hero.worldY + 1;
                            damageAndPushRight(enemyFigure);
                        }
                    }
                } else if (weaponType == 5) {
                    if (enemyFigure.health > 0) {
                        for (int i = 1; i < GameCanvas.figureCount; i++) {
                            Figure figure = LevelLoader.figures[i];
                            if (figure.alive && figure.inPlay && figure.health > 0 && figure.special
                                    && shotX[0] > figure.worldX - figure.halfWidth
                                    && shotX[0] < figure.worldX + figure.halfWidth
                                    && figure.worldY > LevelLoader.hero.worldY) {
                                figure.health -= damage;
                                entityHit = true;
                                if (figure.type == 2) {
                                    walkerHit = true;
                                }
                                if (figure.type != 4) {
                                    figure.setWorldPos(figure.facing, figure.worldX, figure.worldY + knockback);
                                }
                            }
                        }
                    }
                }

                // Weapon 3 draws three trails 2 pixels apart. Their ends shift by +2, +4 and +6
                // against starts at -2, 0 and +2, so all three slant the same way and stay
                // parallel.
                if (weaponType == 3) {
                    // three parallel trails
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 17 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 2,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 17 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 4,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 17 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 6,
                            shotY[0] - LevelLoader.cameraY, true);
                } else {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 17 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                }
            }
                break;
            case 1: {
                jitterX = RandomUtil.nextSigned(jitterSpan);
                shotX[0] = LevelLoader.hero.worldX + jitterX - 4 + muzzleDx;
                // Facing 1 subtracts range, so the end point lies above the hero. muzzleHeight
                // (20) replaces the fixed 17 used by facing 0.
                shotY[0] = LevelLoader.hero.worldY - range + muzzleDy;
                originX[0] = muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX;
                originY[0] = muzzleDy + LevelLoader.hero.worldY - muzzleHeight - LevelLoader.cameraY;

                hitDistances = new int[GameCanvas.figureCount - 1];
                hitIndices = new int[GameCanvas.figureCount - 1];
                ArrayUtil.clear(hitDistances);
                ArrayUtil.clear(hitIndices);

                for (int i = 1; i < GameCanvas.figureCount; i++) {
                    // The lane test uses the sprite extent: the end point's x must lie between
                    // worldX - spriteWidth + halfWidth and worldX + halfWidth, and the figure must
                    // be above the muzzle.
                    if (LevelLoader.figures[i] != null && LevelLoader.figures[i].type != 1
                            && LevelLoader.figures[i].health > 0 && LevelLoader.figures[i].alive
                            && LevelLoader.figures[i].inPlay
                            && LevelLoader.figures[i].worldY < originY[0] + LevelLoader.cameraY
                            && shotX[0] > LevelLoader.figures[i].worldX - LevelLoader.figures[i].spriteWidth
                                    + LevelLoader.figures[i].halfWidth
                            && shotX[0] < LevelLoader.figures[i].worldX + LevelLoader.figures[i].halfWidth) {
                        hitDistances[i - 1] = Math.abs(LevelLoader.figures[i].relY);
                        hitIndices[i - 1] = i;
                    }
                }
                GameCanvas.sortPairs(hitDistances, hitIndices, 0, hitIndices.length - 1);

                int nearestIndex = 1;
                for (int i = 0; i < hitIndices.length; i++) {
                    if (hitIndices[i] != -1979) {
                        nearestIndex = hitIndices[i];
                        break;
                    }
                }
                Figure enemyFigure = LevelLoader.figures[nearestIndex];
                if (weaponType != 5) {
                    if (enemyFigure.health > 0) {
                        // A hit needs the end point above worldY and within half the sprite width
                        // of worldX. The end point is then clamped to worldY.
                        if (shotY[0] < enemyFigure.worldY
                                && shotX[0] > enemyFigure.worldX - (enemyFigure.spriteWidth >> 1)
                                && shotX[0] < enemyFigure.worldX + (enemyFigure.spriteWidth >> 1)) {
                            if (originY[0] + LevelLoader.cameraY > enemyFigure.worldY && enemyFigure.inPlay
                                    && enemyFigure.type != 1) {
                                shotY[0] = enemyFigure.worldY;
                                enemyFigure.health -= damage;
                                entityHit = true;
                                if (enemyFigure.type == 2) {
                                    walkerHit = true;
                                }
                                if (enemyFigure.type != 4) {
                                    // Subtracting knockback from y pushes the figure toward
                                    // smaller y, along the shot.
                                    enemyFigure.setWorldPos(enemyFigure.facing, enemyFigure.worldX,
                                            enemyFigure.worldY - knockback);
                                }
                            }
                        } else if (originX[0] + LevelLoader.cameraX > enemyFigure.worldX - 12
                                && originX[0] + LevelLoader.cameraX < enemyFigure.worldX + 12
                                && originY[0] + LevelLoader.cameraY > enemyFigure.worldY - 25
                                && originY[0] + LevelLoader.cameraY < enemyFigure.worldY + 4) {
                            // The point-blank end point sits one pixel above the muzzle height.
                            shotY[0] = LevelLoader.hero.worldY - muzzleHeight - 1;
                            damageAndPushRight(enemyFigure);
                        }
                    }
                } else if (weaponType == 5) {
                    if (enemyFigure.health > 0) {
                        for (int i = 1; i < GameCanvas.figureCount; i++) {
                            Figure figure = LevelLoader.figures[i];
                            if (figure.alive && figure.inPlay && figure.health > 0 && figure.special
                                    && shotX[0] > figure.worldX - figure.halfWidth
                                    && shotX[0] < figure.worldX + figure.halfWidth
                                    && figure.worldY < LevelLoader.hero.worldY) {
                                figure.health -= damage;
                                entityHit = true;
                                if (figure.type == 2) {
                                    walkerHit = true;
                                }
                                if (figure.type != 4) {
                                    figure.setWorldPos(figure.facing, figure.worldX, figure.worldY - knockback);
                                }
                            }
                        }
                    }
                }

                if (weaponType == 3) {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - muzzleHeight - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 2,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - muzzleHeight - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 4,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - muzzleHeight - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 6,
                            shotY[0] - LevelLoader.cameraY, true);
                } else {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 2 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - muzzleHeight - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX + 2,
                            shotY[0] - LevelLoader.cameraY, true);
                }
            }
                break;
            case 2: {
                jitterY = RandomUtil.nextSigned(jitterSpan);
                // Horizontal shot: range is added to x and the jitter to y. The -14 - 3 places the
                // lane 17 pixels above the hero's y.
                shotX[0] = LevelLoader.hero.worldX + range + muzzleDx;
                shotY[0] = LevelLoader.hero.worldY - 14 - 3 + jitterY + muzzleDy;
                // The origin sits 10 pixels right of the muzzle offset, and only figures to its
                // right qualify.
                originX[3] = muzzleDx + LevelLoader.hero.worldX + 10 - LevelLoader.cameraX;
                originY[3] = muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY;

                hitDistances = new int[GameCanvas.figureCount - 1];
                hitIndices = new int[GameCanvas.figureCount - 1];
                ArrayUtil.clear(hitDistances);
                ArrayUtil.clear(hitIndices);
                for (int i = 1; i < GameCanvas.figureCount; i++) {
                    if (LevelLoader.figures[i] != null && LevelLoader.figures[i].alive
                            && LevelLoader.figures[i].inPlay && LevelLoader.figures[i].type != 1
                            && LevelLoader.figures[i].health > 0
                            && LevelLoader.figures[i].worldX > originX[3] + LevelLoader.cameraX
                            && shotY[0] > LevelLoader.figures[i].worldY - LevelLoader.figures[i].spriteHeight
                                    + LevelLoader.figures[i].halfHeight
                            && shotY[0] < LevelLoader.figures[i].worldY + LevelLoader.figures[i].halfHeight) {
                        // Horizontal distance is the sort key for shots travelling along x.
                        hitDistances[i - 1] = Math.abs(LevelLoader.figures[i].relX);
                        hitIndices[i - 1] = i;
                    }
                }
                GameCanvas.sortPairs(hitDistances, hitIndices, 0, hitIndices.length - 1);
                int nearestIndex = 1;
                for (int i = 0; i < hitIndices.length; i++) {
                    if (hitIndices[i] != -1979) {
                        nearestIndex = hitIndices[i];
                        break;
                    }
                }
                Figure enemyFigure = LevelLoader.figures[nearestIndex];
                if (weaponType != 5) {
                    if (enemyFigure.health > 0 && enemyFigure.health > 0) {
                        // A hit needs the end point past worldX - halfWidth / 2 with its y inside
                        // the sprite band. The muzzle must also be left of the figure's left edge
                        // (worldX - halfWidth).
                        if (shotX[0] > enemyFigure.worldX - enemyFigure.halfWidth / 2
                                && shotY[0] > enemyFigure.worldY - enemyFigure.spriteHeight + enemyFigure.halfHeight
                                && shotY[0] < enemyFigure.worldY + enemyFigure.halfHeight) {
                            if (originX[3] + LevelLoader.cameraX < enemyFigure.worldX - enemyFigure.halfWidth) {
                                // The end point moves back to worldX - halfWidth / 2. With a
                                // halfWidth of 8 it lands 4 pixels left of worldX.
                                shotX[0] = enemyFigure.worldX - enemyFigure.halfWidth / 2;
                                damageAndPushRight(enemyFigure);
                            }
                        } else if (originX[3] + LevelLoader.cameraX > enemyFigure.worldX - 12
                                && originX[3] + LevelLoader.cameraX < enemyFigure.worldX + 12
                                && originY[3] + LevelLoader.cameraY > enemyFigure.worldY - 25
                                && originY[3] + LevelLoader.cameraY < enemyFigure.worldY + 4) {
                            // The point-blank end point is 14 pixels right of the hero plus the
                            // muzzle offset.
                            shotX[0] = muzzleDx + LevelLoader.hero.worldX + 13 + 1;
                            damageAndPushRight(enemyFigure);
                        }
                    }
                } else if (weaponType == 5) {
                    // Piercing toward larger x takes every special figure right of the hero whose
                    // sprite band contains the end point's y. Unlike the other facings, it does
                    // not first check the nearest figure's health.
                    for (int i = 1; i < GameCanvas.figureCount; i++) {
                        Figure figure = LevelLoader.figures[i];
                        if (figure.alive && figure.inPlay && figure.health > 0 && figure.special
                                && shotY[0] > figure.worldY - figure.spriteHeight + figure.halfHeight
                                && shotY[0] < figure.worldY + figure.halfHeight
                                && figure.worldX > LevelLoader.hero.worldX) {
                            figure.health -= damage;
                            entityHit = true;
                            if (figure.type == 2) {
                                walkerHit = true;
                            }
                            if (figure.type != 4) {
                                // Knockback is added to x, pushing the figure further right.
                                figure.setWorldPos(figure.facing, figure.worldX + knockback, figure.worldY);
                            }
                        }
                    }
                }

                if (weaponType == 3) {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 13 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 13 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY + 2,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY + 2, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 13 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY - 2,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY - 2, true);
                } else if (weaponType == 5) {
                    // Weapon 5 passes a dash of 20 and a gap of 10, the reverse of the 10 and 20
                    // used elsewhere.
                    drawTrail(g, 20, 10, muzzleDx + LevelLoader.hero.worldX + 13 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                } else {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX + 13 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                }
            }
                break;
            case 3: {
                jitterY = RandomUtil.nextSigned(jitterSpan);
                // Mirror of facing 2: range is subtracted from x, the origin sits 10 pixels left
                // of the muzzle, and only figures left of it qualify.
                shotX[0] = LevelLoader.hero.worldX - range + muzzleDx;
                shotY[0] = LevelLoader.hero.worldY - 14 - 3 + jitterY + muzzleDy;
                originX[2] = muzzleDx + LevelLoader.hero.worldX - 10 - LevelLoader.cameraX;
                originY[2] = muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY;

                hitDistances = new int[GameCanvas.figureCount - 1];
                hitIndices = new int[GameCanvas.figureCount - 1];
                ArrayUtil.clear(hitDistances);
                ArrayUtil.clear(hitIndices);
                for (int i = 1; i < GameCanvas.figureCount; i++) {
                    if (LevelLoader.figures[i] != null && LevelLoader.figures[i].alive
                            && LevelLoader.figures[i].inPlay && LevelLoader.figures[i].type != 1
                            && LevelLoader.figures[i].health > 0
                            && LevelLoader.figures[i].worldX < originX[2] + LevelLoader.cameraX
                            && shotY[0] > LevelLoader.figures[i].worldY - LevelLoader.figures[i].spriteHeight
                                    + LevelLoader.figures[i].halfHeight
                            && shotY[0] < LevelLoader.figures[i].worldY + LevelLoader.figures[i].halfHeight) {
                        hitDistances[i - 1] = Math.abs(LevelLoader.figures[i].relX);
                        hitIndices[i - 1] = i;
                    }
                }
                GameCanvas.sortPairs(hitDistances, hitIndices, 0, hitIndices.length - 1);
                int nearestIndex = 1;
                for (int i = 0; i < hitIndices.length; i++) {
                    if (hitIndices[i] != -1979) {
                        nearestIndex = hitIndices[i];
                        break;
                    }
                }
                Figure enemyFigure = LevelLoader.figures[nearestIndex];
                if (weaponType != 5) {
                    if (enemyFigure.health > 0) {
                        if (shotX[0] < enemyFigure.worldX + enemyFigure.halfWidth / 2
                                && shotY[0] > enemyFigure.worldY - enemyFigure.spriteHeight + enemyFigure.halfHeight
                                && shotY[0] < enemyFigure.worldY + enemyFigure.halfHeight) {
                            if (originX[2] + LevelLoader.cameraX > enemyFigure.worldX - enemyFigure.halfWidth) {
                                shotX[0] = enemyFigure.worldX + enemyFigure.halfWidth / 2;
                                damageAndPushLeft(enemyFigure);
                            }
                        } else if (originX[2] + LevelLoader.cameraX > enemyFigure.worldX - 12
                                && originX[2] + LevelLoader.cameraX < enemyFigure.worldX + 12
                                && originY[2] + LevelLoader.cameraY > enemyFigure.worldY - 25
                                && originY[2] + LevelLoader.cameraY < enemyFigure.worldY + 4) {
                            // The point-blank end point is 19 pixels left of the hero plus the
                            // muzzle offset.
                            shotX[0] = muzzleDx + LevelLoader.hero.worldX - 18 - 1;
                            damageAndPushLeft(enemyFigure);
                        }
                    }
                } else if (weaponType == 5) {
                    if (enemyFigure.health > 0) {
                        for (int i = 1; i < GameCanvas.figureCount; i++) {
                            Figure figure = LevelLoader.figures[i];
                            if (figure.alive && figure.inPlay && figure.health > 0 && figure.special
                                    && shotY[0] > figure.worldY - figure.spriteHeight + figure.halfHeight
                                    && shotY[0] < figure.worldY + figure.halfHeight
                                    && figure.worldX < LevelLoader.hero.worldX) {
                                figure.health -= damage;
                                entityHit = true;
                                if (figure.type == 2) {
                                    walkerHit = true;
                                }
                                if (figure.type != 4) {
                                    figure.setWorldPos(figure.facing, figure.worldX - knockback, figure.worldY);
                                }
                            }
                        }
                    }
                }

                if (weaponType == 3) {
                    // Leftward trails start 18 pixels left of the hero plus the muzzle offset.
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 18 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 18 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY + 2,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY + 2, true);
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 18 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY - 2,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY - 2, true);
                } else {
                    drawTrail(g, 10, 20, muzzleDx + LevelLoader.hero.worldX - 18 - LevelLoader.cameraX,
                            muzzleDy + LevelLoader.hero.worldY - 14 - 3 - LevelLoader.cameraY,
                            shotX[0] - LevelLoader.cameraX,
                            shotY[0] - LevelLoader.cameraY, true);
                }
            }
                break;
            default:
                break;
        }
        // Cleared at the end of every call, including weapon types with no hitscan case.
        GameCanvas.gunFired = false;
    }

    /**
     * Hit effect shared by facing 2 and the point-blank branches of facings 0, 1 and 2. It
     * subtracts the damage field, records the hit flags and, unless the figure is type 4, moves it
     * knockback pixels toward larger x while keeping its facing.
     */
    private void damageAndPushRight(Figure enemyFigure) {
        enemyFigure.health -= damage;
        entityHit = true;
        if (enemyFigure.type == 2) {
            walkerHit = true;
        }
        if (enemyFigure.type != 4) {
            enemyFigure.setWorldPos(enemyFigure.facing, enemyFigure.worldX + knockback, enemyFigure.worldY);
        }
    }

    /**
     * Mirror of damageAndPushRight for facing 3: the figure is moved knockback pixels toward
     * smaller x.
     */
    private void damageAndPushLeft(Figure enemyFigure) {
        enemyFigure.health -= damage;
        entityHit = true;
        if (enemyFigure.type == 2) {
            walkerHit = true;
        }
        if (enemyFigure.type != 4) {
            enemyFigure.setWorldPos(enemyFigure.facing, enemyFigure.worldX - knockback, enemyFigure.worldY);
        }
    }

    /**
     * Draws a broken line between two screen points. Each step advances one pixel along the longer
     * axis in 8-bit fixed point, with random gaps between plotted pixels and a colour that changes
     * at each quarter of the length.
     */
    private void drawTrail(Graphics g, int dashLength, int gapLength, int startX, int startY,
            int endX, int endY, boolean flag) {
        try {
            int deltaX = endX - startX;
            int deltaY = endY - startY;
            int cycles;

            // The step count is the longer axis length, so that axis advances exactly one pixel
            // per step. deltaX 40 with deltaY 10 gives 40 steps.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                cycles = Math.abs(deltaX);
            } else {
                cycles = Math.abs(deltaY);
            }

            int gapLeft = RandomUtil.nextInt(gapLength);
            int dashLeft = 0;
            // (delta << 16) / (cycles << 8) equals delta * 256 / cycles. For deltas of 40 and 10
            // over 40 cycles, stepX is 256 (one pixel) and stepY is 64 (a quarter pixel).
            int stepX = (deltaX << 8 << 8) / (cycles << 8);
            int stepY = (deltaY << 8 << 8) / (cycles << 8);

            // The position is held in 8-bit fixed point, and >> 8 truncates it to the plotted
            // pixel.
            int pointX = startX << 8;
            int pointY = startY << 8;

            g.drawLine(startX, startY, startX, startY);

            for (int i = 1; i <= cycles; i++) {
                // colour fades from white to red along the trail
                if (i >= 0) {
                    g.setColor(0xFFFFFF);
                }
                // With 40 cycles the bands start at steps 10, 20 and 30. Steps 1-9 are white,
                // 10-19 pale yellow, 20-29 orange and 30-40 deep orange. With fewer than 4 cycles,
                // cycles >> 2 is 0 and every step gets the last colour.
                if (i >= (cycles >> 2)) {
                    g.setColor(0xFFFF79);
                }
                if (i >= 2 * (cycles >> 2)) {
                    g.setColor(0xFFBA44);
                }
                if (i >= 3 * (cycles >> 2)) {
                    g.setColor(0xFF7020);
                }
                pointX += stepX;
                pointY += stepY;
                // Once gapLeft reaches 0, every step rolls a fresh dashLeft. A positive roll plots
                // the pixel, and a roll of 0 starts a new gap from RandomUtil.nextInt(gapLength).
                // A dash therefore lasts until a zero roll rather than a set number of steps.
                if (gapLeft > 0) {
                    --gapLeft;
                } else {
                    dashLeft = RandomUtil.nextInt(dashLength);
                }
                if (dashLeft > 0) {
                    --dashLeft;
                    g.drawLine(pointX >> 8, pointY >> 8, pointX >> 8, pointY >> 8);
                } else {
                    gapLeft = RandomUtil.nextInt(gapLength);
                }
            }
            return;
        } catch (Exception ie) {
            // a zero-length trail divides by zero; nothing to draw
            return;
        }
    }

    /**
     * Fills the next slot with a projectile: 2 for an enemy shot, 4 rocket, 5 grenade, 6 mine. (x,
     * y) is the shooter's world position, (aimX, aimY) the target that only enemy-shot movement
     * reads, and direction uses fireShot's facing codes. Rocket, grenade and mine spawns also set
     * fireDelay and lastWeapon, so the reload logic then follows that weapon.
     */
    public static void spawnShot(int x, int y, int aimX, int aimY, int type, int direction) {
        // The increment comes first, so slots run 1 to 78, and the call that would reach 79 wipes
        // the arrays and uses slot 0 instead. The wipe drops every shot still in flight, and
        // because slotType is rebuilt as zeros, updateShots ignores each slot until it is spawned
        // again.
        if (++cycleIndex >= capacity - 1) {
            ArrayUtil.clear(fixedX);
            ArrayUtil.clear(fixedY);
            ArrayUtil.clear(pixelX);
            ArrayUtil.clear(pixelY);
            slotType = new int[capacity];
            slotSprite = new Sprite[capacity];
            cycleIndex = 0;
        }

        // Positions are kept in whole pixels in pixelX/pixelY and, scaled, in fixedX/fixedY. The
        // switch below adjusts the pixel pair, and the scaled pair is derived from it afterwards.
        pixelX[cycleIndex] = x;
        pixelY[cycleIndex] = y;
        switch (type) {
            case 2: {
                slotSpeed[cycleIndex] = enemyShotSpeed;
                // Only stage 9 with figure 1 at variant 3 gives enemy shots a sprite. Slot sprites
                // are cleared at every wrap, so other enemy shots keep a null sprite.
                if (GameCanvas.stage == 9 && LevelLoader.figures[1].variant == 3) {
                    slotSprite[cycleIndex] = Assets.sprites[Assets.bossShotIndex];
                }
                frameTimer[cycleIndex] = 0;
                frameIndex[cycleIndex] = 0;

                // The start point shifts from the shooter toward the firing side by fractions of
                // the shooter sprite. For direction 2 it moves half the width minus 5 to the right
                // and a quarter of the height up.
                if (direction == 2) {
                    pixelX[cycleIndex] += (Assets.shooterWidth >> 1) - 5;
                    pixelY[cycleIndex] -= Assets.shooterHeight >> 2;
                } else if (direction == 3) {
                    pixelX[cycleIndex] -= (Assets.shooterWidth >> 1) + 5;
                    pixelY[cycleIndex] -= Assets.shooterHeight >> 2;
                } else if (direction == 1) {
                    pixelX[cycleIndex] -= 5;
                    pixelY[cycleIndex] -= Assets.shooterHeight;
                } else if (direction == 0) {
                    pixelX[cycleIndex] -= 5;
                    pixelY[cycleIndex] -= Assets.shooterHeight >> 1;
                }
                // The stage 9 boss variant raises side shots by another quarter of the boss
                // height.
                if (GameCanvas.stage == 9 && LevelLoader.figures[1].variant == 3) {
                    if (direction == 2) {
                        pixelY[cycleIndex] -= Assets.bossHeight >> 2;
                    } else if (direction == 3) {
                        pixelY[cycleIndex] -= Assets.bossHeight >> 2;
                    }
                }
            }
                break;
            case 4: {
                // Rockets move in quarter-pixel units, so rocketSpeed 10 << 2 = 40 units per tick,
                // which is 10 pixels per tick.
                slotSpeed[cycleIndex] = rocketSpeed << 2;
                // Rockets set knockback to 0 and make weapon 4 the reload target.
                fireDelay = rocketDelay;
                knockback = 0;
                lastWeapon = 4;
                // The single rocket sprite is reoriented per direction: unrotated for 2, mirrored
                // for 3, rotated 270 for 1, and mirrored and rotated 270 for 0.
                if (direction == 2) {
                    slotSprite[cycleIndex] = Assets.sprites[Assets.rocketIndex];
                    slotSprite[cycleIndex].setTransform(Sprite.TRANS_NONE);
                    pixelX[cycleIndex] += 13;
                    pixelY[cycleIndex] -= 20;
                } else if (direction == 3) {
                    slotSprite[cycleIndex] = Assets.sprites[Assets.rocketIndex];
                    slotSprite[cycleIndex].setTransform(Sprite.TRANS_MIRROR);
                    pixelX[cycleIndex] -= 13;
                    pixelY[cycleIndex] -= 20;
                } else if (direction == 1) {
                    slotSprite[cycleIndex] = Assets.sprites[Assets.rocketIndex];
                    slotSprite[cycleIndex].setTransform(Sprite.TRANS_ROT270);
                    pixelX[cycleIndex] -= 4;
                    pixelY[cycleIndex] -= 34;
                } else if (direction == 0) {
                    slotSprite[cycleIndex] = Assets.sprites[Assets.rocketIndex];
                    slotSprite[cycleIndex].setTransform(Sprite.TRANS_MIRROR_ROT270);
                    pixelX[cycleIndex] -= 2;
                    pixelY[cycleIndex] -= 17;
                }
            }
                break;
            case 5: {
                knockback = grenadeKnockback;
                fireDelay = grenadeDelay;
                slotSprite[cycleIndex] = Assets.sprites[Assets.grenadeIndex];

                // startX and startY keep the throw point before the muzzle offset, so after the
                // first flight tick a rightward grenade is already 23 pixels away (13 offset plus
                // 10 of travel).
                startX[cycleIndex] = x;
                startY[cycleIndex] = y;

                slotTicks[cycleIndex] = 0;
                lastWeapon = 6;
                blastRadius = grenadeRadius;
                deltaX[cycleIndex] = 0;
                deltaY[cycleIndex] = 0;
                stepCount[cycleIndex] = 0;

                // Cluster grenades widen the square splash by 20, from 24 to 44 at the starting
                // radius.
                if (grenadeCluster) {
                    blastRadius = grenadeRadius + 20;
                }

                // Resets the shared flight values for this throw.
                gravity = 8400;
                velocity = 0;
                acceleration = gravity;
                horizontalVelocity = 10 << 12;
                verticalVelocity = -5 << 12;
                timeStep = 1;

                if (direction == 2) {
                    pixelX[cycleIndex] = x + 13;
                    pixelY[cycleIndex] = y - 23;
                } else if (direction == 3) {
                    pixelX[cycleIndex] = x - 13;
                    pixelY[cycleIndex] = y - 23;
                } else if (direction == 1) {
                    pixelX[cycleIndex] = x - 4;
                    pixelY[cycleIndex] = y - 34;
                } else if (direction == 0) {
                    pixelX[cycleIndex] = x - 4;
                    pixelY[cycleIndex] = y - 17;
                }
                // Grenades use 12-bit fixed point, so the quarter-pixel conversion after the
                // switch skips type 5.
                fixedX[cycleIndex] = pixelX[cycleIndex] << 12;
                fixedY[cycleIndex] = pixelY[cycleIndex] << 12;
            }
                break;
            case 6: {
                slotSprite[cycleIndex] = Assets.sprites[Assets.mineIndex];
                slotLife[cycleIndex] = 50;
                fireDelay = mineDelay;
                slotTicks[cycleIndex] = 0;
                stepCount[cycleIndex] = 0;
                lastWeapon = 7;
                blastRadius = mineRadius;

                if (mineCluster) {
                    blastRadius = mineRadius + 20;
                }

                if (direction == 2) {
                    pixelX[cycleIndex] += 8;
                    pixelY[cycleIndex] -= 10;
                } else if (direction == 3) {
                    pixelX[cycleIndex] -= 13;
                    pixelY[cycleIndex] -= 10;
                } else if (direction == 1) {
                    pixelX[cycleIndex] -= 4;
                    pixelY[cycleIndex] -= 5;
                } else if (direction == 0) {
                    pixelX[cycleIndex] -= 4;
                    pixelY[cycleIndex] -= 4;
                }
                // The explosion point is fixed at the placement spot, before bouncing moves the
                // mine 4 pixels lower.
                explodeX[cycleIndex] = pixelX[cycleIndex];
                explodeY[cycleIndex] = pixelY[cycleIndex];
            }
                break;
            default:
                break;
        }

        // Quarter-pixel conversion for every type except grenades: pixel 110 becomes 440.
        if (type != 5) {
            fixedX[cycleIndex] = pixelX[cycleIndex] << 2;
            fixedY[cycleIndex] = pixelY[cycleIndex] << 2;
        }

        // The aim point is stored in the same quarter-pixel units as fixedX and fixedY.
        targetX[cycleIndex] = aimX << 2;
        targetY[cycleIndex] = aimY << 2;

        // Sets the final lifetime for every type: 70 ticks, or 50 for a mine.
        if (type != 6) {
            slotLife[cycleIndex] = 70;
        } else {
            slotLife[cycleIndex] = 50;
        }

        slotType[cycleIndex] = type;
        slotDirection[cycleIndex] = direction;
    }

    /**
     * Counts one shot against the clip of this weapon. Once shotsFired reaches limitStats[weaponIndex],
     * it sets reloading, and updateReload then reloads before firing is allowed again. A limit of -1
     * makes the weapon reload on its first call.
     */
    static final void useShot(int weaponIndex) {
        // Example with beamLimit 15: calls 1 to 15 raise shotsFired to 15 and leave clipReady
        // true. Call 16 finds 15 >= 15, starts reloading and does not count the shot.
        if (shotsFired[weaponIndex] >= limitStats[weaponIndex]) {
            reloading = true;
            clipReady = false;
            return;
        }
        shotsFired[weaponIndex]++;
        clipReady = true;
        reloading = false;
    }

    /**
     * While reloading, it adds GameCanvas.frameTime to the last weapon's reload time each call until
     * it reaches that weapon's threshold (3000, 4000, 7000, 8000, rocketDelay or 7000), then ends the
     * reload. For example, with a frameTime of 50, weapon 0 needs 60 calls. Weapons 6 and 7 have no
     * case and stay reloading.
     */
    static final void updateReload() {
        if (reloading) {
            switch (lastWeapon) {
                case 0: {
                    // The check runs before the addition, so finishReload runs on the call after
                    // the total first reaches the threshold.
                    if (reloadElapsed[lastWeapon] >= 3000) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < 3000) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                case 1: {
                    if (reloadElapsed[lastWeapon] >= 4000) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < 4000) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                case 2: {
                    if (reloadElapsed[lastWeapon] >= 7000) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < 7000) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                case 3: {
                    if (reloadElapsed[lastWeapon] >= 8000) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < 8000) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                case 4: {
                    // Rockets use the rocketDelay scalar (4000 at start) as their threshold, so
                    // changing rocketDelay changes this wait.
                    if (reloadElapsed[lastWeapon] >= rocketDelay) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < rocketDelay) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                case 5: {
                    if (reloadElapsed[lastWeapon] >= 7000) {
                        finishReload();
                    } else if (reloadElapsed[lastWeapon] < 7000) {
                        reloadElapsed[lastWeapon] += GameCanvas.frameTime;
                        clipReady = false;
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Clears only the weapon named by lastWeapon, which the most recent fire or spawn set.
     */
    private static void finishReload() {
        reloading = false;
        clipReady = true;
        shotsFired[lastWeapon] = 0;
        reloadElapsed[lastWeapon] = 0;
    }

    /**
     * Advances every slot once per call, from the highest index down. Each slot first steps its
     * explosion animation, then its motion, collision and damage by slotType. Types 2, 4 and 5
     * lose one slotLife per tick and are emptied at 0, while a mine ends only when triggered.
     * Emptying a slot sets fixedX to -1979 and leaves its explosion animation running.
     */
    static final void updateShots() {
        for (int i = capacity - 1; i >= 0; i--) {
            // explosionFrame counts explosion frames 0..3 and is then parked at -1979, which stops
            // drawExplosions from painting it.
            if (explosionFrame[i] >= 0 && explosionFrame[i] < 4) {
                explosionFrame[i]++;
            }
            // A frame set to 0 shows as 0 that tick, then as 1, 2 and 3 on the next three ticks.
            // On the fourth tick it reaches 4 and is parked.
            if (explosionFrame[i] == 4) {
                explosionFrame[i] = -1979;
            }
            switch (slotType[i]) {
                case 2:
                    if (fixedX[i] != -1979) {
                        slotLife[i]--;
                        if (slotLife[i] <= 0) {
                            fixedX[i] = -1979;
                            break;
                        }
                        // The shot is re-aimed every tick from its current position to the target,
                        // in quarter pixels.
                        diffX[i] = targetX[i] - fixedX[i];
                        diffY[i] = targetY[i] - fixedY[i];

                        if (Math.abs(diffX[i]) > Math.abs(diffY[i])) {
                            distance[i] = Math.abs(diffX[i]);
                        } else {
                            distance[i] = Math.abs(diffY[i]);
                        }

                        // (diff << 8) / (distance << 4) equals diff * 16 / distance, so the longer
                        // axis moves 16 quarter pixels (4 pixels) per tick. diffX 400 with diffY
                        // -100 gives steps of 16 and -4.
                        stepDx[i] = (diffX[i] << 4 << 4) / (distance[i] << 4);
                        stepDy[i] = (diffY[i] << 4 << 4) / (distance[i] << 4);

                        // this boss variant fires faster shots
                        if (LevelLoader.figures[1].variant == 3) {
                            // Each nonzero component grows by 2 in magnitude, so steps of 16 and
                            // -4 become 18 and -6.
                            if (stepDx[i] > 0) {
                                stepDx[i] += 2;
                            } else if (stepDx[i] < 0) {
                                stepDx[i] -= 2;
                            }

                            if (stepDy[i] > 0) {
                                stepDy[i] += 2;
                            } else if (stepDy[i] < 0) {
                                stepDy[i] -= 2;
                            }
                        }

                        fixedX[i] += stepDx[i];
                        fixedY[i] += stepDy[i];

                        pixelX[i] = fixedX[i] >> 2;
                        pixelY[i] = fixedY[i] >> 2;

                        // The arrival test uses the offset measured before this move. Once both
                        // remaining offsets, in whole pixels, are within one step, the shot is
                        // emptied without checking the hero.
                        if ((Math.abs(diffX[i]) >> 2) <= (Math.abs(stepDx[i]) >> 2)
                                && (Math.abs(diffY[i]) >> 2) <= (Math.abs(stepDy[i]) >> 2)) {
                            fixedX[i] = -1979;
                            break;
                        }
                        // Offset of the shot from the hero's box corner. The hit box spans
                        // spriteWidth by spriteHeight, extended by hitRangeLeft and hitRangeUp on
                        // the low sides.
                        int dx = (fixedX[i] >> 2) - LevelLoader.hero.worldX + LevelLoader.hero.spriteWidth
                                - LevelLoader.hero.halfWidth + LevelLoader.hero.spriteOffX;
                        int dy = (fixedY[i] >> 2) - LevelLoader.hero.worldY + LevelLoader.hero.spriteHeight
                                - LevelLoader.hero.halfHeight;
                        if (dx <= LevelLoader.hero.spriteWidth && dx >= -hitRangeLeft[i]
                                && dy <= LevelLoader.hero.spriteHeight && dy >= -hitRangeUp[i]) {
                            // Outside stage 9 a hit costs 15 health, and in stage 9 it costs
                            // Figure.attackDamage. PowerUpManager.immortal blocks both, and the
                            // shot is emptied on a hit either way.
                            if (GameCanvas.stage != 9) {
                                if (!PowerUpManager.immortal) {
                                    LevelLoader.hero.health -= 15;
                                    Sound.vibrate(300);
                                }
                            } else if (GameCanvas.stage == 9 && !PowerUpManager.immortal) {
                                LevelLoader.hero.health -= Figure.attackDamage;
                                Sound.vibrate(300);
                            }
                            fixedX[i] = -1979;
                        }
                    }
                    break;
                case 4:
                    // Reset for each rocket slot, so one rocket's hit does not start another
                    // rocket's splash.
                    blastHit = false;
                    if (fixedX[i] != -1979) {
                        slotLife[i]--;
                        if (slotLife[i] <= 0) {
                            fixedX[i] = -1979;
                            break;
                        }

                        // The rocket moves slotSpeed quarter pixels along its direction, 40 units
                        // or 10 pixels per tick at the starting speed.
                        if (slotDirection[i] == 1) {
                            fixedY[i] -= slotSpeed[i];
                        }
                        if (slotDirection[i] == 0) {
                            fixedY[i] += slotSpeed[i];
                        }
                        if (slotDirection[i] == 3) {
                            fixedX[i] -= slotSpeed[i];
                        }
                        if (slotDirection[i] == 2) {
                            fixedX[i] += slotSpeed[i];
                        }
                        pixelX[i] = fixedX[i] >> 2;
                        pixelY[i] = fixedY[i] >> 2;
                        // Direct-hit pass over figures from the highest index down to 1, skipping
                        // type 1. Each figure the rocket's box touches takes rocketDamage and
                        // restarts the explosion at the rocket's position.
                        for (int index = GameCanvas.figureCount - 1; index > 0; index--) {
                            if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                    && LevelLoader.figures[index].inPlay && LevelLoader.figures[index].type != 1) {
                                Figure enemy = LevelLoader.figures[index];
                                int dx = pixelX[i] - enemy.worldX + enemy.spriteWidth - enemy.halfWidth
                                        + enemy.spriteOffX;
                                int dy = pixelY[i] - enemy.worldY + enemy.spriteHeight - enemy.halfHeight;

                                if (dx <= enemy.spriteWidth && dx >= -hitRangeLeft[i]
                                        && dy <= enemy.spriteHeight && dy >= -hitRangeUp[i]) {
                                    if (enemy.type != 1) {
                                        enemy.health -= rocketDamage;
                                    } else if (!PowerUpManager.immortal) {
                                        enemy.health -= rocketDamage / 5;
                                    }
                                    blastHit = true;
                                    startExplosion(i);
                                    shakePending = true;
                                }
                            }
                        }
                        // The splash uses rocketRadius as its half-width and includes index 0. A
                        // type 1 figure in range takes a fifth of rocketDamage unless immortality
                        // is active. For example, 80 -> 16.
                        if (blastHit) {
                            // A figure that is both touched directly and within rocketRadius of
                            // its centre loses rocketDamage twice in the same tick. Only this pass
                            // counts toward ghostKills and zombieKills.
                            for (int index = 0; index < GameCanvas.figureCount; index++) {
                                if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                        && LevelLoader.figures[index].inPlay) {
                                    Figure enemy = LevelLoader.figures[index];
                                    int dx = pixelX[i] - enemy.worldX;
                                    int dy = pixelY[i] - enemy.worldY;

                                    if (Math.abs(dx) < rocketRadius && Math.abs(dy) < rocketRadius) {
                                        if (enemy.type != 1) {
                                            enemy.health -= rocketDamage;
                                            GameCanvas.achievementPending = true;
                                            if (enemy.health <= 0) {
                                                if (enemy.type == 2) {
                                                    GameCanvas.ghostKills++;
                                                }
                                                if (enemy.type == 3) {
                                                    GameCanvas.zombieKills++;
                                                }
                                            }
                                        } else if (!PowerUpManager.immortal) {
                                            enemy.health -= rocketDamage / 5;
                                        }
                                    }
                                    // The slot is emptied at the first live, in-play figure
                                    // visited, in range or not. pixelX and pixelY keep their
                                    // values for the rest of the loop.
                                    fixedX[i] = -1979;
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    if (fixedX[i] != -1979) {
                        slotLife[i]--;
                        if (slotLife[i] <= 0) {
                            fixedX[i] = -1979;
                            break;
                        }
                        // A sideways throw has three phases: ballistic flight until the grenade is
                        // more than 70 pixels from startX, then six hop steps, then a fuse. At 10
                        // pixels per tick with the 13-pixel offset, the distance goes 23, 33 and
                        // so on up to 73, so the flight lasts six ticks.
                        if (slotDirection[i] == 2) {
                            if (Math.abs(deltaX[i]) > 70) {
                                if (stepCount[i] >= 6) {
                                    // The fuse check runs before slotTicks is incremented, so the
                                    // blast happens on the 36th tick after the hops end.
                                    if (slotTicks[i] >= 35) {
                                        shakePending = true;
                                        startExplosion(i);
                                        for (int index = GameCanvas.figureCount - 1; index >= 0; index--) {
                                            if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                                    && LevelLoader.figures[index].inPlay) {
                                                Figure enemy = LevelLoader.figures[index];
                                                applyBlast(enemy, pixelX[i] - enemy.worldX, pixelY[i] - enemy.worldY);
                                                // slotLife is zeroed only when at least one live,
                                                // in-play figure is visited. The next tick's
                                                // slotLife decrement then empties the slot.
                                                slotLife[i] = 0;
                                            }
                                        }
                                    }
                                    slotTicks[i]++;
                                    break;
                                }
                                // A hop step moves the grenade 2 pixels further out and lifts it
                                // by the current hopOffsets entry. Only pixelX and pixelY change,
                                // and fixedX keeps its last flight value.
                                pixelX[i] += 2;
                                pixelY[i] -= hopOffsets[stepCount[i]];
                                stepCount[i]++;
                                break;
                            }
                            // Horizontal speed stays constant (0 is added), while vertical speed
                            // gains acceleration each tick.
                            horizontalVelocity += 0 * timeStep;
                            verticalVelocity += acceleration * timeStep;
                            // fixedX and fixedY are in 12-bit fixed point. Shifting right by 12
                            // gives pixels, for example 450560 >> 12 = 110.
                            fixedX[i] += horizontalVelocity * timeStep + 0 * timeStep * timeStep;
                            // The vertical step is the velocity plus half the acceleration. On the
                            // first tick that is -12080 + 4200 = -7880, about 1.9 pixels up, and
                            // on the second -3680 + 4200 = 520, already slightly down.
                            fixedY[i] += verticalVelocity * timeStep + (acceleration >> 1) * timeStep * timeStep;
                            pixelX[i] = fixedX[i] >> 12;
                            pixelY[i] = fixedY[i] >> 12;
                            // deltaX is the start minus the current x, negative for a rightward
                            // throw, so the phase test takes its absolute value.
                            deltaX[i] = startX[i] - pixelX[i];
                            deltaY[i] = startY[i] - pixelY[i];
                        }
                        // Mirror of direction 2 with x decreasing. Here deltaX is positive.
                        if (slotDirection[i] == 3) {
                            if (Math.abs(deltaX[i]) > 70) {
                                if (stepCount[i] >= 6) {
                                    if (slotTicks[i] >= 35) {
                                        shakePending = true;
                                        startExplosion(i);
                                        for (int index = GameCanvas.figureCount - 1; index >= 0; index--) {
                                            if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                                    && LevelLoader.figures[index].inPlay) {
                                                Figure enemy = LevelLoader.figures[index];
                                                applyBlast(enemy, pixelX[i] - enemy.worldX, pixelY[i] - enemy.worldY);
                                                slotLife[i] = 0;
                                            }
                                        }
                                    }
                                    slotTicks[i]++;
                                    break;
                                }
                                pixelX[i] -= 2;
                                pixelY[i] -= hopOffsets[stepCount[i]];
                                stepCount[i]++;
                                break;
                            }
                            horizontalVelocity -= 0 * timeStep;
                            verticalVelocity += acceleration * timeStep;
                            fixedX[i] -= horizontalVelocity * timeStep + 0 * timeStep * timeStep;
                            fixedY[i] += verticalVelocity * timeStep + (acceleration >> 1) * timeStep * timeStep;
                            pixelX[i] = fixedX[i] >> 12;
                            pixelY[i] = fixedY[i] >> 12;
                            deltaX[i] = startX[i] - pixelX[i];
                            deltaY[i] = startY[i] - pixelY[i];
                        }
                        // Up and down throws skip the ballistic phase. They take 24 fall steps and
                        // then a fuse of 30 ticks, with the increment before the check, so the
                        // blast comes on the 30th tick.
                        if (slotDirection[i] == 1) {
                            if (stepCount[i] >= fallOffsets.length) {
                                slotTicks[i]++;
                                if (slotTicks[i] >= 30) {
                                    shakePending = true;
                                    startExplosion(i);
                                    for (int index = GameCanvas.figureCount - 1; index >= 0; index--) {
                                        if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                                && LevelLoader.figures[index].inPlay) {
                                            Figure enemy = LevelLoader.figures[index];
                                            applyBlast(enemy, pixelX[i] - enemy.worldX, pixelY[i] - enemy.worldY);
                                            slotLife[i] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            // Up throws subtract each offset and rise 78 pixels in total.
                            pixelY[i] -= fallOffsets[stepCount[i]];
                            stepCount[i]++;
                        }
                        if (slotDirection[i] == 0) {
                            if (stepCount[i] >= fallOffsets.length) {
                                slotTicks[i]++;
                                if (slotTicks[i] >= 30) {
                                    shakePending = true;
                                    startExplosion(i);
                                    for (int index = GameCanvas.figureCount - 1; index >= 0; index--) {
                                        if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                                && LevelLoader.figures[index].inPlay) {
                                            Figure enemy = LevelLoader.figures[index];
                                            applyBlast(enemy, pixelX[i] - enemy.worldX, pixelY[i] - enemy.worldY);
                                            slotLife[i] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            // Down throws add offset + 1 and descend 102 pixels in total.
                            pixelY[i] += fallOffsets[stepCount[i]] + 1;
                            stepCount[i]++;
                        }
                    }
                    break;
                case 6:
                    if (fixedX[i] != -1979) {
                        // The mine settles over 5 bounce steps, a net 4 pixels down. It is armed
                        // once its tick counter reaches 45; drawShots already lights it red past 35
                        // ticks.
                        if (stepCount[i] < bounceOffsets.length) {
                            pixelY[i] += bounceOffsets[stepCount[i]];
                            stepCount[i]++;
                        }
                        slotTicks[i]++;
                        // From the 45th update after placement, every tick checks all live,
                        // in-play figures from the highest index down to 0.
                        if (slotTicks[i] >= 45) {
                            for (int index = GameCanvas.figureCount - 1; index >= 0; index--) {
                                if (LevelLoader.figures[index] != null && LevelLoader.figures[index].alive
                                        && LevelLoader.figures[index].inPlay) {
                                    Figure enemy = LevelLoader.figures[index];
                                    // dx and dy feed the square splash test. The trigger test
                                    // instead needs a figure strictly inside a 20 by 15 zone to
                                    // the right of and below the mine point.
                                    int dx = pixelX[i] - enemy.worldX;
                                    int dy = pixelY[i] - enemy.worldY;
                                    // an enemy stepping onto the armed mine sets it off
                                    if (enemy.type != 1 && enemy.worldX > pixelX[i] && enemy.worldX < pixelX[i] + 20
                                            && enemy.worldY < pixelY[i] + 15 && enemy.worldY > pixelY[i]) {
                                        shakePending = true;
                                        // Triggering sets explosionFrame to 0 for this tick only.
                                        // Figures checked later in this same loop are damaged,
                                        // while figures earlier in the descending order are not.
                                        // On the next tick the slot is already empty.
                                        explosionFrame[i] = 0;
                                        fixedX[i] = -1979;
                                    }
                                    // Mine splash: mineDamage (90 at start) to each non-type-1
                                    // figure within blastRadius on both axes.
                                    if (Math.abs(dx) < blastRadius && Math.abs(dy) < blastRadius
                                            && explosionFrame[i] == 0 && enemy.type != 1) {
                                        enemy.health -= mineDamage;
                                    }
                                    // Type 1 figures take mineDamage / 5 (90 gives 18), or / 10
                                    // (9) with mineCluster, unless immortality is active.
                                    if (Math.abs(dx) < blastRadius && Math.abs(dy) < blastRadius && enemy.type == 1
                                            && !PowerUpManager.immortal && explosionFrame[i] == 0) {
                                        if (!mineCluster) {
                                            enemy.health -= mineDamage / 5;
                                        } else {
                                            enemy.health -= mineDamage / 10;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the slot's current pixel position as the explosion point and restarts its animation
     * at frame 0. A second call in the same tick just restarts it again.
     */
    private static void startExplosion(int i) {
        explodeX[i] = pixelX[i];
        explodeY[i] = pixelY[i];
        explosionFrame[i] = 0;
    }

    /**
     * This applies square-box splash damage using the shared blastRadius. Type 1 figures take a
     * fifth of the damage, or a tenth with the upgrade, and nothing while immortality is active.
     * Ghost and zombie kill counters are only bumped for kills of type 2 and 3.
     */
    private static void applyBlast(Figure enemy, int dx, int dy) {
        // Square test on both axes: |dx| 23 and |dy| 5 are inside a radius of 24, but |dx| 24 is
        // not.
        if (Math.abs(dx) < blastRadius && Math.abs(dy) < blastRadius) {
            if (enemy.type != 1) {
                enemy.health -= grenadeDamage;
            } else if (!PowerUpManager.immortal) {
                if (!grenadeCluster) {
                    enemy.health -= grenadeDamage / 5;
                } else {
                    enemy.health -= grenadeDamage / 10;
                }
            }
            // achievementPending is raised for every figure inside the blast, including type 1
            // figures that took no damage while immortal.
            GameCanvas.achievementPending = true;
            if (enemy.health <= 0) {
                if (enemy.type == 2) {
                    GameCanvas.ghostKills++;
                }
                if (enemy.type == 3) {
                    GameCanvas.zombieKills++;
                }
            }
        }
    }

    /**
     * Paints each slot's explosion frame centred on explodeX and explodeY, including slots whose
     * projectile is already gone. While the cluster flag of the current lastWeapon (grenade 6 or
     * mine 7) is set, every explosion on screen gets four extra copies. They sit one explosion
     * width left and right and one height above and below the centre, forming a plus shape.
     */
    static final void drawExplosions(Graphics g) {
        for (int index = explosionFrame.length - 1; index >= 0; index--) {
            if (explosionFrame[index] != -1979) {
                if (grenadeCluster && lastWeapon == 6 || mineCluster && lastWeapon == 7) {
                    // One shared sprite is re-framed and moved for each copy, so each copy's
                    // setFrame and setPosition must come before its paint.
                    Assets.sprites[Assets.explosionIndex].setFrame(explosionFrame[index]);
                    Assets.sprites[Assets.explosionIndex].setPosition(explodeX[index]
                            - LevelLoader.cameraX - (Assets.explosionWidth >> 1) + clusterOffsetX[0],
                            explodeY[index] - LevelLoader.cameraY - (Assets.explosionHeight >> 1));
                    Assets.sprites[Assets.explosionIndex].paint(g);

                    Assets.sprites[Assets.explosionIndex].setFrame(explosionFrame[index]);
                    Assets.sprites[Assets.explosionIndex].setPosition(explodeX[index]
                            - LevelLoader.cameraX - (Assets.explosionWidth >> 1) + clusterOffsetX[1],
                            explodeY[index] - LevelLoader.cameraY - (Assets.explosionHeight >> 1));
                    Assets.sprites[Assets.explosionIndex].paint(g);

                    Assets.sprites[Assets.explosionIndex].setFrame(explosionFrame[index]);
                    Assets.sprites[Assets.explosionIndex].setPosition(explodeX[index]
                            - LevelLoader.cameraX - (Assets.explosionWidth >> 1),
                            explodeY[index] - LevelLoader.cameraY - (Assets.explosionHeight >> 1) + clusterOffsetY[0]);
                    Assets.sprites[Assets.explosionIndex].paint(g);

                    Assets.sprites[Assets.explosionIndex].setFrame(explosionFrame[index]);
                    Assets.sprites[Assets.explosionIndex].setPosition(explodeX[index]
                            - LevelLoader.cameraX - (Assets.explosionWidth >> 1),
                            explodeY[index] - LevelLoader.cameraY - (Assets.explosionHeight >> 1) + clusterOffsetY[1]);
                    Assets.sprites[Assets.explosionIndex].paint(g);
                }
                Assets.sprites[Assets.explosionIndex].setFrame(explosionFrame[index]);
                Assets.sprites[Assets.explosionIndex].setPosition(explodeX[index]
                        - LevelLoader.cameraX - (Assets.explosionWidth >> 1),
                        explodeY[index] - LevelLoader.cameraY - (Assets.explosionHeight >> 1));
                Assets.sprites[Assets.explosionIndex].paint(g);
            }
        }
    }

    /**
     * Draws every non-empty slot at its pixel position minus the camera, highest index first.
     * Rockets and enemy shots also emit particles on every call. Sprites paint at frame 0, except
     * enemy-shot sprites, which use frameTimer >> 2, and a non-enemy slot with no sprite is drawn
     * as a 4 by 4 white square.
     */
    static final void drawShots(Graphics g) {
        for (int i = fixedX.length - 1; i >= 0; i--) {
            if (fixedX[i] != -1979) {
                int x = pixelX[i] - LevelLoader.cameraX;
                int y = pixelY[i] - LevelLoader.cameraY;
                if (slotType[i] == 4) {
                    // smoke behind the rocket
                    for (int index = 0; index < 10; index++) {
                        int speedX = RandomUtil.nextSigned(4) * 3;
                        int speedY = RandomUtil.nextSigned(4) * 3;
                        int random = RandomUtil.nextInt(2);
                        // Vertical rockets (0, 1) emit 5 pixels right of the sprite point, and
                        // horizontal rockets (2, 3) emit 5 pixels below it.
                        switch (slotDirection[i]) {
                            case 0: {
                                ParticleSystem.emit(x + LevelLoader.cameraX + 5, y + LevelLoader.cameraY,
                                        y + 20 + LevelLoader.cameraY,
                                        speedX, speedY,
                                        speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                        1 + RandomUtil.nextInt(3),
                                        random == 0 ? 0x999999 : 0x666666, 0);
                            }
                                break;
                            case 1: {
                                ParticleSystem.emit(x + LevelLoader.cameraX + 5, y + LevelLoader.cameraY,
                                        y + 20 + LevelLoader.cameraY,
                                        speedX, speedY,
                                        speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                        1 + RandomUtil.nextInt(3),
                                        random == 0 ? 0x999999 : 0x666666, 0);
                            }
                                break;
                            case 2: {
                                ParticleSystem.emit(x + LevelLoader.cameraX, y + LevelLoader.cameraY + 5,
                                        y + 20 + LevelLoader.cameraY,
                                        speedX, speedY,
                                        speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                        1 + RandomUtil.nextInt(3),
                                        random == 0 ? 0x999999 : 0x666666, 0);
                            }
                                break;
                            case 3: {
                                ParticleSystem.emit(x + LevelLoader.cameraX, y + LevelLoader.cameraY + 5,
                                        y + 20 + LevelLoader.cameraY,
                                        speedX, speedY,
                                        speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                        1 + RandomUtil.nextInt(3),
                                        random == 0 ? 0x999999 : 0x666666, 0);
                            }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Enemy shots outside stage 9 trail five particles of colour 0. In stage 9, only
                // boss variant 2 adds particles, three orange and three yellow.
                if (slotType[i] == 2) {
                    if (GameCanvas.stage != 9) {
                        for (int index = 0; index < 5; index++) {
                            int speedX = RandomUtil.nextSigned(4) * 3;
                            int speedY = RandomUtil.nextSigned(4) * 3;
                            ParticleSystem.emit(x + LevelLoader.cameraX, y + LevelLoader.cameraY,
                                    y + 20 + LevelLoader.cameraY,
                                    speedX, speedY,
                                    speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                    1 + RandomUtil.nextInt(4), 0, 0);
                        }
                    }
                    if (GameCanvas.stage == 9 && LevelLoader.figures[1].variant == 2) {
                        for (int index = 0; index < 3; index++) {
                            int speedX = RandomUtil.nextSigned(4) * 3;
                            int speedY = RandomUtil.nextSigned(4) * 3;
                            ParticleSystem.emit(x + LevelLoader.cameraX, y + LevelLoader.cameraY,
                                    y + 20 + LevelLoader.cameraY,
                                    speedX, speedY,
                                    speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                    1 + RandomUtil.nextInt(3), 0xFA7702, 0);
                        }

                        for (int index = 0; index < 3; index++) {
                            int speedX = RandomUtil.nextSigned(4) * 3;
                            int speedY = RandomUtil.nextSigned(4) * 3;
                            ParticleSystem.emit(x + LevelLoader.cameraX, y + LevelLoader.cameraY,
                                    y + 20 + LevelLoader.cameraY,
                                    speedX, speedY,
                                    speedX <= 0 ? -1 : 1, speedY <= 0 ? -1 : 1,
                                    1 + RandomUtil.nextInt(2), 0xFABD02, 0);
                        }
                    }
                }
                // Enemy shots without a sprite reach the else branch and draw nothing there, so
                // they appear only through their particles.
                if (slotType[i] != 2 && slotSprite[i] == null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(x, y, 4, 4);
                } else {
                    if (slotType[i] != 2) {
                        slotSprite[i].setFrame(0);
                        slotSprite[i].setPosition(x, y);
                        slotSprite[i].paint(g);
                    } else if (slotSprite[i] != null) {
                        frameIndex[i] = frameTimer[i] >> 2;
                        slotSprite[i].setFrame(frameIndex[i]);
                        slotSprite[i].setPosition(x, y);
                        slotSprite[i].paint(g);
                    }

                    // blinking light on the mine
                    if (slotType[i] == 6) {
                        // Green on every eighth tick (0, 8, 16 and so on, including 40 after the
                        // 35-tick mark) and red on the other ticks past 35. On the remaining ticks
                        // the pixel keeps whatever colour g last held.
                        if (slotTicks[i] % 8 == 0) {
                            g.setColor(0x00FF00);
                        } else if (slotTicks[i] > 35) {
                            g.setColor(0xFF0000);
                        }

                        // The light is a single pixel at offset (7, 5) inside the mine sprite.
                        g.fillRect(x + 7, y + 5, 1, 1);
                    }
                }
            }
        }
    }
}
