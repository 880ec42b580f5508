/*
 * Strips a view tree of what keeps it reachable: background and image drawables lose their
 * callbacks and are removed, touch, long-click, drag and click listeners are cleared, and each
 * view group empties itself after its children have been handled. The one static method calls
 * itself for every child, depth first, so a single call on the root covers the whole tree; a null
 * root is simply ignored.
 */
package com.sec.android.easyonehand;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Cuts the references that a dismissed window's views still hold, so the views, their drawables
 * and the listeners (and what those listeners hold) can be collected.
 */
final class EOHViewUnbindHelper {

    /**
     * No instances are made; the class only holds the static walk.
     */
    private EOHViewUnbindHelper() {
    }

    /**
     * Walks the whole tree under view: every view loses its listeners and background, an image
     * view its image, and a view group its children.
     */
    static void unbindReferences(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback first means the drawable no longer calls back into this view,
            // even if something else keeps the drawable.
            background.setCallback(null);
            view.setBackground(null);
        }
        view.setOnTouchListener(null);
        view.setOnLongClickListener(null);
        view.setOnDragListener(null);
        // An adapter view refuses a click listener, even a null one.
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (image.getDrawable() != null) {
                image.getDrawable().setCallback(null);
            }
            image.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are unbound while still attached, because removeAllViews would leave
            // getChildAt nothing to return; unbinding a child never removes it from this group, so
            // the count read on each pass stays fixed.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindReferences(group.getChildAt(i));
            }
            // An adapter view's children belong to its adapter and can't be removed by hand.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
