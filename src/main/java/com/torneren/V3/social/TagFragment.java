/*
 * Shows a panel of tags in a TagGroup, filled with twenty generated labels, and works out a top
 * offset from the screen inset and header height.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.R;
import com.torneren.V3.social.util.UiUtil;
import me.gujun.android.taggroup.TagGroup;

public class TagFragment extends Fragment {

	private TagGroup tagGroup;
	private int topOffset = 0;

	public static TagFragment newInstance(Bundle args) {
		TagFragment tagFragment = new TagFragment();
		tagFragment.setArguments(args);
		return tagFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sum of the top inset and the header height is cut to whole pixels by the int cast.
		topOffset = (int) (UiUtil.getTopInset(getActivity()) + getResources().getDimension(
				R.dimen.torneren_head_view_height));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_social_tag, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		prepareTags();
		tagGroup = view.findViewById(R.id.id_tagGroup);
		final String[] tags = new String[20];
		for (int i = 0; i < 20; i++) {
			String tag = String.valueOf(i);
			// Each index is written four times, so index 3 gives 3333 and index 12 gives 12121212.
			tags[i] = tag + tag + tag + tag;
		}
		tagGroup.setTags(tags);
	}

	public void prepareTags() {

	}
}
