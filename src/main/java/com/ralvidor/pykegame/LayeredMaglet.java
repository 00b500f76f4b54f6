/*
 * Keeps an ordered Vector of layers, bottom first, and routes lifecycle, key and pointer events,
 * ticks and painting through it. Painting starts at the topmost exclusive layer. The cached
 * full-screen back buffer is redrawn only when a push or removal has flagged it; then each visible
 * layer paints in turn, and the top layer's soft-key labels are drawn last. Ticks go from the top
 * down until a layer without keepTick. A key-down goes to the topmost layer that takes key events,
 * and the release returns to that same layer if it is still on the stack. The subclass's pre and
 * post hooks bracket every event.
 */
package com.ralvidor.pykegame;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralvidor.Window;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * The layer stack: routes events to the layers, paints them over a full-screen back
 * buffer and ticks them. The game handles events through the pre/post hooks and
 * translates keys with get_game_key.
 */
public abstract class LayeredMaglet extends Maglet
{
    /**
     * Longest step handed to layers: a longer gap, such as after a pause, is clipped to 100 ms,
     * while the unclipped value stays in delta_time_without_crop.
     */
    public static final int MAX_TICK_MS = 100;

    public Vector layers = new Vector();
    /**
     * The layer that got the last key or pointer down, so its release reaches it even if another
     * layer has since taken key focus.
     */
    public RalvidorLayer keyDownLayer;

    public RalvidorImage fullscreenBackbuffer;
    public RalvidorGraphics fullscreenBackbufferGraphics;
    public boolean repaintFullscreenBackbuffer;
    public int lastGetGameKeyRepeat;
    public int delta_time_without_crop;

    public abstract void init_maglet_services(int step);
    public abstract int getNumberOfInitSteps();
    public abstract void pre_process_event(int event_code, int p1, int p2, Object payload);
    public abstract void post_process_event(int event_code, int p1, int p2, Object payload);
    public abstract int get_game_key(int event_code, int p1, int p2, Object payload);

    public int get_width()
    {
        return canvas.getWidth();
    }

    public int get_height()
    {
        return canvas.getHeight();
    }

    public void push_layer(RalvidorLayer layer, boolean exclusive, boolean keepTick,
        boolean keepUpdate, boolean keyEvents, byte layerAlignment)
    {
        // Removing first means pushing a layer that is already on the stack moves it to the top
        // instead of adding it twice.
        layers.removeElement(layer);
        layer.exclusive = exclusive;
        layer.keepTick = keepTick;
        layer.keepUpdate = keepUpdate;
        layer.keyEvents = keyEvents;
        layers.addElement(layer);
        repaintFullscreenBackbuffer = true;
    }

    public void remove_layer(RalvidorLayer layer, boolean fade)
    {
        layers.removeElement(layer);
        // The set of visible layers may have changed, so the back buffer is rebuilt on the next
        // paint.
        repaintFullscreenBackbuffer = true;
    }

    /** Removes every layer; the root layers are destroyed and the windows closed without callbacks. */
    public void remove_all_layers()
    {
        // Works on a copy, top layer first, and only then empties the Vector.
        RalvidorLayer[] all = snapshot();
        for (int i = all.length - 1; i >= 0; --i)
        {
            if (all[i] instanceof Window)
                ((Window)all[i])._close();
            else
                all[i].destroy();
        }
        layers.removeAllElements();
        keyDownLayer = null;
    }

    public boolean is_layer_visible(RalvidorLayer layer)
    {
        return layer != null && layers.indexOf(layer) >= firstVisible();
    }

    public boolean is_layer_on_top(RalvidorLayer layer)
    {
        return !layers.isEmpty() && layers.lastElement() == layer;
    }

    public void shutdown_application()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Forgets the time spent since the last tick (after a slow operation such as saving). */
    public void consume_delta_time()
    {
        // Resetting lastTickTime makes the next tick's dt count only from now.
        lastTickTime = currentTimeMillis();
    }

    public RalvidorLayer[] snapshot()
    {
        RalvidorLayer[] all = new RalvidorLayer[layers.size()];
        layers.copyInto(all);
        return all;
    }

