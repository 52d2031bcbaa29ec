/*
 * Keeps the shared battle state for two fighting units and the rule tables that drive them, all as
 * static fields and methods. loadUnitTables and loadRules fill the action table (135 shorts per
 * action) and the sprite-part rule sets from the "wb" resource, and resetState must run before any
 * unit state or profile is touched. Input flows from readCommandFlags as a bit mask into
 * applyOrder, which asks findAction for the next action out of the current action's rule entries.
 * executeAction then filters or remaps that action, and checkMove commits it by writing the unit's
 * 71-int state block, its stance, facing, costs and hit point. Positions live twice in that block,
 * as whole units at indices 2 to 4 and as 20.12 fixed point at 5 to 7, and all conversions go
 * through the shared screenCoords and worldCoords arrays, so a caller must read them before the
 * next conversion. applySideAssignments maps each stance onto sprite frames, and drawBattle draws
 * them in Y order.
 */
import javax.microedition.lcdui.Graphics;

public final class Tables {
    /**
     * Passed as the last argument of loadImage for unit 0 in initBattle, alongside playerLook.
     */
    public static int sideAIndex;
    /**
     * Passed as the last argument of loadImage for unit 1 in initBattle, alongside opponentLook.
     */
    public static int sideBIndex;
    /**
     * Sprite slots of the two units, indexed 0 and 1 as in unitState; each unit's partner is the
     * index stored in its state 1.
     */
    public static SpriteSlot[] units;
    /**
     * Rule data, 135 shorts per action for 122 actions, read through getUnitRule; null until
     * loadUnitTables runs, and null again after resetState or releaseArrays.
     */
    public static short[] unitTable;
    /**
     * Three rows of 17 ints; computeAttackPower picks a row from the partner's state 54 and reads
     * columns 13 and 15.
     */
    public static int[] skillTable;
    /**
     * Ten entries of six ints each: a value, a count, then up to four values.
     */
    public static int[] attackTable;
    /**
     * Ten rows of 23 ints, filled by loadUnitTables.
     */
    public static int[] formationTable;
    /**
     * Two blocks of 71 ints, one per unit; getState lists the indices this class uses.
     */
    public static int[] unitState;
    /**
     * Output of worldToScreen as screen x and y, also written by computeActionOffset; each call
     * overwrites it.
     */
    public static int[] screenCoords;
    /**
     * Output of screenToWorld as x, height (always 0 here) and depth; Settings.clampTarget leaves
     * its blocking cell here, which checkMove and applyUnitMovement read after a true result.
     */
    public static int[] worldCoords;
    /**
     * Result of computeSideBounds: index 0 is the left edge and index 3 the right edge, while 1
     * and 2 hold the values of the top and bottom corners.
     */
    public static int[] boundsBox;
    public static byte[][] layerParts;
    /**
     * The scale fields are 16.16 multipliers, so 65536 leaves a value unchanged and 32768 halves
     * it; moraleScale applies when the unit index checked is 0, and every other scale applies when
     * it is 1.
     */
    public static int rangeScale;
    public static int attackScale;
    public static int damageScale;
    public static int defenseScale;
    public static int moraleScale;
    public static int speedScale;
    public static int healScale;
    /**
     * Count of record slots in use; appendRecord grows it to at most 6 and builds recordSlots from
     * it.
     */
    public static int nextSlot;
    /**
     * Index into recordSlots used by saveRecord; saving happens only while it is below 5.
     */
    public static int currentRecord;
    public static int recordFighter;
    /**
     * Set from a text resource by loadPlayerName.
     */
    public static String playerName;
	/**
	 * Three bytes, zeroed by resetPlayerRecord.
	 */
	public static byte[] playerProfile;
    /**
     * Two rows of four bytes; resetPlayerRecord sets every entry to 4 and loadPlayerName copies
     * row 0 into row 1.
     */
    public static byte[][] playerStats;
    /**
     * Seven rows of two bytes, passed to loadImage for unit 0; resetPlayerLook writes its
     * defaults.
     */
    public static byte[][] playerLook;
    /**
     * The opponent fields have the same shapes as the player fields, and opponentLook feeds
     * loadImage for unit 1.
     */
    public static String opponentName;
    public static byte[] opponentProfile;
    public static byte[][] opponentStats;
    public static byte[][] opponentLook;
    /**
     * Built by buildRecordSlots as {1..count, -1}; holds the slot numbers passed to
     * Engine.saveSlot.
     */
    public static int[] recordSlots;
    /**
     * Rule sets, each a list of parts {frame, kind, flag}: kind 0 draws on the unit itself, 1 on
     * its partner and 2 on the third slot, and flag 1 mirrors the x range in computeSideBounds.
     */
    public static short[][][] unitRules;
    /**
     * Number of rule sets, read as a signed byte from the first byte of block 3.
     */
    public static byte ruleCount;
    /**
     * Part count of each rule set.
     */
    public static byte[] ruleCounts;
    /**
     * Rule set last applied to side 0, side 1 and the third slot; -1 means none, so
     * applySideAssignments applies any requested set that differs.
     */
    public static byte[] sideRuleSet;
    /**
     * Part kind last applied to each side; drawBattle draws a slot's parts whose kind equals this
     * value.
     */
    public static byte[] sideRuleFlags;

