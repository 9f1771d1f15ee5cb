/*
 * Runs the first Phone.start, then checks that the splash is gone, the menu shows item 0, and the
 * flag, title and subtitle images exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first start of the MIDlet, so AllTests runs this class first.
 */
public class StartTest {
   @Test
   public void startEndsInTheMenu() throws Exception {
      DictionaryCanvas canvas = Phone.start();
      assertNotNull("the logo decoded, or run() would have quit", dict.instance);
      // start gives up its splash loop after 20 s even if the splash is still showing, so this is
      // checked separately.
      assertFalse(canvas.splashShowing);
      assertTrue(canvas.menuShown);
      assertEquals(0, canvas.menuIndex);
      assertNotNull(canvas.flagImage);
      assertNotNull(canvas.titleImage);
      assertNotNull(canvas.subtitleImage);
   }
}
