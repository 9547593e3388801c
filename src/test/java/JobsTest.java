/*
 * Drives the game as a player would: each test starts SuperDog through Phone, which stops the
 * canvas thread so that each updateScene call is one frame run by the test. Keys go in through
 * Phone.key (press, frame, release, frame), and the tests check canvas fields, the static
 * registration fields of SuperDog, saved records, opened URLs and back-buffer pixels. "memory"
 * starts begin with an empty record store, while savedStateSurvivesARestart uses "file" starts to
 * carry the record over. Fields such as state, registered and storyStep are set directly to reach
 * a screen without playing up to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * One test for each job in JOBS.md, through SuperDog and DogGameCanvas as the phone starts them.
 * Jobs behind registration begin by setting registered in the test.
 */
public class JobsTest {

   /**
    * RGB values the back buffer is expected to show at sampled points; pixel() masks off alpha, so
    * they carry no alpha byte.
    */
   static final int TITLE = 0x206030, SKY1 = 0x87ceeb, SKY2 = 0xe0a060, SKY3 = 0x203060, LIFE = 0xffd000;

   DogGameCanvas c;

   @Test
   public void startShowsTheMainMenuOverTheTitle() throws Exception {
      c = Phone.start("memory");
      assertSame(c, Display.getDisplay(DogGameCanvas.dog).getCurrent());
      c.updateScene();
      assertEquals(0, c.state);
      assertEquals(0, c.menuIndex);
      assertEquals(TITLE, Phone.pixel(c, 5, 5));
   }

   @Test
   public void mainMenuCyclesAndOpensTheEntryShown() throws Exception {
      c = Phone.start("memory");
      Phone.key(c, Phone.LEFT);
      // LEFT from entry 0 wraps to 4 and RIGHT from 4 wraps back to 0, so the main menu has
      // entries 0 to 4.
      assertEquals(4, c.menuIndex);
      Phone.key(c, Phone.RIGHT);
      assertEquals(0, c.menuIndex);
      // States the first four entries open; entry 4 is left out because it ends the MIDlet (see
      // exitSavesWhenUnregisteredAndEnds). Entries 0 and 2 both open 9 here only because the test
      // is unregistered.
      int[] opens = { 9, 6, 9, 10 };
      for (int i = 0; i < opens.length; i++) {
         Phone.key(c, Phone.FIRE);
         assertEquals(opens[i], c.state);
         // State 6 is left with UP and the others with SOFT_RIGHT; the return keeps menuIndex on
         // the entry just used, so one RIGHT reaches the next one.
         Phone.key(c, c.state == 6 ? Phone.UP : Phone.SOFT_RIGHT);
         assertEquals(0, c.state);
         assertEquals(i, c.menuIndex);
         Phone.key(c, Phone.RIGHT);
      }
   }

   @Test
   public void newGameNeedsRegistration() throws Exception {
      c = Phone.start("memory");
      Phone.key(c, Phone.FIRE);
      assertEquals(9, c.state);
      // '#' maps to the same pending key as SOFT_RIGHT (see RulesTest.keysMapByState), so it backs
      // out to the menu before registered is set.
      Phone.key(c, '#');
      c.registered = 1;
      Phone.key(c, Phone.FIRE);
      assertEquals(1, c.state);
   }

   @Test
   public void infoScrollsUntilFire() throws Exception {
      c = Phone.start("memory");
      Phone.key(c, Phone.RIGHT);
      Phone.key(c, Phone.FIRE);
      assertEquals(6, c.state);
      Phone.frames(c, 10);
      // The expected value is 2 px per frame over 11 frames from the right edge: the frame after
      // the key release plus the ten explicit frames.
      assertEquals(c.screenWidth - 2 * 11, c.scrollX);
      Phone.key(c, Phone.FIRE);
      assertEquals(0, c.state);
      assertEquals(c.screenWidth, c.scrollX);
   }

