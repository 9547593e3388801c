/*
 * Runs a side-scrolling platform game on a MIDP canvas. A thread started by startThread loops in
 * run(), calling updateScene to draw the next frame into an offscreen image and then repainting
 * it, while the key callbacks leave one pending input code in shared fields for the update methods
 * to consume. The int field state picks the screen updateScene renders: menus and the registration
 * screens clear the pending code after acting on it, but play keeps a held direction code so the
 * dog moves every frame. During play a fixed timeline in runStory fills sprite slots with
 * frameTable animation sequences and animTable motion presets, and walking off the right edge
 * wipes to the next scene. Registration data lives in static SuperDog fields and is checked
 * against a code derived from a random serial and saved seeds.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so one object is both the drawing surface and the body of the game thread,
 * and the two share every field below.
 */
final class DogGameCanvas extends Canvas implements Runnable {

   /**
    * Display that startThread makes this canvas current on and that exitApp clears.
    */
   Display display;

   /**
    * Canvas size captured by initScreenBuffer; the back buffer, the centring values and every
    * spawn baseline derive from it, so all of them are refreshed whenever the buffer is rebuilt.
    */
   int screenWidth;

   int screenHeight;

   /**
    * Bold system fonts; most screens draw in the small one, and updateInfo sets the large one only
    * for the help line before switching back.
    */
   Font smallFont;

   Font largeFont;

   /**
    * Offscreen image that every update method draws into; paint only copies it, so nothing reaches
    * the screen except through the repaint that follows updateScene.
    */
   Image backBuffer;

   /**
    * Graphics of backBuffer. Font, colour and clip set on it persist from frame to frame and are
    * lost when initScreenBuffer creates a new one.
    */
   Graphics backGraphics;

   /**
    * One generator shared by the serial digits, the code seeds and the filler digits of the
    * registration URL; randomInt folds its output into a range.
    */
   static Random random = new Random();

   /**
    * Tested once per loop by run(); stop() sets it, so the loop ends after the frame in progress.
    */
   boolean stopped;

   /**
    * Created lazily by startThread and started only when it is not already alive.
    */
   Thread gameThread;

   /**
    * Half of the screen size, used to centre text and as the final border thickness of the scene
    * wipe.
    */
   int centerX;

   int centerY;

   /**
    * Screen-sized scaled copy of backdropSource and the image the menu, info and play screens
    * actually draw. It stays null until run() scales the title after the splash frames.
    */
   Image background;

   /**
    * Unscaled image last loaded from a resource; every backdrop change reloads this field and then
    * rescales it into background.
    */
   Image backdropSource;

   /**
    * Application object used to save and load registration state, issue platform requests and
    * quit.
    */
   static SuperDog dog;

   /**
    * Fifteen-character work buffer for the serial; the constructor overwrites every position
    * before copying it into SuperDog.serial.
    */
   static StringBuffer serialDigits = new StringBuffer("000000000000000");

   /**
    * X of the help line on the info screen: it starts at the right edge, moves 2 pixels per frame
    * and restarts at the right edge once fully off the left.
    */
   int scrollX;

   /**
    * Bounds of the play area, set to the whole screen by initScreenBuffer; spawn positions, the
    * HUD and the dog's walking limits are measured from them.
    */
   int clipLeft;

   int clipRight;

   int clipTop;

   int clipBottom;

   /**
    * Milliseconds slept after each frame, so one frame lasts 20 ms plus the drawing time.
    */
   int frameDelay;

   /**
    * Counts 0 to 9 on the level select screen; the selected label is drawn only while its value
    * before incrementing is 6 to 9, 4 of every 10 frames.
    */
   int blinkCounter;

   // game state: 0 main menu, 1 level select, 2 playing, 4 game over, 6 info, 7 congratulations,
   // 9 registration, 10 download, 11 registration status, 12 registration code entry,
   // 13 scene transition, 14 respawn delay
   int state;

   /**
    * Frame count on the game over and congratulations screens; when it reads 300 the screen
    * returns to the menu and it is reset to 0.
    */
   int stateTimer;

   /**
    * Main menu entry 0 to 4: new game, info, registration, download, exit; left and right wrap
    * around at both ends.
    */
   int menuIndex;

   /**
    * Difficulty 1 to 3, starting at 2; fire on level select turns it into 2, 1 or 0 spare lives.
    */
   int levelIndex;

   String websiteUrl = "www.games.example";

   String newGameLabel = "New Game";

   String selectLevelLabel = "Select Level";

   String infoLabel = "Info";

   String congratsLabel = "Congratulations";

   String gameOverLabel = "Game Over";

   String easyLabel = "Easy";

   String mediumLabel = "Medium";

   String hardLabel = "Hard";

   String exitLabel = "Exit";

   String helpText = "Help Super Dog through different levels avoiding enemies and jumping obstacles. Keys: 2 - Jump, 4 - Left, 6 - Right, 8 - Down.";

   String downloadLabel = "Download";

   /**
    * Last input code, written by the key callbacks on the event thread and read by the game
    * thread: 1 up, 2 left, 5 right, 6 down, 8 fire, -6 and -7 the soft keys, 40000 plus a digit
    * during code entry. Menus set it back to 0 once acted on, so one press moves one step.
    */
   int pendingKey = 0;

   /**
    * True after a press and after direction repeats, false after a release; most actions need it
    * true, so a released key stays in pendingKey but no longer acts.
    */
   boolean keyHeld = false;

   /**
    * Spare lives: the HUD draws this many icons, each hit lowers it by one, and play ends once it
    * drops below 0, so 0 means the next hit ends the game.
    */
   int lives = 2;

   /**
    * Each baseline is the clip bottom minus a margin minus the height of one sprite image, so that
    * image's bottom edge sits a fixed distance above the screen bottom; initScreenBuffer fills
    * them and the story passes them as spawn y values.
    */
   int groundY; // precomputed sprite baseline y positions

   int ceilY;

   int lowY;

   int pitY;

   int spikeY;

   int titleY;

   int hazardY;

   int birdY;

   int cliffY;

   int wallY;

   int floorY;

   int tallY;

   int midY;

   int upperY;

   int rockY;

   int boxY;

   int platformY;

   int ledgeY;

   int stoneY;

   int bottomY;

   /**
    * X of the four parallax layers; startGame centres them on the quarter points and
    * drawScrollingBackground moves them left and wraps each to the right edge.
    */
   int cloudX1;

   int cloudX2;

   int hillX1;

   int hillX2;

   /**
    * Layer y positions, set by startGame to 20 pixels below the clip top for the clouds and 50 for
    * the hills.
    */
   int cloudY1;

   int cloudY2;

   int hillY1;

   int hillY2;

   /**
    * Layer widths, reread after each reload of the layer images and used as the off-screen limit
    * for wrapping.
    */
   int cloudWidth;

   int cloud2Width;

   int hillWidth;

   int hill2Width;

   /**
    * Layer images, loaded by the constructor and startGame and replaced at the sceneMaxA
    * transition.
    */
   Image layerCloud1;

   Image layerCloud2;

   Image layerHill1;

   Image layerHill2;

   /**
    * Frames spent in the respawn pause; startGame and the end of the pause reset it to 0.
    */
   int frameCounter = 0;

   /**
    * Where the dog is placed at the start of a game, after a respawn and after each scene change.
    */
   int dogStartX;

   /**
    * The dog's standing y: the bottom of its first walking image sits marginTop above the clip
    * bottom. Falls end here and ducking draws 18 pixels below it.
    */
   int dogGroundY;

   /**
    * Screen height scaled from a 208-pixel reference, giving 10 and 16 pixels there; at a height
    * of 160 integer division gives 7 and 12.
    */
   int marginTop;

   int marginSmall;

   /**
    * Reset only when the rise ends, so turning in mid-air keeps the count and the jump height.
    */
   int jumpStep = 0; // frames spent in the rising part of a jump

   /**
    * Values for dogPose; updatePlaying maps each one to a y rule and a frameBase start in
    * frameTable.
    */
   int poseWalkRight = 0; // dog poses

   int poseRiseRight = 1;

   int poseFallRight = 2;

   int poseStandRight = 3;

   int poseStandLeft = 4;

   int poseWalkLeft = 5;

   int poseRiseLeft = 6;

   int poseFallLeft = 7;

   int poseDuckRight = 8;

   int poseDuckLeft = 9;

   /**
    * Current pose; input switches it and updatePlaying turns it into position and animation each
    * frame.
    */
   int dogPose = poseStandRight;

   /**
    * Raised by 100 at each scene change; addScore keeps scoreText as its zero-padded form.
    */
   int scoreValue = 0;

   String scoreText = "0000";

   int spriteCount = 12; // sprite slots handled by the update loops (the dog is slot 12)

   // current scene step
   int storyStep;

   /**
    * Text drawn in front of scoreText by drawHud.
    */
   String scorePrefix = "";

   /**
    * Drawn once per spare life in the HUD; its width sets the icon spacing.
    */
   Image lifeIcon;

   /**
    * Animation sequences of sprite image indices, each ended by -1; a slot's frameBase is the
    * first entry and frameOffset the step within it. Base 55 holds image 2 and then -1, a
    * one-frame pose, while base 25 holds 24 entries alternating images 4 and 5 before its -1.
    */
   int[] frameTable = { 1, 1, 1, 2, 2, 2, -1, -1, -1, -1, 30, 30, 31, 31, -1, 16, -1, -1, -1, -1, 17, -1, -1, -1, -1, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5, -1, 0, -1, -1, -1, -1, 2, -1, -1, -1, -1, 10, 10, 10, 11, 11, 11, 10, 10, 10, 12, 12, 12, -1, -1, -1, 40, -1, -1, -1, -1, 27, -1, -1, -1, -1, 20, 20, 20, 21, 21, 21, 20, 20, 20, 21, 21, 21, -1, -1, -1, 22, 7, 7, 7, 8, 8, 8, 9, 9, -1, 25, -1, -1, -1, -1, 26, -1, -1, -1, -1, 27, 27, 28, 28, 29, 29, -1, -1, -1, -1, 23, 23, 24, 24, 18, 18, 19, 19, -1, -1, 7, 7, 7, 8, 8, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 8, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 37, -1, -1, -1, -1, 36, -1, -1, -1, -1, 38, 38, 39, 39, -1, 29, -1, -1, -1, -1, 6, -1, -1, -1, -1, 46, 46, 46, 47, 47, 47, 46, 46, 46, 48, 48, 48, -1, -1, -1, 17, 17, 40, 40, -1, 15, -1, -1, -1, -1, 16, -1, -1, -1, -1, 3, -1, -1, -1, -1, 43, 43, 43, 44, 44, 44, 43, 43, 43, 45, 45, 45, -1, -1, -1, 41, 41, 42, 42, -1, 35, -1, -1, -1, -1, 33, -1, -1, -1, -1, 28, -1, -1, -1, -1, 26, -1, -1, -1, -1, 32, -1, -1, -1, -1 };

   /**
    * Slots 0 to 11 get their value from setSprite before they are shown; the value of slot 12 is
    * changed by every pose and by the death sequence.
    */
   int[] frameBase = { 15, 15, 15, 15, 15, 15, 15, 60, 60, 60, 60, 60, 0, 0 }; // first frameTable index per sprite slot

   // sprite images
   Image[] sprites;

   /**
    * Per-slot top-left position and the size of the slot's first image; the size is what collides
    * measures.
    */
   int[] spriteX;

   int[] spriteY;

   int[] spriteW;

   int[] spriteH;

   /**
    * 0 hidden, 1 shown, moving and hit-testable, 2 used for the dog while its death sequence
    * plays.
    */
   int[] spriteActive;

   /**
    * Reset to 0 by animateSprite when the following entry is -1.
    */
   int[] frameOffset; // frame index offsets for each sprite

   // movement animation tables for x/y
   int[] velXStart;

   /**
    * Each axis walks dxTable or dyTable from its start index in steps of its step value, returning
    * to the start once the read index reaches end - 1; setSprite copies all four from a six-value
    * animTable preset.
    */
   int[] velXEnd;

   int[] velXStep;

   int[] velXIndex;

   int[] velYStart;

   int[] velYEnd;

   int[] velYStep;

   int[] velYIndex;

   /**
    * Per-frame position deltas. Entries 0 to 255 are differences between consecutive scaled
    * samples of the sine table and entries 256 to 264 are fixed speeds, for example dxTable[262] =
    * -8 moves a sprite 8 pixels left every frame.
    */
   int[] dxTable;

   int[] dyTable;

   /**
    * storyStep values at which the scene transition changes the backdrop (60 and 120) and after
    * which the game is won (180); from sceneMaxB on the parallax layers are no longer drawn.
    */
   int sceneMaxA = 60;

   int sceneMaxB = 120;

   int sceneMaxC = 180;

   /**
    * Motion presets of six values: x start, x end, y start, y end, x step, y step. Offset 6 uses
    * index 256 on both axes and stays still, offset 48 uses 262 and moves 8 pixels left per frame,
    * and offset 0 moves 1 pixel left while stepping through the sine deltas three entries at a
    * time.
    */
   int[] animTable = { 261, 261, 0, 255, 2, 3, 256, 256, 256, 256, 0, 0,
         257, 257, 257, 257, 0, 0, 258, 258, 258, 258, 0,
         0,
         256, 256, 0, 255, 2, 2,
         257, 257, 0, 255, 2, 3, 259, 259, 259, 259, 0, 0, 260, 260,
         260, 260, 0, 0, 262, 262, 262, 262, 0, 0, 263, 263, 263,
         263, 0, 0, 264, 264, 264, 264, 0, 0 };

