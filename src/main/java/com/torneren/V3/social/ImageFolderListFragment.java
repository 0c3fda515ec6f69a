/*
 * Shows a list of image folders. The creator passes a bundle whose "list" entry holds parcelable
 * items. Once the view exists, those items are wrapped in an ImageFolderAdapter and bound to the
 * list. An item-click listener inherited from ItemClickFragment is attached only if it was set
 * before the view was created.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torneren.V3.R;
import com.torneren.V3.social.adapter.ImageFolderAdapter;

import java.util.ArrayList;

public class ImageFolderListFragment extends ItemClickFragment {

    private ListView listView;

    public static ImageFolderListFragment newInstance(Bundle args) {
        ImageFolderListFragment fragment = new ImageFolderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        listView = rootView.findViewById(R.id.id_list);
        // The listener is read only here, so setting it after the view is created has no effect on
        // this list.
        if (itemClickListener != null) {
            listView.setOnItemClickListener(itemClickListener);
        }

        setupAdapter(getArguments());
    }

    private void setupAdapter(Bundle args) {
        ArrayList array = args.getParcelableArrayList("list");
        ImageFolderAdapter adapter = new ImageFolderAdapter(getActivity(), array);
        listView.setAdapter(adapter);
    }

}
