/*
 * Defines the manufacturer_verion table's contract: column names, default sort order, standard
 * projection, content URI and the dir and item MIME types. Those MIME types are what
 * TornerenContentProvider registers and returns from getType. The class only holds static helpers
 * and the nested interface; its constructor fails, so it cannot be instantiated.
 */
package com.torneren.V3.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torneren.V3.util.common.Preconditions;

public class TornerenContract {

    public static final String TAG = TornerenContract.class.getSimpleName();

    /**
     * checkState(false) throws, so even reflective instantiation fails.
     */
    private TornerenContract() {
        Preconditions.checkState(false);
    }

    /**
     * Reads TornerenContentProvider.authority when VersionColumns is first initialised; if that
     * happens before the provider's onCreate, the authority in the URI is "null".
     */
    private static Uri buildContentUri(String path) {
        // content://<authority>/manufacturer_verion
        StringBuilder sb = new StringBuilder();
        sb.append("content://")
                .append(TornerenContentProvider.authority)
                .append("/")
                .append(path);
        return Uri.parse(sb.toString());
    }

    private static String buildDirType(String path) {
        // vnd.torneren.cursor.dir/manufacturer_verion
        return "vnd.torneren.cursor.dir/" + path;
    }

    private static String buildItemType(String path) {
        // vnd.torneren.cursor.item/manufacturer_verion
        return "vnd.torneren.cursor.item/" + path;
    }

    public interface VersionColumns extends BaseColumns {
        String TABLE_NAME = "manufacturer_verion";
        String MANUFACTURER = "manufacturer";
        String PRODUCT_MODEL = "product_model";
        String PRODUCT_VERSION = "product_version";
        String VERSION_BUILD_TIME = "version_build_time";
        String UPDATE_INFO = "update_info";
        /**
         * Sorts by descending row id, so the most recently inserted row comes first.
         */
        String SORT_ORDER = _ID + " DESC";


        /**
         * Computed once, when the interface is initialised, and kept for the life of the process.
         */
        Uri CONTENT_URI = buildContentUri(TABLE_NAME);
        String CONTENT_TYPE_DIR = buildDirType(TABLE_NAME);
        String CONTENT_TYPE_ITEM = buildItemType(TABLE_NAME);

        /**
         * Column order here fixes cursor indexes 0 to 5 for queries using this projection, with
         * _id at index 0.
         */
        String[] PROJECTION = {
                _ID,
                MANUFACTURER,
                PRODUCT_MODEL,
                PRODUCT_VERSION,
                VERSION_BUILD_TIME,
                UPDATE_INFO,
        };
    }

}
