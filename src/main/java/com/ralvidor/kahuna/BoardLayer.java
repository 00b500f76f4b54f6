/*
 * Runs one level of a letter-grid word game: it draws the board, the status bar and the tiki pole,
 * turns key input into a path of adjacent letter boxes, and checks that path against a DAWG word
 * list, searching in slices when needed. When a word is accepted it hands the path to the Board,
 * then lets boxes fall and spawn until the board settles. The Board reports changes back through
 * the on* methods, which take the board as their first argument and keep the per-cell Slide2D
 * animations, the explosion flags and the redraw region in step with it. init must run through all
 * its stages before show or paint, and stage 0 must come first because later code dereferences
 * board. tick moves the timers, autosaves, resumes unfinished word searches and opens the score
 * window once the level is solved.
 */
package com.ralvidor.kahuna;

import com.ralvidor.DAWGReader;
import com.ralvidor.Font;
import com.ralvidor.K;
import com.ralvidor.RalvidorFileIO;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Slide;
import com.ralvidor.Slide2D;
import com.ralvidor.Window;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import java.io.IOException;

public class BoardLayer extends RalvidorLayer
{
	/**
	 * Created in init stage 0 and registered as its listener there; every paint, tick and input
	 * method dereferences it.
	 */
	public Board board;
	public Font valueFont, selectedValueFont, statusBarFont, tikiPoleFont;
	public DAWGReader dawg;
	/**
	 * Set when the menu cycles the input mode; window_closed consumes it and shows message 61 if
	 * the new mode is drag.
	 */
	public boolean changedInputMode;

	/**
	 * When true, the next closing of any window other than the menu clears it and shows the level
	 * tutorial.
	 */
	public boolean waitingToShowTut;

	public ScoreWindow scoreWindow;

	/**
	 * showMenu adds at most five ids (30, optional 31, the input label, optional 78, 26), so six
	 * slots always suffice.
	 */
	public static final int MENU_ITEMS_CAPACITY = 6;
	public int []menuItems;
	/**
	 * Position of the input-mode label inside menuItems, kept so window_confirm_option can relabel
	 * that item in place.
	 */
	public int inputMenuItemIndex;

	public RalvidorStringBuffer word;
	/**
	 * Result of the last dictionary test: 1 is a word and allows completion, 0 is invalid, 2 is
	 * treated together with 1 as a continuable prefix, and 3 means the search ran out of its
	 * budget and tick must resume it.
	 */
	public int wordTestResult;
	public boolean wordIsBonusWord;
	/**
	 * Milliseconds spent by the last dictionary call, measured with currentTimeMillis around it.
	 */
	public int searchDuration;

	/**
	 * Makes the very first tick return true without doing anything else, so one frame is drawn
	 * before any game logic runs.
	 */
	public boolean neverPainted = true;

	/**
	 * Starts true so a freshly read board settles through fallAndSpawn before the layer counts as
	 * idle.
	 */
	public boolean falling = true;
	public boolean solved;
	/**
	 * Milliseconds per fall step; tick calls fallAndSpawn once for each full 200 ms that has
	 * accumulated.
	 */
	public int fallingTickDuration = 200;

	public int fallingTickAccumulator;

	public int cursorRow = 0;
	public int cursorCol = 0;

	/**
	 * Also bounds the chain search: chains has one level for each path length from 1 to 20.
	 */
	public static final int MAX_SELECTION = 20;
	public int selectionLength = 0;
	/**
	 * Parallel arrays holding the selected cells in selection order; entries at or past
	 * selectionLength are stale and must not be read.
	 */
	public int []selectionRow = new int[MAX_SELECTION];
	public int []selectionCol = new int[MAX_SELECTION];

	/**
	 * chains[k] holds up to 50 candidate paths of length k+1 for multi-tap input; each cell is one
	 * byte packed as (row << 4) | col, so row and col must each stay below 16. Row 3, col 12 packs
	 * to 0x3C.
	 */
	public byte[][][] chains;
	/**
	 * chainsSize[k] is how many of the 50 slots in chains[k] are in use.
	 */
	public int[] chainsSize;
	public int selectedChainIndex;
	/**
	 * True after multi-tap letters built the selection; arrow keys then cycle through the
	 * candidate paths instead of moving the cursor.
	 */
	public boolean isUsingChains;

	/**
	 * Time budget passed to each startTest and resumeTest call so that a single frame never
	 * searches for long.
	 */
	public static final int PPC_MAX_SEARCH_DURATION = 100;
	public static final int MAX_WORD_LENGTH = 20;
	public static final int MAX_WORD_HISTORY_LENGTH = 30;
	public int wordHistoryLength;
	/**
	 * Words completed this level, at most 30 of up to 20 chars each; logWord stops recording once
	 * the list is full.
	 */
	public RalvidorStringBuffer []wordHistory;
	
	public boolean foundBonusWord;
	public int timeSpent;
	/**
	 * Play time of the last eruption; onNewBoard sets it to -60000 so that an eruption is allowed
	 * right from time 0.
	 */
	public long lastVolcanoTime;
	/**
	 * timeSpent at the last tiki change; in active mode tick drops the tiki to 0 once 18000 ms
	 * pass without another change.
	 */
	public int lastTikiRise;

	/**
	 * Freed-fish counts read just before and just after onSolved writes this level's results into
	 * the score table.
	 */
	public int numberOfFreedFishBeforeSolving, numberOfFreedFishAfterSolving;

	public RalvidorImage lock1, lock2;
	public RalvidorImage stone0, stone1, stone2;
	public RalvidorImage swapV, swapH, swapDUL, swapDUR;
	public RalvidorImage linkBox, linkV, linkH, linkDUL, linkDUR;
	/**
	 * Size in pixels of one board cell, taken from the stone0 image in init stage 2; all cell
	 * positions, letter animations and clip rectangles scale by it.
	 */
	public int boxW, boxH;
	/**
	 * x position of the separator tile after the bonus word, set by paintStatusBarFrame and used
	 * by paintStatusBarData to decide whether the score must be abbreviated.
	 */
	public int separatorX;

	public RalvidorImage statusBar;
	public int statusBarHeight;
	public RalvidorImage bonusWordIndicatorFound, bonusWordIndicatorNotFound;
	public int bonusWordLightWidth;
	public RalvidorImage wordValidLight, wordInvalidLight, wordPartialLight;
	public int wordLightWidth;

	public RalvidorImage tikiBackground;
	public int tikiBackgroundWidth;

	public RalvidorImage tikiPoleBase, tikiPoleTop, tikiPolePart1, tikiPolePart2, tikiPolePart3, tikiTextPlate;
	public Spr cursor;
	public Spr explosion;

	/**
	 * Animated display values; onAlterScore, onAlterTiki and synchScore make them slide towards
	 * the board's score and tiki values.
	 */
	public Slide tikiPercent;
	public Slide score;

	/**
	 * Pixel width available for the guessed word in the status bar, worked out by
	 * resetGuessWordScroll.
	 */
	public int guessWordAllowedWidth;
	/**
	 * Horizontal offset of the guessed word; tick runs it back and forth so that a word too long
	 * for the bar scrolls into view.
	 */
	public Slide guessWordScroll;

	/**
	 * Cell bounds of the region whose static frame must be redrawn into the fullscreen backbuffer;
	 * onDestroy grows it and paint consumes it.
	 */
	public int clipMinRow, clipMinCol;
	public int clipMaxRow, clipMaxCol;

	public boolean clipOnNextPaint;

	/**
	 * One position animation per cell; _swap and _swapAnim exchange the objects between cells so
	 * each animation stays with its letter.
	 */
	public Slide2D [][]letters;
	/**
	 * Cells on which the shared explosion sprite is drawn; tick clears them all when the sprite's
	 * program ends.
	 */
	public boolean [][]explodeFlag;
	public boolean paintExplosions;

	/**
	 * Autosave period in milliseconds, counted only while the layer is idle and unsolved.
	 */
	public int saveInterval;
	public int saveTimerAccumulator;

	/**
	 * Sound handles are -1 when the matching K entry is null, meaning that no sound was loaded.
	 */
	public int soundBreakStone;
	public int soundBreakMetal;
	public int soundSwap;
	public int soundCompleteWord;
	public int []soundBomb;
	public int soundNewFish;
	public int soundPartialFish;

	/**
	 * Glyph drawn on the board in place of a 'q' box; the status bar instead writes 'q' as "QU".
	 */
	public static final char CHAR_QU = '|';

	/**
	 * Allocates every buffer up front: the current word, 30 history slots, the per-cell animations
	 * and explosion flags, and the chain table.
	 */
	public BoardLayer(RalvidorGame maglet)
	{
		super(maglet);

		left_softkey_label = " Back";
		right_softkey_label = "Pause ";

		dawg = maglet.dawg;

		word = new RalvidorStringBuffer(MAX_WORD_LENGTH);
		wordHistory = new RalvidorStringBuffer[MAX_WORD_HISTORY_LENGTH];
		for (int i=0; i < MAX_WORD_HISTORY_LENGTH; i++)
		{
			wordHistory[i] = new RalvidorStringBuffer(MAX_WORD_LENGTH);
		}

		tikiPercent = new Slide();
		score = new Slide();
		guessWordScroll = new Slide();

		letters = new Slide2D[BOARD_MAX_ROW][BOARD_MAX_COL];
		explodeFlag = new boolean[BOARD_MAX_ROW][BOARD_MAX_COL];
		for (int i=0; i < BOARD_MAX_ROW; i++)
		{
			for (int j = 0; j < BOARD_MAX_COL; j++)
			{
				letters[i][j] = new Slide2D();
				explodeFlag[i][j] = false;
			}
		}

		// chains[i] holds 50 paths of i+1 bytes each, so the table holds 50 * (1 + 2 + ... + 20) =
		// 10500 bytes.
		chains = new byte[MAX_SELECTION][50][];
		chainsSize = new int[MAX_SELECTION];
		for (int i=0; i < MAX_SELECTION; i++)
		{
			for (int j=0; j < 50; j++)
			{
				chains[i][j] = new byte[i + 1];
				chainsSize[i] = 0;
			}
		}
	}

