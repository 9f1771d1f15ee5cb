import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM7;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static javax.microedition.lcdui.Canvas.KEY_STAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of ../shared/JOBS.md, one test each, driven by keys through the running MIDlet, and
 * beside each the rules it rests on. Exit ends the MIDlet for good, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DictionaryTest {
   static final int UP = GameCanvasBase.KEY_UP;
   static final int DOWN = GameCanvasBase.KEY_DOWN;
   static final int LEFT = GameCanvasBase.KEY_LEFT;
   static final int RIGHT = GameCanvasBase.KEY_RIGHT;
   static final int FIRE = GameCanvasBase.KEY_FIRE;
   static final int CLEAR = GameCanvasBase.KEY_CLEAR;

   @Test
   public void job01StartEndsInTheMenu() throws Exception {
      DictionaryCanvas game = Phone.start();
      assertNotNull("the logo decoded, or run() would have quit", dict.instance);
      assertFalse(game.splashShowing);
      assertTrue(game.menuShown);
      assertEquals(0, game.menuIndex);
      assertNotNull(game.flagImage);
      assertNotNull(game.titleImage);
      assertNotNull(game.subtitleImage);
   }

   @Test
   public void job02MenuMovesWrapsAndHashLeavesAndComesBack() throws Exception {
      DictionaryCanvas game = Phone.home();
      Phone.press(UP);
      assertEquals(3, game.menuIndex);
      Phone.press(DOWN);
      assertEquals(0, game.menuIndex);
      Phone.press(KEY_NUM8);
      assertEquals(1, game.menuIndex);
      Phone.press(KEY_POUND);
      assertFalse(game.menuShown);
      Phone.entered();
      Phone.press(KEY_POUND);
      assertTrue(game.menuShown);
   }

   @Test
   public void job03DictionaryShowsTheAWords() throws Exception {
      DictionaryCanvas game = Phone.list();
      assertEquals("able", game.displayEntries[game.firstEntry]);
      assertEquals("about", game.displayEntries[game.firstEntry + 2]);
      assertEquals(null, game.input);
   }

   @Test
   public void job03EveryLineOfTheChunkBecomesOnePair() throws Exception {
      DictionaryCanvas game = Phone.list();
      String[] lines = game.readText("a", game.chunkSize).split("\r\n");
      for(int line = 0; line < lines.length; ++line) {
         assertEquals(lines[line], game.entries[2 * line] + "=" + game.entries[2 * line + 1]);
      }
   }

   @Test
   public void job03ReadTextConvertsOnlyAfterTheHeader() throws Exception {
      Phone.start();
      DictionaryCanvas canvas = new DictionaryCanvas();
      // "_^" then windows-1251: Latin capitals are lowered, Cyrillic ones kept
      assertEquals("cat=Кот", canvas.readText("mixed", 100));
      // a PNG has no header: its bytes up to the first zero come back as they are
      assertEquals("NG\r\n\u001a\n", canvas.readText("ar", 100));
   }

   @Test
   public void job04MultiTapFindsCat() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2);
      assertEquals('c', game.keypadLetters[game.lastDigit][game.charIndex]);
      Thread.sleep(1100L);
      Phone.press(KEY_NUM2, KEY_NUM8);
      assertEquals("ca", game.input);
      Phone.waitFor(() -> "cat".equals(Phone.top(game)));
      assertEquals("catch", game.displayEntries[game.firstEntry + 2]);
   }

   @Test
   public void job04MultiTapWrapsAndOneLetterWaitsForTheTimeout() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM7);
      assertEquals('p', game.keypadLetters[game.lastDigit][game.charIndex]);
      assertEquals("able", game.displayEntries[game.firstEntry]);
      Phone.waitFor(() -> "page".equals(Phone.top(game)));
      assertEquals("", game.input);
   }

   @Test
   public void job04LocateNarrowsAndKeepsTheLastPairOfTheXChunk() throws Exception {
      Phone.start();
      DictionaryCanvas canvas = new DictionaryCanvas();
      canvas.entries = new String[]{"cake", "", "call", "", "can", "", "car", "", "cat", "", "catch", "", "chair", ""};
      canvas.locate("cat");
      assertEquals(8, canvas.firstEntry);
      assertEquals(12, canvas.rangeEnd);
      canvas.locate("cz");
      assertEquals(canvas.rangeEnd, canvas.firstEntry);
      canvas.entries = new String[]{"xenon", "", "yes", "", "zero", "", "zoo", ""};
      canvas.locate("zz");
      assertEquals(6, canvas.firstEntry);
   }

   @Test
   public void job05ClearGivesBackTheLastLetterThenLeavesForTheMenu() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_NUM3, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM4);
      Phone.waitFor(() -> "dog".equals(Phone.top(game)));
      Phone.press(CLEAR);
      assertEquals("d", game.input);
      assertEquals('o', game.keypadLetters[game.lastDigit][game.charIndex]);
      Phone.press(CLEAR);
      assertEquals("", game.input);
      assertEquals('d', game.keypadLetters[game.lastDigit][game.charIndex]);
      Phone.press(CLEAR);
      assertEquals(null, game.input);
      assertFalse(game.menuShown);
      Phone.press(CLEAR);
      assertTrue(game.menuShown);
   }

   @Test
   public void job06ScrollingPastTheEndAppendsTheNextLetter() throws Exception {
      DictionaryCanvas game = Phone.list();
      for(int step = 0; step < 26; ++step) {
         Phone.press(DOWN);
      }

      // a has 25 pairs, so the 27th row is the second b word
      assertEquals("bad", game.displayEntries[game.firstEntry + 2 * game.selectedRow]);
      assertEquals("apple", game.entries[48]);
   }

   @Test
   public void job06ScrollingBeforeTheStartPrependsThePreviousLetterAndStopsAtA() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(UP);
      assertEquals(0, game.firstEntry);
      assertEquals("able", game.displayEntries[0]);
      Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2);
      Phone.waitFor(() -> "cake".equals(Phone.top(game)));
      Phone.press(UP);
      assertEquals("cake", game.displayEntries[game.firstEntry]);
      assertEquals("brother", game.entries[game.firstEntry - 2]);
      Phone.press(UP);
      assertEquals("brother", game.displayEntries[game.firstEntry]);
   }

   @Test
   public void job07TranslationMenuItemAddsTheColumn() throws Exception {
      DictionaryCanvas game = Phone.home();
      Phone.choose(2);
      assertTrue(game.showTranslation);
      Phone.choose(0);
      Phone.entered();
      assertEquals("able", game.displayEntries[game.firstEntry]);
      assertTrue(game.displayEntries[game.firstEntry + 1].endsWith(".."));
   }

   @Test
   public void job07ShorteningCutsToTheColumnAndDropsALeadingDigit() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_NUM0);
      assertTrue(game.showTranslation);
      int[] widths = {game.columnX - game.sideBorder - 1, game.width - game.columnX - 2 * game.sideBorder - 1};
      for(int index = 0; index < 50; ++index) {
         String shown = game.displayEntries[index];
         String entry = game.entries[index].replaceFirst("^[0-9]", "");
         if(shown.endsWith("..")) {
            assertTrue(shown, entry.startsWith(shown.substring(0, shown.length() - 2)));
            assertTrue(shown, game.font.width(shown) <= widths[index % 2]);
         } else {
            assertEquals(entry, shown);
         }
      }

      assertTrue(game.displayEntries[15].startsWith("счет"));
      Phone.press(KEY_NUM0);
      assertEquals("способный, умелый", game.displayEntries[1]);
   }

   @Test
   public void job08FireOpensNumberedSensesAndAnyKeyReturns() throws Exception {
      DictionaryCanvas game = Phone.list();
      for(int step = 0; step < 7; ++step) {
         Phone.press(DOWN);
      }

      Phone.press(FIRE);
      Phone.waitFor(() -> game.inTranslation);
      assertEquals("account", game.header);
      assertEquals("1. счет", game.entries[0]);
      assertEquals("2. отчет", game.entries[2]);
      assertEquals("3. объяснение", game.entries[4]);
      Phone.press(DOWN);
      assertFalse(game.inTranslation);
      assertEquals("account", game.displayEntries[game.firstEntry + 2 * game.selectedRow]);
   }

   @Test
   public void job08LongSenseWrapsToTheScreenWidth() throws Exception {
      DictionaryCanvas game = Phone.list();
      for(int step = 0; step < 6; ++step) {
         Phone.press(DOWN);
      }

      String translation = game.entries[13];
      Phone.press(FIRE);
      Phone.waitFor(() -> game.inTranslation);
      assertEquals("accommodation", game.header);
      StringBuilder joined = new StringBuilder();
      for(int row = 0; row < game.entries.length; row += 2) {
         assertTrue(game.entries[row], game.font.width(game.entries[row]) <= game.width - 2 * game.sideBorder - 2);
         joined.append(game.entries[row]);
      }

      assertTrue(game.entries.length > 2);
      assertEquals(translation, joined.toString());
   }

   @Test
   public void job09KeyboardTypesDeletesAndOpens() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_STAR);
      Phone.waitFor(() -> game.cursorVisible);
      Phone.press(DOWN, FIRE, RIGHT, RIGHT, FIRE);
      assertEquals("ad", game.input);
      Phone.waitFor(() -> "add".equals(Phone.top(game)));
      // the 0 cell, last on the top row, deletes
      Phone.press(UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
      assertEquals("a", game.input);
      // below it the 1 cell closes the keyboard and opens the highlighted entry
      Phone.press(DOWN, FIRE);
      Phone.waitFor(() -> game.inTranslation);
      assertEquals("able", game.header);
      Phone.press(DOWN, KEY_STAR);
      assertFalse(game.keyboardOn);
      assertEquals(game.height, game.keyboardTop);
   }

   @Test
   public void job09KeyboardCursorWrapsAtTheRowEndsAndSkipsALeadingSpace() throws Exception {
      DictionaryCanvas game = Phone.list();
      Phone.press(KEY_STAR);
      Phone.waitFor(() -> game.cursorVisible);
      Phone.press(LEFT);
      assertEquals(game.keyboardX + 3 + 10 * game.keyWidth, game.cursorX);
      // up from the top row is the bottom one, whose last cell is the space
      Phone.press(UP, FIRE);
      assertEquals(game.keyboardX + 3 + 8 * game.keyWidth, game.cursorX);
      assertEquals("", game.input);
      Phone.press(RIGHT, FIRE);
      assertEquals("z", game.input);
      Phone.press(KEY_STAR);
   }

   @Test
   public void job10RightSoftKeyInTheMenuShowsTheHelp() throws Exception {
      DictionaryCanvas game = Phone.home();
      Phone.press(CLEAR);
      Phone.waitFor(() -> game.helpShown);
      Field field = DictionaryCanvas.class.getDeclaredField("helpLines");
      field.setAccessible(true);
      String[] lines = (String[])field.get(game);
      assertEquals(8, lines.length);
      assertEquals("Словарь.", lines[0]);
      assertEquals("Правая клавиша - стереть", lines[7]);
      Phone.press(FIRE);
      assertFalse(game.helpShown);
      assertTrue(game.menuShown);
   }

   @Test
   public void job11ExitStopsTheMidlet() throws Exception {
      DictionaryCanvas game = Phone.home();
      Phone.press(UP, FIRE);
      Phone.waitFor(() -> !game.running);
   }
}
