/*
 * Lets the user browse photos in a large pager with a horizontal thumbnail strip underneath, and
 * save the photo shown. The intent supplies the "source" URL list and a start position. The strip,
 * the title counter and a PhotoPreviewFragment are all built from these. Tapping a thumbnail moves
 * the pager. The pager reports page changes and load state back through PreviewCallback, which
 * keeps the strip, the title and the save button's enabled state in step.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torneren.V3.R;
import com.torneren.V3.social.adapter.OnItemClickListener;
import com.torneren.V3.social.adapter.PhotoGridAdapter;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 功能：社交照片浏览，显示大图列表和胶卷
 *
 * 类名：SocialPhotoExplorerActivity
 * 包名：com.torneren.V3.social
 */

public class SocialPhotoExplorerActivity extends FragmentActivity implements View.OnClickListener, PhotoPreviewFragment.PreviewCallback {
    private static final String TAG = "MomentSharePhoto";

    /**
     * 小图列表
     */
    private RecyclerView recyclerView;
    private PhotoGridAdapter thumbAdapter;

    private ArrayList<String> sources;

    /**
     * Index of the photo shown. It is changed only through updateTitle and is read when saving.
     */
    private int currentPosition = 0;

    /**
     * 大图
     */
    private PhotoPreviewFragment photoFragment;

    /**
     * 头部
     */
    private TextView titleView;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_social_photo);

        // sources must be read first, since the title, the thumbnails and the fragment are all
        // built from it.
        sources = getIntent().getStringArrayListExtra("source");
        int position = getIntent().getIntExtra("position", 0);

        initButtons();
        initTitle(position);
        initThumbnails(position);
        initPreviewFragment(position);
    }

    private void initButtons() {
        ViewUtils.setClickListener(this, R.id.ib_back_socialPhoto, this);
        saveButton = findViewById(R.id.tv_save_socialPhoto);
        // Saving starts disabled and is turned on only when the preview reports the current image
        // as loaded.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);
    }

    private void initTitle(int position) {
        titleView = findViewById(R.id.tv_title_socialPhoto);
        updateTitle(position);
    }

    private void updateTitle(int position) {
        currentPosition = position;
        // Shows a one-based counter; for example, position 2 of 5 photos gives "3/5".
        String title = (position + 1) + "/" + sources.size();
        titleView.setText(title);
    }

    private void initThumbnails(int position) {
        recyclerView = findViewById(R.id.list_photoGallery_socialPhoto);

        // 定义线性布局管理器
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        // 设置适配器
        thumbAdapter = new PhotoGridAdapter(this, sources, 0, "");
        // A tap updates the selection and title here and moves the pager. If the page actually
        // changes, the pager's page-selected event calls selectPhoto again with the same index.
        thumbAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                thumbAdapter.setSelectedPosition(position);
                photoFragment.setCurrentPage(position);
                updateTitle(position);
            }
        });
        recyclerView.setAdapter(thumbAdapter);
        recyclerView.scrollToPosition(position);
        thumbAdapter.setSelectedPosition(position);
        recyclerView.findViewHolderForAdapterPosition(0);
    }

    private void initPreviewFragment(int position) {
        Bundle args = new Bundle();
        args.putStringArrayList("source", sources);
        args.putString("prefix", "");
        args.putInt("position", position);
        photoFragment = PhotoPreviewFragment.newInstance(args);
        // The callback is set before the transaction is committed, so events from the fragment's
        // first view already reach this activity.
        photoFragment.setCallback(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.id_content, photoFragment);
        fragmentTransaction.commit();
    }

    /**
     * Handles page changes coming from the pager. It scrolls the strip so the thumbnail is
     * visible, marks it selected, and updates the title and currentPosition.
     */
    public void selectPhoto(int position) {
        recyclerView.scrollToPosition(position);
        thumbAdapter.setSelectedPosition(position);
        updateTitle(position);
    }

    private void saveCurrentPhoto() {
        // Looks up the current photo's URL in the image loader's disk cache. A null result means
        // no cached file exists for it, and saving ends with the failure toast.
        File source = DiskCacheUtils.findInCache(sources.get(currentPosition), ImageLoader.getInstance().getDiskCache());
        if (source == null) {
            Toast.makeText(this, R.string.social_tip_savePhotoFail, Toast.LENGTH_SHORT).show();
        } else {
            try {
                File cacheFile = new File(source.getAbsolutePath());
                // The copy is named after the current time in milliseconds, so saving the same
                // photo twice produces separate files.
                File targetFile = new File(CCGlobal.SOCIAL_DIR + "/" + System.currentTimeMillis() + ".png");
                BitmapSaver.copyFile(cacheFile, targetFile);
                Toast.makeText(this, getString(R.string.social_tip_savePhotoSuc) + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.social_tip_savePhotoFail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back_socialPhoto: // 返回
                finish();
                break;
            case R.id.tv_save_socialPhoto: // 保存
                saveCurrentPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * Unloaded and failed both disable saving. Only onImageLoaded enables it, until the next
     * unloaded or failure report.
     */
    @Override
    public void onImageUnloaded() {
        saveButton.setEnabled(false);
    }

    @Override
    public void onImageLoaded() {
        saveButton.setEnabled(true);
    }

    @Override
    public void onImageFailed() {
        saveButton.setEnabled(false);
    }

    @Override
    public void onPageChanged(int page) {
        selectPhoto(page);
    }

}
