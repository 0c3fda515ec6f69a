/*
 * Shows photos or videos in a grid with sticky headers and lets the user pick them, with limits of
 * one video or nine photos. The arguments bundle gives the initial items, two directories, the
 * media type and the paths already selected. onCreateView finds the grid, installs click handling,
 * then builds the PhotoSelectAdapter from that bundle. The public setters change the adapter's
 * data afterwards, so they require the view to have been created first.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.torneren.V3.R;
import com.torneren.V3.social.adapter.PhotoSelectAdapter;
import com.torneren.V3.social.model.SocialShareItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：选择图片、视频
 *
 * 类名：SocialSelectFragment
 * 包名：com.torneren.V3.social
 */

public class SocialSelectFragment extends ItemClickFragment {
    private static final String TAG = SocialSelectFragment.class.getSimpleName();
    private StickyGridHeadersGridView gridView;

    private PhotoSelectAdapter adapter;

    private List<SocialShareItem> items;

    private int type;

    /**
     * 创建Fragment
     */
    public static SocialSelectFragment newInstance(Bundle args) {
        SocialSelectFragment fragment = new SocialSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears and refills the same list object that was handed to the adapter instead of assigning
     * a new one, then scrolls back to the first cell.
     */
    public void setItems(List<SocialShareItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        gridView.requestFocusFromTouch();
        gridView.setSelection(0);
    }

    public void setDirectories(String camera, String download) {
        adapter.setDirectories(camera, download);
        adapter.notifyDataSetChanged();
    }

    public void setSelectedPaths(List<String> paths) {
        adapter.addSelectedPaths(paths);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sticky_grid, container, false);

        initGridView(rootView);

        // The click listener is installed before the adapter exists; it reads the adapter only
        // when a cell is clicked.
        setupItemClick();

        initAdapter();

        return rootView;
    }

    private void initGridView(View rootView) {
        gridView = rootView.findViewById(R.id.gv_list_socialSelectPhoto);
    }

    private void setupItemClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The limits apply only when the adapter reports the cell as selectable. With one
                // video or nine photos already chosen, a further pick shows a tip and returns
                // before toggling or notifying the listener.
                if (adapter.isSelectable(position)) {
                    if (adapter.getSelectedCount() == 1 && type == PhotoSelectorActivity.TYPE_VIDEO) {
                        Toast.makeText(getActivity(), R.string.social_tip_selectVideoFull, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (adapter.getSelectedCount() == 9 && type == PhotoSelectorActivity.TYPE_PHOTO) {
                        Toast.makeText(getActivity(), R.string.social_tip_selectPhotoFull, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The outside listener is called after the toggle, so it sees the updated
                // selection.
                adapter.toggleSelection(position);

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(adapterView, view, position, id);
                }
            }
        });
    }

    /**
     * 创建选择适配器
     */
    private void initAdapter() {
        Bundle args = getArguments();
        ArrayList<SocialShareItem> array = args.getParcelableArrayList("list");
        items = new ArrayList<>();
        // A missing "list" entry leaves the grid empty instead of failing.
        if (array != null) {
            items.addAll(array);
        }

        String cameraDir = args.getString("cover_dir");
        String filePath = args.getString("file_dir");
        type = args.getInt("type");

        adapter = new PhotoSelectAdapter(getActivity(), items, cameraDir, filePath, type);

        gridView.setAdapter(adapter);

        // Previously chosen paths are applied last, after the adapter is attached to the grid.
        setSelectedPaths(args.getStringArrayList("select"));
    }

}
