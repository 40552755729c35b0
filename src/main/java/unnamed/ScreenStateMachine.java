package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Table-driven screen and menu machine: one table row per state id. It paints the current
 * state's layout and calls the screen back for fields, commands, layers, keys and actions.
 *
 * The table comes from /layouts2.bin, a plain text file (see its head). A table row is
 * {state, popup, title, slide ms, next state, delay ms, first element, element count}. State
 * changes asked for by go, push, replace, finish and jump are queued and made by the next update,
 * which then calls screen.enterState(state) for an entered state.
 */
public final class ScreenStateMachine {
    // Current state id.
    public int state = -1;
    public int[][] table;
    // 1 while the state slides in, 2 while it is shown; a screen sets 3 to close the top popup.
    public int phase;
    // Set by the screen when it used the key.
    public boolean consumed;
    // The screen called back; the engine sets it whenever the screen changes.
    BaseScreen screen;

    // Element rows: {type, values...}; types are the first letters of the layout lines.
    private int[][] elements;
    // Open states: stack[0] is the full screen, the rest are popups over it.
    private int[] stack = new int[8];
    private int depth;
    // States entered on the way to the current one; going back to a listed state cuts the list.
    private int[] history = new int[32];
    private int visited;
    // Queued change: 1 go, 2 push, 3 replace, 4 finish, 5 go without slide; 0 none.
    private int pendingKind;
    private int pendingState;
    private int focus;
    private int elapsed;
    private int slide;
    private int animation = -1;
    private int animationTime;

    private static final int ANIMATION_MS = 200;

