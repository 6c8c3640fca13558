/*
 * Holds the static state of a game screen: a grid of Tile cells in which each cell has six
 * neighbours, a list of units, a camera offset, and a table of script-driven slots.
 * drawCellsInRect walks the grid and sets each unit's draw position on the way, and drawAllUnits
 * then sorts and draws those units. Passing a null Graphics to either turns drawing into queued
 * Effect entries through drawSprite. Each slot packs flags into its high 16 bits and a state into
 * its low 16 bits, and setSlotState makes most state changes and starts or ends scripts. Camera
 * moves go through scrollToCell, which either jumps and clamps or starts timer 1 so that
 * updateScroll eases toward the target on each update.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase
{

	private static int pendingState;
	private static int historyIndex;

	// Index of the character being moved
	public static int selectedIndex = -1;
	private static int previousIndex = -1;

	private static boolean pendingApply;
	private static boolean pendingCleanup;
	private static int pendingAction;
	private static int pendingAction2;
	private static int colCount;
	private static boolean extraFlag;
	private static byte[] alertData = { 0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2 };

	private static int colCount2;
	private static int rowCount2;
	private static byte[][] dataTableC;

	private static int[] scratchInts;

	private static short[] levelThresholds = { 0, 0, 100, 250, 450, 700, 999 };

	// cell width & height of the map
	private static int tileWidth = 0;
	private static int tileHeight = 0;

	// map
	public static Tile[][] cellGrid;
	private static Tile hoverTile;

	// units of players
	private static ObjectList units = new ObjectList();
	public static Unit selectedUnit = null;

	public static Sprite[] sprites = new Sprite[38];
	public static Sprite[] tileSprites = new Sprite[57];

	private static boolean soundActive = false;
	private static boolean updatesDirty = false;

	// Scratch buffer for coordinates and rectangles
	public static int[] cellBuffer = new int[4];

	// offset
	public static int cameraX;
	public static int cameraY;

	// camera position at the start of the last scroll update
	private static int lastCameraX;
	/**
	 * updateScroll copies the camera here before moving it, so that it can tell afterwards whether
	 * the update changed anything.
	 */
	private static int lastCameraY;

	// bounds
	private static int minCol;
	private static int minRow;
	private static int maxCol;
	private static int maxRow;

	/**
	 * Used as the column count: it bounds the x index of cellGrid[y][x], while boardHeight bounds
	 * the y index.
	 */
	public static int mapRows;
	public static int boardHeight;

	private static int gridWidth;

	public static int currentLevel;
	private static int levelIndex;

	public static int happiness;
	public static int happinessLevel;

	private static boolean needsLayout;
	private static boolean forceUpdate = false;

	private static int bonusCounter;
	private static int cursorX3;
	private static int cursorY3;
	private static int actionCost;

	private static byte[] colorBuffer = new byte[3];

	private static boolean busy;
	private static int[] hashSeeds = { -1711279828, -1711341568, -1727941833 };
	private static byte[] saveBuffer;

	static boolean animating;

	private static boolean confirmed;

	// Timers
	private static long[] cooldowns = new long[7];
	private static boolean[] cooldownExpired = new boolean[7];

	private static boolean visible = true;

	private static boolean flagH;

	private static int[] keyCodes = { 55, 24, 25, 26, 56, 27, 28, 29, 30, 57, 31, 32, 33, 34, 58, 35, 36, 37 };

	private static String[] labels;

	private static ObjectList secondaryEntities = new ObjectList();
	private static ObjectList tertiaryEntities = new ObjectList();
	private static String statusText;

	private static boolean cachedFlag;
	private static boolean gameOver2;
	private static boolean initDone;

	// SLOT STUFF
	private static int[] slotStates;		// [ flags 16bits ] [ state 16bits ]

	private static int[] startScripts;
	private static int[] finishScripts;
	private static short slotX[];
	private static short slotY[];
	private static boolean [] slotDirty;
	/**
	 * Each row is a snapshot of slotStates. restoreSlotState copies the row chosen by
	 * selectedIndex back into the live table.
	 */
	private static int[][]	savedSlotStates;

	private static boolean acceptingInput;
	private static boolean cancelPressed;
	private static boolean dragCancelled;
	private static boolean dragging;
	private static int dragStartX;
	private static int dragStartY;

	/**
	 * Holds the largest camera displacement on either axis since the drag started, or -1 after
	 * resetDragState. isDragFarEnough treats any value above 10 as a real drag.
	 */
	private static int dragDistance;
	private static int targetScrollX;
	private static int targetScrollY;
	private static boolean instantScroll;

	// flag bytes
	private static byte[] flagBytes;
	/**
	 * Neighbour buffer filled by getNeighbors. Null entries mean there is no cell in that
	 * direction.
	 */
	private static Tile[] cellArray;

	/**
	 * Shared result list that collectTiles fills, so each revealAround call overwrites the
	 * previous contents.
	 */
	public static ObjectList openList;
	/**
	 * Cleared on every frame in which the pointer drags the camera.
	 */
	private static ObjectList listB;

	/**
	 * When this equals 2, centerOnLevel calls beginMode before it changes the selection.
	 */
	private static int direction;

	private static byte[] itemLevels;

	private static byte[]		extraSaveData;

	/**
	 * Visits every cell row by row and applies up to three independent passes to each one that
	 * survives the null, reveal and clip filters: the tile itself, its road edges and its borders.
	 * With a null Graphics nothing is painted; drawSprite queues Effect entries instead. Units are
	 * positioned only on cells that pass the filters, so units on skipped cells keep whatever draw
	 * position they had before.
	 */
	private static final void drawCellsInRect( Graphics graphics, int clipX, int clipY, int clipW, int clipH, boolean showAttack, boolean showRoads, boolean showTile, boolean revealedOnly ) {
		for ( int y = 0; y < boardHeight; ++y ) {
			for ( int x = 0; x < mapRows; ++x ) {
				Tile tile;

				/* Make sure this is not an invalid cell */
				if ( ( tile= cellGrid[y][x]) == null ) {
					continue;
				}
				/* Only revealed or highlighted cells */
				if ( revealedOnly ) {
					if ( ! ( tile.revealed || tile.highlighted ) ) {
						continue;
					}
				}
				
				/* Get base coordinates */
				int screenX, screenY;
				// A Graphics target takes its position from tileToPixel through cellBuffer.
				// Without one, the position is computed directly as tileCenterX and row times
				// tileHeight, the same formula scrollToCell uses for camera targets.
				if ( graphics != null ) {
					tileToPixel( y, x, cellBuffer );
					screenX = cellBuffer[0];
					screenY = cellBuffer[1];
				} else {
					screenX = tileCenterX( y, x );
					screenY = y * tileHeight;
				}
				
				/* Make sure on range */
				if ( ! isWithinRange( screenX, screenY, clipX, clipY, clipW, clipH ) ) {
					continue;
				}

				if ( showTile ) {

					// Edge tiles are left out of the tile pass. The border pass below draws them
					// with sprite 25 instead.
					if ( ! isEdgeTile( tile.row, tile.col ) ) {
						if ( tile.isPlayable() ) {
							/* Draw tile */
							tile.draw( graphics, screenX, screenY );

							if ( tile.highlighted ) {

								// Sprite 55, frame 0, is the range marker. It appears only on
								// highlighted cells and only while the selected unit reports that
								// it shows a range.
								if ( ( selectedUnit != null ) && ( selectedUnit.showsRange() ) ) {

									// Draw icon
									drawSprite( graphics, tileSprites[ 55 ], 0, screenX, screenY, 0 );
									
								}
								
							}

							// Position any unit standing on this cell
							for ( int i = 0; i < units.size; ++i ) {

								Unit unit;
								if ( ( unit = ( Unit ) units.items[i] ).row == tile.row && unit.col == tile.col ) {
									unit.setDrawPosition( screenX, screenY );
								}
								
							}
							
							// The hover tile is drawn over each playable cell while flagBytes[5]
							// is zero.
							if ( flagBytes[ 5 ] == 0 ) {
								hoverTile.draw( graphics, screenX, screenY );
							}

							// Undiscovered cells get the overlay in sprite 54: frame 0 while
							// selectedIndex is 8, frame 1 otherwise.
							if ( ! tile.discovered) {
								if ( selectedIndex == 8 ) {
									drawSprite( graphics, tileSprites[ 54 ], 0, screenX, screenY, 0 );
								} else {
									drawSprite( graphics, tileSprites[ 54 ], 1, screenX, screenY, 0 );
								}
							}
							
						}
						
					}
					
				}
				
				/* Draw road edges */
				if ( showRoads ) {
					// One road edge for each of the six directions, checked against the neighbour
					// in that direction.
					for ( int j = 0; j < 6; ++j ) {
						if (tile.road == null) {
							continue;
						}

						// Element 0 of the road holds its type. A value of -1 means the cell has
						// no road, and neighbours without a road also count as -1.
						int baseRoadType = tile.road.get(0);
						int adjacentRoad = -1, back = -1, forward = -1;

						if (baseRoadType == -1) {
							continue;
						}

						/* Base coordinates */
						int roadX, roadY;
						if (graphics != null) {
							tileToPixel(tile.row, tile.col, cellBuffer);
							roadX = cellBuffer[0];
							roadY = cellBuffer[1];
						} else {
							roadX = tileCenterX(tile.row, tile.col);
							roadY = tile.row * tileHeight;
						}

						// offsetBy writes the neighbour's row and column into cellBuffer,
						// overwriting the position read above. That is why roadX and roadY must be
						// copied out first.
						offsetBy( tile.row, tile.col, j, cellBuffer);

						Tile adjacent;
						if ( ( adjacent = getTile( cellBuffer[0], cellBuffer[1] ) ) != null && adjacent.road != null ) {
							adjacentRoad = adjacent.road.get(0);
						}

						// No need to draw if the neighbour has the same road type
						if (adjacentRoad == baseRoadType) {
							continue;
						}

						// These are the two directions on either side of j. Adding 6 keeps the
						// operand of % non-negative: j = 0 gives frontDir 5 and backDir 1.
						int frontDir = ( j + 6 - 1 ) % 6;
						int backDir = ( j + 6 + 1 ) % 6;

						offsetBy( tile.row, tile.col, frontDir, cellBuffer);
						Tile frontTile = getTile( cellBuffer[0], cellBuffer[1] );
						offsetBy( tile.row, tile.col, backDir, cellBuffer);
						Tile backTile = getTile( cellBuffer[0], cellBuffer[1] );

						if ( frontTile != null && frontTile.road != null ) {
							forward = frontTile.road.get(0);
						}
						if ( backTile != null && backTile.road != null ) {
							back = backTile.road.get(0);
						}

						// Each direction owns four frames, from j*4 to j*4+3. The front half uses
						// +1 when the front neighbour has the same road type and +0 otherwise; the
						// back half uses +3 or +2 in the same way. For j = 2 with a matching front
						// and a different back, the frames are 9 and 10.
						int frontType = ( j << 2 ) + ( ( forward == baseRoadType ) ? 1 : 0);
						int backType = ( j << 2 ) + ( ( back == baseRoadType ) ? 3 : 2);

						/* Draw */
						tileSprites[ 52 ].setPalette( baseRoadType );

						drawSprite( graphics, tileSprites[ 52 ], frontType, roadX, roadY, 0 );
						drawSprite( graphics, tileSprites[ 52 ], backType, roadX, roadY, 0 );
					}
					
				}

				/* Should we draw the action tiles? */
				if ( showAttack ) {
					
					// Non-playable or edge cells are covered with the sprite 25 frame that the
					// tile itself reports.
					if ( ! tile.isPlayable() || 
							isEdgeTile( tile.row, tile.col  ) ) {
						
						drawSprite( graphics, tileSprites[ 25 ], tile.getFrame(0), screenX, screenY, 0);
						
					}
					
					if ( tile.isPlayable() && !isEdgeTile( tile.row, tile.col ) ) {
						
						// Draw a border toward every neighbour that is not playable
						for (int side = 0; side < 6; side ++) {
							
							// Neighbours that are out of bounds or null get no border. Only
							// existing neighbours that are non-playable or on the edge produce a
							// border frame, from 3 to 8, one for each side.
							offsetBy( tile.row, tile.col, side, cellBuffer);
							int nRow = cellBuffer[0];
							int nCol = cellBuffer[1];

							Tile neighbour;
							if ( ! isInBounds( nRow, nCol ) ) {
								continue;
							}
							if ( ( neighbour = cellGrid[nRow][nCol] ) == null) {
								continue;
							}
							
							if ( neighbour.isPlayable() && !isEdgeTile( neighbour.row, neighbour.col ) ) {
								continue;
							}
							
							drawSprite( graphics, tileSprites[ 25 ], side + 3, screenX, screenY, 0);
							
						}
						
					}
					
				}

			}
			
		}

	}

	/**
	 * With no Graphics, the sprite is queued through Effect.add and carries the current animating
	 * flag. drawCellsInRect relies on this for its null-graphics mode.
	 */
	public static void drawSprite( Graphics g, Sprite sprite, int frame, int x, int y, int transform ) {
		
		if ( g == null ) {
			Effect.add(0, sprite, frame, x, y, 0, animating);
			return;
		}

		sprite.draw( g, frame, x, y, 0 );
		
	}

	/**
	 * Marks as revealed every cell that collectTiles returns within range of the given cell. It
	 * then sets animating, so sprites queued afterwards carry that flag.
	 */
	public static final void revealAround( int row, int col, int range ) {

		// Collect the cells around the given one
		collectTiles( row, col, openList, range );
		
		for ( int i = 0; i < openList.size; ++i ) {
			
			(( Tile ) openList.items[i]).revealed = true;
			
		}
		
		animating = true;

	}
	
	/**
	 * The cell must exist, because the result of getTile is used without a null check. The cell
	 * and each non-null neighbour are marked dirty, and slot 8 acts as the pending marker that
	 * refreshDirtyCells looks for.
	 */
	public static final void markCellAndNeighborsDirty( int row, int col ) {

		Tile tile;
		
		tile = getTile( row, col );
		
		tile.dirty = true;
		
		getNeighbors(row, col, cellArray);
		
		for (int i = 0; i < cellArray.length; i++) {
			
			if ( cellArray[i] == null ) {
				continue;
			}
			
			cellArray[i].dirty = true;
			
		}

		addSlot( 8, true );
		
	}
	
	/**
	 * Does nothing unless slot 8 is pending. Each dirty cell is cleared before it is refreshed and
	 * revealed in radius 1, and none of those steps sets dirty again here, so one scan of the grid
	 * handles every marked cell before the marker is removed.
	 */
	private static final void refreshDirtyCells() {
		
		if ( ! hasSlot( 8 ) ) {
			
			return;
			
		}
		
		for (int y = 0; y < boardHeight; y++) {
			
			for (int x = 0; x < mapRows; x++) {
				
				if (cellGrid[y][x] != null && cellGrid[y][x].dirty) {
					cellGrid[y][x].dirty = false;
					
					getNeighbors(y, x, cellArray);
					
					cellGrid[y][x].updateNeighbors(cellArray);
					
					revealAround( y, x, 1);
				}

			}
			
		}
		
		removeSlot2( 8 );
		
	}
	
	
	/**
	 * Places a dot every 20 pixels along the line. From (0,0) to (60,80) the distance is 100, so
	 * times is 5 and dots land at (0,0), (12,16) and so on up to (48,64). The first dot uses frame
	 * 0 and the rest use frame 1, and the end point itself is never drawn. Lines shorter than 20
	 * give times 0, so the loop, and its division, never runs.
	 */
	private static void drawTrail( Graphics g, int fromX, int fromY, int toX, int toY, int style ) {
		
		int tx = toX - fromX;
		int ty = toY - fromY;

		int times = MathUtil.sqrt( tx * tx + ty * ty ) / 20;

		for (int i = 0; i < times; i++) {
			int x = fromX + i * tx / times;
			int y = fromY + i * ty / times;

			sprites[ 29 ].draw( g, ( i == 0 ) ? i : 1, x, y, 0 );

		}

	}
	
	
	private static void drawAllUnits( Graphics g,
			boolean topPass ) {
		
		// Sort the units into drawing order
		if ( hasSlot( 3 ) ) {
			
			// Bubble sort by row and then by column. On the same cell, team 0 moves ahead of team
			// 1, and the selected non-flying unit moves behind another non-flying unit, so later
			// entries are drawn on top. Sorting runs only while slot 3 is pending, and this method
			// does not clear that slot.
			for (int i = units.size - 1; i > 0; --i) {
				
				for (int k = 0; k < i; ++k) {
					
					Unit first = ( Unit ) units.items[ k ];
					Unit second = ( Unit ) units.items[ k + 1 ];
					
					if ( first.row > second.row || ( ( first.row == second.row ) && first.col > second.col ) 

					|| ( first.row == second.row && first.col == second.col 

					&& ( ( first.team == 1 && second.team == 0 ) ||
							( ! first.isFlying() && first == selectedUnit && ! second.isFlying() ) 
							) ) ) {
						// Swap
						units.set( first, k + 1 );
						units.set( second, k );
					}

				}
				
			}
			
		}

		// Only units standing on cells where isBlocked is true are drawn. The top pass draws
		// ground units before flyers, so flyers always appear above them.
		if (topPass) {
			// Ground units first
			Unit unit;
			for (int i = 0; i < units.size; i++) {
				if ( isBlocked( ( unit = ( Unit ) units.items[i] ).row, unit.col ) ) {
					if ( unit.isFlying() ) {
						continue;
					}
					unit.draw( g, topPass );
				}
			}
			
			// Draw flyers
			for (int i = 0; i < units.size; i++) {
				if ( isBlocked( ( unit = ( Unit ) units.items[i] ).row, unit.col ) ) {
					if ( ! unit.isFlying() ) {
						continue;
					}
					unit.draw( g, topPass );
				}
			}
			
		} else {
			
			Unit unit;
			for (int i = 0; i < units.size; i++) {
				if ( isBlocked( ( unit = ( Unit ) units.items[i] ).row, unit.col ) ) {
					unit.draw( g, topPass);
				}
			}
			
		}

		Unit entity;
		// These lists are drawn to MathUtil.graphics, not to g.
		for (int i = 0; i < secondaryEntities.size; i++) {
			if ( ( entity = ( Unit ) secondaryEntities.items[i] ).isVisible() ) {
				entity.draw( MathUtil.graphics, false);
			}
		}
		
		for (int i = 0; i < tertiaryEntities.size; i++) {
			if ( ( entity = ( Unit ) tertiaryEntities.items[i] ).isVisible() ) {
				entity.draw( MathUtil.graphics, false);
			}
		}
		
	}
	
	/**
	 * The two flag selects which flag bit shows a slot: bit 2 when it is true, bit 4 otherwise. A
	 * slot with flags 6 appears in both passes. Slots in state 0, 2 or 8 are never drawn.
	 */
	private static void drawSlotStates( Graphics graphics, boolean two ) {
		/* Render running slots */
		for ( int i = 0; i < slotStates.length; ++i ) {
			boolean shown = false;

			if ( isSlotRunning( i ) ) {
				if ( ( two && ( getSlotHighBits( i ) & 2 ) != 0 ) ||
						( ! two && ( getSlotHighBits( i ) & 4 ) != 0 ) ) {
					shown = true;
				}
			}

			if ( shown ) {
				/* Render */
				GameBase.drawSlot( graphics, i, slotX[i], slotY[i] );
			}

		}
		
	}
	
	
	public static final void requestRedraw( ) {
		initDone = true;
	}
	
	
	/**
	 * Widens the clip to the full 320 by 240 area, draws slot 40 at the origin, and then restores
	 * the caller's clip.
	 */
	private static void paintMapFrame( Graphics g ) {
		saveClipRect();

		MathUtil.setClip( 0, 0, 320, 240 );
		
		GameBase.drawSlot( g, 40, 0, 0 );
		
		restoreClipRect();

	}
	
	private static void setSlotFlagBits( int index, int flag ) {
		// Flags are OR-ed into the high 16 bits, so earlier flags stay set. setSlotState keeps
		// them when it replaces the state, and nothing in this class clears them in slotStates.
		slotStates[index] |= ( flag << 16 );
	}

	/**
	 * Masking after the shift undoes the sign extension from >>, so a flag set in bit 15 still
	 * comes back as a positive value.
	 */
	private static int getSlotHighBits( int index ) {
		return ( ( slotStates[index] >> 16 ) & 0xffff );
	}

	private static int getSlotLowBits( int index ) {
		return ( slotStates[index] & 0xffff );
	}

	
	/**
	 * States 1 to 7 count as active. States 0 and 8, which unload the slot, do not.
	 */
	private static boolean isSlotActive(final int index) {
		int state;
		if (( ( state = ( slotStates[index] & 0xffff ) ) > 0) && ( state < 8 )) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * States 2 and 5 are transient and never stored. State 2 starts the start script and stores 3.
	 * State 5 starts the finish script and stores 6, or stores 7 and sets cancelPressed when that
	 * script is missing. For example, setSlotState(i, 2) with startScripts[i] at -1 runs script 0
	 * and leaves state 3 with the flags unchanged.
	 */
	private static void setSlotState(int index, int state) {

		if (state == 2) {
			acceptingInput = false;
			// startScripts and finishScripts are one-shot: they are read and reset to -1, and -1
			// falls back to script 0 (start) or 1 (finish).
			int script = startScripts[index];
			startScripts[index] = -1;
			
			GameBase.startScript(index, ( script == -1 ) ?
					0 : script, false);
			state = 3;
		} else if (state == 5) {

			acceptingInput = false;
			int script = finishScripts[index];
			finishScripts[index] = -1;
			script = (script == -1) ? 1 : script;

			// If the script cannot be run, cancel instead
			if ( ! GameBase.hasScript( index, script ) ) {
				state = 7;
				cancelPressed = true;
			} else {
				state = 6;
				GameBase.startScript(index, script, false);
			}

		}

		// Keep the flag bits, replace the state
		slotStates[index] = ( getSlotHighBits( index ) << 16) | state;

		if (state == 0 || state == 8) {
			// Slot unloaded
			GameBase.unloadSlot(index);
		}
		
	}

	private static void activateSlot(int index) {
		startSlot(index, 2);
	}
	
	private static void queueSlot(final int index, boolean highlightUnits) {
		initSlot(index, 0, 0, 2, highlightUnits);
	}

	private static void startSlot(int index, final int type) {
		initSlot(index, 0, 0, type, true);
	}

	/**
	 * Slots 59 and 60 also reset GameBase.sharedState. A slot in state 1, the state cancelSlot
	 * leaves, goes straight to 4; any other slot goes through 2, which setSlotState turns into 3
	 * by starting its script. The type is then OR-ed into the flags, and the position is always
	 * zeroed.
	 */
	private static void initSlot(int index, int x, int y, final int type, boolean highlightUnits) {

		if (index == 59 || index == 60) {
			GameBase.sharedState = 0;
		}

		if ( getSlotLowBits( index ) == 1 ) {
			slotX[index] = 0;
			slotY[index] = 0;
			setSlotState(index, 4);
			setSlotFlagBits(index, type);
		} else {
			slotX[index] = 0;
			slotY[index] = 0;
			setSlotState(index, 2);
			setSlotFlagBits(index, type);
		}
		
		if ( highlightUnits ) {
			slotDirty[index] = true;
		}

		GameBase.notifySlot(index);
	}

	private static void resetSlot(int index) {
		
		resetSlotFlags(index, false);
		
	}
	
	/**
	 * A complete reset writes a flags-only value, meaning state 0, into this slot in every saved
	 * snapshot, and then sets the live state to 0, which unloads the slot. A partial reset acts
	 * only on state 4, moving it through 5 to 6 or 7.
	 */
	private static void resetSlotFlags( final int index, final boolean complete ) {

		if ( complete ) {

			// Restore all saved copies to their initial state
			for ( int i = 0; i  < savedSlotStates.length; ++i ) {
				
				savedSlotStates[i][index] = ( getSlotHighBits( index ) << 16 );
				
			}

			setSlotState(index, 0);
			return;
			
		}

		if ( ( getSlotLowBits( index ) == 4 ) ) {
			setSlotState(index, 5);
		}
		
	}

	private static void resetAllSlots() {
		resetSlotStates( true );
	}
	
	/**
	 * Reinitialises every slot. With complete set, each saved snapshot also keeps only each slot's
	 * flags, so a later restoreSlotState cannot bring back old states.
	 */
	private static void resetSlotStates( final boolean complete ) {

		if ( complete ) {
			
			for ( int i = 0; i < savedSlotStates.length; ++i ) {
				for ( int j = 0; j < slotStates.length; ++j ) {
					savedSlotStates[i][j] = ( getSlotHighBits( j ) << 16 );
					setSlotState(j, 0);
				}
			}

			return;
			
		}
		
		for ( int j = 0; j < slotStates.length; ++j ) {
			setSlotState( j, 0 );
		}

	}

	/**
	 * A slot that has no flags at this point gets flag 2, so that drawSlotStates draws it in its
	 * two pass.
	 */
	private static void finishSlot(int index) {
		setSlotState(index, 4);
		
		if ( getSlotHighBits( index ) == 0 ) {
			setSlotFlagBits(index, 2);
		}
		
	}
	
	private static void idleSlot(int index) {
		setSlotState(index, 8);
	}

	private static void idleAllSlots() {
		
		for ( int i = 0; i < slotStates.length; ++i ) {
			setSlotState( i, 8);
		}
		
	}
	
	/**
	 * Slots in state 0 are ignored. Otherwise the slot moves to state 7 and its one-shot finish
	 * script is run to completion on the spot, because stepScript is called until it returns true.
	 * The call blocks until that happens.
	 */
	private static void completeSlot( final int index ) {

		if ( getSlotLowBits( index ) == 0 ) {
			return;
		}

		setSlotState(index, 7);
		cancelPressed = true;

		int script = finishScripts[index];
		script = (script == -1) ? 1 : script;
		finishScripts[index] = -1;

		if ( ! GameBase.hasScript( index, script ) ) {
			return;
		}

		GameBase.startScript(index, script, false);

		// Run the script to its end
		do {
		} while ( ! GameBase.stepScript( index ) );
		
	}
	
	/**
	 * The counterpart of completeSlot for state 1 and the start script. Unlike completeSlot, it
	 * also acts on slots in state 0.
	 */
	private static void cancelSlot( final int index ) {

		setSlotState(index, 1);

		int script = startScripts[index];
		script = (script == -1) ? 0 : script;
		startScripts[index] = -1;

		if ( ! GameBase.hasScript( index, script ) ) {
			return;
		}

		GameBase.startScript(index, script, false);

		// Run the script to its end
		do {
		} while ( ! GameBase.stepScript( index ) );
		
	}
	
	private static void saveCurrentSlot() {
		saveSlotState( selectedIndex );
		
	}
	
	private static void restoreSlotState() {
		// Requires selectedIndex to be a valid savedSlotStates row. Its default of -1 would throw.
		System.arraycopy( savedSlotStates[selectedIndex], 0, slotStates, 0, slotStates.length);
		
	}
	
	/**
	 * Any state other than 0, 2 or 8 counts as running. This includes state 1, which isSlotActive
	 * also accepts.
	 */
	private static boolean isSlotRunning(final int index) {
		if (
				(
				( getSlotLowBits( index ) == 0 )  ||
				( getSlotLowBits( index ) == 2 ) ||
				( getSlotLowBits( index ) == 8 )
				
				)) {
			return false;
		}
		return true;
	}

	private static boolean isSlotDirty(final int index) {
		return slotDirty[index];
	}

	private static void setSlotDirty(int index, boolean dirty) {
		slotDirty[index] = dirty;
	}
	
	/**
	 * While either flag is set, updateScroll does not let the pointer drag the camera.
	 */
	private static boolean isBusy( ) {
		if (dragging || dragCancelled) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the array it is given, or a new four-element one, with x, y, width and height at index
	 * 0. Type 1 elements use their own size. Type 12 elements use their sprite frame: a frame of
	 * -1 gives an all-zero rectangle, a frame with parts uses its first part's rectangle, and any
	 * other frame uses its offset and size. In both sprite cases GameBase.elementX and elementY
	 * are shifted in place and cellBuffer is overwritten. Other types keep the position and report
	 * a width and height of 0.
	 */
	private static short[] getSlotBounds( final int index, final int frame, final short[] array, final int offsetX, final int offsetY ) {

		short[] output = array;
		
		if (array == null) {
			output = new short[ 4 ];
		}
		
		/* Select index */
		GameBase.selectSlot(index, frame);

		int height = 0, width = 0;
		
		if (GameBase.elementType == 1) {
			
			height = GameBase.elementHeight;
			width = GameBase.elementWidth;
			
		} else if ( GameBase.elementType == 12 ) {
			
			int spriteFrame;
			
			if ( ( spriteFrame = GameBase.elementFrame ) == -1 ) {
				output[0] = 0;
				output[1] = 0;
				output[2] = 0;
				output[3] = 0;
				return output;
			}
			
			// Sprite bounds
			if (sprites[GameBase.elementSprite].getPartCount( spriteFrame ) > 0) {
				
				sprites[GameBase.elementSprite].getPartRect( spriteFrame, 0, cellBuffer, 0 );

				width = cellBuffer[2];
				height = cellBuffer[3];
				
				GameBase.elementX += cellBuffer[0];
				GameBase.elementY += cellBuffer[1];
				
			} else {
				
				GameBase.elementX += sprites[ GameBase.elementSprite ].getOffsetX(spriteFrame);
				GameBase.elementY += sprites[ GameBase.elementSprite ].getOffsetY(spriteFrame);

				height = sprites[ GameBase.elementSprite ].getHeight(spriteFrame);
				width = sprites[ GameBase.elementSprite ].getWidth(spriteFrame);
				
			}
			
		}
		
		writeRect( output, 0, GameBase.elementX + offsetX, GameBase.elementY + offsetY, width, height );
		
		return output;
		
	}

	/**
	 * An index of -1 means there is no target slot and is ignored.
	 */
	private static final void sendSlotCommand( int index, final int command ) {

		if ( index == -1 ) {
			return;
		}

		GameBase.sendCommand( index, command, false );
		
	}
	
	private static void updateScroll() {
		
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		
		if ( isTimerExpired( 1 ) ) {

			if ( ! cooldownExpired[ 1 ] ) {

				// Drag the camera with the pointer
				if ( MathUtil.isPointerDown() && ! isBusy() ) {
					// A start of -1 marks the first frame of a drag. The start position is
					// recorded there, and trySpecialAction and beginDrag run once. The camera then
					// moves opposite to the pointer, so the map follows the finger: moving the
					// pointer 5 pixels right lowers cameraX by 5.
					if ( dragStartX == -1 ) {
						dragStartX = cameraX;
						dragStartY = cameraY;
						trySpecialAction();
						beginDrag();
					}
					int dx = MathUtil.pointerX - MathUtil.prevPointerX;
					int dy = MathUtil.pointerY - MathUtil.prevPointerY;
					cameraX -= dx;
					cameraY -= dy;
					dragDistance = MathUtil.max( MathUtil.max( dragDistance, MathUtil.abs( cameraY - dragStartY ) ), MathUtil.abs( cameraX - dragStartX ) );
					listB.clear();
				}
			} else {
				// Easing
				cameraX = lerp( targetScrollX, cameraX, ( int ) cooldowns[ 1 ], 900, false);
				cameraY = lerp( targetScrollY, cameraY, ( int ) cooldowns[ 1 ], 900, false);
			}
		} else {
			cameraX = lerp( targetScrollX, cameraX, ( int ) cooldowns[ 1 ], 900, false);
			cameraY = lerp( targetScrollY, cameraY, ( int ) cooldowns[ 1 ], 900, false);
		}

		clampViewOffset();
		
		// The comparison comes after clampViewOffset, so a move that the clamp fully undoes counts
		// as no movement and zeroes timer 1.
		if ( lastCameraX == cameraX && lastCameraY == cameraY && !isTimerExpired( 1 ) ) {
			cooldowns[ 1 ] = 0L;
		}
		
	}
	
	/**
	 * Strictly more than 10 pixels. After resetDragState the value -1 counts as not far enough.
	 */
	private static boolean isDragFarEnough() {

		if ( dragDistance > 10 ) {
			return true;
		}
		
		return false;
	}
	
	private static void resetDragState() {
		dragStartX = -1;
		dragStartY = -1;
		dragDistance = -1;
	}
	
	/**
	 * The offsets 160 and 120 are half of the 320 by 240 area that paintMapFrame clips to, so the
	 * unit lands in the middle of it.
	 */
	static void centerOnUnit( Unit unit, boolean instant ) {
		scrollToCell( unit.row, unit.col, 160, 120, instant, true, true);
	}
	
	private static void scrollToUnit( Unit unit, int targetX, int targetY, boolean instant, boolean clamp ) {
		
		scrollToCell( unit.row, unit.col, targetX, targetY, instant, clamp, true);

	}
	
	private static void centerOnCell( int y, int x, boolean keepDragging ) {
		scrollToCell( y, x, 160, 120, false, true, true);
	}
	
	/* Moves the camera so that the given cell appears at the given screen offset. */
	private static void scrollToCell( int row, int col, int viewOffsetX, int viewOffsetY, boolean instant, boolean clamp, boolean animate) {
		
		instantScroll = animate && ! instant;

		// With offsets 160 and 120, row 3 and a tileHeight of 24, targetScrollY is 72 - 120 = -48.
		// Only the jump path clamps right away; an eased move is clamped each update in
		// updateScroll.
		targetScrollX = tileCenterX( row, col ) - viewOffsetX;
		targetScrollY = row * tileHeight - viewOffsetY;

		/* Nothing to do? */
		if ( targetScrollX == cameraX && targetScrollY == cameraY ) {
			return;
		}

		if ( instant ) {
			cameraX = targetScrollX;
			cameraY = targetScrollY;
			computeMapBounds( true );
			
			if ( clamp ) {
				clampViewOffset();
			}
			
		} else {
			// Easing camera transition
			startTimer( 1, 900L, 8);
		}

		trySpecialAction();
		resetDragState();
		
	}
	
	/**
	 * Settled means isTimerExpired(1) is true or the camera already sits exactly on the target.
	 */
	public static boolean isScrollSettled() {
		return isTimerExpired( 1 ) ? true : ( targetScrollX == cameraX && targetScrollY == cameraY );
	}
	
	private static final void recalcBounds() {
		computeMapBounds( true );
	}

	private static final void computeMapBounds(boolean fullCheck) {

		// Without the full check the bounds span the whole grid. minCol and maxCol hold the
		// column range, and minRow and maxRow hold the row range.
		if (!fullCheck) {
			minCol = 0;
			minRow = 0;
			maxCol = mapRows;
			maxRow = boardHeight - 1;
			return;
		}

		// Bounding box of all playable cells
		minCol = Integer.MAX_VALUE;
		minRow = Integer.MAX_VALUE;
		maxCol = Integer.MIN_VALUE;
		maxRow = Integer.MIN_VALUE;

		// Skips the outer ring on both axes and reads inner cells without a null check, so every
		// inner cell must hold a Tile.
		for (int m = 1; m < mapRows - 1; m++) {
			for (int y = 1; y < boardHeight - 1; y++) {
				
				if ( cellGrid[y][m].isPlayable() ) {
					if (m < minCol) {
						minCol = m;
					}
					
					if (m > maxCol) {
						maxCol = m;
					}
					
					if (y < minRow) {
						minRow = y;
					}
					
					if (y > maxRow) {
						maxRow = y;
					}
					
				}
				
			}
			
		}

		// Inflate
		maxCol += 5;
		maxRow += 4;
		minCol -= 4;
		minRow -= 4;

		// Clamp
		minRow = MathUtil.max( minRow, 0 );
		minCol = MathUtil.max( minCol, 0 );

		// Upper bounds
		maxRow = MathUtil.min( maxRow, boardHeight - 1 );
		maxCol = MathUtil.min( maxCol, mapRows );

	}

	private static void recenterOnLevel() {
		centerOnLevel(false, true);
	}

	// Go to level placement
	private static void centerOnLevel( boolean instant, boolean selectFlag ) {

		Unit player;

		if ( ( player = findUnit( currentLevel, - 1 ) ) != null ) {
			
			if (selectFlag) {

				if ( selectedUnit != player ) {
					if ( direction == 2 ) {
						beginMode();
					}
					clearSelection();
					selectUnit( player );
					beginBuild();
				}
				
			}
			centerOnUnit( player, instant );
			return;
		}

		// When no unit is found and the move is not instant, the camera stays where it is. With
		// maxRow 20 and maxCol 16, this centres on row 10, column 13.
		if ( instant ) {
			// Center on the middle of the map bounds
			cameraX = tileCenterX( ( maxRow >> 1 ), ( ( maxCol >> 2 ) * 3 ) + 1 ) - 160;
			cameraY = ( maxRow >> 1 ) * tileHeight - 120;
		}
		
	}
	
}
