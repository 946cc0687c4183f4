/*
 * Robolectric shadows for running the launcher as an ActivityGroup on newer SDKs. One answers the
 * sandbox-activity check without a system context; the other gives a LocalActivityManager child
 * its parent activity. They take effect only in tests whose configuration lists them.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Robolectric leaves out of an ActivityGroup on SDK 35, done as a device does it.
 */
public class HostShadows {

    /** Robolectric leaves the system context null, which this check needs; no intent here is for a sandbox. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
    public static class SdkSandboxActivityAuthority {
        @Implementation
        public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** A child started by LocalActivityManager knows its parent from the real field. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            // Keeps the shadow's answer when it has one, and otherwise reads mParent from the real
            // activity.
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }
    }
}
