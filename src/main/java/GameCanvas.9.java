import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

final class GameCanvas extends Canvas implements Runnable, Tickable
{
    public static int score;
    public static int enemyCount;
    public static int money;
    static GameCanvas instance;
    private boolean fadePending;
    static byte levelIndex;
    private static byte upgradeIndex;
    private static byte phase;
    private static boolean paused;
    public static int owned[];
    public static int columnX[];
    public static boolean enabledFlags[];
    public static byte stage;
    public static boolean levelLoaded;
    private static boolean landedFlag;
    private static byte idleTicks;
    private static byte menuItem;
    private static byte itemCount;
    private static boolean upgradeDirty;
    public static int digX[];
    public static byte animState;
    public static byte bottomMargin;
    private int panelPos[];
    private int panelXFixed[];
    public static boolean debugMode;
    public static boolean animating[];
    public static boolean gameStarted;
    private static int phase2;
    private static int roundStage;
    private static int comboBonuses[];
    public static boolean paused2;
    private static boolean inTutorial;
    private static boolean bonusPending;
    private static int frameTicks;
    private static int hitCount;
    private static byte skipState;
    public static int lives;
    private static int exitTimer;
    private static int savedCamX;
    private static int savedCamY;
    private static boolean awardsPending;
    private int kickback;
    private int cursorPos;
    private static int lineHeight;
    private static boolean dirty;
    private int menuCursor;
    private static boolean hasContinue;
    private static int achievementTimer;
    private static boolean achievementShown;
    private static int awardTimer;
    private static boolean awardGiven;
    private static boolean mineManiac;
    private static boolean grenadeer;
    public static boolean countA;
    public static boolean countB;
    private static boolean classic;
    public static boolean countD;
    private static int tallyA;
    private static int tallyB;
    private static int classicCount;
    private static int flawlessCount;
    private String awardLabels[];
    public static boolean fromMenu;
    private int resumeStage;
    private MenuList displayNext;
    private LevelLoader world;
    private Sound renderer;
    private Storage storage;
    private String levelNames[];
    private String menuLabelsAlt[];
    private String menuLabels[];
    private int aimOffset;
    private boolean confirmExit;
    private int nextScreen;
    private int listScroll;
    private Vector itemList;
    public static int centerOffset;
    static int mode;
    static int difficulty;
    private static int idleCounter;
    private int nextState;
    private static boolean hasKeyFlag;
    private static boolean canFire;
    private static int gameAction;
    
   static int keyMask;
   private static boolean keyDown;
   private static int fireKey;
   private static int backKey;

