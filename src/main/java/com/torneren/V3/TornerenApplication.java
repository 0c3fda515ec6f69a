/*
 * Application entry point that runs once per process, before any activity. It records the
 * application context for static access, configures the shared ImageLoader that list adapters
 * display images through, and registers sharing-platform keys read by name through ScreenUtils.
 */
package com.torneren.V3;

import android.app.Application;
import android.content.Context;

import com.torneren.V3.util.ScreenUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.meltelin.un.tool.util.CCGlobal;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.utils.Log;

import java.io.File;

/**
 * AI Drive V3 application
 *
 */
public class TornerenApplication extends Application {


    /**
     * Set in onCreate, so getAppContext returns null if it is called before that.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();


        // 启动ImageLoader
        initImageLoader(getApplicationContext());

        initPlatforms();
    }


    /**
     * 启动ImageLoader
     *
     * @param context
     */
    private static void initImageLoader(Context context) {
        // Five loader threads run at priority NORM_PRIORITY - 2, that is 5 - 2 = 3. The
        // weak-reference memory cache holds 4 MiB (4,194,304 bytes) and keeps one size per image.
        // Disk files take MD5 names under CCGlobal.THUMB_DIR. LIFO serves the most recently
        // requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSize(4 * 1024 * 1024).diskCacheFileCount(1000)
                .diskCache(new UnlimitedDiskCache(new File(CCGlobal.THUMB_DIR)))
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // Must run before any displayImage call, because ImageLoader will not display images until
        // init has been given a configuration.
        ImageLoader.getInstance().init(config);
    }

    private void initPlatforms() {

        // The Tencent app id is read through getMetaDataNumber; every other value is read as a
        // string.
        PlatformConfig.setWeixin(ScreenUtils.getMetaDataString(this, "WEIXIN_APPID"),
                ScreenUtils.getMetaDataString(this, "WEIXIN_APPSECRET"));

        PlatformConfig.setQQZone(ScreenUtils.getMetaDataNumber(this, "TENCENT_APPID"),
                ScreenUtils.getMetaDataString(this, "TENCENT_APPSECRET"));

        // Turns off the sharing library's log output and its toast tips.
        Log.LOG = false;
        Config.IsToastTip = false;

    }


    public static Context getAppContext() {
        return appContext;
    }

}
