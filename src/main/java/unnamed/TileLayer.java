/*
 * Paints a grid of tiles cut from one image, drawing only the cells that overlap the current clip.
 * Each tile is drawn by clipping to its cell, intersected with the caller's clip, and offsetting
 * the image so the wanted tile lands in that cell; the caller's clip is put back at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track's tile layer: cols by rows tiles, each an index into the tile images, which hold their
 * tiles side by side.
 */
public final class TileLayer extends Box {
    /** The clip paint puts back, shared like FrameSprite's. */
    private static final int[] savedClip = new int[4];
    private final byte[] tiles;
    private final int cols;
    private final Image[] images;
    private final int tileWidth;
    private final int tileHeight;

    public TileLayer(int cols, int rows, Image[] images, int tileWidth, int tileHeight) {
        super(cols * tileWidth, rows * tileHeight);
        this.cols = cols;
        this.images = images;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tiles = new byte[cols * rows];
    }

    public void setTile(int col, int row, byte tile) {
        tiles[row * cols + col] = tile;
    }

    public void paint(Graphics g) {
        int[] clip = savedClip;
        FontUtil.saveClip(g, clip);
        // Tiles are numbered row by row through images[0]: a 128-pixel-wide image of 32-pixel
        // tiles holds 4 per row, so tile 3 sits at column 3, row 0.
        int perRow = images[0].getWidth() / tileWidth;
        // Only the tiles under the clip are drawn.
        int firstCol = Math.max(0, (clip[0] - x) / tileWidth);
        int lastCol = Math.min(cols - 1, (clip[0] + clip[2] - x) / tileWidth);
        int firstRow = Math.max(0, (clip[1] - y) / tileHeight);
        int lastRow = Math.min(height / tileHeight - 1, (clip[1] + clip[3] - y) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = tiles[row * cols + col];
                int tx = x + col * tileWidth;
                int ty = y + row * tileHeight;
                FontUtil.setClip(g, tx, ty, tileWidth, tileHeight);
                // Intersecting with the saved clip keeps a cell at the layer's edge from painting
                // outside the caller's area.
                FontUtil.clipRect(g, clip[0], clip[1], clip[2], clip[3]);
                g.drawImage(images[0], tx - tile % perRow * tileWidth, ty - tile / perRow * tileHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        FontUtil.restoreClip(g, clip);
    }
}
