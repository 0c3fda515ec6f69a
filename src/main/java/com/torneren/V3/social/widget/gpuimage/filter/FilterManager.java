/*
 * A lazily created single instance that supplies the list of photo filter choices. Each call to
 * getFilters builds a new list of eleven FilterItems, with names loaded from the given context's
 * resources and tag 0 for every item.
 */
package com.torneren.V3.social.widget.gpuimage.filter;

import android.content.Context;

import com.torneren.V3.R;
import com.torneren.V3.social.widget.gpuimage.util.GPUImageFilterTools.FilterType;

import java.util.ArrayList;
import java.util.List;

public class FilterManager {

    private static FilterManager instance;

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static FilterManager getInstance() {
        if (instance == null) {
            synchronized (FilterManager.class) {
                if (instance == null) {
                    instance = new FilterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private FilterManager() {
    }

    public List<FilterItem> getFilters(Context context) {
        // A new list is built on every call, so a caller can change its copy without affecting
        // other callers. NORMAL comes first, followed by the ten ACV filters.
        List<FilterItem> filters = new ArrayList<>();
        filters.add(new FilterItem(context.getString(R.string.filter_yuanshi), FilterType.NORMAL, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_zengqiang), FilterType.ACV_MORENJIAQIANG, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_qingxin), FilterType.ACV_QINGXIN, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_nuanxin), FilterType.ACV_NUANXIN, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_aimei), FilterType.ACV_AIMEI, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_gaoleng), FilterType.ACV_GAOLENG, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_danlan), FilterType.ACV_DANLAN, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_gehuang), FilterType.ACV_DANHUANG, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_fugu), FilterType.ACV_FUGU, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_jiaopian), FilterType.ACV_JIAOPIAN, 0));
        filters.add(new FilterItem(context.getString(R.string.filter_rixi), FilterType.ACV_RIXI, 0));
        return filters;
    }
}
