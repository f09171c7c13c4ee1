/*
 * Stand-in for the support library's FragmentActivity (not served by any registry): the members
 * the app calls. The custom non-configuration instance rides on the framework's
 * onRetainNonConfigurationInstance.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** An object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
