/*
 * Shows a paged feed of social posts in a RecyclerView, seeded from a local cache and then fetched
 * page by page in the background, with the id of the last post held as the cursor. Every load goes
 * through startLoad, which records the cursor and restarts the single LoadSocialTask, whose result
 * is merged on the main thread. The forceRefresh flag decides whether a page replaces the list or
 * is appended. Pull to refresh, a finished publish and a new classification all set that flag and
 * ask for id 0, while load-more appends only when no refresh is pending.
 */
package com.torneren.V3.social;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.http.HttpPostRequest;
import com.torneren.V3.social.adapter.SocialAdapter;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.util.SocialCache;
import com.torneren.V3.social.widget.dialog.OperateDialog;
import com.torneren.V3.social.widget.dialog.SocialClassifyWindow;
import com.torneren.V3.social.widget.dialog.SocialShareDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SocialFeedFragment extends BaseFragment implements View.OnClickListener, SocialClassifyWindow.OnClassifySelectedListener {

	private static final String TAG = "SocialFragment";
	/**
	 * Sent as size in every list request; a page shorter than this tells the adapter there is
	 * nothing more to load.
	 */
	private static final int PAGE_SIZE = 10;

	private RecyclerView recyclerView;
	private LoadSocialTask loadTask;
	private SocialAdapter adapter;
	private List<Social> socialList;
	private TextView loadFailView;
	private ProgressBar progressBar;
	private OperateDialog operateDialog;
	private SocialClassifyWindow classifyWindow;
	private SwipeRefreshLayout refreshLayout;
	private SocialShareDialog shareDialog;
	private LikeTask likeTask;
	/**
	 * While true, the next non-empty page replaces socialList instead of being appended, and
	 * load-more calls are ignored; only the merge of such a page clears it.
	 */
	private boolean forceRefresh = false;
	private TextView titleView;
	private ImageButton chooseButton;
	private RelativeLayout classifyLayout;
	private ImageButton listButton;
	private RelativeLayout titleLayout;
	private TagFragment tagFragment;
	private int retryCount = 3;
	private static final int REQUEST_DETAIL = 0;
	private static final int REQUEST_PUBLISH = 1;
	/**
	 * Cursor of the feed, sent as max_id, with 0 meaning the first page. startLoad overwrites it
	 * before each request, and a non-empty page sets it to the id of its last post.
	 */
	private int maxId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_social, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Setting the flag before the first load makes the first network page replace what the
		// cache put in the list.
		markForceRefresh();
		initViews(view);
		bindClickListeners(view);
		setupList();
		// A cache hit skips the spinner and a miss shows it; either way the first page is fetched.
		startLoad(!loadCachedSocial(), 0);
	}

	private void markForceRefresh() {
		forceRefresh = true;
	}

	private void initViews(View view) {
		titleLayout = view.findViewById(R.id.layout_title);
		recyclerView = view.findViewById(R.id.rv_list_social);
		classifyLayout = view.findViewById(R.id.click_classify_social);
		listButton = view.findViewById(R.id.ib_list_social);

		refreshLayout = view.findViewById(R.id.id_refreshLayout);
		refreshLayout.setColorSchemeResources(R.color.color_torneren_blue, R.color.color_torneren_red,
				R.color.color_torneren_green);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull restarts from the first page, and setHasMore re-enables the footer that a
				// short or empty page may have switched off.
				forceRefresh = true;
				startLoad(false, 0);
				adapter.setHasMore(true);
			}
		});
		loadFailView = view.findViewById(R.id.tv_loadFail);
		loadFailView.setClickable(true);
		progressBar = view.findViewById(R.id.pw_progress_social);
		titleView = view.findViewById(R.id.tv_title_social);
	}

	private void bindClickListeners(View view) {
		chooseButton = view.findViewById(R.id.ib_toChoose_social);
		chooseButton.setOnClickListener(this);
		classifyLayout.setOnClickListener(this);
		listButton.setOnClickListener(this);
		loadFailView.setOnClickListener(this);
	}

	private void setupList() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		socialList = new ArrayList<>();
		adapter = new SocialAdapter(getActivity(), socialList);
		adapter.setActionListener(new SocialAdapter.SocialActionListener() {
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(SocialFeedFragment.this.getActivity(), SocialDetailActivity.class);
				// The detail screen gets the position and the post; onActivityResult reads the
				// position back to swap in the post it returns.
				intent.putExtra("position", position);
				intent.putExtra("item", socialList.get(position));
				startActivityForResult(intent, REQUEST_DETAIL);
			}

			@Override
			public void onLikeClick(int position) {
				// The liked flag is flipped locally first, so the op sent is the new state: 1 when
				// the post is now liked, 0 when not.
				socialList.get(position).updateLiked();
				postLike(1, socialList.get(position).getId(), socialList.get(position).isMyLike() ? 1 : 0);
			}

			@Override
			public void onCommentClick(int position) {
				Intent intent = new Intent(SocialFeedFragment.this.getActivity(), SocialDetailActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("item", socialList.get(position));
				startActivityForResult(intent, REQUEST_DETAIL);
			}

			@Override
			public void onShareClick(int position) {
				showShareDialog(socialList.get(position));
			}
		});
		adapter.setLoadMoreListener(new SocialAdapter.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Skipped while a refresh is pending, since the page would be appended to a list
				// about to be replaced.
				if (!forceRefresh) {
					startLoad(false, socialList.get(socialList.size() - 1).getId());
				}
			}

			@Override
			public void onRetry() {
				adapter.setLoading(false);
				adapter.setHasMore(true);
				// A retry while a refresh is pending asks for the first page again.
				startLoad(false, forceRefresh ? 0 : socialList.get(socialList.size() - 1).getId());
			}
		});
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Returns true only when the cache gave a list; maxId then starts at the id of its last item.
	 */
	private boolean loadCachedSocial() {
		boolean load = false;
		// A null from the cache leaves socialList empty and returns false, so the caller shows the
		// spinner.
		List<Social> list = SocialCache.readCache(getContext());
		if (list != null) {
			maxId = list.get(list.size() - 1).getId();
			socialList.addAll(list);
			adapter.notifyDataSetChanged();
			load = true;
		}
		return load;
	}

	/**
	 * Shows the spinner on request, plus a blank placeholder when the list is empty, then stores
	 * the cursor in the maxId field, which the parameter shadows; requestSocialList reads that
	 * field on the background thread.
	 */
	private void startLoad(boolean showLoad, int maxId) {
		if (retryCount > 0) {
			retryCount--;
		}

		if (showLoad) {
			progressBar.setVisibility(View.VISIBLE);
			if (socialList.size() == 0) {
				loadFailView.setText("");
				loadFailView.setVisibility(View.VISIBLE);
			}
		}

		this.maxId = maxId;
		startLoadTask();
	}

	private void postLike(int bid, int tid, int op) {
		// A like request still running is cancelled before the new one starts, so fast repeated
		// taps leave only the latest task.
		if (likeTask != null) {
			likeTask.cancel(true);
			likeTask = null;
		}
		likeTask = new LikeTask(bid, tid, op);
		// The parallel executor keeps a like from waiting behind a feed load, which also runs as
		// an AsyncTask.
		AsyncTaskCompat.executeParallel(likeTask);
	}

	private void updateTitle() {
		titleView.setText(SocialClassifyWindow.getLabel(getActivity()));
	}

	private void showOperateDialog() {
		// Built on first use and then reused; its top, bottom and cancel taps come back to onClick
		// here.
		if (operateDialog == null) {
			operateDialog = new OperateDialog(getActivity());
			operateDialog.show();
			operateDialog.setTexts(getString(R.string.social_sharePhoto), getString(R.string.social_shareVideo));
			operateDialog.setTopClickListener(this);
			operateDialog.setBottomClickListener(this);
			operateDialog.setCancelClickListener(this);
		} else {
			operateDialog.show();
		}
	}

	private void showShareDialog(Social social) {
		if (shareDialog == null) {
			shareDialog = new SocialShareDialog(getActivity());
		}
		shareDialog.setSocial(social);
		shareDialog.show();
	}

	private void ensureTagFragment() {
		if (tagFragment == null) {
			tagFragment = TagFragment.newInstance(new Bundle());
		}
	}

	/**
	 * Pops one back-stack entry for each selected toggle and clears its selection, so an open
	 * panel is closed before another is pushed.
	 */
	private void dismissOverlays() {
		if (classifyLayout.isSelected()) {
			getActivity().getSupportFragmentManager().popBackStack();
			classifyLayout.setSelected(false);
		}
		if (listButton.isSelected()) {
			getActivity().getSupportFragmentManager().popBackStack();
			listButton.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two publish choices set an intent, which is started after the switch under
		// REQUEST_PUBLISH.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.operate_textTop:
			intent = new Intent(getActivity(), SocialEditPhotoActivity.class);
			operateDialog.dismiss();
			break;
		case R.id.operate_textBottom:
			intent = new Intent(getActivity(), SocialEditVideoActivity.class);
			operateDialog.dismiss();
			break;
		case R.id.operate_cancel:
			if (operateDialog != null) {
				operateDialog.dismiss();
			}
			break;
		case R.id.tv_loadFail:
			progressBar.setVisibility(View.GONE);
			startLoad(true, 0);
			break;
		case R.id.ib_list_social:
			ensureTagFragment();
			// A second tap pops the open tag panel; otherwise other overlays are closed and the
			// panel is pushed under the name tag. The selection then flips either way.
			if (listButton.isSelected()) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				dismissOverlays();
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.layout_dialog_social, tagFragment);
				transaction.addToBackStack("tag");
				transaction.commit();
			}
			listButton.setSelected(!listButton.isSelected());
			break;
		case R.id.click_classify_social:
			// A tap on an open drop-down only closes it, and the return skips the intent check
			// below.
			if (classifyWindow != null && classifyWindow.isShowing()) {
				classifyWindow.dismiss();
				return;
			}
			if (classifyWindow == null) {
				classifyWindow = new SocialClassifyWindow(getActivity());
				classifyWindow.setListener(this);
			}
			classifyWindow.showAsDropDown(titleLayout);
			break;
		case R.id.ib_toChoose_social:
			showOperateDialog();
			break;
		}

		if (intent != null) {
			startActivityForResult(intent, REQUEST_PUBLISH);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_DETAIL && data != null) {
				// A missing position reads as -1 and is ignored. Example: position 2 on a list of
				// 5 removes item 2 and puts the returned post at index 2; a null post leaves it
				// removed.
				int position = data.getIntExtra("position", -1);
				if (position != -1) {
					if (socialList == null || socialList.size() > position) {
						Social item = data.getParcelableExtra("item");
						socialList.remove(position);
						if (item != null) {
							socialList.add(position, item);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}

			else if (requestCode == REQUEST_PUBLISH) {
				// The spinner is turned on through a runnable posted to the layout; onPostExecute
				// turns it off.
				refreshLayout.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(true);
					}
				});
				forceRefresh = true;
				startLoad(false, 0);
				adapter.setHasMore(true);
			}
		}
	}

	@Override
	public void onSelected() {
		// A new classification pops one back-stack entry, closes the drop-down, empties the list
		// so the placeholder shows, and reloads page one; updateTitle then shows the new label.
		getActivity().getSupportFragmentManager().popBackStack();
		classifyWindow.dismiss();
		forceRefresh = true;
		socialList.clear();
		startLoad(true, 0);
		adapter.setHasMore(true);
		updateTitle();
	}

	private void startLoadTask() {
		// A cancelled AsyncTask skips onPostExecute, so a page fetched for an older cursor is not
		// merged.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadSocialTask();
		AsyncTaskCompat.executeParallel(loadTask);
	}

	private List<Social> requestSocialList() {
		List<Social> result = null;
		// Example: maxId 0 asks for the first 10 posts of the current list type and scope; a later
		// page passes the last shown id.
		String url = "http://api.service.example/" + SocialClassifyWindow.getListType() + "?size=" + PAGE_SIZE
				+ "&uflag=1&max_id=" + maxId + "&catid=" + SocialClassifyWindow.getScopeIndex();
		HttpGetRequest request = new HttpGetRequest(getContext(), url);
		byte[] data = request.readBytes();
		// Yields null for an empty body, a non-zero code or a decode or parse error, all treated
		// as failure; a zero code with no data gives an empty list, shown as no data.
		if (!CollectionUtils.isEmpty(data)) {
			try {
				String json = new String(data, "UTF-8");
				HttpResult httpResult = JSONObject.parseObject(json, HttpResult.class);
				Log.i(TAG, "http result:" + httpResult);
				if (httpResult.getCode() == 0) {
					String socialJson = httpResult.getData();
					if (!StringUtils.isEmpty(socialJson)) {
						result = JSON.parseArray(socialJson, Social.class);
					} else {
						result = new ArrayList<>();
					}
				}
			} catch (UnsupportedEncodingException | JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void sendLikeStatus(int bid, int tid, int op) {
		// Sends bid, tid, a fixed from value of 0 and the like state as a form; the response is
		// read but not used.
		HttpPostRequest request = new HttpPostRequest(getContext(), "http://api.service.example/like/set_status");
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("bid", String.valueOf(bid)));
		nameValuePairs.add(new BasicNameValuePair("tid", String.valueOf(tid)));
		nameValuePairs.add(new BasicNameValuePair("from", "0"));
		nameValuePairs.add(new BasicNameValuePair("like", String.valueOf(op)));
		request.setFormBody(nameValuePairs);
		request.readBytes();
	}

	@Override
	protected String getPageName() {
		return TAG;
	}

	private class LoadSocialTask extends AsyncTask<Void, Void, List<Social>> {

		/**
		 * Captured when the request starts, so the cache decision uses the type the page was
		 * fetched for even if the user switches type meanwhile.
		 */
		private String listType;

		@Override
		protected List<Social> doInBackground(Void... params) {
			this.listType = SocialClassifyWindow.getListType();
			return requestSocialList();
		}

		@Override
		protected void onPostExecute(List<Social> result) {
			super.onPostExecute(result);
			refreshLayout.setRefreshing(false);
			progressBar.setVisibility(View.GONE);
			loadFailView.setVisibility(View.GONE);
			if (result == null) {
				// On failure an empty list gets the clickable retry message; a non-empty one keeps
				// its posts and the footer goes into the state that onRetry clears.
				if (socialList.size() == 0) {
					loadFailView.setVisibility(View.VISIBLE);
					loadFailView.setText(R.string.social_loadTip_loadDateFailClickRetry);
					loadFailView.setClickable(true);
				} else {
					adapter.setLoading(true);
				}
			} else if (result.size() == 0) {
				// An empty page while appending marks the end of the feed. On a refresh or an
				// empty list the no-data message shows instead, the old posts stay and
				// forceRefresh stays set.
				if (socialList.size() > 0 && !forceRefresh) {
					adapter.setHasMore(false);

				} else {
					loadFailView.setVisibility(View.VISIBLE);
					loadFailView.setText(R.string.social_tip_no_data);
					loadFailView.setClickable(false);
				}
			} else {
				// Example: a page of 7 posts ending with id 120 sets maxId to 120, and since 7 is
				// under 10 the footer stops asking for more.
				maxId = result.get(result.size() - 1).getId();
				// A page arrived, so the footer leaves the failed state of an earlier load.
				adapter.setLoading(false);
				if (result.size() < PAGE_SIZE) {
					adapter.setHasMore(false);
				}
				if (forceRefresh) {
					// Only a refreshed page of type TYPE_WONDERFUL is written to the cache that
					// onViewCreated reads back.
					if (this.listType.equals(SocialClassifyWindow.TYPE_WONDERFUL)) {
						SocialCache.writeCache(getContext(), result);
					}
					socialList.clear();
					forceRefresh = false;
				}
				socialList.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class LikeTask extends AsyncTask<Void, Void, Void> {

		int bid;
		int tid;
		int op;

		public LikeTask(int bid, int tid, int op) {
			this.bid = bid;
			this.tid = tid;
			this.op = op;
		}

		@Override
		protected Void doInBackground(Void... params) {
			sendLikeStatus(bid, tid, op);
			return null;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The publish button is shown only to a logged-in user, checked each time the attached
		// page becomes visible.
		if (isVisibleToUser && isAdded()) {
			if (!UserSession.isLoggedIn(getActivity())) {
				chooseButton.setVisibility(View.GONE);
			} else {
				chooseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first tab gets no setUserVisibleHint when the main screen opens, so the publish button
		// is shown here too when logged in.
		if (!UserSession.isLoggedIn(getActivity())) {
			chooseButton.setVisibility(View.GONE);
		} else {
			chooseButton.setVisibility(View.VISIBLE);
		}
	}
}
