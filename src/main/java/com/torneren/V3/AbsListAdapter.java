/*
 * Base list adapter that keeps rows of type T in one ArrayList and leaves building the row views
 * to subclasses, which can use inflater and load pictures through displayImage. replaceItems swaps
 * in a whole new list and appendItems adds to its end. Both call notifyDataSetChanged, so the list
 * view reads getCount and getItem again. Pictures go through the process-wide ImageLoader, which
 * must already be initialized, as the application does in onCreate, before displayImage is first
 * called.
 */
package com.torneren.V3;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.ListFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * 列表项
     */
    protected ArrayList<T> items = ListFactory.newArrayList();

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public AbsListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        // Every image shows the same color placeholder while loading, on failure and for an empty
        // URI. RGB_565 stores 2 bytes per pixel, so a 100x100 bitmap takes 20,000 bytes instead of
        // the 40,000 it would take with ARGB_8888.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.torneren_image_load_bg) // 加载时背景
                .showImageOnFail(R.color.torneren_image_load_bg)
                // 错误加载背景
                .showImageForEmptyUri(R.color.torneren_image_load_bg)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * 覆盖旧items（缓存）
     *
     * @param list items
     */
    public void replaceItems(List<T> list) {
        if (items == null) {
            items = ListFactory.newArrayList();
        } else {
            items.clear();
        }

        // An empty or null list leaves items cleared; the view is refreshed either way.
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * 追加items
     */
    public void appendItems(List<T> list) {
        if (items == null) {
            items = ListFactory.newArrayList();
        }


        // Appending an empty or null list skips the refresh. replaceItems, by contrast, refreshes
        // even when the list ends up empty.
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);
            notifyDataSetChanged();
        }
    }


    /**
     * clear items
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * 获取列表项
     */
    public ArrayList<T> getItems() {
        // Returns the adapter's own list, not a copy, so changes made through it reach the view
        // only after the caller calls notifyDataSetChanged.
        return items;
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows.
        return CollectionUtils.isEmpty(items) ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing: with 3 items, positions -1 and 3
        // both return null.
        return (position < 0 || position >= getCount()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item once replaceItems changes
        // the list.
        return position;
    }

    /**
     * 加载图片
     *
     * @param url   资源路径
     * @param image 控件
     */
    protected void displayImage(String url, ImageView image) {
        imageLoader.displayImage(url, image, displayOptions);
    }
}
