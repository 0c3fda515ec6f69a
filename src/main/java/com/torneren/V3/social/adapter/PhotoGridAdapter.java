/*
 * Shows a grid of photos in a RecyclerView, building each image path as prefix plus list entry.
 * When a limit is set and not yet reached, one extra row after the photos shows an add button. One
 * position is marked as selected with a colored border. Clicks on a row's image go through
 * ItemClickAdapter with the layout position. That position equals photos.size() when the add slot
 * is clicked.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torneren.V3.R;
import com.torneren.V3.social.util.MediaUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 照片表格适配器
 */
public class PhotoGridAdapter extends ItemClickAdapter {

    /**
     * Kept by reference; the row count and add slot follow this list's current size.
     */
    List<String> photos;
    private Context context;
    /**
     * Prepended as-is to every entry before loading, for example a URI scheme in front of local
     * paths.
     */
    private String prefix;
    /**
     * Starts at 0, so the first photo is bordered until another position is chosen.
     */
    private int selectedPosition;
    /**
     * 0 means no limit and no add slot.
     */
    private int maxCount;

    /**
     * The cast holds because onCreateViewHolder only ever returns a PhotoHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindPhotoHolder((PhotoHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    /**
     * 照片表格适配器构造方法
     *
     * @param context  上下文
     * @param photos   照片路径数组
     * @param maxCount 图片最大数量
     * @param prefix   图片路径前缀
     */
    public PhotoGridAdapter(Context context, List<String> photos, int maxCount, final String prefix) {
        this.context = context;
        this.photos = photos;
        this.prefix = prefix;
        this.maxCount = maxCount;
        selectedPosition = 0;
    }

    /**
     * 设置已选图片索引
     *
     * @param pos 要设置的图片索引
     * @return 返回执行是否成功
     */
    public boolean setSelectedPosition(int pos) {
        // Returns false without refreshing when the position is unchanged, so callers can tell
        // whether anything happened.
        if (selectedPosition == pos) return false;
        selectedPosition = pos;
        notifyDataSetChanged();
        return true;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 创建照片适配器Holder
     *
     * @param parent   父控件
     * @param viewType 视图类型
     * @return 返回创建完成的holder
     */
    public PhotoHolder createPhotoHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_photo, parent, false);
        return new PhotoHolder(view);
    }

    /**
     * 填充照片项
     *
     * @param holder   PhotoHolder
     * @param position 项所在位置
     */
    public void bindPhotoHolder(PhotoHolder holder, int position) {
        // The extra add slot is the row at index photos.size(); every other row, or any row when
        // maxCount is 0 or maxCount or more photos exist, binds a photo.
        if(maxCount == 0 || photos.size() >= maxCount || photos.size() != position) {
            holder.bindPhoto(prefix + photos.get(position), position == selectedPosition);
        } else{
            holder.bindAddButton();
        }
    }

    /**
     * With maxCount 9 and 3 photos there are 4 rows and position 3 is the add slot. With 9 photos,
     * or with maxCount 0, the row count equals the photo count.
     */
    @Override
    public int getItemCount() {
        return maxCount != 0 && photos.size() < maxCount
                ? photos.size() + 1
                : photos.size();
    }

    /**
     * 照片适配器Holder子类
     */
    class PhotoHolder extends RecyclerView.ViewHolder {

        private RoundedImageView photoView;

        public PhotoHolder(final View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.item_photo);
            // The position sent on click includes the add slot, so a listener can compare it with
            // the photo count.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dispatchItemClick(v, getLayoutPosition());
                }
            });
        }

        /**
         * 绑定图片
         *
         * @param path      图片路径
         * @param isChecked 是否选中
         */
        public void bindPhoto(String path, boolean isChecked) {
            // The placeholder is set before the asynchronous load, so a recycled view shows no old
            // photo while loading.
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.setBackgroundResource(R.drawable.frame_round_transparent_3dp);
            photoView.setImageResource(R.mipmap.social_default_photo);
            if(isChecked){
                // Only the selected position gets a colored border; all others get a transparent
                // one.
                photoView.setBorderColor(context.getResources().getColor(R.color.torneren_head_view_bg));
            } else{
                photoView.setBorderColor(Color.TRANSPARENT);
            }
            ImageLoader.getInstance().displayImage(path, photoView, MediaUtil.getPlainOptions());
        }

        public void bindAddButton() {
            // The add icon is centered unscaled, and the border is cleared in case this view last
            // showed a selected photo.
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photoView.setBorderColor(Color.TRANSPARENT);
            photoView.setImageResource(R.drawable.social_edit_photo_add);
        }
    }
}
