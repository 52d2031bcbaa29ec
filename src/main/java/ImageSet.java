/*
 * Loads a frame set from DataReader and turns its frames into drawable Images on demand.
 * loadFrames reads a header byte whose low four bits give the frame count and bits 4–5 the format.
 * Format 32 brings per-frame palettes and one byte per pixel, which buildImage turns into RGB
 * images. Format 0 brings one encoded image blob, and each frame is a block of frameSize bytes
 * that decodeFrame writes into the blob at offset 33 before Image.createImage decodes it.
 * selectFrame decodes a frame once, caches it and makes it current for the draw methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    private static final int MODE_RGB8888 = 32;
    private static final int HFLIP = 1;
    private static final int VFLIP = 2;
    private static final int ROTATE = 8;

    public Image[] images;
    public byte[] pixels;
    public byte[][] framePixels;
    public int width;
    public int height;
    public int dataSize;
    public int[][] palettes;
    public byte format;
    public int frameCount;
    /**
     * Stays -1 until a frame is selected; drawClipped then selects frame 0 first, but drawAt does
     * not.
     */
    public int currentFrame = -1;
    public int frameSize;
    public int paletteSize;

    /**
     * Reads, in order, the palette length (0 stands for 256), frameCount palettes of that length,
     * then width, height and width*height palette indices into pixels, so frameCount must already
     * be set.
     */
    private void readPalettes(boolean mixedEndian) {
        paletteSize = DataReader.readShort();
        if (paletteSize == 0) {
            paletteSize = 256;
        }
        palettes = new int[frameCount][paletteSize];
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < paletteSize; j++) {
                palettes[i][j] = DataReader.readInt();
            }
        }
        width = DataReader.readUnsignedShort();
        height = DataReader.readUnsignedShort();
        pixels = new byte[width * height];
        // In this layout each row arrives from right to left, so each byte goes to its column.
        if (mixedEndian) {
            for (int y = 0; y < height; y++) {
                for (int x = width - 1; x >= 0; x--) {
                    pixels[y * width + x] = DataReader.readByte();
                }
            }
        } else {
            for (int i = 0; i < width * height; i++) {
                pixels[i] = DataReader.readByte();
            }
        }
    }

    private void buildImage(int frame) {
        int[] rgb = new int[width * height];
        int count = width * height;
        for (int i = 0; i < count; i++) {
            // & 255 turns the signed byte into an index 0..255; createRGBImage with alpha
            // processing on keeps each palette entry's top byte as alpha.
            rgb[i] = palettes[frame][pixels[i] & 255];
        }
        images[frame] = Image.createRGBImage(rgb, width, height, true);
        System.gc();
    }

    private void drawRegionFlipped(Graphics g, int x, int y, int w, int h, int flipFlags, int destX, int destY, int anchor) {
        int mode = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Maps the three flag bits to a Sprite transform, one branch per combination: for example
        // HFLIP|VFLIP gives TRANS_ROT180, ROTATE alone gives TRANS_ROT270, and no bits gives
        // TRANS_NONE.
        if ((flipFlags & ROTATE) != 0 && (flipFlags & HFLIP) == 0 && (flipFlags & VFLIP) == 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
        } else if ((flipFlags & ROTATE) == 0 && (flipFlags & HFLIP) != 0 && (flipFlags & VFLIP) != 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if ((flipFlags & ROTATE) != 0 && (flipFlags & HFLIP) != 0 && (flipFlags & VFLIP) != 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        } else if ((flipFlags & ROTATE) == 0 && (flipFlags & HFLIP) == 0 && (flipFlags & VFLIP) != 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        } else if ((flipFlags & ROTATE) != 0 && (flipFlags & HFLIP) == 0 && (flipFlags & VFLIP) != 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
        } else if ((flipFlags & ROTATE) == 0 && (flipFlags & HFLIP) != 0 && (flipFlags & VFLIP) == 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if ((flipFlags & ROTATE) != 0 && (flipFlags & HFLIP) != 0 && (flipFlags & VFLIP) == 0) {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
        } else {
            mode = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        g.drawRegion(images[currentFrame], x, y, w, h, mode, destX, destY, anchor);
    }

    public final void load(boolean keepData) {
        loadFrames(keepData, false);
    }

    public final void loadFrames(boolean keepData, boolean mixedEndian) {
        byte header = DataReader.readByte();
        frameCount = header & 0x0F;
        format = (byte) (header & 0x30);
        if (format == MODE_RGB8888) {
            readPalettes(mixedEndian);
        }
        images = new Image[frameCount];
        // The blob is kept whole in pixels; its width and height are read big-endian from its
        // bytes 18–19 and 22–23.
        if (format == 0) {
            dataSize = DataReader.readInt();
            frameSize = DataReader.readUnsignedShort();
            pixels = DataReader.readBytes(dataSize);

            width = (pixels[18] & 0xFF) << 8;
            width |= pixels[19] & 0xFF;
            height = (pixels[22] & 0xFF) << 8;
            height |= pixels[23] & 0xFF;

            if (frameCount > 1) {
                framePixels = new byte[frameCount][];
                // Frame 0's block is copied out of the blob itself, so that decodeFrame can write
                // it back after another frame has replaced those bytes; later frames follow the
                // blob in the stream.
                framePixels[0] = new byte[frameSize];
                for (int i = 0; i < frameSize; i++) {
                    framePixels[0][i] = pixels[33 + i];
                }
                for (int i = 1; i < frameCount; i++) {
                    framePixels[i] = DataReader.readBytes(frameSize);
                }
            } else if (keepData) {
                framePixels = new byte[1][frameSize];
                for (int i = 0; i < frameSize; i++) {
                    framePixels[0][i] = pixels[33 + i];
                }
            }
        }

        // A single frame is decoded right away and pixels dropped, with palettes and framePixels
        // dropped too unless keepData; multi-frame sets keep all source data, which decodeFrame
        // needs later.
        if (frameCount == 1) {
            selectFrame(0);
            releaseData(keepData);
        }
    }

    public final void selectFrame(int index) {
        if (index >= frameCount) {
            return;
        }
        // Decoding happens only on first use; releaseFrame clears the cache entry so the next call
        // decodes again.
        if (images[index] == null) {
            decodeFrame(index);
        }
        currentFrame = index;
    }

    private void decodeFrame(int index) {
        if (index >= frameCount) {
            return;
        }
        if (format == MODE_RGB8888) {
            if (images[index] == null) {
                buildImage(index);
            }
            return;
        }
        // With one frame the blob already holds frame 0's block, so it is decoded as is.
        if (frameCount > 1) {
            for (int i = 0; i < frameSize; i++) {
                pixels[33 + i] = framePixels[index][i];
            }
        }
        images[index] = Image.createImage(pixels, 0, dataSize);
    }

    public final void drawAt(Graphics g, int x, int y, int anchor) {
        g.drawImage(images[currentFrame], x, y, anchor);
    }

    public final void drawClipped(Graphics g, int x, int y, int w, int h, int flags, int ax, int ay, int anchor) {
        if (currentFrame < 0) {
            selectFrame(0);
        }
        // Clamps the source rectangle to the image: for example x = -3, w = 10 on a 20-wide image
        // becomes x = 0, w = 7, and a rectangle wholly outside draws nothing.
        if (x >= width || y >= height) {
            return;
        }
        if (x + w <= 0 || y + h <= 0) {
            return;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w >= width) {
            w = width - x;
        }
        if (y + h >= height) {
            h = height - y;
        }
        if (format == MODE_RGB8888) {
            drawRegionFlipped(g, x, y, w, h, flags, ax, ay, anchor);
            return;
        }
        // The whole image is drawn shifted by (x, y), so with a top-left anchor source point (x,
        // y) lands at (ax, ay), and the w by h clip at (ax, ay) cuts away the rest.
        g.setClip(ax, ay, w, h);
        if ((flags & HFLIP) != 0) {
            return;
        }
        g.drawImage(images[currentFrame], ax - x, ay - y, anchor);
    }

    public final void releaseFrame(int index) {
        images[index] = null;
    }

    public final void releaseData(boolean keepFrames) {
        if (!keepFrames) {
            palettes = null;
            framePixels = null;
        }
        pixels = null;
        System.gc();
    }
}
