/*
 * Keeps a char array and a used length, and only the first length chars count for charAt, copy and
 * toString. append, setLength and setCharAt all go through ensureCapacity before writing, so the
 * array is replaced whenever it is too small. A write past the end pads the gap with '\0'.
 * localize hands back the same instance.
 */
package unnamed;

/**
 * Mutable character buffer. Unlike StringBuffer, setCharAt at or past the end grows the length
 * to that index + 1, which formatTemplate relies on.
 */
public final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        // A capacity of zero or less becomes one slot, so new char[] is never given a negative
        // size.
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public TextBuffer(String text) {
        this(text.length() + 16);
        append(text);
    }

    public int length() {
        return length;
    }

    // Shrinking truncates; growing extends with '\0'.
    public void setLength(int newLength) {
        ensureCapacity(newLength);
        // The gap is cleared because an earlier shrink leaves old chars past length, and growing
        // again would bring them back.
        for (int i = length; i < newLength; i++) {
            chars[i] = '\0';
        }
        length = newLength;
    }

    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return chars[index];
    }

    public void setCharAt(int index, char ch) {
        if (index >= length) {
            setLength(index + 1);
        }
        chars[index] = ch;
    }

    public TextBuffer append(TextBuffer text) {
        int added = text.length;
        ensureCapacity(length + added);
        // The count is read before ensureCapacity, so appending a buffer to itself copies its old
        // contents once.
        System.arraycopy(text.chars, 0, chars, length, added);
        length += added;
        return this;
    }

    public TextBuffer append(String text) {
        int added = text.length();
        ensureCapacity(length + added);
        text.getChars(0, added, chars, length);
        length += added;
        return this;
    }

    // Appends the decimal digits of value.
    public TextBuffer append(int value) {
        return append(Integer.toString(value));
    }

    public TextBuffer copy() {
        // The copy's capacity is exactly length (at least one), so its first append regrows it.
        TextBuffer result = new TextBuffer(length);
        System.arraycopy(chars, 0, result.chars, 0, length);
        result.length = length;
        return result;
    }

    // The text is kept as it is for every locale.
    public TextBuffer localize(Object locale) {
        return this;
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    private void ensureCapacity(int needed) {
        if (needed > chars.length) {
            // For example, a 16-char array that needs 20 grows to 34, and one that needs 50 grows
            // to exactly 50.
            int size = chars.length * 2 + 2;
            char[] grown = new char[size > needed ? size : needed];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }
}
