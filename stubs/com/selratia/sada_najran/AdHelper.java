/*
 * Stand-in for the app's ad service: ads are not rebuilt, so this shows no ad. The members are the
 * ones the screens call.
 */
package com.selratia.sada_najran;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into the layout; leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the content ads; there are none. */
    public static void resume() {
    }
}
