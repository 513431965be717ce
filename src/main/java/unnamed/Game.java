package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: the track's data, the cars, the pickups, one race step and its drawing, and the
 * result fields kept with a score. Racer reaches all of it as Game.x; GameCore extends this class,
 * so the menu side reaches the same statics as GameCore.x.
 */
public class Game {

    /** One step's steering: keyMask bits 0 left, 1 right, 2 off the throttle. */
    public static class Input {
        public int keys;
    }

    /** The ghost chosen to race: its index in HiScore.getScoresForTrack(track). */
    public static class Session {
        public int id;
    }

    public static final int LAPS = 3;

    /** For each even direction d, the pair (x, y) of a unit vector scaled to 64, y downward. */
    public static final int[] directionTable = new int[32];

    public static Random rng = new Random();

    // The track, from its data file.
    public static int vehicle, raceMode, surface;
    public static int turnSpeed, accelDivisor, frictionDivisor;
    public static short[] path;
    public static int pathPointCount, lapLength;
    public static int[][] zones;
    public static int[][] zoneTypes;
    public static int startX, startY, startDirection;

    // The race.
    public static int gameMode, track, timeAttackTrack, raceFlags;
    public static Racer[] racers;
    public static Racer spinningRacer;
    public static short[][] pickups;
    public static boolean collisionsEnabled;
    public static int frameCount, finishStep, endTimer;
    public static int raceTime, score;
    public static int cameraX, cameraY, offsetX, offsetY;
    public static Input input = new Input();
    public static Session session = new Session();
    public static byte[] recording;
    public static byte[] replay;
    public static int replayPos;

    // What paintResults shows.
    public static int resultPlace, resultRank;

    public static Image[] carImages;
    public static Image crashImage, shadowImage;

    // Colours for zoneTypes[n][0], the way a zone kind is drawn.
    static final int[] ZONE_COLOURS = {0x3c7a32, 0x8a8a8a, 0x9a6a30, 0x202020, 0xd8c080, 0x4060a0};

    static {
        for (int d = 0; d < 32; d += 2) {
            double a = d * Math.PI / 16;
            // Rounding goes through floor(x + 0.5), so negative values round the same way as
            // positive ones. Sine is negated so a growing angle turns up the screen: d = 8 gives
            // (0, -64).
            directionTable[d] = (int) Math.floor(Math.cos(a) * 64 + 0.5);
            directionTable[d + 1] = -(int) Math.floor(Math.sin(a) * 64 + 0.5);
        }
    }

    // A random number from 0 to n-1.
    public static int random(int n) {
        return rng.nextInt(n);
    }

    // The absolute value.
    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // The smaller of two values.
    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    // The larger of two values.
    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    // v kept within -lim..lim.
    public static int clamp(int v, int lim) {
        return max(-lim, min(v, lim));
    }

    // The squared length of (dx, dy).
    public static int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    // The part of delta that an AI speed moves by in one step.
    public static int ease(int delta) {
        return delta / 8;
    }

