/*
 * Bottom bar of a post with share, like and comment buttons. It keeps its own liked flag and like
 * count so that a like tap updates the icon and number at once. It then passes the tap to the
 * caller's listener, which tells the buttons apart by view id.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * 动态底部工具栏：分享、赞、评论。
 * setOnClickListener的监听器交给三个子按钮(click_share/click_like/click_comment)；点赞时本栏先切换自己的赞状态和赞数
 */
public class SocialBottomTool extends LinearLayout {

	private ImageView likeImage;
	private TextView likeCountText;
	private TextView commentCountText;

	private boolean liked;
	private int likeCount;

	public SocialBottomTool(Context context) {
		this(context, null);
	}

	public SocialBottomTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = inflate(context, R.layout.view_social_bottom_tool, this);
		likeImage = view.findViewById(R.id.iv_like_bottomTool);
		likeCountText = view.findViewById(R.id.tv_likeCount_bottomTool);
		commentCountText = view.findViewById(R.id.tv_commentCount_bottomTool);
	}

	public void setLikeState(boolean liked) {
		this.liked = liked;
		likeImage.setSelected(liked);
	}

	/**
	 * Also resets the local like count that later like taps increase or decrease.
	 */
	public void setCounts(int likeCount, int commentCount) {
		this.likeCount = likeCount;
		likeCountText.setText(String.valueOf(likeCount));
		commentCountText.setText(String.valueOf(commentCount));
	}

	@Override
	public void setOnClickListener(final OnClickListener listener) {
		findViewById(R.id.click_share).setOnClickListener(listener);
		findViewById(R.id.click_comment).setOnClickListener(listener);
		findViewById(R.id.click_like).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is flipped first and the count is then adjusted from the new value:
				// liked false with count 5 becomes liked true with count 6. The listener runs
				// afterwards and sees the updated bar.
				setLikeState(!liked);
				likeCount += liked ? 1 : -1;
				likeCountText.setText(String.valueOf(likeCount));
				listener.onClick(v);
			}
		});
	}
}
