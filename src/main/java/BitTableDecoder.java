/**
 * Runs a small weighted-choice rule program stored as a packed bit stream, keeping all of its
 * state in static fields. load reads the table once, sizes the arrays in initTables, and seeds the
 * attributes and the two start markers. decodeValue then works through commands for one stack
 * index: runCommands decodes a command's node records, and executeCommand tests attribute
 * comparisons that select, exclude or reweight nodes, with a random weighted pick as the fallback.
 * A chosen node with its flag set pushes its type on that index's stack, so the next decodeValue
 * call resumes from it. tick empties both stacks when the Settings path runs out.
 */
public final class BitTableDecoder {
    /**
     * Set only at the end of initTables and cleared by reset and clearArrays; load does nothing
     * while it is true.
     */
    public static boolean initialized;

    /**
     * 89 ints read by command operands with sources 1 to 3; initTables zeroes them all and load
     * then sets selected entries from 54 to 88.
     */
    public static int[] attributes;

    /**
     * Packed 13-bit entries, read with readBits, giving each command's start in treeData in units
     * of 8 bits.
     */
    public static int[] commandOffsets;

    public static int commandOffsetCount;
    /**
     * Bit stream of command records, addressed from the most significant bit of each int.
     */
    public static int[] treeData;
    public static int treeSize;
    /**
     * Node index chosen by the current runCommands call, or -1 while none is chosen.
     */
    public static int selectedNode;
    /**
     * Per-node weights for the current command; -1 marks a node excluded from the weighted pick
     * and from reweighting.
     */
    public static int[] weights;
    /**
     * Packed results with a 2-bit kind from bit 28 up and an 8-bit value below it; runCommands
     * returns one of these.
     */
    public static int[] nodeValues;
    public static int nodeCount;
    /**
     * A 1 makes runCommands push the node's type onto the stack.
     */
    public static int[] nodeFlags;
    /**
     * Packed like nodeValues; emitValue pushes only kinds 0 and 1.
     */
    public static int[] nodeTypes;
    public static int commandCount;

    /**
     * Holds at most one target, since the target count is a single bit.
     */
    public static int[] targets;

    public static int targetCount;

    /**
     * Two stacks share this array: stack i occupies slots i*stackSize up to (i+1)*stackSize - 1.
     */
    public static int[] stack;

    /**
     * Next free slot of each stack, equal to the stack's base when it is empty.
     */
    public static int[] stackTops;

    public static int stackLength;

    public static int stackSize;

    /**
     * Command index that decodeValue starts from when a stack is empty, or -1 for none.
     */
    public static int[] stackMarkers;

    /**
     * Returns every field to its unloaded state with the counts at -1; initTables calls it before
     * allocating.
     */
    public static void reset() {
        initialized = false;
        attributes = null;
        commandOffsets = null;
        commandOffsetCount = -1;
        treeData = null;
        treeSize = -1;
        selectedNode = -1;
        weights = null;
        nodeValues = null;
        nodeCount = -1;
        nodeFlags = null;
        nodeTypes = null;
        commandCount = -1;
        targets = null;
        targetCount = -1;
        stack = null;
        stackTops = null;
        stackLength = -1;
        stackSize = -1;
        stackMarkers = null;
    }

    /**
     * Unlike reset, leaves the counts and stackSize as they were and only drops the arrays and the
     * loaded flag.
     */
    public static void clearArrays() {
        attributes = null;
        commandOffsets = null;
        treeData = null;
        weights = null;
        nodeValues = null;
        nodeFlags = null;
        nodeTypes = null;
        targets = null;
        stack = null;
        stackTops = null;
        stackMarkers = null;
        initialized = false;
    }

