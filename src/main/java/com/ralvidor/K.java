/*
 * Holds the game's configuration as public static fields: image and MIDI resource paths, font,
 * window and sprite indices, window sizes scaled to the screen, a per-fish table and level counts.
 * set(game) fills every field and must run before anything reads them, since until then ints read
 * 0, booleans false and references null. Some fields are derived inside set from fields assigned
 * earlier in the same call, so the order of its assignments matters. The two filename builders map
 * a flat level index or a track index to a resource path and read none of the fields.
 */
package com.ralvidor;

/**
 * Game specific configuration values, filled in by {@link #set(RalvidorGame)}.
 */
public class K {

    /**
     * statusFont and tikiFont copy this value once inside set, so changing systemFont afterwards
     * does not change them.
     */
    public static int systemFont;
    public static int systemWindow;
    public static int boxFont;
    public static String boxLock1;
    public static String boxLock2;
    public static String boxStone1;
    public static String boxStone2;
    public static String boxStone0;
    public static int boxFontSelected;  //used to draw the selected box
    public static String swapVertical;
    public static String swapHorizontal;
    public static String swapUpLeftDownRight;
    public static String swapUpRightDownLeft;
    public static String linkBox;
    public static String linkVertical;
    public static String linkHorizontal;
    public static String linkUpLeftDownRight;
    public static String linkUpRightDownLeft;
    public static int statusFont;
    public static int tikiFont;
    public static int statusBarTileWidth;
    public static int statusBarRow1Y;
    public static int statusBarRow2Y;
    public static int tikiMouthY; //where the status bar mouth is placed vertically
    public static String statusBar;
    public static String bonusWordIndicatorFound;
    public static String bonusWordIndicatorNotFound;
    public static String wordValidLight;
    public static String wordInvalidLight;
    public static String wordPartialLight;
    public static String tikiBackground;
    public static String tikiPoleBase;
    public static String tikiPoleTop;
    public static String tikiPolePart1;
    public static String tikiPolePart2;
    public static String tikiPolePart3;
    public static String tikiTextPlate;
    public static String arrowLeft;
    public static String arrowRight;
    public static String arrowUp;
    public static String arrowDown;

    public static int spriteBubble;
    public static int spriteBubbleDefaultSeq;
    public static int spriteBubble2;
    public static int spriteBubble2DefaultSeq;
    public static int spriteCursor;
    public static int spriteCursorSeq;
    public static int spriteExplosion;
    public static int spriteExplosionSeq;

    public static String title;
    public static String textPlate;
    public static String tileset;
    public static int tileW;
    public static int tileH;

    public static int helpWindowWidth;
    public static int helpWindowHeight;
    public static int systemWindowWidth;
    public static int systemWindowHeight;
    public static int standardWindowWidth;
    public static int standardWindowHeight;
    /**
     * Read by set to derive windowPackPolicy; set assigns 2.
     */
    public static int windowPolicy;
    /**
     * Derived once in set as windowPolicy != 0, so it is true with the shipped value and does not
     * follow later changes to windowPolicy.
     */
    public static boolean windowPackPolicy;
    public static int loadingSprite;
    public static int loadingSpriteSeq;

    /**
     * Total level count, 150 after set (100 standard, 25 bonus, 25 challenge), matching the three
     * index ranges that getLevelFilename accepts.
     */
    public static int numberOfLevel;
    /**
     * Ends at 2 after set; getLevelFilename takes a mode argument but builds its name from the
     * level alone.
     */
    public static int modeCount;
    //the icon that corresponds to this menu's selection
    public static String menuSelectionIcon;

    /**
     * Built up by set as each group of sounds is assigned: 1 + 4 + 6 + 2 = 13.
     */
    public static int maxNumberOfLoadedAudioFile;

