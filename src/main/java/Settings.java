/*
 * Runs the story script with its dialog, choice and intro-scroll screens, and runs one two-fighter
 * match from setup to result, all through static state shared with Engine, Tables, GameUi and
 * BitTableDecoder. runSequence walks the records of data block 2 to the requested step, copies
 * that record into stateData and opens the next screen: dialog (updateDialog, advanceLine,
 * paintDialog), choice (updateChoice, paintChoice) or a fight. setupLevel and setupStats prepare a
 * fight, and tick then runs each frame. In tick, updateInput and applyPlayerCommand turn keys into
 * orders, and updateUnits moves both units, with chooseAction asking BitTableDecoder for the
 * opponent's move and stepUnit playing scripted move paths. updateActor resolves hits, stuns,
 * throws and the end of a match, paint draws the ring, units and HUD from the same state, and
 * winMatch or loseMatch hand control back to the script or the menus.
 */
import javax.microedition.lcdui.Graphics;

public final class Settings {
    /**
     * Counts matches won while the story runs outside a stage (winMatch); startStory resets it to
     * 0.
     */
    public static byte storyWins;

    /**
     * True while the story script controls play. startStory and resumeStory set it; the end
     * record, leaving the dialog with key mask 8192, and loseMatch clear it. winMatch and
     * nextStageStep call runSequence again only while it is set.
     */
    public static boolean running;

    /**
     * Set by runSequence when it stops on a record after the first one; resumeStory clears it
     * after replaying.
     */
    public static boolean pendingSave;

    /**
     * Remembers which of steps 28 (true) or 22 (false) was requested last; while it is true,
     * runSequence sends a request for step 35 to step 44.
     */
    public static boolean lastFacing;

    /**
     * Set when runSequence reaches the end record (type 3).
     */
    public static boolean levelDone;

    /**
     * Set together with levelDone, and only when levelNo / 15 is 2, that is for levels 30 to 44.
     */
    public static boolean perfect;

    /**
     * Ordinal of the script record read last. It is -1 before a walk, 0 for the first record, and
     * 89 once the end record has been handled, which tells runSequence to skip the dispatch.
     * updateChoice and runSequence also pick awards from it.
     */
    public static int stepIndex;

    /**
     * Type of the record read last: 0 and 2 are dialog records with lines and an optional choice
     * (2 also carries stateData[0]), 1 is a fight with six values, and 3 ends the script.
     */
    public static int commandType;

    /**
     * Step to read on the next runSequence call. Every record read overwrites it with that
     * record's successor, and updateChoice replaces it with stateData[6] or [7]; -1 is read as
     * step 0.
     */
    public static int nextStep;

    public static int scriptPos;

    /**
     * Index of the dialog line on screen; its text id is stateData[9 + 2 * segment] and its
     * portrait is in the slot after it.
     */
    public static int segment;

    /**
     * Bit 0 selects one of the two mirrored layouts in paintDialogPanel; updateSwing flips it each
     * time a panel slides fully out.
     */
    public static int swingDirection;

    /**
     * Horizontal slide of the speaker panel in pixels: -115 is fully out and 0 is at rest. Only
     * the tick that moves on to the next segment takes it below -115.
     */
    public static int swingOffset;

    /**
     * Pixels added to swingOffset per tick: 15 slides the panel in, -15 slides it out, 0 holds it
     * at rest. paintDialogPanel draws the text, prompt and name only when this is 0.
     */
    public static int swingSpeed;

    /**
     * Fields of the current record. For a fight, [0] is the battle mode and [1] the opponent
     * index. For dialog, [0] is the type 2 value, [1] the choice count, [2] becomes 1 once the
     * choice screen is open, [3] to [7] are the question, the two answers and their two target
     * steps, [8] is the line count, and from [9] on each line takes a pair (text id, portrait).
     * With 29 slots there is room for ten lines.
     */
    public static int[] stateData = new int[29];

    /**
     * Portrait images for the dialog: [0] is drawn first and gives the frame size, and [1 +
     * portrait] is drawn over it. Set to null when the story is left from updateDialog.
     */
    public static ImageSet[] backImages;

    /**
     * Which answer the choice screen highlights. In the shown code sideRight is always set to the
     * opposite, and resetCursor moves the highlight back to the first answer.
     */
    public static boolean sideLeft;

    public static boolean sideRight;

    /**
     * True if key mask 16416 was held this tick in dialog. updateSwing clears it before
     * updateDialog samples the key, so it never outlives the tick, and paintDialogPanel draws
     * prompt frame 37 instead of 36 while it is set.
     */
    public static boolean pressed;

    /**
     * Horizontal position of the scroll-screen strip in 24.8 fixed point (paintScroll shifts it
     * right by 8). For screen 54, resetSession starts it one screen width to the left, or one and
     * a half screen heights in the sideways layout.
     */
    public static int scrollX;

    /**
     * scrollY, scrollY2 and scrollY3 place the stands, tables and ropes on the scroll screen, also
     * in 24.8 fixed point. They share a start 30 px further out than scrollX and drift apart at
     * slightly different speeds. The portrait layout uses all three, the sideways layout scrollY
     * alone.
     */
    public static int scrollY;

    public static int scrollY2;

    public static int scrollY3;

    /**
     * Slide of the name bars and marks in 24.8 fixed point. The fighters' names are drawn only
     * once it is exactly 0.
     */
    public static int scrollX2;

    /**
     * Images used by paintScroll: [0] for the side walls, [1] for the rope strips, [2] for the
     * caps on the walls, and [3] and [4] for the two centre marks.
     */
    public static ImageSet[] borderImages;

    /**
     * Together with Engine.isLandscape, switches the scroll screen and its start values to the
     * sideways layout.
     */
    public static boolean touchMode;

    /**
     * Fill colour of the player's health bar. paintHud resets it each frame and uses a second
     * colour for the frame in which health changed.
     */
    public static int colorLeft;

    public static int colorRight;

    /**
     * Health seen on the previous HUD frame. resetSession copies state 42 into both values so the
     * bars do not flash on the first frame of a match.
     */
    public static int lastHpLeft;

    public static int lastHpRight;

    /**
     * Animator of the item (stance slot 2). It lies at itemX/itemZ while readyFlags[2] is set; a
     * carrying unit (state 65 = 1) moves it along in paintUnits.
     */
    public static SpriteSlot thirdSlot;

    /**
     * Unit playing a scripted move path (pathBuf), or -1. While it is set, the player's free
     * movement, AI decisions and counters are skipped, and stepUnit advances that unit each tick.
     */
    public static int actingUnit;

    /**
     * Set by finishTeamMatch; screen 68 follows when it is above 0.
     */
    public static int statPoints;

    /**
     * Move being played from Tables.attackTable, or -1 for the short one-entry paths built in
     * updateUnit, updateActor and nextStageStep. stepUnit, updateActor and updateUnits test
     * specific codes such as 104, 106, 114, 120 and the range 100 to 121.
     */
    public static int moveCode;

    /**
     * Selects the case stepUnit runs for the acting unit (0 to 10; any other value does nothing).
     * updateActor sets it to -1 when a mode 2 hold ends with no acting unit.
     */
    public static int mode;

    /**
     * Index into pathBuf, -1 before the first entry. stepUnit frees actingUnit once it reaches
     * pathLen and the unit canAct.
     */
    public static int pathPos;

    public static int pathLen;

    /**
     * Path entries copied from attackTable. At most four fit, matching the six-int attackTable
     * rows (move code, length, then the entries).
     */
    public static int[] pathBuf;

    /**
     * True while the round-start overlay plays. resetSession sets it at screen 60 unless a stage
     * runs, updateUnits does nothing while it is set, and tick clears it at the end of hold stage
     * 2.
     */
    public static boolean showingResults;

    /**
     * Countdown lowered by the elapsed time each tick while it is positive. While it is above 0,
     * neither the player's free movement nor chooseAction starts anything.
     */
    public static int holdTimer;

    /**
     * Counts ticks within a hold stage. paintHud also reads it to slide the results overlay (see
     * tick).
     */
    public static int holdCount;

    /**
     * 0 while tick waits at the start, 1 while the overlay animation plays and the match runs, 2
     * while the overlay slides away.
     */
    public static int holdStage;

    /**
     * Level passed to setupLevel. levelNo / 15 selects the tier row in skillTable, setupStats
     * scales the opponent by it, and chooseAction passes levelNo + 1 to the decoder.
     */
    public static int levelNo;

    /**
     * Set to -1 when a flying unit bounces off the ring edge.
     */
    public static int facingHint;

    /**
     * Both holdStart and clickStart are reset to -1 at screen 60 and whenever the opponent is the
     * acting unit.
     */
    public static int holdStart;

    public static int clickStart;

    /**
     * -1 while no shake runs. startShake sets it to 0, and tick sets it back to -1 once shakeLimit
     * reaches 0; paint lifts the camera by shakeOffset while it is 0 or more.
     */
    public static int shakeTimer;

    public static int shakeOffset;

    public static int shakeLimit;

    public static int shakeStep;

    /**
     * Any value other than 0 keeps chooseAction from running.
     */
    public static int frozen;

    public static int introVariant;

    /**
     * Copied from a fight record's stateData[0] by runSequence. 0 runs the stage sequence instead
     * of a free match, 2 brings in the item, and 3 turns off pendingCmd 3 and sets decoder input
     * 48 to 0.
     */
    public static int battleMode;

    /**
     * Cleared when a fight record starts and by cancelAnimation.
     */
    public static boolean loadedFlag;

    public static int pendingCmd;

    /**
     * turnPhase becomes 1 when a unit finishes action 75 or 66. tick then raises it step by step
     * through phaseTick, and updateActor calls endMatch once it is above 1.
     */
    public static int phaseTick;

    public static int turnPhase;

    /**
     * Screen position of the ring centre. setupLevel puts it 30 px below the middle, and
     * clampCamera moves it toward its goal by at most 20 px per tick.
     */
    public static int camX;

    public static int camY;

    /**
     * Set each tick by updateUnits: true while the opponent acts, and while the player acts in a
     * mode other than 2 or with a moveCode of 100 to 121. paintHud hides the action hint while it
     * is set.
     */
    public static boolean actionLocked;

    /**
     * Eight values copied in initFields.
     */
    public static int[] menuCosts;

    /**
     * Stance per side, passed to Tables.applySideAssignments: [0] and [1] for the units, [2] for
     * the item (6 at rest).
     */
    public static int[] stances;

    /**
     * For a unit, whether canAct must wait for that unit's animation; [1] also gates chooseAction,
     * and a held unit has its flag cleared. [2] is set while the item lies on the floor.
     */
    public static boolean[] readyFlags;

    /**
     * Unit holding the other, or -1. While it is set, canAct tests the holder's animation for both
     * units, paintUnits draws the held unit at the holder's position, and chooseAction waits.
     */
    public static int holdingUnit;

    /**
     * Floor position of the item in world units; dropItem keeps x within -111..111.
     */
    public static int itemX;

    public static int itemZ;

    /**
     * True when battleMode is 2; it enables the item, the item's decoder input and the pick-up
     * command.
     */
    public static boolean thirdSideActive;

    /**
     * Charge display level. updateUnits resets it to -1 each tick, the charge code in updateActor
     * sets it, and paintHud draws a charge frame while it is above 0.
     */
    public static int chargeLevel;

    public static SpriteAnimator cursorAnim;

    public static SpriteAnimator resultAnim;

    /**
     * Hit-box extents relative to a unit's x: side0 for unit 0, side1 for unit 1, side2 for the
     * item. updateActor and updateInput test these ranges for overlap.
     */
    public static int side0Min;

    public static int side0Max;

    public static int side1Min;

    public static int side1Max;

    public static int side2Min;

    public static int side2Max;

    /**
     * Stage row in use, 0 to 6; nextStageStep ends the stage sequence when it reaches 7.
     */
    public static int stageIndex;

    /**
     * Column 0 of the current stage row, which is also its text id. A value of 0 or more shows the
     * stage text box.
     */
    public static int stageCode;

    /**
     * pendingEvent, pendingMove and pendingSkill hold columns 3, 1 and 2 of the stage row.
     * nextStageStep keeps at most one of them, preferring the move, then the skill, then the
     * event, and sets the others to -1.
     */
    public static int pendingEvent;

    public static int pendingMove;

    public static int pendingSkill;

    /**
     * True while the scripted stage sequence runs instead of a free match; many rules in
     * updateActor, chooseAction and tick change while it is set.
     */
    public static boolean inStage;

    /**
     * Seven stage rows of four ints from data block 1, loaded once by loadStageTable and dropped
     * when the sequence ends.
     */
    public static int[] stageData;

    /**
     * True while the stage text box is up. paint then skips the ring, and tick only reads a tap
     * and the menu keys.
     */
    public static boolean stageReady;

    public static int baseIndex;

    public static boolean showTitle;

    public static SpriteAnimator bgSprite;

    public static SpriteAnimator fgSprite;

    public static SpriteAnimator titleSprite;

    public static SpriteAnimator cursorSprite;

    public static boolean chainScripts;

    public static int nextScript = -1;

    public static int forcedSlot = -1;

    public static int forcedMode = -1;

    public static boolean highlight;

    /**
     * Returns the choice screen to phase 0 with its timer at 0 and the first answer highlighted,
     * so paintChoice slides both bars in again.
     */
    private static void resetCursor() {
        GameUi.phaseTimer = 0;
        GameUi.phase = 0;
        sideLeft = true;
        sideRight = false;
    }

    /**
     * Three phases run on GameUi.phase. Phase 0 counts phaseTimer up to 2 while the bars slide in
     * (see paintChoice), phase 1 reads input, and phase 2 counts back to 0, then continues with a
     * queued round or the script.
     */
    public static void updateChoice() {
        if (0 == GameUi.phase) {
            if (GameUi.phaseTimer < 2) {
                GameUi.phaseTimer++;
                return;
            }
            GameUi.phase = 1;
        } else if (2 == GameUi.phase) {
            if (GameUi.phaseTimer > 0) {
                GameUi.phaseTimer--;
                return;
            }
            if (GameUi.queuedAwards > 0) {
                GameUi.showAwards();
                return;
            }
            runSequence();
            return;
        }
        // Key mask 262400 moves the highlight to the second answer; 131076 moves it back.
        if (Engine.isTapped(262400, 262400)) {
            sideLeft = false;
            sideRight = true;
        }
        if (!sideLeft && Engine.isTapped(131076, 131076)) {
            sideLeft = true;
            sideRight = false;
        }
        // Releasing key mask 16416 confirms the answer. The highlighted answer's step
        // (stateData[6] for the first answer, [7] for the second) becomes nextStep. A few steps
        // also give an award numbered base plus answer index, so step 15 answered with the second
        // bar earns award 14.
        if (Engine.isReleased(16416, 16416)) {
            nextStep = stateData[sideLeft ? 6 : 7];
            int side = (sideLeft ? 0 : 1);
            switch (stepIndex) {
            case 6:
            case 55:
                GameUi.earnAward(11 + side);
                break;
            case 15:
                GameUi.earnAward(13 + side);
                break;
            case 21:
            case 69:
                GameUi.earnAward(15 + side);
                break;
            default:
                break;
            }
            GameUi.phase = 2;
        }
    }

    /**
     * Runs the dialog screen each tick. updateSwing moves the panel first; then releasing key mask
     * 16416 either finishes a slide at once or asks advanceLine for the next line.
     */
    public static void updateDialog() {
        updateSwing();

        if (Engine.isHeld(16416, 16416)) {
            pressed = true;
        }
        if (Engine.isReleased(16416, 16416)) {
            // While the panel slides in, a release snaps it into place. While it slides out, the
            // release sets it to -115, so the next updateSwing passes the edge and moves to the
            // next segment. Only a release on a panel at rest advances the text.
            if (stateData[2] == 0 && swingOffset < 0 && swingSpeed > 0) {
                swingOffset = 0;
            } else if (stateData[2] == 0 && swingOffset > -115 && swingSpeed < 0) {
                swingOffset = -115;
            } else {
                advanceLine();
            }
        }

        // This key leaves the story, dropping backImages and clearing running and queuedAwards
        // before the mode changes.
        if (Engine.isReleased(8192, 8192)) {
            backImages = null;

            running = false;

            GameUi.queuedAwards = 0;
            GameUi.choosePage(1);
            Engine.setNextState(50);
            GameUi.reopenPage();
        }
        GameUi.selectHeld = Engine.isHeld(8192, 8192);
    }

    /**
     * Per-tick update of the intro scroll screen; paintScroll draws from the values it moves.
     */
    public static void updateScroll() {
        scrollBackground();
    }

    /**
     * Begins the story at its first record. stepIndex and nextStep are -1, so runSequence reads
     * record 0 and no step award fires.
     */
    public static void startStory() {
        running = true;
        scriptPos = 0;
        stepIndex = -1;
        nextStep = -1;
        storyWins = 0;
        GameUi.reset();
        GameUi.busy = false;
        resetCursor();
        // With a custom player fighter (index 10 or more) and awards queued, the award screen
        // comes first and the script is not run here.
        if (Tables.sideAIndex >= 10 && GameUi.queuedAwards > 0) {
            GameUi.showAwards();
            return;
        }
        runSequence();
    }

    /**
     * Replays the script up to the step that was current, re-reading its record. pendingSave is
     * cleared afterwards, overriding what runSequence set.
     */
    public static void resumeStory() {
        running = true;
        scriptPos = 0;
        // Targeting the current step again rereads its record. stepIndex is set to -1 first so
        // that runSequence does not grant the awards for leaving steps 14, 63, 33 and 79 a second
        // time.
        nextStep = stepIndex;
        stepIndex = -1;

        runSequence();

        pendingSave = false;
    }