	/**
	 * Performs one loading step for each stage value from 0 to 48, so loading can be spread over
	 * several frames. The order matters: stage 2 sets boxW and boxH, stage 33 passes in the
	 * statusBarFont built in stage 31, and stage 43 allocates soundBomb before stages 44 to 48
	 * fill slots 1 to 5, so K.numberOfBombTypes must be at least 6.
	 */
	public void init(int stage)
	{
		switch(stage)
		{
			case 0:
			{
				// The board must exist before setMode, because setMode loads score rules into it.
				board = new Board();
				board.setLetterFrequency("/letterFrequency.bin");
				setMode(maglet.gameMode);
				board.listener = this;
			}
			break;
			case 1:
			{
				// The numeric arguments here and in the other window calls are passed through
				// unchanged to the window setup methods.
				maglet.menuWindow.setTitle(maglet.systemFont, 28);
				maglet.menuWindow.setupMessage(maglet.systemFont, null, 0, 0);
				maglet.menuWindow.setupTransition(2, 500, 0, 0, true);

				maglet.helpWindow.setTitle(maglet.systemFont, null);
				maglet.helpWindow.setuptNoOptions();

				menuItems = new int[MENU_ITEMS_CAPACITY];
			}
			break;
			case 2: stone0 = RalvidorGame.loadRalvidorImage(K.boxStone0); boxW = stone0.getWidth(); boxH = stone0.getHeight(); break;
			case 3: stone1 = RalvidorGame.loadRalvidorImage(K.boxStone1); break;
			case 4: stone2 = RalvidorGame.loadRalvidorImage(K.boxStone2); break;
			case 5: lock1 = RalvidorGame.loadRalvidorImage(K.boxLock1); break;
			case 6: lock2 = RalvidorGame.loadRalvidorImage(K.boxLock2); break;
			case 7:
			{
				// When the box font is the system font, that font is reused and the break leaves
				// the switch before any FontData is built.
				if (K.boxFont == K.systemFont)
				{
					valueFont = maglet.systemFont;
					break;
				}
				FontData fontData = new FontData();
				fontData.init(K.boxFont);
				valueFont = new Font(fontData);
			}
			break;
			case 8: swapV = RalvidorGame.loadRalvidorImage(K.swapVertical); break;
			case 9: swapH = RalvidorGame.loadRalvidorImage(K.swapHorizontal); break;
			case 10: swapDUL = RalvidorGame.loadRalvidorImage(K.swapUpLeftDownRight); break;
			case 11: swapDUR = RalvidorGame.loadRalvidorImage(K.swapUpRightDownLeft); break;
			case 12: linkBox = RalvidorGame.loadRalvidorImage(K.linkBox); break;
			case 13: linkV = RalvidorGame.loadRalvidorImage(K.linkVertical); break;
			case 14: linkH = RalvidorGame.loadRalvidorImage(K.linkHorizontal); break;
			case 15: linkDUL = RalvidorGame.loadRalvidorImage(K.linkUpLeftDownRight); break;
			case 16: linkDUR = RalvidorGame.loadRalvidorImage(K.linkUpRightDownLeft); break;
			case 17:
			{
				FontData fontData = new FontData();
				fontData.init(K.boxFontSelected);
				selectedValueFont = new Font(fontData);
			}
			break;
			case 18: statusBar = RalvidorGame.loadRalvidorImage(K.statusBar); statusBarHeight = statusBar.getHeight(); break;
			case 19: bonusWordIndicatorFound = RalvidorGame.loadRalvidorImage(K.bonusWordIndicatorFound); bonusWordLightWidth = bonusWordIndicatorFound.getWidth(); break;
			case 20: bonusWordIndicatorNotFound = RalvidorGame.loadRalvidorImage(K.bonusWordIndicatorNotFound); break;
			case 21: wordValidLight = RalvidorGame.loadRalvidorImage(K.wordValidLight); wordLightWidth = wordValidLight.getWidth(); break;
			case 22: wordInvalidLight = RalvidorGame.loadRalvidorImage(K.wordInvalidLight); break;
			case 23: wordPartialLight = RalvidorGame.loadRalvidorImage(K.wordPartialLight); break;
			case 24: tikiBackground = RalvidorGame.loadRalvidorImage(K.tikiBackground); tikiBackgroundWidth = tikiBackground.getWidth(); break;
			case 25: tikiPoleBase = RalvidorGame.loadRalvidorImage(K.tikiPoleBase); break;
			case 26: tikiPoleTop = RalvidorGame.loadRalvidorImage(K.tikiPoleTop); break;
			case 27: tikiTextPlate = RalvidorGame.loadRalvidorImage(K.tikiTextPlate); break;
			case 28: tikiPolePart1 = RalvidorGame.loadRalvidorImage(K.tikiPolePart1); break;
			// When the constants name the same image as the previous pole part, that image object
			// is shared instead of being loaded twice.
			case 29: tikiPolePart2 = (K.tikiPolePart2 == K.tikiPolePart1) ? tikiPolePart1 : RalvidorGame.loadRalvidorImage(K.tikiPolePart2); break;
			case 30: tikiPolePart3 = (K.tikiPolePart3 == K.tikiPolePart2) ? tikiPolePart2 : RalvidorGame.loadRalvidorImage(K.tikiPolePart3); break;
			case 31:
			{
				if (K.statusFont == K.systemFont)
				{
					statusBarFont = maglet.systemFont;
					break;
				}
				FontData fontData = new FontData();
				fontData.init(K.statusFont);
				statusBarFont = new Font(fontData);
			}
			break;
			case 32:
			{
				if (K.tikiFont == K.systemFont)
				{
					tikiPoleFont = maglet.systemFont;
					break;
				}
				FontData fontData = new FontData();
				fontData.init(K.tikiFont);
				tikiPoleFont = new Font(fontData);
			}
			break;
			case 33:
			{
				scoreWindow = new ScoreWindow(maglet, this, statusBarFont);
				scoreWindow.init_fully();
				scoreWindow.setupPykeWindow(maglet.systemWindowData, 2);
				scoreWindow.setSizeAndCenter(K.standardWindowWidth, K.standardWindowHeight, K.windowPolicy);
				scoreWindow.setupTransition(2, 500, 1, 0, true);
			}
			break;
			case 34:
			{
				cursor = new Spr(maglet.slic, K.spriteCursor);
				cursor.setSeq(K.spriteCursorSeq);
			}
			break;
			case 35:
			{
				explosion = new Spr(maglet.slic, K.spriteExplosion);
				explosion.setSeq(K.spriteExplosionSeq);
			}
			break;
			case 36:
			{
				// Autosave period: tick saves once more than 10000 ms of idle play have
				// accumulated.
				saveInterval = 10000; // 10 seconds
				saveTimerAccumulator = 0;
			}
			break;
			case 37: { soundBreakStone = -1; if (K.soundBreakStone != null) soundBreakStone = maglet.loadSound(K.soundBreakStone); } break;
			case 38: { soundBreakMetal = -1; if (K.soundBreakMetal != null) soundBreakMetal = maglet.loadSound(K.soundBreakMetal); } break;
			case 39: { soundSwap = -1; if (K.soundSwap != null) soundSwap = maglet.loadSound(K.soundSwap); } break;
			case 40: { soundCompleteWord = -1; if (K.soundCompleteWord != null) soundCompleteWord = maglet.loadSound(K.soundCompleteWord); } break;
			case 41: { soundNewFish = -1; if (K.soundNewFish != null) soundNewFish = maglet.loadSound(K.soundNewFish); } break;
			case 42: { soundPartialFish = -1; if (K.soundPartialFish != null) soundPartialFish = maglet.loadSound(K.soundPartialFish); } break;
			// Allocates the bomb-sound array and fills slot 0; slots 1 to 5 are filled by the
			// following stages.
			case 43: { soundBomb = new int[K.numberOfBombTypes]; soundBomb[0] = -1; if (K.soundBomb[0] != null) soundBomb[0] = maglet.loadSound(K.soundBomb[0]); } break;
			case 44: { soundBomb[1] = -1; if (K.soundBomb[1] != null) soundBomb[1] = maglet.loadSound(K.soundBomb[1]); } break;
			case 45: { soundBomb[2] = -1; if (K.soundBomb[2] != null) soundBomb[2] = maglet.loadSound(K.soundBomb[2]); } break;
			case 46: { soundBomb[3] = -1; if (K.soundBomb[3] != null) soundBomb[3] = maglet.loadSound(K.soundBomb[3]); } break;
			case 47: { soundBomb[4] = -1; if (K.soundBomb[4] != null) soundBomb[4] = maglet.loadSound(K.soundBomb[4]); } break;
			case 48: { soundBomb[5] = -1; if (K.soundBomb[5] != null) soundBomb[5] = maglet.loadSound(K.soundBomb[5]); } break;
			default: return;
		}
	}

	/**
	 * Matches the stage cases 0 to 48 in init.
	 */
	public int getNumberOfInitSteps()
	{
		return 49;
	}

	/**
	 * Frees the two sprites and every loaded sound; afterwards tick or paint would dereference
	 * null sprites.
	 */
	public void destroy()
	{
		explosion.destroy(); explosion = null;
		cursor.destroy(); cursor = null;

		maglet.releaseMusic();
		maglet.releaseSound(soundSwap);
		maglet.releaseSound(soundCompleteWord);
		maglet.releaseSound(soundNewFish);
		maglet.releaseSound(soundPartialFish);
		maglet.releaseSound(soundBreakStone);
		maglet.releaseSound(soundBreakMetal);
		for (int i=0; i < K.numberOfBombTypes; i++)
			maglet.releaseSound(soundBomb[i]);
	}

	/**
	 * Stores the mode in the game object and loads the score rules for it; any mode other than
	 * relaxed or active leaves the current rules in place.
	 */
	public void setMode(int mode)
	{
		maglet.gameMode = mode;

		switch (mode)
		{
			case MODE_RELAXED:
				board.setScoreRules("/relaxed.scorerules");
				break;

			case MODE_ACTIVE:
				board.setScoreRules("/timed.scorerules");
				break;
		}
	}

