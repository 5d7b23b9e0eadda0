import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images, sprite sheets and their sizes. images[k] comes from the resource "/r/k" (level objects
 * 1 to 19, pictures from 20), sprites[k] from "/s/k", imageSets[k] from "/t/k" and the digit font
 * from "/f/0"; loadImage adds ".png". All sheets hold their frames in one row.
 */
final class Assets
{
	/**
	 * 40 slots; the highest picture index named here is iconImage, 32.
	 */
	static final Image[] images = new Image[40];
	/**
	 * One slot per sheet id 0 to 32; a new sheet id needs a larger array.
	 */
	static final Sprite[] sprites = new Sprite[33];
	// tile sheets of four 14 x 14 tiles in one row
	static final Image[] imageSets = new Image[4];
	// "0123456789 x", 12 glyphs of digitWidth x digitHeight in one row
	static final Image[] digitFonts = new Image[1];

	// level objects, loaded by SpritePool from "/r/" + id
	static final int wideObjectImage = 1;
	static final int tallObjectImage = 2;
	static final int wideObjectVariantImage = 3;
	static final int narrowObjectImage = 4;
	static final int narrowObjectVariantImage = 5;
	static final int smallObjectImage = 6;
	static final int lowBlockImage = 7;
	static final int midBlockImage = 8;

	// pictures
	static final int logoIdx = 20;
	static final int menuBgIdx = 21;
	static final int bgLevel0 = 22;
	static final int bgLevel1 = 23;
	static final int bgLevel2 = 24;
	static final int bgLevel3 = 25;
	static final int bgLevel4 = 26;
	// frame drawn over the level picture, open where the picture is
	static final int overlayIdx = 27;
	static final int storyBg = 28;
	static final int gameOverBg = 29;
	// HUD images
	static final int logoIndex = 30;
	static final int chargeBarImage = 31;
	static final int iconImage = 32;

	// figure sheets (frames 16 x 24, bosses 24 x 32)
	static final int HERO_MAIN = 0;
	static final int HERO_SWING = 1;
	static final int HERO_THROW = 2;
	static final int HERO_SHADOW = 3;
	static final int HERO_EFFECT = 4;
	static final int HERO_WEAPON_A = 5;
	static final int HERO_WEAPON_B = 6;
	static final int WALKER_MAIN = 7;
	static final int WALKER_ATTACK = 8;
	static final int BRUTE_MAIN = 9;
	static final int BRUTE_ATTACK = 10;
	static final int ENEMY_KIND_0 = 11;
	static final int ENEMY_KIND_1 = 12;
	static final int ENEMY_KIND_2 = 13;
	static final int ENEMY_KIND_3 = 14;
	// each boss's lunge and close-attack sheet
	static final int ENEMY_KIND_0_ATTACK = 15;
	static final int ENEMY_KIND_1_ATTACK = 16;
	static final int ENEMY_KIND_2_ATTACK = 17;
	static final int ENEMY_KIND_3_ATTACK = 18;
	// shots, effects and icons
	static final int bossShotIndex = 19;
	static final int rocketIndex = 20;
	static final int grenadeIndex = 21;
	static final int mineIndex = 22;
	static final int explosionIndex = 23;
	static final int debrisSpriteId = 24;
	static final int cloudSpriteId = 25;
	static final int powerUpSpriteId = 26;
	static final int weaponIconSprite = 27;
	static final int digSpriteIndex = 28;
	// interface pieces
	static final int checkSprite = 29;
	static final int barEdgeSprite = 30;
	static final int barFillSprite = 31;
	static final int cornerSprite = 32;

	// tile sets of levels 0 to 3 (level 0's also serves the tutorial)
	static final int level0Tiles = 0;
	static final int level1Tiles = 1;
	static final int level2Tiles = 2;
	static final int level3Tiles = 3;
	static final int level0TileW = 14;
	static final int level0TileH = 14;
	static final int level1TileW = 14;
	static final int level1TileH = 14;
	static final int level2TileW = 14;
	static final int level2TileH = 14;
	static final int level3TileW = 14;
	static final int level3TileH = 14;

