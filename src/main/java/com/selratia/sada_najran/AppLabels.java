package com.selratia.sada_najran;

import android.app.Activity;

/** The app's label: its string id (the manifest's application label) and its text. */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * labelRes is 0 when the manifest label is a literal string rather than a resource.
     */
    public static int getLabelId(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    }

    public static String getLabel(Activity activity, int labelId) {
        return activity.getString(labelId);
    }
}