    /**
     * Returns all shared state to a fresh game. Dropping the four tables makes the next
     * loadUnitTables read them again, since that method returns early while unitTable is set. The
     * profile arrays get fixed shapes that later code indexes directly: profile 3 bytes, stats 2
     * rows of 4, look 7 rows of 2.
     */
    public static void resetState() {
        Tables.units = null;
        sideAIndex = 0;
        sideBIndex = 0;
        nextSlot = 0;
        currentRecord = 0;
        recordFighter = 0;
        unitTable = null;
        skillTable = null;
        attackTable = null;
        formationTable = null;
        // 142 is two units times 71 ints.
        unitState = new int[142];
        // The scratch arrays are sized to the indices the conversion and bounds code writes.
        screenCoords = new int[2];
        worldCoords = new int[3];
        boundsBox = new int[4];
        layerParts = new byte[7][];
        playerName = "";
        playerProfile = new byte[3];
        Settings.statPoints = 0;
        playerStats = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            playerStats[i] = new byte[4];
        }
        playerLook = new byte[7][];
        for (int i = 0; i < 7; ++i) {
            playerLook[i] = new byte[2];
        }
        opponentName = "";
        opponentProfile = new byte[3];
        opponentStats = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            opponentStats[i] = new byte[4];
        }
        opponentLook = new byte[7][];
        for (int i = 0; i < 7; ++i) {
            opponentLook[i] = new byte[2];
        }
        Settings.stepIndex = 0;
        recordSlots = null;
    }

    /**
     * Frees the tables and both profiles but allocates nothing, so resetState must run again
     * before any unit state or profile access; loadUnitTables reloads on its next call.
     */
    public static void releaseArrays() {
        unitTable = null;
        skillTable = null;
        attackTable = null;
        formationTable = null;
        unitState = null;
        playerName = null;
        playerProfile = null;
        playerStats = null;
        playerLook = null;
        opponentName = null;
        opponentProfile = null;
        opponentStats = null;
        opponentLook = null;
    }

    /**
     * Releases both sprite slots and clears them; the units array itself must exist with two
     * entries.
     */
    public static void releaseUnits() {
        for (int i = 0; i < 2; ++i) {
            if (units[i] != null)
                units[i].release();
            units[i] = null;
        }
    }

    /**
     * Reads block 0 of the "wb" table once, returning early while unitTable is set. Every value is
     * four bytes, least significant first, masked and summed into an int, so bytes 0x2A, 0x01, 0,
     * 0 give 298; for unitTable the cast to short keeps only the low 16 bits. The stream is packed
     * and holds only the triples and groups that exist, while unitTable keeps fixed slots, so the
     * read order must match the layout exactly or every later value shifts.
     */
    public static void loadUnitTables() {
        if (Tables.unitTable != null)
            return;

        // readBlock fills Engine.dataBuffer and every read below advances Engine.dataPos, so the
        // position starts at 0.
        Engine.dataPos = 0;
        DataReader.openTable("wb", 4, Resources.wbTable);
        Engine.dataBuffer = DataReader.readBlock(0);
        DataReader.close();
        int pos = 0;
        // 135 shorts of rule data per action
        Tables.unitTable = new short[16470];
        // Per action: rules 0 to 17, then at 18 the count of generic triples stored from 19, then
        // at 49 the group count with 17-short groups from 50. Each triple is {result action, input
        // mask, partner kind or -1}, as findAction reads it.
        for (int i = 0; i < 122; ++i) {
            for (int j = 0; j < 18; ++j) {
                Tables.unitTable[pos + j] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
            }
            Tables.unitTable[pos + 18] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
            short count;
            // Triples are packed from index 19 with no gap, so a count of 10 fills the slots up to
            // 48, just before the group count.
            if ((count = Tables.unitTable[pos + 18]) > 0) {
                for (int j = 0; j < count; ++j) {
                    for (int k = 0; k < 3; ++k) {
                        Tables.unitTable[pos + 19 + j * 3 + k] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
                    }
                }
            }
            Tables.unitTable[pos + 49] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
            short count2 = Tables.unitTable[pos + 49];
            // Each group is {partner action, triple count, triples} in a fixed 17 shorts, which
            // leaves room for five triples; five groups end exactly at the action's 135th short.
            int pos2 = pos + 50;
            for (int l = 0; l < count2; ++l) {
                Tables.unitTable[pos2 + 0] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
                Tables.unitTable[pos2 + 1] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
                int j;
                if ((j = Tables.unitTable[pos2 + 1]) > 0) {
                    for (int n = 0; n < j; ++n) {
                        for (int k = 0; k < 3; ++k) {
                            Tables.unitTable[pos2 + 2 + n * 3 + k] = (short) ((Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000));
                        }
                    }
                }
                pos2 += 17;
            }
            pos += 135;
        }
        // Skips 12 ints (48 bytes) that no table keeps.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                Engine.dataPos++;
                Engine.dataPos++;
                Engine.dataPos++;
                Engine.dataPos++;
            }
        }
        Tables.skillTable = new int[51];
        int row = 0;
        int skillPos = 0;
        // skillTable rows are 17 ints apart, which matches the recoverState * 17 row offset in
        // computeAttackPower.
        while (row < 3) {
            for (int j = 0; j < 17; ++j) {
                Tables.skillTable[skillPos + j] = (Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000);
            }
            row++;
            skillPos += 17;
        }
        Tables.attackTable = new int[60];
        int entry = 0;
        int attackPos = 0;
        // Each entry takes a fixed stride of 6, so valueCount fits only up to 4; the stream holds
        // just the counted values.
        while (entry < 10) {
            Tables.attackTable[attackPos + 0] = (Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000);
            int valueCount = (Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000);
            Tables.attackTable[attackPos + 1] = valueCount;
            for (int k = 0; k < valueCount; ++k) {
                Tables.attackTable[attackPos + 2 + k] = (Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000);
            }
            entry++;
            attackPos += 6;
        }
        Tables.formationTable = new int[230];
        int formation = 0;
        int formationPos = 0;
        while (formation < 10) {
            for (int k = 0; k < 23; ++k) {
                Tables.formationTable[formationPos + k] = (Engine.dataBuffer[Engine.dataPos++] & 0xFF) + ((Engine.dataBuffer[Engine.dataPos++] << 8) & 0xFF00) + ((Engine.dataBuffer[Engine.dataPos++] << 16) & 0xFF0000) + ((Engine.dataBuffer[Engine.dataPos++] << 24) & 0xFF000000);
            }
            formation++;
            formationPos += 23;
        }
        // Drops the buffer once all four tables have been copied out.
        Engine.dataBuffer = null;
    }

    /**
     * Zeroes every look row that exists, then writes fixed defaults into rows 1, 3, 4 and 5; those
     * four rows must already be allocated, as resetState does.
     */
    public static void resetPlayerLook() {
        for (int i = 0; i < 7; ++i) {
            if (playerLook[i] != null)
                for (int j = 0; j < 2; ++j) {
                    playerLook[i][0 + j] = 0;
                }
        }
        playerLook[5][0] = 2;
        playerLook[5][1] = 7;
        playerLook[3][0] = 2;
        playerLook[1][0] = 1;
        playerLook[4][1] = 7;
    }

    /**
     * Stats are reset to 4 and the look to its defaults.
     */
    public static void resetPlayerRecord() {
        // Leaves the profile as a new record: empty name, zeroed profile bytes, and the Settings
        // base, step and mode counters back to 0.
        playerName = "";
        int i = 0;
        while (i < 3) {
            Tables.playerProfile[i++] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            playerStats[0][j] = 4;
            playerStats[1][j] = 4;
        }
        Settings.statPoints = 0;
        resetPlayerLook();
        Settings.baseIndex = 0;
        Settings.stepIndex = 0;
        Settings.battleMode = 0;
        Settings.lastFacing = false;
    }

    /**
     * Copies the four stat bytes of row src over row dst; both rows must exist.
     */
    private static void copyRowState(int src, int dst) {
        playerStats[dst][0] = playerStats[src][0];
        playerStats[dst][1] = playerStats[src][1];
        playerStats[dst][2] = playerStats[src][2];
        playerStats[dst][3] = playerStats[src][3];
    }

    public static void buildRecordSlots(int count) {
        if (0 == nextSlot) {
            recordSlots = null;
            return;
        }
        // Builds {1..count, -1}: count 3 gives {1, 2, 3, -1}. Left null while nextSlot is 0.
        recordSlots = new int[count + 1];
        for (int i = 0; i < count; ++i) {
            Tables.recordSlots[i] = 1 + i;
        }
        Tables.recordSlots[count] = -1;
    }

    /**
     * Needs nextSlot of at least 1 on entry so that the index nextSlot-2 is not negative.
     * Going from 2 to 3 builds {1, 2, -1} and saves to slot 2. Nothing happens once nextSlot
     * passes 5.
     */
    public static void appendRecord(int id) {
        if (5 < nextSlot) {
            return;
        }
        // Ids below 10 first reload the player name and copy stat row 0 into row 1 through
        // loadPlayerName.
        if (10 > id) {
            Tables.loadPlayerName(id);
        }
        ++nextSlot;
        Tables.buildRecordSlots(nextSlot - 1);
        // recordSlots now has nextSlot - 1 real entries, so index nextSlot - 2 is always the last
        // one and holds nextSlot - 1, the count before the increment.
        Engine.saveSlot(recordSlots[nextSlot - 2]);
    }

    /**
     * Marks fighter id as earned in the saved progress mask, as the story end does for the
     * career's wrestler, and saves it.
     */
    public static void unlockFighter(int id) {
        // Java masks an int shift count to five bits, so ids 0 to 31 each get their own bit and id
        // 32 would set bit 0 again.
        BattleMap.progress |= 1 << id;
        Engine.saveProgress();
    }

    /**
     * Saves into the slot that recordSlots holds at currentRecord, refreshing the name first for
     * ids below 10; recordSlots must have more than currentRecord entries, and nothing is saved
     * once currentRecord reaches 5.
     */
    public static void saveRecord(int id) {
        if (5 > currentRecord) {
            if (10 > id) {
                Tables.loadPlayerName(id);
            }
            Engine.saveSlot(recordSlots[currentRecord]);
        }
    }

    /**
     * Focuses the map on unit id, takes the name from the text id in GameUi.nameTextIds, and
     * copies stat row 0 into row 1.
     */
    private static void loadPlayerName(int id) {
        BattleMap.focusUnit(id);
        playerName = Resources.getText(GameUi.nameTextIds[id]);
        copyRowState(0, 1);
    }

    /**
     * Filters and remaps a requested action for unit id, then commits it through checkMove, which
     * can also move the partner and apply damage. A kind below 0 after the checks drops the
     * request. When the units are too far apart, some requests queue an approach path instead of
     * acting.
     */
    public static void executeAction(int id, int kind) {
        // State 1 holds the partner's unit index, so val names the other unit.
        int val = Tables.getState(id, 1);
        int lx = Tables.getPosX(id);
        int ly = Tables.getDepth(id);
        int rx = Tables.getPosX(val);
        int ry = Tables.getDepth(val);
        // Action 22 counts repeats in state 70. With a stored 2, the third request counts to 3,
        // becomes action 28, and resets both the count and the acting unit.
        if (kind == 22) {
            Settings.holdingUnit = -1;
            int v = Tables.getState(id, 70);
            if (++v > 2) {
                kind = 28;
                Settings.actingUnit = -1;
                v = 0;
            }
            Tables.setState(id, 70, v);
        }
        // Range gates: 45 needs the unit within 40 of the centre on both axes; 43 checks the
        // partner's x against 50 but this unit's own depth; 34, 42 and 10 use the unit's own 40
        // box.
        if (kind == 45 && (lx < -40 || lx > 40 || (ly > 0 ? ly : -ly) > 40)) {
            kind = -1;
        }
        if (kind == 43 && (rx > 50 || rx < -50 || (ly > 0 ? ly : -ly) > 40)) {
            kind = -1;
        }
        if ((kind == 34 || kind == 42 || kind == 10) && ((lx > 0 ? lx : -lx) > 40 || (ly > 0 ? ly : -ly) > 40)) {
            kind = -1;
        }
        // Action 84 is only allowed inside the side band that isOnEdge tests.
        if (kind == 84 && !Tables.isOnEdge(lx, ly)) {
            kind = -1;
        }
        // 53 and 49 need the partner in action 88. Beyond a distance of 20 (squared 400) the
        // action waits: a one-step path with code 5 is queued for this unit through Settings and
        // BitTableDecoder.tick, and the partner's states 40 and 67 are set. dx 15 and dy 15 give
        // 450, which queues the path.
        if (kind == 53 || kind == 49) {
            if (Tables.getState(val, 0) != 88) {
                kind = -1;
            } else {
                int dx = rx - lx;
                int dy = ry - ly;
                if (dx * dx + dy * dy > 400) {
                    Settings.actingUnit = id;
                    Settings.moveCode = kind;
                    Settings.pathLen = 1;
                    Settings.pathPos = -1;
                    Settings.pathBuf[0] = 5;
                    BitTableDecoder.tick(id);
                    kind = -1;
                    Tables.setState(val, 40, 20000);
                    Tables.setState(val, 67, 1);
                }
            }
        }
        if (Settings.holdingUnit == id)
            Settings.holdingUnit = -1;
        // When isExhausted holds, 4 becomes 98, 3 and 97 become 97, and 89 becomes 95.
        if (Tables.isExhausted(id)) {
            int modKind = kind;
            if (modKind == 4)
                modKind = 98;
            if (Tables.isSpecialAction(kind))
                modKind = 97;
            if (kind == 89) {
                modKind = 95;
            }
            kind = modKind;
        }
        // A state 66 of 3 or more calls Settings.dropItem. A state 65 of 1 remaps 4 to 18 and 16
        // to 20.
        if (Tables.getState(id, 66) >= 3) {
            Settings.dropItem(id);
        }
        if (Tables.getState(id, 65) == 1) {
            if (kind == 4) {
                kind = 18;
            } else if (kind == 16) {
                kind = 20;
            }
        }
        if (kind < 0) {
            return;
        }
        // For 68, 62, 16 and 20, any nonzero x gap between the units queues the same code-5 path
        // and returns, so these actions run only once the x positions match.
        if ((kind == 68 || kind == 62 || kind == 16 || kind == 20) && (Tables.getPosX(id) - Tables.getPosX(val) > 0 ? Tables.getPosX(id) - Tables.getPosX(val) : -(Tables.getPosX(id) - Tables.getPosX(val))) > 0) {
            Settings.actingUnit = id;
            Settings.moveCode = kind;
            Settings.pathLen = 1;
            Settings.pathPos = -1;
            Settings.pathBuf[0] = 5;
            BitTableDecoder.tick(id);
            return;
        }
        // Action 28 adds the rule-29 power to the partner's state 63, unless the partner is
        // exhausted. duration >> 16 is 30, so a total below 30 turns the action into 30: a state
        // 63 of 10 plus 15 gives 25, which picks 30.
        if (kind == 28) {
            Settings.holdingUnit = -1;
            if (!Tables.isExhausted(val)) {
                int dmg = Tables.computeAttackPower(29, id, Tables.getActionFlags(kind), Tables.getState(id, 54));
                long duration = 0 + 1966080;
                int capped = Tables.getState(val, 63) + dmg;
                Tables.setState(val, 63, capped);
                if (duration >> 16 > capped) {
                    kind = 30;
                }
            }
        }
        if (kind < 0) {
            return;
        }
        // Read before checkMove, which overwrites state 0 with the new action.
        int savedAction = Tables.getState(id, 0);
        int nextKind;
        // checkMove commits the action to this unit. Only when that succeeds and rule 11 names a
        // follow-up is the partner moved into the follow-up. Damage lands only if both succeed
        // while this unit's state 35, just set from rule 3, is negative.
        if (Tables.checkMove(id, kind) && (nextKind = Tables.getUnitRule(kind, 11)) >= 0 && Tables.checkMove(val, nextKind) && Tables.getState(id, 35) < 0) {
            Tables.applyDamageTo(id, kind);
        }
        // Action 0 from a non-special state sets state 13 and sends the partner into action 1 by a
        // recursive call.
        if (kind == 0 && !Tables.isSpecialAction(savedAction)) {
            Tables.setState(id, 13, 1);
            Tables.executeAction(val, 1);
        }
        // When both units' stances have a single part, no unit holds the other and both become
        // ready.
        if (Tables.getRuleCount(0) == 1 && Tables.getRuleCount(1) == 1) {
            Settings.holdingUnit = -1;
            Settings.readyFlags[0] = Settings.readyFlags[1] = true;
        }
    }

    /**
     * Slot 0 pairs with +4096 in state 31 and slot 2 with -4096, the same pairing that
     * resolveFacing writes.
     */
    public static void resetFacings() {
        units[0].currentSlot = 0;
        units[1].currentSlot = 2;
        Tables.setState(0, 31, 4096);
        Tables.setState(1, 31, -4096);
    }

    // Each unit owns 71 consecutive ints of state.
    public static void setState(int u, int i, int v) {
        // i must stay below 71 or it reaches into the next unit's block; u is 0 or 1 for the
        // 142-int array.
        Tables.unitState[i + u * 71] = v;
    }

    /**
     * Indices used in this class include the following. 0 is the current action and 1 the partner
     * index. 2 to 4 hold whole-unit x, height and depth, and 5 to 7 the same in 20.12. 9 to 11
     * hold a point set by applyUnitMovement, and 18 and 19 a drift that renderUnit applies per
     * tick. 31 is a signed direction, ±4096 for facing or the x velocity in action 91. 34 is the
     * action start time.
     */
    public static int getState(int u, int i) {
        return Tables.unitState[u * 71 + i];
    }

    /**
     * Turns an input mask into an action through findAction, then executes it unless one of the
     * gates below sets it to -1.
     */
    public static void applyOrder(int id, int orderType) {
        int action = Tables.findAction(id, orderType);
        if (orderType == -1)
            action = -1;
        // While Settings.inStage has a pending event, only that event's action may run, and 42 is
        // also accepted when 34 is pending.
        if (Settings.inStage && Settings.pendingEvent != -1 && Settings.pendingEvent != action && (action != 42 || Settings.pendingEvent != 34)) {
            return;
        }
        // Going to action 0 from action 3 or 97 clears state 63.
        if (action == 0 && Tables.isSpecialAction(Tables.getState(id, 0))) {
            Tables.setState(id, 63, 0);
        }
        int flags;
        // Actions with flag 0x2000 are refused in battle modes 0 and 3.
        if (action != -1 && ((flags = Tables.getActionFlags(action)) & 0x2000) != 0 && (Settings.battleMode == 3 || Settings.battleMode == 0)) {
            action = -1;
        }
        int dx = Tables.getPosX(0) - Tables.getPosX(1);
        int dy = Tables.getDepth(0) - Tables.getDepth(1);
        // Action 51 needs the units within 20 of each other (squared distance at most 400).
        if (action == 51 && dx * dx + dy * dy > 400) {
            action = -1;
        }
        if (action >= 0) {
            Tables.executeAction(id, action);
        }
    }

    /**
     * Both units become ready and the hold is cleared. This unit then runs the source named by
     * rule 9 of the partner's action, or the partner's action itself when rule 9 is -1.
     */
    public static void endUnitTurn(int id) {
        int val = Tables.getState(id, 1);
        int mapped = Tables.resolveSource(Tables.getState(val, 0));
        Settings.readyFlags[val] = Settings.readyFlags[id] = true;
        Settings.holdingUnit = -1;
        Tables.executeAction(id, mapped);
        Tables.setState(id, 35, -1);
        Tables.setState(val, 35, -1);
        Tables.setState(id, 37, 0);
        // level is state 61 plus one, or -1 above 5. A state 61 of 3 or 4 refills state 41 up to
        // state 43, while 5 gives -1 and changes nothing.
        int level;
        if ((level = Tables.getState(id, 61) + 1) > 5)
            level = -1;
        if (level >= 4)
            Tables.setState(id, 41, Tables.getState(id, 43));
    }

    /**
     * True within 19 of the depth centre and at 112 or more from the x centre on either side: x
     * 115 with y 10 qualifies, x 100 does not.
     */
    public static boolean isOnEdge(int x, int y) {
        boolean result = false;
        if ((y > 0 ? y : -y) < 20 && (x >= 112 || x <= -112)) {
            result = true;
        }
        return result;
    }

    /**
     * Commits action to unit id: it writes state 0 and the stance, fixes facing, charges costs,
     * sets the velocity for action 91, places coupled units, and records the hit point and bounds.
     * It returns false, leaving the action unapplied, when an approach path is queued instead or
     * applyUnitMovement returns false; executeAction relies on this to decide whether the partner
     * also moves.
     */
    public static boolean checkMove(int id, int action) {
        int lx = Tables.getPosX(id);
        int ly = Tables.getDepth(id);
        int val = Tables.getState(id, 1);
        int vState = Tables.getState(val, 0);
        int idState = Tables.getState(id, 0);
        int flags = Tables.getActionFlags(action);
        // Rule 2 of the old and new action. Equal kinds for actions 0 and 1 make this call wait
        // out the current animation further down.
        int oldRuleKind = Tables.getUnitRule(idState, 2);
        int newRuleKind = Tables.getUnitRule(action, 2);
        int offBase = 0;
        if (idState == 14) {
            Settings.snapBack(id);
        }
        // An idle unit whose partner is in action 1, and which is more than 40 from the centre on
        // either axis, gets a code-2 approach path instead. For action 0 the animator is stepped
        // until Settings.canAct allows the unit, so the call does not return before then.
        if (Settings.actingUnit < 0 && idState == 0 && vState == 1 && ((lx > 0 ? lx : -lx) > 40 || (ly > 0 ? ly : -ly) > 40)) {
            Settings.actingUnit = id;
            Settings.moveCode = action;
            Settings.pathLen = 1;
            Settings.pathPos = -1;
            Settings.pathBuf[0] = 2;
            BitTableDecoder.tick(id);
            if (action == 0) {
                while (!Settings.canAct(id)) {
                    Tables.units[id].updateAnimator();
                }
            }
            return false;
        }
        if (Settings.inStage && id == 1 && action == 81) {
            action = 76;
        }
        // Unit 0 entering any of these actions sets bit 1 of GameUi.hudFlags.
        if (id == 0 && (action == 4 || action == 22 || action == 12 || action == 8 || action == 53 || action == 16 || action == 98)) {
            GameUi.hudFlags |= 1;
        }
        // State 68 counts steps of action 92 below; it is cleared when neither the old nor the new
        // action is 91.
        if (action != 91 && idState != 91) {
            Tables.setState(id, 68, 0);
        }
        if (action == 38) {
            lx = Tables.getPosX(val);
            Tables.setPosX(id, lx);
        }
        // Clears the drift that renderUnit adds each tick.
        Tables.setState(id, 18, 0);
        Tables.setState(id, 19, 0);
        Tables.setState(id, 20, 0);
        int targetFlags = Tables.getActionFlags(vState);
        int dir = 0;
        // A partner action with flag 8 sets the highlight, off for actions 89 and 3 and on
        // otherwise.
        if ((targetFlags & 8) != 0) {
            Settings.setHighlight(action != 89 && action != 3);
        }
        Settings.holdStart = -1;
        // mapActionKind reads rule 0 as the stance, with depth and state-65 adjustments; a rule 1
        // of 1 marks a looping action.
        final int resolvedRule = Tables.mapActionKind(id, action);
        final boolean looping = Tables.getUnitRule(action, 1) == 1;
        // Action 88 puts the unit at x ±115 on its own side, with height and depth 0; an x of
        // exactly 0 stays 0.
        if (action == 88) {
            if (lx > 0) {
                lx = 115;
            }
            if (lx < 0) {
                lx = -115;
            }
            Tables.setPosition(id, lx, 0, 0);
        }
        // These three set height 30 and turn the unit toward the centre; offBase becomes +12 for
        // positive x and -12 otherwise, and later lands in state 29.
        if (action == 86 || action == 55 || action == 116) {
            Tables.setPosY(id, 30);
            Tables.setState(id, 31, lx > 0 ? -4096 : 4096);
            offBase = lx > 0 ? 12 : -12;
        }
        if (action == 85) {
            Tables.setPosY(id, 0);
        }
        // Flag 0x400 turns the unit toward the centre: positive x gets -4096.
        if ((flags & 0x400) != 0) {
            Tables.setState(id, 31, Tables.getPosX(id) > 0 ? -4096 : 4096);
        }
        // Coming from 48 counts as coming from 46 in the checks below, and like 38 it reverses the
        // sign of state 31.
        if (idState == 48) {
            idState = 46;
            Tables.setState(id, 31, -Tables.getState(id, 31));
        }
        if (idState == 38) {
            Tables.setState(id, 31, -Tables.getState(id, 31));
        }
        int hy = Tables.getDepth(id);
        int rx = Tables.getPosX(val);
        int ry = Tables.getDepth(val);
        // Actions 57 and 118 need a depth gap of at least 5; otherwise the partner moves to one
        // below this unit's depth, so hy 10 and ry 12 move the partner to 9.
        if ((action == 57 || action == 118) && (ry - hy > 0 ? ry - hy : -(ry - hy)) < 5) {
            ry = hy - 1;
            Tables.setDepth(val, ry);
        }
        // State 0 and Settings.stances must be updated before applySideAssignments and
        // getRuleCount, which read them.
        Tables.setState(id, 0, action);
        Settings.stances[id] = resolvedRule;
        Settings.readyFlags[id] = true;
        Tables.applySideAssignments(Settings.stances);
        Tables.setUnitLooping(id, looping);
        // True when the new stance has a third-slot part; such a stance never makes this unit the
        // holder.
        boolean skipActive = Tables.hasRuleKind(Settings.stances[id], 2);
        // 84 and 85 set the direction and offset by side: x -100 gives dir -4096 and offBase 10,
        // otherwise 4096 and -10. Only 84 writes dir to state 31.
        if (action == 84 || action == 85) {
            dir = 4096;
            offBase = -10;
            if (lx < 0) {
                dir = -4096;
                offBase = 10;
            }
            if (action == 84) {
                Tables.setState(id, 31, dir);
            }
        }
        int unitFacing = Tables.units[id].currentSlot;
        // Coming from 45, or starting 47, turns the unit around: the slot flips between 0 and 2
        // and state 31 is negated.
        if (idState == 45 || action == 47) {
            unitFacing = unitFacing == 2 ? 0 : 2;
            Tables.units[id].currentSlot = unitFacing;
            Tables.setState(id, 31, -Tables.getState(id, 31));
        }
        // With no holder yet, a stance of more than one part and no third-slot part makes this
        // unit the holder and clears the partner's ready flag; stance 49 also gives the partner
        // this unit's slot. resolveFacing then recomputes the slot and can write state 31.
        if (Settings.holdingUnit == -1) {
            if (Tables.getRuleCount(id) > 1 && !skipActive) {
                Settings.holdingUnit = id;
                Settings.readyFlags[val] = false;
                if (resolvedRule == 49) {
                    Tables.units[val].currentSlot = unitFacing;
                }
            }
            unitFacing = Tables.resolveFacing(id, true);
            Tables.units[id].currentSlot = unitFacing;
        }
        // A stance without a third-slot part calls Settings.dropItem unless the action is 3 or 80;
        // with such a part, readyFlags[2] is cleared instead.
        if (!skipActive && Tables.getState(id, 65) == 1 && action != 3 && action != 80) {
            Settings.dropItem(id);
        }
        if (skipActive && Tables.getState(id, 65) == 1) {
            Settings.readyFlags[2] = false;
        }
        // Staying in the same rule-2 kind with action 0 or 1 reapplies the frames without looping,
        // then steps the animator until Settings.canAct allows the unit.
        if (newRuleKind == oldRuleKind && (action == 0 || action == 1)) {
            Tables.applySideAssignments(Settings.stances);
            Tables.setUnitLooping(id, false);
            while (!Settings.canAct(id)) {
                Tables.units[id].updateAnimator();
            }
        }
        // State 35 takes rule 3 and state 37 restarts at 0; executeAction reads 35, and
        // endUnitTurn clears it.
        Tables.setState(id, 35, Tables.getActionKind(action));
        Tables.setState(id, 37, 0);
        int targetState = Tables.getState(val, 54);
        // Flag 0x1000 clears state 39 except for action 78, and state 40 except for 79 and 80.
        if ((flags & 0x1000) > 0) {
            if (action != 78) {
                Tables.setState(id, 39, -1);
            }
            if (action != 80 && action != 79) {
                Tables.setState(id, 40, -1);
            }
        }
        // dir serves as a scratch cost here. Without flag 2, the rule-16 cost scaled for this unit
        // is taken from state 41; with flag 2, the same rule scaled by attackScale when the
        // partner is unit 1 is taken instead. The rule-15 power, scaled by the partner's skill
        // row, comes off state 42 either way. Each result is floored at 0, so a state 41 of 30
        // less a cost of 50 gives 0.
        int blocked;
        if ((blocked = (flags & 2) != 0 ? 1 : 0) == 0 && (dir = Tables.computeStaminaCost(id, action)) > 0) {
            Tables.setState(id, 41, 0 >= Tables.getState(id, 41) - dir ? 0 : Tables.getState(id, 41) - dir);
        }
        if ((dir = Tables.computeAttackPower(action, val, targetFlags, targetState)) > 0) {
            // Unit 0 taking this loss restarts BattleMap.damageTimer.
            if (id == 0)
                BattleMap.damageTimer = 0;
            Tables.setState(id, 42, 0 >= Tables.getState(id, 42) - dir ? 0 : Tables.getState(id, 42) - dir);
        }
        if (blocked != 0 && (dir = Tables.computeCounterDamage(val, action)) > 0) {
            Tables.setState(id, 41, 0 >= Tables.getState(id, 41) - dir ? 0 : Tables.getState(id, 41) - dir);
        }
        // State 67 is cleared when action 91 is not involved and state 40 is negative.
        if (action != 91 && idState != 91 && Tables.getState(id, 40) < 0) {
            Tables.setState(id, 67, 0);
        }
        // Action 91 sets a velocity in 20.12: state 59 times 4096 along x. Within 10 of the depth
        // centre it adds 409 per speed unit, about a tenth, pointing away from that centre.
        if (action == 91) {
            int spd;
            int dx2 = (spd = Tables.getState(id, 59)) * 4096;
            int dy2 = 0;
            if ((hy > 0 ? hy : -hy) < 10) {
                dy2 += (hy < 0 ? -409 : 409) * spd;
            }
            // From 92 the unit steers toward the partner and counts steps in state 68. It aims
            // instead for x 57 or -58 on the side opposite its own, with a matching depth, when
            // the partner is on the same spot, is more than 230 away (52900 is 230 squared), or is
            // on the same depth side with a blocked cell beside it. For lx -80 that target is 137
            // away.
            if (idState == 92) {
                Tables.setState(id, 68, Tables.getState(id, 68) + 1);
                int dxn = rx - lx;
                int dyn = ry - hy;
                if ((dxn == 0 && dyn == 0) || dxn * dxn + dyn * dyn > 52900 || ry * hy > 0 && (Settings.clampTarget(rx - 10, 0, ry - 10) || Settings.clampTarget(rx + 10, 0, ry + 10))) {
                    dxn = ((lx < 0 ? 115 : -115) >> 1) - lx;
                    dyn = ((hy < 0 ? 115 : -115) >> 1) - hy;
                }
                // The larger axis gets the full speed spd << 12 and the other a proportional
                // share: dxn 30 and dyn -10 with spd 2 give dx2 8192 and dy2 -2730. No gap on
                // either axis leaves both at 0.
                int edx = dxn > 0 ? dxn : -dxn;
                int edy = dyn > 0 ? dyn : -dyn;
                dy2 = 0;
                dx2 = 0;
                if (edx >= edy) {
                    if (edx > 0) {
                        dy2 = (dyn * spd << 12) / edx;
                        dx2 = (dxn * spd << 12) / edx;
                    }
                } else {
                    dy2 = (dyn * spd << 12) / edy;
                    dx2 = (dxn * spd << 12) / edy;
                }
                // If the next step lands in a blocked cell, the velocity is mirrored, using the
                // blocking cell that Settings.clampTarget left in worldCoords.
                if (Settings.clampTarget((lx << 12) + dx2 >> 12, 0, (hy << 12) + dy2 >> 12)) {
                    if (Tables.worldCoords[0] <= lx) {
                        dx2 = -dx2;
                    } else {
                        if (Tables.worldCoords[2] > hy)
                            dx2 = -dx2;
                        dy2 = -dy2;
                    }
                }
            } else {
                Tables.setState(id, 68, 0);
                // From 46, state 67 is set and the x speed is reversed for slot 2. Otherwise the
                // input hint picks the direction (0 reverses x, 2 reverses depth), or, with no
                // hint, the signs of states 31 and 32 do.
                if (idState == 46) {
                    Tables.setState(id, 67, 1);
                    if (unitFacing == 2)
                        dx2 = -dx2;
                } else {
                    Tables.setState(id, 67, 0);
                    if (Settings.facingHint != -1) {
                        if (Settings.facingHint == 0) {
                            dx2 = -dx2;
                        }
                        if (Settings.facingHint == 2) {
                            dy2 = -dy2;
                        }
                    } else {
                        if (Tables.getState(id, 31) < 0) {
                            dx2 = -dx2;
                        }
                        if (Tables.getState(id, 32) < 0) {
                            dy2 = -dy2;
                        }
                    }
                    // While a mode-6 path is followed, the unit moves at full speed toward
                    // negative depth and away from the partner on x; move code 114 reverses x and
                    // drops the depth speed.
                    if (Settings.actingUnit >= 0 && Settings.pathPos < Settings.pathLen && Settings.mode == 6) {
                        dy2 = -4096 * spd;
                        dx2 = (lx > rx ? 4096 : -4096) * spd;
                        if (Settings.moveCode == 114) {
                            dx2 = -dx2;
                            dy2 = 0;
                        }
                    }
                }
            }
            // State 64 is recomputed. 92 adds 20%; 46 uses the partner's state 46 and other
            // actions the unit's own state 49, each as 250 * (100 + (29491 * (s² + s + 1) >> 16))
            // / 100 in 20.12. For s 2, 29491 * 7 >> 16 is 3, which gives 257, stored as 257 << 12.
            int b = Tables.getState(id, 64);
            if (idState == 92) {
                b = b * 120 / 100;
            } else if (idState == 46) {
                dx2 = -dx2;
                b = 250 * (100 + (29491 * Tables.getState(val, 46) * Tables.getState(val, 46) + 29491 * Tables.getState(val, 46) + 29491 >> 16)) / 100 << 12;
            } else {
                b = 250 * (100 + (29491 * Tables.getState(id, 49) * Tables.getState(id, 49) + 29491 * Tables.getState(id, 49) + 29491 >> 16)) / 100 << 12;
            }
            // The x velocity goes into both state 21 and state 31, the whole-unit position is
            // copied into 20.12, and the slot follows the sign of the x velocity.
            Tables.setState(id, 64, b);
            Tables.setState(id, 31, dx2);
            Tables.setState(id, 21, dx2);
            Tables.setState(id, 23, dy2);
            Tables.syncWorldPosition(id);
            int newFacing = dx2 >= 0 ? 0 : 2;
            Tables.units[id].currentSlot = newFacing;
        }
        if (!Tables.applyUnitMovement(id)) {
            return false;
        }
        int kind;
        // A reaction (rule 10) of -1 means no hit point. Otherwise state 24..26 gets the world
        // position of the hit offset.
        if ((kind = Tables.getReaction(action)) == -1) {
            Tables.setState(id, 12, 0);
        } else {
            Tables.setState(id, 15, kind);
            Tables.setState(id, 12, 1);
            Tables.setState(id, 13, 0);
            Tables.setState(id, 14, Tables.getAttackRange(action));
            Tables.computeActionOffset(id, 1);
            Tables.setState(id, 24, screenCoords[0]);
            Tables.setState(id, 25, 0);
            Tables.toWorldState(id, 24, true);
        }
        // State 34 starts the clock that getElapsedTime reads, and state 29 keeps the drawing
        // offset chosen above.
        Tables.setState(id, 34, Engine.getGameTime());
        Tables.setState(id, 38, 0);
        Tables.setState(id, 29, offBase);
        Tables.setState(id, 30, 0);
        // The side bounds are cached in Settings as left and right edges; the third slot is
        // refreshed whenever it is active.
        if (id == 0) {
            Tables.computeSideBounds(0, true);
            Settings.side0Min = boundsBox[0];
            Settings.side0Max = boundsBox[3];
        } else if (id == 1) {
            Tables.computeSideBounds(1, true);
            Settings.side1Min = boundsBox[0];
            Settings.side1Max = boundsBox[3];
        }
        if (Settings.thirdSideActive) {
            Tables.computeSideBounds(2, true);
            Settings.side2Min = boundsBox[0];
            Settings.side2Max = boundsBox[3];
        }
        // Action 1 toward an idle partner, while this unit is more than 40 off centre, makes the
        // partner the acting unit with a code-2 path and no move code.
        if (action == 1 && vState == 0 && Settings.actingUnit < 0 && ((lx > 0 ? lx : -lx) > 40 || (hy > 0 ? hy : -hy) > 40)) {
            Settings.actingUnit = val;
            Settings.moveCode = -1;
            Settings.pathLen = 1;
            Settings.pathPos = -1;
            Settings.pathBuf[0] = 2;
            BitTableDecoder.tick(id);
        }
        // An action with flag 0x100 cancels a queued path unless Settings.mode is 8 or the move
        // code lies in 100 to 121.
        if (Settings.actingUnit >= 0 && (flags & 0x100) != 0 && Settings.mode != 8 && (Settings.moveCode < 100 || Settings.moveCode > 121)) {
            Settings.actingUnit = -1;
            Settings.mode = -1;
        }
        int ruleKind;
        if ((ruleKind = Tables.getUnitRule(action, 2)) == 5) {
            int lxx = Tables.getPosX(id);
            int lyy = Tables.getDepth(id);
            // Rule kind 5 pins x into ±112. Out of a blocked cell the unit is moved one unit
            // toward the centre from the cell that Settings.clampTarget reported.
            if (lxx < -112) {
                lxx = -112;
            }
            if (lxx > 112) {
                lxx = 112;
            }
            if (Settings.clampTarget(lxx, 0, lyy)) {
                lxx = Tables.worldCoords[0] + (lxx < 0 ? 1 : -1);
                lyy = Tables.worldCoords[2] + (lyy < 0 ? 1 : -1);
            }
            Tables.setPosX(id, lxx);
            Tables.setDepth(id, lyy);
        }
        // Settings.clampUnit runs last, after every position change above.
        Settings.clampUnit(id);
        return true;
    }

    /**
     * Actions 3 and 97 are treated alike by the remapping, offset and facing code.
     */
    public static boolean isSpecialAction(int action) {
        return action == 3 || action == 97;
    }

    /**
     * Puts the x offset of the unit's collision point into screenCoords[0], with screenCoords[1]
     * set to 0. mode is passed to getCollisionValue; action 47 swaps modes 0 and 2, and actions 32
     * and 26 use 1 in place of 2. The sign is negated for 47, for 14 unless mode is 0, for a
     * flagged kind-1 first part, and for a negative state 31, so two negations cancel.
     */
    private static void computeActionOffset(int id, int mode) {
        int action = 0;
        if ((action = Tables.getState(id, 0)) == 47) {
            mode = 2 - mode;
        }
        if ((action == 32 || action == 26) && mode == 2) {
            mode = 1;
        }
        Tables.screenCoords[0] = Tables.units[id].getCollisionValue(mode, id);
        Tables.screenCoords[1] = 0;
        if (action == 47 || action == 14 && mode != 0) {
            Tables.screenCoords[0] = -Tables.screenCoords[0];
        }
        if (Tables.hasCounterRule(id) && !Tables.hasMoveOnlyRule(id)) {
            Tables.screenCoords[0] = -Tables.screenCoords[0];
        }
        if (Tables.getState(id, 31) < 0) {
            Tables.screenCoords[0] = -Tables.screenCoords[0];
        }
    }

    /**
     * Positions coupled units for actions with flag 1 and marks them in state 8; with flag 1
     * clear, it only clears states 8 and 18 to 20. Points are built in screen space from a
     * collision offset plus a unit's screen position, then converted back to world, so height
     * always returns as 0.
     */
    private static boolean applyUnitMovement(int id) {
        Tables.setState(id, 18, 0);
        Tables.setState(id, 19, 0);
        Tables.setState(id, 20, 0);
        int val = Tables.getState(id, 1);
        int action = Tables.getState(id, 0);
        int flags = Tables.getActionFlags(action);
        int dx = 0;
        int dy = 0;
        Tables.setState(id, 8, 0);
        if (Settings.holdingUnit != id && (flags & 2) == 0 && (flags & 1) == 0) {
            return true;
        }
        if ((flags & 1) != 0) {
            Tables.setState(id, 8, 1);
            boolean affectOther = false;
            boolean isLeft = false;
            boolean isRight = false;
            // For 49, 51 and 53 the unit goes to the partner's screen x plus the partner's
            // state-29 offset, less its own collision offset. Screen y 0 also sets its height and
            // depth to 0.
            if (action == 49 || action == 51 || action == 53) {
                Tables.computeActionOffset(id, 1);
                int base = -Tables.screenCoords[0] + Tables.getState(val, 29);
                Tables.stateToScreen(val, 2);
                Tables.setState(id, 2, base + Tables.screenCoords[0]);
                Tables.setState(id, 3, 0);
                Tables.toWorldState(id, 2, true);
            }
            // The partner is moved with this unit when the partner is not the holder and the flags
            // have bit 2 without bit 0x20. Actions 34 and 35 always move it, and 36 and 37 never
            // do.
            if (val != Settings.holdingUnit && (flags & 0x22) == 2) {
                affectOther = true;
            }
            if (action == 37 || action == 36) {
                affectOther = false;
            }
            if (action == 35 || action == 34) {
                affectOther = true;
            }
            if (affectOther) {
                int x2 = Tables.getPosX(val);
                Tables.computeActionOffset(val, 1);
                int otx1 = Tables.screenCoords[0];
                int oty1 = Tables.screenCoords[1];
                // When the partner's offset and x share a sign (or either is zero), this unit goes
                // to the partner's point; otherwise the partner goes to this unit's point.
                if (otx1 * x2 >= 0) {
                    Tables.stateToScreen(val, 2);
                    int otx2 = otx1 + Tables.screenCoords[0];
                    int oty2 = oty1 + Tables.screenCoords[1];
                    Tables.setState(id, 2, otx2);
                    Tables.setState(id, 3, oty2);
                    Tables.toWorldState(id, 2, true);
                } else {
                    Tables.computeActionOffset(id, 1);
                    int itx1 = Tables.screenCoords[0];
                    int ity1 = Tables.screenCoords[1];
                    Tables.stateToScreen(id, 2);
                    int itx2 = itx1 + Tables.screenCoords[0];
                    int ity2 = ity1 + Tables.screenCoords[1];
                    Tables.setState(val, 2, itx2);
                    Tables.setState(val, 3, ity2);
                    Tables.toWorldState(val, 2, true);
                }
            }
            // The holder writes the partner's states 9 to 11 from its own screen point plus its
            // mode-2 offset, and notes which side that offset points to.
            if (id == Settings.holdingUnit) {
                Tables.computeActionOffset(id, 2);
                int itx1 = Tables.screenCoords[0];
                int ity1 = Tables.screenCoords[1];
                isLeft = itx1 < 0;
                isRight = itx1 > 0;
                Tables.stateToScreen(id, 2);
                Tables.setState(val, 9, Tables.screenCoords[0] + itx1);
                Tables.setState(val, 10, Tables.screenCoords[1] + ity1);
                Tables.toWorldState(val, 9, true);
            }
            // These actions never take part in the edge push below.
            if (action == 49 || action == 51 || action == 53 || action == 35 || action == 34 || action == 37 || action == 36 || (action >= 100 && action <= 121)) {
                affectOther = false;
                isRight = false;
                isLeft = false;
            }
            // A unit that is not holding its partner stores its own mode-0 point in states 9 to
            // 11, and when it moves the partner it also adds that offset's side to the push
            // checks.
            if (val != Settings.holdingUnit) {
                Tables.computeActionOffset(id, 0);
                int itx1 = Tables.screenCoords[0];
                int ity1 = Tables.screenCoords[1];
                if (affectOther) {
                    isLeft |= itx1 < 0;
                    isRight |= itx1 > 0;
                }
                Tables.stateToScreen(id, 2);
                Tables.setState(id, 9, Tables.screenCoords[0] + itx1);
                Tables.setState(id, 10, Tables.screenCoords[1] + ity1);
                Tables.toWorldState(id, 9, true);
            }
            // The bounds are shifted to the unit's x. A blocked edge reported by
            // Settings.clampTarget gives the gap to the cell it leaves in worldCoords, and when
            // both edges hit, the larger shift per axis wins. Both units and their stored points
            // then move by that shift, and their drift is cleared.
            if (isLeft || isRight) {
                Tables.computeSideBounds(id, true);
                int bl = boundsBox[0];
                int br = boundsBox[3];
                int px = Tables.getPosX(id);
                int py = Tables.getDepth(id);
                int cl = bl + px;
                int cr = br + px;
                if (isLeft && Settings.clampTarget(cl, 0, py)) {
                    dx = Tables.worldCoords[0] - cl;
                    dy = Tables.worldCoords[2] - py;
                }
                if (isRight && Settings.clampTarget(cr, 0, py)) {
                    int odx = Tables.worldCoords[0] - cr;
                    int ody = Tables.worldCoords[2] - py;
                    if ((odx > 0 ? odx : -odx) > (dx > 0 ? dx : -dx)) {
                        dx = odx;
                    }
                    if ((ody > 0 ? ody : -ody) > (dy > 0 ? dy : -dy)) {
                        dy = ody;
                    }
                }
	            int msx = Tables.getState(id, 9) + dx;
	            int msy = Tables.getState(id, 11) + dy;
                Tables.setState(id, 9, msx);
                Tables.setState(id, 11, msy);
                if (dx != 0 || dy != 0) {
                    int msxv = Tables.getState(val, 9) + dx;
                    int msyv = Tables.getState(val, 11) + dy;
                    Tables.setState(val, 9, msxv);
                    Tables.setState(val, 11, msyv);
                    Tables.setPosX(id, Tables.getPosX(id) + dx);
                    Tables.setDepth(id, Tables.getDepth(id) + dy);
                    Tables.setPosX(val, Tables.getPosX(val) + dx);
                    Tables.setDepth(val, Tables.getDepth(val) + dy);
                    Tables.setState(id, 18, 0);
                    Tables.setState(id, 19, 0);
                    Tables.setState(id, 20, 0);
                    Tables.setState(val, 18, 0);
                    Tables.setState(val, 19, 0);
                    Tables.setState(val, 20, 0);
                }
            }
        }
        return true;
    }

    // Each action owns 135 consecutive entries of rule data.
    public static int getUnitRule(int action, int rule) {
        return Tables.unitTable[action * 135 + rule];
    }

    /**
     * Rule 17 holds the action flags; this class tests bits 1, 2, 4, 8, 0x20, 0x100, 0x200, 0x400,
     * 0x1000, 0x2000 and 0x4000.
     */
    public static int getActionFlags(int action) {
        return Tables.getUnitRule(action, 17);
    }

    /**
     * True when target is the result of any generic triple of the holder's action, or of a triple
     * in a group for the partner's current action. Input masks and partner kinds are ignored.
     */
    public static boolean hasAttackTarget(int holder, int target) {
        int action;
        int entryCount = Tables.getUnitRule(action = Tables.getState(holder, 0), 18);
        for (int i = 0; i < entryCount; ++i) {
            if (Tables.getUnitRule(action, 19 + i * 3 + 0) != target)
                continue;
            return true;
        }
        int nextAction;
        int nextActionType = Tables.getState(nextAction = Tables.getState(holder, 1), 0);
        int idState = Tables.getUnitRule(action, 49);
        int index = 0;
        int offset = 50;
        while (index < idState) {
            if (Tables.getUnitRule(action, offset + 0) == nextActionType) {
                int subCount = Tables.getUnitRule(action, offset + 1);
                for (int j = 0; j < subCount; ++j) {
                    if (Tables.getUnitRule(action, 2 + offset + j * 3 + 0) != target)
                        continue;
                    return true;
                }
            }
            ++index;
            offset += 17;
        }
        return false;
    }

    /**
     * True only when the partner's rule-2 kind is not 6, the partner is within 30 (squared 900),
     * and its x velocity in state 21 points toward this unit. A zero velocity never qualifies. A
     * state 21 of 4096 with this unit 10 to the right allows the chase.
     */
    private static boolean canChase(int unit) {
        int nextAction = Tables.getState(unit, 1);
        int nextActionType = Tables.getState(nextAction, 0);
        int targetActionKind = Tables.getUnitRule(nextActionType, 2);
        boolean valid = targetActionKind != 6;
        if (valid) {
            int targetX = Tables.getPosX(nextAction);
            int targetY = Tables.getDepth(nextAction);
            int ownerX = Tables.getPosX(unit);
            int ownerY = Tables.getDepth(unit);
            int holderVelocity = Tables.getState(nextAction, 21);
            int dx = ownerX - targetX;
            int dy = ownerY - targetY;
            if (holderVelocity >= 0 && dx <= 0 || holderVelocity <= 0 && dx >= 0) {
                valid = false;
            }
            if (dx * dx + dy * dy > 900) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * kind is the bit mask from readCommandFlags. Later matches overwrite earlier ones, so
     * partner-specific groups take precedence over generic triples. A kind of 1 always yields -1.
     */
    public static int findAction(int holder, int kind) {
        int action = -1;
        final int holderActionKind = Tables.getState(holder, 0);
        int nextAction;
        int nextActionType;
        int nextActionKind = Tables.getUnitRule(nextActionType = Tables.getState(nextAction = Tables.getState(holder, 1), 0), 2);
        // A unit in action 91 with state 67 set takes no new action.
        if (holderActionKind == 91 && Tables.getState(holder, 67) > 0) {
            kind = 1;
        }
        // 0x100 also matches 0x40 entries unless the partner's rule-2 kind is 5 or a forced mode
        // is set. 0x40 against a partner in 91 is refused unless canChase allows it.
        if (nextActionKind != 5 && Settings.forcedMode == -1 && (kind & 0x100) != 0) {
            kind |= 0x40;
        }
        if ((kind & 0x40) != 0 && nextActionType == 91 && !canChase(holder)) {
            kind = 1;
        }
        if (kind != 1) {
            int entryCount = Tables.getUnitRule(holderActionKind, 18);
            for (int i = 0; i < entryCount; ++i) {
                // A triple matches when its mask shares a bit with kind and its partner kind is -1
                // or equals the partner's rule-2 kind; kind 0x20 with triple {12, 0x20, -1} yields
                // 12.
                if ((kind & Tables.getUnitRule(holderActionKind, 19 + i * 3 + 1)) == 0)
                    continue;
                int flags;
                if ((flags = Tables.getUnitRule(holderActionKind, 19 + i * 3 + 2)) != -1 && flags != nextActionKind)
                    continue;
                action = Tables.getUnitRule(holderActionKind, 19 + i * 3 + 0);
            }
            int idActionCount = Tables.getUnitRule(holderActionKind, 49);
            int idOffset = 50;
            for (int k = 0; k < idActionCount; ++k) {
                // A kind of exactly 1023 matches every group, whatever the partner's action.
                if (kind != 1023 && Tables.getUnitRule(holderActionKind, idOffset + 0) != nextActionType) {
                    idOffset += 17;
                    continue;
                }
                int subCount = Tables.getUnitRule(holderActionKind, idOffset + 1);
                for (int j = 0; j < subCount; ++j) {
                    if ((kind & Tables.getUnitRule(holderActionKind, 2 + idOffset + j * 3 + 1)) == 0)
                        continue;
                    int flags;
                    if ((flags = Tables.getUnitRule(holderActionKind, 2 + idOffset + j * 3 + 2)) != -1 && flags != nextActionKind)
                        continue;
                    action = Tables.getUnitRule(holderActionKind, 2 + idOffset + j * 3 + 0);
                }
                idOffset += 17;
            }
        }
        return action;
    }

    /**
     * Turns taps on the Engine.isTapped masks into the single-bit value that findAction matches
     * against triple masks, with 1 for no input. A later match in the method overwrites an earlier
     * one, so a direction replaces a 32 tapped in the same call.
     */
    public static int readCommandFlags() {
        int mode = 1;
        // No input is read while results show or while unit 0 has state 40 or 39 set.
        if (Settings.showingResults || Tables.getState(0, 40) >= 0 || Tables.getState(0, 39) >= 0) {
            return mode;
        }
        if (Engine.isTapped(16416L, 16416L) && (!Settings.inStage || Settings.pendingEvent == 4)) {
            mode = 32;
        }
        int targetRuleKind;
        // The hold timer only survives while unit 1's action has rule-2 kind 5.
        if ((targetRuleKind = Tables.getUnitRule(Tables.getState(1, 0), 2)) != 5) {
            Settings.holdStart = -1;
        }
        // A started hold left alone for more than 500 game-time units reports 256.
        if (Settings.holdStart != -1 && Engine.getGameTime() - Settings.holdStart > 500) {
            Settings.holdStart = -1;
            return 256;
        }
        // When unit 1 is in kind 5, a first tap starts the timer and a second tap within 500
        // reports 128, while a lone tap reports 256 once the time runs out; otherwise a tap
        // reports 256 at once. During a stage, only pending events 0 and 68 let the tap through.
        if (Engine.isTapped(8200L, 8200L)) {
            if (Settings.inStage && Settings.pendingEvent != 0 && Settings.pendingEvent != 68) {
                return 1;
            }
            if (Settings.holdStart == -1) {
                if (targetRuleKind != 5) {
                    mode = 256;
                } else {
                    Settings.holdStart = Engine.getGameTime();
                }
            } else {
                mode = 128;
                Settings.holdStart = -1;
            }
        }
        if (Settings.clickStart != -1 && Engine.getGameTime() - Settings.clickStart > 500) {
            Settings.clickStart = -1;
        }
        // An idle unit 0 gets one direction bit per key group, and the first match wins.
        if (Tables.getState(0, 0) == 0) {
            if (Engine.isTapped(131076L, 131076L)) {
                mode = 2;
            } else if (Engine.isTapped(65600L, 65600L)) {
                mode = 4;
            } else if (Engine.isTapped(262400L, 262400L)) {
                mode = 16;
            } else if (Engine.isTapped(32784L, 32784L)) {
                mode = 8;
            }
        } else if (Engine.isTapped(131076L, 131076L) || Engine.isTapped(262400L, 262400L) || Engine.isTapped(32784L, 32784L) || Engine.isTapped(65600L, 65600L)) {
            // When not idle, the tapped group becomes Settings.facingHint (2, 3, 0 or 1). The same
            // group tapped again within 500 outside a stage reports 512; any other tap restarts
            // the timer.
            int hint = 2;
            if (Engine.isTapped(262400L, 262400L)) {
                hint = 3;
            } else if (Engine.isTapped(32784L, 32784L)) {
                hint = 0;
            } else if (Engine.isTapped(65600L, 65600L)) {
                hint = 1;
            }
            if (Settings.clickStart == -1 || Settings.facingHint != hint) {
                Settings.clickStart = Engine.getGameTime();
                Settings.facingHint = hint;
            } else {
                if (!Settings.inStage && Engine.getGameTime() - Settings.clickStart < 500) {
                    mode = 512;
                }
                Settings.clickStart = -1;
            }
        }
        return mode;
    }

    public static int getReaction(int action) {
        return Tables.getUnitRule(action, 10);
    }

    /**
     * -1 for actions with flag 2 other than 46 and 48, rule 13 otherwise; checkMove stores it in
     * state 14.
     */
    private static int getAttackRange(int action) {
        int result;
        if (action != 48 && action != 46 && (Tables.getActionFlags(action) & 2) != 0) {
            result = -1;
        } else {
            result = Tables.getUnitRule(action, 13);
        }
        return result;
    }

    /**
     * Rule 3, which checkMove stores in state 35.
     */
    private static int getActionKind(int action) {
        return Tables.getUnitRule(action, 3);
    }

    /**
     * Rule 9 names the action to run in place of this one, with -1 meaning the action itself.
     */
    private static int resolveSource(int action) {
        int kind;
        if ((kind = Tables.getUnitRule(action, 9)) == -1)
            kind = action;
        return kind;
    }

    /**
     * Turns slot 0 into 2 and any other value into 0.
     */
    public static int getFacingFlip(int dir) {
        if (dir == 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns slot 0 or 2. Unless the action keeps its facing or has flag 0x400, it writes the
     * matching sign to state 31, where 2 gives -4096. With allowWrap false the result is 0.
     * Leaving through done keeps dir, faceLeft gives 2, and resolved uses the computed facing.
     */
    public static int resolveFacing(int unit, boolean allowWrap) {
        int action;
        int flags = Tables.getActionFlags(action = Tables.getState(unit, 0));
        int val = Tables.getState(unit, 1);
        int otherAction = Tables.getState(val, 0);
        int dir = 0;
        boolean doWrap = (flags & 0x400) == 0;
        done:
        {
            if (allowWrap) {
                int mx = Tables.getPosX(unit);
                int ox = Tables.getPosX(val);
                int facing;
                resolved:
                {
                    faceLeft:
                    {
                        switch (action) {
                            // Being to the right of the partner gives 2.
                            case 0:
                            case 1:
                            case 10:
                            case 83:
                                if (mx > ox) {
                                    break faceLeft;
                                }
                                break done;
                            // These keep the current slot and leave state 31 alone.
                            case 12:
                            case 14:
                            case 15:
                            case 25:
                            case 57:
                            case 69:
                            case 81:
                            case 118:
                                doWrap = false;
                                facing = Tables.units[unit].currentSlot;
                                break resolved;
                            // These face opposite to the partner's slot and leave state 31 alone.
                            case 16:
                            case 20:
                            case 21:
                            case 38:
                            case 54:
                            case 61:
                            case 62:
                            case 65:
                            case 66:
                            case 68:
                            case 71:
                            case 73:
                            case 75:
                                doWrap = false;
                                facing = Tables.getFacingFlip(Tables.units[val].currentSlot);
                                break resolved;
                            case 53:
                                if (mx < 0) {
                                    break faceLeft;
                                }
                                break done;
                            case 59:
                            case 82:
                                doWrap = false;
                                facing = Tables.getFacingFlip(Tables.units[unit].currentSlot);
                                break resolved;
                            case 84:
                            case 88:
                                if (mx > 0) {
                                    break faceLeft;
                                }
                                break done;
                            // Against a partner in 45 or 47, state 31 is left alone: 45 returns
                            // the partner's slot and 47 its opposite. Any other partner action
                            // falls through to the flag rules.
                            case 91:
                                if (otherAction != 45 && otherAction != 47) {
                                    break;
                                }
                                doWrap = false;
                                dir = Tables.units[val].currentSlot;
                                if (otherAction == 47) {
                                    facing = Tables.getFacingFlip(dir);
                                    break resolved;
                                }
                                break done;
                            default:
                                break;
                        }
                        // With flag 2 the partner's state 31 decides, its sense inverted by 0x2000
                        // or 0x4000. Without flags 4 and 0x400, a non-negative own state 31 gives
                        // 0. With 0x400, a non-positive state 31 gives 0. Otherwise position
                        // decides.
                        if ((flags & 2) != 0) {
                            if ((flags & 0x6000) != 0 ? Tables.getState(val, 31) >= 0 : Tables.getState(val, 31) <= 0) {
                                break done;
                            }
                        } else if ((flags & 0x404) == 0) {
                            if (Tables.getState(unit, 31) >= 0) {
                                break done;
                            }
                        } else if ((flags & 0x400) != 0) {
                            if (Tables.getState(unit, 31) <= 0) {
                                break done;
                            }
                        } else {
                            // Ordinary actions face the partner by x. Special actions and flag-8
                            // actions use the sign of state 31, except that within 50 on x they
                            // compare screen x plus each unit's state-29 offset.
                            if (!Tables.isSpecialAction(action) && (flags & 8) == 0) {
                                if (mx > ox) {
                                    dir = 2;
                                }
                            } else {
                                if (Tables.getState(unit, 31) < 0) {
                                    dir = 2;
                                }
                                if ((mx - ox > 0 ? mx - ox : -(mx - ox)) < 50) {
                                    dir = 0;
                                    Tables.worldToScreen(mx, 0, 0);
                                    int omx = Tables.screenCoords[0];
                                    Tables.worldToScreen(ox, 0, 0);
                                    int oox = Tables.screenCoords[0];
                                    if (omx + Tables.getState(unit, 29) > oox + Tables.getState(val, 29)) {
                                        dir = 2;
                                    }
                                }
                            }
                            // A partner in 88 overrides this: 0 when its x is at least 0, else 2.
                            if (otherAction != 88) {
                                break done;
                            }
                            dir = 0;
                            if (Tables.getPosX(val) >= 0) {
                                break done;
                            }
                        }
                    }
                    facing = 2;
                }
                dir = facing;
            }
        }
        if (doWrap) {
            Tables.setState(unit, 31, dir == 2 ? -4096 : 4096);
        }
        return dir;
    }

    /**
     * Time since checkMove last started an action, in Engine.getGameTime units.
     */
    public static int getElapsedTime(int unit) {
        return Engine.getGameTime() - Tables.getState(unit, 34);
    }

    /**
     * Whole-unit x at state 2; these setters leave the 20.12 copy at 5 to 7 untouched.
     */
    public static void setPosX(int unit, int value) {
        Tables.unitState[unit * 71 + 2] = value;
    }

    public static int getPosX(int unit) {
        return Tables.unitState[unit * 71 + 2];
    }

    private static void setPosY(int unit, int value) {
        Tables.unitState[unit * 71 + 3] = value;
    }

    /**
     * Height, which worldToScreen subtracts from screen y.
     */
    public static int getPosY(int unit) {
        return Tables.unitState[unit * 71 + 3];
    }

    public static void setDepth(int unit, int value) {
        Tables.unitState[unit * 71 + 4] = value;
    }

    /**
     * Depth, the world axis that worldToScreen maps onto screen y.
     */
    public static int getDepth(int unit) {
        return Tables.unitState[unit * 71 + 4];
    }

    public static void setPosition(int unit, int px, int py, int pz) {
        Tables.unitState[2 + unit * 71] = px;
        Tables.unitState[3 + unit * 71] = py;
        Tables.unitState[4 + unit * 71] = pz;
    }

    /**
     * Shifts the whole-unit position left 12 into the 20.12 fields, and restorePosition derives
     * the whole units back, so both copies agree.
     */
    public static void syncWorldPosition(int unit) {
        Tables.restorePosition(unit, Tables.getPosX(unit) << 12, Tables.getPosY(unit) << 12, Tables.getDepth(unit) << 12);
    }

    /**
     * The arithmetic shift floors: 10240 gives 2 and -2048 gives -1.
     */
    private static void refreshSpritePos(int unit) {
        Tables.setPosition(unit, Tables.getState(unit, 5) >> 12, Tables.getState(unit, 6) >> 12, Tables.getState(unit, 7) >> 12);
    }

    /**
     * Whole units; restorePosition takes the 20.12 values themselves.
     */
    public static void setWorldPosition(int unit, int wx, int wy, int wz) {
        Tables.restorePosition(unit, wx << 12, wy << 12, wz << 12);
    }

    /**
     * Sets the 20.12 position, then refreshes the whole-unit copy from it.
     */
    public static void restorePosition(int unit, int wx, int wy, int wz) {
        Tables.unitState[5 + unit * 71] = wx;
        Tables.unitState[6 + unit * 71] = wy;
        Tables.unitState[7 + unit * 71] = wz;
        Tables.refreshSpritePos(unit);
    }

    /**
     * Deltas are in 20.12, so 2048 moves half a unit, which shows in the whole-unit copy only once
     * the sum crosses a boundary.
     */
    public static void moveWorldPosition(int unit, int dx, int dy, int dz) {
        Tables.unitState[5 + unit * 71] += dx;
        Tables.unitState[6 + unit * 71] += dy;
        Tables.unitState[7 + unit * 71] += dz;
        Tables.refreshSpritePos(unit);
    }

    /**
     * Places the sprite at the unit's screen position plus its drift. States 18 and 19 are 20.12
     * steps per tick, multiplied by the animator's tick count or, for a looping animation, by a
     * counter in state 33 that each call advances; dx 2048 over 6 ticks adds 3. Drift applies only
     * when state 18 is nonzero, and shake adds the camera offsets.
     */
    public static void renderUnit(int unit, boolean shake) {
        Tables.worldToScreen(Tables.getPosX(unit), Tables.getPosY(unit), Tables.getDepth(unit));
        int px = Tables.screenCoords[0];
        int py = Tables.screenCoords[1];
        int dx = Tables.getState(unit, 18);
        int dy = Tables.getState(unit, 19);
        if (dx != 0) {
            int time = 0;
            if (Tables.units != null) {
                time = Tables.units[unit].getTickCount();
                if (Tables.units[unit].isLooping()) {
                    time = Tables.getState(unit, 33);
                    Tables.setState(unit, 33, time + 1);
                }
            }
            int dpx = dx * time >> 12;
            int dpy = dy * time >> 12;
            px += dpx;
            py += dpy;
        }
        if (shake) {
            px += Settings.camX;
            py += Settings.camY;
        }
        Tables.units[unit].setPosition(px, py);
    }

    /**
     * Finds the first part of kind 0 or 1 in the unit's current rule set and returns whether its
     * flag is set. Parts of other kinds are skipped, and a set without such a part gives false.
     */
    private static boolean hasCounterRule(int kind) {
        int i = 0;
        byte ruleIdx = Tables.sideRuleSet[kind];
        while (i < Tables.ruleCounts[ruleIdx]) {
            if (Tables.unitRules[ruleIdx][i][1] != 0 && Tables.unitRules[ruleIdx][i][1] != 1) {
                ++i;
                continue;
            }
            if (Tables.unitRules[ruleIdx][i][2] <= 0) break;
            return true;
        }
        return false;
    }

    /**
     * True when that same first kind-0-or-1 part is kind 0, so computeActionOffset reverses the
     * offset only for a flagged kind-1 part.
     */
    private static boolean hasMoveOnlyRule(int kind) {
        int i = 0;
        byte ruleIdx = Tables.sideRuleSet[kind];
        while (i < Tables.ruleCounts[ruleIdx]) {
            if (Tables.unitRules[ruleIdx][i][1] != 0 && Tables.unitRules[ruleIdx][i][1] != 1) {
                ++i;
                continue;
            }
            if (Tables.unitRules[ruleIdx][i][1] == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Merges the animator bounds of the parts the slot draws in its current stance: kind 0 always,
     * kind 1 while another unit holds, and kind 2 for the third slot at index 2. In each bounds
     * array, indices 0 and 2 are the x range and 1 and 3 the y range.
     */
    public static void computeSideBounds(int i, boolean screen) {
        SpriteSlot u;
        int uFlags = (u = i == 2 ? Settings.thirdSlot : Tables.units[i]).currentSlot;
        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        int p4 = 0;
        int s = Settings.stances[i];
        int ruleCount = Tables.getRuleCount(i);
        int mode = 0;
        int[] b = null;
        for (int k = 0; k < ruleCount; ++k) {
            if (i == 2 && Tables.unitRules[s][k][1] == 2 || Settings.holdingUnit != -1 && i != Settings.holdingUnit && Tables.unitRules[s][k][1] == 1 || Tables.unitRules[s][k][1] == 0) {
                int[] bb2 = u.animator.getBounds(Tables.unitRules[s][k][0], i != 2);
                if (Tables.unitRules[s][k][2] == 1) {
                    mode = 1;
                }
                // The first bounds array is kept and widened in place by the later parts.
                if (b == null) {
                    b = bb2;
                    continue;
                }
                b[0] = (b[0] > bb2[0] ? bb2 : b)[0];
                b[1] = (b[1] > bb2[1] ? bb2 : b)[1];
                b[2] = (b[2] < bb2[2] ? bb2 : b)[2];
                b[3] = (b[3] < bb2[3] ? bb2 : b)[3];
            }
        }
        p1 = b[0];
        p2 = b[1];
        p3 = b[2];
        p4 = b[3];
        // A flagged part and a slot of 2 each mirror the x range, so left -10 and right 4 become
        // -4 and 10; both together cancel.
        if (mode != 0) {
            int swap = p1;
            p1 = -p3;
            p3 = -swap;
        }
        if (uFlags == 2) {
            int swap = p1;
            p1 = -p3;
            p3 = -swap;
        }
        // With screen true the corners are converted to world units; the x edges end at indices 0
        // and 3 and the other values at 1 and 2.
        if (screen) {
            Tables.screenToWorld(p1, p2);
            p1 = Tables.worldCoords[0];
            p2 = Tables.worldCoords[2];
            Tables.screenToWorld(p3, p4);
            p3 = Tables.worldCoords[0];
            p4 = Tables.worldCoords[2];
        }
        Tables.boundsBox[0] = p1;
        Tables.boundsBox[1] = p2;
        Tables.boundsBox[3] = p3;
        Tables.boundsBox[2] = p4;
    }

    // Converts the screen point stored at the given state index to world space, optionally writing it back.
    private static void toWorldState(int unit, int index, boolean store) {
        int pos = index + unit * 71;
        Tables.screenToWorld(Tables.unitState[pos], Tables.unitState[pos + 1]);
        if (store) {
            System.arraycopy(Tables.worldCoords, 0, Tables.unitState, pos, 3);
        }
    }

    /**
     * Reads x, height and depth from three consecutive state ints.
     */
    public static void stateToScreen(int unit, int index) {
        int pos = index + unit * 71;
        Tables.worldToScreen(Tables.unitState[pos], Tables.unitState[pos + 1], Tables.unitState[pos + 2]);
    }

    /**
     * Scales x by 80/115 and depth by 47/115, then raises the point by its height: x 115 gives 80,
     * and depth 115 with height 10 gives 37.
     */
    public static void worldToScreen(int px, int py, int pz) {
        Tables.screenCoords[0] = px * 80 / 115;
        Tables.screenCoords[1] = pz * 47 / 115 - py;
    }

    /**
     * Inverse of worldToScreen without height, so height comes back as 0. Integer division
     * truncates, so a round trip can lose a unit: screen 79 gives 113, which maps back to 78.
     */
    public static void screenToWorld(int sx, int sy) {
        Tables.worldCoords[0] = sx * 115 / 80;
        Tables.worldCoords[1] = 0;
        Tables.worldCoords[2] = sy * 115 / 47;
    }

    /**
     * Exhausted when state 41 is at most 15% of state 43; with 43 at 1000 the limit is 150.
     */
    public static boolean isExhausted(int unit) {
        if (Tables.getState(unit, 41) <= 15 * Tables.getState(unit, 43) / 100) {
            return true;
        }
        return false;
    }

    /**
     * Scales rule 15 by the skill row that recoverState selects, which must be 0 to 2. Flag 0x400
     * adds column 15 as a percent, or else 0x200 adds column 13, and 0x100 adds column 13 again on
     * top. Unit index 1 is scaled by rangeScale. Base 40 with column 15 at 25 gives 50, and a
     * rangeScale of 32768 halves that to 25.
     */
    private static int computeAttackPower(int action, int unitIndex, int flags, int recoverState) {
        int p;
        p = Tables.getUnitRule(action, 15);
        recoverState *= 17;
        if ((flags & 0x400) != 0) {
            p = p * (100 + Tables.skillTable[recoverState + 15]) / 100;
        } else if ((flags & 0x200) != 0) {
            p = p * (100 + Tables.skillTable[recoverState + 13]) / 100;
        }
        if ((flags & 0x100) != 0) {
            p = p * (100 + Tables.skillTable[recoverState + 13]) / 100;
        }
        if (unitIndex == 1) {
            p = p * Tables.rangeScale >> 16;
        }
        return p * 65536 >> 16;
    }

    /**
     * Adds the computed rule-14 damage to the unit's state 45, capped at 999; nothing changes when
     * the damage is 0 or less.
     */
    public static void applyDamageTo(int unitId, int ruleId) {
        int damage;
        if ((damage = Tables.computeDamage(unitId, ruleId)) > 0) {
            damage = Tables.getState(unitId, 45) + damage <= 999 ? Tables.getState(unitId, 45) + damage : 999;
            Tables.setState(unitId, 45, damage);
            int other = Tables.getState(unitId, 1);
            int otherShield = damage * 0 >> 16;
            Tables.setState(other, 45, Tables.getState(other, 45) - otherShield >= 0 ? Tables.getState(other, 45) - otherShield : 0);
        }
    }

    /**
     * Rule 14 grows 5% per point of state 48, then about 4% more (68157/65536) while state 61 is
     * positive, then damageScale applies for unit 1. Rule 20 with state 48 of 2 gives 22, and
     * still 22 after the 4% because the shift floors.
     */
    private static int computeDamage(int unitIndex, int action) {
        int amount = Tables.getUnitRule(action, 14) * (100 + Tables.getState(unitIndex, 48) * 5) / 100;
        if (Tables.getState(unitIndex, 61) > 0) {
            amount = (int)(amount * 68157L >> 16);
        }
        if (unitIndex == 1) {
            amount = amount * Tables.damageScale >> 16;
        }
        return amount * 65536 >> 16;
    }

    /**
     * Rule 16, scaled by defenseScale for unit 1.
     */
    private static int computeStaminaCost(int unitIndex, int action) {
        int stamina = Tables.getUnitRule(action, 16);
        if (unitIndex == 1) {
            stamina = stamina * Tables.defenseScale >> 16;
        }
        return stamina * 65536 >> 16;
    }

    /**
     * The same rule 16, scaled by attackScale for unit 1.
     */
    private static int computeCounterDamage(int unitIndex, int action) {
        int stamina = Tables.getUnitRule(action, 16);
        if (unitIndex == 1) {
            stamina = stamina * Tables.attackScale >> 16;
        }
        return stamina * 65536 >> 16;
    }

    /**
     * Rule 7 plus state 44 minus state 42, divided by state 56 plus 2 when state 56 is 0 or more,
     * then speedScale for unit 1. Rule 30 with 100 and 80 gives 50, and a state 56 of 0 halves
     * that to 25.
     */
    public static int getCounterValue(int unitIndex, int action) {
        int speed = Tables.getUnitRule(action, 7);
        speed = speed + (Tables.getState(unitIndex, 44) - Tables.getState(unitIndex, 42)) * 1;
        int already;
        if ((already = Tables.getState(unitIndex, 56)) >= 0) {
            speed /= already + 2;
        }
        if (unitIndex == 1) {
            speed = Tables.speedScale * speed >> 16;
        }
        return speed;
    }

    /**
     * Rule 8 is adjusted only inside 0 to 99: it gains one per 50 of the partner's state 43 above
     * its state 41, then moraleScale applies for unit 0. Values of 1000 and 400 add 12, and values
     * outside that range come back unchanged.
     */
    public static int getCounterChance(int unitIndex, int action) {
        int stamina = Tables.getUnitRule(action, 8);
        if (stamina >= 0 && stamina < 100) {
            int owner = Tables.getState(unitIndex, 1);
            stamina = stamina + (Tables.getState(owner, 43) - Tables.getState(owner, 41)) / 50 * 1;
            if (unitIndex == 0) {
                stamina = Tables.moraleScale * stamina >> 16;
            }
        }
        return stamina;
    }

    /**
     * Rule 4 plus the partner's state 44 minus 42, scaled by speedScale when the partner is unit
     * 1.
     */
    public static int getReversalAction(int unitIndex, int action) {
        int index = Tables.getState(unitIndex, 1);
        int init = Tables.getUnitRule(action, 4);
        init = init + (Tables.getState(index, 44) - Tables.getState(index, 42)) * 1;
        if (index == 1) {
            init = Tables.speedScale * init >> 16;
        }
        return init;
    }

    /**
     * The getCounterChance adjustment, applied to rule 5.
     */
    public static int getReversalChance(int unitIndex, int action) {
        int stamina = Tables.getUnitRule(action, 5);
        if (stamina >= 0 && stamina < 100) {
            int owner = Tables.getState(unitIndex, 1);
            stamina = stamina + (Tables.getState(owner, 43) - Tables.getState(owner, 41)) / 50 * 1;
            if (unitIndex == 0) {
                stamina = Tables.moraleScale * stamina >> 16;
            }
        }
        return stamina;
    }

    /**
     * A positive rule 6 gets r = 20 * state 42 / state 44 and adds (-65r² - 2621r + 114688) >> 16,
     * which is 1 at r 0 and at r 10, and 0 at r 20. healScale applies for unit 1, and negatives
     * become 0.
     */
    public static int getComboDelay(int unitIndex, int action) {
        int recovery = Tables.getUnitRule(action, 6);
        if (recovery > 0) {
            int total = (int) (recovery + ((long) (-65 * (20 * Tables.getState(unitIndex, 42) / Tables.getState(unitIndex, 44)) * (20 * Tables.getState(unitIndex, 42) / Tables.getState(unitIndex, 44)) + -2621 * (20 * Tables.getState(unitIndex, 42) / Tables.getState(unitIndex, 44)) + 114688) >> 16));
            recovery = total;
        }
        if (unitIndex == 1) {
            recovery = Tables.healScale * recovery >> 16;
        }
        if (recovery < 0) {
            return 0;
        }
        return recovery;
    }

    /**
     * State 60 while exhausted, state 58 otherwise.
     */
    public static int getSpeed(int unitIndex) {
        return Tables.getState(unitIndex, Tables.isExhausted(unitIndex) ? 60 : 58);
    }

    /**
     * 5% more per point of state 49, so 4 points give 1200.
     */
    public static int getMaxStamina(int unitIndex) {
        int limit = 1000 * (100 + Tables.getState(unitIndex, 49) * 5) / 100;
        return limit;
    }

    /**
     * 5% more per point of state 47, so 2 points give 1100.
     */
    public static int getMaxHealth(int unitIndex) {
        int limit = 1000 * (100 + Tables.getState(unitIndex, 47) * 5) / 100;
        return limit;
    }

    public static void setUnitLooping(int unit, boolean loop) {
        Tables.units[unit].setLooping(loop);
    }

    /**
     * Takes the stance from rule 0. 52 becomes 53 at negative depth, and a state 65 of 1 maps 4, 3
     * and 2 to 10, 9 and 8.
     */
    private static int mapActionKind(int nextId, int action) {
        int actionKind = Tables.getUnitRule(action, 0);
        if (actionKind == 52 && Tables.getDepth(nextId) < 0) {
            actionKind = 53;
        }
        if (Tables.getState(nextId, 65) == 1) {
            if (actionKind == 4) {
                actionKind = 10;
            } else if (actionKind == 3) {
                actionKind = 9;
            } else if (actionKind == 2) {
                actionKind = 8;
            }
        }
        return actionKind;
    }

    /**
     * Builds unit 0's image: it starts from slot 0's pixels, applies transparency for parts 1 to
     * 6, then commits through slot 7.
     */
    public static void initPlayerUnits() {
        Tables.units[0].setSlot(0);
        Tables.units[0].copyPixels();
        for (int i = 1; i <= 6; ++i) {
            Tables.units[0].applyTransparency(i);
        }
        Tables.units[0].setSlot(7);
        Tables.units[0].commitImage();
    }

    /**
     * Loads the seven frames of the "mw" table for unit 0 before building its image.
     */
    public static void loadPlayerUnits() {
        for (int i = 0; i <= 6; ++i) {
            Tables.units[0].loadFrame("mw", 11, Resources.mwTable, i);
        }
        Tables.initPlayerUnits();
    }

    public static void releaseUnitImages() {
        for (int i = 0; i <= 6; ++i) {
            Tables.units[0].clearFrame(i);
        }
        Tables.units[0].clearPixels();
    }

    /**
     * Resets the applied rule sets to -1 so applySideAssignments sets frames again. It then
     * releases the old slots and builds both units on the shared sprite 12, which is created once
     * with room for 9 players.
     */
    public static void initBattle() {
        if (Tables.sideRuleSet != null && Tables.sideRuleSet != null) {
            for (int i = 0; i < 3; ++i) {
                Tables.sideRuleSet[0 + i] = -1;
            }
        }
        Tables.releaseUnits();
        if (Engine.sprites[12] == null) {
            Engine.createSprite("mw", 11, Resources.mwTable, 0, 12, true, true, false);
            Engine.sprites[12].allocatePlayers(9);
        }
        // The units use slots 7 and 8 of that sprite and load their images from their look arrays.
        Tables.units[0] = new SpriteSlot(12, 7);
        Tables.units[0].setFrameLooped(0, true);
        Tables.units[1] = new SpriteSlot(12, 8);
        Tables.units[1].setFrameLooped(0, true);
        Tables.units[0].loadImage("mw", 11, Resources.mwTable, Tables.playerLook, Tables.sideAIndex);
        Tables.units[1].loadImage("mw", 11, Resources.mwTable, Tables.opponentLook, Tables.sideBIndex);
    }

    public static void releaseRules() {
        Tables.unitRules = null;
        Tables.ruleCounts = null;
        Tables.sideRuleSet = null;
        Tables.sideRuleFlags = null;
    }

    /**
     * Reads block 3 of the "wb" table once: a count byte, then for each set a part count and two
     * bytes per part. The first byte is the frame, read unsigned. The second gives the kind
     * through >> 1 and the flag in bit 0, so 0x03 is kind 1 with flag 1.
     */
    public static void loadRules() {
        if (Tables.unitRules != null) {
            return;
        }
        DataReader.openTable("wb", 4, Resources.wbTable);
        byte[] data = DataReader.readBlock(3);
        DataReader.close();
        int n = 0;
        ++n;
        Tables.ruleCount = data[0];
        Tables.unitRules = new short[Tables.ruleCount][][];
        Tables.ruleCounts = new byte[Tables.ruleCount];
        for (int i = 0; i < Tables.ruleCount; ++i) {
            Tables.ruleCounts[i] = data[n++];
            Tables.unitRules[i] = new short[Tables.ruleCounts[i]][];
            for (int j = 0; j < Tables.ruleCounts[i]; ++j) {
                Tables.unitRules[i][j] = new short[3];
                Tables.unitRules[i][j][0] = (short)(data[n++] & 0xFF);
                Tables.unitRules[i][j][1] = (short)(data[n] >> 1 & 0xFF);
                Tables.unitRules[i][j][2] = (short)(data[n++] & 1);
            }
        }
        // Starts with nothing applied: sets -1 and kinds 0.
        Tables.sideRuleSet = new byte[3];
        Tables.sideRuleFlags = new byte[3];
        if (Tables.sideRuleSet != null) {
            for (int i = 0; i < 3; ++i) {
                Tables.sideRuleSet[0 + i] = -1;
            }
        }
        if (Tables.sideRuleFlags != null) {
            for (int i = 0; i < 3; ++i) {
                Tables.sideRuleFlags[0 + i] = 0;
            }
        }
    }

    /**
     * Applies the requested stance indices for side 0, side 1 and the third slot, changing frames
     * only where a stance differs from sideRuleSet. A kind-1 part of side i sets the partner's
     * frame and takes over the partner's rule set, so the partner's own stance is skipped in this
     * call. Because side 0 runs first, only side 0 can take over side 1 this way.
     */
    public static void applySideAssignments(int[] ruleIndices) {
        boolean[] handled = new boolean[2];
        for (int i = 0; i < 2; ++i) {
            handled[0 + i] = false;
        }
        int state = Tables.getState(0, 0);
        // The third slot updates when its stance changes, and also in stance 6 while unit 0 is in
        // one of these actions; it takes the frame of its first kind-2 part.
        if (ruleIndices[2] != Tables.sideRuleSet[2] || ruleIndices[2] == 6 && (state == 53 || state == 54 || state == 49 || state == 51 || state == 62 || state == 10 || state == 8 || state == 68 || state == 70)) {
            if (Settings.thirdSideActive && ruleIndices[2] > -1) {
                for (int i = 0; i < Tables.ruleCounts[ruleIndices[2]]; ++i) {
                    if (Tables.unitRules[ruleIndices[2]][i][1] != 2) continue;
                    Settings.thirdSlot.setFrame(Tables.unitRules[ruleIndices[2]][i][0]);
                    Tables.sideRuleFlags[2] = (byte)Tables.unitRules[ruleIndices[2]][i][1];
                    break;
                }
            }
            Tables.sideRuleSet[2] = (byte)ruleIndices[2];
        }
        for (int i = 0; i < 2; ++i) {
            // A stance of -1 sets no frames but is still recorded as -1.
            if (handled[i] || ruleIndices[i] == Tables.sideRuleSet[i]) continue;
            int opp = Settings.otherSide(i);
            for (int j = 0; ruleIndices[i] > -1 && j < Tables.ruleCounts[ruleIndices[i]]; ++j) {
                SpriteSlot c = null;
                if (Tables.unitRules[ruleIndices[i]][j][1] == 0) {
                    c = Tables.units[i];
                } else if (Tables.unitRules[ruleIndices[i]][j][1] == 1) {
                    handled[opp] = true;
                    c = Tables.units[opp];
                    Tables.sideRuleSet[opp] = (byte)ruleIndices[i];
                    c.setFrame(Tables.unitRules[ruleIndices[i]][j][0]);
                    Tables.sideRuleFlags[opp] = (byte)Tables.unitRules[ruleIndices[i]][j][1];
                    continue;
                }
                if (Tables.unitRules[ruleIndices[i]][j][1] == 2 && Settings.thirdSideActive) {
                    Settings.thirdSlot.setFrame(Tables.unitRules[ruleIndices[i]][j][0]);
                    Tables.sideRuleFlags[2] = (byte)Tables.unitRules[ruleIndices[i]][j][1];
                }
                if (c == null) continue;
                c.setFrame(Tables.unitRules[ruleIndices[i]][j][0]);
                Tables.sideRuleFlags[i] = (byte)Tables.unitRules[ruleIndices[i]][j][1];
            }
            Tables.sideRuleSet[i] = (byte)ruleIndices[i];
        }
    }

    /**
     * Draws the units back to front. While a unit holds, only the holder's rule set is drawn, last
     * part first, and partner parts copy the holder's animator frame and counter. The third slot
     * is drawn before or after by Y unless the holder's set includes it.
     */
    public static void drawBattle(Graphics g) {
        if (Settings.holdingUnit > -1) {
            byte sideRule = Tables.sideRuleSet[Settings.holdingUnit];
            int opp = Settings.otherSide(Settings.holdingUnit);
            boolean thirdActive = Tables.hasRuleKind(sideRule, 2);
            if (!thirdActive && Settings.thirdSideActive && Settings.thirdSlot.getY() < Tables.units[Settings.holdingUnit].getY()) {
                Settings.thirdSlot.draw(g, 0);
            }
            if (sideRule > -1 && sideRule < Tables.ruleCount) {
                for (int i = Tables.ruleCounts[sideRule] - 1; i >= 0; --i) {
                    SpriteSlot c = null;
                    if (Tables.unitRules[sideRule][i][1] == 0) {
                        c = Tables.units[Settings.holdingUnit];
                    } else if (Tables.unitRules[sideRule][i][1] == 1) {
                        c = Tables.units[opp];
                        c.animator.frame = Tables.units[Settings.holdingUnit].animator.frame;
                        c.animator.counter = Tables.units[Settings.holdingUnit].animator.counter;
                    } else if (Tables.unitRules[sideRule][i][1] == 2 && Settings.thirdSideActive) {
                        c = Settings.thirdSlot;
                    }
                    if (c == null) continue;
                    c.setFrameKeepLoop(Tables.unitRules[sideRule][i][0]);
                    c.draw(g, 0);
                }
            }
            if (!thirdActive && Settings.thirdSideActive && Settings.thirdSlot.getY() >= Tables.units[Settings.holdingUnit].getY()) {
                Settings.thirdSlot.draw(g, 0);
            }
            return;
        }
        // Otherwise each slot is sorted by getY, lower first, with its recorded rule set and kind,
        // by a bubble sort that swaps the three arrays together; the third slot joins only when
        // neither side's set draws it.
        int count = 2;
        if (Settings.thirdSideActive && !Tables.hasRuleKind(Tables.sideRuleSet[0], 2) && !Tables.hasRuleKind(Tables.sideRuleSet[1], 2)) {
            count = 3;
        }
        SpriteSlot[] pendingS = new SpriteSlot[count];
        int[] pendingR = new int[count];
        int[] pendingF = new int[count];
        int o = 0;
        while (o < 2) {
            pendingS[o] = Tables.units[o];
            pendingR[o] = Tables.sideRuleSet[o];
            pendingF[o] = Tables.sideRuleFlags[o];
            ++o;
        }
        if (o < count) {
            pendingS[o] = Settings.thirdSlot;
            pendingR[o] = Tables.sideRuleSet[o];
            pendingF[o] = Tables.sideRuleFlags[o];
        }
        for (int i = count; i > 1; --i) {
            for (int j = 0; j < i - 1; ++j) {
                if (pendingS[j].getY() <= pendingS[j + 1].getY()) continue;
                SpriteSlot stmp = pendingS[j];
                pendingS[j] = pendingS[j + 1];
                pendingS[j + 1] = stmp;
                int rtmp = pendingR[j];
                pendingR[j] = pendingR[j + 1];
                pendingR[j + 1] = rtmp;
                int ftmp = pendingF[j];
                pendingF[j] = pendingF[j + 1];
                pendingF[j + 1] = ftmp;
            }
        }
        // Each slot draws its parts last first: parts of its recorded kind on itself and kind-2
        // parts on the third slot, skipping the rest. A set outside 0 to ruleCount - 1 draws
        // nothing.
        for (o = 0; o < count; ++o) {
            if (pendingR[o] <= -1 || pendingR[o] >= Tables.ruleCount) continue;
            for (int i = Tables.ruleCounts[pendingR[o]] - 1; i >= 0; --i) {
                SpriteSlot sc;
                if (Tables.unitRules[pendingR[o]][i][1] == pendingF[o]) {
                    pendingS[o].setFrameKeepLoop(Tables.unitRules[pendingR[o]][i][0]);
                    sc = pendingS[o];
                } else {
                    if (Tables.unitRules[pendingR[o]][i][1] != 2) continue;
                    Settings.thirdSlot.setFrameKeepLoop(Tables.unitRules[pendingR[o]][i][0]);
                    sc = Settings.thirdSlot;
                }
                sc.draw(g, 0);
            }
        }
    }

    /**
     * True when any part of the set has the given kind; ruleSet must be a valid index, not -1.
     */
    private static boolean hasRuleKind(int ruleSet, int kind) {
        int i = 0;
        while (i < Tables.ruleCounts[ruleSet]) {
            if (Tables.unitRules[ruleSet][i][1] != kind) {
                ++i;
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Part count of the unit's current stance in Settings.stances.
     */
    private static int getRuleCount(int kind) {
        return Tables.ruleCounts[Settings.stances[kind]];
    }
}
