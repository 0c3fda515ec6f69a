package com.torneren.V3.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 基于传统机制的XXAnimator。在设置约束属性时，会创建Animation并Attach到View上
 * 
 * <pre>
 * ViewTransform transform = of(myView);
 * transform.setRotationY(180);
 * boolean has = myView.getAnimation() == transform;
 * </pre>
 */
public final class ViewTransform extends Animation
{
    /**
     * True for devices older than Honeycomb.
     */
    public static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Caches all instances that have been created, so that at most one wrapper
     * is instantiated per view.
     */
    private static final WeakHashMap<View, ViewTransform> INSTANCES = new WeakHashMap<View, ViewTransform>();

    /**
     * @param view
     * @return A ViewTransform instance to control the animation of the view
     */
    public static ViewTransform of(View view)
    {
        // INSTANCES holds views weakly, so the cache does not keep a detached view alive.
        ViewTransform proxy = INSTANCES.get(view);

        // The cached instance is replaced when it is no longer the view's
        // current animation.
        if (proxy == null || proxy != view.getAnimation())
        {
            proxy = new ViewTransform(view);
            INSTANCES.put(view, proxy);
        }

        return proxy;
    }

    /**
     * Weak so that the cached value does not strongly reach its own WeakHashMap key, which would
     * keep the view from ever being collected.
     */
    private final WeakReference<View> viewRef;

    // 3D transformation matrix. Reused for efficiency.
    private final Camera camera = new Camera();

    // Alpha component of the transformation, not affected by 3D stuff. Applied
    // in applyTransformation().
    private float alpha = 1;

    // Values for buildMatrix.
    private boolean hasPivot;

    private float pivotX;

    private float pivotY;

    private float rotationX;

    private float rotationY;

    private float rotationZ;

    private float scaleX = 1;

    private float scaleY = 1;

    private float translationX;

    private float translationY;

    // invalidateAfterUpdate variables BEGIN
    private final RectF previousBounds = new RectF();

    private final RectF currentBounds = new RectF();

    // invalidateAfterUpdate variables END

    // computeBounds var
    private final Matrix matrix = new Matrix();

