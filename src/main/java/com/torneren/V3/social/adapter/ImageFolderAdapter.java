/*
 * Lists image folders in a ListView, one row per ImageFolder. Each row shows the folder's first
 * image as a cover, the folder name and its image count. Rows are inflated once and then reused
 * through a DirHolder kept in the view's tag.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.ImageFolder;
import com.torneren.V3.social.util.MediaUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片文件夹适配器
 */
public class ImageFolderAdapter extends BaseAdapter {

    private static final String TAG = "PhotoDirAdapter";

    private Context context;

    /**
     * Kept by reference; getCount and getView read it on every call.
     */
    private List<ImageFolder> folders;

    public ImageFolderAdapter(Context context, List<ImageFolder> folders) {
        this.context = context;

        this.folders = folders;

    }


    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DirHolder holder = null;
        // Only a new view inflates the layout and looks up the child views; a reused view takes
        // the holder from its tag.
        if (convertView == null) {
            holder = new DirHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_social_select_dir, parent, false);
            holder.coverView = convertView.findViewById(R.id.id_photo);
            holder.dirNameView = convertView
                    .findViewById(R.id.id_title);
            holder.countView = convertView
                    .findViewById(R.id.id_count);
            convertView.setTag(holder);
        } else {
            holder = (DirHolder) convertView.getTag();
        }

        //异步加载缩略图
        ImageLoader.getInstance().displayImage("file://" + folders.get(position).getFirstImagePath(), holder.coverView, MediaUtil.getPhotoOptions());
        holder.dirNameView.setText(folders.get(position).getDirName());
        // The count is shown in parentheses; for example, 12 images becomes "(12)".
        holder.countView.setText("(" + folders.get(position).getImageCount() + ")");

        return convertView;
    }

    /**
     * 列表项Holder
     */
    class DirHolder {
        /**
         * 图标
         */
        private ImageView coverView;
        /**
         * 文件夹名字
         */
        private TextView dirNameView;

        /**
         * 文件夹里面的图片数量
         */
        private TextView countView;
    }

}
