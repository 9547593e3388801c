import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It owns the one game canvas and the registration state that the
 * canvas reads and writes, and keeps that state in the record store "SuperDog".
 */
public final class SuperDog extends MIDlet {

   static int stage;

   static int digit1;

   static int digit2;

   static int digit3;

   static int code1;

   static int code2;

   static int code3;

   static int requestCount;

   static String serial;

   static String refId = "0";

   DogGameCanvas canvas;

   public void startApp() {
      if (canvas == null) {
         canvas = new DogGameCanvas(Display.getDisplay(this), this);
      }
      canvas.startThread();
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      canvas.stop();
   }

   void quitGame() {
      destroyApp(false);
      notifyDestroyed();
   }

   /**
    * Replaces the one saved record with the current state.
    */
   void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(stage);
         out.writeInt(digit1);
         out.writeInt(digit2);
         out.writeInt(digit3);
         out.writeInt(code1);
         out.writeInt(code2);
         out.writeInt(code3);
         out.writeUTF(serial);
         out.writeInt(requestCount);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("SuperDog", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restores the saved state; leaves the fields alone when nothing was saved.
    */
   void loadState() {
      try {
         RecordStore store = RecordStore.openRecordStore("SuperDog", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            stage = in.readInt();
            digit1 = in.readInt();
            digit2 = in.readInt();
            digit3 = in.readInt();
            code1 = in.readInt();
            code2 = in.readInt();
            code3 = in.readInt();
            serial = in.readUTF();
            requestCount = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