    /**
     * Moves the story to nextStep. It first remaps the step for the player's fighter, then rereads
     * script block 2 from the start until the target record is reached, and then opens the screen
     * that record asks for. Each call opens and closes the table itself; dialog, choices, won
     * matches and the stage sequence all come back here.
     */
    public static void runSequence() {
        inStage = false;
        if (nextStep == 28) {
            lastFacing = true;
        } else if (nextStep == 22) {
            lastFacing = false;
        }
        // Awards for the step being left, because stepIndex still holds the previous record at
        // this point.
        if (stepIndex == 14 || stepIndex == 63) {
            GameUi.earnAward(17);
        } else if (stepIndex == 33 || stepIndex == 79) {
            GameUi.earnAward(18);
        }
        // Fighter 2 swaps steps 3, 16 and 17 for records 52, 64 and 65; fighters 0, 1, 3 and 6
        // swap eight steps for records 69 to 84.
        if (Tables.sideAIndex == 2) {
            switch (nextStep) {
            case 3:
                nextStep = 52;
                break;
            case 16:
                nextStep = 64;
                break;
            case 17:
                nextStep = 65;
                break;
            default:
                break;
            }
        } else if (Tables.sideAIndex == 0 || Tables.sideAIndex == 6 || Tables.sideAIndex == 3
                || Tables.sideAIndex == 1) {
            switch (nextStep) {
            case 21:
                nextStep = 69;
                break;
            case 22:
                nextStep = 70;
                break;
            case 23:
                nextStep = 71;
                break;
            case 25:
                nextStep = 73;
                break;
            case 30:
                nextStep = 76;
                break;
            case 36:
                nextStep = 80;
                break;
            case 38:
                nextStep = 82;
                break;
            case 46:
                nextStep = 84;
                break;
            default:
                break;
            }
        }
        // Further per-fighter swaps, one step each. For example, with fighter 3 a request for step
        // 6 reads record 55, and step 35 becomes 44 for every fighter while lastFacing is set.
        switch (nextStep) {
        case 6:
            if (Tables.sideAIndex == 8 || Tables.sideAIndex == 3 || Tables.sideAIndex == 4) {
                nextStep = 55;
            }
            break;
        case 8:
            if (Tables.sideAIndex == 3 || Tables.sideAIndex == 4) {
                nextStep = 57;
            }
            break;
        case 19:
            if (Tables.sideAIndex == 7 || Tables.sideAIndex == 0 || Tables.sideAIndex == 6 || Tables.sideAIndex == 5
                    || Tables.sideAIndex == 3 || Tables.sideAIndex == 1) {
                nextStep = 67;
            }
            break;
        case 24:
            if (Tables.sideAIndex == 3) {
                nextStep = 72;
            }
            break;
        case 31:
            if (Tables.sideAIndex == 3) {
                nextStep = 77;
            }
            break;
        case 32:
            if (Tables.sideAIndex == 0 || Tables.sideAIndex == 6 || Tables.sideAIndex == 3 || Tables.sideAIndex == 1
                    || Tables.sideAIndex == 5) {
                nextStep = 78;
            }
            break;
        case 35:
            if (lastFacing) {
                nextStep = 44;
            }
            break;
        default:
            break;
        }
        // -1 means no step has been chosen yet, so record 0 is read.
        int target = nextStep;
        if (target == -1) {
            target = 0;
        }
        // Block 2 of table wb holds the script. Each readIntAt takes four bytes at dataPos, and
        // dataPos is advanced by hand after every read.
        DataReader.openTable("wb", 4, Resources.wbTable);
        Engine.dataBuffer = DataReader.readBlock(2);

        // scriptPos is the read offset. It is stored back after the walk, but every call starts
        // again from zero.
        scriptPos = 0;
        stepIndex = -1;
        Engine.dataPos = scriptPos;
        // walk the story script up to the requested step
        while (stepIndex != target) {
            stepIndex++;
            // Record layout: the type, then for any type but 3 the successor step. Type 1 adds six
            // ints (stateData[0..5], with [1] becoming the opponent index), type 2 adds one. Types
            // 0 and 2 then hold a line count, two ints per line, a choice count and, for exactly
            // one choice, five more ints. A type 0 record with two lines and no choice is
            // therefore 32 bytes. Records are read in order, so stepIndex always equals the record
            // ordinal.
            commandType = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
            Engine.dataPos += 4;
            if (commandType != 3) {
                nextStep = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                Engine.dataPos += 4;
                if (commandType == 1) {
                    for (int index = 0; index < 6; index++) {
                        stateData[index] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                        Engine.dataPos += 4;
                    }
                    Tables.sideBIndex = stateData[1];
                }
                if (commandType == 2) {
                    stateData[0] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                }
                // Type 1 records end here; the next loop pass reads the following record.
                if (commandType != 0 && commandType != 2) {
                    continue;
                }
                int lineCount = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                Engine.dataPos += 4;
                // Line pairs start at slot 9 and take two slots each, so three lines fill slots 9
                // to 14.
                stateData[8] = lineCount;
                int slotIndex = 9;
                for (int line = 0; line < lineCount; line++) {
                    for (int part = 0; part < 2; part++, slotIndex++) {
                        stateData[slotIndex] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                        Engine.dataPos += 4;
                    }
                }
                int choiceCount = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                Engine.dataPos += 4;
                // stateData[1] now holds the choice count, which advanceLine checks before opening
                // the choice screen; stateData[2] = 0 marks the choice screen as not yet open.
                stateData[2] = 0;
                stateData[1] = choiceCount;
                // Only a single-choice record carries these. stateData[3] is the question text
                // drawn by paintDialogPanel, [4] and [5] are drawn on the two answer bars, and [6]
                // and [7] are the steps updateChoice jumps to.
                if (choiceCount == 1) {
                    stateData[3] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                    stateData[4] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                    stateData[5] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                    stateData[6] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                    stateData[7] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                    Engine.dataPos += 4;
                }
                continue;
            }
            // Type 3 ends the script. Awards are granted (award 6 only if award 10 was earned
            // before, which also picks page 82 over 83), the story stops, Tables.recordFighter is
            // unlocked and the table is closed. stepIndex becomes 89 so the loop is left and the
            // dispatch below is skipped.
            int endMode;
            if (GameUi.hasAward(10)) {
                GameUi.earnAward(6);
                Engine.setNextState(50);
                endMode = 82;
            } else {
                Engine.setNextState(50);
                endMode = 83;
            }
            GameUi.choosePage(endMode);
            GameUi.earnAward(10);
            GameUi.earnAward(8);
            GameUi.statusFlags |= 1;
            levelDone = true;
            running = false;
            if (levelNo / 15 == 2) {
                perfect = true;
            }
            stepIndex = 89;
            Tables.unlockFighter(Tables.recordFighter);
            Engine.dataBuffer = null;
            DataReader.close();
            Engine.setNextState(67);
            break;
        }
        // Only a reached record is dispatched. The panel is reset for its first line: segment 0,
        // layout 0, and resetSwing puts it off screen, sliding in.
        if (stepIndex != 89) {
            // Stopping on a step after record 0 marks progress to save; resumeStory clears this
            // again.
            if (stepIndex > 0) {
                pendingSave = true;
            }
            segment = 0;
            swingDirection = 0;
            resetSwing();
            scriptPos = Engine.dataPos;
            Engine.dataBuffer = null;
            DataReader.close();
            // A type 1 record is a fight. stateData[0] becomes battleMode, and 0 starts the
            // stage sequence instead of a free match.
            if (commandType == 1) {
                loadedFlag = false;
                Engine.setNextState(54);
                battleMode = stateData[0];
                if (battleMode == 0) {
                    loadStageTable();
                    startStage();
                }
            }
            // Dialog records open screen 75. swingOffset is -115 at this point, so advanceLine
            // only resets GameUi and returns, and the panel then slides in through updateSwing.
            if (commandType == 0) {
                Engine.setNextState(75);
                advanceLine();
            }
            if (commandType == 2) {
                Engine.setNextState(75);
                advanceLine();
            }
            // A fight sets screen 54 once more here. A type 2 record goes to screen 70 unless
            // Engine.getState already reports 75, and a type 0 record stays at screen 75.
            int cue;
            if (commandType == 1) {
                cue = introVariant == 1 ? 54 : 54;
            } else {
                if (commandType != 2 || Engine.getState() == 75) {
                    return;
                }
                cue = 70;
            }
            Engine.setNextState(cue);
        }
    }

    /**
     * Moves the dialog on by one step. With the choice screen closed, a panel that is not at 0 is
     * left alone. A panel at rest starts sliding out (speed -15), unless the next line has the
     * same portrait; then segment moves on at once and the panel stays at rest (speed 0) with the
     * new text. After the last line, a record with choices opens screen 80 and sets stateData[2]
     * to 1. Otherwise, and whenever the choice screen was already open, runSequence follows
     * nextStep.
     */
    private static void advanceLine() {
        GameUi.reset();
        GameUi.busy = false;
        if (stateData[2] <= 0) {
            if (swingOffset < 0)
                return;
            swingOffset = 0;
            swingSpeed = -15;
            // Example: lines (text a, portrait 2), (text b, portrait 2), (text c, portrait 0). At
            // segment 0, slots 10 and 12 both hold 2, so segment becomes 1 without a slide. At
            // segment 1, slots 12 and 14 differ, so the panel slides out.
            if (segment < stateData[8] - 1) {
                int index = 10 + segment * 2;
                if (stateData[index] == stateData[index + 2]) {
                    segment++;
                    swingSpeed = 0;
                }
                return;
            }

            if (stateData[1] > 0) {
                stateData[2] = 1;
                resetCursor();
                Engine.setNextState(80);
                swingSpeed = 0;
                return;
            }
        }

        runSequence();
    }

    /**
     * Places the panel off screen and starts it sliding in. From -115 at 15 px per tick it passes
     * 0 on the eighth tick, when updateSwing clamps it and sets the speed to 0.
     */
    private static void resetSwing() {
        swingSpeed = 15;
        swingOffset = -115;
    }

    /**
     * Moves the panel one tick while the choice screen is closed. Only a panel sliding out can
     * pass -115. That moves on to the next segment, and then either follows the script after the
     * last segment or flips the layout and slides the new speaker in. pressed is cleared here
     * every tick, before updateDialog samples the key, and GameUi.update runs last.
     */
    private static void updateSwing() {
        if (stateData[2] == 0) {
            swingOffset += swingSpeed;

            if (swingOffset >= 0) {
                swingOffset = 0;
                swingSpeed = 0;
            }

            if (swingOffset < -115) {
                segment++;

                if (segment > stateData[8]) {
                    runSequence();
                } else {
                    swingDirection ^= 1;
                    resetSwing();
                }
            }
        }

        pressed = false;

        GameUi.update();
    }

    /**
     * All scroll values are 24.8 fixed point (paintScroll shifts them right by 8), so 3584 is 14
     * px and 2560 is 10 px per tick. Phases: scrollX and scrollX2 rise to 0; then scrollX2 alone;
     * then the three scrollY layers; then everything moves on.
     */
    private static void scrollBackground() {
        // Example on a 240 px portrait screen: scrollX starts at -61440 and needs 18 ticks at
        // 3584, while scrollX2 needs 24 ticks at 2560. The strip therefore arrives first, and
        // scrollX2 finishes in the next branch.
        if (scrollX < 0) {
            scrollX += 3584;
            if (scrollX > 0)
                scrollX = 0;

            scrollX2 += 2560;
            if (scrollX2 > 0) {
                scrollX2 = 0;
                return;
            }
        } else if (scrollX2 < 0 && scrollY < 0) {
            scrollX2 += 2560;
            if (scrollX2 > 0) {
                scrollX2 = 0;
                return;
            }
        } else {
            // bound is a quarter of the screen width in 24.8 (width << 8 >> 2). On a 240 px screen
            // the layers start 270 px out and move 10 px per tick until they are within 60 px (21
            // ticks). They then creep through the middle at 5, 5.3125 and 5.4375 px per tick, so
            // they drift slightly apart.
            int bound = (Engine.screenWidth << 6);
            if (scrollY < -bound) {
                scrollY += 2560;
                scrollY2 += 2560;
                scrollY3 += 2560;
                return;
            }
            if (scrollY < bound) {
                scrollY += 1280;
                scrollY2 += 1360;
                scrollY3 += 1392;
                return;
            } else {
                scrollX += 3584;
                scrollY += 6144;
                scrollY2 += 6144;
                scrollY3 += 6144;
                scrollX2 -= 2560;
                if (scrollX > (Engine.screenWidth * 2) << 8)
                    Engine.setNextState(60);
            }
        }
    }

    /**
     * Draws the choice screen: the same backdrop and speaker panel as paintDialog, showing the
     * question because stateData[2] is set, then two answer bars with texts stateData[4] and [5].
     * Each bar is 55% of the screen wide, 5% wider while highlighted.
     */
    public static void paintChoice(Graphics g) {
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        int iconWidth = Engine.sprites[4].getPartWidth(4);
        int iconHeight = Engine.sprites[4].getPartHeight(4);
        int leftWidth = 55 * Engine.screenWidth / 100;
        int rightWidth = 55 * Engine.screenWidth / 100;
        int panelInset = Engine.sprites[4].getPartWidth(0);

        GameUi.drawPanel(g, 0, 0, Engine.screenWidth - 2 * panelInset, 4);
        GameUi.drawIcon(g, -(iconWidth / 5), Engine.screenHeight - iconHeight, 0);
        paintDialogPanel(g, 5);
        if (sideLeft) {
            leftWidth = 55 * Engine.screenWidth / 100 + Engine.screenWidth / 20;
        }
        if (sideRight) {
            rightWidth = 55 * Engine.screenWidth / 100 + Engine.screenWidth / 20;
        }
        // bars slide in from the right edge as the phase timer advances
        int leftX = Engine.screenWidth - (GameUi.phaseTimer * (leftWidth / 2) + leftWidth % 2);
        Resources.setFont(0);
        // Example on a 240 px screen with a highlighted 144 px bar: x is 240 at timer 0, 168 at
        // timer 1 and 96 at timer 2, so at the end of phase 0 the bar's right end meets the screen
        // edge.
        GameUi.drawBar(g, leftX, 3, leftWidth, stateData[4], sideLeft, 1);

        int rightX = Engine.screenWidth - (GameUi.phaseTimer * (rightWidth / 2) + rightWidth % 2);
        GameUi.drawBar(g, rightX, 3 + (Engine.sprites[3].getPartHeight(3) + 2), rightWidth, stateData[5],
                sideRight, 1);
    }

    /**
     * Draws the dialog screen: black background, top panel, the icon partly past the left edge,
     * the speaker panel and a GameUi marker.
     */
    public static void paintDialog(Graphics g) {
        int iconHeight = Engine.sprites[4].getPartHeight(4);
        int iconWidth = Engine.sprites[4].getPartWidth(4);
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        int panelInset = Engine.sprites[4].getPartWidth(0);

        GameUi.drawPanel(g, 0, 0, Engine.screenWidth - 2 * panelInset, 4);
        GameUi.drawIcon(g, -(iconWidth / 5), Engine.screenHeight - iconHeight, 0);

        paintDialogPanel(g, 5);

        GameUi.drawMarker(g, 2, 309);
    }

    /**
     * Draws the speaker panel for the current segment. Because baseX is 5, barX equals
     * swingOffset: 0 at rest and -115 when fully out. In layout 1, barX is mirrored to screenWidth
     * - barX. At rest in layout 0, trackX is -10 and the 60 px high panel starts at x 11. The
     * portrait and a name box are then drawn at barX.
     */
    private static void paintDialogPanel(Graphics g, int baseX) {
        int entry = 9 + segment * 2;
        int portrait = stateData[entry + 1];
        int imageWidth = backImages[0].width;
        Resources.setFont(0);
        int nameWidth = Resources.getStringWidth(112);
        int namePadding = Engine.sprites[3].getPartWidth(5) * 2;
        int boxBase;
        int boxExtra;
        // The name box takes the wider of the portrait plus 20% and string 112's width plus
        // padding. A 40 px portrait gives 48; if string 112 plus padding is 60, the box is 60
        // wide.
        if (imageWidth + 2 * imageWidth / 10 >= nameWidth + namePadding) {
            boxBase = imageWidth;
            boxExtra = 2 * imageWidth / 10;
        } else {
            boxBase = nameWidth;
            boxExtra = namePadding;
        }
        int boxWidth = boxBase + boxExtra;
        int barX = baseX + (swingOffset - 5);
        int panelWidth = Engine.screenWidth + 10;
        int panelY = (Engine.screenHeight >> 1) - 0 - 10;
        int trackX;
        int trackSide;
        int imageFlip;
        int boxStyle;
        int panelX;
        if ((swingDirection & 1) == 0) {
            trackX = Engine.screenWidth - barX * 2 - panelWidth;
            trackSide = 0;
            imageFlip = 1;
            boxStyle = 2;
            panelX = trackX + 21;
        } else {
            trackX = barX * 2 + panelWidth;
            barX = Engine.screenWidth - barX;
            imageFlip = 0;
            trackSide = 1;
            boxStyle = 1;
            panelX = trackX - panelWidth;
        }
        int innerWidth = panelWidth - 21;
        g.setClip(0, panelY, Engine.screenWidth, 60);
        if (trackSide == 0) {
            fillTriangle(g, panelX, panelY, trackX, panelY + 60, trackX + 21, panelY + 60, 12128528);
        } else {
            fillTriangle(g, panelX + innerWidth, panelY, panelX + innerWidth, panelY + 60, panelX + innerWidth + 21,
                    panelY + 60, 12128528);
        }
        GameUi.drawBorder(g, panelX, panelY, innerWidth, 60);

        // Text, prompt and name appear only while the panel is at rest. While the choice screen is
        // open, the question text stateData[3] replaces the line.
        if (swingSpeed == 0) {
            if (Engine.getState() == 75) {
                int promptX = (Engine.screenWidth >> 1) - (Engine.sprites[3].getPartWidth(36) >> 1);
                int promptY = panelY + 60 - (Engine.sprites[3].getPartHeight(36) >> 1);
                Engine.sprites[3].drawGroup(g, pressed ? 37 : 36, promptX, promptY, 0, true);
            }
            int textId = stateData[entry + 0];
            if (stateData[2] > 0) {
                textId = stateData[3];
            }
            int textWidth = innerWidth - 2;
            int textX = panelX + 1;
            Resources.setFont(0);
            int lines = Resources.countLines(textId, textWidth);
            int textHeight = lines * Resources.textHeight;
            // On screen 75 the prompt sits on the panel's bottom edge, so the text may use 60
            // minus the whole prompt height instead of 60 minus a quarter of it.
            int maxHeight = 60 - (Engine.sprites[3].getPartHeight(36) >> 2);
            if (Engine.getState() == 75) {
                maxHeight = 60 - Engine.sprites[3].getPartHeight(36);
            }
            int textY;
            // Text is centred on the panel's middle (panelY + 30) but never starts higher than
            // half the prompt's height below the panel top.
            if ((textY = panelY + 30 - (textHeight >> 1)) < panelY + (Engine.sprites[3].getPartHeight(36) >> 1)) {
                textY = panelY + (Engine.sprites[3].getPartHeight(36) >> 1);
            }
            GameUi.drawWrappedText(g, textId, textX, textY, textWidth, maxHeight, true, 17);
        }

        int frameWidth = backImages[0].width;
        int frameHeight = backImages[0].height;
        int imageY = (Engine.screenHeight >> 1) - 0 - 18;
        // Portrait and name box sit right of barX when barX is on the left half of the screen and
        // left of it otherwise.
        int anchor = barX < Engine.screenWidth >> 1 ? 4 : 8;
        int boxX = barX < Engine.screenWidth >> 1 ? barX : barX - boxWidth;

        backImages[0].drawClipped(g, 0, 0, frameWidth, frameHeight, imageFlip, barX, imageY, 0x20 | anchor);
        backImages[1 + portrait].drawClipped(g, 0, 0, frameWidth, frameHeight, imageFlip, barX, imageY,
                0x20 | anchor);

        GameUi.drawBox(g, boxX, imageY, boxWidth, false, boxStyle);

        if (swingSpeed == 0) {
            Resources.setFont(0);
            int nameId = 108 + portrait;
            int boxHeight = Engine.sprites[3].getPartHeight(6);
            Resources.drawString(g, nameId, boxX + (boxWidth - Resources.getStringWidth(nameId) >> 1),
                    imageY + (boxHeight - (Resources.textHeight - 0) >> 1), 0);
        }
    }

