/*
 * Loads a sprite description through DataReader and draws it with ImageSet players. load reads, in
 * a fixed order, the cells (an x, y, width and height each, later passed to the player's
 * drawClipped), the parts built from placed pieces, the frame groups that position parts, and the
 * level tables that remap pieces to cells, with flag bits choosing byte or short widths and
 * optional sections. Drawing goes from frame to part to piece: drawFrameFlipped offsets a frame,
 * drawGroup places each piece using anchors and mirroring, and drawPiece maps the piece through
 * the current level to a cell and has the player in currentSlot draw it. openPlayer or
 * allocatePlayers must run before drawing, and setFrame records the frame each slot uses.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    /**
     * The cell arrays cellSrcX, cellSrcY, pieceWidths and pieceHeights are parallel and share cell
     * indices.
     */
    public short cellCount;
    public byte[] cellSrcX;
    public short[] cellSrcY;
    public byte[] pieceWidths;
    public byte[] pieceHeights;
    public short partCount;
    public byte[] partAnchorX;
    public byte[] partAnchorY;
    public short[] partWidths;
    public byte[] partHeights;
    public short[] partPieceCounts;
    public short[] partFirstPiece;

    /**
     * The piece arrays are indexed by partFirstPiece[part] + p.
     */
    public short[] pieceIndices;
    public short[] pieceXShorts;
    public byte[] pieceXBytes;
    public byte[] pieceYBytes;
    public byte[] pieceAttrs;
    public short groupCount;
    /**
     * Start of each group's frames in the frame arrays, built as running sums of groupSizes.
     */
    public short[] groupFirstFrame;
    public byte[] groupSizes;
    public short[] frameIds;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    public byte[] frameSpans;
    public byte[] frameFlips;
    public short maxLevel;
    /**
     * One row per level mapping a piece index to a cell; row 0 is the identity.
     */
    public short[][] levelTables;

    public short currentLevel;
    /**
     * Frame number stored per player slot by setFrame and handed to the player before each piece
     * is drawn.
     */
    public int[] currentFrames;
    public ImageSet[] players;
    /**
     * The load flags are kept so that getPieceX knows which X array was filled.
     */
    public int flags;
    public int currentSlot = 0;

    /**
     * Leaves partFirstPiece, groupFirstFrame, levelTables and the counts in place, since load
     * reallocates them.
     */
    private void clearData() {
        cellSrcX = null;
        cellSrcY = null;
        pieceWidths = null;
        pieceHeights = null;
        partWidths = null;
        partHeights = null;
        partAnchorX = null;
        partAnchorY = null;
        pieceIndices = null;
        pieceXShorts = null;
        pieceXBytes = null;
        pieceYBytes = null;
        pieceAttrs = null;
        groupSizes = null;
        frameIds = null;
        frameOffsetX = null;
        frameOffsetY = null;
        frameSpans = null;
        frameFlips = null;
        partPieceCounts = null;
    }

    private void clearPlayers() {
        players = null;
    }

    private void clearPlayer(int slot) {
        players[slot] = null;
    }

    /**
     * Reads the sections in the exact order of the data; adding, dropping or reordering a read
     * shifts every later field.
     */
    public final void load() {
        clearData();
        int pieceTotal = 0;
        // Bit 4 widens the cell count and the level entries to shorts, bit 8 the part count and
        // frame ids, and bit 16 the group count; the other bits are noted where they are used.
        int loadFlags = DataReader.readInt();
        flags = loadFlags;
        SpriteSheet sheet;
        short count;
        if((loadFlags & 4) == 0) {
            sheet = this;
            count = DataReader.readUnsignedByte();
        } else {
            sheet = this;
            count = DataReader.readShort();
        }

        sheet.cellCount = count;
        this.cellSrcX = new byte[cellCount];
        this.cellSrcY = new short[cellCount];
        this.pieceWidths = new byte[cellCount];
        this.pieceHeights = new byte[cellCount];

        for(int idx = 0; idx < cellCount; idx++) {
            // Bit 1 omits the X values, leaving them 0; bits 256 and 512 below do the same for
            // widths and heights.
            if((loadFlags & 1) == 0) {
                this.cellSrcX[idx] = (byte)DataReader.readUnsignedByte();
            }
        }

        for(int idx = 0; idx < cellCount; idx++) {
            short[] offsets;
            int at;
            short value;
            if((loadFlags & 2) == 0) {
                offsets = this.cellSrcY;
                at = idx;
                // The byte cast makes stored values above 127 negative; for example, 200 is stored
                // as -56.
                value = (byte)DataReader.readUnsignedByte();
            } else {
                offsets = this.cellSrcY;
                at = idx;
                value = DataReader.readShort();
            }

            offsets[at] = value;
        }

        for(int idx = 0; idx < cellCount; idx++) {
            if((loadFlags & 256) == 0) {
                this.pieceWidths[idx] = (byte)DataReader.readUnsignedByte();
            }
        }

        for(int idx = 0; idx < cellCount; idx++) {
            if((loadFlags & 512) == 0) {
                this.pieceHeights[idx] = (byte)DataReader.readUnsignedByte();
            }
        }

        SpriteSheet sheet1;
        short partValue;
        if((loadFlags & 8) == 0) {
            sheet1 = this;
            partValue = DataReader.readUnsignedByte();
        } else {
            sheet1 = this;
            partValue = DataReader.readShort();
        }

        sheet1.partCount = partValue;
        this.partAnchorX = new byte[partCount];
        this.partAnchorY = new byte[partCount];
        this.partWidths = new short[partCount];
        this.partHeights = new byte[partCount];
        this.partPieceCounts = new short[partCount];
        // Part sizes exist only when bit 128 is set, and bit 2048 then omits the heights.
        // Missing sizes stay 0.
        if((loadFlags & 128) != 0) {
            for(int idx = 0; idx < partCount; idx++) {
                short[] offX;
                int at;
                short value;
                if((loadFlags & 1024) == 0) {
                    offX = this.partWidths;
                    at = idx;
                    value = (byte)DataReader.readUnsignedByte();
                } else {
                    offX = this.partWidths;
                    at = idx;
                    value = DataReader.readShort();
                }

                offX[at] = value;
            }

            for(int idx = 0; idx < partCount; idx++) {
                if((loadFlags & 2048) == 0) {
                    this.partHeights[idx] = (byte)DataReader.readUnsignedByte();
                }
            }
        }

        for(int idx = 0; idx < partCount; idx++) {
            // Anchors are read as signed bytes, ranging from -128 to 127.
            this.partAnchorX[idx] = DataReader.readByte();
        }

        for(int idx = 0; idx < partCount; idx++) {
            this.partAnchorY[idx] = DataReader.readByte();
        }

        pieceTotal = 0;
        this.partFirstPiece = new short[partCount];
        // Only the low 8 bits of each count are used. Example: counts 3 and 2 give first pieces 0
        // and 3 and a total of 5.
        for(int idx = 0; idx < partCount; idx++) {
            this.partPieceCounts[idx] = DataReader.readShort();
            this.partFirstPiece[idx] = (short)pieceTotal;
            pieceTotal += partPieceCounts[idx] & 255;
        }

        this.pieceIndices = new short[pieceTotal];
        // Bit 16384 stores piece X positions as shorts in pieceXShorts; otherwise they go to
        // pieceXBytes as bytes. getPieceX reads whichever array was filled, and byte values
        // above 127 come back negative.
        if((loadFlags & 16384) == 0) {
            pieceXBytes = new byte[pieceTotal];
        } else {
            this.pieceXShorts = new short[pieceTotal];
        }

        this.pieceYBytes = new byte[pieceTotal];
        this.pieceAttrs = new byte[pieceTotal];
        // Bit 64 adds per-piece attribute bytes here and per-frame flip bytes later; without it,
        // both stay 0.
        if((loadFlags & 64) != 0) {
            for(int idx = 0; idx < pieceTotal; idx++) {
                this.pieceAttrs[idx] = DataReader.readByte();
            }
        }

        for(int idx = 0; idx < pieceTotal; idx++) {
            this.pieceIndices[idx] = DataReader.readShort();
        }

        for(int idx = 0; idx < pieceTotal; idx++) {
            if((loadFlags & 16384) == 0) {
                this.pieceXBytes[idx] = (byte)DataReader.readUnsignedByte();
            } else {
                pieceXShorts[idx] = DataReader.readShort();
            }
        }

        for(int idx = 0; idx < pieceTotal; idx++) {
            // Y positions go through a byte cast, so values above 127 read back negative.
            this.pieceYBytes[idx] = (byte)DataReader.readUnsignedByte();
        }

        SpriteSheet sheet2;
        short groupValue;
        if((loadFlags & 16) == 0) {
            sheet2 = this;
            groupValue = DataReader.readUnsignedByte();
        } else {
            sheet2 = this;
            groupValue = DataReader.readShort();
        }

        sheet2.groupCount = groupValue;
        this.groupSizes = new byte[groupCount];
        this.groupFirstFrame = new short[groupCount];
        int frameTotal = 0;
        // As with the part counts, sizes are read as signed bytes but summed as values from 0 to
        // 255.
        for(int idx = 0; idx < groupCount; idx++) {
            this.groupSizes[idx] = DataReader.readByte();
            this.groupFirstFrame[idx] = (short)frameTotal;
            frameTotal += groupSizes[idx] & 255;
        }

        // With no frames, the frame arrays stay null as clearData left them, while groupFirstFrame
        // is still allocated.
        if(frameTotal > 0) {
            this.frameOffsetX = new short[frameTotal];
            this.frameOffsetY = new short[frameTotal];
            this.frameSpans = new byte[frameTotal];
            this.frameFlips = new byte[frameTotal];
            this.frameIds = new short[frameTotal];
        }

        for(int idx = 0; idx < frameTotal; idx++) {
            short[] dst;
            int at;
            short value;
            if((loadFlags & 8) == 0) {
                dst = this.frameIds;
                at = idx;
                value = DataReader.readUnsignedByte();
            } else {
                dst = this.frameIds;
                at = idx;
                value = DataReader.readShort();
            }

            dst[at] = value;
        }

        for(int idx = 0; idx < frameTotal; idx++) {
            this.frameSpans[idx] = DataReader.readByte();
            // A stored 255 means a span of 0, so measureGroup adds nothing for that frame.
            if((frameSpans[idx] & 255) == 255) {
                this.frameSpans[idx] = 0;
            }
        }

        // Bit 32 adds the frame offsets, which are signed bytes unless bit 4096 (X) or 8192 (Y)
        // widens them; without bit 32 the offsets stay 0.
        if((loadFlags & 32) != 0) {
            for(int idx = 0; idx < frameTotal; idx++) {
                short[] dst;
                int at;
                short value;
                if((loadFlags & 4096) == 0) {
                    dst = this.frameOffsetX;
                    at = idx;
                    value = DataReader.readByte();
                } else {
                    dst = this.frameOffsetX;
                    at = idx;
                    value = DataReader.readShort();
                }

                dst[at] = value;
            }

            for(int idx = 0; idx < frameTotal; idx++) {
                short[] dst;
                int at;
                short value;
                if((loadFlags & 8192) == 0) {
                    dst = this.frameOffsetY;
                    at = idx;
                    value = DataReader.readByte();
                } else {
                    dst = this.frameOffsetY;
                    at = idx;
                    value = DataReader.readShort();
                }

                dst[at] = value;
            }
        }

        if((loadFlags & 64) != 0) {
            for(int idx = 0; idx < frameTotal; idx++) {
                this.frameFlips[idx] = DataReader.readByte();
            }
        }

        // The level count minus one; row 0 is built here and rows 1 to maxLevel are read.
        this.maxLevel = DataReader.readByte();
        this.levelTables = new short[maxLevel + 1][cellCount];

        for(int idx = 0; idx < cellCount; idx++) {
            this.levelTables[0][idx] = (short)idx;
        }

        for(int lvl = 1; lvl <= maxLevel; lvl++) {
            for(int idx = 0; idx < cellCount; idx++) {
                short[] row;
                int at;
                short value;
                if((loadFlags & 4) == 0) {
                    row = this.levelTables[lvl];
                    at = idx;
                    value = DataReader.readUnsignedByte();
                } else {
                    row = this.levelTables[lvl];
                    at = idx;
                    value = DataReader.readShort();
                }

                row[at] = value;
            }
        }
    }

    /**
     * Creates a single slot on first use, then reloads the player in currentSlot.
     */
    public final void openPlayer(boolean loop, boolean reserved, int index) {
        if(players == null) {
            allocatePlayers(1);
        }

        startPlayer(loop, currentSlot);
    }

    /**
     * Drops the old player before creating the new one; loadFrames receives loop and false.
     */
    private void startPlayer(boolean loop, int slot) {
        clearPlayer(slot);
        players[slot] = new ImageSet();
        players[slot].loadFrames(loop, false);
    }

    /**
     * Replaces all slots and their frame numbers, which start at 0.
     */
    public final void allocatePlayers(int count) {
        clearPlayers();
        players = new ImageSet[count];
        currentFrames = new int[count];
    }

    /**
     * Sums the spans of the group's frames; for example, spans stored as 2, 255 and 4 load as 2, 0
     * and 4 and total 6.
     */
    public final int measureGroup(int group) {
        int total = 0;
        for(int idx = 0; idx < (groupSizes[group] & 255); idx++) {
            total += frameSpans[groupFirstFrame[group] + idx] & 255;
        }

        return total;
    }

    /**
     * Negative frames draw nothing. Flag bit 1 mirrors horizontally, so the frame's X offset is
     * subtracted instead of added, and the frame's own flip bits are XORed into flags before its
     * part is drawn.
     */
    public final void drawFrameFlipped(Graphics graphics, int group, int frame, int x, int y, int flags) {
        int index;
        SpriteSheet sheet;
        Graphics target;
        short id;
        if((flags & 1) == 0) {
            if(frame < 0) {
                return;
            }

            index = groupFirstFrame[group] + frame;
            sheet = this;
            target = graphics;
            id = frameIds[index];
            x += frameOffsetX[index];
        } else {
            if(frame < 0) {
                return;
            }

            index = groupFirstFrame[group] + frame;
            sheet = this;
            target = graphics;
            id = frameIds[index];
            x -= frameOffsetX[index];
        }

        sheet.drawFrame(target, id, x, y + frameOffsetY[index], flags ^ frameFlips[index]);
    }

    /**
     * Parts drawn through here treat (x, y) as the anchor point.
     */
    public final void drawFrame(Graphics graphics, int part, int x, int y, int flags) {
        drawGroup(graphics, part, x, y, flags, true);
    }

    /**
     * Negative parts draw nothing. With atAnchor false, the anchor is added first, so an
     * unmirrored part starts exactly at (x, y).
     */
    public final void drawGroup(Graphics graphics, int part, int x, int y, int flags, boolean atAnchor) {
        if(part < 0) {
            return;
        } else {
            if(!atAnchor) {
                x += getPartAnchorX(part);
                y += getPartAnchorY(part);
            }

            // Example: width 20, anchor X 5 and x 100 give startX 95 unmirrored and 85 mirrored,
            // which keeps the anchor 5 pixels from the right edge (85 + 20 - 5 = 100). A vertical
            // flip uses the height and anchor Y the same way and then also moves up by half the
            // part height.
            int startX = (flags & 1) == 0?x - getPartAnchorX(part):x - partWidths[part] + getPartAnchorX(part);
            int startY = (flags & 2) == 0?y - getPartAnchorY(part):y - partHeights[part] + getPartAnchorY(part);
            if((flags & 2) != 0) {
                startY -= partHeights[part] >> 1;
            }

            short firstPiece = partFirstPiece[part];
            // Pieces are walked from last to first, so earlier pieces are drawn later and end up
            // on top.
            for(int p = (partPieceCounts[part] & 255) - 1; p >= 0; p--) {
                short pieceIndex = pieceIndices[firstPiece + p];
                int pieceX;
                int pieceY = startY + getPieceY(part, p);
                if((flags & 1) == 0) {
                    pieceX = startX + getPieceX(part, p);
                } else {
                    // Mirroring measures the piece's X from the part's right edge, then subtracts
                    // the piece width so the piece's right edge lands there.
                    pieceX = startX + partWidths[part] - getPieceX(part, p);
                    if((pieceAttrs[firstPiece + p] & 4) == 0) {
                        pieceX -= pieceWidths[pieceIndex];
                    }
                }

                // With attribute bit 4 clear, the index is a cell drawn by drawPiece; with it set,
                // the index names another part, which is drawn recursively through drawFrame.
                if((pieceAttrs[firstPiece + p] & 4) == 0) {
                    // When mirrored and the combined flags have bit 8 set, X shifts by the piece's
                    // height minus its width.
                    if((flags & 1) != 0 && ((flags ^ pieceAttrs[firstPiece + p]) & 8) != 0) {
                        pieceX -= pieceHeights[pieceIndex] - pieceWidths[pieceIndex];
                    }

                    drawPiece(graphics, pieceIndex, pieceX, pieceY, flags ^ pieceAttrs[firstPiece + p]);
                } else {
                    // When the combined flags mirror the nested part, X moves by twice its anchor
                    // X minus its width; for example, anchor 5 and width 20 add 10.
                    if(((flags ^ pieceAttrs[firstPiece + p]) & 1) != 0) {
                        pieceX -= 2 * getPartAnchorX(pieceIndex) - getPartWidth(pieceIndex);
                    }

                    drawFrame(graphics, pieceIndex, pieceX, pieceY, flags ^ pieceAttrs[firstPiece + p]);
                }
            }

        }
    }

    /**
     * Maps the piece through the current level's row to a cell, keeps only flag bits 1, 2 and 8,
     * and draws through the player in currentSlot after passing it that slot's frame number.
     */
    private void drawPiece(Graphics graphics, int piece, int x, int y, int flags) {
        short cell = levelTables[currentLevel][piece];
        byte srcX = cellSrcX[cell];
        short srcY = cellSrcY[cell];
        byte width = pieceWidths[cell];
        byte height = pieceHeights[cell];
        byte clipFlags = 0;
        if((flags & 1) != 0) {
            clipFlags = 1;
        }

        if((flags & 2) != 0) {
            clipFlags |= 2;
        }

        if((flags & 8) != 0) {
            clipFlags |= 8;
        }

        this.players[this.currentSlot].selectFrame(currentFrames[this.currentSlot]);
        this.players[this.currentSlot].drawClipped(graphics, srcX, srcY, width, height, clipFlags, x, y, 0);
    }

    public final int getPartAnchorX(int i) {
        return partAnchorX[i];
    }

    public final int getPartAnchorY(int i) {
        return partAnchorY[i];
    }

    public final int getPartWidth(int i) {
        return partWidths[i];
    }

    public final int getPartHeight(int i) {
        return partHeights[i];
    }

    public final int getPieceWidth(int i) {
        return pieceWidths[i];
    }

    public final int getPieceHeight(int i) {
        return pieceHeights[i];
    }

    /**
     * frame is relative to the group's first frame and must be below the group's size, or it reads
     * a frame from another group.
     */
    public final int getFrameId(int group, int frame) {
        return frameIds[groupFirstFrame[group] + frame];
    }

    public final int getPartPieceCount(int i) {
        return partPieceCounts[i];
    }

    public final int getPieceIndex(int part, int p) {
        return pieceIndices[partFirstPiece[part] + p];
    }

    public final int getPieceX(int part, int p) {
        if((flags & 16384) == 0) {
            return pieceXBytes[partFirstPiece[part] + p];
        } else {
            return pieceXShorts[partFirstPiece[part] + p];
        }
    }

    public final int getPieceY(int part, int p) {
        return pieceYBytes[partFirstPiece[part] + p];
    }

    public final void selectFrame(int frame) {
        setFrame(frame, true);
    }

    /**
     * Negative frames are ignored. When looped is set and the frame changes, the player's previous
     * frame is released first, so the slot's player must already exist.
     */
    public final void setFrame(int frame, boolean looped) {
        if(frame < 0) {
            return;
        } else {
            if(looped && frame != currentFrames[currentSlot]) {
                this.players[this.currentSlot].releaseFrame(currentFrames[this.currentSlot]);
            }

            currentFrames[this.currentSlot] = frame;
            return;
        }
    }
}
