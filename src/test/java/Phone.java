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
   static DictionaryCanvas game;
   private static boolean opened;

   // starts the MIDlet unless it runs, and waits for its menu
   static DictionaryCanvas start() throws Exception {
      if(game != null && game.running) {
         return game;
      }

      if(!opened) {
         Main.main(new String[]{"--device", "org/microemu/device/default/siemens.xml"});
         opened = true;
      }

      Method common = Common.class.getDeclaredMethod("getInstance");
      common.setAccessible(true);
      dict.game = null;
      ((Common)common.invoke(null)).startMidlet(dict.class, MIDletBridge.getMIDletAccess());
      waitFor(() -> dict.game != null);
      game = dict.game;

      // zas.png waits for a key; a key during lp.png only ends a wait not yet begun
      long end = System.currentTimeMillis() + 20000L;
      while(game.splashShowing && System.currentTimeMillis() < end) {
         if(game.waitingForKey) {
            display().keyPressed(GameCanvasBase.KEY_FIRE);
         }

         Thread.sleep(200L);
      }

      waitFor(() -> !game.starting);
      return game;
   }

   // back to the menu with the keyboard and the translation column off and item 0 highlighted
   static DictionaryCanvas home() throws Exception {
      start();
      if(game.helpShown | game.inTranslation) {
         press(Canvas.KEY_POUND);
      }

      if(!game.menuShown) {
         press(Canvas.KEY_POUND);
      }

      if(game.keyboardOn) {
         choose(1);
      }

      if(game.showTranslation) {
         choose(2);
      }

      while(game.menuIndex != 0) {
         press(GameCanvasBase.KEY_UP);
      }

      return game;
   }

   // the dictionary list, entered from the menu
   static DictionaryCanvas list() throws Exception {
      home();
      press(GameCanvasBase.KEY_FIRE);
      entered();
      return game;
   }

   // waits until run() has primed the list just entered and cleared its synthetic query
   static void entered() {
      waitFor(() -> !game.enteringList & !game.listReset);
      pause(100L);
   }

   static void choose(int item) {
      while(game.menuIndex != item) {
         press(GameCanvasBase.KEY_DOWN);
      }

      press(GameCanvasBase.KEY_FIRE);
   }

   // a short press of each key in turn; run() has handled each before the next
   static void press(int... keys) {
      for(int key : keys) {
         display().keyPressed(key);
         display().keyReleased(key);
         waitFor(() -> game.heldKey != key);
         pause(100L);
      }
   }

   // the word on the top row, or null while a chunk is being loaded
   static String top(DictionaryCanvas game) {
      try {
         return game.displayEntries[game.firstEntry];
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
