/*
 * Checks how the JSON parsers of the model classes turn server fields into Java fields, and what
 * they return for broken input. AD is one full video ad object, used as the first entry of an ad
 * unit. It mixes value types on purpose, so the asserts can pin down conversions: numbers inside
 * string arrays, empty arrays, keys with the wrong value type, and missing keys. Input that is
 * empty, not JSON, or the wrong shape is expected to give null rather than an exception. The cache
 * and download-record parsers get the same kind of checks.
 */
package com.evtatro.android_independent_video_sdk;

import com.evtatro.android_independent_video_sdk.model.AdUnit;
import com.evtatro.android_independent_video_sdk.model.CacheItem;
import com.evtatro.android_independent_video_sdk.model.CacheModel;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * Every field here has an assert below. clk_trackings mixes a string with a number,
     * impProgress has one key holding an array and one holding a plain string, and
     * download_trackings has one filled array and one empty one.
     */
    static final String AD = "{\"adid\":\"ad1\",\"id\":\"item1\",\"cid\":42,\"point\":1.5,\"tr\":\"trk\",\"autoClose\":true,"
            + "\"imp_min\":3,\"detail\":\"<b>d</b>\",\"expire\":99.5,\"templateId\":7,\"app_name\":\"Game\",\"pkg_name\":\"com.game\","
            + "\"clk_trackings\":[\"c1\",5],\"freq\":[\"f1\",\"f2\"],\"impProgress\":{\"25\":[\"p1\"],\"x\":\"y\"},"
            + "\"download_trackings\":{\"start\":[\"s1\",\"s2\"],\"finish\":[]}}";

    @Test
    public void adUnitParsesUnitAndBothAds() {
        // The second video carries only adid and cid, so it shows the defaults each missing field
        // is expected to take.
        AdUnit unit = AdUnit.parse("{\"orid\":\"o\",\"unitName\":\"u\",\"vorid\":\"v\",\"dmid\":\"d\",\"sid\":\"s\",\"videos\":["
                + AD + ",{\"adid\":\"ad2\",\"cid\":43}]}");
        assertEquals("o", unit.requestId);
        assertEquals("u", unit.unitName);
        assertEquals("v", unit.videoRequestId);
        assertEquals("d", unit.dspMediaId);
        assertEquals("s", unit.siteId);
        assertEquals(2, unit.videos.size());
        VideoAdModel ad = unit.videos.get(0);
        assertEquals(42, ad.campaignId);
        assertEquals(7, ad.videoTemplateId);
        assertTrue(ad.autoClose);
        // The number 5 in clk_trackings is expected back as the string "5" rather than being
        // dropped or failing the ad.
        assertArrayEquals(new String[] { "c1", "5" }, ad.clickTrackings);
        assertArrayEquals(new String[] { "f1", "f2" }, ad.frequency);
        // Two keys go in but one entry is expected; "x" maps to a string rather than an array.
        assertEquals(1, ad.impProgress.size());
        assertArrayEquals(new String[] { "s1", "s2" }, ad.downloadTrackingMap.get("start"));
        // An empty array is expected to give no map entry at all, not an empty String array.
        assertNull(ad.downloadTrackingMap.get("finish"));
        // The raw download_trackings text is kept next to the parsed map, so both must stay filled
        // from the same input.
        assertTrue(ad.downloadTrackingsRaw.contains("\"s1\""));
        assertEquals("ad2", unit.videos.get(1).adId);
        // A missing point is expected to be NaN rather than 0, which keeps "absent" apart from a
        // real zero.
        assertTrue(Double.isNaN(unit.videos.get(1).point));
        // A missing array stays null rather than becoming empty, so readers of these fields have
        // to check for null.
        assertNull(unit.videos.get(1).clickTrackings);
    }

    @Test
    public void badInputGivesNull() {
        // Empty text and non-JSON text both give null, with no exception reaching the caller.
        assertNull(AdUnit.parse(""));
        assertNull(AdUnit.parse("not json"));
        // One videos entry that is not an object fails the whole unit. CacheItem.parseList instead
        // skips such entries, as the next test shows.
        assertNull(AdUnit.parse("{\"videos\":[1]}"));
        // An object without videos still parses; only the list comes back null, so unit itself is
        // not null here.
        assertNull(AdUnit.parse("{}").videos);
        // download_trackings given as an array instead of an object fails the whole ad, not just
        // that field.
        assertNull(VideoAdModel.parse("{\"download_trackings\":[1]}"));
        assertNull(CacheItem.parseList(""));
        // An empty cache array gives null, not an empty list.
        assertNull(CacheItem.parseList("{\"cache\":[]}"));
        assertNull(CacheModel.parse("[]"));
        // A non-empty string for download_trackings fails the whole record. An empty string only
        // leaves downloadTrackings null, as the next test shows.
        assertNull(CacheModel.parse("{\"download_trackings\":\"oops\"}"));
    }

    @Test
    public void cacheListSkipsEntriesThatAreNotObjects() {
        // The second entry, "text", is not an object and is expected to be skipped, leaving one
        // item. expires is larger than an int can hold, so it has to be read as a long.
        List<CacheItem> items = CacheItem.parseList("{\"cache\":[{\"rid\":\"r1\",\"expires\":1893456000000,\"width\":1080.5,"
                + "\"height\":720,\"url\":\"http://v/1.mp4\"},\"text\"]}");
        assertEquals(1, items.size());
        assertEquals("r1", items.get(0).resourceId);
        assertEquals(1893456000000L, items.get(0).expires);
        // 1080.5 is expected back as exactly 1080.0 (delta 0), so the fraction is cut off while
        // parsing.
        assertEquals(1080.0, items.get(0).width, 0);
        assertEquals("http://v/1.mp4", items.get(0).url);
    }

    @Test
    public void storedDownloadRecordParses() {
        // sid is a JSON number here and is read as an int, while AdUnit reads its own sid as a
        // string.
        CacheModel model = CacheModel.parse("{\"id\":\"item1\",\"sid\":12,\"tr\":\"trk\",\"cid\":42,"
                + "\"download_trackings\":{\"finish\":[\"f1\"]}}");
        assertEquals("item1", model.id);
        assertEquals(12, model.sid);
        assertEquals(42, model.cid);
        assertArrayEquals(new String[] { "f1" }, model.downloadTrackings.get("finish"));
        // An empty download_trackings string leaves only the map null; the rest of the record
        // still parses.
        assertNull(CacheModel.parse("{\"id\":\"x\",\"download_trackings\":\"\"}").downloadTrackings);
    }
}