    // Private constructor.
    private ViewTransform(View view)
    {
        // A zero duration with fillAfter keeps the last transformation applied on every draw.
        // applyTransformation reads only the fields, so changes show without restarting.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Gets the opacity of the View.
     * 
     * @return 1 by default.
     */
    public float getAlpha()
    {
        return alpha;
    }

    /**
     * Sets the opacity of the View. This is a value from 0 to 1, where 0 means
     * the view is completely transparent and 1 means the view is completely
     * opaque.
     * 
     * @param value
     *            1 by default.
     */
    public void setAlpha(float value)
    {
        // Alpha does not change bounds, so only the view itself is invalidated.
        if (alpha != value)
        {
            alpha = value;
            View view = viewRef.get();
            if (view != null)
            {
                view.invalidate();
            }
        }
    }

    /**
     * Gets the value set by {@link #setPivotX(float)}.
     * 
     * @return 0 by default.
     */
    public float getPivotX()
    {
        return pivotX;
    }

    /**
     * Sets the x location of the point around which the view is
     * {@link #setRotationX(float) rotated}, {@link #setRotationY(float)
     * rotated}, and {@link #setScaleX(float) scaled}.
     * <p>
     * By default, the pivot point is centered on the object. Setting this
     * property disables this behavior and causes the view to use only the
     * explicitly set pivotX value.
     * 
     * @param value
     *            the pivot x location
     */
    public void setPivotX(float value)
    {
        // The first call always goes through, even with value 0, because it switches from the
        // centred default pivot to an explicit one.
        if (!hasPivot || pivotX != value)
        {
            // The old bounds must be captured before the field changes so the parent redraws both
            // the old area and the new area.
            captureBounds();
            hasPivot = true;
            pivotX = value;
            invalidateBounds();
        }
    }

    /**
     * Gets the value set by {@link #setPivotY(float)}.
     * 
     * @return 0 by default.
     */
    public float getPivotY()
    {
        return pivotY;
    }

    /**
     * Sets the y location of the point around which the view is
     * {@link #setRotationX(float) rotated}, {@link #setRotationY(float)
     * rotated}, and {@link #setScaleY(float) scaled}.
     * <p>
     * By default, the pivot point is centered on the object. Setting this
     * property disables this behavior and causes the view to use only the
     * explicitly set pivotY value
     * 
     * @param value
     *            the pivot y location
     */
    public void setPivotY(float value)
    {
        // Same rule as setPivotX; a single explicit pivot field also fixes the other axis at its
        // stored value, which starts at 0.
        if (!hasPivot || pivotY != value)
        {
            captureBounds();
            hasPivot = true;
            pivotY = value;
            invalidateBounds();
        }
    }

    /**
     * Gets the degrees that the view is rotated around the pivot point.
     * 
     * @return 0 by default.
     */
    public float getRotationZ()
    {
        return rotationZ;
    }

    /**
     * Sets the degrees that the view is rotated around the pivot point.
     * 
     * @param rotationZ
     *            0 by default.
     */
    public void setRotationZ(float rotationZ)
    {
        // Positive values appear clockwise on screen; buildMatrix negates the angle for Camera.
        if (this.rotationZ != rotationZ)
        {
            captureBounds();
            this.rotationZ = rotationZ;
            invalidateBounds();
        }
    }

    /**
     * Gets the degrees that the view is rotated around the horizontal axis
     * through the pivot point.
     * 
     * @return 0 by default.
     */
    public float getRotationX()
    {
        return rotationX;
    }

    /**
     * Sets the degrees that the view is rotated around the horizontal axis
     * through the pivot point.
     * 
     * @param rotationX
     *            0 by default.
     */
    public void setRotationX(float rotationX)
    {
        if (this.rotationX != rotationX)
        {
            captureBounds();
            this.rotationX = rotationX;
            invalidateBounds();
        }
    }

    /**
     * Gets the degrees that the view is rotated around the vertical axis
     * through the pivot point.
     * 
     * @return 0 by default.
     */
    public float getRotationY()
    {
        return rotationY;
    }

    /**
     * Sets the degrees that the view is rotated around the vertical axis
     * through the pivot point.
     * 
     * @param rotationY
     *            0 by default.
     */
    public void setRotationY(float rotationY)
    {
        if (this.rotationY != rotationY)
        {
            captureBounds();
            this.rotationY = rotationY;
            invalidateBounds();
        }
    }

    /**
     * Gets the amount that the view is scaled in x around the pivot point, as a
     * proportion of the view's unscaled width.
     * 
     * @return 1 by default.
     */
    public float getScaleX()
    {
        return scaleX;
    }

    /**
     * Sets the amount that the view is scaled in x around the pivot point, as
     * a proportion of the view's unscaled width.
     * <p>
     * By default, this is 1.0.
     * 
     * @param scaleX
     *            1 by default.
     */
    public void setScaleX(float scaleX)
    {
        if (this.scaleX != scaleX)
        {
            captureBounds();
            this.scaleX = scaleX;
            invalidateBounds();
        }
    }

    /**
     * Gets the amount that the view is scaled in y around the pivot point, as a
     * proportion of the view's unscaled height.
     * 
     * @return 1 by default.
     */
    public float getScaleY()
    {
        return scaleY;
    }

    /**
     * Sets the amount that the view is scaled in Y around the pivot point, as a
     * proportion of the view's unscaled height.
     * <p>
     * By default, this is 1.0.
     * 
     * @param scaleY
     *            1 by default.
     */
    public void setScaleY(float scaleY)
    {
        if (this.scaleY != scaleY)
        {
            captureBounds();
            this.scaleY = scaleY;
            invalidateBounds();
        }
    }

    /**
     * The amount that the view is scrolled in x.
     * 
     * @return 0 if the view is gone.
     */
    public int getScrollX()
    {
        // Scroll is not held here; it is read from and written to the view directly.
        View view = viewRef.get();
        return view == null ? 0 : view.getScrollX();
    }

    /**
     * Sets the amount that the view is scrolled in x.
     * 
     * @param value
     *            the scroll x offset
     */
    public void setScrollX(int value)
    {
        View view = viewRef.get();
        if (null != view)
        {
            view.scrollTo(value, view.getScrollY());
        }
    }

    /**
     * The amount that the view is scrolled in y.
     * 
     * @return 0 if the view is gone.
     */
    public int getScrollY()
    {
        View view = viewRef.get();
        return view == null ? 0 : view.getScrollY();
    }

    /**
     * Sets the amount that the view is scrolled in y.
     * 
     * @param value
     *            the scroll y offset
     */
    public void setScrollY(int value)
    {
        View view = viewRef.get();
        if (null != view)
        {
            view.scrollTo(view.getScrollX(), value);
        }
    }

    /**
     * The amount that the view is translated in x.
     * 
     * @return 0 by default.
     */
    public float getTranslationX()
    {
        return translationX;
    }

    /**
     * Sets the amount that the view is translated in x.
     * 
     * @param translationX
     *            0 by default.
     */
    public void setTranslationX(float translationX)
    {
        if (this.translationX != translationX)
        {
            captureBounds();
            this.translationX = translationX;
            invalidateBounds();
        }
    }

    /**
     * The amount that the view is translated in y.
     * 
     * @return 0 by default.
     */
    public float getTranslationY()
    {
        return translationY;
    }

    /**
     * Sets the amount that the view is translated in y.
     * 
     * @param translationY
     *            0 by default.
     */
    public void setTranslationY(float translationY)
    {
        if (this.translationY != translationY)
        {
            captureBounds();
            this.translationY = translationY;
            invalidateBounds();
        }
    }

    /**
     * The visual x position of the view: {@link View#getLeft()} plus
     * {@link #getTranslationX() translationX}.
     * 
     * @return 0 if the view is gone.
     */
    public float getX()
    {
        View view = viewRef.get();
        // Uses this wrapper's translationX only, not the view's own translation property.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    /**
     * Sets the visual x position of the view. This is equivalent to calling
     * {@link #setTranslationX(float) setTranslationX(x -
     * View#getLeft())}.
     */
    public void setX(float value)
    {
        View view = viewRef.get();
        if (view != null)
        {
            // Example: left 40 and value 100 store translationX 60.
            setTranslationX(value - view.getLeft());
        }
    }

    /**
     * The visual y position of the view: {@link View#getTop()} plus
     * {@link #getTranslationY() translationY}.
     * 
     * @return 0 if the view is gone.
     */
    public float getY()
    {
        View view = viewRef.get();
        return view == null ? 0 : view.getTop() + translationY;
    }

    /**
     * Sets the visual y position of the view. This is equivalent to calling
     * {@link #setTranslationY(float) setTranslationY(y -
     * View#getTop())}.
     */
    public void setY(float value)
    {
        View view = viewRef.get();
        if (view != null)
        {
            setTranslationY(value - view.getTop());
        }
    }

    /**
     * Stores the current transformed bounds in previousBounds; does nothing if the view has been
     * collected.
     */
    private void captureBounds()
    {
        View view = viewRef.get();
        if (view != null)
        {
            computeBounds(previousBounds, view);
        }
    }

    private void invalidateBounds()
    {
        View view = viewRef.get();
        if (view == null)
            return;

        // A view without a parent has no region to invalidate.
        if (view.getParent() == null)
            return;

        // The union of the old and new bounds covers both where the view was drawn and where it
        // will be drawn.
        RectF bounds = currentBounds;
        computeBounds(bounds, view);
        bounds.union(previousBounds);

        ((View)view.getParent()).invalidate(
                (int)Math.floor(bounds.left),
                (int)Math.floor(bounds.top),
                (int)Math.ceil(bounds.right),
                (int)Math.ceil(bounds.bottom));
    }

    /**
     * Result is in parent coordinates: the view rectangle (0, 0, width, height) is mapped through
     * the transform and then offset by left and top.
     */
    private void computeBounds(RectF outRect, View view)
    {
        float x1 = 0;
        float y1 = 0;
        float x2 = view.getWidth();
        float y2 = view.getHeight();
        outRect.set(x1, y1, x2, y2);

        Matrix m = matrix;
        // Reset is needed because buildMatrix only concatenates onto the matrix it is given.
        m.reset();
        buildMatrix(m, view);
        matrix.mapRect(outRect);

        // Move the bounds to the view's position in its parent
        outRect.offset(view.getLeft(), view.getTop());

        // In case the scale is negative
        if (outRect.right < outRect.left)
        {
            final float f = outRect.right;
            outRect.right = outRect.left;
            outRect.left = f;
        }
        if (outRect.bottom < outRect.top)
        {
            final float f = outRect.top;
            outRect.top = outRect.bottom;
            outRect.bottom = f;
        }
    }

    /**
     * Order is rotation around the pivot, then scale around the pivot, then translation, so
     * translation is never scaled or rotated.
     */
    private void buildMatrix(Matrix matrix, View view)
    {
        final float width = view.getWidth();
        final float height = view.getHeight();
        // Without an explicit pivot the centre is used, recomputed from the current size on each
        // call.
        final float pX = hasPivot ? pivotX : width / 2f;
        final float pY = hasPivot ? pivotY : height / 2f;

        final float rX = rotationX;
        final float rY = rotationY;
        final float rZ = rotationZ;

        // Rotation is skipped when all three angles are 0, so Camera is only touched when needed.
        if (rX != 0 || rY != 0 || rZ != 0)
        {
            final Camera camera = this.camera;
            camera.save();

            camera.rotateX(rX);
            camera.rotateY(rY);

            // Android SDK angles are counter-clockwise in the screen's
            // coordinate space
            camera.rotateZ(-rZ);

            // Apply the transformation
            camera.getMatrix(matrix);

            // Return to original camera position
            camera.restore();

            // Rotate around the pivot point
            matrix.preTranslate(-pX, -pY);
            // preTranslate and postTranslate move the pivot to the origin and back, so the
            // rotation turns around the pivot rather than the top-left corner.
            matrix.postTranslate(pX, pY);
        }

        final float sX = scaleX;
        final float sY = scaleY;

        if (sX != 1.0f || sY != 1.0f)
        {
            matrix.postScale(sX, sY);
            // postScale scales about the origin; this offset brings the pivot back. Example: width
            // 100, pX 50, sX 2 moves the pivot to 100, and the offset is -(50 / 100) * (200 - 100)
            // = -50, returning it to 50.
            matrix.postTranslate(-(pX / width) * ((sX * width) - width),
                    -(pY / height) * ((sY * height) - height));
        }

        matrix.postTranslate(translationX, translationY);
    }

    /**
     * interpolatedTime is ignored; the same stored values are applied on every frame.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        final View view = this.viewRef.get();
        if (view != null)
        {
            transformation.setAlpha(alpha);
            buildMatrix(transformation.getMatrix(), view);
        }
    }
}