   @Test
   public void registrationStepOneSavesOpensTheSiteAndEnds() throws Exception {
      c = Phone.start("memory");
      Phone.key(c, Phone.FIRE);
      // At stage 0, DOWN leaves the cursor on the first step; only after step one is saved does
      // DOWN reach index 1.
      Phone.key(c, Phone.DOWN);
      assertEquals(0, c.regStepIndex);
      Phone.urls.clear();
      Phone.key(c, Phone.FIRE);
      assertEquals(1, SuperDog.stage);
      assertEquals(1, Phone.savedRecords());
      assertTrue(Phone.ended());
      String url = Phone.lastUrl();
      // The fixed prefix is 49 characters, so this equality holds only when the serial is 15
      // characters long.
      assertEquals("http://www.games.example/wap/rjav/stepj.php?imei=" + SuperDog.serial, url.substring(0, 64));
      assertEquals("&try=", url.substring(64, 69));
      // Only the three seed digits at offsets 70, 73 and 75 are checked, in the order code2,
      // code3, code1; the characters between them are not checked.
      assertEquals("" + SuperDog.code2, url.substring(70, 71));
      assertEquals("" + SuperDog.code3, url.substring(73, 74));
      assertEquals("" + SuperDog.code1, url.substring(75, 76));
      assertTrue(url.endsWith("&id=j32&ref=" + SuperDog.refId + "&rc=0"));
      // STEP 2 is open now
      Phone.key(c, Phone.DOWN);
      assertEquals(1, c.regStepIndex);
      Phone.key(c, Phone.FIRE);
      // Either result is accepted because the random seeds decide whether the digits left at zero
      // pass the check.
      assertEquals(c.registered == 1 ? 11 : 12, c.state);
   }

   @Test
   public void codeEntryTypesMovesAndChecks() throws Exception {
      c = Phone.start("memory");
      // Goes straight to code entry without the menu.
      c.state = 12;
      Phone.key(c, '1');
      Phone.key(c, '2');
      Phone.key(c, '3');
      assertEquals(3, c.regDigitIndex);
      Phone.key(c, Phone.LEFT);
      Phone.key(c, Phone.UP);
      // LEFT put the cursor back on the third digit and UP took it from 3 to 2; the two FIREs
      // below raise it to 4, one per press.
      assertEquals(2, SuperDog.digit3);
      Phone.key(c, Phone.FIRE);
      Phone.key(c, Phone.FIRE);
      assertEquals(4, SuperDog.digit3);
      Phone.key(c, Phone.RIGHT);
      // With the cursor past the last digit, FIRE runs the check, moves to state 11 and saves.
      Phone.key(c, Phone.FIRE);
      assertEquals(11, c.state);
      assertEquals(1, Phone.savedRecords());
      assertEquals(1, SuperDog.digit1);
      assertEquals(2, SuperDog.digit2);
      c.state = 12;
      // The cursor is moved off digit 0 first so that the following assertion shows that backing
      // out resets it.
      Phone.key(c, Phone.RIGHT);
      Phone.key(c, Phone.SOFT_RIGHT);
      assertEquals(0, c.state);
      assertEquals(0, c.regDigitIndex);
   }

   @Test
   public void statusClearsDigitsAndCountsRegisteredRequests() throws Exception {
      c = Phone.start("memory");
      SuperDog.stage = 1;
      SuperDog.digit1 = 5;
      c.state = 11;
      c.registered = 1;
      // A registered confirm clears the stage and digits, counts one request and saves; the
      // unregistered confirm below leaves the count at 1.
      Phone.key(c, Phone.FIRE);
      assertEquals(0, c.state);
      assertEquals(0, SuperDog.stage);
      assertEquals(0, SuperDog.digit1);
      assertEquals(1, SuperDog.requestCount);
      assertEquals(1, Phone.savedRecords());
      c.state = 11;
      c.registered = 0;
      Phone.key(c, Phone.FIRE);
      assertEquals(1, SuperDog.requestCount);
   }

