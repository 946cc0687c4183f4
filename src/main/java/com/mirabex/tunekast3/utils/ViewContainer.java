/*
 * Wraps one root view and resolves child views by id through findViewById on every call, caching
 * no views. Its only state is the set of ids that already got a touch listener.
 */
package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * The views of one registered player, looked up by id inside its root view (the root included).
 */
public class ViewContainer {

    private final View view;
    /**
     * Grows only, so a later touch listener for an id already in it is ignored.
     */
    private final Set<Integer> touchListenerIds = new HashSet<Integer>();

    public ViewContainer(View view) {
        this.view = view;
    }

    public View getView(int id) {
        return view.findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        // Unlike setVisibility and setText, there is no null check here, so an id missing from the
        // root throws.
        getView(id).setOnClickListener(listener);
    }

    /**
     * Sets the touch listener only the first time it is asked for that id in this container.
     */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        // Set.add returns false for an id already present, so a view's touch listener is set at
        // most once per container.
        if (touchListenerIds.add(id)) {
            getView(id).setOnTouchListener(listener);
        }
    }

    public void setVisibility(int id, int visibility) {
        View target = getView(id);
        if (target != null) {
            target.setVisibility(visibility);
        }
    }

    public void setText(int id, String text) {
        TextView target = (TextView) getView(id);
        if (target != null) {
            target.setText(text);
        }
    }
}
