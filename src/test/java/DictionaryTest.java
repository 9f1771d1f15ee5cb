/*
 * Drives the running MIDlet through Phone and checks the menu, the list built from
 * word=translation chunks, multi-tap and on-screen keyboard input, scrolling across letter chunks,
 * the translation column and view, and help. Most tests begin with Phone.home or Phone.list, so
 * they don't depend on what an earlier test left on screen. A few build a second DictionaryCanvas
 * to call readText or locate directly. Phone.press waits until each key has been handled, while
 * anything that follows the multi-tap timeout is waited for with Phone.waitFor.
 */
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
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * What the program does, one test each, driven by keys through the running MIDlet, and beside
 * each the rules it rests on. AllTests runs StartTest before them and ExitTest after.
 */
public class DictionaryTest {
   /**
    * Arrow, fire and clear use GameCanvasBase's negative codes; digits, star and pound use the
    * standard Canvas constants.
    */
   static final int UP = GameCanvasBase.KEY_UP;
   static final int DOWN = GameCanvasBase.KEY_DOWN;
   static final int LEFT = GameCanvasBase.KEY_LEFT;
   static final int RIGHT = GameCanvasBase.KEY_RIGHT;
   static final int FIRE = GameCanvasBase.KEY_FIRE;
   static final int CLEAR = GameCanvasBase.KEY_CLEAR;

   @Test
   public void menuMovesWrapsAndHashLeavesAndComesBack() throws Exception {
      DictionaryCanvas canvas = Phone.home();
      // From item 0, up wraps to item 3, so the menu has four items; down from 3 wraps back to 0.
      Phone.press(UP);
      assertEquals(3, canvas.menuIndex);
      Phone.press(DOWN);
      assertEquals(0, canvas.menuIndex);
      // The 8 key moves down like the down key.
      Phone.press(KEY_NUM8);
      assertEquals(1, canvas.menuIndex);
      // Pound leaves the menu for the list; entered() waits until the list is ready, and a second
      // pound brings the menu back.
      Phone.press(KEY_POUND);
      assertFalse(canvas.menuShown);
      Phone.entered();
      Phone.press(KEY_POUND);
      assertTrue(canvas.menuShown);
   }

