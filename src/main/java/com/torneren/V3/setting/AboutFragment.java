package com.torneren.V3.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.TornerenWebActivity;
import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.SettingItemView;

/**
 * about fragment in camera setting.
 */
public class AboutFragment extends BaseSettingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_setting_about, container, false);
		TornerenHeadView headView = ViewUtils.findView(root, R.id.head_view);
		headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_group_about);
		// onClick below tells the back button and the rows apart by view id.
		headView.setLeftClickListener(this);
		
		TextView appVersionView = ViewUtils.findView(root, R.id.about_app_version);
		String appVersionName = ScreenUtils.getVersionName(getContext());
		appVersionView.setText(appVersionName);
		
		SettingItemView webSiteView = ViewUtils.findView(root, R.id.about_web_site);
		webSiteView.setSettingItemValue(R.string.setting_about_official_website_value);
		webSiteView.setOnItemClickListener(this);
		
		SettingItemView telView = ViewUtils.findView(root, R.id.about_ServiceTel);
		telView.setSettingItemValue(R.string.setting_about_ServiceTel_value);
		telView.setOnItemClickListener(this);
		
		SettingItemView wxView = ViewUtils.findView(root, R.id.about_official_WX);
		// This row only shows its value; no click listener is set on it.
		wxView.setSettingItemValue(R.string.setting_about_official_WX_value);
		return root;
	}

	@Override
	public void refresh() {
		//do nothing
	}

	@Override
	protected void handleSettingMessage(Message msg) {
		//do nothing
	}

	@Override
	protected String getPageName() {
		return "SettingAboutFragment";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
			forwardToParent(SettingContentFragment.PAGE_MAIN);
			break;
		case R.id.about_ServiceTel:
			// ACTION_DIAL opens the dialer with the number already filled in and does not place
			// the call itself.
			Uri data = Uri.parse("tel:" + ((SettingItemView)v).getSettingItemValue());
			startActivity(new Intent(Intent.ACTION_DIAL, data));
			break;
		case R.id.about_web_site:
			// The row's shown value is used as the address, so the displayed text and the opened
			// page stay the same.
			openWebPage(R.string.setting_about_official_website, ((SettingItemView)v).getSettingItemValue());
			break;
		case R.id.about_official_WB:
			openWebPage(R.string.setting_about_official_WB, ((SettingItemView)v).getSettingItemValue());
			break;
		default:
			break;
		}
		
	}
	
	private void openWebPage(int titleRes, String url) {
		Intent intent = new Intent(getContext(), TornerenWebActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TornerenWebActivity.web.title", titleRes);
		intent.putExtra("TornerenWebActivity.web.url", "http://" + url);
		startActivity(intent);
	}
}
