/*
 * Static helpers shared across the game. Length-prefixed UTF-8 text is read from a DataInputStream
 * into the shared readBuffer and split into records of fields, which back the string, queue, short
 * and int array readers, while openStream and closeStream manage the shared reader. Drawing
 * helpers render numbers and wrapped text with the "ascii" tile sheet and draw bars, frames and a
 * striped background. RecordStore helpers keep one record per store. initImages must run before
 * any string is read, because it allocates readBuffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
   /**
    * Two view-sized off-screen images and their Graphics, created by initImages with
    * GameConfig.font set on both.
    */
   public static Image[]    images;
   public static Graphics[] graphics;
   /**
    * Allocated by initImages at GameConfig.readBufferSize. readString decodes into it, and a
    * string longer than the buffer makes readFully throw, so readString returns null.
    */
   public static byte[]           readBuffer;
   public static DataInputStream  reader;
   /**
    * Both branches of openStream reset this to -1.
    */
   public static int              resourceIndex;
   // --- 内部状态 ---
   private static Random          random = new Random(System.currentTimeMillis());
   /**
    * Scratch lists for parseFields: recordBounds holds the record delimiter positions of the whole
    * text, and fieldBounds holds those of the record being split. They are reused across calls
    * instead of allocating.
    */
   private static IntStack        recordBounds = new IntStack(256);
   private static IntStack        fieldBounds = new IntStack(256);
   /**
    * Scratch digits for drawNumber and drawNumberWithFont, least significant first.
    */
   private static byte[]          digitBuffer = new byte[9];
   /**
    * Extra pixels added to GameConfig.lineHeight each time drawText moves down a line.
    */
   public static int               textSpacing;
   /**
    * getTime returns timeOffset plus the milliseconds elapsed since setTime stored baseTime.
    */
   private static long            baseTime;
   private static long            timeOffset;
   private static boolean[]       safeCharTable = new boolean[256];

   static {
      GameUtil.textSpacing = 0;
      GameUtil.images = new Image[2];
      GameUtil.graphics = new Graphics[2];

      // Only ASCII a-z, A-Z and 0-9 are set true; every other entry keeps the default false.
      for (int i = 97; i <= 122; i++)
         GameUtil.safeCharTable[i] = true;

      for (int j = 65; j <= 90; j++)
         GameUtil.safeCharTable[j] = true;

      for (int k = 48; k <= 57; k++)
         GameUtil.safeCharTable[k] = true;
   }

   public static void initImages() {
      readBuffer = new byte[GameConfig.readBufferSize];
      images[0] = Image.createImage(GameConfig.viewWidth, GameConfig.viewHeight);
      images[1] = Image.createImage(GameConfig.viewWidth, GameConfig.viewHeight);
      graphics[0] = images[0].getGraphics();
      graphics[1] = images[1].getGraphics();
      graphics[0].setFont(GameConfig.font);
      graphics[1].setFont(GameConfig.font);
   }

   private GameUtil() {
   }

   public static int randomInt(int a_range) {
      // Takes the absolute value of a random int modulo a_range; a zero a_range throws
      // ArithmeticException.
      return Math.abs(GameUtil.random.nextInt()) % a_range;
   }

   // Collects the delimiter positions between a_start and a_end; with a space delimiter, quoted parts are skipped.
   private static int splitIndices(String a_text, char a_delim, int a_start, int a_end, IntStack a_out) {
      boolean outsideQuotes = true;
      a_out.clear();
      // The list starts at a_start - 1 and ends at a_end, so each piece lies strictly between
      // neighbouring entries and the result is the piece count. For example, "a b" from 0 to 3
      // gives -1, 1, 3 and returns 2. Each quote character flips outsideQuotes, so a space between
      // a pair of quotes does not split.
      a_out.push(a_start - 1);

      for (int i = a_start; i < a_end; i++) {
         char ch = a_text.charAt(i);
         if (a_delim == ' ' && ch == '"')
            outsideQuotes = !outsideQuotes;

         if (outsideQuotes && ch == a_delim)
            a_out.push(i);
      }

      a_out.push(a_end);
      return a_out.size - 1;
   }

   public static boolean inRect(int a_x, int a_y, short a_left, short a_top, short a_right, short a_bottom) {
      // The comparisons are strict, so a point on any edge counts as outside.
      return a_x > a_left && a_x < a_right && a_y > a_top && a_y < a_bottom;
   }

   public static Object[] parseFields(String a_text, char a_delimiter, char a_fieldDelimiter) {
      // A record ends at each a_delimiter, and sizing the array at recordCount - 1 drops the piece
      // after the last delimiter, so text with no delimiter yields an empty array. For example, "1
      // 2;3;" gives bounds -1, 3, 5, 6 and records {"1","2"} and {"3"}. Quotes only group spaces,
      // so a ';' inside quotes still ends a record.
      int recordCount = GameUtil.splitIndices(a_text, a_delimiter, 0, a_text.length(), GameUtil.recordBounds);
      Object[] records = new Object[recordCount - 1];

      for (int i = 0; i < records.length; i++) {
         int recordStart = GameUtil.recordBounds.get(i);
         int recordEnd = GameUtil.recordBounds.get(i + 1);
         int fieldCount = GameUtil.splitIndices(a_text, a_fieldDelimiter, recordStart + 1, recordEnd, GameUtil.fieldBounds);
         String[] fields = new String[fieldCount];

         for (int j = 0; j < fields.length; j++) {
            // A field lies between the previous delimiter (exclusive) and the next one. One
            // leading and one trailing quote are trimmed, so a quoted field keeps its inner spaces
            // without the quotes.
            int begin = GameUtil.fieldBounds.get(j) + 1;
            int end = GameUtil.fieldBounds.get(j + 1);
            if (a_text.charAt(begin) == '"')
               ++begin;

            if (a_text.charAt(end - 1) == '"')
               --end;

            fields[j] = a_text.substring(begin, end);
         }

         records[i] = fields;
      }

      return records;
   }

   public static String readString(DataInputStream a_input) {
      try {
         // A zero length byte returns null rather than an empty string, and any exception, such as
         // end of stream, also returns null.
         int length = a_input.readUnsignedByte();
         if (length <= 0)
            return null;

         // 255 marks a following 16-bit length stored in little-endian order
         if (length == 255) {
            int swapped = a_input.readUnsignedShort();
            // For example, bytes 0x2C 0x01 read as 0x2C01; the swap gives 0x012C, a length of 300.
            length = (swapped & 255) << 8 | swapped >> 8;
         }

         a_input.readFully(GameUtil.readBuffer, 0, length);
         return new String(GameUtil.readBuffer, 0, length, "UTF-8");
      }
      catch(Exception e) {
         return null;
      }
   }

   public static Object[] readStringArray(DataInputStream a_input) {
      String text;
      // Null or empty text gives null; otherwise records are split at ';' and fields at spaces.
      return (text = GameUtil.readString(a_input)) != null && text.length() > 0 ? GameUtil.parseFields(text, ';', ' ') : null;
   }

   public static RingBuffer readQueue(DataInputStream a_input) {
      String text;
      if((text = GameUtil.readString(a_input)) != null && text.length() > 0) {
         Object[] records = GameUtil.parseFields(text, ';', ' ');
         // The RingBuffer starts full with every record, so it must be polled before anything can
         // be added.
         return new RingBuffer(records);
      }
      else
         return null;
   }

   public static short[] parseShortArray(DataInputStream a_input) {
      Object[] records = GameUtil.readStringArray(a_input);
      if (records != null) {
         // Only the first record is converted. Integer.parseInt throws NumberFormatException on a
         // field that is not a number, and the cast to short keeps only the low 16 bits.
         String[] fields = (String[])records[0];
         short[] values = new short[fields.length];

         for (int i = 0; i < fields.length; i++) {
            values[i] = (short)Integer.parseInt(fields[i]);
         }
         return values;
      }
      else
         return null;
   }

   public static int[] parseIntArray(DataInputStream a_input) {
      Object[] records;
      if((records = GameUtil.readStringArray(a_input)) != null) {
         // Works like parseShortArray but keeps full int values.
         String[] fields = (String[])records[0];
         int[] values = new int[fields.length];

         for (int i = 0; i < fields.length; i++) {
            values[i] = Integer.parseInt(fields[i]);
         }
         return values;
      }
      else
         return null;
   }

   public static void openStream(String a_name, int a_index) {
      // An index of -1 opens a_name itself; any other index opens the per-index file built by
      // buildResourcePath.
      if (a_index == -1) {
         GameUtil.reader = new DataInputStream(a_name.getClass().getResourceAsStream(a_name));
         GameUtil.resourceIndex = -1;
      }
      else {
         String path = GameUtil.buildResourcePath(a_name, a_index);
         GameUtil.reader = new DataInputStream(path.getClass().getResourceAsStream(path));
         GameUtil.resourceIndex = -1;
      }
   }

   public static void closeStream() {
      if (GameUtil.reader != null) {
         try {
            // reader becomes null only when close succeeds; after an IOException it keeps the old
            // stream.
            GameUtil.reader.close();
            GameUtil.reader = null;
         }
         catch(IOException e) {
            e.printStackTrace();
         }

      }
   }

   private static String buildResourcePath(String a_name, int a_index) {
      StringBuffer path = new StringBuffer(79);
      // Keeps the part of a_name before its first '.', so a_name must contain one. For example,
      // "/mapdata.bin" with index 3 gives "/mapdata/3.map"; a name containing "scene" gets ".sce"
      // and any other name gets ".png".
      path.append(a_name.substring(0, a_name.indexOf("."))).append('/').append(a_index);
      if(a_name.indexOf("mapdata") > -1)
         path.append(".map");
      else if(a_name.indexOf("scene") > -1)
         path.append(".sce");
      else
         path.append(".png");

      return path.toString();
   }

   public static int parseInt(String a_text, int a_begin, int a_end) {
      // Reads the characters in [a_begin, a_end) from the right with growing powers of ten, after
      // an optional leading '-'. No character is checked; each adds its distance from '0'. For
      // example, "lv_-42" from 3 to 6: the sign moves a_begin to 4, then '2' gives 2 and '4' gives
      // 40, so the result is -42.
      int signum = 1;
      if (a_text.charAt(a_begin) == '-') {
         signum = -1;
         ++a_begin;
      }

      int result = 0;
      int factor = 1;

      while (a_end-- > a_begin) {
         result += (a_text.charAt(a_end) - '0') * factor;
         factor *= 10;
      }

      return result * signum;
   }

   private static int charWidth(char a_ch) {
      // Characters above 256 take GameConfig.lineGap as their width; all others take
      // GameConfig.fontPadding.
      return a_ch > 256 ? GameConfig.lineGap : GameConfig.fontPadding;
   }

   public static int stringWidth(String a_text) {
      if (a_text == null)
         return 0;
      else {
         int width = 0;

         for (int i = 0; i < a_text.length(); i++) {
            char ch;
            // '|', ')' and '(' add no width, since drawText handles them as a line break and
            // colour changes rather than glyphs.
            if ((ch = a_text.charAt(i)) != '|' && ch != ')' && ch != '(')  {
               width += GameUtil.charWidth(ch);
            }
         }
         return width;
      }
   }

   public static void drawNumber(int a_value, boolean a_hasSign, int a_align, Graphics a_gfx, int a_x, int a_y) {
      TileSheet font;
      // Nothing is drawn when the "ascii" sheet is not loaded.
      if ((font = GameData.findResource("ascii")) != null)   {
         // Zero counts as not positive here, so with a_hasSign it gets glyph 11, the same as a
         // negative number.
         int positive = a_value > 0?1:0;
         int absValue;
         int remaining = absValue = Math.abs(a_value);
         int digitCount = 0;

         // digits are stored least significant first
         if (absValue == 0) {
            GameUtil.digitBuffer[digitCount++] = 0;
         }
         else {
            for (; remaining > 0; remaining /= 10) {
               GameUtil.digitBuffer[digitCount++] = (byte)(remaining % 10);
            }
         }

         // The sign is stored last, so the reverse loop below draws it first, to the left of the
         // digits.
         if (a_hasSign)
            GameUtil.digitBuffer[digitCount++] = (byte)(positive != 0?10:11);

         int drawX = a_x;
         // Alignment 1 centres on a_x and 2 right-aligns on it, with each glyph fontPadding wide;
         // any other value draws from a_x. For example, four glyphs with fontPadding 6 and
         // alignment 2 start at a_x - 24.
         if(a_align == 1)
            drawX = a_x - GameConfig.fontPadding * digitCount / 2;
         else if(a_align == 2)
            drawX = a_x - GameConfig.fontPadding * digitCount;

         for (int i = digitCount - 1; i >= 0; i--) {
            // Digit d is tile d + 15 of the sheet, drawn one pixel below a_y.
            font.drawTile(a_gfx, GameUtil.digitBuffer[i] + 15, drawX, a_y + 1);
            drawX += GameConfig.fontPadding;
         }

         // The full-view clip is restored before returning.
         a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      }
   }

   /**
    * Unlike drawNumber, this draws no sign, and digit d is tile d of a_font.
    */
   public static void drawNumberWithFont(int a_value, int a_align, TileSheet a_font, Graphics a_gfx, int a_x, int a_y) {
      int remaining = Math.abs(a_value);
      int digitCount = 0;

      if(remaining == 0)
         GameUtil.digitBuffer[digitCount++] = 0;
      else
         while (remaining > 0) {
            GameUtil.digitBuffer[digitCount++] = (byte)(remaining % 10);
            remaining /= 10;
         }

      // Glyphs advance by the sheet width minus one, and alignment uses that advance. For example,
      // 42 centred with a sheet width of 8 starts at a_x - 7.
      int digitWidth = a_font.getWidth() - 1;
      int drawX = a_x;
      if(a_align == 1)
         drawX = a_x - digitWidth * digitCount / 2;
      else if(a_align == 2)
         drawX = a_x - digitWidth * digitCount;

      for (int i = digitCount - 1; i >= 0; i--) {
         a_font.drawTile(a_gfx, GameUtil.digitBuffer[i], drawX, a_y);
         drawX += digitWidth;
      }

      a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
   }

   public static int drawText(String a_text, int a_wrapWidth, int a_startLine, int a_lineCount, Graphics a_gfx, int a_x, int a_y) {
      TileSheet font = GameData.findResource("ascii");
      int line = 0;
      int drawX = a_x;
      // A zero wrap width or line count is replaced by 999.
      if(a_wrapWidth == 0)
         a_wrapWidth = 999;

      if(a_lineCount == 0)
         a_lineCount = 999;

      a_gfx.setColor(0x00FFFFFF);
      // Wrapping is per character, not per word. Lines before a_startLine are counted but neither
      // drawn nor allowed to move a_y, so raising a_startLine scrolls the text. Lines past the
      // last visible one still advance a_y but are not drawn.
      for(int i = 0; i < a_text.length(); ++i) {
         char ch;
         switch (ch = a_text.charAt(i)){
         // '|' forces a line break; '[' and '(' switch colour, and ')' returns to the colour set
         // at the start. None of them takes up width.
         case '|': {
            drawX = a_x;
            if (line >= a_startLine) {
               a_y += GameConfig.lineHeight + GameUtil.textSpacing;
            }
            ++line;
            break;
         }
         case '[': {
            a_gfx.setColor(0x00BBBBBB);
            break;
         }
         case '(': {
            a_gfx.setColor(16773250);
            break;
         }
         case ')': {
            a_gfx.setColor(16777215);
            break;
         }
         default: {
            if (drawX + GameUtil.charWidth(ch) > a_x + a_wrapWidth) {
               drawX = a_x;
               if (line >= a_startLine) {
                  a_y += GameConfig.lineHeight + GameUtil.textSpacing;
               }
               ++line;
            }

            // Spaces take up width but are never drawn.
            if (line >= a_startLine && line <= a_startLine + a_lineCount - 1 && ch != ' ') {
               if (ch > 255) {
                  // wide characters are drawn with the system font and an outline
                  a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                  // The saved colour is restored after the four offset copies, so the centre copy
                  // and the characters that follow keep the current colour.
                  int color = a_gfx.getColor();
                  a_gfx.setColor(7551503);
                  a_gfx.drawChar(ch, drawX, a_y + 1, 0);
                  a_gfx.drawChar(ch, drawX, a_y - 1, 0);
                  a_gfx.drawChar(ch, drawX + 1, a_y, 0);
                  a_gfx.drawChar(ch, drawX - 1, a_y, 0);
                  a_gfx.setColor(color);
                  a_gfx.drawChar(ch, drawX, a_y, 0);
               } else {
                  // Sheet tiles start at character code 33, so '!' is tile 0.
                  font.drawTile(a_gfx, ch - 33, drawX, a_y);
               }
            }
            drawX += GameUtil.charWidth(ch);
         }
         }
      }

      a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      // Returns the number of lines laid out, including those before a_startLine and the final
      // partial line.
      return line + 1;
   }

   public static void fillList(Vector a_list, String[] a_names, String[] a_descriptions, int[] a_prices) {
      // Each name becomes an Item built with its description, or "" when a_descriptions is null.
      // The price goes into column, or -1 when a_prices is null. The byte cast keeps only the low
      // 8 bits, so prices above 127 turn negative. Any array given must be at least as long as
      // a_names.
      a_list.removeAllElements();

      for (int i = 0; i < a_names.length; i++) {
         Item skill;
         (skill = new Item(0, (byte)0, a_names[i], (a_descriptions == null ? "":a_descriptions[i]), (short)0, null, null)).column = (byte)(a_prices == null ? -1:a_prices[i]);
         a_list.addElement(skill);
      }
   }

   public static int sign(int a_value) {
      return a_value > 0?1:(a_value < 0?-1:0);
   }

   public static int parseSuffixNumber(String a_text) {
      int underscore;
      // Returns the number after the first '_', for example 12 for "stage_12", or -1 when there is
      // no '_'.
      if((underscore = a_text.indexOf('_')) < 0)
         return -1;
      else
         return GameUtil.parseInt(a_text, underscore + 1, a_text.length());
   }

   public static int clamp(int a_value, int a_max) {
      // Pins a_value to the range 0 to a_max.
      return a_value < 0?0:(a_value > a_max?a_max:a_value);
   }

   public static void drawFrame(Graphics a_gfx, int a_x, int a_y, int a_width, int a_height) {
      int right = a_x + a_width;
      int bottom = a_y + a_height;
      // Each edge stops one pixel short of the corners, so the four corner pixels stay unpainted.
      // The right and bottom edges sit at a_x + a_width and a_y + a_height, making the frame
      // a_width + 1 pixels across; the fill covers the interior from a_x + 1 to a_x + a_width - 1.
      a_gfx.drawLine(a_x + 1, a_y, right - 1, a_y);
      a_gfx.drawLine(a_x + 1, bottom, right - 1, bottom);
      a_gfx.drawLine(a_x, a_y + 1, a_x, bottom - 1);
      a_gfx.drawLine(right, a_y + 1, right, bottom - 1);
      a_gfx.fillRect(a_x + 1, a_y + 1, a_width - 1, a_height - 1);
   }

   private static boolean deleteStore(String a_storeName) {
      // Returns false on any exception, including when the store does not exist.
      try {
         RecordStore.deleteRecordStore(a_storeName);
         return true;
      }
      catch(Exception e) {
         return false;
      }
   }

   public static boolean saveRecord(String a_storeName, byte[] a_data, int a_length) {
      RecordStore store = null;
      try {
         // The store holds one record: the first save adds it and later saves overwrite record 1.
         // Any failure closes an open store and returns false.
         if((store = RecordStore.openRecordStore(a_storeName, true)).getNumRecords() == 0)
            store.addRecord(a_data, 0, a_length);
         else
            store.setRecord(1, a_data, 0, a_length);

         store.closeRecordStore();

         return true;
      }
      catch(Exception e) {
         if(store != null) try { store.closeRecordStore(); } catch(Exception closing) {}
         return false;
      }
   }

   public static boolean saveRecordReplace(String a_storeName, byte[] a_data, int a_length, boolean a_replace) {
      RecordStore store = null;
      try {
         // Deleting first means the new store holds only this record, as ID 1, so loadRecord can
         // read it back. a_replace true opens it with AUTHMODE_ANY so other suites may read it;
         // false uses AUTHMODE_PRIVATE. writable is false, so other suites cannot write.
         GameUtil.deleteStore(a_storeName);
         int authMode = a_replace?1:0;
         (store = RecordStore.openRecordStore(a_storeName, true, authMode, false)).addRecord(a_data, 0, a_length);
         store.closeRecordStore();
         return true;
      }
      catch(Exception e) {
         if(store != null) try { store.closeRecordStore(); } catch(Exception closing) {}
         return false;
      }
   }

   public static byte[] loadRecord(String a_storeName) {
      RecordStore store = null;
      try {
         // createIfNecessary is false, so a missing store throws and the method returns null, as
         // it does for a missing record 1.
         byte[] record = (store = RecordStore.openRecordStore(a_storeName, false)).getRecord(1);
         store.closeRecordStore();
         return record;
      }
      catch(Exception e) {
         if(store != null) try { store.closeRecordStore(); } catch(Exception closing) {}
         return null;
      }
   }

   public static byte[] loadRecordWithAuth(String a_storeName, String a_suite, String a_context) {
      RecordStore store = null;
      try {
         // The two strings are passed as the owning suite's vendor and suite names, which lets one
         // suite read another suite's store.
         byte[] record = (store = RecordStore.openRecordStore(a_storeName, a_suite, a_context)).getRecord(1);
         store.closeRecordStore();
         return record;
      }
      catch(Exception e){
         if(store != null) try { store.closeRecordStore(); } catch(Exception closing) {}
         return null;
      }
   }

   public static void setTime(long a_time) {
      // For example, setTime(5000) followed two seconds later by getTime() returns about 7000.
      GameUtil.timeOffset = a_time;
      GameUtil.baseTime = System.currentTimeMillis();
   }

   public static long getTime() {
      return System.currentTimeMillis() - GameUtil.baseTime + GameUtil.timeOffset;
   }

   public static void writeShortArray(DataOutputStream a_output, short[] a_value) throws Exception {
      // A length prefix of -1 marks null, and readShortArray turns any negative length back into
      // null.
      if (a_value == null) {
         a_output.writeInt(-1);
      }
      else {
         a_output.writeInt(a_value.length);

         for (int i = 0; i < a_value.length; i++) {
            a_output.writeShort(a_value[i]);
         }
      }
   }

   public static short[] readShortArray(DataInputStream a_input) throws Exception {
      int length;
      if ((length = a_input.readInt()) < 0)
         return null;

      short[] values = new short[length];
      for (int i = 0; i < values.length; i++) {
         values[i] = a_input.readShort();
      }
      return values;
   }

   public static void writeIntArray(DataOutputStream a_output, int[] a_value) throws Exception {
      // Uses the same layout as writeShortArray with 4-byte elements, read back by readIntArray.
      if (a_value == null) {
         a_output.writeInt(-1);
      }
      else {
         a_output.writeInt(a_value.length);

         for (int i = 0; i < a_value.length; i++) {
            a_output.writeInt(a_value[i]);
         }
      }
   }

   public static int[] readIntArray(DataInputStream a_input) throws Exception {
      int length;
      if ((length = a_input.readInt()) < 0)
         return null;

      int[] values = new int[length];
      for (int i = 0; i < values.length; i++) {
         values[i] = a_input.readInt();
      }
      return values;
   }

   private static void saveUtf(String a_storeName, String a_text) {
      ByteArrayOutputStream buffer;
      DataOutputStream output = new DataOutputStream(buffer = new ByteArrayOutputStream(64));
      try {
         // The text is stored in writeUTF form, a 2-byte length followed by modified UTF-8, which
         // loadUtf reads with readUTF. A failed write is ignored, and whatever the buffer holds is
         // still saved.
         output.writeUTF(a_text);
      }
      catch(Exception e) {}

      byte[] data = buffer.toByteArray();
      GameUtil.saveRecord(a_storeName, data, data.length);
   }

   public static String loadUtf(String a_storeName) {
      ByteArrayInputStream byteStream;
      DataInputStream dataStream;
      byte[] data = GameUtil.loadRecord(a_storeName);

      try {
         // A missing store leaves data null, and that failure, like any other, returns the empty
         // string.
         byteStream = new ByteArrayInputStream(data);
         return (dataStream = new DataInputStream(byteStream)).readUTF();
      }
      catch(Exception e) {
         return "";
      }
   }

   public static void saveInt(String a_storeName, int a_value) {
      // The value is stored as decimal text through saveUtf.
      String text = String.valueOf(a_value);
      GameUtil.saveUtf(a_storeName, text);
   }

   public static int loadInt(String a_storeName) {
      String text;
      // An empty or missing value reads as 0; stored text that is not a number makes
      // Integer.parseInt throw.
      return !(text = GameUtil.loadUtf(a_storeName)).equals("")?Integer.parseInt(text):0;
   }

   public static boolean isWalkable(Entity a_entity, int a_x, int a_y) {
      // Coordinates outside the map give false. Tiles are stored row by row, so (x, y) is at y *
      // mapWidth + x, and tile values of 7 or more block.
      if (a_x >= 0 && a_x <= a_entity.mapWidth - 1 && a_y >= 0 && a_y <= a_entity.mapHeight - 1) {
         int index;
         if ((index = a_y * a_entity.mapWidth + a_x) < 0 && index >= a_entity.tileMap.length || a_entity.tileMap[index] >= 7) {
            return false;
         }
         else {
            return true;
         }
      }
      else {
         return false;
      }
   }

   public static void drawBar(Fighter a_target, boolean a_hp, Graphics a_gfx, int a_x, int a_y, int a_width, int a_height) {
      int maxValue;
      int value;

      int fillColor;
      int topColor;

      // a_hp picks which pair of stats is read; the current value uses second argument 0 and the
      // maximum uses 3.
      if (a_hp) {
         value = a_target == null ? 0 : a_target.getStatValue(3, 0);
         maxValue = a_target == null ? 0 : a_target.getStatValue(2, 3);
         topColor = 15215383;
         fillColor = 10691858;
      }
      else {
         value = a_target == null ? 0 : a_target.getStatValue(5, 0);
         maxValue = a_target == null ? 0 : a_target.getStatValue(4, 3);
         topColor = 3968500;
         fillColor = 4085133;
      }

      a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      int barWidth = 0;

      if (a_target != null && maxValue > 0) {
         // Width scales by value over maximum; for example, 30 of 120 over 40 pixels gives 10. A
         // nonzero value that rounds to 0 still gets 1 pixel, and a null target or a maximum of 0
         // or less leaves the width at 0.
         barWidth = value * a_width / maxValue;
         if(barWidth < 1 && value != 0)
            barWidth = 1;
      }

      a_gfx.setColor(topColor);
      // A one-pixel top row in topColor sits above the fill, which is a_height tall and one pixel
      // wider than barWidth, so even an empty bar paints a one-pixel column.
      a_gfx.fillRect(a_x, a_y, barWidth, 1);
      a_gfx.setColor(fillColor);
      a_gfx.fillRect(a_x, a_y + 1, barWidth + 1, a_height);
   }

   public static void drawPlainBar(Fighter a_target, Graphics a_gfx, int a_x, int a_y, int a_width, int a_height) {
      // Same as the HP form of drawBar, except both rows use one colour.
      int value = a_target == null ? 0 : a_target.getStatValue(3, 0);
      int maxValue = a_target == null ? 0 : a_target.getStatValue(2, 3);
      int topColor = 16170510;
      int fillColor = 16170510;
      a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      int barWidth = 0;

      if (a_target != null && maxValue > 0) {
         barWidth = value * a_width / maxValue;
         if(barWidth < 1 && value != 0)
            barWidth = 1;
      }

      a_gfx.setColor(topColor);
      a_gfx.fillRect(a_x, a_y, barWidth, 1);
      a_gfx.setColor(fillColor);
      a_gfx.fillRect(a_x, a_y + 1, barWidth + 1, a_height);
   }

   public static void drawScore(Fighter a_target, boolean a_hp, boolean a_hideMax, Graphics a_gfx, TileSheet a_font, int a_x, int a_y) {
      int value;

      int maxValue;

      if (a_hp) {
         // a_target is read without a null check, so it must not be null.
         value = a_target.getStatValue(3, 0);
         maxValue = a_target.getStatValue(2, 3);
      }
      else {
         value = a_target.getStatValue(5, 0);
         maxValue = a_target.getStatValue(4, 3);
      }

      GameUtil.drawNumberWithFont(value, 0, a_font, a_gfx, a_x, a_y);
      if (!a_hideMax) {
         int digitWidth = a_font.getWidth() - 1;
         // The value gets four digit slots. Tile 10 sits one pixel before the fifth slot, and the
         // maximum starts at the fifth slot.
         a_font.drawTile(a_gfx, 10, a_x + digitWidth * 4 - 1, a_y);
         GameUtil.drawNumberWithFont(maxValue, 0, a_font, a_gfx, a_x + digitWidth * 5, a_y);
      }
   }

   public static void drawBackground(Graphics a_graphics, int a_scroll) {
      for (int i = 0; i < 15; i++) {
         a_graphics.setColor(i%2 == 0?722233:1711955);
         // Draws 15 bands at a 26-pixel pitch, shifted by a_scroll and alternating two colours.
         // Each band is the full view height, so the next band covers all but 26 pixels of the one
         // before.
         a_graphics.fillRect(0, i * 26 + a_scroll, GameConfig.viewWidth, GameConfig.viewHeight);
      }
   }
}
