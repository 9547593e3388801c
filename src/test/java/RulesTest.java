/*
 * Checks single rules of the canvas on one instance started once for the class and shared by every
 * test. Each test sets the fields it needs directly and calls one method, so the outcome does not
 * rest on playing through the game; several tests put state or pendingKey back afterwards so that
 * the shared canvas does not carry their setting into another test, as JUnit fixes no order among
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a canvas the phone has started. */
public class RulesTest {

   static DogGameCanvas c;

   @BeforeClass
   public static void startPhone() throws Exception {
      c = Phone.start("memory");
   }

   @Test
   public void checkRegCodeAcceptsOneValueAtMostPerDigit() {
      for (int position = 0; position < 3; position++) {
         int accepted = 0;
         for (int value = 0; value < 10; value++) {
            if (position == 0) {
               SuperDog.digit1 = value;
            } else if (position == 1) {
               SuperDog.digit2 = value;
            } else {
               SuperDog.digit3 = value;
            }
            // registered is set to 1 before each check, so the sum counts the values the check
            // left accepted, with the other two digits held fixed.
            c.registered = 1;
            c.checkRegCode();
            accepted += c.registered;
         }
         assertTrue(accepted <= 1);
      }
   }

   @Test
   public void collidesNeedsTwelvePixelsOfOverlapAndTwoLiveSlots() {
      c.spriteActive[12] = 1;
      c.spriteActive[7] = 1;
      c.spriteW[12] = c.spriteH[12] = c.spriteW[7] = c.spriteH[7] = 20;
      c.spriteX[12] = c.spriteY[12] = c.spriteY[7] = 100;
      int[] dx = { 8, 9, -8, -9 };
      boolean[] hit = { true, false, true, false };
      // Both sprites are 20 px: an 8 px offset leaves 12 px of overlap and hits, 9 px leaves 11
      // and misses, on either side.
      for (int i = 0; i < dx.length; i++) {
         c.spriteX[7] = 100 + dx[i];
         assertEquals(hit[i], c.collides(12, 7));
      }
      c.spriteX[7] = 100;
      c.spriteY[7] = 109;
      assertFalse(c.collides(12, 7));
      c.spriteY[7] = 91;
      assertFalse(c.collides(12, 7));
      c.spriteY[7] = 100;
      // A sprite in state 2, or an empty slot, never collides.
      c.spriteActive[12] = 2;
      assertFalse(c.collides(12, 7));
      c.spriteActive[12] = 1;
      c.spriteActive[7] = 0;
      assertFalse(c.collides(12, 7));
   }

   @Test
   public void addScorePadsToFiveDigits() {
      c.scoreValue = 0;
      int[] points = { 7, 3, 290, 700, 9000 };
      // The points add up: 7, 10, 300, 1000 and 10000, each shown as five digits.
      String[] shown = { "00007", "00010", "00300", "01000", "10000" };
      for (int i = 0; i < points.length; i++) {
         c.addScore(points[i]);
         assertEquals(shown[i], c.scoreText);
      }
   }

   @Test
   public void animateSpriteLoopsAndEndsTheDeathSequence() {
      c.frameBase[12] = 0;
      c.frameOffset[12] = 0;
      for (int i = 1; i < 6; i++) {
         assertFalse(c.animateSprite(12, 0, 0));
      }
      // From base 0 the sixth call ends the loop and puts the offset back to 0; from base 25 it is
      // the twenty-fourth.
      assertTrue(c.animateSprite(12, 0, 0));
      assertEquals(0, c.frameOffset[12]);
      c.frameBase[12] = 25;
      for (int i = 1; i < 24; i++) {
         assertFalse(c.animateSprite(12, 0, 0));
      }
      assertTrue(c.animateSprite(12, 0, 0));
      assertEquals(0, c.frameOffset[12]);
   }

