/*
 * A modal box that an owner layer opens over itself: open pushes it onto the game's layers, and
 * closing removes it and tells the owner through window_closed. init_fully must run first because
 * it allocates the title, message and scratch buffers that every setup method writes into. After
 * setup, pack or open runs layoutMessage, which wraps the message into lineStart and lineLength
 * and decides how many option rows fit; paint and key_down then read that layout. While the
 * transition Slide counts from 0 to 1000, paint draws only a growing frame, and SELECT on an
 * option reports its id to the owner through window_confirm_option.
 */
package com.ralvidor;

import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.pykegame.WindowData;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * A layer pushed over its owner: a title, a wrapped message that scrolls and a list of
 * options (string ids). UP/DOWN move, SELECT confirms, ESCAPE picks the cancel option;
 * other key releases go to the owner as window_key_up.
 */
public class Window extends RalvidorLayer
{
    /**
     * Upper bound on wrapped lines; layoutMessage stops wrapping there, so text beyond it is not
     * shown.
     */
    public static final int MAX_LINES = 256;

    /**
     * Receives key releases, confirmed options and the close notice; set by open.
     */
    public RalvidorLayer owner;
    /**
     * Lets close run only once per open, so the owner is not told twice.
     */
    public boolean opened;

    public int fillColor, borderColor, selectionColor, border, padding;
    public int x, y, w, h, maxW, maxH;

    public Font titleFont, messageFont;
    /**
     * The text buffer is scratch space, refilled with each option label in pack and paint.
     */
    public RalvidorStringBuffer title, message, text;
    /**
     * Per wrapped line, its start offset in message.chars and its length; filled by layoutMessage.
     */
    public int[] lineStart, lineLength;
    public int lineCount, firstLine;

    public int[] optionIds;
    /**
     * optionOff is the offset of the first id in optionIds; firstOption is the first option row
     * shown when the list scrolls.
     */
    public int optionOff, optionCount, selectedIndex, cancelId, visibleCount, firstOption;
    public int selectedOptionId;
    public boolean closeOnConfirmOption;

    public int transitionType, fromW, fromH;
    public Slide transition = new Slide();

    public Window(RalvidorGame maglet)
    {
        super(maglet);
    }

    /**
     * Defaults: fill 0, border colour 0xFFFFFF, a 1 pixel border, padding 4 and the whole screen
     * as the size.
     */
    public void init_fully()
    {
        title = new RalvidorStringBuffer(64);
        message = new RalvidorStringBuffer(RalvidorGame.IO_BUFFER_SIZE);
        text = new RalvidorStringBuffer(64);
        lineStart = new int[MAX_LINES];
        lineLength = new int[MAX_LINES];
        setupFillRect(0, 0xFFFFFF, 1, 4);
        setSizeAndCenter(maglet.get_width(), maglet.get_height(), 0);
    }

    public void setupPykeWindow(WindowData data, int border)
    {
        setupFillRect(data.fill_color, data.border_color, border, 4);
        selectionColor = data.selection_color;
    }

    public void setupFillRect(int fill, int borderColor, int border, int padding)
    {
        fillColor = fill;
        this.borderColor = borderColor;
        // The selection colour follows the border colour; setupPykeWindow sets its own after this
        // call.
        selectionColor = borderColor;
        this.border = border;
        this.padding = padding;
    }

    public void setSizeAndCenter(int w, int h, int policy)
    {
        // policy is not read; maxW and maxH keep the full size so pack can shrink from it and
        // restore it.
        maxW = this.w = w;
        maxH = this.h = h;
        center();
    }

    public void center()
    {
        // For example, a 240 pixel wide screen and w 200 give x 20.
        x = (maglet.get_width() - w) / 2;
        y = (maglet.get_height() - h) / 2;
    }