	// sizes of the images above
	static final int logoW = 64;
	static final int logoH = 32;
	static final int logoHeight = 10;
	static final int imgW = 122;
	static final int imgOffY = 40;
	static final int overlayH = 50;
	static final int digitWidth = 5;
	static final int digitHeight = 7;
	static final int charWidth = 6;
	static final int iconSize = 20;
	static final int iconHeight = 12;
	static final int weaponIconWidth = 20;
	static final int powerUpWidth = 10;
	static final int powerUpHeight = 10;
	static final int explosionWidth = 16;
	static final int explosionHeight = 16;
	static final int heroSpriteHeight = 24;
	static final int figureHeight = 32;
	static final int shooterWidth = 16;
	static final int shooterHeight = 24;
	static final int bossHeight = 32;
	static final int SWING_WIDTH = 16;
	static final int SWING_OFFSET = 2;
	static final int HIT_OFFSET = 4;
	static final int softKeyHeight = 10;
	static final int checkSpriteHeight = 10;
	static final int iconWidth = 8;

	// layout
	static final int padding = 12;
	static final int margin = 24;
	static final int lineGap = 8;
	static final int cellW = 20;
	static final int sideInset = 8;
	static final int rightPad = 15;
	static final int bottomPad = 19;
	static final int bottomBarHeight = 10;
	// mode 16 blanks below the level picture; the briefing text starts at promptY + 15
	static final int imgOffset = 50;
	static final int promptY = 36;

	// loadMenuImages: logo and menu background
	static boolean menuImagesLoaded;
	static boolean showMenu;
	// loadIntroImages: intro pictures
	static boolean introImagesLoaded;
	// loadLevelImages: level pictures
	static boolean levelImagesLoaded;
	// loadGameSprites: game sprites and tile sets
	static boolean loaded;
	static boolean resourcesLoaded;
	// loadGameOverImage: result picture
	static boolean gameOverImageLoaded;
	// the game-over tick resets while this is false; nothing here sets it
	static boolean loadPending;
	// loading bar of mode 16: loadGameSprites counts loadStepsDone up to loadStepsTotal
	static int loadStepsDone;
	static int loadStepsTotal;

