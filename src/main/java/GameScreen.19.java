/*
 * Holds the game's shared state in static fields and writes it into a record store slot. Scalars,
 * flag bits, arrays and grids go out in one fixed order through length-prefixed helpers, where a
 * length of -1 marks null and 0 marks empty. The read helpers parse the same prefixes from a
 * separate buffer set by setReadBuffer. saveGame writes units, then tiles, then the links between
 * them as list positions, so a loader can build every object before relinking. The civ record in
 * bytes keeps a bit per choice value in bytes[0], and resetSaves clears it along with three other
 * stores.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameBase
{
    private static boolean pendingRedraw;
    private static int ditherIndex;
    public static int selectedSlot = -1;
    private static boolean showGrid;
    private static boolean showHints;
    private static int[][] statTable;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean turnEnded;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int menuIndex;
    private static boolean autoEndTurn;
    private static int cursorRow;
    private static boolean soundOn;
    private static Image cachedImage;
    private static int bestScore;
    private static byte[][] levelData;
    private static int comboCount;
    private static int healthBonus;
    private static int[] colorTable;
    public static short[] unitCosts;
    static short[] scienceCosts;
    static int incomeRate;
    static int foodRate;
    static int incomePerTurn;
    static int maintenanceTotal;
    private static boolean keyRepeat;
    private static boolean keyHeld;
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    public static Tile[][] tileGrid;
    private static short[][] entryTable;
    private static ItemList units = new ItemList();
    public static Unit selectedUnit = null;
    private static boolean moveQueued = false;
    private static boolean attackQueued = false;
    private static boolean buildQueued = false;
    public static int cameraX;
    public static int cameraY;
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    public static int playerId;
    public static int currentId;
    private static int targetX;
    private static int targetY;
    private static int lightLineLength;
    public static int ditherCount;
    private static int frameCount;
    private static int rainThreshold;
    public static int conColorCount;
    private static int lastColorCount;
    private static int cColorCount;
    private static int paletteFrom;
    public static int foreColorCount;
    private static int selColorCount;
    public static int levelIndex2;
    public static int cityTotal;
    /**
     * Written as a whole length-prefixed array by saveGame, so its fixed size of 27 becomes part
     * of the save layout.
     */
    private static byte[] tileFlags = new byte[27];
    public static int[] buildQueue;
    private static boolean attackFlag;
    private static boolean cheatsEnabled = false;
    private static boolean cityFlag;
    private static int gameMode;
    private static boolean tutorialShown;
    private static int[] costTable;
    /**
     * Its 57 entries match the inner length of cellMarks, and it is saved bit by bit through
     * writeBooleanArray.
     */
    private static boolean[] blockedCells = new boolean[57];
    public static short[] resourceRates = new short[2];
    private static boolean flagB;
    private static byte[] boardCopy;
    private static ItemList messageQueue = new ItemList();
    private static int focusedLevel = -1;
    private static int selLength;
    private static int animIndex;
    private static byte[][] cellMarks = new byte[2][57];
    private static int[] slotValues = new int[7];
    private static byte[] armyStances = new byte[5];
    private static byte[] keyStates = new byte[5];
    private static byte[] prevKeyStates = new byte[5];
    private static boolean[] cardFlipped = new boolean[5];
    private static boolean firstRun = true;
    /**
     * Sized from the inherited cellPairs table, one flag per pair of entries, so an odd-length
     * table rounds down.
     */
    private static boolean[] blocked2 = new boolean[cellPairs.length / 2];
    private static boolean flagG;
    private static boolean flagH;
    static boolean allowPlacement;
    private static String[] labels;
    private static byte[] saveBytesA;
    private static byte[] elevationData;
    private static byte[] terrainData;
    private static short[] campaignScores;
    private static byte[] campaignBytes;
    private static int campaignProgress;
    private static int campaignLevel = -1;
    private static ItemList bonusList = new ItemList();
    private static ItemList deadList = new ItemList();
    public static int lives2;
    private static short[] pathBuffer;
    private static int seasonIndex;
    private static int cropYield;
    private static int idleCount;
    private static short[] scoreTable;
    private static byte[][] attackPlans;
    private static byte[] byteBuffer;
    private static boolean cachedFlag;
    private static byte[] moistureData;
    private static byte[][] nationStatus;
    private static int bountyValue;
    private static int repairProgress;
    private static int keyLength;
    private static int padding;
    private static boolean alwaysOn;
    private static boolean hasPending;
    private static int percentages;
    private static short[] routeBuffer;
    private static boolean flagR;
    private static boolean flagS;
    private static boolean fullscreen;
    private static short[][] grassLayers;
    private static boolean gridDirty;
    private static boolean hasLogText;
    private static StringBuffer hintBuilder;
    private static int currentIndex3;
    private static boolean debugMode;
    private static short[] undoBuffer;
    private static short[] redoBuffer;
    private static boolean[] menuFlags;
    private static int[][] researchTree;
    /**
     * Cursor into rawData for the read helpers; setReadBuffer resets it, and each read advances it
     * by the bytes consumed.
     */
    private static int readIndex;
    private static byte[] rawData;
    private static byte[] ownerBytes;
    /**
     * Civ record contents: bytes[0] collects one bit per saved choice, and index 122 survives
     * resetSaves and is checked by saveSysRecord.
     */
    private static byte[] bytes;
    private static byte[] flagBytes;
    /**
     * Count of bytes written into flagBytes; saveGame passes it as the record length so only the
     * used part of the 10000-byte buffer is stored.
     */
    private static int writeIndex;
    private static int writeBitIndex;
    private static int choice;
    private static boolean needsRedraw3;
    private static int mapType;
    private static boolean hasExtraMenu;
    private static boolean hasScore;
    private static boolean inputLocked;
    private static boolean active;
    private static int foodRate2;
    private static int keyState;
    private static int pendingCount;
    private static boolean needsRefresh;
    private static boolean needsRedraw;
    private static int cheatCode;
    private static int difficultyIndex;
    private static int scrollIndex;
    private static int depthLevel;
    private static boolean[][] blockedMap;
    private static boolean[][] itemOwned;
    private static boolean canBuild;
    private static boolean[] enabledRules;
    private static boolean alwaysAttack;
    private static int lightSpeed;
    private static int treeWeight;
    static boolean isDemo;
    public static short[][] deathStats;
    public static short[] cellValues;
    private static short[] bonusCounts;
    private static byte[] bitMask;
    private static int anchorCellX;
    private static int lastSysByte;

    // Keeps the camera inside the map bounds, measured in tiles.
    private static void clampViewOffset()
    {
        // Clamps to the lower bound, then the upper bound, then zero, so when the map is narrower
        // the upper bound and finally zero win. Example: tileWidth 16, minTileX 2, maxTileX 40
        // gives bounds 32 and 640-320-8=312; cameraX 500 becomes 312, and cameraX 10 becomes 32.
        cameraX = Utils.max(Utils.min(Utils.max(cameraX, minTileX * tileWidth), maxTileX * tileWidth - 320 - tileWidth / 2), 0);
        // Same order vertically, but the lower bound is shifted up by 15 and the floor is -15
        // instead of 0. Example: tileHeight 16, minTileY 0, maxTileY 20 gives -15 and 320-240=80,
        // so cameraY 100 becomes 80.
        cameraY = Utils.max(Utils.min(Utils.max(cameraY, minTileY * tileHeight - 15), maxTileY * tileHeight - 240), -15);
    }

    /**
     * Must be called before any read helper, because it rewinds readIndex to the start of the new
     * array.
     */
    private static void setReadBuffer(byte data[])
    {
        readIndex = 0;
        rawData = data;
    }

    private static byte readByte()
    {
        return rawData[readIndex++];
    }

    private static int readUnsignedByte()
    {
        // Masking with 0xff turns a negative byte into 0..255, so 0xF0 reads as 240 rather than
        // -16.
        return rawData[readIndex++] & 0xff;
    }

    private static int readUnsignedShort()
    {
        // Big-endian: the first byte is the high half. Bytes 0x01, 0x02 give (1 << 8) | 2 = 258,
        // and each byte is masked so a set sign bit does not spread into the result.
        return (rawData[readIndex++] & 0xff) << 8 | rawData[readIndex++] & 0xff;
    }

    private static void saveSysRecord()
    {
        // Unless the civ record holds 2 at index 122, the first sys byte is refreshed from
        // lastSysByte before the whole ownerBytes array is stored.
        if(bytes[122] != 2)
            ownerBytes[0] = (byte)lastSysByte;
        Utils.writeRecord("sys", ownerBytes);
    }

    private static void deleteStore(String name)
    {
        try
        {
            // Deletes only when the store is reported present, and any error from the check or the
            // deletion is swallowed, so a missing store is not an error here.
            if(Utils.recordExists(name) != null)
                RecordStore.deleteRecordStore(name);
        }
        catch(Throwable _ex) { }
    }

    private static void saveCivRecord()
    {
        Utils.writeRecord("civ", bytes);
    }

    private static void resetSaves()
    {
        // Clears every civ byte except index 122, which is kept across the reset.
        for(int i = 0; i < bytes.length; i++)
            if(i != 122)
                bytes[i] = 0;

        deleteStore("ipl");
        deleteStore("wtr");
        deleteStore("qpl");
        // After the stores are removed, byte 4 is set to 1 and the civ record is rewritten, so the
        // reset state persists.
        setSaveByte(4, 1);
        saveCivRecord();
    }

    private static void writeByteArray(byte array[])
    {
        // Every writer below uses the same prefix convention: a short length, -1 for null and 0
        // for empty, followed by the elements only when the length is positive.
        if(array == null)
        {
            writeShort(-1);
            return;
        }
        if(array.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(array.length);
        for(int i = 0; i < array.length; i++)
            writeByte(array[i]);

    }

    private static void writeString(String text)
    {
        char chars[];
        // Each char is written as a full 16-bit short, so characters outside Latin-1 survive the
        // round trip.
        if((chars = text != null ? text.toCharArray() : null) == null)
        {
            writeShort(-1);
            return;
        }
        if(chars.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(chars.length);
        for(int i = 0; i < chars.length; i++)
            writeShort(chars[i]);

    }

    private static void writeByteArrays(byte arrays[][])
    {
        if(arrays == null)
        {
            writeShort(-1);
            return;
        }
        if(arrays.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(arrays.length);
        for(int i = 0; i < arrays.length; i++)
            writeByteArray(arrays[i]);

    }

    private static void writeBooleanGrids(boolean grid[][])
    {
        if(grid == null)
        {
            writeShort(-1);
            return;
        }
        if(grid.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(grid.length);
        for(int i = 0; i < grid.length; i++)
            writeBooleanArray(grid[i]);

    }

    private static void writeShortGrids(short grid[][])
    {
        if(grid == null)
        {
            writeShort(-1);
            return;
        }
        if(grid.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(grid.length);
        for(int i = 0; i < grid.length; i++)
            writeShortArray(grid[i]);

    }

    private static void writeBooleanArray(boolean array[])
    {
        if(array == null)
        {
            writeShort(-1);
            return;
        }
        if(array.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(array.length);
        // Elements are written as single bits, not bytes, so readBooleanArray has to read them
        // back with readBufferBit in the same position.
        for(int i = 0; i < array.length; i++)
            writeBit(array[i]);

    }

    private static void writeShortArray(short array[])
    {
        if(array == null)
        {
            writeShort(-1);
            return;
        }
        if(array.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(array.length);
        for(int i = 0; i < array.length; i++)
            writeShort(array[i]);

    }

    private static void writeIntArray(int array[])
    {
        if(array == null)
        {
            writeShort(-1);
            return;
        }
        if(array.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(array.length);
        for(int i = 0; i < array.length; i++)
            writeInt(array[i]);

    }

    private static byte[] readByteArray()
    {
        short length;
        // The prefix is reinterpreted as a signed 16-bit value. Only -1 returns null, 0 gives an
        // empty array, and any other negative value makes the allocation throw
        // NegativeArraySizeException.
        if((length = (short)readBufferShort()) == -1)
            return null;
        byte array[] = new byte[length];
        for(int i = 0; i < length; i++)
            array[i] = readBufferByte();

        return array;
    }

    private static byte[][] readByteArrays()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        byte arrays[][] = new byte[length][];
        for(int i = 0; i < length; i++)
            arrays[i] = readByteArray();

        return arrays;
    }

    private static boolean[][] readBooleanGrids()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        boolean grid[][] = new boolean[length][];
        for(int i = 0; i < length; i++)
            grid[i] = readBooleanArray();

        return grid;
    }

    private static short[][] readShortGrids()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        short grid[][] = new short[length][];
        for(int i = 0; i < length; i++)
            grid[i] = readShortArray();

        return grid;
    }

    private static boolean[] readBooleanArray()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        boolean array[] = new boolean[length];
        for(int i = 0; i < length; i++)
            array[i] = readBufferBit();

        return array;
    }

    private static short[] readShortArray()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        short array[] = new short[length];
        for(int i = 0; i < length; i++)
            array[i] = (short)readBufferShort();

        return array;
    }

    private static int[] readIntArray()
    {
        short length;
        if((length = (short)readBufferShort()) == -1)
            return null;
        int array[] = new int[length];
        for(int i = 0; i < length; i++)
            array[i] = readBufferInt();

        return array;
    }

    private static String readString()
    {
        short length;
        char chars[];
        // A -1 prefix yields null and a 0 prefix yields an empty string, which keeps the two cases
        // that writeString separates apart.
        if((length = (short)readBufferShort()) == -1)
            chars = null;
        else
        {
            chars = new char[length];
            for(int i = 0; i < length; i++)
                chars[i] = (char)readBufferShort();

        }
        if(chars == null)
            return null;
        return String.valueOf(chars);
    }

    private static void saveGame(int slot)
    {
        // Before anything is written, choice 1 in mode 22 first calls closeMatchingSlots with four
        // match values, so the saved state already reflects that call.
        if(choice == 1 && gameMode == 22)
        {
            int matchValues[] = new int[4];
            matchValues[0] = 3;
            matchValues[1] = -1;
            matchValues[2] = 13;
            matchValues[3] = 19;
            closeMatchingSlots(29, matchValues);
        }
        // A fresh 10000-byte buffer is used for every save, and the write cursor is rewound before
        // the first field.
        flagBytes = new byte[10000];
        resetWriteCursor();
        writeByte(pendingCount);
        writeByte(playerId);
        writeByte(currentId);
        writeByte(comboCount);
        writeByte(levelIndex2);
        writeByte(cityTotal);
        writeByte(bestScore);
        writeByte(healthBonus);
        writeByte(cursorRow);
        writeByte(gameMode);
        writeByte(mapType);
        writeByteArray(tileFlags);
        // This bit is computed from two fields rather than stored, so a loader gets only the
        // combined result.
        writeBit(gameMode == 12 && difficultyIndex == 21);
        writeBit(isDemo);
        writeBit(needsRefresh);
        writeBit(needsRedraw);
        writeBit(needsRedraw3);
        writeBit(canBuild);
        writeBit(hasExtraMenu);
        writeBit(hasScore);
        writeBit(flagG);
        writeBit(flagH);
        writeBit(hasPending);
        writeBit(active);
        writeBit(cachedFlag);
        writeBit(alwaysOn);
        writeBit(inputLocked);
        writeBit(allowPlacement);
        writeBit(gridDirty);
        writeBit(debugMode);
        writeBit(isFlagOn(9));
        writeBit(isFlagOn(11));
        writeBooleanArray(blockedCells);
        writeBooleanArray(menuFlags);
        writeBooleanArray(blocked2);
        writeBooleanArray(cardFlipped);
        writeShortArray(cellValues);
        writeShortArray(bonusCounts);
        writeByteArray(bitMask);
        writeIntArray(buildQueue);
        writeByte(cheatCode);
        // The setValue call must come before reading GameBase.visible, because the byte written is
        // whatever visible holds after it.
        GameBase.setValue(41, 0);
        writeByte(GameBase.visible);
        // Slot 3 leaves out this array entirely, so the layout of that slot differs from the
        // others after this point.
        if(slot != 3)
            writeIntArray(researchTree[8]);
        writeShort(cameraX);
        writeShort(cameraY);
        writeShort(selColorCount);
        writeShort(lightLineLength);
        writeShort(foreColorCount);
        // Unlike the shorts around it, this value is written as a full int.
        writeInt(conColorCount);
        writeShort(cColorCount);
        writeShort(lastColorCount);
        writeShort(paletteFrom);
        writeShort(ditherCount);
        writeShort(ditherIndex);
        writeShort(frameCount);
        writeByte(scrollIndex);
        writeByte(focusedLevel);
        writeShort(selLength);
        writeByte(animIndex);
        writeByteArrays(cellMarks);
        writeShortArray(resourceRates);
        writeInt(foodRate);
        writeInt(incomePerTurn);
        writeInt(incomeRate);
        writeInt(maintenanceTotal);
        writeShortArray(scienceCosts);
        writeByte(percentages);
        writeShort(anchorCellX);
        writeByte(lightSpeed);
        writeByte(treeWeight);
        writeByte(rainThreshold);
        writeByte(seasonIndex);
        writeByte(cropYield);
        writeShort(idleCount);
        writeByteArray(moistureData);
        writeShortArray(scoreTable);
        writeByteArray(byteBuffer);
        writeByteArrays(attackPlans);
        writeByte(padding);
        writeShort(keyLength);
        writeByte(repairProgress);
        writeByte(foodRate2);
        writeByte(keyState);
        writeShortGrids(entryTable);
        writeShortGrids(deathStats);
        writeByte(depthLevel);
        writeByteArrays(nationStatus);
        writeByte(bountyValue);
        writeByteArray(armyStances);
        writeByteArray(keyStates);
        writeByteArray(prevKeyStates);
        writeShortGrids(grassLayers);
        writeByteArray(boardCopy);
        int count;
        // The queue is stored as a count followed by each entry as a byte array; every entry must
        // be a byte[] or the cast throws ClassCastException.
        writeShort(count = messageQueue.size);
        for(int i = 0; i < count; i++)
        {
            writeByteArray((byte[])messageQueue.items[i]);
        }

        // The campaign block is present only when choice is 1; with any other choice the stream
        // continues directly with lives2.
        if(choice == 1)
        {
            writeByte(campaignProgress);
            writeShort(campaignLevel);
            writeByteArray(saveBytesA);
            writeByteArray(elevationData);
            writeByteArray(terrainData);
            writeShortArray(campaignScores);
            writeByteArray(campaignBytes);
            // Inline string-array encoding that follows the same -1 and 0 conventions as the other
            // writers.
            if(labels == null)
            {
                writeShort(-1);
            } else
            if(labels.length == 0)
            {
                writeShort(0);
            } else
            {
                writeShort(labels.length);
                for(int i = 0; i < labels.length; i++)
                    writeString(labels[i]);

            }
            writeBooleanGrids(blockedMap);
            writeBooleanGrids(itemOwned);
            writeBooleanArray(enabledRules);
            writeBit(alwaysAttack);
            writeBit(cityFlag);
            writeBit(flagB);
            writeBit(attackFlag);
            // Steps through each of the entries counted under key 62, selecting one with setValue
            // and then writing the flag that selection exposes.
            for(int i = 0; i < GameBase.countOf(62); i++)
            {
                GameBase.setValue(62, i);
                writeBit(GameBase.flag);
            }

            writeBit(hasLogText);
            writeShort(currentIndex3);
            // The hint text is written only when hasLogText is set, so the bit written just before
            // it tells a reader whether a string follows.
            if(hasLogText)
                writeString(hintBuilder.toString());
        }
        writeByte(lives2);
        // Each list is written as a short count followed by one writeEntity record per member,
        // with every member cast to Unit.
        writeShort(bonusList.size);
        for(int i = 0; i < bonusList.size; i++)
        {
            writeEntity((Unit)bonusList.items[i]);
        }

        writeShort(deadList.size);
        for(int i = 0; i < deadList.size; i++)
        {
            writeEntity((Unit)deadList.items[i]);
        }

        writeBit(flagR);
        writeBit(flagS);
        writeBit(fullscreen);
        // Each unit gets a common block of fields, then extra fields that depend on kind; units of
        // any other kind carry only the common block.
        writeShort(units.size);
        for(int i = 0; i < units.size; i++)
        {
            Unit unit = (Unit)units.items[i];
            writeByte(unit.unitType);
            writeByte(unit.hp);
            writeByte(unit.strength);
            writeByte(unit.kind);
            writeShortArray(unit.orders);
            writeByte(unit.fuel);
            writeByte(unit.ammo);
            writeByte(unit.speed);
            writeByte(unit.range);
            writeByte(unit.armor);
            writeByte(unit.cost);
            writeByte(unit.morale);
            writeBit(unit.fortified);
            writeBit(unit.sleeping);
            writeBit(unit.veteran);
            writeBit(unit.hidden);
            writeBit(unit.retreating);
            // True only for the unit that is currently selected, and only while it is unfinished
            // or the game is in mode 8.
            writeBit(selectedUnit == unit && (!unit.isFinished() || gameMode == 8));
            writeShort(unit.palette);
            writeShort(unit.animCounter);
            writeByte(unit.facing);
            // Kind 0 writes its own tail, and the continue skips the kind 1 branch.
            if(unit.kind == 0)
            {
                writeByte(unit.tag);
                writeByteArray(unit.payload);
                writeByteArray(unit.extra);
                writeByte(unit.mode);
                int taskKind;
                // A task kind of -1 means no task, and the task parameter and timer follow only
                // when a task exists.
                writeByte(taskKind = unit.task == null ? -1 : unit.task.kind);
                if(taskKind != -1)
                {
                    writeByte(unit.task.param(4));
                    writeShort(unit.task.timer);
                }
                continue;
            }
            if(unit.kind == 1)
            {
                writeByte(unit.city.kind());
                writeByte(unit.foodStock);
                writeByte(unit.shieldTurns);
                writeByte(unit.hunger);
                writeByte(unit.thirst);
                writeByte(unit.defense);
                writeByte(unit.attack);
                writeByte(unit.health);
                writeShort(unit.wealth);
                writeShort(unit.wealthRate);
                writeShort(unit.growth);
                writeShort(unit.decline);
                writeShort(unit.mood);
                writeShort(unit.stamina);
                writeByte(unit.rank);
                writeBit(unit.busy);
                int leadId;
                // A lead id of -1 means no lead, and the lead's rank follows only when one is
                // present.
                writeByte(leadId = unit.lead == null ? -1 : unit.lead.id);
                if(leadId != -1)
                    writeShort(unit.lead.rank);
            }
        }

        // Only the length of row 0 is recorded as the column count, while the loops below walk
        // each row by its own length.
        writeByte(tileGrid.length);
        writeByte(tileGrid[0].length);
        for(int row = 0; row < tileGrid.length; row++)
        {
            for(int col = 0; col < tileGrid[row].length; col++)
            {
                Tile tile = tileGrid[row][col];
                writeByte(tile.tileX);
                writeByte(tile.tileY);
                writeByte(tile.terrain);
                writeByte(tile.owner);
                writeByte(tile.elevation);
                // The unit on a tile is stored as its position in units rather than as an object,
                // so a loader can relink it once all units exist.
                writeShort(units.indexOf(tile.unitRef, 0));
            }

        }

        // Visited and explored bits are written in a second full pass after all tile bytes, not
        // mixed into them.
        for(int row = 0; row < tileGrid.length; row++)
        {
            for(int col = 0; col < tileGrid[row].length; col++)
            {
                Tile tile = tileGrid[row][col];
                writeBit(tile.visited);
                writeBit(tile.explored);
            }

        }

        // Third pass: links that point across objects are written only now that both units and
        // tiles are serialized, each as a list position or -1 when absent.
        for(int i = 0; i < units.size; i++)
        {
            Unit unit = (Unit)units.items[i];
            writeShort(unit.targetTile != null ? units.indexOf(unit.targetTile, 0) : -1);
            if(unit.kind == 1)
            {
                int tileCount;
                // A kind 1 unit stores its tile count as one byte, followed by a near-coordinate
                // pair for each tile.
                writeByte(tileCount = unit.tiles.size);
                if(tileCount > 0)
                {
                    for(int j = 0; j < tileCount; j++)
                    {
                        Tile tile = (Tile)unit.tiles.items[j];
                        writeByte(tile.nearX);
                        writeByte(tile.nearY);
                    }

                }
            } else
            if(unit.kind == 0)
            {
                writeShort(unit.homeTile != null ? units.indexOf(unit.homeTile, 0) : -1);
            }
        }

        String name = getDataFileName(slot);
        try
        {
            // Creates the store if it is missing. The first existing record is overwritten, and
            // when there is no record to enumerate, the thrown error falls through to adding a new
            // one. The store is closed either way.
            RecordStore recordstore = RecordStore.openRecordStore(name, true);
            try
            {
                recordstore.setRecord(recordstore.enumerateRecords(null, null, false).nextRecordId(), flagBytes, 0, writeIndex);
            }
            catch(Throwable _ex)
            {
                recordstore.addRecord(flagBytes, 0, writeIndex);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(Throwable _ex)
        {
            // If the store cannot be opened or written, the method ends quietly and the civ record
            // is left unchanged.
            return;
        }
        // A failed write returns above. Slot 3 never touches the saved-slots mask. For other
        // slots, the civ record is rewritten only the first time the bit for choice is set in
        // bytes[0].
        if(slot != 3 && !testBit(bytes[0], choice))
        {
            bytes[0] = (byte)(bytes[0] | 1 << choice);
            saveCivRecord();
        }
    }
}