    /** type 1 grows from a fromW x fromH window, type 2 from the centre, over ms. */
    public void setupTransition(int type, int ms, int fromW, int fromH, boolean unused)
    {
        transitionType = type;
        this.fromW = fromW;
        this.fromH = fromH;
        // Progress runs as per mille from 0 to 1000; paint scales the frame by it.
        transition.init(0, 1000, ms);
    }

    public void setTitle(Font font, int id)
    {
        title.clear();
        maglet.strings.append_string(id, title);
        titleFont = font;
    }

    public void setTitle(Font font, String s)
    {
        title.clear();
        // A null string hides the title: with titleFont null, titleHeight gives 0.
        titleFont = s == null ? null : font;
        if (s != null)
            title.append(s);
    }

    public void setupMessage(Font font, char[] c, int off, int len)
    {
        message.clear();
        messageFont = c == null ? null : font;
        if (c != null)
            message.append(c, off, len);
        // Drops the old wrap so stale lines are not drawn before layoutMessage runs again.
        lineCount = 0;
        firstLine = 0;
    }

    public void setuptNoOptions()
    {
        optionCount = 0;
    }

    public void setupOptions(int[] ids, int off, int count, int selectedId, int cancelId,
        int visibleCount, boolean unused)
    {
        optionIds = ids;
        optionOff = off;
        optionCount = count;
        this.cancelId = cancelId;
        this.visibleCount = visibleCount;
        firstOption = 0;
        selectedIndex = 0;
        // An id missing from the list leaves the first option selected.
        setSelection(selectedId);
    }

    public void setSelection(int id)
    {
        for (int i = 0; i < optionCount; ++i)
        {
            if (optionIds[optionOff + i] == id)
                selectedIndex = i;
        }
        updateSelectedOptionId();
    }

    public void updateSelectedOptionId()
    {
        if (optionCount > 0)
            selectedOptionId = optionIds[optionOff + selectedIndex];
        // Scrolls just enough to keep the selection visible; with visibleCount 3, firstOption 0
        // and selectedIndex 4, firstOption becomes 2.
        if (selectedIndex < firstOption)
            firstOption = selectedIndex;
        if (selectedIndex >= firstOption + visibleCount)
            firstOption = selectedIndex - visibleCount + 1;
    }

    /** The text of an option. */
    public void appendOptionText(int id, RalvidorStringBuffer buf)
    {
        maglet.strings.append_string(id, buf);
    }

    public int rowHeight()
    {
        return maglet.systemFont.line_height + 2;
    }

    public int titleHeight()
    {
        return titleFont == null ? 0 : titleFont.line_height + padding;
    }

    /** Shrinks the window to its content when shrink is set, and lays it out. */
    public void pack(boolean shrink)
    {
        // Starts from the full size on every call, so packing again does not shrink the window
        // further.
        w = maxW;
        h = maxH;
        if (shrink)
        {
            int cw = titleFont == null ? 0 : titleFont.get_chars_width(title.chars, 0, title.length);
            for (int i = 0; i < optionCount; ++i)
            {
                text.clear();
                appendOptionText(optionIds[optionOff + i], text);
                // Adds two icon widths because the label is centred and the icon sits to its left.
                cw = Math.max(cw, maglet.systemFont.get_chars_width(text.chars, 0, text.length) + iconWidth() * 2);
            }
            // Wraps at the full width to measure the widest line; the layoutMessage call after
            // center wraps again at the final width.
            layoutMessage();
            for (int i = 0; i < lineCount; ++i)
                cw = Math.max(cw, messageFont.get_chars_width(message.chars, lineStart[i], lineLength[i]));
            w = Math.min(maxW, cw + 2 * (border + padding));
            h = Math.min(maxH, contentHeight(optionCount) + 2 * (border + padding));
        }
        center();
        layoutMessage();
    }

    public int contentHeight(int rows)
    {
        return titleHeight() + (messageFont == null ? 0 : lineCount * messageFont.line_height + padding)
            + rows * rowHeight();
    }