   @Test
   public void downloadAsksAndOpensTheSite() throws Exception {
      c = Phone.start("memory");
      // Two LEFTs from entry 0 go 0 to 4 to 3.
      Phone.key(c, Phone.LEFT);
      Phone.key(c, Phone.LEFT);
      Phone.key(c, Phone.FIRE);
      assertEquals(10, c.state);
      Phone.key(c, Phone.DOWN);
      // The second option returns to the menu without opening anything; the next FIRE reopens
      // state 10 and the one after confirms the first option.
      Phone.key(c, Phone.FIRE);
      assertEquals(0, c.state);
      Phone.key(c, Phone.FIRE);
      Phone.urls.clear();
      Phone.key(c, Phone.FIRE);
      assertEquals("http://www.games.example/wap.php?id=j32&ref=" + SuperDog.refId + "&rc=0", Phone.lastUrl());
      assertTrue(Phone.ended());
   }

   @Test
   public void exitSavesWhenUnregisteredAndEnds() throws Exception {
      c = Phone.start("memory");
      Phone.key(c, Phone.LEFT);
      Phone.key(c, Phone.FIRE);
      assertTrue(Phone.ended());
      assertEquals(1, Phone.savedRecords());
      c = Phone.start("memory");
      // Registered, the exit from state 6 on SOFT_LEFT ends the MIDlet without writing a record
      // into the fresh "memory" store.
      c.registered = 1;
      c.state = 6;
      Phone.key(c, Phone.SOFT_LEFT);
      assertTrue(Phone.ended());
      assertEquals(0, Phone.savedRecords());
   }

   @Test
   public void savedStateSurvivesARestart() throws Exception {
      Phone.wipeFiles();
      c = Phone.start("file");
      String serial = SuperDog.serial;
      // Opens state 9 and confirms step one, which saves stage 1 with the serial and seeds and
      // ends the MIDlet.
      Phone.key(c, Phone.FIRE);
      Phone.key(c, Phone.FIRE);
      int seeds = SuperDog.code1 * 100 + SuperDog.code2 * 10 + SuperDog.code3;

      c = Phone.start("file");
      // On restart the saved stage brings the game back to state 9 with the cursor on the second
      // step.
      assertEquals(9, c.state);
      assertEquals(1, c.regStepIndex);
      assertEquals(serial, SuperDog.serial);
      assertEquals(seeds, SuperDog.code1 * 100 + SuperDog.code2 * 10 + SuperDog.code3);
      c.state = 12;
      Phone.key(c, '7');
      Phone.key(c, '8');
      Phone.key(c, '9');
      Phone.key(c, Phone.FIRE);

      c = Phone.start("file");
      assertEquals(789, SuperDog.digit1 * 100 + SuperDog.digit2 * 10 + SuperDog.digit3);
      c.state = 11;
      c.registered = 1;
      Phone.key(c, Phone.FIRE);

      // Phone.launch zeroes requestCount before each start, so the 1 below can only come from the
      // saved record.
      c = Phone.start("file");
      assertEquals(0, c.state);
      assertEquals(1, SuperDog.requestCount);

      Phone.wipeFiles();
      Phone.start("file");
      // Once the files are wiped a new serial is drawn and the count starts from zero.
      assertNotEquals(serial, SuperDog.serial);
      assertEquals(0, SuperDog.requestCount);
   }

   @Test
   public void levelSelectGivesSpareLives() throws Exception {
      c = Phone.start("memory");
      c.registered = 1;
      Phone.key(c, Phone.FIRE);
      assertEquals(1, c.state);
      Phone.key(c, Phone.SOFT_RIGHT);
      assertEquals(0, c.state);
      // from Medium: up twice stops at Easy, down once is Medium, down twice stops at Hard
      int[][] moves = { { Phone.UP, Phone.UP }, { Phone.DOWN }, { Phone.DOWN, Phone.DOWN } };
      // The moves only give these lives if the cursor keeps the previous round's pick: after Easy,
      // one DOWN reaches Medium. Easy, Medium and Hard give 2, 1 and 0 spare lives.
      for (int level = 0; level < 3; level++) {
         Phone.key(c, Phone.FIRE);
         for (int i = 0; i < moves[level].length; i++) {
            Phone.key(c, moves[level][i]);
         }
         Phone.key(c, Phone.FIRE);
         assertEquals(2, c.state);
         assertEquals(2 - level, c.lives);
         Phone.key(c, Phone.SOFT_RIGHT);
      }
   }

