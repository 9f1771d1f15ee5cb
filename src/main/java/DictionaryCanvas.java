/*
 * Implements a phone dictionary screen. Word=translation pairs are read per first letter from
 * bundled resources and searched as the user types, either by keypad multi-tap or by an on-screen
 * keyboard. Results are listed in one or two columns, and an entry can be opened to show its
 * wrapped translation; a menu, a help box and a splash sequence surround this. Key callbacks
 * mostly record state (heldKey, request flags, input), while the thread started by show() runs
 * run(), which applies held keys, searches, loads neighbouring chunks and repaints through
 * redraw(). Both threads share the fields without locking, and paint() reads that state, updating
 * only a few layout values, counters and flags itself. A search goes through loadChunk when the
 * chunk changes, then prepareDisplay, then locate; paintFrame must have run once before
 * headerHeight holds a real value.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key events arrive on the display's event thread while run() works on its own thread; the fields
 * below are the only channel between them, and no access is synchronized.
 */
public class DictionaryCanvas extends GameCanvasBase implements Runnable {
   /**
    * Screen size is read once in the constructor; all layout derives from height, width and the
    * image sizes loaded later.
    */
   int height;
   /**
    * Typed search text without the pending multi-tap letter; null means no search is active, and
    * updateSearch then resets lastQuery to an empty string.
    */
   String input;
   int width;
   boolean optionFlag;
   boolean exitRequested;
   boolean showTranslation;
   /**
    * Set by loadChunk when it appended or prepended a neighbouring chunk; updateSearch then skips
    * reloading a query whose chunk is previousChunk.
    */
   boolean mergedChunks;
   int optionCount;
   /**
    * Left edge of the translation column, five eighths of the width: for a width of 128 it is 5 *
    * (128 >> 3) = 80.
    */
   int columnX;
   /**
    * Set when the keyboard is turned off by a fire action; the next fire in the list turns the
    * keyboard back on and clears this.
    */
   boolean keyboardWasOn;
   /**
    * Cleared while an entry is being opened so paint draws no highlight bar, and set again when
    * the translation view is left.
    */
   boolean highlightSelection;
   TextFont font;
   /**
    * Height of one of the four menu rows under the flag image, computed in paintMenuFrame and
    * run().
    */
   int menuRowHeight;
   int border;
   boolean extraOption;
   boolean helpShown;
   Image arrowImage;
   boolean openEntryRequested;
   boolean starting;
   Image cornerImage;
   Image keyboardImage;
   /**
    * While false, the branch in keyPressed that closes the keyboard on a real fire key does
    * nothing.
    */
   boolean fireClosesKeyboard = false;
   /**
    * Pixel position of the keyboard cursor; keyPressed turns it into keyColumn and keyRow by
    * counting key sizes from keyboardX + 3 and keyboardY + 3.
    */
   int cursorX;
   int cursorY;
   /**
    * Y at which the keyboard image is drawn: keyboardY when fully shown, height when hidden,
    * values in between while sliding; list rows stop above it.
    */
   int keyboardTop;
   /**
    * True only when the key that reached keyPressed was the real fire key, not select or digit 5.
    */
   boolean firePressed;
   /**
    * Pixels moved per frame by the keyboard slide animations.
    */
   int slideStep;
   int lastKey;
   /**
    * Key run() keeps applying through handleKey until it is released; 0 means none.
    */
   int heldKey;
   boolean cursorVisible;
   boolean keyboardOn;
   /**
    * Handshake with keyReleased: false from a press until run() has handled that key once.
    */
   boolean keyProcessed;
   /**
    * Set when a key was released before run() handled it, so run() handles it once and then clears
    * heldKey.
    */
   boolean keyReleasedFlag;
   /**
    * Highlighted row counted from the top visible row, which is the pair at firstEntry.
    */
   int selectedRow;
   int menuIndex;
   /**
    * Number of rows paint laid out on the last frame, including rows past the data; scrollChunks
    * compares it with the pairs left.
    */
   int visibleRows;
   /**
    * True from the start of loadChunk until the next paint, which shows the loading message and
    * clears it.
    */
   boolean loading;
   /**
    * Maximum bytes read for one chunk resource; text beyond it is not read.
    */
   int chunkSize;
   int keyWidth;
   int keyHeight;
   boolean running;
   private String[] helpLines;
   /**
    * Exclusive end of the matching slots found by locate; only locate reads it.
    */
   int rangeEnd;
   /**
    * Top-left of the fully shown keyboard: bottom-aligned above the border and centred
    * horizontally.
    */
   int keyboardY;
   int keyboardX;
   /**
    * Toggled every 300 ms by run() in keypad mode; the pending multi-tap letter is drawn only
    * while it or keyTimedOut is set.
    */
   boolean caretVisible;
   /**
    * Slot index of the top visible pair; it stays even and can go negative or run past the data
    * until scrollChunks corrects it.
    */
   int firstEntry;
   int fontSize = Font.SIZE_MEDIUM;
   /**
    * True while entries holds the wrapped lines of an opened translation instead of a chunk; the
    * next key restores the saved list.
    */
   boolean inTranslation;
   /**
    * Eight y values: slots 0 to 3 are the tops of the menu rows, slots 4 to 7 their matching
    * bottoms.
    */
   int[] menuLines;
   /**
    * Index of the pending letter within keypadLetters[lastDigit].
    */
   int charIndex;
   /**
    * Name last passed to loadChunk; callers set it to an empty string to force the next loadChunk
    * to read again.
    */
   String currentChunk;
   /**
    * Chunk name scrollChunks last moved away from.
    */
   String previousChunk;
   Image splashImage;
   /**
    * Keypad digit whose letter is pending; 0 and 1 have no letter table.
    */
   int lastDigit;
   /**
    * Query used by the last search; a query equal to it is not searched again.
    */
   String lastQuery;
   /**
    * Time of the last keyPressed, used for the multi-tap window and keyTimedOut.
    */
   long lastKeyTime;
   long lastBlinkTime;
   Image switchImage;
   /**
    * Repeat delays are counts of 2 ms sleeps in run(): the first repeat waits firstRepeatDelay
    * ticks, later ones nextRepeatDelay.
    */
   long repeatDelay;
   long firstRepeatDelay;
   long nextRepeatDelay;
   /**
    * Requests one repaint of the translation view's frame without the column divider.
    */
   boolean redrawTranslation;
   String[] menuItems;
   int headerHeight;
   /**
    * Set when the list is entered; it lets the first search run without waiting and makes run()
    * send one clear key afterwards.
    */
   boolean listReset;
   /**
    * Set when the menu is left; run() then primes the list with a synthetic first letter.
    */
   boolean enteringList;
   boolean listEntered;
   int menuLeft;
   String header;
   /**
    * Asks run() to slide the keyboard in the next time it sees keyboardOn set; it starts true.
    */
   boolean keyboardPending;
   /**
    * Multi-tap letters per keypad digit, indexed by digit.
    */
   char[][] keypadLetters;
   /**
    * Letters of the on-screen keyboard, row by row, matching the cells of the keys image.
    */
   char[][] keyboardRows;
   int[] fontSizes;
   /**
    * Number of bytes read for the second splash image.
    */
   int logoSize;
   /**
    * Menu font size picked by pickMenuFont; negative until the first menu paint.
    */
   int menuFontSize;
   /**
    * Horizontal shift of the splash image from the screen centre.
    */
   int splashOffset;
   /**
    * Frame repaint flags: in one-column mode redrawSingle triggers one full frame and arms
    * redrawDouble, and the reverse in two-column mode, so each switch repaints the frame once.
    */
   boolean redrawSingle;
   boolean redrawDouble;
   boolean redrawMenu;
   /**
    * Keypad only: more than tapTimeout ms have passed since the last key, which confirms the
    * pending letter for display and search.
    */
   boolean keyTimedOut;
   /**
    * Flat array of pairs: even slots hold words, the following odd slots their translations; in
    * the translation view the even slots hold wrapped lines.
    */
   String[] entries;
   /**
    * What paint draws: entries itself or a copy from prepareDisplay with shortened text.
    */
   String[] displayEntries;
   /**
    * Last copy built by prepareDisplay, reused while it still matches entries.
    */
   String[] cachedDisplay;
   /**
    * List state saved when an entry is opened and restored by keyPressed on the next key.
    */
   String[] savedEntries;
   String savedInput;
   int savedRow;
   int savedFirstEntry;
   String savedHeader;
   Image titleImage;
   Image subtitleImage;
   /**
    * True until run() has shown every splash image and loaded the frame images; keys and painting
    * of the menu wait for it.
    */
   boolean splashShowing;
   Thread thread;
   /**
    * Multi-tap window in ms: the same digit within it cycles letters, after it the next digit
    * commits the pending letter.
    */
   long tapTimeout;
   Image flagImage;
   /**
    * True while the four-item menu is on screen instead of the list.
    */
   boolean menuShown;
   int menuTop;
   /**
    * True from opening an entry until the next key; paint then draws the translation lines full
    * width with the arrow image.
    */
   boolean translationShown;
   /**
    * Keyboard cell under the cursor, computed by keyPressed when fire is pressed.
    */
   int keyColumn;
   int keyRow;
   /**
    * Set by run() while it waits on the last splash image; any key clears it.
    */
   boolean waitingForKey;
   int sideBorder;

   /**
    * Only sets up state; nothing is drawn, and the worker thread is created here but not started
    * until show().
    */
   public DictionaryCanvas() {
      this.chunkSize = 10000;
      this.logoSize = 1106;
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.border = 3;
      this.sideBorder = 3;
      this.listReset = true;
      // The keyboard starts hidden, so list rows may use the full height.
      this.keyboardTop = this.height;
      this.inTranslation = false;
      this.lastBlinkTime = System.currentTimeMillis();
      this.running = true;
      this.keyboardPending = true;
      this.extraOption = false;
      this.keyWidth = 10;
      this.keyHeight = 10;
      this.cursorVisible = false;
      this.keyboardOn = false;
      this.showTranslation = false;
      this.menuShown = true;
      this.slideStep = 6;
      this.enteringList = true;
      this.exitRequested = false;
      this.listEntered = false;
      // Repeat timing in 2 ms ticks, so a held key repeats after roughly 40 ms and then every 20
      // ms or more, plus each pass's redraw.
      this.repeatDelay = 5L;
      this.firstRepeatDelay = 20L;
      this.nextRepeatDelay = 10L;
      this.menuIndex = 0;
      this.headerHeight = 0;
      this.redrawSingle = true;
      this.redrawDouble = true;
      this.menuLines = new int[8];
      this.menuItems = new String[]{"Словарь", "Клавиатура", "Перевод", "Выход"};
      this.redrawMenu = true;
      // candidate font sizes for the menu, tried in this order
      this.fontSizes = new int[]{Font.SIZE_LARGE, Font.SIZE_MEDIUM, this.fontSize};
      // Negative means no size chosen yet, so paint calls pickMenuFont; the last entry of
      // fontSizes is fontSize, which its initializer set to medium before this body runs.
      this.menuFontSize = -8;
      this.splashOffset = 5;
      this.selectedRow = 0;
      this.visibleRows = 0;
      this.redrawTranslation = true;
      this.keypadLetters = new char[10][];
      this.keyboardRows = new char[3][];
      this.lastKey = 0;
      this.lastDigit = 0;
      this.charIndex = 0;
      this.waitingForKey = true;
      this.keyTimedOut = false;
      // One second for the multi-tap window and for keyTimedOut.
      this.tapTimeout = 1000L;
      this.openEntryRequested = false;
      this.highlightSelection = true;
      this.translationShown = false;
      this.keyboardWasOn = false;
      this.splashShowing = true;
      this.starting = true;
      this.firePressed = false;
      this.helpShown = false;
      this.keyReleasedFlag = false;
      // Starting as processed means a release arriving before any press just clears heldKey.
      this.keyProcessed = true;
      this.heldKey = 0;
      this.lastQuery = "";
      this.mergedChunks = false;
      this.previousChunk = "";
      this.optionFlag = false;
      this.currentChunk = "";
      this.loading = false;
      this.optionCount = 0;
      this.firstEntry = 0;
      // Plain system font used for the list, header and translation; paint swaps it for the menu
      // size and back.
      this.font = TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
      this.initKeypad();
      this.initKeyboardRows();
      // run() is the body of this thread; it starts in show().
      this.thread = new Thread(this);
   }