    public int iconWidth()
    {
        return maglet.menuIcon == null ? 0 : maglet.menuIcon.getWidth() + 2;
    }

    /** Wraps the message to the window's width and fits the option rows in its height. */
    public void layoutMessage()
    {
        lineCount = 0;
        int width = w - 2 * (border + padding);
        for (int i = 0; messageFont != null && i < message.length && lineCount < MAX_LINES; )
        {
            int end = i, lastSpace = -1, lw = 0;
            while (end < message.length && message.chars[end] != '\n')
            {
                lw += messageFont.get_char_width(message.chars[end]);
                // The end > i test keeps at least one char per line, so a char wider than the line
                // cannot stall the loop.
                if (lw > width && end > i)
                    break;
                if (message.chars[end] == ' ')
                    lastSpace = end;
                ++end;
            }
            // A line cut inside the text breaks at its last space when that space lies after the
            // line start; otherwise it breaks mid-word.
            if (end < message.length && message.chars[end] != '\n' && lastSpace > i)
                end = lastSpace;
            lineStart[lineCount] = i;
            lineLength[lineCount++] = end - i;
            // Skips the newline or space at the break. With chars one unit wide and width 4, "ab
            // cd" breaks at the space: "ab", then "cd".
            i = end < message.length && (message.chars[end] == '\n' || message.chars[end] == ' ') ? end + 1 : end;
        }
        // Option rows that fit under the title and message; visibleCount is then held between 1
        // and both the option count and that space.
        int rows = (h - 2 * (border + padding) - contentHeight(0)) / rowHeight();
        if (optionCount > 0)
            visibleCount = Math.max(1, Math.min(visibleCount, Math.min(optionCount, rows)));
        updateSelectedOptionId();
    }

    /** Message lines that fit above the options. */
    public int visibleLines()
    {
        int room = h - 2 * (border + padding) - titleHeight() - padding
            - (optionCount > 0 ? visibleCount * rowHeight() : 0);
        // Needs messageFont to be set; callers check it first. The result is at least 1 even when
        // no line fits.
        return Math.max(1, room / messageFont.line_height);
    }

    public void open(RalvidorLayer owner)
    {
        this.owner = owner;
        layoutMessage();
        // Restarts the grow animation with the duration last set, on every open.
        transition.init(0, 1000, transition.duration);
        maglet.push_layer(this, false, true, true, true, (byte)0);
        opened = true;
    }

    public void close()
    {
        if (!opened)
            return;
        // Removes the layer without notifying the owner, for callers that close it themselves.
        _close();
        if (owner != null)
            owner.window_closed(this);
    }

    public void _close()
    {
        opened = false;
        maglet.remove_layer(this, false);
    }

    /** SELECT on an option: tells the owner, then closes when closeOnConfirmOption. */
    public void confirm(int index)
    {
        selectedIndex = index;
        updateSelectedOptionId();
        if (owner != null)
            owner.window_confirm_option(this, index, index, selectedOptionId);
        if (closeOnConfirmOption)
            close();
    }

    public boolean tick(int ms)
    {
        transition.tick(ms);
        return !transition.is_done();
    }

    public boolean key_down(int gameKey, int keyCode)
    {
        int d = gameKey == RalvidorGame.GAME_VK_UP ? -1 : gameKey == RalvidorGame.GAME_VK_DOWN ? 1 : 0;
        if (d != 0 && optionCount > 0)
        {
            // Wraps around, so UP on the first option selects the last.
            selectedIndex = (selectedIndex + d + optionCount) % optionCount;
            updateSelectedOptionId();
        }
        else if (d != 0 && messageFont != null)
            firstLine = Math.max(0, Math.min(firstLine + d, lineCount - visibleLines()));
        else if (gameKey == RalvidorGame.GAME_VK_SELECT && optionCount > 0)
            confirm(selectedIndex);
        else if (gameKey == RalvidorGame.GAME_VK_ESCAPE && optionCount > 0 && cancelId != -1)
        {
            // ESCAPE acts as if the cancel option had been selected and confirmed.
            setSelection(cancelId);
            confirm(selectedIndex);
        }
        else if (gameKey == RalvidorGame.GAME_VK_SELECT || gameKey == RalvidorGame.GAME_VK_ESCAPE)
            close();
        // Every key press is consumed, so layers below get none while the window is open.
        return true;
    }