   @Test
   public void dictionaryShowsTheAWords() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // displayEntries alternate word and translation, so the next word sits two slots on.
      assertEquals("able", canvas.displayEntries[canvas.firstEntry]);
      assertEquals("about", canvas.displayEntries[canvas.firstEntry + 2]);
      // input stays null while no query has been started, which is different from an empty one.
      assertEquals(null, canvas.input);
   }

   @Test
   public void everyLineOfTheChunkBecomesOnePair() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      String[] lines = canvas.readText("a", canvas.chunkSize).split("\r\n");
      for(int line = 0; line < lines.length; ++line) {
         assertEquals(lines[line], canvas.entries[2 * line] + "=" + canvas.entries[2 * line + 1]);
      }
   }

   @Test
   public void readTextConvertsOnlyAfterTheHeader() throws Exception {
      Phone.start();
      // The MIDlet is started first, and a second canvas is built only to call readText with a
      // limit of 100.
      DictionaryCanvas canvas = new DictionaryCanvas();
      // "_^" then windows-1251: Latin capitals are lowered, Cyrillic ones kept
      assertEquals("cat=Кот", canvas.readText("mixed", 100));
      // a PNG has no header: its bytes up to the first zero come back as they are
      assertEquals("NG\r\n\u001a\n", canvas.readText("ar", 100));
   }

   /**
    * input holds only the letters before the one still cycling; the cycling letter lives in
    * lastDigit and charIndex.
    */
   @Test
   public void multiTapFindsCat() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2);
      assertEquals('c', canvas.keypadLetters[canvas.lastDigit][canvas.charIndex]);
      // Without this wait, the next 2 would move c on to the following letter; after the timeout
      // it starts a new letter and c moves into input.
      Thread.sleep(1100L);
      Phone.press(KEY_NUM2, KEY_NUM8);
      // Pressing 8 after 2 moves a into input at once and leaves t cycling on key 8.
      assertEquals("ca", canvas.input);
      // When the timeout commits t, the list shows the cat words, and catch is the next word, two
      // slots on.
      Phone.waitFor(() -> "cat".equals(Phone.top(canvas)));
      assertEquals("catch", canvas.displayEntries[canvas.firstEntry + 2]);
   }

   @Test
   public void multiTapWrapsAndOneLetterWaitsForTheTimeout() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // Key 7 cycles through four letters, so the fifth press wraps back to p.
      Phone.press(KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM7);
      assertEquals('p', canvas.keypadLetters[canvas.lastDigit][canvas.charIndex]);
      // Nothing is looked up while a letter cycles, so the top row is still able.
      assertEquals("able", canvas.displayEntries[canvas.firstEntry]);
      Phone.waitFor(() -> "page".equals(Phone.top(canvas)));
      // The p words appear but input stays empty, because p is still the cycling letter and not
      // part of input.
      assertEquals("", canvas.input);
   }

   @Test
   public void locateNarrowsAndKeepsTheLastPairOfTheXChunk() throws Exception {
      Phone.start();
      DictionaryCanvas canvas = new DictionaryCanvas();
      // Words sit at even indexes with empty translations at odd ones, so cat is at 8 and chair,
      // the first word not starting with cat, is at 12.
      canvas.entries = new String[]{"cake", "", "call", "", "can", "", "car", "", "cat", "", "catch", "", "chair", ""};
      canvas.locate("cat");
      assertEquals(8, canvas.firstEntry);
      assertEquals(12, canvas.rangeEnd);
      // cz matches nothing, so the range is empty and firstEntry equals rangeEnd.
      canvas.locate("cz");
      assertEquals(canvas.rangeEnd, canvas.firstEntry);
      canvas.entries = new String[]{"xenon", "", "yes", "", "zero", "", "zoo", ""};
      // zz sorts after every word here, yet firstEntry stops on the last pair, index 6, rather
      // than moving past it.
      canvas.locate("zz");
      assertEquals(6, canvas.firstEntry);
   }

   @Test
   public void clearGivesBackTheLastLetterThenLeavesForTheMenu() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // The keys give d, then o after three presses of 6, then g; each change of key moves the
      // cycling letter into input, leaving "do" with g cycling.
      Phone.press(KEY_NUM3, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM4);
      Phone.waitFor(() -> "dog".equals(Phone.top(canvas)));
      // Clear drops the cycling g and takes the last letter of input, o, back as the cycling one.
      Phone.press(CLEAR);
      assertEquals("d", canvas.input);
      assertEquals('o', canvas.keypadLetters[canvas.lastDigit][canvas.charIndex]);
      Phone.press(CLEAR);
      assertEquals("", canvas.input);
      assertEquals('d', canvas.keypadLetters[canvas.lastDigit][canvas.charIndex]);
      // With no letters left, clear sets input to null but stays in the list; only the next clear
      // returns to the menu.
      Phone.press(CLEAR);
      assertEquals(null, canvas.input);
      assertFalse(canvas.menuShown);
      Phone.press(CLEAR);
      assertTrue(canvas.menuShown);
   }

   @Test
   public void scrollingPastTheEndAppendsTheNextLetter() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // Twenty-six presses move the selection from row 0 to row 26.
      for(int step = 0; step < 26; ++step) {
         Phone.press(DOWN);
      }

      // a has 25 pairs, so the 27th row is the second b word
      assertEquals("bad", canvas.displayEntries[canvas.firstEntry + 2 * canvas.selectedRow]);
      // Index 48 is pair 24, the last of the 25 a pairs, so the b chunk was added after the a
      // words instead of replacing them.
      assertEquals("apple", canvas.entries[48]);
   }

   @Test
   public void scrollingBeforeTheStartPrependsThePreviousLetterAndStopsAtA() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // There is no letter before a to load, so up on able leaves the list at index 0.
      Phone.press(UP);
      assertEquals(0, canvas.firstEntry);
      assertEquals("able", canvas.displayEntries[0]);
      Phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2);
      Phone.waitFor(() -> "cake".equals(Phone.top(canvas)));
      // Up on the first c word loads the b chunk in front of it: cake keeps the top row at its
      // shifted index, with brother two slots before it.
      Phone.press(UP);
      assertEquals("cake", canvas.displayEntries[canvas.firstEntry]);
      assertEquals("brother", canvas.entries[canvas.firstEntry - 2]);
      // The next up scrolls onto brother.
      Phone.press(UP);
      assertEquals("brother", canvas.displayEntries[canvas.firstEntry]);
   }

   @Test
   public void translationMenuItemAddsTheColumn() throws Exception {
      DictionaryCanvas canvas = Phone.home();
      // Menu item 2 turns the translation column on and item 0 opens the list.
      Phone.choose(2);
      assertTrue(canvas.showTranslation);
      Phone.choose(0);
      Phone.entered();
      assertEquals("able", canvas.displayEntries[canvas.firstEntry]);
      // With the column on, able's translation is cut to fit and ends in two dots.
      assertTrue(canvas.displayEntries[canvas.firstEntry + 1].endsWith(".."));
   }

   @Test
   public void shorteningCutsToTheColumnAndDropsALeadingDigit() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      Phone.press(KEY_NUM0);
      assertTrue(canvas.showTranslation);
      // Words, at even indexes, get the space left of columnX; translations, at odd indexes, get
      // the rest of the width less two side borders; both keep a pixel spare.
      int[] widths = {canvas.columnX - canvas.sideBorder - 1, canvas.width - canvas.columnX - 2 * canvas.sideBorder - 1};
      for(int index = 0; index < 50; ++index) {
         String shown = canvas.displayEntries[index];
         // A leading digit is removed from the entry before the comparison, because the shown text
         // drops it.
         String entry = canvas.entries[index].replaceFirst("^[0-9]", "");
         // A cut cell must be a prefix of the entry followed by two dots and must fit its column;
         // every other cell shows the whole entry.
         if(shown.endsWith("..")) {
            assertTrue(shown, entry.startsWith(shown.substring(0, shown.length() - 2)));
            assertTrue(shown, canvas.font.width(shown) <= widths[index % 2]);
         } else {
            assertEquals(entry, shown);
         }
      }

      // Index 15 is the translation of pair 7, account, the word the next test opens.
      assertTrue(canvas.displayEntries[15].startsWith("счет"));
      // Pressing 0 again turns the column off, and the first translation then shows uncut.
      Phone.press(KEY_NUM0);
      assertEquals("способный, умелый", canvas.displayEntries[1]);
   }

   @Test
   public void fireOpensNumberedSensesAndAnyKeyReturns() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      for(int step = 0; step < 7; ++step) {
         Phone.press(DOWN);
      }

      // Fire opens the selected row, account: header takes the word, and entries is replaced by
      // its senses, one per even slot, numbered from 1.
      Phone.press(FIRE);
      Phone.waitFor(() -> canvas.inTranslation);
      assertEquals("account", canvas.header);
      assertEquals("1. счет", canvas.entries[0]);
      assertEquals("2. отчет", canvas.entries[2]);
      assertEquals("3. объяснение", canvas.entries[4]);
      // Any key leaves the view, and the list comes back with account on the same row.
      Phone.press(DOWN);
      assertFalse(canvas.inTranslation);
      assertEquals("account", canvas.displayEntries[canvas.firstEntry + 2 * canvas.selectedRow]);
   }

   @Test
   public void longSenseWrapsToTheScreenWidth() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      for(int step = 0; step < 6; ++step) {
         Phone.press(DOWN);
      }

      // Pair 6's translation is saved here, because fire replaces entries.
      String translation = canvas.entries[13];
      Phone.press(FIRE);
      Phone.waitFor(() -> canvas.inTranslation);
      assertEquals("accommodation", canvas.header);
      StringBuilder joined = new StringBuilder();
      // Every wrapped line must fit the screen less two side borders and two pixels, and joining
      // the lines must give back the saved text exactly, with nothing dropped or added.
      for(int row = 0; row < canvas.entries.length; row += 2) {
         assertTrue(canvas.entries[row], canvas.font.width(canvas.entries[row]) <= canvas.width - 2 * canvas.sideBorder - 2);
         joined.append(canvas.entries[row]);
      }

      assertTrue(canvas.entries.length > 2);
      assertEquals(translation, joined.toString());
   }

   @Test
   public void keyboardTypesDeletesAndOpens() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      // Star opens the on-screen keyboard, and the test waits for its cursor before moving.
      Phone.press(KEY_STAR);
      Phone.waitFor(() -> canvas.cursorVisible);
      // Down then fire types a, and two rights then fire type d; keyboard letters go straight into
      // input, with none left cycling.
      Phone.press(DOWN, FIRE, RIGHT, RIGHT, FIRE);
      assertEquals("ad", canvas.input);
      Phone.waitFor(() -> "add".equals(Phone.top(canvas)));
      // the 0 cell, last on the top row, deletes
      Phone.press(UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
      assertEquals("a", canvas.input);
      // below it the 1 cell closes the keyboard and opens the highlighted entry
      Phone.press(DOWN, FIRE);
      Phone.waitFor(() -> canvas.inTranslation);
      assertEquals("able", canvas.header);
      // Down leaves the translation, and after star the keyboard is off, with keyboardTop at the
      // canvas height.
      Phone.press(DOWN, KEY_STAR);
      assertFalse(canvas.keyboardOn);
      assertEquals(canvas.height, canvas.keyboardTop);
   }

   @Test
   public void keyboardCursorWrapsAtTheRowEndsAndSkipsALeadingSpace() throws Exception {
      DictionaryCanvas canvas = Phone.list();
      Phone.press(KEY_STAR);
      Phone.waitFor(() -> canvas.cursorVisible);
      Phone.press(LEFT);
      // cursorX is keyboardX + 3 + column * keyWidth, so left from column 0 has wrapped to column
      // 10.
      assertEquals(canvas.keyboardX + 3 + 10 * canvas.keyWidth, canvas.cursorX);
      // up from the top row is the bottom one, whose last cell is the space
      Phone.press(UP, FIRE);
      // The bottom row ends at column 8, so the cursor lands on the space there, and a space typed
      // into an empty input adds nothing.
      assertEquals(canvas.keyboardX + 3 + 8 * canvas.keyWidth, canvas.cursorX);
      assertEquals("", canvas.input);
      // Right from the last cell wraps to the first cell of the row, z.
      Phone.press(RIGHT, FIRE);
      assertEquals("z", canvas.input);
      Phone.press(KEY_STAR);
   }

   @Test
   public void rightSoftKeyInTheMenuShowsTheHelp() throws Exception {
      DictionaryCanvas canvas = Phone.home();
      Phone.press(CLEAR);
      Phone.waitFor(() -> canvas.helpShown);
      // helpLines is private, so reflection reads it.
      Field field = DictionaryCanvas.class.getDeclaredField("helpLines");
      field.setAccessible(true);
      String[] lines = (String[])field.get(canvas);
      assertEquals(8, lines.length);
      assertEquals("Словарь.", lines[0]);
      assertEquals("Правая клавиша - стереть", lines[7]);
      // Fire closes the help and goes back to the menu.
      Phone.press(FIRE);
      assertFalse(canvas.helpShown);
      assertTrue(canvas.menuShown);
   }
}
