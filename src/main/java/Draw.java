/*
 * Drawing and resource helpers. Images come from the jar (null when missing, and a null image
 * draws nothing); while caching is on (setCaching(true)) loaded images are kept by name until
 * flushCache. Font images get ids from loadFontImage, which keeps the colour of each (its first
 * pixel) under its id. The shipped font images are blank, so text is
 * drawn with the Graphics' MIDP font whichever font id is selected; as a bitmap font draws in its
 * own colour, text drawn after setFont(id) takes the colour of that font image until a colour or a
 * MIDP font is chosen. Images take MIDP anchors, but 1 and 3 centre them on the screen. Text
 * anchors: 0, 20 and 128
 * draw at the top-left of (x, y); 1 centres horizontally, on x when 4 is also set and on the
 * screen, x as an offset, when it is not; 2 centres vertically on y.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Draw {
    private static final Hashtable cache = new Hashtable();
    private static final Vector fontColours = new Vector();
    private static boolean caching;
    private static int textColour = -1;
    private static Canvas canvas;

    public static void setCanvas(Canvas canvas) {
        Draw.canvas = canvas;
    }

    public static InputStream openStream(String name) {
        return Draw.class.getResourceAsStream(name);
    }

    public static byte[] loadBytes(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static Image loadImage(String name) {
        Image image = (Image) cache.get(name);
        if (image != null) {
            return image;
        }
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (caching) {
            cache.put(name, image);
        }
        return image;
    }

    public static void preloadFontImage(String name) {
        loadFontImage(name);
    }

    public static int loadFontImage(String name) {
        Image image = loadImage(name);
        Integer colour = null;
        if (image != null) {
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            colour = new Integer(pixel[0] & 0xffffff);
        }
        fontColours.addElement(colour);
        return fontColours.size() - 1;
    }

    public static void releaseFontImage(int id) {
        if (id >= 0 && id < fontColours.size()) {
            fontColours.setElementAt(null, id);
        }
    }

    public static void flushCache() {
        cache.clear();
    }

    public static void setCaching(boolean cacheOn) {
        caching = cacheOn;
    }

    /** How many of prefix + i + suffix exist, counting from i = start. */
    public static int countImages(String prefix, int start, String suffix) {
        int i = start;
        for (InputStream in; (in = openStream(prefix + i + suffix)) != null; i++) {
            try {
                in.close();
            } catch (IOException e) {
                // counted all the same
            }
        }
        return i - start;
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        if ((anchor & 3) != 0 && (anchor & 4) == 0) {
            // 1 and 3 centre on the screen, x and y as offsets
            x += (anchor & 1) != 0 ? (canvas.getWidth() - image.getWidth()) / 2 : 0;
            y += (anchor & 2) != 0 ? (canvas.getHeight() - image.getHeight()) / 2 : 0;
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawImage(image, x, y, anchor);
    }

    public static void setColor(Graphics g, int rgb) {
        textColour = -1;
        g.setColor(rgb);
    }

    public static void setColorRgb(Graphics g, int r, int green, int b) {
        textColour = -1;
        g.setColor(r, green, b);
    }

    public static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static Font loadFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics g, Font font) {
        textColour = -1;
        g.setFont(font);
    }

    /** Selects the font image used for text from now on, and with it the text colour. */
    public static void setFont(int id) {
        Integer colour = id >= 0 && id < fontColours.size() ? (Integer) fontColours.elementAt(id) : null;
        textColour = colour == null ? -1 : colour.intValue();
    }

    /** Draws s with its top-left at (x, y), in the selected font image's colour while that holds. */
    static void drawString(Graphics g, String s, int x, int y) {
        int colour = g.getColor();
        if (textColour >= 0) {
            g.setColor(textColour);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
    }

    public static Font fontOf(Graphics g) {
        return g.getFont();
    }

    public static int textWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Font font = g.getFont();
        if ((anchor & 1) != 0) {
            x = (anchor & 4) != 0 ? x - font.stringWidth(s) / 2 : x + (canvas.getWidth() - font.stringWidth(s)) / 2;
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        }
        drawString(g, s, x, y);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawText(g, String.valueOf(c), x, y, anchor);
    }

    public static void drawTextRange(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        drawText(g, s.substring(offset, offset + length), x, y, anchor);
    }

    /** True when the phone's language is written right to left. */
    public static boolean isMirrored() {
        String locale = System.getProperty("microedition.locale");
        return locale != null && (locale.startsWith("ar") || locale.startsWith("he"));
    }

    public static String decodeText(String s) {
        return s;
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // the record is not kept
        }
    }
}
