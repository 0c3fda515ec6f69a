/*
 * Base pager adapter for image pages: subclasses build each page in createView, and built pages
 * are reused through a per-position cache of weak references. It also prepares shared image-loader
 * display options for subclasses. Because getItemPosition always returns POSITION_NONE and
 * notifyDataSetChanged empties the cache, any data change rebuilds every page.
 */
package com.torneren.V3;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ImagePagerAdapter<T> extends PagerAdapter {

    protected DisplayImageOptions displayOptions;
    protected List<T> items;
    /**
     * Weak references let the garbage collector reclaim a removed page; a cleared entry is rebuilt
     * on its next use.
     */
    private SparseArray<WeakReference<View>> viewCache;

    public ImagePagerAdapter(List<T> items) {
        this.items = items;
        if (this.items != null) {
            // Sized to the initial item count; it stays null when items is null.
            viewCache = new SparseArray<>(this.items.size());
        }
        // Options: clear the view before loading, cache on disk, scale exactly to the view, decode
        // as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), honour EXIF orientation, and
        // fade in over 20 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true) // 方向
                .displayer(new FadeInBitmapDisplayer(20)).build();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WeakReference<View> viewRef = viewCache.get(position);
        // A page is built when it never was or when its view has been collected.
        if (viewRef == null || viewRef.get() == null) {
            View view = createView(position);
            viewRef = new WeakReference<>(view);
            viewCache.put(position, viewRef);
        }
        container.addView(viewRef.get());
        return viewRef.get();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page itself is removed, as notifyDataSetChanged may have emptied the cache.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page.
        return POSITION_NONE; // 强制刷新
    }

    @Override
    public void notifyDataSetChanged() {
        // Cached views show the old items, so every page is built again.
        if (viewCache != null) {
            viewCache.clear();
        }
        super.notifyDataSetChanged();
    }

    public T getItem(int index) {
        return items == null || index < 0 || index >= getCount() ? null : items.get(index);
    }

    public View getCachedView(int position) {
        if (viewCache == null || position < 0 || position >= getCount()) {
            return null;
        }
        WeakReference<View> viewRef = viewCache.get(position);
        return viewRef != null ? viewRef.get() : null;
    }

    protected abstract View createView(int position);

}
