/*
 * Receives the clicked view and its adapter position from ItemClickAdapter.
 */
package com.torneren.V3.social.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