    /** Index of the lowest layer that is drawn: the top exclusive layer. */
    public int firstVisible()
    {
        // The loop stops above index 0, so the bottom layer is the fallback and its exclusive flag
        // is never checked.
        for (int i = layers.size() - 1; i > 0; --i)
        {
            if (((RalvidorLayer)layers.elementAt(i)).exclusive)
                return i;
        }
        return 0;
    }

    public RalvidorLayer keyLayer()
    {
        for (int i = layers.size() - 1; i >= 0; --i)
        {
            RalvidorLayer l = (RalvidorLayer)layers.elementAt(i);
            if (l.keyEvents)
                return l;
        }
        return null;
    }

    public void tick(int ms)
    {
        if (!initialized)
            return;
        delta_time_without_crop = ms;
        ms = Math.min(ms, MAX_TICK_MS);
        // A copy is walked so layers can push or remove layers during their tick. The contains
        // check skips a layer removed in the meantime, but that layer's keepTick still decides
        // whether lower layers tick. For example, with a stack of board and a window without
        // keepTick, only the window ticks.
        RalvidorLayer[] all = snapshot();
        for (int i = all.length - 1; i >= 0; --i)
        {
            if (layers.contains(all[i]))
                all[i].tick(ms);
            if (!all[i].keepTick)
                break;
        }
    }

    public synchronized void event(int event_code, int p1, int p2, Object payload)
    {
        if (!initialized)
            return;
        pre_process_event(event_code, p1, p2, payload);

        // top and target are read after the pre hook, so any layer change the hook makes already
        // counts.
        RalvidorLayer top = layers.isEmpty() ? null : (RalvidorLayer)layers.lastElement();
        RalvidorLayer target = keyLayer();
        int key;

        switch (event_code)
        {
        case 1:
            paint((RalvidorGraphics)payload);
            break;

        case 2:
            RalvidorLayer[] all = snapshot();
            for (int i = 0; i < all.length; ++i)
                all[i].sizeChange();
            break;

        case 5:
            if (top != null)
                top.pause();
            break;

        case 6:
            if (top != null)
                top.resume();
            break;

        case 8:
        case 9:
        case 21:
        case 23:
            key = get_game_key(event_code, p1, p2, payload);
            keyDownLayer = target;
            // key_down is delivered lastGetGameKeyRepeat times with the translated key; when that
            // is 0, the layer gets nothing.
            for (int i = 0; target != null && i < lastGetGameKeyRepeat; ++i)
                target.key_down(key, p1);
            break;

        case 10:
        case 22:
            // A key release is translated with the press code 8, so it maps to the same game key
            // as its press.
            key = get_game_key(event_code == 10 ? 8 : 22, p1, p2, payload);
            if (keyDownLayer != null)
                target = layers.contains(keyDownLayer) ? keyDownLayer : null;
            keyDownLayer = null;
            if (target != null)
                target.key_up(key, p1);
            break;
        }

        post_process_event(event_code, p1, p2, payload);
    }

    public void paint(RalvidorGraphics g)
    {
        RalvidorLayer[] all = snapshot();
        int first = firstVisible();

        if (fullscreenBackbuffer != null)
        {
            if (repaintFullscreenBackbuffer)
            {
                repaintFullscreenBackbuffer = false;
                // Back-buffer content is painted bottom to top, starting from the first visible
                // layer.
                for (int i = first; i < all.length; ++i)
                    all[i].paintBackBuffer(fullscreenBackbufferGraphics);
            }
            fullscreenBackbuffer.draw(g, 0, 0);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, get_width(), get_height());
        }

        for (int i = first; i < all.length; ++i)
        {
            // The clip is reset before each layer so that one layer's clip cannot cut off
            // another's drawing.
            g.setClip(0, 0, get_width(), get_height());
            all[i].paint(g);
        }

        if (all.length > 0)
        {
            RalvidorLayer top = all[all.length - 1];
            // The labels are drawn straight on the underlying MIDP Graphics in the small bold
            // system font, over everything else.
            Graphics mg = g.g;
            mg.setClip(0, 0, get_width(), get_height());
            mg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            mg.setColor(0xFFFFFF);
            if (top.left_softkey_label != null)
                mg.drawString(top.left_softkey_label, 0, get_height(), Graphics.BOTTOM | Graphics.LEFT);
            if (top.right_softkey_label != null)
                mg.drawString(top.right_softkey_label, get_width(), get_height(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
