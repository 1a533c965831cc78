/*
 * Draws a rectangular sprite in one of two modes: as cells of a grid cut from sheet images, or
 * from frame rectangles read out of the shared byte table Assets.getData(0) at dataOffset. A
 * sprite built with a GameView and no images hands its drawing to that renderer. setImages fills
 * frameBounds with each image's width and running frame totals, and paint uses it to find which
 * image holds currentFrame. An optional frameTable of (duration, frame) pairs can drive
 * currentFrame through advance and reset. paint saves the clip into the static savedClip before
 * drawing and restores it afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite extends Box {
    /**
     * One buffer shared by every instance, so each paint call must restore from it before another
     * sprite paints.
     */
    protected static int[] savedClip = new int[4];
    protected GameView renderer;
    protected Image[] frames;
    protected int currentFrame;
    protected int frameCount;
    /**
     * Two ints per image: the image width in pixels, then the running frame total through that
     * image in grid mode, or -1 in table mode.
     */
    protected int[] frameBounds;
    /**
     * Pairs of (duration in ticks, frame number); frameIndex points at a duration, so it stays
     * even.
     */
    private int[] frameTable;
    private int frameIndex;
    /**
     * Bit 128 makes paint call advance on each draw, and bit 2 makes the table start over after
     * its last pair; init sets the value 1, which sets neither bit.
     */
    private int animFlags;
    private int frameTicks;
    /**
     * -1 selects grid mode; otherwise this is the start of the sprite's record, where bytes 0 to 3
     * are width, height, set count and frame count, 7-byte sets start at byte 5, and 2-byte frame
     * definitions follow them.
     */
    protected int dataOffset;

    /**
     * No images are given, so frames stays null and paint passes the sprite to
     * gameView.paintSprite.
     */
    public FrameSprite(GameView gameView, int width, int height) {
        super(width, height);
        renderer = gameView;
        init(null, -1, false);
    }

    public FrameSprite(Image[] images, int offset) {
        super(Assets.getData(0)[offset], Assets.getData(0)[offset + 1]);
        init(images, offset, false);
    }

    /**
     * Grid mode with a single image; if width and height equal the image size, there is exactly
     * one frame.
     */
    public FrameSprite(Image image, int width, int height) {
        super(width, height);
        init(new Image[]{image}, -1, false);
    }

    public int getCenterX() {
        return x + width / 2;
    }

    public int getCenterY() {
        return y + super.height / 2;
    }

    /**
     * Every constructor here passes false for skipImages, so any images given are installed;
     * setImages reads dataOffset, so dataOffset is assigned first.
     */
    private void init(Image[] images, int dataOffset, boolean skipImages) {
        this.dataOffset = dataOffset;
        if (images != null && !skipImages) {
            setImages(images);
        }
        animFlags = 1;
    }

    public final void paint(Graphics g) {
        if (super.visible) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipX2 = g.getClipX();
            int clipY2 = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // A sprite whose box lies wholly outside the current clip returns before the clip is
            // changed.
            if (x + width < clipX2 || y + super.height < clipY2 || x >= clipX2 + clipWidth
                    || y >= clipY2 + clipHeight) {
                return;
            }

            FontUtil.saveClip(g, savedClip);

            if (frames == null) {
                renderer.paintSprite(g, this);
            } else {
                int currentFrame;
                int frame = 0;

                if (frameTable != null) {
                    // While a table is set, its frame replaces currentFrame on every draw, so a
                    // value from setFrame does not last.
                    currentFrame = frameTable[frameIndex + 1];

                    if (currentFrame != this.currentFrame) {
                        this.currentFrame = currentFrame;
                    }

                    if ((animFlags & 128) != 0) {
                        advance(Assets.tickDelta);
                    }
                }

                currentFrame = this.currentFrame;
                int imageIndex;
                int transform = 0;

                if (dataOffset == -1) {
                    int frameStart = 0;

                    // The loop stops at the first image whose running total exceeds currentFrame.
                    // With images of 4 and 6 cells, the totals are 4 and 10, so frame 7 lands in
                    // image 1 at local frame 7 - 4 = 3. currentFrame must stay below frameCount.
                    for (imageIndex = 0;
                         currentFrame >= frameBounds[2 * imageIndex + 1];
                         imageIndex++) {
                        frameStart = frameBounds[2 * imageIndex + 1];
                    }

                    frame = currentFrame - frameStart;
                } else {
                    byte[] pd = Assets.getData(0);
                    int setCount = pd[dataOffset + 2];
                    // Frame definitions follow the sets: with 3 sets and frame 2, this is
                    // dataOffset + 5 + 21 + 4 = dataOffset + 30. From here on, frame holds the
                    // definition's set index.
                    int frameDefinition = dataOffset + 5 + 7 * setCount + 2 * currentFrame;
                    frame = pd[frameDefinition];
                    int setImage = pd[dataOffset + 5 + 7 * frame];

                    if ((pd[frameDefinition + 1] & 0x4) != 0)
                    {
                        transform += DirectGraphics.FLIP_HORIZONTAL;
                    }

                    imageIndex = setImage;
                }

                int imageWidth = frameBounds[2 * imageIndex + 0];

                if (dataOffset == -1) {
                    // Cells are numbered row by row. Example: a 64-wide image with 16-wide cells
                    // has 4 columns, so frame 5 gives srcX 16 and srcY one cell height. Clipping
                    // to the sprite box lets only that cell show.
                    int srcX = frame % (imageWidth / width) * width;
                    int srcY = frame / (imageWidth / width) * super.height;
                    FontUtil.setClip(g, x, y, width, super.height);
                    FontUtil.clipRect(g, clipX, clipY, clipWidth, clipHeight);
                    g.drawImage(frames[imageIndex], x - srcX,
                            y - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    byte[] data = Assets.getData(0);
                    int frameSetOffset = dataOffset + 5 + 7 * frame;
                    // Masking with 0xFF reads each byte as 0 to 255.
                    int srcX = data[frameSetOffset + 1] & 0xFF;
                    int srcY = data[frameSetOffset + 2] & 0xFF;
                    int w = data[frameSetOffset + 3] & 0xFF;
                    int h = data[frameSetOffset + 4] & 0xFF;
                    int offsetX = data[frameSetOffset + 5] & 0xFF;
                    int offsetY = data[frameSetOffset + 6] & 0xFF;
                    if (transform != 0) {
                        // When flipped, both the source rectangle and its placement are mirrored.
                        // Example: image width 100, srcX 10 and w 20 give flippedSrcX 70; sprite
                        // width 32 and offsetX 4 give flippedOffsetX 8.
                        int flippedSrcX = imageWidth - srcX - w;
                        int flippedOffsetX = width - w - offsetX;
                        FontUtil.setClip(g, x + flippedOffsetX, y + offsetY, w, h);
                        FontUtil.clipRect(g, clipX, clipY, clipWidth, clipHeight);
                        DirectUtils.getDirectGraphics(g).drawImage(frames[imageIndex],
                                x - flippedSrcX + flippedOffsetX, y - srcY + offsetY, Graphics.LEFT | Graphics.TOP, transform);
                    } else {
                        FontUtil.setClip(g, x + offsetX, y + offsetY, w, h);
                        FontUtil.clipRect(g, clipX, clipY, clipWidth, clipHeight);
                        g.drawImage(frames[imageIndex], x - srcX + offsetX,
                                y - srcY + offsetY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            FontUtil.restoreClip(g, savedClip);
        }
    }

    /**
     * frameTicks is not cleared when a step is taken, so durations act as running tick totals. At
     * the last pair the method returns without adding delta, and it starts over only when bit 2 is
     * set.
     */
    public void advance(int delta) {
        int duration = frameTable[frameIndex];
        if (frameTicks >= duration) {
            if (frameTable.length - frameIndex == 2) {
                if ((animFlags & 2) != 0) {
                    reset();
                }
                return;
            }
            frameIndex += 2;
        }
        frameTicks += delta;
    }

    public void reset() {
        frameTicks = 0;
        frameIndex = 0;
    }

    public void setFrame(int frame) {
        currentFrame = frame;
    }

    /**
     * In grid mode each image adds (width / cell width) * (height / cell height) frames, so a
     * 64x32 image with 16x16 cells adds 8. In table mode the count comes from the record's byte 3
     * instead.
     */
    public void setImages(Image[] frames) {
        int frameCount = frames.length;
        frameBounds = new int[2 * frameCount];
        this.frameCount = 0;

        for (int index = 0; index < frameCount; ++index) {
            Image image = frames[index];
            int width = image.getWidth();
            int height = image.getHeight();

            if (dataOffset == -1) {
                this.frameCount += (width / this.width) * (height / super.height);
                frameBounds[2 * index + 1] = this.frameCount;
            } else {
                frameBounds[2 * index + 1] = -1;
            }
            frameBounds[2 * index + 0] = width;
        }

        if (dataOffset != -1) {
            this.frameCount = Assets.getData(0)[dataOffset + 3];
        }
        this.frames = frames;
    }
}