	/**
	 * A save-state start restores the saved game and starts music only if the load succeeded and
	 * music is enabled; any other load method reads the level file chosen by level id and game
	 * mode.
	 */
	public void show()
	{
		switch(maglet.loadMethod)
		{
			case RalvidorGame.LOAD_METHOD_SAVESTATE:
			{
				if (load(maglet.fileSystem, RalvidorGame.FILE_ID_GAMESTATE) && (maglet.audioMode & RalvidorGame.AUDIO_MODE_MUSIC) != 0)
					maglet.loadAndPlayRandomBackgroundMusic();
			}
			break;

			default:
			{
				if (!board.readLevel(Maglet.getResourceInputStream(K.getLevelFilename(maglet.levelId, maglet.gameMode))))
				{

				}
			}
			break;
		}
	}

	public boolean pause()
	{
		return true;
	}

	/**
	 * Opens the pause menu on resume; showMenu does nothing if the menu is already visible or
	 * another layer is on top.
	 */
	public boolean resume()
	{
		showMenu();
		return true;
	}

	public void sizeChange()
	{
		scoreWindow.setSizeAndCenter(K.standardWindowWidth, K.standardWindowHeight, K.windowPolicy);
	}

	/**
	 * Draws the static parts (box frames, status-bar tiles, tiki column) into the background
	 * buffer; a full redraw covers any pending dirty region, so that region is dropped.
	 */
	public void paintBackBuffer(RalvidorGraphics g)
	{
			paintBoardFrame(g);
			paintStatusBarFrame(g);
			paintTikiBackground(g);
		clipOnNextPaint = false;
	}

	/**
	 * First redraws the dirty cell region into the fullscreen backbuffer, then paints the moving
	 * parts on top in this order: tiki, letters, status text, explosions.
	 */
	public void paint(RalvidorGraphics g)
	{
		int ox = getOX();
		int oy = getOY();

		if (clipOnNextPaint)
		{
			RalvidorGraphics bbg = maglet.fullscreenBackbufferGraphics;
			RalvidorGame.pushClip(bbg);
			// The clip spans the dirty cells plus one pixel on every side. With clip cols 2..3 on
			// row 1, boxW = boxH = 20, ox = 10 and oy = 5, the clip is x 49, y 24, width 42,
			// height 22.
			int cx = clipMinCol * boxW - 1 + ox;
			int cy = clipMinRow * boxH - 1 + oy;
			bbg.setClip(cx, cy, (clipMaxCol + 1) * boxW + ox - cx + 1, (clipMaxRow + 1) * boxH + oy - cy + 1);
				maglet.paintBackground(bbg);
				paintBoardFrame(bbg);
				paintStatusBarFrame(bbg);
				paintTikiBackground(bbg);
			RalvidorGame.popClip(bbg);
			clipOnNextPaint = false;
		}

		if (board.showTiki)
			paintTiki(g);
		paintBoardData(g);
		paintStatusBarData(g);
		paintExplosion(g);
	}

	/**
	 * Draws the stone image of each existing box by stone level (2 or more uses stone2), then a
	 * lock overlay shifted one pixel up and left for lock levels 1 and 2.
	 */
	public void paintBoardFrame(RalvidorGraphics g)
	{
		RalvidorImage i = null;

		int ox = getOX();
		int oy = getOY();

		for (int row = 0; row < board.nRow; row++)
		{
			for (int col = 0; col < board.nCol; col++)
			{
				int x = col * boxW;
				int y = row * boxH;

				if (board.exists(row, col))
				{
					short box = board.getBox(row, col);

					switch (board.getStoneLevel(box))
					{
						case 0: i = stone0; break;
						case 1: i = stone1; break;
						default: i = stone2; break;
					}
					i.draw(g, ox + x, oy + y);

					switch (board.getLockLevel(box))
					{
						case 1: i = lock1; break;
						case 2: i = lock2; break;
						default: i = null; break;
					}
					if (i != null)
						i.draw(g, ox + x - 1, oy + y - 1);
				}
			}
		}
	}

	/**
	 * Tiles the status bar across the width left of the tiki column, trimmed to a whole number of
	 * tiles and centred. The source image is laid out as a left cap, tc middle tiles, a separator
	 * tile and a right cap; middle tiles repeat in a cycle. With an image 96 wide and tiles 12
	 * wide, tc = 5, tx1 = 84 and the separator sits at 72.
	 */
	public void paintStatusBarFrame(RalvidorGraphics g)
	{
		RalvidorStringBuffer buf = RalvidorStringBuffer.global_buffer;
		RalvidorImage i;

		int sw = maglet.get_width();
		int sh = maglet.get_height();
		int x = 0;
		int y = 0;
		int w = sw - tikiBackgroundWidth;
		int h = statusBarHeight;
		// The remainder is split to centre the bar; with a width of 200 and tiles 12 wide, w
		// becomes 192 and x moves 4 pixels right.
		int r = w % K.statusBarTileWidth;
		w -= r;
		x += r / 2;
		y = sh - h;
		int tx = 0;
		int tx1 = statusBar.getWidth() - K.statusBarTileWidth;
		int tx2 = tx + K.statusBarTileWidth;
		int tc = statusBar.getWidth() / K.statusBarTileWidth - 3;
		int tp = 0;

		statusBar.drawRegion(g, x, y, K.statusBarTileWidth, h, tx, 0);
		statusBar.drawRegion(g, x + w - K.statusBarTileWidth, y, K.statusBarTileWidth, h, tx1, 0);
		for (int i2 = K.statusBarTileWidth; i2 < w - K.statusBarTileWidth; i2 += K.statusBarTileWidth)
		{
			statusBar.drawRegion(g, x + i2, y, K.statusBarTileWidth, h, tx2 + tp * K.statusBarTileWidth, 0);
			tp = (tp + 1) % tc;
		}

		int lightWidth = 0;

		// bonus word

		int y3 = 0;

		// Only a level with a non-empty bonus word gets the uppercase bonus word and a separator;
		// otherwise separatorX keeps its earlier value.
		if (board.bonusWord != null && board.bonusWord.length() > 0)
		{
			y3 = y + K.statusBarRow2Y;
			if (foundBonusWord)
				i = bonusWordIndicatorFound;
			else
				i = bonusWordIndicatorNotFound;
			lightWidth = i.getWidth();
			h = i.getHeight();
			x += lightWidth + 1;
			x += K.statusBarTileWidth;

			buf.clear();
			buf.append(board.bonusWord);
			for (int i2 = 0; i2 < buf.length; i2++)
				buf.chars[i2] = Character.toUpperCase(buf.chars[i2]);
			r = statusBarFont.paint_chars(g, buf.chars, 0, buf.length, x, y3);
			x += r;
			int tx3 = tx1 - K.statusBarTileWidth;
			separatorX = x;

			// Rounds the separator up to the next tile boundary after the text; text 30 pixels
			// wide with 12-pixel tiles puts it 36 pixels past the text start.
			if (r % K.statusBarTileWidth != 0)
				separatorX += K.statusBarTileWidth - (r % K.statusBarTileWidth);

			// separator after the bonus word
			statusBar.drawRegion(g, separatorX, y, K.statusBarTileWidth, statusBarHeight, tx3, 0);
		}
	}

	/**
	 * Repeats the tiki background image down the right column from the top until it reaches the
	 * screen height.
	 */
	public void paintTikiBackground(RalvidorGraphics g)
	{
		int sw = maglet.get_width();
		int sh = maglet.get_height();

		int tw = tikiBackgroundWidth;
		int bx = sw - tw;
		int bh = tikiBackground.getHeight();
		for (int by = 0; by < sh; by += bh)
			tikiBackground.draw(g, bx, by);
	}

	/**
	 * Draws the swap marker, the selection boxes and the links between them, each letter at its
	 * animated position, and finally the cursor.
	 */
	public void paintBoardData(RalvidorGraphics g)
	{
		RalvidorImage i = null;

		int ox = getOX();
		int oy = getOY();

		// swap

		if (board.swapped)
		{
			i = getSwapImage(board.swapRow1, board.swapCol1, board.swapRow2, board.swapCol2);
			// The swap marker is anchored at the top-left of the smallest row and column of the
			// two swapped cells.
			i.draw(g, ox + Math.min(board.swapCol1, board.swapCol2) * boxW, oy + Math.min(board.swapRow1, board.swapRow2) * boxH);
		}

		// selection

		for (int s = 0; s < selectionLength; s++)
		{
			int x = selectionCol[s] * boxW;
			int y = selectionRow[s] * boxH;

			linkBox.draw(g, ox + x, oy + y);
		}

		for (int s = 0; s < selectionLength - 1; s++)
		{
			i = getLinkImage(selectionRow[s], selectionCol[s], selectionRow[s+1], selectionCol[s+1]);
			// Centres each link between two consecutive cells; for cells at cols 2 and 3 with boxW
			// 20, x = 5 * 20 / 2 + 10 - 1 = 59, near the shared edge at 60.
			int x = (selectionCol[s] + selectionCol[s+1]) * boxW / 2 + boxW / 2 - 1;
			int y = (selectionRow[s] + selectionRow[s+1]) * boxH / 2 + boxH / 2 - 1;
			i.draw(g, ox + x - i.getWidth() / 2, oy + y - i.getHeight() / 2);
		}

		// letters

		for (int row = 0; row < board.nRow; row++)
		{
			for (int col = 0; col < board.nCol; col++)
			{
				if (board.exists(row, col))
				{
					short box = board.getBox(row, col);
					int c = board.getValue(box);

					// A value of 0 means the box holds no letter, and nothing is drawn for it.
					if (c != 0)
					{
						Font f;
						char ch;

						ch = Board.valueToChar(c);
						// A '?' value is drawn with the glyph that matches its bomb strength.
						if (ch == '?')
							ch = Board.bombToChar(board.getBombStrenght(c));

						f = (isSelected(row, col) ? selectedValueFont : valueFont);
						if (ch == 'q')
							ch = CHAR_QU;

						// Selected letters use selectedValueFont, but centring always uses
						// valueFont metrics, so both fonts are placed in the same cell position.
						f.paint_char(g, ch, ox + letters[row][col].getX() + (boxW - 1 - valueFont.get_char_width(ch)) / 2, oy + letters[row][col].getY() + (boxH - 1 - valueFont.line_height) / 2);
					}
				}
			}
		}

		// cursor

		cursor.paint(g, ox + cursorCol * boxW, oy + cursorRow * boxH);
	}

