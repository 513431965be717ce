package unnamed;

import com.renbetro.micromachines.MicroMachines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Everything around the race: settings and records on the RecordStore, resources, sound, keys,
 * the menus drawn by Label, and the results. It extends Game, so the race's statics are reached
 * as GameCore.x as well.
 */
public class GameCore extends Game {

    public static GameCanvas canvas;
    public static MicroMachines midlet;
    public static boolean paused;
    public static boolean pauseBlocked;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int[] keyCodes;
    public static int pendingInput = -1;
    public static Player[] players = new Player[10];
    public static int music = -1;
    public static int ticks;

    public static Label[] labels = new Label[24];
    public static int activeGroup;
    public static Label selectedLabel;

    static Image menuImage;
    static Graphics menuGraphics;
    static Font font;
    static int[] trackIds;

    static final int MENU_BACKGROUND = 0x102040;
    static final int MAIN = 0, TRACKS = 1, HISCORES = 2, OPTIONS = 3, NICK = 4, KEYS = 5;
    static final String NICK_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.- ";
    static final String[] KEY_NAMES = {"LEFT", "RIGHT", "BRAKE", "FIRE"};
    static final int[] TABLE_MODES = {101, 102, 103};
    static int screen;
    static int chosenMode, chosenTrack, trackChoice, tableChoice, keyStep;
    static boolean nickFromOptions, cursorShown, resultsArmed;
    static StringBuffer nickEdit;
    static Label editLabel;

    // The time in milliseconds.
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // Counts frames, in the menu and in the race.
    public static void tick() {
        ticks++;
    }

    // ---- Records: one RecordStore per key, holding one record.

