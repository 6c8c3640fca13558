/*
 * Runs several menu screens and a map preview through handlers that each take an event code: 0
 * sets the screen up, 1 leaves it, 2 handles one frame of input and 3 draws. The item menu turns
 * the selected unit's primary and secondary items, plus optional extra entries, into rows in up to
 * three groups. Its setup fills the static arrays and scroll limits that the drawing and touch
 * code later read, so event 0 must run before events 2 and 3. Other handlers run the settings
 * screen, with option bytes and a tap sequence, and a horizontally scrolling level list. All state
 * is static and shared between these handlers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	private static boolean redrawPending;
	private static int dragStartX;
	private static int dragStartY;
	public static int selectedIndex = -1;
	/**
	 * Teardown code reads this to learn where the screen is going; for example, the item menu
	 * releases its rows only when it heads to screen 8.
	 */
	private static int pendingScreen = -1;
	/**
	 * The screen being left; setup code compares it with known screen ids to decide whether to
	 * rebuild or to keep the existing list, cursor and scroll.
	 */
	public static int prev = -1;
	private static boolean listDirty;
	private static boolean menuOpen;
	private static int scrollVelocity;
	private static int scrollAccum;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchLastX;
	private static int touchLastY;
	private static int touchHoldTime;
	private static boolean touchActive;
	private static int bestScore;
	private static int infoScroll;
	private static int infoScrollMax;
	private static short[] levelTotals;
	private static int[] levelOrder;
	private static boolean infoVisible;
	private static int mapOffsetX = 0;
	private static int mapOffsetY = 0;
	public static MapCell[][] cellGrid;
	public static Unit selectedUnit = null;
	public static Sprite[] sprites = new Sprite[38];
	public static Player[] players = new Player[5];
	private static boolean hasSaveData = false;
	private static boolean built = false;
	public static int cameraX;
	public static int cameraY;
	private static int cameraStep;
	public static int mapRows;
	public static int boardHeight;
	public static int playerId;
	public static int currentId;
	private static int cursorX;
	private static int cursorY;
	public static int money;
	private static boolean mapDirty;
	private static boolean mapLocked = false;
	private static int animFrame;
	private static int cursorRow;
	/**
	 * One row per visible menu entry, holding {group id, item id}; group 1 is a primary item, 3 a
	 * secondary item and 4 an extra entry.
	 */
	private static byte[][] menuEntries;
	private static int menuEntryCount;
	private static int secondGroup = 1;
	private static int extraGroup = 2;
	private static int groupCount = 3;
	/**
	 * Entry count per group, indexed by 0, secondGroup and extraGroup; the rows in menuEntries are
	 * stored in that group order.
	 */
	private static byte[] entryCounts = new byte[3];
	private static boolean backVisible;
	/**
	 * groupCount is already 3 here, because static initializers run in textual order.
	 */
	private static int[] groupBottoms = new int[GameScreen.groupCount];
	private static int rowHeight;
	private static int rowYPad;
	/**
	 * Vertical list scroll in pixels; it stays between maxScroll and 0, so it is never positive.
	 */
	private static int scrollOffset;
	private static int lastScrollOffset;
	/**
	 * Lowest allowed scrollOffset, which is zero when every row fits in the list area.
	 */
	private static int maxScroll;
	private static boolean minimapShown;
	private static int selectedLevel;
	private static int savedOffsetX;
	private static int savedOffsetY;
	private static int targetCameraX;
	private static int targetCameraY;
	private static int viewW;
	private static int viewH;
	static Image[] iconImages;
	private static int listScroll;
	private static int scrollMax;
	private static int scrollMin;
	private static int focusIndex;
	private static int[] idBits;
	private static int nextScreen;
	private static boolean aiEnabled;
	private static int savedLevelIndex;
	private static int focusedLevel = -1;
	private static int commandTimer;
	private static int bonusMultiplier;
	private static short[] levelProgress;
	private static byte[][] cellMarks = new byte[2][57];
	private static short[] combo;
	private static boolean confirmed;
	private static int comboState;
	private static int comboTarget;
	private static long[] timestamps = new long[7];
	private static byte[] rowOffsets = new byte[5];
	private static byte[] colOffsets = new byte[5];
	private static boolean autoSave = true;
	private static boolean editMode;
	private static boolean showHints = true;
	private static short[][] cellStats;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static byte[] levelFlags;
	private static boolean keyUpHeld;
	private static boolean keyDownHeld;
	private static boolean keyLeftHeld;
	private static boolean keyRightHeld;
	private static boolean cancelPressed;
	private static boolean eventPending;
	private static int eventType;
	private static int eventKey;
	private static byte[] bytes;
	private static boolean hasExtraMenu;
	private static byte[] slotStates;
	private static int activeSlot;

	/**
	 * Item menu screen. Setup builds menuEntries group by group and derives the scroll limits and
	 * group heights. Input confirms or cancels through queued events or handles touch in the list
	 * area. Drawing renders the rows clipped to the list area and then the scrollbar.
	 */
	private static void executeState(final int event) {
		switch (event) {
		case 0: {
			// When coming back from screens 12 or 13, the existing rows, cursor and scroll are
			// kept and the case only restarts slots.
			final boolean needsSetup = GameScreen.prev != 12 && GameScreen.prev != 13;
			restoreSlotState();
			playScene(8);
			startSlot(61, 2);
			startSlot(62, 2);
			startSlot(12, 4);
			
			// Initialize slot data
			if (needsSetup) {
				GameBase.setVisible(12, 28, GameScreen.backVisible);
				// measure leaves its result in GameBase.rect*, so each value is read straight
				// after the call: the header height from element 2 of slot 32, and the row height
				// from element 5 of slot 33.
				GameBase.measure(32, 2);
				GameScreen.rowYPad = GameBase.rectH;
				GameBase.measure(33, 5);
				GameScreen.rowHeight = GameBase.rectH;
				updateAvailability(GameScreen.selectedUnit);
				// Sized for every primary and secondary item plus the three possible extra
				// entries, so the fill loops below cannot overrun it.
				GameScreen.menuEntries = new byte[GameScreen.selectedUnit.primaryItems.length + GameScreen.selectedUnit.secondaryItems.length + 3][2];
				GameScreen.menuEntryCount = 0;
				GameScreen.cursorRow = 0;
				GameScreen.lastScrollOffset = 0;
				GameScreen.scrollOffset = 0;
				int equippedGroup = -1;
				int equippedId = -1;
				// With nothing equipped, both values stay -1, no row matches and the cursor stays
				// on row 0.
				if (GameScreen.selectedUnit.equipped != null) {
					equippedGroup = GameScreen.selectedUnit.equipped.group;
					equippedId = GameScreen.selectedUnit.equipped.getValue(4);
				}
				for (int index = 0; index < GameScreen.selectedUnit.primaryItems.length; ++index) {
					// An item gets a row when the unit has it or can unlock it; its index is
					// stored so the row can be mapped back to the item.
					if (GameScreen.selectedUnit.hasPrimary(index) || GameScreen.selectedUnit.canUnlock(1, index)) {
						GameScreen.menuEntries[GameScreen.menuEntryCount][0] = 1;
						GameScreen.menuEntries[GameScreen.menuEntryCount][1] = (byte)index;
						if (GameScreen.menuEntryCount == 0) {
							new StringBuffer().append("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD==").append(GameScreen.menuEntries[GameScreen.menuEntryCount][1]);
						}
						if (equippedId == index && equippedGroup == 1) {
							GameScreen.cursorRow = GameScreen.menuEntryCount;
						}
						++GameScreen.menuEntryCount;
					}
				}
				GameScreen.entryCounts[0] = (byte)GameScreen.menuEntryCount;
				for (int index = 0; index < GameScreen.selectedUnit.secondaryItems.length; ++index) {
					if (GameScreen.selectedUnit.hasSecondary(index) || GameScreen.selectedUnit.canUnlock(3, index)) {
						GameScreen.menuEntries[GameScreen.menuEntryCount][0] = 3;
						GameScreen.menuEntries[GameScreen.menuEntryCount][1] = (byte)index;
						if (equippedId == index && equippedGroup == 3) {
							GameScreen.cursorRow = GameScreen.menuEntryCount;
						}
						++GameScreen.menuEntryCount;
					}
				}
				// The second group's count is whatever was added after the first group, for
				// example 7 rows total minus 4 primary rows gives 3.
				GameScreen.entryCounts[GameScreen.secondGroup] = (byte)(GameScreen.menuEntryCount - GameScreen.entryCounts[0]);
				GameScreen.entryCounts[GameScreen.extraGroup] = 0;
				// Extra entry 0 is always added here, while entries 1 and 2 depend on isFixed(18)
				// and isFixed(20).
				if (GameScreen.hasExtraMenu) {
					GameScreen.menuEntries[GameScreen.menuEntryCount][0] = 4;
					GameScreen.menuEntries[GameScreen.menuEntryCount][1] = 0;
					++GameScreen.menuEntryCount;
					if (isFixed(18, true)) {
						GameScreen.menuEntries[GameScreen.menuEntryCount][0] = 4;
						GameScreen.menuEntries[GameScreen.menuEntryCount][1] = 1;
						++GameScreen.menuEntryCount;
					}
					if (isFixed(20, true)) {
						GameScreen.menuEntries[GameScreen.menuEntryCount][0] = 4;
						GameScreen.menuEntries[GameScreen.menuEntryCount][1] = 2;
						++GameScreen.menuEntryCount;
					}
					GameScreen.entryCounts[GameScreen.extraGroup] = (byte)(GameScreen.menuEntryCount - GameScreen.entryCounts[0] - GameScreen.entryCounts[GameScreen.secondGroup]);
				}
				GameBase.measure(12, 30);
				// The content height reserves three header heights whatever the number of groups.
				// For example, with a header of 20, a row of 40, 10 rows and a list area 300 high:
				// -(60 + 400 - 300) = -160. Content shorter than the area gives a positive value,
				// which is clamped to 0.
				GameScreen.maxScroll = -(GameScreen.rowYPad * 3 + GameScreen.menuEntryCount * GameScreen.rowHeight - GameBase.rectH);
				if (GameScreen.maxScroll > 0) {
					GameScreen.maxScroll = 0;
				}
				// Each group's pixel height is its header plus its rows, and 0 when the group is
				// empty; touch hit-testing uses these heights to find the tapped group.
				for (int group = 0; group < GameScreen.groupCount; ++group) {
					GameScreen.groupBottoms[group] = 0;
					if (GameScreen.entryCounts[group] > 0) {
						GameScreen.groupBottoms[group] = GameScreen.rowYPad + GameScreen.entryCounts[group] * GameScreen.rowHeight;
					}
				}
				// Scroll so that the equipped entry is visible
				if (GameScreen.maxScroll != 0 && equippedGroup != -1) {
					// Brings the cursor row to the top. For example, row 5 with a row height of 40
					// and a header of 20 gives -220; a row past the first group subtracts one more
					// header, giving -240. The result is then clamped into maxScroll..0.
					GameScreen.scrollOffset = -(GameScreen.cursorRow * GameScreen.rowHeight + GameScreen.rowYPad);
					final boolean inLaterGroup = GameScreen.cursorRow >= GameScreen.entryCounts[0];
					GameScreen.scrollOffset -= (inLaterGroup ? 1 : 0) * GameScreen.rowYPad;
					if (GameScreen.scrollOffset < GameScreen.maxScroll) {
						GameScreen.scrollOffset = GameScreen.maxScroll;
					}
					else if (GameScreen.scrollOffset > 0) {
						GameScreen.scrollOffset = 0;
					}
					// Kept equal to scrollOffset so the next release is not mistaken for the end
					// of a scroll.
					GameScreen.lastScrollOffset = GameScreen.scrollOffset;
				}
				// The scrollbar elements are shown only when the list can actually scroll.
				GameBase.setVisible(12, 7, GameScreen.maxScroll != 0);
				GameBase.setVisible(12, 25, GameScreen.maxScroll != 0);
				showSelectedInfo();
				return;
			}
			break;
		}
		case 1:
			// Leaving the screen; the rows are released only when heading to screen 8, so other
			// targets can return to the same list.
			setSlotState(12, 8);
			if (GameScreen.pendingScreen == 8) {
				clearItems();
			}
			break;
		
		case 2:
			if (isConfirmPressed()) {
				saveSlotState(GameScreen.selectedIndex);
				warnIfNotReady();
				openScreen(14, true, true);
				return;
			}
			processQueue();
			if (GameScreen.eventPending && GameScreen.eventType == 12) {
				switch (GameScreen.eventKey) {
				case 27: {
					// The cursor row's group and item id select what confirming does.
					final byte groupId = GameScreen.menuEntries[GameScreen.cursorRow][0];
					final byte id = GameScreen.menuEntries[GameScreen.cursorRow][1];
					final boolean unlockable = GameScreen.selectedUnit.canUnlock(groupId, id);
					String unlockText = null;
					if (unlockable) {
						final Unit unit = findUnit(groupId, 4, id, false);
						unlockText = formatWith(42, MathUtil.text(unit.getValue(35) + 1660));
					}
					GameBase.measure(12, 27);
					if (GameScreen.selectedUnit.equipped != null) {
						final String equippedName = MathUtil.text(nameTextId(GameScreen.selectedUnit.equipped, false));
						// When slotFrame is 8, the equipped item costs 3 money per level; for
						// example, level 4 needs 12. The player gets a priced confirm box if they
						// have enough money, otherwise message 41.
						if (GameBase.slotFrame == 8) {
							final boolean affordable = GameScreen.money >= 3 * GameScreen.selectedUnit.equipped.level();
							if (affordable) {
								final String[] args = new String[2];
								args[0] = equippedName;
								args[1] = String.valueOf(3 * GameScreen.selectedUnit.equipped.level());
								showMessageBox(15, 7, formatCodeArgs(57, args));
							}
							else {
								showMessage(MathUtil.text(41), 18, true, true, 7);
							}
						}
						else if (unlockable) {
							showMessage(unlockText, 18, true, true, 7);
						}
						else {
							showMessageBox(16, 7, formatWith(58, equippedName));
						}
					}
					else if (unlockable) {
						showMessage(unlockText, 18, true, true, 7);
					}
					else {
						// Applies the item immediately only when nothing is equipped and the row
						// is not waiting to be unlocked.
						applySelectedItem();
						openScreen(8, true, true);
					}
					queueAction(30, 1);
					break;
				}
				case 28:
					queueAction(30, 1);
					resetSlotFlags(12, false);
					break;
				default:
					break;
				}
				// Cancelling with key 28 saves the slot state and opens screen 17, after the 28
				// branch above has already reset the slot flags.
				if (GameScreen.cancelPressed && GameScreen.eventKey == 28) {
					saveSlotState(GameScreen.selectedIndex);
					openScreen(17, true, true);
				}
				return;
			}
			GameBase.measure(12, 30);
			// Touches inside the list area drive scrolling and row picking; other touches fall
			// through.
			if (MathUtil.pointerIn(GameBase.rectX, GameBase.rectY, GameBase.rectW, GameBase.rectH)) {
				handleTouchSelect();
				return;
			}
			break;
		case 3: {
			saveClipRect();
			GameBase.clipTo(12, 30);
			drawMenuItems();
			restoreClipRect();
			int percent = 0;
			if (GameScreen.maxScroll != 0) {
				// Scroll position as 0 to 100; for example, an offset of -80 with a maxScroll of
				// -160 gives 50. The zero check avoids dividing when the list does not scroll.
				percent = MathUtil.abs(GameScreen.scrollOffset * 100 / GameScreen.maxScroll);
			}
			drawScrollbar(12, 7, percent);
			return;
		}
		default:
			break;
		}
	}
	
	/**
	 * Draws the list top-down from scrollOffset. A header is drawn before each non-empty later
	 * group, so rows land where the maxScroll and groupBottoms arithmetic expects them. Each row's
	 * label shows how many units of the unit's size value the item's cost needs, rounded up; for
	 * example, a cost of 25 with a size of 10 shows 3.
	 */
	private static void drawMenuItems() {
		final int unitSize = GameScreen.selectedUnit.getValue(14);
		GameBase.measure(12, 30);
		final int left = GameBase.rectX;
		final int top = GameBase.rectY;
		final int headerY = GameScreen.scrollOffset + top;
		GameBase.setContent(32, 1, 70);
		GameBase.drawSlot(MathUtil.graphics, 32, left, headerY);
		int y = headerY + GameScreen.rowYPad;
		for (int n = 0; n < GameScreen.menuEntryCount; ++n) {
			// Group headers precede the second and the extra group
			if (n == GameScreen.entryCounts[0] && GameScreen.entryCounts[GameScreen.secondGroup] > 0) {
				GameBase.setContent(32, 1, 71);
				GameBase.drawSlot(MathUtil.graphics, 32, left, y);
				y += GameScreen.rowYPad;
			}
			// Reached only when the extra group has rows, because otherwise this index equals
			// menuEntryCount and the loop has already stopped.
			if (n == GameScreen.entryCounts[0] + GameScreen.entryCounts[GameScreen.secondGroup]) {
				GameBase.setContent(32, 1, 1121);
				GameBase.drawSlot(MathUtil.graphics, 32, left, y);
				y += GameScreen.rowYPad;
			}
			GameBase.setVisible(33, 4, GameScreen.cursorRow == n);
			final byte groupId = GameScreen.menuEntries[n][0];
			final byte id = GameScreen.menuEntries[n][1];
			boolean unlockable;
			boolean equipped;
			String label;
			if (groupId != 4) {
				unlockable = GameScreen.selectedUnit.canUnlock(groupId, id);
				// Counts as equipped only when both the group and the item id (getValue(4)) match
				// the unit's equipped item, and then that item is used for the cost instead of a
				// lookup.
				equipped = GameScreen.selectedUnit.equipped != null && groupId == GameScreen.selectedUnit.equipped.group && id == GameScreen.selectedUnit.equipped.getValue(4);
				final Unit unit;
				if (equipped) {
					unit = GameScreen.selectedUnit.equipped;
				}
				else {
					unit = findUnit(groupId, 4, id, false);
				}
				final int count = ceilDiv(unit.cost(), unitSize);
				label = new StringBuffer().append(count).append(" ").append(MathUtil.text(1180)).toString();
			}
			else {
				equipped = false;
				unlockable = false;
				label = "";
			}
			GameBase.setVisible(33, 1, equipped);
			GameBase.setContent(33, 0, iconFrame(groupId, id, false));
			GameBase.setState(33, 0, unlockable ? 1 : 0);
			GameBase.setVisible(33, 3, !equipped);
			if (!equipped) {
				GameBase.setLabel(33, 3, label);
			}
			// For rows that show a cost label, the icon is moved up 4 pixels and the label down 6
			// for this draw. The block after drawSlot moves them back; without it the shifts would
			// build up on every row and frame.
			if (!equipped) {
				GameBase.measure(33, 0);
				GameBase.setOffset(33, 0, GameBase.rectY - 4);
				GameBase.measure(33, 3);
				GameBase.setOffset(33, 3, GameBase.rectY + 6);
			}
			GameBase.setState(33, 3, unlockable ? 1 : 0);
			GameBase.drawSlot(MathUtil.graphics, 33, left, y);
			if (!equipped) {
				GameBase.measure(33, 0);
				GameBase.setOffset(33, 0, GameBase.rectY + 4);
				GameBase.measure(33, 3);
				GameBase.setOffset(33, 3, GameBase.rectY - 6);
			}
			y += GameScreen.rowHeight;
		}
	}
	
	/**
	 * Draws the knob at a position given by percent along the measured track. The knob is 5/4 of
	 * the height of sprite 20's frame 12, and the track is the slot frame height minus the knob.
	 * For example, a 16-pixel frame gives a 20-pixel knob, a 200-pixel slot gives a 180-pixel
	 * track, and 50% puts the knob at rectY + 10 + 90. Nothing is drawn when measure fails.
	 */
	private static void drawScrollbar(final int slot, final int element, final int percent) {
		GameBase.measure(slot, element);
		if (GameBase.measureOk) {
			final int knobHeight = GameScreen.sprites[20].frameHeight(12) * 5 / 4;
			final int trackLength = GameScreen.sprites[GameBase.slotSprite].frameHeight(GameBase.slotFrame) - knobHeight;
			final int knobY = GameBase.rectY + (knobHeight >> 1) + trackLength * percent / 100;
			GameScreen.sprites[20].drawFrame(MathUtil.graphics, 12, GameBase.rectX, knobY, 0);
		}
	}
	
	private static void handleTouchSelect() {
		if (MathUtil.isDragging()) {
			scrollByDrag();
			return;
		}
		if (MathUtil.isReleased()) {
			// A tap only selects when the list was not scrolled meanwhile
			if (MathUtil.abs(GameScreen.lastScrollOffset - GameScreen.scrollOffset) < 10) {
				GameBase.measure(12, 30);
				// Converts the pointer to a y position inside the scrolled content, matching the
				// origin used for groupBottoms.
				final int touchY = MathUtil.pointerY - (GameBase.rectY + GameScreen.scrollOffset);
				int group = findGroup(touchY, GameScreen.groupBottoms);
				int row = findRowInGroup(group, touchY, GameScreen.groupBottoms, GameScreen.rowHeight, GameScreen.rowYPad);
				// Turns the row within its group into an absolute index by adding the counts of
				// all earlier groups; afterwards group is 0 unless findGroup returned a negative
				// value.
				while (group > 0) {
					row += GameScreen.entryCounts[--group];
				}
				if (row >= 0 && group >= 0) {
					if (GameScreen.cursorRow != row) {
						GameScreen.cursorRow = row;
						showSelectedInfo();
						queueAction(30, 1);
						GameBase.playEffect(12);
					}
				}
				queueAction(30, 1);
			}
			// Updated on every release so the next tap is measured against the current position.
			GameScreen.lastScrollOffset = GameScreen.scrollOffset;
		}
	}
	
	/**
	 * Group 4 entries store their id in extraSlot and clear the equipped item, while other groups
	 * go through equip; the view and status panel are refreshed afterwards.
	 */
	private static void applySelectedItem() {
		final byte groupId = GameScreen.menuEntries[GameScreen.cursorRow][0];
		final byte id = GameScreen.menuEntries[GameScreen.cursorRow][1];
		if (groupId == 4) {
			GameScreen.selectedUnit.extraSlot = id;
			GameScreen.selectedUnit.equipped = null;
		}
		else {
			GameScreen.selectedUnit.equip(groupId, id);
		}
		updateView(false, false);
		updateStatusPanel(true);
	}
	
	/**
	 * Drops each row and then the array, so the next setup must build menuEntries again before
	 * events 2 or 3 read it.
	 */
	private static void clearItems() {
		if (GameScreen.menuEntries != null) {
			for (int i = 0; i < GameScreen.menuEntries.length; ++i) {
				GameScreen.menuEntries[i] = null;
			}
		}
		GameScreen.menuEntries = null;
		clearSelection();
	}
	
	/**
	 * Only possible while hasSaveData is set: either a key hit while slot 61's low bits are 4, or
	 * a pending event of type 61 with key 0.
	 */
	private static boolean isConfirmPressed() {
		if (GameScreen.hasSaveData && (MathUtil.keyHit && getSlotLowBits(61) == 4 || GameScreen.eventPending && GameScreen.eventType == 61 && GameScreen.eventKey == 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Settings screen. Setup places the option buttons and records two tap areas for the hidden
	 * sequence. Input changes option bytes 122 and 5, opens other screens, and watches the taps.
	 */
	private static void updateSettingsState(final int event) {
		switch (event) {
		case 0: {
			// Stores the areas of elements 10 and 11 of slot 4 at positions 0 and 1 of combo; the
			// input case tests them as taps for digits 1 and 2.
			storeRect(GameScreen.combo = new short[8], 0, 4, 10);
			storeRect(GameScreen.combo, 1, 4, 11);
			GameScreen.comboTarget = 1;
			GameScreen.comboState = 0;
			// comboTarget becomes 10 to the 7th power, 10000000.
			for (int i = 1; i < 8; ++i) {
				GameScreen.comboTarget *= 10;
			}
			GameBase.measure(4, 4);
			final int firstY = GameBase.rectY;
			GameBase.measure(4, 5);
			final int spacing = GameBase.rectY - firstY;
			// True when any of the first 122 settings bytes is set
			boolean hasProgress = false;
			// With save data the scan is skipped and the flag stays false; without it, the flag is
			// true when any of bytes 0 to 121 is non-zero.
			if (GameScreen.hasSaveData) {
				hasProgress = false;
			}
			else {
				int index = 0;
				while (true) {
					boolean found;
					if (index < 122) {
						if (GameScreen.bytes[index] == 0) {
							++index;
							continue;
						}
						found = true;
					}
					else {
						found = false;
					}
					if (found) {
						hasProgress = true;
						break;
					}
					break;
				}
			}
			final boolean showAll = hasProgress;
			if (!GameScreen.hasSaveData) {
				playScene(2);
			}
			// Without progress, elements 6 and 9 are hidden and the slot moves by half the spacing
			// between elements 4 and 5; for example, a spacing of 40 shifts it by 20.
			final int shift = showAll ? 0 : (spacing >> 1);
			GameBase.shiftSlot(4, shift);
			GameBase.measure(4, 3);
			final int baseY = GameBase.rectY;
			GameBase.setOffset(4, 0, baseY - shift);
			GameBase.setOffset(4, 12, 0);
			GameBase.setOffset(4, 13, (GameScreen.sprites[GameBase.slotSprite].frameHeight(GameBase.slotFrame) >> 1) - 1);
			GameBase.setVisible(4, 6, showAll);
			GameBase.setVisible(4, 9, showAll);
			if (GameScreen.prev == 12) {
				cancelSlot(4);
			}
			startSlot(4, 2);
			GameBase.setOffset(4, 1, baseY - shift);
			refreshLabels();
			return;
		}
		case 2:
			if (GameScreen.eventPending && GameScreen.eventType == 4) {
				switch (GameScreen.eventKey) {
				case 0:
					resetSlotFlags(4, false);
					break;
				case 1:
					setSlotState(4, 8);
					openScreen(16, true, true);
					break;
				case 4:
					// Cycles through the values 0, 1 and 2
					GameScreen.bytes[122]++;
					if (GameScreen.bytes[122] > 2) {
						GameScreen.bytes[122] = 0;
					}
					refreshLabels();
					// Value 2 resets Player and clears activeSlot, then returns at once, skipping
					// the queued action below.
					if (GameScreen.bytes[122] == 2) {
						Player.reset();
						GameScreen.activeSlot = -1;
						return;
					}
					if (GameScreen.bytes[122] == 1) {
						// With save data, the byte reads 0 while queueAction runs and is set back
						// to 1 afterwards; without save data, option 1 is selected instead.
						if (GameScreen.hasSaveData) {
							GameScreen.bytes[122] = 0;
							queueAction(30, 1);
							GameScreen.bytes[122] = 1;
							break;
						}
						selectOption(1, 1);
					}
					break;
				case 5:
					// Flips the flag between 0 and 1 and saves the settings straight away.
					GameScreen.bytes[5] = (byte)(1 - GameScreen.bytes[5]);
					refreshLabels();
					saveSettings();
					break;
				case 6:
					setSlotState(4, 8);
					showPopup(2, 0, 55);
					break;
				default:
					break;
				}
				queueAction(30, 1);
			}
			if (GameScreen.cancelPressed) {
				openScreen(GameScreen.hasSaveData ? 14 : 4, true, true);
			}
			// Entering the tap sequence 21221121 reveals two more buttons
			if (!GameScreen.confirmed && GameScreen.comboTarget != 0) {
				if (testRect(GameScreen.combo, 0)) {
					appendDigit(1);
				}
				else if (testRect(GameScreen.combo, 1)) {
					appendDigit(2);
				}
				if (GameScreen.comboState == 21221121) {
					// confirmed stays set, so the sequence is no longer checked once the two
					// elements are shown.
					GameScreen.confirmed = true;
					GameBase.setVisible(4, 1, true);
					GameBase.setVisible(4, 2, true);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Option 122 picks text 28, 29 or 30 for values 0 to 2, and option 5 picks text 27 when it is
	 * 0 and 30 otherwise.
	 */
	private static void refreshLabels() {
		GameBase.setLabel(4, 7, formatPair(23, 28 + GameScreen.bytes[122]));
		GameBase.setLabel(4, 8, formatPair(24, (GameScreen.bytes[5] == 0) ? 27 : 30));
	}
	
	/**
	 * Every text, content and frame index is offset by selectedLevel, so each level has its own
	 * consecutive entries; the last label also uses text 849 plus the level's first cellStats
	 * value.
	 */
	private static void setupLabels() {
		GameBase.setLabel(8, 5, formatPair(91, 138 + GameScreen.selectedLevel));
		GameBase.setLabel(8, 6, formatPair(159, 160 + GameScreen.selectedLevel));
		GameBase.setContent(8, 7, 181 + GameScreen.selectedLevel);
		GameBase.setFrame(8, 1, 0 + GameScreen.selectedLevel);
		GameBase.setFrame(8, 2, GameScreen.selectedLevel);
		final String[] args = new String[2];
		args[0] = MathUtil.text(203 + GameScreen.selectedLevel);
		args[1] = MathUtil.text(849 + GameScreen.cellStats[GameScreen.selectedLevel][0]);
		GameBase.setLabel(8, 8, formatCodeArgs(202, args));
	}
	
	/**
	 * Draws the map under a clip that leaves out the top 15 pixels, passing only the tiles
	 * isWithinRange accepts for the 320 by 240 screen. It then outlines the view frame and darkens
	 * the area around it.
	 */
	private static final void paintMap(final Graphics graphics) {
		saveClipRect();
		MathUtil.setClip(0, 15, 320, 225);
		for (int row = 0; row < GameScreen.boardHeight; ++row) {
			for (int col = 0; col < GameScreen.mapRows; ++col) {
				final int tileX = tileScreenX(row, col);
				final int tileY = tileScreenY(row, col);
				if (isWithinRange(tileX, tileY, 0, 0, 320, 240)) {
					GameScreen.cellGrid[row][col].draw(graphics, tileX, tileY);
				}
			}
		}
		final int x = GameScreen.targetCameraX - GameScreen.cameraX;
		final int y = GameScreen.targetCameraY - GameScreen.cameraY;
		MathUtil.setColor(10066329);
		// A grey rectangle followed by a black one inset by one pixel leaves a one-pixel border
		// around the frame.
		MathUtil.fillRect(x, y, GameScreen.viewW, GameScreen.viewH);
		MathUtil.setColor(0);
		MathUtil.fillRect(x + 1, y + 1, GameScreen.viewW - 2, GameScreen.viewH - 2);
		// Darken everything outside the view frame
		MathUtil.setAlphaColor(1140850688);
		// The left and right strips cover the full height, while the top and bottom strips cover
		// only the frame's width, so no area is darkened twice.
		if (x > 0) {
			MathUtil.fillAlphaRect(graphics, 0, 0, x, 240);
		}
		if (x + GameScreen.viewW < 320) {
			MathUtil.fillAlphaRect(graphics, x + GameScreen.viewW, 0, 320 - x - GameScreen.viewW, 240);
		}
		if (y > 0) {
			MathUtil.fillAlphaRect(graphics, x, 0, GameScreen.viewW, y);
		}
		if (y + GameScreen.viewH < 240) {
			MathUtil.fillAlphaRect(graphics, x, y + GameScreen.viewH, GameScreen.viewW, 240 - y - GameScreen.viewH);
		}
		restoreClipRect();
	}
	
	/**
	 * Puts back the saved map offsets and rescales the target camera by 100/50, so a target of 30
	 * becomes 60. Bounds are recomputed before clamping, and the icon images are released last.
	 */
	private static void confirmAction() {
		GameScreen.mapOffsetX = GameScreen.savedOffsetX;
		GameScreen.mapOffsetY = GameScreen.savedOffsetY;
		GameScreen.cameraX = GameScreen.targetCameraX * 100 / 50;
		GameScreen.cameraY = GameScreen.targetCameraY * 100 / 50;
		computeMapBounds(true);
		clampViewOffset();
		if (GameScreen.iconImages != null) {
			for (int i = 0; i < GameScreen.iconImages.length; ++i) {
				GameScreen.iconImages[i] = null;
			}
		}
		GameScreen.iconImages = null;
	}
	
	private static void updateListState(final int event) {
		switch (event) {
		case 0:
			if (!GameScreen.built) {
				startSlot(61, 2);
			}
			startSlot(14, 2);
			startSlot(15, 2);
			startSlot(16, 2);
			// Coming back from screen 14 keeps the previous scroll; otherwise the limits are
			// recomputed and the focused level is centred.
			if (GameScreen.prev != 14) {
				GameScreen.listScroll = 0;
				GameBase.scrollSlotTo(15, 0);
				GameBase.measure(15, 0);
				GameScreen.scrollMin = GameBase.rectX;
				// scrollMin is the list's left edge and scrollMax lets its right edge reach x =
				// 320.
				GameScreen.scrollMax = GameScreen.scrollMin - GameBase.rectW + 320;
				// Center the focused entry
				GameBase.measure(15, GameScreen.idBits[GameScreen.focusIndex] + 46);
				// Centres the entry at x = 160. For example, an entry at 500 with a 60-pixel frame
				// gives -500 + 160 - 30 = -370, which is then clamped into scrollMax..scrollMin.
				GameScreen.listScroll = -GameBase.rectX + 160 - GameBase.spriteSets[GameBase.slotSprite].frameWidth(GameBase.slotFrame) / 2;
				GameScreen.listScroll = MathUtil.max(GameScreen.listScroll, GameScreen.scrollMax);
				GameScreen.listScroll = MathUtil.min(GameScreen.listScroll, GameScreen.scrollMin);
				GameBase.scrollSlotTo(15, GameScreen.listScroll);
			}
			// Elements 46 to 102 take each level's mark, and elements 103 to 159 take contents 735
			// to 791. When built is set, every level shows state 2; otherwise the focused level
			// shows 3.
			for (int i = 0; i < 57; ++i) {
				byte mark;
				if (GameScreen.built) {
					mark = 2;
				}
				else {
					mark = GameScreen.cellMarks[0][i];
				}
				GameBase.setState(15, i + 46, mark);
				if (i == GameScreen.focusedLevel && !GameScreen.built) {
					GameBase.setState(15, i + 46, 3);
				}
				GameBase.setContent(15, i + 103, i + 735);
			}
			return;
		case 1:
			resetSlotFlags(15, false);
			if (GameScreen.hasSaveData) {
				updateInfoPanel();
			}
			break;
		case 2:
			if (isConfirmPressed()) {
				saveSlotState(GameScreen.selectedIndex);
				warnIfNotReady();
				openScreen(14, true, true);
				return;
			}
			if (GameScreen.eventPending && GameScreen.eventKey == 0) {
				openScreen(GameScreen.built ? 30 : 20, true, true);
				queueAction(30, 1);
				return;
			}
			if (MathUtil.isDragging()) {
				// A horizontal drag moves the list by the pointer's change since the last frame,
				// clamped to the same limits as setup.
				GameScreen.listScroll -= MathUtil.pointerX - MathUtil.prevPointerX;
				GameScreen.listScroll = MathUtil.max(GameScreen.scrollMax, GameScreen.listScroll);
				GameScreen.listScroll = MathUtil.min(GameScreen.scrollMin, GameScreen.listScroll);
			}
			GameBase.scrollSlot(15, GameScreen.listScroll, 0);
			return;
		case 3:
			return;
		default:
			break;
		}
	}
	
	/**
	 * Progress as a percentage of levelTotals[bestScore]; for example, 30 of 60 gives 50. Level 56
	 * for the current player is then scaled by bonusMultiplier tenths, so a multiplier of 12 turns
	 * 50 into 60.
	 */
	private static int computePercent(final int level) {
		int percent = GameScreen.levelProgress[level] * 100 / GameScreen.levelTotals[GameScreen.bestScore];
		if (level == 56 && GameScreen.currentId == GameScreen.playerId) {
			percent = percent * GameScreen.bonusMultiplier / 10;
		}
		return percent;
	}
	
	private static void selectLevel() {
		// The focused level comes from idBits at focusIndex, and commandTimer stores its
		// percentage before the info panel refreshes.
		GameScreen.focusedLevel = GameScreen.idBits[GameScreen.focusIndex];
		GameScreen.commandTimer = computePercent(GameScreen.focusedLevel);
		updateInfoPanel();
		openScreen(8, true, true);
		queueAction(56, 1);
	}
	
	private static void updatePauseState(final int event) {
		switch (event) {
		case 0: {
			restoreSlotState();
			GameScreen.nextScreen = 57;
			setSlotState(61, 8);
			startSlot(GameScreen.nextScreen, 4);
			// On a fresh entry the current focusIndex is saved, so that leaving for any screen
			// other than 21 restores it in case 1.
			final boolean fresh = GameScreen.prev != 21 && GameScreen.prev != 12 && GameScreen.prev != 13;
			if (fresh) {
				GameBase.setVisible(12, 28, true);
				GameScreen.savedLevelIndex = GameScreen.focusIndex;
				selectTile(true);
			}
			refreshCellInfo();
			return;
		}
		case 1:
			if (GameScreen.pendingScreen != 21) {
				GameScreen.focusIndex = GameScreen.savedLevelIndex;
			}
			resetSlotStates(false);
			break;
		case 2:
			handleInput();
			return;
		case 3:
			drawList();
			return;
		default:
			break;
		}
	}
	
	private static void updateOptionsState(final int event) {
		switch (event) {
		case 0: {
			restoreSlotState();
			GameScreen.nextScreen = 13;
			playScene(8);
			startSlot(61, 2);
			startSlot(GameScreen.nextScreen, 4);
			// Tile selection runs every time and is told whether this is a fresh entry; the
			// visibility of element 16 follows aiEnabled only on a fresh entry.
			final boolean fresh = GameScreen.prev != 14 && GameScreen.prev != 21;
			selectTile(fresh);
			if (fresh) {
				GameBase.setVisible(13, 16, GameScreen.aiEnabled);
			}
			refreshCellInfo();
			return;
		}
		case 1:
			resetSlotStates(false);
			if (GameScreen.pendingScreen == 8) {
				// idBits is released when heading to screen 8, so later code must fill it again
				// before indexing it with focusIndex.
				GameScreen.idBits = null;
			}
			if (GameScreen.hasSaveData) {
				updateInfoPanel();
			}
			break;
		case 2:
			if (isConfirmPressed()) {
				saveSlotState(GameScreen.selectedIndex);
				warnIfNotReady();
				openScreen(14, true, true);
				return;
			}
			handleInput();
			GameBase.measure(62, 1);
			if (GameBase.measureOk) {
				// Slot 62 is started when the focused level is not fixed and built is unset;
				// otherwise its flags are reset. Both are checked only when element 1 of slot 62
				// measures successfully.
				if (!isFixed(GameScreen.idBits[GameScreen.focusIndex], true) && !GameScreen.built) {
					startSlot(62, 2);
					return;
				}
				resetSlotFlags(62, false);
			}
			break;
		case 3:
			drawList();
			return;
		default:
			break;
		}
	}
}