   /** Registered, Medium picked, first scene spawned. */
   void play(int levelKey) throws Exception {
      c = Phone.start("memory");
      c.registered = 1;
      Phone.key(c, Phone.FIRE);
      // FIRE keeps the default Medium; DOWN picks Hard, with no spare life.
      Phone.key(c, levelKey);
      Phone.key(c, Phone.FIRE);
      assertEquals(2, c.state);
   }

   /** Holds right until the wipe has led into the next scene. */
   void walkToNextScene() {
      c.keyPressed(Phone.RIGHT);
      // Right is held through the wipe (state 13) and released only once it has started; the dog
      // then waits for play (state 2) to resume.
      Phone.until(c, 13, 100);
      c.keyReleased(Phone.RIGHT);
      Phone.until(c, 2, 100);
   }

   @Test
   public void playMovesTheDogScrollsAndMovesOnScene() throws Exception {
      play(Phone.FIRE);
      assertTrue(c.spriteActive[0] == 1 && c.spriteActive[1] == 1);
      assertEquals(SKY1, Phone.pixel(c, c.screenWidth - 1, 90));
      int ground = c.dogGroundY;
      int cloud = c.cloudX1;
      // placed at a quarter of the width, then three frames of 2 px each
      assertEquals((c.screenWidth >> 2) - (c.cloudWidth >> 1) - 6, cloud);
      int hill = c.hillX1;
      c.keyPressed(Phone.RIGHT);
      Phone.frames(c, 10);
      // Ten frames with right held: the dog moves 3 px, the first cloud 2 px and the hill 1 px per
      // frame.
      assertEquals(c.dogStartX + 30, c.spriteX[12]);
      assertEquals(cloud - 20, c.cloudX1);
      assertEquals(hill - 10, c.hillX1);
      c.keyReleased(Phone.RIGHT);
      c.updateScene();
      Phone.key(c, Phone.UP);
      int top = ground;
      for (int i = 0; i < 40; i++) {
         c.updateScene();
         top = Math.min(top, c.spriteY[12]);
      }
      // A jump peaks 56 px above the ground and lands back on it within the 40 frames.
      assertEquals(ground - 56, top);
      assertEquals(ground, c.spriteY[12]);
      c.keyPressed(Phone.DOWN);
      Phone.frames(c, 2);
      // Two frames with down held lower the dog by 18 px.
      assertEquals(ground + 18, c.spriteY[12]);
      c.keyReleased(Phone.DOWN);
      // the second cloud starts again at the right only once it is wholly off the left edge
      int last = c.cloudX2;
      for (int i = 0; c.cloudX2 != c.screenWidth; i++) {
         assertTrue(i < 200);
         last = c.cloudX2;
         c.updateScene();
      }
      // The last position before the reset, moved 2 px more, lies wholly past the left edge.
      assertTrue(last - 2 < -c.cloud2Width);

      walkToNextScene();
      assertEquals(3, c.storyStep);
      // Reaching the next scene adds 100 points and puts the dog back at its start x.
      assertEquals("00100", c.scoreText);
      assertEquals(c.dogStartX, c.spriteX[12]);
      c.updateScene();
      // The sprite in slot 8 enters 2 px inside the right clip edge and moves 2 px per frame.
      assertEquals(c.clipRight - 2, c.spriteX[8]);
      c.updateScene();
      assertEquals(c.clipRight - 4, c.spriteX[8]);

      // Forcing storyStep and a wipe reaches later scenes; 60 and 120 each bring a new sky colour.
      c.storyStep = 60;
      c.state = 13;
      Phone.until(c, 2, 100);
      c.updateScene();
      assertEquals(SKY2, Phone.pixel(c, c.screenWidth - 1, 90));
      c.storyStep = 120;
      c.state = 13;
      Phone.until(c, 2, 100);
      c.updateScene();
      assertEquals(SKY3, Phone.pixel(c, c.screenWidth - 1, 90));
      // back while ducking; the next game's dog stands on the same ground
      c.keyPressed(Phone.DOWN);
      Phone.frames(c, 2);
      Phone.key(c, Phone.SOFT_RIGHT);
      assertEquals(0, c.state);
      Phone.key(c, Phone.FIRE);
      Phone.key(c, Phone.FIRE);
      // Backing out mid-duck must not leave dogGroundY changed for the next game.
      assertEquals(ground, c.dogGroundY);
   }