    // The record under key, or null when there is none.
    public static byte[] loadRecord(String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            // A store holds only record 1, the one saveRecord adds first. The store is opened
            // without creating, so a missing store throws and ends as null.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally closes the store after the return value is taken, and after every
            // failure.
            close(store);
        }
    }

    // Stores data under key, replacing what was there.
    public static void saveRecord(String key, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            // The first addRecord into a new store gets id 1, the id that loadRecord and setRecord
            // use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // a phone out of storage keeps playing
        } finally {
            close(store);
        }
    }

    // Closes a store that may not have opened.
    static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Removes the record under key.
    public static void deleteRecord(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
        }
    }

    // The numbers n of the keys prefix + n.
    public static int[] listRecordIds(String prefix) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        int[] ids = new int[names == null ? 0 : names.length];
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            // A name equal to the prefix, or one whose suffix is not a number, is skipped. With
            // prefix "score", the names "score3", "score12" and "scoreX" give {3, 12}.
            if (names[i].startsWith(prefix) && names[i].length() > prefix.length()) {
                try {
                    ids[count] = Integer.parseInt(names[i].substring(prefix.length()));
                    count++;
                } catch (NumberFormatException e) {
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    // The next free number under prefix, from 1.
    public static int nextRecordId(String prefix) {
        int[] ids = listRecordIds(prefix);
        // The result is one past the largest number, and gaps are not reused: {3, 12} gives 13,
        // and none gives 1.
        int next = 1;
        for (int i = 0; i < ids.length; i++) {
            next = max(next, ids[i] + 1);
        }
        return next;
    }

    // Reads a big-endian number of the given width.
    public static int readInt(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of record");
            }
            // Big-endian: 0x00 0x00 0x01 0x02 read as 4 bytes is 258. With 4 bytes the top bit
            // makes the value negative, so -1 reads back as -1. A short record throws.
            value = value << 8 | b;
        }
        return value;
    }

    // Writes a big-endian number of the given width.
    public static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--) {
            // write keeps only the low 8 bits of each shifted value.
            out.write(value >> (i * 8));
        }
    }

    // Reads a string written by writeString.
    public static String readString(InputStream in) throws IOException {
        // This is DataInputStream's modified UTF-8: a 2-byte length, then the bytes.
        return new DataInputStream(in).readUTF();
    }

    // Writes a string, null as empty.
    public static void writeString(OutputStream out, String s) throws IOException {
        new DataOutputStream(out).writeUTF(s == null ? "" : s);
    }

    // A number setting, -1 when absent.
    public static int loadSettingInt(String name) {
        byte[] data = loadRecord(name);
        try {
            // A missing record gives a null array, and the stream over it fails here too. So a
            // missing record, a short one and a stored -1 all read as -1.
            return readInt(new ByteArrayInputStream(data), 4);
        } catch (Exception e) {
            return -1;
        }
    }

    // A text setting, the literal "" when absent.
    public static String loadSettingString(String name) {
        byte[] data = loadRecord(name);
        try {
            // A missing name and a stored empty name both come back as "".
            return readString(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return "";
        }
    }

    // Stores a number setting.
    public static void saveSettingInt(String name, int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // If the write fails, whatever was written so far is still stored.
            writeInt(out, value, 4);
        } catch (IOException e) {
        }
        saveRecord(name, out.toByteArray());
    }

    // Stores a text setting.
    public static void saveSettingString(String name, String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeString(out, value);
        } catch (IOException e) {
        }
        saveRecord(name, out.toByteArray());
    }

    // The stored key of action i, 9999 for the built-in set.
    public static int loadKeyCode(int i) {
        int code = loadSettingInt("key" + i);
        // 9999 marks the built-in key. A stored -1 cannot be told from no record.
        return code == -1 ? 9999 : code;
    }

    // ---- Tracks and resources.

    // A resource of the MIDlet's jar.
    static InputStream open(String name) {
        // Resources are found through the canvas's class, so canvas must be set first. A missing
        // resource gives null.
        return canvas.getClass().getResourceAsStream(name);
    }

    // The ids of the tracks in the resources.
    public static int[] listTracks() {
        if (trackIds == null) {
            int n = 0;
            // Tracks are numbered from 0, and the first missing file ends the list, so a gap hides
            // every track after it. Each probe reads the whole file, and the list is kept after
            // the first call.
            while (readText("/track" + n + ".txt") != null) {
                n++;
            }
            trackIds = new int[n];
            for (int i = 0; i < n; i++) {
                trackIds[i] = i;
            }
        }
        return trackIds;
    }

    // The track's texts: its name first.
    public static String[] trackStrings(int t) {
        String s = readText("/track" + t + ".txt");
        return new String[]{s.substring(0, s.indexOf('\n')).trim()};
    }

    // v hundredths of a second as m:ss.hh, in brackets when asked.
    public static String formatScore(int v, boolean brackets) {
        // 12345 gives 2:03.45. Minutes are unbounded; seconds and hundredths are padded to two
        // digits.
        int s = v / 100 % 60, h = v % 100;
        String t = v / 6000 + ":" + (s < 10 ? "0" : "") + s + "." + (h < 10 ? "0" : "") + h;
        return brackets ? "(" + t + ")" : t;
    }

    // The splash screens' image pack.
    public static InputStream openSplashStream() {
        return open("/splash.pack");
    }

    /**
     * Reads an image pack (entries of a 1-byte id, a 4-byte length and a PNG) into an array
     * indexed by id, with only the asked ids filled.
     */
    public static Image[] loadImages(InputStream in, int[] ids) throws IOException {
        int top = 0;
        for (int i = 0; i < ids.length; i++) {
            top = max(top, ids[i]);
        }
        // The array is sized by the largest asked id, and ids not asked for stay null.
        Image[] images = new Image[top + 1];
        DataInputStream data = new DataInputStream(in);
        int id;
        while ((id = data.read()) != -1) {
            // A truncated pack throws an EOFException, which reaches the caller.
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            // Entries not asked for are read past and dropped.
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    images[id] = Image.createImage(bytes, 0, bytes.length);
                }
            }
        }
        return images;
    }

    // The font of all texts.
    static Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        return font;
    }

    /**
     * Loads what the menus and races need: the race's images, the sounds and the track list.
     */
    public static void loadResources() {
        try {
            Image[] images = loadImages(open("/race.pack"), new int[]{0, 1, 2, 3, 4, 5, 6});
            carImages = new Image[5];
            // Ids 0-4 are the cars, 5 the crash and 6 the shadow. If the pack fails, the images
            // stay as they were.
            System.arraycopy(images, 0, carImages, 0, 5);
            crashImage = images[5];
            shadowImage = images[6];
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Players are indexed by sound id, so slots 1-3 stay empty, and starting one of them only
        // stops the others.
        int[] sounds = {0, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < sounds.length; i++) {
            try {
                Player p = Manager.createPlayer(open("/sound" + sounds[i] + ".wav"), "audio/x-wav");
                // The canvas is the listener of every player.
                p.addPlayerListener(canvas);
                p.realize();
                players[sounds[i]] = p;
            } catch (Exception e) {
                // a phone without sound plays on in silence
            }
        }
        // The list is filled now, so the menus never probe the track files.
        listTracks();
    }

    // Starts the canvas's worker thread.
    public static void startLoading() {
        new Thread(canvas).start();
    }

    // ---- Sound.

    // Stops every player, then starts player id while sound is on.
    static void startPlayer(int id) {
        // Only one player sounds at a time: every one is stopped first, and with sound off nothing
        // starts again. An id of -1 (no music yet) only stops.
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
        try {
            if (soundEnabled && id >= 0 && players[id] != null) {
                // Only the current music loops for ever; effects play once.
                if (id == music) {
                    players[id].setLoopCount(-1);
                }
                players[id].start();
            }
        } catch (Exception e) {
        }
    }

    // Makes id the state's music and plays it.
    public static void playMusic(int id) {
        music = id;
        startPlayer(id);
    }

    // An effect ended: the state's music goes on.
    public static void playerFinished(Player p) {
        // A stopped Player resumes from where it stopped, so the music goes on rather than
        // starting over.
        startPlayer(music);
    }

    // ---- Keys.

    /**
     * Device codes to the codes handleKey knows: digits stay, the soft keys become -20 back and
     * -21 ok, and the rest become their game action where they have one.
     */
    public static int mapKey(int code) {
        // Digits 48..57 stay as they are, so '2', '4', '6', '8' and '5' can steer the menu.
        if (code >= 48 && code <= 57) {
            return code;
        }
        // Game actions are positive, so -20 and -21 cannot clash with them. The soft keys are
        // tested before getGameAction.
        if (code == -6) {
            return -20;
        }
        if (code == -7) {
            return -21;
        }
        try {
            // getGameAction throws for a code the device does not know. Such a code comes back
            // unchanged, and so does a code with no action.
            int action = canvas.getGameAction(code);
            if (action != 0) {
                return action;
            }
        } catch (Exception e) {
        }
        return code;
    }

    // ---- Menus.

    // The width of s in the menu font.
    public static int textWidth(String s) {
        return font().stringWidth(s);
    }

    /**
     * Draws s ending 11 px below y, in the area a Label clears (2 px above y to 11 below):
     * style 1 plain, 2 highlighted. With flag the area behind it is cleared first.
     */
    public static void drawString(Graphics g, String s, int x, int y, int style, boolean flag) {
        g.setFont(font());
        if (flag) {
            g.setColor(MENU_BACKGROUND);
            // The cleared box is one font height tall and ends where the text ends, 11 px below y.
            g.fillRect(x, y + 11 - font().getHeight(), textWidth(s), font().getHeight());
        }
        g.setColor(style == 2 ? 0xffd000 : 0xffffff);
        g.drawString(s, x, y + 11, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Clears an area of the menu and marks the labels there to be drawn again.
    public static void invalidate(int x, int y, int w, int h) {
        // Before initMenu there is no buffer, so nothing is cleared or marked.
        if (menuGraphics == null) {
            return;
        }
        menuGraphics.setColor(MENU_BACKGROUND);
        menuGraphics.fillRect(x, y, w, h);
        for (int i = 0; i < labels.length; i++) {
            Label l = labels[i];
            // A label's box counts from 2 px above drawY, the area drawString draws in.
            if (l != null && l.drawX < x + w && x < l.drawX + l.textWidth
                    && l.drawY - 2 < y + h && y < l.drawY + l.textHeight) {
                l.dirty = true;
            }
        }
    }

    // Makes the menu's buffer, lets keys in and starts the menu music.
    public static void initMenu() {
        if (menuImage == null) {
            menuImage = Image.createImage(176, 182);
            menuGraphics = menuImage.getGraphics();
        }
        canvas.enableKeys();
        playMusic(0);
    }

    // Removes every label and clears the menu.
    static void clearMenu(int group) {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
        selectedLabel = null;
        activeGroup = group;
        invalidate(0, 0, 176, 182);
    }

    // Adds a centred text (group 0) or a button of group with value.
    static Label addLabel(int x, int y, String s, int group, int value) {
        Label l = new Label(1, x, y);
        if (group == 0) {
            l.setTitle(s);
        } else {
            l.initButton(s, group, value);
            // The first button added becomes the selection.
            if (selectedLabel == null) {
                l.select();
            }
        }
        // With all 24 slots taken the label is not kept, so it is never drawn and moveSelection
        // never reaches it.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                labels[i] = l;
                break;
            }
        }
        return l;
    }

    // The main menu: each way to play, the hiscores, the options and exit.
    public static void showMainMenu() {
        screen = MAIN;
        clearMenu(1);
        addLabel(0, 8, "MAIN MENU", 0, 0);
        String[] items = {"RACE", "TIME ATTACK", "GHOST RUN", "RACE A GHOST", "HISCORES", "OPTIONS", "EXIT"};
        // Values 1, 2, 4 and 5 are game modes for choose; 10, 11 and 12 open the other screens and
        // exit.
        int[] values = {2, 1, 4, 5, 10, 11, 12};
        for (int i = 0; i < items.length; i++) {
            addLabel(0, 36 + i * 20, items[i], 1, values[i]);
        }
    }

    // Picking a track with the arrows; in gameMode 5 only tracks with ghosts, and their ghosts.
    static void showTrackMenu() {
        screen = TRACKS;
        clearMenu(1);
        addLabel(0, 8, chosenMode == 1 ? "TIME ATTACK" : chosenMode == 2 ? "RACE" : chosenMode == 4
                ? "GHOST RUN" : "RACE A GHOST", 0, 0);
        int[] ids = chosenMode == 5 ? HiScore.listTracks() : listTracks();
        if (ids.length == 0) {
            addLabel(0, 60, "NO GHOSTS YET", 0, 0);
            return;
        }
        // The choice wraps both ways: -1 with 4 tracks is 3.
        trackChoice = (trackChoice % ids.length + ids.length) % ids.length;
        chosenTrack = ids[trackChoice];
        addLabel(-80, 40, "", 0, 0).setArrow(-1);
        // In mode 5 the track name is only a title, so the ghosts, with values 100 + index, are
        // the only buttons.
        addLabel(0, 40, trackStrings(chosenTrack)[0], chosenMode == 5 ? 0 : 1, 30);
        addLabel(80, 40, "", 0, 0).setArrow(1);
        if (chosenMode == 5) {
            HiScore[] ghosts = HiScore.getScoresForTrack(chosenTrack);
            for (int i = 0; i < min(ghosts.length, 5); i++) {
                addLabel(0, 70 + i * 18, ghosts[i].name + " " + ghosts[i].getScoreText(false), 1, 100 + i);
            }
        }
        addLabel(0, 164, "FIRE: START", 0, 0);
    }

    // A hiscore table: the arrows go through each mode and track.
    static void showHiscores() {
        screen = HISCORES;
        clearMenu(0);
        int[] ids = listTracks();
        int n = ids.length * TABLE_MODES.length;
        tableChoice = (tableChoice % n + n) % n;
        // One index runs over every mode and track. With 4 tracks, 5 is mode 102 on the second
        // track.
        int mode = TABLE_MODES[tableChoice / ids.length];
        int t = ids[tableChoice % ids.length];
        addLabel(0, 8, mode == 101 ? "TIME ATTACK" : mode == 102 ? "RACE" : "GHOST", 0, 0);
        addLabel(-80, 30, "", 0, 0).setArrow(-1);
        addLabel(0, 30, trackStrings(t)[0], 0, 0);
        addLabel(80, 30, "", 0, 0).setArrow(1);
        HiScore[] table = HiScore.getSortedScores(mode, t);
        for (int i = 0; i < table.length; i++) {
            // Mode 101 times are shown as stored. The other tables are stored at half that scale
            // and doubled.
            int time = mode == 101 ? table[i].time : table[i].time * 2;
            addLabel(0, 56 + i * 20, (i + 1) + ". " + table[i].name + "  " + formatScore(time, false), 0, 0);
        }
    }

    // The options: sound, vibration, keys and the player's name.
    static void showOptions() {
        screen = OPTIONS;
        clearMenu(1);
        addLabel(0, 8, "OPTIONS", 0, 0);
        addLabel(0, 40, soundEnabled ? "SOUND ON" : "SOUND OFF", 1, 20);
        addLabel(0, 60, vibrationEnabled ? "VIBRATION ON" : "VIBRATION OFF", 1, 21);
        addLabel(0, 80, "KEYS", 1, 22);
        addLabel(0, 100, "NAME", 1, 23);
    }

    /**
     * Edits the player's name: up and down change the letter at the cursor, right adds one, left
     * deletes one, fire saves. flag tells that it was reached from the options.
     */
    public static void showNickEntry(boolean flag) {
        screen = NICK;
        nickFromOptions = flag;
        clearMenu(0);
        addLabel(0, 8, "YOUR NAME", 0, 0);
        nickEdit = new StringBuffer(canvas.nick);
        editLabel = addLabel(0, 60, "", 0, 0);
        editLabel.setSuffixedText(nickEdit.toString());
        addLabel(0, 110, "UP/DOWN: LETTER", 0, 0);
        addLabel(0, 126, "RIGHT: ADD  LEFT: DELETE", 0, 0);
        addLabel(0, 142, "FIRE: SAVE", 0, 0);
    }

    // Asks for the key of each of the four actions in turn.
    static void showKeys() {
        screen = KEYS;
        keyStep = 0;
        clearMenu(0);
        addLabel(0, 8, "KEYS", 0, 0);
        addLabel(0, 50, "PRESS THE KEY FOR", 0, 0);
        editLabel = addLabel(0, 70, KEY_NAMES[0], 0, 0);
        addLabel(0, 130, "BACK: BUILT-IN KEYS", 0, 0);
    }

    /**
     * A key in the menu: up and down move the selection, left and right change the track or
     * table, fire or ok chooses, back goes up a level.
     */
    public static void menuKeyPressed(int key) {
        // This holds the canvas's lock, so a menu change does not interleave with other code that
        // locks the canvas.
        synchronized (canvas) {
            // Game actions (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8) and the digit keys 2, 8, 4, 6
            // and 5 both work. -20 and -21 are the soft keys from mapKey.
            boolean up = key == 1 || key == 50, down = key == 6 || key == 56;
            boolean left = key == 2 || key == 52, right = key == 5 || key == 54;
            boolean fire = key == 8 || key == 53 || key == -21, back = key == -20;
            // The keys screen takes every key, arrows included, as the next action's key.
            if (screen == KEYS) {
                keyDefined(key);
            } else if (screen == NICK) {
                nickKey(up, down, left, right, fire, back);
            } else if (up || down) {
                moveSelection(up ? -1 : 1);
            } else if ((left || right) && screen == TRACKS) {
                trackChoice += left ? -1 : 1;
                showTrackMenu();
            } else if ((left || right) && screen == HISCORES) {
                tableChoice += left ? -1 : 1;
                showHiscores();
            } else if (fire && selectedLabel != null) {
                choose(selectedLabel.value);
            } else if (back || fire) {
                if (screen == MAIN) {
                    return;
                }
                showMainMenu();
            }
        }
    }

    // Selects the next button of the active group, up or down, wrapping around.
    static void moveSelection(int step) {
        int at = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == selectedLabel) {
                at = i;
            }
        }
        for (int n = 1; n < labels.length; n++) {
            // Adding labels.length * n keeps the index positive going up: from slot 0, step -1
            // first tries slot 23. Every other slot is tried once.
            Label l = labels[(at + n * step + labels.length * n) % labels.length];
            if (l != null && l.isButton() && l.group == activeGroup) {
                l.select();
                return;
            }
        }
    }

    // Does what a chosen button's value says.
    static void choose(int value) {
        // Values up to 5 are game modes. Values from 100 are ghost buttons, whose index becomes
        // session.id.
        if (value <= 5) {
            chosenMode = value;
            trackChoice = 0;
            showTrackMenu();
        } else if (value == 10) {
            tableChoice = 0;
            showHiscores();
        } else if (value == 11) {
            showOptions();
        } else if (value == 12) {
            midlet.running = false;
            canvas.quit();
        } else if (value == 20) {
            soundEnabled = !soundEnabled;
            saveSettingInt("sound", soundEnabled ? 1 : 0);
            selectedLabel.setText(soundEnabled ? "SOUND ON" : "SOUND OFF");
            // This stops the music at once when sound goes off and restarts it when sound comes
            // on.
            startPlayer(music);
        } else if (value == 21) {
            vibrationEnabled = !vibrationEnabled;
            saveSettingInt("vibration", vibrationEnabled ? 1 : 0);
            selectedLabel.setText(vibrationEnabled ? "VIBRATION ON" : "VIBRATION OFF");
        } else if (value == 22) {
            showKeys();
        } else if (value == 23) {
            showNickEntry(true);
        } else {
            session.id = value - 100;
            startGame();
        }
    }

    // Takes the key for the next action; back restores the built-in keys.
    static void keyDefined(int key) {
        // Back restores the built-in set for all four actions and leaves at once.
        if (key == -20) {
            for (int i = 0; i < keyCodes.length; i++) {
                keyCodes[i] = 9999;
                deleteRecord("key" + i);
            }
            keyStep = keyCodes.length;
        } else {
            keyCodes[keyStep] = key;
            saveSettingInt("key" + keyStep, key);
            keyStep++;
        }
        if (keyStep == keyCodes.length) {
            showOptions();
        } else {
            editLabel.setText(KEY_NAMES[keyStep]);
        }
    }

    // A key while the name is edited.
    static void nickKey(boolean up, boolean down, boolean left, boolean right, boolean fire, boolean back) {
        int len = nickEdit.length();
        if ((up || down) && len > 0) {
            // Up moves the last letter forward through NICK_CHARS and down moves it back,
            // wrapping. A character not in the set becomes 'A' going up.
            int i = NICK_CHARS.indexOf(nickEdit.charAt(len - 1));
            int n = NICK_CHARS.length();
            nickEdit.setCharAt(len - 1, NICK_CHARS.charAt((i + (up ? 1 : n - 1)) % n));
        } else if ((right || up || down) && len < 10) {
            nickEdit.append('A');
        } else if (left && len > 0) {
            nickEdit.setLength(len - 1);
        } else if (fire && len > 0) {
            canvas.nick = nickEdit.toString();
            saveSettingString("nick", canvas.nick);
            back = true;
        }
        if (back) {
            if (nickFromOptions) {
                showOptions();
            } else {
                showMainMenu();
            }
        } else {
            editLabel.setSuffixedText(nickEdit.toString());
        }
    }

    // Blinks the name's cursor.
    public static void updateMenu() {
        // The cursor blinks every 6 ticks.
        if (screen == NICK && ticks % 6 == 0) {
            cursorShown = !cursorShown;
            if (cursorShown) {
                editLabel.setSuffixedText(nickEdit.toString());
            } else {
                editLabel.setText(nickEdit.toString());
            }
        }
    }

    // Draws the labels that changed into the buffer, shows it, and marks the selected button.
    public static void paintMenu(Graphics g) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                labels[i].draw(menuGraphics);
            }
        }
        g.setClip(0, 0, 176, 182);
        g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        Label l = selectedLabel;
        if (l != null) {
            // The selection box is drawn on the screen, not in the buffer, so moving the selection
            // leaves no old boxes behind.
            g.setColor(0xffd000);
            g.drawRect(l.drawX - 4, l.drawY - 2, l.textWidth + 7, l.textHeight + 4);
        }
    }

    // Draws the whole menu again after the game was hidden.
    public static void resumeMenu() {
        invalidate(0, 0, 176, 182);
    }

    // Starts a race of the chosen mode on the chosen track.
    static void startGame() {
        gameMode = chosenMode;
        track = chosenTrack;
        timeAttackTrack = chosenTrack;
        startRace();
        // A race never starts held.
        canvas.setSuspended(false);
        canvas.state = GameCanvas.stateGame;
        playMusic(4);
    }

    /**
     * The race is over: the score is saved (with the recording in the ghost modes), the table
     * pruned, each car's onExit runs, and the results are shown.
     */
    public static void finishRace() {
        HiScore hiscore = HiScore.fromCurrent();
        if (recording != null) {
            // Recording stops at the finish, so this keeps exactly steps 0..finishStep-1, capped
            // at the buffer. A replay of it ends there, and remoteInput then gives 4.
            hiscore.extraData = new byte[min(finishStep, recording.length)];
            System.arraycopy(recording, 0, hiscore.extraData, 0, hiscore.extraData.length);
        }
        hiscore.save(true);
        // Pruning comes before the rank, so a score pruned away keeps rank 0 and shows as NOT IN
        // THE TABLE.
        HiScore.pruneScores(hiscore.mode, hiscore.track);
        HiScore[] table = HiScore.getSortedScores(hiscore.mode, hiscore.track);
        resultRank = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i].scoreId == hiscore.scoreId) {
                resultRank = i + 1;
            }
        }
        // The place is taken before onExit runs.
        resultPlace = racers.length - placeOf(0);
        for (int i = 0; i < racers.length; i++) {
            racers[i].onExit();
        }
        resultsArmed = false;
        canvas.state = GameCanvas.stateResults;
    }

    /**
     * The results: place, time and the position in the table. Once the race's keys are let go,
     * a key goes back to the menu.
     */
    public static void paintResults(Graphics g) {
        g.setClip(0, 0, 176, 182);
        g.setColor(MENU_BACKGROUND);
        g.fillRect(0, 0, 176, 182);
        String[] lines = {"RESULTS", racers.length > 1 ? "PLACE " + resultPlace + "/" + racers.length : "",
                "TIME " + formatScore(raceTime, false),
                resultRank > 0 ? "TABLE POSITION " + resultRank : "NOT IN THE TABLE", "", "PRESS A KEY"};
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], 88 - textWidth(lines[i]) / 2, 20 + i * 24, i == 0 ? 2 : 1, false);
        }
        // The results wait until no key is held, so a key still down from the race does not skip
        // them. The next key after that goes back to the menu.
        if (canvas.keyMask == 0) {
            resultsArmed = true;
        } else if (resultsArmed) {
            canvas.state = GameCanvas.stateMenu;
            initMenu();
            showMainMenu();
        }
    }
}
