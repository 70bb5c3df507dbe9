package cn.domob.android.a;

import java.io.File;

/**
 * Stand-in for the outside SDK's download failure: its kind, message, file and url.
 */
public class b extends Exception {

    public enum a {
        REPEAT_DOWNLOAD,
        DOWNLOADFILE_EXISTING,
        DOWNLOAD_FAILED
    }

    private final a kind;
    private final File file;
    private final String url;

    public b(a kind, String message, File file, String url) {
        super(message);
        this.kind = kind;
        this.file = file;
        this.url = url;
    }

    public a a() {
        return kind;
    }

    public String c() {
        return getMessage();
    }

    public File d() {
        return file;
    }

    public String e() {
        return url;
    }
}
