/*
 * Binds one SpriteAnimator to the sheet Engine.sprites[bank] and to one of its players, chosen by
 * variant. Loading goes through Engine.loadSpriteInto, and loadSpriteOnce and loadSprite skip it
 * when the key matches lastKey. A created wrestler (key 10 and up) is built from seven layers
 * instead: copyPixels copies layer 0 into the int buffer pixels, applyTransparency lays each later
 * layer over it, and commitImage turns the buffer into the player's only frame. Drawing sets the
 * animator's flags to 0 or 1 by comparing currentSlot with a given slot, then paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSlot {
    public SpriteAnimator animator;
    public short frame;
    public int bank;
    public int[] pixels;
    public byte[] frameCounts;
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
        // One entry per layer slot 0..6, holding -1 until loadFrame records that player's frame
        // count.
        this.frameCounts = new byte[7];
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        this.lastKey = -1;
        if (this.frameCounts != null) {
            for (int i = 0; i < 7; i++) {
                this.frameCounts[0 + i] = -1;
            }
        }
    }

    public final void reset() {
        lastKey = -1;
    }

    private boolean isCurrent(int key) {
        // A lastKey of -1 means nothing is loaded, so after reset the next load always happens.
        return key == lastKey && lastKey >= 0;
    }

    private void syncBank() {
        // A negative variant leaves the sheet's selected player unchanged.
        if (variant >= 0) {
            Engine.sprites[bank].currentSlot = variant;
        }
    }

    public final void setSlot(int slot) {
        this.variant = slot;
        Engine.sprites[bank].currentSlot = slot;
    }

    public final void updateAnimator() {
        animator.update();
    }

    public final void draw(Graphics g, int slot) {
        syncBank();
        setFlags(currentSlot == slot ? 0 : 1);
        animator.paint(g);
    }

    public final void drawSlot(Graphics g, int slot, int group) {
        // Check if slot is available in bank
        if (Engine.sprites[bank].players[slot] == null) {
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
        // The rule set comes from Settings.forcedSlot when that is 0 or more, otherwise from id;
        // the first unit's animation is used, or the second's when the first entry's second value
        // is 3.
        byte idx = (Settings.forcedSlot > -1) ? Tables.sideRuleSet[Settings.forcedSlot] : Tables.sideRuleSet[id];
        short slot = Tables.unitRules[idx][0][0];
        if (Tables.unitRules[idx][0][1] == 3) {
            slot = Tables.unitRules[idx][1][0];
        }
        // Only a piece whose index is 1 gives a value: its X relative to the part's anchor, or 0
        // if the piece number is out of range.
        if (Engine.sprites[animator.bank].getPieceIndex(Engine.sprites[animator.bank].getFrameId(slot, 0), value) != 1) {
            return 0;
        }
        return (Engine.sprites[animator.bank].getPartPieceCount(Engine.sprites[animator.bank].getFrameId(slot, 0)) > value)
                ? Engine.sprites[animator.bank].getPieceX(Engine.sprites[animator.bank].getFrameId(slot, 0), value)
                - Engine.sprites[animator.bank].getPartAnchorX(Engine.sprites[animator.bank].getFrameId(slot, 0))
                : 0;
    }

    public final void loadImage(String path, int offset, int[] dir, byte[][] layers, int fighter) {
        // A created wrestler (10 and up) has no picture of its own: its seven layers, laid out as
        // Tables.playerLook, are merged into this slot's player.
        if (fighter >= 10) {
            // reset clears lastKey so that a later ordinary load is not skipped as already
            // current.
            reset();
            for (int i = 0; i <= 6; i++) {
                loadLayer(path, offset, dir, layers, i);
            }
            return;
        }
        loadSpriteOnce(path, offset, dir, fighter, false);
    }

    /**
     * Layer i of a created wrestler (layers[i]: part and colour; the part's block is
     * Tables.layerParts[i][part], -1 for none) loaded into this slot's player and merged: layer 0
     * is the base, a later layer covers it except where its pixels hold the key colour, and layer
     * 6 makes the image.
     */
    private void loadLayer(String path, int offset, int[] dir, byte[][] layers, int i) {
        byte block = Tables.layerParts[i][layers[i][0]];
        if (block != -1) {
            syncBank();
            Engine.loadSpriteInto(path, offset, dir, block, bank, true, true, true);
            Engine.sprites[bank].setFrame(layers[i][1], false);
            if (i == 0) {
                copyPixels();
            } else {
                applyTransparency(variant);
            }
        }
        if (i == 6) {
            commitImage();
        }
    }

    private void loadSpriteOnce(String path, int offset, int[] dir, int key, boolean forceReload) {
        // The sheet block loaded is 1 + key, so key 3 loads block 4.
        if (forceReload || !isCurrent(key)) {
            syncBank();
            Engine.loadSpriteInto(path, offset, dir, 1 + key, bank, true, true, true);
            lastKey = key;
            Engine.updateDeltaTime();
        }
    }

    public final void loadSprite(String path, int offset, int[] dir, int key, int group, boolean forceReload) {
        if (!forceReload && isCurrent(key)) {
            return;
        }
        syncBank();
        // A created wrestler: group is the loader's layer step 0..6, and the layers are those of
        // the unit this slot draws (0 the player's Tables.playerLook, 1 the opponent's opponentLook).
        if (key >= 10) {
            loadLayer(path, offset, dir, variant == 0 ? Tables.playerLook : Tables.opponentLook, group);
            Engine.updateDeltaTime();
            return;
        }
        // For an ordinary fighter only step 0 loads; the other steps only call
        // Engine.updateDeltaTime.
        if (group == 0) {
            Engine.loadSpriteInto(path, offset, dir, 1 + key, bank, true, true, true);
            lastKey = key;
        }
        Engine.updateDeltaTime();
    }

    public final void loadFrame(String path, int offset, int[] dir, int slot) {
        setSlot(slot);
        SpriteSheet sheet = Engine.sprites[bank];
        // slot is both the layer number into Tables.playerLook and Tables.layerParts and the
        // player index in the sheet; a layer with no part (-1) clears that player.
        byte startFrame = Tables.playerLook[slot][0];
        if (Tables.layerParts[slot][startFrame] == -1) {
            Engine.sprites[bank].players[slot] = null;
            return;
        }
        Engine.loadSpriteInto(path, offset, dir, Tables.layerParts[slot][startFrame], bank, true, true, true);
        sheet.setFrame(Tables.playerLook[slot][1], false);
        // The frame count is recorded once per slot, on the first load.
        if (frameCounts[slot] == -1) {
            frameCounts[slot] = (byte) Engine.sprites[bank].players[slot].frameCount;
        }
    }

    public final void release() {
        // Removes the sheet for this bank from Engine.sprites, not only this slot's player.
        Engine.sprites[bank] = null;
        animator = null;
        pixels = null;
        frameCounts = null;
        cachedWidth = 0;
        cachedHeight = 0;
    }

    public final void clearPixels() {
        pixels = null;
    }

    public final void clearFrame(int index) {
        Engine.sprites[bank].players[index] = null;
    }

    public final void copyPixels() {
        SpriteSheet sb = Engine.sprites[bank];
        ImageSet sl = sb.players[variant];
        // The buffer is sized from the first layer copied after clearPixels and then kept at that
        // size; later layers are read with the same width and height.
        int len = cachedWidth * cachedHeight;
        if (pixels == null) {
            cachedWidth = sl.width;
            cachedHeight = sl.height;
            len = cachedWidth * cachedHeight;
            pixels = new int[len];
        }
        if (sl.frameCount == 1) {
            // A single-frame player holds only its image, so pixels come back through getRGB;
            // otherwise each index is mapped through the palette of the sheet's current frame for
            // this player, which needs the player's pixels still loaded.
            sl.images[0].getRGB(pixels, 0, cachedWidth, 0, 0, cachedWidth, cachedHeight);
            return;
        }
        for (int i = 0; i < len; i++) {
            pixels[i] = sl.palettes[sb.currentFrames[variant]][sl.pixels[i] & 255];
        }
    }

    public final void applyTransparency(int slot) {
        SpriteSheet sb = Engine.sprites[bank];
        int len = cachedWidth * cachedHeight;
        // setSlot makes slot the variant, so the layer read is the one just loaded into that
        // player.
        setSlot(slot);
        ImageSet sl = sb.players[variant];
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
                    p = sl.palettes[sb.currentFrames[variant]][sl.pixels[i] & 255];
                }
                // A source pixel equal to 0xFF00FF is skipped, which leaves the lower layer's
                // pixel in place.
                if (p != 0xFF00FF) {
                    pixels[i] = p;
                }
            }
        }
    }

    public final void commitImage() {
        SpriteSheet sb = Engine.sprites[bank];
        ImageSet sl = sb.players[variant];
        // An existing player has its source data released, since the merged buffer replaces it; a
        // missing one is created as a one-frame format 32 set sized from the buffer.
        if (sl != null) {
            sl.releaseData(false);
        } else {
            sl = sb.players[variant] = new ImageSet();
            sl.frameCount = 1;
            sl.images = new Image[sl.frameCount];
            sl.format = 32;
            sl.width = cachedWidth;
            sl.height = cachedHeight;
            sb.currentFrames[variant] = 0;
        }
        try {
            sl.images[0] = Image.createRGBImage(pixels, cachedWidth, cachedHeight, true);
        } catch (Exception e) {
            clearPixels();
            sl.images[0] = null;
        }
        sb.selectFrame(0);
    }

    public final boolean isFinished() {
        return animator.finished;
    }

    public final void setFrame(int frame) {
        setFrameLooped(frame, animator.looping);
    }

    /**
     * The second argument is the looping flag; playFrame restarts the animation, unlike
     * setFrameKeepLoop, which keeps the elapsed time.
     */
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

    public final int getFrameTotal() {
        return animator.getDuration();
    }

    /**
     * Returns the animation's total update counter, not the per-cell tick.
     */
    public final int getTickCount() {
        return animator.counter;
    }
}
