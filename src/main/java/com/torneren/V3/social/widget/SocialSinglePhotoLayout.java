/*
 * Shows one image from a post and, on tap, opens SocialPhotoExplorerActivity with that single URL.
 * setPhotos picks the displayed image and the tap target separately. The display prefers the first
 * photo, and the tap target prefers the first cover; each falls back to the other list.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torneren.V3.R;
import com.torneren.V3.social.SocialPhotoExplorerActivity;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SocialSinglePhotoLayout extends RelativeLayout {

    private static final String tag = SocialSinglePhotoLayout.class.getSimpleName();

    private ImageView photoView;

    /**
     * URL handed to the explorer on tap; only setPhotos assigns it, so taps before that call do
     * nothing.
     */
    private String photoUrl;

    public SocialSinglePhotoLayout(Context context) {
        this(context, null);
    }

    public SocialSinglePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(View.inflate(context, R.layout.fragment_social_layout_photo, this));
    }

    private void initView(View view) {
        photoView = ViewUtils.findView(view, R.id.id_image);

        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty URL means there is nothing to open yet, so the tap is ignored.
                if (!StringUtils.isEmpty(photoUrl)) {
                    ArrayList<String> photos = new ArrayList<>();
                    photos.add(photoUrl);
                    Intent intent = new Intent(getContext(), SocialPhotoExplorerActivity.class);
                    // The explorer receives a one-element list and starting index 0, so it can
                    // only show this image.
                    intent.putExtra("source", photos);
                    intent.putExtra("position", 0);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setPhotos(List<String> photos, List<String> cover) {
        // Example: photos [a, b] and cover [c] display a, but a tap opens c.
        if (cover != null && cover.size() > 0) {
            photoUrl = cover.get(0);
        } else if (photos != null && photos.size() > 0) {
            photoUrl = photos.get(0);
        }

        ImageLoader loader = ImageLoader.getInstance();

        if (photos != null && photos.size() > 0) {
            loader.displayImage(photos.get(0), photoView, MediaUtil.getPhotoOptions());
        } else if (cover != null && cover.size() > 0) {
            loader.displayImage(cover.get(0), photoView, MediaUtil.getPhotoOptions());
        } else {
            // With both lists null or empty, the bundled default drawable is shown and nothing is
            // loaded.
            photoView.setImageResource(R.mipmap.social_default_photo);
        }
    }
}
