/*
 * Acts as the game's central application object: it builds shared services, chooses which root
 * screen is shown, and supplies helpers that screens call through the static maglet reference.
 * Start-up has two phases. process_event_init creates the font, clip stack, random source, save
 * file and settings, then starts a transition to the splash screen. After that,
 * init_maglet_services runs one numbered step at a time to load sprites, strings, windows, the
 * word list, scores and images, and its last step sets servicesInitialized. Painting is split
 * around each event: pre_process_event redraws the fullscreen back buffer and post_process_event
 * draws rising bubbles on top. Settings are a small record written to and read from ioBuffer
 * through io, and music state lives in the static handle music, where -1 means nothing is loaded.
 */
package com.ralvidor;

import com.ralvidor.kahuna.BoardLayer;
import com.ralvidor.kahuna.CorporateSplashLayer;
import com.ralvidor.kahuna.LevelSelectionWindow;
import com.ralvidor.kahuna.MainMenuLayer;
import com.ralvidor.kahuna.MyFishLayer;
import com.ralvidor.kahuna.Score;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ralvidorSound.RalvidorSound2;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.pykegame.StringTable;
import com.ralvidor.pykegame.TransitionLayer;
import com.ralvidor.pykegame.WindowData;
import com.ralvidor.slic.Slic;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Builds on LayeredMaglet's layer stack, back buffer fields and event dispatch; the instance that
 * runs process_event_init is published as maglet, and later code reaches shared state through it.
 */
