package unnamed;

import com.renbetro.micromachines.MicroMachines;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** A headless phone for the tests: MicroEmulator's MIDP with records kept in memory. */
final class Phone {

    /**
     * Built once and reused by every test; start replaces only its record store.
     */
    private static Common common;

    private Phone() {
    }

    /** A new game as MicroMachines.startApp makes it, on a phone with empty storage. */
    static GameCanvas start() throws Exception {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final InputMethod input = new J2SEInputMethod();
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    // Every call on the display component does nothing and returns null, so
                    // nothing is shown.
                    return (DisplayComponent) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                            new Class[]{DisplayComponent.class}, (proxy, method, args) -> null);
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                // Reports every platform request as not handled.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            common.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        // A new memory store each start gives empty storage; restart keeps the current one.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // Same height as the rows menu scans.
        screen = Image.createImage(176, 182);
        return restart();
    }

    /** The game started again on the same storage, through its splash screens to the menu. */
    static GameCanvas restart() {
        // splashStep is static and would carry over from the previous test.
        GameCanvas.splashStep = 0;
        GameCanvas canvas = new GameCanvas(new MicroMachines());
        canvas.nextState();
        canvas.nextState();
        for (int i = 0; i < 5; i++) {
            GameCanvas.splashTime = 1L; // as if each splash screen had been up for its 1.5 s
            canvas.paint(screen.getGraphics());
        }
        return canvas;
    }

    /** One frame: the MIDlet's tick, then the paint it asks for. */
    static void frame(GameCanvas canvas) {
        canvas.nextState();
        canvas.paint(screen.getGraphics());
    }

    /** Presses and releases a key given as a game action or a digit's code. */
    static void press(GameCanvas canvas, int key) {
        // MIDP game actions are small numbers, while digit key codes start at 48 for "0", so 48
        // and up are taken as key codes.
        int code = key >= 48 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        // One frame between press and release, so the game sees the key held for one tick.
        frame(canvas);
        canvas.keyReleased(code);
    }

    /** Runs frames with the player steering until the race is over, then lets go of the keys. */
    static void driveToTheEnd(GameCanvas canvas) {
        // The 5000-frame cap ends the loop if the race never finishes.
        for (int i = 0; i < 5000 && canvas.state == GameCanvas.stateGame; i++) {
            steer(canvas);
            frame(canvas);
        }
        // Lets go of the keys so steering does not carry into the results screen.
        canvas.keyMask = 0;
        frame(canvas);
    }

    /** The texts of the menu's labels, top to bottom. */
    static String menu() {
        StringBuffer s = new StringBuffer();
        // Scanning rows in order sorts labels top to bottom; labels sharing a row keep array
        // order.
        for (int y = 0; y < 182; y++) {
            for (int i = 0; i < GameCore.labels.length; i++) {
                Label l = GameCore.labels[i];
                if (l != null && l.drawY == y) {
                    s.append(l.text).append(l == GameCore.selectedLabel ? "*" : "").append('|');
                }
            }
        }
        return s.toString();
    }

    static Image screen;

    /** Steers the player toward the path ahead, as a person keeping to the road would. */
    static void steer(GameCanvas canvas) {
        Racer car = Game.racers[0];
        // Aims 70 segments ahead; findTrackPoint leaves the point in Racer.pathX and pathY.
        Racer.findTrackPoint(car.segment + 70, car.level);
        // Car positions are path units shifted left by 5, so >> 5 brings them to the path's scale.
        int turn = Racer.angleOf(Racer.pathX - (car.posX >> 5), Racer.pathY - (car.posY >> 5)) - car.getFacing();
        // Wraps the difference of two 32-step angles into -16..15, e.g. 30 becomes (78 % 32) - 16
        // = -2.
        turn = (turn + 48) % 32 - 16;
        // Turns of one step or less are let go to keep the car from weaving.
        canvas.keyMask = turn > 1 ? 1 : turn < -1 ? 2 : 0;
    }
}
