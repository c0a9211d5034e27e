/*
 * One image cut into frames of equal size, numbered left to right, then top to bottom. A frame
 * outside the image, or a missing image, draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private final int frameWidth;
    private final int frameHeight;
    private int frame;
    private int x;
    private int y;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (image == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        int columns = image.getWidth() / frameWidth;
        if (frame < 0 || columns == 0 || frame >= columns * (image.getHeight() / frameHeight)) {
            return;
        }
        // transform 0 draws the region as it is
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }
}
