/*
 * Shows full-size images in a swipeable pager, loading each page through the Universal Image
 * Loader and reporting load state to a PreviewCallback. The arguments bundle supplies the image
 * list, a prefix put in front of every entry, and the starting page. setImages builds the pager
 * adapter and the page listener. isCurrentImageLocal decides whether the spinner shows and whether
 * the callback hears "loaded" or "unloaded". Remote entries count as ready only once they are in
 * the disk cache; any other entry counts as available at once.
 */
package com.torneren.V3.social;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torneren.V3.ImagePagerAdapter;
import com.torneren.V3.R;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.widget.NoSlideViewPager;
import uk.co.senab.photoview.PhotoView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：预览大图列表
 *
 * 类名：PhotoPreviewFragment
 * 包名：com.torneren.V3.social
 */
public class PhotoPreviewFragment extends Fragment {
    private static final String TAG = "MomentSharePreview";

    private NoSlideViewPager viewPager;

    private static final String LOCKED_KEY = "isLocked";

    /**
     * Backs the pager adapter. setImages refills this list in place, and current-page lookups
     * index it with the pager's current item.
     */
    private ArrayList<String> pageUrls = new ArrayList<String>();

    private ProgressBar progressBar;

    private PreviewCallback callback;

    private String prefix;

    public static PhotoPreviewFragment newInstance(Bundle args) {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        initViews(rootView);

        // When the fragment is recreated, a saved lock flag turns sliding off. With no saved
        // state, the pager is left as inflated.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(LOCKED_KEY, false);
            viewPager.setSlideEnabled(!isLocked);
        }

        return rootView;
    }

    private void initViews(View rootView) {
        progressBar = rootView.findViewById(R.id.id_progressBar);
        viewPager = rootView.findViewById(R.id.id_viewPager);

        // setImages must run after both views are found. The starting page is applied only after
        // the adapter exists, so the pager has pages to move to.
        Bundle args = getArguments();

        setImages(args.getStringArrayList("source"), args.getString("prefix"));

        int position = args.getInt("position", 0);
        viewPager.setCurrentItem(position);
    }

    /**
     * Scrolls with animation. This may be called only after onCreateView has assigned the pager.
     */
    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page, true);
    }

    /**
     * The list must hold at least one entry, because the final visibility check reads the current
     * page's URL.
     */
    public void setImages(List<String> images, String prefix) {
        this.prefix = prefix;
        pageUrls.clear();
        pageUrls.addAll(images);

        PreviewPagerAdapter adapter = new PreviewPagerAdapter(pageUrls, prefix);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // The check runs again for the newly selected page. Swiping to an uncached remote
                // image shows the spinner and reports the image as unloaded before the page change
                // is passed on.
                progressBar.setVisibility(isCurrentImageLocal() ? View.GONE : View.VISIBLE);
                if (callback != null) {
                    if (isCurrentImageLocal()) {
                        callback.onImageLoaded();
                    } else {
                        callback.onImageUnloaded();
                    }
                    callback.onPageChanged(page);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        progressBar.setVisibility(isCurrentImageLocal() ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the full URL as prefix plus entry. Only URLs starting with "http" are looked up in
     * the disk cache. A local file path returns true at once, while a web URL returns true only
     * after it has been downloaded and cached.
     */
    private boolean isCurrentImageLocal() {
        String currentUrl = prefix + pageUrls.get(viewPager.getCurrentItem());
        if (currentUrl.startsWith("http")) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            DiskCache diskCache = imageLoader.getDiskCache();
            return DiskCacheUtils.findInCache(currentUrl, diskCache) != null;
        } else {
            return true;
        }
    }

    /**
     * Creates one zoomable PhotoView per page and starts an asynchronous load into it, using the
     * prefix given to this adapter's constructor.
     */
    private class PreviewPagerAdapter extends ImagePagerAdapter<String> {
        private String prefix;

        public PreviewPagerAdapter(List<String> items, String prefix) {
            super(items);
            this.prefix = prefix;
        }

        @Override
        protected View createView(int position) {
            PhotoView photoView = new PhotoView(getActivity());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            String itemUrl = prefix + getItem(position);

            ImageLoader imageLoader = ImageLoader.getInstance();
            SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // A page other than the one shown can finish loading in the background. Only a
                    // load whose URI matches the current page hides the spinner and reports the
                    // image as loaded.
                    if ((prefix + pageUrls.get(viewPager.getCurrentItem())).equals(imageUri)) {
                        progressBar.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onImageLoaded();
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Unlike success, a failure is reported without checking which page is
                    // current.
                    if (callback != null) {
                        callback.onImageFailed();
                    }
                }
            };
            imageLoader.displayImage(itemUrl, photoView, MediaUtil.getPhotoOptions(), listener);
            return photoView;
        }
    }

    /**
     * onImageLoaded and onImageUnloaded follow the image on the current page, onImageFailed
     * follows any page's load failure, and onPageChanged gives the newly selected index.
     */
    public interface PreviewCallback {
        void onImageUnloaded();

        void onPageChanged(int page);

        void onImageLoaded();

        void onImageFailed();
    }

}
