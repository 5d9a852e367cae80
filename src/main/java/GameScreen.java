import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: menus, level loading, the game loop, rendering,
// input polling and saved settings.

public final class GameScreen extends GameCanvas implements java.lang.Runnable, CommandListener
{
	private static MIDletEntry midletEntry;

	private Graphics 	graphics;					// Reference to canvas graphics

	private long 		lastFrameTime;				// Time of the last frame 

	// Random generator
	private static Random random = new Random();

    // Music data
    private static boolean musicStarted = false;

    public static AngelPlayer hero;				// The player sprite
	private int fontHeight;						// Use the font height often

	// Commands global to all screens
    private Command pauseCommand = new Command("Pause", Command.OK, 1);
    private Command quitCommand = new Command("Quit", Command.EXIT, 2);

	// -- Input device --------------------------------------------------------

	public static int buttonState = 0;			// State of released / pressed keys
    /**
     * Set for exactly one poll per press.
     */
    public static int keysPressed = 0;			// Keys just pressed this poll

	private static int keysHeld = 0;
    /**
     * Only -1, 0, 1, 3, 7 or 9. See pollInput.
     */
    private static int pressedIndex = -1;		// Index of pressed key code [0-9]

    /**
     * Milliseconds each direction group has been held, reset to 0 on release.
     */
    private static int upHoldTime = 0,
                       downHoldTime = 0,
                       actionHoldTime = 0,
                       auxHoldTime = 0;

	/**
	 * Tile size in pixels. The << 5 shifts elsewhere are the same × 32.
	 */
	private static final int TILE_SIZE = 32;	

	// -- Level pieces --------------------------------------------------------

	public static int levelHeight = 0;			// Dimensions of level in pixels
	public static int levelWidth = 0;

	public static int levelColumns = 0;			// Dimensions of level in tiles
	public static int levelRows = 0;

	public static int cameraX = 0;				// Position of camera to frame
	public static int cameraY = 0;

	public static int levelTime = 0; 			// Time spent since starting level

	private static int lives = 3;				// Lives left in the current run

	private Image backgroundImage;				// Background scrolling image
	private Image midgroundImage;   			// Midground image

    private TiledLayer tileLayer;   			// Tiles forming level
	/**
	 * Indexed [column][row], with row 0 at the bottom. The low byte is the tile index (0 = empty),
	 * 0x0100 is solid, 0x0e00 is the slope type, and 0x1000 and 0x2000 are the left and right
	 * sides.
	 */
	public static int [][] tileMap;				// Reference for NPCs
	private Image tileset;

    private int [] tileFlags = new int[10];     // Characteristics for tile sets
	private Image healthIcon;					// Health indicator

	// Data read from level (within map files)

	public static int startX = 20, startY = 60;	// Starting spawn location
	
	// Settings

	private static boolean musicOn = true;		// Music flags
	private static boolean soundOn = true;		// Sound flag
	public static boolean autoRun = false;		// Player auto-runs
	public static boolean holdUpToJump = true;	// Prolongs jumping
	private boolean parallax = false;			// Background scrolling
	/**
	 * Stays within -1..1.
	 */
	public static int difficulty = 0;			// -1 easy, 0 normal, 1 hard

	private static int levelNumber = 1;			// Current level being played
	private static int maxLevel = 1;			// Highest level unlocked

	private static int highScore = 0;			// High score
	public static int score = 0;				// Current score
	private static int lastScore = 0;			// Last score

	private String[] hintTexts = new String[32]; // Hints from map file
    private int[] hintIds = new int[32];		// Associated with hints
	private int hintCount = 0;

	// Game Sound

	public static Player music = null;

	public static int screenWidth = -1;			// Inited with screen dimensions
	public static int screenHeight = -1;

	private static int tilesAcross = -1;		// Tiles across/down to draw
	private static int tilesDown = -1;

	private boolean paused = false;
	private boolean inGame = false;

    private int creditsScroll = 0;

    // -- Methods -------------------------------------------------------------

	public static int randomInt(int maxValue)
	{
		// maxValue must be positive; 0 throws ArithmeticException.
		return Math.abs(random.nextInt()) % maxValue;
	}

	private static int clamp(int value, int min, int max)
	{
		// When min > max, min is returned.
		if (value < min)
			return min;

		if (value > max)
			return max;

		return value;
	}

	// -- Constructor ---------------------------------------------------------
	public GameScreen(MIDletEntry midlet)
	{
		// false keeps key events going to keyPressed and keyReleased.
		super(false);

		screenHeight = getHeight();
		screenWidth = getWidth();

		// Example: a 240 × 320 screen gives 9 × 12, and the TiledLayer gets 2 more of each.
		tilesAcross = screenWidth / TILE_SIZE + 2;
		tilesDown = screenHeight / TILE_SIZE + 2;

		midletEntry = midlet;	// Store entry record for exit

		setCommandListener(this);	// Notify for options

		addCommand(pauseCommand);	// Add common commands
		addCommand(quitCommand);

		setFullScreenMode(false);
		
		// Cache the graphics object instead of calling getGraphics() repeatedly

		graphics = getGraphics();
		
		fontHeight = graphics.getFont().getHeight();
		
		hero = new AngelPlayer();
		
		Npc.loadAssets();
		
		WorldObject.loadAssets();
		
        try
        {
        	// Open (or create) the record store of the game and read back.

    		RecordStore	store = RecordStore.openRecordStore("saved", true);

            // Fetch the values and turn sound/music on or off.
            
            if (store.getNumRecords() > 0)
            {
            	highScore = 1300;

            	// Record 1 is 20 bytes: four booleans, then ints for difficulty, maxLevel,
            	// highScore and lastScore. saveSettings writes the same order, so both must change
            	// together.
            	byte[] data = store.getRecord(1); 

            	ByteArrayInputStream bais = new ByteArrayInputStream(data);
            	
            	DataInputStream dis = new DataInputStream(bais);

            	musicOn = dis.readBoolean();
                soundOn = dis.readBoolean();
                autoRun = dis.readBoolean();
                holdUpToJump = dis.readBoolean();
                difficulty = dis.readInt();
                // The stored maxLevel also becomes the current level.
                levelNumber = maxLevel = dis.readInt();
                highScore = dis.readInt();
                lastScore = dis.readInt();

                store.closeRecordStore();
            }
            else
            {
                store.closeRecordStore();

                // The first run writes the defaults, which creates record 1.
                saveSettings();
            }

            healthIcon = Image.createImage("/healthicon.png");
        }
        catch(Exception ex) {  }
	}