    public ScreenStateMachine() {
        Vector rows = new Vector();
        Vector items = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(GameResources.resourcePaths[53]);
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            int[] row = null;
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i < text.length() && text.charAt(i) != '\n') {
                    continue;
                }
                String line = text.toString().substring(start, i).trim();
                start = i + 1;
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] words = line.split("\\s+");
                int[] values = new int[words.length];
                values[0] = words[0].charAt(0);
                for (int w = 1; w < words.length; w++) {
                    values[w] = Integer.decode(words[w]).intValue();
                }
                if (values[0] == 'S') {
                    row = new int[] {values[1], values[2], values[3], values[4], values[5], values[6], items.size(), 0};
                    rows.addElement(row);
                } else {
                    items.addElement(values);
                    row[7]++;
                }
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        table = new int[rows.size()][];
        rows.copyInto(table);
        elements = new int[items.size()][];
        items.copyInto(elements);
    }

    public void update(int dt) {
        elapsed += dt;
        if (animation != -1) {
            animationTime += dt;
            if (animationTime >= ANIMATION_MS) {
                // A slide-out (9 or 11) ends: the screen applies what it had pending.
                animation = -1;
                screen.commitPendingSlot();
            }
        }
        int row = indexOf(state);
        if (phase == 1 && elapsed >= slide) {
            phase = 2;
        }
        if (phase == 3) {
            phase = 2;
            finish();
        }
        if (pendingKind == 0 && row != -1 && table[row][4] != -1 && elapsed >= table[row][5]) {
            go(table[row][4]);
        }
        if (pendingKind == 0) {
            return;
        }
        int kind = pendingKind;
        int target = pendingState;
        pendingKind = 0;
        if (kind == 4) {
            if (depth > 1) {
                depth--;
                if (visited > 0 && history[visited - 1] == state) {
                    visited--;
                }
                state = stack[depth - 1];
                focus = firstItem(0, 1);
            }
            return;
        }
        if (kind == 1 || kind == 5) {
            depth = 0;
        } else if (kind == 3) {
            depth--;
        }
        stack[depth++] = target;
        int at = visited;
        while (kind != 2 && kind != 3 && at > 0 && history[at - 1] != target) {
            at--;
        }
        if (at > 0 && kind != 2 && kind != 3) {
            visited = at;
        } else if (visited < history.length) {
            history[visited++] = target;
        }
        state = target;
        elapsed = 0;
        row = indexOf(target);
        slide = kind != 5 && row != -1 && screen.getNavigationCode(target) == -2 ? table[row][3] : 0;
        phase = slide > 0 ? 1 : 2;
        focus = firstItem(0, 1);
        screen.enterState(target);
    }

    public void go(int id) {
        pendingKind = 1;
        pendingState = id;
    }

    public void push(int id) {
        pendingKind = 2;
        pendingState = id;
    }

    public void replace(int id) {
        pendingKind = 3;
        pendingState = id;
    }

    public void finish() {
        pendingKind = 4;
    }

    // Leaves every popup and all but the first keep entries of the history, then goes to state id.
    public void jump(int keep, int id) {
        visited = Math.min(visited, keep);
        go(id);
    }

    // The current state hides at once (no slide) and state id shows.
    public void hide(int id) {
        pendingKind = 5;
        pendingState = id;
    }

    /**
     * Slide animations of the fields marked to slide: 8 in from the left, 9 out to the left, 10
     * in from the right, 11 out to the right. The screen's commitPendingSlot runs when one ends.
     * Other ids name no animation of this table.
     */
    public void animate(int id) {
        if (id >= 8 && id <= 11) {
            animation = id;
            animationTime = 0;
        }
    }

    public int indexOf(int stateId) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == stateId) {
                return i;
            }
        }
        return -1;
    }

    public boolean isBusy() {
        return animation != -1 || phase == 1;
    }

    public boolean isQueued() {
        return pendingKind != 0;
    }

    /**
     * Reads the key mask keys[index] (keys pressed since the last frame): UP and DOWN move the
     * focus over the enabled items, a key bound in the state fires its action, FIRE fires the
     * focused item, the soft keys (bits 17 and 18) also go to screen.handleSoftKey. The screen's
     * onKey(key) may clear consumed to leave a key to the screen.
     */
    public void handleKeys(int index, int[] keys) {
        int row = indexOf(state);
        if (row == -1 || isBusy() || isQueued()) {
            return;
        }
        for (int key = 0; key <= 18 && !isQueued(); key++) {
            if ((keys[index] & 1 << key) == 0) {
                continue;
            }
            consumed = true;
            screen.onKey(key);
            if (!consumed) {
                continue;
            }
            if (key == 17 || key == 18) {
                screen.handleSoftKey(key);
            }
            int[] binding = binding(key);
            if (binding != null) {
                fire(binding[3], binding[4]);
            } else if (key == 13 || key == 14) {
                int next = firstItem(focus + (key == 13 ? -1 : 1), key == 13 ? -1 : 1);
                focus = next != -1 ? next : firstItem(key == 13 ? itemCount() - 1 : 0, key == 13 ? -1 : 1);
            } else if (key == 12 && focus != -1) {
                int[] item = item(focus);
                fire(item[6], item[7]);
            }
        }
    }

    // The whole layout: the full screen and every popup over it, then the soft-key labels.
    public void paintLayer(Graphics graphics, int x1, int y1, int x2, int y2) {
        Platform.graphics = graphics;
        for (int level = 0; level < depth; level++) {
            int row = indexOf(stack[level]);
            if (row == -1) {
                continue;
            }
            int shift = level == depth - 1 && phase == 1 ? (x2 - x1) * Math.max(0, slide - elapsed) / slide : 0;
            paintState(graphics, row, level == depth - 1, shift, x1, y1, x2);
        }
        int row = indexOf(state);
        if (row == -1 || screen.getOptionCode(state) != -3) {
            return;
        }
        for (int e = table[row][6]; e < table[row][6] + table[row][7]; e++) {
            int[] k = elements[e];
            if (k[0] == 'K' && k[1] >= 17 && k[2] >= 0 && screen.getCommandState(k[5]) != -1) {
                graphics.setColor(0xFFFFFF);
                TextBuffer label = screen.richText.nextBuffer(k[2]);
                screen.richText.drawString(label, 1, k[1] == 17 ? x1 + 3 : x2 - 3, y2 - 3,
                        Graphics.BOTTOM | (k[1] == 17 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }

    public boolean hasVisited(int stateId) {
        for (int i = 0; i < visited; i++) {
            if (history[i] == stateId) {
                return true;
            }
        }
        return false;
    }

    // The map may move: no popup covers the state and nothing slides.
    public boolean canScroll() {
        return depth == 1 && !isBusy();
    }

    // The action a key fires in the current state (FIRE: the focused item's), or -1.
    public int getKeyAction(int key) {
        int[] binding = binding(key);
        if (binding != null) {
            return binding[3];
        }
        return key == 12 && focus != -1 ? item(focus)[6] : -1;
    }

    /**
     * Actions 0 and up go to screen.handleAction; the machine's own: -1 closes the top popup,
     * -2 goes to state arg, -3 pushes state arg; -4 does nothing (a soft key that only names what
     * the screen's handleSoftKey does).
     */
    private void fire(int action, int arg) {
        if (action >= 0) {
            screen.handleAction(action, (short) arg);
        } else if (action == -1) {
            finish();
        } else if (action == -2) {
            go(arg);
        } else if (action == -3) {
            push(arg);
        }
    }

    private void paintState(Graphics g, int row, boolean top, int shift, int x1, int y1, int x2) {
        Scene text = screen.richText;
        for (int e = table[row][6]; e < table[row][6] + table[row][7]; e++) {
            int[] v = elements[e];
            switch (v[0]) {
                case 'L':
                    // Text a layer draws (help pages) is white, as every other text of the layout.
                    g.setColor(0xFFFFFF);
                    screen.paintLayer(g, v[1], v[2] + shift, v[3], v[4] + shift, v[5]);
                    break;
                case 'O':
                    screen.paintOverlay(g, v[1], v[2] + shift, v[3]);
                    break;
                case 'B':
                    g.setColor(v[5]);
                    g.fillRect(v[1] + shift, v[2], v[3] - v[1], v[4] - v[2]);
                    break;
                case 'T':
                case 'F': {
                    int dx = shift;
                    if (v[0] == 'F' && v.length > 6 && v[6] != 0 && animation != -1) {
                        // 9 and 11 slide out, 8 and 10 slide in; 8 and 9 move to the left side.
                        int way = (animation & 1) != 0 ? animationTime : ANIMATION_MS - animationTime;
                        dx += (animation == 8 || animation == 9 ? -240 : 240) * way / ANIMATION_MS;
                    }
                    g.setColor(0xFFFFFF);
                    TextBuffer shown = v[0] == 'T' ? text.nextBuffer(v[1]) : screen.getLabel(v[1]);
                    text.drawString(shown, v[4], v[2] + dx, v[3], v[5]);
                    break;
                }
                case 'I': {
                    if (screen.getCommandState(v[8]) == -1) {
                        break;
                    }
                    TextBuffer shown = v[1] >= 0 ? text.nextBuffer(v[1]) : screen.getLabel(-v[1]);
                    if (top && focus == e - table[row][6]) {
                        g.setColor(0x2050A0);
                        g.fillRect(x1 + 16 + shift, v[3] - 2, x2 - x1 - 32, Platform.currentFontHeight() + 2);
                    }
                    g.setColor(0xFFFFFF);
                    text.drawString(shown, v[4], v[2] + shift, v[3], v[5]);
                    break;
                }
                default:
                    break;
            }
        }
        // The title goes over the layers (a full-screen background would hide it).
        if (table[row][2] >= 0) {
            g.setColor(0xFFFFFF);
            text.drawString(text.nextBuffer(table[row][2]), 1, shift + (x1 + x2) / 2, y1 + 6, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int itemCount() {
        int row = indexOf(state);
        return row == -1 ? 0 : table[row][7];
    }

    // The element row of the current state's item at index (an index within the state).
    private int[] item(int index) {
        return elements[table[indexOf(state)][6] + index];
    }

    // The first enabled item from index on, stepping by step, or -1.
    private int firstItem(int index, int step) {
        for (int i = index; i >= 0 && i < itemCount(); i += step) {
            int[] v = item(i);
            if (v[0] == 'I' && screen.getCommandState(v[8]) != -1) {
                return i;
            }
        }
        return -1;
    }

    // The enabled K binding of key in the current state, or null.
    private int[] binding(int key) {
        for (int i = 0; i < itemCount(); i++) {
            int[] v = item(i);
            if (v[0] == 'K' && v[1] == key && screen.getCommandState(v[5]) != -1) {
                return v;
            }
        }
        return null;
    }
}