    public static String titleMusic;
    /**
     * Ends at 3 after set; with getBackgroundMusicFilename, indices 0 to 2 give "/track01.mid" to
     * "/track03.mid".
     */
    public static int numberOfBackgroundMusic;
    public static String soundBreakStone;
    public static String soundBreakMetal;
    public static String soundSwap;
    public static String soundCompleteWord;
    public static int numberOfBombTypes;
    /**
     * Indexed 0 to numberOfBombTypes - 1; set allocates it with exactly that length.
     */
    public static String[] soundBomb;
    public static String soundNewFish;
    public static String soundPartialFish;

    /**
     * Length of the five parallel fish arrays below; entry i of each array describes the same
     * fish.
     */
    public static int numberOfFish;
    public static int[] fishSprites;
    public static int[] fishSequenceLeft;
    public static int[] fishSequenceRight;
    public static int[] fishNames;
    public static int[] fishDescriptions;

    //the background for each level
    public static String[] backgrounds;

    /**
     * Set default configuration.
     */
    public static void set(RalvidorGame game) {

        // Screen size is read once here; the window sizes below are computed from it and are not
        // recalculated if the screen size changes later.
        final int sw = game.get_width();
        final int sh = game.get_height();

        systemFont = 0;
        systemWindow = 0;
        boxFont = 2;
        boxFontSelected = 1;
        boxLock1 = "/boxlock1.png";
        boxLock2 = "/boxlock2.png";
        boxStone1 = "/boxstonemed.png";
        boxStone2 = "/boxstrongmed.png";
        boxStone0 = "/boxregmed.png";

        swapVertical = "/switchvert.png";
        swapHorizontal = "/switchhor.png";
        swapUpLeftDownRight = "/switchdiag1.png";
        swapUpRightDownLeft = "/switchdiag2.png";

        linkBox = "/connectbox.png";
        linkVertical = "/connectvert.png";
        linkHorizontal = "/connecthor.png";
        linkUpLeftDownRight = "/connectdia1.png";
        linkUpRightDownLeft = "/connectdia2.png";

        statusFont = systemFont;
        tikiFont = systemFont;
        statusBarTileWidth = 12;
        statusBarRow1Y = 5;
        statusBarRow2Y = 24;
        tikiMouthY = 28;
        statusBar = "/scoreboard.png";
        bonusWordIndicatorFound = "/bonuson.png";
        bonusWordIndicatorNotFound = "/bonusoff.png";
        wordValidLight = "/greenindicator.png";
        wordInvalidLight = "/redindicator.png";
        wordPartialLight = "/whiteindicator.png";
        tikiBackground = "/tikibacktile.png";
        tikiPoleBase = "/tikiBottom.png";
        tikiPoleTop = "/tiki1.png";
        tikiPolePart1 = "/tiki2.png";
        tikiPolePart2 = "/tiki3.png";
        tikiPolePart3 = "/tiki4.png";
        tikiTextPlate = "/tikimouth.png";
        arrowLeft = "/leftarrowgold.png";
        arrowRight = "/rightarrowgold.png";
        arrowUp = "/uparrowgold.png";
        arrowDown = "/downarrowgold.png";

        loadingSprite = 7;
        loadingSpriteSeq = 1;
        spriteBubble = 1;
        spriteBubbleDefaultSeq = 0;
        spriteBubble2 = 5;
        spriteBubble2DefaultSeq = 0;
        spriteExplosion = 34;
        spriteExplosionSeq = 0;

        title = "/title.png";
        textPlate = "/pressanykey.png";
        tileset = "/backgroundtiles.png";
        tileW = 20;
        tileH = 20;

        spriteCursor = 8;
        spriteCursorSeq = 0;

        // The multiplication comes before the division so integer arithmetic keeps the fraction; 7
        // / 10 alone would be 0. For a 240 x 320 screen: help window 168 x 192, system window 204
        // x 272, standard window 216 x 288.
        helpWindowWidth = sw * 7 / 10;
        helpWindowHeight = sh * 6 / 10;
        systemWindowWidth = sw * 85 / 100;
        systemWindowHeight = sh * 85 / 100;
        standardWindowWidth = sw * 9 / 10;
        standardWindowHeight = sh * 9 / 10;

        menuSelectionIcon = "/starfish.png";

        windowPolicy = 2;

        // Must come after windowPolicy is assigned, otherwise it would read the earlier value (0
        // on a first call) and become false.
        windowPackPolicy = windowPolicy != 0;

        numberOfFish = 30;
        // All five arrays are sized from numberOfFish, so the fish blocks below can fill at most
        // that many entries; a 31st block would throw ArrayIndexOutOfBoundsException unless
        // numberOfFish is raised first.
        fishSprites = new int[numberOfFish];
        fishSequenceLeft = new int[numberOfFish];
        fishSequenceRight = new int[numberOfFish];
        //the id for the strings used to describe each fish
        fishNames = new int[numberOfFish];
        fishDescriptions = new int[numberOfFish];

        // Running fish index: each block writes slot nf in all five arrays, then advances it. The
        // 30 blocks fill indices 0 to 29, so nf ends equal to numberOfFish.
        int nf = 0;
        // In every entry the left sequence is 0 and the right sequence is 1; only the sprite, name
        // id and description id differ.
        fishSprites[nf] = 7;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 150;
        fishDescriptions[nf] = 116;
        nf++;

        fishSprites[nf] = 30;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 151;
        fishDescriptions[nf] = 117;
        nf++;

        fishSprites[nf] = 6;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 152;
        fishDescriptions[nf] = 118;
        nf++;

        fishSprites[nf] = 24;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 153;
        fishDescriptions[nf] = 119;
        nf++;

        fishSprites[nf] = 31;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 154;
        fishDescriptions[nf] = 120;
        nf++;

        fishSprites[nf] = 28;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 155;
        fishDescriptions[nf] = 121;
        nf++;

        fishSprites[nf] = 2;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 156;
        fishDescriptions[nf] = 122;
        nf++;

        fishSprites[nf] = 10;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 157;
        fishDescriptions[nf] = 123;
        nf++;

        fishSprites[nf] = 14;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 158;
        fishDescriptions[nf] = 124;
        nf++;

        fishSprites[nf] = 19;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 159;
        fishDescriptions[nf] = 125;
        nf++;

        fishSprites[nf] = 22;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 160;
        fishDescriptions[nf] = 126;
        nf++;

        fishSprites[nf] = 16;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 161;
        fishDescriptions[nf] = 127;
        nf++;

        fishSprites[nf] = 23;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 162;
        fishDescriptions[nf] = 128;
        nf++;

        fishSprites[nf] = 29;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 163;
        fishDescriptions[nf] = 129;
        nf++;

        fishSprites[nf] = 18;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 164;
        fishDescriptions[nf] = 130;
        nf++;

        fishSprites[nf] = 3;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 165;
        fishDescriptions[nf] = 131;
        nf++;

        fishSprites[nf] = 21;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 166;
        fishDescriptions[nf] = 132;
        nf++;

        fishSprites[nf] = 27;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 167;
        fishDescriptions[nf] = 133;
        nf++;

        fishSprites[nf] = 15;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 168;
        fishDescriptions[nf] = 134;
        nf++;

        fishSprites[nf] = 4;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 169;
        fishDescriptions[nf] = 135;
        nf++;

        fishSprites[nf] = 11;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 170;
        fishDescriptions[nf] = 136;
        nf++;

        fishSprites[nf] = 17;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 171;
        fishDescriptions[nf] = 137;
        nf++;

        fishSprites[nf] = 9;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 172;
        fishDescriptions[nf] = 138;
        nf++;

        fishSprites[nf] = 26;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 174;
        fishDescriptions[nf] = 140;
        nf++;

        fishSprites[nf] = 32;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 175;
        fishDescriptions[nf] = 141;
        nf++;

        fishSprites[nf] = 25;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 176;
        fishDescriptions[nf] = 142;
        nf++;

        fishSprites[nf] = 20;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 177;
        fishDescriptions[nf] = 143;
        nf++;

        fishSprites[nf] = 12;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 178;
        fishDescriptions[nf] = 144;
        nf++;

        fishSprites[nf] = 13;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 179;
        fishDescriptions[nf] = 145;
        nf++;

        fishSprites[nf] = 33;
        fishSequenceLeft[nf] = 0;
        fishSequenceRight[nf] = 1;
        fishNames[nf] = 181;
        fishDescriptions[nf] = 147;
        nf++;

        // music settings
        numberOfBackgroundMusic = 0;
        titleMusic = "/theme.mid";
        numberOfBackgroundMusic = 3;

        // Starts at 1 for titleMusic, which is assigned just above.
        maxNumberOfLoadedAudioFile = 1; //for the title music
        soundBreakStone = "/stone.mid";
        soundBreakMetal = "/metal.mid";
        soundSwap = "/swap.mid";
        soundCompleteWord = "/word.mid";
        // Adds 4 for the four sound paths assigned just above.
        maxNumberOfLoadedAudioFile += 4;

        numberOfBombTypes = 6;
        // Sized from numberOfBombTypes, so the six indexed assignments below fill it exactly.
        soundBomb = new String[numberOfBombTypes];
        soundBomb[0] = "/1firework.mid";
        soundBomb[1] = "/2grenade.mid";
        soundBomb[2] = "/3dynamite.mid";
        soundBomb[3] = "/4bomb.mid";
        soundBomb[4] = "/5timebomb.mid";
        soundBomb[5] = "/6nuke.mid";

        // Adds one per bomb sound, bringing the count to 11.
        maxNumberOfLoadedAudioFile += numberOfBombTypes;

        soundNewFish = "/new_fish.mid";
        soundPartialFish = "/partial_fish.mid";

        // Adds 2 for the two fish sounds, giving a final count of 13.
        maxNumberOfLoadedAudioFile += 2;

        // end music settings

        // start level settings

        // standard levels
        numberOfLevel = 100;

        // bonus levels
        numberOfLevel += 25;

        // challenge levels
        numberOfLevel += 25;

        // Ends at 2 after the increment below.
        modeCount = 1;
        modeCount++;
    }

