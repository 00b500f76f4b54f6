/*
 * Runs the title screen. Across its loading steps it loads the title art, a text plate and the
 * title music, then draws the title centred in the back buffer. While the game's press-any-key
 * flag is set, it also draws a prompt on a tiled plate near the bottom of the screen. The first
 * key press, or a show without that flag, builds the main menu in the game's shared menu window
 * through showMenu, which also rebuilds that window for the instructions and extra pages.
 * Confirmations from the menu window are dispatched by the current menuMode, and answers from the
 * system window by systemMessageMode, which is set before each system message or confirmation is
 * shown.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

public class MainMenuLayer extends RalvidorLayer
{
    /**
     * Pages the shared menu window can show; MENU_MODE_NONE means no page has been built since the
     * last show, which makes showMenu open the window with its first-time transition.
     */
    public static final int MENU_MODE_NONE = 0;
    public static final int MENU_MODE_MAIN = 1;
    public static final int MENU_MODE_INSTRUCTIONS = 2;
    public static final int MENU_MODE_EXTRA = 3;
    
    /**
     * Tell window_confirm_option what a system-window answer means; only the overwrite and exit
     * modes act on the answer, and a plain message's dismissal is ignored.
     */
    public static final int MESSAGE_MODE_MESSAGE = 0;
    public static final int MESSAGE_MODE_CONFIRM_OVERWRITE = 1;
    public static final int MESSAGE_MODE_CONFIRM_EXIT = 2;
    
    public static final int MESSAGE_MODE_SOUND_PROMPT = 12;
    
    /**
     * Page currently built into the menu window; showMenu compares it with the requested page
     * before updating it, so rebuilding the same page keeps the last selection.
     */
    public int menuMode;
    /**
     * Option id buffers for the three pages; each must hold every entry showMenu writes: at most
     * seven main, exactly ten instruction and four extra entries.
     */
    public int[] menuItems;
    public int[] instructionsItems;
    public int[] extraItems;
    /**
     * Positions in extraItems of the volume and audio mode entries, recorded by showMenu so a
     * confirm can swap in the new label without rebuilding the page.
     */
    public int volumeMenuItemIndex;
    public int audioModeMenuItemIndex;
    
    public int systemMessageMode;
    
    /**
     * Title art drawn centred in the back buffer, and the three-tile plate behind the prompt; both
     * stay null until init steps 2 and 3 have run.
     */
    public RalvidorImage title;
    public RalvidorImage textPlate;
    public MainMenuLayer( RalvidorGame maglet )
    {
        super( maglet );
        
        if( menuMode != MENU_MODE_NONE ) left_softkey_label = " Back";
        menuItems = new int[8];
        instructionsItems = new int[10];
        extraItems = new int[6];            
    }    
    
    /**
     * Each call performs one loading step; step 0 prepares the help window with no options, so
     * window_key_up only has to load text into it, and step numbers not listed do nothing.
     */
    public void init( int step )
    {
        switch( step )
        {   
            case 0:
                maglet.helpWindow.setTitle( maglet.systemFont, null );
                maglet.helpWindow.setuptNoOptions();
                break;
            case 2:
                title = RalvidorGame.loadRalvidorImage( K.title );
                break;
            case 3:
                textPlate = RalvidorGame.loadRalvidorImage( K.textPlate );
                break;                
            // The music set here is started by show and released by destroy.
            case 4: maglet.setMusic( K.titleMusic ); break;
        }
    }
    
    public int getNumberOfInitSteps()
    {
        return 6;
    }
    
    public void destroy()
    {
        maglet.releaseMusic();
    }
    
    /**
     * menuMode is reset first so showMenu treats the menu as freshly opened and uses the
     * first-time transition; with the press-any-key flag set, the menu waits for key_down instead.
     */
    public void show()
    {
        menuMode = MENU_MODE_NONE;
        
        if( !maglet.pressAnyKey )
        {
            showMenu( MENU_MODE_MAIN );
        }
        
        maglet.playMusic();
    }
    
    /**
     * Integer centring: on a 240 by 320 screen, a 200 by 100 title is drawn at 20, 110.
     */
    public void paintBackBuffer( final RalvidorGraphics g )
    {
        int screenWidth = maglet.get_width();
        int screenHeight = maglet.get_height();
        
        title.draw( g
            , ( screenWidth - title.getWidth() ) / 2
            , ( screenHeight - title.getHeight() ) / 2 );
    }
    
    public void paint( final RalvidorGraphics g )
    {        
        int screenWidth = maglet.get_width();
        int screenHeight = maglet.get_height();
        
        // Only while the prompt is up does this layer paint anything over the back buffer.
        if( maglet.pressAnyKey )
        {
            final RalvidorStringBuffer buffer = RalvidorStringBuffer.global_buffer;
            buffer.clear();
            // String 76 is measured with the system font so it can be centred horizontally and
            // placed two lines above the bottom edge of the screen.
            maglet.strings.append_string( 76, buffer );
            
            int textWidth = maglet.systemFont.get_chars_width( 
                buffer.chars
                , 0
                , buffer.length );
            
            int textX = ( screenWidth - textWidth ) / 2;
            int textY = screenHeight - ( maglet.systemFont.line_height * 2 );
            
            // the plate image holds three tiles: left cap, middle, right cap
            int plateTileWidth = textPlate.getWidth() / 3;
            int plateHeight = textPlate.getHeight();
            // Middle tiles are rounded up so they cover the whole text; with a 30-pixel plate
            // image (10-pixel tiles) and 45-pixel text, 45 / 10 is 4 with 5 left over, giving 5
            // tiles.
            int plateMiddleTileCount = textWidth / plateTileWidth;
            if( textWidth % plateTileWidth > 0 )
            {
                ++plateMiddleTileCount;
            }
            // The plate starts one cap to the left and centres the middle run over the text; with
            // the numbers above, the run is 50 wide, 5 wider than the text, so plateX = textX - 10
            // - 2 and the odd pixel falls on the right.
            int plateX = textX - plateTileWidth
                - ( ( plateTileWidth * plateMiddleTileCount ) - textWidth ) / 2;
            // Centres the plate vertically on the text line by moving up half of the plate height
            // minus the line height.
            int plateY = textY
                - ( ( plateHeight - maglet.systemFont.line_height ) / 2 );
            
            // Source offsets 0, one tile and two tiles pick the left cap, the middle and the right
            // cap; each draw advances plateX by one tile width.
            textPlate.drawRegion( g, plateX, plateY, plateTileWidth, plateHeight, 0, 0 );
            plateX += plateTileWidth;
            for( int i = 0; i < plateMiddleTileCount; ++i )
            {
                textPlate.drawRegion( g, plateX, plateY, plateTileWidth, plateHeight, plateTileWidth, 0 );
                plateX += plateTileWidth;
            }
            textPlate.drawRegion( g, plateX, plateY, plateTileWidth, plateHeight, plateTileWidth * 2, 0 );
            
            // Text is drawn last so it sits on top of the plate.
            maglet.systemFont.paint_chars( 
                g
                , buffer.chars
                , 0
                , buffer.length
                , textX
                , textY );
        }
    }
    
    /**
     * Only the game's bubble animation advances here, and its result is passed back unchanged.
     */
    public boolean tick( int elapsed )
    {
        return maglet.tickBubbles( elapsed );
    }
    
    public boolean key_up( int gameKey, int keyCode )
    {
        return false;
    }
    
    /**
     * Any key while the prompt is up opens the main menu and clears the flag, so later keys and
     * paints ignore the prompt; the key is always reported as not consumed.
     */
    public boolean key_down( int gameKey, int keyCode )
    {
        if( maglet.pressAnyKey )
        {
            showMenu( MENU_MODE_MAIN );
            maglet.pressAnyKey = false;
        }
        return false;
    }
    
    public void window_confirm_option( Window window, int selectedIndex, int selectedOptionIndex, int selectedOptionId )
    {
        if( window == maglet.menuWindow )
        {
            // Stored so that showMenu can restore this highlight when the same page is rebuilt.
            maglet.lastSelectionId = maglet.menuWindow.selectedOptionId;
            
            switch( menuMode )
            {
                case MENU_MODE_MAIN:
                    switch( maglet.menuWindow.selectedOptionId )
                    {
                        case 26:
                            // quit
                            maglet.systemWindow.setTitle( maglet.systemFont, null );
                            systemMessageMode = MESSAGE_MODE_CONFIRM_EXIT;
                            maglet.showSystemConfirmation( 45, this );
                            break;
                        case 30:
                            // resume the saved game
                            maglet.loadMethod = RalvidorGame.LOAD_METHOD_SAVESTATE;
                            maglet.changeRootLayer( RalvidorGame.ROOT_LAYER_BOARD );
                            break;
                        // Shows message 0 together with this option's id; the plain message mode
                        // makes its dismissal a no-op below.
                        case 33:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 0, this, 33 );
                            break;
                        // Options 35 and 36 both start a new game from level data and differ only
                        // in board mode; if a save exists, the player must first confirm
                        // overwriting it, and the level select opens only on a yes.
                        case 35:
                            maglet.loadMethod = RalvidorGame.LOAD_METHOD_ROM;
                            maglet.gameMode = BoardLayer.MODE_RELAXED;
                            if( resumable() )
                            {
                                maglet.systemWindow.setTitle( maglet.systemFont, null );
                                systemMessageMode = MESSAGE_MODE_CONFIRM_OVERWRITE;
                                maglet.showSystemConfirmation( 44, this );
                            }
                            else
                            {
                                maglet.levelSelectWindow.open( this );
                            }
                            break;
                        case 36:
                            maglet.loadMethod = RalvidorGame.LOAD_METHOD_ROM;
                            maglet.gameMode = BoardLayer.MODE_ACTIVE;
                            if( resumable() )
                            {
                                maglet.systemWindow.setTitle( maglet.systemFont, null );
                                systemMessageMode = MESSAGE_MODE_CONFIRM_OVERWRITE;
                                maglet.showSystemConfirmation( 44, this );
                            }
                            else
                            {
                                maglet.levelSelectWindow.open( this );
                            }
                            break;
                        case 37:
                            showMenu( MENU_MODE_EXTRA );
                            break;
                        case 41:
                            showMenu( MENU_MODE_INSTRUCTIONS );
                            break;
                    }
                    
                    break;
                case MENU_MODE_INSTRUCTIONS:
                    switch( maglet.menuWindow.selectedOptionId )
                    {
                        // Going back builds the main page, where the default selection is chosen
                        // because menuMode still differs, then moves the highlight onto the
                        // instructions entry the player came from.
                        case 27:
                            // back
                            showMenu( MENU_MODE_MAIN );
                            maglet.menuWindow.setSelection( 41 );
                            break;
                        // The text is built in genericWindowBuffer from string 101 followed by
                        // whatever parseAppendString appends for "Right", then shown from the
                        // buffer's chars.
                        case 77:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.systemWindow.setTitle( maglet.systemFont, null );
                            maglet.genericWindowBuffer.clear();
                            maglet.strings.append_string( 101, maglet.genericWindowBuffer );
                            maglet.parseAppendString( maglet.genericWindowBuffer, "Right" );
                            maglet.showSystemMessage( maglet.genericWindowBuffer.chars, 0, maglet.genericWindowBuffer.length, this );
                            break;
                        // Each remaining instruction entry shows the message whose id is one below
                        // its own, passing its own id along.
                        case 103:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 102, this, 103 );
                            break;
                        case 105:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 104, this, 105 );
                            break;    
                        case 107:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 106, this, 107 );
                            break;
                        case 109:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 108, this, 109 );
                            break;
                        case 111:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 110, this, 111 );
                            break;    
                        case 113:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 112, this, 113 );
                            break;
                        case 115:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 114, this, 115 );
                            break;
                        case 185:
                            systemMessageMode = MESSAGE_MODE_MESSAGE;
                            maglet.showSystemMessage( 184, this, 185 );
                            break;
                    }

                    break;
                case MENU_MODE_EXTRA:
                    switch( maglet.menuWindow.selectedOptionId )
                    {
                        // Same return as from instructions, with the highlight placed back on the
                        // extra entry.
                        case 27:
                            // back
                            showMenu( MENU_MODE_MAIN );
                            maglet.menuWindow.setSelection( 37 );
                            break;
                        case 34:
                            // Leaves the title screen for the my-fish root layer.
                            maglet.changeRootLayer( RalvidorGame.ROOT_LAYER_MY_FISH );
                            break;
                        // The volume entry carries the label id that getVolumeLabelId returned, so
                        // the label ids are matched here; after cycling, the new label goes into
                        // the slot recorded by showMenu and the window is repacked so the new text
                        // is laid out.
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                            maglet.cycleVolume();
                            extraItems[volumeMenuItemIndex] = maglet.getVolumeLabelId();
                            if( menuMode == MENU_MODE_EXTRA )
                            {
                                maglet.menuWindow.pack( true );
                            }
                            break;
                        // Same handling as the volume entry, applied to the audio mode label and
                        // its slot.
                        case 57:
                        case 58:
                        case 59:
                            maglet.cycleAudioMode();
                            extraItems[audioModeMenuItemIndex] = maglet.getAudioModeLabelId();
                            if( menuMode == MENU_MODE_EXTRA )
                            {
                                maglet.menuWindow.pack( true );
                            }
                            break;
                    }
                    break;
            }
        }
        // Answers are read by the mode set when the message was opened; 42 is yes, and any other
        // answer does nothing, leaving the menu as it was.
        if( window == maglet.systemWindow )
        {
            switch( systemMessageMode )
            {
                case MESSAGE_MODE_CONFIRM_OVERWRITE:
                    // 42: "yes"
                    if( maglet.systemWindow.selectedOptionId == 42 )
                    {
                        maglet.levelSelectWindow.open( this );
                    }
                    break;
                case MESSAGE_MODE_CONFIRM_EXIT:
                    if( maglet.systemWindow.selectedOptionId == 42 )
                    {
                        maglet.shutdown_application();
                    }
                    break;
            }
        }
    }
    
    public void window_key_up( Window window, int gameKey, int keyCode )
    {
        // The help key maps the highlighted option to a help string and shows it in the help
        // window; options with no mapping stay at -1 and open nothing.
        if( window == maglet.menuWindow )
        {
            switch( gameKey )
            {
                case RalvidorGame.GAME_VK_HELP:
                    // show the help text for the highlighted option
                    int messageId = -1;
                    switch( maglet.menuWindow.selectedOptionId )
                    {
                        case 26:
                            messageId = 10;
                            break;
                        case 27:
                            messageId = 17;
                            break;
                        case 30:
                            messageId = 11;
                            break;
                        case 33:
                            messageId = 12;
                            break;
                        case 34:
                            messageId = 20;
                            break;
                        case 35:
                            messageId = 16;
                            break;
                        case 36:
                            messageId = 15;
                            break;
                        case 37:
                            messageId = 13;
                            break;
                        case 41:
                            messageId = 14;
                            break;
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                            messageId = 19;
                            break;
                        case 57:
                        case 58:
                        case 59:
                            messageId = 18;
                            break;
                    }
                    
                    if( messageId != -1 )
                    {
                        // The help window reads from helpWindowBuffer, so the buffer is cleared
                        // and refilled before each open.
                        RalvidorStringBuffer buffer = maglet.helpWindowBuffer;
                        buffer.clear();
                        maglet.strings.append_string( messageId, buffer );

                        maglet.helpWindow.setupMessage(
                            maglet.systemFont, 
                            buffer.chars, 
                            0, 
                            buffer.length );

                        maglet.helpWindow.open( this );
                    }
                    break;
            }
        }
    }
      
    /**
     * Rebuilds the shared menu window as the requested page: it remembers the old size, closes the
     * window if it is visible, fills the page's id buffer and picks a selection, clears the
     * message, packs, and reopens with a transition.
     */
    public void showMenu( int menuCode )
    {
        int itemCount = 0;
        // Size is captured before closing so the transition can start from the previous page's
        // size.
        int previousWidth = maglet.menuWindow.w;
        int previousHeight = maglet.menuWindow.h;
        
        if( maglet.is_layer_visible( maglet.menuWindow ) )
        {
            maglet.menuWindow._close();
        }
        
        int selection;
        
        switch( menuCode )
        {
            case MENU_MODE_MAIN:
                
                boolean resumable = resumable();
                // Rebuilding the page already shown keeps the last chosen option; entering it
                // fresh highlights resume when a save exists, otherwise option 35.
                if( menuCode == menuMode )
                {
                    selection = maglet.lastSelectionId;
                }
                else
                {
                    selection = resumable ? 30 : 35;
                }
                
                maglet.menuWindow.setTitle( maglet.systemFont, null );
                // The resume entry appears only when a save file exists, so the main page has six
                // or seven entries.
                if( resumable )
                {
                    menuItems[itemCount++] = 30;
                }
                menuItems[itemCount++] = 35;
                menuItems[itemCount++] = 36;
                menuItems[itemCount++] = 41;
                menuItems[itemCount++] = 37;
                menuItems[itemCount++] = 33;
                menuItems[itemCount++] = 26;
                    
                maglet.menuWindow.setupOptions( 
                    menuItems
                    , 0
                    , itemCount
                    , selection
                    , 26
                    , itemCount
                    , true );
                
                break;
            case MENU_MODE_INSTRUCTIONS:
                
                if( menuCode == menuMode )
                {
                    selection = maglet.lastSelectionId;
                }
                else
                {
                    selection = -1;
                }
                
                maglet.menuWindow.setTitle( maglet.systemFont, 41 );
                instructionsItems[itemCount++] = 103;
                // Only this first check can fire: on a fresh open the selection becomes 103, the
                // first entry, and the later checks leave it unchanged.
                if( selection == -1 ) selection = 103;
                
                instructionsItems[itemCount++] = 105;
                if( selection == -1 ) selection = 105;
                
                instructionsItems[itemCount++] = 107;
                if( selection == -1 ) selection = 107;
                
                instructionsItems[itemCount++] = 109;
                if( selection == -1 ) selection = 109;
                
                instructionsItems[itemCount++] = 111;
                if( selection == -1 ) selection = 111;
                
                instructionsItems[itemCount++] = 113;
                if( selection == -1 ) selection = 113;
                
                instructionsItems[itemCount++] = 115;
                if( selection == -1 ) selection = 115;
                
                instructionsItems[itemCount++] = 185;
                if( selection == -1 ) selection = 185;
                
                instructionsItems[itemCount++] = 77;
                if( selection == -1 ) selection = 77;
                
                instructionsItems[itemCount++] = 27;
                if( selection == -1 ) selection = 27;
                
                maglet.menuWindow.setupOptions(
                    instructionsItems
                    , 0
                    , itemCount
                    , selection
                    , 27
                    , itemCount
                    , false );
                
                break;
            case MENU_MODE_EXTRA:
                
                if( menuCode == menuMode )
                {
                    selection = maglet.lastSelectionId;
                }
                else
                {
                    // A fresh open of the extra page highlights its first entry, 34.
                    selection = 34;
                }
                
                maglet.menuWindow.setTitle( maglet.systemFont, 37 );
                
                extraItems[itemCount++] = 34;
                // Indexes are taken before the increment, so they point at the labels' own slots,
                // 1 and 2.
                volumeMenuItemIndex = itemCount;
                extraItems[itemCount++] = maglet.getVolumeLabelId();
                audioModeMenuItemIndex = itemCount;
                extraItems[itemCount++] = maglet.getAudioModeLabelId();
                extraItems[itemCount++] = 27;
                
                maglet.menuWindow.setupOptions( 
                    extraItems
                    , 0
                    , itemCount
                    , selection
                    , 27
                    , itemCount
                    , true );
                
                break;
        }
        
        // The window shows options only, with no message body.
        maglet.menuWindow.setupMessage( maglet.systemFont, null, 0, 0 );        
        maglet.menuWindow.pack( K.windowPackPolicy );
        // Confirming an option leaves the window open, since this layer rebuilds or relabels it in
        // place.
        maglet.menuWindow.closeOnConfirmOption = false;
        
        // menuMode still holds the previous page here; from none, the window opens with transition
        // 2 starting at zero size, otherwise with transition 1 starting at the old size, both
        // passing 500.
        if( menuMode == MENU_MODE_NONE )
        {
            maglet.menuWindow.setupTransition(     
                2
                , 500
                , 0
                , 0
                , true );
        }
        else
        {
            maglet.menuWindow.setupTransition(     
                1
                , 500
                , previousWidth
                , previousHeight
                , false );
        }
        maglet.menuWindow.open( this );
        // Updated only after opening, so the checks above compare against the previous page.
        menuMode = menuCode;
    }
    
    /**
     * A game counts as resumable whenever the game-state file exists; this decides the resume
     * entry, the default selection and the overwrite prompt.
     */
    public boolean resumable()
    {
        return maglet.fileSystem.exists( RalvidorGame.FILE_ID_GAMESTATE );
    }
    
    /**
     * No handling is needed here, since paint and paintBackBuffer read the screen size on every
     * call.
     */
    public void sizeChange()
    {
        
    }

}
