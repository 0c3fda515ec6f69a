package com.torneren.V3.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * findViewById helpers that return the view in the type the caller assigns it to.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The cast is unchecked here. A wrong type throws ClassCastException at the caller's
     * assignment, and a missing id gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * The child at the given position (not id) of the group.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getChildView(ViewGroup parent, int index) {
        // Null when the index is outside 0 to getChildCount() - 1.
        return (T) parent.getChildAt(index);
    }

    public static void setClickListener(View root, int id, View.OnClickListener listener) {
        // The id must exist under root. Otherwise findViewById returns null and this throws
        // NullPointerException.
        root.findViewById(id).setOnClickListener(listener);
    }

    public static void setClickListener(Activity activity, int id, View.OnClickListener listener) {
        activity.findViewById(id).setOnClickListener(listener);
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public static void setVisibility(View root, int id, int visibility) {
        root.findViewById(id).setVisibility(visibility);
    }

    public static void setVisibility(Activity activity, int id, int visibility) {
        activity.findViewById(id).setVisibility(visibility);
    }
}