    public static void load() {
        if (!initialized) {
            // Drops any earlier arrays before initTables builds fresh ones from block 0 of the
            // table, with 10 slots per stack.
            clearArrays();
            DataReader.openTable("lb", 1, Resources.lbTable);
            initTables(DataReader.readBlock(0), 10);

            // Inicializa atributos de regras
            attributes[54] = 0;
            attributes[55] = 5;
            attributes[56] = 2;
            attributes[57] = 7;
            attributes[58] = 3;
            attributes[59] = 8;
            attributes[60] = 4;
            attributes[61] = 9;
            attributes[62] = 10;
            attributes[67] = 15;
            attributes[63] = 11;
            attributes[64] = 12;
            attributes[65] = 13;
            attributes[66] = 14;

            // These values depend on running after initTables, which zeroes all 89 entries; any
            // entry not assigned here stays 0.
            attributes[68] = 400;
            attributes[69] = 400;
            attributes[70] = 36;
            attributes[73] = 400;
            attributes[75] = 2500;
            attributes[76] = 900;
            attributes[77] = 400;
            attributes[78] = 400;
            attributes[80] = 400;
            attributes[81] = 400;
            attributes[82] = 400;
            attributes[83] = 400;
            attributes[84] = 400;
            attributes[85] = 1600;
            attributes[88] = 400;

            attributes[86] = 12544;

            attributes[72] = 100;

            // Both stacks start from command 1 whenever they are empty, replacing the -1 markers
            // that initTables set.
            setMarker(0, 1);

            setMarker(1, 1);

            // The table is closed only on the loading path; a call made while already initialized
            // opens nothing.
            DataReader.close();
        }
    }

    /**
     * The tree data is read as a bit stream. Each command's start is found through 13-bit entries
     * in commandOffsets.
     */
    private static void initTables(byte[] data, int stackSizeValue) {
        // Clears all state first, so initialized stays false until the last line of this method.
        reset();
        commandOffsetCount = 82;
        commandOffsets = new int[commandOffsetCount];
        // runCommands later reads commandOffsets as a bit stream in which entry n starts at bit
        // 13*n.
        Settings.unpackInts(data, 4, 325, commandOffsets, commandOffsetCount);
        treeSize = 1193;
        treeData = new int[treeSize];
        Settings.unpackInts(data, 329, 4770, treeData, treeSize);
        // The node arrays hold 11 entries, and each runCommands call overwrites them.
        weights = new int[11];
        nodeValues = new int[11];
        nodeFlags = new int[11];
        nodeTypes = new int[11];
        nodeCount = 0;
        commandCount = 0;
        targets = new int[1];
        targetCount = 0;
        stackSize = stackSizeValue;
        // Each stack gets stackSize slots; with the 10 passed by load, stack 1 spans slots 10 to
        // 19.
        stackLength = 2 * stackSize;
        stack = new int[stackLength];
        stackTops = new int[2];
        stackMarkers = new int[2];
        // resetStack needs stackTops and stack to exist already; markers start at -1, so no stack
        // has a start command until load sets one.
        for(int idx = 0; idx < 2; idx++) {
            resetStack(idx);
            setMarker(idx, -1);
        }

        attributes = new int[89];
        if(attributes != null) {
            for (int idx = 0; idx < 89; idx++) {
                attributes[0 + idx] = 0;
            }
        }

        initialized = true;
    }

    /**
     * Moves the top back to the stack's base, stackIndex * stackSize, and fills that stack's slots
     * with 536870912.
     */
    private static void resetStack(int stackIndex) {
        stackTops[stackIndex] = stackIndex * stackSize;
        if(stack != null && stackSize > 0) {
            for(int slot = 0; slot < stackSize; slot++) {
                stack[stackTops[stackIndex] + slot] = 536870912;
            }
        }
    }

    private static void setMarker(int stackIndex, int marker) {
        stackMarkers[stackIndex] = marker;
    }

