/*
 * Loads the message catalog and fonts, then formats, wraps, pages and draws catalog texts.
 * nextBuffer fetches the text for an id into a ring of ten scratch buffers, while beginBuffer and
 * the append methods compose text in a ring of 25 larger buffers. wrapText stores line starts in
 * lineOffsets, with the line count at index 0, and drawPageLines or drawPage draws from them.
 * loadFont must run before any method that selects a font layer, and resetLineOffsets must run
 * before wrapText. drawPage keeps the page table of its last text id until resetPaging or
 * setLayout clears it, and movePage, canMovePage and formatPageNumber work on that table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Multiline text view with paging and numeric templates.
public final class RichTextView implements Pager, GameResources {

    /**
     * Static, so the bitmap font from /font.dat is shared by all instances and is read only while
     * this is still null.
     */
    public static FontData font;

   /**
    * Next slot in scratchBuffers, cycling from 0 to 9.
    */
   private int bufferIndex;
   /**
    * One entry per fontDataIds entry, indexed by the fontIndex arguments; each entry is null when
    * Platform.emulated is set.
    */
   private Object[] fontLayers;
   private TextBuffer activeBuffer;
   private TextBuffer currentText;
   /**
    * Index of the last buffer handed out by beginBuffer; it starts at 0, so the first call returns
    * buffers[1].
    */
   private int bufferCursor;
   /**
    * Index 0 holds the line count, and indexes 1 onward hold the start offset of each line in
    * currentText.
    */
   private short[] lineOffsets;
   private TextBuffer[] buffers;

   /**
    * Zero-based first line of each page; pageLengths holds the matching line counts.
    */
   private int pageStarts[];
   private int pageCount;
   private int pageLengths[];
   /**
    * Id whose page table is stored; -1 makes drawPage rebuild the table.
    */
   private int pagedTextId = -1;
   private int pageIndex;

   private TextBuffer[] scratchBuffers;

    // Allocates the scratch text buffers used while formatting text.
    public RichTextView() {
        // A buffer returned by nextBuffer stays valid only until ten more calls with non-negative
        // ids reuse its slot.
        if (scratchBuffers == null)
        {
            scratchBuffers = new TextBuffer[10];
            for (int i = 0; i < scratchBuffers.length; i = i + 1)
            {
                scratchBuffers[i] = new TextBuffer();
            }
        }

        this.buffers = new TextBuffer[25];
        for (int i = 0; i < 25; i = i + 1)
        {
            this.buffers[i] = new TextBuffer(200);
        }
    }

   // Loads the message catalog from resource 103, the font layers and the bitmap font.
   public final boolean loadFont()
   {
    Engine  engine = Engine.current();
    ResourceLoader loader = engine.getLoader();
    // The catalog must be loaded before indexOf can map the saved language.
    byte[] data = loader.loadBytes(103);
    MessageCatalog.load(data);

    int savedLanguage = engine.getLanguage();
    int language = MessageCatalog.indexOf(savedLanguage);
    boolean fallback = false;
    // A saved language the catalog does not know falls back to language 0, and the returned flag
    // reports that.
    if(language < 0)
    {
       language = 0;
       fallback = true;
    }

  // Both font id tables are read with the same index, so fontImageIds must be at least as
  // long as fontDataIds.
  int count = KeyCodes.fontDataIds.length;
  this.fontLayers = new Object[count];

  for(int i = 0; i < count; ++i)
{
    Image image = ResourceLoader.loadImage(KeyCodes.fontImageIds[i]);//fontImageIds hold image ids
    byte layerData[] = loader.loadBytes(KeyCodes.fontDataIds[i]);// data ids
    // In emulated mode no layer is built, and drawing and measuring use the soft font instead.
    this.fontLayers[i] = Platform.emulated ? null : MessageCatalog.createLayer(image, layerData);
}

 // Sections 1 and 2 are selected while both the engine and the catalog use the chosen language.
 Engine.current().setLanguage(language);
 MessageCatalog.setLanguage(language);
 MessageCatalog.select(1);
 MessageCatalog.select(2);

 // Drops the previously wrapped text, so wrapText must run again before drawPageLines.
 this.currentText = null;
 // The engine goes back to the language it had on entry, after the catalog has been set to the
 // chosen language.
 engine.setLanguage(savedLanguage);
      if (font == null)
      {
          font = new FontData();
          font.version = 3;
          try
          {
              // A missing resource gives a null stream: the first read throws and is caught
              // inside, then close throws to the outer catch. The separator and Platform.setFont
              // are then skipped, and font stays set with loaded false.
              InputStream stream = RichTextView.class.getResourceAsStream("/font.dat");
              try
              {
                  DataInputStream in = new DataInputStream(stream);
                  font.format = in.readUnsignedByte();
                  font.count = in.readShort();
                  font.chars = new char[font.count];
                  for (int i = 0; i < font.count; i++)
                  {
                      font.chars[i] = in.readChar();
                  }
                  // One short is read here and not used.
                  in.readShort();
                  font.height = in.readShort();
                  // Format 0 stores three metrics per character; flag bits 1, 2 and 4 make columns
                  // 0, 1 and 2 shorts instead of signed bytes, so flags 5 reads a short, a byte,
                  // then a short.
                  if (font.format == 0)
                  {
                      byte flags = in.readByte();
                      font.metrics = new short[font.count * 3];
                      for (int j = 0; j < font.metrics.length; j += 3)
                      {
                          if ((flags & 1) != 0)
                          {
                              font.metrics[j] = in.readShort();
                          }
                          else
                          {
                              // readByte is signed, so a stored 0xFF becomes -1.
                              font.metrics[j] = (short) in.readByte();
                          }
                          if ((flags & 2) != 0)
                          {
                              font.metrics[j + 1] = in.readShort();
                          }
                          else
                          {
                              font.metrics[j + 1] = (short) in.readByte();
                          }
                          if ((flags & 4) != 0)
                          {
                              font.metrics[j + 2] = in.readShort();
                          }
                          else
                          {
                              font.metrics[j + 2] = (short) in.readByte();
                          }
                      }
                  }
                  else if (font.format == 1)
                  {
                      // Format 1 has one unsigned-byte metric per character, then a list of value
                      // pairs for each character, stored flat with pair k at 2k and 2k+1; a count
                      // of 3 gives an array of 6.
                      font.offset = in.readInt();
                      font.metrics = new short[font.count];
                      for (int j = 0; j < font.count; j++)
                      {
                          font.metrics[j] = (short) in.readUnsignedByte();
                      }
                      font.pairs = new short[font.count][];
                      // The flag sets whether each count and each pair's first value is a short or
                      // an unsigned byte; the second value of a pair is always an unsigned byte.
                      boolean wide = in.readBoolean();
                      for (int j = 0; j < font.count; j++)
                      {
                          int pairCount = wide ? in.readShort() : in.readUnsignedByte();
                          font.pairs[j] = new short[pairCount << 1];
                          for (int k = 0; k < pairCount; k++)
                          {
                              if (wide)
                              {
                                  font.pairs[j][k << 1] = in.readShort();
                              }
                              else
                              {
                                  font.pairs[j][k << 1] = (short) (in.readUnsignedByte() & 0xFF);
                              }
                              font.pairs[j][(k << 1) + 1] = (short) (in.readUnsignedByte() & 0xFF);
                          }
                      }
                  }
                  // Set only when the whole header and tables were read; a format other than 0 or
                  // 1 leaves metrics null but still sets this.
                  font.loaded = true;
              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }
              stream.close();
              // The same separator character that wrapText and drawPage treat as a line break.
              font.separator = '|';
              Platform.setFont(font);

          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }
      return fallback;

    }

    public final void drawBuffer(int id, int fontIndex, int x, int y, int anchor) {
        if(id != -1) {
            TextBuffer text = this.nextBuffer(id);
            Platform.setFont(this.fontLayers[fontIndex]);
            // Drawn one pixel below the given y; id -1 draws nothing.
            this.drawString(text, fontIndex, x, y + 1, anchor);
        }
     }

    public final void drawString(TextBuffer text, int fontIndex, int x, int y, int anchor) {
        if(text != null) {
            Platform.setFont(this.fontLayers[fontIndex]);
            if((anchor & Graphics.VCENTER) != 0) {
                // Operator precedence makes this y -= (A - B) >> 1: with a current font height of
                // 16 and a text font height of 12, y moves up 2.
                y -= Platform.currentFontHeight() - (Platform.emulated?(Platform.softFont != null?Platform.softFont.height:0):MessageCatalog.fontHeight()) >> 1;
                // The flag is cleared so the text call gets only the remaining anchor bits, with
                // the vertical centring already applied to y.
                anchor &= ~Graphics.VCENTER;
            }

            if(Platform.emulated) {
                // Emulated mode without a soft font draws nothing, and measureText then returns 0.
                if(Platform.softFont != null) {
                    Platform.softFont.draw(Platform.graphics, text.toString(), x, y, anchor);
                }
            } else {
                MessageCatalog.drawText(text, x, y, anchor);
            }

        }
    }

    public final int getLineHeight(int fontIndex)
    {
        // The selected layer stays in force for later drawing.
        Platform.setFont(this.fontLayers[fontIndex]);
        return Platform.currentFontHeight();
    }

    /**
     * Ids 0 and 1 use the catalog's default format and higher ids use formatText. Negative ids
     * give a new empty buffer and take no scratch slot.
     */
    public final TextBuffer nextBuffer(int id)
    { //lay noi dung tu id resource
    if(id >=0)
    {TextBuffer target = this.scratchBuffers[this.bufferIndex];
        // Example: with bufferIndex 9 the text goes to slot 9 and the index wraps to 0.
        this.bufferIndex = (this.bufferIndex + 1) % 10;
       return id <=1?MessageCatalog.formatWith(MessageCatalog.defaultFormat(), id, target):MessageCatalog.formatText(id, target);
    }
    else
        return new TextBuffer("");
    }

    public final int measureText(TextBuffer text, int fontIndex) {
        Platform.setFont(this.fontLayers[fontIndex]);
        return Platform.emulated?(Platform.softFont != null?Platform.softFont.measure(text.toString()):0):MessageCatalog.textWidth(text);
    }

    /**
     * Takes the next of the 25 text buffers in turn, empties it and makes it the active buffer.
     * @return the emptied active buffer
     */

    public final TextBuffer beginBuffer() {
        // A returned buffer stays valid until 25 more calls cycle back to it.
        int next = this.bufferCursor + 1;
        if(next >= 25) {
            next=0;
        }

        this.activeBuffer = this.buffers[next];
        this.activeBuffer.setLength(0);
        this.bufferCursor = next;

        return this.activeBuffer;
    }

    /**
     * Appends a text section from the dictionary to the active buffer.
     * @param id an index in the dictionary
     */
    public final void appendBufferAt(int id) {
        TextBuffer text = this.nextBuffer(id);
        this.activeBuffer.append(text);
    }

    public final void appendFragment(TextBuffer fragment) {
        // beginBuffer must have run first, since activeBuffer is null until then.
        this.activeBuffer.append(fragment);
    }

    public final void appendString(String value) {
        TextBuffer target = this.activeBuffer;
        int added = value.length();
        int start = target.length();
        // Grows the buffer once, then writes each character in place.
        target.setLength(start + added);

        for(int i = 0; i != added; ++i) {
            target.setCharAt(start + i, value.charAt(i));
        }

    }

    // Appends the decimal digits of the value to the active buffer.
    public final void appendInt(int value) {
        TextBuffer target;
        int pos = (target = this.activeBuffer).length();
        // Zero is handled separately because the digit loop skips leading zeros and would write
        // nothing.
        if(value == 0) {
            target.setLength(pos + 1);
            target.setCharAt(pos++, '0');
        } else {
            if(value < 0) {
                target.setLength(pos + 1);
                target.setCharAt(pos++, '-');
                value = -value;
            }

            boolean started = false;

            // Divisors run from 10^9 down to 1, covering the ten digits of the largest int; for
            // 305 the digits 3, 0 and 5 are written, the 0 because a digit has already been
            // written.
            for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if((digit = value / divisor) != 0 || started) {
                    started = true;
                    target.setLength(pos + 1);
                    // 48 is the character code of '0'.
                    target.setCharAt(pos++, (char)(digit + 48));
                }

                value -= digit * divisor;
            }
        }
    }

    /**
     * Initialize output buffer for the text wrapping procedure.
     */

    public final void resetLineOffsets() {
        // The emulated wrap copies at most 255 entries (the count, the line starts, the total
        // length and the separator) and drops any beyond that.
        this.lineOffsets = new short[255];
        this.lineOffsets[0] = 0;
    }

    public final int wrapText(TextBuffer text, int fontIndex, int width)
    {
        Platform.setFont(this.fontLayers[fontIndex]);

        int total;
        int index;
        this.currentText = text.copy();
        short[] offsets = this.lineOffsets;
        char separator = '|';
        if(Platform.emulated)
        {
            if(Platform.softFont != null)
            {
                // The soft font's separator is set to '|' for the split and restored afterwards.
                char savedSeparator = Platform.softFont.separator;
                Platform.softFont.separator = separator;
                String[] lines;
                String content = this.currentText.toString();

                if(content != null && content.length() != 0)
                {
                    Vector parts = new Vector();
                    index = 0;
                    int end = 0;

                    // A line breaks after each separator, which stays at the end of its line, or
                    // where the text grows wider than width. In that case the last character moves
                    // to the next line: if abcd measures too wide, abc is taken and end steps back
                    // to d. Each single character must fit within width, or the same one-character
                    // piece is tried again.
                    while(++end < content.length())
                    {
                        String piece;
                        if(content.charAt(end - 1) == Platform.softFont.separator)
                        {
                            parts.addElement(content.substring(index, end));
                            index = end;
                        }
                        else if(Platform.softFont.measure(piece = content.substring(index, end)) > width)
                        {
                            parts.addElement(piece.substring(0, piece.length() - 1));
                            index = --end;
                        }
                    }

                    // The text after the last break becomes the final line.
                    parts.addElement(content.substring(index, content.length()));
                    if(parts.size() > 0)
                    {
                        lines = new String[parts.size()];
                        parts.copyInto(lines);
                    }
                    else
                    {
                        lines = null;
                    }
                }
                else
                {
                    lines = null;
                }

                short[] result;
                if(lines != null)
                {
                    (result = new short[lines.length + 3])[0] = (short)lines.length;
                    total = 0;
                    index = 0;

                    while(index < lines.length)
                    {
                        result[index + 1] = (short)total;
                        total += lines[index].length();
                        ++index;
                    }

                    result[result.length - 2] = (short)total;
                    result[result.length - 1] = (short)Platform.softFont.separator;
                }
                else
                {
                    // An empty text has no lines: only the count, 0, is copied.
                    result = new short[1];
                }

                if(offsets != null)
                {
                    // Copies no more entries than offsets can hold.
                    System.arraycopy(result, 0, offsets, 0, result.length > offsets.length?offsets.length:result.length);
                }

                Platform.softFont.separator = savedSeparator;
            }
        }
        else
        {
            // The catalog fills offsets itself for the non-emulated case.
            MessageCatalog.layoutLines(this.currentText, offsets, width, (short)separator);
        }

        return this.lineOffsets[0];//index 0 is special and holds the number of lines
    }

    public final void drawPageLines(int fontIndex, int x, int y, int anchor) {
        //draws all wrapped lines of the current text with the given font at x, y
        Platform.setFont(this.fontLayers[fontIndex]);
        // Draws every line, starting at offset entry 1, for the stored line count.
        Platform.drawRows(this.currentText, this.lineOffsets, 1, this.lineOffsets[0], x, y, anchor);
    }

    /**
     * Obtain a reference to available font instances for use with the drawString command.
     * @return the array of available font instances
     */
    public final Object[] getFontLayers()
    {
        return this.fontLayers;
    }

   public final void formatTemplate(TextBuffer target, TextBuffer template, int[] values) {
    int pos = 0;
    int length = template.length();
    boolean escaped = false;

    for(int i = 0; i < length; ++i) {
        char ch;
        if((ch = template.charAt(i)) != '\\' || escaped) { //after a backslash, a base-36 digit selects the value to insert
            if(!escaped) {
                target.setCharAt(pos++, ch);
            } else if(ch == '\\') { //Allow \ escape code
                target.setCharAt(pos++, ch);
            } else {
                // Base 36 lets the digits 0-9 and the letters a-z select values, so \a reads
                // values[10]; a character that is not a base-36 digit gives -1, and the array
                // access throws. With template Page \0 of \1 and values 2 and 5, the result is
                // Page 2 of 5.
                int slot = Character.digit(ch, 36);
                // Cutting target to pos makes its length the point where the number goes.
                target.setLength(pos);
                int value = values[slot];
                this.nextBuffer(3);
                boolean negative = value < 0;
                if(negative) {
                    value = -value;
                }

                int end = target.length();
                if(value == 0) {
                    target.setCharAt(end++, '0');
                } else {
                    boolean started = false;

                    for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
                        int digit;
                        if((digit = value / divisor) != 0 || started) {
                            // The minus sign is written just before the first digit.
                            if(negative && !started) {
                                target.setCharAt(end++, '-');
                            }

                            started = true;
                            target.setCharAt(end++, (char)(digit + 48));
                        }

                        value -= digit * divisor;
                    }
                }

                target.setLength(end);
                // Writing resumes after the number.
                pos = target.length();
            }

            escaped = false;
        } else {
            escaped = true;
        }
    }

    // Trims whatever target held beyond the formatted text.
    target.setLength(pos);
}

   public final void resetPaging()
   {
     this.pagedTextId = -1; //pages are recalculated on the next draw
    }

    public final void drawPage(int left, int top, int right, int bottom, int id) {
        // The page table is rebuilt only for a new id; otherwise the text is just rewrapped, since
        // other wrapText calls may have replaced currentText and lineOffsets.
        if(this.pagedTextId != id) {
            int areaHeight = bottom - top;
            int areaWidth = right - left;
            TextBuffer text = this.nextBuffer(id);
            // Text 20 is localized with the engine's locale before wrapping.
            if(id == 20) {
                text = text.localize(Engine.locale());
            }

            int lineCount = this.wrapText(text, 2, areaWidth);
            // Font layer 2 sets both the wrapping and the line height; the area must be at least
            // one line tall, since linesPerPage 0 makes the next division throw.
            int linesPerPage = areaHeight / this.getLineHeight(2);
            // Example: 25 lines at 10 per page give arrays of 3.
            this.pageStarts = new int[lineCount / linesPerPage + 1];
            this.pageLengths = new int[lineCount / linesPerPage + 1];
            int linesOnPage = 0;
            int page = 0;

            for(int line = 1; line < lineCount + 1; ++line) {
                if(linesOnPage == 0) {
                    // A line that starts with the separator is skipped when it would open a page,
                    // so no page begins with a blank line.
                    if(this.currentText.charAt(this.lineOffsets[line]) == '|') {
                        continue;
                    }

                    this.pageStarts[page] = line - 1;
                }

                ++linesOnPage;
                if(linesOnPage == linesPerPage) {
                    this.pageLengths[page] = linesOnPage;
                    ++page;
                    linesOnPage = 0;
                }
            }

            if(linesOnPage != 0) {
                this.pageLengths[page] = linesOnPage + 1;
                ++page;
            }

            this.pageCount = page;
            this.pageIndex = 0;
            this.pagedTextId = id;
        } else {
            TextBuffer text = this.nextBuffer(this.pagedTextId);
            if(this.pagedTextId == 20) {
                text = text.localize(Engine.locale());
            }

            this.wrapText(text, 2, right - left);
        }

       int firstLine = this.pageStarts[this.pageIndex];
       int pageLength = this.pageLengths[this.pageIndex];
       Platform.setFont(this.fontLayers[2]);
       int shown = Math.min(this.lineOffsets[0] - firstLine, pageLength);
       // Offset entries are one-based, hence firstLine + 1; anchor 20 is Graphics.TOP |
       // Graphics.LEFT.
       Platform.drawRows(this.currentText, this.lineOffsets, firstLine + 1, shown, left, top, 20);
    }

   public final void movePage(int delta) {
       this.pageIndex += delta;
       // Clamps the index into the range 0 to pageCount - 1.
       if(this.pageIndex < 0) {
           this.pageIndex = 0;
       }

       if(this.pageIndex >= this.pageCount) {
           this.pageIndex = this.pageCount - 1;
       }
   }

    public final boolean canMovePage(int delta) {
        int target = this.pageIndex + delta;
        // True only if movePage with the same delta would reach that page without clamping.
        return target >= 0 && target < this.pageCount;
    }

        public final TextBuffer formatPageNumber(TextBuffer target) {
        // The pooled array must be released after use; values 0 and 1 get the one-based page
        // number and the page count, so page index 1 of 3 gives 2 and 3.
        int[] values = IntPool.instance().take(2);
        values[0] = this.pageIndex + 1;
        values[1] = this.pageCount;
        this.formatTemplate(target, this.nextBuffer(7), values);
        IntPool.instance().release();
        return target;
    }

    /**
     * A new screen layout (the race sets 3 when it builds its view): the page table of the old
     * layout no longer fits the new text areas, so pages are recomputed on the next draw.
     */
    public final void setLayout(int layout) {
        resetPaging();
    }
}