    public boolean key_up(int gameKey, int keyCode)
    {
        if (owner != null)
            owner.window_key_up(this, gameKey, keyCode);
        return true;
    }

    public void paint(RalvidorGraphics g)
    {
        int t = transition.get();
        int cw = w, ch = h;
        // During the transition the frame grows from fromW x fromH (type 1) or from nothing; at t
        // 500 with type 2 and w 200, cw is 100.
        if (t < 1000)
        {
            int sw = transitionType == 1 ? fromW : 0;
            int sh = transitionType == 1 ? fromH : 0;
            cw = sw + (w - sw) * t / 1000;
            ch = sh + (h - sh) * t / 1000;
        }
        int cx = (maglet.get_width() - cw) / 2, cy = (maglet.get_height() - ch) / 2;
        g.setColor(borderColor);
        g.fillRect(cx, cy, cw, ch);
        g.setColor(fillColor);
        g.fillRect(cx + border, cy + border, cw - 2 * border, ch - 2 * border);
        // Content is drawn only once the frame has reached its full size.
        if (t < 1000)
            return;

        int left = x + border + padding, width = w - 2 * (border + padding);
        int top = y + border + padding;
        // Keeps text inside the border; the clip is not reset here.
        g.clipRect(x + border, y + border, w - 2 * border, h - 2 * border);
        if (titleFont != null)
        {
            titleFont.paint_chars(g, title.chars, 0, title.length,
                left + (width - titleFont.get_chars_width(title.chars, 0, title.length)) / 2, top);
            top += titleHeight();
        }
        if (messageFont != null)
        {
            // Shows from firstLine as many lines as fit, or fewer near the end.
            int n = Math.min(visibleLines(), lineCount - firstLine);
            for (int i = 0; i < n; ++i)
                messageFont.paint_chars(g, message.chars, lineStart[firstLine + i], lineLength[firstLine + i],
                    left, top + i * messageFont.line_height);
            paintArrows(g, firstLine > 0, firstLine + n < lineCount, top, top + n * messageFont.line_height);
            top += n * messageFont.line_height + padding;
        }
        for (int i = firstOption; i < optionCount && i < firstOption + visibleCount; ++i)
        {
            text.clear();
            appendOptionText(optionIds[optionOff + i], text);
            int tw = maglet.systemFont.get_chars_width(text.chars, 0, text.length);
            int tx = left + (width - tw) / 2;
            if (i == selectedIndex)
            {
                g.setColor(selectionColor);
                g.fillRect(left, top, width, rowHeight());
                if (maglet.menuIcon != null)
                    maglet.menuIcon.draw(g, tx - iconWidth(), top + (rowHeight() - maglet.menuIcon.getHeight()) / 2);
            }
            maglet.systemFont.paint_chars(g, text.chars, 0, text.length, tx, top + 1);
            top += rowHeight();
        }
        if (optionCount > 0)
            paintArrows(g, firstOption > 0, firstOption + visibleCount < optionCount,
                top - visibleCount * rowHeight(), top);
    }

    public void paintArrows(RalvidorGraphics g, boolean up, boolean down, int top, int bottom)
    {
        RalvidorImage a = maglet.arrowUp, b = maglet.arrowDown;
        if (up && a != null)
            a.draw(g, x + w - border - a.getWidth(), top);
        if (down && b != null)
            b.draw(g, x + w - border - b.getWidth(), bottom - b.getHeight());
    }
}
