package cn.domob.android.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the outside SDK's file downloader: fetches a url over HTTP on a thread of its own
 * into a file of the given name in the app's files folder, through a ".tmp" file that is renamed
 * once complete. A complete file is not fetched again, nor a url that is still being fetched.
 */
public class a {

    private static a instance;
    private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public void a(Context context, final String url, final String md5, String fileName, boolean reserved,
                  final String source, final String info, final c callback) {
        final File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            callback.a(new b(b.a.DOWNLOADFILE_EXISTING, "file already downloaded", file, url));
            return;
        }
        if (!running.add(url)) {
            callback.a(new b(b.a.REPEAT_DOWNLOAD, "url is already being downloaded", file, url));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(file.getPath() + ".tmp");
                try {
                    callback.a(url, info);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    long all = connection.getContentLengthLong();
                    long current = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            callback.a(current, all);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!temp.renameTo(file)) {
                        throw new IOException("cannot save " + file);
                    }
                    callback.a(url, md5, source, file);
                } catch (IOException e) {
                    temp.delete();
                    callback.a(new b(b.a.DOWNLOAD_FAILED, e.toString(), null, url));
                } finally {
                    running.remove(url);
                }
            }
        }).start();
    }
}