public class RalvidorGame
    extends LayeredMaglet
{
    /**
     * Set in process_event_init; initBubble, the settings toggles and the music methods read
     * through it instead of this, so that call must have run first.
     */
    public static RalvidorGame maglet;
    public StringTable strings;
    public Font systemFont;
    public WindowData systemWindowData;
    public Slic slic;
    public DAWGReader dawg;
    public Score score;
    /**
     * Reader/writer over a bound byte range; saveSettings and loadSettings rebind it to ioBuffer
     * before each use, and io.pointer gives the number of bytes written.
     */
    public RalvidorIO io;
    /**
     * Seeded from the clock in process_event_init; rand() throws a NullPointerException if called
     * before that.
     */
    public static Random random;
    
    /**
     * Cleared in process_event_init and set only by the last init step, 17.
     */
    public boolean servicesInitialized;
    
    public RalvidorFileIO fileSystem;
    public String fileSystemName;
    /**
     * Slot ids passed to fileSystem; in this class scores use slot 0 and settings use slot 2.
     */
    public static final int FILE_ID_SCORES = 0;
    public static final int FILE_ID_GAMESTATE = 1;
    public static final int FILE_ID_SETTINGS = 2;
    
    /**
     * Capacity of ioBuffer, and also of the help and generic window string buffers built in init
     * step 5.
     */
    public static final int IO_BUFFER_SIZE = 2048;
    public byte[] ioBuffer;
    
    public MessageWindow menuWindow;
    public MessageWindow helpWindow;
    public MessageWindow systemWindow;
    public RalvidorStringBuffer helpWindowBuffer;
    public RalvidorStringBuffer genericWindowBuffer;
    
    /**
     * Option entries for the system confirmation window; the second entry is also passed twice
     * more to setupOptions.
     */
    public int confirmItems[];
    public Window levelSelectWindow;
    
    /**
     * bubbles, bubblesPos and bubbleCount are parallel: index i pairs a sprite with the Slide2D
     * that moves it, and init step 8 fills both.
     */
    public int bubbleCount;
    public Spr bubbles[];
    public Slide2D bubblesPos[];
    
    public RalvidorImage menuIcon;
    public RalvidorImage arrowLeft;
    public RalvidorImage arrowRight;
    public RalvidorImage arrowUp;
    public RalvidorImage arrowDown;
    
    public int gameMode;
    public int levelId;
    
    public int loadMethod;
    public static final int LOAD_METHOD_ROM = 0;
    public static final int LOAD_METHOD_SAVESTATE = 1;  // load level from savestate file
    
    public int lastSelectionId;
    
    public boolean pressAnyKey;
    
    /* clipping stack */
    public static final int clipStackCapacity = 4;
    /**
     * Current depth of the static clip stack; pushClip and popClip must be balanced, and nesting
     * can't go past clipStackCapacity because cx, cy, cw and ch have only that many slots.
     */
    public static int clipStackSize;
    public static int cx[];
    public static int cy[];
    public static int cw[];
    public static int ch[];
    
    /**
     * Handle from RalvidorSound2.addAudio for the current track, or -1 when none is loaded; pause,
     * resume, play, release and updateMusicVolume do nothing while it is -1.
     */
    public static int music;
    
    /**
     * Saved and restored in the settings record, and defaults to INPUT_MODE_SELECT when no record
     * exists.
     */
    public int inputMode;
    public static final int INPUT_MODE_SELECT = 0;
    public static final int INPUT_MODE_DRAG = 1;
    public static final int INPUT_MODE_MULTI = 2;
    public static final int INPUT_MODE_COUNT = 3;
    public static final int INPUT_MODE_DEFAULT = INPUT_MODE_SELECT;
    
    /**
     * Passed to playAudio as the playback level; cycleVolume only moves it between VOLUME_NONE and
     * VOLUME_MEDIUM, and loadSettings forces VOLUME_NONE when sound is disabled.
     */
    public int volume;
	public static final int VOLUME_HIGH = 100;
	public static final int VOLUME_MEDIUM = 70;
	public static final int VOLUME_LOW = 30;
	public static final int VOLUME_NONE = 0;
	public static final int VOLUME_DEFAULT = VOLUME_MEDIUM;
    
    /**
     * Bit flags: AUDIO_MODE_MUSIC and AUDIO_MODE_SOUND can be combined, and getAudioModeLabelId
     * tests each bit on its own.
     */
    public int audioMode;
    public static final int AUDIO_MODE_MUSIC = 1;
    public static final int AUDIO_MODE_SOUND = 2;
    
    public boolean showMostRecentUnlockedFish;
    
    /* debug */
    public static int debugInitStep;
    public static String debugString;
    public static boolean cheatEverythingsAWord;      
    public static boolean cheatNoVolcanoCooldown;
    public static boolean cheatTimeFreeze;
    public static boolean cheatPlayAllLevels;
    public static boolean cheatSeeAllFish;
    
    /* key codes */
    public static final int GAME_VK_UNKNOWN = 0; 
    
    /**
     * Results of get_game_key; GAME_VK_UNKNOWN (0) covers unmapped keys, while -1 is returned for
     * event codes it does not handle.
     */
    public static final int GAME_VK_ESCAPE = 1; 
    public static final int GAME_VK_LEFT = 2; 
    public static final int GAME_VK_RIGHT = 3;
    public static final int GAME_VK_UP = 4;
    public static final int GAME_VK_DOWN = 5;
    public static final int GAME_VK_SELECT = 6;
    public static final int GAME_VK_HELP = 7;
    public static final int GAME_VK_LEFT_UP = 8;
    public static final int GAME_VK_RIGHT_UP = 9;
    public static final int GAME_VK_LEFT_DOWN = 10;
    public static final int GAME_VK_RIGHT_DOWN = 11;
    
    /* layers */
    public static final int ROOT_LAYER_CORPORATE_SPLASH = 1;
    public static final int ROOT_LAYER_BOARD = 3;
    public static final int ROOT_LAYER_MAIN_MENU = 4;
    public static final int ROOT_LAYER_MY_FISH = 5;
    
    /* current state */
    public int rootLayer;
    
    /**
     * Used by changeRootLayer to swap screens; while it is visible, post_process_event skips
     * drawing the bubbles.
     */
    public TransitionLayer transition;

    int volumeBuffer;

    public RalvidorGame()
    {
        super();
    }
    
    /**
     * Order matters here. setup must run before K.systemFont is read. io, ioBuffer and fileSystem
     * must exist before loadSettings reads the settings slot. transition must exist before
     * changeRootLayer starts the splash screen. Heavier loading is left to init_maglet_services.
     */
    public void process_event_init()
    {
        setup();
        
        maglet = this;
        io = new RalvidorIO();
        transition = new TransitionLayer(this);
        
        /* initialize system font */
        FontData systemFontData = new FontData();
        systemFontData.init(K.systemFont);
        systemFont = new Font(systemFontData);

        clipStackSize = 0;
        cx = new int[clipStackCapacity];
        cy = new int[clipStackCapacity];
        cw = new int[clipStackCapacity];
        ch = new int[clipStackCapacity];
        
        // Seeding with the current time makes bubble placement and the music choice differ between
        // runs.
        random = new Random(Maglet.currentTimeMillis());
        ioBuffer = new byte[IO_BUFFER_SIZE];
        fileSystemName = "kahuna.sav";
        fileSystem = new RalvidorFileIO(fileSystemName);
        
        confirmItems = new int[]
            {
                42,
                43
            };
        
        pressAnyKey = true;
        
        loadSettings();
        
        // Stays false until init step 17 has run.
        servicesInitialized = false;
        
        changeRootLayer(ROOT_LAYER_CORPORATE_SPLASH);
    }
    
    public void setup()
    {
        K.set(this);
    }
    
    /**
     * Performs one start-up step per call, for steps 0 to 17 (getNumberOfInitSteps returns 18);
     * steps with no case, such as 1, 9 and 16, do nothing. Later steps use objects built by
     * earlier ones: step 5 needs systemWindowData from step 4, step 8 needs slic from step 0, and
     * system messages need strings from step 3, so the steps must run in ascending order.
     */
    public void init_maglet_services(int step)
    {
        InputStream is;
        
        switch (step)
        {
        case 0:
            // If opening fails, the exception is dropped and slic stays null for the sprite step.
            try
            {
                slic = new Slic("/main.spk");
            }
            catch (IOException e)
            {
            }
            break;
            
        case 2:
            RalvidorSound2.initializeAudio(K.maxNumberOfLoadedAudioFile);
            music = -1; // when no music initialized, value = -1
            break;
            
        case 3:
            // As in step 0, an IOException is dropped and leaves strings unset; the stream is
            // closed only when reading succeeds.
            try
            {
                is = Maglet.getResourceInputStream("/strtab.bin");
                strings = new StringTable();
                strings.init(is);
                is.close();
            }
            catch (IOException e)
            {
            }
            break;
            
        case 4:
            systemWindowData = new WindowData();
            systemWindowData.init(K.systemWindow);
            break;
  
            
        case 5:
            // menuWindow and systemWindow both use systemWindowData as their frame, while
            // helpWindow uses a plain filled rectangle instead.
            menuWindow = new MessageWindow(this);
            menuWindow.init_fully();
            menuWindow.setupPykeWindow(systemWindowData, 2);

            helpWindow = new MessageWindow(this);
            helpWindow.init_fully();
            helpWindow.setupFillRect(895963,
                34755, 1, 5);
            helpWindow.setSizeAndCenter(K.helpWindowWidth, K.helpWindowHeight,
                K.windowPolicy);
            
            systemWindow = new MessageWindow(this);
            systemWindow.init_fully();
            systemWindow.setupPykeWindow(systemWindowData, 2);
			systemWindow.setSizeAndCenter(K.systemWindowWidth, K.systemWindowHeight, K.windowPolicy);
            systemWindow.setupTransition(2, 500, 2, 0, true);

            levelSelectWindow = new LevelSelectionWindow(maglet);
            levelSelectWindow.init_fully();
            levelSelectWindow.setupPykeWindow(maglet.systemWindowData, 2);
            levelSelectWindow.setTitle(maglet.systemFont, "Level Selection");
            levelSelectWindow.setSizeAndCenter(
                K.standardWindowWidth, K.standardWindowHeight, K.windowPolicy);
            levelSelectWindow.setupTransition(2,
                500, 0, 0, true);
            
            // genericWindowBuffer is the scratch text store for the String and id overloads of
            // showSystemMessage and showSystemConfirmation.
            helpWindowBuffer = new RalvidorStringBuffer(IO_BUFFER_SIZE);
            genericWindowBuffer = new RalvidorStringBuffer(IO_BUFFER_SIZE);
            break;
            
        case 6:
            dawg = new DAWGReader();
            dawg.init(Maglet.getResourceInputStream("/dictionary.dawg"));
            break;

        case 7:
            score = new Score();
            // Reads saved scores from slot FILE_ID_SCORES of the file opened in
            // process_event_init.
            score.load(fileSystem, FILE_ID_SCORES);
            break;
            
        case 8:
            {
                boolean blueBubble;
                bubbleCount = 5;
                bubbles = new Spr[bubbleCount];
                bubblesPos = new Slide2D[bubbleCount];
                // Even indices get the first bubble sprite and odd ones the second, so with 5
                // bubbles, indices 0, 2 and 4 use spriteBubble and indices 1 and 3 use
                // spriteBubble2.
                for (int i = 0; i < bubbleCount; ++i)
                {
                    bubblesPos[i] = new Slide2D();
                    
                    // load bubble sprite
                    blueBubble = (i%2) == 0;
                    // The sprite and its sequence are set before initBubble because initBubble
                    // reads the current frame width.
                    bubbles[i] = new Spr(maglet.slic, blueBubble ?
                        K.spriteBubble : K.spriteBubble2);
                    
                    // set sprite sequence
                    bubbles[i].setSeq(blueBubble ?
                        K.spriteBubbleDefaultSeq : K.spriteBubble2DefaultSeq);
                    
                    // init. bubble
                    initBubble(i);
                }
            }
            break;
            
        case 10:
            // Creates a screen-sized back buffer and flags it for repaint, so pre_process_event
            // fills it on the next paint event.
            super.fullscreenBackbuffer = new RalvidorImage(get_width(), get_height());
            super.fullscreenBackbufferGraphics = super.fullscreenBackbuffer.getGraphics();
            super.repaintFullscreenBackbuffer = true;
            break;
            
        case 11:
            // Steps 11 to 15 each load one UI image, so each load is its own step.
            menuIcon = loadRalvidorImage(K.menuSelectionIcon);
            break;  
        case 12:
            arrowLeft = loadRalvidorImage(K.arrowLeft);
            break;
        case 13:
            arrowRight = loadRalvidorImage(K.arrowRight);
            break;
        case 14:
            arrowUp = loadRalvidorImage(K.arrowUp);
            break;
        case 15:
            arrowDown = loadRalvidorImage(K.arrowDown);
            break;  
            
        case 17:
            // Last step; it sets servicesInitialized once the earlier steps have been called.
            maglet.servicesInitialized = true;
            break;
        }
    }

    /* Getter */
    public int getNumberOfInitSteps()
    {
        // Counts steps 0 through 17; the last of these is the one that sets servicesInitialized.
        return 18;
    }
    
    /**
     * For code 1 the payload is the graphics context: the clip is widened to the whole screen, and
     * bubbles are drawn over the layers unless a transition is showing. Codes 5, 6 and 7 pause,
     * resume and release music.
     */
    public void post_process_event(int event_code, int p1, int p2, Object payload)
    {
        RalvidorGraphics g;
        
        switch (event_code)
        {
        case 1:
            g = (RalvidorGraphics)payload;
            // Layers may have left a narrower clip, so it is reset before drawing bubbles, which
            // can be anywhere on screen.
            g.setClip(0, 0, get_width(), get_height());

            if (!is_layer_visible(transition))
                maglet.paintBubbles(g);
            break;
            
        case 5:
            pauseMusic();
            break;
            
        case 6:
            resumeMusic();
            break;
            
        case 7:
            releaseMusic();
            break;
        }
    }




    /* Event Pre-processing */
    public void pre_process_event(int event_code, int p1, int p2, Object payload)
    {
        // On code 1, redraws the background into the back buffer when one exists and
        // repaintFullscreenBackbuffer is set; init step 10 raises that flag, as do push_layer and
        // remove_layer while the fish screen is root.
        switch (event_code)
        {
        case 1:
            if (super.fullscreenBackbuffer != null && super.repaintFullscreenBackbuffer)
                maglet.paintBackground(super.fullscreenBackbufferGraphics);
            break;
        }
    }




    /* Canvas Event Translations */
    public int get_game_key(int event_code, int p1, int p2, Object payload)
    {
        // Codes 8 and 9 carry a key code in p1. Code 23 carries a movement in p1 and p2 and
        // returns the direction of the larger axis. Codes 21 and 22 always mean select. Any other
        // code gives -1.
        int dx, dy;
        
        // Default repeat count of 1; only code 23 changes it, setting it to the size of the
        // movement along the chosen axis.
        super.lastGetGameKeyRepeat = 1;
        
        switch (event_code)
        {
        case 8:
        case 9:
            // Game actions are tried first, and only keys whose action is none of those listed
            // fall through to the raw number-key diagonals.
            switch (getGameAction(p1))
            {
            case Canvas.UP: return GAME_VK_UP;
            case Canvas.DOWN: return GAME_VK_DOWN;
            case Canvas.LEFT: return GAME_VK_LEFT;
            case Canvas.RIGHT: return GAME_VK_RIGHT;
            case Canvas.FIRE: return GAME_VK_SELECT;
            case 31: return GAME_VK_HELP;
            case 29:
            case 30: return GAME_VK_ESCAPE;
            default:
                // diagonal directions on the number keys
                switch (p1)
                {
                case Canvas.KEY_NUM1: return GAME_VK_LEFT_UP;
                case Canvas.KEY_NUM3: return GAME_VK_RIGHT_UP;
                case Canvas.KEY_NUM7: return GAME_VK_LEFT_DOWN;
                case Canvas.KEY_NUM9: return GAME_VK_RIGHT_DOWN;
                default: return GAME_VK_UNKNOWN;
                }
            }
            
        case 23:
            dx = p1;
            dy = p2;
            
            // Ties go to the vertical branch. For example, dx = -3, dy = 1 gives GAME_VK_LEFT with
            // repeat 3; dx = 2, dy = -2 gives GAME_VK_UP with repeat 2; a zero move gives
            // GAME_VK_DOWN with repeat 0.
            if (Math.abs(dx) > Math.abs(dy))
            {
                lastGetGameKeyRepeat = Math.abs(dx);
                return dx < 0 ? GAME_VK_LEFT : GAME_VK_RIGHT;
            }
            
            lastGetGameKeyRepeat = Math.abs(dy);
            return dy < 0 ? GAME_VK_UP : GAME_VK_DOWN;
            
        case 21:
        case 22:
            return GAME_VK_SELECT;
        }
        
        return -1;
    }

    /* Fills letters with the characters of a number key, returns their count */
    public static int get_key_letters(
        int keyCode, char[] letters, boolean include_number)
    {
        // A keyCode of -1, and any key not listed, yields 0 letters. KEY_NUM1 and KEY_NUM0 write
        // nothing unless include_number is set. The array must hold up to seven characters, the
        // count KEY_NUM1 writes with include_number. For example, KEY_NUM7 with include_number
        // writes p, q, r, s, 7 and returns 5.
        if (keyCode == -1)
            return 0;
        int i = 0;
        
        switch (keyCode)
        {
        case Canvas.KEY_NUM1:
            if (include_number)
                letters[i++] = '1';
            if (include_number)
                letters[i++] = '.';
            if (include_number)
                letters[i++] = ',';
            if (include_number)
                letters[i++] = '@';
            if (include_number)
                letters[i++] = '_';
            if (include_number)
                letters[i++] = '-';
            if (include_number)
                letters[i++] = ' ';
            break;
            
        case Canvas.KEY_NUM2:
            letters[i++] = 'a';
            letters[i++] = 'b';
            letters[i++] = 'c';
            if (include_number)
                letters[i++] = '2';
            break;
            
        case Canvas.KEY_NUM3: 
            letters[i++] = 'd';
            letters[i++] = 'e';
            letters[i++] = 'f';
            if (include_number)
                letters[i++] = '3';
            break;
            
        case Canvas.KEY_NUM4: 
            letters[i++] = 'g';
            letters[i++] = 'h';
            letters[i++] = 'i';
            if (include_number)
                letters[i++] = '4';
            break;
            
        case Canvas.KEY_NUM5:
            letters[i++] = 'j';
            letters[i++] = 'k';
            letters[i++] = 'l';
            if (include_number)
                letters[i++] = '5';
            break;
            
        case Canvas.KEY_NUM6: 
            letters[i++] = 'm';
            letters[i++] = 'n';
            letters[i++] = 'o';
            if (include_number)
                letters[i++] = '6';
            break;
            
        case Canvas.KEY_NUM7: 
            letters[i++] = 'p';
            letters[i++] = 'q';
            letters[i++] = 'r';
            letters[i++] = 's';
            if (include_number)
                letters[i++] = '7';
            break;
            
        case Canvas.KEY_NUM8: 
            letters[i++] = 't';
            letters[i++] = 'u';
            letters[i++] = 'v';
            if (include_number)
                letters[i++] = '8';
            break;
            
        case Canvas.KEY_NUM9: 
            letters[i++] = 'w';
            letters[i++] = 'x';
            letters[i++] = 'y';
            letters[i++] = 'z';
            if (include_number)
                letters[i++] = '9';
            break;
            
        case Canvas.KEY_NUM0: 
            if (include_number)
                letters[i++] = '0';
            break;
        }
        
        return i;
    }

    /**
     * Swaps 5 with 3 and 4 with 2, and returns any other value unchanged, so applying it twice
     * gives back the input.
     */
    public int invert_orientation(int curr)
    {
        if (curr == 5)
            return 3;
        if (curr == 4)
            return 2;
        if (curr == 2)
            return 4;
        if (curr == 3)
            return 5;
        return curr;
    }

    /**
     * The mask clears the sign bit and the high bits of nextInt, so the result is never negative
     * and callers such as initBubble and the music picker can use % on it directly.
     */
    public static int rand()
    {
        return random.nextInt() & 0x7FFFFFF;
    }


    /**
     * Records the type in rootLayer, builds the matching screen and hands it to the transition
     * layer; for a type with no case, layer stays null and is passed to startTransition as is.
     */
    public void changeRootLayer(int type)
    {
        RalvidorLayer layer = null;
        rootLayer = type;
        
        switch (rootLayer)
        {
        case ROOT_LAYER_CORPORATE_SPLASH:
            layer = new CorporateSplashLayer(this);
            break;
            
        case ROOT_LAYER_BOARD:
            layer = new BoardLayer(this);
            break;
            
        case ROOT_LAYER_MAIN_MENU:
            layer = new MainMenuLayer(this);
            break;

        case ROOT_LAYER_MY_FISH:
            layer = new MyFishLayer(this);
            break;
        }
        
        transition.fill_color = 0x000000;
        transition.progress_border_color = 0xFFFFFF;
        // The progress fill reuses the border color, so the two always match.
        transition.progress_fill_color = transition.progress_border_color;
        transition.startTransition(layer, true, true);
    }

    
    /** Loads an image as a RalvidorImage */
    public static RalvidorImage loadRalvidorImage(String name)
    {
        return RalvidorImage.loadRalvidorImage(name);
    }
    
    /**
     * Saves the current clip rectangle at the top of the static stack; pair each call with popClip
     * on the same graphics, nesting at most clipStackCapacity deep.
     */
    public static void pushClip(RalvidorGraphics g)
    {
        cx[clipStackSize] = g.getClipX();
        cy[clipStackSize] = g.getClipY();
        cw[clipStackSize] = g.getClipWidth();
        ch[clipStackSize] = g.getClipHeight();
        ++clipStackSize;
    }
    
    public static void popClip(RalvidorGraphics g)
    {
        // Decrements first because clipStackSize points one past the last saved entry.
        --clipStackSize;
        g.setClip(cx[clipStackSize], cy[clipStackSize], cw[clipStackSize],
            ch[clipStackSize]);
    }
    
    /**
     * A title id of -1 clears the title. The text is copied into genericWindowBuffer, and the
     * window receives that buffer's chars array, which the other message and confirmation
     * overloads reuse.
     */
    public void showSystemMessage(String message, RalvidorLayer ui_layer, int id_title)
    {
        if (id_title == -1)
            maglet.systemWindow.setTitle(maglet.systemFont, null);
        else
            maglet.systemWindow.setTitle(maglet.systemFont, id_title);
        
        genericWindowBuffer.clear();
        genericWindowBuffer.append(message);
        showSystemMessage(genericWindowBuffer.chars, 0,  genericWindowBuffer.length, ui_layer);
    }
   

    public void showSystemMessage(int id, RalvidorLayer ui_layer, int id_title)
    {
        if (id_title == -1)
            maglet.systemWindow.setTitle(maglet.systemFont, null);
        else
            maglet.systemWindow.setTitle(maglet.systemFont, id_title);
        
        genericWindowBuffer.clear();
        
        /* about box */
        if (id == 0)
        {
            // Id 0 is treated as an about box: the application's MIDlet-Version property is
            // inserted between strings 0 and 1.
            maglet.strings.append_string(id, genericWindowBuffer);
            genericWindowBuffer.append(maglet.getAppProperty("MIDlet-Version"));
            
            maglet.strings.append_string(1, genericWindowBuffer);
            
            showSystemMessage(genericWindowBuffer.chars, 0, 
                genericWindowBuffer.length,
                ui_layer);
        }
        
        else
        {
            maglet.strings.append_string(id, genericWindowBuffer);
            showSystemMessage(genericWindowBuffer.chars, 0, 
                genericWindowBuffer.length,
                ui_layer);
        }
    }
    
    /**
     * Every other message overload ends here: it resizes and centers the window, sets the text
     * with no option list, and opens it over ui_layer. closeOnConfirmOption is set on each call
     * because confirmations share the same systemWindow.
     */
    public void showSystemMessage(char[] message, int offset, int len, RalvidorLayer ui_layer)
    {
        _initSystemMessageBounds();
        systemWindow.setupMessage(maglet.systemFont,
            message, offset, len);
        systemWindow.setuptNoOptions();
        systemWindow.closeOnConfirmOption = true;
        systemWindow.open(ui_layer);
    }
    
    
    public void showSystemConfirmation(String message, RalvidorLayer ui_layer)
    {
        genericWindowBuffer.clear();
        genericWindowBuffer.append(message);
        showSystemConfirmation(genericWindowBuffer.chars, 0,
            genericWindowBuffer.length, ui_layer);
    }
    
    
    public void showSystemConfirmation(int id, RalvidorLayer ui_layer)
    {
        genericWindowBuffer.clear();
        maglet.strings.append_string(id, genericWindowBuffer);
        showSystemConfirmation(genericWindowBuffer.chars, 0,
            genericWindowBuffer.length, ui_layer);
    }
    
    
    /**
     * Works like the message version but offers the two confirmItems entries as options, passing
     * the second entry for both of the arguments that follow.
     */
    public void showSystemConfirmation(char[] message, int offset, int len,
        RalvidorLayer ui_layer)
    {
        _initSystemMessageBounds();
        systemWindow.setupMessage(maglet.systemFont,
            message, offset, len);
        systemWindow.setupOptions(
            confirmItems, 0, 2,
            confirmItems[1], confirmItems[1],
            2, false);
        systemWindow.closeOnConfirmOption = true;
        systemWindow.open(ui_layer);
    }
    
    
    /**
     * Re-applies the standard system window size and centering before each message or confirmation
     * is shown.
     */
    public void _initSystemMessageBounds()
    {
        systemWindow.setSizeAndCenter(K.systemWindowWidth, K.systemWindowHeight, K.windowPolicy);
    }
    
    public void paintBackground(RalvidorGraphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, get_width(), get_height());
    }
    
    /**
     * Draws each bubble at its Slide2D position; init step 8 must already have filled the arrays.
     */
    public void paintBubbles(RalvidorGraphics g)
    {
        for (int i = 0; i < bubbleCount; ++i)
        {
            bubbles[i].paint(g,
                bubblesPos[i].getX(), bubblesPos[i].getY());
        }
    }
    
    /**
     * Advances each bubble's animation and movement by dt; once a bubble's y is above the top by
     * more than its frame height, it is fully off screen and is respawned below.
     */
    public boolean tickBubbles(int dt)
    {
        for (int i = 0; i < bubbleCount; ++i)
        {
            // animate bubble
            bubbles[i].calc(dt);
            
            // animate position
            bubblesPos[i].tick(dt);
            
            if (bubblesPos[i].getY() < -bubbles[i].get_curr_frame_h())
                initBubble(i);
        }
        // always return true, bubbles are infinite events
        return true;
    }
    
    /**
     * Example with width 240, height 320 and frame width 20: x is rand() % 280 - 20, which ranges
     * from -20 to 259, so bubbles can start partly off either side. Start y is 320 to 639, below
     * the screen. The bubble ends at -320 with the same x, so it moves straight up. Duration is
     * 3000 plus 0 to 6999.
     */
    public void initBubble(int i)
    {
        int r, width, height, w;
        
        width = maglet.get_width();
        height = maglet.get_height();
        w = bubbles[i].get_curr_frame_w();
        
        // set x
        r = rand() % (width + w*2);
        r -= w;
        
        // set from
        int from_x = r;
        int from_y = height + (rand() % height);
        
        // set to
        int to_x = from_x;
        int to_y = -height;
        
        // set duration
        int duration = 3000 + rand()%7000;
        
        bubblesPos[i].init(from_x, from_y, to_x, to_y, duration);
    }
    
    /**
     * Splits millis into hours, minutes and seconds; hours are written only when non-zero and are
     * not wrapped. For example, 3,725,000 gives 3725 s, 62 min and 1 h, printed as 01:02:05, while
     * 125,000 prints as 02:05.
     */
    public void appendTime(int millis, RalvidorStringBuffer strbuf)
    {
        int secs, mins, hours;
        secs = millis / 1000;
        mins = secs / 60;
        hours = mins / 60;
        secs = secs % 60;
        mins = mins % 60;
        
        if (hours > 0)
        {
            strbuf.append(hours, 2, '0');
            strbuf.append(':');
        }
        strbuf.append(mins, 2, '0');
        strbuf.append(':');
        strbuf.append(secs, 2, '0');
    }
    
    /**
     * Replaces the first $X in strbuf with string string_id. The text is first copied to the
     * shared global_buffer because strbuf is cleared and rebuilt from that copy; if there is no
     * $X, strbuf is left as it was.
     */
    public void parseAppendStringId(RalvidorStringBuffer strbuf,
        int string_id)
    {
        RalvidorStringBuffer gbbuf;
        int index, i;
        
        gbbuf = RalvidorStringBuffer.global_buffer;
        gbbuf.clear();
        gbbuf.append(strbuf.chars, 0, strbuf.length);
        
        // The loop stops at length - 1 so that chars[i + 1] stays inside the text, and it stops at
        // the first match.
        for (
            index = -1, i = 0;
            i < gbbuf.length - 1 && index == -1; 
            ++i)
        {
            /* hard-coded $X */
            if (gbbuf.chars[i] == '$' && gbbuf.chars[i + 1] == 'X')
                index = i;
        }
        
        if (index != -1)
        {
            strbuf.clear();
            strbuf.append(gbbuf.chars, 0, index);
            strings.append_string(string_id, strbuf);
            strbuf.append(gbbuf.chars, index + 2, gbbuf.length - index - 2);
        }
    }
    
    /**
     * Uses the same placeholder scan as parseAppendStringId but inserts value through
     * strbuf.append(int); for example, Level $X with 7 becomes Level 7. Only the first $X is
     * replaced.
     */
    public void parseAppendInt(RalvidorStringBuffer strbuf,
        int value)
    {
        RalvidorStringBuffer gbbuf;
        int index, i;
        
        gbbuf = RalvidorStringBuffer.global_buffer;
        gbbuf.clear();
        gbbuf.append(strbuf.chars, 0, strbuf.length);
        
        for (
            index = -1, i = 0;
            i < gbbuf.length - 1 && index == -1; 
            ++i)
        {
            /* hard-coded $X */
            if (gbbuf.chars[i] == '$' && gbbuf.chars[i + 1] == 'X')
                index = i;
        }
        
        if (index != -1)
        {
            strbuf.clear();
            strbuf.append(gbbuf.chars, 0, index);
            strbuf.append(value);
            strbuf.append(gbbuf.chars, index + 2, gbbuf.length - index - 2);
        }
    }
    
    /**
     * Works like parseAppendInt but inserts a String; any later $X in the text is kept as is.
     */
    public void parseAppendString(RalvidorStringBuffer strbuf,
        String value)
    {
        RalvidorStringBuffer gbbuf;
        int index, i;
        
        gbbuf = RalvidorStringBuffer.global_buffer;
        gbbuf.clear();
        gbbuf.append(strbuf.chars, 0, strbuf.length);
        
        for (
            index = -1, i = 0;
            i < gbbuf.length - 1 && index == -1; 
            ++i)
        {
            /* hard-coded $X */
            if (gbbuf.chars[i] == '$' && gbbuf.chars[i + 1] == 'X')
                index = i;
        }
        
        if (index != -1)
        {
            strbuf.clear();
            strbuf.append(gbbuf.chars, 0, index);
            strbuf.append(value);
            strbuf.append(gbbuf.chars, index + 2, gbbuf.length - index - 2);
        }
    }
    
    /**
     * Any exception from Thread.sleep, interruption included, is dropped, so the call can return
     * early without notice.
     */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e)
        {
        }
    }
    
    
    
    /**
     * Writes inputMode, volume and audioMode as s32 values, then the fish flag as one s8, in the
     * same order loadSettings reads them. A failed save is ignored, and the in-memory settings
     * stay as they are.
     */
    public void saveSettings()
    {
        io.bind(ioBuffer, 0, IO_BUFFER_SIZE);
        io.write_s32(inputMode);
        io.write_s32(volume);
        io.write_s32(audioMode);
        io.write_s8((byte)(showMostRecentUnlockedFish?1:0));
        
        try
        {
            fileSystem.save(FILE_ID_SETTINGS, ioBuffer, 0, io.pointer);
        }
        catch (IOException e)
        {
            /* just ignore settings */
        }
    }
    
    /**
     * A load result of 0 means nothing was read, so defaults are used. volume is then matched to
     * the audio system: when sound is enabled, a stored VOLUME_NONE becomes VOLUME_DEFAULT, and
     * when it is disabled, volume is forced to VOLUME_NONE.
     */
    public void loadSettings()
    {
        /* no saved settings, use defaults */
        if (fileSystem.load(FILE_ID_SETTINGS, ioBuffer, 0) == 0)
        {
            inputMode = INPUT_MODE_DEFAULT;
            volume = VOLUME_DEFAULT;
            audioMode = AUDIO_MODE_MUSIC;
            showMostRecentUnlockedFish = false;
        }
        else
        {
            io.bind(ioBuffer, 0, ioBuffer.length);
            inputMode = io.read_s32();
            volume = io.read_s32();
            audioMode = io.read_s32();
            showMostRecentUnlockedFish = io.read_s8() != 0;
        }
        
        boolean soundEnabled = RalvidorSound2.isSoundEnabled();
        
        if (soundEnabled)
        {
            if (volume == VOLUME_NONE)
                volume = VOLUME_DEFAULT;
        }
        
        if (!soundEnabled)
            volume = VOLUME_NONE;
    }
    
    /**
     * Toggles between muted and VOLUME_MEDIUM: NONE goes to MEDIUM, and LOW, MEDIUM or HIGH go to
     * NONE, while any other value is left unchanged. The result is saved and then applied to the
     * playing music.
     */
    public void cycleVolume()
    {
        switch (volume)
        {
        case VOLUME_NONE: volume = VOLUME_MEDIUM; break;
        case VOLUME_LOW:
        case VOLUME_MEDIUM:
        case VOLUME_HIGH: volume = VOLUME_NONE; break;
        }
        maglet.saveSettings();
        
        updateMusicVolume();
    }
    
    /**
     * Music with sound, or music alone, becomes sound only, and anything else becomes music only,
     * so repeated calls alternate between the two single modes and never produce both. Each change
     * is saved at once.
     */
    public void cycleAudioMode()
    {
        // These local booleans shadow the static music handle and hold only the audioMode bits.
        boolean music = (audioMode & AUDIO_MODE_MUSIC) != 0;
        boolean sound = (audioMode & AUDIO_MODE_SOUND) != 0;
        
        if (music & sound)
            audioMode = AUDIO_MODE_SOUND;
        else
        {
            if (music)
                audioMode = AUDIO_MODE_SOUND;
            else
                audioMode = AUDIO_MODE_MUSIC;
        }
        maglet.saveSettings();
    }
    
    /**
     * Any volume above zero gives string id 49; otherwise it gives 50.
     */
    public int getVolumeLabelId()
    {
        if (volume > VOLUME_NONE)
            return 49;
        return 50;
    }
    
    /**
     * Both bits give 59, music only gives 57, and sound only or neither gives 58.
     */
    public int getAudioModeLabelId()
    {
        boolean music = (audioMode & AUDIO_MODE_MUSIC) != 0;
        boolean sound = (audioMode & AUDIO_MODE_SOUND) != 0;
        
        if (music && sound)
            return 59;
        if (music)
            return 57;
        return 58;
    }
    
    /**
     * Frees the current track before loading another, so only one music handle is held; rand() %
     * count picks an index from 0 to count - 1. With no tracks configured, it does nothing.
     */
    public void loadAndPlayRandomBackgroundMusic()
    {
        if (K.numberOfBackgroundMusic > 0)
        {
            releaseMusic();
            setMusic(K.getBackgroundMusicFilename(rand()%K.numberOfBackgroundMusic));
            playMusic();
        }
    }
    
    /**
     * Replaces the handle outright; loadAndPlayRandomBackgroundMusic calls releaseMusic before
     * this, so the previous track is freed first.
     */
    public void setMusic(String file)
    {
        music = RalvidorSound2.addAudio(file);
    }
    
    /**
     * Stops playback, frees the handle and resets music to -1, so a second call does nothing and
     * later play or pause calls are skipped.
     */
    public void releaseMusic()
    {
        if (music != -1)
        {
            RalvidorSound2.stopAudio();
            RalvidorSound2.freeAudio(music);
            music = -1;
        }
    }
    
    public void pauseMusic()
    {
        if (music != -1)
        {
            RalvidorSound2.pauseAudio();
        }
    }
    
    public void resumeMusic()
    {
        if (music != -1)
        {
            RalvidorSound2.resumeAudio();
        }
    }
    
    /**
     * Starts the current track at maglet.volume.
     */
    public void playMusic()
    {
        if (music != -1)
        {
            // -1 loops forever
            RalvidorSound2.playAudio(music, -1, maglet.volume);
        }
    }
    
    /**
     * With a volume above zero, it re-enables sound and restarts the track at that volume. At
     * zero, it stops playback and disables sound globally, which loadSettings checks through
     * isSoundEnabled the next time it runs.
     */
    public void updateMusicVolume()
    {
        if (music != -1)
        {
            if (maglet.volume > 0)
            {
                RalvidorSound2.setSoundEnabled(true);
                RalvidorSound2.playAudio(music, -1, maglet.volume);
            }
            else
            {
                RalvidorSound2.stopAudio();
                RalvidorSound2.setSoundEnabled(false);
            }
        }
    }
    
    /**
     * A null file name gives -1, the same empty handle that playSound and releaseSound skip.
     */
    public int loadSound(String file)
    {
        if (file == null)
            return -1;
        return RalvidorSound2.addAudio(file);
    }
    
    public void playSound(int sound)
    {
        if (sound != -1)
        {
            // Passes a count of 1, where looping music passes -1, at the current volume.
            RalvidorSound2.playAudio(sound, 1, maglet.volume);
        }
    }
    
    public void releaseSound(int sound)
    {
        if (sound != -1)
        {
            RalvidorSound2.freeAudio(sound);
        }
    }
    
    /**
     * Delegates to the base class; then, while the fish screen is root, it marks the back buffer
     * for a full repaint so pre_process_event redraws the background behind the changed layer
     * stack.
     */
    public void push_layer(RalvidorLayer layer, boolean exclusive,
        boolean keepTick, boolean keepUpdate, boolean keyEvents,
        byte layerAlignment)
    {
        super.push_layer(layer, exclusive, keepTick, keepUpdate, keyEvents,
            layerAlignment);

        if (rootLayer == ROOT_LAYER_MY_FISH)
            super.repaintFullscreenBackbuffer = true;
    }
    
    /**
     * Applies the same repaint rule as push_layer after a layer is removed.
     */
    public void remove_layer(RalvidorLayer layer, boolean fade)
    {
        super.remove_layer(layer, fade);

        if (rootLayer == ROOT_LAYER_MY_FISH)
            super.repaintFullscreenBackbuffer = true;
    }
    	
}