   /**
    * Amplitude 255 over 256 steps: entry 64 is the peak 255, entry 128 is 0 and entry 192 is -255.
    */
   int[] sineTable = { 0, 6, 13, 19, 25, 31, 37, 44,
         50, 56, 62, 68, 74, 80, 86, 92,
         98, 103, 109, 115, 120, 126, 131, 136,
         142, 147, 152, 157, 162, 167, 171, 176,
         180, 185, 189, 193, 197, 201, 205, 208,
         212, 215, 219, 222, 225, 228, 231, 233,
         236, 238, 240, 242, 244, 246, 247, 249,
         250, 251, 252, 253, 254, 254, 255, 255,
         255, 255, 255, 254, 254, 253, 252, 251,
         250, 249, 247, 246, 244, 242, 240, 238,
         236, 233, 231, 228, 225, 222, 219, 215,
         212, 208, 205, 201, 197, 193, 189, 185,
         180, 176, 171, 167, 162, 157, 152, 147,
         142, 136, 131, 126, 120, 115, 109, 103,
         98, 92, 86, 80, 74, 68, 62, 56,
         50, 44, 37, 31, 25, 19, 13, 6,
         0, -6, -13, -19, -25, -31, -37, -44,
         -50, -56, -62, -68, -74, -80, -86, -92,
         -98, -103, -109, -115, -120, -126, -131, -136,
         -142, -147, -152, -157, -162, -167, -171, -176,
         -180, -185, -189, -193, -197, -201, -205, -208,
         -212, -215, -219, -222, -225, -228, -231, -233,
         -236, -238, -240, -242, -244, -246, -247, -249,
         -250, -251, -252, -253, -254, -254, -255, -255,
         -255, -255, -255, -254, -254, -253, -252, -251,
         -250, -249, -247, -246, -244, -242, -240, -238,
         -236, -233, -231, -228, -225, -222, -219, -215,
         -212, -208, -205, -201, -197, -193, -189, -185,
         -180, -176, -171, -167, -162, -157, -152, -147,
         -142, -136, -131, -126, -120, -115, -109, -103,
         -98, -92, -86, -80, -74, -68, -62, -56,
         -50, -44, -37, -31, -25, -19, -13, -6,
         0, 6, 13, 19, 25, 31, 37, 44,
         50, 56, 62, 68, 74, 80, 86, 92,
         98, 103, 109, 115, 120, 126, 131, 136,
         142, 147, 152, 157, 162, 167, 171, 176,
         180, 185, 189, 193, 197, 201, 205, 208,
         212, 215, 219, 222, 225, 228, 231, 233,
         236, 238, 240, 242, 244, 246, 247, 249,
         250, 251, 252, 253, 254, 254, 255, 255 }; // sine lookup table (a full period plus a quarter for cosine lookups)

   /**
    * Thickness of the black border drawn by the scene wipe, growing by 4 per frame and reset to 0
    * when the next scene starts.
    */
   int wipeRadius = 0;

   /**
    * 0 selects Yes and 1 selects No on the download screen.
    */
   int downloadChoice = 0;

   /**
    * RGB values for setColor; 16711680 is 0xFF0000, full red, and 16776960 is 0xFFFF00, yellow.
    */
   int colorWhite = 16777215;

   int colorRed = 16711680;

   int colorYellow = 16776960;

   int colorSoft = 16777167;

   int colorPink = 16764672;

   int colorBright = 16777215;

   int colorBlueGray = 13631487;

   /**
    * Drawn at x 1 beside the selected line; its width also sets the text indent on the
    * registration and download screens.
    */
   String cursorLabel = ">";

   String noLabel = "No";

   String yesLabel = "Yes";

   String downloadLine1 = "Do you want to connect to";

   String downloadLine2 = "games.example wap site";

   String downloadLine3 = "to download other cool";

   String downloadLine4 = "mobile contents?";

   String regHelp1 = "To get a FREE RegCode";

   String regHelp2 = "and to play with this";

   String regHelp3 = "game please visit our";

   String regHelp4 = "mobile site.";

   String regStep1 = "STEP 1: Visit our site";

   String regStep2 = "STEP 2: Insert RegCode";

   String regStatusLabel = "Registration Status:";

   String registeredLabel = "Registered";

   String unregisteredLabel = "Unregistered";

   String reRegisterLabel = "Please register again!";

   String regCodePrompt = "Insert your RegCode:";

   String backLabel = "Back";

   String okLabel = "OK";

   String registrationTitle = "Registration";

   /**
    * 1 when the typed digits match the expected code, set only by checkRegCode. While it is 0, New
    * Game leads to registration and both quit paths save state first.
    */
   int registered = 0;

   /**
    * Cursor on the code entry screen: 0 to 2 select a digit, 3 selects OK.
    */
   int regDigitIndex = 0;

   /**
    * Starts at the saved SuperDog.stage, so a stage of 1 opens the registration screen on step 2.
    */
   int regStepIndex = 0;

   /**
    * Shared by the registration and download screens; the red cursor is drawn on even values only,
    * so it flickers every other frame.
    */
   int blinkTick = 0;

   /**
    * Key codes found by detectSoftKeys; keyPressed turns them into the pending codes -6 and -7.
    */
   int softKeyLeft;

   int softKeyRight;

   /**
    * Sets up the registration data, loads images and per-slot arrays, and chooses the first
    * screen; nothing runs until startThread starts the thread.
    */
   public DogGameCanvas(Display display, SuperDog superDog) {
      dog = superDog;
      this.display = display;
      SuperDog.stage = 0; // registration step reached
      SuperDog.digit1 = 0; // registration digits typed by the player
      SuperDog.digit2 = 0;
      SuperDog.digit3 = 0;
      SuperDog.code1 = 0; // values the expected registration code is derived from
      SuperDog.code2 = 0;
      SuperDog.code3 = 0;
      // Every position of the buffer is overwritten: two fixed digits and then 13 random ones.
      serialDigits.setCharAt(0, '3');
      serialDigits.setCharAt(1, '5');
      for (int i = 2; i < 15; i++) {
         // randomInt(10) + 48 turns 0 to 9 into the characters '0' to '9'.
         serialDigits.setCharAt(i, (char) (randomInt(10) + 48));
      }
      SuperDog.serial = serialDigits.toString();

      // The seed and code checks below come after this call, so they see whatever loadState leaves
      // in the SuperDog fields.
      superDog.loadState();
      // Seeds are drawn only when all three are still zero after loading: a random digit plus
      // serial digit 14, 12 or 13, mod 10, so a random 7 and a serial digit 8 give 5.
      if (SuperDog.code1 == 0 && SuperDog.code2 == 0 && SuperDog.code3 == 0) {
         SuperDog.code1 = (randomInt(10) + (SuperDog.serial.charAt(14) - 48)) % 10;
         SuperDog.code2 = (randomInt(10) + (SuperDog.serial.charAt(12) - 48)) % 10;
         SuperDog.code3 = (randomInt(10) + (SuperDog.serial.charAt(13) - 48)) % 10;
      }
      // Sets registered from the restored digits before the first screen is chosen, so menus and
      // quitting already see the saved result.
      checkRegCode();
      regStepIndex = SuperDog.stage;
      // load initial title image
      try {
         // A load that throws is ignored and leaves the field null.
         backdropSource = Image.createImage("/t");
      } catch (Exception e) {
      }
      // load icon for remaining lives display
      try {
         lifeIcon = Image.createImage("/v");
      } catch (Exception e) {
      }
      // load parallax cloud/hill layers
      try {
         layerCloud1 = Image.createImage("/n1");
      } catch (Exception e) {
      }
      try {
         layerCloud2 = Image.createImage("/n2");
      } catch (Exception e) {
      }
      try {
         layerHill1 = Image.createImage("/n3");
      } catch (Exception e) {
      }
      try {
         layerHill2 = Image.createImage("/n4");
      } catch (Exception e) {
      }

      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      frameDelay = 20;
      blinkCounter = 0;
      stateTimer = 0;
      if (SuperDog.stage == 0) { // registration not started yet, go to main menu
         state = 0;
      } else { // registration in progress, go to the registration screen
         regStepIndex = SuperDog.stage;
         state = 9;
      }
      menuIndex = 0;
      levelIndex = 2;
      initScrollTables(); // precompute x/y movement deltas from sine table
      // Must come before initScreenBuffer, which reads sprite heights for its baselines; 14 slots
      // are allocated and images /s0 to /s48 are loaded.
      loadSprites(14, 49); // initialize arrays & load as hidden
      detectSoftKeys();
      initScreenBuffer(); // initialize offscreen image & draw surface

      // The game thread is not started here; startThread does that.
      stopped = false;
   }

   /**
    * Builds the back buffer at the current canvas size and derives every layout value from it. It
    * reads sprite images, so loadSprites must already have run; run() calls it again after the
    * splash frames, which also resets scrollX and the dog's start and ground positions.
    */
   final void initScreenBuffer() {
      // Dropping the old buffer first lets it be reclaimed before a second screen-sized image is
      // allocated.
      backBuffer = null;
      screenWidth = getWidth();
      screenHeight = getHeight(); // create an offscreen image buffer
      backBuffer = Image.createImage(screenWidth, screenHeight);
      backGraphics = backBuffer.getGraphics();

      centerX = screenWidth >> 1; // half screen dimensions for centering text
      centerY = screenHeight >> 1;
      clipLeft = 0; // make clip region equal to drawing area
      clipRight = screenWidth;
      clipTop = 0; // clip region for current drawing area
      clipBottom = screenHeight;

      scrollX = screenWidth;

      marginTop = screenHeight * 10 / 208;
      marginSmall = screenHeight * 16 / 208;

      dogStartX = clipLeft;
      // Measured from the dog's first walking image, sprites[1] while frameBase[12] is 0: a
      // 30-pixel image on a 208-pixel screen gives 208 - 10 - 30 = 168.
      dogGroundY = clipBottom - marginTop - sprites[frameTable[frameBase[12]]].getHeight();

      // These baselines use the larger marginSmall, so the bottoms of those images sit higher than
      // the ones measured with marginTop.
      stoneY = clipBottom - marginSmall - sprites[27].getHeight();
      platformY = clipBottom - marginSmall - sprites[13].getHeight();
      ledgeY = clipBottom - marginSmall - sprites[14].getHeight();
      rockY = clipBottom - marginSmall - sprites[29].getHeight();
      groundY = clipBottom - marginSmall - sprites[15].getHeight();
      pitY = clipBottom - marginSmall - sprites[3].getHeight();
      birdY = clipBottom - marginSmall - sprites[26].getHeight();
      hazardY = clipBottom - marginSmall - sprites[28].getHeight();
      tallY = clipBottom - marginSmall - sprites[32].getHeight();

      // ceilY and bottomY share one value, 4 pixels above the dog's standing y.
      bottomY = ceilY = dogGroundY - 4;
      upperY = clipBottom - marginTop - sprites[6].getHeight();
      boxY = clipBottom - marginTop - sprites[10].getHeight();
      lowY = clipBottom - marginTop - sprites[46].getHeight();
      midY = clipBottom - marginTop - sprites[18].getHeight();
      spikeY = clipBottom - marginTop - sprites[35].getHeight();
      cliffY = clipBottom - marginTop - sprites[33].getHeight();
      wallY = clipBottom - marginTop - sprites[43].getHeight();
      floorY = clipBottom - marginTop - sprites[41].getHeight();

      // Moves up by the height of image 16 and back down by marginSmall.
      titleY = dogGroundY - sprites[16].getHeight() + marginSmall;

   }

   /**
    * Copies the finished back buffer with anchor 20, TOP|LEFT; before the first buffer exists
    * nothing is drawn.
    */
   protected final void paint(Graphics graphics) {
      if (backBuffer != null) {
         graphics.drawImage(backBuffer, 0, 0, 20);
      }

   }

   final void stop() {
      stopped = true;
   }

   /**
    * Makes the canvas visible and starts the game thread once. A thread that has finished cannot
    * be started again, and the exception that would raise is swallowed here.
    */
   final void startThread() {
      try {
         display.setCurrent(this);
         if (gameThread == null)
            gameThread = new Thread(this);
         if (!gameThread.isAlive())
            gameThread.start();
      } catch (Exception e) {
      }
   }

   /**
    * Dispatches one frame on state. Play (2) splits on whether the dog is dying, 14 is the pause
    * before a respawn and 13 is the wipe between scenes.
    */
   final void updateScene() {
      // Holding the left soft key quits from every screen, saving first when unregistered.
      if (keyHeld && pendingKey == -6) {
         if (registered == 0) {
            dog.saveState();
         }
         dog.quitGame();
      }
      if (state == 0) {
         updateMainMenu();
      } else if (state == 1) {
         updateLevelSelect();
      } else if (state == 6) {
         updateInfo();
      } else if (state == 10) {
         updateDownload();
      } else if (state == 9) {
         updateRegister();
      } else if (state == 11) {
         updateRegStatus();
      } else if (state == 12) {
         updateRegCode();
      } else if (state == 4) {
         updateGameOver();
      } else if (state == 7) {
         updateCongratulations();
      } else if (state == 2) {
         // While the dog is dying the other sprites are drawn where they are, without moving or
         // animating, and only the dog's death sequence advances.
         if (spriteActive[12] == 2) {
            drawScrollingBackground();

            for (int i = 0; i < spriteCount; i++) {
               if (spriteActive[i] == 1) {
                  int frame = frameBase[i] + frameOffset[i];
                  backGraphics.drawImage(sprites[frameTable[frame]], spriteX[i], spriteY[i], 20);
               }
            }
            // True when the death sequence reaches its -1, 24 frames after starting at frameBase
            // 25.
            if (animateSprite(12, spriteX[12], spriteY[12])) {
               state = 14;
            }
            drawHud();
            // Tested on every dying frame, so with no spare life left the game over screen takes
            // over at once and finishes the death sequence itself.
            if (lives < 0) {
               state = 4;
            }
         } else {
            updatePlaying();
         }
      } else if (state == 14) {
         // Blank screen for 26 frames: frameCounter is compared before it is incremented, so the
         // respawn happens on the call where it reads 25.
         backGraphics.setColor(0);
         backGraphics.fillRect(0, 0, screenWidth, screenHeight);

         // Hides slots 0 to 11 so the respawn recreates the scene's sprites from scratch.
         for (int i = 0; i < spriteCount; i++) {
            spriteActive[i] = 0;
         }

         drawHud();
         if (frameCounter++ == 25) {
            frameCounter = 0;
            spriteX[12] = dogStartX;
            spriteY[12] = dogGroundY;
            state = 2;
            dogPose = poseStandRight;
            spriteActive[12] = 1;
            // storyStep is even while a scene is in play; stepping back to the odd value makes
            // runStory spawn the same scene again, for example 4 back to 3 reruns case 3.
            storyStep--;
         }
      } else if (state == 13) {
         // The wipe draws over the last play frame without clearing it, so the black border closes
         // in frame by frame.
         drawWipe(wipeRadius);
         wipeRadius += 4;
         // Ends once the border reaches half the width: with centerX 88 the radius goes 4, 8, ...,
         // 88, 22 frames.
         if (wipeRadius >= centerX) {
            // background swaps (hard-coded story timeline)
            if (storyStep == sceneMaxA) {
               try {
                  // backdropSource holds whichever backdrop is current; only its scaled copy in
                  // background is drawn.
                  backdropSource = Image.createImage("/b2");
               } catch (Exception e) {
               }
               background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
               try {
                  layerCloud1 = Image.createImage("/n5");
               } catch (Exception e) {
               }
               try {
                  layerCloud2 = Image.createImage("/n6");
               } catch (Exception e) {
               }
               try {
                  layerHill1 = Image.createImage("/n7");
               } catch (Exception e) {
               }
               try {
                  layerHill2 = Image.createImage("/n7");
               } catch (Exception e) {
               }
               // Widths are reread because the wrap limits in drawScrollingBackground depend on
               // the new images.
               cloudWidth = layerCloud1.getWidth();
               cloud2Width = layerCloud2.getWidth();
               hillWidth = layerHill1.getWidth();
               hill2Width = layerHill2.getWidth();
            } else if (storyStep == sceneMaxB) {
               try {
                  backdropSource = Image.createImage("/b3");
               } catch (Exception e) {
               }
               background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
            }

            // Moves from the finished scene's even step to the next odd one, so the next
            // updatePlaying spawns that scene.
            storyStep++;
            addScore(100);
            wipeRadius = 0;

            for (int i = 0; i < spriteCount; i++) {
               spriteActive[i] = 0;
            }

            spriteX[12] = dogStartX;
            spriteY[12] = dogGroundY;
            // Every scene step from 1 to 179 is odd, so 181 follows the last scene and ends the
            // game.
            if (storyStep == sceneMaxC + 1) {
               state = 7;
            } else {
               state = 2;
            }
         }

         // The HUD is redrawn on top of the wipe every frame.
         drawHud();
      }
   }

