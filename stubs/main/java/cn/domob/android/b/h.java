package cn.domob.android.b;

import android.util.Log;

/**
 * Stand-in for the outside SDK's logger: writes each line to the Android log under the given name.
 */
public class h {

    private final String name;

    public h(String name) {
        this.name = name;
    }

    public void b(String text) {
        Log.i(name, text);
    }
}
