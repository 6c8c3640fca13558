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
    private static byte[] tileFlags = new byte[27];
    public static int[] buildQueue;
    private static boolean attackFlag;
    private static boolean cheatsEnabled = false;
    private static boolean cityFlag;
    private static int gameMode;
    private static boolean tutorialShown;
    private static int[] costTable;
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
    private static int readIndex;
    private static byte[] rawData;
    private static byte[] ownerBytes;
    private static byte[] bytes;
    private static byte[] flagBytes;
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
        // Clamps in order: lower tile bound, then upper bound, then 0. When the map is narrower
        // than the view, the upper bound falls below the lower one and the final max pins the
        // camera at 0. With tileWidth 16, minTileX 2 and maxTileX 40, cameraX is held in 32..312.
        cameraX = Utils.max(cameraX = Utils.min(cameraX = Utils.max(cameraX, minTileX * tileWidth), maxTileX * tileWidth - 320 - tileWidth / 2), 0);
        // Same for Y, except the top may sit 15 above row minTileY and -15 is the final floor.
        // With tileHeight 16, minTileY 0 and maxTileY 30, cameraY is held in -15..240.
        cameraY = Utils.max(cameraY = Utils.min(cameraY = Utils.max(cameraY, minTileY * tileHeight - 15), maxTileY * tileHeight - 240), -15);
    }

    private static void setReadBuffer(byte abyte0[])
    {
        readIndex = 0;
        rawData = abyte0;
    }

    private static byte readByte()
    {
        return rawData[readIndex++];
    }

    private static int readUnsignedByte()
    {
        return rawData[readIndex++] & 0xff;
    }

    private static int readUnsignedShort()
    {
        // Big-endian, high byte first. The flagBytes readers and writers use the opposite order,
        // low byte first, so the two formats cannot share helpers.
        return (rawData[readIndex++] & 0xff) << 8 | rawData[readIndex++] & 0xff;
    }

    private static void saveSysRecord()
    {
        // ownerBytes[0] is replaced only when bytes[122] is not 2; otherwise the value already
        // held is written.
        if(bytes[122] != 2)
            ownerBytes[0] = (byte)lastSysByte;
        Utils.writeRecord("sys", ownerBytes);
    }

    private static void deleteStore(String s)
    {
        try
        {
            // Deletes only when the lookup finds the store, and any error is ignored, so resetting
            // works whether or not the store exists.
            if(Utils.recordExists(s) != null)
                RecordStore.deleteRecordStore(s);
        }
        catch(Throwable _ex) { }
    }

    private static void saveCivRecord()
    {
        Utils.writeRecord("civ", bytes);
    }

    private static void resetSaves()
    {
        // Every byte except index 122 is cleared, so that value survives a reset.
        for(int k2 = 0; k2 < bytes.length; k2++)
            if(k2 != 122)
                bytes[k2] = 0;

        deleteStore("ipl");
        deleteStore("wtr");
        deleteStore("qpl");
        // The reset record is written with byte 4 already set to 1.
        setSaveByte(4, 1);
        saveCivRecord();
    }

    private static void writeByteArray(byte abyte0[])
    {
        if(abyte0 == null)
        {
            // Length prefix used by every array writer: -1 for null, 0 for empty, else the element
            // count. The count travels as 16 bits and is read back as a signed short. Counts of
            // 32768 to 65534 come back negative, and 65535 comes back as null.
            writeShort(-1);
            return;
        }
        if(abyte0.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(abyte0.length);
        for(int i2 = 0; i2 < abyte0.length; i2++)
            writeByte(abyte0[i2]);

    }

    private static void writeString(String s)
    {
        char ac[];
        if((ac = s != null ? s.toCharArray() : null) == null)
        {
            writeShort(-1);
            return;
        }
        if(ac.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(ac.length);
        // Each char is stored as a full 16-bit unit, so any char value reads back unchanged.
        for(int i2 = 0; i2 < ac.length; i2++)
            writeShort(ac[i2]);

    }

    private static void writeByteArrays(byte aabyte0[][])
    {
        if(aabyte0 == null)
        {
            writeShort(-1);
            return;
        }
        if(aabyte0.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(aabyte0.length);
        for(int i2 = 0; i2 < aabyte0.length; i2++)
            writeByteArray(aabyte0[i2]);

    }

    private static void writeBooleanGrids(boolean aflag[][])
    {
        if(aflag == null)
        {
            writeShort(-1);
            return;
        }
        if(aflag.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(aflag.length);
        for(int i2 = 0; i2 < aflag.length; i2++)
            writeBooleanArray(aflag[i2]);

    }

    private static void writeShortGrids(short aword0[][])
    {
        if(aword0 == null)
        {
            writeShort(-1);
            return;
        }
        if(aword0.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(aword0.length);
        for(int i2 = 0; i2 < aword0.length; i2++)
            writeShortArray(aword0[i2]);

    }

    private static void writeBooleanArray(boolean aflag[])
    {
        if(aflag == null)
        {
            writeShort(-1);
            return;
        }
        if(aflag.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(aflag.length);
        for(int i2 = 0; i2 < aflag.length; i2++)
            writeBit(aflag[i2]);

    }

    private static void writeShortArray(short aword0[])
    {
        if(aword0 == null)
        {
            writeShort(-1);
            return;
        }
        if(aword0.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(aword0.length);
        for(int i2 = 0; i2 < aword0.length; i2++)
            writeShort(aword0[i2]);

    }

    private static void writeIntArray(int ai[])
    {
        if(ai == null)
        {
            writeShort(-1);
            return;
        }
        if(ai.length == 0)
        {
            writeShort(0);
            return;
        }
        writeShort(ai.length);
        for(int i2 = 0; i2 < ai.length; i2++)
            writeInt(ai[i2]);

    }

    private static byte[] readByteArray()
    {
        short word0;
        // The short cast restores the sign, so the 0xFFFF written for null compares equal to -1.
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        byte abyte0[] = new byte[word0];
        for(int i2 = 0; i2 < word0; i2++)
            abyte0[i2] = readBufferByte();

        return abyte0;
    }

    private static byte[][] readByteArrays()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        byte aabyte0[][] = new byte[word0][];
        for(int i2 = 0; i2 < word0; i2++)
            aabyte0[i2] = readByteArray();

        return aabyte0;
    }

    private static boolean[][] readBooleanGrids()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        boolean aflag[][] = new boolean[word0][];
        for(int i2 = 0; i2 < word0; i2++)
            aflag[i2] = readBooleanArray();

        return aflag;
    }

    private static short[][] readShortGrids()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        short aword0[][] = new short[word0][];
        for(int i2 = 0; i2 < word0; i2++)
            aword0[i2] = readShortArray();

        return aword0;
    }

    private static boolean[] readBooleanArray()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        boolean aflag[] = new boolean[word0];
        for(int i2 = 0; i2 < word0; i2++)
            aflag[i2] = readBufferBit();

        return aflag;
    }

    private static short[] readShortArray()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        short aword0[] = new short[word0];
        for(int i2 = 0; i2 < word0; i2++)
            aword0[i2] = (short)readBufferShort();

        return aword0;
    }

    private static int[] readIntArray()
    {
        short word0;
        if((word0 = (short)readBufferShort()) == -1)
            return null;
        int ai[] = new int[word0];
        for(int i2 = 0; i2 < word0; i2++)
            ai[i2] = readBufferInt();

        return ai;
    }

    private static String readString()
    {
        short word0;
        char ac[];
        if((word0 = (short)readBufferShort()) == -1)
            ac = null;
        else
        {
            ac = new char[word0];
            for(int i2 = 0; i2 < word0; i2++)
                ac[i2] = (char)readBufferShort();

        }
        // A null prefix gives null, while a zero-length prefix gives an empty string.
        if(ac == null)
            return null;
        return String.valueOf(ac);
    }

    private static void saveGame(int n)
    {
        // Runs before the buffer is built, so its effects are part of what gets written.
        if(choice == 1 && gameMode == 22)
        {
            int ai[] = new int[4];
            ai[0] = 3;
            ai[1] = -1;
            ai[2] = 13;
            ai[3] = 19;
            closeMatchingSlots(29, ai);
        }
        // A fresh 10000-byte buffer for each save, grown in 10000-byte steps when the state is
        // larger.
        flagBytes = new byte[10000];
        resetWriteCursor();
        // The order of writes here is the record format. A loader must make a read of the same
        // kind, in the same order, for every write. Adding, removing or moving a field changes the
        // layout of every save.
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
        // This bit is computed from two fields at save time rather than stored as its own field.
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
        // setValue runs before GameBase.visible is read, so the byte written reflects the state
        // after the call.
        GameBase.setValue(41, 0);
        writeByte(GameBase.visible);
        // This int array is left out for slot 3, so a reader must skip it for that slot too.
        if(n != 3)
            writeIntArray(researchTree[8]);
        writeShort(cameraX);
        writeShort(cameraY);
        writeShort(selColorCount);
        writeShort(lightLineLength);
        writeShort(foreColorCount);
        // The only 32-bit value in this run of shorts.
        writeInt(conColorCount);
        writeShort(cColorCount);
        writeShort(lastColorCount);
        writeShort(paletteFrom);
        writeShort(ditherCount);
        writeShort(ditherIndex);
        writeShort(frameCount);
        writeByte(scrollIndex);
        // writeByte keeps only the low 8 bits, so -1 is stored as 0xFF. Fields that may be -1 must
        // be read back with the signed readBufferByte. Likewise every writeShort value must fit in
        // 16 bits.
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
        // Messages go out as a 16-bit count followed by each entry as a byte array.
        writeShort(count = messageQueue.size);
        for(int i2 = 0; i2 < count; i2++)
        {
            writeByteArray((byte[])messageQueue.items[i2]);
        }

        // The campaign block exists only when choice is 1; a reader must test the same condition.
        if(choice == 1)
        {
            writeByte(campaignProgress);
            writeShort(campaignLevel);
            writeByteArray(saveBytesA);
            writeByteArray(elevationData);
            writeByteArray(terrainData);
            writeShortArray(campaignScores);
            writeByteArray(campaignBytes);
            String as[];
            if((as = labels) == null)
            {
                writeShort(-1);
            } else
            if(as.length == 0)
            {
                writeShort(0);
            } else
            {
                writeShort(as.length);
                for(int j2 = 0; j2 < as.length; j2++)
                    writeString(as[j2]);

            }
            writeBooleanGrids(blockedMap);
            writeBooleanGrids(itemOwned);
            writeBooleanArray(enabledRules);
            writeBit(alwaysAttack);
            writeBit(cityFlag);
            writeBit(flagB);
            writeBit(attackFlag);
            // Writes one bit per index of group 62, selecting each index through setValue before
            // GameBase.flag is read.
            for(int k2 = 0; k2 < GameBase.countOf(62); k2++)
            {
                GameBase.setValue(62, k2);
                writeBit(GameBase.flag);
            }

            writeBit(hasLogText);
            writeShort(currentIndex3);
            // The hint text follows only when hasLogText is set, which is why that bit is written
            // first.
            if(hasLogText)
                writeString(hintBuilder.toString());
        }
        writeByte(lives2);
        writeShort(bonusList.size);
        for(int l2 = 0; l2 < bonusList.size; l2++)
        {
            writeEntity((Unit)bonusList.items[l2]);
        }

        writeShort(deadList.size);
        for(int i3 = 0; i3 < deadList.size; i3++)
        {
            writeEntity((Unit)deadList.items[i3]);
        }

        writeBit(flagR);
        writeBit(flagS);
        writeBit(fullscreen);
        writeShort(units.size);
        for(int j3 = 0; j3 < units.size; j3++)
        {
            Unit e1 = (Unit)units.items[j3];
            writeByte(e1.unitType);
            writeByte(e1.hp);
            writeByte(e1.strength);
            writeByte(e1.kind);
            writeShortArray(e1.orders);
            writeByte(e1.fuel);
            writeByte(e1.ammo);
            writeByte(e1.speed);
            writeByte(e1.range);
            writeByte(e1.armor);
            writeByte(e1.cost);
            writeByte(e1.morale);
            writeBit(e1.fortified);
            writeBit(e1.sleeping);
            writeBit(e1.veteran);
            writeBit(e1.hidden);
            writeBit(e1.retreating);
            // At most one unit gets this bit: the selected one, and only while it is not finished
            // or gameMode is 8.
            writeBit(selectedUnit == e1 && (!e1.isFinished() || gameMode == 8));
            writeShort(e1.palette);
            writeShort(e1.animCounter);
            writeByte(e1.facing);
            // Kind-specific fields follow. Units of any other kind stop after the common fields.
            if(e1.kind == 0)
            {
                writeByte(e1.tag);
                writeByteArray(e1.payload);
                writeByteArray(e1.extra);
                writeByte(e1.mode);
                int taskKind;
                // -1 marks no task, and then the task fields are left out.
                writeByte(taskKind = e1.task == null ? -1 : e1.task.kind);
                if(taskKind != -1)
                {
                    writeByte(e1.task.param(4));
                    writeShort(e1.task.timer);
                }
                continue;
            }
            if(e1.kind == 1)
            {
                writeByte(e1.city.kind());
                writeByte(e1.foodStock);
                writeByte(e1.shieldTurns);
                writeByte(e1.hunger);
                writeByte(e1.thirst);
                writeByte(e1.defense);
                writeByte(e1.attack);
                writeByte(e1.health);
                writeShort(e1.wealth);
                writeShort(e1.wealthRate);
                writeShort(e1.growth);
                writeShort(e1.decline);
                writeShort(e1.mood);
                writeShort(e1.stamina);
                writeByte(e1.rank);
                writeBit(e1.busy);
                int leadId;
                // -1 marks no lead; the lead rank follows only otherwise.
                writeByte(leadId = e1.lead == null ? -1 : e1.lead.id);
                if(leadId != -1)
                    writeShort(e1.lead.rank);
            }
        }

        // Each grid dimension goes out as a single byte, so it must stay below 256, and the grid
        // needs at least one row for tileGrid[0].
        writeByte(tileGrid.length);
        writeByte(tileGrid[0].length);
        for(int k3 = 0; k3 < tileGrid.length; k3++)
        {
            for(int l3 = 0; l3 < tileGrid[k3].length; l3++)
            {
                Tile h1 = tileGrid[k3][l3];
                writeByte(h1.tileX);
                writeByte(h1.tileY);
                writeByte(h1.terrain);
                writeByte(h1.owner);
                writeByte(h1.elevation);
                // Units on tiles are stored as their position in units, so the order of units must
                // stay the same from the unit loop through the reference loop below.
                writeShort(units.indexOf(h1.unitRef, 0));
            }

        }

        // Visited and explored flags go in a separate pass, two bits per tile, packed across tile
        // boundaries.
        for(int l3 = 0; l3 < tileGrid.length; l3++)
        {
            for(int m3 = 0; m3 < tileGrid[l3].length; m3++)
            {
                Tile h3 = tileGrid[l3][m3];
                writeBit(h3.visited);
                writeBit(h3.explored);
            }

        }

        // References from units to tiles are written after every unit and the whole grid, as
        // positions in units, with -1 for none.
        for(int j4 = 0; j4 < units.size; j4++)
        {
            Unit e2 = (Unit)units.items[j4];
            writeShort(e2.targetTile != null ? units.indexOf(e2.targetTile, 0) : -1);
            if(e2.kind == 1)
            {
                int tileCount;
                // The tile count is a single byte, so a city must not hold more than 255 tiles.
                writeByte(tileCount = e2.tiles.size);
                if(tileCount > 0)
                {
                    for(int i2 = 0; i2 < tileCount; i2++)
                    {
                        Tile h4 = (Tile)e2.tiles.items[i2];
                        writeByte(h4.nearX);
                        writeByte(h4.nearY);
                    }

                }
            } else
            if(e2.kind == 0)
            {
                writeShort(e2.homeTile != null ? units.indexOf(e2.homeTile, 0) : -1);
            }
        }

        String s = getDataFileName(n);
        byte abyte1[] = flagBytes;
        int k4 = writeIndex;
        int l4 = 0;
        byte abyte2[] = abyte1;
        String s2 = s;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s2, true);
            try
            {
                // The store keeps a single record: the first existing record is overwritten, and
                // when the store is empty the enumeration has no next id and throws, so the catch
                // adds the first record. Only the written prefix, writeIndex bytes, is stored, not
                // the whole buffer.
                recordstore.setRecord(recordstore.enumerateRecords(null, null, false).nextRecordId(), abyte2, l4, k4);
            }
            catch(Throwable _ex)
            {
                recordstore.addRecord(abyte2, l4, k4);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(Throwable _ex)
        {
            return;
        }
        // A failed write returns above. Slot 3 never touches the saved-slots mask. For other
        // slots, the civ record is rewritten only the first time the bit for choice is set in
        // bytes[0].
        if(n != 3 && !testBit(bytes[0], choice))
        {
            bytes[0] = (byte)(bytes[0] | 1 << choice);
            saveCivRecord();
        }
    }
}
