/*
 * Stateless helpers that move a view sideways, either at once or by a 200 ms animation from its
 * current offset.
 */
package com.torneren.V3.animation;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * View水平平移：setTranslationX立即生效，translateX以动画移动到目标位置
 */
public class TranslationHelper {

    public static final int TRANSLATE_DURATION_MS = 200;

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }

    public static void translateX(View view, float translationX) {
        // Starting from the current offset avoids a jump if the view is already moved.
        ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), translationX)
                .setDuration(TRANSLATE_DURATION_MS).start();
    }
}