    // Valor empacotado: bits acima de 28 = tipo, 28 bits baixos = índice
    public static int decodeValue(int stackIndex, int input) {
        // An empty stack with a start marker runs that command directly; otherwise the last pushed
        // type is popped and decoded. Each result is split into a kind (state) and an index
        // (current): kind 0 runs command current and decodes its result again, kind 1 returns
        // current, and any other kind returns -1.
        long state = 0L;
        int current = 0;
        long packed;
        long result = 0L;
        int pending;
        if(isStackEmpty(stackIndex) && stackMarkers[stackIndex] != -1) {
            state = 0L;
            current = stackMarkers[stackIndex];
            packed = current;
            pending = 1;
        } else {
            result = pop(stackIndex);
            packed = result;
            pending = 0;
        }

        while(true) {
            if(pending != 0) {
                if(state == 0L) {
                    // state is 0 here, so only case 0 is taken, running command current with the
                    // caller's input as arg.
                    switch((int)state) {
                        case 0:
                            result = runCommands(stackIndex, input, current);
                            break;
                        case 1:
                            result = packed;
                            break;
                        case 2:
                            result = 536870912L;
                            break;
                        default:
                            result = 536870912L;
                    }

                    packed = result;
                    pending = 0;
                } else if(state == 1L) {
                    return current;
                } else {
                    return -1;
                }
            } else {
                // Example: 268435461 (1 << 28 | 5) gives state 1 and current 5, so the loop
                // returns 5; 536870912 gives state 2, so it returns -1.
                state = (result & -268435456L) >> 28;
                current = (int)(packed & 268435455L);
                pending = 1;
            }
        }
    }