    // The whole text of a resource, or null when it is missing.
    static String readText(String name) {
        try {
            InputStream in = GameCore.open(name);
            if (in == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static String text;
    static int textPos;

    // The next word of the track text.
    static String nextWord() {
        while (textPos < text.length() && text.charAt(textPos) <= ' ') {
            textPos++;
        }
        int start = textPos;
        while (textPos < text.length() && text.charAt(textPos) > ' ') {
            textPos++;
        }
        return text.substring(start, textPos);
    }

    // The next number of the track text.
    static int nextInt() {
        return Integer.parseInt(nextWord());
    }

    // Reads n rows of w numbers.
    static int[][] nextTable(int w) {
        // The first number is the row count. With w = 2, "2 10 20 30 40" gives {{10, 20}, {30,
        // 40}}.
        int[][] rows = new int[nextInt()][w];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < w; j++) {
                rows[i][j] = nextInt();
            }
        }
        return rows;
    }

    /**
     * Loads track t from /track<t>.txt: the name on the first line, then named values. The path's
     * points get their running distance, and a last point back on point 0 closes the lap.
     */
    public static void loadTrack(int t) {
        text = readText("/track" + t + ".txt");
        // Parsing starts at the end of the first line, so the track's name is never taken for a
        // key.
        textPos = text.indexOf('\n');
        while (true) {
            // An empty word means the text is used up. A word that matches no key is passed over,
            // and so is any stray number.
            String key = nextWord();
            if (key.length() == 0) {
                break;
            } else if (key.equals("vehicle")) {
                vehicle = nextInt();
            } else if (key.equals("raceMode")) {
                raceMode = nextInt();
            } else if (key.equals("surface")) {
                surface = nextInt();
            } else if (key.equals("handling")) {
                turnSpeed = nextInt();
                accelDivisor = nextInt();
                frictionDivisor = nextInt();
            } else if (key.equals("start")) {
                startX = nextInt();
                startY = nextInt();
                startDirection = nextInt();
            } else if (key.equals("path")) {
                int[][] points = nextTable(2);
                pathPointCount = points.length;
                // Each point takes three shorts: x, y and running distance. One extra point, a
                // copy of point 0, lets every point read the segment after it, the last one
                // included. Coordinates and distances must fit in a short.
                path = new short[points.length * 3 + 3];
                int distance = 0;
                for (int i = 0; i <= points.length; i++) {
                    int[] p = points[i % points.length];
                    if (i > 0) {
                        // Each segment's length is truncated before it is added. A square of side
                        // 100 from (0, 0) gives 0, 100, 200, 300 and a closing 400, which becomes
                        // lapLength.
                        distance += (int) Math.sqrt(distanceSquared(p[0] - path[i * 3 - 3], p[1] - path[i * 3 - 2]));
                    }
                    path[i * 3] = (short) p[0];
                    path[i * 3 + 1] = (short) p[1];
                    path[i * 3 + 2] = (short) distance;
                }
                lapLength = distance;
            } else if (key.equals("zoneTypes")) {
                zoneTypes = nextTable(2);
            } else if (key.equals("zones")) {
                zones = nextTable(5);
            }
        }
        text = null;
    }

    /**
     * Starts a race of gameMode on track: the cars on the start grid behind the line, each in its
     * own group, and power-ups along the path unless it is a ghost mode.
     */
    public static void startRace() {
        loadTrack(track);
        // This is the number of cars: 5 in mode 2, 3 in mode 1, the player and the ghost in mode
        // 5, and otherwise the player alone.
        int count = gameMode == 2 ? 5 : gameMode == 1 ? 3 : gameMode == 5 ? 2 : 1;
        // In modes 4 and 5 there are no collisions and no power-ups, and the player's keys are
        // recorded.
        collisionsEnabled = gameMode < 4;
        pickups = new short[8][];
        spinningRacer = null;
        frameCount = 0;
        finishStep = 0;
        endTimer = 0;
        raceTime = 0;
        score = 0;
        // The recording takes one byte of keys per step. Past 30000 steps nothing more is
        // recorded.
        recording = gameMode >= 4 ? new byte[30000] : null;
        racers = new Racer[count];
        // startDirection runs 0..15, and doubling it gives the even index of its vector.
        int dx = directionTable[startDirection * 2];
        int dy = directionTable[startDirection * 2 + 1];
        for (int i = 0; i < count; i++) {
            // Kind 1 is always the player at index 0. Mode 5 makes the other car kind 3, and every
            // other mode makes the others kind 2.
            Racer r = new Racer(i == 0 ? 1 : gameMode == 5 ? 3 : 2);
            // The ghost starts where the player started when it was recorded.
            int slot = gameMode == 5 ? 0 : i;
            // The grid goes back in rows of two, 28 px per row. An odd slot stands 14 px further
            // back, on the other side. Facing direction 0, slot 0 stands at (startX, startY - 12)
            // and slot 1 at (startX - 14, startY + 12).
            int back = (slot / 2) * 28 + (slot % 2) * 14;
            int side = slot % 2 == 0 ? 12 : -12;
            r.group = (byte) i;
            r.setPosition(startX - (dx * back - dy * side) / 64, startY - (dy * back + dx * side) / 64,
                    startDirection, (byte) i);
            racers[i] = r;
        }
        if (collisionsEnabled) {
            for (int k = 1; k < 5; k++) {
                // Power-ups go at one, two, three and four fifths of the points. With 10 points
                // that is points 2, 4, 6 and 8, so x indices 6, 12, 18 and 24.
                schedulePickup(3 * (k * pathPointCount / 5));
            }
        }
    }

    /**
     * One race step: the player's keys (recorded in the ghost modes), every car, the missiles and
     * the oil. With show the camera follows the player and the cars are placed on screen.
     */
    public static void updateGame(boolean show) {
        // While paused or held nothing moves and frameCount stands still, so the race time does
        // not run.
        if (GameCore.paused || GameCore.canvas.suspended) {
            return;
        }
        if (show) {
            cameraX = racers[0].getScreenX();
            cameraY = racers[0].getScreenY();
        }
        // After the finish the keys are forced to 4, off the throttle. Only bits 0-2 are kept, so
        // fire (bit 8) never reaches movement or the recording.
        input.keys = finishStep != 0 ? 4 : GameCore.canvas.keyMask & 7;
        if (recording != null && finishStep == 0 && frameCount < recording.length) {
            // The byte is written at frameCount before frameCount is counted, so step n's keys sit
            // at index n. That is the order remoteInput reads them back, from 0.
            recording[frameCount] = (byte) input.keys;
        }
        frameCount++;
        for (int i = 0; i < racers.length; i++) {
            racers[i].updateMovement(show);
            racers[i].updatePhysics(show);
        }
        for (int i = 0; i < pickups.length; i++) {
            short[] p = pickups[i];
            if (p == null) {
                continue;
            }
            // A missile slot holds x, y, 4, its dx and dy per step, and its age. It is removed
            // after 100 steps.
            if (p[2] == 4) {
                p[0] += p[3];
                p[1] += p[4];
                if (++p[5] > 100) {
                    removePickup(i);
                }
            } else if (p[2] == 3 && ++p[3] > 500) {
                removePickup(i);
            }
        }
        // endTimer only counts down once the race is finished; onPlayerLap sets it to 120 steps.
        if (finishStep != 0 && --endTimer == 0) {
            GameCore.finishRace();
        }
    }

    /**
     * A key in the race: the action key fires the player's power-up, and any key ends a hold.
     */
    public static void processInput(int key) {
        // While held, a key only releases the hold and fires nothing.
        if (GameCore.canvas.suspended) {
            GameCore.canvas.setSuspended(false);
        } else if ((GameCore.canvas.keyMask & 8) != 0 && finishStep == 0) {
            racers[0].performAction();
        }
    }

    /**
     * The player crossed the line. After the last lap the race notes the time, the winner spins,
     * and the results follow a little later.
     */
    public static void onPlayerLap() {
        if (racers[0].laps >= LAPS && finishStep == 0) {
            finishStep = frameCount;
            // Each step counts as two hundredths of a second, the unit formatScore shows: 3000
            // steps give 6000, "1:00.00".
            raceTime = frameCount * 2;
            score = raceTime;
            if (gameMode == 5) {
                racers[0].finishFrame = frameCount;
            }
            int best = 0;
            // The leader is the car ahead of the most others. Ties keep the lower index, so a
            // level player counts as the leader.
            for (int i = 1; i < racers.length; i++) {
                if (placeOf(i) > placeOf(best)) {
                    best = i;
                }
            }
            spinningRacer = racers[best];
            endTimer = 120;
        }
    }

    // How many cars racer i is ahead of.
    public static int placeOf(int i) {
        // The shown place is racers.length minus this count: ahead of 3 of 5 cars is place 2.
        int n = 0;
        for (int j = 0; j < racers.length; j++) {
            if (j != i && racers[i].isAheadOf(racers[j])) {
                n++;
            }
        }
        return n;
    }

    // Frees pickup slot i.
    public static void removePickup(int i) {
        pickups[i] = null;
    }

    // Puts a random power-up on the path point whose x is at index, in the first free slot.
    public static void schedulePickup(int index) {
        int n = pathPointCount * 3;
        // The index wraps onto the path and drops to the x of its point. With 10 points, both -3
        // and 29 become 27.
        index = (index % n + n) % n;
        index -= index % 3;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] == null) {
                // The pickup is drawn in a 16 px box, so moving it 8 px up and left centres it on
                // the point. When all eight slots are taken, nothing is placed.
                pickups[i] = new short[]{(short) (path[index] - 8), (short) (path[index + 1] - 8),
                        (short) random(3)};
                return;
            }
        }
    }

    // Prepares the replay of ghost id on this track.
    public static void register(int id, int kind) {
        replay = HiScore.getScoresForTrack(track)[id].extraData;
        replayPos = 0;
    }

    // The ghost's keys for this step; off the throttle once its recording is over.
    public static int remoteInput() {
        if (replay == null || replayPos >= replay.length) {
            // 4 means off the throttle with no steering, as for the player after the finish.
            return 4;
        }
        return replay[replayPos++];
    }

    // Ends the ghost's replay.
    public static void unregister() {
        replay = null;
    }

    // Plays effect id while sound is on.
    public static void playSound(int id) {
        GameCore.startPlayer(id);
    }

    // Vibrates for ms while vibration is on.
    public static void vibrate(int ms) {
        if (GameCore.vibrationEnabled && GameCore.canvas.display != null) {
            GameCore.canvas.display.vibrate(ms);
        }
    }

    /**
     * Draws the race: the table, the road and zones from the track's data, the pickups, the
     * shadows and cars, then the top bar with lap, place and time.
     */
    public static void paintGame(Graphics g) {
        // offsetX and offsetY are in 32nds of a pixel. The 42 px top bar pushes the track down.
        int ox = (offsetX >> 5) - cameraX;
        int oy = (offsetY >> 5) - cameraY + 42;
        g.setClip(0, 42, 176, 140);
        g.setColor(ZONE_COLOURS[0]);
        g.fillRect(0, 42, 176, 140);
        g.setColor(0x606060);
        for (int i = 0; i < pathPointCount; i++) {
            int x1 = path[i * 3] + ox, y1 = path[i * 3 + 1] + oy;
            int x2 = path[i * 3 + 3] + ox, y2 = path[i * 3 + 4] + oy;
            // A segment is skipped when it lies wholly more than 40 px outside the play area (x
            // 0..176, y 42..182). The margin leaves room for the road's 28 px half-width.
            if (max(x1, x2) < -40 || min(x1, x2) > 216 || max(y1, y2) < 2 || min(y1, y2) > 222) {
                continue;
            }
            // A side vector of the segment, 28 px long, gives the road's two edges.
            int d = Racer.angleOf(x2 - x1, y2 - y1) + 8 & 0x1e;
            int sx = directionTable[d] * 28 / 64, sy = directionTable[d + 1] * 28 / 64;
            // The two triangles make the segment's quad, and the disc at its end rounds the joint
            // to the next segment.
            g.fillTriangle(x1 + sx, y1 + sy, x2 + sx, y2 + sy, x2 - sx, y2 - sy);
            g.fillTriangle(x1 + sx, y1 + sy, x1 - sx, y1 - sy, x2 - sx, y2 - sy);
            g.fillArc(x2 - 28, y2 - 28, 56, 56, 0, 360);
        }
        g.setColor(0xffffff);
        // The start line crosses the road at point 0, a quarter turn from startDirection. It is 56
        // px long and 3 px wide.
        int sd = startDirection * 2 + 8 & 0x1e;
        for (int w = -1; w <= 1; w++) {
            g.drawLine(path[0] + ox + w - directionTable[sd] * 28 / 64, path[1] + oy - directionTable[sd + 1] * 28 / 64,
                    path[0] + ox + w + directionTable[sd] * 28 / 64, path[1] + oy + directionTable[sd + 1] * 28 / 64);
        }
        for (int i = 0; i < zones.length; i++) {
            paintZone(g, zones[i], ox, oy);
        }
        for (int i = 0; i < pickups.length; i++) {
            short[] p = pickups[i];
            if (p != null) {
                int x = p[0] + ox, y = p[1] + oy;
                // Kinds 0-2 are power-ups. Oil (3) is a 16 px disc, and a missile (4) is a 6 px
                // square in the middle of the same 16 px box.
                g.setColor(p[2] == 0 ? 0xffff00 : p[2] == 1 ? 0xff4040 : p[2] == 2 ? 0x4040ff : 0x101010);
                if (p[2] == 3) {
                    g.fillArc(x, y, 16, 16, 0, 360);
                } else if (p[2] == 4) {
                    g.fillRect(x + 5, y + 5, 6, 6);
                } else {
                    g.fillRect(x + 2, y + 2, 12, 12);
                }
            }
        }
        for (int i = 0; i < racers.length; i++) {
            racers[i].drawShadow(g);
        }
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            r.draw(g);
            // The plain car art shows no direction, so a line shows where the car faces.
            if (r.visible && r.crash < 2) {
                int d = r.getFacing() & 0x1e;
                int cx = r.shadowX + 6, cy = r.spriteY + 10; // the car box starts 4 px left of its shadow
                g.setClip(0, 42, 176, 140);
                g.setColor(0xffffff);
                g.drawLine(cx, cy, cx + directionTable[d] / 4, cy + directionTable[d + 1] / 4);
            }
        }
        g.setClip(0, 0, 176, 182);
        g.setColor(0);
        g.fillRect(0, 0, 176, 42);
        // The lap is capped, so a finished race shows LAP 3/3 rather than 4/3.
        int lap = min(racers[0].laps + 1, LAPS);
        GameCore.drawString(g, "LAP " + lap + "/" + LAPS, 4, 4, 1, false);
        if (racers.length > 1) {
            GameCore.drawString(g, "POS " + (racers.length - placeOf(0)) + "/" + racers.length, 4, 22, 1, false);
        }
        // After the finish the time stops at raceTime. Before it, the time runs from frameCount at
        // the same 2 hundredths per step.
        String time = GameCore.formatScore(finishStep != 0 ? raceTime : frameCount * 2, false);
        GameCore.drawString(g, time, 172 - GameCore.textWidth(time), 4, 1, false);
        // Any power-up value other than 0-2 shows no text.
        String note = GameCore.canvas.suspended ? "PAUSED: PRESS A KEY" : finishStep != 0 ? "FINISHED"
                : racers[0].powerUp == 0 ? "TURBO" : racers[0].powerUp == 1 ? "MISSILE"
                : racers[0].powerUp == 2 ? "OIL" : "";
        GameCore.drawString(g, note, 172 - GameCore.textWidth(note), 22, 2, false);
    }

    // Draws one zone box with plain shapes.
    static void paintZone(Graphics g, int[] z, int ox, int oy) {
        // For the rectangles the box is clamped to one pixel beyond the play area, and a box
        // wholly outside is skipped. Triangles and ellipses use the unclamped corners.
        int x1 = max(z[1] + ox, -1), y1 = max(z[2] + oy, 41);
        int x2 = min(z[3] + ox, 177), y2 = min(z[4] + oy, 183);
        if (x1 > x2 || y1 > y2) {
            return;
        }
        int type = z[0];
        int ax = z[1] + ox, ay = z[2] + oy, bx = z[3] + ox, by = z[4] + oy;
        // Types from 128 take their look from zoneTypes[type - 128]: a colour index 0..5, then a
        // shape, where 3 and 4 are ellipses.
        if (type >= 128) {
            int[] kind = zoneTypes[type - 128];
            g.setColor(ZONE_COLOURS[kind[0]]);
            if (kind[1] == 3 || kind[1] == 4) {
                g.fillArc(ax, ay, bx - ax, by - ay, 0, 360);
            } else {
                g.fillRect(x1, y1, x2 - x1, y2 - y1);
            }
        } else if (type >= 5) {
            g.setColor(0);
            if (type == 5) {
                g.fillRect(x1, y1, x2 - x1, y2 - y1);
            } else if (type == 6) {
                g.fillTriangle(ax, ay, ax, by, bx, by);
            } else if (type == 7) {
                g.fillTriangle(ax, ay, bx, ay, bx, by);
            } else if (type == 8) {
                g.fillTriangle(bx, ay, bx, by, ax, by);
            } else {
                g.fillTriangle(ax, ay, bx, ay, ax, by);
            }
        } else {
            // Rumble strips: red with white bands 16 px wide, as Racer tests them.
            g.setColor(0xb00000);
            g.fillRect(x1, y1, x2 - x1, y2 - y1);
            g.setColor(0xffffff);
            // Bands start 16 px in and repeat every 32. Type 1 runs across the width and type 2
            // down the height. The other types make a diagonal of 16 px squares, from the left for
            // type 3 and from the right otherwise.
            for (int s = 16; s < (type == 2 ? by - ay : bx - ax); s += 32) {
                if (type == 1) {
                    g.fillRect(ax + s, ay, 16, by - ay);
                } else if (type == 2) {
                    g.fillRect(ax, ay + s, bx - ax, 16);
                } else {
                    g.fillRect(type == 3 ? ax + s - 16 : bx - s, ay + s - 16, 16, 16);
                }
            }
        }
    }
}
