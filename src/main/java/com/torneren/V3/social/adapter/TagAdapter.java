/*
 * Shows a list of tag strings in a RecyclerView and reports taps on a tag's text through
 * dispatchItemClick, which is inherited from ItemClickAdapter. onCreateViewHolder and
 * onBindViewHolder only forward to createHolder and bindHolder.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.R;

import java.util.List;

/**
 * 标签适配器
 * 
 */
public class TagAdapter extends ItemClickAdapter {
	private Context context;
	private List<String> tags;

	public TagAdapter(Context context, List<String> tags) {
		this.context = context;
		this.tags = tags;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public TagHolder createHolder(ViewGroup parent, int viewType) {
		return new TagHolder(LayoutInflater.from(context).inflate(R.layout.item_social_tag, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates TagHolder instances.
		bindHolder((TagHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return tags.size();
	}

	public void bindHolder(TagHolder holder, int position) {
		holder.nameView.setText(tags.get(position));
	}

	class TagHolder extends RecyclerView.ViewHolder {
		private TextView nameView;

		public TagHolder(View view) {
			super(view);
			nameView = view.findViewById(R.id.item_name);
			nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getLayoutPosition is read at tap time, so the reported index reflects the
					// list as laid out then, not as it was when the holder was bound.
					dispatchItemClick(view, getLayoutPosition());
				}
			});
		}
	}
}
