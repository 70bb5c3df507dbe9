package cn.domob.android.a;

import java.io.File;

/**
 * Stand-in for the outside SDK's download callback. Called on the download's own thread.
 */
public interface c {
    /** The download started. */
    void a(String url, String info);

    /** current of all bytes are saved; all is -1 when the server gives no length. */
    void a(long current, long all);

    /** The file is complete. */
    void a(String url, String md5, String source, File file);

    /** The download did not happen or failed. */
    void a(b error);
}
