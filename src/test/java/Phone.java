import java.io.File;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts SuperDog in MicroEmulator's windowless runner, as the phone does, then stops the canvas's
 * own thread so a test runs every frame itself.
 */
final class Phone {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** URLs the MIDlet asked the phone to open. */
   static final Vector<String> urls = new Vector<String>();

   static {
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            if (text.indexOf("http://") >= 0) {
               urls.add(text.substring(text.indexOf("http://")));
            }
         }
      });
   }

   /** rms "memory" starts empty; "file" keeps what an earlier "file" start saved. */
   static DogGameCanvas start(String rms) throws Exception {
      DogGameCanvas canvas = launch(rms);
      canvas.stop();
      canvas.gameThread.join();
      return canvas;
   }

   /** Starts the MIDlet and returns its canvas once the splash is over, its thread still running. */
   static DogGameCanvas launch(String rms) throws Exception {
      SuperDog old = DogGameCanvas.dog;
      SuperDog.requestCount = 0; // as in a new phone process; the other fields the canvas resets
      Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "SuperDog" });
      long end = System.currentTimeMillis() + 10000;
      while (DogGameCanvas.dog == old || DogGameCanvas.dog.canvas == null || DogGameCanvas.dog.canvas.background == null) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not get past its splash");
         }
         Thread.sleep(10);
      }
      return DogGameCanvas.dog.canvas;
   }

   /** Forgets what "file" starts saved (the tests' user.home is under target/). */
   static void wipeFiles() {
      wipe(new File(System.getProperty("user.home"), ".microemulator"));
   }

   private static void wipe(File file) {
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
         wipe(children[i]);
      }
      file.delete();
   }

   static void frames(DogGameCanvas canvas, int count) {
      for (int i = 0; i < count; i++) {
         canvas.updateScene();
      }
   }

   /** Press, one frame, release, one frame. */
   static void key(DogGameCanvas canvas, int keyCode) {
      canvas.keyPressed(keyCode);
      canvas.updateScene();
      canvas.keyReleased(keyCode);
      canvas.updateScene();
   }

   /** Runs frames until the state is reached; fails after limit frames. */
   static void until(DogGameCanvas canvas, int state, int limit) {
      for (int i = 0; canvas.state != state; i++) {
         if (i == limit) {
            throw new AssertionError("state " + state + " not reached, still " + canvas.state);
         }
         canvas.updateScene();
      }
   }

   /** Colour drawn at (x, y) in the canvas's back buffer. */
   static int pixel(DogGameCanvas canvas, int x, int y) {
      int[] rgb = new int[1];
      canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static boolean ended() {
      return DogGameCanvas.dog.canvas.stopped && MIDletBridge.getCurrentMIDlet() != DogGameCanvas.dog;
   }

   static int savedRecords() throws Exception {
      RecordStore store = RecordStore.openRecordStore("SuperDog", true);
      int count = store.getNumRecords();
      store.closeRecordStore();
      return count;
   }

   static String lastUrl() throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (urls.isEmpty() && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      return urls.isEmpty() ? null : (String) urls.lastElement();
   }
}