   // narrows [firstEntry, rangeEnd) to the entries that start with the given text
   public final void locate(String text) {
      // Expects entries sorted by word. Each query position narrows the slot range: the start
      // moves to the first word reaching the query letter, the end to the first word that differs
      // there. Example: words cab, cat and cow in slots 0, 2 and 4 with query ca give firstEntry 0
      // and rangeEnd 6 after position 0, and rangeEnd 4 after position 1, so cab and cat remain.
      this.rangeEnd = this.entries.length;
      this.firstEntry = 0;
      boolean passed = false;

      for(int pos = 0; pos < text.length() && !passed; ++pos) {
         // Only word slots (even indices) are scanned, and only words long enough to have a letter
         // at this position are compared.
         for(int index = this.firstEntry; index < this.rangeEnd; index += 2) {
            if(pos < this.entries[index].length()) {
               // A word letter above the query letter ends the outer loop once the current
               // position is finished.
               if(this.entries[index].charAt(pos) > text.charAt(pos)) {
                  passed = true;
               }

               if(this.entries[index].charAt(pos) >= text.charAt(pos)) {
                  // At the first position the first word whose letter is not smaller starts the
                  // range.
                  if(pos == 0) {
                     this.firstEntry = index;
                     break;
                  }

                  // For later letters the word must not be past the query at the previous letter,
                  // so a word with a larger earlier letter is not taken as the start.
                  if(this.entries[index].charAt(pos) >= text.charAt(pos) & this.entries[index].charAt(pos - 1) <= text.charAt(pos - 1)) {
                     this.firstEntry = index;
                     break;
                  }
               }

               // Checks the last word of the current range: if it is too short the scan stops, and
               // if the query letter is above its letter no word in the range can match, so
               // firstEntry moves to rangeEnd.
               if(this.rangeEnd >= 2) {
                  if(this.entries[this.rangeEnd - 2].length() <= pos) {
                     break;
                  }

                  if(text.charAt(pos) > this.entries[this.rangeEnd - 2].charAt(pos)) {
                     this.firstEntry = this.rangeEnd;
                  }
               }
            }
         }

         // After a query letter beyond every word, firstEntry equals rangeEnd; when that last word
         // starts with z, firstEntry is pulled back onto the last pair instead of pointing past
         // it.
         if(this.entries[this.rangeEnd - 2].charAt(0) == 'z' & this.firstEntry == this.rangeEnd) {
            this.firstEntry = this.rangeEnd - 2;
         }

         // The range end becomes the first word from firstEntry on whose letter here differs from
         // the query; words too short for this position do not end it.
         int end = this.rangeEnd;

         for(int index = this.firstEntry; index < this.rangeEnd; index += 2) {
            if(pos < this.entries[index].length() && this.entries[index].charAt(pos) != text.charAt(pos)) {
               end = index;
               break;
            }
         }

         // If the very first word already differs, the range is left as it was.
         if(end != this.firstEntry) {
            this.rangeEnd = end;
         }

         // The method returns after the last query letter, so rangeEnd reflects the whole query.
         if(pos == text.length() - 1) {
            return;
         }
      }
   }

   // words starting with y and z live in the x chunk
   private final String chunkName(String text) {
      // Returns null for null or empty text, otherwise a one-letter name: zebra gives x and cat
      // gives c. loadChunk applies this again to its argument, which maps y and z to x and leaves
      // other single letters unchanged.
      String name = null;
      if(text != null && text.length() > 0) {
         char first = text.charAt(0);
         if(first == 'y' | first == 'z') {
            first = 'x';
         }

         name = "" + first;
      }

      return name;
   }

   /**
    * Reads the chunk resource for name, splits it into word and translation slots, and either
    * replaces entries or joins the new pairs after (append) or before (prepend) the current ones.
    * A name equal to currentChunk returns at once, which is why scrollChunks clears currentChunk
    * before forcing a reload. Only a plain load resets selectedRow and drops both display caches.
    */
   private final void loadChunk(String name, boolean append, boolean prepend) {
      if(!this.differs(this.currentChunk, name)) {
         return;
      }

      if(!append & !prepend) {
         this.selectedRow = 0;
      }

      this.currentChunk = name;
      // The repaint happens before the read: paint shows the loading message for this frame and
      // clears loading itself, so later frames show the list again.
      this.loading = true;
      this.lastBlinkTime = System.currentTimeMillis();
      this.caretVisible = true;
      this.redraw();
      this.mergedChunks = false;
      if(append | prepend) {
         this.mergedChunks = true;
      } else {
         this.displayEntries = null;
         this.cachedDisplay = null;
      }

      // Reads at most chunkSize bytes through readText, which returns lower-case text. A missing
      // resource gives an empty text, and the parse below still yields one pair of slots holding
      // the loading message.
      String text = this.readText(this.chunkName(name), this.chunkSize);
      int count = 0;

      // Counts lines: each CR followed, after any control characters, by more text adds one, and
      // the ++count after the loop covers the first line. For cat=кошка CR LF dog=собака the count
      // is 2, so four slots are made.
      for(int pos = 0; pos < text.length(); ++pos) {
         if(text.charAt(pos) == '\r') {
            while(pos < text.length() && text.charAt(pos) < ' ') {
               ++pos;
            }

            if(pos < text.length()) {
               ++count;
            }
         }
      }

      ++count;
      String[] parsed = new String[2 * count];

      // Pre-filling keeps every slot non-null and drawable, even those the parse does not reach.
      for(int slot = 0; slot < 2 * count; ++slot) {
         parsed[slot] = "загрузка...";
      }

      int slot = 0;
      int start = 0;

      // each line is "word=translation"
      for(int pos = 0; pos < text.length(); ++pos) {
         // At each '=' the text since start is the word; spaces, control characters and further
         // '=' are skipped, the translation runs to the line end, then whitespace is skipped to
         // the next word. The sample above gives cat, кошка, dog, собака.
         if(text.charAt(pos) == '=') {
            parsed[slot] = text.substring(start, pos);
            ++slot;

            while(pos < text.length() && !(text.charAt(pos) > ' ' & text.charAt(pos) != '=')) {
               ++pos;
            }

            int valueStart = pos;

            while(pos < text.length() && !(text.charAt(pos) == '\r' | text.charAt(pos) == '\n')) {
               ++pos;
            }

            parsed[slot] = text.substring(valueStart, pos);
            ++slot;

            while(pos < text.length() && text.charAt(pos) <= ' ') {
               ++pos;
            }

            start = pos;
         }
      }

      if(!prepend & !append) {
         this.entries = parsed;
      } else {
         // Appending keeps the old slot indices valid; prepending shifts every old pair up by
         // parsed.length slots, which scrollChunks adds back to firstEntry.
         if(append) {
            String[] old = this.entries;
            this.entries = new String[old.length + parsed.length];
            System.arraycopy(old, 0, this.entries, 0, old.length);
            System.arraycopy(parsed, 0, this.entries, old.length, parsed.length);
         }

         if(prepend) {
            String[] old = this.entries;
            this.entries = new String[old.length + parsed.length];
            System.arraycopy(parsed, 0, this.entries, 0, parsed.length);
            System.arraycopy(old, 0, this.entries, parsed.length, old.length);
         }
      }
   }

   // builds the entries shown in two columns, shortening them with ".." where needed
   private final void prepareDisplay() {
      // Builds displayEntries for paint. In one-column mode it is entries itself; in two-column
      // mode it is a copy with one leading digit removed from each slot and, outside the
      // translation view, each word and translation cut to its column width with the ellipsis. The
      // copy is cached and reused while the array length and first letter still match.
      String ellipsis = "..";
      // With width 128 and both borders 3, columnX is 80, the left text width 76 and the right
      // width 41; each limit is that width minus the width of the ellipsis.
      this.columnX = 5 * (this.width >> 3);
      int rightWidth = this.width - this.columnX - 2 * this.sideBorder - 1;
      int rightLimit = rightWidth - this.font.width(ellipsis);
      int leftWidth = this.columnX - this.sideBorder - 1;
      int leftLimit = leftWidth - this.font.width(ellipsis);
      this.displayEntries = this.entries;
      // Character counts based on the wide letter w give a starting length for the cut search
      // below.
      int leftChars = leftLimit / this.font.width('w');
      int rightChars = rightLimit / this.font.width('w');
      if(!this.showTranslation | this.entries == null) {
         return;
      }

      // (length - firstEntry) >> 1 is the number of pairs from the top row on; with 20 slots and
      // firstEntry 16 that is 2, so selectedRow is clamped to at most 1.
      if(this.selectedRow > (this.entries.length - this.firstEntry >> 1) - 1) {
         this.selectedRow = (this.entries.length - this.firstEntry >> 1) - 1;
      }

      if(this.selectedRow < 0) {
         this.selectedRow = 0;
      }

      // cachedDisplay is null after a plain load; the exception from reading its length lands in
      // the empty catch, so the copy is rebuilt.
      try {
         if(!this.translationShown && this.cachedDisplay.length == this.entries.length && this.entries[0].charAt(0) == this.cachedDisplay[0].charAt(0)) {
            this.displayEntries = this.cachedDisplay;
            return;
         }
      } catch (Exception e) {
      }

      this.displayEntries = new String[this.entries.length];

      for(int index = 0; index < this.entries.length; ++index) {
         this.displayEntries[index] = this.entries[index];
         // Slots starting with a digit lose that digit in the copy only; paint still tests entries
         // to decide on the coloured prefix.
         if(this.displayEntries[index].length() > 0 && (this.displayEntries[index].charAt(0) <= '9' & this.displayEntries[index].charAt(0) >= '0')) {
            this.displayEntries[index] = this.displayEntries[index].substring(1, this.displayEntries[index].length());
         }
      }

      // Translation lines were already wrapped to the screen by splitTranslation, so they are
      // neither shortened nor cached.
      if(this.translationShown) {
         return;
      }

      for(int index = 0; index < this.displayEntries.length; index += 2) {
         // Only words that are long in characters and also wider than the column are cut.
         if(index < this.displayEntries.length && (this.displayEntries[index].length() >= leftChars && this.font.width(this.displayEntries[index]) >= leftWidth)) {
            int cut = 1;
            if(leftChars < this.displayEntries[index].length()) {
               cut = leftChars;
            }

            try {
               // The loop stops at the first prefix wider than leftLimit, so cut - 1 characters
               // fit and cut - 2 are kept in front of the ellipsis.
               for(; this.font.width(this.displayEntries[index], 0, cut) <= leftLimit; ++cut) {
               }
            } catch (Exception e) {
            }

            this.displayEntries[index] = this.displayEntries[index].substring(0, cut - 2) + ellipsis;
         }
      }

      for(int index = 0; index < this.displayEntries.length; index += 2) {
         // The same cut for the translation in the odd slot, measured against the right column's
         // width and limit.
         if(index < this.displayEntries.length && (this.displayEntries[index + 1].length() >= rightChars && this.font.width(this.displayEntries[index + 1]) >= rightWidth)) {
            int cut = 1;
            if(rightChars < this.displayEntries[index + 1].length()) {
               cut = rightChars;
            }

            try {
               for(; this.font.width(this.displayEntries[index + 1], 0, cut) <= rightLimit; ++cut) {
               }
            } catch (Exception e) {
            }

            this.displayEntries[index + 1] = this.displayEntries[index + 1].substring(0, cut - 2) + ellipsis;
         }
      }

      this.cachedDisplay = this.displayEntries;
   }

   /**
    * Must be called once: starting the same Thread a second time throws
    * IllegalThreadStateException.
    */
   public final void show() {
      Display.getDisplay(dict.instance).setCurrent(this);
      this.thread.start();
   }

