/*
 * Base fragment that stores an AdapterView item-click listener for subclasses to attach to their
 * own list or grid.
 */
package com.torneren.V3.social;

import android.support.v4.app.Fragment;
import android.widget.AdapterView;

public class ItemClickFragment extends Fragment {

    protected AdapterView.OnItemClickListener itemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

}