	/**
	 * Returns the image of the resource name + ".png", or null if it cannot be read.
	 */
	static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name + ".png");
		}
		catch(IOException e)
		{
			System.out.println("loadImage " + name + ": " + e);
			return null;
		}
	}

	// Loads images[index] from "/r/" + index.
	private static void picture(int index)
	{
		images[index] = loadImage("/r/" + index);
	}

	// Builds sprites[index] from the sheet "/s/" + index; one step of the loading bar.
	private static void sheet(int index, int frameWidth, int frameHeight)
	{
		// A sheet that failed to load (null) makes the Sprite constructor throw, ending the load
		// at that step; frame width and height must divide the sheet's size.
		sprites[index] = new Sprite(loadImage("/s/" + index), frameWidth, frameHeight);
		// load() also counts here; startLoadingBar zeroes the count so loadGameSprites alone runs
		// it up to 33.
		loadStepsDone++;
	}

	/**
	 * Loads what every screen uses (interface pieces, HUD images, digit font); once, from the
	 * canvas constructor. None of it is released.
	 */
	static synchronized void load()
	{
		sheet(checkSprite, 6, checkSpriteHeight);
		sheet(barEdgeSprite, 3, 8);
		sheet(barFillSprite, 3, 8);
		sheet(cornerSprite, 15, 15);
		picture(logoIndex);
		picture(chargeBarImage);
		picture(iconImage);
		digitFonts[0] = loadImage("/f/0");
	}

	/**
	 * Loads the splash logo and the menu background; they are kept from then on.
	 */
	static synchronized void loadMenuImages()
	{
		if(!menuImagesLoaded)
		{
			picture(logoIdx);
			picture(menuBgIdx);
			menuImagesLoaded = true;
		}
		// Set on every call, while the images are read only the first time.
		showMenu = true;
	}

	/**
	 * Loads the intro pictures (news page and story background).
	 */
	static synchronized void loadIntroImages()
	{
		// No loaded-flag check: every call reads the files again, and bgLevel4 and overlayIdx are
		// also read by loadLevelImages.
		picture(bgLevel4);
		picture(overlayIdx);
		picture(storyBg);
		introImagesLoaded = true;
	}

	/**
	 * Loads the level pictures and their frame for the level intro, results and victory screens.
	 */
	static synchronized void loadLevelImages()
	{
		picture(bgLevel0);
		picture(bgLevel1);
		picture(bgLevel2);
		picture(bgLevel3);
		picture(bgLevel4);
		picture(overlayIdx);
		levelImagesLoaded = true;
	}

	/**
	 * Loads the game sprites and tile sets before a level is built.
	 */
	static synchronized void loadGameSprites()
	{
		sheet(HERO_MAIN, 16, 24);
		sheet(HERO_SWING, 16, 24);
		sheet(HERO_THROW, 16, 24);
		sheet(HERO_SHADOW, 16, 8);
		sheet(HERO_EFFECT, 8, 12);
		sheet(HERO_WEAPON_A, 10, 10);
		sheet(HERO_WEAPON_B, 10, 10);
		sheet(WALKER_MAIN, 16, 24);
		sheet(WALKER_ATTACK, 16, 24);
		sheet(BRUTE_MAIN, 16, 24);
		sheet(BRUTE_ATTACK, 16, 24);
		sheet(ENEMY_KIND_0, 24, 32);
		sheet(ENEMY_KIND_1, 24, 32);
		sheet(ENEMY_KIND_2, 24, 32);
		sheet(ENEMY_KIND_3, 24, 32);
		sheet(ENEMY_KIND_0_ATTACK, 24, 32);
		sheet(ENEMY_KIND_1_ATTACK, 24, 32);
		sheet(ENEMY_KIND_2_ATTACK, 24, 32);
		sheet(ENEMY_KIND_3_ATTACK, 24, 32);
		sheet(bossShotIndex, 6, 6);
		sheet(rocketIndex, 8, 4);
		sheet(grenadeIndex, 5, 5);
		sheet(mineIndex, 8, 6);
		sheet(explosionIndex, explosionWidth, explosionHeight);
		sheet(debrisSpriteId, 3, 3);
		sheet(cloudSpriteId, 8, 8);
		sheet(powerUpSpriteId, powerUpWidth, powerUpHeight);
		sheet(weaponIconSprite, iconSize, iconHeight);
		sheet(digSpriteIndex, 16, 12);
		// A tile set that fails to load is left null but still counts its step, so the bar still
		// reaches its total.
		for(int set = 0; set < imageSets.length; set++)
		{
			imageSets[set] = loadImage("/t/" + set);
			loadStepsDone++;
		}
		// Set together here and cleared together in releaseData.
		loaded = true;
		resourcesLoaded = true;
	}

	/**
	 * Clears the loading bar.
	 */
	static synchronized void clearLoadingBar()
	{
		loadStepsDone = 0;
		loadStepsTotal = 0;
	}

	/**
	 * Starts the loading bar for loadGameSprites: 29 sprite sheets and 4 tile sets.
	 */
	static synchronized void startLoadingBar()
	{
		loadStepsDone = 0;
		// 29 sheet calls plus 4 tile sets in loadGameSprites; a sheet or tile set added there must
		// be added here, or the bar ends short of or past its end.
		loadStepsTotal = 33;
	}

	/**
	 * Loads the result picture of the game-over screen.
	 */
	static synchronized void loadGameOverImage()
	{
		picture(gameOverBg);
		gameOverImageLoaded = true;
	}

	/**
	 * Drops what loadIntroImages, loadLevelImages and loadGameOverImage loaded.
	 */
	static synchronized void releaseImages()
	{
		// Drops images 22 to 29, level pictures, overlay, story and result pictures; logo and menu
		// background (20, 21) and HUD images (30 to 32) stay.
		for(int i = bgLevel0; i <= gameOverBg; i++)
		{
			images[i] = null;
		}
		introImagesLoaded = false;
		levelImagesLoaded = false;
		gameOverImageLoaded = false;
	}

	/**
	 * Drops what loadGameSprites loaded and the level objects.
	 */
	static synchronized void releaseData()
	{
		// Drops sheets 0 to 28; the interface pieces 29 to 32 from load() stay.
		for(int i = HERO_MAIN; i <= digSpriteIndex; i++)
		{
			sprites[i] = null;
		}
		for(int set = 0; set < imageSets.length; set++)
		{
			imageSets[set] = null;
		}
		// Drops images 1 to 19, the level objects; pictures from 20 on stay.
		for(int i = 1; i < logoIdx; i++)
		{
			images[i] = null;
		}
		loaded = false;
		resourcesLoaded = false;
	}
}