   /**
    * Keeps drawing the frozen scene and finishes the dog's death sequence under the Game Over
    * text, then returns to the menu on a fire press or when stateTimer reads 300.
    */
   final void updateGameOver() {
      drawScrollingBackground();

      for (int i = 0; i < spriteCount; i++) {
         if (spriteActive[i] == 1) {
            int frame = frameBase[i] + frameOffset[i];
            backGraphics.drawImage(sprites[frameTable[frame]], spriteX[i], spriteY[i], 20);
         }
      }

      // Hides the dog once its death sequence ends so it is not animated again.
      if (spriteActive[12] != 0 && animateSprite(12, spriteX[12], spriteY[12])) {
         spriteActive[12] = 0;
      }

      drawHud();
      drawOutlinedText(gameOverLabel, largeFont, 0, colorWhite, centerX, centerY - (largeFont.getHeight() >> 1), 17);
      // && binds tighter than ||, so stateTimer++ is evaluated only on frames without a held fire
      // press; 300 frames at 20 ms sleeps take at least 6 seconds.
      if (keyHeld && pendingKey == 8 || stateTimer++ == 300) {
         stateTimer = 0;
         pendingKey = 0;
         state = 0; // back to main menu
         try {
            // Play loaded backdrops into backdropSource, so the title is loaded again before the
            // menu draws it.
            backdropSource = Image.createImage("/t");
         } catch (Exception e) {
         }
         background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
      }

   }

   /**
    * Orange (0xFF8000) screen with the congratulations text until fire or the timeout returns to
    * the menu with the title backdrop reloaded.
    */
   final void updateCongratulations() {
      backGraphics.setColor(16744192);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      drawOutlinedText(congratsLabel, largeFont, 0, colorWhite, centerX, centerY - (largeFont.getHeight() >> 1), 17);
      if (keyHeld && pendingKey == 8 || stateTimer++ == 300) { // times out after ~6 seconds
         stateTimer = 0;
         pendingKey = 0;
         state = 0; // back to main menu
         try {
            backdropSource = Image.createImage("/t");
         } catch (Exception e) {
         }
         background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
      }
   }

   /**
    * Draws the title backdrop with the selected entry between arrows, moves the selection with
    * left and right, and acts on fire.
    */
   final void updateMainMenu() {
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // background must already hold the scaled title: run() scales it before the first frame, and
      // every path out of play reloads it.
      backGraphics.drawImage(background, clipLeft, clipTop, 20);
      if (menuIndex == 0) {
         drawOutlinedText("<< " + newGameLabel + " >>", smallFont, 0, 16777087, centerX, clipBottom - smallFont.getHeight() - 2, 17);
      } else if (menuIndex == 1) {
         drawOutlinedText("<< " + infoLabel + " >>", smallFont, 0, 16777087, centerX, clipBottom - smallFont.getHeight() - 2, 17);
      } else if (menuIndex == 2) {
         drawOutlinedText("<< " + registrationTitle + " >>", smallFont, 0, 16777087, centerX, clipBottom - smallFont.getHeight() - 2, 17);
      } else if (menuIndex == 3) {
         drawOutlinedText("<< " + downloadLabel + " >>", smallFont, 0, 16777087, centerX, clipBottom - smallFont.getHeight() - 2, 17);
      } else if (menuIndex == 4) {
         drawOutlinedText("<< " + exitLabel + " >>", smallFont, 0, 16777087, centerX, clipBottom - smallFont.getHeight() - 2, 17);
      }

      if (keyHeld) {
         if (pendingKey == 2) {
            pendingKey = 0;
            // Adding 5 before the modulo keeps the index non-negative, so from 0 it wraps to 4.
            menuIndex = (menuIndex - 1 + 5) % 5;
         } else if (pendingKey == 5) {
            pendingKey = 0;
            menuIndex = (menuIndex + 1) % 5;
         } else if (pendingKey == 8 && menuIndex == 0) {
            pendingKey = 0;
            // Unregistered players are sent to the registration screen instead of level select.
            if (registered == 0) {
               state = 9;
            } else {
               state = 1;
            }
         } else if (pendingKey == 8 && menuIndex == 1) {
            pendingKey = 0;
            state = 6;
         } else if (pendingKey == 8 && menuIndex == 2) {
            pendingKey = 0;
            state = 9;
         } else if (pendingKey == 8 && menuIndex == 3) {
            pendingKey = 0;
            state = 10;
         } else if (pendingKey == 8 && menuIndex == 4) {
            pendingKey = 0;
            // Saves only when unregistered before quitting, as the soft-key quit in updateScene
            // does.
            if (registered == 0) {
               dog.saveState();
            }
            dog.quitGame();
         }
      }
   }

   /**
    * Draws the three difficulty labels centred on a teal (0x007F7F) screen with the selected one
    * blinking; up and down change it, fire starts a game and the right soft key returns to the
    * menu.
    */
   final void updateLevelSelect() {
      // Height of four lines of small text, used only to centre the label block vertically.
      int menuHeight = (smallFont.getHeight() + 2) * 4; // estimated menu height
      int offset = 0;
      int menuTop = centerY - (menuHeight >> 1); // menu drawing start y
      backGraphics.setColor(32639);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      drawOutlinedText(selectLevelLabel, smallFont, 0, colorYellow, centerX, menuTop - smallFont.getHeight() - 8, 17);
      backGraphics.setColor(colorWhite);
      if (levelIndex == 1) { // blink selected level text
         // Only the selected label increments blinkCounter, so it counts once per frame and the
         // modulo below keeps it in 0 to 9.
         if (blinkCounter++ > 5) {
            drawOutlinedText(easyLabel, smallFont, 0, colorWhite, centerX, menuTop + 2, 17);
         }
      } else {
         drawOutlinedText(easyLabel, smallFont, 0, colorWhite, centerX, menuTop + 2, 17);
      }
      if (levelIndex == 2) {
         if (blinkCounter++ > 5) {
            drawOutlinedText(mediumLabel, smallFont, 0, colorWhite, centerX, menuTop + smallFont.getHeight() + 2, 17);
         }
      } else {
         drawOutlinedText(mediumLabel, smallFont, 0, colorWhite, centerX, menuTop + smallFont.getHeight() + 2, 17);
      }
      if (levelIndex == 3) {
         if (blinkCounter++ > 5) {
            drawOutlinedText(hardLabel, smallFont, 0, colorWhite, centerX, menuTop + (smallFont.getHeight() + 2) * 2, 17);
         }
      } else {
         drawOutlinedText(hardLabel, smallFont, 0, colorWhite, centerX, menuTop + (smallFont.getHeight() + 2) * 2, 17);
      }

      blinkCounter %= 10;
      if (keyHeld) {
         if (pendingKey == 1 && levelIndex > 1) {
            pendingKey = 0;
            levelIndex--; // decrease difficulty level (min = 1)
         } else if (pendingKey == 6 && levelIndex < 3) {
            pendingKey = 0;
            levelIndex++; // increase difficulty level (max = 3)
         } else if (pendingKey == 8 && levelIndex == 1) { // easiest - 2 lives
            pendingKey = 0;
            lives = 2;
            startGame();
         } else if (pendingKey == 8 && levelIndex == 2) { // medium - 1 life
            pendingKey = 0;
            lives = 1;
            startGame();
         } else if (pendingKey == 8 && levelIndex == 3) { // hardest - 0 lives
            pendingKey = 0;
            lives = 0;
            startGame();
         } else if (pendingKey == -7) {
            pendingKey = 0;
            state = 0; // back to main menu
            try {
               backdropSource = Image.createImage("/t");
            } catch (Exception e) {
            }
            background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
         }
      }
   }