    /**
     * Draws the screen that introduces both fighters. The portrait layout stacks them above and
     * below a horizontal strip; the landscape or touch layout puts them left and right of a
     * vertical strip. Both sides share one loop, and the values changed at the end of the loop
     * mirror the second side. Positions come from the 24.8 scroll values, shifted right by 8.
     */
    public static void paintScroll(Graphics g) {
        int shiftY = -(Engine.screenHeight / 16);
        if (Engine.isLandscape || touchMode) {
            shiftY = Engine.screenHeight / 18;
        }
        int stripPos = (Engine.screenHeight >> 1) - 16;

        // Nothing, not even the black fill, is drawn before the units exist.
        if (Tables.units == null)
            return;
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        int scrollOffset = 0;
        int ropeOffset = 0;
        int tableOffset = 0;
        int stripX = 0;
        int slideOffset = 0;
        int ropeShift = 0;
        int tableShift = 0;
        int standShift = 0;
        int stripY = 0;
        // In portrait, scrollX moves the strip horizontally and scrollX2 moves the labels;
        // sideways, scrollX moves the strip vertically and scrollX2 moves the marks.
        if (!Engine.isLandscape && !touchMode) {
            stripX = scrollX >> 8;
            scrollOffset = scrollX2 >> 8;
        } else {
            stripY = scrollX >> 8;
            slideOffset = scrollX2 >> 8;
        }

        int standOffset;
        if (!Engine.isLandscape && !touchMode) {
            standOffset = scrollY >> 8;
            tableOffset = scrollY2 >> 8;
            ropeOffset = scrollY3 >> 8;
        } else {
            // Sideways, stand, table and ropes all move with scrollY, and the stands sit a
            // fourteenth of the width off the quarter points; standOffset changes sign for the
            // second side.
            stripPos = (Engine.screenWidth >> 1) - 16;
            standShift = scrollY >> 8;
            tableShift = scrollY >> 8;
            ropeShift = scrollY >> 8;
            standOffset = -(Engine.screenWidth / 14);
        }

        for (int side = 0; side < 2; side++) {
            int frame = Engine.sprites[12].getFrameId(Tables.units[side].frame, 0);
            int fighterHeight = Engine.sprites[12].getPartHeight(frame) + Engine.sprites[5].getPartHeight(0);
            int standHeight = Engine.sprites[11].getPartHeight(2);
            int baseY = shiftY + stripPos;
            int standY;
            int standX;
            if (!Engine.isLandscape && !touchMode) {
                standX = standOffset + (Engine.screenWidth >> 1);
                standY = baseY;
            } else {
                int quarter = Engine.screenWidth >> 2;
                if (side > 0) {
                    quarter *= 3;
                }
                standY = standShift + (Engine.screenHeight >> 1) + (fighterHeight >> 1) - standHeight;
                if (side == 1) {
                    standOffset *= -1;
                }
                standX = quarter + standOffset;
            }
            Engine.sprites[11].drawGroup(g, 1, standX, standY, 0, true);
            Engine.sprites[11].drawGroup(g, 0, standX, standY, 0, true);

            int tableWidth = Engine.sprites[5].getPartWidth(0);
            int postWidth = Engine.sprites[11].getPartWidth(4);
            int borderWidth = borderImages[0].width;
            int clipWidth = Engine.sprites[11].getPartWidth(2);
            int clipHeight = Engine.sprites[11].getPartHeight(2);
            int frameY;
            int frameX;
            int clipX;
            if (!Engine.isLandscape && !touchMode) {
                frameX = standOffset + (Engine.screenWidth >> 1);
                frameY = baseY;
                clipX = frameX;
                clipWidth = frameX - tableWidth / 2 - (ropeOffset + Engine.screenWidth / 2
                        - (tableWidth * 3 / 2 + postWidth + borderWidth * 2)) + 5;
                g.setClip(frameX - clipWidth, frameY - clipHeight, clipWidth, clipHeight);
                Engine.sprites[11].drawGroup(g, 2, frameX, frameY, 0, true);
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            } else {
                frameY = standShift + (Engine.screenHeight >> 1) + (fighterHeight >> 1);
                frameX = standOffset + (Engine.screenWidth >> 1) * side;
                if (side == 0) {
                    clipX = 0;
                } else {
                    clipX = Engine.screenWidth / 2 + 16;
                }
            }
            g.setClip(clipX, frameY - clipHeight, clipWidth, clipHeight);
            Engine.sprites[11].drawGroup(g, 3, frameX, frameY, 0, true);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

            int tableW = Engine.sprites[5].getPartWidth(0);
            int tableH = Engine.sprites[5].getPartHeight(0);
            int tableX;
            int tableY;
            if (!Engine.isLandscape && !touchMode) {
                tableX = tableOffset + (Engine.screenWidth >> 1);
                tableY = baseY - (tableH >> 1) + 2;
            } else {
                tableX = frameX + (Engine.screenWidth >> 2);
                baseY = (Engine.screenHeight >> 1) + (fighterHeight >> 1);
                tableY = tableShift + baseY - tableH - 2;
            }
            int unitY = tableY;
            Engine.sprites[5].drawGroup(g, 0, tableX - (tableW >> 1), unitY + tableH, 0, true);
            // - 13 - -16 is + 3, so the unit's anchor is 3 px below tableY.
            Tables.units[side].setPosition(tableX, unitY - 13 - -16);
            Tables.units[side].draw(g, side == 0 ? 0 : 2);

            int ropeTop = baseY - standHeight;
            int ropeMid = ropeTop + (standHeight >> 1);
            int postW = Engine.sprites[5].getPartWidth(0);
            int postSpread;
            if (!Engine.isLandscape && !touchMode) {
                postSpread = postW * 3 >> 2;
                tableX = (Engine.screenWidth >> 1) + ropeOffset;
            } else {
                postSpread = (postW >> 1) - Engine.screenWidth / 42;
                unitY = ropeTop + ropeShift;
            }
            int centerX = tableX;
            Engine.sprites[11].drawGroup(g, 4, centerX - postSpread, unitY, 0, true);
            Engine.sprites[11].drawGroup(g, 5, centerX + postSpread, unitY, 0, true);
            int ropeSpread = postSpread + Engine.sprites[11].getPartWidth(4);
            if (!Engine.isLandscape && !touchMode) {
                centerX = (Engine.screenWidth >> 1) + ropeOffset;
            }
            int ropeW = borderImages[1].width;
            int ropeH = borderImages[1].height;
            int ropeFlip = 0;
            int limitY = shiftY;
            if (Engine.isLandscape || touchMode) {
                ropeTop += standShift;
                ropeMid += standShift;
                limitY = ropeTop - Engine.screenHeight >= 0 ? ropeTop - Engine.screenHeight : 0;
            }
            // Rope strips are stacked upward from ropeTop until limitY, alternating transform
            // values 0 and 2 tile by tile. Sideways, limitY stops the loop at most one screen
            // height above ropeTop.
            for (; ropeTop > limitY; ropeTop -= ropeH) {
                borderImages[1].drawClipped(g, 0, 0, ropeW, ropeH, ropeFlip, centerX + ropeSpread, ropeTop, 36);
                borderImages[1].drawClipped(g, 0, 0, ropeW, ropeH, ropeFlip, centerX - ropeSpread, ropeTop, 40);
                ropeFlip = ropeFlip == 2 ? 0 : 2;
            }

            int wallY = ropeMid;
            int wallW = borderImages[0].width;
            int wallH = borderImages[0].height;
            int wallFlip = 0;
            int wallSpread = ropeSpread + (wallW << 1);
            // Walls are tiled the same way, two wall widths further out than the ropes, with a cap
            // drawn at the top of each tile.
            while (wallY > limitY) {
                borderImages[0].drawClipped(g, 0, 0, wallW, wallH, wallFlip, centerX + wallSpread, wallY, 36);
                borderImages[0].drawClipped(g, 0, 0, wallW, wallH, wallFlip, centerX - wallSpread, wallY, 40);
                wallFlip = wallFlip == 2 ? 0 : 2;
                wallY -= wallH;

                int capW = borderImages[2].width;
                int capH = borderImages[2].height;
                borderImages[2].drawClipped(g, 0, 0, capW, capH, wallFlip, centerX + wallSpread, wallY, 10);
                borderImages[2].drawClipped(g, 0, 0, capW, capH, wallFlip, centerX - wallSpread, wallY, 6);
            }

            // the second side is drawn mirrored
            if (!Engine.isLandscape && !touchMode) {
                shiftY = Engine.screenHeight - stripPos;
                standOffset = -scrollY >> 8;
                tableOffset = -scrollY2 >> 8;
                ropeOffset = -scrollY3 >> 8;
            } else {
                shiftY = Engine.screenWidth - stripPos;
                standShift = -scrollY >> 8;
                tableShift = -scrollY >> 8;
                ropeShift = -scrollY >> 8;
            }
        }

        // The strip is drawn after both sides, so it covers their inner ends.
        if (!Engine.isLandscape && !touchMode) {
            GameUi.drawStrip(g, stripX, stripPos, Engine.screenWidth, 32);
        } else {
            GameUi.drawStrip(g, stripPos, stripY, 32, Engine.screenHeight);
            scrollOffset = scrollX2 >> 8;
        }

        int labelY = stripPos - 5;
        int labelX = scrollOffset + (Engine.screenWidth >> 1);
        if (Engine.isLandscape || touchMode) {
            labelX = scrollOffset + Engine.screenWidth / 5;
            labelY = Engine.sprites[3].getPartHeight(22);
        }
        int labelWidth = Engine.screenWidth * 2 / 3;
        int labelHeight = Engine.sprites[3].getPartHeight(8);

        GameUi.drawNameBar(g, labelX - labelWidth / 2, labelY - labelHeight / 2, labelWidth, false, true);

        // Names appear only once scrollX2 is 0, after the labels have slid in. Fighter indices of
        // 10 or more are custom fighters whose names are drawn from string pieces; lower indices
        // use GameUi.nameTextIds.
        if (scrollX2 == 0) {
            Resources.setFont(0);
            if (Tables.sideAIndex >= 10) {
                short[] pieces = Resources.getStringPieces(Tables.playerName);
                int offsetX = labelWidth - Resources.getPiecesWidth(Tables.playerName) >> 1;
                int offsetY = Engine.sprites[3].getPartHeight(10) - (Resources.textHeight - 0) >> 1;
                Resources.drawStringPieces(g, pieces, labelX - labelWidth / 2 + offsetX,
                        labelY - labelHeight / 2 + offsetY, 0);
            } else {
                int nameId = GameUi.nameTextIds[Tables.sideAIndex];
                int offsetX = labelWidth - Resources.getStringWidth(nameId) >> 1;
                int offsetY = Engine.sprites[3].getPartHeight(10) - (Resources.textHeight - 0) >> 1;
                Resources.drawString(g, nameId, labelX - labelWidth / 2 + offsetX, labelY - labelHeight / 2 + offsetY,
                        0);
            }
        }

        // The opponent's label mirrors the player's: it is as far from the bottom as the player's
        // is from the top, and it slides by -scrollOffset.
        int opponentY = Engine.screenHeight - labelY;
        int opponentX = -scrollOffset + (Engine.screenWidth >> 1);
        if (Engine.isLandscape || touchMode) {
            opponentX = -scrollOffset + Engine.screenWidth - Engine.screenWidth / 5;
        }

        GameUi.drawNameBar(g, opponentX - labelWidth / 2, opponentY - labelHeight / 2, labelWidth, false, false);

        if (scrollX2 == 0) {
            Resources.setFont(0);
            if (Tables.sideBIndex >= 10) {
                short[] pieces = Resources.getStringPieces(Tables.opponentName);
                int offsetX = labelWidth - Resources.getPiecesWidth(Tables.opponentName) >> 1;
                int offsetY = Engine.sprites[3].getPartHeight(10) - (Resources.textHeight - 0) >> 1;
                Resources.drawStringPieces(g, pieces, opponentX - labelWidth / 2 + offsetX,
                        opponentY - labelHeight / 2 + offsetY, 0);
            } else {
                int nameId = GameUi.nameTextIds[Tables.sideBIndex];
                int offsetX = labelWidth - Resources.getStringWidth(nameId) >> 1;
                int offsetY = Engine.sprites[3].getPartHeight(10) - (Resources.textHeight - 0) >> 1;
                Resources.drawString(g, nameId, opponentX - labelWidth / 2 + offsetX,
                        opponentY - labelHeight / 2 + offsetY, 0);
            }
        }

        // The two marks slide in from opposite directions with scrollX2 (horizontally in portrait,
        // vertically through slideOffset sideways) and end 3 px either side of the centre.
        int markW = borderImages[3].width;
        int markH = borderImages[3].height;
        int markX = scrollOffset + (Engine.screenWidth >> 1) + 3;
        int markY = (Engine.screenHeight >> 1) - (markH << 1) / 3;
        if (Engine.isLandscape || touchMode) {
            markY = slideOffset + (Engine.screenHeight >> 1) - (markH << 1) / 3;
            markX = (Engine.screenWidth >> 1) + 3;
        }
        borderImages[3].drawClipped(g, 0, 0, markW, markH, 0, markX - 1, markY, 24);

        int mark2W = borderImages[4].width;
        int mark2H = borderImages[4].height;
        int mark2X = -scrollOffset + (Engine.screenWidth >> 1) - 3;
        int mark2Y = (Engine.screenHeight >> 1) - mark2H / 3;
        if (Engine.isLandscape || touchMode) {
            mark2X = (Engine.screenWidth >> 1) - 3;
            mark2Y = -slideOffset + (Engine.screenHeight >> 1) - mark2H / 3;
        }
        borderImages[4].drawClipped(g, 0, 0, mark2W, mark2H, 0, mark2X, mark2Y, 20);
    }

    /**
     * Creating the instance fills the shared static arrays. One must therefore be created before
     * setupLevel, which writes stances and readyFlags.
     */
    public Settings() {
        initFields();
    }

    /**
     * Sets both HUD colours, allocates pathBuf, stances and readyFlags, and copies the eight menu
     * costs; shakeTimer -1 means no shake is running.
     */
    private static void initFields() {
        colorLeft = -3407872;
        colorRight = -3407872;
        pathBuf = new int[4];
        shakeTimer = -1;
        shakeOffset = 0;
        frozen = 0;
        actionLocked = false;
        stances = new int[3];
        readyFlags = new boolean[3];
        int[] costs = { 24, 32, 34, 30, 48, 24, 57, 20 };
        menuCosts = new int[8];
        System.arraycopy(costs, 0, menuCosts, 0, 8);
    }

    /**
     * Stops any shake, clears loadedFlag and runs resetSession again for the current Engine.state.
     */
    public static void cancelAnimation() {
        shakeTimer = -1;
        loadedFlag = false;
        resetSession();
    }

    /**
     * One frame of the match screen: time and cheat handling, a short wait at the start, the
     * results overlay, taps that advance a stage or a dialog, then unit updates, shake, rendering
     * of unit 0, camera and cursor. Several steps return early, so the later steps do not run on
     * those frames.
     */
    public final void tick() {
        Engine.advanceTime();
        if (Engine.cheatsEnabled && Engine.applyCheatCodes())
            return;
        // Stage 0 skips the first four ticks (holdCount 0 to 3), and stage 1 begins on the fifth.
        // Stage 2 skips ticks while holdCount goes from 4 to 8, then ends the overlay. paintHud
        // uses the same count: at 4 the band fills the width and the animation reaches the centre,
        // and at 8 the animation has reached the right edge.
        if (holdStage == 0) {
            if (holdCount < 4) {
                holdCount++;
                return;
            }
            holdStage = 1;
        }
        if (holdStage == 2) {
            if (holdCount < 8) {
                holdCount++;
                return;
            }
            showingResults = false;
        }
        // The results animation plays frames 0, 1, 2 and 3 in turn, with Resources.stopAll before
        // each next frame; when frame 3 ends, stage 2 begins.
        if (showingResults) {
            resultAnim.advance();
            if (resultAnim.isFinished()) {
                if (resultAnim.getFrame() == 0) {
                    Resources.stopAll();
                    resultAnim.play(((short) 1));
                } else if (resultAnim.getFrame() == 1) {
                    Resources.stopAll();
                    resultAnim.play(((short) 2));
                } else if (resultAnim.getFrame() == 2) {
                    Resources.stopAll();
                    resultAnim.play(((short) 3));
                } else {
                    holdStage = 2;
                    return;
                }
            }
        }
        // A tap of key mask 16416 that handleInput uses (a stage step or a dialog line) ends the
        // tick.
        if (Engine.isTapped(16416, 16416) && handleInput()) {
            return;
        }
        // While stage text is up the match is paused, and only the menu keys are read.
        if (inStage && stageReady) {
            GameUi.menuKeyHeld = Engine.isHeld(4096, 4096);
            if (Engine.isReleased(4096, 4096) || Engine.isReleased(524288, 524288)) {
                Engine.setNextState(52);
            }
            return;
        }

        updateInput();

        updateUnits();
        // phaseTick restarts at -1 each time, so after its first step turnPhase rises every fourth
        // tick.
        if (turnPhase > 0 && ++phaseTick >= 3) {
            phaseTick = -1;
            turnPhase++;
        }
        // Shake: the offset moves 12 per tick between -shakeLimit and shakeLimit, and the limit
        // drops by one at each upper bounce. From startShake (offset -1, limit 6): 11 becomes 5
        // with limit 5, -7 becomes -5, 7 becomes 4, and so on. It ends after about a dozen ticks.
        if (shakeTimer >= 0) {
            shakeOffset += shakeStep;
            if (shakeOffset < -shakeLimit) {
                shakeOffset = -shakeLimit;
                shakeStep = 12;
            }
            if (shakeOffset > shakeLimit) {
                shakeLimit--;
                shakeOffset = shakeLimit;
                shakeStep = -12;
            }
            if (shakeLimit <= 0) {
                shakeTimer = -1;
            }
        }
        // Units move first, then Tables.renderUnit, then the camera follows the new positions.
        Tables.renderUnit(0, false);
        clampCamera();
        cursorAnim.advance();
        GameUi.menuKeyHeld = Engine.isHeld(4096, 4096);
        // Releasing key mask 4096 or 524288 opens screen 52, here and while stage text is up.
        if (Engine.isReleased(4096, 4096) || Engine.isReleased(524288, 524288)) {
            Engine.setNextState(52);
        }
    }

    /**
     * For screen 54, the scroll values used by paintScroll are placed off screen. Screen 60 resets
     * the match HUD state and shows the results overlay unless a stage runs.
     */
    public static void resetSession() {
        Engine.clearKeys();
        if (Engine.state == 54) {
            // Sideways layouts use one and a half screen heights as the travel width.
            int width = Engine.screenWidth;
            if (Engine.isLandscape || touchMode) {
                width = (Engine.screenHeight * 3) >> 1;
            }
            // Example on a 240 px portrait screen: scrollX and scrollX2 start at -61440 (240 px
            // off screen), and the three scrollY layers at -69120 (270 px off).
            scrollX = (-width << 8);
            scrollX2 = (-Engine.screenWidth << 8);
            int start = -((width + 30) << 8);
            scrollY3 = start;
            scrollY2 = start;
            scrollY = start;
            Tables.units[1].currentSlot = 0;
            Tables.units[0].currentSlot = 0;
        }
        if (Engine.state == 60) {
            actionLocked = false;
            // Copying the current health keeps paintHud from flashing the bars on the first frame.
            lastHpLeft = Tables.getState(0, 42);
            lastHpRight = Tables.getState(1, 42);
            holdStart = -1;
            clickStart = -1;
            GameUi.stunCount = 0;
            GameUi.hudFlags &= ~1;
            showingResults = !inStage;
            holdCount = 0;
            holdStage = 0;
        }
        GameUi.menuKeyHeld = false;
        GameUi.selectHeld = false;
    }

    private static void startShake() {
        shakeOffset = -1;
        shakeTimer = 0;
        shakeStep = 12;
        shakeLimit = 6;
    }

    /**
     * Aims the camera at the midpoint of both units' screen positions, 30 px below the middle of
     * the screen, while keeping unit 0 at least 20 px inside either screen edge.
     */
    private static void clampCamera() {
        Tables.stateToScreen(0, 2);
        int leftX = Tables.screenCoords[0];
        int leftY = Tables.screenCoords[1];
        Tables.stateToScreen(1, 2);
        int midX = leftX + Tables.screenCoords[0] >> 1;
        int midY = leftY + Tables.screenCoords[1] >> 1;
        int goalX = Engine.screenWidth / 2 - midX;
        int goalY = Engine.screenHeight / 2 + 30 - midY;
        // Example on a 240 px screen with unit 0 at 10 and unit 1 at 210: the midpoint 110 gives
        // goalX 10, which puts unit 0 at 20 and is allowed. With unit 0 at 0 instead, the goal
        // would be 15, and it is raised to 20.
        if (goalX + leftX < 20)
            goalX = 20 - leftX;
        if (goalX + leftX > Engine.screenWidth - 20)
            goalX = Engine.screenWidth - 20 - leftX;
        // the camera follows the goal by at most 20 pixels per tick
        if (camX > goalX) {
            camX = camX - 20 >= goalX ? camX - 20 : goalX;
        }
        if (camX < goalX) {
            camX = camX + 20 <= goalX ? camX + 20 : goalX;
        }
        if (camY > goalY) {
            camY = camY - 20 >= goalY ? camY - 20 : goalY;
        }
        if (camY < goalY) {
            camY = camY + 20 <= goalY ? camY + 20 : goalY;
        }
    }

    /**
     * Returns index, or the next index when it is the player's own fighter, wrapping 10 back to 0.
     * startStage uses it so the opponent is fighter 9, or fighter 0 when the player is fighter 9.
     */
    private static int skipSelf(int index) {
        int next = index;
        if (next == Tables.sideAIndex)
            next++;
        if (next >= 10)
            next = 0;
        return next;
    }

    /**
     * Returns the other unit of the pair: 0 gives 1, 1 gives 0, and anything else gives -1.
     */
    public static int otherSide(int value) {
        return ((0 == value) ? 1 : ((1 == value) ? 0 : -1));
    }

    /**
     * Prepares both units for a match at the given level. It resets their per-match states, loads
     * their stats, fills stamina and health to the maxima, places them facing each other at x -40
     * and 40, and centres the camera. setupStats runs last because it scales unit 1 from the
     * values written here.
     */
    public static void setupLevel(int level) {
        turnPhase = 0;
        levelNo = level;
        holdingUnit = -1;
        thirdSideActive = false;

        for (int unit = 0; unit < 2; ++unit) {
            // Custom fighters take their stats from per-unit arrays: unit 0 from playerProfile and
            // playerStats, unit 1 from opponentProfile and opponentStats.
            byte[] custom = (unit == 1 ? Tables.opponentProfile : Tables.playerProfile);
            byte[][] customStats = (unit == 1 ? Tables.opponentStats : Tables.playerStats);
            Tables.setState(unit, 45, 0);
            Tables.setState(unit, 51, -1);
            Tables.setState(unit, 56, -1);
            Tables.setState(unit, 57, 0);
            Tables.setState(unit, 61, -1);
            Tables.setState(unit, 62, 0);
            int fighter = Tables.sideBIndex;
            if (unit == 0) {
                fighter = Tables.sideAIndex;
            }
            // Index 10 and up counts as custom (-1). Only unit 0 also loads its saved record, slot
            // Tables.recordSlots[sideAIndex - 10].
            if (fighter >= 10)
                fighter = -1;
            if (fighter == -1 && unit == 0) {
                // The record carries the match type it was saved with; the one being set up stays.
                int type = battleMode;
                Engine.loadSlot(Tables.recordSlots[Tables.sideAIndex - 10], false);
                battleMode = type;
            }
            int style;
            int portrait;
            int power;
            int speed;
            int guard;
            int stamina;
            if (fighter == -1) {
                style = custom[1];
                portrait = custom[2];
                power = customStats[0][0];
                speed = customStats[0][3];
                guard = customStats[0][2];
                stamina = customStats[0][1];
            } else {
                portrait = fighter;
                style = Tables.formationTable[fighter * 23 + 0];
                int tier = level / 15;
                int row = fighter * 23;
                int basePower = Tables.formationTable[row + 3];
                int baseSpeed = Tables.formationTable[row + 6];
                int baseGuard = Tables.formationTable[row + 4];
                int baseStamina = Tables.formationTable[row + 5];
                int skillRow = style * 17 + tier * 4;
                power = basePower * Tables.skillTable[skillRow + 0] / 100;
                speed = baseSpeed * Tables.skillTable[skillRow + 1] / 100;
                guard = baseGuard * Tables.skillTable[skillRow + 3] / 100;
                stamina = baseStamina * Tables.skillTable[skillRow + 2] / 100;
            }
            Tables.setState(unit, 54, style);
            Tables.setState(unit, 58, 4);
            Tables.setState(unit, 59, 9);
            Tables.setState(unit, 60, 3);
            Tables.setState(unit, 46, power);
            Tables.setState(unit, 47, speed);
            Tables.setState(unit, 48, guard);
            Tables.setState(unit, 49, stamina);
            Tables.setState(unit, 65, 0);
            // State 52 grows with speed, so speed 10 gives 600. updateActor divides it by the
            // other unit's state 53 to get a charge limit.
            Tables.setState(unit, 52, 10 * speed + 500);
            int maxStamina = Tables.getMaxStamina(unit);
            int maxHealth = Tables.getMaxHealth(unit);
            Tables.setState(unit, 41, maxStamina);
            Tables.setState(unit, 43, maxStamina);
            Tables.setState(unit, 42, maxHealth);
            Tables.setState(unit, 44, maxHealth);
            Tables.setState(unit, 36, portrait + 0);
        }
        // State 53 compares the two powers: 12 against 10 gives 5 * 2 + 70 = 80, and 10 against 12
        // gives 60. It needs both units' power, hence the second loop.
        for (int unit = 0; unit < 2; ++unit) {
            Tables.setState(unit, 53, 5 * (Tables.getState(unit, 46) - Tables.getState(unit ^ 1, 46)) + 70);
        }

        // The item exists only in battleMode 2. It starts at the ring centre (0, 0) and lies on
        // the floor while readyFlags[2] is set.
        thirdSideActive = battleMode == 2;
        itemX = 0;
        itemZ = 0;
        Tables.setState(0, 65, 0);
        stances[2] = 6;
        readyFlags[2] = thirdSideActive;
        Tables.setWorldPosition(0, -40, 0, 0);
        Tables.setWorldPosition(1, 40, 0, 0);
        // Unit 0 gets +4096 and unit 1 -4096 in state 31, the same sign convention moveByKeys uses
        // when it sets state 31 from the key direction.
        Tables.setState(0, 31, 4096);
        Tables.setState(1, 31, -4096);
        Tables.setState(0, 1, 1);
        Tables.setState(1, 1, 0);
        camX = (Engine.screenWidth / 2);
        camY = (Engine.screenHeight / 2) + 30;
        actingUnit = -1;
        chargeLevel = -1;
        holdingUnit = -1;
        setupStats();
    }

