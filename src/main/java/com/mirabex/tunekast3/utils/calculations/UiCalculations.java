/*
 * Three setup overloads find a view by id in an activity, in a ViewContainer or directly, then
 * rescale its fixed layout width and height in place.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.ViewContainer;

/**
 * Sizes views for the screen: the sizes the layouts give are for a screen 320 dp wide, and are
 * scaled by the real width. A view is scaled once for each id it is set up with.
 */
public class UiCalculations {

    private static final float DESIGN_WIDTH_DP = 320f;

    public void setup(int id, Activity activity) {
        setup(id, activity.findViewById(id));
    }

    public void setup(int id, ViewContainer container) {
        setup(id, container.getView(id));
    }

    public void setup(int id, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params is skipped, and the tag stored under the id marks a view
        // already scaled, so repeated setup is a no-op.
        if (params == null || view.getTag(id) != null) {
            return;
        }
        view.setTag(id, Boolean.TRUE);
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Example: 1080 px at density 3 is 360 dp wide, giving a scale of 1.125, so a width of 100
        // becomes 113 (112.5 rounded).
        float scale = metrics.widthPixels / metrics.density / DESIGN_WIDTH_DP;
        // Only positive sizes change; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay as they are.
        if (params.width > 0) {
            params.width = Math.round(params.width * scale);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * scale);
        }
        view.setLayoutParams(params);
    }
}
