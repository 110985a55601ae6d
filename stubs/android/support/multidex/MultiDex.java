// Stand-in for android.support.multidex.MultiDex, which only Google's Maven serves. Nothing to do:
// the platform (API 21 and later) and Robolectric load every class without it.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
