/*
 * Draws one frame of a sprite sheet cut into a grid of frameWidth by frameHeight cells, numbered
 * row by row. Callers set the frame and the top-left origin; painting clips to a single cell and
 * shifts the whole sheet so that cell lands at the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{

    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;
    public int frameCount;
    private int originX;
    private int originY;
    private int frame;
    private Image image;
    private boolean active = true;

    SpriteAnimation(Image animationImage, int frameWidth, int frameHeight)
    {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Clamped to at least one so that frameCount and the modulo in paint stay nonzero for
        // images smaller than a frame.
        columns = animationImage.getWidth() / frameWidth;
        if (columns < 1) columns = 1;
        rows = animationImage.getHeight() / frameHeight;
        if (rows < 1) rows = 1;
        frameCount = columns * rows;
        image = animationImage;
    }

    void setFrame(int frame)
    {
        // Wraps past the end: with 6 frames, setFrame(8) shows frame 2.
        this.frame = frame % frameCount;
    }

    void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    void paint(Graphics g)
    {
        if (!active || image == null) return;
        int col = frame % columns;
        // With 3 columns, frame 4 gives col 1, row 1, so the sheet is drawn one frame left and one
        // frame up from the origin.
        int row = frame / columns % rows;
        g.setClip(originX, originY, frameWidth, frameHeight);
        // Anchor 20 is TOP|LEFT; the clip is reset afterwards so later drawing is not limited to
        // this cell.
        g.drawImage(image, originX - col * frameWidth, originY - row * frameHeight, 20);
        g.setClip(0, 0, 176, 220);
    }

    void paintClipped(Graphics g, int clipHeight)
    {
        if (!active || image == null) return;
        int col = frame % columns;
        int row = frame / columns % rows;
        // Shortens the visible cell by clipHeight pixels from the bottom, for example to show the
        // sprite sinking behind something.
        g.setClip(originX, originY, frameWidth, frameHeight - clipHeight);
        g.drawImage(image, originX - col * frameWidth, originY - row * frameHeight, 20);
        g.setClip(0, 0, 176, 220);
    }
}