    // opponent stat multipliers are 16.16 fixed point values
    private static void setupStats() {
        // levelNo is mapped onto 11 steps per tier: scaled = levelNo * 11 / 15, step = 1 + scaled
        // % 11, tier = scaled / 11. Tier 0 (levels 0 to 14) and tiers 2 and above replace the
        // middle-tier formulas below.
        int scaled = (levelNo * 11) / 15;
        int step = 1 + scaled % 11;
        int tier = scaled / 11;
        long statScale = 1966 * step + 37355;
        long hpScale = 3932 * step + 38666;
        long rangeScale = 1310 * step + 57671;
        long attackScale = 1310 * step + 57671;
        long defenseScale = 0 * step + 65536;
        long moraleScale = -1638 * step + 83558;
        long speedScale = -1310 * step + 146800;
        long healScale = 0 * step + 65536;
        // Worked statScale values: level 0 gives 2293 + 30474 = 32767, about one half; level 15 is
        // step 1 of tier 1, 39321, about 0.6; level 44 is step 11 of tier 2, 65535, almost 1.0.
        if (tier < 1) {
            statScale = 2293 * step + 30474;
            hpScale = 3276 * step + 29491;
            rangeScale = 1966 * step + 30801;
            attackScale = 1966 * step + 30801;
            defenseScale = 0 * step + 65536;
            moraleScale = -3276 * step + 101580;
            healScale = 0 * step + 65536;
            speedScale = -3276 * step + 196608;
        }
        if (tier > 1) {
            statScale = 1966 * step + 43909;
            hpScale = 1310 * step + 64225;
            rangeScale = 655 * step + 64880;
            attackScale = 655 * step + 64880;
            defenseScale = 0 * step + 65536;
            moraleScale = -6029 * step + 71565;
            speedScale = -1638 * step + 134348;
            healScale = -3276 * step + 65536;
        }
        // Unit 1's four stats are scaled. Its maximum health (44) and stamina (43) are scaled too,
        // and the current values (42, 41) are set to them, so the opponent starts full.
        scaleStat(46, statScale);
        scaleStat(47, statScale);
        scaleStat(49, statScale);
        scaleStat(48, statScale);
        Tables.setState(1, 42, scaleStat(44, hpScale));
        Tables.setState(1, 41, scaleStat(43, hpScale));
        // The factors are also stored in Tables as ints for the rest of the match.
        Tables.damageScale = (int) hpScale;
        Tables.rangeScale = (int) rangeScale;
        Tables.attackScale = (int) attackScale;
        Tables.defenseScale = (int) defenseScale;
        Tables.moraleScale = (int) moraleScale;
        Tables.speedScale = (int) speedScale;
        Tables.healScale = (int) healScale;
    }

    /**
     * Multiplies one of unit 1's states by a 16.16 factor and writes the result back. The long
     * product avoids overflow and the shift truncates, so 20 at factor 32767 becomes 9.
     */
    private static int scaleStat(int id, long factor) {
        long value = Tables.getState(1, id);
        int scaled = (int) ((value * factor) >> 16);
        Tables.setState(1, id, scaled);
        return scaled;
    }

    /**
     * Starts the scripted move numbered by the unit's state 36 (the portrait value from
     * setupLevel) unless another unit already acts. attackTable rows are six ints: move code, path
     * length and up to four path entries, which are copied into pathBuf. State 45 is reset to 0
     * here; the HUD shows it as a bar that is full at 999.
     */
    private static void claimActor(int unit) {
        if (actingUnit == -1) {
            Tables.setState(unit, 45, 0);
            // Stamina (41) is filled from state 43 before BitTableDecoder.tick, then set to
            // getMaxStamina after it.
            Tables.setState(unit, 41, Tables.getState(unit, 43));
            actingUnit = unit;
            int move = Tables.getState(unit, 36);
            moveCode = Tables.attackTable[6 * move + 0];
            pathLen = Tables.attackTable[6 * move + 1];
            pathPos = -1;
            System.arraycopy(Tables.attackTable, 6 * move + 2, pathBuf, 0, pathLen);
            BitTableDecoder.tick(unit);
            Tables.setState(unit, 41, Tables.getMaxStamina(unit));
        }
    }

    /**
     * BitTableDecoder.tick calls this only while chainScripts is set, and nothing sets it: it does
     * nothing.
     */
    public static void startNextScript() {
    }

    public static void setHighlight(boolean on) {
        highlight = on;
    }

    /**
     * Advances the acting unit through its current path step, chosen by mode. Each case waits for
     * a condition. When it holds, the case calls BitTableDecoder.tick, sends an action, or breaks
     * to run Tables.executeAction(target, nextAction) at the end. Once pathPos reaches pathLen,
     * actingUnit is released as soon as the unit canAct.
     */
    private static void stepUnit(int unit) {
        if (pathPos >= pathLen) {
            if (canAct(unit))
                actingUnit = -1;
            return;
        }
        int action = Tables.getState(unit, 0);
        int enemy = otherSide(unit);
        int enemyAction = Tables.getState(enemy, 0);
        int x = Tables.getPosX(unit);
        int z = Tables.getDepth(unit);
        int enemyX = Tables.getPosX(enemy);
        int enemyZ = Tables.getDepth(enemy);
        int target;
        int nextAction;
        switch (mode) {
        case 0:
            // Mode 0: a holding unit (action 0 against 1) moves on once the held one can act, and
            // a held unit takes action 43. Otherwise the unit walks to within 20 of the enemy and
            // takes action 0 once there, if the enemy is in a special action.
            if (action == 0 && enemyAction == 1 && canAct(enemy)) {
                BitTableDecoder.tick(unit);
                return;
            }
            if (action == 1 && enemyAction == 0) {
                target = unit;
                nextAction = 43;
                break;
            }
            if (tryMove(unit, enemyX, enemyZ, 20, 0) && Tables.isSpecialAction(enemyAction)) {
                target = unit;
                nextAction = 0;
                break;
            }
            return;
        case 1: {
            // Mode 1: an enemy of rule kind 5 moves the path on at once. A holding unit makes both
            // units stop (action 3), and an enemy in action 7, 79 or 80 takes action 78. Otherwise
            // the unit walks to within 20 and takes action 4, unless the enemy is of kind 6.
            int kind;
            if ((kind = Tables.getUnitRule(enemyAction, 2)) == 5) {
                BitTableDecoder.tick(unit);
                return;
            }
            int who;
            int what;
            if (action == 0 && enemyAction == 1) {
                Tables.executeAction(unit, 3);
                who = enemy;
                what = 3;
            } else if (enemyAction != 7 && enemyAction != 80 && enemyAction != 79) {
                if (!tryMove(unit, enemyX, enemyZ, 20, 0) || kind == 6) {
                    return;
                }
                who = unit;
                what = 4;
            } else {
                who = enemy;
                what = 78;
            }
            Tables.executeAction(who, what);
            return;
        }
        case 2:
            // Mode 2: a holding unit that reaches the ring centre lets go. It gets stance 42, the
            // held unit becomes ready again, and both animations run to their end within this tick
            // before the path moves on.
            if (action == 0 && enemyAction == 1) {
                if (tryMove(unit, 0, 0, 0, 0)) {
                    stances[unit] = 42;
                    readyFlags[enemy] = true;
                    holdingUnit = -1;
                    Tables.applySideAssignments(stances);
                    Tables.setUnitLooping(unit, false);
                    while (!canAct(unit) || !canAct(enemy)) {
                        Tables.units[unit].updateAnimator();
                        Tables.units[enemy].updateAnimator();
                    }
                    BitTableDecoder.tick(unit);
                }
                return;
            }
            if (Tables.isSpecialAction(enemyAction) && tryMove(unit, enemyX, enemyZ, 20, 0)) {
                target = unit;
                nextAction = 0;
                break;
            }
            return;
        case 3:
            // Mode 3: in action 86 the move itself starts through beginAction and pathPos steps
            // on; otherwise the unit first walks to x 112 or -112, following the sign of the
            // enemy's x, and then takes action 84.
            if (action == 86) {
                beginAction(unit, moveCode);
                pathPos++;
                return;
            }
            if (tryMove(unit, enemyX >= 0 ? 112 : -112, 0, 0, 0) && Tables.isSpecialAction(action)) {
                target = unit;
                nextAction = 84;
                break;
            }
            return;
        case 4:
            // Modes 4 and 5 walk to the ring centre or onto the enemy, then move the path on.
            if (tryMove(unit, 0, 0, 0, 0)) {
                BitTableDecoder.tick(unit);
            }
            return;
        case 5:
            if (tryMove(unit, enemyX, enemyZ, 0, 0)) {
                BitTableDecoder.tick(unit);
            }
            return;
        case 6:
            // Mode 6 faces the unit away from the enemy and launches it with action 91; if both
            // stand on the same x, x is moved by one so the facing has a sign. After that, each
            // tick tests one step of the unit's velocity. Within gap + 10 of the enemy's x, the
            // unit is placed exactly gap away and the path moves on; otherwise the test step is
            // undone. gap is 47, or 5 for move 120.
            if (action == 3) {
                if (x == enemyX) {
                    x++;
                    Tables.setPosX(unit, x);
                }
                Tables.setState(unit, 31, x > enemyX ? 4096 : -4096);
                Tables.executeAction(unit, 91);
                Tables.setState(unit, 68, 0);
                if (moveCode == 114)
                    Tables.setState(unit, 68, 1);
                return;
            }
            if (Tables.getState(unit, 68) > 0) {
                int stepX = Tables.getState(unit, 21);
                int stepZ = Tables.getState(unit, 23);
                Tables.moveWorldPosition(unit, stepX, 0, stepZ);
                int newX = Tables.getPosX(unit);
                int otherX = Tables.getPosX(enemy);
                int gap = 47;
                if (moveCode == 120) {
                    gap = 5;
                }
                if ((newX - otherX > 0 ? newX - otherX : -(newX - otherX)) <= gap + 10) {
                    Tables.setWorldPosition(unit, otherX + (newX > otherX ? gap : -gap), 0, 0);
                    BitTableDecoder.tick(unit);
                    return;
                }
                Tables.moveWorldPosition(unit, -stepX, 0, -stepZ);
            }
            return;
        case 7:
            // Modes 7 and 8 end a hold with action 45. Mode 7 then waits for the enemy to be
            // within 20 in x, and mode 8 waits for the enemy to be out of actions 46 and 91.
            if (action == 0 && enemyAction == 1) {
                target = unit;
                nextAction = 45;
                break;
            }
            if (action != 45) {
                if (enemyAction == 46) {
                    return;
                }
                int dx = enemyX - x;
                int distance;
                if ((distance = dx > 0 ? dx : -dx) <= 20 && distance <= 20) {
                    BitTableDecoder.tick(unit);
                }
            }
            return;
        case 8:
            if (action == 0 && enemyAction == 1) {
                target = unit;
                nextAction = 45;
                break;
            }
            if (enemyAction != 46 && enemyAction != 91) {
                BitTableDecoder.tick(unit);
            }
            return;
        case 9: {
            if (action == 0 && enemyAction == 1) {
                Tables.executeAction(unit, 3);
                Tables.executeAction(enemy, 3);
            }
            // Mode 9 targets a point 20 beside the enemy (25 for moves 104 and 106) on the unit's
            // own side, but always on the inner side when the enemy is beyond ±57: an enemy at 80
            // gives a target of 60.
            int gap = 20;
            if (moveCode == 104)
                gap = 25;
            if (moveCode == 106)
                gap = 25;
            int offset = x < enemyX ? -gap : gap;
            if (enemyX > 57)
                offset = -gap;
            if (enemyX < -57)
                offset = gap;
            clampTarget(x, 0, enemyX + offset);
            if (tryMove(unit, enemyX + offset, z, 0, 0)) {
                BitTableDecoder.tick(unit);
            }
            return;
        }
        case 10:
            // Mode 10 walks to a point 20 beside the enemy on the unit's current side.
            if (tryMove(unit, enemyX + (x < enemyX ? -20 : 20), z, 0, 0)) {
                BitTableDecoder.tick(unit);
            }
            return;
        default:
            return;
        }
        Tables.executeAction(target, nextAction);
    }

    /**
     * Starts action and gives the unit a constant per-frame velocity (20.12 fixed point) that
     * carries it to the enemy over the action's frames, plus the frames of each chained follow-up
     * flagged 0x400. The x distance is capped at 90 and reduced by the world size of the unit's
     * draw offset (state 29). Example: 60 units over 20 frames gives stepX = 60 * 4096 / 20 =
     * 12288, that is 3 per frame. The target is kept in states 9 to 11 with state 8 set, so that
     * snapBack can put the unit there later.
     */
    private static void beginAction(int unit, int action) {
        Tables.executeAction(unit, action);
        int x = Tables.getPosX(unit);
        int z = Tables.getDepth(unit);
        int enemy = otherSide(unit);
        int targetX = Tables.getPosX(enemy);
        int targetZ = Tables.getDepth(enemy);
        // Moves 116 and 117 also give the enemy a stun end of 20000 and aim 5 further out.
        if (116 == action || 117 == action) {
            Tables.setState(enemy, 39, 20000);
            targetX += (targetX > 0 ? 5 : (-5));
        }
        if ((targetX - x > 0 ? targetX - x : -(targetX - x)) > 90) {
            targetX = x + (targetX < x ? -90 : 90);
        }
        int dx = targetX - x;
        int dy = -Tables.getDepth(unit);
        int dz = targetZ - z;
        Tables.screenToWorld(Tables.getState(unit, 29), 0);
        int travelX = dx - Tables.worldCoords[0];
        int frames = Tables.units[unit].getFrameTotal() + 1;
        int chained = action;
        // chained follow-up actions extend the travel time
        while (true) {
            int next;
            if ((next = Tables.getUnitRule(chained, 12)) == -1 || (Tables.getActionFlags(next) & 0x400) == 0) {
                break;
            }
            Tables.checkMove(unit, next);
            frames += Tables.units[unit].getFrameTotal();
            chained = next;
        }
        Tables.checkMove(unit, action);
        // frames started one above the first animation's length, so this takes that one off again;
        // it never goes below 1, so the divisions below are not by zero.
        if (--frames <= 0)
            frames = 1;

        int stepX = (travelX << 12) / frames;
        int stepY = (dy << 12) / frames;
        int stepZ = (dz << 12) / frames;

        Tables.setState(unit, 9, targetX);
        Tables.setState(unit, 10, 0);
        Tables.setState(unit, 11, targetZ);
        Tables.setState(unit, 8, 1);
        Tables.syncWorldPosition(unit);
        Tables.setState(unit, 21, stepX);
        Tables.setState(unit, 22, stepY);
        Tables.setState(unit, 23, stepZ);
        Tables.setState(unit, 33, -1);
    }

    /**
     * Walks the unit toward (targetX, targetZ) and returns true once it is within rangeX and
     * rangeZ. A unit in a special action starts walking (action 89) when out of range. A walking
     * unit (89 or 95) stops with action 3 when in range, or else steps by its speed per axis
     * without passing the range edge. action was read before executeAction, so a unit that just
     * started walking moves from the next call on. Example: x 0, target 100, range 20, speed 6: x
     * rises by 6 per tick up to 78, lands on 80, and stops on the next call.
     */
    private static boolean tryMove(int unit, int targetX, int targetZ, int rangeX, int rangeZ) {
        int action = Tables.getState(unit, 0);
        int x = Tables.getPosX(unit);
        int z = Tables.getDepth(unit);
        int dx = targetX - x;
        int dz = targetZ - z;
        int adx = (dx > 0 ? dx : (-dx));
        int adz = (dz > 0 ? dz : (-dz));
        boolean done = false;
        if (Tables.isSpecialAction(action) && !(done = adx <= rangeX && adz <= rangeZ))
            Tables.executeAction(unit, 89);
        if (!done && (89 == action || 95 == action)) {
            if (adx <= rangeX && adz <= rangeZ) {
                Tables.executeAction(unit, 3);
            } else {
                int startX = x;
                int speed = Tables.getSpeed(unit);
                if (dx > rangeX)
                    x = x + speed <= targetX - rangeX ? x + speed : targetX - rangeX;
                if (dx < -rangeX)
                    x = x - speed >= targetX + rangeX ? x - speed : targetX + rangeX;
                if (dz > rangeZ)
                    z = z + speed <= targetZ - rangeZ ? z + speed : targetZ - rangeZ;
                if (dz < -rangeZ)
                    z = z - speed >= targetZ + rangeZ ? z - speed : targetZ + rangeZ;
                // A step that leaves the ring is pulled back to its edge. For the acting unit in
                // modes 5, 9 and 10, the unit instead jumps to the target, which is clamped to the
                // ring if needed; when clamping was needed and the mode is not 9, the enemy is
                // also put on the clamped point.
                if (clampTarget(x, 0, z)) {
                    x = Tables.worldCoords[0];
                    z = Tables.worldCoords[2];
                    if ((actingUnit == unit) && ((5 == mode) || (10 == mode) || (9 == mode))) {
                        if (clampTarget(targetX, 0, targetZ)) {
                            targetX = Tables.worldCoords[0];
                            targetZ = Tables.worldCoords[2];
                            if (9 != mode)
                                Tables.setWorldPosition(otherSide(unit), targetX, 0, targetZ);
                        }
                        x = targetX;
                        z = targetZ;
                        Tables.setWorldPosition(unit, x, 0, z);
                        done = true;
                    }
                }
                if (!done) {
                    Tables.setWorldPosition(unit, x, 0, z);
                    Tables.setState(unit, 31, x - startX);
                    int facing = Tables.resolveFacing(unit, true);
                    Tables.units[unit].currentSlot = facing;
                    updateFacing(unit, dx);
                }
            }
        }
        if (!done) {
            int enemy = otherSide(unit);
            int enemyAction = Tables.getState(enemy, 0);
            // dragging a grabbed opponent along
            if ((0 == action) && (1 == enemyAction) && !(done = adx <= 0 && adz <= 0)) {
                // The holder moves one speed step toward the exact target, and the held unit
                // follows by the same x offset and takes the same depth. Stance 5 and holdingUnit
                // mark the hold.
                int startX = x;
                int speed = Tables.getSpeed(unit);
                if (dx > 0)
                    x = x + speed <= targetX ? x + speed : targetX;
                if (dx < 0)
                    x = x - speed >= targetX ? x - speed : targetX;
                if (dz > 0)
                    z = z + speed <= targetZ ? z + speed : targetZ;
                if (dz < 0)
                    z = z - speed >= targetZ ? z - speed : targetZ;
                if (clampTarget(x, 0, z)) {
                    x = Tables.worldCoords[0];
                    z = Tables.worldCoords[2];
                }
                Tables.setWorldPosition(unit, x, 0, z);
                Tables.setWorldPosition(enemy, Tables.getPosX(enemy) + x - startX, 0, z);
                stances[unit] = 5;
                readyFlags[enemy] = false;
                holdingUnit = unit;
                Tables.applySideAssignments(stances);
                Tables.setUnitLooping(unit, true);
            }
        }
        return done;
    }

    /**
     * Picks the walking stance or its turned variant (Tables.unitTable rows are 135 wide, field
     * 0). The turned variant is used when the step points against facing 0 or 2. While carrying
     * the item (state 65 = 1), stances 3 and 2 become 9 and 8. Assignments are reapplied only on
     * change.
     */
    private static void updateFacing(int unit, int dx) {
        int action = Tables.getState(unit, 0);
        int turnAction = -1;
        int facing = Tables.units[unit].currentSlot;
        if (89 == action) {
            turnAction = 90;
        }
        if (95 == action) {
            turnAction = 96;
        }
        if (turnAction != (-1)) {
            short stance = Tables.unitTable[action * 135 + 0];
            if (dx < 0 && facing == 0 || dx >= 0 && facing == 2) {
                stance = Tables.unitTable[turnAction * 135 + 0];
            }
            if (Tables.getState(unit, 65) == 1) {
                if (stance == 3)
                    stance = 9;
                if (stance == 2)
                    stance = 8;
            }
            if (stances[unit] != stance) {
                stances[unit] = stance;
                Tables.applySideAssignments(stances);
            }
        }
    }

