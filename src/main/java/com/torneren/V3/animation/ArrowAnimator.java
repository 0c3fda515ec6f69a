/*
 * Static helpers that run property animations on Android views: shrinkToEdge plays a shrink, drop
 * and delayed sideways slide as one AnimatorSet, pulse scales a view down and back, blink fades a
 * view forever and rotate turns it by 90 degrees. shrinkToEdge and pulse keep their set in the
 * shared static runningSet. shrinkToEdge cancels a started set before building its own, and
 * cancelRunning stops it with its listeners removed. blink and rotate keep no reference to their
 * animators.
 */
package com.torneren.V3.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.util.ScreenUtils;

public class ArrowAnimator
{
    public static final int DURATION_MS = 500;

    public static final int IDLE_DELAY_MS = 2500;

    public static final int SLIDE_DURATION_MS = 500;

    /**
     * 正在运行的Animator
     */
    private static AnimatorSet runningSet;

    /**
     * Shrinks target around its center while moving it right and down, then after a pause slides
     * it further right, and finally resets and hides it. Positions come from the screen extent and
     * the view's measured size, so target must already be measured; parentPadding is subtracted
     * from both horizontal stops.
     */
    public static void shrinkToEdge(final View target, int parentPadding)
    {
        // Cancelling a set that is still running fires its cancel listener, which puts its view
        // back to scale 1 with no translation before the new set takes over.
        if (null != runningSet && runningSet.isStarted())
        {
            runningSet.cancel();
        }

        // screenW is the screen width when RecorderShowFragment.portrait is true and the screen
        // height otherwise.
        int screenW;
        if (RecorderShowFragment.portrait)
        {
            screenW = ScreenUtils.getScreenWidth(target.getContext());
        }
        else
        {
            screenW = ScreenUtils.getScreenHeight(target.getContext());
        }

        int targetW = target.getMeasuredWidth();
        int targetH = target.getMeasuredHeight();

        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(target, "scaleX", 1.0f, 0.22222222f)
                .setDuration(DURATION_MS);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(target, "scaleY", 1.0f, 0.22222222f)
                .setDuration(DURATION_MS);

        // First horizontal stop is half of what the shrunk width leaves of screenW, less the
        // padding. Example: screenW 1080, targetW 180 and parentPadding 20 give a shrunk width
        // near 40, so translateX_first is (1080 - 40) / 2 - 20 = 500.
        float translateX_first = (screenW - targetW * 0.22222222f) / 2f - parentPadding;
        ObjectAnimator moveX1 = ObjectAnimator.ofFloat(target, "translationX", 0f, translateX_first)
                .setDuration(DURATION_MS);
        // Moves the view down by targetH * 0.7777778 / 2 while it shrinks, for example 70 px for a
        // 180 px tall view.
        ObjectAnimator movingY = ObjectAnimator.ofFloat(target, "translationY", 0f, targetH
                * 0.7777778f / 2).setDuration(DURATION_MS);
        // Makes the view clickable once the 500 ms drop finishes, while the set is still waiting
        // for the delayed slide; the set's own end and cancel listeners turn clicking off again.
        movingY.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                target.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });

        // Second stop lies one shrunk width beyond the first: with the same numbers (1080 + 40) /
        // 2 - 20 = 540, so the slide moves the view 40 px to the right.
        float translateX_end = (screenW + targetW * 0.22222222f) / 2f - parentPadding;
        ObjectAnimator moveX2 = ObjectAnimator.ofFloat(target, "translationX", translateX_first,
                translateX_end).setDuration(SLIDE_DURATION_MS);
        // All five animators start together, so this delay makes the slide run from 3000 to 3500
        // ms, well after the shrink ends at 500 ms; the whole set therefore ends at 3500 ms.
        moveX2.setStartDelay(3000);

        runningSet = new AnimatorSet();
        runningSet.playTogether(shrinkX, shrinkY, moveX1, movingY, moveX2);
        runningSet.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
                // Blocks clicks during the shrink and makes the view visible, since the end
                // listener leaves it INVISIBLE.
                target.setClickable(false);
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // 恢复View各属性状态
                target.setScaleX(1);
                target.setScaleY(1);
                target.setTranslationX(0);
                target.setTranslationY(0);
                target.setVisibility(View.INVISIBLE);
                target.setClickable(false);

                // Clearing the field lets cancelRunning and the next shrinkToEdge see that no set
                // is running.
                runningSet.removeAllListeners();
                runningSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // Returns the view to rest when this set is cancelled by the next shrinkToEdge;
                // cancelRunning removes the listeners first, so its cancel never reaches here.
                target.setScaleX(1);
                target.setScaleY(1);
                target.setTranslationX(0);
                target.setTranslationY(0);
                target.setVisibility(View.INVISIBLE);
                target.setClickable(false);
            }
        });
        runningSet.start();
    }

    /**
     * Scales the view to half size and back within 500 ms, restoring scale 1 when it ends or is
     * cancelled; the set is stored in runningSet so cancelRunning can stop it.
     */
    public static void pulse(final View target)
    {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", 1.0f, 0.5f, 1f).setDuration(
                DURATION_MS);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", 1.0f, 0.5f, 1f).setDuration(
                DURATION_MS);

        runningSet = new AnimatorSet();
        runningSet.playTogether(scaleX, scaleY);
        runningSet.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                target.setScaleX(1);
                target.setScaleY(1);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                target.setScaleX(1);
                target.setScaleY(1);
            }
        });

        runningSet.start();
    }

    /**
     * Acts only on a set that has started; listeners are removed before cancelling, so the view
     * keeps whatever scale, translation and visibility it had at that moment.
     */
    public static void cancelRunning()
    {
        if (null != runningSet && runningSet.isStarted())
        {
            runningSet.removeAllListeners();
            runningSet.cancel();
            runningSet = null;
        }
    }

    /**
     * Fades target out and back in over each 1000 ms cycle without end; a null target does
     * nothing, and the animator is not stored, so cancelRunning cannot stop it.
     */
    public static void blink(View target)
    {
        if (null != target)
        {
            ObjectAnimator mAlphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f, 1f)
                    .setDuration(1000);
            mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAlphaAnimator.start();
        }
    }

    /**
     * rotateLeft turns from 0 to 90 degrees, otherwise from 90 back to 0, over 200 ms;
     * clearAnimation first removes any view Animation attached to the target, which does not touch
     * property animators.
     */
    public static void rotate(View target, boolean rotateLeft)
    {
        if (null != target)
        {
            float from = rotateLeft ? 0 : 90;
            float to = rotateLeft ? 90 : 0;
            target.clearAnimation();
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(target, "rotation", from, to)
                    .setDuration(200);
            rotateAnimator.start();
        }

    }
}
