/*
 * Choosing the last menu item, reached by wrapping up from item 0, clears the canvas's running
 * flag.
 */
import org.junit.Test;

/**
 * Exit ends the MIDlet for good, so AllTests runs this class last.
 */
public class ExitTest {
   @Test
   public void exitStopsTheMidlet() throws Exception {
      DictionaryCanvas canvas = Phone.home();
      Phone.press(GameCanvasBase.KEY_UP, GameCanvasBase.KEY_FIRE);
      Phone.waitFor(() -> !canvas.running);
   }
}