    /**
     * Per-tick upkeep of one unit: stamina recovery, a one-entry path when the enemy is close by
     * in action 81 or 82, stopping a walk while the enemy acts, and the animation step.
     */
    private static void updateUnit(int unit) {
        int action = Tables.getState(unit, 0);
        int flags = Tables.getActionFlags(action);
        if ((flags & 2) == 0) {
            int staminaLeft = Tables.getState(unit, 41);
            int maxStamina = Tables.getState(unit, 43);
            if (staminaLeft < maxStamina) {
                // regeneration depends on the health ratio and stamina
                int elapsed = Engine.getGameTime() / 500 - Engine.getRemainingTime() / 500;
                long healthFactor = 39 * (20 * Tables.getState(unit, 42) / Tables.getState(unit, 44))
                        * (20 * Tables.getState(unit, 42) / Tables.getState(unit, 44))
                        + -655 * (20 * Tables.getState(unit, 42) / Tables.getState(unit, 44)) + 327680;
                long staminaFactor = -124 * Tables.getState(unit, 49) * Tables.getState(unit, 49)
                        + 5373 * Tables.getState(unit, 49) + 40632;
                long regen = (healthFactor * elapsed >> 16) * (int) staminaFactor >> 16;
                Tables.setState(unit, 41, staminaLeft + (int) regen <= maxStamina ? staminaLeft + (int) regen : maxStamina);
            }
        }
        int enemy = otherSide(unit);
        int enemyAction = Tables.getState(enemy, 0);
        // When nobody acts, both units are within 80 of the centre line in depth, this unit is in
        // a kind 0 action, and the enemy is in action 81 or 82 within 15 in x, the unit gets a
        // one-entry path with code 9.
        if ((actingUnit == (-1))
                && ((Tables.getDepth(unit) > 0 ? Tables.getDepth(unit) : (-Tables.getDepth(unit))) < 80)
                && ((Tables.getDepth(enemy) > 0 ? Tables.getDepth(enemy) : (-Tables.getDepth(enemy))) < 80)
                && (0 == Tables.getUnitRule(action, 2)) && ((81 == enemyAction) || (82 == enemyAction))
                && (((Tables.getPosX(enemy) - Tables.getPosX(unit)) > 0
                        ? (Tables.getPosX(enemy) - Tables.getPosX(unit))
                        : (-(Tables.getPosX(enemy) - Tables.getPosX(unit)))) <= (15))) {
            actingUnit = unit;
            moveCode = (-1);
            pathLen = 1;
            pathPos = (-1);
            pathBuf[0] = 9;
            BitTableDecoder.tick(unit);
        }
        if (actingUnit == enemy && ((action == 89) || (action == 95))) {
            Tables.executeAction(unit, 3);
        }
        Tables.units[unit].updateAnimator();
    }

    /**
     * Runs both units for one tick in a fixed order: timers, unit upkeep, the item sprite, the
     * player's command, the acting unit's path, the player's free movement, updateActor for the
     * player, the AI choice, updateActor for the opponent, then facings and actionLocked.
     */
    private void updateUnits() {
        chargeLevel = (-1);
        // holdTimer counts down by the elapsed time while it is positive.
        if (holdTimer >= 0 && holdTimer > 0) {
            holdTimer += Engine.getRemainingTime() - Engine.getGameTime();
        }
        if (showingResults)
            return;
        updateUnit(0);
        updateUnit(1);
        if (thirdSideActive) {
            thirdSlot.updateAnimator();
        }
        // A dropped item whose animation has finished returns to stance 6 and loops.
        if (readyFlags[2] && thirdSlot.isFinished()) {
            stances[2] = 6;
            Tables.applySideAssignments(stances);
            thirdSlot.setLooping(true);
        }
        applyPlayerCommand();
        boolean playerMoves = true;
        if (actingUnit != (-1)) {
            stepUnit(actingUnit);
        }
        if (actingUnit == (-1)) {
            int action = Tables.getState(0, 0);
            int flags = Tables.getActionFlags(action);
            // Free control needs an action without flags 0x6000, states 39 and 40 below 0 (no stun
            // or recovery end) and no hold timer. Releasing all keys next to an attack target
            // stops the unit (action 3). In a special action, a long press of a direction starts a
            // walk, except during a type 0 dialog of the running story. In a flag 8 action, the
            // direction keys move the unit.
            if ((flags & 0x6000) == 0 && Tables.getState(0, 40) < 0 && Tables.getState(0, 39) < 0
                    && holdTimer <= 0) {
                if (!Engine.anyKeyHeld() && Tables.hasAttackTarget(0, 3)) {
                    Tables.executeAction(0, 3);
                    playerMoves = false;
                } else if (Tables.isSpecialAction(action)) {
                    if ((!running || commandType != 0)
                            && (Engine.isLongPressed(32784, 32784) || Engine.isLongPressed(65600, 65600)
                                    || Engine.isLongPressed(131076, 131076) || Engine.isLongPressed(262400, 262400))) {
                        Tables.executeAction(0, 89);
                        playerMoves = false;
                    }
                } else if ((flags & 8) != 0) {
                    if (!Engine.isHeld(32784, 32784) && !Engine.isHeld(65600, 65600)
                            && !Engine.isHeld(131076, 131076) && !Engine.isHeld(262400, 262400)
                            && Tables.hasAttackTarget(0, 3)) {
                        Tables.executeAction(0, 3);
                        playerMoves = false;
                    } else {
                        playerMoves = !moveTo(0, Tables.getSpeed(0), 0, 0, false);
                    }
                }
            }
        }
        // When the player has just been given a new action, updateActor(0) is skipped for this
        // tick.
        if (playerMoves) {
            updateActor(0);
        }
        int enemyAction = Tables.getState(1, 0);
        int playerAction = Tables.getState(0, 0);
        // The AI can choose only when neither unit is in action 45 or 47 and unit 1's state 67 is
        // not positive; otherwise its pending decision and delay are dropped.
        if (enemyAction != 45 && enemyAction != 47 && playerAction != 45 && playerAction != 47
                && Tables.getState(1, 67) <= 0) {
            if ((actingUnit == (-1)) && (holdingUnit == (-1)) && (readyFlags[1]) && !inStage && (holdTimer <= 0)
                    && (frozen == 0)) {
                chooseAction();
            }
        } else {
            clearDecisions(true);
        }
        updateActor(1);
        syncFacing(0);
        syncFacing(1);
        actionLocked = (actingUnit == 1);
        if (actingUnit == 0 && ((mode != 2) || (moveCode >= 100 && moveCode <= 121))) {
            actionLocked = (true);
        }
    }

    /**
     * Turns the held direction key into one step of length step. Masks 32784 and 65600 move along
     * x, 131076 and 262400 along depth, checked in that order so only one applies. Returns true
     * whenever a key was held, even if the ring edge blocks the move.
     */
    private static boolean moveTo(int unit, int step, int backReach, int frontReach, boolean carry) {
        int dx = 0;
        int dz = 0;
        if (Engine.isHeld(32784, 32784)) {
            dx = -step;
        } else if (Engine.isHeld(65600, 65600)) {
            dx = step;
        } else if (Engine.isHeld(131076, 131076)) {
            dz = -step;
        } else if (Engine.isHeld(262400, 262400)) {
            dz = step;
        }
        return moveByKeys(unit, dx, dz, backReach, frontReach, carry);
    }

    /**
     * Moves the unit by (dx, dz) while keeping both ends of its body inside the ring. backReach
     * and frontReach reach behind and ahead of it and swap when it faces -x (state 31 below 0).
     * Each end that leaves the ring pulls the centre back in, and the move happens only if both
     * ends are inside afterwards. Without carry, state 31 follows dx; with carry, state 31 is left
     * alone and the other unit moves by the same delta.
     */
    private static boolean moveByKeys(int unit, int dx, int dz, int backReach, int frontReach, boolean carry) {
        boolean moved;
        if (moved = ((dx != 0) || (dz != 0))) {
            if (!carry && (dx != 0)) {
                Tables.setState(unit, 31, dx < 0 ? (-4096) : 4096);
            }
            int back = backReach;
            int front = frontReach;
            if (Tables.getState(unit, 31) < 0) {
                back = frontReach;
                front = backReach;
            }
            int x = Tables.getPosX(unit);
            int z = Tables.getDepth(unit);
            int newX = x + dx;
            int newZ = z + dz;
            if (clampTarget(newX - back, 0, newZ)) {
                newX = Tables.worldCoords[0] + back;
                newZ = Tables.worldCoords[2];
            }
            if (clampTarget(newX + front, 0, newZ)) {
                newX = Tables.worldCoords[0] - front;
                newZ = Tables.worldCoords[2];
            }
            if (!clampTarget(newX - back, 0, newZ) && !clampTarget(newX + front, 0, newZ)) {
                Tables.setWorldPosition(unit, newX, 0, newZ);
                updateFacing(unit, newX - x);
                if (carry) {
                    int other = otherSide(unit);
                    Tables.setWorldPosition(other, newX - x + Tables.getPosX(other), 0,
                            newZ - z + Tables.getDepth(other));
                }
            }
        }
        return moved;
    }

    /**
     * Clears the AI delay (state 50) and the pending decision (state 51) of both units.
     */
    public static void clearDecisions(boolean all) {
        for (int unit = 0; unit < 2; unit++) {
            Tables.setState(unit, 50, 0);
            Tables.setState(unit, 51, -1);
        }
    }

    /**
     * Picks the opponent's next move. A pending multi-tick decision in state 51 (5, 6, 7, 11 or
     * 17) runs until it is finished, and then a delay in state 50 counts down. Only after that is
     * BitTableDecoder.decodeValue asked, with both units described by fillInputs and their squared
     * distance in input 46. The result is applied as an action, an order, a delay or a new pending
     * decision.
     */
    private static void chooseAction() {
        int enemyAction = Tables.getState(1, 0);
        int playerAction = Tables.getState(0, 0);
        // Inputs 48-51 describe the match for BitTableDecoder.decodeValue: 0 for battleMode 3, the
        // item flag, and the level counted from 1.
        BitTableDecoder.attributes[48] = battleMode == 3 ? 0 : 1;
        BitTableDecoder.attributes[49] = 1;
        BitTableDecoder.attributes[50] = thirdSideActive ? 1 : 0;
        BitTableDecoder.attributes[51] = levelNo + 1;
        int playerX = Tables.getPosX(0);
        int playerZ = Tables.getDepth(0);
        int enemyX = Tables.getPosX(1);
        int enemyZ = Tables.getDepth(1);
        // While either unit flies (action 91), input 47 is the squared distance between the other
        // unit and the flier's position two steps ahead.
        if (playerAction == 91 || enemyAction == 91) {
            int flying = 1;
            int other = 0;
            if (playerAction == 91) {
                flying = 0;
                other = 1;
            }
            int stepX = Tables.getState(flying, 21);
            int stepZ = Tables.getState(flying, 23);
            int savedX = Tables.getState(flying, 5);
            int savedZ = Tables.getState(flying, 7);
            // look two steps ahead, then restore the position
            Tables.moveWorldPosition(flying, stepX * 2, 0, stepZ * 2);
            int aheadX = Tables.getPosX(flying);
            int aheadZ = Tables.getDepth(flying);
            Tables.restorePosition(flying, savedX, 0, savedZ);
            int gapX = aheadX - Tables.getPosX(other);
            int gapZ = aheadZ - Tables.getDepth(other);
            BitTableDecoder.attributes[47] = gapX * gapX + gapZ * gapZ;
        }
        int decision;
        if ((decision = Tables.getState(1, 51)) >= 0) {
            boolean finished = false;
            switch (decision) {
            // 5 takes one step toward a free item and finishes at once. 6 walks to the ring edge
            // on the player's side until it is there. 7 takes one step toward the player. 11 walks
            // to a free item and picks it up on arrival. 17 takes one step away past the player
            // toward the nearer x edge, or across in depth when the player covers both sides.
            case 5:
                finished = true;
                if (thirdSideActive && Tables.getState(0, 65) == 0 && Tables.getState(1, 65) == 0) {
                    tryMove(1, itemX, itemZ, 0, 0);
                }
                break;
            case 6:
                finished = tryMove(1, playerX >= 0 ? 112 : -112, 0, 0, 0);
                break;
            case 7:
                tryMove(1, playerX, playerZ, 0, 0);
                finished = true;
                break;
            case 11:
                if (thirdSideActive && Tables.getState(0, 65) <= 0 && Tables.getState(1, 65) <= 0) {
                    if (tryMove(1, itemX, itemZ, 0, 0)) {
                        Tables.setState(1, 65, 1);
                        Tables.executeAction(1, 3);
                        Tables.setState(1, 51, -1);
                    }
                    break;
                }
                finished = true;
                break;
            case 17: {
                int moveZ = 0;
                int moveX = 0;
                if (enemyX < playerX && playerX > -56) {
                    moveX = -112;
                } else if (enemyX > playerX && playerX < 56) {
                    moveX = 112;
                } else {
                    moveZ = playerZ > 0 ? -115 : 115;
                }
                tryMove(1, moveX, moveZ, 0, 0);
                finished = true;
                break;
            }
            default:
                break;
            }
            if (!finished) {
                return;
            }
            Tables.setState(1, 51, -1);
        }
        int delay;
        // A positive delay is lowered by the elapsed time each tick and clamped at 0, and a new
        // decision is made once it reaches 0. Decision 36, for example, sets 300, which lasts
        // until 300 units of game time have passed.
        if ((delay = Tables.getState(1, 50)) > 0) {
            delayAction(0 >= delay + Engine.getRemainingTime() - Engine.getGameTime() ? 0
                    : delay + Engine.getRemainingTime() - Engine.getGameTime());
            return;
        }
        int gapX = playerX - enemyX;
        int gapZ = playerZ - enemyZ;
        // Decisions are made only when the enemy is not in action 46 or 48, and findAction(1,
        // 1023) finds something or the unit is walking. Odd inputs describe the player and even
        // inputs the opponent.
        int found = Tables.findAction(1, 1023);
        if (enemyAction != 46 && enemyAction != 48 && (found != -1 || enemyAction == 89)) {
            fillInputs(1, 0);
            fillInputs(0, 1);
            BitTableDecoder.attributes[46] = gapX * gapX + gapZ * gapZ;
            // With cheats on and pending code flag 4 set, decodeValue is skipped and decision
            // keeps the value read from state 51.
            if (!Engine.cheatsEnabled || (Engine.pendingCodeFlags & 4) == 0) {
                decision = BitTableDecoder.decodeValue(0, 1);
            }
            // Several results first stop a walk (action 3) before their own action or order.
            if (decision == 1 && (enemyAction == 89 || enemyAction == 95)) {
                Tables.executeAction(1, 3);
            }
            int pending = -1;
            switch (decision) {
            case 2:
                if (enemyAction == 89) {
                    Tables.executeAction(1, 3);
                }
                Tables.setState(1, 31, playerX > enemyX && enemyX > -58 ? -4096 : 4096);
                Tables.applyOrder(1, 512);
                break;
            case 3:
                if (enemyAction == 89) {
                    Tables.executeAction(1, 3);
                }
                Tables.applyOrder(1, 512);
                break;
            case 4:
                claimActor(1);
                break;
            case 5:
            case 6:
            case 7:
            case 17:
                // These take several ticks, so they are kept in state 51 for the code above.
                pending = decision;
                break;
            case 8:
            case 12:
            case 14:
            case 18:
            case 19:
            case 21:
            case 23:
            case 24:
            case 29:
            case 31:
            case 33:
            case 41:
            case 42:
            case 61:
                if (enemyAction == 89) {
                    Tables.executeAction(1, 3);
                }
                Tables.applyOrder(1, 32);
                break;
            case 9:
                if (Tables.getState(0, 0) == 91) {
                    Tables.executeAction(1, 3);
                    break;
                }
                if (!Tables.isExhausted(1)) {
                    Tables.executeAction(1, 0);
                }
                break;
            case 10:
                Tables.executeAction(1, 84);
                break;
            case 11:
                pending = decision;
                break;
            case 13:
                Tables.executeAction(1, 10);
                break;
            case 15:
                if (enemyAction == 89) {
                    Tables.executeAction(1, 3);
                }
                Tables.applyOrder(1, 256);
                break;
            case 16:
                if (enemyAction == 89) {
                    Tables.executeAction(1, 3);
                }
                Tables.applyOrder(1, 128);
                break;
            case 20:
                Tables.executeAction(1, 49);
                break;
            case 22:
                dropItem(1);
                Tables.executeAction(1, 3);
                break;
            case 25:
                Tables.applyOrder(1, 2);
                break;
            case 26:
                Tables.applyOrder(1, 16);
                break;
            case 27:
                Tables.applyOrder(1, 8);
                break;
            case 30:
                Tables.executeAction(1, 3);
                break;
            case 36:
                delayAction(300);
                break;
            case 37:
                delayAction(200);
                break;
            case 38:
                delayAction(100);
                break;
            case 40:
                Tables.executeAction(1, 85);
                break;
            case 45:
                delayAction(1500);
                break;
            case 46:
                delayAction(1400);
                break;
            case 47:
                delayAction(1300);
                break;
            case 48:
                delayAction(1100);
                break;
            case 49:
                delayAction(1000);
                break;
            case 50:
                delayAction(900);
                break;
            case 51:
                delayAction(800);
                break;
            case 52:
                delayAction(700);
                break;
            case 53:
                delayAction(600);
                break;
            case 54:
                delayAction(400);
                break;
            case 55:
                delayAction(750);
                break;
            case 56:
                Tables.applyOrder(1, 4);
                break;
            case 57:
                Tables.setState(1, 50, 1200);
                break;
            case 58:
                Tables.setState(1, 50, 800);
                break;
            case 60:
                Tables.setState(1, 50, 1600);
                break;
            default:
                break;
            }
            // Every other result leaves no pending decision.
            Tables.setState(1, 51, pending);
        }
    }

    /**
     * Stops a walk and sets the AI delay in state 50.
     */
    private static void delayAction(int delay) {
        if (Tables.getState(1, 0) == 89) {
            Tables.executeAction(1, 3);
        }
        Tables.setState(1, 50, delay);
    }

    /**
     * Writes the decoder inputs for one unit at index base + offset; chooseAction uses offset 1
     * for the player and 0 for the opponent. Percentages come from the unit's row of 71 ints, so
     * health 30 of 120 puts 25 into input 22 + offset. Input 38 has no offset, so the second call,
     * for unit 1, decides its value.
     */
    private static void fillInputs(int offset, int unit) {
        int x = Tables.getPosX(unit);
        int z = Tables.getDepth(unit);
        int base = unit * 71;
        int action = Tables.unitState[base + 0];
        BitTableDecoder.attributes[20 + offset] = Tables.getState(unit, 40) <= 0 && Tables.getState(unit, 39) <= 0 ? 0
                : 1;
        BitTableDecoder.attributes[8 + offset] = Tables.getState(unit, 65);
        BitTableDecoder.attributes[4 + offset] = Tables.getState(unit, 65);
        BitTableDecoder.attributes[10 + offset] = 0;
        BitTableDecoder.attributes[12 + offset] = Tables.isOnEdge(x, z) ? 1 : 0;
        BitTableDecoder.attributes[14 + offset] = Tables.isExhausted(unit) ? 1 : 0;
        BitTableDecoder.attributes[16 + offset] = 0;
        BitTableDecoder.attributes[18 + offset] = 0;
        BitTableDecoder.attributes[22 + offset] = Tables.unitState[base + 42] * 100 / Tables.unitState[base + 44];
        BitTableDecoder.attributes[24 + offset] = Tables.unitState[base + 41] * 100 / Tables.unitState[base + 43];
        BitTableDecoder.attributes[26 + offset] = Tables.unitState[base + 45];
        BitTableDecoder.attributes[28 + offset] = 0;
        BitTableDecoder.attributes[30 + offset] = Tables.unitState[base + 46];
        BitTableDecoder.attributes[32 + offset] = Tables.unitState[base + 47];
        BitTableDecoder.attributes[36 + offset] = Tables.unitState[base + 48];
        BitTableDecoder.attributes[34 + offset] = Tables.unitState[base + 49];
        int kind = Tables.getUnitRule(action, 2);
        int other = otherSide(unit);
        int otherKind = Tables.getUnitRule(Tables.getState(other, 0), 2);
        // Rule kind 1 is reported as 0, and so is kind 10 under the conditions on this line.
        if (unit == Tables.sideAIndex && kind == 10 && otherKind != 9 && !canAct(unit)) {
            kind = 0;
        }
        if (kind == 1) {
            kind = 0;
        }
        BitTableDecoder.attributes[6 + offset] = kind;
        BitTableDecoder.attributes[38] = Tables.getState(unit, 54);
    }

    /**
     * Actions with flag 4 resolve the facing again every tick.
     */
    private static void syncFacing(int unit) {
        if ((Tables.getActionFlags(Tables.getState(unit, 0)) & 4) != 0) {
            int facing = Tables.resolveFacing(unit, true);
            Tables.units[unit].currentSlot = facing;
        }
    }

    /**
     * Puts the unit back on the target that beginAction stored in states 9 to 11, then keeps it
     * inside the ring.
     */
    public static void snapBack(int unit) {
        Tables.setWorldPosition(unit, Tables.getState(unit, 9), Tables.getState(unit, 10), Tables.getState(unit, 11));
        clampUnit(unit);
    }

