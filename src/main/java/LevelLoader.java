/*
 * Loads a level from a binary resource into a tile renderer, a collision grid and a sprite pool,
 * then builds the shared static figures array with the hero at index 0 and enemies after it. It
 * also moves the hero from key bits, updates enemies and clamps the camera to the level. loadLevel
 * fills the map state, and initFigures or initBossAndHero then sets per-level stats and spawn
 * positions. initBossAndHero reuses an array that initFigures must already have created with at
 * least two entries. moveHeroByKeys, updateFigures and updateCamera all read hero and figures, so
 * they need a prior init call; isAllFiguresInactive reports when no enemy remains in play.
 */
import java.io.DataInputStream;
import java.io.InputStream;

final public class LevelLoader {
  /**
   * Level size in cells, read from the resource header by loadLevel; CollisionGrid is sized at 14
   * times these values.
   */
  private static int levelWidth;
  private static int levelHeight;
  /**
   * Bounds that updateCamera clamps against and that updateFigures passes to patrol on level 2.
   */
  public static int levelPixelWidth;
  public static int levelPixelHeight;
  /**
   * Set once when the class loads, from the GameCanvas values current at that moment, with 10 more
   * on the vertical. initFigures on stage 0 and updateCamera recompute it.
   */
  public static int cameraX = GameCanvas.heroStartX-GameCanvas.halfViewWidth;
  public static int cameraY = GameCanvas.heroStartY-GameCanvas.halfViewHeight+10;
  /**
   * Point to one of the per-level table pairs chosen by initFigures. An entry pair (x, y) is a
   * cell that becomes a pixel spawn point at 14 times the value plus an offset.
   */
  private static int[] spawnXs;
  private static int[] spawnYs;
  /**
   * Holds the cells already drawn for spawns so that no two figures share one; its 43 entries
   * match the length of every level table below.
   */
  private static int[] occupiedCells = new int[43];
  /**
   * One fixed spawn cell (8, 11), used by every enemy on the single-spawn path of initFigures and
   * by level 4 as its table pair.
   */
  private static int[] singleSpawnX = { 8 };
  private static int[] singleSpawnY = { 11 };
  /**
   * Single-spawn counterpart of occupiedCells, handed to ArrayUtil on that path.
   */
  private static int[] singleCell = new int[1];

  /**
   * Spawn cells for level 0, indexed together, so entry 0 is cell (10, 4). Every level table pair
   * holds 43 entries and no value above 22.
   */
  private static int[] mapXsLevel0 = {10, 21, 1, 2, 1, 6, 7, 7, 8, 6, 12, 9, 8, 8, 4, 2, 5, 5, 10, 2, 11, 11, 20, 20, 21, 22, 20, 20, 16, 16, 10, 21, 1, 2, 1, 6, 7, 7, 8, 6, 12, 9, 8};
  private static int[] mapYsLevel0 = {4, 4, 7, 6, 6, 5, 6, 7, 5, 8, 6, 9, 12, 11, 17, 20, 20, 19, 21, 19, 19, 20, 11, 12, 14, 20, 21, 20, 19, 18, 4, 4, 7, 6, 6, 5, 6, 7, 5, 8, 6, 9, 12};

  private static int[] mapXsLevel1 = {13, 13, 14, 14, 14, 15, 15, 15, 16, 16, 16, 17, 17, 18, 18, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 8, 8, 9, 9, 9, 10, 10, 10, 12, 14, 13, 13};
  private static int[] mapYsLevel1 = {4, 5, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 4, 5, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 19, 20, 19, 20, 21, 19, 20, 21, 19, 20, 21, 20};