	//! Called when we are about to start playing a level.
	//! - The level must be loaded, music started, etc.
	//! - Stuck in the game loop until the hero dies or finishes the level.
	private void playLevel()
	{
		try
		{
			inGame = true;

			// loadLevel quits the MIDlet on any failure.
			loadLevel(levelNumber);

			// Play the music with no breaks in the loop.

            try
            {
            	if (musicOn)
            	{
                    // music is null when music is off. The surrounding catch absorbs that.
                    music.setLoopCount(-1);
                    music.start();
                    music.setMediaTime(0);
            	}
            }
            catch(Exception ex)  {  }

			lastFrameTime = System.currentTimeMillis(); // Calibrate frame timers

			levelTime = 0;
			lives = 3;

			//=== Enter game loop -------------------------------------------------

			while (true)
			{
				// Time since the last update

				long elapsedTimeMS = System.currentTimeMillis() - lastFrameTime;
				int fontHeight = graphics.getFont().getHeight();

				//=== Paused --------------------------------------------------------

				if (paused)
				{
					pollInput();
					// Draw the paused band / Text
					graphics.setColor(0xff0000);
					graphics.fillRect(0, screenHeight / 2 - 20, screenWidth, 40);
					graphics.setColor(0xffffff);
					graphics.fillRect(0, screenHeight / 2 - 18, screenWidth, 36);
					graphics.setColor(0x000000);
					graphics.drawString("PAUSED", screenWidth / 2,									
								screenHeight / 2 - fontHeight / 2,
								Graphics.HCENTER | Graphics.TOP);

					flushGraphics();

					// 0x10000 is key 5 or fire.
					if ((keysPressed & 0x10000) != 0)
						resumeGame();
				}
				else // Not paused
				{
					// Is time for an update?

					if (elapsedTimeMS >= 30)
					{
						// Updates run once 30 ms have passed, with each step capped at 60 ms.
						// lastFrameTime moves only by the capped amount, so a stall is worked off
						// later: a 200 ms gap runs as 60, 60 and 60, and the remaining 20 ms waits
						// for 10 more.
						if (elapsedTimeMS > 60)
							elapsedTimeMS = 60;

						lastFrameTime += elapsedTimeMS;	// Reset for next update
	
						pollInput();	// Grab input bits for this frame

						//=== Sprites' behavior -------------------------------------
						// The player
						
						hero.update(elapsedTimeMS);

						// NPCs
						
						try
						{
							for (int n = 0; n<Npc.count; n++)
							{
								Npc.pool[n].updateBehavior(elapsedTimeMS,
									hero.posX - Npc.pool[n].posX,
									hero.posY - Npc.pool[n].posY);
							}
						}
						catch(Exception e)
						{
							// An exception from any NPC update quits the MIDlet and leaves the
							// loop.
							midletEntry.quit();

							break;
						}

						// World objects
						
						for (int n = 0; n < 1024; n ++)
						{
							// Scans all 1024 slots, not just WorldObject.count.
							if (WorldObject.pool[n].type >= 0 &&
								hero.hitbox.overlaps(WorldObject.pool[n].bounds))
							{
								WorldObject.pool[n].activate();
							}
						}

						// NPCs bounding boxes connect with player?

						for (int n = 0; n<Npc.count; n++)
						{
							// Touching an NPC's body hurts only while hurtTimer is 0 or less, but
							// its attackBox always hurts. Only the first NPC found this frame
							// counts.
							if (((hero.hurtTimer <= 0) &&
								 (hero.hitbox.overlaps(Npc.pool[n].bodyBox)))
								|| hero.hitbox.overlaps(Npc.pool[n].attackBox))
							{
								// Knock a life off our boy and make him blink for a while
								hero.stateFlags &= ~0xd0;
								hero.stateFlags |= 0x200;

								hero.jumpTimer = toFixed(20);

								// Set direction we're bouncing off to
								if (Npc.pool[n].posX > hero.posX)
								{
									// 0x40 when the NPC is to the right, 0x80 otherwise.
									hero.stateFlags |= 0x40;
								}
								else
								{
									hero.stateFlags |= 0x80;
								}

								hero.loseLife();

								break;
							}
						}

						// Special attack vs. NPC

						if ((hero.effectBox.boxWidth >= 0) && ((hero.stateFlags & 0x80000) == 0))
						{
							// Runs only when effectBox has a non-negative width. 0x80000 stops one
							// attack from hitting a second NPC.
							for (int n = 0; n<Npc.count; n++)
							{
								if (hero.effectBox.overlaps(Npc.pool[n].bodyBox))
								{
									Npc.pool[n].takeHit();

									// Only one NPC is hit per attack
									hero.stateFlags |= 0x80000;

									break;
								}
							}
						}

						// Clamps the camera centre to [w/2 + 32, levelWidth - w/2 - 32] and [h/2 +
						// 96, levelHeight - h/2]. Example: w 240 and levelWidth 1248 give
						// 152..1096. A level too narrow yields the minimum, because clamp tests it
						// first.
						// Keep the camera inside the level
						
						cameraX = clamp(hero.posX, screenWidth / 2 + 32, levelWidth - screenWidth / 2 - 32);
						cameraY = clamp(hero.posY, screenHeight / 2 + 96, levelHeight - screenHeight / 2);

						WorldObject.removeDead();

						//=== Do it --------------------------------------------------

						renderFrame(elapsedTimeMS);

						flushGraphics();// Put it on the screen

						// 0x800000 marks a lost life. With lives left, the hero respawns at the
						// start and score resets to 0. On the last life, 0x1000000 is added while
						// 0x800000 stays set, which the code after the loop reads as game over.
						if ((hero.stateFlags & 0x800000) != 0)
						{
							if(lives <= 1)
							{
								hero.stateFlags |= 0x1000000;

								lives = 0;
							}
							else
							{
								lives--;

								hero.stateFlags &= ~0x800000;
								hero.spawn(startX, startY);

								score = 0;
							}
						}

						// 0x1000000 ends the level. Without 0x800000 still set, the level counts
						// as completed.
						if ((hero.stateFlags & 0x1000000) != 0)
						{
							try  {  music.stop(); }
							catch(Exception ex) {  }

							break;
						}

						// Hold times grow by the step length while their group bit is held and
						// drop to 0 on release.
						levelTime += elapsedTimeMS;

						// Track how long the direction keys are being held

						if ((keysHeld & 0x1000000) == 0)
							upHoldTime = 0;
						else
							upHoldTime += elapsedTimeMS;

						if ((keysHeld & 0x2000000) == 0)
							downHoldTime = 0;
						else
							downHoldTime += elapsedTimeMS;

						if ((keysHeld & 0x4000000) == 0)
							auxHoldTime = 0;
						else
							auxHoldTime += elapsedTimeMS;

						if ((keysHeld & 0x8000000) == 0)
							actionHoldTime = 0;
						else
							actionHoldTime += elapsedTimeMS;
					} // End of elapsedTime loop
				}
			} // End while loop

			buttonState = 0;

			// Shows game over until any key, then quits. This branch never returns.
			if ((hero.stateFlags & 0x800000) != 0)
			{
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
			    graphics.drawString("GAME OVER",
							screenWidth / 2, screenHeight / 2 - 2, 
							Graphics.BOTTOM | Graphics.HCENTER);
			    graphics.drawString("Please play again",
							screenWidth / 2, screenHeight / 2 + 2, 
							Graphics.TOP | Graphics.HCENTER);

				flushGraphics();

				// Wait until they press a button then quit.

				while (true)
				{
					pollInput();

					if (buttonState != 0)
						midletEntry.quit();
				}
			}
			else
			{
				// Levels 1-4 advance, unlock, save and recurse, so finishing every level nests
				// four playLevel calls.
				if (levelNumber < 5)
				{
					// Advance and unlock the next level
					levelNumber += 1;
					maxLevel = Math.max(levelNumber, maxLevel);

					saveSettings();

					playLevel();
				}
				else
				{
					// After level 5, shows the end image, saves, and returns to the menu loop.
					Image image = null;

					try 
					{
						image = Image.createImage("/end.png");
						music.stop();
					}
					catch(Exception e)
					{
					}

					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, screenWidth, screenHeight);

					graphics.drawImage(image, screenWidth / 2, screenHeight / 2,
								Graphics.VCENTER | Graphics.HCENTER);

					flushGraphics();

					buttonState = 0;

					saveSettings();
				}
			}
		}
		catch (Exception ex) {  }
	}

	// -- Methods -------------------------------------------------------------

	public final void showTitleScreen()
	{
		Image image = null;

		try 
		{
			image = Image.createImage("/titlescreen.png");
		}
		catch(Exception e) {  }

		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(image, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);

		flushGraphics();		
	}

	// -- Load map file ------------------------------------------------------
	private void loadLevel(int id)
	{
		try
		{
			boolean spaceIslandLevel = false;
			int rowWidth = 0;

			int row = 0, column = 0, value = 0, tile = 0, previousTile = 0;

			levelColumns = 0;
			levelRows = 1;

			String fileName = "/level" + id + ".map";
			InputStream stream = getClass().getResourceAsStream(fileName);

			stream.mark(9999);

			// Tileset 2 needs special tile flags.

			value = (char) stream.read() - '0';
			spaceIslandLevel = (value == 2);

			// Load tileset image

			tileset = Image.createImage("/tileset" + (char) (value + '0') + ".png");
			tileLayer = new TiledLayer(tilesAcross + 2, tilesDown + 2, tileset, TILE_SIZE, TILE_SIZE);

			// Load background images

			value = (char) stream.read();
			backgroundImage = Image.createImage("/background" + (char) value + ".png");

			value = (char) stream.read();
			midgroundImage = Image.createImage("/midground" + (char) value + ".png");

			value = (char) stream.read();
			parallax = value != 'N';

			// Load music

			value = (char) stream.read();

			String musicName = "/music_" + (char) value + ".mid";
			// Release the last level's tune
			if (music != null)
				music.close();
			// If we turn music off..
			if (musicOn)
			{
				music = Manager.createPlayer(getClass().getResourceAsStream(musicName), "audio/midi");
			}
			else
				music = null;

			value = stream.read();			// Skip the line break

			hintCount = 0;

			// Read each hint line until an empty line
			for (;;)
			{
				tile = (char) stream.read();

				if (tile == '\n')
					break;
				else
				{
					// Each hint line is an id digit followed by text up to the line break. More
					// than 32 hint lines overrun hintTexts and hintIds, and the outer catch then
					// quits.
					hintTexts[hintCount] = "";
					hintIds[hintCount] = tile - '0';

					while ((tile = (char) stream.read()) != '\n')
						hintTexts[hintCount] += (char) tile;

					hintCount += 1;
				}
			}

			// Tile type flags per tile set row of 14 tiles

			tileFlags[0] = 0x0000;
			tileFlags[1] = 0x0100;
			tileFlags[2] = 0x0100;
			tileFlags[3] = (spaceIslandLevel) ? 0x4100 : 0x0000;
			tileFlags[4] = 0x0100;
			tileFlags[5] = 0x8100;
			tileFlags[6] = 0x8100;
			tileFlags[7] = 0x0000;
			tileFlags[8] = 0x0000;

			// Clear list of objects; Npcs are reset
		
			for (int n = 0; n < 1024; n++)
				WorldObject.pool[n].type = -1;
			WorldObject.count = 0;

			Npc.resetPool();

			// Get size of level in rows and columns

			while ((value = stream.read()) != -1)
			{
				if ((char) value == '\n')
				{
					levelRows += 1;

					if (rowWidth > levelColumns)
						levelColumns = rowWidth;

					rowWidth = 0;
				}
				else if ((char) value == '\t')
					rowWidth += 8;
				else
					rowWidth += 1;
			}

			tileMap = new int[levelColumns][levelRows];
			// Example: 40 columns and 22 rows give levelWidth 1248 and levelHeight 640.
			levelWidth = (levelColumns - 1) << 5;
			levelHeight = (levelRows - 2) << 5;

			// Free resources from current level
			
			try {  stream.close(); }
			catch(Exception ex) {  }

			System.gc();

			// Read the file again for the map itself

			stream = getClass().getResourceAsStream(fileName);

			stream.mark(9999);

			// Skip the header up to the blank line

			while ((char) value != '\n')
			{
				if (((char) (value = (char) stream.read())) == '\n')
					value = (char) stream.read();
			}

			stream.read();

			column = 0;
			row = levelRows - 1;

			// Stops at end of stream or a zero byte. The first map line fills the top row
			// (levelRows - 1), and each line break moves one row down, since row 0 is the bottom.
			while ((tile = stream.read()) > 0)
			{
				value = -1;

				if ((char) tile == '\n')
				{
					row -= 1;
					column = 0;
					continue;
				}
				else if ((char) tile >= '1' && (char) tile <= '9')
				{
					// Digits 1-9 spawn NPC type 0-8 at x = column * 32 + 16 and y = (row - 1) *
					// 32. The cell itself stays empty.
					Npc.spawn((char) tile - '1', (column << 5) + 16, ((row - 1) << 5));
					tile = 0;
				}
				else if ((char) tile >= 'A' && (char) tile <= 'X')
				{
					// Letters A-X pick columns 6-9 of each 14-tile tileset row, four letters per
					// row: 'A' is 6, 'D' is 9, 'E' is 20 and 'X' is 79.
					tile = ((((char) tile - 'A') % 4) + 6) + ((((char) tile - 'A') / 4) * 14);
				}
				else if ((char) tile >= 'a' && (char) tile <= 'z')
				{
					// 'a'-'z' give 85-110, so 'a' yields 85 (0x55), the same value as '-'.
					tile = (char) tile - 'a' + 12 * 7 + 1;
				}
				else if ((char) tile >= '0' && (char) tile <= '9')
				{
					tile = 0;
				}
				else
				{
					switch ((char) tile)
					{
						case ' ' : tile = 0;
							break;

						// A tab advances 7 here plus the usual 1 below, matching the 8 columns the
						// counting pass gave it.
						case '\t' : tile = 0;
							column += 7;
							break;

						// '!' through '.' map to 113-124.
						case '!' : tile = 7 * 16 + 1;
							break;

						case '@' : tile = 7 * 16 + 2;
							break;

						case '#' : tile = 7 * 16 + 3;
							break;

						case '$' : tile = 7 * 16 + 4;
							break;

						case '%' : tile = 7 * 16 + 5;
							break;

						case '^' : tile = 7 * 16 + 6;
							break;

						case '&' : tile = 7 * 16 + 7;
							break;

						case '*' : tile = 7 * 16 + 8;
							break;

						case '(' : tile = 7 * 16 + 9;
							break;

						case ')' : tile = 7 * 16 + 10;
							break;

						case ',' : tile = 7 * 16 + 11;
							break;

						case '.' : tile = 7 * 16 + 12;
							break;

						case '-' : tile = 85;
							break;

						case '\u00ac' : tile = 89;
							break;

						// These carry bits above the low byte: 1048701 is 0x100000 | 125, and
						// 2097278 is 0x200000 | 126.
						case '<' : tile = 1048701;
							break;

						case '>' : tile = 2097278;
							break;

						// Example: '~' at column 3, row 10 sets the start to (112, 287).
						case '~' : startX = (column << 5) + 16;
									startY = ((row - 1) << 5) - 1;
							tile = 0;
							break;

						// Object markers

						case 'Y' : value = 8;
							break;
						case 'Z' : value = 9;
							break;
						case '+' : value = 0;
							break;
						case '|' : value = 17;
							break;
						case '`' : value = 4;
							break;
						case '\''	: value = 12;
							break;
						case '_' : value = 1;
							break;
						case '\u001f' : value = 2;
							break;
						case '"' : value = 5;
							break;

						case ':' : value = 15;
							break;

						case '{' : value = 6;
							break;

						case '?' : value = 3;
							break;

						case '=' : value = 13;
							break;

						case ';' : value = 32;
							break;

						// These carry only flag bits (low byte 0). '/' and '\\' are resolved by
						// the auto-tiler from a neighbour. '[' and ']' reach the edge pass
						// unchanged as 0x1000 and 0x2000 and force an edge tile there.
						case '/' : tile = 0x200;
							break;
						case '\\' : tile = 0x400;
							break;
						case '[' : tile = 0x1000;
							break;
						case ']' : tile = 0x2000;
							break;
						default : tile = 0;
					} // Switch
				} // Else check for tile type

				// Object cells get 0x400000 and carry the marker number from bit 23 up. For
				// example, ';' (32) becomes 0x400000 | 0x10000000, and >> 23 & 0xff recovers 32.
				if (value != -1)
					tileMap[column][row] = 0x400000 | (value << 23);
				else
					tileMap[column][row] = tile;

				column += 1;
			}

			try {  stream.close(); }
			catch(Exception ex) {  }

			//=== Auto group/tile the various tiles on the map ----------------------

			for (row = 0; row < levelRows; row++)
			{
				for (column = 0; column < levelColumns; column++)
				{
					if ((tile = tileMap[column][row]) > 0)
					{
						// '/' puts the right neighbour's index minus 4 here with slope 0xa00, and
						// index minus 3 into the right cell with slope 0x200, then skips that
						// cell. Example: right neighbour 20 gives 16 | 0xa00 here and 17 | 0x200
						// to the right. The right cell is written at the end of this iteration,
						// because column was advanced.
						if (tile == 0x200)				// Slope marker: uses the tile to the right
						{
							value = (char) ((tileMap[column + 1][row] & 0x00FF) - 4);
							tileMap[column][row] = value | 0xa00 | tileFlags[value / 14];

							column += 1;
							tile = value + 1 | 0x200 | tileFlags[value / 14];
						}
						else if (tile == 0x400)			// Slope marker: uses the tile to the left
						{
							// Example: left neighbour 10 becomes 14 | 0x400, and this cell becomes
							// 15 | 0xc00.
							value = (char) ((tileMap[column - 1][row] & 0x00ff) + 4);
							tileMap[column - 1][row] = value | 0x400 | tileFlags[value / 14];

							tile = value + 1 | 0xc00;
						}
						else if (tile <= 0x54)
						{
							// Look at left tile for type
							if (column > 0)
							{
								// For plain tiles (index up to 84), 0x1000 marks an exposed left
								// side and 0x2000 an exposed right side. A side counts as exposed
								// when the neighbour is empty, above 84, or a first/last tile of
								// its row (index % 14 of 0 or 1, e.g. 1, 14, 15, 28).
								if ((value = (char) (tileMap[column - 1][row] & 0x00ff)) > 0x54 ||
										(value % 14 <= 0x01))
								{
									tile |= 0x1000;
								}
							}

							// Look at right tile for type
							if (column < levelColumns - 1)
							{
								if ((value = (char) (tileMap[column + 1][row] & 0x00ff)) > 0x54 ||
										(value % 14 <= 0x01))

								{
									tile |= 0x2000;
								}
							}

						}
						else if (tile == 0x55)
						{
							// Combine runs of these tiles with the tile to the left

							switch (tileMap[column - 1][row] & 0x00ff)
							{
								// Rewrites a run of 0x55 left to right into start, middle and end
								// tiles. A single 85 stays 85, two become 86 88, and four become
								// 86 87 87 88. The left lookup assumes column > 0.
								case 0x55 : tileMap[column - 1][row] += 1;
											tile = 0x58;
										break;
								case 0x56 :										
								case 0x57 : tile = 0x58;
										break;
								case 0x58 : tileMap[column - 1][row] -= 1;
											tile = 0x58;
										break;
							}
						}
						else if (tile == 0x59)
						{
							// Same as above
							
							switch (tileMap[column - 1][row] & 0x00ff)
							{
								// Same run rule for 0x59: two become 90 92, and four become 90 91
								// 91 92.
								case 0x59 : tileMap[column - 1][row] += 1;
											tile = 0x5C;
										break;
								case 0x5A :
								case 0x5B : tile = 0x5C;
										break;
								case 0x5C : tileMap[column - 1][row] -= 1;
											tile = 0x5C;
										break;

							}
						}
					}

					// Tile characteristic flags

					if ((value = (char) (tile & 0x00ff)) != 0)
					{
						// Adds the tileset row's flags. First/last tiles of a row lose 0x4100 and
						// stay non-solid, and tiles in rows without 0x0100 keep no side flags.
						tile |= tileFlags[(value - 1) / 14];

						if (value <= (char) 0x54 && (value % 14 <= 0x01))
						{
							tile &= ~0x4100;
						}

						if (((tileFlags[(value - 1) / 14]) & 0x0100) == 0)
						{
							tile &= ~(0x2000 | 0x1000);
						}						

						tileMap[column][row] = tile;
					}
				}
			}

			//== Non-solid tiles ----------------------------------------------------

			for (row = 0; row < levelRows; row++)
			{
				for (column = 0; column < levelColumns; column++)
				{
					if (((value = (char) (tileMap[column][row] & 0x00ff)) != 0) &&
						((value == 'J') || (value == 'K') || (value == 'R') || (value == 'S')))
					{
						// Indices 74, 75, 82 and 83 (written as 'J', 'K', 'R', 'S') become
						// passable even in solid rows.
						tileMap[column][row] &= ~0x0100;
					}
				}
			}

			//=== Extract objects from tile map -------------------------------------

			// Loop and detect objects within the tile map and replace them with air

			for (row = levelRows -1; row >= 0; row--)
			{
				for (column = 0; column < levelColumns; column++)
				{
					if ((tileMap[column][row] & 0x400000) != 0)
					{
						value = (tileMap[column][row] >> 23) & 0x00ff;

						tileMap[column][row] = 0;		// Becomes air

						// The marker number sets the spawn height. 2-5, 8, 9 and 32 spawn at row -
						// 1; 6, 12, 15 and 17 at row + 1; all others at the marker's own row.
						switch (value)
						{
							case 2 :
							case 3 :
							case 4 :
							case 5 :
							case 8 :
							case 9 :
							case 32 :
								WorldObject.spawn(value, (column << 5) + 16, ((row - 1) << 5));
								break;
							case 6 :
							case 12 :
							case 15 :
							case 17 :
								WorldObject.spawn(value, (column << 5) + 16, ((row + 1) << 5));
								break;
							default :
								WorldObject.spawn(value, (column << 5) + 16, (row << 5));
								break;
						}
					}
				}
			}

			//=== Add edge tiles next to solid tiles ----------------------------------

			for (row = levelRows - 1; row >= 0; row--)
			{
				for (column = 0; column < levelColumns; column++)
				{
					tile = tileMap[column][row];

					// Right edge of the tile to the left

					if (tile == 0 && column > 0)
					{
						// An empty cell gets the closing edge of its left neighbour in three
						// cases. First, the neighbour is a column 6-9 tile of rows 0-2 or 4, other
						// than 37 and 65 (any of rows 0-4 on space island levels). Second, the
						// neighbour and the cell at row + 1 above it both carry 0x400. Third, the
						// neighbour has 0x200 and is not index 75 ('K').
						previousTile = tileMap[column - 1][row] & 0x00ff;

						if ((((spaceIslandLevel) && (previousTile / 14 <= 0x04)) ||
								(((previousTile / 14) < 0x03 || (previousTile / 14) == 0x04) &&
									(previousTile != 0x25) &&
									(previousTile != 0x41))) &&
								((previousTile % 14) >= 6) &&
								((previousTile % 14) <= 9) ||
							(row < levelRows - 1 &&
								((tileMap[column - 1][row]) & (tileMap[column - 1][row + 1]) & 0x400) != 0) ||
							(((tileMap[column - 1][row]) & 0x200) != 0 &&
								((tileMap[column - 1][row]) & 0xff) != 'K'))
						{
							tile = 0x2000;
						}
					}

					// Left edge of the tile to the right

					if (tile == 0 && column < levelColumns - 1)
					{
						value = tileMap[column + 1][row] & 0x00ff;

						if ((((spaceIslandLevel) && (value / 14 <= 0x04)) ||
								(((value / 14) < 0x03 || (value / 14) == 0x04) &&
									(value != 0x25) &&
									(value != 0x41))) &&
								(value % 14 >= 6) &&
								((value % 14) <= 9) ||
							(row < levelRows - 1 &&
								((tileMap[column + 1][row]) & (tileMap[column + 1][row + 1]) & 0x0200) != 0) ||
							(((tileMap[column + 1][row]) & 0x400) != 0 &&
								((tileMap[column + 1][row]) & 0xff) != 'R'))
						{
							tile = 0x1000;
						}
					}

					// Pick the edge tile from the neighbour's tile set row

					if (tile == 0x1000)
					{
						// 0x1000 takes the first tile (row * 14 + 1) of the right neighbour's
						// tileset row, and 0x2000 takes the last (row * 14 + 14) of the left
						// neighbour's. Next to a slope, the row is read two columns over and one
						// row up. Example: neighbour 20 gives 15 or 28.
						if ((tileMap[column + 1][row] & 0x200) != 0)
						{
							tile = (char) ((tileMap[column + 2][row + 1] & 0xff) / 14 * 14 + 1);
						}
						else
							tile = (char) ((tileMap[column + 1][row] & 0xff) / 14 * 14 + 1);
					}
					else if (tile == 0x2000)
					{
						if ((tileMap[column - 1][row] & 0x400) != 0)
						{
							tile = (char) ((tileMap[column - 2][row + 1] & 0xff) / 14 * 14 + 14);
						}
						else
							tile = (char) ((tileMap[column - 1][row] & 0xff) / 14 * 14 + 14);
					}
					// Edge cells are stored as bare indices without 0x0100, so they are drawn but
					// not solid.
					tileMap[column][row] = tile;
				}
			}

			if (spaceIslandLevel)
			{
				// Recompute the side flags for solid tiles

				for (row = levelRows - 1; row >= 0; row--)
				{
					for (column = 0; column < levelColumns; column++)
					{
						// Java truncates (0 - 1) / 14 to 0, so empty cells read tileFlags[0] (0)
						// and gain nothing.
						value = ((tileMap[column][row] & 0xff) - 1) / 14;
						// Side flags are rebuilt from scratch. In row 5 only 77-79 get one.
						tileMap[column][row] &= ~(0x2000 | 0x1000);

						if ((tileFlags[value] & 0x0100) != 0)
						{
							if (value == 5)
							{
								switch (tileMap[column][row] & 0xff)
								{
									case 77 :
										tileMap[column][row] |= 0x2000;
										break;
									case 78 :
										tileMap[column][row] |= 0x1000;break;
									case 79 :
										tileMap[column][row] |= 0x2000;break;
								}
							}
							else if (value <= 4)
							{
								if ((tileMap[column][row] & 0xff) % 14 == 1)
								{
									if (!((tileMap[column][row] == 15 && tileMap[column][row - 1] == 1) ||
										(tileMap[column][row] == 43 && tileMap[column][row + 1] == 1)))
									{
										tileMap[column][row] |= 0x1000;
									}
								}
								else if ((tileMap[column][row] & 0xff) % 14 == 0)
								{
									if (!((tileMap[column][row] == 28) && (tileMap[column][row - 1] == 14)) && !((tileMap[column][row] == 56) && (tileMap[column][row + 1] == 14)))
									{
										tileMap[column][row] |= 0x2000;
									}
								}
							}
						}
					}
				}
			}

			// Initialize the player entity

			hero.spawn(startX, startY);
			levelNumber = id;
		}
		catch(Exception ex)
		{
			midletEntry.quit();
		}
	}

	//=== Renderer --------------------------------------------------------------

	private void renderFrame(long elapsedTimeMS)
	{
		// Backgrounds scroll with time when parallax is on

		int backgroundOffset = (parallax ? roundFromFixed(levelTime * -512 / 1000) : 0);
		int midgroundOffset = (parallax ? roundFromFixed(levelTime * -2048 / 1000) : 0);

		int x, y;

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// Background image
		
		for (x = backgroundOffset; x > 0; x -= 160) { }
		// The previous loop stepped the start back by 160 px to 0 or less. Copies are now drawn
		// every 160 px across the screen.
		for (; x < screenWidth; x += 160)
			graphics.drawImage(backgroundImage, x, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			
		// Midground image
		
		for (x = midgroundOffset; x > 0; x -= 160) { }
		for (; x < screenWidth; x += 160)
			graphics.drawImage(midgroundImage, x, screenHeight - 221, 0);

		// Objects behind the tiles
        
		for (int n = 0; n<WorldObject.count; n++)
		{
			// Masks 0x40000, 0x20000 and 0x10000 select the behind-tiles, middle and foreground
			// passes.
			WorldObject.pool[n].render(0x40000, graphics, elapsedTimeMS);
		}

		// Draw the tile map

		x = cameraX - screenWidth / 2;	 // Left edge of the view
		y = cameraY - screenHeight / 2;   // Bottom edge of the view (y grows upwards)

		int endY = y + screenHeight;			

		// Example: cameraX 200 on a 240 px screen gives x 80, startColumn 2 and xShift 16.
		int startColumn = x / TILE_SIZE;		// Column of first tile to draw
		int startRow = endY / TILE_SIZE - 3;
		int firstRow = startRow - screenHeight / TILE_SIZE;	// First row to draw

		int xShift = x % TILE_SIZE;
		int yShift = endY % TILE_SIZE;
		
		for (int n = 0; n <= tilesAcross; n++)
		{
			for (int m = 0; m <= tilesDown; m++)
			{
				// Cells are filled upside down (tilesDown - m) because map rows count upwards.
				// Only the low byte, the tile index with 0 as empty, reaches the TiledLayer.
				tileLayer.setCell(n, tilesDown - m, tileMap[n + startColumn][m + firstRow + 1] & 0xff);
			}
		}
		  
		tileLayer.setPosition(-xShift, yShift - TILE_SIZE);
		tileLayer.paint(graphics);

		// Middle layer objects

		for (int n = 0; n<WorldObject.count; n++)
		{
			WorldObject.pool[n].render(0x20000, graphics, elapsedTimeMS);
		}

		//== Draw NPCs and the player

		for (int k = 0; k<Npc.count; k++)
		{
			Npc.pool[k].render(graphics, elapsedTimeMS);
		}

		hero.render(graphics, elapsedTimeMS);

		//== Foreground objects

		for (int k = 0; k < WorldObject.count; k++)
		{
			WorldObject.pool[k].render(0x10000, graphics, elapsedTimeMS);
		}

		//== Draw UI elements
		
		try
		{
			// Draws one icon per hero life, 10 px apart.
			for (int n = 0; n<hero.lives; n++)
				graphics.drawImage(healthIcon, 3 + n * 10, 3, 0);

			graphics.setColor(0xffffff);
			Font font = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);

			graphics.setFont(font);
			graphics.drawString(" " + score, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}
		catch(Exception ex) {  }
	}

	//== Build menu -------------------------------------------------------------

	public final void run()
	{
		// Show the title until timeout or a key press

		long time = System.currentTimeMillis();
		int delay = 0;
		// The title stays up to 3000 ms or until any key.
		final int titleTime = 3000;

		buttonState = 0;

		boolean onTitle = true;

		while(onTitle)
		{
			pollInput();
			
			delay = (int) (System.currentTimeMillis() - time);

			if (delay > titleTime || buttonState != 0)
			{
				onTitle = false;
			}
		}

		buttonState = 0;

		Image image = null;

		try 
		{
			image = Image.createImage("/menu.png");
		    music.stop();
		}
		catch(Exception e) {  }

		int menuChoice = 0;

		boolean quitMenu = false;
		int settingChoice = 0;
		boolean updateDisplay = true;

        menuChoice = 0;
		
		// CONTINUE is preselected once level 2 or higher is unlocked.
		if (maxLevel > 1)
                menuChoice = 1;

		buttonState = 0;
		
		String [] settingItems = new String[5];

		int maxItem = 4;		// Index of the last menu item

		String[] menuItems =
		{ "NEW", "CONTINUE", "OPTIONS", "CREDITS", "QUIT" };

		menuLoop:
		while (quitMenu == false)
		{
			inGame = false;

			if (updateDisplay)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				graphics.drawImage(image, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

				Font font = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);

				graphics.setFont(font);

				updateDisplay = false;
			}

			// Poll the inputs and update the menu

			pollInput();				
			
			if ((keysPressed & 0x1000) != 0)
				menuChoice -= 1;
			else if ((keysPressed & 0x2000) != 0)
				menuChoice += 1;

			if (menuChoice < 0)
				menuChoice = maxItem;

			if (menuChoice > maxItem)
				menuChoice = 0;

			boolean fire = false;
			
			// A number key selects the item directly
			if ((pressedIndex > -1) && (pressedIndex <= maxItem))
			{
				// Only keys 0, 1 and 3 can select an item directly here.
				menuChoice = pressedIndex;
				fire = true;
			}
			else if ((keysPressed & 0x10000) != 0)
				fire = true;
			
			if (fire)
			{
				Runtime.getRuntime().gc();

				switch (menuChoice)
				{
					case 0 	: levelNumber = 1;

						playLevel();
						continue;
					case 1 	:  levelNumber = selectLevel();

						if (levelNumber < 1)
							levelNumber = maxLevel;
						
						if (levelNumber < 1)
							levelNumber = 1;

						playLevel();
						continue;

					case 2 	:
						// Settings menu -----------------------------------------------
						buttonState = 0;
						// Starts on difficulty (4). Choice 5 is OK.
						settingChoice = 4;
						updateDisplay = true;
						int item = 0;

						while(true)
						{
							if(updateDisplay)
							{
								graphics.setColor(0xffffff);
								graphics.fillRect(0, 0, screenWidth, screenHeight);
								graphics.setColor(0);

								updateDisplay = false;
							}

							pollInput();

							settingItems[0] = "0:  Music: " + (musicOn ?
								"On" : "Off");
							settingItems[1] = "1:  Sound Effects: " + (soundOn ?
								"On" : "Off");
							settingItems[2] = "2:  AutoRun: " + (autoRun ? "YES" :"NO");
							settingItems[3] = "3:  Hold [UP] To Jump: " + (!holdUpToJump ?
								"YES" :"NO");
							settingItems[4] = "4:  Difficulty: " + (difficulty < 0 ?
								"Easy" : (difficulty == 0 ? "Normal" :"Hard"));

							for (item = 0; item<5;
								item++)
							{
								if(settingChoice == item)
									graphics.setColor(0xff0000);
								else
									graphics.setColor(0x000000);

								graphics.drawString(settingItems[item],
										screenWidth / 2, 20 + (item * fontHeight),
										Graphics.TOP |
											Graphics.HCENTER);
							}

							// bottom menu item as OK

							if (settingChoice == 5)
								graphics.setColor(0xff0000);
							else
								graphics.setColor(0x000000);

							graphics.drawString("5:  OK", screenWidth / 2,
								20 + 6 * fontHeight, Graphics.TOP | Graphics.HCENTER);
							graphics.setColor(0x000000);

							if ((keysPressed & 0x1000) != 0)
							{
								settingChoice -= 1;
							}
							else if ((keysPressed & 0x2000) != 0)
							{
								settingChoice += 1;
							}

							if ((pressedIndex > -1) && (pressedIndex <= 5))
								settingChoice = pressedIndex;

							if (settingChoice < 0)
								settingChoice = 5;

							if (settingChoice > 5)
								settingChoice = 0;
							
							// Fire on OK saves and returns to the main menu. This is the only way
							// out of this loop.
							if ((((keysPressed & 0x10000) != 0) &&
								( settingChoice == 5)) || pressedIndex == 5)
							{
								saveSettings();
								updateDisplay = true;
								continue menuLoop;
							}

							// 0x1c000 is left, right or fire. A number key 0-4 picks and toggles
							// in one press. Left lowers difficulty, anything else raises it, and
							// the value wraps within -1..1.
							if ((keysPressed & 0x1c000) != 0 || (pressedIndex > -1 && pressedIndex < 5))
							{
							 	// Choice selected
								 
								switch(settingChoice)
								{
									case 0 : musicOn = !musicOn;
										break;
									case 1 : soundOn = !soundOn;
										break;
									case 2 : autoRun = !autoRun;
										break;
									case 3 : holdUpToJump = !holdUpToJump;
										break;
									case 4 :
										if ((keysPressed & 0x8000) != 0)
											difficulty -= 1;
										else
											difficulty += 1;

										if (difficulty < -1)
											difficulty = 1;
										else if (difficulty > 1)
											difficulty = -1;
										break;
								}

								updateDisplay = true;
							}

							flushGraphics();
						}

					case 3 :
						// Credits
						showCredits();
						updateDisplay = true;
						continue;

					case 4 	: quitMenu = true;
						continue;

					default :
						continue;
				}
			}

			// Render the menu items

            for(int item = 0; item<5; item++)
            {
                graphics.setColor((menuChoice == item ? 0xff0000 :0x000000));

                graphics.drawString(item + ":  " + menuItems[item],
						screenWidth / 2, 60 + item * fontHeight, 
						Graphics.TOP | Graphics.HCENTER);
            }
            // Include a little high score
            graphics.setColor(0x000000);
            graphics.drawString("High Score: " + highScore,
                    screenWidth / 2, 60 + 6 * fontHeight,
                    Graphics.HCENTER | Graphics.TOP);

			flushGraphics();
		}

		saveSettings();

		midletEntry.quit();
	}

	//== Select level -----------------------------------------------------------

	private int selectLevel()
	{
        int maxAvailable = maxLevel;
		boolean levelSelected = false;
		Image image = null;

		try 
		{
			image = Image.createImage("/menu.png");
			music.stop();
		}
		catch( Exception ex ) {  }

		int selection = maxLevel = Math.max(1, maxLevel);

		buttonState = 0;
		
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(image,
						   screenWidth / 2, 0,
						   Graphics.TOP | Graphics.HCENTER);

		Font font = Font.getFont(
						Font.FACE_SYSTEM,
						Font.STYLE_BOLD,
						Font.SIZE_MEDIUM);

		graphics.setFont(font);

		 // Poll the inputs and update the menu

		while(!levelSelected)
		{
			pollInput();

			if ((keysPressed & 0x1000) != 0)
				selection -= 1;
			else if ((keysPressed & 0x2000) != 0)
				selection += 1;

			// selection wraps within 1..maxAvailable.
			if (selection <= 0)
				selection = maxAvailable;

			if (selection > maxAvailable)
				selection = 1;

			// buttonState was cleared on entry, so the fire press that opened this screen counts
			// only after a new press.
			if ((buttonState & 0x10000) != 0)
			{
				levelSelected = true;
			}

			// A number key selects the level directly
			if ((pressedIndex > 0) && (pressedIndex <= maxAvailable))
			{
				// Only keys 1 and 3 can pick a level directly.
				selection = pressedIndex;
				levelSelected = true;
			}

			// Locked levels are drawn in grey

			graphics.setColor(0x000000);

			for (int level = 1; level<=5; level++)
			{
                // Levels above maxAvailable are grey and cannot be chosen.
                if( level <= maxAvailable )
                    graphics.setColor((selection == level ? 0xff0000 :0x000000));
                else
                    graphics.setColor( 0xcccccc );

                graphics.drawString("Level " + level,
                                    screenWidth / 2, 60 + (level - 1) * fontHeight,
                                    Graphics.TOP | Graphics.HCENTER);
			}

			flushGraphics();
		}

		return selection;
	}

    private void showCredits()
    {
        boolean exiting = false;

        creditsScroll = 0;

        Font savedFont;
        Font underlinedFont;
        Font plainFont;
        Font boldFont;

        while(!exiting)
        {
            pollInput();

            // The up group scrolls the text down 5 px per poll, and the down group scrolls it up.
            if ((buttonState & 0x1000000) != 0)
                creditsScroll += 5;
            else if ((buttonState & 0x2000000) != 0)
                creditsScroll -= 5;

            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.translate(0, creditsScroll);

            savedFont = graphics.getFont();

            underlinedFont = Font.getFont(
                            Font.FACE_SYSTEM,
                            Font.STYLE_UNDERLINED,
                            Font.SIZE_SMALL);

            plainFont = Font.getFont(
                            Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);

            boldFont = Font.getFont(
                            Font.FACE_SYSTEM,
                            Font.STYLE_BOLD,
                            Font.SIZE_SMALL);

            // Display the credits

            graphics.setFont(underlinedFont);
            graphics.drawString("Character / World Designer",
                                screenWidth / 2, 0,
                                Graphics.TOP | Graphics.HCENTER);
            graphics.drawString( " & Concept Art",
                                screenWidth / 2, fontHeight,
                                Graphics.TOP | Graphics.HCENTER);
            
            graphics.setFont(plainFont);
            graphics.drawString("Pixel Captain",
                                screenWidth / 2, 2 * fontHeight,
                                Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(underlinedFont);
            graphics.drawString("Programmer / Level Designer",
                                screenWidth / 2, 4 * fontHeight,
                                Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(plainFont);
            graphics.drawString("Northwind Games",
                                screenWidth / 2, 5 * fontHeight,
                                Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(underlinedFont);
            graphics.drawString("Music",
                                screenWidth / 2, 7 * fontHeight,
                                Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(plainFont);
            graphics.drawString("Bright Tone Audio",
                                screenWidth / 2, 8 * fontHeight,
                                Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(underlinedFont);
            graphics.drawString("Compatibility / Bug squasher",
                  screenWidth / 2, 10 * fontHeight,
                  Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(plainFont);
            graphics.drawString("Jordan Example",
                  screenWidth / 2, 11 * fontHeight,
                  Graphics.TOP | Graphics.HCENTER);

            graphics.setFont(boldFont);
            graphics.drawString("Eternity's Child (C) Sam Sample",
                  screenWidth / 2, 13 * fontHeight,
                  Graphics.TOP | Graphics.HCENTER);

            // Restore the previous font
            graphics.setFont(savedFont);

			flushGraphics();

            // Undoes the translate so later screens draw at the origin.
            graphics.translate(0, -creditsScroll);

            if ((keysPressed & 0x10000) != 0)
				exiting = true;
        }
    }

	public final synchronized void keyPressed(int keyCode)
	{
		buttonState |= keyToButton(keyCode);
	}

	public final synchronized void keyReleased(int keyCode)
	{
		buttonState &= ~keyToButton(keyCode);
	}

	// Button input

	public final synchronized void commandAction(Command c, Displayable s)
	{
		if (c == quitCommand)
		{
			midletEntry.quit();
		}
		else
		{
			// Pause applies only during a level.
			if (inGame)
			{
				pauseGame();
			}
		}
	}

	public final void pauseGame()
	{
		paused = true;

		if (music != null)
		{
			try
			{
				music.stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	private void resumeGame()
	{
		paused = false;
		lastFrameTime = System.currentTimeMillis();	// The paused time is not caught up

		if (inGame && music != null && musicOn)
		{
			try
			{
				music.setLoopCount(-1);
				music.start();
				// setMediaTime(0) after start restarts the tune from the beginning.
				music.setMediaTime(0);
			}
			catch (Exception e)
			{
			}
		}
	}

	// Translates keyCode to input buttonState
	
	private int keyToButton(int keyCode)
	{
		// Number keys and '*' are tested before getGameAction, so each returns its own bit here.
		if(keyCode == Canvas.KEY_NUM0)
			return 0x0001;
		else if(keyCode == Canvas.KEY_NUM1)
			return 0x0002;
		else if(keyCode == Canvas.KEY_NUM2)
			return 0x1000;
		else if(keyCode == Canvas.KEY_NUM3)
			return 0x0008;
		else if(keyCode == Canvas.KEY_NUM4)
			return 0x8000;
		else if(keyCode == Canvas.KEY_NUM5)
			return 0x10000;
		else if(keyCode == Canvas.KEY_NUM6)
			return 0x4000;
		else if(keyCode == Canvas.KEY_NUM7)
			return 0x0080;
		else if(keyCode == Canvas.KEY_NUM8)
			return 0x2000;
		else if(keyCode == Canvas.KEY_NUM9)
			return 0x0200;
		else if(keyCode == Canvas.KEY_STAR)
			return 0x20000;				// Action: runs, and drops through a platform with down

		int state = 0;

		int keyAction = getGameAction(keyCode);

		switch( keyAction )
		{
			case Canvas.UP : state = 0x1000;
				break;
			case Canvas.DOWN : state = 0x2000;
				break;
			case Canvas.LEFT : state = 0x8000;
				break;
			case Canvas.RIGHT : state = 0x4000;
				break;
			case Canvas.FIRE : state = 0x10000;
				break;
			// Any other game action, including a key with none (0), counts as fire (0x10000).
			default : state = 0x10000;
				break;
		}
		return state;
	}

	private synchronized void pollInput()
	{
		try
		{
			// wait(1) releases the canvas monitor for up to 1 ms, which lets the synchronized
			// keyPressed/keyReleased update buttonState. It also paces every loop that polls.
			Thread.yield();

			wait(1);
		}
		catch (Exception ex) {  }

		// Combine direction keys and their number-key equivalents

		if( (buttonState & 0x100e) != 0)
		{
			// Up group: 0x1000 (up or key 2) plus keys 1 and 3 (0x2, 0x8). keyToButton never
			// produces 0x4.
			buttonState |= 0x1000000;
		}
		else
			buttonState &= ~0x1000000;

		if( (buttonState & 0x02380) != 0)
		{
			// Down group: 0x2000 (down or key 8) plus keys 7 and 9 (0x80, 0x200). keyToButton
			// never produces 0x100.
			buttonState |= 0x2000000;
		}
		else
			buttonState &= ~0x2000000;

		if( (buttonState & 0x08092) != 0)
		{
			// Left group: 0x8000 (left or key 4) plus keys 1 and 7. Corner keys therefore act as
			// diagonals; for example, key 9 sets both 0x2000000 and 0x8000000.
			buttonState |= 0x4000000;
		}
		else
			buttonState &= ~0x4000000;

		if( (buttonState & 0x04248) != 0)
		{
			// Right group: 0x4000 (right or key 6) plus keys 3 and 9.
			buttonState |= 0x8000000;
		}
		else
			buttonState &= ~0x8000000;

		// Keys that haven't been held for the last poll cycle

		keysHeld = (keysHeld | keysPressed) & buttonState;

		// A bit counts as pressed only on the first poll it is down. keysHeld collects the bits
		// reported last poll and drops any that were released since, so holding a key gives one
		// keysPressed hit, and releasing and pressing again gives another.
		keysPressed =  ( buttonState & ~keysHeld );
		pressedIndex = -1;

		// Takes the lowest of bits 0-9 pressed this poll. Only keys 0, 1, 3, 7 and 9 map into
		// those bits, because keys 2, 4, 5, 6 and 8 share the direction and fire bits.
		// pressedIndex is therefore always -1, 0, 1, 3, 7 or 9.
		for( int i = 0; i <= 9; i++ )
		{
			if( (keysPressed & (1 << i)) != 0 )
			{
				pressedIndex = i;
				return;
			}
		}
	}

	//** Collision logic from outside objects
	 // Returns the surface y of the tile at x in the given tile row,
	 // or -1 when that tile is not solid.

	public static int findGroundY(int x, int row)
	{
		// x is in pixels and row is a tile row. Offsets: flat 31, 0x200 15..30, 0x400 31..16,
		// 0xa00 0..15, 0xc00 16..1, other slope values 0. Example: a 0x200 tile in row 3 at x % 32
		// = 10 gives 96 + 20 = 116.
		int depth = row << 5;
		int tile = tileMap[x / 32][row];

		if( ((tile) & 0x0100) == 0 )
		{
			return -1;
		}

		// Slope type of the tile

		switch( tile & 0x0e00 )
		{
			case 0 : depth += 31;
			    break;

			case 0x200 :
				depth += x % 32  / 2 + 15;
			    break;

			case 0x400 :
				depth += 31 - x % 32  / 2;
			    break;

			case 0xa00 :
				depth += x % 32 / 2;
			    break;

			case 0xc00 :
				depth += 16 - x % 32 / 2;
			    break;
		}
		
		return depth;
	}

	// -- Save / Restore / RecordStore ----------------------------------------

	private static void saveSettings()
	{
		// The current score feeds the high score before every save.
		if(score > highScore)
			highScore = score;

		lastScore = score;

        try
        {
            // Open (or create) the record store of the game and write

            RecordStore	store = RecordStore.openRecordStore("saved", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(musicOn);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(autoRun);
            dos.writeBoolean(holdUpToJump);
            dos.writeInt(difficulty);
            dos.writeInt(maxLevel);
            dos.writeInt(highScore);
            dos.writeInt(lastScore);

            byte[] data = baos.toByteArray();
            
            // The first addRecord in a new store gets ID 1, which setRecord and the constructor
            // then use.
            if (store.getNumRecords() <= 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch(Exception ex) {  }
	}

	//** Collision logic from outside objects
	 // Scans tile rows from the row of y downwards and returns the first solid
	 // surface at or below y + 1, or 0 if there is none.

	public static int findGroundBelow(int x, int y)
	{
		// Here y is in pixels, and rows are scanned from y / 32 down to 0. Offsets: flat
		// 31, 0x200 16..31, 0x400 31..16, 0xa00 0..15, 0xc00 15..0. Other slope values are
		// skipped.
		int tileX = x / 32;
		int tileY = y / 32;
		int xOffset = 0, surfaceY = 0;
		int tile = 0;
		
		xOffset = x % 32;

		for (; tileY >= 0; tileY--)
		{
			if( ((tile = tileMap[tileX][tileY]) & 0x0100) == 0)
				continue;

			//== Slope type of the tile

			switch( tile & 0x0e00 )
			{
				case 0 : surfaceY = (tileY << 5) + 31;
						break;
				case 0x200 : surfaceY = (tileY << 5) + (xOffset) / 2 + 16;
						break;
				case 0x400 :
					surfaceY = (tileY << 5) + (32 - xOffset - 1) / 2 + 16;
						break;
				case 0xa00 : surfaceY = (tileY << 5) + (xOffset / 2);
						break;
				case 0xc00 :
					surfaceY = (tileY << 5) + (32 - xOffset - 1) / 2;
						break;
				default : continue;
			}

			// A surface at height 0 is never returned, so it reads the same as none. Example: x 40,
			// y 90 and a 0x200 slope in row 2 give 64 + 4 + 16 = 84.
			if (surfaceY > 0 && surfaceY <= y + 1)
			{
				return surfaceY;
			}
		}

		return 0;
	}

	protected static int toFixed(int value)
	{
		// 10 fractional bits, so 1.0 is 1024.
		return (value << 10);
	}

	protected static long toFixedLong(long value)
	{
		// 20 fractional bits.
		return (value << 20);
	}

	protected static int fromFixed(int value)
	{
		return (value >> 10);
	}

	private static int roundFromFixed(int value)
	{
		// Adding 512 rounds half up: 1536 gives 2, 1535 gives 1, and -512 gives 0.
		return ((value + 512) >> 10);
	}

	protected static long fromFixedLong(long value)
	{
		return (value >> 20);
	}
}
