/*
 * A word-wrapped text box between two corners. The text is broken into lines at its line breaks
 * and, to fit the width, between words (or inside a word longer than a line); the box shows
 * visibleLines of them from the scroll line on, in the text colour Draw has selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each of setText, append, clear and setBounds ends in layoutText, so lines, totalLines,
 * visibleLines and the clamped scroll are rebuilt from the current text and box after every
 * change.
 */
public final class GameData {
    public int totalLines;
    public int visibleLines;
    private final StringBuffer text = new StringBuffer();
    private final Vector lines = new Vector();
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int scroll;

    /**
     * Layout and paint both use this font, so the widths measured while wrapping are the widths
     * that get drawn.
     */
    private static Font font() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void setText(String s) {
        text.setLength(0);
        append(s);
    }

    public void append(String s) {
        text.append(s);
        layoutText();
    }

    public void clear() {
        text.setLength(0);
        scroll = 0;
        layoutText();
    }

    public void setBounds(int x1, int y1, int x2, int y2, int flags) {
        left = x1;
        top = y1;
        right = x2;
        bottom = y2;
        layoutText();
    }

    public void layoutText() {
        Font font = font();
        int width = right - left;
        lines.removeAllElements();
        String all = text.toString();
        int start = 0;
        // The start <= length test lets a trailing line break add one empty last line: "ab\n"
        // gives "ab" then "". An empty text gives no lines at all.
        while (all.length() > 0 && start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            wrap(all.substring(start, end), font, width);
            start = end + 1;
        }
        totalLines = lines.size();
        // Only whole rows count, and there is never less than 1. A 100-pixel box with a 14-pixel
        // font shows 7, and a box whose bounds are not yet set still shows one.
        visibleLines = Math.max(1, (bottom - top) / font.getHeight());
        // Re-clamps the old scroll, since the new text or box may hold fewer lines.
        setScroll(scroll);
    }

    private void wrap(String paragraph, Font font, int width) {
        while (true) {
            int fit = 0;
            // Adds character widths until the total passes the width. The first character always
            // fits, so each line takes at least one. A width of 0 or less puts the whole paragraph
            // on one line.
            for (int w = 0; fit < paragraph.length(); fit++) {
                w += font.charWidth(paragraph.charAt(fit));
                if (fit > 0 && width > 0 && w > width) {
                    break;
                }
            }
            if (fit < paragraph.length()) {
                // Backs up to the last space at or before the overflowing character. With 6-pixel
                // characters and width 50, "hello world" overflows at index 8, and the space at 5
                // ends the line at "hello". With no space past index 0, the word is cut where it
                // overflowed.
                int space = paragraph.lastIndexOf(' ', fit);
                if (space > 0) {
                    fit = space;
                }
            }
            lines.addElement(paragraph.substring(0, fit));
            // Trimming drops the space at the break and any spaces around the rest.
            paragraph = paragraph.substring(fit).trim();
            if (paragraph.length() == 0) {
                return;
            }
        }
    }

    public void setScroll(int line) {
        // The upper bound is the first line of the last full page. When the text fits (totalLines
        // <= visibleLines), that bound is 0 or negative, so the result is 0.
        scroll = Math.max(0, Math.min(line, totalLines - visibleLines));
    }

    public void scrollLines(int n) {
        setScroll(scroll + n);
    }

    public void pageUp() {
        scrollLines(-visibleLines);
    }

    public void pageDown() {
        scrollLines(visibleLines);
    }

    /** True when the last line is in view. */
    public boolean isAtEnd() {
        return scroll + visibleLines >= totalLines;
    }

    public void scrollToTop() {
        scroll = 0;
    }

    public void paint(Graphics g, boolean centred, boolean scrollMarks) {
        Font font = font();
        g.setFont(font);
        int height = font.getHeight();
        for (int i = 0; i < visibleLines && scroll + i < totalLines; i++) {
            String line = (String) lines.elementAt(scroll + i);
            // Centred lines sit around the midpoint of left and right.
            int x = centred ? (left + right - font.stringWidth(line)) / 2 : left;
            Draw.drawString(g, line, x, top + i * height);
        }
        if (scrollMarks) {
            // Small triangles at the right edge, in the current colour: one pointing up while
            // lines lie above, one pointing down while lines lie below.
            if (scroll > 0) {
                g.fillTriangle(right - 6, top + 5, right, top + 5, right - 3, top);
            }
            if (!isAtEnd()) {
                g.fillTriangle(right - 6, bottom - 5, right, bottom - 5, right - 3, bottom);
            }
        }
    }
}
