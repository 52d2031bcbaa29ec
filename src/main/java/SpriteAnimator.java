/*
 * Plays one animation of the sprite sheet Engine.sprites[bank] over time. frame is the animation
 * index and cell the cell within it. tick counts the updates spent on that cell against the cell's
 * delay from frameSpans, and counter counts updates against getDuration, the total the sheet
 * reports for the animation. update calls advance once per call unless a flag holds it, paint
 * draws the current cell, and setFrame switches animation while keeping the elapsed time.
 * Positions carry 10 fractional bits, so a posX of 5120 is pixel 5.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    private static final int FROZEN = 256;
    private static final int ADVANCE_LOCK = 512;

    public int posX;
    public int posY;
    public int bank;
    public int frame = -1;
    public boolean looping;
    public boolean finished;
    public int cell;
    public int tick;
    public int counter;
    public int flags;

    public SpriteAnimator() { }

    /**
     * Only imageBank is kept; no animation is set until frame leaves -1.
     */
    public SpriteAnimator(int bankId, int imageBank) {
        bank = imageBank;
        looping = false;
    }

    public final void update() {
        if ((flags & FROZEN) != 0) {
            return;
        }
        if ((flags & ADVANCE_LOCK) == 0) {
            advance();
        }
    }

    public final void paint(Graphics g) {
        if (Engine.sprites[bank] == null || frame == -1) {
            return;
        }
        int sx = posX >> 10;
        int sy = posY >> 10;
        Engine.sprites[bank].drawFrameFlipped(g, frame, cell, sx, sy, flags);
    }

    public final void play(short animIndex) {
        playFrame(animIndex, true);
    }

    /**
     * If animIndex is already current, setFrame returns at once, so the animation restarts from
     * its first cell but keeps its old looping value.
     */
    public final void playFrame(short animIndex, boolean loop) {
        resetState();
        setFrame(animIndex, loop);
    }

    public final void setFrame(short animIndex, boolean loop) {
        if (animIndex == frame) {
            return;
        }
        frame = animIndex;
        looping = loop;
        // Replays advance from zero until counter matches the old one, so the new animation starts
        // as far in as the old one was: a counter of 7 means up to 7 steps.
        int savedCounter = counter;
        boolean wasFinished = finished;
        resetState();
        while (counter != savedCounter) {
            advance();
            // advance does nothing with no animation (-1) or no sheet, so the counter never moves.
            if (finished || frame == -1 || Engine.sprites[bank] == null) {
                break;
            }
        }
        if (wasFinished) {
            finished = true;
        }
    }

    public final short getFrame() {
        return (short) frame;
    }

    private void resetState() {
        this.counter = 0;
        this.tick = 0;
        this.cell = 0;
        this.finished = false;
    }

    public final void advance() {
        if (Engine.sprites[bank] == null || frame == -1) {
            return;
        }
        if (finished && !looping) {
            counter = getDuration();
            return;
        }
        // per-cell delay of the current cell of the current animation
        int delay = Engine.sprites[bank].frameSpans[Engine.sprites[bank].groupFirstFrame[frame] + cell] & 0xff;
        // A delay of 0 or 255 ends the animation on this cell.
        if (delay == 0 || delay == 255) {
            counter = getDuration();
            finished = true;
            return;
        }
        if (counter >= getDuration() && !looping) {
            counter = getDuration();
            finished = true;
            return;
        }
        counter++;
        tick++;
        if (tick >= delay) {
            tick = 0;
            cell++;
            // At the end a looping animation goes back to cell 0, and a one-shot one stays on its
            // last cell because cell-- undoes the step; finished is set in both cases, so for a
            // loop it marks a completed pass.
            if (counter >= getDuration()) {
                if (looping) {
                    cell = 0;
                    counter = 0;
                } else {
                    counter = getDuration();
                    cell--;
                }
                finished = true;
                tick = 0;
            }
        }
    }

    private int getFrameLength(int animIndex) {
        return Engine.sprites[bank].groupSizes[animIndex];
    }

    public final int getDuration() {
        return Engine.sprites[bank].measureGroup(frame);
    }

    public final boolean isFinished() {
        // A counter of 0 counts as finished, which covers an animation not yet advanced and a loop
        // that has just wrapped.
        if (counter != 0) {
            return finished;
        }
        return true;
    }

    public final void setPosition(int posx, int posy) {
        this.posX = posx << 10;
        this.posY = posy << 10;
    }

    public final int getX() {
        return posX >> 10;
    }

    public final int getY() {
        return posY >> 10;
    }

    public final int[] getBounds(int animIndex, boolean skipPieceOne) {
        // Returns {minX, minY, maxX, maxY} around every piece of every cell, relative to each
        // cell's anchor; the start values form an inverted box, which comes back unchanged for a
        // negative index or when there are no pieces. Example: anchor X 4, piece X 10 and width 8
        // span 6 to 14.
        int[] bounds = new int[]{255, 255, -255, -255};
        if (animIndex < 0) {
            return bounds;
        }
        for (int i = 0; i < getFrameLength(animIndex); i++) {
            int cellIndex = Engine.sprites[bank].getFrameId(animIndex, i);
            for (int j = 0; j < Engine.sprites[bank].getPartPieceCount(cellIndex); j++) {
                int patternIndex = Engine.sprites[bank].getPieceIndex(cellIndex, j);
                if (skipPieceOne && patternIndex == 1) {
                    continue;
                }
                int cellPartX = -Engine.sprites[bank].getPartAnchorX(cellIndex) + Engine.sprites[bank].getPieceX(cellIndex, j);
                int cellPartY = -Engine.sprites[bank].getPartAnchorY(cellIndex) + Engine.sprites[bank].getPieceY(cellIndex, j);
                int partWidth = Engine.sprites[bank].getPieceWidth(patternIndex);
                int partHeight = Engine.sprites[bank].getPieceHeight(patternIndex);
                bounds[0] = cellPartX <= bounds[0] ? cellPartX : bounds[0];
                bounds[1] = cellPartY <= bounds[1] ? cellPartY : bounds[1];
                bounds[2] = (cellPartX + partWidth) >= bounds[2] ? (cellPartX + partWidth) : bounds[2];
                bounds[3] = (cellPartY + partHeight) >= bounds[3] ? (cellPartY + partHeight) : bounds[3];
            }
        }
        return bounds;
    }
}
