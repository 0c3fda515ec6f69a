/*
 * Shows a horizontal list of image filters in a RecyclerView. Each row shows a preview icon, the
 * filter's name and a cover marking the selected row. Row clicks pass through ItemClickAdapter
 * with the row's layout position. Callers record a name-to-index mapping with setFilterIndex,
 * which also selects that index. Later, selectFilter or getFilterIndex looks names up in that
 * mapping. Every change to the selection refreshes the whole list.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.widget.gpuimage.filter.FilterItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterAdapter extends ItemClickAdapter {
    private static final String TAG = FilterAdapter.class.getSimpleName();
    /**
     * Kept by reference; the row count and names come straight from this list.
     */
    List<FilterItem> filters;
    private Context context;
    /**
     * Starts at 0, so the first row shows the cover until another index is chosen.
     */
    private int selectedIndex = 0;
    /**
     * Null until the first setFilterIndex call; every reader treats null like a map with no
     * entries.
     */
    private Map<String, Integer> filterIndexes;

    /**
     * The cast holds because onCreateViewHolder only ever returns a FilterHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindFilterHolder((FilterHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createFilterHolder(parent, viewType);
    }

    public FilterAdapter(Context context, List<FilterItem> list) {
        filters = list;
        this.context = context;
    }

    /**
     * Unknown names, or calls made before any setFilterIndex, fall back to index 0.
     */
    public void selectFilter(String name) {
        selectedIndex = 0;
        if (filterIndexes != null && filterIndexes.containsKey(name))
            selectedIndex = filterIndexes.get(name);
        notifyDataSetChanged();
    }

    /**
     * Looks up the index without changing the selection; unknown names give 0.
     */
    public int getFilterIndex(String name) {
        return filterIndexes != null && filterIndexes.containsKey(name) ? filterIndexes.get(name) : 0;
    }

    /**
     * Records the mapping and also selects that index, overwriting any index already stored for
     * the same name.
     */
    public void setFilterIndex(String name, int index) {
        if (filterIndexes == null) filterIndexes = new HashMap<>();
        filterIndexes.put(name, index);
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public FilterHolder createFilterHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        return new FilterHolder(view);
    }

    public void bindFilterHolder(FilterHolder holder, int position) {
        holder.bindFilter(filters.get(position));
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Icons are picked by row position, not by the FilterItem, so the list order must match this
     * array's order.
     */
    private int[] filterIcons = new int[]{
            R.mipmap.social_ic_filter_yuanshi,
            R.mipmap.social_ic_filter_zengqiang,
            R.mipmap.social_ic_filter_qingxin,
            R.mipmap.social_ic_filter_nuanxin,
            R.mipmap.social_ic_filter_aimei,
            R.mipmap.social_ic_filter_gaoleng,
            R.mipmap.social_ic_filter_danlan,
            R.mipmap.social_ic_filter_gehuang,
            R.mipmap.social_ic_filter_fugu,
            R.mipmap.social_ic_filter_jiaopian,
            R.mipmap.social_ic_filter_rixi
    };


    /**
     * Filter适配器Holder
     */
    class FilterHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView photoView, coverView;
        private TextView nameView;

        public FilterHolder(final View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.item_photo);
            coverView = itemView.findViewById(R.id.item_cover);
            nameView = itemView.findViewById(R.id.item_text);
            rootView = itemView.findViewById(R.id.item_root);
            // Passes the layout position at click time to the shared click dispatch.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dispatchItemClick(v, getLayoutPosition());
                }
            });
        }

        /**
         * 按位置绑定本地滤镜效果图像, 超出范围时使用第一张
         */
        private void bindFilterImage() {
            // There are eleven icons, so positions 0–10 get their own icon; position 12, for
            // example, falls back to filterIcons[0].
            if (getLayoutPosition() < filterIcons.length) {
                photoView.setImageResource(filterIcons[getLayoutPosition()]);
            } else {
                photoView.setImageResource(filterIcons[0]);
            }
        }

        /**
         * 绑定滤镜效果项
         *
         * @param filterItem 要绑定的滤镜项
         */
        public void bindFilter(FilterItem filterItem) {
            bindFilterImage();
            nameView.setText(filterItem.getName());
            // Hidden first so a recycled holder that was once selected loses its cover; it is
            // shown again only on the selected position.
            coverView.setVisibility(View.INVISIBLE);
            if (selectedIndex == getLayoutPosition())
                coverView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A callback with the same shape as OnItemClickListener, taking the clicked view and its
     * position.
     */
    public interface FilterClickListener {
        void onItemClick(final View v, final int position);
    }
}