   @Test
   public void deathCostsALifeAndReplaysTheScene() throws Exception {
      play(Phone.FIRE);
      c.updateScene();
      // With Medium's one spare life a single life icon is drawn; the next icon position stays
      // unlit.
      assertEquals(LIFE, Phone.pixel(c, c.clipRight - 15, c.clipTop + 5));
      assertFalse(LIFE == Phone.pixel(c, c.clipRight - 31, c.clipTop + 5));
      walkToNextScene();
      for (int i = 0; c.spriteActive[12] != 2; i++) {
         assertTrue(i < 200);
         c.updateScene();
      }
      // Play continues in state 2 for 23 frames of the dying sprite, then switches to 14 on the
      // next frame before replaying.
      assertEquals(0, c.lives);
      Phone.frames(c, 23);
      assertEquals(2, c.state);
      c.updateScene();
      assertEquals(14, c.state);
      Phone.until(c, 2, 30);
      c.updateScene();
      // The replay comes back at storyStep 4 with slot 8 re-entered, the dog alive and the spent
      // life's icon gone.
      assertEquals(4, c.storyStep);
      assertEquals(c.clipRight - 2, c.spriteX[8]);
      assertEquals(1, c.spriteActive[12]);
      assertFalse(LIFE == Phone.pixel(c, c.clipRight - 15, c.clipTop + 5));
   }

   @Test
   public void gameOverAfterTheLastLife() throws Exception {
      play(Phone.DOWN);
      assertEquals(0, c.lives);
      walkToNextScene();
      // With no spare life the first death leads to state 4, which stays until a key is pressed.
      Phone.until(c, 4, 200);
      Phone.frames(c, 30);
      assertEquals(4, c.state);
      Phone.key(c, Phone.FIRE);
      assertEquals(0, c.state);
      c.updateScene();
      assertEquals(TITLE, Phone.pixel(c, 5, 5));
   }

   @Test
   public void congratulationsAfterTheLastScene() throws Exception {
      play(Phone.FIRE);
      c.storyStep = 180;
      c.state = 13;
      // Step 180 with a wipe leads to state 7, which ends on its own: still 7 after 300 frames and
      // back at the menu on the next.
      Phone.until(c, 7, 100);
      Phone.frames(c, 300);
      assertEquals(7, c.state);
      c.updateScene();
      assertEquals(0, c.state);
   }

   @Test
   public void resumeKeepsTheCanvasAndItsThread() throws Exception {
      c = Phone.launch("memory");
      Thread thread = c.gameThread;
      DogGameCanvas.dog.pauseApp();
      DogGameCanvas.dog.startApp();
      // startApp builds a canvas only when none exists, so pausing and restarting reuses the
      // canvas and its running thread.
      assertSame(c, DogGameCanvas.dog.canvas);
      assertSame(thread, c.gameThread);
      assertTrue(thread.isAlive());
      c.stop();
      // The thread is stopped and joined so it does not run on into the next test.
      thread.join();
   }
}