   /**
    * Handles every key release: clears the held-direction bits in keyMask, moves menu cursors, and
    * runs the action bound to the key in the current mode. Key codes 48 to 57 are the MIDP number
    * keys '0' to '9', 35 is '#' and 42 is '*'.
    */
   protected final void keyReleased(int i) {
     try
     {
	        // 9999 matches no MIDP game action, so the soft keys (fireKey, backKey) never also
	        // trigger the up, down, left, right or fire branches below.
	        gameAction = 9999;
	       if(fireKey != i && backKey != i) {
	         // getGameAction maps device keys to MIDP actions: UP=1, LEFT=2, RIGHT=5, DOWN=6,
	         // FIRE=8. Either the number key or the matching action enters each branch.
	         gameAction = getGameAction(i);
	       }	        
	        if(i == 57) 
	        {
	            // Key 9 is a diagonal. ~96 clears both bit 32 (right) and bit 64 (down).
	            keyMask &= -97;
	            keyDown = false;
	        } else
	        if(i == 51) 
	        {
	            // Key 3 is a diagonal. ~34 clears bit 2 (up) and bit 32 (right).
	            keyMask &= -35;
	            keyDown = false;
	        } else
	        if(i == 55) 
	        {
	            // Key 7 is a diagonal. ~68 clears bit 4 (left) and bit 64 (down).
	            keyMask &= -69;
	            keyDown = false;
	        } else
	        if(i == 49) 
	        {
	            // Key 1 is a diagonal. ~6 clears bit 2 (up) and bit 4 (left).
	            keyMask &= -7;
	            keyDown = false;
	        } else
	        if(i == 56 || gameAction == 6) 
	        {
	            // Down releases bit 64 only, the same bit that keys 7 and 9 clear.
	            keyMask &= -65;
	            // Stops when four rows are left, so the scrolled list always fills a four-line
	            // window. With 10 items, listScroll ends at 6.
	            if(mode == 19 && listScroll < itemList.size() - 4)
	            {
	                listScroll++;
	            }
	            if(mode == 12)
	            {
	                // The settings menu has exactly five rows, 0 to 4, and wraps around in both
	                // directions.
	                if(++menuItem > 4)
	                {
	                    menuItem = 0;
	                }
	                if(menuItem < 0)
	                {
	                    menuItem = 4;
	                }
	            }
	            if(mode == 3 || mode == 4)
	            {
	                // levelIndex is shared by two menus. mode 3 wraps over levelNames and mode 4
	                // over menuLabelsAlt, so the bound must match the menu being shown.
	                levelIndex++;
	                if(mode == 3)
	                {
	                    if(levelIndex > levelNames.length - 1)
	                    {
	                        levelIndex = 0;
	                    }
	                    if(levelIndex < 0)
	                    {
	                        levelIndex = (byte)(levelNames.length - 1);
	                    }
	                } else
	                if(mode == 4)
	                {
	                    if(levelIndex > menuLabelsAlt.length - 1)
	                    {
	                        levelIndex = 0;
	                    }
	                    if(levelIndex < 0)
	                    {
	                        levelIndex = (byte)(menuLabelsAlt.length - 1);
	                    }
	                }
	            }
	            if(mode == 7)
	            {
	                // Not clamped here. The range of upgradeIndex is kept only by the left/right
	                // handling and by what the shop screen reads.
	                upgradeIndex++;
	            }
	            // No wrap here. itemCount stops at the last entry of menuLabels.
	            if(mode == 9 && itemCount < (byte)menuLabels.length - 1)
	            {
	                itemCount++;
	            }
	            keyDown = false;
	        } else
	        if(i == 50 || gameAction == 1) 
	        {
	            // Up releases bit 2, the same bit that keys 1 and 3 clear.
	            keyMask &= -3;
	            if(mode == 19 && listScroll > 0)
	            {
	                listScroll--;
	            }
	            if(mode == 12)
	            {
	                // Because menuItem is a byte, 0 minus 1 gives -1, which the next check wraps
	                // to 4.
	                if(--menuItem > 4)
	                {
	                    menuItem = 0;
	                }
	                if(menuItem < 0)
	                {
	                    menuItem = 4;
	                }
	            }
	            if(mode == 3 || mode == 4)
	            {
	                levelIndex--;
	                if(mode == 3)
	                {
	                    if(levelIndex > levelNames.length - 1)
	                    {
	                        levelIndex = 0;
	                    }
	                    if(levelIndex < 0)
	                    {
	                        levelIndex = (byte)(levelNames.length - 1);
	                    }
	                } else
	                if(mode == 4)
	                {
	                    if(levelIndex > menuLabelsAlt.length - 1)
	                    {
	                        levelIndex = 0;
	                    }
	                    if(levelIndex < 0)
	                    {
	                        levelIndex = (byte)(menuLabelsAlt.length - 1);
	                    }
	                }
	            }
	            if(mode == 7)
	            {
	                upgradeIndex--;
	            }
	            if(mode == 9 && itemCount > 0)
	            {
	                itemCount--;
	            }
	            keyDown = false;
	        } else
	        if(i == 52 || gameAction == 2) 
	        {
	            // Left releases bit 4.
	            keyMask &= -5;
	            if(mode == 7)
	            {
	                // The shop grid has two columns of four. Indexes 4 to 7 form the right column,
	                // so left moves back by 4 (for example 6 becomes 2).
	                if(upgradeIndex > 3)
	                {
	                    upgradeIndex -= 4;
	                }
	            } else
	            if(mode == 12)
	            {
	                // Left, right and fire all act on the same settings row. For toggles the
	                // direction does not matter, and only the volume rows go down here.
	                switch(menuItem)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        // A short vibration confirms the setting once it is switched on.
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromMenu)
	                        {
	                            // Music is restarted only when the settings screen was not opened
	                            // from the main menu.
	                            renderer.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    // Volume moves in steps of 5 within 0 to 100. Reaching 0 also turns music
	                    // off and stops it.
	                    if(Sound.musicVolume >= 5)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume -= 5);
	                    }
	                    if(Sound.musicVolume <= 0)
	                    {
	                        Sound.musicOn = false;
	                        Sound.setMusicVolume(Sound.musicVolume);
	                        Sound.stopMusic();
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    // Effect volume has no setter call. Only the field changes, and 0 also
	                    // turns effects off.
	                    if(Sound.effectsVolume >= 5)
	                    {
	                        Sound.effectsVolume -= 5;
	                    }
	                    if(Sound.effectsVolume <= 0)
	                    {
	                        Sound.effectsOn = false;
	                    }
	                    break;
	                }
	            }
	            keyDown = false;
	        } else
	        if(i == 54 || gameAction == 5) 
	        {
	            // Right releases bit 32.
	            keyMask &= -33;
	            if(mode == 7)
	            {
	                // Moves from the left column to the right one, for example 2 becomes 6.
	                if(upgradeIndex < 4)
	                {
	                    upgradeIndex += 4;
	                }
	            } else
	            if(mode == 12)
	            {
	                switch(menuItem)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromMenu)
	                        {
	                            renderer.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    // Any volume above 0 turns music back on, so raising the volume re-enables
	                    // a muted track.
	                    if(Sound.musicVolume < 100)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume += 5);
	                    }
	                    if(Sound.musicVolume > 0)
	                    {
	                        Sound.musicOn = true;
	                        Sound.setMusicVolume(Sound.musicVolume);
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    if(Sound.effectsVolume < 100)
	                    {
	                        Sound.effectsVolume += 5;
	                    }
	                    if(Sound.effectsVolume > 0)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;
	                }
	            }
	            keyDown = false;
	        } else
	        if(i == 48) 
	        {
	            keyDown = false;
	        } else
	        if(i == 53 || gameAction == 8) 
	        {
	            // Fire releases bit 256.
	            keyMask &= -257;
	            if(mode == 12)
	            {
	                switch(menuItem)
	                {
	                case 0: // '\0'
	                    if(Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = false;
	                    } else
	                    if(!Sound.vibrationOn)
	                    {
	                        Sound.vibrationOn = true;
	                        Sound.vibrate(200);
	                    }
	                    break;

	                case 1: // '\001'
	                    if(Sound.musicOn)
	                    {
	                        Sound.musicOn = false;
	                        Sound.stopMusic();
	                    } else
	                    if(!Sound.musicOn)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromMenu)
	                        {
	                            renderer.playMusic();
	                        }
	                    }
	                    break;

	                case 2: // '\002'
	                    if(Sound.musicVolume < 100)
	                    {
	                        Sound.setMusicVolume(Sound.musicVolume += 5);
	                    }
	                    if(Sound.musicVolume > 0)
	                    {
	                        Sound.musicOn = true;
	                        if(!fromMenu)
	                        {
	                            renderer.playMusic();
	                        }
	                    }
	                    break;

	                case 3: // '\003'
	                    if(Sound.effectsOn)
	                    {
	                        Sound.effectsOn = false;
	                    } else
	                    if(!Sound.effectsOn)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;

	                case 4: // '\004'
	                    if(Sound.effectsVolume < 100)
	                    {
	                        Sound.effectsVolume += 5;
	                    }
	                    if(Sound.effectsVolume > 0)
	                    {
	                        Sound.effectsOn = true;
	                    }
	                    break;
	                }
	            }
	            // These checks run in order within one press. Stage 2 switches the mode to 8
	            // first, so the stage 3 check cannot also fire on the same press.
	            if(mode == 17 && roundStage == 2)
	            {
	                mode = 8;
	                roundStage++;
	            }
	            if(mode == 17 && roundStage == 3)
	            {
	                // Returns at once so the later mode checks do not act on the new mode 7 during
	                // this press.
	                mode = 7;
	                paused = true;
	                roundStage++;
	                return;
	            }
	            if(mode == 17)
	            {
	                mode = 6;
	            }
	            if(mode == 5)
	            {
	                LevelLoader.player.armed = false;
	            }
	            // Only once resources are loaded. Which play mode follows depends on paused2 and
	            // inTutorial: 5 for normal play, 6 for the tutorial.
	            if(mode == 16 && Assets.resourcesLoaded)
	            {
	                try
	                {
	                    if(!paused2)
	                    {
	                        if(!inTutorial)
	                        {
	                            if(Sound.musicOn)
	                            {
	                                Sound.stopMusic();
	                            }
	                            mode = 5;
	                        } else
	                        {
	                            if(Sound.musicOn)
	                            {
	                                Sound.stopMusic();
	                            }
	                            mode = 6;
	                        }
	                    } else
	                    {
	                        Sound.stopMusic();
	                        mode = 5;
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("error: ").append(ex).toString());
	                }
	            }
	            // Main menu selection. What each row does depends on whether a saved game "B"
	            // exists (hasContinue), because that changes the row order.
	            if(mode == 3 && landedFlag)
	            {
	                switch(levelIndex)
	                {
	                case 0: // '\0'
	                    // Images and data are released and storage is flushed before the loading
	                    // mode 22 starts the next state.
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    storage.flush();
	                    dirty = true;
	                    if(!hasContinue)
	                    {
	                    inTutorial = false;
	                    paused2 = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.levelPrepared = false;
	                    stage = 0;
	                    money = 0;
	                    score = 0;
	                    difficulty = 0;
	                    nextState = 3;
	                    mode = 22;
	                    gameStarted = false;
	                    enemyCount = 1;
	                    // Clears all active power-ups so a new game starts without carried-over
	                    // effects.
	                    for(int j = 0; j < PowerUpManager.active.length; j++)
	                    {
	                        PowerUpManager.active[j] = false;
	                    }

	                    } else if(hasContinue) {
		                inTutorial = false;
		                paused2 = true;
		                bonusPending = false;
		                Assets.resourcesLoaded = false;
		                Assets.levelPrepared = false;
		                ArrayUtil.reset(SpritePool.xs);
		                ArrayUtil.reset(WeaponSystem.slotArray);
		                ArrayUtil.reset(WeaponSystem.ammoArray);
		                WeaponSystem.reloading = false;
		                WeaponSystem.overheated = false;
		                gameStarted = false;
		                // Restores the saved run from store "B" after the sprite and weapon arrays
		                // are cleared, so loaded values are not mixed with old ones.
		                storage.loadGame("B");
		                nextState = 3;
		                mode = 22;
	                    } 		                
	                    break;

	                case 1: // '\001'
	                	Assets.releaseImages();
	                    Assets.releaseData();
	                    storage.flush();
	                    dirty = true;
	                    if(!hasContinue) {
	                    stage = 0;
	                    // The tutorial starts with 1000 money and difficulty 4, unlike a new game
	                    // (0 money, difficulty 0).
	                    money = 1000;
	                    score = 0;
	                    paused2 = false;
	                    gameStarted = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.levelPrepared = false;
	                    difficulty = 4;
	                    nextState = 3;
	                    mode = 22;
	                    inTutorial = true;
	                    roundStage = 0;
	                    phase2 = 0;
	                    } else if(hasContinue) {   
	                    inTutorial = false;
	                    paused2 = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.levelPrepared = false;
	                    gameStarted = false;
	                    ArrayUtil.reset(SpritePool.xs);
	                    ArrayUtil.reset(WeaponSystem.slotArray);
	                    ArrayUtil.reset(WeaponSystem.ammoArray);
	                    stage = 0;
	                    money = 0;
	                    score = 0;
	                    difficulty = 0;
	                    enemyCount = 1;
	                    nextScreen = 1;
	                    mode = 17;
	                    for(int j = 0; j < PowerUpManager.active.length; j++)
	                    {
	                        PowerUpManager.active[j] = false;
	                    }
	                    }
	                    break;
                    case 2: // '\002'
	                	storage.flush();
	                    if(hasContinue) {
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    stage = 0;
	                    money = 1000;
	                    score = 0;
	                    gameStarted = false;
	                    paused2 = false;
	                    Assets.resourcesLoaded = false;
	                    Assets.levelPrepared = false;
	                    difficulty = 4;
	                    nextState = 3;
	                    mode = 22;
	                    inTutorial = true;
	                    roundStage = 0;
	                    phase2 = 0;
	                    dirty = true;
	                    } else if(!hasContinue) {
	                    mode = 21;
	                    stopGame();
	                    // Hands the display to the next screen after stopping the game loop. The
	                    // yield gives that screen a chance to run.
	                    Display.getDisplay(MainMidlet.instance).setCurrent(displayNext);
	                    displayNext.show();
	                    Thread.yield();
	                    }
	                    break;
    
	                 case 3: // '\003'
		                 storage.flush();
		                    if(hasContinue) {
					         mode = 21;
					         stopGame();
					         Display.getDisplay(MainMidlet.instance).setCurrent(displayNext);
					         displayNext.show();
					         Thread.yield();
		                    } else if(!hasContinue) {
		                     mode = 12;
		                    // The settings cursor starts at lineHeight, and fromMenu=false makes
		                    // back return to mode 3.
		                    menuCursor = lineHeight;
		                    fromMenu = false;
		                    }
		                    break;
	                 case 4: // '\004'
	                	    if(hasContinue) {
	                    	mode = 12;
		               		menuCursor = lineHeight;
		               		fromMenu = false;
	                	    } else if(!hasContinue) {
	                		inTutorial = false;
		                nextScreen = 3;
		                mode = 17;
	                	    }
		                break;

	                 case 5: // '\005'
		                if(hasContinue) {
			                inTutorial = false;
			                nextScreen = 3;
			                mode = 17;
		                } 
			           break;				           
	                }
	            } else       
	            if(mode == 4)
	            {
	                resetScroll();
	                switch(levelIndex)
	                {
	                case 0: // '\0'
	                    debugMode = true;
	                    break;

	                case 1: // '\001'
	                    // Checked again on entering this path so the menu rows reflect whether a
	                    // save exists now.
	                    hasContinue = Storage.exists("B");
	                    Assets.releaseImages();
	                    Assets.releaseData();
	                    nextState = 4;
	                    mode = 22;
	                    Assets.menuReady = false;
	                    enabledFlags[0] = false;
	                    enabledFlags[1] = false;
	                    panelPos[0] = 128 + aimOffset;
	                    // Panel positions are also kept in fixed point with 12 fractional bits.
	                    // For example 128 << 12 = 524288.
	                    panelXFixed[0] = panelPos[0] << 12;
	                    renderer.playMusic();
	                    break;

	                case 2: // '\002'
	                    mode = 12;
	                    fromMenu = true;
	                    panelPos[0] = 128 - bottomMargin - kickback;
	                    break;

	                case 3: // '\003'
	                    nextScreen = 2;
	                    inTutorial = false;
	                    mode = 17;
	                    break;
	                }
	            } else
	            if(mode == 2)
	            {
	                mode = 3;
	                columnX[0] = 128 - aimOffset;
	                panelPos[0] = 128 + aimOffset;
	                panelXFixed[0] = panelPos[0] << 12;
	            }
	            if(mode == 9)
	            {
	                try
	                {
	                    // A purchase is made only for an owned weapon (animating set). The upgrade
	                    // tier must be below that item's tier count, and the price is read from
	                    // tierSetA at the current tier.
	                    if(animating[upgradeIndex])
	                    {
	                        upgradeDirty = true;
	                        if(WeaponSystem.slotGrid[upgradeIndex][itemCount] < WeaponSystem.tierCountTable[upgradeIndex][itemCount])
	                        {
	                            buyUpgrade(upgradeIndex, itemCount, WeaponSystem.tierSetA[upgradeIndex][itemCount][WeaponSystem.slotGrid[upgradeIndex][itemCount]]);
	                        }
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("press 5 Defines.MODE_BUY_UPGRADES:").append(ex).toString());
	                }
	            }
	            // Fire on an owned weapon opens its upgrade list. On an unowned one it tries to
	            // buy it at the listed price, for example 350 for index 1.
	            if(mode == 7 && animating[upgradeIndex])
	            {
	                mode = 9;
	            } else
	            if(mode == 7 && !animating[upgradeIndex])
	            {
	                try
	                {
	                    switch(upgradeIndex)
	                    {
	                    case 0: // '\0'
	                        if(!animating[0] && money - 10 >= 0)
	                        {
	                            buyWeapon(0, 0);
	                            WeaponSystem.selected = 0;
	                        }
	                        break;

	                    case 1: // '\001'
	                        if(!animating[1] && money - 350 >= 0)
	                        {
	                            buyWeapon(1, 350);
	                            WeaponSystem.selected = 1;
	                        }
	                        break;

	                    case 2: // '\002'
	                        if(!animating[2] && money - 1500 >= 0)
	                        {
	                            buyWeapon(2, 1500);
	                            WeaponSystem.selected = 2;
	                        }
	                        break;

	                    case 3: // '\003'
	                        if(!animating[3] && money - 4500 >= 0)
	                        {
	                            buyWeapon(3, 4500);
	                            WeaponSystem.selected = 3;
	                        }
	                        break;

	                    case 4: // '\004'
	                        if(!animating[4] && money - 3000 >= 0)
	                        {
	                            buyWeapon(4, 3000);
	                            WeaponSystem.selected = 4;
	                        }
	                        break;

	                    case 5: // '\005'
	                        if(!animating[5] && money - 2500 >= 0)
	                        {
	                            buyWeapon(5, 2500);
	                            WeaponSystem.selected = 5;
	                        }
	                        break;

	                    case 6: // '\006'
	                        if(!animating[6] && money - 2000 >= 0)
	                        {
	                            buyWeapon(6, 2000);
	                            WeaponSystem.selected = 6;
	                        }
	                        break;

	                    case 7: // '\007'
	                        if(!animating[7] && money - 2000 >= 0)
	                        {
	                            buyWeapon(7, 2000);
	                            WeaponSystem.selected = 7;
	                        }
	                        break;
	                    }
	                }
	                catch(Exception ex)
	                {
	                    System.out.println((new StringBuffer()).append("press 5 (mode == Defines.MODE_BUYING)&&(!bWeaponBuyed[btBuyMenuSelected]): ").append(ex).toString());
	                }
	            }
	            if(mode == 19)
	            {
	            	listScroll = 0;
	                // Each press advances the intro or story page. After the seventh page the game
	                // moves on through loading mode 22.
	                if(++skipState > 6)
	                {
	                    renderer.playMusic();
	                    nextState = 19;
	                    mode = 22;
	                    idleCounter = 0;
	                }
	            }
	            // Exit is accepted only after the screen is done and at least 120 ticks have
	            // passed, so a held key cannot skip it at once.
	            if(mode == 15 && Assets.screenDone && exitTimer >= 120)
	            {
	                Assets.releaseImages();
	                Assets.releaseData();
	                System.gc();
	                if(confirmExit)
	                {
	                    renderer.playMusic();
	                    // The save is deleted and hasContinue is read back from storage, so the
	                    // menu no longer offers continue.
	                    Storage.deleteStore("B");
	                    hasContinue = Storage.exists("B");
	                    exitTimer = 0;
	                    mode = 21;
	                    Assets.reset();
	                    stopGame();
	                    Display.getDisplay(MainMidlet.instance).setCurrent(displayNext);
	                    displayNext.showAt(resumeStage);
	                    displayNext.show();
	                    Thread.yield();
	                }
	            }
	            keyDown = false;
	        } else
	        if(i == 35) 
	        {
	            if(mode == 5 && !WeaponSystem.locked)
	            {
	                dirty = true;
	                // '#' cycles forward through owned weapons and wraps to the first. '*' below
	                // goes backward and wraps to the last.
	                if(phase + 1 < ArrayUtil.length(owned))
	                {
	                    phase++;
	                } else
	                {
	                    phase = 0;
	                }
	                WeaponSystem.selected = (byte)owned[phase];
	            }
	            keyDown = false;
	        } else
	        if(i == 42)
	        {
				if(mode == 5 && !WeaponSystem.locked)
				{
					dirty = true;
					if(--phase < 0)
					{
						phase = (byte)(ArrayUtil.length(owned) - 1);
					}
					WeaponSystem.selected = (byte)owned[phase];
				}
				keyDown = false;
			} else if(i == fireKey) {
				dirty = true;
				hasContinue = Storage.exists("B");
				if(mode == 20)
				{
					// Enabling sound from the first prompt sets default volumes of 80 for effects
					// and 50 for music, then saves them.
					Sound.effectsOn = true;
					Sound.effectsVolume = 80;
					Sound.musicOn = true;
					Sound.musicVolume = 50;
					renderer.applySettings();
					nextState = 20;
					mode = 22;
					Storage.saveSettings();
				}
				if(mode == 7 || mode == 8 || mode == 9)
				{
					// Leaving the shop clears power-ups and collected flags before the next level
					// is set up.
					for(int j = 0; j < PowerUpManager.active.length; j++)
					{
						PowerUpManager.active[j] = false;
						PowerUpManager.collected[j] = false;
					}

					PowerUpManager.clearAll();
					copyLevelParams();
					PowerUpManager.spawned = false;
					Figure.timer = 40;
					debugMode = true;
					
					// roundStage 4 means the shop was opened from the tutorial flow. It returns to
					// state 7 and skips level progression.
					if(roundStage == 4)
					{
						nextState = 7;
						mode = 22;
						roundStage = 0;
						paused = false;
						return;
					}
					if(!inTutorial)
					{
						// Levels are numbered 0 to 9. Per-level award flags are tallied, then
						// reset to true for the new level.
						if(stage < 9)
						{
							if(countA)
							{
								tallyA++;
							}
							if(countB)
							{
								tallyB++;
							}
							if(classic)
							{
								classicCount++;
							}
							if(countD)
							{
								flawlessCount++;
							}
							stage++;
							countA = true;
							countB = true;
							classic = true;
							countD = true;
							if(stage < 10)
							{
								initZombieDigging();
								ArrayUtil.reset(digX);
								LevelLoader.load(selectLevelData(new byte[0])[stage], LevelLoader.scratchBytes[stage], 0);
							}
							ParticleSystem.reset();
						}
						if(!inTutorial)
						{
							storage.saveGame("B");
						}
						try
						{
							// Level 9 loads without the scratch bytes and uses a fixed region.
							if(stage == 9)
							{
								LevelLoader.load(selectLevelData(new byte[0])[stage], 0, 0);
								LevelLoader.setRegion(300, 400, 340, 150);
								ParticleSystem.reset();
								mode = 5;
							}
							mode = 5;
							paused = false;
							WeaponSystem.fired = false;
						}
						catch(Exception ex)
						{
							System.out.println(ex);
						}
					}
					// Restores the camera saved before the shop and clamps it to 0 through half
					// the map size on each axis. For example, with mapWidth 800, camX is at most
					// 400.
					LevelLoader.camX = savedCamX;
					LevelLoader.camY = savedCamY;
					if(LevelLoader.camX < 0)
					{
						LevelLoader.camX = 0;
					}
					if(LevelLoader.camY < 0)
					{
						LevelLoader.camY = 0;
					}
					if(LevelLoader.camX > LevelLoader.mapWidth >> 1)
					{
						LevelLoader.camX = LevelLoader.mapWidth >> 1;
					}
					if(LevelLoader.camY > LevelLoader.mapHeight >> 1)
					{
						LevelLoader.camY = LevelLoader.mapHeight >> 1;
					}
				} else if(mode == 5 || mode == 6)
				{
		                // On the last level, with the player alive and unit 1 dead, fire starts
		                // the ending.
		                if(LevelLoader.player.health > 0 && LevelLoader.units[1].health <= 0 && stage == 9) {
		                nextState = 5;
						mode = 22;
		                Assets.levelPrepared = false;
		                Assets.releaseImages();
                        Assets.releaseData();
						renderer.playEnding();
						cursorPos = 0;
				        canFire = false;
		                }
					// canFire is cleared above on the ending path, so this pause-menu branch does
					// not also run.
					if(LevelLoader.player.health > 0 && canFire)
					{
	                columnX[0] = 128 - centerOffset;
	                enabledFlags[0] = true;
					mode = 4;
					fromMenu = true;
					debugMode = false;
					renderer.play(0, 8, 0);
					} 
				} else if(mode == 17 && !inTutorial)
				{
					if(nextScreen == 1)
					{
						nextState = 17;
						mode = 22;
						renderer.play(0, 8, 0);
						Storage.deleteStore("B");
					} else if(nextScreen == 2 || nextScreen == 3)
					{
						// Exiting from these screens quits the MIDlet.
						MainMidlet.quit();
					}
				}
				keyDown = false;
			} else if(i == backKey) {
				hasContinue = Storage.exists("B");
				if(mode == 14)
				{
					Storage.deleteStore("B");
					Assets.releaseImages();
					Assets.releaseData();
					nextState = 14;
					mode = 22;
				}
				dirty = true;
				if(mode == 19)
				{
					nextState = 19;
					mode = 22;
					renderer.playMusic();
				}
				if(mode == 20)
				{
					Sound.effectsOn = false;
					Sound.musicOn = false;
			    	nextState = 20;
				    mode = 22;					
					Storage.saveSettings();
				}
				// Back from the upgrade screen returns to the intro flow when roundStage is 3,
				// otherwise to the shop.
				if(mode == 8 && roundStage == 3)
				{
					columnX[2] = 64;
					panelPos[2] = 0;
					// Fixed-point copy of panelPos[2]. 0 << 12 is 0.
					panelXFixed[2] = panelPos[2] << 12;
					enabledFlags[2] = true;
					paused = true;
					mode = 17;
				} else
				if(mode == 8)
				{
					columnX[2] = 64;
					panelPos[2] = 0;
					panelXFixed[2] = panelPos[2] << 12;
					enabledFlags[2] = true;
					mode = 7;
					paused = true;
				} else
				if(mode == 5)
				{
					if(LevelLoader.player.health > 0)
					{
					enabledFlags[0] = true;
					mode = 4;
					debugMode = false;
					renderer.play(0, 8, 0);
					}
				} else
				if(mode == 6)
				{
					if(LevelLoader.player.health > 0)
					{
					enabledFlags[0] = true;
					mode = 4;
					debugMode = false;
					renderer.play(0, 8, 0);
					inTutorial = true;
					}
				} else
				if(mode == 12)
				{
					Storage.saveSettings();
					if(!fromMenu)
					{
						mode = 3;
					} else
					{
						mode = 4;
					}
				} else
				if(mode == 4)
				{
					debugMode = true;
				} else
				if(mode == 9)
				{
					mode = 7;
					renderer.play(0, 8, 0);
				} else if(mode == 18)
				{
					inTutorial = false;
		            paused2 = true;
		            bonusPending = false;
					stage = 0;
				    nextState = 18;
				    mode = 22;
					hasKeyFlag = false;
					Assets.releaseImages();
					Assets.releaseData();
					// The level renderer is released and dropped before gc, so its memory can be
					// reclaimed before a new one is built.
					world.levelRenderer.release(true);
					world.levelRenderer = null;
					System.gc();
					world.levelRenderer = new LevelRenderer();
					Assets.resourcesLoaded = false;
					Assets.levelPrepared = false;
					ArrayUtil.reset(SpritePool.xs);
					ArrayUtil.reset(WeaponSystem.slotArray);
					ArrayUtil.reset(WeaponSystem.ammoArray);
					WeaponSystem.reloading = false;
					WeaponSystem.overheated = false;
					renderer.play(0, 8, 0);
					// difficulty climbs to 3. Finishing at 3 deletes the save instead of saving.
					if(difficulty != 3)
					{
						difficulty++;
						storage.saveGame("B");
					} else if(difficulty == 3)
					{
						nextState = 18;
                        mode = 22;
						hasKeyFlag = true;
						Storage.deleteStore("B");
					}
					// An accuracy of 80% or more gives 800 bonus points. For example, 40 hits in
					// 50 ticks gives 80.
					if(hitCount * 100 / frameTicks >= 80)
					{
						score += 800;
					}
					// All per-run award counters and timers are reset. -1 marks a timer as not
					// started.
					mineManiac = true;
					grenadeer = true;
					tallyA = 0;
					tallyB = 0;
					classicCount = 0;
					flawlessCount = 0;
					countA = true;
					countB = true;
					classic = true;
					countD = true;
					idleTicks = 0;
					awardTimer = -1;
					awardGiven = false;
					achievementTimer = -1;
					achievementShown = false;
					awardsPending = true;
					for(int j = 0; j < awardLabels.length; j++)
					{
						awardLabels[j] = "";
					}

		          } else if(mode == 17 && !inTutorial)
				  {
					if(nextScreen == 1)
					{
                        mode = 2;
						renderer.play(0, 8, 0);
					} else if(nextScreen == 2)
					{
						mode = 4;
					} else if(nextScreen == 3)
					{
						mode = 2;
					}
				} 
				keyDown = false;
			} else 
				keyDown = false;
		// Runs for every released key after the branch above.
		updateKeyFlags(i);
			} catch(Exception e) {
		System.out.println((new StringBuffer()).append("keys released error: ").append(e).toString());
	}
}
   }