	/**
	 * Draws the one shared explosion sprite at the centre of every flagged cell, following each
	 * letter's animated position.
	 */
	public void paintExplosion(RalvidorGraphics g)
	{
		if (!paintExplosions)
			return;

		int ox = getOX();
		int oy = getOY();
		int xo = boxW / 2;
		int yo = boxH / 2;

		for (int row = 0; row < board.nRow; row++)
		{
			for (int col = 0; col < board.nCol; col++)
			{
				if (explodeFlag[row][col])
					explosion.paint(g, ox + letters[row][col].getX() + xo, oy + letters[row][col].getY() + yo);
			}
		}
	}

	/**
	 * Raises the pole with tikiPercent, capped at 100 for the height. At 0 percent the top sits at
	 * the base; with by0 = 200 and fp = 20, 50 percent puts the top at 20 + 180 - 90 = 110. The
	 * segments repeat top, part1, part2, part3, part1, and so on down to the screen bottom, and
	 * the base is drawn over them.
	 */
	public void paintTiki(RalvidorGraphics g)
	{
		RalvidorStringBuffer buf = RalvidorStringBuffer.global_buffer;
		int sw = maglet.get_width();
		int sh = maglet.get_height();

		int tw = tikiBackgroundWidth;
		int bx = sw - tw;
		int baseline = tikiPoleFont.base_line;
		int h = tikiTextPlate.getHeight();
		int fp = Math.max(baseline, h);
		// Gives -1 when fp - baseline is odd, which offsets the rounding in the halved vertical
		// centring of the text.
		int o = -((fp - baseline) % 2);

		// base
		int bw = tikiPoleBase.getWidth();
		int bx0 = bx + (tw - bw) / 2;
		int by0 = sh - tikiPoleBase.getHeight();

		// top

		int bh = fp;
		int bx_ = bx0;
		int by_ = by0 - bh;
		int percent = tikiPercent.get();
		int by = bh + by_ - Math.min(percent, 100) * by_ / 100;
		RalvidorImage pole = tikiPoleTop;
		int py = by;
		while (py < sh)
		{
			pole.draw(g, bx_ + (bw - pole.getWidth()) / 2, py);
			py += pole.getHeight();
			if (pole == tikiPoleTop)
				pole = tikiPolePart1;
			else if (pole == tikiPolePart1)
				pole = tikiPolePart2;
			else if (pole == tikiPolePart2)
				pole = tikiPolePart3;
			else if (pole == tikiPolePart3)
				pole = tikiPolePart1;
		}

		tikiPoleBase.draw(g, bx0, by0);

		buf.clear();
		buf.append(percent);
		buf.append('%');
		int w = tikiPoleFont.get_chars_width(buf.chars, 0, buf.length);
		// The percent plate sits just above the pole top but never below the top of the base.
		int by2 = Math.min(by, by0);

		tikiTextPlate.draw(g, bx + (tw - tikiTextPlate.getWidth()) / 2, by2 - fp + (fp - h) / 2);
		tikiPoleFont.paint_chars(g, buf.chars, 0, buf.length, bx + (tw - w) / 2, by2 - fp + (fp - baseline) / 2 + o);

		// Active mode also shows the time left on a plate at the tiki mouth, but only while some
		// time remains.
		if (maglet.gameMode == MODE_ACTIVE)
		{
			int timeLeft = board.timeAllowed - timeSpent;
			if (timeLeft > 0)
			{
				tikiTextPlate.draw(g, bx + (tw - tikiTextPlate.getWidth()) / 2, by0 + K.tikiMouthY);
				buf.clear();
				maglet.appendTime(timeLeft, buf);
				w = tikiPoleFont.get_chars_width(buf.chars, 0, buf.length);
				tikiPoleFont.paint_chars(g, buf.chars, 0, buf.length, bx + (tw - w) / 2, by0 + K.tikiMouthY + (fp - baseline) / 2 + o);
			}
		}
	}

	/**
	 * Paints the bonus-word light, the right-aligned score, the word-status light and the current
	 * guess, all over the tiles drawn by paintStatusBarFrame.
	 */
	public void paintStatusBarData(RalvidorGraphics g)
	{
		RalvidorStringBuffer buf = RalvidorStringBuffer.global_buffer;
		RalvidorImage i;

		int sw = maglet.get_width();
		int sh = maglet.get_height();
		int x = 0;
		int y = 0;
		int w = sw - tikiBackgroundWidth;
		int h = statusBarHeight;
		int r = w % K.statusBarTileWidth;
		w -= r;
		x += r / 2;
		y = sh - h;
		int my = 0;
		int bh = 0;

		int baseline = statusBarFont.base_line;

		int y2 = 0;
		int y3 = 0;
		int x3 = 0;

		// bonus word light

		if (board.bonusWord != null && board.bonusWord.length() > 0)
		{
			y3 = y + K.statusBarRow2Y;
			x3 = x + K.statusBarTileWidth;
			if (foundBonusWord)
				i = bonusWordIndicatorFound;
			else
				i = bonusWordIndicatorNotFound;
			y2 = i.getWidth();
			h = i.getHeight();
			my = (baseline - h) / 2;

			i.draw(g, x3, y3 + my);
		}

		int s = score.get();
		int unit = 0;
		int r2 = 0;
		buf.clear();
		buf.append(s);
		int x2 = x + w - K.statusBarTileWidth - statusBarFont.get_chars_width(buf.chars, 0, buf.length);
		y2 = y + K.statusBarRow2Y;
		// A score over 999 that would reach into the separator is shortened to one decimal with a
		// unit; (char)75 is 'K' and (char)77 is 'M'. 1234567 becomes "1.2M" and 45678 becomes
		// "45.6K", and if that still does not fit the decimal is dropped, giving "1M".
		if (x2 < separatorX + K.statusBarTileWidth && s > 999)
		{
			if (s > 999999)
			{
				unit = 77;
				r = s / 1000000;
				r2 = s / 100000 % 10;
			}
			else
			{
				unit = 75;
				r = s / 1000;
				r2 = s / 100 % 10;
			}
			buf.clear();
			buf.append(r);
			buf.append('.');
			buf.append(r2);
			buf.append((char)unit);
			x2 = x + w - K.statusBarTileWidth - statusBarFont.get_chars_width(buf.chars, 0, buf.length);
			if (x2 < separatorX + K.statusBarTileWidth)
			{
				buf.clear();
				buf.append(r);
				buf.append((char)unit);
				x2 = x + w - K.statusBarTileWidth - statusBarFont.get_chars_width(buf.chars, 0, buf.length);
			}
		}
		statusBarFont.paint_chars(g, buf.chars, 0, buf.length, x2, y2);

		// word light

		int y1 = y + K.statusBarRow1Y;
		int x1 = x + K.statusBarTileWidth;

		// Words of up to two letters always show the partial light; longer words show the valid
		// light only for result 1 and the invalid light only for 0.
		if (word.length > 2)
		{
			switch (wordTestResult)
			{
				case 1:
					i = wordValidLight;
					break;

				case 0:
					i = wordInvalidLight;
					break;

				case 2:
					i = wordPartialLight;
					break;

				case 3:
					i = wordPartialLight;
					break;

				default:
					i = wordPartialLight;
					break;
			}
		}
		else
			i = wordPartialLight;

		r = i.getWidth();
		bh = i.getHeight();
		my = (baseline - bh) / 2;
		i.draw(g, x1, y1 + my);

		// word

		x1 += r + 1;
		x1 += K.statusBarTileWidth;
		RalvidorGame.pushClip(g);
		// The guess is clipped to guessWordAllowedWidth and shifted by the scroll offset, which is
		// 0 or negative; each 'q' is drawn as "QU".
		g.clipRect(x1, y1, guessWordAllowedWidth, statusBarFont.line_height);
		x1 += guessWordScroll.get();
		for (int i2 = 0; i2 < word.length; i2++)
		{
			x1 += statusBarFont.paint_char(g, Character.toUpperCase(word.chars[i2]), x1, y1);
			if (word.chars[i2] == 'q')
				x1 += statusBarFont.paint_char(g, 'U', x1, y1);
		}
		RalvidorGame.popClip(g);
	}

	/**
	 * The same row gives the horizontal image and the same column the vertical one. For diagonals,
	 * rows and columns changing the same way (down-right or up-left) pick the DUL image and any
	 * other diagonal picks DUR.
	 */
	public RalvidorImage getSwapImage(int r1, int c1, int r2, int c2)
	{
		if (r1 == r2)
			return swapH;
		if (c1 == c2)
			return swapV;
		if ((c1 < c2 && r1 < r2) || (c2 < c1 && r2 < r1))
			return swapDUL;
		return swapDUR;
	}

	/**
	 * Picks the link image by the same rules as getSwapImage.
	 */
	public RalvidorImage getLinkImage(int r1, int c1, int r2, int c2)
	{
		if (r1 == r2)
			return linkH;
		if (c1 == c2)
			return linkV;
		if ((c1 < c2 && r1 < r2) || (c2 < c1 && r2 < r1))
			return linkDUL;
		return linkDUR;
	}

