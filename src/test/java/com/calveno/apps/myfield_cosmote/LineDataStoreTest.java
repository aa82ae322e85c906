package com.calveno.apps.myfield_cosmote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calveno.apps.myfield_cosmote.data.LineDataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The rules under the measurements chart (J15): daily values and the average of a speed plan. */
@RunWith(RobolectricTestRunner.class)
public class LineDataStoreTest {

    /** The speed rows of one cabinet over two days: boxes 01 and 02 on 50M, box 03 on 24M. */
    private static LineDataStore store() throws Exception {
        // Five rows over two days. The 50M days differ in connections (17, then 21), so weighting
        // and averaging give different answers.
        JSONArray rows = new JSONArray()
                .put(row("20240501", "K101 01", "1 Play (VDSL=50M)", 43000, 8))
                .put(row("20240501", "K101 02", "1 Play (VDSL=50M)", 37000, 9))
                .put(row("20240502", "K101 01", "1 Play (VDSL=50M)", 45500, 10))
                .put(row("20240502", "K101 02", "1 Play (VDSL=50M)", 39500, 11))
                .put(row("20240502", "K101 03", "1 Play (ADSL=24M)", 12000, 5));
        LineDataStore store = new LineDataStore(rows, Collections.emptyList());
        // Each test calls this before any query on the store.
        store.loadFromJson();
        return store;
    }

    private static JSONObject row(String date, String kv, String plan, int download, int connections) throws Exception {
        return new JSONObject().put("par_date", date).put("tek", "ATH").put("kentro", "OMN").put("kv", kv)
                .put("kv2", JSONObject.NULL).put("kv3", JSONObject.NULL).put("technology", "VDSL").put("speed", "50M")
                .put("prf_name", "P").put("opmod_annex", "17a").put("sproto", plan).put("avg_disconnections", 0.4)
                .put("up_avg_rate", 4600).put("dn_avg_rate", download).put("connections", connections);
    }

    /** A day's value is its lines' rate weighted by their connections, in Mbps; per box when boxes are given. */
    @Test
    public void dailyValuesAreConnectionWeighted() throws Exception {
        LineDataStore store = store();
        // Worked number: (45500*10 + 39500*11) / 21 = 42357.14, shown as 42.357. With a 1e-9
        // delta, this and the 39.824 above pass only if daily values come already rounded to three
        // decimals.
        assertEquals(39.824, store.getDailyValues(50, "download", null, null).get("20240501"), 1e-9); // (43000*8 + 37000*9) / 17
        assertEquals(42.357, store.getDailyValues(50, "download", null, null).get("20240502"), 1e-9);
        // Only box 01 is kept: 45500 with its 10 connections gives 45.5, whatever the weights.
        assertEquals(45.5, store.getDailyValues(50, "download", Collections.singletonList("01"), null).get("20240502"), 1e-9);
        assertEquals(12.0, store.getDailyValues(24, "download", null, null).get("20240502"), 1e-9);
        // No row carries a 100M plan, so the result is an empty map, not null.
        assertTrue(store.getDailyValues(100, "download", null, null).isEmpty());
    }

    /** The average is the plan's connections per day: (17 + 21) / 2 for 50M. */
    @Test
    public void averageIsConnectionsPerDay() throws Exception {
        LineDataStore store = store();
        // Worked number: (17 + 21) / 2 = 19. A delta of 0 means the average must be exactly 19.
        assertEquals(19, store.getAverage(50, "download", null, null), 0);
        // The 24M plan has rows on one day only, so its average is that day's 5 connections over
        // one day.
        assertEquals(5, store.getAverage(24, "download", null, null), 0);
    }
}
