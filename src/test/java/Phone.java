/*
 * Opens the emulator window once with a device description, starts the dict MIDlet through the
 * emulator's Common instance, gets past its splash screens and returns its canvas. All state is
 * static, so every test class shares one running MIDlet, and start returns it for as long as it
 * runs. Keys go in through the display's keyPressed and keyReleased. Every helper then waits on
 * the canvas's own fields, polling every 10 ms for up to 5 s, so each test sees run() finish a
 * step before the next.
 */
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Runs dict in MicroEmulator's window on the Siemens device stand-in, and presses its keys the
 * way the emulator's buttons do.
 */
final class Phone {
   static DictionaryCanvas canvas;
   /**
    * The window opens only on the first start; after the MIDlet stops, a later start only launches
    * the MIDlet again.
    */
   private static boolean opened;

   // starts the MIDlet unless it runs, and waits for its menu
   static DictionaryCanvas start() throws Exception {
      if(canvas != null && canvas.running) {
         return canvas;
      }

      if(!opened) {
         Main.main(new String[]{"--device", "org/microemu/device/default/siemens.xml"});
         opened = true;
      }

      Method common = Common.class.getDeclaredMethod("getInstance");
      common.setAccessible(true);
      // Cleared first so that the wait below sees the canvas of this start and not one left by an
      // earlier run.
      dict.canvas = null;
      ((Common)common.invoke(null)).startMidlet(dict.class, MIDletBridge.getMIDletAccess());
      waitFor(() -> dict.canvas != null);
      canvas = dict.canvas;

      // zas.png waits for a key; a key during lp.png only ends a wait not yet begun
      long end = System.currentTimeMillis() + 20000L;
      while(canvas.splashShowing && System.currentTimeMillis() < end) {
         if(canvas.waitingForKey) {
            display().keyPressed(GameCanvasBase.KEY_FIRE);
         }

         Thread.sleep(200L);
      }

      waitFor(() -> !canvas.starting);
      return canvas;
   }

   // back to the menu with the keyboard and the translation column off and item 0 highlighted
   static DictionaryCanvas home() throws Exception {
      start();
      if(canvas.helpShown | canvas.inTranslation) {
         press(Canvas.KEY_POUND);
      }

      if(!canvas.menuShown) {
         press(Canvas.KEY_POUND);
      }

      // Menu items 1 and 2 toggle the keyboard and the translation column, so each is chosen only
      // while it is on.
      if(canvas.keyboardOn) {
         choose(1);
      }

      if(canvas.showTranslation) {
         choose(2);
      }

      while(canvas.menuIndex != 0) {
         press(GameCanvasBase.KEY_UP);
      }

      return canvas;
   }

   // the dictionary list, entered from the menu
   static DictionaryCanvas list() throws Exception {
      home();
      press(GameCanvasBase.KEY_FIRE);
      entered();
      return canvas;
   }

   // waits until run() has primed the list just entered and cleared its synthetic query
   static void entered() {
      // Both flags must be clear: the list has been primed and its reset has finished.
      waitFor(() -> !canvas.enteringList & !canvas.listReset);
      pause(100L);
   }

   static void choose(int item) {
      while(canvas.menuIndex != item) {
         press(GameCanvasBase.KEY_DOWN);
      }

      press(GameCanvasBase.KEY_FIRE);
   }

   // a short press of each key in turn; run() has handled each before the next
   static void press(int... keys) {
      for(int key : keys) {
         display().keyPressed(key);
         display().keyReleased(key);
         waitFor(() -> canvas.heldKey != key);
         // The 100 ms pause stays short of the multi-tap timeout, so repeated presses of one digit
         // cycle its letters instead of starting new ones.
         pause(100L);
      }
   }

   // the word on the top row, or null while a chunk is being loaded
   static String top(DictionaryCanvas canvas) {
      // run() may be replacing the arrays at this moment, so a null array or an index out of range
      // gives null, and waitFor simply tries again.
      try {
         return canvas.displayEntries[canvas.firstEntry];
      } catch(RuntimeException e) {
         return null;
      }
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 5000L;
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         pause(10L);
      }
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch(InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }
}