	/**
	 * Returns true while something is changing and should be redrawn. Game timers run only while
	 * this layer is on top, and play time grows only while the board is idle and unsolved.
	 */
	public boolean tick(int td)
	{
		if (neverPainted)
		{
			neverPainted = false;
			return true;
		}

		boolean need_fast_tick = maglet.tickBubbles(td);

		if (!maglet.is_layer_on_top(this))
			return need_fast_tick;

		if (!solved && isIdle() && maglet.is_layer_on_top(this))
		{
			if (!maglet.cheatTimeFreeze)
				timeSpent += maglet.delta_time_without_crop;

			// In active mode, running past the allowed time ends the level and deletes the save,
			// so it cannot be resumed.
			if (timeSpent > board.timeAllowed && maglet.gameMode == MODE_ACTIVE)
			{
				solved = true;
				maglet.fileSystem.delete(RalvidorGame.FILE_ID_GAMESTATE);
			}
			// In active mode the tiki falls back to 0 after 18000 ms of play without a tiki
			// change; autosave counting is skipped during that tick.
			if (maglet.gameMode == MODE_ACTIVE && timeSpent > lastTikiRise + 18000 && board.tiki > 0)
			{
				int oldTiki = board.tiki;
				board.tiki = 0;
				onAlterTiki(board, board.tiki, -oldTiki);
			}
			else
			{
				saveTimerAccumulator += td;
				if (saveTimerAccumulator > saveInterval && canSave())
				{
					saveTimerAccumulator = 0;
					save(maglet.fileSystem, RalvidorGame.FILE_ID_GAMESTATE);
				}
			}
		}

		// Opens the score window with title 79 after a timeout and 80 otherwise, once the board is
		// idle so the last explosions and falls have finished.
		if (solved && isIdle() && maglet.is_layer_on_top(this))
		{
			if (timeSpent > board.timeAllowed && maglet.gameMode == MODE_ACTIVE)
				scoreWindow.setTitle(statusBarFont, 79);
			else
				scoreWindow.setTitle(statusBarFont, 80);
			scoreWindow.open(this);

			return true;
		}

		cursor.calc(td);
		if (paintExplosions)
		{
			// The explosion ends when the sprite's program finishes, and then all flags are
			// cleared together.
			paintExplosions = !explosion.isProgramDone();
			if (!paintExplosions)
			{
				for (int row = 0; row < board.nRow; row++)
				{
					for (int col = 0; col < board.nCol; col++)
						explodeFlag[row][col] = false;
				}
			}
			explosion.calc(td);
		}

		tikiPercent.tick(td);
		score.tick(td);

		// When the scroll reaches its end it is reversed, so a long guess moves back and forth.
		if (guessWordScroll.is_done())
			guessWordScroll.init_reverse();
		else
			guessWordScroll.tick(td);

		// letters

		for (int row = 0; row < BOARD_MAX_ROW; row++)
		{
			for (int col = 0; col < BOARD_MAX_COL; col++)
				letters[row][col].tick(td);
		}

		// falling

		if (falling)
		{
			fallingTickAccumulator += td;
			// Runs one fall step per elapsed fallingTickDuration; a td of 450 with 200 ms steps
			// runs two steps and keeps 50. Falling stops when fallAndSpawn returns false.
			while (fallingTickAccumulator >= fallingTickDuration)
			{
				fallingTickAccumulator -= fallingTickDuration;
				falling = board.fallAndSpawn();
			}

			return true;
		}

		// Resumes a search that ran out of budget; the method returns false while the search is
		// still unfinished after this slice.
		if (wordTestResult == 3)
		{
			long t1 = Maglet.currentTimeMillis();

			if (wildInSelection())
				resynchWordWithSelection();

			wordTestResult = dawg.resumeTest(word.chars, 0, word.length, PPC_MAX_SEARCH_DURATION);
			searchDuration = (int)(Maglet.currentTimeMillis() - t1);

			return wordTestResult != 3;
		}

		return true;
	}

	/**
	 * Restarts the fall loop with an empty accumulator; isIdle stays false until fallAndSpawn
	 * reports the board settled.
	 */
	public void fall()
	{
		falling = true;
		fallingTickAccumulator = 0;
	}

	public boolean isIdle()
	{
		return !falling && !paintExplosions;
	}

	/**
	 * Refused within 60000 ms of play time after the last eruption unless the cooldown cheat is
	 * on. In active mode it also costs 30000 ms: with 300000 allowed, an eruption at 230000 is
	 * accepted and jumps to 260000, while one at 245000 is refused because 275000 > 270000.
	 */
	public boolean triggerVolcanoEruption()
	{
		if (timeSpent - 60000 < lastVolcanoTime && !maglet.cheatNoVolcanoCooldown)
			return false;

		if (maglet.gameMode == MODE_ACTIVE)
		{
			// only allowed while the time penalty still leaves at least 30 seconds
			if (timeSpent + 30000 > board.timeAllowed - 30000)
				return false;
			timeSpent += 30000;
		}
		lastVolcanoTime = timeSpent;

		// Clears the selection first, because its cells refer to letters that board.clear
		// replaces.
		clearSelection();
		board.clear(true);
		fall();

		return true;
	}

	/**
	 * Multi-tap input: one key yields several possible letters. The first key collects every board
	 * cell that matches any of them or holds '?'. Each later key extends every stored path by one
	 * neighbouring cell that matches, is unlocked and is not already on the path. Each path length
	 * keeps at most 50 paths, and extra ones are silently dropped. On success the first path
	 * becomes the selection; on failure the selection is left unchanged.
	 */
	public boolean chainsAppendLetters(char[] letters, int offset, int len)
	{
		char c;
		short box;
		int cc, cr;
		boolean compare;
		boolean ans = false;

		if (selectionLength == 0)
		{
			chainsSize[selectionLength] = 0;
			for (int row = 0; row < board.nRow; row++)
			{
				for (int col = 0; col < board.nCol; col++)
				{
					box = board.getBox(row, col);
					c = Board.valueToChar(board.getValue(box));
					compare = false;
					for (int i = 0; i < len; i++)
						compare |= (c == letters[i]);
					compare |= (c == '?');

					if (compare)
					{
						int cs = chainsSize[selectionLength];
						if (cs < 50)
						{
							chains[selectionLength][cs][selectionLength] = (byte)((row << 4) | col);
							chainsSize[selectionLength]++;
							ans = true;
						}
					}
				}
			}
		}
		else
		{
			if (selectionLength >= MAX_SELECTION)
				return false;

			chainsSize[selectionLength] = 0;

			// chains

			for (int i = 0; i < chainsSize[selectionLength-1]; i++)
			{
				// Bytes are signed, so rows of 8 or more pack to negative values; the mask
				// restores them. Row 9, col 5 packs to -107, and (-107 >> 4) & 0x0F = 9.
				int last_r = (chains[selectionLength-1][i][selectionLength-1] >> 4) & 0x0F;
				int last_c = chains[selectionLength-1][i][selectionLength-1] & 0x0F;

				for (int row = -1; row < 2; row++)
				{
					for (int col = -1; col < 2; col++)
					{
						if (row == 0 && col == 0)
							continue;

						box = board.getBox(last_r + row, last_c + col);
						c = Board.valueToChar(board.getValue(box));
						compare = false;
						for (int j = 0; j < len; j++)
							compare |= (c == letters[j]);
						compare |= (c == '?');

						if (compare)
						{
							int ccompare = 0;
							// Checks only entries 0 to selectionLength-2, because the path's last
							// cell is already excluded by skipping offset (0,0).
							for (int j = 0; j < selectionLength-1 && ccompare==0; j++)	// dont allow itself
							{
								cc = chains[selectionLength-1][i][j];
								cr = (cc >> 4) & 0x0F;
								cc &= 0x0F;
								ccompare |= (cr == last_r + row && cc == last_c + col) ? 1 : 0;
							}
							if (ccompare == 0 && board.getLockLevel(box) == 0) 		 // dont allow duplicates && only unlocked
							{	
								int cs = chainsSize[selectionLength];
								if (cs < 50)
								{
									for (int j = 0; j < selectionLength; j++)
										chains[selectionLength][cs][j] = chains[selectionLength-1][i][j];
									chains[selectionLength][cs][selectionLength] = (byte)(((last_r + row) << 4) | (last_c + col));
									chainsSize[selectionLength]++;
									ans = true;
								}
							}
						}
					}
				}
			}
		}

		if (ans)
		{
			selectionLength++;
			updateSelectionWithChain(0);
		}

		return ans;
	}

	/**
	 * Shows candidate path ci of the current length, wrapping -1 to the last path and chainsSize
	 * to 0, which is how arrow keys cycle in both directions. It copies the path into the
	 * selection, moves the cursor to its end, and starts a fresh dictionary test unless the path
	 * spells the bonus word.
	 */
	public void updateSelectionWithChain(int ci)
	{
		// selection

		if (selectionLength == 0)
			return;
		if (ci < 0)
			ci = chainsSize[selectionLength-1] - 1;
		if (ci >= chainsSize[selectionLength-1])
			ci = 0;
		for (int i=0; i < selectionLength; i++)
		{
			selectionRow[i] = (chains[selectionLength-1][ci][i] >> 4) & 0x0F;
			selectionCol[i] = chains[selectionLength-1][ci][i] & 0x0F;
		}

		// cursor

		cursorCol = selectionCol[selectionLength-1];
		cursorRow = selectionRow[selectionLength-1];

		// word

		long t1 = Maglet.currentTimeMillis();

		resynchWordWithSelection();

		if (selectedBonusWord())
			wordTestResult = 1;
		else
			wordTestResult = dawg.startTest(word.chars, 0, word.length, PPC_MAX_SEARCH_DURATION);

		searchDuration = (int)(Maglet.currentTimeMillis() - t1);

		selectedChainIndex = ci;
	}		

	/**
	 * Escape undoes a pending swap when nothing is selected and the board is not falling;
	 * otherwise it removes the last selected cell. Help autosaves an unsolved game and then opens
	 * the menu.
	 */
	public boolean key_up(int action, int keyCode)
	{
		switch (action)
		{
			case RalvidorGame.GAME_VK_ESCAPE:
			{
				if (!falling && board.swapped && selectionLength == 0)
					board.unswap();
				else
				if (selectionLength > 0)
					decreaseSelectionSize();
			}
			return true;

			case RalvidorGame.GAME_VK_HELP:
			{
				if (canSave())
					save(maglet.fileSystem, RalvidorGame.FILE_ID_GAMESTATE);
				showMenu();
			}
			return true;
		}

		return false;
	}

