/*
 * Drives the screen state machine and the resource loader. handleEvent takes a screen id and an
 * event (enter, leave, update or paint). It paints the shared background layers, runs the case for
 * that screen, and then either tests map triggers or paints overlays. A screen change is stored in
 * nextScreen and applied by applyScreenSwitch, which keeps a five-slot history. Loading screen 3
 * works in time slices: it marks loaded entries for release, re-requests what the target needs
 * through requestEntry, frees whatever stayed unrequested, then reads the packs in ascending
 * number, with per-entry flag words in MainCanvas.entryFlags carrying the state between passes.
 * Map, unit-type and tile-type data are decoded from byte streams, and the unit and economy
 * routines advance unit action phases and the player's totals.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLogic
{
    // Resource entry state: bit 0 = load requested, bit 1 = release pending, bit 2 = loaded.
    // The low 12 bits hold the state, the high 16 bits a palette mask.
    public static final int setFlagBits(int pack, int entry, int bits)
    {
        return MainCanvas.entryFlags[pack][entry] = MainCanvas.entryFlags[pack][entry] & ~0xfff | bits & 0xfff;
    }

    /**
     * Strips the palette mask so callers can test the state values 1, 2 and 4 directly against the
     * result.
     */
    public static final int getFlagBits(int pack, int entry)
    {
        return MainCanvas.entryFlags[pack][entry] & 0xfff;
    }

    /**
     * Moves an entry from requested to loaded. The -2 mask clears value 1 and value 4 is then set,
     * while the release-pending value and the palette mask stay as they were. Example: a state of
     * 13 becomes 12.
     */
    static void markLoaded(int pack, int entry)
    {
        MainCanvas.entryFlags[pack][entry] = MainCanvas.entryFlags[pack][entry] & -2;
        MainCanvas.entryFlags[pack][entry] = MainCanvas.entryFlags[pack][entry] | 4;
    }

    /**
     * Tests the cursor against a rectangle given as x, y, width, height. The comparisons are
     * strict, so the border itself counts as outside. Example: for {10, 10, 20, 20}, only cursor
     * positions 11 to 29 on each axis match.
     */
    public static final boolean pointerInside(short[] rect)
    {
        if (MainCanvas.cursorX > rect[0] && MainCanvas.cursorX < rect[0] + rect[2] && MainCanvas.cursorY > rect[1] && MainCanvas.cursorY < rect[1] + rect[3])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Events: 0 = enter, 1 = leave, 2 = update, 3 = paint.
    public static final void handleEvent(int screen, int event)
    {
        // When a full redraw is pending, UnitAI.clearScreenFlags runs first, whatever the event
        // type.
        if (MainCanvas.needsRedraw)
        {
            UnitAI.clearScreenFlags();
        }

        if (event == 2);
        else if (event == 3)
        {
            // The shared layers are painted before the screen's own paint case, in this order: a
            // cleared background when screenFlags has 16, the background layer when it has 8, and
            // a bar plus a centred image when it has 4. applyScreenSwitch resets screenFlags and
            // sets only 8, and only for screens 2, 4, 9, 14, 15 and 18.
            if ((MainCanvas.screenFlags & 16) != 0)
            {
                MainCanvas.setColor(0);
                MainCanvas.drawBackground(0, 0, 128, 128);
            }

            if ((MainCanvas.screenFlags & 8) != 0)
            {
                // On the dialog screen over a running level, a full-screen bar replaces the
                // background layer. On the main menu the background layer is drawn only when a
                // full redraw is pending.
                if (MainCanvas.currentScreen == 11 && MainCanvas.mode == 0 && MainCanvas.levelReady)
                {
                    GameScreen.drawBar(0, 0, 128, 128, 993384);
                }
                else if (MainCanvas.currentScreen != 4 || MainCanvas.needsRedraw)
                {
                    MainCanvas.drawImage(MainCanvas.graphics, MainCanvas.backgroundLayer, 0, 0, Graphics.TOP | Graphics.LEFT, false);
                }
            }

            if ((MainCanvas.screenFlags & 4) != 0)
            {
                GameScreen.drawBar(0, 0, 128, 128, 0);
                MainCanvas.drawImage(MainCanvas.graphics, null, 64, 5, Graphics.TOP | Graphics.HCENTER, false);
            }

            // paintTiles runs with false here, before the screen's own drawing. At the end of this
            // method it runs again with true, except on screens 13 and 4.
            MainCanvas.paintTiles(MainCanvas.graphics, false);
        }

        switch (screen)
        {
            case 1:
                switch (event)
                {
                    case 0:
                        MainCanvas.animSpeed = 33;
                        // Startup entry. One flag array is sized per pack id, indexed by the
                        // number after the slash, so these counts bound the entry numbers each
                        // pack can track. requestEntry and markLoaded index into these arrays, so
                        // they must exist before any sprite is loaded. Pack /9 gets no entries,
                        // since its data is read with readData and is never flagged.
                        MainCanvas.entryFlags = new int[11][];
                        MainCanvas.entryFlags[0] = new int[0];
                        MainCanvas.entryFlags[parsePackId("/1")] = new int[2];
                        MainCanvas.entryFlags[parsePackId("/2")] = new int[2];
                        MainCanvas.entryFlags[parsePackId("/3")] = new int[18];
                        MainCanvas.entryFlags[parsePackId("/4")] = new int[37];
                        MainCanvas.entryFlags[parsePackId("/5")] = new int[86];
                        MainCanvas.entryFlags[parsePackId("/6")] = new int[16];
                        MainCanvas.entryFlags[parsePackId("/7")] = new int[2];
                        MainCanvas.entryFlags[parsePackId("/8")] = new int[11];
                        MainCanvas.entryFlags[parsePackId("/9")] = new int[0];
                        MainCanvas.entryFlags[parsePackId("/10")] = new int[16];
                        // The 128x128 screen size and layer 0 are set up before the background
                        // layer is taken from Sprite2 and installed.
                        Sprite2.setScreenSize(128, 128);
                        Sprite2.initLayers(0, 15, 15, 128, 128, 0);
                        MainCanvas.setBackground(MainCanvas.backgroundLayer = Sprite2.getLayer(0));
                        // Sprite 3 of /4 is read while the pack is open, because loadSprite reads
                        // from the open pack. The sprite is then wrapped in an animation centred
                        // at 64, 64.
                        MainCanvas.openPack("/4");
                        loadSprite(parsePackId("/4"), MainCanvas.sprites, 3, 12, -1);
                        MainCanvas.closePack();
                        MainCanvas.animations[1] = new Sprite2(MainCanvas.sprites[3], 64, 64);
                        MainCanvas.animations[1].setAnim(0, 1, true);
                        UnitUtil.initSoundSlots();
                        MainCanvas.initSplash();
                        MainCanvas.needsRedraw = true;
                        break;

                    case 1:
                        // Passing null as the animation array makes releaseSprite skip its scan,
                        // so animation slot 1 is cleared here by hand.
                        releaseSprite(MainCanvas.sprites, 3, null);
                        MainCanvas.animations[1] = null;
                        break;

                    case 2:
                        // While the intro animation runs, it advances by animSpeed on each update.
                        // On the tick it finishes, initGame loads the base resources and timer 0
                        // starts for 4000 ms. The break stops that same tick from also testing the
                        // timer.
                        if (!MainCanvas.animations[1].isFinished())
                        {
                            MainCanvas.animations[1].update(MainCanvas.animSpeed);

                            if (MainCanvas.animations[1].isFinished())
                            {
                                initGame();
                                GameScreen.startTimer(0, 4000L, -1);
                            }

                            break;
                        }

                        // After the animation, each expiry of timer 0 moves the splash on. The
                        // first shows frame 1 of sprite 3 for another 4000 ms. The second starts
                        // loading towards screen 2 with no wait for a key.
                        if (GameScreen.isTimerExpired(0))
                        {
                            if (MainCanvas.splashFrame == 0)
                            {
                                MainCanvas.needsRedraw = true;
                                MainCanvas.splashFrame = 1;
                                GameScreen.startTimer(0, 4000L, -1);
                            }
                            else
                            {
                                startGame(2, MainCanvas.defaultPacks, false);
                            }
                        }

                        break;

                    case 3:
                        // Painting happens only when needsRedraw is set. Once the animation has
                        // finished, a still frame of sprite 3 chosen by splashFrame replaces it.
                        if (MainCanvas.needsRedraw)
                        {
                            GameScreen.drawBar(0, 0, 128, 128, 0);

                            if (MainCanvas.animations[1].isFinished())
                            {
                                MainCanvas.sprites[3].drawFrame(MainCanvas.graphics, MainCanvas.splashFrame, 64, 64, 0);
                            }
                            else
                            {
                                MainCanvas.animations[1].render();
                            }

                            MainCanvas.needsRedraw = false;
                        }

                        break;
                }

                break;

            case 2:
                switch (event)
                {
                    case 0:
                        GameScreen.renderBackgroundScene(14);
                        break;

                    case 2:
                        // Coming straight from the loading screen (3) shows message 1070.
                        // Otherwise key 5 opens the main menu, screen 4.
                        if (MainCanvas.previousScreen == 3)
                        {
                            MainCanvas.showMessage(6, 0, 1070);
                        }
                        else if (MainCanvas.pollKey() == 5)
                        {
                            MainCanvas.setScreen(4, true, true);
                        }

                        break;

                    case 3:
                        // Text 1055 blinks with isPromptBlinkOn. Text 1375 and frame 1 of sprite
                        // 35 are drawn on every paint.
                        if (isPromptBlinkOn())
                        {
                            MainCanvas.drawWrappedText(MainCanvas.getText(1055), 64, 99, 118, Graphics.TOP | Graphics.LEFT);
                        }

                        MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1375), 64, 118, Graphics.TOP | Graphics.HCENTER);
                        MainCanvas.sprites[35].drawFrame(MainCanvas.graphics, 1, 32, 64, Graphics.TOP);
                }

                break;

            case 3:
                switch (event)
                {
                    case 0:
                        // Entering the loading screen resets the per-level state: selection and
                        // targets, scroll and cursor, counters and flags. It also empties the city
                        // name, message and event-done tables, so each load starts from the same
                        // values.
                        MainCanvas.loadingActive = true;
                        MainCanvas.menuIndex = 0;
                        MainCanvas.cursorLocked = false;
                        MainCanvas.pathTarget = null;
                        MainCanvas.moveTarget = null;
                        MainCanvas.attackTarget = null;
                        MainCanvas.selectedUnit = null;
                        MainCanvas.selectedCity = null;
                        MainCanvas.scrollX = 0;
                        MainCanvas.scrollY = 0;
                        MainCanvas.cursorTileX = 0;
                        MainCanvas.cursorTileY = 0;
                        MainCanvas.messageTimer = 0;
                        MainCanvas.turnsElapsed = 0;
                        MainCanvas.highlightX = -1;
                        MainCanvas.highlightY = -1;
                        MainCanvas.highlightType = -1;
                        MainCanvas.objectiveCount = 0;
                        MainCanvas.score = 0;
                        MainCanvas.autoScroll = true;
                        MainCanvas.gameOver = false;
                        MainCanvas.victory = false;
                        MainCanvas.turnEnded = false;
                        MainCanvas.resumeRequested = false;
                        MainCanvas.showHints = true;
                        MainCanvas.eventsEnabled = true;

                        for (int index = 0; index < MainCanvas.cityNames.length; ++index)
                        {
                            MainCanvas.cityNames[index] = null;
                        }

                        for (int index = 0; index < MainCanvas.messages.length; ++index)
                        {
                            MainCanvas.messages[index] = null;
                        }

                        for (int index = 0; index < MainCanvas.eventDone.length; ++index)
                        {
                            MainCanvas.eventDone[index] = false;
                        }

                        MainCanvas.cursorEnabled = true;

                        // Level 5 starts with the pointer cursor disabled and parked at 34, 64.
                        if (MainCanvas.level == 5)
                        {
                            MainCanvas.cursorEnabled = false;
                            MainCanvas.cursorX = 34;
                            MainCanvas.cursorY = 64;
                        }

                        // Difficulty is fixed by level: 3 for levels 3, 10 and 11; 4 for 12 and
                        // 13; 0 for 4, 5, 6 and any level not listed. Level 2 keeps the difficulty
                        // it already had.
                        switch (MainCanvas.level)
                        {
                            case 2:
                                break;

                            case 3:
                                MainCanvas.difficulty = 3;
                                break;

                            case 4:
                                MainCanvas.difficulty = 0;
                                break;

                            case 5:
                                MainCanvas.difficulty = 0;
                                break;

                            case 6:
                                MainCanvas.difficulty = 0;
                                break;

                            case 10:
                                MainCanvas.difficulty = 3;
                                break;

                            case 11:
                                MainCanvas.difficulty = 3;
                                break;

                            case 12:
                                MainCanvas.difficulty = 4;
                                break;

                            case 13:
                                MainCanvas.difficulty = 4;
                                break;

                            default:
                                MainCanvas.difficulty = 0;
                        }

                        // showStatus uses loadTarget to decide whether the level title appears on
                        // loading panel group 38.
                        showStatus(MainCanvas.loadTarget);
                        MainCanvas.resetView();

                        // If a level is already running, the game screen's leave handler (event 1)
                        // runs before its data is replaced.
                        if (MainCanvas.levelReady)
                        {
                            GameScreen.handleGame(1);
                        }

                        // The loader state is reset: request and progress counters for the 11 pack
                        // ids, and every queue slot to -1. loadingPack starts at -1 so that the
                        // first update runs the request-and-release pass.
                        MainCanvas.loadFinished = false;
                        GameUtil.clearAll();
                        GameScreen.renderBackgroundScene(3);
                        MainCanvas.packRequests = new int[11];
                        MainCanvas.packProgress = new int[11];
                        MainCanvas.loadingPack = -1;

                        for (int index = 0; index < MainCanvas.queue.length; ++index)
                        {
                            MainCanvas.queue[index] = -1;
                        }

                        MainCanvas.turnPhase = 0;
                        MainCanvas.needsRedraw = true;
                        break;

                    case 2:
                        // When loading has ended with waitAfterLoad set, the screen waits for key
                        // 5 and then switches to loadTarget.
                        if (MainCanvas.loadFinished)
                        {
                            if (MainCanvas.pollKey() == 5)
                            {
                                MainCanvas.setScreen(MainCanvas.loadTarget, true, true);
                            }

                            break;
                        }

                        // Each update spends about loadSliceMillis in the loop below. The do-while
                        // runs at least one pass even when the slice is zero.
                        long startTime = System.currentTimeMillis();

                        // Load one resource entry at a time until the time slice runs out.
                        do
                        {
                            // This pass runs only while loadingPack is -1. It flags every loaded
                            // entry as release pending and re-requests what the target needs.
                            // requestEntry clears the pending value on entries already loaded and
                            // counts new requests in packRequests. Every entry still pending is
                            // then freed.
                            if (MainCanvas.loadingPack == -1)
                            {
                                // Everything loaded so far is released unless requested again below.
                                for (int pack = 0; pack < MainCanvas.entryFlags.length; ++pack)
                                {
                                    for (int entry = 0; entry < MainCanvas.entryFlags[pack].length; ++entry)
                                    {
                                        // Example: /4 entry 31 is loaded during the splash with
                                        // state 4. Here it becomes 6, and it goes back to 4 when
                                        // it is requested again below, so it is kept.
                                        if ((MainCanvas.entryFlags[pack][entry] & 4) != 0)
                                        {
                                            MainCanvas.entryFlags[pack][entry] = MainCanvas.entryFlags[pack][entry] | 2;
                                        }
                                    }
                                }

                                // The entries below are requested for every target, and the switch
                                // that follows adds the target's own entries. Because requestEntry
                                // ORs in value 1, a state of 12 is stored as 13 and -1 is stored
                                // as 0xfff.
                                int target = MainCanvas.loadTarget;
                                requestEntry("/4", 31, 0, -1);
                                requestEntry("/4", 1, 12, -1);
                                requestEntry("/4", 0, 12, -1);
                                requestEntry("/2", 0, 12, -1);
                                requestEntry("/3", 0, 0, 0);
                                requestEntry("/3", 1, 0, 0);
                                requestEntry("/4", 16, 12, -1);
                                requestEntry("/4", 15, 12, -1);
                                requestEntry("/4", 34, 12, -1);
                                requestEntry("/10", 10, 0, 0);
                                MainCanvas.requestGroupSprites(38, 12);
                                requestEntry("/7", 1, -1, -1);

                                // Targets 2, 4 and 6 add two more entries. Target 5 adds /6 entry
                                // 13 and group 12. Targets 7 and 9 request the /3 entry numbered
                                // MainCanvas.level, many unit and tile sprites, /8 entry 0 and
                                // most /10 entries.
                                switch (target)
                                {
                                    case 2:
                                    case 4:
                                    case 6:
                                        requestEntry("/4", 35, 0, 0);
                                        requestEntry("/10", 0, 0, 0);
                                        break;

                                    case 5:
                                        requestEntry("/6", 13, 12, -1);
                                        MainCanvas.requestGroupSprites(12, 12);
                                        break;

                                    case 7:
                                    case 9:
                                        requestEntry("/3", MainCanvas.level, 0, 0);
                                        requestEntry("/6", 11, 16, -1);
                                        requestEntry("/6", 12, 12, -1);
                                        requestEntry("/4", 2, 12, -1);
                                        requestEntry("/4", 21, 12, -1);
                                        requestEntry("/4", 23, 12, -1);
                                        requestEntry("/4", 24, 12, -1);
                                        requestEntry("/4", 30, 12, -1);
                                        MainCanvas.requestGroupSprites(6, 12);
                                        MainCanvas.requestGroupSprites(8, 12);
                                        MainCanvas.requestGroupSprites(32, 12);
                                        MainCanvas.requestGroupSprites(34, 12);
                                        MainCanvas.requestGroupSprites(21, 12);
                                        MainCanvas.requestGroupSprites(26, 12);
                                        MainCanvas.requestGroupSprites(25, 12);
                                        MainCanvas.requestGroupSprites(14, 12);
                                        MainCanvas.requestGroupSprites(41, 12);
                                        MainCanvas.requestGroupSprites(18, 12);
                                        requestEntry("/4", 36, 12, -1);
                                        requestEntry("/4", 5, 16, -1);
                                        requestEntry("/4", 6, 12, -1);
                                        requestEntry("/6", 5, 12, -1);

                                        // Difficulty below 3 selects /6 entry 13, and 3 or more
                                        // selects entry 14. So levels 3, 10, 11, 12 and 13 take
                                        // entry 14.
                                        if (MainCanvas.difficulty < 3)
                                        {
                                            requestEntry("/6", 13, 12, -1);
                                        }
                                        else
                                        {
                                            requestEntry("/6", 14, 12, -1);
                                        }

                                        requestEntry("/6", 6, 12, -1);
                                        requestEntry("/6", 8, 12, -1);
                                        requestEntry("/6", 10, 12, -1);
                                        // Entries 1 and 2 of /6 get state 268, which is 256 + 12.
                                        // With value 1 added, they store 269.
                                        requestEntry("/6", 1, 268, -1);
                                        requestEntry("/6", 2, 268, -1);
                                        requestEntry("/6", 15, 12, -1);
                                        requestEntry("/8", 0, -1, -1);
                                        requestEntry("/10", 1, 0, 0);
                                        requestEntry("/10", 2, 0, 0);
                                        requestEntry("/10", 14, 0, 0);
                                        requestEntry("/10", 11, 0, 0);
                                        requestEntry("/10", 8, 0, 0);
                                        requestEntry("/10", 9, 0, 0);
                                        requestEntry("/10", 6, 0, 0);
                                        requestEntry("/10", 12, 0, 0);
                                        requestEntry("/10", 13, 0, 0);
                                        requestEntry("/10", 15, 0, 0);
                                        requestEntry("/10", 7, 0, 0);
                                        requestEntry("/10", 3, 0, 0);
                                        requestEntry("/10", 4, 0, 0);
                                        requestEntry("/10", 5, 0, 0);
                                        break;

                                    default:
                                        break;
                                }

                                // Release pass over every pack id. Packs /4, /6 and /2 free their
                                // pending sprites through releaseMarked, and /3, /7, /8 and /10
                                // are handled inline. Pack numbers 0, 1, 5 and 9 are left
                                // untouched.
                                releaseLoop:

                                for (int index = 0; index < MainCanvas.entryFlags.length; ++index)
                                {
                                    String path;

                                    if ((path = makePath(index)).equals("/4"))
                                    {
                                        MainCanvas.releaseMarked(parsePackId("/4"), MainCanvas.sprites, MainCanvas.animations);
                                    }
                                    else if (path.equals("/6"))
                                    {
                                        MainCanvas.releaseMarked(parsePackId("/6"), MainCanvas.unitSprites, null);
                                    }
                                    else if (path.equals("/2"))
                                    {
                                        MainCanvas.releaseMarked(parsePackId("/2"), MainCanvas.fonts, null);
                                    }
                                    else if (path.equals("/3"))
                                    {
                                        // The first /3 entry found pending loses both the loaded
                                        // and pending values. The tiles, triggers and unit list
                                        // are dropped, and the labelled continue moves on to the
                                        // next pack, so at most one /3 entry is cleared per pass.
                                        int pack = parsePackId("/3");

                                        for (int entry = 0; entry < MainCanvas.entryFlags[pack].length; ++entry)
                                        {
                                            int bits;

                                            if (((bits = getFlagBits(pack, entry)) & 2) != 0)
                                            {
                                                setFlagBits(pack, entry, bits & ~4 & ~2);
                                                MainCanvas.tiles = null;
                                                MainCanvas.triggers = null;
                                                MainCanvas.units.clear();
                                                continue releaseLoop;
                                            }
                                        }
                                    }
                                    else if (path.equals("/7"))
                                    {
                                        // A pending /7 entry loses its loaded value and its texts
                                        // are released. The pending value stays set. Since the
                                        // entry then has neither 1 nor 4, the next requestEntry
                                        // treats it as new and rebuilds the whole word.
                                        int pack = parsePackId("/7");

                                        for (int entry = 0; entry < MainCanvas.entryFlags[pack].length; ++entry)
                                        {
                                            int bits;

                                            if (((bits = getFlagBits(pack, entry)) & 2) != 0)
                                            {
                                                setFlagBits(pack, entry, bits & ~4);
                                                MainCanvas.releaseTexts(entry);
                                            }
                                        }
                                    }
                                    else if (path.equals("/8"))
                                    {
                                        // Scripts are dropped and every /8 flag word is zeroed on
                                        // each pass, even for an entry requested just above. The
                                        // /8 load step ignores the flags and reads all 11 entries
                                        // whenever packRequests counted a request.
                                        MainCanvas.scripts = null;
                                        int pack = parsePackId("/8");

                                        for (int entry = 0; entry < MainCanvas.entryFlags[pack].length; ++entry)
                                        {
                                            setFlagBits(pack, entry, 0);
                                        }
                                    }
                                    else if (path.equals("/10"))
                                    {
                                        // Sounds are unloaded through UnitUtil on every pass. The
                                        // /10 flag words are left unchanged here.
                                        UnitUtil.unloadSounds();
                                    }
                                }

                                // The collector is asked to run after the release pass, before new
                                // resources are read.
                                System.gc();
                            }
                            else if (MainCanvas.packRequests[MainCanvas.loadingPack] != 0)
                            {
                                // Load step. It runs only for a pack with at least one counted
                                // request. Each pass does one piece of work for that pack and then
                                // adds one to packProgress.
                                int pack;

                                // The /3 pack is read one requested entry per pass. Entry 0 holds
                                // unit types, entry 1 tile types, and any other entry a map.
                                // Because loadMap calls requestEntry for /6, pack /6 must be loaded
                                // after /3.
                                if ((pack = MainCanvas.loadingPack) == parsePackId("/3"))
                                {
                                    // Entries are scanned upward and one requested entry is read
                                    // per pass. When 0, 1 and the level entry are all requested,
                                    // the unit types and tile types are decoded before the map.
                                    for (int entry = 0; entry < MainCanvas.entryFlags[pack].length; ++entry)
                                    {
                                        if ((getFlagBits(pack, entry) & 1) != 0)
                                        {
                                            if (makePath(pack).equals("/3"))
                                            {
                                                MainCanvas.levelData = MainCanvas.readEntry(entry);

                                                if (entry == 0)
                                                {
                                                    loadUnitTypes(MainCanvas.levelData);
                                                }
                                                else if (entry == 1)
                                                {
                                                    loadTileTypes(MainCanvas.levelData);
                                                }
                                                else
                                                {
                                                    loadMap(MainCanvas.levelData);

                                                    // A restored game loads the save record for
                                                    // campaignType and then applies the save data
                                                    // returned for that type.
                                                    if (MainCanvas.restoringSave)
                                                    {
                                                        GameUtil.loadRecord(MainCanvas.campaignType, false);
                                                        MainCanvas.restoreSave(MainCanvas.getSaveData(MainCanvas.campaignType));
                                                    }

                                                    if (!MainCanvas.restoringSave)
                                                    {
                                                        // Civilizations 21 and 22 are replaced by random inactive ones (21 always by 0).
                                                        for (int civ = 21; civ < 23; ++civ)
                                                        {
                                                            int replacement;

                                                            // Random entries of civIds are drawn until one is
                                                            // not 4 and containsSide returns false for it. For
                                                            // civ 21 the drawn value is then discarded and 0 is
                                                            // used.
                                                            while ((replacement = MainCanvas.civIds[MainCanvas.randomInt(0, MainCanvas.civIds.length)]) == 4 || UnitUtil.containsSide(replacement))
                                                            {
                                                                ;
                                                            }

                                                            if (civ == 21)
                                                            {
                                                                replacement = 0;
                                                            }

                                                            // Only the first queue slot holding the placeholder
                                                            // is rewritten, and it is stored as a byte.
                                                            for (int slot = 0; slot < MainCanvas.queue.length; ++slot)
                                                            {
                                                                if (MainCanvas.queue[slot] == civ)
                                                                {
                                                                    MainCanvas.queue[slot] = (byte) replacement;
                                                                    break;
                                                                }
                                                            }

                                                            // Every unit whose owner (attribute 0) is the
                                                            // placeholder moves to the replacement.
                                                            for (int index = 0; index < MainCanvas.units.size; ++index)
                                                            {
                                                                Unit unit = (Unit) MainCanvas.units.elements[index];

                                                                if (unit.stats[0] == civ)
                                                                {
                                                                    unit.setStat(0, replacement);
                                                                }
                                                            }

                                                            // Each trigger has two parts, each a pair count
                                                            // followed by key-value pairs. position starts at
                                                            // the condition count. Then position += count * 2 +
                                                            // 1 skips the pairs and the action byte. Example:
                                                            // with one condition pair, the count is read at 1,
                                                            // the pairs sit at 2-3, and position becomes 2 + 3 =
                                                            // 5, the action count. Pairs with key 2 and the
                                                            // placeholder as value are rewritten.
                                                            for (int index = 0; index < MainCanvas.triggers.length; ++index)
                                                            {
                                                                short[] trigger = MainCanvas.triggers[index];
                                                                int position = 1;

                                                                for (int part = 0; part < 2; ++part)
                                                                {
                                                                    short count = trigger[position++];

                                                                    for (int pair = position; pair < position + (count << 1); pair += 2)
                                                                    {
                                                                        if (trigger[pair] == 2 && trigger[pair + 1] == civ)
                                                                        {
                                                                            trigger[pair + 1] = (short) replacement;
                                                                        }
                                                                    }

                                                                    position += count * 2 + 1;
                                                                }
                                                            }
                                                        }

                                                        // Side 4 is enqueued before the stockpile rows are
                                                        // created.
                                                        UnitUtil.enqueueSide(4);
                                                        // Only civs active at this point get a 14-entry
                                                        // unit-loss counter. For any other civ the row
                                                        // stays null.
                                                        MainCanvas.stockpile = new short[27][];

                                                        for (int civ = 0; civ < MainCanvas.stockpile.length; ++civ)
                                                        {
                                                            if (UnitUtil.containsSide(civ))
                                                            {
                                                                MainCanvas.stockpile[civ] = new short[14];
                                                            }
                                                        }
                                                    }

                                                    // Capitals are set up first and other cities second,
                                                    // so every capital is in place before the remaining
                                                    // cities are processed. A restored city keeps the
                                                    // name it was saved with: findFreeId would pass
                                                    // over the one it holds.
                                                    for (int index = 0; index < MainCanvas.units.size; ++index)
                                                    {
                                                        Unit unit;

                                                        if ((unit = (Unit) MainCanvas.units.elements[index]).kind == 0 && unit.isCapital())
                                                        {
                                                            if (!MainCanvas.restoringSave)
                                                            {
                                                                // Attribute 7 gets the id that findFreeId returns
                                                                // for the owner in attribute 0.
                                                                unit.setStat(7, GameUtil.findFreeId(unit.stats[0]));
                                                            }

                                                            unit.setCapital(true);
                                                        }
                                                    }

                                                    for (int index = 0; index < MainCanvas.units.size; ++index)
                                                    {
                                                        Unit unit;

                                                        if ((unit = (Unit) MainCanvas.units.elements[index]).kind == 0 && !unit.isCapital())
                                                        {
                                                            if (!MainCanvas.restoringSave)
                                                            {
                                                                unit.setStat(7, GameUtil.findFreeId(unit.stats[0]));
                                                            }

                                                            unit.setCapital(false);
                                                        }
                                                    }
                                                }
                                            }

                                            // Only the entry just read is marked loaded, and the
                                            // scan stops, so each pass reads one /3 entry.
                                            markLoaded(pack, entry);
                                            break;
                                        }
                                    }
                                }
                                else if (pack == parsePackId("/4"))
                                {
                                    // For /4, /6 and /2, a pass is a single loadNextSprite call
                                    // into that pack's array. For fonts, the returned slot then
                                    // gets its character map from data item 1 of the open pack.
                                    MainCanvas.loadNextSprite("/4", MainCanvas.sprites);
                                }
                                else if (pack == parsePackId("/2"))
                                {
                                    int index = MainCanvas.loadNextSprite("/2", MainCanvas.fonts);
                                    MainCanvas.fonts[index].setCharMap((short[]) MainCanvas.readData(1));
                                }
                                else if (pack == parsePackId("/6"))
                                {
                                    MainCanvas.loadNextSprite("/6", MainCanvas.unitSprites);
                                }
                                else if (pack == parsePackId("/7"))
                                {
                                    // Every requested /7 entry is loaded in a single pass, but
                                    // progress still rises by one. With two entries requested, the
                                    // second pass finds none left, because markLoaded cleared
                                    // value 1, and it only advances the counter.
                                    int interfacePack = parsePackId("/7");

                                    for (int entry = 0; entry < MainCanvas.entryFlags[interfacePack].length; ++entry)
                                    {
                                        if ((getFlagBits(interfacePack, entry) & 1) != 0)
                                        {
                                            markLoaded(interfacePack, entry);
                                            MainCanvas.loadTexts("/7", entry);
                                        }
                                    }
                                }
                                else if (pack == parsePackId("/8"))
                                {
                                    // The /8 pack is read whole in one pass: 11 entries go into a
                                    // fresh scripts array, whatever the flag state.
                                    MainCanvas.scripts = new byte[11][];

                                    for (int entry = 0; entry < 11; ++entry)
                                    {
                                        MainCanvas.scripts[entry] = MainCanvas.readEntry(entry);
                                    }
                                }
                                else if (pack == parsePackId("/10"))
                                {
                                    // One sound per pass. The lowest entry still flagged as
                                    // requested is read, and its sounds slot is cleared. Empty
                                    // data leaves soundData untouched, but the entry is still
                                    // marked loaded. If no entry is flagged, the pass throws a
                                    // RuntimeException.
                                    int soundPack = parsePackId("/10");
                                    int entry = 0;

                                    while (true)
                                    {
                                        if (entry >= MainCanvas.entryFlags[soundPack].length)
                                        {
                                            throw new RuntimeException("No sounds for loading!");
                                        }

                                        if ((getFlagBits(soundPack, entry) & 1) != 0)
                                        {
                                            byte[] data;

                                            if ((data = MainCanvas.readEntry(entry)).length > 0)
                                            {
                                                MainCanvas.soundData[entry] = data;
                                                MainCanvas.sounds[entry] = null;
                                            }

                                            markLoaded(soundPack, entry);
                                            break;
                                        }

                                        ++entry;
                                    }
                                }

                                // Progress counts passes, not entries. The pack is done when
                                // progress equals its packRequests value.
                                MainCanvas.packProgress[MainCanvas.loadingPack]++;
                            }

                            // The loader moves to the next pack after the release pass, or once
                            // the current pack's progress reaches its request count. Every advance
                            // ends the slice through break, so a pack with no requests still costs
                            // one update. Example: packRequests 0 gives progress 0 == 0, so the
                            // following update moves past it.
                            if (MainCanvas.loadingPack == -1 || MainCanvas.packProgress[MainCanvas.loadingPack] == MainCanvas.packRequests[MainCanvas.loadingPack])
                            {
                                // Loading is complete when loadingPack reaches the length of
                                // packWeights. With waitAfterLoad set, element 8 gets text 1055
                                // and the screen waits for a key. Otherwise it switches to
                                // loadTarget at once.
                                if (++MainCanvas.loadingPack == MainCanvas.packWeights.length)
                                {
                                    if (MainCanvas.waitAfterLoad)
                                    {
                                        MainCanvas.loadFinished = true;
                                        MainCanvas.setElementTextId(38, 8, 1055);
                                        break;
                                    }

                                    MainCanvas.setScreen(MainCanvas.loadTarget, true, true);
                                    break;
                                }

                                // A pack is opened as "/" plus its number, and only when something
                                // in it was requested. Packs are visited in ascending number,
                                // which is why /6 follows /3.
                                if (MainCanvas.packRequests[MainCanvas.loadingPack] > 0)
                                {
                                    MainCanvas.openPack("/" + MainCanvas.loadingPack);
                                }

                                MainCanvas.packProgress[MainCanvas.loadingPack] = 0;
                                break;
                            }
                        }
                        while (System.currentTimeMillis() - startTime < MainCanvas.loadSliceMillis);

                        break;

                    case 3:
                        if (MainCanvas.needsRedraw)
                        {
                            // Elements 0, 1 and 2 of group 38 are shown only on a full redraw, and
                            // element 1 also depends on showLevelTitle, which showStatus sets.
                            MainCanvas.setElementVisible(38, 1, MainCanvas.showLevelTitle);
                            MainCanvas.setElementVisible(38, 0, true);
                            MainCanvas.setElementVisible(38, 2, true);
                        }
                        else
                        {
                            MainCanvas.setElementVisible(38, 1, false);
                            MainCanvas.setElementVisible(38, 0, false);
                            MainCanvas.setElementVisible(38, 2, false);
                        }

                        if (MainCanvas.loadFinished)
                        {
                            // When loading is done, bar element 3 gets element 4's full width.
                            // Element 8 blinks with isPromptBlinkOn and is made visible again
                            // after drawing.
                            MainCanvas.setElementVisible(38, 8, isPromptBlinkOn());
                            MainCanvas.loadElementBounds(38, 4);
                            int width = MainCanvas.elementWidth;
                            MainCanvas.loadElementBounds(38, 3);
                            MainCanvas.elementWidth = width;
                            MainCanvas.storeElementBounds(38, 3);
                            MainCanvas.drawElement(MainCanvas.graphics, 38, 0, 0);
                            MainCanvas.setElementVisible(38, 8, true);
                        }
                        else
                        {
                            // The percentage is the weights of all finished packs plus the current
                            // pack's weight scaled by its progress. Example: weights 0, 5, 10 and
                            // 20 for packs 0-3, and loadingPack 3 with 4 of 8 requests done, give
                            // 20 * 4 / 8 = 10, plus 15, which is 25. Once loadingPack equals the
                            // weights length, the current term is 0.
                            int requested = MainCanvas.loadingPack < MainCanvas.packWeights.length ? MainCanvas.packRequests[MainCanvas.loadingPack] : 0;
                            int percent = requested > 0 ? MainCanvas.packProgress[MainCanvas.loadingPack] * MainCanvas.packWeights[MainCanvas.loadingPack] / requested : 0;

                            for (int pack = 0; pack < MainCanvas.loadingPack; ++pack)
                            {
                                percent += MainCanvas.packWeights[pack];
                            }

                            MainCanvas.loadElementBounds(38, 4);
                            // The bar width is element 4's width times percent / 100. Example: a
                            // width of 100 at 25 percent gives 25, which is stored into element 3.
                            int width = MainCanvas.elementWidth * percent / 100;
                            MainCanvas.loadElementBounds(38, 3);
                            MainCanvas.elementWidth = width;
                            MainCanvas.storeElementBounds(38, 3);
                            MainCanvas.setElementText(38, 8, MainCanvas.getText(1485) + percent + "%");
                            MainCanvas.drawElement(MainCanvas.graphics, 38, 0, 0);
                        }

                        break;

                    case 1:
                        // Leaving drops the loader arrays and closes the last opened pack. Since
                        // packWeights is nulled, startGame must supply weights again before the
                        // next load.
                        MainCanvas.loadingActive = false;
                        GameUtil.release(38);
                        MainCanvas.packWeights = null;
                        MainCanvas.packRequests = null;
                        MainCanvas.packProgress = null;
                        MainCanvas.closePack();
                }

                break;

            case 4:
                switch (event)
                {
                    case 0:
                        // The menu music restarts unless the menu was reached from screen 14, 26
                        // or 11.
                        if (MainCanvas.previousScreen != 14 && MainCanvas.previousScreen != 26 && MainCanvas.previousScreen != 26 && MainCanvas.previousScreen != 11)
                        {
                            UnitUtil.playMusic(0, 1);
                        }

                        GameScreen.renderBackgroundScene(2);
                        MainCanvas.menuIndex = 0;
                        MainCanvas.needsRedraw = true;
                        break;

                    case 2:
                        // 5 or 18 confirms the choice, and 1 or 2 moves the cursor.
                        int key = GameScreen.pollMenuKey(MainCanvas.mainMenu);

                        if (key == 5 || key == 18)
                        {
                            // Option 0 starts a quick game: campaign type 2 at level 3 with
                            // difficulty 3. It loads into screen 7, which GameScreen.handleGame
                            // handles, and waits for a key after loading.
                            if (MainCanvas.menuIndex == 0)
                            {
                                MainCanvas.campaignType = 2;
                                MainCanvas.selectedCiv = 0;
                                MainCanvas.level = 3;
                                MainCanvas.difficulty = 3;
                                MainCanvas.startEra = 1;
                                MainCanvas.campaignStage = 3;
                                MainCanvas.score = 0;
                                MainCanvas.objectiveCount = 0;
                                MainCanvas.resumeRequested = false;
                                MainCanvas.tutorialShown = false;
                                startGame(7, MainCanvas.defaultPacks, true);
                            }
                            else if (MainCanvas.menuIndex == 1)
                            {
                                // A campaign: its save is the store of campaignType 1, which the
                                // question below, its "no" (deleting the store) and the loader use.
                                MainCanvas.campaignType = 1;
                                MainCanvas.level = 4;

                                // When loadRecord finds a campaign-1 save, a popup asks first.
                                // Otherwise screen 6, handled by GameScreen.handleMissionChoice,
                                // opens directly. backTarget 5 is set in both cases.
                                if (GameUtil.loadRecord(1, true))
                                {
                                    MainCanvas.showPopup(7, 2, "Load saved game?");
                                }
                                else
                                {
                                    MainCanvas.setScreen(6, true, true);
                                }

                                MainCanvas.backTarget = 5;
                            }
                            else if (MainCanvas.menuIndex == 3)
                            {
                                // Option 3 loads screen 8 only when Options.isAvailable returns
                                // true, and does nothing otherwise.
                                if (Options.isAvailable())
                                {
                                    startGame(8, MainCanvas.defaultPacks, false);
                                }
                            }
                            else if (MainCanvas.menuIndex == 2)
                            {
                                MainCanvas.setScreen(14, true, true);
                                MainCanvas.backTarget = 4;
                            }
                            else if (MainCanvas.menuIndex == 4)
                            {
                                MainCanvas.setScreen(26, true, true);
                            }
                            else if (MainCanvas.menuIndex == 5)
                            {
                                // Option 5 shows message 1073 with the cursor preset to choice 1.
                                // Any menu index not listed shows message -1.
                                MainCanvas.showMessage(1, 2, 1073);
                                MainCanvas.cursorChoice = 1;
                            }
                            else
                            {
                                MainCanvas.showMessage(-1, 2, -1);
                            }
                        }

                        // Keys 1 and 2 request a redraw of the menu on the next paint.
                        if (key == 1 || key == 2)
                        {
                            MainCanvas.needsRedraw = true;
                        }

                        break;

                    case 3:
                        // Besides full redraws, the menu is also redrawn on every paint while
                        // Options is available and byte 23 of the save record is 0.
                        if (MainCanvas.needsRedraw || Options.isAvailable() && MainCanvas.savedRecord[23] == 0)
                        {
                            MainCanvas.backTarget = 4;
                            GameScreen.drawMenu(MainCanvas.mainMenu, MainCanvas.menuIndex, 24, 54, true);
                            GameScreen.present();
                        }
                }

                break;

            case 5:
                switch (event)
                {
                    case 0:
                        // Benchmark screen entry. It clears the screen, creates a test unit that
                        // begins its turn, and records the start time.
                        System.out.println("--------- 0-100 ----------------");
                        MainCanvas.setColor(0);
                        MainCanvas.drawBackground(0, 0, 128, 128);
                        MainCanvas.benchFrames = 0;
                        MainCanvas.benchUnit = new Unit(13, 4, 4, 0);
                        MainCanvas.benchUnit.beginTurn(true);
                        MainCanvas.benchmarkTime = System.currentTimeMillis();
                        break;

                    case 2:
                        // Every 20th update clears the screen, sets a plain medium system font,
                        // resets the frame count and restarts the clock. The other updates draw
                        // the test unit 200 times at 200, 300.
                        if (MainCanvas.benchFrames == 20)
                        {
                            MainCanvas.benchmarkTime -= System.currentTimeMillis();
                            MainCanvas.setColor(0);
                            MainCanvas.drawBackground(0, 0, 128, 128);
                            MainCanvas.setColor(16777215);
                            MainCanvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            MainCanvas.benchFrames = 0;
                            MainCanvas.benchmarkTime = System.currentTimeMillis();
                        }
                        else
                        {
                            for (int index = 0; index < 200; ++index)
                            {
                                MainCanvas.benchUnit.draw(MainCanvas.graphics, 200, 300, true);
                            }
                        }

                        ++MainCanvas.benchFrames;
                }

                break;

            case 6:
                GameScreen.handleMissionChoice(event);
                break;

            case 7:
                GameScreen.handleGame(event);
                break;

            case 8:
                MainCanvas.handleSettings(event);
                break;

            case 10:
                UnitUtil.handleHelpScreen(event);
                break;

            case 11:
                switch (event)
                {
                    case 0:
                    {
                        // Entering the dialog shows elements 3 and 4 of dialogElement, puts
                        // infoText into element 2 and restores element states. scrollLine is reset
                        // to -1 only when coming from another screen.
                        MainCanvas.setElementVisible(MainCanvas.dialogElement, 3, true);
                        MainCanvas.setElementVisible(MainCanvas.dialogElement, 4, true);
                        MainCanvas.setElementText(MainCanvas.dialogElement, 2, MainCanvas.infoText);
                        GameUtil.restoreElementStates();

                        if (MainCanvas.previousScreen != 11)
                        {
                            MainCanvas.scrollLine = -1;
                        }

                        // The choice buttons start at item 3 in group 0 and at item 9 in any other
                        // group, so cursorChoice 0 or 1 selects one of two adjacent items.
                        // Example: group 27 with choice 1 focuses item 10.
                        int base = MainCanvas.dialogElement == 0 ? 3 : 9;
                        GameUtil.setCursor(MainCanvas.dialogElement, base + MainCanvas.cursorChoice, true);
                        MainCanvas.needsRedraw = true;
                        break;
                    }

                    case 2:
                    {
                        int base = MainCanvas.dialogElement == 0 ? 3 : 9;

                        // After a selection change, the default choice is 1. It is 0 instead when
                        // arriving from screen 2 or when the dialog reopens itself over a running
                        // level.
                        if (MainCanvas.selectionChanged)
                        {
                            MainCanvas.cursorChoice = 1;

                            if (MainCanvas.previousScreen == 2 || MainCanvas.levelReady && MainCanvas.currentScreen == 11 && MainCanvas.previousScreen == 11)
                            {
                                MainCanvas.cursorChoice = 0;
                            }

                            MainCanvas.selectionChanged = false;
                            MainCanvas.needsRedraw = true;
                            GameUtil.setCursor(MainCanvas.dialogElement, base + MainCanvas.cursorChoice, true);
                        }

                        int key;

                        // Keys 3 and 4 select choice 0 and choice 1. Keys 5 and 18 pass
                        // pointerItem to handleButton for dialogId. The pointer checks below sit
                        // inside this block, so they run only on updates where pollKey returned a
                        // key.
                        if ((key = MainCanvas.pollKey()) != -1)
                        {
                            if (key == 3)
                            {
                                MainCanvas.cursorChoice = 0;
                                MainCanvas.needsRedraw = true;
                                GameUtil.setCursor(MainCanvas.dialogElement, base + MainCanvas.cursorChoice, true);
                            }
                            else if (key == 4)
                            {
                                MainCanvas.cursorChoice = 1;
                                MainCanvas.needsRedraw = true;
                                GameUtil.setCursor(MainCanvas.dialogElement, base + MainCanvas.cursorChoice, true);
                            }
                            else if (key == 5 || key == 18)
                            {
                                UnitUtil.handleButton(MainCanvas.dialogId, MainCanvas.pointerItem);
                                UnitUtil.playMusic(10, 1);
                            }

                            // Releasing item 0 of element 32 opens the pause screen, with 11
                            // stored as the screen to return to.
                            if (MainCanvas.pointerReleased && MainCanvas.pointerElement == 32 && MainCanvas.pointerItem == 0)
                            {
                                MainCanvas.returnScreen = 11;
                                MainCanvas.setScreen(13, true, true);
                            }
                            else if (MainCanvas.pointerElement == MainCanvas.dialogElement)
                            {
                                if (MainCanvas.pointerReleased)
                                {
                                    MainCanvas.setPressed(MainCanvas.dialogElement, false);
                                }

                                if (MainCanvas.actionPressed)
                                {
                                    UnitUtil.handleButton(MainCanvas.dialogId, MainCanvas.pointerItem);
                                    UnitUtil.playMusic(10, 1);
                                }
                            }
                        }

                        break;
                    }

                    case 3:
                        if (MainCanvas.needsRedraw)
                        {
                            GameScreen.drawBar(0, 0, 128, 128, 993384);

                            // Paint falls back to group 0 for any dialog element other than 0 or
                            // 27.
                            if (MainCanvas.dialogElement != 0 && MainCanvas.dialogElement != 27)
                            {
                                MainCanvas.dialogElement = 0;
                            }

                            MainCanvas.setElementVisible(MainCanvas.dialogElement, 3, true);
                            MainCanvas.setElementVisible(MainCanvas.dialogElement, 4, true);
                            MainCanvas.drawElement(MainCanvas.graphics, MainCanvas.dialogElement, 0, 0);
                            GameScreen.present();
                        }
                }

                break;

            case 12:
                switch (event)
                {
                    case 0:
                        GameUtil.restoreElementStates();
                        // The message screen puts text 1376 and messageText into element 5.
                        // messageSoftKeys chooses the background scene, and item 2 gets focus.
                        MainCanvas.setElementText(5, 1, MainCanvas.getText(1376));
                        MainCanvas.setElementText(5, 2, MainCanvas.messageText);
                        GameScreen.renderBackgroundScene(MainCanvas.messageSoftKeys);
                        MainCanvas.focusElement(5, 2);
                        break;

                    case 1:
                        MainCanvas.messageText = null;
                        break;

                    case 2:
                        if (MainCanvas.pointerReleased && MainCanvas.pointerElement == 5)
                        {
                            UnitUtil.playMusic(10, 1);
                            MainCanvas.setPressed(5, false);
                        }

                        if (MainCanvas.actionPressed)
                        {
                            // On confirm, messageLoads decides whether messageTarget is reached
                            // through a fresh load by startGame or by a direct switch. A direct
                            // switch keeps state as messageKeepState says.
                            if (MainCanvas.messageLoads)
                            {
                                startGame(MainCanvas.messageTarget, MainCanvas.defaultPacks, false);
                            }
                            else
                            {
                                MainCanvas.setScreen(MainCanvas.messageTarget, true, MainCanvas.messageKeepState);
                            }
                        }

                        break;

                    case 3:
                        GameScreen.drawBar(0, 0, 128, 128, 993384);
                        GameScreen.present();
                }

                break;

            case 13:
                switch (event)
                {
                    case 0:
                        // returnScreen is updated only when coming from a screen other than 14,
                        // 12, 11 or 26. So opening one of those screens from here and coming back
                        // keeps the earlier return target.
                        if (MainCanvas.previousScreen != 14 && MainCanvas.previousScreen != 12 && MainCanvas.previousScreen != 11 && MainCanvas.previousScreen != 26)
                        {
                            MainCanvas.returnScreen = MainCanvas.previousScreen;
                        }

                        MainCanvas.needsRedraw = true;
                        MainCanvas.menuIndex = 0;
                        break;

                    case 2:
                        int key = GameScreen.pollMenuKey(MainCanvas.pauseMenu);

                        // Key 19 resumes the game. A confirm key runs the highlighted option.
                        // Every confirm sets resumeRequested and cursorChoice 1, and plays track
                        // 10 except for option 2.
                        if (key != 5 && key != 18)
                        {
                            if (key == 19)
                            {
                                UnitUtil.playMusic(10, 1);
                                MainCanvas.resumeRequested = true;
                                GameScreen.resumeGame();
                            }
                        }
                        else
                        {
                            if (MainCanvas.menuIndex != 2)
                            {
                                UnitUtil.playMusic(10, 1);
                            }

                            MainCanvas.resumeRequested = true;
                            MainCanvas.cursorChoice = 1;

                            // Option 0 resets the view and resumes. Options 1, 4 and 5 show
                            // messages 1076, 1064 and 1073 with targets 12, 8 and 10. Option 2
                            // shows the instructions, and option 3 opens screen 26.
                            switch (MainCanvas.menuIndex)
                            {
                                case 0:
                                    MainCanvas.resetView();
                                    GameScreen.resumeGame();
                                    break;

                                case 1:
                                    MainCanvas.showMessage(12, 0, 1076);
                                    break;

                                case 2:
                                    GameScreen.showInstructions();
                                    break;

                                case 3:
                                    MainCanvas.setScreen(26, false, true);
                                    break;

                                case 4:
                                    MainCanvas.showMessage(8, 0, 1064);
                                    break;

                                case 5:
                                    MainCanvas.showMessage(10, 0, 1073);
                            }
                        }

                        if (key != -1)
                        {
                            MainCanvas.needsRedraw = true;
                        }

                        break;

                    case 3:
                        if (MainCanvas.needsRedraw)
                        {
                            GameScreen.drawBar(0, 0, 128, 128, 993384);
                            GameScreen.drawMenu(MainCanvas.pauseMenu, MainCanvas.menuIndex, 24, 18, false);
                            GameScreen.present();
                        }
                }

                break;

            case 14:
                switch (event)
                {
                    case 0:
                        MainCanvas.menuIndex = 0;
                        break;

                    case 1:
                        MainCanvas.menuIndex = 0;
                        break;

                    case 2:
                        int key = GameScreen.pollMenuKey(MainCanvas.helpMenu);

                        // Key 19 goes back to the pause screen while a level is running, and to
                        // the main menu otherwise.
                        if (key == 19)
                        {
                            if (MainCanvas.levelReady)
                            {
                                MainCanvas.setScreen(13, true, true);
                            }
                            else
                            {
                                MainCanvas.setScreen(4, true, true);
                            }
                        }
                        else if (key == 5 || key == 18)
                        {
                            // Option 2 shows message 1066 with the cursor on choice 1. Option 0
                            // shows the instructions. Option 1 opens screen 10.
                            if (MainCanvas.menuIndex == 2)
                            {
                                MainCanvas.cursorChoice = 1;
                                MainCanvas.showMessage(2, 0, 1066);
                            }
                            else if (MainCanvas.menuIndex == 0)
                            {
                                GameScreen.showInstructions();
                            }
                            else if (MainCanvas.menuIndex == 1)
                            {
                                MainCanvas.setScreen(10, true, true);
                            }
                        }

                        break;

                    case 3:
                        GameScreen.drawMenu(MainCanvas.helpMenu, MainCanvas.menuIndex, 24, 60, false);
                        GameScreen.present();
                }

                break;

            case 16:
                GameScreen.handleCityScreen(event);
                break;

            case 17:
                GameScreen.handleProductionList(event);
                break;

            case 18:
                switch (event)
                {
                    case 0:
                        GameUtil.restoreElementStates();
                        GameScreen.renderBackgroundScene(1);

                        // On a win (gameResult 1), campaign type 1 advances one level, jumping
                        // from 7 to 10 and stopping at 13 with campaignComplete set. Examples:
                        // level 6 goes to 7 and then 10; level 13 goes to 14, then back to 13, and
                        // the campaign is complete. Other campaign types take the level from byte
                        // 1 of the save record.
                        if (MainCanvas.gameResult == 1)
                        {
                            if (MainCanvas.campaignType == 1)
                            {
                                ++MainCanvas.level;

                                if (MainCanvas.level == 7)
                                {
                                    MainCanvas.level = 10;
                                }

                                if (MainCanvas.level > 13)
                                {
                                    MainCanvas.level = 13;
                                    MainCanvas.campaignComplete = true;
                                }
                            }
                            else
                            {
                                MainCanvas.level = MainCanvas.savedRecord[1];
                            }

                            // Byte 1 of the save record keeps the highest level reached, and it is
                            // saved only when the level rises above it.
                            if (MainCanvas.level > MainCanvas.savedRecord[1])
                            {
                                MainCanvas.savedRecord[1] = (byte) MainCanvas.level;
                                GameUtil.saveState();
                            }
                        }

                        // Track 1 plays after a win and track 2 otherwise.
                        UnitUtil.playMusic(MainCanvas.gameResult == 1 ? 1 : 2, 1);
                        break;

                    case 1:
                        GameScreen.handleGame(1);
                        break;

                    case 2:
                        // Key 5 continues. After the last campaign level it goes to screen 10.
                        // Campaign type 2 reloads into the main menu. Any other campaign type
                        // loads screen 6.
                        if (MainCanvas.isKeyPressed(5))
                        {
                            if (MainCanvas.campaignComplete)
                            {
                                MainCanvas.setScreen(10, true, true);
                            }
                            else if (MainCanvas.campaignType == 2)
                            {
                                startGame(4, MainCanvas.defaultPacks, false);
                            }
                            else
                            {
                                startGame(6, MainCanvas.defaultPacks, false);
                            }
                        }

                        break;

                    case 3:
                        // Text 665 is shown unless gameResult is 2, in which case text 666 is
                        // shown. The text blinks on frames where frameCounter % 10 is 6 to 9, four
                        // of every ten.
                        int textId = 665;

                        if (MainCanvas.gameResult == 2)
                        {
                            textId = 666;
                        }

                        GameScreen.drawBar(0, 60, 128, 15, 3436016);

                        if (MainCanvas.frameCounter % 10 > 5)
                        {
                            MainCanvas.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(textId), 64, 64, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Same blink rule as isPromptBlinkOn.
                        if ((MainCanvas.tickCounter >> 8) % 5 > 1)
                        {
                            MainCanvas.drawWrappedText(MainCanvas.getText(1055), 64, 107, 118, Graphics.TOP | Graphics.LEFT);
                        }
                }

                break;

            case 21:
                UnitAI.handleScreenEvent(event);
                break;

            case 26:
                MainCanvas.handleAbout(event);
                break;

            case 27:
                MainCanvas.handleCredits(event);
                break;

            default:
                break;
        }

        if (event == 2)
        {
            // After every update, map triggers are tested while a level is running, the pause
            // screen is not current and eventsEnabled is true.
            if (MainCanvas.levelReady && MainCanvas.currentScreen != 13 && MainCanvas.eventsEnabled)
            {
                // Each non-null trigger whose condition holds fires once and is then nulled. The
                // action sits after the condition pairs at 2 + pairs * 2, and executeTrigger gets
                // the index after it. Example: one condition pair puts the action at 4 and passes
                // position 5, the action pair count.
                for (int index = 0; index < MainCanvas.triggers.length; ++index)
                {
                    if (MainCanvas.triggers[index] != null)
                    {
                        short condition = MainCanvas.triggers[index][0];
                        short conditionCount = MainCanvas.triggers[index][1];

                        if (UnitUtil.checkTriggerCondition(index, condition))
                        {
                            int position = 2 + conditionCount * 2;
                            UnitUtil.executeTrigger(index, MainCanvas.triggers[index][position++], position);
                            MainCanvas.triggers[index] = null;
                        }
                    }
                }

                MainCanvas.eventsEnabled = true;
            }

            MainCanvas.hoverItem = -1;

            // A pending interrupt is handled. If a level is running and state 32 then reads 4, the
            // current screen is stored as the return target and the pause screen opens.
            if (MainCanvas.interruptPending)
            {
                MainCanvas.handleInterrupt();

                if (MainCanvas.levelReady && GameUtil.getState(32) == 4)
                {
                    MainCanvas.setReturnScreen(MainCanvas.currentScreen);
                    MainCanvas.setScreen(13, false, true);
                }
            }
        }
        else if (event == 3)
        {
            // After the screen's own painting, screen 7 gets GameUtil's overlay, and every screen
            // except 13 and 4 gets paintTiles with true.
            if (MainCanvas.currentScreen == 7)
            {
                GameUtil.paint(MainCanvas.graphics);
            }

            if (MainCanvas.currentScreen != 13 && MainCanvas.currentScreen != 4)
            {
                MainCanvas.paintTiles(MainCanvas.graphics, true);
            }
        }
    }

    /**
     * Decodes unit types into allUnits. The data is a u16 count, then for each type a u8 kind, a
     * u16 sprite id, a u8 attribute count and that many pairs of (u8 key, s16 value), so each type
     * takes 4 + 3n bytes. Attribute 8 is set from attribute 9. A read error is printed and leaves
     * the types decoded so far in the list.
     */
    private static void loadUnitTypes(byte[] data)
    {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(input);

        try
        {
            MainCanvas.allUnits.clear();
            int count = stream.readUnsignedShort();

            for (int index = 0; index < count; ++index)
            {
                int kind = stream.readUnsignedByte();
                int spriteId = stream.readUnsignedShort();
                int attributeCount = stream.readUnsignedByte();
                Unit unit = new Unit(spriteId, 0, 0, kind);

                for (int attribute = 0; attribute < attributeCount; ++attribute)
                {
                    unit.setStat(stream.readUnsignedByte(), stream.readShort());
                }

                unit.setStat(8, unit.stats[9]);
                MainCanvas.allUnits.add(unit);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes player 0's economy. Income is the map sums of attributes 15 and 16. Expenses are
     * attribute 17 plus attribute 17 of each building type that the player's cities (kind 0) have
     * built. Example: income 12, base expenses 3 and two buildings with upkeep 2 each give
     * expenses 7 and +5 gold. Science is replaced each call, while culture and gold accumulate,
     * and gold is clamped at 0.
     */
    static void updateCityStats()
    {
        MainCanvas.income = MapUtil.sumStatAt(0, 15);
        MainCanvas.income += MapUtil.sumStatAt(0, 16);
        int baseExpenses = MapUtil.sumStatAt(0, 17);
        MainCanvas.expenses = baseExpenses;
        int upkeep = 0;

        for (int index = 0; index < MainCanvas.units.size; ++index)
        {
            Unit unit;

            if ((unit = (Unit) MainCanvas.units.elements[index]).kind == 0)
            {
                if (UnitUtil.isOwnedByPlayer(unit))
                {
                    for (int building = 0; building < unit.buildingAvailability.length; ++building)
                    {
                        if (unit.hasBuilt(building))
                        {
                            upkeep += MapUtil.findUnitType(3, 4, building, false).stats[17];
                        }
                    }
                }
            }
        }

        MainCanvas.expenses = baseExpenses + upkeep;
        MainCanvas.gold += MainCanvas.income - MainCanvas.expenses;
        MainCanvas.science = MapUtil.sumStatAt(0, 23);
        MainCanvas.culture += MapUtil.sumStatAt(0, 19);
        MainCanvas.unrest = 0;
        int total = 0;

        // Luxuries are the sum of playerStats[0] entries 5 to 10, six values in all.
        for (int stat = 5; stat < 11; ++stat)
        {
            total += MainCanvas.playerStats[0][stat];
        }

        MainCanvas.luxuries = total;
        int cityPenalty = 2 * GameScreen.countCitiesOwnedBy(0);
        // bonus holds the negated sum of attribute 2, so subtracting it below adds that sum back.
        int bonus = -MapUtil.sumStatAt(0, 2);
        // Happiness is the luxuries plus the bonus, minus 2 per own city, minus the bonus
        // term. With luxuries 8, bonus 0, 3 cities and a sum of 0, the result is 2, which gives
        // moodLevel 1.
        MainCanvas.happiness = MainCanvas.luxuries + MainCanvas.happinessBonus - cityPenalty - bonus;
        MainCanvas.gold = MainCanvas.max(0, MainCanvas.gold);

        // Mood moves in steps of 10. Happiness of 10 or more gives 0, 0 to 9 gives 1, -10 to -1
        // gives 2, -20 to -11 gives 3, and below -20 gives 4.
        if (MainCanvas.happiness >= 10)
        {
            MainCanvas.moodLevel = 0;
        }
        else if (MainCanvas.happiness >= 0)
        {
            MainCanvas.moodLevel = 1;
        }
        else if (MainCanvas.happiness >= -10)
        {
            MainCanvas.moodLevel = 2;
        }
        else if (MainCanvas.happiness >= -20)
        {
            MainCanvas.moodLevel = 3;
        }
        else
        {
            MainCanvas.moodLevel = 4;
        }
    }

    /**
     * Turns a pack path into its index, so "/10" yields 10. A path with no number after the slash
     * throws NumberFormatException.
     */
    public static final int parsePackId(String path)
    {
        return Integer.parseInt(path.substring(1));
    }

    /**
     * Reapplies the clip rectangle stored by saveClip. Calls must come in pairs, because only one
     * rectangle is kept.
     */
    public static void restoreClip()
    {
        MainCanvas.setClip(MainCanvas.graphics, MainCanvas.clipX, MainCanvas.clipY, MainCanvas.clipWidth, MainCanvas.clipHeight);
    }

    /**
     * Decodes the tile type table into tileList. Each record is 30 bytes: u16 type id, u16 upgrade
     * type, owner, category, a city-site byte (1 means true), u16 base, overlay and extra frames,
     * four bytes of combat and build values, an s16 text id, and eleven bytes of yields and
     * bonuses. 65535 in the upgrade and frame fields becomes -1. On a read error the stack trace
     * is printed and the remaining slots stay null.
     */
    private static void loadTileTypes(byte[] data)
    {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(input);

        try
        {
            int count = stream.readUnsignedShort();
            MainCanvas.tileList = new Tile[count];

            for (int index = 0; index < count; ++index)
            {
                int typeId = stream.readUnsignedShort();
                int upgradeType;

                if ((upgradeType = stream.readUnsignedShort()) == 65535)
                {
                    upgradeType = -1;
                }

                byte owner = stream.readByte();
                byte category = stream.readByte();
                boolean citySite = stream.readByte() == 1;
                int baseFrame = stream.readUnsignedShort();
                int overlayFrame;

                if ((overlayFrame = stream.readUnsignedShort()) == 65535)
                {
                    overlayFrame = -1;
                }

                int extraFrame;

                if ((extraFrame = stream.readUnsignedShort()) == 65535)
                {
                    extraFrame = -1;
                }

                byte defenseBonus = stream.readByte();
                byte moveCost = stream.readByte();
                byte attackBonus = stream.readByte();
                byte buildTime = stream.readByte();
                short textId = stream.readShort();
                byte food = stream.readByte();
                byte shields = stream.readByte();
                byte trade = stream.readByte();
                byte resource = stream.readByte();
                byte resourceAmount = stream.readByte();
                byte bonusTech = stream.readByte();
                byte bonusFood = stream.readByte();
                byte bonusShields = stream.readByte();
                byte bonusTrade = stream.readByte();
                byte requiredTech = stream.readByte();
                byte experience = stream.readByte();
                Tile tile;
                (tile = new Tile()).bonusFood = bonusFood;
                tile.bonusShields = bonusShields;
                tile.bonusTrade = bonusTrade;
                tile.requiredTech = requiredTech;
                tile.experience = experience;
                tile.bonusTech = bonusTech;
                tile.resourceAmount = resourceAmount;
                tile.resource = resource;
                tile.food = food;
                tile.extraFrame = extraFrame;
                tile.baseType = upgradeType;
                tile.buildTurns = buildTime;
                tile.shields = shields;
                tile.trade = trade;
                tile.textId = textId;
                tile.tileX = 0;
                tile.tileY = 0;
                tile.defense = owner;
                tile.defenseBonus = defenseBonus;
                tile.moves = moveCost;
                tile.attack = attackBonus;
                tile.kind = category;
                tile.overlayFrame = overlayFrame;
                tile.frame = baseFrame;
                tile.citySite = citySite;
                tile.typeId = typeId;
                MainCanvas.tileList[index] = tile;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests one entry for the next load. An entry already requested is left alone. A loaded
     * entry only loses its release-pending value, so it is kept and not counted again. Otherwise
     * the word is rebuilt from state ORed with 1 and palettes in the high 16 bits, and the pack's
     * packRequests grows by one. Example: state 12 with palettes -1 stores 0xFFFF000D.
     * packRequests must exist, which loading screen entry guarantees.
     */
    public static final void requestEntry(String path, int entry, int state, int palettes)
    {
        int pack = Integer.parseInt(path.substring(1));
        int bits = getFlagBits(pack, entry);

        if ((bits & 1) != 0)
        {
            ;
        }
        else if ((bits & 4) != 0)
        {
            setFlagBits(pack, entry, bits & -3);
        }
        else
        {
            MainCanvas.entryFlags[pack][entry] = (state | 1) & 0xfff | (palettes & 0xffff) << 16;
            MainCanvas.packRequests[pack]++;
        }
    }

    /**
     * Reads entry index of the open pack into sprites[index] and marks that same entry of pack as
     * loaded, so index is also the entry number. Option 4 builds caches, option 16 applies fixed
     * handling to two sprites, and option 8 frees the raw data. The calls in this class pass 12.
     */
    static final void loadSprite(int pack, Sprite[] sprites, int index, int options, int palettes)
    {
        sprites[index] = new Sprite();
        // readEntry reads from the currently open pack, so the caller must have opened the pack
        // with openPack first.
        sprites[index].load(MainCanvas.readEntry(index), 0);

        if ((options & 4) != 0)
        {
            if (palettes == 0)
            {
                sprites[index].buildCache(0, 0, -1, -1);
            }
            else
            {
                int paletteCount = sprites[index].getPaletteCount();

                // With a non-zero mask, a cache is built for each set bit below paletteCount. The
                // loop stops early once no higher bits remain. Example: palettes 5 with 4 palettes
                // builds 0 and 2 and stops at 3. Shifting -1 never reaches 0, so -1 builds every
                // palette up to paletteCount.
                for (int palette = 0; palettes >> palette != 0 && palette < paletteCount; ++palette)
                {
                    if ((palettes >> palette & 1) != 0)
                    {
                        sprites[index].buildCache(palette, 0, -1, -1);
                    }
                }
            }
        }

        if ((options & 16) != 0)
        {
            Sprite sprite = sprites[index];

            // Option 16 covers only sprite 5 of /4 (palette 0) and sprite 11 of /6 (palettes 0 and
            // 1), each freed after caching. It leaves all other sprites unchanged.
            if (pack == parsePackId("/4"))
            {
                switch (index)
                {
                    case 5:
                        sprite.buildCache(0, 0, -1, -1);
                        sprite.freeData();
                        break;

                    default:
                        break;
                }
            }
            else if (pack == parsePackId("/6"))
            {
                switch (index)
                {
                    case 11:
                        sprite.buildCache(0, 0, -1, -1);
                        sprite.buildCache(1, 0, -1, -1);
                        sprite.freeData();
                        break;

                    default:
                        break;
                }
            }
        }

        if ((options & 8) != 0)
        {
            sprites[index].freeData();
        }

        // markLoaded needs entryFlags[pack] sized to include index, as the startup screen sets up.
        markLoaded(pack, index);
    }

    /**
     * Only load targets 7 and 9 get a title. For campaign type 1 it is text 1378 with
     * campaignStage + 1 appended, and text 1025 otherwise. Example: stage 0 shows the text
     * followed by " 1". For any other target, element 2 is emptied and both title elements are
     * hidden.
     */
    public static final void showStatus(int target)
    {
        String title = null;

        if (target == 7 || target == 9)
        {
            int textId = 1025;

            if (MainCanvas.campaignType == 1)
            {
                textId = 1378;
            }

            title = MainCanvas.getText(textId);

            if (MainCanvas.campaignType == 1)
            {
                title = title + " " + (MainCanvas.campaignStage + 1);
            }
        }

        MainCanvas.showLevelTitle = title != null;
        MainCanvas.setElementVisible(38, 1, MainCanvas.showLevelTitle);
        MainCanvas.setElementVisible(38, 2, MainCanvas.showLevelTitle);
        MainCanvas.setElementText(38, 2, MainCanvas.showLevelTitle ? title : "");
    }

    /**
     * Inverse of parsePackId, so 3 gives "/3".
     */
    private static String makePath(int pack)
    {
        return "/" + pack;
    }

    /**
     * Stores the load target, pack weights and wait flag in MainCanvas and opens loading screen 3.
     * That screen's entry, update and paint cases read these values.
     */
    public static final void startGame(int target, byte[] weights, boolean waitForKey)
    {
        MainCanvas.waitAfterLoad = waitForKey;
        MainCanvas.packWeights = weights;
        MainCanvas.loadTarget = target;
        MainCanvas.setScreen(3, true, true);
    }

    /**
     * Loads the resources every screen needs. It is called from the startup screen when the intro
     * animation finishes. Each pack is opened, read and closed in turn, because loadSprite and
     * readData read from whichever pack is open.
     */
    private static void initGame()
    {
        UnitUtil.initSoundSlots();
        MainCanvas.initResources();
        MainCanvas.savedSprites = MainCanvas.sprites;
        MainCanvas.savedFonts = MainCanvas.fonts;
        MainCanvas.initInterface();

        try
        {
            // A failed language load is printed, and startup continues.
            MainCanvas.loadLanguage("/1", 1, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        MainCanvas.loadTexts("/7", 0);
        byte[] record;

        // The "civ" save record is accepted only at exactly 24 bytes. Anything else is replaced by
        // 24 zero bytes, which are written back at once.
        if ((record = MainCanvas.loadRecordData("civ")) != null && record.length == 24)
        {
            MainCanvas.savedRecord = record;
        }
        else
        {
            MainCanvas.savedRecord = new byte[24];
            GameUtil.saveState();
        }

        MainCanvas.openPack("/2");
        int fontPack = parsePackId("/2");
        loadSprite(fontPack, MainCanvas.fonts, 0, 12, -1);
        MainCanvas.fonts[0].setCharMap((short[]) MainCanvas.readData(1));
        MainCanvas.closePack();
        MainCanvas.openPack("/9");
        // Data tables of /9 are read by item number. resourceTechs gets one zeroed byte per
        // resourceData entry.
        MainCanvas.expansionCosts = (short[]) MainCanvas.readData(14);
        MainCanvas.techCost = (short[]) MainCanvas.readData(0);
        MainCanvas.growthCosts = (short[]) MainCanvas.readData(1);
        MainCanvas.techTree = (byte[][]) MainCanvas.readData(2);
        MainCanvas.readData(10);
        MainCanvas.colors = (int[]) MainCanvas.readData(11);
        MainCanvas.playStyles = (byte[]) MainCanvas.readData(12);
        MainCanvas.readData(9);
        MainCanvas.speedFactors = (short[]) MainCanvas.readData(13);
        MainCanvas.readData(3);
        MainCanvas.readData(4);
        MainCanvas.readData(6);
        MainCanvas.resourceData = (byte[]) MainCanvas.readData(8);
        MainCanvas.resourceTechs = new byte[MainCanvas.resourceData.length];
        MainCanvas.closePack();
        MainCanvas.openPack("/4");
        // Sprites 31 and 15 of /4 are loaded here. The loader later finds them loaded and only
        // clears their pending value, so they are kept across loads.
        loadSprite(parsePackId("/4"), MainCanvas.sprites, 31, 12, -1);
        loadSprite(parsePackId("/4"), MainCanvas.sprites, 15, 12, -1);
        MainCanvas.closePack();
        Options.init(GloftCIVI.instance, GloftCIVI.display, 128, 128);
    }

    /**
     * Applies a screen change stored in nextScreen. Target 0 with history pops the previous
     * screen. Any other target, including 0 with empty history, pushes the current screen and
     * moves on. The history is a five-slot ring indexed by size % 5, so after more than five
     * pushes the oldest entries are overwritten; size 7 writes slot 2. screenFlags is reset, and
     * only bit 8 is set for screens 2, 4, 9, 14, 15 and 18.
     */
    public static final void applyScreenSwitch()
    {
        if (MainCanvas.nextScreen != -1)
        {
            if (MainCanvas.nextScreen == 0 && MainCanvas.screenStackSize > 0)
            {
                --MainCanvas.screenStackSize;
                MainCanvas.currentScreen = MainCanvas.screenStack[MainCanvas.screenStackSize % 5];
            }
            else
            {
                MainCanvas.screenStack[MainCanvas.screenStackSize % 5] = MainCanvas.currentScreen;
                ++MainCanvas.screenStackSize;
                MainCanvas.currentScreen = MainCanvas.nextScreen;
            }

            MainCanvas.nextScreen = -1;
            MainCanvas.screenFlags = 0;

            switch (MainCanvas.currentScreen)
            {
                case 2:
                case 4:
                case 9:
                case 14:
                case 15:
                case 18:
                    MainCanvas.screenFlags |= 8;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * tickCounter is split into steps of 256, and in each cycle of five steps the result is true
     * for steps 2, 3 and 4. Example: 512 gives step 2 and true; 256 gives step 1 and false.
     */
    private static boolean isPromptBlinkOn()
    {
        return (MainCanvas.tickCounter >> 8) % 5 > 1;
    }

    /**
     * Frees a sprite slot. Any animation in the given array that uses the sprite is nulled first.
     * An empty slot does nothing, and a null array skips the scan.
     */
    public static final void releaseSprite(Sprite[] sprites, int index, Sprite2[] animations)
    {
        if (sprites[index] != null)
        {
            for (int slot = 0; animations != null && slot < animations.length; ++slot)
            {
                if (animations[slot] != null && animations[slot].getSprite() == sprites[index])
                {
                    animations[slot] = null;
                }
            }

            sprites[index].unload();
            sprites[index] = null;
        }
    }

    /**
     * Stores the current clip rectangle so that restoreClip can put it back.
     */
    public static void saveClip()
    {
        MainCanvas.clipX = MainCanvas.getClipX();
        MainCanvas.clipY = MainCanvas.getClipY();
        MainCanvas.clipWidth = MainCanvas.getClipWidth();
        MainCanvas.clipHeight = MainCanvas.getClipHeight();
    }

    /**
     * Reports whether any event slot holds the given type, as decoded by getEventType.
     */
    public static final boolean hasEvent(int type)
    {
        for (int index = 0; index < MainCanvas.eventSlots.length; ++index)
        {
            if (MainCanvas.getEventType(MainCanvas.eventSlots[index]) == type)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the level from a map entry: u8 height, u8 width, then width * height u16 tile ids
     * stored column by column, followed by units, marked tiles and triggers. Every tile, overlay,
     * extra frame and unit sprite it meets is requested from /6, which works because /6 is loaded
     * after /3. Units and enemyCityCount are reset first. A read error is printed and stops
     * decoding.
     */
    private static void loadMap(byte[] data)
    {
        MainCanvas.units.clear();
        MainCanvas.enemyCityCount = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(input);

        try
        {
            MainCanvas.mapHeight = stream.readUnsignedByte();
            MainCanvas.mapWidth = stream.readUnsignedByte();
            MainCanvas.tiles = new Tile[MainCanvas.mapWidth][MainCanvas.mapHeight];

            for (int x = 0; x < MainCanvas.mapWidth; ++x)
            {
                for (int y = 0; y < MainCanvas.mapHeight; ++y)
                {
                    // Each cell gets the tile that getTileById returns, with its position set to
                    // the cell.
                    Tile tile = MapUtil.getTileById(stream.readUnsignedShort());
                    tile.tileX = x;
                    tile.tileY = y;
                    requestEntry("/6", tile.frame, 12, -1);

                    if (tile.overlayFrame != -1)
                    {
                        requestEntry("/6", tile.overlayFrame, 12, -1);
                    }

                    if (tile.extraFrame != -1)
                    {
                        requestEntry("/6", tile.extraFrame, 12, -1);
                    }

                    MainCanvas.tiles[x][y] = tile;
                }
            }

            int unitCount = stream.readUnsignedShort();

            // Unit records take 6 + 3n bytes: col, row, kind, u16 sprite id, attribute count, and
            // n pairs of (u8 key, s16 value). Attribute 8 falls back to attribute 9 when the
            // record leaves it at 0. Each unit's owner is enqueued as a side.
            for (int index = 0; index < unitCount; ++index)
            {
                int col = stream.readUnsignedByte();
                int row = stream.readUnsignedByte();
                int kind = stream.readUnsignedByte();
                int spriteId = stream.readUnsignedShort();
                int attributeCount = stream.readUnsignedByte();
                Unit unit = new Unit(spriteId, col, row, kind);

                for (int attribute = 0; attribute < attributeCount; ++attribute)
                {
                    int key = stream.readUnsignedByte();
                    short value = stream.readShort();
                    unit.setStat(key, value);

                    if (key == 4)
                    {
                        new StringBuffer().append("Load unit type ").append(value);
                    }
                }

                if (unit.stats[8] == 0)
                {
                    unit.setStat(8, unit.stats[9]);
                }

                MainCanvas.units.add(unit);
                requestEntry("/6", spriteId, 12, -1);
                UnitUtil.enqueueSide(unit.stats[0]);
            }

            int markedCount = stream.readUnsignedShort();

            // Marked tiles follow as byte pairs. Java evaluates the two reads left to right, so
            // the first byte becomes the column argument.
            for (int index = 0; index < markedCount; ++index)
            {
                Tile tile = MapUtil.getTileAt(stream.readUnsignedByte(), stream.readUnsignedByte());
                tile.marked = true;
            }

            int triggerCount = stream.readUnsignedShort();
            MainCanvas.triggers = new short[triggerCount][];

            // Trigger layout: condition, condition pair count, pairs, action, action pair count, pairs.
            for (int index = 0; index < triggerCount; ++index)
            {
                // The length byte gives the array size, 4 + 2 * (condition pairs + action pairs).
                // Example: one condition pair and two action pairs give 10.
                byte length = stream.readByte();
                MainCanvas.triggers[index] = new short[length];
                byte condition = stream.readByte();
                byte conditionCount = stream.readByte();
                int position = 0;
                MainCanvas.triggers[index][position++] = condition;
                MainCanvas.triggers[index][position++] = conditionCount;

                for (int pair = 0; pair < conditionCount; ++pair)
                {
                    MainCanvas.triggers[index][position++] = stream.readByte();
                    MainCanvas.triggers[index][position++] = stream.readShort();
                }

                byte action = stream.readByte();
                byte actionCount = stream.readByte();
                MainCanvas.triggers[index][position++] = action;
                int actionStart = position;
                MainCanvas.triggers[index][position++] = actionCount;

                for (int pair = 0; pair < actionCount; ++pair)
                {
                    MainCanvas.triggers[index][position++] = stream.readByte();
                    MainCanvas.triggers[index][position++] = stream.readShort();
                }

                // Action 3 counts an enemy city when findTriggerParam for key 16 returns 0. Action
                // 6 enqueues the side it names under key 2.
                if (action == 3)
                {
                    if (UnitUtil.findTriggerParam(16, index, actionStart) == 0)
                    {
                        ++MainCanvas.enemyCityCount;
                    }
                }
                else if (action == 6)
                {
                    int civ = UnitUtil.findTriggerParam(2, index, actionStart);
                    UnitUtil.enqueueSide(civ);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds tile occupancy. It clears each tile's unit list and gives tiles where
     * MapUtil.isOutOfBounds is true defense -1 and state 1. Then it calls beginTurn on every unit
     * (with false while restoring a save) and adds the unit to its tile. The player's kind 1 units
     * reveal radius 2, and the player's cities reveal radius 3.
     */
    static final void updateAllUnits()
    {
        for (int x = 0; x < MainCanvas.mapWidth; ++x)
        {
            for (int y = 0; y < MainCanvas.mapHeight; ++y)
            {
                if (MainCanvas.tiles[x][y] != null)
                {
                    Tile tile = MainCanvas.tiles[x][y];
                    tile.units.clear();

                    if (MapUtil.isOutOfBounds(x, y))
                    {
                        tile.defense = -1;
                        tile.state = 1;
                    }
                }
            }
        }

        for (int index = 0; index < MainCanvas.units.size; ++index)
        {
            Unit unit;
            (unit = (Unit) MainCanvas.units.elements[index]).beginTurn(!MainCanvas.restoringSave);
            MapUtil.getTileAt(unit.col, unit.row).addUnit(unit);

            if (unit.kind == 1 && UnitUtil.isOwnedByPlayer(unit))
            {
                MapUtil.revealArea(unit.col, unit.row, 2);
            }
            else if (unit.isCity() && UnitUtil.isOwnedByPlayer(unit))
            {
                MapUtil.revealArea(unit.col, unit.row, 3);
            }
        }
    }

    /**
     * Advances every unit's action state machine by one step. Exhausted idle units may run script
     * 3. The others commit any queued action, then run the handler for their action: 1 move, 4 end
     * moves, 6 combat, 8 dying, 10 building. Afterwards a pending event 8 removes the selected
     * unit.
     */
    static void updateUnits(int frameTime)
    {
        for (int index = 0; index < MainCanvas.units.size; ++index)
        {
            Unit unit = (Unit) MainCanvas.units.elements[index];
            int screenX = unit.pixelX - MainCanvas.scrollX;
            int screenY = unit.pixelY - MainCanvas.scrollY;
            // The moved flag marks units whose position minus scroll lies in x 0-128 and y 11-128.
            // Only these update their sprite and start the death animation. Example: pixel x 150
            // with scroll 40 gives 110, which is inside; pixel y 45 with scroll 40 gives 5, which
            // is outside.
            unit.moved = screenX >= 0 && screenY >= 11 && screenX <= 128 && screenY <= 128;

            if (unit.exhausted && !unit.isBusy())
            {
                // An exhausted kind 1 unit with attribute 4 equal to 1 and moves left runs script
                // 3, starting from the offset held in the script's byte 1. scriptUnit is set only
                // for the duration of that call.
                if (unit.movesLeft > 0 && unit.kind == 1 && unit.stats[4] == 1)
                {
                    MainCanvas.scriptUnit = unit;
                    AiPlanner.runScript(MainCanvas.scripts[3], MainCanvas.scripts[3][1]);
                    MainCanvas.scriptUnit = null;
                }
            }
            else
            {
                // Leaving action 9 breaks the garrison link in both directions before the new
                // action is committed.
                if (unit.nextAction != unit.action && unit.action == 9)
                {
                    unit.garrisonLink.garrisonLink = null;
                    unit.garrisonLink = null;
                }

                // An idle unit takes its queued action, and its queued phase if one exists. A
                // phase is moved over only together with an action.
                if (unit.idle)
                {
                    unit.idle = false;

                    if (unit.pendingAction != -1)
                    {
                        unit.nextAction = unit.pendingAction;
                        unit.pendingAction = -1;

                        if (unit.pendingPhase != -1)
                        {
                            unit.nextPhase = unit.pendingPhase;
                            unit.pendingPhase = -1;
                        }
                    }
                }

                if (unit.nextAction != unit.action || unit.phase != unit.nextPhase)
                {
                    unit.action = unit.nextAction;
                    unit.phase = unit.nextPhase;
                }

                if (unit.moved)
                {
                    if (unit.sprite != null)
                    {
                        unit.sprite.update(frameTime);
                    }

                    // A unit with attribute 8 at 0 or below switches to animation 8 of
                    // unitSprites[5] and mode 8. An opponent still fighting it has its turn state
                    // reset.
                    if (unit.action != 8 && unit.stats[8] <= 0)
                    {
                        if (unit.sprite == null)
                        {
                            unit.sprite = new Sprite2();
                        }

                        unit.sprite.setSprite(MainCanvas.unitSprites[5]);
                        unit.sprite.playAnim(8, 1);
                        unit.setMode(8, 0);

                        if (unit.opponent != null && unit.opponent.isFighting())
                        {
                            unit.opponent.resetTurnState();
                        }
                    }
                }

                switch (unit.action)
                {
                    case 1:
                        switch (unit.phase)
                        {
                            // Move phases: 0 starts moving; 1 walks the path and reveals around
                            // units owned by side 0, with attribute 21 as the radius; 2 continues
                            // while moves remain; 3 goes idle. When advanceAlongPath stops, an
                            // empty path leads to phase 3 and a partly walked one to phase 2. The
                            // pixel position then snaps to the destination, and running out of
                            // moves raises event 18.
                            case 0:
                                unit.setMode(1, 1);
                                break;

                            case 1:
                                if (unit.stats[0] == 0)
                                {
                                    MapUtil.revealArea(unit.col, unit.row, unit.stats[21]);
                                }

                                if (!unit.advanceAlongPath())
                                {
                                    if (unit.path.size == 0)
                                    {
                                        unit.setMode(1, 3);

                                        if (MainCanvas.selectedUnit == unit)
                                        {
                                            UnitUtil.clearSelection();
                                        }
                                    }
                                    else
                                    {
                                        unit.setMode(1, 2);

                                        if (MainCanvas.selectedUnit == unit)
                                        {
                                            UnitUtil.clearSelection();
                                        }
                                    }

                                    unit.pixelX = unit.destPixelX;
                                    unit.pixelY = unit.destPixelY;

                                    if (unit.movesLeft == 0)
                                    {
                                        MainCanvas.notifyEvent(18, false);
                                    }
                                }

                                break;

                            case 2:
                                if (unit.movesLeft > 0 && !unit.advanceAlongPath())
                                {
                                    unit.setMode(1, 3);
                                }

                                break;

                            case 3:
                                unit.idle = true;

                                if (unit.opponent == null)
                                {
                                    unit.resetTurnState();
                                }
                        }

                        break;

                    case 4:
                        // Action 4 spends all remaining moves, raises event 18 and sets mode 0, 0.
                        unit.movesLeft = 0;
                        MainCanvas.notifyEvent(18, false);
                        unit.setMode(0, 0);
                        break;

                    case 6:
                        // Combat phases: 0 opens the fight, 1 resolves a ranged or siege attack, 2
                        // a melee exchange, 3 waits as defender, 4 is a city's turn, and 5
                        // captures a unit on the same tile.
                        switch (unit.phase)
                        {
                            case 0:
                                if (unit.opponent != null && !unit.opponent.isFighting() && unit.engaged)
                                {
                                    // A fight starts only between sides at war, against an
                                    // opponent with attribute 8 above 0 and within range attribute
                                    // 10. Otherwise the attacker's turn state is reset. The
                                    // defender counts as defending when its action is 5.
                                    if (UnitAI.areAtWar(unit.stats[0], unit.opponent.stats[0]) && unit.opponent.stats[8] > 0 && MainCanvas.distance(unit, unit.opponent) <= unit.stats[10])
                                    {
                                        unit.opponent.defending = unit.opponent.action == 5;

                                        if (unit.isRanged() || unit.isSiege())
                                        {
                                            // Ranged and siege attackers take phase 1 (phase 4 for
                                            // a city), spend all their moves and put the defender
                                            // in phase 3. When the player attacks, the target is
                                            // added to casualties.
                                            unit.setMode(6, unit.isCity() ? 4 : 1);
                                            unit.playAnimOnce();
                                            unit.opponent.setMode(6, 3);
                                            unit.movesLeft = 0;
                                            unit.opponent.opponent = unit;
                                            unit.hasAttacked = true;

                                            if (UnitUtil.isOwnedByPlayer(unit))
                                            {
                                                MainCanvas.casualties.add(unit.opponent);
                                            }
                                        }
                                        else if (unit.isMelee() || unit.isFast())
                                        {
                                            unit.playAnimOnce();
                                            unit.setMode(6, 2);
                                            // Fast units spend 10 moves, while other units
                                            // spend all the moves they have left.
                                            unit.movesLeft -= unit.isFast() ? 10 : unit.movesLeft;
                                            unit.hasAttacked = true;

                                            if (unit.opponent.isCity())
                                            {
                                                unit.opponent.setMode(6, 4);
                                                unit.opponent.opponent = unit;
                                            }
                                            else
                                            {
                                                // A defender that is not a city reacts with phase 1
                                                // if ranged, 2 if melee and 3 otherwise. A military
                                                // defender also plays its animation unless the
                                                // attacker is siege.
                                                int reaction = 3;

                                                if (unit.opponent.isRanged())
                                                {
                                                    reaction = 1;
                                                }
                                                else if (unit.opponent.isMelee())
                                                {
                                                    reaction = 2;
                                                }

                                                unit.opponent.setMode(6, reaction);
                                                unit.opponent.opponent = unit;

                                                if (unit.opponent.isMilitary() && !unit.isSiege())
                                                {
                                                    unit.opponent.playAnimOnce();
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        unit.resetTurnState();
                                    }
                                }
                                else if (unit.opponent == null)
                                {
                                    unit.resetTurnState();
                                }

                                break;

                            case 1:
                                if (unit.sprite != null)
                                {
                                    // Phase 1 applies a single attack and resolves it with true.
                                    // Without engagement, only the path is cleared.
                                    if (unit.engaged)
                                    {
                                        unit.playTypeSound();
                                        Unit.attackUnit(unit, unit.opponent);
                                        Unit.resolveCombat(unit, unit.opponent, true);
                                    }
                                    else
                                    {
                                        unit.clearPath();
                                    }

                                    unit.idle = true;
                                    unit.resetTurnState();
                                }

                                break;

                            case 2:
                                if (unit.engaged)
                                {
                                    unit.playTypeSound();

                                    // In melee each side strikes once, and a city defender strikes
                                    // first while any other defender strikes second. resolveCombat
                                    // then runs with the defender first and false.
                                    if (unit.opponent.isCity())
                                    {
                                        Unit.attackUnit(unit.opponent, unit);
                                        Unit.attackUnit(unit, unit.opponent);
                                    }
                                    else
                                    {
                                        Unit.attackUnit(unit, unit.opponent);
                                        Unit.attackUnit(unit.opponent, unit);
                                    }

                                    Unit.resolveCombat(unit.opponent, unit, false);

                                    // The attacker moves into the tile once the defender is captured or destroyed.
                                    if (GameUtil.sameOwner(unit.opponent, unit) || unit.opponent.stats[8] <= 0)
                                    {
                                        unit.clearPath();
                                        unit.playAnim(unit.stats[36], -1);
                                        unit.path.add(MapUtil.getTileAt(unit.opponent.col, unit.opponent.row));
                                        // movesLeft is raised by one before phase 0 starts the
                                        // walk onto the single-tile path.
                                        ++unit.movesLeft;
                                        unit.opponent = null;

                                        if (unit.path.size > 0)
                                        {
                                            unit.setMode(1, 0);
                                        }

                                        break;
                                    }
                                }
                                else
                                {
                                    unit.clearPath();
                                }

                                unit.idle = true;
                                unit.resetTurnState();
                                unit.playTypeSound();
                                break;

                            case 3:
                                // A defender waiting in phase 3 goes idle once its opponent is no
                                // longer fighting.
                                if (unit.opponent != null && !unit.opponent.isFighting())
                                {
                                    unit.idle = true;
                                    unit.clearPath();
                                    unit.resetTurnState();
                                }

                                break;

                            case 4:
                                // A city in phase 4 attacks when engaged. Otherwise it waits until
                                // its opponent stops fighting.
                                if (unit.engaged)
                                {
                                    unit.idle = true;
                                    Unit.attackUnit(unit, unit.opponent);
                                    Unit.resolveCombat(unit, unit.opponent, true);
                                    unit.resetTurnState();
                                }
                                else if (!unit.opponent.isFighting())
                                {
                                    unit.idle = true;
                                    unit.resetTurnState();
                                }

                                break;

                            case 5:
                                // Capture needs the opponent on the same tile and the two sides at
                                // war. The opponent then takes the attacker's owner and loses its
                                // state and moves. A captured settler is swapped for a fresh unit
                                // from findUnitType(1, 4, 1, true), placed at the same position
                                // under the new owner.
                                if (unit.opponent != null && unit.opponent.col == unit.col && unit.opponent.row == unit.row)
                                {
                                    short owner = unit.stats[0];
                                    short targetOwner = unit.opponent.stats[0];

                                    if (!UnitAI.areAtWar(targetOwner, owner))
                                    {
                                        unit.clearPath();
                                        unit.resetTurnState();
                                        break;
                                    }

                                    MainCanvas.notifyEvent(23, false);
                                    unit.opponent.setStat(0, owner);

                                    if (unit.opponent.isSettler())
                                    {
                                        Unit converted = unit.opponent;
                                        Unit replacement = MapUtil.findUnitType(1, 4, 1, true);
                                        replacement.setStat(0, converted.stats[0]);
                                        replacement.col = converted.col;
                                        replacement.row = converted.row;
                                        replacement.pixelX = converted.pixelX;
                                        replacement.pixelY = converted.pixelY;
                                        replacement.beginTurn(true);
                                        UnitUtil.removeFromPlay(converted, false);
                                        UnitUtil.addToPlay(replacement);
                                    }

                                    unit.opponent.resetState();
                                    unit.opponent.movesLeft = 0;

                                    if (UnitUtil.isOwnedByPlayer(unit))
                                    {
                                        // Captures made by the player refresh the player's city
                                        // data.
                                        UnitUtil.refreshPlayerCities();
                                    }
                                }

                                unit.resetTurnState();
                                break;

                            default:
                                break;
                        }

                        break;

                    case 8:
                        // Once the death animation ends, event 15 is raised, the loss is counted
                        // and the unit leaves play. A dead capital enables item 1 of element 15.
                        if (unit.sprite != null && unit.sprite.isFinished())
                        {
                            MainCanvas.notifyEvent(15, false);
                            // The death is counted in the owner's unit-loss table, indexed by
                            // attribute 4. The owner's row must exist here.
                            MainCanvas.stockpile[unit.stats[0]][unit.stats[4]]++;
                            UnitUtil.removeFromPlay(unit, false);

                            if (unit.isCapital())
                            {
                                MainCanvas.setElementEnabled(15, 1, true);
                            }
                        }

                        break;

                    case 10:
                        // Building stops when the tile no longer belongs to the builder. When the
                        // improvement's buildTurns is 0 or below, the map is marked dirty, the
                        // tile replaced, event 16 raised and the improvement added to
                        // finishedBuilds.
                        if (MapUtil.getTileAt(unit.col, unit.row).getOwner() != unit.stats[0])
                        {
                            unit.resetTurnState();
                            break;
                        }

                        if (unit.improvement.buildTurns <= 0)
                        {
                            GameScreen.setMapDirty(true);
                            MapUtil.replaceTile(unit.col, unit.row, unit.improvement);
                            int wonder;

                            // The tile's resource amount is added to the owner's counter only
                            // while resourceTechs holds -2 for that resource.
                            if ((wonder = unit.improvement.resource) != -1 && MainCanvas.resourceTechs[wonder] == -2)
                            {
                                GameScreen.addCounter(unit.stats[0], unit.improvement.resource, unit.improvement.resourceAmount);
                            }

                            unit.idle = true;
                            unit.resetTurnState();
                            MainCanvas.notifyEvent(16, false);
                            MainCanvas.finishedBuilds.add(unit.improvement);
                        }

                        break;

                    default:
                        break;
                }
            }
        }

        // After every unit has been processed, a pending event 8 removes the selected unit from
        // play (with true) and refreshes the selection.
        if (hasEvent(8) && MainCanvas.selectedUnit != null)
        {
            UnitUtil.removeFromPlay(MainCanvas.selectedUnit, true);
            MainCanvas.updateSelection(true);
        }
    }

    /**
     * Zeroes every slot whose type matches, not only the first one found.
     */
    public static void clearEvent(int type)
    {
        for (int index = 0; index < MainCanvas.eventSlots.length; ++index)
        {
            if (MainCanvas.getEventType(MainCanvas.eventSlots[index]) == type)
            {
                MainCanvas.eventSlots[index] = 0;
            }
        }
    }
}