   @Test
   public void motionRecordsReadTheScrollTables() {
      c.initScrollTables();
      int sum = 0;
      for (int j = 1; j <= 64; j++) {
         sum += c.dyTable[j];
      }
      assertEquals(79, sum);
      assertEquals(-3, c.dxTable[260]);
      // record 0: x fixed at -1 every frame, y walks 0, 3, ..., 255 and then starts over
      c.setSprite(7, 60, 100, 50, 0);
      int y = 50;
      for (int i = 0; i < 85; i++) {
         // Record 0 moves x by -1 each frame, so 85 frames take x from 100 to 15.
         assertTrue(c.advanceX(7));
         y += c.dyTable[3 * i];
         assertFalse(c.advanceY(7));
         assertEquals(y, c.spriteY[7]);
      }
      // The y index steps by 3, reaching 252 after 85 frames; the next call reads entry 255,
      // reports the end and restarts at 0.
      assertTrue(c.advanceY(7));
      assertEquals(y + c.dyTable[255], c.spriteY[7]);
      assertEquals(0, c.velYIndex[7]);
      assertEquals(100 - 85, c.spriteX[7]);
   }

   static int[] pixels(Image image) {
      int[] rgb = new int[image.getWidth()];
      image.getRGB(rgb, 0, rgb.length, 0, 0, rgb.length, 1);
      for (int i = 0; i < rgb.length; i++) {
         // Drops the alpha byte so that colours compare as plain RGB.
         rgb[i] &= 0xffffff;
      }
      return rgb;
   }

   @Test
   public void scaleImagePicksOrAveragesPixels() {
      Image source = Image.createRGBImage(new int[] { 0xff0000, 0x0000ff }, 2, 1, false);
      assertEquals("[16711680, 16711680, 255, 255]", java.util.Arrays.toString(pixels(c.scaleImage(source, 4, 1, 0))));
      // Mode 0 copies the nearest pixel; mode 1 blends the second output pixel halfway, each
      // channel 0xff + 0 halved to 0x7f.
      assertEquals("[16711680, 8323199, 255, 255]", java.util.Arrays.toString(pixels(c.scaleImage(source, 4, 1, 1))));
      assertEquals(0x7f007f, pixels(c.scaleImage(source, 1, 1, 1))[0]);
      assertNull(c.scaleImage(null, 4, 1, 1));
   }

   void pressed(int keyCode, int pending, boolean held) {
      c.keyPressed(keyCode);
      assertEquals(pending, c.pendingKey);
      assertEquals(held, c.keyHeld);
   }

   @Test
   public void keysMapByState() {
      c.state = 12;
      // In state 12 a digit key becomes 40000 plus the digit; release clears keyHeld but keeps the
      // pending key.
      pressed('7', 40007, true);
      c.keyReleased('7');
      assertEquals(40007, c.pendingKey);
      assertFalse(c.keyHeld);
      pressed('5', 40005, true);
      c.state = 0;
      int[] keys = { '4', '6', '2', '8', '5' };
      // These equal the Canvas game actions LEFT, RIGHT, UP, DOWN and FIRE.
      int[] actions = { 2, 5, 1, 6, 8 };
      for (int i = 0; i < keys.length; i++) {
         pressed(keys[i], actions[i], true);
      }
      pressed(Phone.SOFT_LEFT, -6, true);
      pressed(Phone.SOFT_RIGHT, -7, true);
      pressed('#', -7, true);
      c.keyRepeated(Phone.LEFT);
      assertTrue(c.keyHeld);
      c.keyRepeated(Phone.FIRE);
      assertFalse(c.keyHeld);
      // Cleared so that no pending key is left for another test.
      c.pendingKey = 0;
   }

   @Test
   public void runStorySpawnsOddStepsAndEndsAfterTheLast() {
      c.startGame();
      c.runStory();
      assertEquals(2, c.storyStep);
      assertTrue(c.spriteActive[0] == 1 && c.spriteActive[1] == 1);
      c.spriteActive[0] = 0;
      c.runStory();
      // Even steps spawn nothing, so the slot emptied above stays empty.
      assertEquals(2, c.storyStep);
      assertEquals(0, c.spriteActive[0]);
      c.storyStep = 61;
      c.runStory();
      assertEquals(62, c.storyStep);
      assertEquals(c.clipRight + 50, c.spriteX[9]);
      c.storyStep = 181;
      c.runStory();
      assertEquals(7, c.state);
      c.state = 0;
   }
}