    private static boolean isStackEmpty(int stackIndex) {
        if(stackTops[stackIndex] == stackIndex * stackSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Precondition: the stack holds fewer than stackSize values, since the top is not checked
     * against the next stack's region.
     */
    private static void push(int stackIndex, int value) {
        stack[stackTops[stackIndex]] = value;
        stackTops[stackIndex]++;
    }

    /**
     * Precondition: the stack holds a value; the top is decremented before reading, so values come
     * back last in, first out.
     */
    private static int pop(int stackIndex) {
        stackTops[stackIndex]--;
        return stack[stackTops[stackIndex]];
    }

    /**
     * Offsets in commandOffsets are byte-based, so they are multiplied by 8 for bit addressing. Each
     * node record is 7+2+8+1+2+8 = 28 bits.
     */
    private static int runCommands(int stackIndex, int arg, int commandIndex) {
        // Clears any earlier choice so the command loop below keeps executing commands until one
        // of them selects a node.
        selectedNode = -1;
        // Example: command 3 reads its 13-bit entry at bit 39 of commandOffsets, and an entry of
        // 10 puts the record at bit 80 of treeData.
        int offset = readBits(commandOffsets, commandIndex * 13, 13) * 8;
        // The header is a 4-bit node count and a 4-bit command count, followed by the node
        // records.
        nodeCount = readBits(treeData, offset, 4);
        offset += 4;
        commandCount = readBits(treeData, offset, 4);
        offset += 4;
        for(int n = 0; n < nodeCount; n++) {
            weights[n] = readBits(treeData, offset, 7);
            offset += 7;
            nodeValues[n] = 0;
            int high = readBits(treeData, offset, 2);
            offset += 2;
            int low = readBits(treeData, offset, 8);
            offset += 8;
            // Packs the 2-bit kind above the 8-bit value; for example, high 1 and low 5 give
            // 268435461, which decodeValue returns as 5.
            nodeValues[n] = high << 28 | low;
            nodeFlags[n] = readBits(treeData, offset, 1);
            offset += 1;
            int kind = readBits(treeData, offset, 2);
            offset += 2;
            int payload = readBits(treeData, offset, 8);
            offset += 8;
            nodeTypes[n] = kind << 28 | payload;
        }

        for(int c = 0; c < commandCount; c++) {
            // Once a node is selected, the remaining commands are only skipped, which still moves
            // offset past each record.
            offset = nodeCount != -1 && selectedNode == -1 ? executeCommand(stackIndex, arg, offset) : skipCommand(offset);
        }

        if(nodeCount == -1) {
            return 536870912;
        } else {
            // No command chose a node, so the choice falls back to a random pick weighted by the
            // non-excluded weights.
            if(selectedNode == -1) {
                pickWeightedNode();
            }

            if(selectedNode != -1) {
                // A node with its flag set also pushes its type, which decodeValue pops on its
                // next call for this stack.
                if(nodeFlags[selectedNode] > 0) {
                    emitValue(stackIndex, offset, selectedNode);
                }

                return nodeValues[selectedNode];
            } else {
                // Nothing could be picked, so 536870912 is returned, and its kind of 2 makes
                // decodeValue return -1.
                return 536870912;
            }
        }
    }

    /**
     * Skips the 35 fixed bits of a command record and its 4 bits per target. This is the same
     * layout that executeCommand reads.
     */
    private static int skipCommand(int offset) {
        offset += 3;
        offset += 2;
        offset += 2;
        offset += 2;
        offset += 2;
        offset += 6;
        offset += 2;
        offset += 15;
        // The target count must still be read because it decides how many 4-bit entries follow.
        targetCount = readBits(treeData, offset, 1);
        offset += 1;
        offset += 4 * targetCount;
        return offset;
    }

    private static int executeCommand(int stackIndex, int arg, int offset) {
        // Fields come in this order: a 3-bit amount, a 2-bit op kind, action and comparison, a
        // 2-bit source with a 6-bit value for the left operand, a 2-bit source with a 15-bit value
        // for the right, then a 1-bit target count.
        int amount = readBits(treeData, offset, 2 + 1);
        offset += 3;
        int opKind = readBits(treeData, offset, 2);
        offset += 2;
        int action = readBits(treeData, offset, 2);
        offset += 2;
        int comparison = readBits(treeData, offset, 2);
        offset += 2;
        int leftSource = readBits(treeData, offset, 2);
        offset += 2;
        int leftValue = readBits(treeData, offset, 2 + 4);
        offset += 6;
        int rightSource = readBits(treeData, offset, 2);
        offset += 2;
        int rightValue = readBits(treeData, offset, 10 + 5);
        offset += 15;
        targetCount = readBits(treeData, offset, 1);
        offset += 1;
        for(int t = 0; t < targetCount; t++) {
            targets[t] = readBits(treeData, offset, 4);
            offset += 4;
        }

        int matched = 0;
        int left;
        // Source 0 uses the value itself, 1 indexes attributes offset by the stack index, 2
        // indexes it directly, and 3 offsets it by the caller's arg; for example, source 3 with
        // value 54 and arg 2 reads attributes[56].
        switch(leftSource) {
            case 0:
                left = leftValue;
                break;
            case 1:
                left = attributes[leftValue + stackIndex];
                break;
            case 2:
                left = attributes[leftValue];
                break;
            case 3:
                left = attributes[leftValue + arg];
                break;
            default:
                return offset;
        }

        int right;
        switch(rightSource) {
            case 0:
                right = rightValue;
                break;
            case 1:
                right = attributes[rightValue + stackIndex];
                break;
            case 2:
                right = attributes[rightValue];
                break;
            case 3:
                right = attributes[rightValue + arg];
                break;
            default:
                return offset;
        }

        // Comparison 0 tests less than, 1 equal, 2 greater than and 3 not equal.
        switch(comparison) {
            case 0:
                matched = left < right?1:0;
                break;
            case 1:
                matched = left == right?1:0;
                break;
            case 2:
                matched = left > right?1:0;
                break;
            case 3:
                matched = left != right?1:0;
                break;
            default:
        }

        if(matched != 0) {
            // Action 0 selects the first target unless it is excluded, 1 excludes the targets, 2
            // adjusts their weights by amount, and 3 does nothing.
            switch(action) {
                case 0:
                    if(weights[targets[0]] > -1) {
                        selectedNode = targets[0];
                    }
                    break;
                case 1:
                    clearTargets();
                    break;
                case 2:
                    applyOp(opKind, amount);
                default:
            }
        }

        return offset;
    }

    /**
     * Kind 0 adds amount to each target that is not excluded and kind 1 subtracts it; other kinds
     * change nothing. Example: weight 4 with amount 3 and kind 1 leaves 1.
     */
    private static void applyOp(int opKind, int amount) {
        switch(opKind) {
            case 0:
                for(int t = 0; t < targetCount; t++) {
                    if(weights[targets[t]] != -1) {
                        weights[targets[t]] += amount;
                    }
                }
                return;
            case 1:
                for(int t = 0; t < targetCount; t++) {
                    if(weights[targets[t]] != -1) {
                        weights[targets[t]] -= amount;
                    }
                }
                break;
            case 2:
                return;
            default:
        }
    }

    /**
     * Sets each target's weight to -1, which removes it from pickWeightedNode and applyOp.
     */
    private static void clearTargets() {
        for(int t = 0; t < targetCount; t++) {
            weights[targets[t]] = -1;
        }
    }

    /**
     * Draws a pick from 0 to total - 1 and walks the running sum of non-excluded weights. Example:
     * weights 3, -1 and 5 give a total of 8; a pick of 4 passes node 0 (running sum 3) and selects
     * node 2 (running sum 8).
     */
    private static void pickWeightedNode() {
        int total = 0;
        for(int n = 0; n < nodeCount; n++) {
            if(weights[n] != -1) {
                total += weights[n];
            }
        }

        // Masking with 2147483647 clears the sign bit, so the remainder is never negative. With a
        // total of zero or less the pick is -1, which selects the first non-excluded node whose
        // running sum is zero or more, or no node if every node is excluded.
        int pick = total <= 0?-1:0 + (Engine.rand.nextInt() & 2147483647) % (total - 1 - 0 + 1);
        int running = 0;
        for(int n = 0; n < nodeCount; n++) {
            if(weights[n] != -1) {
                running += weights[n];
                if(pick < running) {
                    selectedNode = n;
                    return;
                }
            }
        }
    }

    /**
     * Pushes only kinds 0 and 1, the two kinds that decodeValue acts on; the caller's offset is
     * passed back unchanged.
     */
    private static int emitValue(int stackIndex, int value, int index) {
        int kind;
        if((kind = nodeTypes[index] >> 28) == 1 || kind == 0) {
            push(stackIndex, nodeTypes[index]);
        }

        return value;
    }

    /**
     * Moves the Settings path on by one step. At its end, both stacks are emptied so decodeValue
     * restarts from the markers, the move state is cleared, the stored move code runs for unit,
     * and the next script starts if chaining is on.
     */
    public static void tick(int unit) {
        Settings.pathPos++;
        if(Settings.pathPos >= Settings.pathLen) {
            for(int idx = 0; idx < 2; idx++) {
                resetStack(idx);
            }

            Settings.pendingMove = -1;
            Settings.mode = -1;
            Settings.pathLen = 0;
            if(Settings.moveCode >= 0) {
                Tables.executeAction(unit, Settings.moveCode);
            }

            if(Settings.chainScripts && Settings.nextScript != -1) {
                Settings.startNextScript();
            }
        } else {
            Settings.mode = Settings.pathBuf[Settings.pathPos];
        }
    }

    // Lê bit_size bits a partir da posição pos, podendo atravessar duas palavras
    private static int readBits(int[] bits, int pos, int bit_size) {
        // Bit 0 of the stream is the top bit of bits[0], and a size of zero returns 0.
        if(bit_size == 0) {
            return 0;
        } else {
            int total = bit_size;
            int word = pos >> 5;
            int shift = pos - (word << 5);
            int hiBits = 0;
            int hi = 0;
            // When the field crosses into the next int, hiBits counts the bits taken from the top
            // of that int, and bit_size shrinks to the part held in this int.
            if(bit_size + shift > 32) {
                hiBits = bit_size + shift - 32;
                bit_size -= hiBits;
                hi = bits[word + 1] >> 32 - hiBits;
            }

            int lo;
            // Arithmetic shifts sign-extend, so a negative part is corrected by adding the
            // matching power of two. Example: at pos 30 with size 4 and the low two bits of
            // bits[0] set, lo is -4, adding 16 gives 12, and hi then supplies the top two bits of
            // bits[1].
            if((lo = bits[word] << shift >> 32 - bit_size << hiBits) < 0 || hi < 0) {
                if(lo < 0) {
                    lo += 1 << total;
                }

                if(hi < 0) {
                    hi += 1 << hiBits;
                }
            }

            return lo | hi;
        }
    }
}