   /**
    * Shows the boxed site address and a scrolling help line over the title; fire or any pending
    * direction returns to the menu.
    */
   final void updateInfo() { // - draw the title background
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      backGraphics.drawImage(background, clipLeft, clipTop, 20);
      // - draw website info
      backGraphics.setColor(colorWhite);
      // White box 1 pixel larger on every side than the blue (0x0000FF) box drawn next, giving the
      // address a 1-pixel border.
      backGraphics.fillRect(centerX - (smallFont.stringWidth(websiteUrl) >> 1) - 2, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 3, smallFont.stringWidth(websiteUrl) + 3, smallFont.getHeight() + 3);
      backGraphics.setColor(255);
      backGraphics.fillRect(centerX - (smallFont.stringWidth(websiteUrl) >> 1) - 1, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 2, smallFont.stringWidth(websiteUrl) + 1, smallFont.getHeight() + 1);
      backGraphics.setColor(colorYellow);
      // drawString uses the font already set on backGraphics, the small font left by the previous
      // frame or by drawOutlinedText.
      backGraphics.drawString(websiteUrl, centerX, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1), 17);
      // - scroll the help text
      scrollX -= 2;
      // Restarts from the right once the text has moved past the left edge by its own width plus
      // the width of two x characters, leaving a short gap.
      if (scrollX < -largeFont.stringWidth("xx" + helpText)) {
         scrollX = screenWidth;
      }
      backGraphics.setColor(0);
      backGraphics.fillRect(0, centerY - (largeFont.getHeight() >> 1) - 2, screenWidth, largeFont.getHeight() + 2);
      backGraphics.setFont(largeFont);
      backGraphics.setColor(colorWhite);
      backGraphics.drawString(helpText, scrollX, centerY - (largeFont.getHeight() >> 1), 20);
      backGraphics.setFont(smallFont);
      // && binds tighter than ||, so fire needs keyHeld but a pending direction code leaves the
      // screen even after its key was released.
      if (keyHeld && pendingKey == 8 || pendingKey == 2 || pendingKey == 5 || pendingKey == 1 || pendingKey == 6) {
         scrollX = screenWidth; // - go back to menu and reset the help text scroll
         pendingKey = 0;
         state = 0;
      }
   }

   /**
    * Draws the text eight times in color at the surrounding one-pixel offsets and once in
    * fillColor on top, giving a 1-pixel outline; font and fillColor remain set on backGraphics
    * afterwards.
    */
   final void drawOutlinedText(String text, Font font, int color, int fillColor, int x, int y, int anchor) {
      backGraphics.setFont(font);
      backGraphics.setColor(color);
      backGraphics.drawString(text, x - 1, y - 1, anchor);
      backGraphics.drawString(text, x - 1, y, anchor);
      backGraphics.drawString(text, x - 1, y + 1, anchor);
      backGraphics.drawString(text, x, y - 1, anchor);
      backGraphics.drawString(text, x, y + 1, anchor);
      backGraphics.drawString(text, x + 1, y - 1, anchor);
      backGraphics.drawString(text, x + 1, y, anchor);
      backGraphics.drawString(text, x + 1, y + 1, anchor);
      backGraphics.setColor(fillColor);
      backGraphics.drawString(text, x, y, anchor);
   }

   /**
    * Body of the game thread: ten white splash frames, a rebuild of the buffer, scaling of the
    * title backdrop, and then updateScene followed by a blocking repaint each frame until stopped.
    */
   public final void run() {
      // - draw white frames for the quick splash screen
      for (int i = 0; i < 10; i++) {
         backGraphics.setColor(colorWhite);
         backGraphics.fillRect(0, 0, screenWidth, screenHeight);
         repaint();
         serviceRepaints();

         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException e) {
         }
      }
      // Rebuilds the buffer after the canvas was made current in startThread, so the layout uses
      // the size read at this point.
      initScreenBuffer();
      // background is null before this line, so no screen that draws it may run earlier.
      background = scaleImage(backdropSource, screenWidth, screenHeight, 1);

      while (!stopped) {
         Runtime runtime = Runtime.getRuntime();
         // Requests a collection when fewer than 5000 bytes are free, before the frame allocates.
         if (runtime.freeMemory() < 5000L) {
            runtime.gc();
         }

         updateScene();
         repaint();
         // serviceRepaints blocks until paint has copied the buffer, so the next updateScene does
         // not draw into it while it is being shown.
         serviceRepaints();

         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Records the released key with keyHeld false. The code stays pending, so screens that test
    * keyHeld ignore it, while play reads the false flag as the signal to stop walking or ducking.
    */
   public final void keyReleased(int keyCode) {
      switch (getGameAction(keyCode)) {
         case UP:
            pendingKey = 1;
            keyHeld = false;
            break;
         case LEFT:
            pendingKey = 2;
            keyHeld = false;
            break;
         case RIGHT:
            pendingKey = 5;
            keyHeld = false;
            break;
         case DOWN:
            pendingKey = 6;
            keyHeld = false;
            break;
         case FIRE:
            pendingKey = 8;
            keyHeld = false;
      }
      // During code entry the number keys override any game action mapped to them, so each digit
      // arrives as 40000 plus its value.
      if (state == 12) {
         if (keyCode == KEY_NUM0) {
            pendingKey = 40000;
            keyHeld = false;
         } else if (keyCode == KEY_NUM1) {
            pendingKey = 40001;
            keyHeld = false;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 40002;
            keyHeld = false;
         } else if (keyCode == KEY_NUM3) {
            pendingKey = 40003;
            keyHeld = false;
         } else if (keyCode == KEY_NUM4) {
            pendingKey = 40004;
            keyHeld = false;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 40005;
            keyHeld = false;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 40006;
            keyHeld = false;
         } else if (keyCode == KEY_NUM7) {
            pendingKey = 40007;
            keyHeld = false;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 40008;
            keyHeld = false;
         } else if (keyCode == KEY_NUM9) {
            pendingKey = 40009;
            keyHeld = false;
         }
      } else {
         // Outside code entry the keypad doubles as arrows: 4 left, 6 right, 2 up, 8 down, 5 fire.
         if (keyCode == KEY_NUM4) {
            pendingKey = 2;
            keyHeld = false;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 5;
            keyHeld = false;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 1;
            keyHeld = false;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 6;
            keyHeld = false;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 8;
            keyHeld = false;
         }
      }
   }

   /**
    * Auto-repeat keeps direction codes active with keyHeld true, but fire and digit repeats set it
    * false, so screens that require keyHeld do not act again on each repeat.
    */
   public final void keyRepeated(int keyCode) {
      switch (getGameAction(keyCode)) {
         case UP:
            pendingKey = 1;
            keyHeld = true;
            break;
         case LEFT:
            pendingKey = 2;
            keyHeld = true;
            break;
         case RIGHT:
            pendingKey = 5;
            keyHeld = true;
            break;
         case DOWN:
            pendingKey = 6;
            keyHeld = true;
            break;
         case FIRE:
            pendingKey = 8;
            keyHeld = false;
      }
      if (state == 12) {
         if (keyCode == KEY_NUM0) {
            pendingKey = 40000;
            keyHeld = false;
         } else if (keyCode == KEY_NUM1) {
            pendingKey = 40001;
            keyHeld = false;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 40002;
            keyHeld = false;
         } else if (keyCode == KEY_NUM3) {
            pendingKey = 40003;
            keyHeld = false;
         } else if (keyCode == KEY_NUM4) {
            pendingKey = 40004;
            keyHeld = false;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 40005;
            keyHeld = false;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 40006;
            keyHeld = false;
         } else if (keyCode == KEY_NUM7) {
            pendingKey = 40007;
            keyHeld = false;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 40008;
            keyHeld = false;
         } else if (keyCode == KEY_NUM9) {
            pendingKey = 40009;
            keyHeld = false;
         }
      } else {
         if (keyCode == KEY_NUM4) {
            pendingKey = 2;
            keyHeld = true;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 5;
            keyHeld = true;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 1;
            keyHeld = true;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 6;
            keyHeld = true;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 8;
            keyHeld = false;
         }
      }
   }

   /**
    * Sets the pending code with keyHeld true. The game-action switch runs first and the explicit
    * key checks after it, so a keypad key that also maps to a game action ends with the keypad's
    * code.
    */
   public final void keyPressed(int keyCode) {
      switch (getGameAction(keyCode)) {
         case UP:
            pendingKey = 1;
            keyHeld = true;
            break;
         case LEFT:
            pendingKey = 2;
            keyHeld = true;
            break;
         case RIGHT:
            pendingKey = 5;
            keyHeld = true;
            break;
         case DOWN:
            pendingKey = 6;
            keyHeld = true;
            break;
         case FIRE:
            pendingKey = 8;
            keyHeld = true;
      }
      if (state == 12) {
         if (keyCode == KEY_NUM0) {
            pendingKey = 40000;
            keyHeld = true;
         } else if (keyCode == KEY_NUM1) {
            pendingKey = 40001;
            keyHeld = true;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 40002;
            keyHeld = true;
         } else if (keyCode == KEY_NUM3) {
            pendingKey = 40003;
            keyHeld = true;
         } else if (keyCode == KEY_NUM4) {
            pendingKey = 40004;
            keyHeld = true;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 40005;
            keyHeld = true;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 40006;
            keyHeld = true;
         } else if (keyCode == KEY_NUM7) {
            pendingKey = 40007;
            keyHeld = true;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 40008;
            keyHeld = true;
         } else if (keyCode == KEY_NUM9) {
            pendingKey = 40009;
            keyHeld = true;
         }
      } else {
         if (keyCode == KEY_NUM4) {
            pendingKey = 2;
            keyHeld = true;
         } else if (keyCode == KEY_NUM6) {
            pendingKey = 5;
            keyHeld = true;
         } else if (keyCode == KEY_NUM2) {
            pendingKey = 1;
            keyHeld = true;
         } else if (keyCode == KEY_NUM8) {
            pendingKey = 6;
            keyHeld = true;
         } else if (keyCode == KEY_NUM5) {
            pendingKey = 8;
            keyHeld = true;
         }
      }
      // Tested after all mappings above, so the right soft key or '#' always ends as -7, the back
      // code.
      if (keyCode == softKeyRight || keyCode == KEY_POUND) {
         pendingKey = -7;
         keyHeld = true;
      }
      // -6 is the quit code handled at the top of updateScene.
      if (keyCode == softKeyLeft) {
         pendingKey = -6;
         keyHeld = true;
      }

   }

   /**
    * Returns a targetW x targetH opaque copy of image, by sampling in mode 0 and by averaging in
    * any other mode; source positions use 13-bit fixed point. Any exception, including one from a
    * null image, is printed and yields null.
    */
   final Image scaleImage(Image image, int targetW, int targetH, int mode) {
      try {
         int width = image.getWidth();
         int height = image.getHeight();
         int[] row = new int[width];
         int[] pixels = new int[targetW * targetH];
         // Example: width 176 scaled to 128 gives xStep 176 * 8192 / 128 = 11264, so output x 3
         // reads source x 33792 >> 13 = 4.
         int xStep = (width << 13) / targetW;
         int yStep = (height << 13) / targetH;

         if (mode == 0) {
            // nearest-neighbour scaling
            int outIndex = 0;
            for (int y = 0; y < targetH; y++) {
               // Fetches only the single source row that output row y maps to.
               image.getRGB(row, 0, width, 0, y * yStep >> 13, width, 1);
               for (int x = 0; x < targetW; x++) {
                  pixels[outIndex++] = row[x * xStep >> 13];
               }
            }
         } else {
            // scaling by averaging the covered source pixels, first horizontally, then vertically
            // Mode 1 first averages each output column's source span into three byte planes of
            // targetW x height, then averages those vertically. Bytes cost one per channel, and
            // the & 0xff below reads them back as 0..255.
            byte[] redBuf = new byte[targetW * height];
            byte[] greenBuf = new byte[redBuf.length];
            byte[] blueBuf = new byte[redBuf.length];
            int outIndex = 0;
            for (int y = 0; y < height; y++) {
               image.getRGB(row, 0, width, 0, y, width, 1);
               for (int x = 0; x < targetW; x++) {
                  int srcX = x * xStep >> 13;
                  // The span end is inclusive and clamped to the last column, so neighbouring
                  // spans share an edge pixel: with xStep 11264, output 0 averages columns 0 and 1
                  // and output 1 averages columns 1 and 2.
                  int srcXEnd = (x + 1) * xStep >> 13;
                  if (srcXEnd >= width) {
                     srcXEnd = width - 1;
                  }
                  int count = srcXEnd - srcX + 1;
                  int sumR = 0;
                  int sumG = 0;
                  int sumB = 0;
                  for (; srcX <= srcXEnd; srcX++) {
                     int pixel = row[srcX];
                     sumR += pixel >> 16 & 0xff;
                     sumG += pixel >> 8 & 0xff;
                     sumB += pixel & 0xff;
                  }
                  redBuf[outIndex] = (byte) (sumR / count);
                  greenBuf[outIndex] = (byte) (sumG / count);
                  blueBuf[outIndex] = (byte) (sumB / count);
                  outIndex++;
               }
            }
            // The second pass runs down each output column averaging the inclusive span of rows;
            // idx moves by targetW because the planes are stored row by row, targetW wide.
            for (int x = 0; x < targetW; x++) {
               int y = 0;
               int outIdx = x;
               while (y < targetH) {
                  int srcY = y * yStep >> 13;
                  int srcYEnd = (y + 1) * yStep >> 13;
                  if (srcYEnd >= height) {
                     srcYEnd = height - 1;
                  }
                  int count = srcYEnd - srcY + 1;
                  int idx = x + srcY * targetW;
                  int sumR = 0;
                  int sumG = 0;
                  int sumB = 0;
                  while (srcY <= srcYEnd) {
                     sumR += redBuf[idx] & 0xff;
                     sumG += greenBuf[idx] & 0xff;
                     sumB += blueBuf[idx] & 0xff;
                     srcY++;
                     idx += targetW;
                  }
                  // The alpha byte stays 0, and createRGBImage with processAlpha false makes the
                  // result fully opaque.
                  pixels[outIdx] = sumR / count << 16 | (sumG / count << 8) | (sumB / count);
                  y++;
                  outIdx += targetW;
               }
            }
         }
         return Image.createRGBImage(pixels, targetW, targetH, false);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * The first updatePlaying after this spawns scene 1 because storyStep is 1, so every field the
    * spawn and the pose rules read is set here before state becomes 2.
    */
   final void startGame() { // - reset the state for a new game
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      frameCounter = 0;
      storyStep = 1;
      stateTimer = 0;
      scoreValue = 0;
      // Five digits, the same width addScore produces.
      scoreText = "00000";
      dogStartX = clipLeft;
      frameBase[12] = 0; // reset sprite's base frame
      // Recomputed from the first walking image, the same image initScreenBuffer measured.
      dogGroundY = clipBottom - marginTop - sprites[frameTable[frameBase[12]]].getHeight();
      cloudY1 = clipTop + 20;
      cloudY2 = clipTop + 20;
      hillY1 = clipTop + 50;
      hillY2 = clipTop + 50;
      // Limits drawing to the play area, which initScreenBuffer set to the whole screen.
      backGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      backGraphics.setFont(smallFont);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // - setup game sprite
      stateTimer = 0;
      dogPose = poseStandRight;
      spriteX[12] = dogStartX;
      spriteY[12] = dogGroundY;
      spriteW[12] = sprites[frameTable[frameBase[12]]].getWidth();
      spriteH[12] = sprites[frameTable[frameBase[12]]].getHeight();
      spriteActive[12] = 1; // show the dog sprite
      frameOffset[12] = 0;
      // The loop stops at spriteCount (12), so the dog in slot 12 stays active.
      for (int i = 0; i < spriteCount; i++) {
         spriteActive[i] = 0; // hide all other sprites
         frameOffset[i] = 0; // reset their drawing frames
      }
      // - setup back image
      try {
         backdropSource = Image.createImage("/b1");
      } catch (Exception e) {
      }
      background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
      try {
         layerCloud1 = Image.createImage("/n1");
      } catch (Exception e) {
      }
      try {
         layerCloud2 = Image.createImage("/n2");
      } catch (Exception e) {
      }
      try {
         layerHill1 = Image.createImage("/n3");
      } catch (Exception e) {
      }
      try {
         layerHill2 = Image.createImage("/n4");
      } catch (Exception e) {
      }
      // A game that reached sceneMaxA left other images in these fields, so they are reloaded
      // above and measured again here; a load that throws keeps the previous image.
      cloudWidth = layerCloud1.getWidth();
      cloud2Width = layerCloud2.getWidth();
      hillWidth = layerHill1.getWidth();
      hill2Width = layerHill2.getWidth();
      // Layer 1 is centred on the quarter point and layer 2 on the three-quarter point: at width
      // 176 with a 40-pixel cloud, cloudX1 = 44 - 20 = 24 and cloudX2 = 176 - 44 - 20 = 112.
      cloudX1 = (screenWidth >> 2) - (cloudWidth >> 1);
      cloudX2 = screenWidth - (screenWidth >> 2) - (cloud2Width >> 1);
      hillX1 = (screenWidth >> 2) - (hillWidth >> 1);
      hillX2 = screenWidth - (screenWidth >> 2) - (hill2Width >> 1);
      state = 2;
   }

   /**
    * Draws the score at the top left with black copies at four diagonal offsets under the white
    * text, then one icon per spare life from the right edge leftwards.
    */
   final void drawHud() {
      String text = scorePrefix + scoreText;
      backGraphics.setColor(0);
      backGraphics.drawString(text, 3, clipTop + 3, 20);
      backGraphics.drawString(text, 3, clipTop + 1, 20);
      backGraphics.drawString(text, 5, clipTop + 3, 20);
      backGraphics.drawString(text, 5, clipTop + 1, 20);
      backGraphics.setColor(colorWhite);
      backGraphics.drawString(text, 4, clipTop + 2, 20);
      for (int i = 0; i < lives; i++) {
         // Icon i sits (icon width + 4) * (i + 1) left of clipRight: with 12-pixel icons, 2 lives
         // and width 176 they land at x 160 and 144.
         backGraphics.drawImage(lifeIcon, clipRight - (lifeIcon.getWidth() + 4) * (i + 1), clipTop + 4, 20);
      }
   }

   /**
    * One play frame, in order: spawn the current scene if due, apply the pose to the dog's y and
    * animation, handle input, test hits, move slots 0 to 11, land the dog, then draw the
    * background, the sprites, the dog and the HUD.
    */
   final void updatePlaying() {
      runStory(); // spawn the sprites of the current scene
      if (dogPose == poseRiseRight) { // rising part of a jump facing right
         frameBase[12] = 50;
         // jumpStep is compared before incrementing, so the dog rises 14 frames of 4 pixels, 56 in
         // all, and switches to falling on the 15th.
         if (jumpStep++ < 14) {
            spriteY[12] -= 4;
         } else {
            jumpStep = 0;
            frameOffset[12] = 0;
            dogPose = poseFallRight;
         }
      } else if (dogPose == poseRiseLeft) { // rising part of a jump facing left
         frameBase[12] = 150;
         if (jumpStep++ < 14) {
            spriteY[12] -= 4;
         } else {
            jumpStep = 0;
            frameOffset[12] = 0;
            dogPose = poseFallLeft;
         }
      }
      // Separate from the rise branch, so a fall that started this frame already moves 4 pixels
      // down.
      if (dogPose == poseFallRight) { // falling facing right
         spriteY[12] += 4;
         frameBase[12] = 50;
      } else if (dogPose == poseFallLeft) { // falling facing left
         spriteY[12] += 4;
         frameBase[12] = 150;
      } else if (dogPose == poseWalkRight) { // walking right
         spriteY[12] = dogGroundY;
         frameBase[12] = 0;
      } else if (dogPose == poseWalkLeft) { // walking left
         spriteY[12] = dogGroundY;
         frameBase[12] = 140;
      } else if (dogPose == poseStandRight) { // standing facing right
         spriteY[12] = dogGroundY;
         frameOffset[12] = 0;
         frameBase[12] = 55;
      } else if (dogPose == poseStandLeft) { // standing facing left
         spriteY[12] = dogGroundY;
         frameOffset[12] = 0;
         frameBase[12] = 155;
      } else if (dogPose == poseDuckRight) { // ducking facing right
         // Ducking draws the dog 18 pixels lower; releasing the key returns it to standing.
         spriteY[12] = dogGroundY + 18;
         frameOffset[12] = 0;
         frameBase[12] = 175;
      } else if (dogPose == poseDuckLeft) { // ducking facing left
         spriteY[12] = dogGroundY + 18;
         frameOffset[12] = 0;
         frameBase[12] = 170;
      }
      // Direction codes are not cleared here, so while the key is held the same move repeats every
      // frame.
      if (keyHeld) { // game controls
         if (pendingKey == 2) {
            // Standing poses start walking and mid-air poses turn around; walking and ducking keep
            // their pose while the x step below still applies.
            if (dogPose == poseStandLeft || dogPose == poseStandRight) {
               frameOffset[12] = 0;
               dogPose = poseWalkLeft; // start walking left
            } else if (dogPose == poseRiseRight) {
               frameOffset[12] = 0;
               dogPose = poseRiseLeft; // turn the rising jump to the left
            } else if (dogPose == poseFallRight) {
               frameOffset[12] = 0;
               dogPose = poseFallLeft; // turn the falling jump to the left
            }
            // Moves left only while x is right of clipLeft; from x 1 one more step leaves it at
            // -2.
            if (spriteX[12] > clipLeft) {
               spriteX[12] -= 3;
            }
         } else if (pendingKey == 5) {
            if (dogPose == poseStandRight || dogPose == poseStandLeft) { // start walking right
               frameOffset[12] = 0;
               dogPose = poseWalkRight;
            } else if (dogPose == poseRiseLeft) { // turn the rising jump to the right
               frameOffset[12] = 0;
               dogPose = poseRiseRight;
            } else if (dogPose == poseFallLeft) { // turn the falling jump to the right
               frameOffset[12] = 0;
               dogPose = poseFallRight;
            }
            // Reaching clipRight does not stop the dog; it starts the wipe to the next scene.
            if (spriteX[12] < clipRight) {
               spriteX[12] += 3; // move the dog right
            } else {
               state = 13; // start the scene transition wipe
            }
         } else if (pendingKey == 1 && dogPose == poseStandLeft) {
            // Jumps and ducks start only from a standing pose.
            frameOffset[12] = 0;
            dogPose = poseRiseLeft; // jump facing left
         } else if (pendingKey == 1 && dogPose == poseStandRight) {
            frameOffset[12] = 0;
            dogPose = poseRiseRight; // jump facing right
         } else if (pendingKey == 6 && dogPose == poseStandLeft) {
            frameOffset[12] = 0;
            dogPose = poseDuckLeft; // duck facing left
         } else if (pendingKey == 6 && dogPose == poseStandRight) {
            frameOffset[12] = 0;
            dogPose = poseDuckRight; // duck facing right
         } else if (pendingKey == -7) { // back to main menu
            pendingKey = 0;
            state = 0;
            try {
               backdropSource = Image.createImage("/t");
            } catch (Exception e) {
            }
            background = scaleImage(backdropSource, screenWidth, screenHeight, 1);
         }
      } else { // key released: stop walking or ducking
         if (dogPose == poseWalkRight || dogPose == poseDuckRight) {
            dogPose = poseStandRight; // stand facing right
         } else if (dogPose == poseWalkLeft || dogPose == poseDuckLeft) {
            dogPose = poseStandLeft; // stand facing left
         }
      }

      // Runs before the other slots move, so the dog's new position is tested against the enemies'
      // positions from the previous frame.
      checkCollisions();

      // Slot 12 is outside this loop; the dog moves only through input and the pose rules above.
      for (int i = 0; i < spriteCount; i++) {
         if (spriteActive[i] == 1) {
            advanceX(i);
            advanceY(i);
         }
      }

      // A fall ends only once y is below dogGroundY, which can be a frame after reaching it
      // exactly, and the dog is then put back on it.
      if ((dogPose == poseFallLeft || dogPose == poseFallRight) && spriteY[12] > dogGroundY) { // stop dog from going
         if (dogPose == poseFallLeft) {
            dogPose = poseStandLeft;
         } else {
            dogPose = poseStandRight;
         }
         spriteY[12] = dogGroundY; // below the ground
      }

      drawScrollingBackground();

      // Drawn after moving and landing, so the screen shows this frame's positions.
      for (int i = 0; i < spriteCount; i++) {
         if (spriteActive[i] == 1) {
            animateSprite(i, spriteX[i], spriteY[i]);
         }
      }

      // Drawn last so the dog appears on top of every other slot.
      if (spriteActive[12] == 1) {
         animateSprite(12, spriteX[12], spriteY[12]);
      }

      drawHud();
   }

   /**
    * Draws the backdrop and, while storyStep is below sceneMaxB, the clouds moving 2 pixels per
    * frame and the hills 1, each jumping back to the right edge once fully off the left.
    */
   final void drawScrollingBackground() {
      backGraphics.drawImage(background, 0, 0, 20);
      if (storyStep < sceneMaxB) {
         // scroll cloud/hill parallax layers
         cloudX1 -= 2;
         if (cloudX1 < -cloudWidth) {
            cloudX1 = screenWidth;
         }
         cloudX2 -= 2;
         if (cloudX2 < -cloud2Width) {
            cloudX2 = screenWidth;
         }
         backGraphics.drawImage(layerCloud1, cloudX1, cloudY1, 20);
         backGraphics.drawImage(layerCloud2, cloudX2, cloudY2, 20);
         hillX1--;
         if (hillX1 < -hillWidth) {
            hillX1 = screenWidth;
         }
         hillX2--;
         if (hillX2 < -hill2Width) {
            hillX2 = screenWidth;
         }
         backGraphics.drawImage(layerHill1, hillX1, hillY1, 20);
         backGraphics.drawImage(layerHill2, hillX2, hillY2, 20);
      }
   }

   /**
    * Draws the slot's current frame and advances it; returns true, with the offset back at 0, when
    * the next entry is -1. Walking right from base 0 shows images 1, 1, 1, 2, 2, 2 and returns
    * true on the sixth call.
    */
   final boolean animateSprite(int id, int x, int y) {
      int frame = frameBase[id] + frameOffset[id];
      backGraphics.drawImage(sprites[frameTable[frame]], x, y, 20);
      frameOffset[id]++; // advance animation frames
      // Every sequence must end with -1 before the end of frameTable, since this reads one entry
      // past the frame just drawn.
      if (frameTable[frame + 1] == -1) {
         frameOffset[id] = 0; // - reset frame on end
         return true;
      }
      return false;
   }

   /**
    * Starts a slot: frame is its frameBase in frameTable, anim is the offset of a six-value preset
    * in animTable, and the slot is shown, moved and hit-testable from the next update. Its size
    * comes from the sequence's first image.
    */
   final void setSprite(int id, int frame, int x, int y, int anim) {
      frameBase[id] = frame;
      spriteW[id] = sprites[frameTable[frameBase[id]]].getWidth();
      spriteH[id] = sprites[frameTable[frameBase[id]]].getHeight();
      spriteX[id] = x;
      spriteY[id] = y;
      frameOffset[id] = 0;
      velXIndex[id] = 0;
      velYIndex[id] = 0; // initialize animation frame offsets
      velXStart[id] = animTable[anim];
      velXEnd[id] = animTable[anim + 1];
      velYStart[id] = animTable[anim + 2];
      velYEnd[id] = animTable[anim + 3]; // set X/Y animation motions
      velXStep[id] = animTable[anim + 4];
      velYStep[id] = animTable[anim + 5];
      spriteActive[id] = 1; // post the sprite for display
   }

   /**
    * Loads images /s0 to /s(imageCount - 1); a load that throws leaves a null entry.
    */
   final void loadSprites(int spriteCount, int imageCount) {
      sprites = new Image[imageCount]; // - load all sprite images
      for (int index = 0; index < imageCount; index++) {
         try {
            sprites[index] = Image.createImage("/s" + index);
         } catch (Exception e) {
         }
      }
      // - initialize runtime arrays for sprite state and animation
      spriteX = new int[spriteCount];
      spriteY = new int[spriteCount];
      spriteW = new int[spriteCount];
      spriteH = new int[spriteCount];
      spriteActive = new int[spriteCount];
      frameOffset = new int[spriteCount];
      velXStart = new int[spriteCount];
      velYEnd = new int[spriteCount];
      velXEnd = new int[spriteCount];
      velYStart = new int[spriteCount];
      velXStep = new int[spriteCount];
      velYStep = new int[spriteCount];
      velXIndex = new int[spriteCount];
      velYIndex = new int[spriteCount];
      for (int index = 0; index < spriteCount; index++) {
         spriteActive[index] = 0; // all sprites are initially hidden
      }
   }

   /**
    * Tests the dog against slots 7 to 11 only, so slots 0 to 6 are drawn but never cost a life.
    */
   final void checkCollisions() {
      for (int i = 7; i < 12; i++) {
         // Once the dog is marked 2, collides needs state 1 on both slots, so the rest of this
         // loop cannot take a second life.
         if (collides(12, i)) { // if any enemy touches the dog's sprite
            spriteActive[12] = 2; // mark the dog as dying,
            lives--; // lose a life
            frameOffset[12] = 0;
            frameBase[12] = 25; // and play the death sequence
         }
      }
   }

   /**
    * Overlap test on both boxes shrunk by 6 pixels on every side; false when either slot is not in
    * state 1. A 30-wide dog at x 0 covers 6 to 24 and an enemy at x 20 starts at 26, so they miss
    * even though the images overlap.
    */
   final boolean collides(int first, int second) {
      if (spriteActive[first] == 1 && spriteActive[second] == 1) {
         int firstRight = spriteX[first] + spriteW[first] - 6;
         int secondRight = spriteX[second] + spriteW[second] - 6;
         int firstBottom = spriteY[first] + spriteH[first] - 6;
         int secondBottom = spriteY[second] + spriteH[second] - 6;
         if (secondRight < spriteX[first] + 6) {
            return false;
         }
         if (spriteX[second] + 6 > firstRight) {
            return false;
         }
         if (secondBottom < spriteY[first] + 6) {
            return false;
         }
         if (spriteY[second] + 6 > firstBottom) {
            return false;
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Adds points and pads scoreText to five digits, so 300 becomes 00300; from 10000 the number is
    * shown unpadded.
    */
   final void addScore(int points) {
      scoreValue += points;
      if (scoreValue < 10) {
         scoreText = "0000" + scoreValue;
      } else if (scoreValue >= 10 && scoreValue < 100) {
         scoreText = "000" + scoreValue;
      } else if (scoreValue >= 100 && scoreValue < 1000) {
         scoreText = "00" + scoreValue;
      } else if (scoreValue >= 1000 && scoreValue < 10000) {
         scoreText = "0" + scoreValue;
      } else {
         scoreText = "" + scoreValue;
      }
   }

   /**
    * Fills the motion tables animTable points into. With step 1, summing dyTable from 1 to j gives
    * sineTable[j] * 80 >> 8, the y offset from the start; at j = 64 that is 255 * 80 >> 8 = 79
    * pixels.
    */
   final void initScrollTables() {
      dxTable = new int[300];
      dyTable = new int[300];
      // The clip fields are still 0 when the constructor calls this, so halfWidth is 0 and
      // dxTable[0..255] come out 0; every x start in animTable is 256 or more, so no preset reads
      // them.
      int halfWidth = clipRight - clipLeft >> 1;
      // compute dx for X-axis sine motion
      dxTable[0] = sineTable[0] * halfWidth >> 8;
      // compute dy for Y-axis sine motion
      dyTable[0] = sineTable[0] * 80 >> 8;

      for (int j = 1; j < 256; j++) {
         // compute dx for X-axis sine motion
         dxTable[j] = (sineTable[j + 64] * halfWidth >> 8) - (sineTable[j + 64 - 1] * halfWidth >> 8);
         // compute dy for Y-axis sine motion
         dyTable[j] = (sineTable[j] * 80 >> 8) - (sineTable[j - 1] * 80 >> 8);
      }
      // - fill remaining entries with fixed deltas
      dxTable[256] = 0;
      dyTable[256] = 0;
      // Fixed speeds used by the presets: 256 still, 257 two left, 258 one left and one down, 259
      // two right, 260 three left, 261 one left, 262 eight left, 263 six left, 264 four right.
      dxTable[257] = -2;
      dyTable[257] = 0;
      dxTable[258] = -1;
      dyTable[258] = 1;
      dxTable[259] = 2;
      dyTable[259] = 0;
      dxTable[260] = -3;
      dyTable[260] = 0;
      dxTable[261] = -1;
      dyTable[261] = 0;
      dxTable[262] = -8;
      dyTable[262] = 0;
      dxTable[263] = -6;
      dyTable[263] = 0;
      dxTable[264] = 4;
      dyTable[264] = 0;
   }

   /**
    * Adds the delta at start + index and moves the index by step; once the read index reaches end
    * - 1 the index returns to 0 and true is returned. With start equal to end, a constant speed,
    * that happens every frame and the same delta repeats.
    */
   final boolean advanceX(int id) {
      int idx = velXStart[id] + velXIndex[id];
      spriteX[id] += dxTable[idx];
      velXIndex[id] += velXStep[id];
      if (idx + 1 >= velXEnd[id]) {
         velXIndex[id] = 0;
         return true;
      }
      return false;
   }

   /**
    * Same walk over dyTable; preset 0 (start 0, end 255, step 3) reads entries 0, 3, ..., 255 and
    * then starts again.
    */
   final boolean advanceY(int id) {
      int idx = velYStart[id] + velYIndex[id];
      spriteY[id] += dyTable[idx];
      velYIndex[id] += velYStep[id];
      if (idx + 1 >= velYEnd[id]) {
         velYIndex[id] = 0;
         return true;
      }
      return false;
   }

   /**
    * Spawns the scene for the odd steps 1 to 19 and moves to the next even value, so each scene is
    * created on one frame only and even values leave it running. Slots 0 to 3 take preset 6 and
    * stand still; slots 7 to 11 move and are hit-tested.
    */
   final void runStoryPart1() {
      switch (storyStep) {
         case 1:
            // Arguments: slot, frameTable start, x, y, animTable preset offset.
            setSprite(0, 215, clipLeft + 30, groundY, 6);
            setSprite(1, 80, centerX + 10, stoneY, 6);
            storyStep++;
            return;

         case 3:
            // Enters at the right edge with preset 12, 2 pixels left per frame.
            setSprite(8, 60, clipRight, boxY, 12);
            setSprite(0, 160, clipLeft + 20, platformY, 6);
            setSprite(1, 165, clipLeft + 100, ledgeY, 6);
            storyStep++;
            return;

         case 5:
            setSprite(7, 130, clipRight, midY, 12);
            setSprite(1, 165, centerX - 10, ledgeY, 6);
            storyStep++;
            return;

         case 7:
            // A negative x spawns off the left edge; preset 36 moves 2 pixels right per frame.
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(1, 80, centerX - 10, stoneY, 6);
            storyStep++;
            return;

         case 9:
            // Preset 42 moves 3 pixels left per frame.
            setSprite(9, 10, clipRight, bottomY, 42);
            storyStep++;
            return;

         case 11:
            // Preset 0 moves 1 pixel left while following the sine deltas vertically.
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(0, 160, clipLeft + 20, platformY, 6);
            setSprite(1, 165, clipLeft + 100, ledgeY, 6);
            storyStep++;
            return;

         case 13:
            // Preset 48 moves 8 pixels left per frame.
            setSprite(9, 190, clipRight, upperY, 48);
            setSprite(2, 185, centerX + 30, rockY, 6);
            storyStep++;
            return;

         case 15:
            setSprite(10, 60, clipRight, boxY, 42);
            setSprite(1, 185, centerX - 50, rockY, 6);
            setSprite(3, 225, centerX + 20, pitY, 6);
            storyStep++;
            return;

         case 17:
            // Preset 54 moves 6 pixels left per frame.
            setSprite(9, 195, clipRight, lowY, 54);
            setSprite(10, 10, clipRight + 40, bottomY, 0);
            setSprite(2, 185, clipLeft + 90, rockY, 6);
            storyStep++;
            return;

         case 19:
            setSprite(1, 185, centerX - 40, rockY, 6);
            setSprite(2, 185, centerX + 30, rockY, 6);
            setSprite(8, 210, clipLeft - 40, ceilY, 36);
            setSprite(9, 210, clipLeft - 90, ceilY, 36);
            storyStep++;
      }

   }

   /**
    * Scenes for the odd steps 21 to 39, created once each like runStoryPart1; at storyStep 40
    * runStory already routes to runStoryPart3.
    */
   final void runStoryPart2() {
      switch (storyStep) {
         case 21:
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(9, 10, clipRight + 50, bottomY, 0);
            setSprite(1, 80, centerX + 10, stoneY, 6);
            storyStep++;
            return;

         case 23:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(0, 165, clipLeft + 20, ledgeY, 6);
            setSprite(1, 160, clipLeft + 100, platformY, 6);
            storyStep++;
            return;

         case 25:
            setSprite(9, 60, clipRight, boxY, 42);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(3, 160, centerX - 50, platformY, 6);
            setSprite(1, 185, centerX + 20, rockY, 6);
            storyStep++;
            return;

         case 27:
            setSprite(8, 130, clipRight, midY, 54);
            setSprite(9, 130, clipRight + 60, midY, 54);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 80, centerX + 20, stoneY, 6);
            storyStep++;
            return;

         case 29:
            setSprite(9, 195, clipRight, lowY, 48);
            setSprite(2, 165, clipLeft + 90, ledgeY, 6);
            storyStep++;
            return;

         case 31:
            setSprite(8, 130, clipRight, midY, 54);
            setSprite(9, 130, clipRight + 60, midY, 54);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 225, centerX + 20, pitY, 6);
            storyStep++;
            return;

         case 33:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(0, 225, clipLeft + 20, pitY, 6);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 165, clipLeft + 100, ledgeY, 6);
            storyStep++;
            return;

         case 35:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 210, clipRight + 250, ceilY, 48);
            setSprite(1, 80, clipLeft + 100, stoneY, 6);
            storyStep++;
            return;

         case 37:
            setSprite(8, 130, clipRight, midY, 48);
            setSprite(9, 10, clipRight + 20, bottomY, 0);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 225, centerX + 20, pitY, 6);
            storyStep++;
            return;

         case 39:
            setSprite(9, 220, clipRight, titleY, 54);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 41 to 59; the transition after step 59 runs with storyStep at sceneMaxA and
    * swaps the backdrop and layers before scene 61.
    */
   final void runStoryPart3() {
      switch (storyStep) {
         case 41:
            setSprite(9, 60, clipRight, boxY, 54);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(3, 160, centerX - 50, platformY, 6);
            setSprite(1, 185, centerX + 20, rockY, 6);
            storyStep++;
            return;

         case 43:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(0, 165, clipLeft + 20, ledgeY, 6);
            setSprite(1, 160, clipLeft + 100, platformY, 6);
            storyStep++;
            return;

         case 45:
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(9, 10, clipRight + 50, bottomY, 0);
            setSprite(1, 80, centerX + 10, stoneY, 6);
            storyStep++;
            return;

         case 47:
            setSprite(9, 195, clipRight, lowY, 48);
            setSprite(2, 165, clipLeft + 90, ledgeY, 6);
            storyStep++;
            return;

         case 49:
            setSprite(8, 130, clipRight, midY, 48);
            setSprite(9, 130, clipRight + 60, midY, 48);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 80, centerX + 20, stoneY, 6);
            storyStep++;
            return;

         case 51:
            setSprite(8, 130, clipRight, midY, 54);
            setSprite(9, 130, clipRight + 60, midY, 54);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 225, centerX + 20, pitY, 6);
            storyStep++;
            return;

         case 53:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(0, 225, clipLeft + 30, pitY, 6);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 165, clipLeft + 100, ledgeY, 6);
            storyStep++;
            return;

         case 55:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 210, clipRight + 250, ceilY, 48);
            setSprite(1, 80, clipLeft + 100, stoneY, 6);
            storyStep++;
            return;

         case 57:
            setSprite(8, 130, clipRight, midY, 48);
            setSprite(9, 10, clipRight + 20, bottomY, 0);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 225, centerX + 20, pitY, 6);
            storyStep++;
            return;

         case 59:
            setSprite(9, 220, clipRight, titleY, 48);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 61 to 79, the first on the second backdrop; they bring in frameTable starts
    * 230 to 265 and the hazardY, birdY, cliffY, wallY and floorY baselines.
    */
   final void runStoryPart4() {
      switch (storyStep) {
         case 61:
            // Enters 50 pixels beyond the right edge at 3 pixels per frame with preset 42.
            setSprite(9, 245, clipRight + 50, floorY, 42);
            setSprite(1, 260, centerX + 10, hazardY, 6);
            storyStep++;
            return;

         case 63:
            setSprite(8, 255, clipRight + 10, cliffY, 48);
            setSprite(9, 255, clipRight + 270, cliffY, 48);
            storyStep++;
            return;

         case 65:
            setSprite(9, 250, clipRight, spikeY, 42);
            setSprite(10, 10, clipRight + 40, bottomY, 0);
            setSprite(1, 265, centerX + 20, birdY, 6);
            storyStep++;
            return;

         case 67:
            setSprite(8, 255, clipRight, cliffY, 54);
            setSprite(9, 255, clipRight + 60, cliffY, 54);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 265, centerX + 20, birdY, 6);
            storyStep++;
            return;

         case 69:
            setSprite(9, 230, clipRight, wallY, 48);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(2, 260, clipLeft + 90, hazardY, 6);
            storyStep++;
            return;

         case 71:
            setSprite(8, 255, clipRight, cliffY, 54);
            setSprite(9, 255, clipRight + 60, cliffY, 54);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 73:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(1, 265, clipLeft + 100, birdY, 6);
            storyStep++;
            return;

         case 75:
            // Four slots spaced beyond the right edge arrive one after another at 8 pixels per
            // frame.
            setSprite(7, 210, clipRight + 10, ceilY, 48);
            setSprite(8, 210, clipRight + 80, ceilY, 48);
            setSprite(9, 210, clipRight + 310, ceilY, 48);
            setSprite(10, 210, clipRight + 380, ceilY, 48);
            storyStep++;
            return;

         case 77:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 10, clipRight + 20, bottomY, 0);
            setSprite(10, 10, clipRight + 90, bottomY, 0);
            setSprite(11, 85, clipLeft - 80, boxY, 36);
            storyStep++;
            return;

         case 79:
            setSprite(9, 220, clipRight, titleY, 54);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 81 to 99.
    */
   final void runStoryPart5() {
      switch (storyStep) {
         case 81:
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(9, 10, clipRight + 50, bottomY, 0);
            setSprite(1, 265, centerX + 10, birdY, 6);
            storyStep++;
            return;

         case 83:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 245, clipRight + 100, floorY, 42);
            setSprite(1, 260, centerX, hazardY, 6);
            storyStep++;
            return;

         case 85:
            setSprite(9, 230, clipRight, wallY, 54);
            // Preset 60 moves 4 pixels right, so starting 180 and 220 pixels off the left edge
            // they reach x 0 after 45 and 55 frames.
            setSprite(10, 210, clipLeft - 180, ceilY, 60);
            setSprite(8, 210, clipLeft - 220, ceilY, 60);
            storyStep++;
            return;

         case 87:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 210, clipLeft - 120, ceilY, 60);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 89:
            setSprite(9, 195, clipRight, lowY, 48);
            setSprite(8, 85, clipLeft - 90, boxY, 36);
            storyStep++;
            return;

         case 91:
            setSprite(8, 255, clipRight, cliffY, 54);
            setSprite(9, 255, clipRight + 60, cliffY, 54);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 93:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(11, 210, clipLeft - 80, ceilY, 36);
            setSprite(10, 210, clipLeft - 140, ceilY, 36);
            setSprite(1, 265, centerX - 20, birdY, 6);
            storyStep++;
            return;

         case 95:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 210, clipRight + 250, ceilY, 48);
            setSprite(1, 260, clipLeft + 100, hazardY, 6);
            storyStep++;
            return;

         case 97:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(10, 255, clipRight + 40, cliffY, 48);
            setSprite(9, 10, clipRight + 60, bottomY, 0);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 99:
            setSprite(9, 220, clipRight, titleY, 48);
            setSprite(10, 220, clipRight + 300, titleY, 48);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 101 to 119; the transition after step 119 runs at sceneMaxB, loading the
    * third backdrop and ending the parallax layers.
    */
   final void runStoryPart6() {
      switch (storyStep) {
         case 101:
            setSprite(9, 230, clipRight, wallY, 54);
            setSprite(10, 210, clipLeft - 180, ceilY, 60);
            setSprite(8, 210, clipLeft - 220, ceilY, 60);
            storyStep++;
            return;

         case 103:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 210, clipLeft - 120, ceilY, 60);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 105:
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(9, 10, clipRight + 50, bottomY, 0);
            setSprite(1, 265, centerX + 10, birdY, 6);
            storyStep++;
            return;

         case 107:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 245, clipRight + 100, floorY, 42);
            setSprite(1, 260, centerX, hazardY, 6);
            storyStep++;
            return;

         case 109:
            setSprite(9, 195, clipRight, lowY, 48);
            setSprite(8, 85, clipLeft - 90, boxY, 36);
            storyStep++;
            return;

         case 111:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(10, 255, clipRight + 40, cliffY, 48);
            setSprite(9, 10, clipRight + 60, bottomY, 0);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 113:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(11, 210, clipLeft - 80, ceilY, 36);
            setSprite(10, 210, clipLeft - 140, ceilY, 36);
            setSprite(1, 265, centerX - 20, birdY, 6);
            storyStep++;
            return;

         case 115:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 210, clipRight + 250, ceilY, 54);
            setSprite(1, 260, clipLeft + 100, hazardY, 6);
            storyStep++;
            return;

         case 117:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            setSprite(1, 260, centerX + 20, hazardY, 6);
            storyStep++;
            return;

         case 119:
            setSprite(9, 220, clipRight, titleY, 48);
            setSprite(10, 220, clipRight + 300, titleY, 48);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 121 to 139 on the third backdrop, with the tallY baseline and frameTable
    * start 270.
    */
   final void runStoryPart7() {
      switch (storyStep) {
         case 121:
            // Preset 54 at 6 pixels per frame; the second starts 150 pixels further right and
            // arrives 25 frames later.
            setSprite(9, 245, clipRight + 50, floorY, 54);
            setSprite(10, 245, clipRight + 200, floorY, 54);
            storyStep++;
            return;

         case 123:
            setSprite(8, 255, clipRight + 10, cliffY, 48);
            setSprite(9, 255, clipRight + 320, cliffY, 48);
            setSprite(10, 210, clipLeft - 40, ceilY, 36);
            storyStep++;
            return;

         case 125:
            setSprite(9, 255, clipRight, cliffY, 54);
            setSprite(10, 10, clipRight + 40, bottomY, 0);
            setSprite(1, 270, centerX + 20, tallY, 6);
            storyStep++;
            return;

         case 127:
            setSprite(7, 210, clipRight, ceilY, 48);
            setSprite(8, 210, clipRight + 100, ceilY, 48);
            setSprite(9, 210, clipRight + 300, ceilY, 48);
            setSprite(10, 210, clipRight + 400, ceilY, 48);
            storyStep++;
            return;

         case 129:
            setSprite(9, 230, clipRight, wallY, 54);
            setSprite(10, 210, clipLeft - 80, ceilY, 36);
            setSprite(11, 210, clipLeft - 140, ceilY, 36);
            setSprite(2, 270, clipLeft + 90, tallY, 6);
            storyStep++;
            return;

         case 131:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            storyStep++;
            return;

         case 133:
            setSprite(7, 210, clipRight + 10, ceilY, 48);
            setSprite(8, 210, clipRight + 80, ceilY, 48);
            setSprite(9, 210, clipRight + 330, ceilY, 48);
            setSprite(10, 210, clipRight + 400, ceilY, 48);
            storyStep++;
            return;

         case 135:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(8, 10, clipRight + 150, bottomY, 0);
            setSprite(10, 210, clipLeft - 80, ceilY, 60);
            setSprite(1, 270, clipLeft + 100, tallY, 6);
            storyStep++;
            return;

         case 137:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 10, clipRight + 20, bottomY, 0);
            setSprite(10, 10, clipRight + 90, bottomY, 0);
            setSprite(11, 210, clipLeft - 80, boxY, 60);
            storyStep++;
            return;

         case 139:
            setSprite(9, 220, clipRight, titleY, 54);
            setSprite(10, 220, clipRight + 200, titleY, 54);
            setSprite(8, 220, clipRight + 600, titleY, 54);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 141 to 159.
    */
   final void runStoryPart8() {
      switch (storyStep) {
         case 141:
            setSprite(8, 85, clipLeft - 50, boxY, 36);
            setSprite(9, 10, clipRight + 50, bottomY, 0);
            setSprite(1, 270, centerX + 10, tallY, 6);
            storyStep++;
            return;

         case 143:
            setSprite(8, 210, clipRight + 10, ceilY, 48);
            setSprite(9, 210, clipRight + 80, ceilY, 48);
            setSprite(10, 245, clipRight + 100, floorY, 42);
            setSprite(1, 270, centerX, tallY, 6);
            storyStep++;
            return;

         case 145:
            setSprite(9, 230, clipRight, wallY, 54);
            setSprite(10, 210, clipLeft - 180, ceilY, 60);
            setSprite(8, 210, clipLeft - 220, ceilY, 60);
            storyStep++;
            return;

         case 147:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 210, clipLeft - 120, ceilY, 60);
            setSprite(11, 230, clipRight + 500, wallY, 48);
            storyStep++;
            return;

         case 149:
            setSprite(9, 195, clipRight, lowY, 48);
            setSprite(10, 195, clipRight + 400, lowY, 48);
            setSprite(8, 85, clipLeft - 90, boxY, 36);
            storyStep++;
            return;

         case 151:
            setSprite(8, 255, clipRight, cliffY, 54);
            setSprite(9, 255, clipRight + 60, cliffY, 54);
            setSprite(10, 85, clipLeft - 200, boxY, 60);
            setSprite(1, 270, centerX + 20, tallY, 6);
            storyStep++;
            return;

         case 153:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(11, 210, clipLeft - 80, ceilY, 36);
            setSprite(10, 210, clipLeft - 140, ceilY, 36);
            storyStep++;
            return;

         case 155:
            setSprite(8, 210, clipRight + 260, ceilY, 48);
            setSprite(9, 210, clipRight + 360, ceilY, 48);
            setSprite(10, 210, clipLeft - 60, ceilY, 60);
            setSprite(11, 210, clipLeft - 160, ceilY, 60);
            setSprite(1, 270, centerX - 20, tallY, 6);
            storyStep++;
            return;

         case 157:
            setSprite(7, 250, clipRight, cliffY, 48);
            setSprite(8, 250, clipRight + 140, cliffY, 48);
            setSprite(10, 10, clipRight + 60, bottomY, 0);
            setSprite(9, 85, clipLeft - 80, boxY, 60);
            setSprite(1, 270, centerX + 20, tallY, 6);
            storyStep++;
            return;

         case 159:
            setSprite(9, 220, clipRight, titleY, 48);
            setSprite(10, 220, clipRight + 300, titleY, 48);
            // Four entries 300 pixels apart at 8 pixels per frame reach the screen about 37 frames
            // apart.
            setSprite(11, 250, clipRight + 600, spikeY, 48);
            setSprite(7, 220, clipRight + 900, titleY, 48);
            storyStep++;
      }

   }

   /**
    * Scenes for steps 161 to 179, the last; the transition after 179 makes storyStep 181 and shows
    * the congratulations screen.
    */
   final void runStoryPart9() {
      switch (storyStep) {
         case 161:
            setSprite(8, 255, clipRight + 120, cliffY, 48);
            setSprite(9, 255, clipRight + 360, cliffY, 48);
            setSprite(10, 210, clipLeft - 40, ceilY, 60);
            storyStep++;
            return;

         case 163:
            setSprite(9, 245, clipRight + 50, floorY, 48);
            setSprite(10, 245, clipRight + 200, floorY, 48);
            storyStep++;
            return;

         case 165:
            setSprite(9, 230, clipRight, wallY, 54);
            setSprite(10, 210, clipLeft - 40, ceilY, 60);
            setSprite(11, 210, clipLeft - 140, ceilY, 60);
            setSprite(2, 270, clipLeft + 90, tallY, 6);
            storyStep++;
            return;

         case 167:
            setSprite(7, 210, clipRight, ceilY, 48);
            setSprite(8, 210, clipRight + 100, ceilY, 48);
            setSprite(9, 210, clipRight + 300, ceilY, 48);
            setSprite(10, 210, clipRight + 400, ceilY, 48);
            storyStep++;
            return;

         case 169:
            setSprite(9, 255, clipRight, cliffY, 48);
            setSprite(10, 10, clipRight + 40, bottomY, 0);
            setSprite(1, 270, centerX + 20, tallY, 6);
            storyStep++;
            return;

         case 171:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 255, clipRight + 60, cliffY, 48);
            setSprite(10, 85, clipLeft - 80, boxY, 36);
            storyStep++;
            return;

         case 173:
            setSprite(7, 210, clipRight, ceilY, 48);
            setSprite(8, 210, clipRight + 100, ceilY, 48);
            setSprite(9, 210, clipRight + 300, ceilY, 48);
            setSprite(10, 210, clipRight + 400, ceilY, 48);
            storyStep++;
            return;

         case 175:
            setSprite(8, 10, clipRight, bottomY, 0);
            setSprite(8, 10, clipRight + 100, bottomY, 0);
            setSprite(10, 210, clipLeft - 80, ceilY, 60);
            setSprite(1, 270, clipLeft + 100, tallY, 6);
            storyStep++;
            return;

         case 177:
            setSprite(8, 255, clipRight, cliffY, 48);
            setSprite(9, 10, clipRight + 20, bottomY, 0);
            setSprite(10, 10, clipRight + 90, bottomY, 0);
            setSprite(11, 210, clipLeft - 80, boxY, 60);
            storyStep++;
            return;

         case 179:
            setSprite(9, 220, clipRight, titleY, 54);
            setSprite(10, 220, clipRight + 200, titleY, 54);
            setSprite(8, 220, clipRight + 600, titleY, 48);
            storyStep++;
      }

   }

   /**
    * Routes storyStep to the part holding its case, twenty steps per part; the last part takes
    * steps up to 180 inclusive.
    */
   final void runStory() {
      if (storyStep < 20) {
         runStoryPart1();
      } else if (storyStep < 40) {
         runStoryPart2();
      } else if (storyStep < 60) {
         runStoryPart3();
      } else if (storyStep < 80) {
         runStoryPart4();
      } else if (storyStep < 100) {
         runStoryPart5();
      } else if (storyStep < 120) {
         runStoryPart6();
      } else if (storyStep < 140) {
         runStoryPart7();
      } else if (storyStep < 160) {
         runStoryPart8();
      } else if (storyStep <= 180) {
         runStoryPart9();
      } else {
         state = 7; // game completed, go to congratulations
         return;
      }

   }

   /**
    * Draws radius nested black rectangles inset 0, 1, ..., radius - 1 pixels, since i * centerX /
    * centerX is just i, leaving a black border radius pixels thick.
    */
   final void drawWipe(int radius) {
      backGraphics.setColor(0);
      for (int i = 0; i < radius; i++) {
         int x = i * centerX / centerX;
         int y = i * centerY / centerY;
         backGraphics.drawRect(x, y, screenWidth - (x << 1), screenHeight - (y << 1));
      }
   }

   /**
    * Registration screen with help text and two steps. Step 1 records stage 1, draws new code
    * seeds, saves and opens the request URL; step 2 checks the typed code and goes to the status
    * screen on a match, otherwise to code entry.
    */
   final void updateRegister() {
      int lineH;
      int textX;
      int textY;
      // regStepIndex selects a registration step. Up lowers it to 0 and down raises it only up to
      // SuperDog.stage, so step 2 is reachable once step 1 has been chosen.
      if (keyHeld) {
         if (pendingKey == 1) {
            pendingKey = 0;
            if (regStepIndex > 0) {
               regStepIndex--;
            }
         } else if (pendingKey == 6) {
            pendingKey = 0;
            if (regStepIndex < SuperDog.stage) {
               regStepIndex++;
            }
         }
      }

      // Clears the top row, then draws a gradient: grey rises one level per row up to 255 and blue
      // from 200 by a quarter per row, so row 100 is (100, 100, 225). Each rectangle is i rows
      // tall, but the next row overdraws it, so every row keeps its own colour.
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, 1);
      for (int i = 0; i < screenHeight; i++) {
         int shade = i;
         if (i > 255) {
            shade = 255;
         }
         int blue = 200 + (i >> 2);
         if (blue > 255) {
            blue = 255;
         }
         backGraphics.setColor(shade, shade, blue);
         backGraphics.fillRect(0, i, screenWidth, i);
      }
      lineH = smallFont.getHeight() + 2;
      // The indent leaves room for the cursor drawn at x 1.
      textX = smallFont.stringWidth(cursorLabel) + 4;
      textY = 2;
      drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, textY, 20);
      backGraphics.setColor(colorBright);
      // Divider at y 20; the body text starts at y 30.
      backGraphics.drawLine(0, 20, screenWidth, 20);
      textY = 30;

      drawOutlinedText(regHelp1, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(regHelp2, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(regHelp3, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(regHelp4, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH * 2;
      int color;
      if (regStepIndex == 0) {
         color = colorRed;
         // blink the cursor
         if (++blinkTick % 2 == 0) {
            drawOutlinedText(cursorLabel, smallFont, 0, color, 1, textY, 20);
         }
         if (keyHeld && pendingKey == 8) {
            pendingKey = 0;
            SuperDog.stage = 1; // unlock STEP 2
            // New seeds mean a new expected code, and they are saved together with stage 1 before
            // the request is made.
            regenerateCode();
            dog.saveState();
            // The indices written below are fixed offsets into this literal, 49 to 63 for the 15
            // serial characters and 69 to 76 for eight digits, so text before them must keep its
            // length.
            StringBuffer buffer = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j32&ref=" + SuperDog.refId + "&rc=" + SuperDog.requestCount);
            // overwrite the imei and try placeholders with the serial and the scrambled code seeds
            for (int charIndex = 0; charIndex < 15; charIndex++) {
               buffer.setCharAt(49 + charIndex, SuperDog.serial.charAt(charIndex));
            }
            // The seeds go out at positions 70, 73 and 75 in the order code2, code3, code1, with
            // random digits in between.
            buffer.setCharAt(69, (char) (randomInt(10) + 48));
            buffer.setCharAt(70, (char) (SuperDog.code2 + 48));
            buffer.setCharAt(71, (char) (randomInt(10) + 48));
            buffer.setCharAt(72, (char) (randomInt(10) + 48));
            buffer.setCharAt(73, (char) (SuperDog.code3 + 48));
            buffer.setCharAt(74, (char) (randomInt(10) + 48));
            buffer.setCharAt(75, (char) (SuperDog.code1 + 48));
            buffer.setCharAt(76, (char) (randomInt(10) + 48));
            // openUrl also calls exitApp, closing the application.
            openUrl(buffer.toString());
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText(regStep1, smallFont, 0, color, textX, textY, 20);
      textY += lineH;

      if (regStepIndex == 1) {
         color = colorRed;
         if (++blinkTick % 2 == 0) {
            drawOutlinedText(cursorLabel, smallFont, 0, color, 1, textY, 20);
         }
         if (keyHeld && pendingKey == 8) {
            pendingKey = 0;
            // Recomputes registered from the current digits and seeds before choosing the next
            // screen.
            checkRegCode();
            if (registered == 1) {
               state = 11;
            } else {
               state = 12;
            }
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText(regStep2, smallFont, 0, color, textX, textY, 20);
      drawBackButton();
      if (keyHeld && pendingKey == -7) {
         pendingKey = 0;
         state = 0;
      }
   }

   /**
    * Draws the Back label in black on a white box with a 1-pixel black border at the bottom-right
    * corner, sized from the label width and the small font height minus 2.
    */
   final void drawBackButton() {
      int barH = smallFont.getHeight() - 2;
      int labelWidth = smallFont.stringWidth(backLabel);
      backGraphics.setColor(0);
      backGraphics.fillRect(screenWidth - labelWidth - 3, screenHeight - barH - 3, labelWidth + 3, barH + 3);
      backGraphics.setColor(colorWhite);
      backGraphics.fillRect(screenWidth - labelWidth - 2, screenHeight - barH - 2, labelWidth + 1, barH + 1);
      backGraphics.setColor(0);
      backGraphics.drawString(backLabel, screenWidth - labelWidth - 1, screenHeight - barH - 1, 20);
   }

   /**
    * Code entry: three digits and OK. Left and right move the cursor between 0 and 3, a number key
    * sets the digit under the cursor and moves on, fire, up or down step the selected digit, and
    * fire on OK saves, checks the code and shows the status screen.
    */
   final void updateRegCode() {
      int lineH;
      int textX;
      int textY;
      int digitW;
      int color;
      if (keyHeld) {
         if (pendingKey == 2) {
            pendingKey = 0;
            if (regDigitIndex > 0) {
               regDigitIndex--;
            }
         } else if (pendingKey == 5) {
            pendingKey = 0;
            if (regDigitIndex < 3) {
               regDigitIndex++;
            }
         } else if (pendingKey >= 40000 && pendingKey <= 40009) {
            // A digit typed while the cursor is on OK falls to default and is dropped.
            switch (regDigitIndex) {
               case 0:
                  SuperDog.digit1 = pendingKey - 40000;
                  regDigitIndex++;
                  break;
               case 1:
                  SuperDog.digit2 = pendingKey - 40000;
                  regDigitIndex++;
                  break;
               case 2:
                  SuperDog.digit3 = pendingKey - 40000;
                  regDigitIndex++;
                  break;
               default:
                  break;
            }
            pendingKey = 0;
         }
      }
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, 1);
      for (int i = 0; i < screenHeight; i++) {
         int shade = i;
         if (i > 255) {
            shade = 255;
         }
         int blue = 200 + (i >> 2);
         if (blue > 255) {
            blue = 255;
         }
         backGraphics.setColor(shade, shade, blue);
         backGraphics.fillRect(0, i, screenWidth, i);
      }
      lineH = smallFont.getHeight() + 2;
      textX = smallFont.stringWidth(cursorLabel) + 4;
      digitW = smallFont.stringWidth("X") + 4;
      textY = 2;
      drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, textY, 20);
      backGraphics.setColor(colorBright);
      backGraphics.drawLine(0, 20, screenWidth, 20);
      textY = 30;
      drawOutlinedText(regCodePrompt, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;

      if (regDigitIndex == 0) {
         color = colorRed;
         if (keyHeld) {
            if (pendingKey == 8 || pendingKey == 6) {
               pendingKey = 0;
               // Fire or down adds 1 and up subtracts 1, wrapping between 9 and 0: (0 - 1 + 10) %
               // 10 = 9.
               SuperDog.digit1 = (SuperDog.digit1 + 1) % 10;
            } else if (keyHeld && pendingKey == 1) {
               pendingKey = 0;
               SuperDog.digit1 = (SuperDog.digit1 - 1 + 10) % 10;
            }
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText("" + (char) (SuperDog.digit1 + 48), smallFont, 0, color, textX, textY, 20);

      textX += digitW;
      if (regDigitIndex == 1) {
         color = colorRed;
         if (keyHeld) {
            if (pendingKey == 8 || pendingKey == 6) {
               pendingKey = 0;
               SuperDog.digit2 = (SuperDog.digit2 + 1) % 10;
            } else if (pendingKey == 1) {
               pendingKey = 0;
               SuperDog.digit2 = (SuperDog.digit2 - 1 + 10) % 10;
            }
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText("" + (char) (SuperDog.digit2 + 48), smallFont, 0, color, textX, textY, 20);

      textX += digitW;
      if (regDigitIndex == 2) {
         color = colorRed;
         if (keyHeld) {
            if (pendingKey == 8 || pendingKey == 6) {
               pendingKey = 0;
               SuperDog.digit3 = (SuperDog.digit3 + 1) % 10;
            } else if (pendingKey == 1) {
               pendingKey = 0;
               SuperDog.digit3 = (SuperDog.digit3 - 1 + 10) % 10;
            }
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText("" + (char) (SuperDog.digit3 + 48), smallFont, 0, color, textX, textY, 20);

      // OK sits four digit widths after the third digit.
      textX += digitW * 4;
      if (regDigitIndex == 3) {
         color = colorRed;
         // This test does not require keyHeld, so a released fire still confirms.
         if (pendingKey == 8) {
            pendingKey = 0;
            // State is saved before checkRegCode updates registered.
            dog.saveState();
            checkRegCode();
            state = 11;
            regDigitIndex = 0;
         }
      } else {
         color = colorBlueGray;
      }
      drawOutlinedText(okLabel, smallFont, 0, color, textX, textY, 20);
      drawBackButton();
      if (keyHeld && pendingKey == -7) {
         pendingKey = 0;
         state = 0;
         regDigitIndex = 0;
      }
   }

   /**
    * Shows whether the code matched; fire clears the typed digits, draws new seeds, sets the stage
    * back to 0, counts a request when registered, saves and returns to the menu.
    */
   final void updateRegStatus() {
      int lineH;
      int textX;
      int textY;
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, 1);
      for (int i = 0; i < screenHeight; i++) {
         int shade = i;
         if (i > 255) {
            shade = 255;
         }
         int blue = 200 + (i >> 2);
         if (blue > 255) {
            blue = 255;
         }
         backGraphics.setColor(shade, shade, blue);
         backGraphics.fillRect(0, i, screenWidth, i);
      }
      lineH = smallFont.getHeight() + 2;
      textX = smallFont.stringWidth(cursorLabel) + 4;
      textY = 2;
      drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, textY, 20);
      backGraphics.setColor(colorBright);
      backGraphics.drawLine(0, 20, screenWidth, 20);
      textY = 30;

      drawOutlinedText(regStatusLabel, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      if (registered == 0) {
         drawOutlinedText(unregisteredLabel, smallFont, 0, colorPink, textX, textY, 20);
         drawOutlinedText(reRegisterLabel, smallFont, 0, colorPink, textX, textY + lineH, 20);
      } else {
         drawOutlinedText(registeredLabel, smallFont, 0, colorRed, textX, textY, 20);
      }
      textY += lineH * 2;

      drawOutlinedText(backLabel, smallFont, 0, colorRed, textX, textY, 20);
      if (keyHeld && pendingKey == 8) {
         SuperDog.digit1 = 0;
         SuperDog.digit2 = 0;
         SuperDog.digit3 = 0;
         regenerateCode();
         pendingKey = 0;
         state = 0;
         SuperDog.stage = 0;
         regStepIndex = 0;
         // registered itself is not recomputed here, so it keeps its value until checkRegCode runs
         // again.
         if (registered == 1) {
            SuperDog.requestCount++;
         }
         dog.saveState();
      }
   }

   /**
    * Offer to open the site: up and down choose Yes or No; Yes opens the URL and closes the
    * application, No or Back return to the menu.
    */
   final void updateDownload() {
      int lineH;
      int textX;
      int textY;
      if (keyHeld) {
         if (pendingKey == 1) {
            pendingKey = 0;
            if (downloadChoice > 0) {
               downloadChoice--;
            }
         } else if (pendingKey == 6) {
            pendingKey = 0;
            // Only two choices, so the index stays 0 or 1.
            if (downloadChoice < 1) {
               downloadChoice++;
            }
         }
      }
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, screenWidth, 1);
      for (int i = 0; i < screenHeight; i++) {
         int shade = i;
         if (i > 255) {
            shade = 255;
         }
         int blue = 200 + (i >> 2);
         if (blue > 255) {
            blue = 255;
         }
         backGraphics.setColor(shade, shade, blue);
         backGraphics.fillRect(0, i, screenWidth, i);
      }
      lineH = smallFont.getHeight() + 2;
      textX = smallFont.stringWidth(cursorLabel) + 4;
      textY = 2;
      drawOutlinedText(downloadLabel, smallFont, 0, colorWhite, textX, textY, 20);
      backGraphics.setColor(colorBright);
      backGraphics.drawLine(0, 20, screenWidth, 20);

      textY = 30;
      drawOutlinedText(downloadLine1, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(downloadLine2, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(downloadLine3, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      drawOutlinedText(downloadLine4, smallFont, 0, colorSoft, textX, textY, 20);
      textY += lineH;
      int color;
      if (downloadChoice == 0) {
         color = colorRed;
         if (++blinkTick % 2 == 0) {
            drawOutlinedText(cursorLabel, smallFont, 0, color, 1, textY, 20);
         }
         if (keyHeld && pendingKey == 8) {
            pendingKey = 0;
            openUrl("http://www.games.example/wap.php?id=j32&ref=" + SuperDog.refId + "&rc=" + SuperDog.requestCount);
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText(yesLabel, smallFont, 0, color, textX, textY, 20);
      textY += lineH;

      if (downloadChoice == 1) {
         color = colorRed;
         if (++blinkTick % 2 == 0) {
            drawOutlinedText(cursorLabel, smallFont, 0, color, 1, textY, 20);
         }
         if (keyHeld && pendingKey == 8) {
            pendingKey = 0;
            state = 0;
            downloadChoice = 0;
         }
      } else {
         color = colorYellow;
      }
      drawOutlinedText(noLabel, smallFont, 0, color, textX, textY, 20);
      drawBackButton();
      if (keyHeld && pendingKey == -7) {
         pendingKey = 0;
         state = 0;
         downloadChoice = 0;
      }
   }

   /**
    * Each expected digit adds a seed to a serial digit mod 10, pairing code1 with position 11,
    * code2 with 10 and code3 with 9: seed 7 with serial digit 5 expects (7 + 5) % 10 = 2.
    */
   final void checkRegCode() { // - compare the typed digits with the code derived from the serial
      int expected1 = (SuperDog.code1 + SuperDog.serial.charAt(11) - 48) % 10;
      int expected2 = (SuperDog.code2 + SuperDog.serial.charAt(10) - 48) % 10;
      int expected3 = (SuperDog.code3 + SuperDog.serial.charAt(9) - 48) % 10;
      if (SuperDog.digit1 == expected1 && SuperDog.digit2 == expected2 && SuperDog.digit3 == expected3) {
         registered = 1; // code matches
      } else {
         registered = 0;
      }
   }

   /**
    * Draws new seeds the same way as the constructor, a random digit plus serial position 14, 12
    * or 13 mod 10, which changes the code checkRegCode expects.
    */
   final void regenerateCode() {
      SuperDog.code1 = (randomInt(10) + (SuperDog.serial.charAt(14) - 48)) % 10;
      SuperDog.code2 = (randomInt(10) + (SuperDog.serial.charAt(12) - 48)) % 10;
      SuperDog.code3 = (randomInt(10) + (SuperDog.serial.charAt(13) - 48)) % 10;
   }

   /**
    * Finds the soft key codes: first by the first two letters of the platform name, then by
    * probing for two vendor classes, and last by searching key names that contain SOFT.
    */
   final void detectSoftKeys() {
      String platform = System.getProperty("microedition.platform");
      if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o' || platform.charAt(0) == 'S' && platform.charAt(1) == 'o') {
         softKeyLeft = -6;
         softKeyRight = -7;
         return;
      }
      softKeyLeft = 0;
      softKeyRight = 0;
      try {
         // Class.forName succeeds only when the class exists on the device, so its presence alone
         // selects -1 and -4.
         Class.forName("com.siemens.mp.lcdui.Image");
         softKeyLeft = -1;
         softKeyRight = -4;
         return;
      } catch (ClassNotFoundException e) {
         try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // The sign of the codes depends on whether key -21 is named as a soft key.
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
               softKeyLeft = -21;
               softKeyRight = -22;
            } else {
               softKeyLeft = 21;
               softKeyRight = 22;
            }
            return;
         } catch (ClassNotFoundException e1) {
            try {
               if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                  softKeyLeft = 21;
                  softKeyRight = 22;
               }
               if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                  softKeyLeft = -6;
                  softKeyRight = -7;
               }
            } catch (Exception e2) {
            }
            // Scans codes -127 to 126: a name with SOFT and 1 sets the left key and one with 2 the
            // right, so later matches overwrite earlier ones. A code whose name lookup throws
            // resets both to -6 and -7, and later matches can still replace them.
            for (int i = -127; i < 127; i++) {
               try {
                  if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                     if (getKeyName(i).indexOf("1") >= 0) {
                        softKeyLeft = i;
                     }
                     if (getKeyName(i).indexOf("2") >= 0) {
                        softKeyRight = i;
                     }
                  }
               } catch (Exception e2) {
                  softKeyLeft = -6;
                  softKeyRight = -7;
               }
            }
            return;
         }
      }
   }

   /**
    * Returns 0 to bound - 1: the remainder lies between -(bound - 1) and bound - 1 before
    * Math.abs, so abs never sees Integer.MIN_VALUE.
    */
   final int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Hands the URL to the platform and closes the application: on platforms whose name starts with
    * No the close comes first, on others the request does. A ConnectionNotFoundException is only
    * printed.
    */
   final void openUrl(String url) {
      String platform = System.getProperty("microedition.platform");
      if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
         exitApp();

         try {
            dog.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }
      } else {
         try {
            dog.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }

         exitApp();
      }
   }

   /**
    * Clears the display and calls destroyApp(false) and notifyDestroyed on the application object,
    * without saving state.
    */
   private final void exitApp() {
      display.setCurrent(null);
      dog.destroyApp(false);
      dog.notifyDestroyed();
   }

}