	/**
	 * In multi mode any key that maps to letters is used as letter input and reported as handled,
	 * even if no path matched.
	 */
	public boolean key_down(int action, int keyCode)
	{
		if (maglet.inputMode == RalvidorGame.INPUT_MODE_MULTI)
		{
			char[] c = RalvidorStringBuffer.global_buffer.chars;
			int nchar = RalvidorGame.get_key_letters(keyCode, c, false);
			if (nchar > 0)
			{
				if (chainsAppendLetters(c, 0, nchar))
					isUsingChains = true;
				return true;
			}
		}

		switch (action)
		{
			case RalvidorGame.GAME_VK_LEFT:
			case RalvidorGame.GAME_VK_RIGHT:
			case RalvidorGame.GAME_VK_UP:
			case RalvidorGame.GAME_VK_DOWN:
			case RalvidorGame.GAME_VK_LEFT_UP:
			case RalvidorGame.GAME_VK_RIGHT_UP:
			case RalvidorGame.GAME_VK_LEFT_DOWN:
			case RalvidorGame.GAME_VK_RIGHT_DOWN:
			{
				// In chain mode, down and left show the previous candidate and up and right the
				// next; diagonal keys do nothing.
				if (isUsingChains)
				{
					if (action == RalvidorGame.GAME_VK_DOWN || action == RalvidorGame.GAME_VK_LEFT)
						updateSelectionWithChain(selectedChainIndex-1);
					if (action == RalvidorGame.GAME_VK_UP || action == RalvidorGame.GAME_VK_RIGHT)
						updateSelectionWithChain(selectedChainIndex+1);
				}
				else
				{
					int oldR = cursorRow;
					int oldC = cursorCol;

					if (action == RalvidorGame.GAME_VK_DOWN)
						cursorRow++;
					if (action == RalvidorGame.GAME_VK_UP)
						cursorRow--;
					if (action == RalvidorGame.GAME_VK_LEFT)
						cursorCol--;
					if (action == RalvidorGame.GAME_VK_RIGHT)
						cursorCol++;
					if (action == RalvidorGame.GAME_VK_LEFT_DOWN)
					{
						cursorRow++;
						cursorCol--;
					}
					if (action == RalvidorGame.GAME_VK_LEFT_UP)
					{
						cursorRow--;
						cursorCol--;
					}
					if (action == RalvidorGame.GAME_VK_RIGHT_DOWN)
					{
						cursorRow++;
						cursorCol++;
					}
					if (action == RalvidorGame.GAME_VK_RIGHT_UP)
					{
						cursorRow--;
						cursorCol++;
					}

					// Clamps the cursor to the board, so moves past an edge keep it on the edge
					// cell.
					if(cursorCol < 0) cursorCol = 0;
					if(cursorCol >= board.nCol) cursorCol = board.nCol - 1;
					if(cursorRow < 0) cursorRow = 0;
					if(cursorRow >= board.nRow) cursorRow = board.nRow - 1;

					// Drag mode with an active selection: moving extends the selection, stepping
					// back onto the previous cell removes the last one, and any other move is
					// undone.
					if (maglet.inputMode == RalvidorGame.INPUT_MODE_DRAG && selectionLength > 0)
					{
						if (isValidNewSelection(cursorRow, cursorCol))
							addNewSelection(cursorRow, cursorCol);
						else
						{
							// back up one
							if (selectionLength > 1 && selectionCol[selectionLength-2] == cursorCol && selectionRow[selectionLength-2] == cursorRow)
								decreaseSelectionSize();
							else
							{
								cursorRow = oldR;
								cursorCol = oldC;
							}
						}
					}
				}
			}
			return true;

			case RalvidorGame.GAME_VK_SELECT:
			{
				// Select is ignored while letters fall or explosions play; break falls through to
				// return false.
				if (!isIdle())
					break;

				if (!isSelected(cursorRow, cursorCol))
				{
					// Selecting a cell that cannot extend the path drops the whole selection,
					// unless the cell is empty.
					if (!isValidNewSelection(cursorRow, cursorCol))
					{
						if (!board.isEmpty(board.getBox(cursorRow, cursorCol)))
							clearSelection();
					}
					else
						addNewSelection(cursorRow, cursorCol);
				}
				else
				{
					if (selectionLength > 1)
					{
						// Selecting a selected cell with exactly two selected swaps them, provided
						// the first cell is unlocked. Three or more with a valid word (or the
						// cheat) complete the word. Every other case just clears the selection.
						if (selectionLength == 2)
						{
							if (board.getLockLevel(board.getBox(selectionRow[0], selectionCol[0])) == 0) // don't allow swapping locked box
								board.swap(selectionRow[0], selectionCol[0], selectionRow[1], selectionCol[1]);
						}
						else if (selectionLength >= 2 && (wordTestResult == 1 || maglet.cheatEverythingsAWord))
						{
							logWord(word.chars, 0, word.length);
							board.completeWord(selectionRow, selectionCol, 0, selectionLength, maglet.gameMode);

							// Only one sound plays, chosen in this order: bomb by strength, then
							// stone level 1, then stone level 2, then the plain completion sound.
							if (board.completeWordBombStrenght > 0)
								playSound(soundBomb[board.completeWordBombStrenght - 1]);
							else if (board.completeWordStoneStrenght == 1)
								playSound(soundBreakStone);
							else if (board.completeWordStoneStrenght == 2)
								playSound(soundBreakMetal);
							else
								playSound(soundCompleteWord);

							// The bonus word adds 400 to the score and turns the path's last cell
							// into a bomb generated from max(6, path length).
							if (wordIsBonusWord)
							{
								board.score += 400;
								foundBonusWord = true;
								onAlterScore(board, board.score, 400);

								board.setValue(selectionRow[selectionLength-1], selectionCol[selectionLength-1] , board.getGeneratedBombValue(Math.max(6, selectionLength)));
							}

							fall();
						}
					}

					clearSelection();
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Caller must first check isValidNewSelection. The cell is also written as the only path of
	 * its length in chains, so switching into chain mode later starts from this selection.
	 */
	public void addNewSelection(int row, int col)
	{
		char ch;

		ch = Board.valueToChar(board.getValue(board.getBox(row, col)));

		word.append(ch);
		if (selectionLength > 0)
		{
			for (int i=0; i < selectionLength; i++)
				chains[selectionLength][0][i] = chains[selectionLength-1][0][i];
		}
		chains[selectionLength][0][selectionLength] = (byte)((row << 4) | col);
		chainsSize[selectionLength] = 1;
		selectionRow[selectionLength] = row;
		selectionCol[selectionLength] = col;
		selectionLength++;

		resynchWordWithSelection();

		long t1 = Maglet.currentTimeMillis();

		// Picks the dictionary check: a bonus-word match is accepted at once; a selection with any
		// '?' gets a full search; a previous word or prefix is extended by one letter; anything
		// else starts a new search.
		if (selectedBonusWord())
			wordTestResult = 1;
		else
		if (wildInSelection())
			wordTestResult = dawg.startTest(word.chars, 0, word.length, PPC_MAX_SEARCH_DURATION);
		else
		if (selectionLength > 1 && !wordIsBonusWord && (wordTestResult == 1 || wordTestResult == 2)) // the previous word was a word or a prefix, so the search can continue from it
			wordTestResult = dawg.addOneLetterToPreviousSearch(ch);
		else
			wordTestResult = dawg.startTest(word.chars, 0, word.length, PPC_MAX_SEARCH_DURATION);

		searchDuration = (int)(Maglet.currentTimeMillis() - t1);

		resetGuessWordScroll();
	}

	/**
	 * Builds the pause menu: 30 always, 31 only when the board calculates spawns, then the current
	 * input-mode label, 78 only for levels 0 to 6 (the levels with tutorials), and 26 last. The
	 * menu stays open on confirm so the input mode can be cycled in place.
	 */
	public void showMenu()
	{
		if(maglet.is_layer_visible(maglet.menuWindow))
			return;

		if(!maglet.is_layer_on_top(this))
			return;

		maglet.menuWindow.closeOnConfirmOption = false;

		int nItems = 0;
		menuItems[nItems++] = 30;
		if (board.calculateSpawn)
			menuItems[nItems++] = 31;
		inputMenuItemIndex = nItems;
		menuItems[nItems++] = getInputModeLabel();
		if (maglet.levelId >= 0 && maglet.levelId <= 6)
			menuItems[nItems++] = 78;
		menuItems[nItems++] = 26;

		maglet.menuWindow.setupOptions(menuItems, 0, nItems, 30, 30, nItems, true);
		maglet.menuWindow.pack(K.windowPackPolicy);
		maglet.menuWindow.open(this);
	}

	/**
	 * Label id for the current input mode: 47 for drag, 48 for multi, and 46 for any other mode.
	 */
	public int getInputModeLabel()
	{
		switch (maglet.inputMode)
		{
			case RalvidorGame.INPUT_MODE_DRAG : return 47;
			case RalvidorGame.INPUT_MODE_MULTI : return 48;
		}

		return 46;
	}

	/**
	 * Matches when the selection has the bonus word's length and each letter equals the bonus
	 * letter or is '?'. On a match the word's letters are replaced by the bonus letters, so a
	 * selection "t?ki" against a bonus word "tiki" becomes "tiki". Also sets wordIsBonusWord.
	 */
	public boolean selectedBonusWord()
	{
		boolean ans = (selectionLength == board.bonusWord.length());

		if (ans)
		for (int i=0; i < selectionLength && ans; i++)
			ans &= (word.chars[i] == '?') || (word.chars[i] == board.bonusWord.charAt(i));

		if (ans)
		for (int i=0; i < selectionLength; i++)
			word.chars[i] = board.bonusWord.charAt(i);

		wordIsBonusWord = ans;
		return ans;
	}

	/**
	 * Rebuilds the word from the board letters, which also undoes any bonus-letter substitution
	 * made by selectedBonusWord.
	 */
	public void resynchWordWithSelection()
	{
		word.clear();
		for (int i=0; i < selectionLength; i++)
			word.append(Board.valueToChar(board.getValue(board.getBox(selectionRow[i], selectionCol[i]))));
	}

	public boolean wildInSelection()
	{
		for (int i=0; i < selectionLength; i++)
		{
			if (Board.valueToChar(board.getValue(board.getBox(selectionRow[i], selectionCol[i]))) == '?')
				return true;
		}

		return false;
	}

	/**
	 * The chain table is left as it is; selectionLength 0 makes it ignored, and
	 * chainsAppendLetters resets chainsSize[0] when typing starts again.
	 */
	public void clearSelection()
	{
		selectionLength = 0;
		isUsingChains = false;
		word.clear();
		resetGuessWordScroll();
	}

	/**
	 * With one or no cells selected this just clears. In chain mode the shorter paths are still
	 * stored in chains, so the first one is shown again; otherwise the word is checked again from
	 * scratch and, in drag or select mode, the cursor returns to the new last cell.
	 */
	public void decreaseSelectionSize()
	{
		if (selectionLength <= 1)
		{
			clearSelection();
			return;
		}

		selectionLength--;
		if (isUsingChains)
			updateSelectionWithChain(0);
		else
		{
			long t1 = Maglet.currentTimeMillis();

			resynchWordWithSelection();

			if (selectedBonusWord())
				wordTestResult = 1;
			else
				wordTestResult = dawg.startTest(word.chars, 0, word.length, PPC_MAX_SEARCH_DURATION);

			searchDuration = (int)(Maglet.currentTimeMillis() - t1);

			if (maglet.inputMode == RalvidorGame.INPUT_MODE_DRAG || maglet.inputMode == RalvidorGame.INPUT_MODE_SELECT)
			{
				cursorCol = selectionCol[selectionLength-1];
				cursorRow = selectionRow[selectionLength-1];
			}
		}

		resetGuessWordScroll();
	}

	/**
	 * Works out the guess width with the same layout as paintStatusBarData: the bar width minus
	 * the light, one pixel, and a tile on each side. If the measured word (with 'U' after each
	 * 'q') is wider, the scroll runs from 0 to allowedWidth - m over 500 per overflowing
	 * character. With 100 allowed, 130 measured and three overflowing characters, it runs from 0
	 * to -30 over 1500.
	 */
	public void resetGuessWordScroll()
	{
		int sw = maglet.get_width();
		int x = 0;
		int w = sw - tikiBackgroundWidth;
		int r = w % K.statusBarTileWidth;
		w -= r;
		x += r / 2;

		int x2 = x;

		x2 += wordLightWidth;
		x2++;
		x2 += K.statusBarTileWidth;
		int allowedWidth = w - (x2 - x) - K.statusBarTileWidth;
		guessWordAllowedWidth = allowedWidth;

		int m = 0;
		int pages = 0;
		for (int i=0; i < word.length; i++)
		{
			m += statusBarFont.get_char_width(Character.toUpperCase(word.chars[i]));
			m += statusBarFont.data.spacer_x;
			if (m > allowedWidth)
				pages++;

			if (word.chars[i] == 'q')
			{
				m += statusBarFont.get_char_width('U');
				m += statusBarFont.data.spacer_x;
				if (m > allowedWidth)
					pages++;
			}
		}

		if (m > allowedWidth)
			guessWordScroll.init(0, allowedWidth - m, 500 * pages);
		else
			guessWordScroll.init(0, 0, 1);
	}

	public boolean isSelected(int row, int col)
	{
		for (int i=0; i < selectionLength; i++)
			if (selectionRow[i] == row && selectionCol[i] == col)
				return true;
		return false;
	}

	/**
	 * The cell must exist and hold a letter. The first cell may be locked, but later ones may not.
	 * Each later cell must touch the last one, diagonals included, and must not already be in the
	 * selection.
	 */
	public boolean isValidNewSelection(int row, int col)
	{
		if (selectionLength >= MAX_SELECTION)
			return false;

		short box = board.getBox(row, col);

		if (!board.exists(box) || board.isEmpty(box))
			return false;

		if (selectionLength <= 0)
			return true;

		if (board.getLockLevel(box) > 0)	// cannot select locked boxes
			return false;

		int lastRow = selectionRow[selectionLength - 1];
		int lastCol = selectionCol[selectionLength - 1];
		int rowDiff = Math.abs(lastRow - row);
		int colDiff = Math.abs(lastCol - col);

		if (rowDiff > 1 || colDiff > 1)
			return false;

		for (int i=0; i < selectionLength; i++)
		{
			if (row == selectionRow[i] && col == selectionCol[i])
				return false;
		}

		return true;
	}

	/**
	 * Stores a copy of the word; once 30 words are stored, further words are not recorded and
	 * false is returned.
	 */
	public boolean logWord(char[] wordChars, int pos, int len)
	{
		if (wordHistoryLength < MAX_WORD_HISTORY_LENGTH)
		{
			wordHistory[wordHistoryLength].clear();
			wordHistory[wordHistoryLength].append(wordChars, pos, len);

			wordHistoryLength++;

			return true;
		}

		return false;
	}

	/**
	 * Closing the score window, or a system message after the level is solved, leads to level
	 * select. Closing the menu after a switch to drag mode shows message 61, and closing any other
	 * window shows a pending tutorial.
	 */
	public void window_closed(Window window)
	{
		if (window == scoreWindow)
			maglet.levelSelectWindow.open(this);

		if (window == maglet.systemWindow && solved && isIdle())
			maglet.levelSelectWindow.open(this);

		if (window == maglet.menuWindow)
		{
			if (changedInputMode)
			{
				changedInputMode = false;
				if (maglet.inputMode == RalvidorGame.INPUT_MODE_DRAG)
					maglet.showSystemMessage(61, this, -1);
			}
		}
		else
		if (waitingToShowTut)
		{
			waitingToShowTut = false;
			showTutorial();
		}
	}

	public void window_confirm_option(Window window, int selectedIndex, int selectedOptionIndex, int selectedOptionId)
	{
		if (window == maglet.menuWindow)
		{
			// Switches on the menu's own selectedOptionId rather than on the parameters.
			switch (maglet.menuWindow.selectedOptionId)
			{
				case 30:
				{
					window.close();
				}
				break;

				case 31:
				{
					window.close();
					if (!triggerVolcanoEruption())
						maglet.showSystemMessage(56, this, -1);
				}
				break;

				case 26:
				{
					maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_MAIN_MENU);
				}
				break;

				case 46:
				case 47:
				case 48:
				{
					// Cycles through the input modes in a loop, saves the setting, relabels the
					// menu item in place and repacks the menu. The selection is cleared because
					// chain and drag state belong to the old mode.
					changedInputMode = true;
					maglet.inputMode = (maglet.inputMode + 1) % RalvidorGame.INPUT_MODE_COUNT;
					maglet.saveSettings();
					menuItems[inputMenuItemIndex] = getInputModeLabel();
					maglet.menuWindow.updateSelectedOptionId();
					maglet.menuWindow.pack(true);
					maglet.repaintFullscreenBackbuffer = true;
					clearSelection();
				}
				break;

				case 78:
				{
					showTutorial();
				}
				break;
			}
		}
	}

	/**
	 * The help key on a highlighted menu option opens the help window with that option's message;
	 * options without a message id do nothing.
	 */
	public void window_key_up(Window window, int gameKey, int keyCode)
	{
		if (window == maglet.menuWindow)
		{
			switch (gameKey)
			{
				case RalvidorGame.GAME_VK_HELP:
				{
					int messageId = -1;

					switch (maglet.menuWindow.selectedOptionId)
					{
						case 46:
							messageId = 8;
							break;

						case 47:
							messageId = 6;
							break;

						case 48:
							messageId = 7;
							break;

						case 30:
							messageId = 4;
							break;

						case 78:
							messageId = 24;
							break;

						case 26:
							messageId = 9;
							break;

						case 31:
							messageId = 2;
							break;

						case 32:
							messageId = 3;
							break;
					}

					if (messageId != -1)
					{
						RalvidorStringBuffer buffer = maglet.helpWindowBuffer;
						buffer.clear();
						maglet.strings.append_string(messageId, buffer);

						maglet.helpWindow.setupMessage(maglet.systemFont, buffer.chars, 0, buffer.length);
						maglet.helpWindow.open(this);
					}
				}
				break;
			}
		}
	}

	/**
	 * Flags the cell for an explosion and restarts the shared sprite sequence, so all running
	 * explosions restart together. A cell whose box perished or was damaged is added to the dirty
	 * rectangle, and the first such cell after a paint starts a new rectangle.
	 */
	public void onDestroy(Board board, int row, int col, int strenght, boolean locked, boolean perished, boolean damaged)
	{
		explodeFlag[row][col] = true;
		explosion.setSeq(K.spriteExplosionSeq);
		paintExplosions = true;

		if (perished || damaged)
		{
			if (!clipOnNextPaint)
			{
				clipMinRow = row;
				clipMaxRow = row;
				clipMinCol = col;
				clipMaxCol = col;
			}
			else
			{
				if (clipMinRow > row)
					clipMinRow = row;
				if (clipMaxRow < row)
					clipMaxRow = row;
				if (clipMinCol > col)
					clipMinCol = col;
				if (clipMaxCol < col)
					clipMaxCol = col;
			}
			clipOnNextPaint = true;
		}
	}

	public void onSwapLetter(Board board, int row1, int col1, int row2, int col2)
	{
		_swapAnim(row1, col1, row2, col2);
		playSound(soundSwap);
	}

	public void onUnSwapLetter(Board board, int row1, int col1, int row2, int col2)
	{
		_swapAnim(row1, col1, row2, col2);
		playSound(soundSwap);
	}

	/**
	 * Each letter slides over 600 from where it is now to the other cell's destination, and the
	 * two animations then trade cells so each one keeps following its letter.
	 */
	public void _swapAnim(int row1, int col1, int row2, int col2)
	{
		Slide2D sl1 = letters[row1][col1];
		Slide2D sl2 = letters[row2][col2];
		int nx = sl1.getDestinationX();
		int ny = sl1.getDestinationY();
		sl1.init(sl1.getX(), sl1.getY(), sl2.getDestinationX(), sl2.getDestinationY(), 600);
		sl2.init(sl2.getX(), sl2.getY(), nx, ny, 600);
		letters[row1][col1] = sl2;
		letters[row2][col2] = sl1;
	}

	/**
	 * Exchanges the animations of two cells without changing their motion.
	 */
	public void _swap(int row1, int col1, int row2, int col2)
	{
		Slide2D sl1 = letters[row1][col1];
		Slide2D sl2 = letters[row2][col2];
		letters[row1][col1] = sl2;
		letters[row2][col2] = sl1;
	}

	/**
	 * A new letter slides down into its cell from one cell above, over 300.
	 */
	public void onSpawn(Board board, int row, int col)
	{
		int x = col * boxW;
		int y = row * boxH;
		letters[row][col].init(x, y - boxH, x, y, 300);
	}

	/**
	 * Starts the letter moving from its current position to the target cell over 300, then moves
	 * its animation into the target slot; the target's old animation moves into the source slot.
	 */
	public void onFall(Board board, int row1, int col1, int row2, int col2)
	{
		int nx = col2 * boxW;
		int ny = row2 * boxH;
		int ox = letters[row1][col1].getX();
		int oy = letters[row1][col1].getY();
		letters[row1][col1].init(ox, oy, nx, ny, 300);
		_swap(row1, col1, row2, col2);
	}

	/**
	 * Marks the level solved, which makes tick open the score window once idle. Average word
	 * length is stored times 10 as an integer: 45 letters over 10 words gives 45. Best score, tiki
	 * and average only go up, the best time is replaced when none is stored (0) or when this one
	 * is faster, and a found bonus word stays recorded.
	 */
	public void onSolved(Board board)
	{
		solved = true;
		numberOfFreedFishBeforeSolving = maglet.score.getNumberOfFreedFishes();

		int wordLength = board.completedWordLengthSum * 10 / board.completedWordCount;
		long s = board.getFinalScoreWithoutTimeBonus();
		if (maglet.gameMode == MODE_ACTIVE)
		{
			// bonus points for time remaining
			int timeLeft = board.timeAllowed - timeSpent;
			if (timeLeft > 0)
				s += board.getTimeRemainingScore(timeLeft);
		}

		if (maglet.score.getScore(maglet.levelId, maglet.gameMode) < s)
			maglet.score.setScore(maglet.levelId, maglet.gameMode, s);
		if (maglet.score.getTiki(maglet.levelId, maglet.gameMode) < board.tiki)
			maglet.score.setTiki(maglet.levelId, maglet.gameMode, board.tiki);
		if (maglet.score.getAverage(maglet.levelId, maglet.gameMode) < wordLength)
			maglet.score.setAverage(maglet.levelId, maglet.gameMode, wordLength);
		if (maglet.score.getTime(maglet.levelId, maglet.gameMode) == 0 || maglet.score.getTime(maglet.levelId, maglet.gameMode) > timeSpent)
			maglet.score.setTime(maglet.levelId, maglet.gameMode, timeSpent);
		if (!maglet.score.foundBonusWord(maglet.levelId, maglet.gameMode))
			maglet.score.setFoundBonusWord(maglet.levelId, maglet.gameMode, foundBonusWord);

		maglet.score.save(maglet.fileSystem, RalvidorGame.FILE_ID_SCORES);
		maglet.fileSystem.delete(RalvidorGame.FILE_ID_GAMESTATE);

		numberOfFreedFishAfterSolving = maglet.score.getNumberOfFreedFishes();
	}

	/**
	 * Resets the per-level state for a freshly read board: the cursor is centred, every letter
	 * rests at its cell, and the old save is deleted. Music starts if enabled, then the tutorial
	 * for this level is shown.
	 */
	public void onNewBoard(Board board)
	{
		wordHistoryLength = 0;
		foundBonusWord = false;
		timeSpent = 0;
		lastTikiRise = 0;
		solved = false;
		lastVolcanoTime = -60000L;
		cursorCol = board.nCol / 2;
		cursorRow = board.nRow / 2;
		clearSelection();
		synchScore();

		for (int row = 0; row < board.nRow; row++)
		{
			for (int col = 0; col < board.nCol; col++)
			{
				int x = col * boxW;
				int y = row * boxH;
				letters[row][col].init(x, y, x, y, 1);
			}
		}
		paintExplosions = false;

		maglet.fileSystem.delete(RalvidorGame.FILE_ID_GAMESTATE);
		maglet.repaintFullscreenBackbuffer = true;

		// music

		if ((maglet.audioMode & RalvidorGame.AUDIO_MODE_MUSIC) != 0)
			maglet.loadAndPlayRandomBackgroundMusic();

		// tutorial

		showTutorial();
	}

	/**
	 * Levels 0 to 6 show tutorial messages 91 to 97, passing 78 as the third argument; other
	 * levels show nothing.
	 */
	public void showTutorial()
	{
		switch (maglet.levelId)
		{
			case 0:
				maglet.showSystemMessage(91, this, 78);
				break;

			case 1:
				maglet.showSystemMessage(92, this, 78);
				break;

			case 2:
				maglet.showSystemMessage(93, this, 78);
				break;

			case 3:
				maglet.showSystemMessage(94, this, 78);
				break;

			case 4:
				maglet.showSystemMessage(95, this, 78);
				break;

			case 5:
				maglet.showSystemMessage(96, this, 78);
				break;

			case 6:
				maglet.showSystemMessage(97, this, 78);
				break;
		}
	}

	/**
	 * The display slides over 5 per point of change, capped at 3000; the bonus of 400 takes 2000.
	 */
	public void onAlterScore(Board board, int score, int change)
	{
		this.score.init(this.score.get(), score, Math.min(5 * Math.abs(change), 3000));
	}

	public void onAlterTiki(Board board, int tiki, int change)
	{
		// Takes 75 per point of change, capped at 3000. Recording the time also restarts the 18000
		// ms tiki reset in tick.
		tikiPercent.init(tikiPercent.get(), tiki, Math.min(75 * Math.abs(change), 3000));
		lastTikiRise = timeSpent;
	}

	public boolean canSave()
	{
		return !solved;
	}

	/**
	 * Writes the layer fields and then the board into the shared IO buffer, in exactly the order
	 * load reads them. The volcano time is stored relative to timeSpent. Nothing is written to the
	 * file if serialising failed.
	 */
	public boolean save(RalvidorFileIO fs, int index)
	{
		RalvidorIO io = RalvidorGame.maglet.io;
		io.bind(maglet.ioBuffer, 0, RalvidorGame.IO_BUFFER_SIZE);

		io.write_s32(cursorRow);
		io.write_s32(cursorCol);
		io.write_s32(maglet.levelId);

		io.write_s32(wordHistoryLength);
		for (int i=0; i < wordHistoryLength; i++)
			io.write_string_8(wordHistory[i].chars, 0, wordHistory[i].length);

		io.write_s8((byte)(foundBonusWord ? 1 : 0));
		io.write_s32(timeSpent);
		io.write_s32(lastTikiRise);
		io.write_s32(maglet.gameMode);
		io.write_s32((int)(timeSpent - lastVolcanoTime));

		board.save(io);

		if (io.exception != null)
			return false;

		try { fs.save(index, maglet.ioBuffer, 0, io.pointer); }
		catch (IOException e) { return false; }

		maglet.consume_delta_time();

		return io.exception == null;
	}

	/**
	 * Reads the fields in save's order, returning false as soon as the stream reports an error.
	 * Afterwards it reloads the mode's score rules, places every letter at rest, clears the
	 * selection and restarts falling so the board settles. A stored value of 30000 with timeSpent
	 * 120000 restores lastVolcanoTime as 90000.
	 */
	public boolean load(RalvidorFileIO fs, int index)
	{
		fs.load(index, maglet.ioBuffer, 0);
		RalvidorIO io = RalvidorGame.maglet.io;
		io.bind(maglet.ioBuffer, 0, RalvidorGame.IO_BUFFER_SIZE);

		cursorRow = io.read_s32();
		cursorCol = io.read_s32();
		maglet.levelId = io.read_s32();

		wordHistoryLength = io.read_s32();
		if (io.exception != null)
			return false;
		for (int i=0; i < wordHistoryLength; i++)
			wordHistory[i].length = io.read_string_8(wordHistory[i].chars, 0);

		foundBonusWord = (io.read_s8() != 0);
		timeSpent = io.read_s32();
		lastTikiRise = io.read_s32();
		maglet.gameMode = io.read_s32();
		lastVolcanoTime = timeSpent - io.read_s32();

		board.load(io);

		if (io.exception != null)
			return false;

		solved = false;

		setMode(maglet.gameMode);

		for (int row = 0; row < board.nRow; row++)
		{
			for (int col = 0; col < board.nCol; col++)
			{
				int x = col * boxW;
				int y = row * boxH;
				letters[row][col].init(x, y, x, y, 1);
			}
		}
		paintExplosions = false;
		synchScore();
		clearSelection();
		fall();

		maglet.repaintFullscreenBackbuffer = true;

		return io.exception == null;
	}

	/**
	 * Slides the displayed score and tiki to the board's values over 5 per point of difference,
	 * capped at 3000.
	 */
	public void synchScore()
	{
		this.score.init(this.score.get(), board.score, Math.min(5 * Math.abs(this.score.get() - board.score), 3000));
		tikiPercent.init(tikiPercent.get(), board.tiki, Math.min(5 * Math.abs(tikiPercent.get() - board.tiki), 3000));
	}

	/**
	 * Centres the board in the width left of the tiki column; a width of 240, tiki column 40, boxW
	 * 20 and 8 columns give (240 - 40 - 160) / 2 = 20.
	 */
	public int getOX()
	{
		return (maglet.get_width() - tikiBackgroundWidth - boxW * board.nCol) / 2;
	}

	/**
	 * Centres the board vertically in the height above the status bar.
	 */
	public int getOY()
	{
		return (maglet.get_height() - statusBarHeight - boxH * board.nRow) / 2;
	}

	/**
	 * Plays the sound only when the sound bit of audioMode is set.
	 */
	public void playSound(int s)
	{
		if ((maglet.audioMode & RalvidorGame.AUDIO_MODE_SOUND) != 0)
			maglet.playSound(s);
	}

	public static final int MODE_RELAXED = 0;
	public static final int MODE_ACTIVE = 1;
	public static final int MODE_COUNT = 2;

	/**
	 * Sizes letters and explodeFlag; both must stay at or below 16 so row and col fit the 4-bit
	 * packing used in chains.
	 */
	public static final int BOARD_MAX_ROW = 10;
	public static final int BOARD_MAX_COL = 13;

}
