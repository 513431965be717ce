/*
 * Holds one score or challenge record and moves it in and out of GameCore's record store. Kind 1
 * scores are keyed "hiscore<mode>_<track>_<id>" and kind 2 challenges "challenge<id>". toBytes and
 * read use one fixed field order and width. Static helpers list the stored ids, load the records,
 * sort a table by time and trim it to the number of racers. Gaps in a table are filled with
 * default racers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HiScore {

    public int place, time, score, mode;
    public int vehicle;
    public int track, flags, date, userId;
    public int kind; // 1 = score, 2 = challenge
    public String name, email;
    public byte[] extraData;
    public int scoreId;
    public static final String[] defaultNames =
            {"Louis", "Jack", "Tara", "Bonker", "Xerxes"};

    /**
     * Modes 1 and 101 give three places; every other mode gives five.
     */
    public static int racerCount(int mode_) {
        switch (mode_) {
            case 1:
            case 101:
                return 3;
            default:
                return 5;
        }
    }

    public HiScore() {
        place = 0;
    }

    public static HiScore fromCurrent() {
        HiScore hiscore = new HiScore();
        hiscore.kind = 1;
        hiscore.score = GameCore.score;
        hiscore.userId = GameCore.canvas.userId;
        hiscore.name = GameCore.canvas.nick;
        hiscore.email = GameCore.canvas.email;
        hiscore.track = GameCore.track;
        hiscore.vehicle = GameCore.vehicle;
        // time first holds the player's finishing step. Only mode 1 replaces it with the race time.
        hiscore.time = GameCore.racers[0].finishFrame;
        hiscore.flags = GameCore.raceFlags;
        hiscore.date = 0;
        // gameMode 1 maps to 101, 2 to 102, and 4 or 5 to 103; any other gameMode leaves mode at
        // 0.
        switch (GameCore.gameMode) {
            case 1:
                hiscore.place = GameCore.placeOf(0);
                hiscore.time = GameCore.raceTime;
                hiscore.track = GameCore.timeAttackTrack;
                hiscore.mode = 101;
                break;
            case 2:
                hiscore.mode = 102;
                break;
            case 4:
            case 5:
                hiscore.mode = 103;
                break;
        }
        return hiscore;
    }

    static public void init() {
    }

    public static HiScore loadChallenge(int i) {
        byte[] temp = GameCore.loadRecord("challenge" + i);
        if (temp == null) {
            return null;
        }
        HiScore hiscore = new HiScore();
        hiscore.scoreId = i;
        hiscore.kind = 2;
        hiscore.readFrom(temp);

        return hiscore;
    }

    public static HiScore loadScore(int i, int j, int k) {
        byte[] temp = GameCore.loadRecord(keyFor(i, j, k));
        if (temp == null) {
            return null;
        }
        HiScore hiscore = new HiScore();
        // scoreId is set before reading because the stream does not hold it, and getKey needs it
        // to find this record again.
        hiscore.scoreId = k;
        hiscore.kind = 1;
        hiscore.readFrom(temp);

        return hiscore;
    }

    public boolean readFrom(byte abyte0[]) {
        return read(new ByteArrayInputStream(abyte0));
    }

    /**
     * Field widths in bytes: userId 2, score 4, mode 1, two strings, track 2, vehicle 1, time 2,
     * place 1, date 4, flags 1, then a 2-byte length and that many extra bytes. toBytes must write
     * exactly this order. On an exception it returns false, and fields read before the failure
     * keep their new values.
     */
    public boolean read(InputStream inputstream) {
        try {
            userId = GameCore.readInt(inputstream, 2);
            score = GameCore.readInt(inputstream, 4);
            mode = GameCore.readInt(inputstream, 1);
            name = GameCore.readString(inputstream);
            email = GameCore.readString(inputstream);
            track = GameCore.readInt(inputstream, 2);
            vehicle = GameCore.readInt(inputstream, 1);
            time = GameCore.readInt(inputstream, 2);
            place = GameCore.readInt(inputstream, 1);
            date = GameCore.readInt(inputstream, 4);
            flags = GameCore.readInt(inputstream, 1);

            int length = GameCore.readInt(inputstream, 2);
            if (length > 0) {
                extraData = new byte[length];
                inputstream.read(extraData, 0, length);
            }
            // A stored userId of 0 is replaced with the current player's id.
            if (userId == 0) {
                userId = GameCore.canvas.userId;
            }
            inputstream.close();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    public int getRecordId() {
        if (kind == 1) {
            return GameCore.nextRecordId(keyPrefix(mode, track) + "_");
        } else if (kind == 2)
            return GameCore.nextRecordId("challenge");
        else {
            return 0;
        }
    }

    public void save(boolean bWriteExtra) {
        // scoreId 0 marks a record not yet saved, so a new id is taken from the record store under
        // this record's key prefix.
        if (scoreId == 0) {
            scoreId = getRecordId();
        }
        GameCore.saveRecord(getKey(), toBytes(bWriteExtra));
    }

    public byte[] toBytes(boolean bWriteExtra) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            GameCore.writeInt(bo, userId, 2);
            GameCore.writeInt(bo, score, 4);
            GameCore.writeInt(bo, mode, 1);
            GameCore.writeString(bo, name);
            GameCore.writeString(bo, email);
            GameCore.writeInt(bo, track, 2);
            GameCore.writeInt(bo, vehicle, 1);
            GameCore.writeInt(bo, time, 2);
            GameCore.writeInt(bo, place, 1);
            GameCore.writeInt(bo, date, 4);
            GameCore.writeInt(bo, flags, 1);
            // With bWriteExtra false, a length of 0 is written, so the stored record loses its
            // extra data even when the object still holds it.
            if (extraData != null && bWriteExtra) {
                GameCore.writeInt(bo, extraData.length, 2);
                bo.write(extraData);
            } else {
                GameCore.writeInt(bo, 0, 2);
            }
            byte array[] = bo.toByteArray();
            bo.close();
            return array;
        } catch (Exception exception) {
            return null;
        }
    }

    public String getTrackName() {
        return GameCore.trackStrings(track)[0];
    }

    public String getScoreText(boolean brackets) {
        return GameCore.formatScore(score, brackets);
    }

    public static int[] listChallenges() {
        return GameCore.listRecordIds("challenge");
    }

    /**
     * Keeps only tracks with at least one entry from getScoresForTrack, then copies them into an
     * array of the exact size.
     */
    public static int[] listTracks() {
        int[] allTracks = GameCore.listTracks();
        int trackList[] = new int[allTracks.length];
        int nTracks = 0;
        for (int i = 0; i < allTracks.length; i++) {
            if (getScoresForTrack(allTracks[i]).length != 0) {
                trackList[nTracks++] = allTracks[i];
            }
        }

        int[] trackArray = new int[nTracks];
        for (int i = 0; i < nTracks; i++) {
            trackArray[i] = trackList[i];
        }

        return trackArray;
    }

    /**
     * Takes mode-103 scores that carry extra data and challenges on this track. The temporary
     * array is sized for the case where all of them match, and the matches are then trimmed.
     */
    public static HiScore[] getScoresForTrack(int track_) {
        int[] scoreIds = listScoreIds(103, track_);
        int[] scoreChallenges = listChallenges();
        HiScore[] temp = new HiScore[scoreIds.length + scoreChallenges.length];
        int nScores = 0;

        for (int i = 0; i < scoreIds.length; i++) {
            HiScore score = loadScore(103, track_, scoreIds[i]);
            if (score.extraData != null) {
                temp[nScores++] = score;
            }
        }

        for (int i = 0; i < scoreChallenges.length; i++) {
            HiScore challenge = loadChallenge(scoreChallenges[i]);
            if (challenge.track == track_) {
                temp[nScores++] = challenge;
            }
        }

        HiScore[] scoreArray = new HiScore[nScores];
        for (int i = 0; i < nScores; i++) {
            scoreArray[i] = temp[i];
        }

        return scoreArray;
    }

    public static int[] listScoreIds(int mode_, int track_) {
        return GameCore.listRecordIds(keyPrefix(mode_, track_) + "_");
    }

    public String getKey() {
        if (kind == 1) {
            return keyFor(mode, track, scoreId);
        } else if (kind == 2) {
            return "challenge" + scoreId;
        } else {
            return null;
        }
    }

    static private String keyPrefix(int mode_, int track_) {
        return "hiscore" + mode_ + "_" + track_;
    }

    static private String keyFor(int mode_, int track_, int id) {
        return "hiscore" + mode_ + "_" + track_ + "_" + id;
    }

    /**
     * Counts stored scores in the same table, other than this one, that this one ranks below.
     * Example: stored times 100 and 200 against this time 150 gives 1.
     */
    public int countOtherScores() {
        int[] some_scores = listScoreIds(mode, track);
        int nScores = 0;
        for (int i = 0; i < some_scores.length; i++) {
            int j = some_scores[i];
            if (j == scoreId || !ranksBelow(loadScore(mode, track, j))) {
                continue;
            }
            nScores++;
        }

        return nScores;
    }

    public static HiScore[] getSortedScores(int mode_, int track_) {
        int otherScores[] = listScoreIds(mode_, track_);
        int nRacers = racerCount(mode_);
        // The array holds every stored score, or nRacers entries if there are fewer, so
        // defaultNames never needs more than five entries.
        HiScore[] theScores = new HiScore[GameCore.max(nRacers, otherScores.length)];
        int j = 0;
        for (j = 0; j < otherScores.length; j++) {
            theScores[j] = loadScore(mode_, track_, otherScores[j]);
        }

        // fill the remaining places with default racers
        int k = 0;
        // k is raised before use, so the first filler is "Louis" with place nRacers-1 and
        // multiplier 5. That gives a time of 5*60*15=4500, or 15*900=13500 in mode 101; each later
        // filler adds 900.
        while (j < nRacers) {
            HiScore filler = new HiScore();
            filler.mode = mode_;
            filler.name = defaultNames[k++];
            filler.place = nRacers - k;
            int multiplier = 4 + k;
            if (mode_ == 101) {
                multiplier += 10;
            }
            filler.time = multiplier * 60 * 15;
            theScores[j] = filler;
            j++;
        }

        // A bubble sort. Whenever the earlier entry ranks below the later one they swap, so the
        // best entry ends up first.
        boolean shiftedSomething;
        do {
            shiftedSomething = false;
            // Equal entries never swap, so their order stays as loaded; the loop ends after a pass
            // with no swaps.
            for (int l = 0; l < theScores.length - 1; l++) {
                if (theScores[l].ranksBelow(theScores[l + 1])) {
                    HiScore swapped = theScores[l];
                    theScores[l] = theScores[l + 1];
                    theScores[l + 1] = swapped;
                    shiftedSomething = true;
                }
            }
        } while (shiftedSomething);

        return theScores;
    }

    /**
     * True when this score's time is longer. In mode 101, place is weighted by 0x1000000 so that
     * it outranks any time difference.
     */
    public boolean ranksBelow(HiScore hiscore) {
        int deltaTime = time - hiscore.time;
        if (mode == 101) {
            // Example: equal times with place 2 against place 1 give deltaTime = -0x1000000, so
            // the entry with the larger place value sorts first.
            deltaTime -= 0x1000000 * (place - hiscore.place);
        }
        return deltaTime > 0;
    }

    public static void pruneScores(int mode_, int track_) {
        HiScore orderedScores[] = getSortedScores(mode_, track_);
        int nRacers = racerCount(mode_);
        // Index 0 is skipped, so only the best entry keeps its extra data; the other kept entries
        // are saved again without it.
        for (int i = 1; i < GameCore.min(orderedScores.length, nRacers); i++) {
            HiScore hiscore = orderedScores[i];
            if (hiscore.extraData != null) {
                hiscore.save(false);
            }
        }

        // Fillers exist only when the array has exactly nRacers entries, so this loop deletes
        // loaded records only.
        for (int j = nRacers; j < orderedScores.length; j++) {
            orderedScores[j].delete();
        }
    }

    /**
     * Gathers mode-103 scores that carry extra data across all tracks.
     */
    public static HiScore[] loadAllScores() {
        int[] tracks = GameCore.listTracks();
        HiScore some_scores[] = new HiScore[tracks.length];
        int nScores = 0;
        for (int i = 0; i < tracks.length; i++) {
            int[] other_scores = listScoreIds(103, tracks[i]);
            for (int j = 0; j < other_scores.length; j++) {
                HiScore hiscore = loadScore(103, tracks[i], other_scores[j]);
                if (hiscore.extraData != null) {
                    some_scores[nScores++] = hiscore;
                }
            }

        }

        HiScore scoreArray[] = new HiScore[nScores];
        for (int l = 0; l < nScores; l++) {
            scoreArray[l] = some_scores[l];
        }

        return scoreArray;
    }

    public static HiScore[] loadChallenges() {
        int[] scoreChallenges = listChallenges();
        HiScore ret[] = new HiScore[scoreChallenges.length];
        for (int j = 0; j < scoreChallenges.length; j++) {
            ret[j] = loadChallenge(scoreChallenges[j]);
        }

        return ret;
    }

    public void delete() {
        GameCore.deleteRecord(getKey());
    }
}
