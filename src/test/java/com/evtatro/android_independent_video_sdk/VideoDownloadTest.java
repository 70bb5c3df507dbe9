/*
 * Drives the video DownloadManager against the local server and checks what shared listeners and
 * per-request callbacks are told. Events records each call as a short string and keeps only the
 * last progress call, so whole runs can be compared as lists. has(n) turns the count of records
 * into a condition for await. The first test covers several listeners, removal both before and
 * during a callback, a 404 and an empty url. The second uses holdAfter to keep one download open,
 * then checks the state given for a new, repeated, already saved and failing request.
 */
package com.evtatro.android_independent_video_sdk;

import com.evtatro.android_independent_video_sdk.data.downloader.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.downloader.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.downloader.DownloadState;
import com.evtatro.android_independent_video_sdk.data.downloader.DownloadStateCallback;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoDownloadTest extends SdkTestBase {

    static class Events implements DownloadListener, DownloadStateCallback {
        final List<String> seen = new ArrayList<String>();

        public void onStart(int id) {
            seen.add("start " + id);
        }

        public void onProgress(int id, float total, float downloaded) {
            // Only the call where downloaded equals total is kept, so the number of intermediate
            // calls, which depends on buffer and chunk sizes, never changes the compared list.
            if (downloaded == total) {
                seen.add("progress " + id + " " + (int) total);
            }
        }

        public void onComplete(int id, String path) {
            seen.add("complete " + id + " " + path);
        }

        public void onError(int id, String error) {
            seen.add("error " + id);
        }

        /**
         * The state is shown through its toString, so a record reads like "Start null".
         */
        public void onStateChanged(DownloadState state, String path) {
            seen.add(state + " " + path);
        }

        Callable<Boolean> has(final int count) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return seen.size() >= count;
                }
            };
        }
    }

    @Test
    public void listenersHearTheWholeDownload() throws Exception {
        byte[] video = bytes(50000);
        server.serve("/v/clip.mp4", video);
        Events first = new Events();
        Events second = new Events();
        Events removed = new Events();
        DownloadManager manager = DownloadManager.getInstance();
        // leaving removes itself from inside onComplete. The test relies on that removal being
        // allowed mid-callback and taking effect for later downloads.
        Events leaving = new Events() {
            public void onComplete(int id, String path) {
                super.onComplete(id, path);
                manager.removeListener(this);
            }
        };
        manager.addListener(leaving);
        manager.addListener(first);
        manager.addListener(second);
        manager.addListener(removed);
        // removed is taken off before any download starts, so it must hear nothing.
        manager.removeListener(removed);
        manager.startDownload(app, 7, server.url("/v/clip.mp4"));
        // Three records are expected: start, the final progress call and complete.
        await(first.has(3));
        // The saved file is expected in the app's files folder under the last segment of the url,
        // here clip.mp4.
        String path = new File(app.getFilesDir(), "clip.mp4").getPath();
        // "progress 7 50000" shows that total equals the full size the server sent.
        assertEquals("[start 7, progress 7 50000, complete 7 " + path + "]", first.seen.toString());
        assertEquals(first.seen, second.seen);
        assertTrue(removed.seen.isEmpty());
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));

        manager.startDownload(app, 8, server.url("/v/missing.mp4"));
        await(first.has(5));
        // A 404 is expected to give start and then error, with no progress record in between.
        assertEquals("[start 8, error 8]", first.seen.subList(3, 5).toString());
        // After leaving removed itself during download 7's onComplete, it heard nothing of
        // download 8.
        assertEquals(first.seen.subList(0, 3), leaving.seen);

        // An empty url must not produce any callback or request. After settle there are still five
        // records and two requests. The server records every path, /report included, so the two
        // requests also show that no report was sent.
        manager.startDownload(app, 9, "");
        settle();
        assertEquals(5, first.seen.size());
        assertEquals(2, server.requests().size());
    }

    @Test
    public void callbackHearsTheStateOfEachRequest() throws Exception {
        server.serve("/v/a.mp4", bytes(40000));
        // The server sends only the first 1000 bytes of each file until release, so download 1 is
        // still running when download 2 asks for the same url.
        server.holdAfter(1000);
        DownloadManager manager = DownloadManager.getInstance();
        Events started = new Events();
        manager.startDownloadWithCallback(app, 1, server.url("/v/a.mp4"), started);
        Events repeated = new Events();
        // The same url while download 1 is in progress is expected to report Progressing with no
        // path, and to start nothing new.
        manager.startDownloadWithCallback(app, 2, server.url("/v/a.mp4"), repeated);
        await(repeated.has(1));
        assertEquals("[Progressing null]", repeated.seen.toString());
        await(started.has(1));
        assertEquals("[Start null]", started.seen.toString());
        // After release, download 1 gets the rest of the bytes and its file is saved under a.mp4.
        server.release();

        Events existing = new Events();
        // Waits for the saved file itself, so the next request is sure to find a complete file.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return new File(app.getFilesDir(), "a.mp4").exists();
            }
        });
        // A url whose file already exists is expected to report Completed with that file's path
        // and no Start.
        manager.startDownloadWithCallback(app, 3, server.url("/v/a.mp4"), existing);
        await(existing.has(1));
        assertEquals("[Completed " + new File(app.getFilesDir(), "a.mp4").getPath() + "]", existing.seen.toString());

        Events failed = new Events();
        // A 404 is expected to report Start and then Fail, with a null path for both.
        manager.startDownloadWithCallback(app, 4, server.url("/v/none.mp4"), failed);
        await(failed.has(2));
        assertEquals("[Start null, Fail null]", failed.seen.toString());
    }
}
