import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSlot {
    public SpriteAnimator animator;
    public short frame;
    public int bank;
    public int[] pixels;
    public byte[] frameIndices;
    public int cachedWidth;
    public int cachedHeight;
    public int variant;
    public int lastKey;
    public int currentSlot;

    public SpriteSlot(int bankIndex, int slot) {
        this.bank = bankIndex;
        this.variant = slot;
        this.animator = new SpriteAnimator(0, bank);
        this.frame = 0;
        this.pixels = null;
        // Seven slots are tracked; -1 marks a slot whose frame count has not yet been recorded.
        this.frameIndices = new byte[7];
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        this.lastKey = -1;
        if (this.frameIndices != null) {
            for (int i = 0; i < 7; i++) {
                this.frameIndices[0 + i] = -1;
            }
        }
    }

    public final void reset() {
        lastKey = -1;
    }

    /**
     * The key is seen as loaded only after a real load, since reset puts it back to -1.
     */
    private boolean isCurrent(int key) {
        return key == lastKey && lastKey >= 0;
    }

    private void syncBank() {
        if (variant >= 0) {
            Engine.sheets[bank].currentSlot = variant;
        }
    }

    public final void setSlot(int slot) {
        this.variant = slot;
        Engine.sheets[bank].currentSlot = slot;
    }

    public final void updateAnimator() {
        animator.update();
    }

    public final void draw(Graphics g, int slot) {
        syncBank();
        // The animator is drawn with flag 0 on the active slot and flag 1 on every other slot.
        setFlags(currentSlot == slot ? 0 : 1);
        animator.paint(g);
    }

    public final void drawSlot(Graphics g, int slot, int group) {
        // Check if slot is available in bank
        if (Engine.sheets[bank].slots[slot] == null) {
            return;
        }
        // Select slot in bank
        setSlot(slot);
        setFlags(currentSlot == group ? 0 : 1);
        animator.paint(g);
    }

    private void setFlags(int flags) {
        animator.flags = flags;
    }

    public final void setPosition(int x, int y) {
        animator.setPosition(x, y);
    }

    public final int getX() {
        return animator.getX();
    }

    public final int getY() {
        return animator.getY();
    }

    public final int getCollisionValue(int value, int id) {
        // A forced slot setting, when not -1, overrides the slot chosen by id.
        byte idx = (Settings.forcedSlot > -1) ? Tables.slotIndex[Settings.forcedSlot] : Tables.slotIndex[id];
        short slot = Tables.slotTable[idx][0][0];
        // A second column of 3 in the first row means the animation is taken from the second row
        // instead.
        if (Tables.slotTable[idx][0][1] == 3) {
            slot = Tables.slotTable[idx][1][0];
        }
        // Only parts of type 1 give a value: the part's X taken relative to the cell's offset, or
        // 0 if the part index is out of range.
        if (Engine.sheets[animator.bank].getPartType(Engine.sheets[animator.bank].getCell(slot, 0), value) != 1) {
            return 0;
        }
        return (Engine.sheets[animator.bank].getPartCount(Engine.sheets[animator.bank].getCell(slot, 0)) > value)
                ? Engine.sheets[animator.bank].getPartX(Engine.sheets[animator.bank].getCell(slot, 0), value)
                - Engine.sheets[animator.bank].getOffsetX(Engine.sheets[animator.bank].getCell(slot, 0))
                : 0;
    }

    public final void loadImage(String path, int offset, int[] dir, byte[][] frameData, int ext) {
        loadSpriteOnce(path, offset, dir, ext, false);
    }

    private void loadSpriteOnce(String path, int offset, int[] dir, int key, boolean forceReload) {
        // The sprite is loaded only when the key changes or a reload is forced; the file index
        // passed on is key + 1.
        if (forceReload || !isCurrent(key)) {
            syncBank();
            Engine.loadSprite(path, offset, dir, 1 + key, bank, true, true, true);
            lastKey = key;
            Engine.endLoad();
        }
    }

    public final void loadSprite(String path, int offset, int[] dir, int key, int group, boolean forceReload) {
        if (!forceReload && isCurrent(key)) {
            return;
        }
        syncBank();
        if (group == 0) {
            Engine.loadSprite(path, offset, dir, 1 + key, bank, true, true, true);
        }
        lastKey = key;
        Engine.endLoad();
    }

    public final void loadFrame(String path, int offset, int[] dir, int slot) {
        setSlot(slot);
        SpriteSheet sheet = Engine.sheets[bank];
        byte startFrame = Tables.defaultSlots[slot][0];
        // A start frame of -1 means the slot holds no sprite, so that slot is cleared.
        if (Tables.slotFrames[slot][startFrame] == -1) {
            Engine.sheets[bank].slots[slot] = null;
            return;
        }
        Engine.loadSprite(path, offset, dir, Tables.slotFrames[slot][startFrame], bank, true, true, true);
        sheet.setFrame(Tables.defaultSlots[slot][1], false);
        if (frameIndices[slot] == -1) {
            frameIndices[slot] = (byte) Engine.sheets[bank].slots[slot].frameCount;
        }
    }

    public final void release() {
        Engine.sheets[bank] = null;
        animator = null;
        pixels = null;
        frameIndices = null;
        cachedWidth = 0;
        cachedHeight = 0;
    }

    public final void clearPixels() {
        pixels = null;
    }

    public final void clearFrame(int index) {
        Engine.sheets[bank].slots[index] = null;
    }

    public final void copyPixels() {
        SpriteSheet sb = Engine.sheets[bank];
        ImageSet sl = sb.slots[variant];
        // Buffer sizes are fixed when the first copy is made; after that the cached size is used
        // even if a later slot has different dimensions.
        int len = cachedWidth * cachedHeight;
        if (pixels == null) {
            cachedWidth = sl.width;
            cachedHeight = sl.height;
            len = cachedWidth * cachedHeight;
            pixels = new int[len];
        }
        if (sl.frameCount == 1) {
            sl.images[0].getRGB(pixels, 0, cachedWidth, 0, 0, cachedWidth, cachedHeight);
            return;
        }
        for (int i = 0; i < len; i++) {
            pixels[i] = sl.palettes[sb.paletteIndices[variant]][sl.pixels[i] & 255];
        }
    }

    public final void applyTransparency(int slot) {
        SpriteSheet sb = Engine.sheets[bank];
        int len = cachedWidth * cachedHeight;
        setSlot(slot);
        ImageSet sl = sb.slots[variant];
        if (sl == null) {
            return;
        }
        if (pixels != null) {
            int[] pal = null;
            if (sl.frameCount == 1) {
                pal = new int[len];
                sl.images[0].getRGB(pal, 0, cachedWidth, 0, 0, cachedWidth, cachedHeight);
            }
            for (int i = 0; i < len; i++) {
                int p;
                if (sl.frameCount == 1) {
                    p = pal[i];
                } else {
                    p = sl.palettes[sb.paletteIndices[variant]][sl.pixels[i] & 255];
                }
                // Pixels equal to 0xFF00FF act as the transparent key and leave the pixel
                // underneath as it is.
                if (p != 0xFF00FF) {
                    pixels[i] = p;
                }
            }
        }
    }

    public final void commitImage() {
        SpriteSheet sb = Engine.sheets[bank];
        ImageSet sl = sb.slots[variant];
        if (sl != null) {
            sl.releaseData(false);
        } else {
            sl = sb.slots[variant] = new ImageSet();
            sl.frameCount = 1;
            sl.images = new Image[sl.frameCount];
            sl.format = 32;
            sl.width = cachedWidth;
            sl.height = cachedHeight;
            sb.paletteIndices[variant] = 0;
        }
        // If the image cannot be created, the pixel buffer is dropped and the slot is left with no
        // image.
        try {
            sl.images[0] = Image.createRGBImage(pixels, cachedWidth, cachedHeight, true);
        } catch (Exception e) {
            clearPixels();
            sl.images[0] = null;
        }
        sb.selectImage(0);
    }

    public final boolean isFinished() {
        return animator.finished;
    }

    public final void setFrame(int frame) {
        setFrameLooped(frame, animator.looping);
    }

    public final void setFrameLooped(int frameIndex, boolean reset) {
        frame = (short) frameIndex;
        animator.playFrame(frame, reset);
    }

    public final void setFrameKeepLoop(int animIndex) {
        animator.setFrame((short) animIndex, animator.looping);
    }

    public final void setLooping(boolean loop) {
        animator.looping = loop;
    }

    public final boolean isLooping() {
        return animator.looping;
    }

    public final int getCurrentFrame() {
        return animator.getDuration();
    }

    public final int getTickCount() {
        return animator.counter;
    }
}