    /**
     * Build a filename.
     */
    public static String getLevelFilename(final int level, final int mode) {

        // standard levels
        if(level < 100) {
            // Indices 0 to 99 map to 1-based names: level 0 gives "/std1.lvl" and level 99 gives
            // "/std100.lvl". A negative index also takes this branch, so -1 gives "/std0.lvl".
            return "/std" + (level + 1) + ".lvl";
        }

        // bonus levels
        int nlevel = level - 100;
        // Indices 100 to 124 arrive here as nlevel 0 to 24: level 100 gives "/bns1.lvl" and level
        // 124 gives "/bns25.lvl".
        if(nlevel < 25) {
            return "/bns" + (nlevel + 1) + ".lvl";
        }

        // challenge levels
        nlevel -= 25;
        // Indices 125 to 149 arrive here as nlevel 0 to 24: level 149 gives nlevel 24 and
        // "/chg25.lvl". Level 150 or higher falls through to null, so callers must check for null
        // before loading.
        if(nlevel < 25) {
            return "/chg" + (nlevel + 1) + ".lvl";
        }

        /* no level file for this index */
        return null;
    }

    /**
     * Build a filename for the background music (assuming it's
     * a MIDI file).
     */
    public static String getBackgroundMusicFilename(int trackIndex) {
        // A literal "0" is prefixed to the 1-based index, so index 0 gives "/track01.mid", while
        // index 9 would give "/track010.mid". Names stay two digits only for indices 0 to 8.
        return "/track0" + (trackIndex + 1) + ".mid";
    }
}
