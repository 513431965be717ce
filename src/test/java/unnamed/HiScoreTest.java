/*
 * Exercises the HiScore record store through a helper that saves a fully filled score: a round
 * trip of every field, listing stored ids, a sorted table padded with built-in entries, pruning,
 * and time attack ranking. Scores are stored per mode and track, and each test starts on empty
 * storage through Phone.start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class HiScoreTest {

    /**
     * Every score made here is for track 1 under the name Ann, and save(true) gives it its
     * scoreId, which the first save on empty storage sets to 1.
     */
    static HiScore score(int mode, int time, byte[] extraData) {
        HiScore s = new HiScore();
        s.kind = 1;
        s.mode = mode;
        s.track = 1;
        s.name = "Ann";
        s.email = "ann@example.org";
        s.time = time;
        s.extraData = extraData;
        s.save(true);
        return s;
    }

    @Test
    public void aScoreIsSavedLoadedListedSortedAndPruned() throws Exception {
        Phone.start();
        HiScore saved = score(102, 4000, null);
        saved.userId = 7;
        saved.score = 123456;
        saved.vehicle = 1;
        saved.place = 2;
        saved.date = 99999;
        saved.flags = 5;
        // Saving again under the same scoreId replaces the record, which is why listScoreIds later
        // finds only ids 1 and 2.
        saved.save(true);

        HiScore loaded = HiScore.loadScore(102, 1, saved.scoreId);
        assertArrayEquals(new int[]{7, 123456, 102, 1, 1, 4000, 2, 99999, 5, 1},
                new int[]{loaded.userId, loaded.score, loaded.mode, loaded.track, loaded.vehicle, loaded.time,
                        loaded.place, loaded.date, loaded.flags, loaded.scoreId});
        assertEquals("Ann", loaded.name);
        assertEquals("ann@example.org", loaded.email);
        assertNull(loaded.extraData);

        HiScore slow = score(102, 9000, null);
        int[] ids = HiScore.listScoreIds(102, 1);
        // The listing order is not relied on, so the ids are sorted before comparing.
        Arrays.sort(ids);
        assertArrayEquals(new int[]{1, 2}, ids);
        // Two stored scores still give five rows, because built-in entries such as the 4500 one
        // fill the table; 4000 sorts first and 9000 last.
        HiScore[] table = HiScore.getSortedScores(102, 1);
        assertEquals(5, table.length);
        assertEquals("Ann", table[0].name);
        assertEquals(4500, table[1].time);
        assertEquals(9000, table[4].time);

        // Four more scores of 5000 to 5003 make six stored for mode 102, one more than the table
        // holds.
        for (int i = 0; i < 4; i++) {
            score(102, 5000 + i, null);
        }
        // Pruning drops the slowest score, 9000, leaving five.
        HiScore.pruneScores(102, 1);
        assertNull(HiScore.loadScore(102, 1, slow.scoreId));
        assertEquals(5, HiScore.listScoreIds(102, 1).length);
    }

    @Test(timeout = 10000) // an ordering that contradicts itself never ends the sort
    public void aTimeAttackTableRanksByPlaceBeforeTime() throws Exception {
        Phone.start();
        // Place is set on the object after it was saved, so the stored record keeps the place it
        // was saved with.
        score(101, 3000, null).place = 0;
        HiScore[] table = HiScore.getSortedScores(101, 1);
        // The built-in Louis ranks first and Ann third, which only holds when place is compared
        // before time.
        assertEquals("Louis", table[0].name);
        assertEquals("Ann", table[2].name);
    }
}
