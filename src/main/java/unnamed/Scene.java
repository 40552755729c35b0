package unnamed;

/**
 * The text view the screens receive (a RichTextView): text buffers, templates, drawing and
 * paging.
 */
public interface Scene {

    TextBuffer beginBuffer();

    TextBuffer nextBuffer(int id);

    void appendBufferAt(int id);

    void appendFragment(TextBuffer fragment);

    void appendString(String value);

    void appendInt(int value);

    void formatTemplate(TextBuffer target, TextBuffer template, int[] values);

    TextBuffer formatPageNumber(TextBuffer target);

    void drawString(TextBuffer text, int fontIndex, int x, int y, int anchor);

    void drawPage(int left, int top, int right, int bottom, int id);

    void movePage(int delta);

    boolean canMovePage(int delta);

    void setLayout(int layout);
}