  private static int[] mapXsLevel2 = {9, 10, 11, 12, 13, 9, 10, 11, 12, 13, 0, 0, 0, 0, 22, 22, 22, 22, 9, 10, 11, 12, 13, 9, 10, 11, 12, 13, 9, 10, 11, 12, 13, 0, 0, 0, 0, 22, 22, 22, 22, 9, 10};
  private static int[] mapYsLevel2 = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 11, 12, 13, 14, 11, 12, 13, 14, 22, 22, 22, 22, 22, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 11, 12, 13, 14, 11, 12, 13, 14, 22, 22};

  private static int[] mapXsLevel3 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3};
  private static int[] mapYsLevel3 = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 10, 11, 12};

  /**
   * Ten counts per level, except the one-entry tutorial table; walkerCounts starts as ten zeros.
   */
  static byte[] bruteCountsLevel0 = { 2, 4, 6, 8, 10, 12, 14, 16, 18, 10 };
  static byte[] bruteCountsLevel1 = { 9, 10, 11, 12, 15, 18, 21, 24, 27, 16 };
  static byte[] bruteCountsLevel2 = { 13, 14, 15, 16, 20, 24, 28, 32, 36, 20 };
  static byte[] bruteCountsLevel3 = { 12, 13, 14, 16, 20, 24, 28, 32, 36, 24 };
  static byte[] bruteCountsTutorial = { 1 };
  static byte[] walkerCounts = new byte[10];
  /**
   * Facing passed to the hero built by initFigures. It is reset to 0 only when a save is loaded
   * and otherwise keeps its earlier value.
   */
  static int heroFacing;

  /**
   * After either init call completes, hero is the same object as figures[0]; the other entries are
   * enemies.
   */
  public static Figure hero;
  public static Figure[] figures;

  /**
   * An instance field, which makes loadLevel the one method that needs an object; the static
   * methods never touch it.
   */
  LevelRenderer levelRenderer = new LevelRenderer();

  /**
   * Reads the resource named by levelNumber, but picks the tile set and camera from
   * GameCanvas.currentLevel, so the two must agree for the map to match its tiles. Any exception
   * is printed and leaves whatever was loaded so far in place. That includes a missing resource,
   * for which getResourceAsStream returns null and the first read fails.
   */
  final void loadLevel(int levelNumber) {
    try {

      // System.gc only suggests a collection; loading goes on whatever it does.
      System.gc();  
      
      InputStream is = getClass().getResourceAsStream("/" + levelNumber + ".b");
       DataInputStream dis = new DataInputStream(is);

      // Wczytywanie nagłówka ((level header))
      // ----------------------------------
      // | Ilość warstw |
      // ----------------------------------
      // | Szerokość poziomu |
      // ----------------------------------
      // | Wysokość poziomu |
      // ----------------------------------

      final char layersCount = dis.readChar();
      levelWidth = dis.readChar();
      levelHeight = dis.readChar();

      // Sized before any layer is read, so that layer 3 can write into it. A 20 by 15 level
      // resizes the grid to 280 by 210.
      CollisionGrid.resize(levelWidth * 14, levelHeight * 14);

      System.out.println("layersCount = " + (int)layersCount);
      System.out.println("iLevelWidth = " + levelWidth);
      System.out.println("iLevelHeight = " + levelHeight);

      // Only levels 0 to 4 configure the renderer; any other value leaves it unchanged. Level
      // 0 does not call setEnabled, unlike the others.
      if (GameCanvas.currentLevel == 0) {
        levelRenderer.setTileSet(0, Assets.imageSets[Assets.level0Tiles], Assets.level0TileW, Assets.level0TileH);
        levelRenderer.setSize(levelWidth, levelHeight);
        levelRenderer.setCamera( (128), (128-GameCanvas.topBarHeight-GameCanvas.bottomMargin-4), 0 );
      }
      if (GameCanvas.currentLevel == 1) {
        levelRenderer.setEnabled( true );
        levelRenderer.setTileSet(0, Assets.imageSets[Assets.level1Tiles], Assets.level1TileW, Assets.level1TileH);
        levelRenderer.setSize(levelWidth, levelHeight);
        levelRenderer.setCamera((128), (128-GameCanvas.topBarHeight-GameCanvas.bottomMargin-4), 0);
      }
      if (GameCanvas.currentLevel == 2) {
        levelRenderer.setEnabled(true);
        levelRenderer.setTileSet(0, Assets.imageSets[Assets.level2Tiles], Assets.level2TileW, Assets.level2TileH);
        levelRenderer.setSize(levelWidth, levelHeight);
        levelRenderer.setCamera((128), (128-GameCanvas.topBarHeight-GameCanvas.bottomMargin-4), 0);
      }
      if (GameCanvas.currentLevel == 3) {
        levelRenderer.setEnabled(true);
        levelRenderer.setTileSet(0, Assets.imageSets[Assets.level3Tiles], Assets.level3TileW, Assets.level3TileH);
        levelRenderer.setSize(levelWidth, levelHeight);
        levelRenderer.setCamera((128), (128-GameCanvas.topBarHeight-GameCanvas.bottomMargin-4), 0);
      }
      if (GameCanvas.currentLevel == 4) {
        levelRenderer.setEnabled(true);
        levelRenderer.setTileSet(0, Assets.imageSets[Assets.level0Tiles], Assets.level0TileW, Assets.level0TileH);
        levelRenderer.setSize(levelWidth, levelHeight);
        levelRenderer.setCamera((128), (128-GameCanvas.topBarHeight-GameCanvas.bottomMargin-4), 0);
      }

      // Each layer starts with a type char that is read to keep the stream aligned, but the switch
      // goes by the layer's position instead. A file must therefore list its layers in order 0 to
      // 4. For a layer past index 4 only that char is read.
      for (int layerIndex = 0; layerIndex < layersCount; layerIndex++) {
        final char layerType = dis.readChar();

        switch (layerIndex) {

          case 0: {
             // A second char of the tile layer, skipped. Tiles then follow column by column, with
             // k over x and l over y, so a whole column is stored before the next; a 20 by 15 map
             // holds 300 chars.
             dis.readChar();

            for (int k = 0; k < levelWidth; k++) {
              for (int l = 0; l < levelHeight; l++) {
                final char tile = dis.readChar();
                levelRenderer.setCell( 0, k, l, tile );                
              }
            }            
            break;
          }

          case 1: {
            // layer is read but not used
            dis.readChar();

            // Same layout as layer 0, two bytes per cell. It must be read in full to reach the
            // next layer.
            for (int i = 0; i < levelWidth; i++) {
              for (int j = 0; j < levelHeight; j++) {
                dis.readChar();
              }
            }

            break;
          }

          case 2: {
            // layer is read but not used
            dis.readChar();

            // Skipped like layer 1, with the same size.
            for (int i = 0; i < levelWidth; i++) {
              for (int j = 0; j < levelHeight; j++) {
                dis.readChar();
              }
            }

            break;
          }

          case 3: {
            // Unlike layer 0, this layer is stored row by row, with y outer and x inner, and takes
            // one byte per cell instead of a char.
            for( int i = 0; i < levelHeight; i++ ) {
              for (int j = 0; j < levelWidth; j++) {
                CollisionGrid.setTile(j, i, dis.readByte());
              }
            }

            break;
          }

          case 4: {
            // dekoracje
            final short decorationsCount = dis.readShort();
            System.out.println("decorations = " + decorationsCount);

            for (int i = 0; i < decorationsCount; i++) {
              char imageId = dis.readChar();
              int x = dis.readInt();
              int y = dis.readInt();
              SpritePool.addObject(x, y, imageId);
            }            

            // itemsy
            final short itemsCount = dis.readShort();
            System.out.println("itemsCount = " + itemsCount);

            for (int i = 0; i < itemsCount; i++) {
              char imageId = dis.readChar();
              int x = dis.readInt();
              int y = dis.readInt();
              SpritePool.addObject(x, y, imageId);
            }            

            break;
          }

        }

      }

      dis.close();
    } 
    catch (Exception ex) {
      System.out.println("error loading level");
      System.out.println(ex.toString());
    }
  }

  /**
   * bossX and bossY are scaled to 70 percent with integer division, e.g. 200 becomes 140.
   */
  public static void initBossAndHero(int bossX, int bossY, int t, int heroId) {

    // Example: 255 becomes 1785 / 10 = 178. Only levels 0 and 2 use the scaled values for the
    // boss.
    bossX = 7 * bossX / 10;
    bossY = 7 * bossY / 10;

    try {

      // The hero starts at the saved position as it is, without the 70 percent scaling applied to
      // the boss.
      GameCanvas.heroStartX = GameCanvas.savedX;
      GameCanvas.heroStartY = GameCanvas.savedY;

      // Level 0 leaves closeRange and lungeRange at whatever earlier code set, and a level past 3
      // changes no stat at all.
      if (GameCanvas.currentLevel == 0) {
        Figure.bossHealth = 2500;
        Figure.attackDamage = 25;
      }
      else if (GameCanvas.currentLevel == 1) {
        Figure.closeRange = 0;
        Figure.lungeRange = 14;
        Figure.bossHealth = 3500;
        Figure.attackDamage = 20;
      }
      else if (GameCanvas.currentLevel == 2) {
        Figure.closeRange = 0;
        Figure.lungeRange = 56;
        Figure.bossHealth = 5000;
        Figure.attackDamage = 35;
      }
      else if (GameCanvas.currentLevel == 3) {
        Figure.closeRange = 0;
        Figure.lungeRange = 70;
        Figure.bossHealth = 7000;
        Figure.attackDamage = 25;  
      }

      // Reuses the array from an earlier initFigures, which must exist with at least two entries;
      // entries from index 2 up keep their figures.
      figures[0] = null;
      figures[1] = null;

      // figureCount follows the size of the existing figures array, not a new count.
      GameCanvas.figureCount = figures.length;

      // The hero faces 0 here, unlike in initFigures, which passes heroFacing.
      hero = figures[0] = new Figure( 0, GameCanvas.heroStartX, GameCanvas.heroStartY, Assets.sprites[Assets.HERO_MAIN] );

      if (GameCanvas.currentLevel == 0) {
        // Levels 0 and 2 place this figure at the scaled parameters; 1 and 3 use fixed pixel
        // positions.
        figures[1] = new Figure( 0, bossX, bossY, Assets.sprites[Assets.ENEMY_KIND_0], Assets.sprites[Assets.ENEMY_KIND_0_ATTACK], Assets.sprites[Assets.ENEMY_KIND_0_ATTACK] );
        figures[1].variant = 0;
      }
      else if (GameCanvas.currentLevel == 1) {
        figures[1] = new Figure( 0, 175, 70, Assets.sprites[Assets.ENEMY_KIND_1], Assets.sprites[Assets.ENEMY_KIND_1_ATTACK], Assets.sprites[Assets.ENEMY_KIND_1_ATTACK] );
        // Only level 1 sets a cooldown, and only level 0 sets variant.
        figures[1].attackCooldown = 3000;
      }
      else if (GameCanvas.currentLevel == 2) {
        figures[1] = new Figure( 0, bossX, bossY, Assets.sprites[Assets.ENEMY_KIND_2], Assets.sprites[Assets.ENEMY_KIND_2_ATTACK], Assets.sprites[Assets.ENEMY_KIND_2_ATTACK] );
      }
      else if (GameCanvas.currentLevel == 3) {
        figures[1] = new Figure( 0, 140, 70, Assets.sprites[Assets.ENEMY_KIND_3], Assets.sprites[Assets.ENEMY_KIND_3_ATTACK], Assets.sprites[Assets.ENEMY_KIND_3_ATTACK] );
      }

      // Without a case for the current level, figures[1] stays null and this line throws into
      // the catch below.
      figures[1].type = 4;

      // Runs over every entry, so enemies left from initFigures are also put back in play and have
      // initStats called again. A null entry throws into the catch.
      for (int i = figures.length - 1; i >= 0; --i) {
        figures[i].inPlay = true;
        figures[i].initStats();
      }
    }
    catch (Exception e) {
      System.out.println("error initBossAndHero: " + e);
    }
  }

  /**
   * Builds figures as hero at index 0, bruteCount brutes at 1 to bruteCount and walkerCount walkers
   * after them, so the array length is bruteCount + walkerCount + 1.
   */
  public static void initFigures(int bruteCount, int walkerCount, int fSpawnCount) {
    try {

      // Cleared before anything else, so the beam is off even when the call fails later.
      GameCanvas.beamActive = false;

      // Stage 0 is a fresh start: each level sets hero speed (42 on every level), walker and brute
      // health, a start point and its spawn tables. Level 4 borrows the single tutorial cell. A
      // level past 4 changes nothing here and keeps the earlier tables.
      if (GameCanvas.stage == 0) {
        if (GameCanvas.currentLevel == 0) {
          Figure.heroSpeed = 21 * 2;
          Figure.hpWalker = 75;
          Figure.hpBrute = 250;
          GameCanvas.heroStartX = 340;
          GameCanvas.heroStartY = 150;
          spawnXs = mapXsLevel0;
          spawnYs = mapYsLevel0;            
        }
        else if (GameCanvas.currentLevel == 1) {
          Figure.heroSpeed = 21 * 2;
          Figure.hpWalker = 130;
          Figure.hpBrute = 280;
          GameCanvas.heroStartX = 240;
          GameCanvas.heroStartY = 220;
          spawnXs = mapXsLevel1;
          spawnYs = mapYsLevel1;            
        }
        else if (GameCanvas.currentLevel == 2) {
          Figure.heroSpeed = 21 * 2;
          Figure.hpWalker = 180;
          Figure.hpBrute = 300;
          GameCanvas.heroStartX = 340;
          GameCanvas.heroStartY = 340;
          spawnXs = mapXsLevel2;
          spawnYs = mapYsLevel2;            
        }
        else if (GameCanvas.currentLevel == 3) {
          Figure.heroSpeed = 21 * 2;
          Figure.hpWalker = 200;
          Figure.hpBrute = 340;
          GameCanvas.heroStartX = 340;
          GameCanvas.heroStartY = 340;
          spawnXs = mapXsLevel3;
          spawnYs = mapYsLevel3;            
        }      
        else if (GameCanvas.currentLevel == 4) {
          Figure.heroSpeed = 21 * 2;
          Figure.hpWalker = 75;
          Figure.hpBrute = 250;
          spawnXs = singleSpawnX;
          spawnYs = singleSpawnY;

          GameCanvas.heroStartX = 160;
          GameCanvas.heroStartY = 180;
        }      

      }

      if (GameCanvas.stage != 0) {
        // When stage is not zero, start values and spawn tables are set only if loadFromSave is
        // true; otherwise the ones from earlier calls stay in use.
        if (GameCanvas.loadFromSave) {
          GameCanvas.heroStartX = GameCanvas.savedX;
          GameCanvas.heroStartY = GameCanvas.savedY;

          heroFacing = 0;

          if (GameCanvas.currentLevel == 0) {
            Figure.heroSpeed = 21 * 2;
            Figure.hpWalker = 75;
            Figure.hpBrute = 250;
            spawnXs = mapXsLevel0;
            spawnYs = mapYsLevel0;            
          }
          else if (GameCanvas.currentLevel == 1) {
            Figure.heroSpeed = 21 * 2;
            Figure.hpWalker = 130;
            Figure.hpBrute = 280;
            spawnXs = mapXsLevel1;
            spawnYs = mapYsLevel1;            
          }
          else if (GameCanvas.currentLevel == 2) {
            Figure.heroSpeed = 21 * 2;
            Figure.hpWalker = 180;
            Figure.hpBrute = 300;
            spawnXs = mapXsLevel2;
            spawnYs = mapYsLevel2;            
          }
          else if (GameCanvas.currentLevel == 3) {
            Figure.heroSpeed = 21 * 2;
            Figure.hpWalker = 200;
            Figure.hpBrute = 340;
            spawnXs = mapXsLevel3;
            spawnYs = mapYsLevel3;            
          }
        }
      }
      else {
        System.out.println("tu je problem 2");
        // Stage 0 only: the camera centres on the unscaled start, before the scaling below.
        cameraX = GameCanvas.heroStartX - GameCanvas.halfViewWidth;
        cameraY = GameCanvas.heroStartY - GameCanvas.halfViewHeight;
      }

      // Example: the level 0 start (340, 150) becomes (238, 105). When stage is not zero, the next
      // block overwrites these with the saved values, so only stage 0 keeps the scaled start.
      GameCanvas.heroStartX = 7 * GameCanvas.heroStartX / 10;
      GameCanvas.heroStartY = 7 * GameCanvas.heroStartY / 10;

      // Used as the array length below. With 3 brutes and 2 walkers it is 6: hero at 0, brutes at
      // 1 to 3, walkers at 4 and 5.
      GameCanvas.figureCount = bruteCount+walkerCount+1;

      if (GameCanvas.stage != 0) {
        GameCanvas.heroStartX = GameCanvas.savedX;
        GameCanvas.heroStartY = GameCanvas.savedY;
      }

      // The two conditions are exact opposites, so exactly one branch runs. The single spawn point
      // is used when menuRow is on TUTORIAL: row 2 when Storage.exists("B") is true (CONTINUE comes
      // first), row 1 when it is false.
      if( (GameCanvas.menuRow!=2 && Storage.exists("B")) || (GameCanvas.menuRow!=1 && !Storage.exists("B")) ) {
        ArrayUtil.clear(occupiedCells);
        // A new array on each call drops the figures of the previous level. Every slot must be
        // filled below, or the initStats loop throws on a null entry.
        figures = new Figure[GameCanvas.figureCount];

        // bohater
        hero = figures[0] = new Figure( heroFacing, GameCanvas.heroStartX, GameCanvas.heroStartY, Assets.sprites[Assets.HERO_MAIN] );

         System.out.println("MainCanvas.iHeroStartX: " + GameCanvas.heroStartX + ", MainCanvas.iHeroStartY: " + GameCanvas.heroStartY);
      }
      else if( (GameCanvas.menuRow==2 && Storage.exists("B")) || (GameCanvas.menuRow==1 && !Storage.exists("B")) ) {
        ArrayUtil.clear(singleCell);
        figures = new Figure[GameCanvas.figureCount];

        // bohater
        hero = figures[0] = new Figure( heroFacing, GameCanvas.heroStartX, GameCanvas.heroStartY, Assets.sprites[Assets.HERO_MAIN] );
         System.out.println("MainCanvas.iHeroStartX: " + GameCanvas.heroStartX + ", MainCanvas.iHeroStartY: " + GameCanvas.heroStartY);
      }
        
      // przeciwnicy
      if( (GameCanvas.menuRow!=2 && Storage.exists("B")) || (GameCanvas.menuRow!=1 && !Storage.exists("B")) ) {
        // Brutes fill indexes bruteCount down to 1. With bruteCount 0 none are placed and index 0
        // stays the hero.
        for( int i = bruteCount; i > 0; --i) {

          byte cell;

          // The drawn value indexes spawnXs and spawnYs, so it has to stay below their 43 entries.
          cell = RandomUtil.randomByte(42);

          // draw again while the cell is already taken
          for (int gridIndex = occupiedCells.length - 1; gridIndex >= 0; --gridIndex) {

            if( cell == occupiedCells[gridIndex] ) {
              cell = RandomUtil.randomByte(42);
              gridIndex = occupiedCells.length; // check the new cell against every recorded cell
            }

          }

          // Recorded in occupiedCells so that later draws for brutes and walkers reject it.
          ArrayUtil.add(occupiedCells, cell);

          // Horizontal offset is +7 past the cell when cell*14+7 is below 600, otherwise -7. Level
          // 0 cell 0 gives x = 10*14+7 = 147. No table value exceeds 22, and 22*14+7 = 315, so
          // these tables never reach the else branch.
          if( (spawnXs[cell] * 14 + 7) < 600 ) {
            // Vertical offset: topBarHeight is added, then +7 if the result stays below 600,
            // otherwise -14. Level 0 cell 0 gives 4*14+topBarHeight+7 = 63+topBarHeight.
            if( (spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7) < 600 ) {
              figures[i] = new Figure( 0, spawnXs[cell] * 14 + 7, spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7, Assets.sprites[Assets.BRUTE_MAIN]);          
              // digX and digY must have at least bruteCount + 1 entries, because index i runs up to
              // bruteCount.
              GameCanvas.digX[i] = spawnXs[cell] * 14 + 7;
              GameCanvas.digY[i] = spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7;
            }
            else {
              figures[i] = new Figure( 0, spawnXs[cell] * 14 + 7, spawnYs[cell] * 14 + GameCanvas.topBarHeight - 14, Assets.sprites[Assets.BRUTE_MAIN]);          
              GameCanvas.digX[i] = spawnXs[cell] * 14 + 7;
              GameCanvas.digY[i] = spawnYs[cell] * 14 + GameCanvas.topBarHeight - 14;
            }
          }
          else {
            if( (spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7) < 600 ) {
              figures[i] = new Figure( 0, (spawnXs[cell] * 14) - 7, spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7, Assets.sprites[Assets.BRUTE_MAIN]);          
              GameCanvas.digX[i] = (spawnXs[cell] * 14) - 7;
              GameCanvas.digY[i] = spawnYs[cell] * 14 + GameCanvas.topBarHeight + 7;
            }
            else {
              figures[i] = new Figure( 0, (spawnXs[cell] * 14) - 7, spawnYs[cell] * 14 + GameCanvas.topBarHeight - 14, Assets.sprites[Assets.BRUTE_MAIN]);          
              GameCanvas.digX[i] = (spawnXs[cell] * 14) - 7;
              GameCanvas.digY[i] = spawnYs[cell] * 14 + GameCanvas.topBarHeight - 14;
            }
          }
        }

        // ----------------------------------------------------
        for( int i = walkerCount + bruteCount; i > bruteCount; --i) {

          byte cell;

          cell = RandomUtil.randomByte(42);

          // Same redraw-and-rescan check as for the brutes, against the same occupiedCells, so
          // walkers also avoid brute cells.
          for (int gridIndex = occupiedCells.length - 1; gridIndex >= 0; --gridIndex) {
            if( cell == occupiedCells[gridIndex] ) {
              cell = RandomUtil.randomByte(42);
              gridIndex = occupiedCells.length;
            }
          }

          ArrayUtil.add(occupiedCells, cell);

          figures[i] = new Figure( 0, spawnXs[cell] * 14 + 7, spawnYs[cell] * 14 + 7, Assets.sprites[Assets.WALKER_MAIN]);          
        }
        // ----------------------------------------------------

        for (int i = figures.length - 1; i >= 0; --i) {
          // Puts every figure, hero included, in play and calls initStats on each.
          figures[i].inPlay = true;
          figures[i].initStats();
        }
      }
      else if( (GameCanvas.menuRow==2 && Storage.exists("B")) || (GameCanvas.menuRow==1 && !Storage.exists("B")) ) {

        // przeciwnicy
            for( int i = bruteCount; i > 0; --i) {

              // k is always 0, so every brute stands on cell (8, 11): x = 8*14+7 = 119, and y =
              // 11*14+topBarHeight+7 = 161+topBarHeight when that is below 600.
              int k = 0;

              ArrayUtil.add(singleCell, 0);

              if( (singleSpawnX[k] * 14 + 7) < 600 ) {
                if( (singleSpawnY[k] * 14 + GameCanvas.topBarHeight + 7) < 600 ) {
                  figures[i] = new Figure( 0, singleSpawnX[k] * 14 + 7, singleSpawnY[k] * 14 + GameCanvas.topBarHeight + 7, Assets.sprites[Assets.BRUTE_MAIN]);          
                  GameCanvas.digX[i] = singleSpawnX[k] * 14 + 7;
                  GameCanvas.digY[i] = singleSpawnY[k] * 14 + GameCanvas.topBarHeight + 7;
                }
                else {
                  figures[i] = new Figure( 0, singleSpawnX[k] * 14 + 7, singleSpawnY[k] * 14 + GameCanvas.topBarHeight - 14, Assets.sprites[Assets.BRUTE_MAIN]);          
                  GameCanvas.digX[i] = singleSpawnX[k] * 14 + 7;
                  GameCanvas.digY[i] = singleSpawnY[k] * 14 + GameCanvas.topBarHeight - 14;
                }
              }
              else {
                if( (spawnYs[k] * 14 + GameCanvas.topBarHeight + 7) < 600 ) {
                  figures[i] = new Figure( 0, (singleSpawnX[k] * 14) - 7, singleSpawnY[k] * 14 + GameCanvas.topBarHeight + 7, Assets.sprites[Assets.BRUTE_MAIN]);          
                  GameCanvas.digX[i] = (singleSpawnX[k] * 14) - 7;
                  GameCanvas.digY[i] = singleSpawnY[k] * 14 + GameCanvas.topBarHeight + 7;
                }
                else {
                  figures[i] = new Figure( 0, (singleSpawnX[k] * 14) - 7, singleSpawnY[k] * 14 + GameCanvas.topBarHeight - 14, Assets.sprites[Assets.BRUTE_MAIN]);          
                  GameCanvas.digX[i] = (singleSpawnX[k] * 14) - 7;
                  GameCanvas.digY[i] = singleSpawnY[k] * 14 + GameCanvas.topBarHeight - 14;
                }
              }

            }
            // ----------------------------------------------------
            for( int i = walkerCount + bruteCount; i > bruteCount; --i) {

              // All walkers share that same cell, at (119, 161), with no topBarHeight added.
              int k = 0;

              ArrayUtil.add(singleCell, 0);

              figures[i] = new Figure( 0, singleSpawnX[k] * 14 + 7, singleSpawnY[k] * 14 + 7, Assets.sprites[Assets.WALKER_MAIN]);          

            }

            for (int i = figures.length - 1; i >= 0; --i) {
              // As on the random path, every entry including the hero is put in play and has
              // initStats called.
              figures[i].inPlay = true;
              figures[i].initStats();
            }
      }
    } 
    catch (Exception e) {
      System.out.println("initFigures error: " + e);
    }

    // Runs after the try whether or not it completed, on whatever hero then holds: the hero begins
    // standing still and unarmed.
    hero.standingStill = true;
    hero.armed = false;
  }

  /**
   * Key bits: 4 is w, 32 is e, 2 is n and 64 is s. A diagonal pair takes precedence, and noDiagonal stays
   * true only when no pair matched, so single keys apply only then.
   */
  public static void moveHeroByKeys() {
    boolean noDiagonal = true;
    // Set before any move is attempted; nothing in this method sets it back to false.
    hero.standingStill = true;
    
    boolean w = (GameCanvas.keyMask & 4) != 0;
    boolean e = (GameCanvas.keyMask & 32) != 0;
    boolean n = (GameCanvas.keyMask & 2) != 0;
    boolean s = (GameCanvas.keyMask & 64) != 0;

    // Up-left: a facing of 2 or 0 becomes 1, so a facing of 3 or 1, which matches one of the two
    // keys, is kept. The single-key moves use facing 3 for w, 2 for e, 1 for n and 0 for s.
    if (w && n) {
      noDiagonal = false;
      hero.armed = false;
      if (hero.facing == 2 || hero.facing == 0) {
        hero.facing = 1;
      }
      // Tries a diagonal step of 2*(heroSpeed/3) on both axes, then a full horizontal step, then a
      // full vertical one, stopping at the first that returns true; with heroSpeed 42 the diagonal
      // step is 28. If all three fail, the horizontal step is tried once more.
      if (!hero.tryMoveRelative(hero.facing, -(2 * (Figure.heroSpeed / 3)), -(2 * (Figure.heroSpeed / 3))) && !hero.tryMoveRelative(hero.facing, -Figure.heroSpeed, 0) && !hero.tryMoveRelative(hero.facing, 0, -Figure.heroSpeed)) {
        hero.tryMoveRelative(hero.facing, -Figure.heroSpeed, 0);
      }
    }
    else if (e && n) {
      noDiagonal = false;
      hero.armed = false;
      // Up-right keeps a facing of 2 or 1 and turns 3 or 0 into 1.
      if (hero.facing == 3 || hero.facing == 0) {
        hero.facing = 1;
      }
      if (!hero.tryMoveRelative(hero.facing, 2 * (Figure.heroSpeed / 3), -(2 * (Figure.heroSpeed / 3))) && !hero.tryMoveRelative(hero.facing, Figure.heroSpeed, 0) && !hero.tryMoveRelative(hero.facing, 0, -Figure.heroSpeed)) {
        hero.tryMoveRelative(hero.facing, Figure.heroSpeed, 0);
      }
    }
    else if (s && w) {
      noDiagonal = false;
      hero.armed = false;
      // Down-left keeps a facing of 3 or 0 and turns 2 or 1 into 0.
      if (hero.facing == 2 || hero.facing == 1) {
        hero.facing = 0;
      }
      if (!hero.tryMoveRelative(hero.facing, -(2 * (Figure.heroSpeed / 3)), 2 * (Figure.heroSpeed / 3)) && !hero.tryMoveRelative(hero.facing, -Figure.heroSpeed, 0) && !hero.tryMoveRelative(hero.facing, 0, Figure.heroSpeed)) {
        hero.tryMoveRelative(hero.facing, -Figure.heroSpeed, 0);
      }
    }
    else if (s && e) {
      noDiagonal = false;
      hero.armed = false;
      // Down-right keeps a facing of 2 or 0 and turns 3 or 1 into 0.
      if (hero.facing == 3 || hero.facing == 1) {
        hero.facing = 0;
      }
      if (!hero.tryMoveRelative(hero.facing, 2 * (Figure.heroSpeed / 3), 2 * (Figure.heroSpeed / 3)) && !hero.tryMoveRelative(hero.facing, Figure.heroSpeed, 0) && !hero.tryMoveRelative(hero.facing, 0, Figure.heroSpeed)) {
        hero.tryMoveRelative(hero.facing, Figure.heroSpeed, 0);
      }
    }
    // Single keys are separate ifs, so opposite keys such as w and e both move, each by heroSpeed
    // in turn. With three keys such as w, n and e, only the first matching pair, w and n, is used.
    if (noDiagonal) {
      if (w) {
        hero.armed = false;
        hero.tryMoveRelative(3, -Figure.heroSpeed, 0);
      }
      if (e) {
        hero.armed = false;
        hero.tryMoveRelative(2, Figure.heroSpeed, 0);
      }
      if (n) {
        hero.armed = false;
        hero.tryMoveRelative(1, 0, -Figure.heroSpeed);
      }
      if (s) {
        hero.armed = false;
        hero.tryMoveRelative(0, 0, Figure.heroSpeed);
      }
    }
  }

  /**
   * Index 0, the hero, is never updated here, and figures whose special flag is false are skipped.
   * On level 2 below stage 10, each figure patrols within the level bounds until its reachedBound
   * flag is set, and then reacts to the hero position as figures do on every other level and
   * stage.
   */
  public static void updateFigures() {
    if (GameCanvas.currentLevel != 2) {
      for (int i = figures.length - 1; i > 0; --i) {
        if (!figures[i].special) continue;
        figures[i].reactToTarget(hero.worldX, hero.worldY);
      }
    }
    else if (GameCanvas.currentLevel == 2 && GameCanvas.stage < 10) {
      for (int i = figures.length - 1; i > 0; --i) {
        if (!figures[i].special) continue;
        if (figures[i].reachedBound) {
          figures[i].reactToTarget(hero.worldX, hero.worldY);
          continue;
        }
        figures[i].patrol(levelPixelWidth, levelPixelHeight);
      }
    }
    else if (GameCanvas.currentLevel == 2) {
      // Only level 2 from stage 10 up reaches here, and it behaves like the first branch.
      for (int i = figures.length - 1; i > 0; --i) {
        if (!figures[i].special) continue;
        figures[i].reactToTarget(hero.worldX, hero.worldY);
      }
    }
  }

  /**
   * Centres a 128 by 128 window on the hero, then clamps it. The upper clamp runs last, so on a
   * level narrower than 128 it wins and the camera goes negative: levelPixelWidth 100 gives
   * cameraX -28.
   */
  public static void updateCamera() {
    if (GameCanvas.currentLevel != 2) {
      cameraX = hero.worldX - GameCanvas.halfViewWidth;
      if (cameraX < 0) {
        cameraX = 0;
      }
      if (cameraX + 128 > levelPixelWidth) {
        cameraX = levelPixelWidth - 128;
      }
      // The view is centred on the middle of the sprite, half its height above hero.worldY.
      cameraY = hero.worldY - GameCanvas.halfViewHeight - (hero.spriteHeight >> 1);
      if (cameraY < 0) {
        cameraY = 0;
      }
      if (cameraY + 128 > levelPixelHeight) {
        cameraY = levelPixelHeight - 128;
      }
    }
    else if (GameCanvas.currentLevel == 2) {
      // Level 2 keeps a margin: cameraX stays between 20 and levelPixelWidth - 148, which is 20 to
      // 252 on a 400 wide level. cameraY has a floor of 40 and a ceiling of levelPixelHeight -
      // 108, so the window may reach 20 past the bottom edge.
      cameraX = hero.worldX - GameCanvas.halfViewWidth;
      if (cameraX < 20) {
        cameraX = 20;
      }
      if (cameraX + 128 > levelPixelWidth - 20) {
        cameraX = levelPixelWidth - 20 - 128;
      }
      cameraY = hero.worldY - GameCanvas.halfViewHeight - (hero.spriteHeight >> 1);
      if (cameraY < 40) {
        cameraY = 40;
      }
      if (cameraY + 128 > levelPixelHeight + 20) {
        cameraY = levelPixelHeight + 20 - 128;
      }
    }
  }



  /**
   * Counts non-hero figures whose inPlay flag is false. Returns true when every one of them has
   * inPlay false, and also when the hero is the only figure.
   */
  static boolean isAllFiguresInactive() {
    int inactiveCount = 0;
    int enemyCount = LevelLoader.figures.length - 1;

    // Entry 0 is never checked, so the hero's own state does not matter. The figures array must be
    // set, and every entry from 1 up must be non-null.
    for( int i = LevelLoader.figures.length - 1; i > 0; --i) {
      if( LevelLoader.figures[i].inPlay==false ) {
        inactiveCount++;
      }
    }

    if( inactiveCount == enemyCount ) {
      return true;
    }

    return false;
  }
}
