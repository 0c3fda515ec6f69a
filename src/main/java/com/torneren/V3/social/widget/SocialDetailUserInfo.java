/*
 * Header of the post detail page. It inflates its layout once, and setUserInfo fills in the
 * avatar, nickname, formatted creation time, location and view count from a Social.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.util.common.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 详情页头部：作者头像、昵称、发布时间、位置、浏览数
 */
public class SocialDetailUserInfo extends RelativeLayout {

	private ImageView headImage;
	private TextView nameText, timeText, locationText, viewCountText;

	public SocialDetailUserInfo(Context context) {
		this(context, null);
	}

	public SocialDetailUserInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = inflate(context, R.layout.view_social_detail_user, this);
		headImage = view.findViewById(R.id.item_head);
		nameText = view.findViewById(R.id.item_name);
		timeText = view.findViewById(R.id.item_time);
		locationText = view.findViewById(R.id.item_location);
		viewCountText = view.findViewById(R.id.count_browse);
	}

	public void setUserInfo(Social social) {
		// Without a user, only the avatar is reset to the default head, and the nickname text
		// keeps its previous value.
		if (social.getUser() != null) {
			nameText.setText(social.getUser().getNick());
			ImageLoader.getInstance().displayImage(social.getUser().getHead_photo(), headImage,
					MediaUtil.getHeadOptions());
		} else {
			headImage.setImageResource(R.mipmap.social_default_head);
		}
		// create_time 是秒
		SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.social_dateTimeFormat_item));
		// Multiplying by 1000L converts seconds to milliseconds in long arithmetic: 1,500,000,000
		// s becomes 1,500,000,000,000 ms.
		timeText.setText(dateFormat.format(new Date(social.getCreate_time() * 1000L)));
		// When StringUtils.isEmpty reports the location as empty, the row is hidden with GONE
		// rather than shown blank.
		if (StringUtils.isEmpty(social.getLocation())) {
			locationText.setVisibility(GONE);
		} else {
			locationText.setText(social.getLocation());
		}
		viewCountText.setText(String.valueOf(social.getLookup_count()));
	}
}
