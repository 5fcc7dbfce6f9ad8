/*
 * Runs the game on a full-screen canvas from one thread that startLoop starts. When flag bit
 * 0x1000 is set, keys go straight to the game, and run() loops until running is false, ticking and
 * repainting each pass while rendering is true. Without that bit, run() waits up to waitTime ms,
 * or until a key release wakes it, then sends one command to the game. hideNotify and showNotify
 * clear the key state and pause or resume rendering.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
    implements Runnable
{

    private DerSchuhDesManitu game;
    private int waitTime;
    private int flags;
    public boolean running;
    public boolean rendering;
    private long lastFrameTime;

    public GameCanvas(DerSchuhDesManitu game, int waitTime, int flags)
    {
        this.game = game;
        this.waitTime = waitTime;
        this.flags = flags;
        setFullScreenMode(true);
        setFullScreenMode(true);
    }

    public void startLoop(boolean running, boolean rendering)
    {
        this.running = running;
        this.rendering = rendering;
        new Thread(this).start();
    }

    public void paint(Graphics g)
    {
        game.paintScreen(g);
    }

    protected void keyPressed(int key)
    {
        if ((flags & 0x1000) != 0) game.handleKey(key);
    }

    protected void keyRepeated(int i)
    {
    }

    protected void keyReleased(int key)
    {
        // Outside loop mode, a key release ends the wait early and sets flags to 4, so run() sends
        // 0x404 instead of 0x400 combined with the constructor's flags.
        if ((flags & 0x1000) != 0) game.releaseKey(key); else
        {
            flags = 4;
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    public void run()
    {
        if ((flags & 0x1000) != 0)
        {
            do
            {
                if (rendering)
                {
                    game.onTick();
                    repaint();
                    serviceRepaints();
                }
                // Keeps each pass to at least 125 ms: a pass that took 40 ms sleeps 85 ms. Since
                // lastFrameTime starts at 0, the first pass never sleeps.
                long diff = System.currentTimeMillis() - lastFrameTime;
                if (diff < 125L)
                    try
                    {
                        Thread.sleep(125L - diff);
                    }
                    catch (Exception ex) { }
                lastFrameTime = System.currentTimeMillis();
            } while (running);
            return;
        }
        synchronized (this)
        {
            try
            {
                wait(waitTime);
            }
            catch (Exception ex) { }
        }
        game.handleCommand(0x400 | flags, false);
    }

    public void hideNotify()
    {
        game.keyState = 0;
        // Only a running game is paused here; the loop keeps going but skips ticks until
        // showNotify sets rendering again.
        if (game.isGameRunning())
        {
            game.overlayOpen = true;
            rendering = false;
            game.setInputMode(0xc9);
        }
    }

    public void showNotify()
    {
        game.keyState = 0;
        game.overlayOpen = false;
        rendering = true;
    }
}
