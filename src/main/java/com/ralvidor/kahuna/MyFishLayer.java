/*
 * Shows each freed fish swimming back and forth over a tiled background, with one fish outlined
 * and its name drawn at the top. LEFT and RIGHT cycle the outline, SELECT opens the fish's
 * description and escape returns to the main menu. init runs in two steps: it loads the tileset,
 * then builds parallel sprite, slide and direction arrays sized by the freed-fish count from
 * Score. tick moves every fish, and when one reaches its destination it reverses the fish and
 * sends it back from where it stopped.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Slide2D;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * "My Fish": the freed fish swim across the screen; LEFT/RIGHT pick one, SELECT shows its
 * description, the left soft key returns to the main menu.
 */
public class MyFishLayer extends RalvidorLayer
{
    public int fishCount;
    public int selected;
    public Spr[] fish;
    public Slide2D[] pos;
    public boolean[] right;
    public RalvidorImage tiles;

    public MyFishLayer(RalvidorGame maglet)
    {
        super(maglet);
        left_softkey_label = " Back";
    }

    public int getNumberOfInitSteps()
    {
        return 2;
    }

    public void init(int step)
    {
        if (step == 0)
            tiles = RalvidorGame.loadRalvidorImage(K.tileset);
        else
        {
            // The count also bounds the indexes into K.fishSprites and the sequence tables, so
            // fish i always uses the i-th entry of each.
            fishCount = RalvidorGame.cheatSeeAllFish ? K.numberOfFish : maglet.score.getNumberOfFreedFishes();
            fish = new Spr[fishCount];
            pos = new Slide2D[fishCount];
            right = new boolean[fishCount];
            for (int i = 0; i < fishCount; ++i)
            {
                fish[i] = new Spr(maglet.slic, K.fishSprites[i]);
                pos[i] = new Slide2D();
                // Even-indexed fish start facing right and odd ones face left; each fish starts at
                // a random x across the screen width.
                right[i] = (i % 2) == 0;
                swim(i, (RalvidorGame.rand() % maglet.get_width()));
            }
        }
    }

    /** Starts fish i from x towards the edge it faces. */
    public void swim(int i, int x)
    {
        int w = maglet.get_width();
        // Rows are spread evenly from y 30 over height - 80 pixels. With height 320 and 4 fish, i
        // * 240 / 4 gives y 30, 90, 150 and 210. Math.max keeps the divisor at least 1.
        int y = 30 + i * (maglet.get_height() - 80) / Math.max(fishCount, 1);
        int to = right[i] ? w - fish[i].get_curr_frame_w() : 0;
        fish[i].setSeq(right[i] ? K.fishSequenceRight[i] : K.fishSequenceLeft[i]);
        // The last argument is 20 plus 40 per pixel of distance, so a 100-pixel swim passes 4020.
        pos[i].init(x, y, to, y, 20 + Math.abs(to - x) * 40);
    }

    public void show()
    {
        if (fishCount == 0)
            maglet.showSystemMessage("No fish is free yet. Every 5 levels you solve free a fish.", this, 34);
        else if (maglet.showMostRecentUnlockedFish)
        {
            // Outlines the newest fish, the last in freed order, and clears the flag that
            // ScoreWindow sets, so the jump happens only once.
            selected = fishCount - 1;
            maglet.showMostRecentUnlockedFish = false;
            maglet.saveSettings();
        }
    }

    /** With no fish free, closing the message returns to the main menu. */
    public void window_closed(com.ralvidor.Window window)
    {
        if (fishCount == 0)
            maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_MAIN_MENU);
    }

    public void destroy()
    {
        for (int i = 0; i < fishCount; ++i)
            fish[i].destroy();
    }

    public boolean tick(int ms)
    {
        for (int i = 0; i < fishCount; ++i)
        {
            fish[i].calc(ms);
            pos[i].tick(ms);
            // Arriving at the destination flips the direction and restarts the swim from the
            // current x toward the opposite edge.
            if (pos[i].getX() == pos[i].getDestinationX())
            {
                right[i] = !right[i];
                swim(i, pos[i].getX());
            }
        }
        return true;
    }

    public void paintBackBuffer(RalvidorGraphics g)
    {
        // Covers the whole screen with the tileset image in the back buffer, which the layer stack
        // redraws only when it is flagged.
        for (int y = 0; y < maglet.get_height(); y += K.tileH)
            for (int x = 0; x < maglet.get_width(); x += K.tileW)
                tiles.draw(g, x, y);
    }

    public void paint(RalvidorGraphics g)
    {
        for (int i = 0; i < fishCount; ++i)
        {
            fish[i].paint(g, pos[i].getX(), pos[i].getY());
            if (i == selected)
            {
                g.setColor(0xFFFF00);
                g.drawRect(pos[i].getX() - 2, pos[i].getY() - 2,
                    fish[i].get_curr_frame_w() + 3, fish[i].get_curr_frame_h() + 3);
            }
        }
        if (fishCount > 0)
        {
            RalvidorStringBuffer b = RalvidorStringBuffer.global_buffer;
            b.clear();
            // The global buffer is shared, so it is cleared before the name is appended.
            maglet.strings.append_string(K.fishNames[selected], b);
            maglet.systemFont.paint_chars(g, b.chars, 0, b.length,
                (maglet.get_width() - maglet.systemFont.get_chars_width(b.chars, 0, b.length)) / 2, 4);
        }
    }

    public boolean key_down(int gameKey, int keyCode)
    {
        // Escape is checked before the empty test, so it still works when no fish is free.
        if (gameKey == RalvidorGame.GAME_VK_ESCAPE)
            maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_MAIN_MENU);
        else if (fishCount == 0)
            return false;
        else if (gameKey == RalvidorGame.GAME_VK_LEFT || gameKey == RalvidorGame.GAME_VK_RIGHT)
            selected = (selected + (gameKey == RalvidorGame.GAME_VK_LEFT ? fishCount - 1 : 1)) % fishCount;
        else if (gameKey == RalvidorGame.GAME_VK_SELECT)
            maglet.showSystemMessage(K.fishDescriptions[selected], this, K.fishNames[selected]);
        return true;
    }
}