    /**
     * Units in actions 0 and 1 are not clamped. A point outside the ring moves to its edge and, if
     * its depth is beyond ±40, 2 further inside in depth.
     */
    public static void clampUnit(int unit) {
        int action;
        if ((action = Tables.getState(unit, 0)) != 0 && action != 1
                && clampTarget(Tables.getPosX(unit), 0, Tables.getDepth(unit))) {
            int x = Tables.worldCoords[0];
            int z = Tables.worldCoords[2];
            if (Tables.worldCoords[2] > 40) {
                z -= 2;
            }
            if (Tables.worldCoords[2] < -40) {
                z += 2;
            }
            Tables.setPosX(unit, x);
            Tables.setDepth(unit, z);
        }
    }

    /**
     * Resolves one unit's action for this tick: counters, holds, timers, charge actions, stun and
     * recovery ends, hit detection on the active frame, what follows the end of an animation,
     * flight after a throw, and per-frame motion. Several branches return early, so their order
     * decides which rule wins on a tick.
     */
    private void updateActor(int unit) {
        if (actingUnit == -1 && !inStage) {
            tryCounter(unit);
        }
        int enemy = otherSide(unit);
        int enemyAction = Tables.getState(enemy, 0);
        int enemyFlags = Tables.getActionFlags(enemyAction);
        int action = Tables.getState(unit, 0);
        int flags = Tables.getActionFlags(action);
        int x = Tables.getPosX(unit);
        int y = Tables.getDepth(unit);
        int z = Tables.getDepth(unit);
        int enemyX = Tables.getPosX(enemy);
        int enemyY = Tables.getDepth(enemy);
        int enemyZ = Tables.getDepth(enemy);
        // A stopped unit (action 3) within 3 in x and 5 in depth of an idle enemy (no action
        // flags) is pushed to 6 on the centre side of it: an enemy at x 30 puts the unit at 24.
        if (action == 3 && enemyFlags == 0 && (enemyZ - z > 0 ? enemyZ - z : -(enemyZ - z)) < 5
                && (enemyX - x > 0 ? enemyX - x : -(enemyX - x)) < 3) {
            Tables.setPosX(unit, enemyX + (enemyX > 0 ? -6 : 6));
            clampUnit(unit);
            x = Tables.getPosX(unit);
        }
        // grab handling: the holder may carry, release or be broken free
        if (action == 0 && enemyAction == 1) {
            // The hold is processed when the holder is the acting unit in mode 2, stands beyond 40
            // from the centre in x or depth, or has state 18 or 20 set. Beyond 40 with nobody
            // acting, and unless mode 2 or states 18/20 override it, the holder gets a one-entry
            // path with code 2. The hold is released in mode 2 with no acting unit, or once state
            // 33 reaches state 69 - 1, and both animations then run to their end.
            boolean escape = !((x > 0 ? x : -x) <= 40 && (z > 0 ? z : -z) <= 40);
            if (mode == 2 && unit == actingUnit || escape || Tables.getState(unit, 18) != 0
                    || Tables.getState(unit, 20) != 0) {
                stances[unit] = 5;
                readyFlags[enemy] = false;
                holdingUnit = unit;
                Tables.applySideAssignments(stances);
                Tables.setUnitLooping(unit, true);
                boolean release = false;
                boolean clearHits = false;
                if (mode == 2) {
                    escape = false;
                    if (actingUnit < 0) {
                        release = true;
                        mode = -1;
                    }
                }
                if (Tables.getState(unit, 18) != 0 || Tables.getState(unit, 20) != 0) {
                    clearHits = Tables.getState(unit, 33) >= Tables.getState(unit, 69) - 1;
                    if (clearHits) {
                        release = true;
                    } else {
                        escape = false;
                        release = false;
                    }
                }
                if (escape) {
                    release = true;
                    if (actingUnit == -1) {
                        actingUnit = action == 0 ? unit : enemy;
                        moveCode = -1;
                        pathLen = 1;
                        pathPos = -1;
                        pathBuf[0] = 2;
                        BitTableDecoder.tick(unit);
                        release = false;
                    }
                }
                if (release) {
                    clearHits = true;
                    stances[unit] = 42;
                    readyFlags[enemy] = true;
                    holdingUnit = -1;
                    Tables.applySideAssignments(stances);
                    Tables.setUnitLooping(unit, false);
                    while (!canAct(unit) || !canAct(enemy)) {
                        Tables.units[unit].updateAnimator();
                        Tables.units[enemy].updateAnimator();
                    }
                }
                if (clearHits) {
                    Tables.setState(unit, 18, 0);
                    Tables.setState(unit, 20, 0);
                    Tables.setState(enemy, 18, 0);
                    Tables.setState(enemy, 20, 0);
                }
            }
        }
        int moveKind;
        // While the other unit plays a move of rule kind 12 or 14, or move 16 or 20, this unit
        // only gets a stun end of 20000 this tick.
        if (actingUnit != -1 && actingUnit != unit && moveCode != -1
                && ((moveKind = Tables.getUnitRule(moveCode, 2)) == 12 || moveKind == 14 || moveCode == 16
                        || moveCode == 20)) {
            Tables.setState(unit, 39, 20000);
            return;
        }
        int comboTimer;
        // States 57 and 62 count down by the elapsed time; when they reach 0, states 56 and 61 are
        // set to -1.
        if ((comboTimer = Tables.getState(unit, 57)) > 0) {
            int remaining;
            if ((remaining = comboTimer + (Engine.getRemainingTime() - Engine.getGameTime())) <= 0) {
                remaining = 0;
                Tables.setState(unit, 56, -1);
            }
            Tables.setState(unit, 57, remaining);
        }
        int chainTimer;
        if ((chainTimer = Tables.getState(unit, 62)) > 0) {
            int remaining;
            if ((remaining = chainTimer + (Engine.getRemainingTime() - Engine.getGameTime())) <= 0) {
                remaining = 0;
                Tables.setState(unit, 61, -1);
            }
            Tables.setState(unit, 62, remaining);
        }
        // Charge actions (flags 0x6000). Kind 11 applies in action 63 while the unit can act. From
        // an elapsed time of 6000 the charge level is 3, and from 7000 the enemy also takes action
        // 66. Below 6000, a roll may give the enemy action 65, and the level becomes elapsed /
        // 2000, that is 0 to 2. paintHud shows levels 1, 2 and 3 as frames 1, 4 and 7.
        if ((flags & 0x6000) != 0) {
            int startTime = Tables.getState(unit, 34);
            int heldLevel = (Engine.getRemainingTime() - startTime) / 2000;
            switch (Tables.getUnitRule(action, 2)) {
            case 11: {
                int charged = 0;
                if (action == 63 && canAct(unit)) {
                    chargeLevel = Tables.getElapsedTime(unit);
                    if (chargeLevel >= 6000) {
                        if (chargeLevel >= 7000) {
                            Tables.executeAction(enemy, 66);
                        }
                        chargeLevel = 3;
                        charged = 3;
                    } else {
                        if (chargeLevel / 300 > (Engine.getRemainingTime() - startTime) / 300) {
                            // The threshold comes from the health percent p: (393p² + 85196p +
                            // 327680) >> 16. p 50 gives 84, so the roll of 0 to 100 succeeds 85
                            // times in 101; p 0 gives 5 and p 100 gives 194, which always
                            // succeeds. The roll happens only on ticks where getElapsedTime(unit)
                            // / 300 exceeds (getRemainingTime() - state 34) / 300, and in a stage
                            // the opponent's roll always fails.
                            long odds = (long) (393 * (100 * Tables.getState(unit, 42) / Tables.getState(unit, 44))
                                    * (100 * Tables.getState(unit, 42) / Tables.getState(unit, 44))
                                    + 85196 * (100 * Tables.getState(unit, 42) / Tables.getState(unit, 44))
                                    + 327680)
                                    + (0 * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43))
                                            * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43))
                                            + 0 * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43))
                                            + 0) >> 16;
                            int threshold = (int) odds;
                            if (chargeLevel == 1) {
                                threshold = (int) (odds * 110L / 100L);
                            }
                            if (chargeLevel == 2) {
                                threshold = (int) (odds * 120L / 100L);
                            }
                            int roll = 0 + (Engine.rand.nextInt() & 0x7fffffff) % 101;
                            if (unit == 1 && inStage) {
                                roll = threshold + 1;
                            }
                            if (roll <= threshold) {
                                Tables.executeAction(enemy, 65);
                            }
                        }
                        chargeLevel /= 2000;
                        if (chargeLevel > 0) {
                            charged = 1;
                        }
                    }
                }
                if (chargeLevel != heldLevel && chargeLevel < 7000 && charged > 0) {
                }
                break;
            }
            case 13: {
                // Kind 13: outside action 71 it only restarts the clock in state 34. In action 71
                // the limit is state 52 * 300 / enemy state 53 (600 * 300 / 70 = 2571), or 3000 in
                // a stage. Reaching the limit outside a stage gives the enemy action 75; before
                // the limit, the same kind of roll can give action 73. chargeLevel ends at -1.
                if (action != 71) {
                    Tables.setState(unit, 34, Engine.getGameTime());
                    break;
                }
                chargeLevel = Tables.getElapsedTime(unit);
                int limit = Tables.getState(unit, 52) * 300 / Tables.getState(enemy, 53);
                if (inStage) {
                    limit = 3000;
                }
                if (chargeLevel >= limit) {
                    if (!inStage) {
                        chargeLevel /= 1000;
                        Tables.executeAction(enemy, 75);
                    }
                } else {
                    if (chargeLevel / 300 > (Engine.getRemainingTime() - startTime) / 300) {
                        int health = Tables.getState(unit, 42);
                        long base = 393 * (100 * health / Tables.getState(unit, 44))
                                * (100 * health / Tables.getState(unit, 44))
                                + 85196 * (100 * health / Tables.getState(unit, 44)) + 327680;
                        long bonus = 0 * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43))
                                * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43))
                                + 0 * (100 * Tables.getState(unit, 41) / Tables.getState(unit, 43)) + 0;
                        if (health == 0) {
                            bonus = 0L;
                        }
                        long odds = base + bonus >> 16;
                        int threshold = (int) odds;
                        if (chargeLevel == 1) {
                            threshold = (int) (odds * 110L / 100L);
                        }
                        if (chargeLevel == 2) {
                            threshold = (int) (odds * 120L / 100L);
                        }
                        if (threshold < 0) {
                            threshold = 0;
                        }
                        int roll = 0 + (Engine.rand.nextInt() & 0x7fffffff) % 101;
                        if (chargeLevel < 0 || inStage) {
                            roll = threshold + 1;
                        }
                        if (roll <= threshold || chargeLevel >= 6000) {
                            Tables.executeAction(enemy, 73);
                        }
                    }
                    chargeLevel /= 2000;
                }
                chargeLevel = -1;
                break;
            }
            default:
                break;
            }
            // Every charge action clears the stun and recovery ends.
            Tables.setState(unit, 39, -1);
            Tables.setState(unit, 40, -1);
            if (inStage) {
                chargeLevel = -1;
            }
        }
        int stunEnd;
        // State 39 is a stun end. Once the unit's elapsed time reaches it, the unit takes action
        // 81, except the opponent in a stage.
        if ((stunEnd = Tables.getState(unit, 39)) > 0 && Tables.getElapsedTime(unit) >= stunEnd) {
            if (!inStage || unit != 1) {
                Tables.executeAction(unit, 81);
            }
            return;
        }
        int recoverEnd = Tables.getState(unit, 40);
        // State 40 is a recovery end, ignored in actions 44, 46 and 48. When it is reached outside
        // action 1, the unit returns to action 3, or to its follow-up if that is 81, 82 or 86.
        if (action == 46 || action == 48 || action == 44) {
            recoverEnd = -1;
        }
        if (recoverEnd > 0 && Tables.getElapsedTime(unit) >= recoverEnd && action != 1) {
            int next = 3;
            int follow;
            if ((follow = Tables.getUnitRule(action, 12)) == 81 || follow == 82 || follow == 86) {
                next = follow;
            }
            Tables.executeAction(unit, next);
            return;
        }
        // hit detection on the attack's active frame
        if (Tables.getState(unit, 12) == 1 && Tables.getState(unit, 13) == 0) {
            // State 12 marks an active attack and state 13 that it has already hit, so each attack
            // hits once. The hit frame is state 14, or the animation's last frame when that is -1;
            // state 26 is the depth reach.
            int hitFrame;
            if ((hitFrame = Tables.getState(unit, 14)) == -1) {
                hitFrame = Tables.units[unit].getFrameTotal();
            }
            if (Tables.units[unit].getTickCount() >= hitFrame) {
                int reachZ = Tables.getState(unit, 26);
                int left;
                int right;
                int enemyLeft;
                int enemyRight;
                // The box extents are fixed per side: side0Min/side0Max belong to unit 0 and
                // side1Min/side1Max to unit 1.
                if (unit == 0) {
                    left = x + side0Min;
                    right = x + side0Max;
                    enemyLeft = enemyX + side1Min;
                    enemyRight = enemyX + side1Max;
                } else {
                    left = x + side1Min;
                    right = x + side1Max;
                    enemyLeft = enemyX + side0Min;
                    enemyRight = enemyX + side0Max;
                }
                int targetAction = Tables.getState(enemy, 0);
                int targetKind = Tables.getUnitRule(targetAction, 2);
                int gapZ = enemyZ - z;
                int tolerance = 15;
                if (action == 12 || action == 14) {
                    tolerance = 35;
                }
                // A hit needs the depth gap minus the reach to be within the tolerance (15, or 35
                // for actions 12 and 14) and the x boxes to overlap. Action 12 hits only while
                // moving toward the enemy, for example with stepX above 0 and the unit left of the
                // enemy. Nothing hits a kind 6 target, and action 14 hits only kind 5 targets.
                boolean hit = (gapZ - reachZ > 0 ? gapZ - reachZ : -(gapZ - reachZ)) <= tolerance
                        && (enemyY - y > 0 ? enemyY - y : -(enemyY - y)) <= 20 && enemyLeft <= right
                        && enemyRight >= left;
                if (action == 12) {
                    int stepX = Tables.getState(unit, 21);
                    int gapX = x - enemyX;
                    if (stepX >= 0 && gapX >= 0 || stepX <= 0 && gapX <= 0) {
                        hit = false;
                    }
                }
                if (targetKind == 6 || action == 14 && targetKind != 5) {
                    hit = false;
                }
                if (hit) {
                    if ((flags & 0x200) > 0 && action != 53) {
                        Engine.rand.nextInt();
                    }
                    // Player action 53 records the ring part it hit from: 1 or 2 by x side, 4 or 8
                    // when far out in depth. Award 0 needs exactly 1 and 2 together.
                    if (unit == 0 && action == 53) {
                        int side = x < 0 ? 1 : 2;
                        if ((z > 0 ? z : -z) > 57) {
                            side = z < 0 ? 4 : 8;
                        }
                        GameUi.hitSideFlags |= side;
                        if (GameUi.hitSideFlags == 3) {
                            GameUi.earnAward(0);
                        }
                    }
                    int reaction;
                    if ((reaction = Tables.getState(unit, 15)) == 60 && targetKind == 5) {
                        reaction = 61;
                    }
                    int reactionKind = Tables.getUnitRule(reaction, 2);
                    // Outside a stage a reversal roll comes first; it turns the reaction into 78
                    // unless the reaction is kind 5 or mode is 1. Failing that, a counter roll of
                    // 0 to 99 at or below the counter chance gives reaction 76 (kind 5) or 79
                    // (kind 0) and sets the enemy's recovery end to the counter value. It also
                    // adds one to state 56 with a 2500 window in state 57.
                    int reversal = -1;
                    if (!inStage) {
                        int counterValue;
                        int counterChance = (counterValue = Tables.getCounterValue(unit, action)) <= 0 ? 0
                                : Tables.getCounterChance(unit, action);
                        if ((reversal = rollReversal(unit)) > 0) {
                            if (reactionKind != 5 && mode != 1) {
                                reaction = 78;
                            }
                        } else if (counterValue > 0 && counterChance > 0
                                && 0 + (Engine.rand.nextInt() & 0x7fffffff) % 100 <= counterChance) {
                            if (reactionKind == 5) {
                                reaction = 76;
                                Tables.setState(enemy, 40, counterValue);
                            } else if (reactionKind == 0) {
                                reaction = 79;
                                Tables.setState(enemy, 40, counterValue);
                            }
                            Tables.setState(unit, 56, Tables.getState(unit, 56) + 1);
                            Tables.setState(unit, 57, 2500);
                        }
                    }
                    // State 61 counts 0, 1, 2 and up with each hit inside the 1500 window in state
                    // 62; a hit that would make it 6 resets it to -1 with no window.
                    int combo = Tables.getState(unit, 61) + 1;
                    int comboTime = 1500;
                    if (combo > 5) {
                        combo = -1;
                        comboTime = 0;
                    }
                    Tables.setState(unit, 61, combo);
                    Tables.setState(unit, 62, comboTime);
                    int reactionFlags = Tables.getActionFlags(reaction);
                    Tables.setState(unit, 13, 1);
                    // Damage, shakes and item hit counts apply only when checkMove accepts the
                    // reaction for the enemy.
                    if (Tables.checkMove(enemy, reaction)) {
                        if (reversal > 0 && mode != 1) {
                            applyStun(enemy, reversal);
                        }
                        Tables.applyDamageTo(unit, action);
                        if ((flags & 0x600) == 1536) {
                            startShake();
                        }
                        if ((reactionFlags & 0x8000) != 0) {
                            startShake();
                        }
                        if (Tables.getState(unit, 65) > 0) {
                            int hits = Tables.getState(unit, 66);
                            hits++;
                            Tables.setState(unit, 66, hits);
                        }
                        if (reaction == 0) {
                            Tables.setState(unit, 70, 0);
                        }
                    }
                }
            }
        }
        boolean finished = canAct(unit);
        int otherAction = Tables.getState(enemy, 0);
        int otherFlags = Tables.getActionFlags(otherAction);
        int frame = Tables.units[unit].getTickCount();
        // On the enemy action's rule-13 frame, a flag 0x8000 enemy action shakes the screen.
        // Otherwise, while this unit is still animating, an enemy action with flag 2 and a
        // follow-up switches the enemy to that follow-up on that frame, snapping it back first if
        // state 8 is set, and the hold ends.
        if ((otherFlags & 0x8000) != 0 && frame == Tables.getUnitRule(otherAction, 13)) {
            startShake();
        } else {
            int followUp;
            if (!finished && ((otherFlags & 2) == 0 ? -1 : Tables.getUnitRule(otherAction, 13)) == frame
                    && (followUp = Tables.getUnitRule(otherAction, 12)) >= 0) {
                if (Tables.getState(enemy, 8) > 0) {
                    snapBack(enemy);
                }
                readyFlags[enemy] = true;
                holdingUnit = -1;
                Tables.executeAction(enemy, followUp);
            }
        }
        // Action 88 counts as unfinished while anyone acts or before its rule-6 minimum time.
        if (finished && action == 88) {
            if (actingUnit != -1) {
                finished = false;
            }
            if (Tables.getElapsedTime(unit) < Tables.getUnitRule(88, 6)) {
                finished = false;
            }
        }
        if (finished) {
            if (action == 12) {
                snapBack(unit);
            }
            int reversal;
            // A finished action with a rule-11 entry may be reversed: the enemy turns round, takes
            // action 76 and gets the rolled reversal value as its stun end.
            if (action != 5 && Tables.getUnitRule(action, 11) != -1 && (reversal = rollReversal(unit)) > 0) {
                if (Tables.getState(enemy, 8) > 0) {
                    snapBack(enemy);
                }
                Tables.setState(enemy, 31, -Tables.getState(enemy, 31));
                Tables.executeAction(enemy, 76);
                if (action == 100 || action == 106) {
                    Tables.units[enemy].currentSlot = Tables.getFacingFlip(Tables.units[enemy].currentSlot);
                }
                applyStun(enemy, reversal);
                holdingUnit = -1;
            }
            if (action == 22) {
                Engine.rand.nextInt();
            }
            // Finishing action 75 or 66 starts turnPhase. Once tick has raised it above 1, the
            // match ends, with result 2 for action 75 and result 1 for 66.
            if (action == 75) {
                if (turnPhase == 0) {
                    turnPhase = 1;
                }
                if (turnPhase > 1) {
                    endMatch(unit, 2);
                }
                return;
            }
            if (action == 66) {
                if (turnPhase == 0) {
                    turnPhase = 1;
                }
                if (turnPhase > 1) {
                    endMatch(unit, 1);
                }
                return;
            }
            int actionKind = Tables.getUnitRule(action, 2);
            // While still stunned, the follow-up (if any) starts and the stun end carries over to
            // it; kind 5 actions just wait.
            if (stunEnd > 0 && Tables.getElapsedTime(unit) < stunEnd) {
                if (actionKind != 5) {
                    int follow;
                    if ((follow = Tables.getUnitRule(action, 12)) != -1) {
                        Tables.executeAction(unit, follow);
                    }
                    applyStun(unit, stunEnd);
                    return;
                }
                return;
            }
            if (action == 79) {
                Tables.setState(unit, 34, Engine.getGameTime());
                Tables.executeAction(unit, 80);
            }
            if (recoverEnd > 0 && Tables.getElapsedTime(unit) < recoverEnd) {
                return;
            }
            int delay;
            // A combo delay outside a stage drops most action kinds back to action 3, releasing a
            // held enemy into its follow-up, and sets the recovery end that far ahead.
            if (!inStage && (delay = Tables.getComboDelay(unit, action)) > 0) {
                if (actionKind != 3 && actionKind != 7 && actionKind != 5 && action != 58 && action != 14) {
                    if (holdingUnit == unit) {
                        int follow;
                        if ((follow = Tables.getUnitRule(otherAction, 12)) == -1
                                && (Tables.getActionFlags(otherAction) & 0x10) != 0) {
                            follow = 3;
                        }
                        Tables.executeAction(enemy, follow);
                        readyFlags[enemy] = true;
                    }
                    Tables.executeAction(unit, 3);
                }
                Tables.setState(unit, 40, delay + Tables.getElapsedTime(unit));
                return;
            }
            // Normal end of an action: stun and recovery ends and velocity are cleared.
            Tables.setState(unit, 39, -1);
            Tables.setState(unit, 40, -1);
            Tables.setState(unit, 21, 0);
            Tables.setState(unit, 22, 0);
            Tables.setState(unit, 23, 0);
            if (inStage) {
                // Stage steps: pass 0 checks pendingEvent with unit 0 as owner, and pass 1 checks
                // pendingSkill with unit 1 as owner. The owner moves the stage on when its attack
                // is inactive, its action has no follow-up, and the event is 34 or 68. The other
                // unit moves it on when it finishes the reaction to the command. The continue
                // skips the switch to pendingSkill, so for unit 0 both passes use pendingEvent.
                int command = pendingEvent;
                int owner = 0;
                for (int pass = 0; pass < 2; pass++) {
                    if (command != -1) {
                        if (unit == owner) {
                            if (Tables.getState(unit, 12) == 0) {
                                int follow;
                                if ((follow = Tables.getUnitRule(action, 12)) != -1 && Tables.getUnitRule(follow, 1) > 0) {
                                    follow = -1;
                                }
                                if (follow == -1 && (pendingEvent == 34 || pendingEvent == 68)) {
                                    nextStageStep();
                                    break;
                                }
                            }
                            continue;
                        }
                        if (action == Tables.getReaction(command)) {
                            nextStageStep();
                            break;
                        }
                    }
                    command = pendingSkill;
                    owner = 1;
                }
            }
            // An attack with flags 0x600 that ended without a hit (state 12 set, 13 clear) turns
            // into action 58 with a shake.
            if ((flags & 0x600) == 1536 && Tables.getState(unit, 12) == 1 && Tables.getState(unit, 13) == 0) {
                Tables.executeAction(unit, 58);
                startShake();
                return;
            }
            boolean proceed = true;
            int next;
            // The next action is the rule-12 follow-up, or 3 when there is none. Without a
            // follow-up, the unit moves on only with flag 0x10 or after a missed active attack. A
            // unit in action 0 or 1 moves on only once the other unit has left its half of the
            // pair.
            if ((next = Tables.getUnitRule(action, 12)) == -1) {
                next = 3;
                if ((flags & 0x10) == 0) {
                    proceed = false;
                    if (Tables.getState(unit, 12) == 1 && Tables.getState(unit, 13) == 0) {
                        proceed = true;
                    }
                }
            }
            if (action == 0) {
                proceed = false;
                if (otherAction != 1) {
                    proceed = true;
                    next = 3;
                }
            }
            if (action == 1) {
                proceed = false;
                if (otherAction != 0) {
                    proceed = true;
                    next = 3;
                }
            }
            // The holder releases the held enemy into the enemy's follow-up (or 3 for flag 0x10)
            // and keeps the hold only in action 62; a held unit does not move on by itself.
            if (holdingUnit != -1) {
                if (holdingUnit == unit) {
                    if (action != 62) {
                        holdingUnit = -1;
                    }
                    int follow;
                    if ((follow = Tables.getUnitRule(otherAction, 12)) == -1
                            && (Tables.getActionFlags(otherAction) & 0x10) != 0) {
                        follow = 3;
                    }
                    if (follow >= 0) {
                        if (Tables.getState(enemy, 8) > 0) {
                            snapBack(enemy);
                        }
                        Tables.executeAction(enemy, follow);
                        if (otherAction == 115) {
                            Tables.units[enemy].currentSlot = Tables.units[unit].currentSlot;
                        }
                    }
                } else {
                    proceed = false;
                }
            }
            if (proceed) {
                if (Tables.getState(unit, 8) == 1) {
                    snapBack(unit);
                }
                if (action == 46) {
                    Tables.setState(unit, 31, -Tables.getState(unit, 31));
                }
                // Follow-ups with flags 0x600 go through beginAction so they travel toward the
                // enemy.
                if ((Tables.getActionFlags(next) & 0x600) == 1536) {
                    beginAction(unit, next);
                    return;
                }
                Tables.executeAction(unit, next);
                if (action == 110) {
                    Tables.setDepth(unit, -1);
                }
                if (action == 106 || action == 108) {
                    int facing = Tables.getFacingFlip(Tables.units[unit].currentSlot);
                    Tables.units[unit].currentSlot = facing;
                }
            }
            return;
        }
        // a thrown unit flies until its power runs out or it hits the ropes
        if (action == 91) {
            // State 64 is the remaining throw power and drops by |stepX| each tick; the flight
            // ends when what is left is no more than one step. Example: power 100 with step 30
            // leaves 70, then 40, then stops.
            int power = Tables.getState(unit, 64);
            int stepX = Tables.getState(unit, 21);
            int stepZ = Tables.getState(unit, 23);
            int speed = stepX > 0 ? stepX : -stepX;
            int remaining;
            if ((remaining = power - speed) <= speed) {
                Tables.executeAction(unit, 3);
                Tables.setState(unit, 64, 0);
            } else {
                Tables.setState(unit, 64, remaining);
                Tables.moveWorldPosition(unit, stepX, 0, stepZ);
                int flyX = Tables.getPosX(unit);
                int flyZ = Tables.getDepth(unit);
                if (clampTarget(flyX, 0, flyZ)) {
                    if (actingUnit == -1) {
                        // The ring corners lie at x ±115 on the centre line, and a unit within 20
                        // of one (squared distance 400) is placed on it. With state 67 positive it
                        // then takes action 87. With state 68 at 0, a unit more than 15 away
                        // (squared 225) bounces as below and a closer one stays. Otherwise it
                        // stops with action 3.
                        int[] posts = { -115, 0, 115, 0 };
                        for (int post = 0; post < 4; post += 2) {
                            int dx = flyX - posts[post];
                            int dz = flyZ - posts[post + 1];
                            int distance;
                            if ((distance = dx * dx + dz * dz) <= 400) {
                                Tables.setPosX(unit, posts[post]);
                                Tables.setDepth(unit, posts[post + 1]);
                                int who;
                                int what;
                                if (Tables.getState(unit, 67) > 0) {
                                    who = unit;
                                    what = 87;
                                } else {
                                    if (Tables.getState(unit, 68) == 0) {
                                        if (distance > 225) {
                                            break;
                                        }
                                        return;
                                    }
                                    who = unit;
                                    what = 3;
                                }
                                Tables.executeAction(who, what);
                                return;
                            }
                        }
                    } else if (mode == 8) {
                        Tables.executeAction(unit, 87);
                        return;
                    }
                    // Bounce: velocity and facing are reversed, the unit steps back, and states 31
                    // and 32 get the bounce direction signs. After more than two bounces (state
                    // 68) with nobody acting it stops with action 3; otherwise it continues with
                    // action 92.
                    facingHint = -1;
                    int bounceX = -stepX;
                    int bounceZ = -stepZ;
                    Tables.setState(unit, 21, bounceX);
                    Tables.setState(unit, 23, bounceZ);
                    Tables.setState(unit, 31, bounceX);
                    int facing = Tables.resolveFacing(unit, true);
                    Tables.units[unit].currentSlot = facing;
                    Tables.setState(unit, 31, bounceX);
                    Tables.moveWorldPosition(unit, bounceX, 0, bounceZ);
                    int dirX = bounceX < 0 ? 1 : -1;
                    int dirZ = bounceZ < 0 ? -1 : 1;
                    Tables.worldCoords[0] += dirX;
                    Tables.setState(unit, 31, dirX * 4096);
                    Tables.setState(unit, 32, dirZ * 4096);
                    Tables.setWorldPosition(unit, Tables.worldCoords[0], 0, Tables.worldCoords[2]);
                    int bounces = Tables.getState(unit, 68);
                    int nextAction = 92;
                    if (bounces > 2 && actingUnit == -1) {
                        nextAction = 3;
                        if (unit == 1 && Tables.getState(unit, 67) > 0) {
                            clearDecisions(true);
                            Tables.setState(unit, 67, 0);
                        }
                    }
                    Tables.checkMove(unit, nextAction);
                }
            }
        }
        int frameNow;
        // Actions with flags 0x600 apply their velocity once per new animation frame, tracked in
        // state 33.
        if ((flags & 0x600) == 1536 && (frameNow = Tables.units[unit].getTickCount()) != Tables.getState(unit, 33)) {
            Tables.setState(unit, 33, frameNow);
            int moveX = Tables.getState(unit, 21);
            int moveY = Tables.getState(unit, 22);
            int moveZ = Tables.getState(unit, 23);
            if (moveX != 0 || moveY != 0 || moveZ != 0) {
                Tables.moveWorldPosition(unit, moveX, moveY, moveZ);
            }
        }
    }

    /**
     * Returns the reversal action for the unit's current action when a roll of 0 to 100 is at or
     * below its chance, otherwise -1; a chance of 0 never succeeds.
     */
    private static int rollReversal(int unit) {
        int reversal = -1;
        int action = Tables.getState(unit, 0);
        int reversalAction = Tables.getReversalAction(unit, action);
        int chance = Tables.getReversalChance(unit, action);
        if (reversalAction > 0 && chance > 0 && 0 + (Engine.rand.nextInt() & 0x7fffffff) % 101 <= chance) {
            reversal = reversalAction;
        }
        return reversal;
    }

    /**
     * Sets the stun end. The tenth stun of the opponent earns award 3, after which the count stays
     * at 10.
     */
    private static void applyStun(int unit, int until) {
        Tables.setState(unit, 39, until);
        if (unit == 1 && ++GameUi.stunCount >= 10) {
            GameUi.stunCount = 10;
            GameUi.earnAward(3);
        }
    }

    /**
     * Unit 1 finishing the deciding action loses the match for the player; unit 0 wins it with the
     * given result.
     */
    public static void endMatch(int unit, int result) {
        if (unit == 1) {
            loseMatch();
            return;
        }
        winMatch(result);
    }

    /**
     * Closes the battle and, outside a stage, books the win: award 1 unless HUD flag 1 is set,
     * award 4 once all ten built-in opponents are beaten, award 5 after ten wins with result 2,
     * awards 2 and 7 for streaks of 5 and 10, then a save. Afterwards the story continues (through
     * finishTeamMatch for custom fighters), or screen 66 follows when awards are queued, else
     * screen 51.
     */
    private static void winMatch(int result) {
        Tables.initBattle();
        Engine.releaseSprites();
        Engine.clearKeys();
        if (!inStage) {
            // storyWins counts wins while the story runs.
            if (running) {
                storyWins++;
            }
            if ((GameUi.hudFlags & 1) == 0) {
                GameUi.earnAward(1);
            }
            if (Tables.sideBIndex < 10) {
                GameUi.beatenMask |= 1 << Tables.sideBIndex;
                // 1023 has bits 0 to 9 set, one bit per built-in opponent.
                if (GameUi.beatenMask == 1023) {
                    GameUi.earnAward(4);
                }
            }
            if (result == 2 && ++GameUi.specialWinCount >= 10) {
                GameUi.specialWinCount = 10;
                GameUi.earnAward(5);
            }
            GameUi.earnAward(9);
            if (++GameUi.winStreak >= 5) {
                GameUi.earnAward(2);
            }
            if (GameUi.winStreak >= 10) {
                GameUi.winStreak = 10;
                GameUi.earnAward(7);
            }
            Engine.saveProgress();
        }
        if (running) {
            if (Tables.sideAIndex >= 10) {
                finishTeamMatch();
                return;
            }
            if (GameUi.queuedAwards > 0) {
                Engine.setNextState(66);
                return;
            }
            runSequence();
            return;
        }
        if (GameUi.queuedAwards > 0) {
            Engine.setNextState(66);
            return;
        }
        Engine.setNextState(51);
    }

    /**
     * Closes the battle, ends the win streak and the story, saves, then goes to screen 66 if
     * awards are queued or to screen 51.
     */
    private static void loseMatch() {
        Tables.initBattle();
        Engine.releaseSprites();
        GameUi.winStreak = 0;
        running = false;
        Engine.saveProgress();
        Engine.setNextState(GameUi.queuedAwards > 0 ? 66 : 51);
    }

    /**
     * A unit can act unless the ready flag of the unit checked is set and its animation still
     * loops or runs; during a hold the holder is the unit checked. With that flag cleared, the
     * answer is true.
     */
    public static boolean canAct(int unit) {
        int holder = holdingUnit != -1 ? holdingUnit : unit;
        if (readyFlags[holder] && (Tables.units[holder].isLooping() || !Tables.units[holder].isFinished())) {
            return false;
        }
        return true;
    }

    /**
     * On the enemy's fourth animation frame of an action with a counter (state 35), rolls 0 to 99,
     * adding 40 if the player tapped any key. Above 95, with the units overlapping in x and within
     * 15 in depth, the unit's turn ends and true is returned. Otherwise the enemy's action deals
     * its damage unless it is action 4. The tap raises the chance from 4 in 100 to 44.
     */
    private static boolean tryCounter(int unit) {
        int enemy = otherSide(unit);
        int counterAction = Tables.getState(enemy, 35);
        int enemyAction = Tables.getState(enemy, 0);
        // An enemy action with flag 0x200 cannot be countered unless this unit is in a kind 0
        // action.
        if ((Tables.getActionFlags(enemyAction) & 0x200) > 0 && Tables.getUnitRule(Tables.getState(unit, 0), 2) != 0) {
            counterAction = -1;
        }
        if (counterAction >= 0 && Tables.units[enemy].getTickCount() == 4) {
            int roll = 0 + (Engine.rand.nextInt() & 0x7fffffff) % 100;
            if (unit == 0 && Engine.anyKeyTapped()) {
                roll += 40;
            }
            if (roll > 95) {
                int enemyZ = Tables.getDepth(enemy);
                int enemyY = Tables.getDepth(enemy);
                int y = Tables.getDepth(unit);
                int z = Tables.getDepth(unit);
                int gapY = enemyY - y;
                int gapZ;
                if (((gapZ = enemyZ - z) > 0 ? gapZ : -gapZ) <= 15 && (gapY > 0 ? gapY : -gapY) <= 20) {
                    int x = Tables.getPosX(unit);
                    int enemyX = Tables.getPosX(enemy);
                    Tables.computeSideBounds(unit, true);
                    int left = x + Tables.boundsBox[0];
                    int right = x + Tables.boundsBox[3];
                    Tables.computeSideBounds(enemy, true);
                    int enemyLeft = enemyX + Tables.boundsBox[0];
                    int enemyRight = enemyX + Tables.boundsBox[3];
                    if (enemyLeft <= right && enemyRight >= left) {
                        Tables.endUnitTurn(unit);
                        return true;
                    }
                }
            } else {
                if (Tables.getState(enemy, 0) != 4) {
                    Tables.applyDamageTo(enemy, enemyAction);
                }
            }
        }
        return false;
    }

    /**
     * Sets pendingCmd for applyPlayerCommand. 0 when idle in action 86 or near the edge. 1 to pick up
     * the item. 2 when power (state 45) is full at 999 and the enemy is kind 0 or walking. 3
     * against a kind 5 enemy unless battleMode is 3. -1 for none.
     */
    private static void updateInput() {
        pendingCmd = -1;
        if (!inStage) {
            int action;
            int command;
            if ((action = Tables.getState(0, 0)) == 86) {
                command = 0;
            } else {
                if (!Tables.isSpecialAction(action) && action != 89) {
                    return;
                }
                int x = Tables.getPosX(0);
                int z = Tables.getDepth(0);
                int enemyAction = Tables.getState(1, 0);
                int enemyKind = Tables.getUnitRule(enemyAction, 2);
                // Edge command: not against kind 7 or 4 enemies, only within 10 of the centre line
                // in depth and on the ring edge, and not while an enemy in action 88 is on the
                // same side (same x sign).
                if (enemyKind != 7 && enemyKind != 4
                        && (Tables.getDepth(0) > 0 ? Tables.getDepth(0) : -Tables.getDepth(0)) < 10
                        && Tables.isOnEdge(x, z)) {
                    boolean allowed = true;
                    if (enemyAction == 88 && Tables.getPosX(1) * x > 0) {
                        allowed = false;
                    }
                    if (allowed) {
                        pendingCmd = 0;
                    }
                }
                if (pendingCmd != -1) {
                    return;
                }
                if (enemyKind != 0 && enemyAction != 89 && enemyAction != 95 || Tables.getState(0, 45) < 999) {
                    if (thirdSideActive && enemyAction != 88 && Tables.getState(0, 65) == 0 && Tables.getState(1, 65) == 0
                            && (z - itemZ > 0 ? z - itemZ : -(z - itemZ)) < 7) {
                        int left = side0Min + x;
                        int right = side0Max + x;
                        // Picking up needs a depth gap under 7 and an overlap of the unit's box
                        // with the item's box (side2Min..side2Max).
                        if (left <= itemX + side2Max && right >= itemX + side2Min) {
                            pendingCmd = 1;
                        }
                        return;
                    }
                    if (pendingCmd != -1 || enemyKind != 5 || battleMode == 3) {
                        return;
                    }
                    command = 3;
                } else {
                    command = 2;
                }
            }
            pendingCmd = command;
        }
    }

    /**
     * Turns the command flags into an order for unit 0. With flag 0x100 set, pendingCmd 2 stops
     * the opponent and starts the player's scripted move (order 1). While the player stands in
     * action 3, pendingCmd 0 gives action 84, and pendingCmd 1 picks up an item the opponent is
     * not carrying; both use up the command (-1).
     */
    private static void applyPlayerCommand() {
        if (actingUnit == 1) {
            clickStart = -1;
            holdStart = -1;
        }
        int action = Tables.getState(0, 0);
        int command;
        if (((command = Tables.readCommandFlags()) & 0x100) != 0) {
            if (Tables.isSpecialAction(action) && pendingCmd == 2) {
                Tables.executeAction(1, 3);
                claimActor(0);
                command = 1;
            }
            if (action == 3) {
                if (pendingCmd == 0) {
                    if (actingUnit == 0) {
                        actingUnit = -1;
                    }
                    Tables.executeAction(0, 84);
                    command = -1;
                }
                if (pendingCmd == 1 && Tables.getState(1, 65) == 0) {
                    pickUpItem(0);
                    command = -1;
                }
            }
        }
        Tables.applyOrder(0, command);
    }

    /**
     * Puts a carried item on the floor where the unit stands, within -111..111 in x, and shows it
     * there (stance 6, readyFlags[2]); a drop at x -115 leaves it at -111. The unit's item hit
     * count (state 66) restarts.
     */
    public static void dropItem(int unit) {
        if (Tables.getState(unit, 65) > 0) {
            Tables.setState(unit, 65, 0);
            readyFlags[2] = true;
            stances[2] = 6;
            Tables.applySideAssignments(stances);
            thirdSlot.setLooping(false);
            itemX = Tables.getPosX(unit);
            itemZ = Tables.getDepth(unit);
            if (itemX <= -112) {
                itemX = -111;
            }
            if (itemX >= 112) {
                itemX = 111;
            }
            Tables.setState(unit, 66, 0);
        }
    }

    /**
     * Marks the unit as carrying (state 65 = 1), stops it and restarts its item hit count.
     */
    private static void pickUpItem(int unit) {
        Tables.setState(unit, 65, 1);
        Tables.executeAction(unit, 3);
        Tables.setState(unit, 66, 0);
    }

    // clamps a point to the ring area and stores it in Tables.worldCoords
    public static boolean clampTarget(int x, int y, int z) {
        boolean clamped = false;
        if (x < -115) {
            x = -115;
            clamped = true;
        }
        if (x > 115) {
            x = 115;
            clamped = true;
        }
        if (z < -115) {
            z = -115;
            clamped = true;
        }
        if (z > 115) {
            z = 115;
            clamped = true;
        }
        // The ring is the diamond |x| + |z| <= 115 inside the ±115 box. A point beyond the left
        // edge has its x moved to -115 + |z|, or, while key mask 32784 is held, its depth moved to
        // ±(x + 115); the right edge mirrors this with key mask 65600. Example: (-100, 30) becomes
        // (-85, 30), or (-100, 15) with the key held.
        int absZ;
        int edge;
        if (z < 0) {
            absZ = -z;
            edge = 115;
        } else {
            absZ = z;
            edge = -115;
        }
        if ((x - -115) * 115 + z * edge < 0) {
            if (Engine.isHeld(32784, 32784)) {
                z = (x - -115) * -edge / 115;
            } else {
                x = -115 + absZ * 115 / 115;
            }
            clamped = true;
        } else if ((x - 115) * -115 + z * edge < 0) {
            if (Engine.isHeld(65600, 65600)) {
                z = (x - 115) * edge / 115;
            } else {
                x = 115 + absZ * 115 / -115;
            }
            clamped = true;
        }
        Tables.worldCoords[0] = x;
        Tables.worldCoords[1] = y;
        Tables.worldCoords[2] = z;
        return clamped;
    }

    /**
     * statPoints sums 20 minus each of the four playerStats[0] values, clamped to 0..2; 0 continues
     * the story.
     */
    private static void finishTeamMatch() {
        statPoints = 0;
        // Example: stats 19, 20, 18 and 20 give 1 + 0 + 2 + 0 = 3, clamped to 2; stats that are
        // all 20 or more give 0.
        for (int index = 0; index < 4; index++) {
            statPoints += 20 - Tables.playerStats[0][index];
        }
        if (statPoints <= 0) {
            statPoints = 0;
            if (GameUi.queuedAwards > 0) {
                Engine.releaseSprites();
                GameUi.showAwards();
                return;
            }
            runSequence();
            return;
        }
        if (statPoints > 2) {
            statPoints = 2;
        }
        Engine.setNextState(68);
    }

    /**
     * Handles a tap. In a stage it hides the shown text if an event is pending, and moves to the
     * next step when nothing is pending; otherwise a dialog record of the running story gets
     * advanceLine. Returns true if the tap was used.
     */
    private static boolean handleInput() {
        boolean handled = false;
        if (inStage) {
            if (stageReady && pendingEvent != -1) {
                stageReady = false;
                Engine.clearKeys();
            }
            if (pendingEvent == -1 && pendingMove == -1 && pendingSkill == -1) {
                nextStageStep();
                handled = true;
            }
        }
        if (!handled && running && (commandType == 2 || commandType == 0)) {
            advanceLine();
            handled = true;
        }
        return handled;
    }

    /**
     * Draws the ring back to front: floor, front skirt, cursor, sprite 8 groups, back ropes with
     * shadows, front rope shadows, units, front ropes and the last sprite group. The ring is
     * skipped while stage text covers the screen; the stage text and HUD follow.
     */
    public final void paint(Graphics g) {
        if (!inStage || !stageReady) {
            int cx = camX;
            int cy = camY;
            // A running shake lifts the whole ring by shakeOffset.
            if (shakeTimer >= 0) {
                cy -= shakeOffset;
            }
            fillBox(g, 0, 0, Engine.screenWidth, Engine.screenHeight, 0);
            paintFloor(g, cx, cy);
            paintEdges(g, cx, cy);
            paintCursor(g, cx, cy);
            Engine.sprites[8].drawGroup(g, 4, cx, cy, 0, true);
            paintRopes(g, cx + 0, cy - 45, cx - 95, cy + 2, true);
            paintRopes(g, cx + 0, cy - 45, cx + 95, cy + 2, true);
            Engine.sprites[8].drawGroup(g, 1, cx + 0, cy - 45, 0, true);
            Engine.sprites[8].drawGroup(g, 2, cx + 95 - 6, cy + 2 + 1, 0, true);
            Engine.sprites[8].drawGroup(g, 3, cx - 95 + 6, cy + 2 + 1, 0, true);
            paintRopeShadow(g, cx + 0, cy + 67, cx - 95, cy + 2);
            paintRopeShadow(g, cx + 0, cy + 67, cx + 95, cy + 2);
            paintUnits(g);
            paintRopes(g, cx + 0, cy + 67, cx - 95, cy + 2, false);
            paintRopes(g, cx + 0, cy + 67, cx + 95, cy + 2, false);
            Engine.sprites[8].drawGroup(g, 0, cx + 0, cy + 67 + 6, 0, true);
        }
        if (inStage) {
            paintStageText(g);
        }
        paintHud(g);
    }

    /**
     * Places the unit sprites, with their draw offsets from states 29 and 30, and the item before
     * Tables.drawBattle draws them. During a hold the held unit is drawn at the holder's position
     * and its ready flag is cleared; in action 69 it faces opposite to the holder.
     */
    private static void paintUnits(Graphics g) {
        for (int unit = 0; unit < 2; unit++) {
            int offsetX = Tables.getState(unit, 29);
            int offsetY = Tables.getState(unit, 30);
            Tables.renderUnit(unit, true);
            Tables.units[unit].setPosition(Tables.units[unit].getX() + offsetX,
                    Tables.units[unit].getY() + offsetY);
        }
        if (readyFlags[2]) {
            Tables.worldToScreen(itemX, 0, itemZ);
            thirdSlot.setPosition(camX + Tables.screenCoords[0], camY + Tables.screenCoords[1]);
        }
        if (holdingUnit != -1) {
            int held = otherSide(holdingUnit);
            Tables.units[held].setPosition(Tables.units[holdingUnit].getX(), Tables.units[holdingUnit].getY());
            if (Tables.getState(holdingUnit, 0) == 69) {
                int facing = Tables.units[holdingUnit].currentSlot == 2 ? 0 : 2;
                Tables.units[held].currentSlot = facing;
            }
            if (Tables.getState(holdingUnit, 65) > 0) {
                thirdSlot.currentSlot = Tables.units[holdingUnit].currentSlot;
                thirdSlot.setPosition(Tables.units[holdingUnit].getX(), Tables.units[holdingUnit].getY());
            }
            Tables.drawBattle(g);
            readyFlags[1 - holdingUnit] = false;
            return;
        }
        // Without a hold, the item follows the unit that carries it (state 65 = 1) while that
        // unit's ready flag is set; the two passes visit both units, starting from first.
        int first = 0;
        int direction = 1;
        if (Tables.units[0].getY() > Tables.units[1].getY()) {
            first = 1;
            direction = -1;
        }
        int other = first ^ 1;
        if (Tables.getUnitRule(Tables.getState(other, 0), 2) == 4
                && Tables.units[0].getY() == Tables.units[1].getY()) {
            first = other;
            direction *= -1;
        }
        for (int pass = 0; pass < 2; pass++) {
            if (readyFlags[first] && Tables.getState(first, 65) == 1) {
                thirdSlot.currentSlot = Tables.units[first].currentSlot;
                thirdSlot.setPosition(Tables.units[first].getX(), Tables.units[first].getY());
            }
            first += direction;
        }
        Tables.drawBattle(g);
    }

    /**
     * The floor is a diamond 280 wide, reaching 70 above and 90 below the camera point.
     */
    private static void paintFloor(Graphics g, int cx, int cy) {
        fillTriangle(g, cx - 140, cy, cx, cy - 70, cx + 140, cy, -2829095);
        fillTriangle(g, cx - 140, cy, cx, cy + 90, cx + 140, cy, -2829095);
    }

    private static void paintCursor(Graphics g, int cx, int cy) {
        cursorAnim.setPosition(cx, cy - Engine.sprites[7].getPartHeight(1) + 5);
        cursorAnim.paint(g);
    }

    /**
     * Two pairs of triangles form an 18 px skirt below the two front edges.
     */
    private static void paintEdges(Graphics g, int cx, int cy) {
        fillTriangle(g, cx - 140, cy + 0 + 18, cx - 140, cy + 0, cx, cy + 90, -15461356);
        fillTriangle(g, cx - 140, cy + 0 + 18, cx, cy + 90, cx, cy + 90 + 18, -15461356);
        fillTriangle(g, cx + 140, cy + 0 + 18, cx + 140, cy + 0, cx, cy + 90, -15461356);
        fillTriangle(g, cx + 140, cy + 0 + 18, cx, cy + 90, cx, cy + 90 + 18, -15461356);
    }

    private void paintRopes(Graphics g, int x1, int y1, int x2, int y2, boolean withShadow) {
        if (withShadow) {
            paintRopeShadow(g, x1, y1, x2, y2);
        }
        g.setColor(-9567485);
        y1 -= 14;
        y2 -= 14;
        for (int strand = 0; strand < 3; strand++) {
            for (int line = 0; line < 2; line++) {
                g.drawLine(x1, y1 + line, x2, y2 + line);
            }
            y1 -= 8;
            y2 -= 8;
        }
    }

    private static void paintRopeShadow(Graphics g, int x1, int y1, int x2, int y2) {
        y1 -= 7;
        y2 -= 7;
        g.setColor(-6579301);
        for (int line = 0; line < 1; line++) {
            g.drawLine(x1, y1 + 0, x2, y2 + 0);
        }
    }

    /**
     * Draws the HUD: a black band with a tiled frame, power bars (state 45 out of 999) and health
     * bars for both units, with the opponent's bars filling from the right, then names, markers,
     * the results overlay and the charge frame.
     */
    private static void paintHud(Graphics g) {
        int action = Tables.getState(0, 0);
        boolean showHint = !actionLocked && (action == 3 || action == 89 || action == 90 || action == 95
                || action == 96 || action == 97 || action == 86);
        if (inStage && (pendingEvent != 0 && pendingEvent != 68 || stageReady) || showingResults) {
            showHint = false;
        }
        fillBox(g, 0, 0, Engine.screenWidth, 10, 0);
        int capWidth = Engine.sprites[3].getPartWidth(38);
        int tileWidth = Engine.sprites[3].getPartWidth(40);
        for (int tileX = capWidth; tileX < Engine.screenWidth - capWidth; tileX += tileWidth) {
            Engine.sprites[3].drawGroup(g, 40, tileX, 10, 0, true);
        }
        Engine.sprites[3].drawGroup(g, 38, 0, 10, 0, true);
        Engine.sprites[3].drawGroup(g, 39, Engine.screenWidth - Engine.sprites[3].getPartWidth(39), 10, 0,
                true);
        int barWidth = Engine.screenWidth / 2 - 13 - 15;
        int innerWidth = barWidth - 2;
        // Example on a 240 px screen: the bars are 92 wide with 90 inside, so power 500 fills 500
        // * 90 / 999 = 45.
        int power = Tables.getState(0, 45) * innerWidth / 999;
        fillBox(g, 15, 2, barWidth, 5, -7471104);
        fillBox(g, 16, 3, innerWidth, 3, 0);
        // a full power bar blinks
        if ((Engine.getGameTime() & 0x3ff) < 512 || Tables.getState(0, 45) < 999) {
            // (getGameTime() & 0x3ff) < 512 shows the full bar during the first half of every 1024
            // units of game time.
            fillBox(g, 16, 3, power, 3, 16777215);
        }
        int hp = Tables.getState(0, 42);
        // The colour is reset each frame and switched only for the frame in which health changed.
        colorLeft = -3407872;
        if (lastHpLeft != hp) {
            lastHpLeft = hp;
            colorLeft = -65536;
        }
        int hpWidth = Tables.getState(0, 42) * innerWidth / Tables.getState(0, 44);
        fillBox(g, 15, 8, barWidth, 5, -7471104);
        fillBox(g, 16, 9, innerWidth, 3, 0);
        fillBox(g, 16, 9, hpWidth, 3, colorLeft);
        int rightX = Engine.screenWidth - 15 - barWidth;
        fillBox(g, rightX, 2, barWidth, 5, -7471104);
        fillBox(g, rightX, 8, barWidth, 5, -7471104);
        rightX++;
        int enemyPower = Tables.getState(1, 45) * innerWidth / 999;
        fillBox(g, rightX, 3, innerWidth, 3, 0);
        if ((Engine.getGameTime() & 0x3ff) < 512 || Tables.getState(1, 45) < 999) {
            fillBox(g, rightX + innerWidth - enemyPower, 3, enemyPower, 3, 16777215);
        }
        int enemyHp = Tables.getState(1, 42);
        colorRight = -3407872;
        if (lastHpRight != enemyHp) {
            lastHpRight = enemyHp;
            colorRight = -65536;
        }
        int enemyHpWidth = Tables.getState(1, 42) * innerWidth / Tables.getState(1, 44);
        fillBox(g, rightX, 9, innerWidth, 3, 0);
        fillBox(g, rightX + innerWidth - enemyHpWidth, 9, enemyHpWidth, 3, colorRight);
        Resources.setFont(0);
        if (Tables.sideAIndex >= 10) {
            Resources.drawStringPieces(g, Resources.getStringPieces(Tables.playerName), Engine.screenWidth >> 5,
                    12, 0);
        } else {
            Resources.drawString(g, GameUi.nameTextIds[Tables.sideAIndex], Engine.screenWidth >> 5, 12, 0);
        }
        if (Tables.sideBIndex >= 10) {
            Resources.drawStringPieces(g, Resources.getStringPieces(Tables.opponentName),
                    Engine.screenWidth - (Engine.screenWidth >> 5), 12, 8);
        } else {
            Resources.drawString(g, GameUi.nameTextIds[Tables.sideBIndex],
                    Engine.screenWidth - (Engine.screenWidth >> 5), 12, 8);
        }
        if (showHint) {
            GameUi.drawMarker(g, 2, 268);
        }
        GameUi.drawMarker(g, 0, 81);
        if (showingResults) {
            int width = Engine.screenWidth;
            // See tick: the band grows by a quarter width per holdCount, and the animation slides
            // by a quarter of half the width.
            int fill = holdCount * (width / 4) + width % 4;
            g.setColor(12128528);
            g.fillRect(0, (Engine.screenHeight >> 1) - Engine.sprites[6].getPartHeight(0) / 3, fill,
                    2 * (Engine.sprites[6].getPartHeight(0) / 3));
            int half = Engine.screenWidth >> 1;
            int slide = holdCount * (half / 4) + half % 4;
            resultAnim.setPosition(slide, Engine.screenHeight >> 1);
            resultAnim.paint(g);
        }
        // Charge levels 1, 2 and 3 use frames 1, 4 and 7.
        if (chargeLevel > 0) {
            int part = 1 + (chargeLevel - 1) * 3;
            Engine.sprites[6].drawFrame(g, part, 10 + (Engine.sprites[6].getPartWidth(part) >> 1),
                    Engine.screenHeight - 12 - (Engine.sprites[6].getPartHeight(part) >> 1), 0);
        }
    }

    public static void fillBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        rasterTriangle(g, x1, y1, x2, y2, x3, y3);
    }

    // fills a triangle one scanline at a time
    private static void rasterTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Three compare-and-swaps sort the vertices by y, so y1 <= y2 <= y3.
        if (y1 > y2) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
        }
        if (y2 > y3) {
            int swapX = x2;
            x2 = x3;
            x3 = swapX;
            int swapY = y2;
            y2 = y3;
            y3 = swapY;
        }
        if (y1 > y2) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
        }
        // Edge A runs from vertex 1 to 2, B from 1 to 3, and C from 2 to 3; a flat edge gets dy 1
        // so the divisions below never divide by 0.
        int dxA;
        int dyA;
        if (y2 - y1 > 0) {
            dxA = x2 - x1;
            dyA = y2 - y1;
        } else {
            dxA = x2 - x1;
            dyA = 1;
        }
        int dxB;
        int dyB;
        if (y3 - y1 > 0) {
            dxB = x3 - x1;
            dyB = y3 - y1;
        } else {
            dxB = 0;
            dyB = 1;
        }
        int dxC;
        int dyC;
        if (y3 - y2 > 0) {
            dxC = x3 - x2;
            dyC = y3 - y2;
        } else {
            dxC = 0;
            dyC = 1;
        }
        int upperRows = y2 - y1;
        int lowerRows = y3 - y2;
        int dxA2 = dxA * 2;
        int dyA2 = dyA * 2;
        int dxB2 = dxB * 2;
        int dyB2 = dyB * 2;
        int dxC2 = dxC * 2;
        int dyC2 = dyC * 2;
        // The x on an edge at row r is x1 + (2 * dx * r + dy) / (2 * dy), rounded: dx 5 over dy 10
        // gives 2 at r 3 (1.5 rounded up). Rows y1 to y3 - 1 are filled, the upper part between
        // edges B and A and the lower part between B and C.
        if (x1 < x2) {
            for (int row = 0; row < upperRows; row++) {
                g.drawLine(x1 + (dxB2 * row + dyB) / dyB2, y1 + row, x1 + (dxA2 * row + dyA) / dyA2, y1 + row);
            }
            for (int row = 0; row < lowerRows; row++) {
                g.drawLine(x1 + (dxB2 * (upperRows + row) + dyB) / dyB2, y2 + row, x2 + (dxC2 * row + dyC) / dyC2,
                        y2 + row);
            }
            return;
        }
        for (int row = 0; row < upperRows; row++) {
            g.drawLine(x1 + (dxA2 * row + dyA) / dyA2, y1 + row, x1 + (dxB2 * row + dyB) / dyB2, y1 + row);
        }
        for (int row = 0; row < lowerRows; row++) {
            g.drawLine(x2 + (dxC2 * row + dyC) / dyC2, y2 + row, x1 + (dxB2 * (upperRows + row) + dyB) / dyB2,
                    y2 + row);
        }
    }

    // big-endian bytes to ints; a trailing partial int is left aligned, the rest zero filled
    public static void unpackInts(byte[] bytes, int offset, int length, int[] out, int outLength) {
        // Example: bytes 01 02 03 04 05 06 with length 6 give 0x01020304 and 0x05060000, and out
        // is zeroed from there up to outLength.
        int end = offset + length;
        int wholeEnd = offset + (length >> 2 << 2);
        int index = 0;
        for (; offset < wholeEnd; offset += 4) {
            // Masking each shifted byte stops sign extension: byte 0x80 gives 0x80 in the low
            // position, not 0xFFFFFF80.
            out[index] = bytes[offset] << 24 & ~0xffffff | bytes[offset + 1] << 16 & 0xff0000
                    | bytes[offset + 2] << 8 & 0xff00 | bytes[offset + 3] & 0xff;
            index++;
        }
        if (wholeEnd < end) {
            out[index] = 0;
            for (int shift = 3; shift > 0 && offset < end; shift--, offset++) {
                out[index] |= bytes[offset] << shift * 8 & 255 << shift * 8;
            }
            index++;
        }
        while (index < outLength) {
            out[index++] = 0;
        }
    }

    /**
     * Reads the 28 ints of block 1 (seven rows of four) only once; later calls reuse stageData
     * until nextStageStep drops it.
     */
    private static void loadStageTable() {
        if (stageData == null) {
            DataReader.openTable("wb", 4, Resources.wbTable);
            Engine.dataBuffer = DataReader.readBlock(1);
            Engine.dataPos = 0;
            stageData = new int[28];
            for (int index = 0; index < 28; index++) {
                stageData[index] = ByteReader.readIntAt(Engine.dataBuffer, Engine.dataPos);
                Engine.dataPos += 4;
            }
            Engine.dataBuffer = null;
            DataReader.close();
        }
    }

    /**
     * Picks opponent 9, or 0 when the player is fighter 9, and runs the first stage step.
     */
    private static void startStage() {
        Tables.sideBIndex = skipSelf(9);
        inStage = true;
        stageIndex = -1;
        nextStageStep();
    }

    /**
     * Moves to the next of the seven stage rows. A row starts at most one thing: a move (unit 1
     * gets a one-entry path), else a skill (unit 1 acts at once), else an event that updateActor
     * waits for. After row 6 the battle is reset, and the story continues if it is running.
     */
    public static void nextStageStep() {
        stageIndex++;
        if (stageIndex >= 7) {
            Tables.initBattle();
            inStage = false;
            stageData = null;
            if (running) {
                Engine.releaseSprites();
                runSequence();
                return;
            }
        } else {
            stageCode = stageData[stageIndex * 4 + 0];
            pendingEvent = stageData[stageIndex * 4 + 3];
            pendingMove = stageData[stageIndex * 4 + 1];
            pendingSkill = stageData[stageIndex * 4 + 2];
            if (pendingMove != -1) {
                pendingSkill = -1;
                pendingEvent = -1;
                actingUnit = 1;
                moveCode = -1;
                pathLen = 1;
                pathPos = -1;
                pathBuf[0] = pendingMove;
                BitTableDecoder.tick(1);
            }
            if (pendingSkill != -1) {
                pendingMove = -1;
                pendingEvent = -1;
                Tables.executeAction(1, pendingSkill);
            }
            if (pendingEvent != -1) {
                pendingMove = -1;
                pendingSkill = -1;
            }
            int textId = stageData[stageIndex * 4 + 0];
            new StringBuffer().append(Resources.getText(textId)).append("                        ").toString();
            // A stage code of 0 or more shows the row's text and pauses the match until a tap.
            if (stageCode >= 0) {
                stageReady = true;
            }
        }
    }

    /**
     * Draws the stage text over the whole screen with the prompt at the bottom; nothing is drawn
     * while no text is shown.
     */
    private static void paintStageText(Graphics g) {
        if (!stageReady) {
            return;
        }
        boolean ready = stageReady;
        int textId = stageData[stageIndex * 4 + 0];
        int boxHeight = Engine.screenHeight;
        GameUi.drawStrip(g, 0, Engine.screenHeight - boxHeight, Engine.screenWidth, Engine.screenHeight);
        int promptY = Engine.screenHeight - Engine.sprites[3].getPartHeight(36);
        Resources.setFont(0);
        int top = Engine.screenHeight - boxHeight + 1;
        int width = Engine.screenWidth - 2;
        int bottom;
        SpriteSheet sheet;
        int frame;
        if (ready) {
            bottom = boxHeight - 1;
            sheet = Engine.sprites[3];
            frame = 36;
        } else {
            bottom = boxHeight - 1;
            sheet = Engine.sprites[3];
            frame = 19;
        }
        Resources.drawTextBox(g, textId, 1, top, width, bottom - sheet.getPartHeight(frame), 0, 3);
        if (ready) {
            Engine.sprites[3].drawGroup(g, 36,
                    (Engine.screenWidth >> 1) - (Engine.sprites[3].getPartWidth(36) >> 1), promptY, 0, true);
        }
    }
}
