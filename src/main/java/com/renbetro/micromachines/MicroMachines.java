/*
 * Runs the game's main loop and ties the platform lifecycle to the canvas. The first startApp
 * builds the canvas, shows it and starts a thread on this object's run. Later calls after pauseApp
 * only turn painting back on. The loop runs passes of about 40 ms and calls game.nextState on each
 * pass once frameCount passes 10. Both run and setThrottle write frameCount, so setThrottle delays
 * the next state step.
 */
package com.renbetro.micromachines;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCore;

public class MicroMachines extends MIDlet implements Runnable {

    private GameCanvas game;

    public int frameCount;
    public int counter;
    public boolean running;
    public long startTime;
    public int state;

    public MicroMachines() {
        running = true;
        frameCount = 0;
        counter = 0;
        state = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * game being null marks the first start; after that, pauseApp has left the canvas in place, so
     * only painting, the pause flag and the menu are restored.
     */
    public void startApp() {
        if (game == null) {
            game = new GameCanvas(this);
            Display display = Display.getDisplay(this);
            display.setCurrent(game);
            game.display = display;
            game.resumePainting();
            game.startThread();
        } else {
            game.resumePainting();
            GameCore.paused = false;
            if (game.state == GameCanvas.stateMenu) {
                GameCore.resumeMenu();
            }
        }
    }

    public void pauseApp() {
        game.active = false;
        game.pausePainting();
        game.setSuspended(true);
    }

    public void destroyApp(boolean flag) {
        game.quit();
    }

    public void run() {
        try {
            long timeslice = 40;
            while (running) {
                long start = System.currentTimeMillis();
                // frameCount starts at 0, so passes 0 to 10 only count up and nextState first runs
                // on the twelfth pass; after that it runs on every pass.
                if (frameCount > 10) {
                    game.nextState();
                }
                frameCount++;

                // Waits out the rest of the 40 ms slot; a pass that overran only yields, so the
                // next pass starts at once.
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < timeslice) {
                    synchronized (this) {
                        wait(timeslice - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * Example: throttle 3 sets frameCount to 7, and the loop's increment then skips nextState
     * until frameCount is back above 10.
     */
    public void setThrottle(int throttle) {
        frameCount = 10 - throttle;
    }
}
