import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Main game canvas.
 *
 *  - Owns the main game loop (run on a background Thread).
 *  - Drives a state machine over {@code mode} (title screens, menus, gameplay, loading, etc.).
 *  - Reads key input (MIDP key codes + game actions) into key flags and the movement key mask.
 */
final class GameCanvas
    extends Canvas
    implements Runnable, Tickable
{
    public static int score;
    public static int enemyCount;
    public static int money;
    static GameCanvas instance;
    private int menuIndex = 0;
    private boolean fadePending;
    private boolean fadeActive;
    static byte levelIndex;
    private static byte phase;
    private static boolean paused;
    public static int[] owned;
    public static int[] columnX;
    private static int[] slotTempVelocity;
    private static int[] slotTargetFixed;
    private static int[] slotGravity;
    private static int[] slotSpring;
    private static int[] frameIndices;
    private static int[] rowY;
    public static boolean[] enabledFlags;
    private int frameTimer;
    public static byte stage;
    public static boolean levelLoaded;
    private static boolean landedFlag;
    private static byte idleTicks;
    private static byte itemCount;
    public static int[] digX;
    public static int[] digY;
    public static byte animState;
    public static byte bottomMargin;
    private int[] panelPos;
    private int[] panelXFixed;
    public static boolean debugMode = false;
    public static boolean[] animating;
    public static int levelTimer;
    public static boolean gameStarted;
    private static int phase2;
    private static int roundStage;
    private static int[] comboBonuses;
    public static boolean paused2;
    private static boolean inTutorial;
    private static boolean bonusPending;
    private static int frameTicks;
    public static int savedX;
    public static int lives;
    private static int exitTimer;
    private static int savedCellX;
    private static int savedCellY;
    private static int savedCamX;
    private static int savedCamY;
    private static boolean[] resetFlags;
    private static int[] counters;
    private static int counter;
    public static int kills;
    private static boolean dirty;
    public static int pickupCount;
    public static int ghostKills;
    private static boolean mineManiac;
    private static boolean grenadeer;
    public static boolean fromMenu;
    private int resumeStage = 0;
    private GameScreen displayNext;
    private LevelLoader world;
    private WeaponSystem level;
    private Sound renderer;
    private Storage storage;
    private String[] levelNames;
    private int aimOffset = 0;
    static int mode = 0;
    public static long frameTime = 0L;
    static boolean jumping;
    static int difficulty;
    private static int idleCounter;
    private static long lastTickMs = 0L;
    private Thread loopThread;
    private int nextState = 0;
    private static boolean hasKeyFlag;

    private static int gameAction;
    static int keyMask;
    private static boolean keyDown;
    private static int lastKey;

    private static boolean fireHeld;
    private static boolean key1Held;
    private static boolean key2Held;
    private static boolean key3Held;
    private static boolean key4Held;
    private static boolean key5Held;
    private static boolean key6Held;
    private static boolean key7Held;
    private static boolean key8Held;
    private static boolean key9Held;

    private static int fireKey;
    private static int backKey;

    /**
     * Loop body runs while this thread is still the registered loop thread; replacing or clearing
     * loopThread ends the loop after the current pass.
     */
    public final void run() {
        while (this.loopThread == Thread.currentThread()) {
            Thread.yield();
            
            long loopStart = System.currentTimeMillis();
            
            try {
                // The short sleep keeps the busy loop from starving other threads between ticks;
                // an interrupt is ignored.
                Thread.sleep(1L);
            } catch (Throwable throwable) {}
            // Ticks run at most once per 20 ms, and only while this canvas is the visible
            // Displayable, so a dialog or other screen freezes the state machine.
            if (loopStart - lastTickMs >= 20L && Display.getDisplay(MainMidlet.instance).getCurrent() == this) {
                String str = "mode: " + mode;
                System.out.println(str);
                
                switch (mode) {
                    case 0:
                        break;
                    case 1:
                        // Adds 100 per tick, so 2000 is reached after 20 ticks (at least 400 ms at
                        // the 20 ms tick floor) before loading toward state 1.
                        if ((idleCounter += 100) >= 2000) {
                            idleCounter = 0;
                            this.nextState = 1;
                            mode = 22;
                        } 
                        repaint();
                        break;
                    
                    case 2:
                        // 7000 is reached after 70 ticks (at least 1.4 s) before the panel is
                        // reset and mode 3 starts.
                        if ((idleCounter += 100) >= 7000) {
                            idleCounter = 0;
                            mode = 3;
                            enabledFlags[0] = false;
                            // Panel 0 starts at 128 + aimOffset, while stepPhysics0 targets 128 -
                            // aimOffset, so the spring has a distance to travel once enabled.
                            this.panelPos[0] = 128 + this.aimOffset;
                            this.panelXFixed[0] = this.panelPos[0] << 12;
                        } 
                        repaint();
                        break;
                    
                    case 3:
                        if (!Sound.isIdle())
                          this.renderer.tick(); 
                        // Wraps levelIndex so stepping past either end of levelNames lands on the
                        // other end; the two checks must stay in this order.
                        if (levelIndex > this.levelNames.length - 1)
                          levelIndex = 0; 
                        if (levelIndex < 0)
                          levelIndex = (byte)(this.levelNames.length - 1); 
                        stepPhysics0();
                        repaint();
                        break;
                    
                    case 4:
                        stepPhysics0();
                        repaint();
                        break;
                    
                    case 5:
                        this.panelXFixed[1] = 0;
                        pickupCount = 0;
                        ghostKills = 0;
                        PowerUpManager.update();
                        
                        prepareStart();
                        
                        // A checkpoint is only counted while the hero is alive, all figures are
                        // idle and the game is not paused; stage 9 never checkpoints.
                        if (stage != 9 && LevelLoader.player.health > 0 && LevelLoader.isAllFiguresInactive() && !paused)
                          saveCheckpoint(); 
                        
                        // Death is checked before the rest of the tick so the save menu opens in
                        // the same tick, but the remaining steps still run with their own health
                        // checks.
                        if (LevelLoader.player.health <= 0) {
                            Assets.loadPending = false;
                            openSaveMenu();
                        } 
                        
                        WeaponSystem.updateCharge();
                        checkTriggers();
                        
                        if (LevelLoader.player.health > 0)
                          syncLeftBlock(); 
                        
                        if (LevelLoader.player.health > 0)
                          handleEvents(); 
                        // Speed depends on two switches: before gameStarted it is 40, or 56 with
                        // power-up 5; after it, 14, or 28 with power-up 5.
                        if (LevelLoader.player.health > 0) {
                            if (!gameStarted) {
                              if (PowerUpManager.active[5]) {
                                Figure.defaultSpeed = 56;
                              } else {
                                Figure.defaultSpeed = 40;
                              } 
                            } else if (PowerUpManager.active[5]) {
                              Figure.defaultSpeed = 28;
                            } else {
                              Figure.defaultSpeed = 14;
                            } 
                            
                            // On stage 9 the hero and figures stop moving once enemies[1] has no
                            // health left.
                            if (stage != 9 || LevelLoader.enemies[1].health > 0) {
                              LevelLoader.moveHeroByKeys();
                              advanceStage();
                              LevelLoader.renderFigures();
                              LevelLoader.updateCamera();
                            } 
                            
                            this.resumeStage = money + score;
                        } 
                        
                        if (LevelLoader.player.health > 0)
                          updateRound(); 
                        if (stage != 9 || LevelLoader.enemies[1].health > 0)
                          updateZombieDigging(); 
                        // Elapsed time since the end of the previous tick, in ms; it feeds
                        // updateTimers and phase2, so it must be set before them.
                        frameTime = System.currentTimeMillis() - lastTickMs;
                        updateTimers();
                        repaint();
                        break;
                    
                    case 6:
                        WeaponSystem.updateCharge();
                        // Only in the first round stage, each held number key except 5 stores its
                        // own digit at its own index, so eight distinct keys fill indices 1-4 and
                        // 6-9.
                        if (roundStage == 0) {
                          if (key1Held)
                            comboBonuses[1] = 1; 
                          if (key2Held)
                            comboBonuses[2] = 2; 
                          if (key3Held)
                            comboBonuses[3] = 3; 
                          if (key4Held)
                            comboBonuses[4] = 4; 
                          if (key6Held)
                            comboBonuses[6] = 6; 
                          if (key7Held)
                            comboBonuses[7] = 7; 
                          if (key8Held)
                            comboBonuses[8] = 8; 
                          if (key9Held)
                            comboBonuses[9] = 9; 
                          // All eight entries filled advances the round and jumps to mode 17.
                          if (ArrayUtil.countFilled(comboBonuses) == 8) {
                            roundStage++;
                            mode = 17;
                          } 
                        } 
                        // idleTicks is shared with saveCheckpoint; here 21 idle ticks in a row
                        // also advance the round.
                        if (LevelLoader.player.health > 0 && LevelLoader.isAllFiguresInactive() && !paused)
                          if (++idleTicks > 20) {
                              mode = 17;
                              idleTicks = 0;
                              roundStage++;
                          }  
                        
                        if (LevelLoader.player.health <= 0)
                            openSaveMenu();
                        
                        WeaponSystem.updateCharge();
                        checkTriggers();
                        syncLeftBlock();
                        handleEvents();
                        if (LevelLoader.player.health > 0) {
                            LevelLoader.moveHeroByKeys();
                            advanceStage();
                        } 
                        if (roundStage > 0)
                            LevelLoader.renderFigures(); 
                        LevelLoader.updateCamera();
                        if (LevelLoader.player.health > 0)
                            updateRound(); 
                        if (roundStage > 0)
                          updateZombieDigging(); 
                        frameTime = System.currentTimeMillis() - lastTickMs;
                        updateTimers();
                        // A negative phase2 stops this accumulation; a non-negative value counts
                        // elapsed ms.
                        if (phase2 >= 0)
                          phase2 = (int)(phase2 + frameTime); 
                        repaint();
                        break;
                    
                    case 7:
                        itemCount = 0;
                        // Panel slot 2 is a copy of the slot-0 spring with target 64 and damping
                        // -9 instead of -8.
                        columnX[2] = 64;
                        slotTargetFixed[2] = columnX[2] << 12;
                        slotGravity[2] = -30;
                        slotSpring[2] = -9;
                        frameIndices[2] = 1;
                        if (enabledFlags[2]) {
                          // Snap rule: when velocity is below 10 and the panel has reached the
                          // target (pos - 1 < target), velocity is zeroed so it settles instead of
                          // oscillating.
                          if (rowY[2] < 10 && this.panelPos[2] - 1 < columnX[2])
                            rowY[2] = 0; 
                          // Fixed point with 12 fractional bits: 64 << 12 = 262144. The shift
                          // applies to the whole sum, e.g. -30 * 4096 + -9 * 0 = -122880, >> 6
                          // gives -1920.
                          slotTempVelocity[2] = slotGravity[2] * (this.panelXFixed[2] - slotTargetFixed[2]) + slotSpring[2] * rowY[2] >> 6;
                          rowY[2] += slotTempVelocity[2];
                          // Position advances by the new velocity plus half the acceleration, a
                          // semi-implicit step.
                          this.panelXFixed[2] += rowY[2] + slotTempVelocity[2] / 2;
                          this.panelPos[2] = this.panelXFixed[2] >> 12;
                        } 
                        repaint();
                        break;
                    
                    case 8:
                        columnX[1] = 64;
                        slotTargetFixed[1] = columnX[1] << 12;
                        slotGravity[1] = -30;
                        slotSpring[1] = -8;
                        frameIndices[1] = 1;
                        if (enabledFlags[1]) {
                          if (rowY[1] < 10 && this.panelPos[1] - 1 < columnX[1])
                            rowY[1] = 0; 
                          slotTempVelocity[1] = slotGravity[1] * (this.panelXFixed[1] - slotTargetFixed[1]) + slotSpring[1] * rowY[1] >> 6;
                          rowY[1] += slotTempVelocity[1];
                          this.panelXFixed[1] += rowY[1] + slotTempVelocity[1] / 2;
                          this.panelPos[1] = this.panelXFixed[1] >> 12;
                        } 
                        // Saves the camera while the checkpoint panel is shown so restoreState can
                        // put it back after a reload.
                        savedCamX = LevelLoader.cameraX;
                        savedCamY = LevelLoader.cameraY;
                        repaint();
                        break;
                    case 9:
                        repaint();
                        break;
                    case 10:
                        repaint();
                        break;
                    case 11:
                        repaint();
                        break;
                    case 12:
                        repaint();
                        break;
                    case 13:
                        break;
                    case 14:
                        // Loading advances one step per tick until Assets.ready, then the "B"
                        // screen is shown.
                        if (!Assets.ready) {
                            Assets.advance();
                        } else {
                            Storage.show("B");
                        } 
                        repaint();
                        break;
                    
                    case 15:
                        exitTimer++;
                        // Once no load is pending, assets are reset and panel 0 is moved back to
                        // its start and disabled.
                        if (!Assets.loadPending) {
                            Assets.reset();
                            enabledFlags[0] = false;
                            this.panelPos[0] = 128 + this.aimOffset;
                            this.panelXFixed[0] = this.panelPos[0] << 12;
                            this.frameTimer = 0;
                        } 
                        repaint();
                        break;
                    
                    case 16:
                        PowerUpManager.immortalityActive = false;
                        Figure.defaultSpeed = 40;
                        dirty = true;
                        // Without paused2 a fresh level is built; with paused2 the saved "B"
                        // record is loaded and the current stage is rebuilt, keeping stage instead
                        // of resetting it to 0.
                        if (!paused2) {
                            loadLevel();
                        } else if (paused2) {
                            if (!Assets.loaded) {
                                ArrayUtil.clear(Stats.values);
                                ArrayUtil.clear(WeaponSystem.comboBonusesDummy);
                                ArrayUtil.clear(WeaponSystem.flashState);
                                ArrayUtil.clear(comboBonuses);
                                Assets.prepare();
                                this.storage.load("B");
                                this.world.loadLevel(difficulty);
                                initSlots();
                                initZombieDigging();
                                this.storage.load("B");
                                ArrayUtil.clear(digX);
                                // Empty array is only a default; selectLevelData replaces it for
                                // difficulties 0 to 4.
                                byte[] levelData = new byte[0];
                                if (stage != 9) {
                                  LevelLoader.initFigures((selectLevelData(levelData))[stage], LevelLoader.scratchBytes[stage], 0);
                                } else if (stage == 9) {
                                  LevelLoader.initFigures((levelData = selectLevelData(levelData))[stage], 0, 0);
                                  // Stage 9 also places the boss and hero; note the first two
                                  // coordinates differ from those used in loadLevel.
                                  LevelLoader.initBossAndHero(300, 400, 340, 150);
                                } 
                                ParticleSystem.saveParticles();
                                ParticleSystem.savePopups();
                                PowerUpManager.reset();
                                this.panelPos[0] = 128 + this.aimOffset;
                                this.panelXFixed[0] = this.panelPos[0] << 12;
                                enabledFlags[0] = false;
                                enabledFlags[1] = false;
                                WeaponSystem.hitFlag = false;
                                this.storage.load("B");
                                restoreState();
                            } 
                        } 
                        repaint();
                        break;
                    case 17:
                        repaint();
                        break;
                    case 18:
                        repaint();
                        break;
                    case 19:
                        repaint();
                        break;
                    case 20:
                        repaint();
                        break;
                    case 21:
                        break;
                    case 22:
                        // Loading hub: nextState picks which asset step runs and which mode
                        // follows once that step reports done; until then the mode stays 22 and
                        // the step is retried each tick.
                        if (this.nextState == 20) {
                          Assets.startStepA();
                          if (Assets.stepDoneA)
                            mode = 1; 
                        } 
                        if (this.nextState == 1) {
                          Assets.startStepB();
                          if (Assets.stepDoneB)
                            mode = 19; 
                        } 
                        if (this.nextState == 19) {
                          Assets.startStepA();
                          if (Assets.stepDoneA)
                            mode = 2; 
                        } 
                        if (this.nextState == 3) {
                          Assets.advance();
                          if (Assets.ready)
                            mode = 10; 
                        } 
                        if (this.nextState == 4) {
                          Assets.startStepA();
                          if (Assets.stepDoneA)
                            mode = 2; 
                        } 
                        if (this.nextState == 7) {
                          Assets.startStepA();
                          if (Assets.stepDoneA)
                            mode = 2; 
                        } 
                        if (this.nextState == 5) {
                          Assets.advance();
                          if (Assets.ready)
                            mode = 18; 
                        } 
                        if (this.nextState == 17) {
                          Assets.advance();
                          if (Assets.ready)
                            mode = 10; 
                        } 
                        // For nextState 18, a missing key flag off difficulty 3 goes to mode 10,
                        // the key flag on difficulty 3 goes to mode 14; any other combination
                        // stays in mode 22.
                        if (this.nextState == 18 && !hasKeyFlag && difficulty != 3) {
                          Assets.advance();
                          if (Assets.ready)
                            mode = 10; 
                        } 
                        if (this.nextState == 18 && hasKeyFlag && difficulty == 3) {
                          Assets.advance();
                          if (Assets.ready)
                            mode = 14; 
                        } 
                        if (this.nextState == 14) {
                          Assets.startStepA();
                          if (Assets.stepDoneA) {
                            // Mode 21 does nothing, so the loop idles while displayNext is
                            // current; resumeStage carries money + score from the last live tick.
                            mode = 21;
                            leaveCanvas();
                            Display.getDisplay(MainMidlet.instance).setCurrent(this.displayNext);
                            this.displayNext.resume(this.resumeStage);
                            this.displayNext.show();
                            Thread.yield();
                          } 
                        } 
                        repaint();
                        break;
                }
                
                System.currentTimeMillis();
                
                // Tick end time, used both for the 20 ms gate and for the next frameTime.
                lastTickMs = System.currentTimeMillis();
            } 
        } 
    }

    /**
     * Steps the damped spring animation of panel slot 0 toward its target position
     * (fixed point, 12 fractional bits).
     */
    private void stepPhysics0() {
        columnX[0] = 128 - this.aimOffset;
        slotTargetFixed[0] = columnX[0] << 12;
        slotGravity[0] = -30;
        slotSpring[0] = -8;
        frameIndices[0] = 1;
        if (enabledFlags[0]) {
          if (rowY[0] < 10 && this.panelPos[0] - 1 < columnX[0]) {
            rowY[0] = 0;
            landedFlag = true;
          } 
          slotTempVelocity[0] = slotGravity[0] * (this.panelXFixed[0] - slotTargetFixed[0]) + slotSpring[0] * rowY[0] >> 6;
          rowY[0] += slotTempVelocity[0];
          this.panelXFixed[0] += rowY[0] + slotTempVelocity[0] / 2;
          this.panelPos[0] = this.panelXFixed[0] >> 12;
        } 
    }

    /**
     * Runs only while Assets.loaded is false; tables are cleared before Assets.prepare and the
     * level load so stale values do not survive into the new level.
     */
    private void loadLevel() {
        if (!Assets.loaded) {
            ArrayUtil.clear(owned);
            ArrayUtil.clear(Stats.values);
            ArrayUtil.clear(WeaponSystem.comboBonusesDummy);
            ArrayUtil.clear(WeaponSystem.flashState);
            ArrayUtil.clear(comboBonuses);
            WeaponSystem.resetTables();
            Assets.prepare();
            this.world.loadLevel(difficulty);
            stage = 0;
            if (!inTutorial) {
                initSlots();
            } else {
                // The tutorial skips the per-difficulty slot table and only sets entry 0.
                LevelLoader.scratchBytes[0] = 0; 
            }
            // resetFlags and counters must hold at least 20 entries.
            for (int i = 0; i < 20; i++) {
                resetFlags[i] = false;
                counters[i] = 0;
                counter = 0;
            } 
            initZombieDigging();
            ArrayUtil.clear(digX);
            owned[0] = 0;
            for (int i = 0; i < animating.length; i++)
                animating[i] = false; 
            // Only animation 0 is active after a load.
            animating[0] = true;
            phase = 0;
            WeaponSystem.weaponType = 0;
            clearRange(owned, 0, ArrayUtil.countFilled(owned) - 1);
            ParticleSystem.saveParticles();
            ParticleSystem.savePopups();
            PowerUpManager.reset();
            WeaponSystem.hasUpgrade = false;
            WeaponSystem.hasUpgradeB = false;
            if (!inTutorial) {
                byte[] levelData = new byte[0];
                LevelLoader.initFigures((selectLevelData(levelData))[stage], LevelLoader.scratchBytes[stage], 0);
                if (stage == 9)
                  LevelLoader.initBossAndHero(400, 300, 340, 150); 
            } else {
                LevelLoader.initFigures(LevelLoader.flagBytes[stage], LevelLoader.scratchBytes[stage], 0);
            }
            Figure.defaultSpeed = 40;
            if (inTutorial) {
              LevelLoader.enemies[1].alive = false;
              LevelLoader.enemies[1].special = false;
            } 
            this.panelPos[0] = 128 + this.aimOffset;
            this.panelXFixed[0] = this.panelPos[0] << 12;
            enabledFlags[0] = false;
            enabledFlags[1] = false;
            WeaponSystem.hitFlag = false;
            // restoreState does nothing here because stage was set to 0 above.
            restoreState();
            copyLevelParams();
        } 
    }

    // Picks the level table for the current difficulty; other values return the argument.
    private static byte[] selectLevelData(byte[] data) {
        if (difficulty == 4) {
            data = LevelLoader.flagBytes;
        } else if (difficulty == 0) {
            data = LevelLoader.thresholdsA;
        } else if (difficulty == 1) {
            data = LevelLoader.thresholdsB;
        } else if (difficulty == 2) {
            data = LevelLoader.thresholdsC;
        } else if (difficulty == 3) {
            data = LevelLoader.thresholdsD;
        } 
        return data;
    }

    private void restoreState() {
        // Stage 0 keeps the camera and map size set by the level load; later stages restore the
        // values saved at the last checkpoint.
        if (stage != 0) {
            LevelLoader.cameraX = savedCamX;
            LevelLoader.cameraY = savedCamY;
            this.world.levelRenderer.mapWidth = savedCellX;
            this.world.levelRenderer.mapHeight = savedCellY;
        } 
    }

    private static void copyLevelParams() {
        // Entries 4 and 5 are swapped on purpose in this mapping: sizeE reads index 5 and sizeF
        // reads index 4.
        WeaponSystem.sizeA = WeaponSystem.slotTableSet[0][0];
        WeaponSystem.sizeB = WeaponSystem.slotTableSet[0][1];
        WeaponSystem.sizeC = WeaponSystem.slotTableSet[0][2];
        WeaponSystem.sizeD = WeaponSystem.slotTableSet[0][3];
        WeaponSystem.sizeE = WeaponSystem.slotTableSet[0][5];
        WeaponSystem.sizeF = WeaponSystem.slotTableSet[0][4];
        WeaponSystem.sizeG = WeaponSystem.slotTableSet[0][6];
        WeaponSystem.sizeH = WeaponSystem.slotTableSet[0][7];
    }

    private static void initSlots() {
        // Difficulty 0 groups the nine stages as 0,0,1,1,2,2,2,3,3; other difficulties set entry 0
        // to 0 and entries 2-8 to 1-7, leaving entry 1 unchanged.
        if (difficulty == 0) {
            for (int i = 0; i < 2; i++)
                LevelLoader.scratchBytes[i] = 0; 
            for (int j = 2; j < 4; j++)
                LevelLoader.scratchBytes[j] = 1; 
            for (int k = 4; k < 7; k++)
                LevelLoader.scratchBytes[k] = 2; 
            for (int m = 7; m < 9; m++)
                LevelLoader.scratchBytes[m] = 3; 
        } else {
            for (int i = 0; i < 1; i++)
                LevelLoader.scratchBytes[0] = 0; 
            for (int j = 2; j < 9; j++)
                LevelLoader.scratchBytes[j] = (byte)(j - 1); 
        } 
    }

    private void updateTimers() {
        // Shot cooldown: while active, elapsed ms accumulate until WeaponSystem.currentDamage,
        // then another shot is allowed via fadePending.
        if (this.fadeActive) {
            this.menuIndex = (int)(this.menuIndex + frameTime);
            if (this.menuIndex >= WeaponSystem.currentDamage) {
                this.fadePending = true;
                this.fadeActive = false;
                this.menuIndex = 0;
            } 
        } 
        // Counts down to index 1, so enemies[0] is never updated here; each timer is compared with
        // maxHealth as its length in ms.
        for (int i = kills - 1; i > 0; i--) {
            if (LevelLoader.enemies[i].hasHit) {
                LevelLoader.enemies[i].rounds = (int)(LevelLoader.enemies[i].rounds + frameTime);
                if (LevelLoader.enemies[i].rounds >= LevelLoader.enemies[i].maxHealth) {
                    LevelLoader.enemies[i].canAttack = true;
                    LevelLoader.enemies[i].hasHit = false;
                    LevelLoader.enemies[i].rounds = 0;
                } 
            } 
        } 
        for (int i = kills - 1; i > 0; i--) {
            if (LevelLoader.enemies[i].finished) {
                LevelLoader.enemies[i].phase = (int)(LevelLoader.enemies[i].phase + frameTime);
                if (LevelLoader.enemies[i].phase >= LevelLoader.enemies[i].maxHealth) {
                    LevelLoader.enemies[i].canStrike = true;
                    LevelLoader.enemies[i].finished = false;
                    LevelLoader.enemies[i].phase = 0;
                } 
            } 
        } 
    }

    private void saveCheckpoint() {
        // Needs 21 consecutive qualifying ticks; the counter is shared with mode 6, so switching
        // modes can carry a partial count.
        if (++idleTicks > 20) {
            for (int i = 0; i < 20; i++)
                resetFlags[i] = false; 
            savedX = LevelLoader.player.tileX;
            lives = LevelLoader.player.tileY;
            savedCellX = this.world.levelRenderer.mapWidth;
            savedCellY = this.world.levelRenderer.mapHeight;
            savedCamX = LevelLoader.cameraX;
            savedCamY = LevelLoader.cameraY;
            // The hero's facing is stored with the checkpoint so a reload keeps the direction.
            LevelLoader.heroId = LevelLoader.player.facing;
            mode = 8;
            idleTicks = 0;
            dirty = true;
        } 
    }

    /**
     * Shown on death; mode 15 then waits for Assets.loadPending to clear.
     */
    private void openSaveMenu() {
        Storage.show("RS_LOADSAVE");
        Assets.reset();
        this.renderer.flush();
        mode = 15;
    }

    private void handleEvents() {
        // A shot needs fire or key 5 held, the shot state ready and the cooldown finished; on
        // stage 9 it also needs enemies[1] alive.
        if ((stage != 9 || LevelLoader.enemies[1].health > 0) && (key5Held || fireHeld) && 
                WeaponSystem.shotState && this.fadePending && !this.fadeActive) {
            // Types 6 and 7 fire without consuming a slot.
            if (WeaponSystem.weaponType < 6) {
              WeaponSystem.consumeSlot(WeaponSystem.weaponType);
            }
            frameTicks++;
            LevelLoader.player.armed = true;
            
            switch (WeaponSystem.weaponType) {
                case 0:
                    this.renderer.play(0, 1, 0);
                    jumping = true;
                    WeaponSystem.weaponType = 0;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 1:
                    this.renderer.play(0, 2, 0);
                    
                    jumping = true;
                    WeaponSystem.weaponType = 1;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 2:
                    this.renderer.play(0, 3, 0);
                    
                    jumping = true;
                    WeaponSystem.weaponType = 2;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 3:
                    this.renderer.play(0, 4, 0);
                    jumping = true;
                    WeaponSystem.weaponType = 3;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 4:
                    this.renderer.play(0, 6, 0);
                    WeaponSystem.weaponType = 4;
                    // Type 4 aims a shot level.range tiles left of the hero along the same row.
                    WeaponSystem.spawnShot(LevelLoader.player.tileX, LevelLoader.player.tileY, LevelLoader.player.tileX - this.level.range, LevelLoader.player.tileY, 4, LevelLoader.player.facing);
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 5:
                    this.renderer.play(0, 7, 0);
                    
                    jumping = true;
                    WeaponSystem.weaponType = 5;
                    mineManiac = false;
                    grenadeer = false;
                    break;
                case 6:
                    WeaponSystem.weaponType = 6;
                    WeaponSystem.spawnShot(LevelLoader.player.tileX, LevelLoader.player.tileY, 20, 20, 5, LevelLoader.player.facing);
                    mineManiac = false;
                    break;
                case 7:
                    WeaponSystem.weaponType = 7;
                    WeaponSystem.spawnShot(LevelLoader.player.tileX, LevelLoader.player.tileY, 20, 20, 6, LevelLoader.player.facing);
                    grenadeer = false;
                    break;
            } 
            
            // Starts the cooldown so one key press cannot fire on every tick.
            this.fadeActive = true;
            this.fadePending = false;
        } 
    }

    private static void syncLeftBlock() {
        // While fire is held, armed follows jumping; without the key held, armed is left as it is.
        if ((key5Held || fireHeld) && jumping && LevelLoader.player.active)
          LevelLoader.player.armed = true; 
        if ((key5Held || fireHeld) && !jumping && LevelLoader.player.active)
          LevelLoader.player.armed = false; 
    }

    private void checkTriggers() {
        // Every zero entry plays the sound, so several zero entries replay it in the same tick.
        for (int i = 0; i < WeaponSystem.flashState.length; i++) {
            if (WeaponSystem.flashState[i] == 0)
                this.renderer.play(0, 5, 1); 
        } 
        for (int i = 0; i < kills; i++) {
            if (LevelLoader.enemies[i].justKilled) {
                this.renderer.stopAll();
                LevelLoader.enemies[i].justKilled = false;
            } 
        } 
    }

    private static void updateKeyFlags(int key) {
        // Each press rewrites every flag, so only the most recent key counts as held. Key codes
        // 49-57 are the MIDP digit keys 1-9; game action 8 is FIRE.
        fireHeld = (keyDown && (key == 53 || gameAction == 8));
        key1Held = (keyDown && key == 49);
        key2Held = (keyDown && key == 50);
        key3Held = (keyDown && key == 51);
        key4Held = (keyDown && key == 52);
        key5Held = (keyDown && key == 53);
        key6Held = (keyDown && key == 54);
        key7Held = (keyDown && key == 55);
        key8Held = (keyDown && key == 56);
        key9Held = (keyDown && key == 57);
    }

    protected final void keyPressed(int keyCode) {
        keyDown = true;
        lastKey = keyCode;
        // 9999 matches no game action, so the fire and back soft keys never map to a direction.
        gameAction = 9999;
        if (lastKey != fireKey && lastKey != backKey)
            gameAction = getGameAction(lastKey); 
        int keyCode2 = keyCode;
        updateKeyFlags(keyCode);
        switch (mode) {
            case 5:
            case 6:
                // Diagonal keys set two direction bits and clear the others.
                if (keyCode2 == 57) {
                    // Mask bits: 0x2 up, 0x40 down, 0x4 left, 0x20 right. Key 9 sets down and
                    // right and clears up and left.
                    keyMask |= 0x40;
                    keyMask |= 0x20;
                    keyMask &= ~0x6;
                    break;
                } 
                if (keyCode2 == 51) {
                    keyMask |= 0x2;
                    keyMask |= 0x20;
                    keyMask &= ~0x44;
                    break;
                } 
                if (keyCode2 == 55) {
                    keyMask |= 0x40;
                    keyMask |= 0x4;
                    keyMask &= ~0x22;
                    break;
                } 
                if (keyCode2 == 49) {
                    keyMask |= 0x2;
                    keyMask |= 0x4;
                    keyMask &= ~0x60;
                    break;
                } 
                // Single directions use the digit or the MIDP game action (6 DOWN, 1 UP, 2 LEFT, 5
                // RIGHT); left and right clear each other, up and down do not.
                if (keyCode2 == 56 || gameAction == 6) {
                  keyMask |= 0x40;
                  break;
                } 
                if (keyCode2 == 50 || gameAction == 1) {
                  keyMask |= 0x2;
                  break;
                } 
                if (keyCode2 == 52 || gameAction == 2) {
                  keyMask |= 0x4;
                  keyMask &= ~0x20;
                  break;
                } 
                if (keyCode2 == 54 || gameAction == 5) {
                  keyMask |= 0x20;
                  keyMask &= ~0x4;
                  break;
                } 
                if (keyCode2 == 53 || gameAction == 8) {
                  // Fire is added rather than ORed, so repeated presses add to the count in the
                  // mask.
                  keyMask += 256;
                  break;
                } 
                if (keyCode2 == fireKey) {
                  keyMask |= 0x200;
                  break;
                } 
                if (keyCode2 == backKey)
                  keyMask |= 0x400; 
                break;
        } 
    }
}