   /**
    * Reads up to 512 bytes of the HELP resource and wraps it to the screen width with the plain
    * font at fontSize, for drawHelpBox.
    */
   private final void loadHelp() {
      this.helpLines = this.wrapLines(this.readText("HELP", 512), TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize));
   }

   /**
    * Slides the keyboard down from keyboardY by slideStep pixels per frame, moving the cursor with
    * it after the first frame, and redraws each frame only when animate is set. With height 160,
    * border 3 and a 30-pixel image, keyboardY is 127 and tops 127, 133, 139, 145 and 151 are
    * drawn. It ends with keyboardTop at height, fully off screen, and the cursor just below.
    */
   private final void hideKeyboard(boolean animate) {
      // The image and its position are set up on first use; later calls reuse them.
      if(this.keyboardImage == null) {
         try {
            this.keyboardImage = Image.createImage("/keys.png");
         } catch (Exception e) {
         }

         this.keyboardY = this.height - this.border - this.keyboardImage.getHeight();
         this.keyboardX = this.width - this.keyboardImage.getWidth() >> 1;
      }

      this.keyboardTop = this.keyboardY;

      while(this.keyboardTop < this.height - this.border - 1) {
         if(this.keyboardTop != this.keyboardY) {
            this.cursorY += this.slideStep;
         }

         this.redrawDouble = true;
         if(animate) {
            this.redraw();
         }

         this.keyboardTop += this.slideStep;
      }

      this.keyboardTop = this.height;
      this.cursorY = this.keyboardTop + 3;
      this.redrawDouble = true;
   }

   public void hideNotify() {
      super.hideNotify();
   }

   // on-screen keyboard rows; '0' is delete, '1' closes the keyboard
   private final void initKeyboardRows() {
      // Rows hold 11, 10 and 9 cells; handleKey's right-edge limits and paint's cursor corrections
      // depend on these lengths and on cells of keyWidth by keyHeight pixels.
      this.keyboardRows[0] = new char[]{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', '0'};
      this.keyboardRows[1] = new char[]{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '1'};
      this.keyboardRows[2] = new char[]{'z', 'x', 'c', 'v', 'b', 'n', 'm', '-', ' '};
   }

   // letters for multi-tap typing on the phone keypad
   private final void initKeypad() {
      // Entries 0 and 1 stay null, so a pending letter looked up with lastDigit 0 or 1 throws;
      // paint and updateSearch catch that.
      this.keypadLetters[2] = new char[]{'a', 'b', 'c'};
      this.keypadLetters[3] = new char[]{'d', 'e', 'f'};
      this.keypadLetters[4] = new char[]{'g', 'h', 'i'};
      this.keypadLetters[5] = new char[]{'j', 'k', 'l'};
      this.keypadLetters[6] = new char[]{'m', 'n', 'o'};
      this.keypadLetters[7] = new char[]{'p', 'q', 'r', 's'};
      this.keypadLetters[8] = new char[]{'t', 'u', 'v'};
      this.keypadLetters[9] = new char[]{'w', 'x', 'y', 'z'};
   }

   /**
    * Runs on the display's event thread. The checks go in a fixed order: an open help box, the
    * splash wait and the start-up phase each swallow the key; then keys are remapped, leaving a
    * translation view consumes the key, and the rest feeds multi-tap, fire, clear and '#'
    * handling, where an earlier step may rewrite key for a later one. The last lines record the
    * key so that run() applies movement keys through handleKey.
    */
   protected final void keyPressed(int key) {
      // Any key closes the help box and returns to the menu with no other effect.
      if(this.helpShown) {
         this.menuShown = true;
         this.helpShown = false;
         this.redrawMenu = true;
         this.helpLines = null;
         return;
      }

      // The key that ends run()'s wait on the last splash image is consumed.
      if(this.waitingForKey) {
         this.waitingForKey = false;
         return;
      }

      if(this.splashShowing | this.starting) {
         return;
      }

      // firePressed is set before select is folded into fire, so it stays false for select and for
      // digit 5; only a real fire key can reach the fireClosesKeyboard branch.
      this.firePressed = false;
      if(key == GameCanvasBase.KEY_FIRE) {
         this.firePressed = true;
      }

      if(key == GameCanvasBase.KEY_SELECT) {
         key = GameCanvasBase.KEY_FIRE;
      }

      // digit keys act as a joystick in the menu and on the keyboard
      if(this.keyboardOn | this.menuShown) {
         switch(key) {
         // 2, 4, 6 and 8 steer, 5 fires, and the corner digits are ignored.
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM9:
            return;
         case Canvas.KEY_NUM2:
            key = GameCanvasBase.KEY_UP;
            break;
         case Canvas.KEY_NUM4:
            key = GameCanvasBase.KEY_LEFT;
            break;
         case Canvas.KEY_NUM5:
            key = GameCanvasBase.KEY_FIRE;
            break;
         case Canvas.KEY_NUM6:
            key = GameCanvasBase.KEY_RIGHT;
            break;
         case Canvas.KEY_NUM8:
            key = GameCanvasBase.KEY_DOWN;
            break;
         default:
            break;
         }
      }

      // The first key after an entry was opened drops the translation view and asks for a full
      // repaint of the list.
      if(this.translationShown) {
         this.highlightSelection = true;
         this.redrawTranslation = true;
         this.translationShown = false;
         this.redrawDouble = true;
         this.displayEntries = this.entries;
      }

      // Restores the list saved by run() when the entry was opened; selectedRow is put back after
      // prepareDisplay so that method's clamp cannot change the saved row. The key is consumed,
      // and the search text and header end empty.
      if(this.inTranslation) {
         this.inTranslation = false;
         this.input = this.savedInput;
         this.firstEntry = this.savedFirstEntry;
         this.header = this.savedHeader;
         this.entries = this.savedEntries;
         this.prepareDisplay();
         this.selectedRow = this.savedRow;
         this.input = null;
         this.charIndex = 0;
         this.header = "";
         return;
      }

      long now = System.currentTimeMillis();
      long elapsed = now - this.lastKeyTime;
      // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so digit is the pressed digit; other keys
      // fall outside 2 to 9.
      int digit = key - Canvas.KEY_NUM0;
      if(digit >= 2 & digit <= 9 && !this.keyboardOn) {
         // Multi-tap: pressing 2, 2 quickly and then 3 gives input empty with pending a, then
         // pending b, then input b with pending d. A different digit, or the same one after
         // tapTimeout, commits the pending letter of lastDigit.
         if(this.input == null) {
            this.input = "";
            this.header = null;
            this.charIndex = 0;
         } else if(digit != this.lastDigit | elapsed > this.tapTimeout) {
            this.input = this.input + this.keypadLetters[this.lastDigit][this.charIndex];
            this.charIndex = 0;
         } else {
            ++this.charIndex;
            if(this.charIndex >= this.keypadLetters[digit].length) {
               this.charIndex = 0;
            }
         }

         // A new tap restarts the timeout and shows the pending letter at once instead of waiting
         // for the blink.
         this.keyTimedOut = false;
         this.lastBlinkTime = now;
         this.caretVisible = true;
         this.lastDigit = digit;
      }

      // Fire in the list either types the keyboard cell under the cursor or asks run() to open the
      // highlighted entry.
      if(key == GameCanvasBase.KEY_FIRE & !this.menuShown) {
         if(this.firePressed & this.fireClosesKeyboard & this.keyboardOn) {
            this.keyboardOn = false;
            this.keyboardWasOn = true;
         }

         if(this.keyboardOn) {
            this.keyColumn = 0;
            // The cell is found by counting whole key widths from keyboardX + 3: a cursor at
            // keyboardX + 23 gives two steps, column 2, which is e in the top row. Rows are
            // counted the same way from keyboardY + 3.
            int columnOffset = this.cursorX - (this.keyboardX + 3);

            while(columnOffset > 0) {
               columnOffset -= this.keyWidth;
               ++this.keyColumn;
            }

            this.keyRow = 0;
            int rowOffset = this.cursorY - (this.keyboardY + 3);

            while(rowOffset > 0) {
               rowOffset -= this.keyHeight;
               ++this.keyRow;
            }

            // Typing on the keyboard starts a search and removes any header left from an opened
            // entry.
            if(this.input == null) {
               this.input = "";
               this.header = null;
            }

            // The '0' cell becomes a clear key, so the clear handling below deletes the last
            // letter.
            if(this.keyboardRows[this.keyRow][this.keyColumn] == '0') {
               key = GameCanvasBase.KEY_CLEAR;
            } else if(this.keyboardRows[this.keyRow][this.keyColumn] == '1') {
               this.keyboardOn = false;
               this.keyboardWasOn = true;
               this.keyPressed(GameCanvasBase.KEY_FIRE);
            } else if(this.keyboardRows[this.keyRow][this.keyColumn] != ' ' & this.keyboardRows[this.keyRow][this.keyColumn] != '-' | this.input.length() != 0) {
               this.input = this.input + this.keyboardRows[this.keyRow][this.keyColumn];
            }
         } else {
            // Restores a keyboard that a fire action closed, then leaves the entry opening to
            // run(), which copies the pair at selectedRow.
            if(this.keyboardWasOn) {
               this.keyboardOn = true;
               this.keyboardWasOn = false;
            }

            this.openEntryRequested = true;
            this.highlightSelection = false;
         }
      }

      // Fire on a menu item: 0 leaves the menu for the list, 1 toggles the keyboard, 2 toggles the
      // translation column, 3 requests exit.
      if(key == GameCanvasBase.KEY_FIRE & this.menuShown) {
         if(this.menuIndex == 0) {
            this.menuShown = false;
            this.redrawSingle = true;
            this.redrawDouble = true;
            this.input = null;
            // run() primes the list on its next pass because enteringList is set.
            this.enteringList = true;
         }

         if(this.menuIndex == 3) {
            this.exitRequested = true;
         }

         // The keyboard is toggled without animation; keyboardPending starts true, so the first
         // time run() sees the keyboard on it still slides it in.
         if(this.menuIndex == 1) {
            if(this.keyboardOn) {
               this.keyboardOn = false;
               this.hideKeyboard(false);
            } else {
               this.keyboardOn = true;
               this.showKeyboard(false);
            }
         }

         if(this.menuIndex == 2) {
            if(this.showTranslation) {
               this.showTranslation = false;
            } else {
               this.showTranslation = true;
            }
         }
      }

      // Clear removes one character of the search; with nothing left to remove it becomes '#' and
      // opens the menu, except in the translation view or during the automatic clear right after
      // entering the list.
      if(key == GameCanvasBase.KEY_CLEAR) {
         if(this.translationShown) {
            return;
         }

         if(this.input != null) {
            if(this.input.length() > 0) {
               // The removed character becomes the pending letter again: for input ca with pending
               // x, a is found on digit 2 as letter 0, so input becomes c with pending a and the
               // shown query changes from cax to ca.
               char last = this.input.charAt(this.input.length() - 1);
               int letter = 0;
               int group;

               search:
               for(group = 0; group < this.keypadLetters.length; ++group) {
                  if(this.keypadLetters[group] != null) {
                     for(letter = 0; letter < this.keypadLetters[group].length; ++letter) {
                        if(this.keypadLetters[group][letter] == last) {
                           break search;
                        }
                     }
                  }
               }

               this.lastDigit = group;
               this.charIndex = letter;
               this.input = this.input.substring(0, this.input.length() - 1);
            } else {
               // An empty search is dropped entirely; in keyboard mode a further clear on it opens
               // the menu.
               this.input = null;
               this.charIndex = 0;
               if(this.keyboardOn & !this.listReset & !this.menuShown) {
                  key = Canvas.KEY_POUND;
               }
            }
         } else if(!this.listReset & !this.menuShown) {
            // With no search at all, clear opens the menu unless the automatic clear of listReset
            // is running.
            key = Canvas.KEY_POUND;
         }
      }

      // '#' toggles the menu, and leaving the menu starts the list afresh.
      if(key == Canvas.KEY_POUND) {
         if(this.menuShown) {
            this.menuShown = false;
            this.redrawSingle = true;
            this.redrawDouble = true;
            this.input = null;
            this.enteringList = true;
         } else {
            this.menuShown = true;
         }

         this.redrawMenu = true;
      }

      // Records the key for run(): keyProcessed false tells keyReleased that the press is not yet
      // handled, and the first repeat waits firstRepeatDelay ticks.
      this.lastKey = key;
      this.keyProcessed = false;
      this.lastKeyTime = now;
      this.heldKey = key;
      this.repeatDelay = this.firstRepeatDelay;
   }

   // handles a held key; called repeatedly from the main loop
   private final void handleKey(int key) {
      // Called from run() for the held key, again after each repeat delay until release. Clear
      // while the menu is up loads and shows the help box; keyPressed closes it on the next key.
      if(key == GameCanvasBase.KEY_CLEAR & this.menuShown) {
         this.loadHelp();
         this.helpShown = true;
         return;
      }

      // heldKey is reset so the toggle happens once per press instead of repeating.
      if(key == Canvas.KEY_NUM0) {
         if(this.showTranslation) {
            this.showTranslation = false;
         } else {
            this.showTranslation = true;
         }

         // Both frame flags are set because the column divider appears or disappears, and
         // prepareDisplay rebuilds the shortened column text for the new mode.
         this.redrawSingle = true;
         this.redrawDouble = true;
         this.prepareDisplay();
         this.heldKey = 0;
      }

      // Showing is deferred: run() animates the keyboard in while keyboardPending is set. Hiding is
      // animated here.
      if(key == Canvas.KEY_STAR) {
         // Toggling the keyboard also drops the current search text.
         this.input = null;
         if(this.keyboardOn) {
            this.keyboardOn = false;
            this.hideKeyboard(true);
         } else {
            this.keyboardOn = true;
            this.keyboardPending = true;
            this.cursorVisible = false;
         }

         this.heldKey = 0;
      }

      if(key == GameCanvasBase.KEY_DOWN) {
         // Menu selection wraps: down from item 3 returns to item 0.
         if(this.menuShown) {
            if(this.menuIndex < 3) {
               ++this.menuIndex;
            } else {
               this.menuIndex = 0;
            }
         } else {
            // In the list the highlight moves down to the last visible row, then the list scrolls
            // one pair (two slots); scrollChunks loads the next chunk once the rows run past the
            // data.
            if(!this.keyboardOn) {
               if(this.selectedRow < this.visibleRows - 1) {
                  ++this.selectedRow;
               } else {
                  this.firstEntry += 2;
               }
            }

            // On the keyboard the cursor moves one row down and wraps from the bottom row two rows
            // back up to the top row.
            if(this.keyboardOn) {
               if(this.cursorY < this.height - this.border - this.keyHeight - 2) {
                  this.cursorY += this.keyHeight;
               } else {
                  this.cursorY -= 2 * this.keyHeight;
               }
            }
         }
      }

      if(key == GameCanvasBase.KEY_UP) {
         if(this.menuShown) {
            if(this.menuIndex > 0) {
               --this.menuIndex;
            } else {
               // Up from item 0 wraps to item 3.
               this.menuIndex = 3;
            }
         } else {
            // Scrolling up from the top row makes firstEntry two smaller and possibly negative,
            // which scrollChunks answers by prepending the previous chunk or clamping to 0.
            if(!this.keyboardOn) {
               if(this.selectedRow > 0) {
                  --this.selectedRow;
               } else {
                  this.firstEntry -= 2;
               }
            }

            // Rows 1 and 2 lie more than keyHeight below keyboardY and move up one row; the top
            // row jumps two rows down to the bottom.
            if(this.keyboardOn) {
               if(this.cursorY > this.keyboardY + this.keyHeight) {
                  this.cursorY -= this.keyHeight;
               } else {
                  this.cursorY += 2 * this.keyHeight;
               }
            }
         }
      }

      // Left wraps from the first cell to the right-hand limit used for the top row; in the
      // shorter rows paint pulls the cursor back onto the last real cell.
      if(key == GameCanvasBase.KEY_LEFT && this.keyboardOn) {
         if(this.cursorX > this.keyboardX + this.keyWidth) {
            this.cursorX -= this.keyWidth;
         } else {
            this.cursorX = this.width - this.sideBorder - this.keyboardX - this.keyWidth - 2;
         }
      }

      // Right uses a limit per row, one key width narrower for each lower row, and wraps to the
      // first cell past it.
      if(key == GameCanvasBase.KEY_RIGHT && this.keyboardOn) {
         if(this.cursorY == this.keyboardY + 3) {
            if(this.cursorX < this.width - this.sideBorder - this.keyboardX - this.keyWidth - 2) {
               this.cursorX += this.keyWidth;
            } else {
               this.cursorX = this.keyboardX + 3;
            }
         }

         if(this.cursorY == this.keyboardY + 3 + this.keyHeight) {
            if(this.cursorX < this.width - this.sideBorder - this.keyboardX - 2 * this.keyWidth - 2) {
               this.cursorX += this.keyWidth;
            } else {
               this.cursorX = this.keyboardX + 3;
            }
         }

         if(this.cursorY == this.keyboardY + 3 + 2 * this.keyHeight) {
            if(this.cursorX < this.width - this.sideBorder - this.keyboardX - 3 * this.keyWidth - 2) {
               this.cursorX += this.keyWidth;
            } else {
               this.cursorX = this.keyboardX + 3;
            }
         }
      }
   }

   /**
    * If run() has already handled the press, clearing heldKey stops the repeats at once; otherwise
    * keyReleasedFlag lets run() handle the key one time and then clear it, so a short tap is still
    * applied once.
    */
   protected final void keyReleased(int key) {
      if(this.splashShowing | this.starting) {
         return;
      }

      this.lastKey = 0;
      if(this.keyProcessed) {
         this.heldKey = 0;
      } else {
         this.keyReleasedFlag = true;
      }
   }

   /**
    * Every resource is looked up with a .png suffix whatever its content. The buffer always has
    * the requested size: a missing resource returns it all zero, and a shorter one leaves the rest
    * zero.
    */
   public final byte[] readResource(String name, int size) {
      byte[] data = new byte[size];

      try {
         InputStream in = this.getClass().getResourceAsStream("/" + name + ".png");
         if(in == null) {
            return data;
         }

         DataInputStream stream = new DataInputStream(in);
         int offset = 0;
         int read;

         // read may return fewer bytes than asked, so the loop continues until the buffer is full
         // or the stream ends.
         do {
            read = stream.read(data, offset, data.length - offset);
            offset += read;
         } while(read != -1 && offset < data.length);

         stream.close();
         return data;
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * XORs each byte with a mask that starts at key and grows by one per byte, wrapping as a byte;
    * key 50 gives masks 50, 51, 52 and so on. Exactly size bytes are changed.
    */
   protected final byte[] readDecoded(String name, int size, int key) {
      byte[] data = this.readResource(name, size);
      byte mask = (byte)key;

      for(int index = 0; index < size; ++index) {
         data[index] ^= mask;
         ++mask;
      }

      return data;
   }

   // reads a text resource: two header bytes, then windows-1251 text up to a zero byte
   public final String readText(String name, int size) {
      // The text ends at the first zero byte after the two header bytes, or at the buffer end; a
      // buffer of zeros therefore gives an empty string.
      String text = "";
      byte[] data = this.readResource(name, size);
      int pos = 0;
      int length = data.length - 2;
      int end = length + 2;

      // Cutting length and size at that zero stops both the copy and the conversion loop there.
      for(int index = 2; index < end; ++index) {
         if(data[index] == 0) {
            length = index - 2;
            size = index;
            break;
         }
      }

      char[] chars = new char[length];

      // Bytes are copied as signed values first, so bytes from 128 up become chars from 0xFF80 up
      // until the loop below converts those in the 192 to 255 range.
      for(int index = 0; index < length; ++index) {
         chars[index] = (char)data[index + 2];
      }

      // The conversion only runs when the first byte is 95 and the second 94 or 38; otherwise it
      // stops at position 0 and the raw copy is returned. Past the header each byte is converted
      // in place.
      while(pos < size) {
         int value = data[pos];
         if(value < 0) {
            value = 256 + value;
         }

         if(value == 0) {
            break;
         }

         // windows-1251 cyrillic to unicode
         if(value >= 192 & value <= 255) {
            value = value + 848;
            chars[pos - 2] = (char)value;
         }

         // lower case latin
         if(value >= 65 & value <= 90) {
            // For bytes 95, 94, C, a, t, 0 the result is cat.
            value += 32;
            chars[pos - 2] = (char)value;
         }

         if(pos != 0) {
            ++pos;
            continue;
         }

         if(value != 95) {
            break;
         }

         if(data[1] == 94) {
            pos = 2;
            continue;
         }

         if(data[1] != 38) {
            break;
         }

         pos = 2;
      }

      try {
         text = new String(chars);
      } catch (Exception e) {
      }

      return text;
   }

   /**
    * Paints the menu's static parts only when redrawMenu is set: white background, centred flag
    * image, side lines, and a three-shade border with corner pieces around each of the four rows.
    * It also sets menuLeft, menuRowHeight, menuTop and menuLines, which paint uses for the item
    * text; any exception, such as a missing image, leaves the frame partly drawn.
    */
   private final void paintMenuFrame(Graphics g) {
      g.setClip(0, 0, this.width, this.height);

      try {
         if(this.redrawMenu) {
            this.redrawMenu = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.width, this.height);
            if(this.cornerImage == null) {
               this.cornerImage = Image.createImage("/rmk.png");
            }

            if(this.flagImage == null) {
               this.flagImage = Image.createImage("/flag.png");
            }

            if(this.switchImage == null) {
               this.switchImage = Image.createImage("/on_off.png");
            }

            this.menuLeft = this.width - this.flagImage.getWidth() >> 1;
            g.drawImage(this.flagImage, this.menuLeft, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawLine(this.menuLeft, this.flagImage.getHeight(), this.menuLeft, this.height);
            g.drawLine(this.width - this.menuLeft - 1, this.flagImage.getHeight(), this.width - this.menuLeft - 1, this.height);
            g.drawLine(this.menuLeft, this.height - 1, this.width - this.menuLeft, this.height - 1);
            g.setColor(0xFFFFFF);
            // Four rows share the height under the flag: with height 160 and a 60-pixel flag, the
            // row height is 101 >> 2 = 25 and menuTop is 61.
            this.menuRowHeight = this.height - this.flagImage.getHeight() + 1 >> 2;
            this.menuTop = this.flagImage.getHeight() + 1;
            int menuX = this.menuLeft + 2;

            // Fills menuLines with tops and bottoms: for the numbers above, tops 61, 86, 111, 136
            // and bottoms 82, 107, 132, 157.
            for(int row = 0; row < this.menuLines.length >> 1; ++row) {
               this.menuLines[row] = this.menuTop + row * this.menuRowHeight;
               this.menuLines[row + (this.menuLines.length >> 1)] = this.menuTop + (row + 1) * this.menuRowHeight - this.border - 1;
            }

            for(int line = 0; line < this.menuLines.length; ++line) {
               // Each border is three 1-pixel lines from dark to light, clipped to a 3-pixel
               // strip.
               g.setClip(menuX, this.menuLines[line], this.width - menuX - 1, 3);
               g.setColor(34, 34, 34);
               g.drawLine(menuX, this.menuLines[line], this.width - menuX - 1, this.menuLines[line]);
               g.setColor(153, 153, 153);
               g.drawLine(menuX, this.menuLines[line] + 1, this.width - menuX - 1, this.menuLines[line] + 1);
               g.setColor(221, 221, 221);
               g.drawLine(menuX, this.menuLines[line] + 2, this.width - menuX - 1, this.menuLines[line] + 2);
            }

            g.setColor(0);
            int[] sides = new int[]{menuX, this.width - menuX - this.sideBorder};

            for(int side = 0; side < 2; ++side) {
               for(int row = 0; row < this.menuLines.length >> 1; ++row) {
                  g.setClip(sides[side], this.menuLines[row], 3, this.menuLines[row + 4]);
                  g.setColor(34, 34, 34);
                  g.drawLine(sides[side], this.menuLines[row], sides[side], this.menuLines[row + 4]);
                  g.setColor(153, 153, 153);
                  g.drawLine(sides[side] + 1, this.menuLines[row], sides[side] + 1, this.menuLines[row + 4]);
                  g.setColor(221, 221, 221);
                  g.drawLine(sides[side] + 2, this.menuLines[row], sides[side] + 2, this.menuLines[row + 4]);
               }
            }

            g.setColor(0);

            // Only a 3 by 3 clip of the corner image is shown; drawing it 6 pixels left or up
            // shows a different part of it for each corner.
            for(int row = 0; row < 4; ++row) {
               g.setClip(menuX, this.menuLines[row], 3, 3);
               g.drawImage(this.cornerImage, menuX, this.menuLines[row], Graphics.TOP | Graphics.LEFT);
               g.setClip(this.width - menuX - this.sideBorder, this.menuLines[row], 3, 3);
               g.drawImage(this.cornerImage, this.width - menuX - 6, this.menuLines[row], Graphics.TOP | Graphics.LEFT);
               g.setClip(menuX, this.menuLines[row + 4], 3, 3);
               g.drawImage(this.cornerImage, menuX, this.menuLines[row + 4] - 6, Graphics.TOP | Graphics.LEFT);
               g.setClip(this.width - menuX - this.sideBorder, this.menuLines[row + 4], 3, 3);
               g.drawImage(this.cornerImage, this.width - menuX - 6, this.menuLines[row + 4] - 6, Graphics.TOP | Graphics.LEFT);
            }

            return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws the screen the state selects, in this priority: help box, loading message, splash
    * image, menu, then the list with header, optional translation column and keyboard. All
    * exceptions are swallowed, so a missing image or an index out of range leaves the frame partly
    * drawn.
    */
   public void paint(Graphics g) {
      try {
         if(this.helpShown) {
            this.paintHelp(g);
            return;
         }

         // With the keyboard up, only the list area above it is cleared and the keyboard is drawn
         // at its fully shown position.
         if(this.loading) {
            String message = "загрузка...";
            this.paintFrame(g);
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0xFFFFFF);
            if(this.keyboardOn) {
               g.fillRect(this.sideBorder, this.headerHeight + this.border, this.columnX - this.sideBorder, this.height - this.headerHeight - 2 * this.border - this.keyboardImage.getHeight());
               g.fillRect(this.columnX + this.sideBorder, this.headerHeight + this.border, this.width - this.columnX - 2 * this.sideBorder, this.height - this.headerHeight - 2 * this.border - this.keyboardImage.getHeight());
               g.drawImage(this.keyboardImage, this.keyboardX, this.keyboardY, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0);
            this.font.draw(g, message, this.sideBorder + 1, this.headerHeight + 4, Graphics.TOP | Graphics.LEFT);
         }

         // The splash image covers the whole screen on black; run() sets it to null when the
         // splashes end.
         if(this.splashImage != null) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.splashImage, (this.width >> 1) + this.splashOffset, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }

         if(this.splashShowing) {
            return;
         }

         int menuX = this.menuLeft + 2;
         if(this.menuShown) {
            this.paintMenuFrame(g);
            int switchX = this.width - this.switchImage.getWidth() - menuX - 7;
            // The menu font is picked once, on the first menu paint after the images are loaded.
            if(this.menuFontSize < 0) {
               this.pickMenuFont();
            }

            // The menu font is used only for the items; fontSize is restored below for the list.
            this.font = TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.menuFontSize);
            g.setColor(0);
            g.setClip(0, 0, this.width, this.height);

            // The selected item gets a blue background, the others white.
            for(int item = 0; item < this.menuItems.length; ++item) {
               if(item == this.menuIndex) {
                  g.setColor(100, 100, 255);
               } else {
                  g.setColor(0xFFFFFF);
               }

               g.fillRect(menuX + this.sideBorder, this.menuTop + item * this.menuRowHeight + this.sideBorder, this.width - 2 * menuX - 2 * this.sideBorder, this.menuRowHeight - 2 * this.border - 1);
               g.setColor(0);
               this.font.draw(g, this.menuItems[item], menuX + this.sideBorder + 1, this.menuLines[item] + this.border + (this.menuRowHeight - 2 * this.border - 1 - this.font.height() >> 1), Graphics.TOP | Graphics.LEFT);
            }

            // the switch image holds three states stacked vertically
            int switchOffset = this.menuRowHeight - 2 * this.border - 1 - this.switchImage.getHeight() / 3 >> 1;
            // Rows 1 and 2 show the top frame of the switch image when off and the middle frame
            // when on; the clip shows one frame, a third of the image height, centred in the row.
            g.setClip(switchX, this.menuTop + this.menuRowHeight + this.border + switchOffset, this.switchImage.getWidth(), this.switchImage.getHeight() / 3);
            if(this.keyboardOn) {
               g.drawImage(this.switchImage, switchX, this.menuTop + this.menuRowHeight + this.border + switchOffset - this.switchImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(this.switchImage, switchX, this.menuTop + this.menuRowHeight + this.border + switchOffset, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(switchX, this.menuTop + 2 * this.menuRowHeight + this.border + switchOffset, this.switchImage.getWidth(), this.switchImage.getHeight() / 3);
            if(this.showTranslation) {
               g.drawImage(this.switchImage, switchX, this.menuTop + 2 * this.menuRowHeight + this.border + switchOffset - this.switchImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(this.switchImage, switchX, this.menuTop + 2 * this.menuRowHeight + this.border + switchOffset, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(switchX, this.menuTop + 3 * this.menuRowHeight + this.border + switchOffset, this.switchImage.getWidth(), this.switchImage.getHeight() / 3);
            // The exit row always shows the bottom frame.
            g.drawImage(this.switchImage, switchX, this.menuTop + 3 * this.menuRowHeight + this.border + switchOffset - 2 * (this.switchImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);
            this.font = TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
            // The subtitle and title images exist only once run() has loaded them after the menu
            // first appears.
            if(this.flagImage != null) {
               g.setClip(this.menuLeft, 0, this.flagImage.getWidth(), this.flagImage.getHeight());
               if(this.subtitleImage != null) {
                  g.drawImage(this.subtitleImage, this.menuLeft + this.flagImage.getWidth() - this.subtitleImage.getWidth(), this.flagImage.getHeight() - this.subtitleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               }

               if(this.titleImage != null) {
                  g.drawImage(this.titleImage, this.menuLeft, 0, Graphics.TOP | Graphics.LEFT);
                  return;
               }
            }

            return;
         }

         // The full frame is repainted once per switch between one- and two-column mode, then only
         // the list area is cleared.
         if(!this.loading) {
            if(!this.showTranslation & this.redrawSingle) {
               this.paintFrame(g);
               this.redrawDouble = true;
               this.redrawSingle = false;
            }

            if(this.showTranslation & this.redrawDouble) {
               this.paintFrame(g);
               this.redrawSingle = true;
               this.redrawDouble = false;
            }

            // In two-column mode the clear below is clipped to the left column; the right column
            // is cleared where it is drawn.
            if(!this.showTranslation) {
               g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.height - 2 * this.border);
            }

            if(this.showTranslation) {
               g.setClip(this.sideBorder, this.border, this.columnX - this.sideBorder, this.height - 2 * this.border);
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.width, this.headerHeight);
            g.fillRect(0, this.headerHeight + 3, this.width, this.height - this.headerHeight - 3);
         }

         g.setColor(0);
         String pending = "";
         g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.height - 2 * this.border);
         // The pending letter blinks with caretVisible and stays visible once keyTimedOut; the
         // lookup throws and is skipped while lastDigit has no letter table.
         if(this.caretVisible | this.keyTimedOut) {
            try {
               if(!this.keyboardOn) {
                  pending = "" + this.keypadLetters[this.lastDigit][this.charIndex];
               }

               if(this.keyboardOn) {
                  pending = "" + this.keyboardRows[this.keyRow][this.keyColumn];
               }
            } catch (Exception e) {
            }
         }

         int textY = this.border + 2;
         g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.headerHeight - this.border);
         g.setColor(0xFFFFFF);
         g.fillRect(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.headerHeight - this.border);
         g.setColor(0);
         g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.height - 2 * this.border);
         // The keypad search is drawn with its pending letter, the keyboard search without.
         if(!this.keyboardOn && this.input != null) {
            this.font.draw(g, this.input + pending, this.sideBorder + 1, textY, Graphics.TOP | Graphics.LEFT);
         }

         if(this.keyboardOn && this.input != null) {
            this.font.draw(g, this.input, this.sideBorder + 1, textY, Graphics.TOP | Graphics.LEFT);
         }

         // The header, such as the word of an opened entry, is drawn in the same place as the
         // search text.
         if(this.header != null) {
            this.font.draw(g, this.header, this.sideBorder + 1, textY, Graphics.TOP | Graphics.LEFT);
         }

         if(!this.loading) {
            int lineHeight = this.font.height() + 2;
            int rowY = this.headerHeight + 4;
            this.visibleRows = 0;
            boolean drawWord = true;
            if(this.displayEntries != null) {
               int index = this.firstEntry;

               // Rows are laid out until a row would reach the keyboard's current top, so
               // visibleRows shrinks while the keyboard is up and tracks it while sliding.
               while(rowY < this.keyboardTop - this.font.height()) {
                  if(this.visibleRows == this.selectedRow & this.highlightSelection) {
                     g.setColor(100, 100, 255);
                     if(this.showTranslation) {
                        g.fillRect(this.sideBorder, rowY - 1, this.columnX - this.sideBorder, this.font.height() + 2);
                     } else {
                        g.fillRect(this.sideBorder, rowY - 1, this.width - 2 * this.sideBorder, this.font.height() + 2);
                     }

                     g.setColor(0);
                  }

                  if(index < this.displayEntries.length) {
                     if(drawWord & !this.showTranslation) {
                        g.setColor(0);
                        // Words whose entry starts with a digit get their first two characters
                        // drawn in blue and the rest in black after them.
                        if(this.entries[index].charAt(0) >= '0' & this.entries[index].charAt(0) <= '9') {
                           g.setColor(0, 0, 255);
                           this.font.draw(g, this.displayEntries[index].substring(0, 2), this.sideBorder + 1, rowY, Graphics.TOP | Graphics.LEFT);
                           g.setColor(0);
                           this.font.draw(g, this.displayEntries[index].substring(2, this.displayEntries[index].length()), this.sideBorder + 1 + this.font.width(this.displayEntries[index].substring(0, 2)), rowY, Graphics.TOP | Graphics.LEFT);
                        } else {
                           this.font.draw(g, this.displayEntries[index], this.sideBorder + 1, rowY, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     if(drawWord & this.showTranslation) {
                        g.setColor(0);
                        if(this.entries[index].charAt(0) >= '0' & this.entries[index].charAt(0) <= '9') {
                           g.setColor(0, 0, 255);
                           this.font.draw(g, this.displayEntries[index].substring(0, 2), this.sideBorder + 1, rowY, Graphics.TOP | Graphics.LEFT);
                           g.setColor(0);
                           this.font.draw(g, this.displayEntries[index].substring(2, this.displayEntries[index].length()), this.sideBorder + 1 + this.font.width(this.displayEntries[index].substring(0, 2)), rowY, Graphics.TOP | Graphics.LEFT);
                        } else {
                           this.font.draw(g, this.displayEntries[index], this.sideBorder + 1, rowY, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     drawWord = true;
                  }

                  rowY += lineHeight;
                  ++this.visibleRows;
                  // Keeps the highlight within the pairs that exist from firstEntry on.
                  if(this.selectedRow > (this.displayEntries.length - this.firstEntry >> 1) - 1) {
                     this.selectedRow = (this.displayEntries.length - this.firstEntry >> 1) - 1;
                  }

                  index += 2;
               }
            }

            // The arrow image sits in the bottom-right corner of the translation view while the
            // keyboard is hidden.
            if(this.translationShown) {
               g.setClip(0, 0, this.width, this.height);
               if(this.arrowImage != null & !this.keyboardOn) {
                  g.drawImage(this.arrowImage, this.width - this.sideBorder - this.arrowImage.getWidth(), this.height - this.border - this.arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
               }
            }

            // For one frame showTranslation is turned off so paintFrame draws no column divider;
            // the translation lines use the full width.
            if(this.redrawTranslation & this.showTranslation & this.translationShown) {
               this.showTranslation = false;
               g.setClip(0, 0, this.width, this.height);
               g.setColor(0xFFFFFF);
               g.fillRect(0, this.headerHeight + this.sideBorder, this.width, this.height - this.headerHeight - 2 * this.border);
               g.setColor(0);
               this.paintFrame(g);
               this.showTranslation = true;
               this.redrawTranslation = false;
            }

            // The right column shows the translation of each visible pair; a value still starting
            // with a digit is drawn without it.
            if(this.showTranslation & !this.translationShown) {
               int valueY = this.headerHeight + 4;
               g.setClip(this.columnX + this.sideBorder, this.border, this.width - this.columnX - 2 * this.sideBorder, this.height - 2 * this.border);
               g.setColor(0xFFFFFF);
               g.fillRect(this.columnX + this.sideBorder, this.headerHeight + 3, this.width - this.columnX - this.sideBorder, this.height - this.headerHeight - 3);
               g.setColor(0);
               int index = this.firstEntry;

               while(valueY < this.keyboardTop - this.font.height()) {
                  if(index < this.displayEntries.length) {
                     g.setColor(0);
                     if(this.displayEntries[index + 1].charAt(0) <= '9' & this.displayEntries[index + 1].charAt(0) >= '0') {
                        this.font.draw(g, this.displayEntries[index + 1].substring(1, this.displayEntries[index + 1].length()), this.columnX + 4, valueY, Graphics.TOP | Graphics.LEFT);
                     } else {
                        this.font.draw(g, this.displayEntries[index + 1], this.columnX + 4, valueY, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  valueY += lineHeight;
                  index += 2;
               }
            }

            g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.height - 2 * this.border);
            // The keyboard is drawn whenever its image is loaded; when hidden, keyboardTop is
            // height and the image lies below the visible area.
            if(this.keyboardImage != null) {
               this.keyboardY = this.height - this.border - this.keyboardImage.getHeight();
               this.keyboardX = this.width - this.keyboardImage.getWidth() >> 1;
               g.setClip(this.sideBorder, this.border, this.width - 2 * this.sideBorder, this.height - 2 * this.border);
               g.drawImage(this.keyboardImage, this.keyboardX, this.keyboardTop, Graphics.TOP | Graphics.LEFT);
               if(this.cursorVisible) {
                  // keep the cursor off the empty cells at the end of the shorter rows
                  if(this.cursorX == this.keyboardX + 3 + 10 * this.keyWidth & this.cursorY == this.keyboardY + 3 + this.keyHeight) {
                     this.cursorX -= this.keyWidth;
                  }

                  if(this.cursorX == this.keyboardX + 3 + 10 * this.keyWidth & this.cursorY == this.keyboardY + 3 + 2 * this.keyHeight) {
                     this.cursorX -= 2 * this.keyWidth;
                  }

                  if(this.cursorX == this.keyboardX + 3 + 9 * this.keyWidth & this.cursorY == this.keyboardY + 3 + 2 * this.keyHeight) {
                     this.cursorX -= this.keyWidth;
                  }

                  g.setColor(255, 0, 0);
                  // The space cell at column 8 of the bottom row is drawn three keys wide and the
                  // '1' cell at column 9 of the middle row two keys wide.
                  if(this.cursorY == this.keyboardY + 3 + 2 * this.keyHeight & this.cursorX == this.keyboardX + 3 + 8 * this.keyWidth) {
                     g.drawRect(this.cursorX, this.cursorY, 3 * this.keyWidth + 1, this.keyHeight);
                     g.drawRect(this.cursorX + 1, this.cursorY + 1, 3 * this.keyWidth - 1, this.keyHeight - 2);
                  } else if(this.cursorY == this.keyboardY + 3 + this.keyHeight & this.cursorX == this.keyboardX + 3 + 9 * this.keyWidth) {
                     g.drawRect(this.cursorX, this.cursorY, 2 * this.keyWidth, this.keyHeight);
                     g.drawRect(this.cursorX + 1, this.cursorY + 1, 2 * this.keyWidth - 1, this.keyHeight - 2);
                  } else {
                     g.drawRect(this.cursorX + 1, this.cursorY + 1, this.keyWidth - 1, this.keyHeight - 2);
                     g.drawRect(this.cursorX, this.cursorY, this.keyWidth + 1, this.keyHeight);
                  }

                  g.setColor(0);
                  return;
               }
            }

            return;
         }

         // Reached only while loading is set outside the menu, so the frame that showed the
         // loading message clears it.
         this.loading = false;
         return;
      } catch (Exception e) {
         return;
      }
   }

   // [0]: a line may break after this char, [1]: the char ends the line
   private final boolean[] breakInfo(char ch) {
      // A line may break after blanks, line ends and common punctuation; only CR forces the line
      // to end.
      boolean[] info = new boolean[2];
      info[0] = ch == ' ' | ch == '\r' | ch == '\n' | ch == '!' | ch == ')' | ch == '?' | ch == '.' | ch == ','
            | ch == ':' | ch == ';' | ch == '-' | ch == '>';
      info[1] = ch == '\r';
      return info;
   }

   // loads the neighbouring chunk when the list is scrolled past either end
   private final void scrollChunks() {
      // Keeps the list continuous across chunks. When the visible rows run past the data, the
      // current chunk is reloaded alone and the next letter appended; when firstEntry drops below
      // 0, the first word's chunk is reloaded and the previous letter prepended. selectedRow is
      // saved and restored because plain loads reset it.
      if(this.entries == null | this.currentChunk == null) {
         return;
      }

      String chunk = this.currentChunk;
      int row = this.selectedRow;
      // Compares the rows laid out on the last frame with the pairs left from firstEntry; with 60
      // slots and firstEntry 56 only 2 pairs remain, so 5 visible rows trigger the append.
      if(this.visibleRows > this.entries.length - this.firstEntry >> 1) {
         char first = this.currentChunk.charAt(0);
         if(first < 'x') {
            char next = (char)(first + 1);
            // Clearing currentChunk makes loadChunk read again even though the name is unchanged.
            this.currentChunk = "";
            int oldLength = this.entries.length;
            this.displayEntries = null;
            this.cachedDisplay = null;
            this.loadChunk(chunk, false, false);
            // If the array had been merged, reloading shrinks it, and firstEntry moves down by the
            // number of slots dropped; for a chunk loaded alone the difference is 0.
            this.firstEntry -= oldLength - this.entries.length;
            this.loadChunk("" + next, true, false);
         }

         // The next letter is only loaded below x, but previousChunk is updated and the display
         // rebuilt either way.
         this.previousChunk = chunk;
         this.prepareDisplay();
      }

      String current = this.currentChunk;
      // Example: chunk c alone with 60 slots and firstEntry -2; reloading c keeps 60 slots,
      // prepending b with 40 slots gives 100, and firstEntry becomes -2 + 40 + 2 = 40, the first
      // pair of c.
      if(0 > this.firstEntry) {
         char first = this.entries[0].charAt(0);
         if(first > 'a') {
            char previous = (char)(first - 1);
            this.currentChunk = "";
            this.displayEntries = null;
            this.cachedDisplay = null;
            this.loadChunk("" + first, false, false);
            int oldLength = this.entries.length;
            this.loadChunk("" + previous, false, true);
            this.previousChunk = current;
            this.firstEntry += this.entries.length - oldLength + 2;
            this.prepareDisplay();
         } else {
            // At the start of a, nothing precedes, so scrolling up stops at the first pair.
            this.firstEntry = 0;
         }
      }

      this.selectedRow = row;
   }

   /**
    * Clears the screen and draws the outer border, corner pieces and the line under the header,
    * plus the column divider in two-column mode. It sets headerHeight to 7 plus the font height,
    * for example 21 with a 14-pixel font, and columnX, both of which the list layout in paint
    * relies on.
    */
   private final void paintFrame(Graphics g) {
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(0);

      try {
         if(this.cornerImage == null) {
            this.cornerImage = Image.createImage("/rmk.png");
         }

         // The vertical borders are 3-pixel strips at x 0 and width - 3, drawn dark to light.
         int[] sides = new int[]{0, this.width - 3};

         for(int side = 0; side < 2; ++side) {
            g.setClip(sides[side], this.border, 3, this.height - this.border);
            g.setColor(34, 34, 34);
            g.drawLine(sides[side], this.border, sides[side], this.height - this.border);
            g.setColor(153, 153, 153);
            g.drawLine(sides[side] + 1, this.border, sides[side] + 1, this.height - this.border);
            g.setColor(221, 221, 221);
            g.drawLine(sides[side] + 2, this.border, sides[side] + 2, this.height - this.border);
         }

         g.setClip(0, 0, 3, 3);
         g.drawImage(this.cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, this.height - 3, 3, 3);
         g.drawImage(this.cornerImage, 0, this.height - 9, Graphics.TOP | Graphics.LEFT);
         g.setClip(this.width - 3, 0, 3, 3);
         g.drawImage(this.cornerImage, this.width - 6, 0, Graphics.TOP | Graphics.LEFT);
         g.setClip(this.width - 3, this.height - 3, 3, 3);
         g.drawImage(this.cornerImage, this.width - 6, this.height - 9, Graphics.TOP | Graphics.LEFT);
         this.headerHeight = 7 + this.font.height();
         g.setClip(0, this.headerHeight, 3, 3);
         g.drawImage(this.cornerImage, 0, this.headerHeight - 6, Graphics.TOP | Graphics.LEFT);
         g.setClip(this.width - 3, this.headerHeight, 3, 3);
         g.drawImage(this.cornerImage, this.width - 6, this.headerHeight - 6, Graphics.TOP | Graphics.LEFT);
         // Horizontal borders at the top, under the header and at the bottom.
         int[] lines = new int[]{0, this.headerHeight, this.height - 3};

         for(int line = 0; line < 3; ++line) {
            g.setClip(this.sideBorder, lines[line], this.width - this.sideBorder, 3);
            g.setColor(34, 34, 34);
            g.drawLine(this.sideBorder, lines[line], this.width - this.sideBorder, lines[line]);
            g.setColor(153, 153, 153);
            g.drawLine(this.sideBorder, lines[line] + 1, this.width - this.sideBorder, lines[line] + 1);
            g.setColor(221, 221, 221);
            g.drawLine(this.sideBorder, lines[line] + 2, this.width - this.sideBorder, lines[line] + 2);
         }

         g.setColor(0);
         this.columnX = 5 * (this.width >> 3);
         if(this.showTranslation) {
            g.setClip(this.columnX, this.headerHeight + this.sideBorder, 3, this.height - this.headerHeight - 2 * this.border);
            g.setColor(34, 34, 34);
            g.drawLine(this.columnX, this.headerHeight + this.border, this.columnX, this.height - this.border);
            g.setColor(153, 153, 153);
            g.drawLine(this.columnX + 1, this.headerHeight + this.border, this.columnX + 1, this.height - this.border);
            g.setColor(221, 221, 221);
            g.drawLine(this.columnX + 2, this.headerHeight + this.border, this.columnX + 2, this.height - this.border);
            g.setColor(0);
         }

         return;
      } catch (Exception e) {
      }
   }

   /**
    * Worker thread body. It first shows three splash images, the last until a key is pressed, then
    * loads the frame images, shows the menu and, after a pause, the title images. Then it loops
    * until exit: priming the list when it is entered, repeating the held key, opening a requested
    * entry, searching, scrolling chunks, blinking the pending letter, repainting, and sliding the
    * keyboard in.
    */
   public final void run() {
      this.splashOffset = 0;

      try {
         this.splashImage = Image.createImage("/lp.png");
         this.redraw();
         Thread.sleep(2000L);
      } catch (Exception e) {
      }

      try {
         // The second splash image is built from bytes XOR-decoded by readDecoded with key 50.
         byte[] logo = this.readDecoded("lz", this.logoSize, 50);
         this.splashImage = Image.createImage(logo, 0, logo.length);
         this.splashOffset = 0;
         this.redraw();
         Thread.sleep(3000L);
         this.splashImage = Image.createImage("/zas.png");
         this.splashOffset = 0;
         this.redraw();
         // keyPressed clears waitingForKey on the next key; the loop polls it every 15 ms.
         this.waitingForKey = true;

         while(this.waitingForKey) {
            Thread.sleep(15L);
         }
      } catch (Exception e) {
         // A failure while showing the splashes quits the application.
         dict.quit();
      }

      this.splashImage = null;

      try {
         if(this.cornerImage == null) {
            this.cornerImage = Image.createImage("/rmk.png");
         }

         if(this.flagImage == null) {
            this.flagImage = Image.createImage("/flag.png");
         }

         if(this.switchImage == null) {
            this.switchImage = Image.createImage("/on_off.png");
         }

         if(this.keyboardImage == null) {
            this.keyboardImage = Image.createImage("/keys.png");
         }

         // Menu and keyboard geometry are set here so keys can be handled before the first menu
         // paint computes them again.
         this.menuLeft = this.width - this.flagImage.getWidth() >> 1;
         this.menuRowHeight = this.height - this.flagImage.getHeight() + 1 >> 2;
         this.menuTop = this.flagImage.getHeight() + 1;
         this.keyboardY = this.height - this.border - this.keyboardImage.getHeight();
         this.keyboardX = this.width - this.keyboardImage.getWidth() >> 1;
      } catch (Exception e) {
         dict.quit();
      }

      // From here paint draws the menu and keyPressed accepts keys once starting is cleared below.
      this.splashShowing = false;
      this.lastKey = 0;
      this.menuIndex = 0;

      try {
         this.redraw();
         Thread.sleep(1000L);
         this.subtitleImage = Image.createImage("/text_2.png");
         this.redraw();
         Thread.sleep(500L);
         this.titleImage = Image.createImage("/text_1.png");
      } catch (Exception e) {
      }

      // Also clears waitingForKey in case the splash wait ended through an exception.
      this.starting = false;
      this.waitingForKey = false;

      while(this.running) {
         // Entering the list types a synthetic a, by keypad multi-tap or by selecting the a cell
         // of the keyboard, so this pass's updateSearch loads chunk a and locates it; the
         // automatic clear after the repaint below removes the letter again, leaving chunk a
         // listed with an empty search.
         if(!this.menuShown && this.enteringList) {
            if(!this.keyboardOn & !this.menuShown) {
               this.keyPressed(Canvas.KEY_NUM2);
               this.listEntered = true;
            }

            if(this.keyboardOn & !this.menuShown) {
               // The cursor starts on q; moving down lands on a, select types it, and moving up
               // returns the cursor to the top row.
               this.cursorX = this.keyboardX + 3;
               this.cursorY = this.keyboardY + 3;
               this.handleKey(GameCanvasBase.KEY_DOWN);
               this.keyPressed(GameCanvasBase.KEY_SELECT);
               this.handleKey(GameCanvasBase.KEY_UP);
               this.listEntered = true;
            }

            this.enteringList = false;
            this.listReset = true;
            this.prepareDisplay();
         }

         // keyProcessed is set before handling, so a release after this point stops the repeat
         // directly in keyReleased.
         if(this.heldKey != 0) {
            this.keyProcessed = true;
            this.handleKey(this.heldKey);
            if(this.keyReleasedFlag) {
               this.heldKey = 0;
               this.keyReleasedFlag = false;
            }

            // Waits up to repeatDelay ticks of 2 ms, ending early as soon as the key is released.
            for(int tick = 0; tick < this.repeatDelay; ++tick) {
               try {
                  Thread.sleep(2L);
               } catch (Exception e) {
               }

               if(this.heldKey == 0) {
                  break;
               }
            }

            this.repeatDelay = this.nextRepeatDelay;
         }

         // Exit is acted on here, after the key that requested it has been handled.
         if(this.exitRequested) {
            this.running = false;
            dict.quit();
            return;
         }

         // Opening an entry saves the list state, shows the word as header and replaces entries
         // with the wrapped lines of its translation.
         if(this.openEntryRequested) {
            this.translationShown = true;
            // The highlighted pair's word slot: firstEntry 40 with selectedRow 3 gives slot 46,
            // with the translation in slot 47.
            int index = this.firstEntry + (this.selectedRow << 1);
            this.savedEntries = this.entries;
            this.savedInput = this.input;
            this.savedHeader = this.header;
            this.header = this.entries[index];
            String translation = this.entries[index + 1];
            this.savedRow = this.selectedRow;
            this.savedFirstEntry = this.firstEntry;
            this.selectedRow = 0;
            this.firstEntry = 0;
            this.entries = new String[2];
            this.entries[0] = translation;
            this.entries[1] = "";
            // splitTranslation replaces entries with the wrapped lines; the empty second slot only
            // gives it the pair layout it reads from.
            this.splitTranslation();
            this.inTranslation = true;
            this.input = null;
            this.openEntryRequested = false;
            this.displayEntries = this.entries;
         }

         // Searching happens every pass; updateSearch itself skips unchanged queries.
         this.updateSearch();
         // In the translation view entries holds text lines, so chunk scrolling is not applied.
         if(!this.inTranslation) {
            this.scrollChunks();
         }

         long now = System.currentTimeMillis();
         // keyTimedOut is only updated in keypad mode; with the keyboard up it keeps its last
         // value.
         if(!this.keyboardOn) {
            this.keyTimedOut = now > this.tapTimeout + this.lastKeyTime;
         }

         if(now - this.lastBlinkTime > 300L && !this.keyboardOn) {
            this.caretVisible = !this.caretVisible;
            this.lastBlinkTime = now;
         }

         this.redraw();
         // The automatic clear runs after the repaint, so the search that primed the list has
         // already loaded its chunk.
         if(this.listReset & !this.menuShown) {
            this.keyPressed(GameCanvasBase.KEY_CLEAR);
            this.listReset = false;
         }

         // The keyboard slides in here rather than in handleKey, and the cursor is shown only
         // after the slide ends.
         if(this.keyboardPending & this.keyboardOn) {
            this.showKeyboard(true);
            this.keyboardPending = false;
            this.cursorVisible = true;
         }
      }
   }

   // splits a translation into numbered senses and wraps them to the screen width
   private final void splitTranslation() {
      // Splits the translation in entries[0] at every digit into numbered senses, splits each
      // sense into words with a leading empty word, and wraps the words greedily to the screen
      // width. The lines replace entries in the even slots, so the translation view keeps the pair
      // layout that paint and prepareDisplay use. The arrow image for the translation view is
      // loaded at the end.
      int digits = 0;

      for(int pos = 0; pos < this.entries[0].length(); ++pos) {
         if((this.entries[0].charAt(pos) >= '0' & this.entries[0].charAt(pos) <= '9') && pos < this.entries[0].length()) {
            ++digits;
         }
      }

      String[] parts;
      // Without digits the whole translation is a single part.
      if(digits != 0) {
         parts = new String[2 * digits];

         for(int slot = 0; slot < parts.length; ++slot) {
            parts[slot] = "Zoya!";
         }
      } else {
         parts = new String[1];
         parts[0] = null;
      }

      int found = 0;
      int[] digitPositions = new int[digits];

      for(int pos = 0; pos < this.entries[0].length(); ++pos) {
         if(this.entries[0].charAt(pos) >= '0' & this.entries[0].charAt(pos) <= '9') {
            digitPositions[found] = pos;
            ++found;
         }
      }

      // Text before the first digit needs one extra part.
      if(parts[0] != null && digitPositions[0] != 0) {
         parts = new String[2 * digits + 1];

         for(int slot = 0; slot < parts.length; ++slot) {
            parts[slot] = "GLYUK!!!!";
         }
      }

      int slot = 0;
      // For 1cat2dog the digits sit at 0 and 4, giving parts 1, cat, 2, dog; the tail after the
      // last digit is rewritten on every pass, so it ends in the last part.
      if(parts[0] != null) {
         for(int number = 0; number < digitPositions.length; ++number) {
            if(digitPositions[0] != 0) {
               parts[slot] = this.entries[0].substring(0, digitPositions[0]);
               ++slot;
               parts[slot] = this.entries[0].substring(digitPositions[0], digitPositions[0] + 1);
               ++slot;
            } else {
               parts[slot] = this.entries[0].substring(digitPositions[number], digitPositions[number] + 1);
               ++slot;
               if(number + 1 < digitPositions.length) {
                  parts[slot] = this.entries[0].substring(digitPositions[number] + 1, digitPositions[number + 1]);
                  ++slot;
               }
            }

            if(digitPositions[digitPositions.length - 1] < this.entries[0].length()) {
               parts[slot] = this.entries[0].substring(digitPositions[digitPositions.length - 1] + 1, this.entries[0].length());
            }
         }
      } else {
         parts[0] = this.entries[0];
      }

      String[] senses = new String[parts.length];
      int senseCount = 0;

      for(int index = 0; index < senses.length; ++index) {
         senses[index] = "+++";
      }

      // A part that does not start with a digit is kept as an unnumbered first sense.
      if(parts[0].charAt(0) < '0' | parts[0].charAt(0) > '9') {
         senses[senseCount] = parts[0];
         ++senseCount;
      }

      // Each digit part is joined with the next part: 1 and cat give 1. cat, and 2 and dog give 2.
      // dog.
      for(int index = 0; index < parts.length; ++index) {
         if(parts[index].charAt(0) >= '0' & parts[index].charAt(0) <= '9') {
            senses[senseCount] = parts[index].substring(0, 1) + ". " + parts[index].substring(1, parts[index].length()) + parts[index + 1];
            ++senseCount;
         }
      }

      int unused = 0;

      for(int index = 0; index < senses.length; ++index) {
         // Reference comparison works here because the fill values are the same interned literal;
         // senses are filled from the front, so the used ones come first.
         if(senses[index] == "+++") {
            ++unused;
         }
      }

      String[] lines = new String[senses.length - unused];

      for(int index = 0; index < lines.length; ++index) {
         lines[index] = senses[index];
      }

      int[] wordCounts = new int[lines.length];

      for(int index = 0; index < wordCounts.length; ++index) {
         wordCounts[index] = 0;
      }

      String[][] words = new String[lines.length][];

      // A word ends at a comma or space followed by a non-space; each array gets two extra slots
      // for the leading empty word and the last word.
      for(int line = 0; line < lines.length; ++line) {
         for(int pos = 0; pos < lines[line].length(); ++pos) {
            if(lines[line].length() != pos + 1 && ((lines[line].charAt(pos) == ',' | lines[line].charAt(pos) == ' ') & lines[line].charAt(pos + 1) != ' ')) {
               ++wordCounts[line];
            }
         }

         words[line] = new String[wordCounts[line] + 2];
      }

      for(int line = 0; line < words.length; ++line) {
         int word = 0;
         int start = 0;

         for(int pos = 0; pos < lines[line].length(); ++pos) {
            // A comma followed by a letter gets a space inserted after it, and each word keeps its
            // trailing separator: 1. cat,kitty becomes the words 1., cat, and kitty, each but the
            // last followed by its space.
            if(pos + 1 < lines[line].length() && ((lines[line].charAt(pos) == ',' | lines[line].charAt(pos) == ' ') & lines[line].charAt(pos + 1) != ' ')) {
               if(lines[line].charAt(pos) == ',') {
                  ++pos;
                  lines[line] = lines[line].substring(0, pos) + " " + lines[line].substring(pos, lines[line].length());
               }

               int end = pos + 1;
               if(word < words[line].length) {
                  words[line][word + 1] = lines[line].substring(start, end);
                  ++word;
               }

               start = end;
            }

            if(pos == lines[line].length() - 1) {
               words[line][word + 1] = lines[line].substring(start, lines[line].length());
            }
         }
      }

      // Slot 0 of each sense is the empty word, so each sense starts a new line during wrapping.
      for(int line = 0; line < words.length; ++line) {
         words[line][0] = "";
      }

      int[][] widths = new int[words.length][];

      for(int line = 0; line < words.length; ++line) {
         widths[line] = new int[words[line].length];
      }

      int total = 0;

      for(int line = 0; line < words.length; ++line) {
         for(int word = 0; word < words[line].length; ++word) {
            widths[line][word] = this.font.width(words[line][word]);
            ++total;
         }
      }

      // Two slots per word is an upper bound: each wrapped line holds at least one word and takes
      // two slots.
      String[] wrapped = new String[2 * total];

      for(int index = 0; index < wrapped.length; ++index) {
         wrapped[index] = ":-)";
      }

      // Lines may use the screen width minus both borders and 2 pixels.
      int maxWidth = this.width - 2 * this.sideBorder - 2;
      String previous = "";
      int out = 0;
      wrapped[out] = "";

      for(int line = 0; line < words.length; ++line) {
         int word = 0;

         // Words are added while the line width is within maxWidth; the word that crosses it is
         // taken back and starts the next line.
         while(word < words[line].length) {
            int lineWidth = 0;

            while(lineWidth <= maxWidth) {
               if(word < words[line].length) {
                  lineWidth += widths[line][word];
                  previous = wrapped[out];
                  wrapped[out] = wrapped[out] + words[line][word];
                  ++word;
                  continue;
               }

               if(lineWidth > maxWidth) {
                  --word;
                  lineWidth -= widths[line][word];
                  wrapped[out] = previous;
               }

               break;
            }

            // A single word wider than the line stays on its own line instead of being taken back.
            if(lineWidth > maxWidth && lineWidth > widths[line][word - 1]) {
               --word;
               wrapped[out] = previous;
            }

            out += 2;
            if(out < wrapped.length) {
               wrapped[out] = "";
            }
         }
      }

      // out is two slots per written line, so entries has one pair per line.
      this.entries = new String[out];

      for(int index = 0; index < this.entries.length; ++index) {
         this.entries[index] = wrapped[index];
      }

      try {
         if(this.arrowImage == null) {
            this.arrowImage = Image.createImage("/ar.png");
         }
      } catch (Exception e) {
      }
   }

   private final void redraw() {
      // serviceRepaints waits until paint has finished, so state changed after redraw() is not
      // seen by the frame just drawn; the short sleep paces the loop and the slide animations.
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(7L);
      } catch (Exception e) {
      }
   }

   private final void showKeyboard(boolean animate) {
      if(this.keyboardImage == null) {
         try {
            this.keyboardImage = Image.createImage("/keys.png");
         } catch (Exception e) {
         }

         this.keyboardY = this.height - this.border - this.keyboardImage.getHeight();
         this.keyboardX = this.width - this.keyboardImage.getWidth() >> 1;
      }

      // The cursor is put back on the first cell, and the keyboard slides up from the bottom
      // border by slideStep per frame until it reaches keyboardY.
      this.cursorX = this.keyboardX + 3;
      this.cursorY = this.keyboardY + 3;
      this.keyboardTop = this.height - this.border - 1;

      while(this.keyboardTop > this.keyboardY) {
         if(animate) {
            this.redraw();
         }

         this.keyboardTop -= this.slideStep;
      }

      this.keyboardTop = this.keyboardY;
   }

   public void showNotify() {
      super.showNotify();
      // Coming back to the foreground repaints the list frame and the menu in full.
      this.redrawSingle = true;
      this.redrawDouble = true;
      this.redrawMenu = true;
      this.redraw();
   }

   private final void paintHelp(Graphics g) {
      // The help box uses the plain font, since the menu may have left this.font at the menu size.
      this.font = TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
      g.setClip(0, 0, this.width, this.height);
      this.drawHelpBox(g);
   }

   // wraps text into at most 25 lines; <a,b,c> tags are skipped and their numbers parsed
   private final String[] wrapLines(String text, TextFont lineFont) {
      // Breaks text into lines no wider than the screen minus 6 pixels, preferring the last break
      // character and always ending a line at CR. Characters inside angle-bracket tags take no
      // width and are not copied; numbers inside a tag are read into tagValues, so a tag with
      // 3,10,2 stores 3, 10 and 2. The result holds only the filled lines, at most 25.
      int maxLines = 25;
      int lineCount = 0;
      int maxWidth = this.width - 3 * 2;
      String[] lines = new String[maxLines];
      int length = text.length();
      int start = 0;
      boolean[] state = new boolean[2];
      state[0] = true;
      state[1] = true;
      int[] tagValues = new int[3];
      int tagIndex = -10;
      int number = 0;

      for(int line = 0; line <= maxLines; ++line) {
         if(line < maxLines) {
            lines[line] = "";
         }

         int lineWidth = 0;
         int pos = start;
         int breakAt = 0;

         // Measures characters until the width passes maxWidth, the text ends or a CR ends the
         // line, remembering the last break position.
         while(lineWidth <= maxWidth) {
            // At the end of the text lineCount becomes the number of lines filled, counting the
            // current one only if it received characters.
            if(pos >= length | line >= maxLines) {
               if(line >= maxLines) {
                  line = maxLines - 2;
               }

               lineCount = line;
               if(pos > start) {
                  ++lineCount;
               }

               break;
            }

            char ch = text.charAt(pos);
            state[0] = true;
            // state[0] is reset for each character, while state[1] carries over, so being inside a
            // tag persists until its closing bracket.
            state = this.tagState(ch, state);
            boolean[] info = this.breakInfo(ch);
            if(info[0]) {
               breakAt = pos;
            }

            if(info[1]) {
               ++pos;
               break;
            }

            if(state[0] & state[1]) {
               lineWidth += lineFont.width(ch);
            }

            ++pos;
         }

         // No progress means the text is exhausted and the loop ends.
         if(pos <= start) {
            break;
         }

         // The line is cut just after the last break character when one was seen after the line
         // start; otherwise it ends where measuring stopped.
         if(breakAt > start) {
            pos = breakAt + 1;
         }

         for(int index = start; index < pos; ++index) {
            char ch = text.charAt(index);
            state[0] = true;
            state = this.tagState(ch, state);
            // Visible characters are copied; tag characters and line ends go to the tag parser
            // instead.
            if(state[0] & state[1] & ch != '\r' & ch != '\n') {
               lines[line] = lines[line] + ch;
            } else {
               // A '<' starts a tag with an empty number, each ',' or '>' stores the number into
               // the next of the three slots, and digits build the number in base 10.
               if(ch == '<') {
                  tagIndex = 0;
                  number = 0;
               }

               if(ch == ',' | ch == '>') {
                  if(tagIndex >= 0 & tagIndex < 3) {
                     tagValues[tagIndex] = number;
                  }

                  number = 0;
                  ++tagIndex;
               }

               if(ch >= '0' & ch <= '9') {
                  number = number * 10 + (ch - '0');
               }
            }
         }

         start = pos;
      }

      String[] result = new String[lineCount];
      System.arraycopy(lines, 0, result, 0, lineCount);
      return result;
   }

   private final boolean differs(String first, String second) {
      // Both strings must be non-null; equal length and equal characters give false, anything else
      // true, so callers use it as a not-equals test.
      boolean different = false;
      if(first.length() == second.length()) {
         for(int index = 0; index < first.length(); ++index) {
            if(first.charAt(index) != second.charAt(index)) {
               different = true;
            }
         }

         return different;
      }

      return true;
   }

   // picks the first font size at which all menu items fit
   private final void pickMenuFont() {
      // Tries the sizes in fontSizes in order and keeps the first at which the font fits the row's
      // inner height and every item fits its width. If none fits, menuFontSize keeps the last size
      // tried.
      int menuX = this.menuLeft + 2;
      int fullWidth = this.width - 2 * menuX;
      // Items 1 and 2 share their row with the switch image, so they get less width than items 0
      // and 3.
      int shortWidth = fullWidth - this.switchImage.getWidth() - 2;

      for(int size = 0; size < this.fontSizes.length; ++size) {
         this.font = TextFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSizes[size]);
         this.menuFontSize = this.fontSizes[size];
         boolean fits = true;

         for(int item = 0; item < this.menuItems.length; ++item) {
            // The inner row height is menuRowHeight minus both borders and one pixel: 25 - 6 - 1 =
            // 18 with the numbers from paintMenuFrame.
            if(this.font.height() > this.menuRowHeight - 2 * this.border - 1) {
               fits = false;
               break;
            }

            fits = true;
            if(item == 0 | item == 3) {
               if(this.font.width(this.menuItems[item]) >= fullWidth) {
                  fits = false;
                  break;
               }

               fits = true;
            }

            if(item == 2 | item == 1) {
               if(this.font.width(this.menuItems[item]) >= shortWidth) {
                  fits = false;
                  break;
               }

               fits = true;
            }
         }

         if(fits) {
            return;
         }
      }
   }

   private final void updateSearch() {
      String query = null;
      // With no search, lastQuery is reset so the next search text counts as changed.
      if(this.input == null) {
         this.lastQuery = "";
         return;
      }

      try {
         // A keypad query includes the pending letter; with lastDigit 0 or 1 the lookup throws and
         // the search is skipped for this pass.
         if(!this.keyboardOn) {
            query = this.input + this.keypadLetters[this.lastDigit][this.charIndex];
         }

         if(this.keyboardOn) {
            query = this.input;
         }
      } catch (Exception e) {
         return;
      }

      boolean changed = this.differs(query, this.lastQuery);
      // Searches only a non-empty query that changed and does not start with a space or the digits
      // 0, 1 or 2.
      if(query.length() != 0 && changed & query.charAt(0) != ' ' & query.charAt(0) != '0' & query.charAt(0) != '1' & query.charAt(0) != '2') {
         // A single multi-tap letter still inside the tap window only repaints, except during list
         // priming; lastQuery is not updated, so the same query counts as changed once keyTimedOut
         // is set and the chunk loads then.
         if(query.length() < 2 & !this.keyTimedOut & !this.listReset & !this.keyboardOn) {
            this.redraw();
            return;
         }

         this.redraw();
         this.selectedRow = 0;
         // Reloading is skipped only when scrolling merged chunks and the query's chunk is
         // previousChunk; otherwise loadChunk itself returns early when the chunk is already
         // current.
         if(!(this.mergedChunks & !this.differs(this.previousChunk, this.chunkName(query)))) {
            this.loadChunk(this.chunkName(query), false, false);
         }

         this.prepareDisplay();
         // prepareDisplay comes first so displayEntries matches the newly loaded entries before
         // locate moves firstEntry.
         this.locate(query);
      }

      this.lastQuery = query;
   }

   // [0]: char is drawn, [1]: outside a <...> tag
   private final boolean[] tagState(char ch, boolean[] state) {
      boolean[] result = new boolean[2];
      result[0] = state[0];
      result[1] = state[1];
      // Line ends and the closing bracket are never drawn; the tag flag turns off at '<' and back
      // on at '>'.
      if(ch == '\n' | ch == '\r' | ch == '>') {
         result[0] = false;
      }

      if(ch == '<') {
         result[1] = false;
      }

      if(ch == '>') {
         result[1] = true;
      }

      return result;
   }

   private final void drawHelpBox(Graphics g) {
      // Sizes the box to the widest help line and the number of lines, centres it on screen, and
      // draws a white box with a black outline behind the text.
      int count = this.helpLines.length;
      int lineHeight = this.font.height() + 1;
      int boxHeight = count * lineHeight;
      int y = this.height - boxHeight >> 1;
      int boxWidth = 0;

      for(int line = 0; line < count; ++line) {
         int lineWidth = this.font.width(this.helpLines[line]);
         if(boxWidth < lineWidth) {
            boxWidth = lineWidth;
         }
      }

      // Centring: on a 128-pixel screen a 100-pixel-wide text block starts at x 14, and the box
      // extends 2 pixels around it.
      int x = this.width - boxWidth >> 1;
      g.setColor(255, 255, 255);
      g.fillRect(x - 2, y - 2, boxWidth + 4, boxHeight + 4);
      g.setColor(0);
      g.drawRect(x - 2, y - 2, boxWidth + 3, boxHeight + 3);

      for(int line = 0; line < count; ++line) {
         g.setColor(0);
         this.font.draw(g, this.helpLines[line], x, y, Graphics.TOP | Graphics.LEFT);
         y += lineHeight;
      }
   }
}
