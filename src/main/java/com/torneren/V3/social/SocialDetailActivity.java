/*
 * Shows one social post passed in the intent extra "item": a header with author, media and text, a
 * paged list of hot and latest comments under it, a bottom toolbar for like, comment and share,
 * and an input bar that appears when the soft keyboard opens. Each network action runs in its own
 * AsyncTask on the parallel executor. Each task's background method builds an HTTP request and
 * decodes the UTF-8 JSON reply into an HttpResult. Its onPostExecute then updates the shared
 * comment lists, the paging flags and the footer on the UI thread. finish() hands the updated
 * post, or null after deletion, back to the caller.
 */
package com.torneren.V3.social;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torneren.V3.R;
import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.http.HttpPostRequest;
import com.torneren.V3.social.adapter.CommentAdapter;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.social.widget.ListLoadFooter;
import com.torneren.V3.social.widget.SocialBottomTool;
import com.torneren.V3.social.widget.SocialDetailContent;
import com.torneren.V3.social.widget.SocialDetailUserInfo;
import com.torneren.V3.social.widget.SocialMultiPhotoLayout;
import com.torneren.V3.social.widget.SocialSinglePhotoLayout;
import com.torneren.V3.social.widget.SocialVideoLayout;
import com.torneren.V3.social.widget.dialog.OperateDialog;
import com.torneren.V3.social.widget.dialog.SocialShareDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友圈分享详情Activity
 */
public class SocialDetailActivity extends FragmentActivity implements
		View.OnClickListener, CommentAdapter.CommentActionListener {

	private static final String LOG_TAG = "MomentShareDetail";

	/**
	 * Sent as the "bid" request parameter, which says whether a like or comment targets a post (1)
	 * or a comment (2).
	 */
	private static final int TARGET_SHARE = 1;
	private static final int TARGET_COMMENT = 2;

	/**
	 * A page shorter than this ends paging, and requestComments asks for size=10 separately, so
	 * the two numbers have to agree for end detection to work.
	 */
	private static final int PAGE_SIZE = 10;

	/** 分享对象 */
	private Social social;

	/** 是否刷新评论列表 */
	private boolean refreshing = false;
	/** 是否有更多数据 */
	private boolean hasMore = true;

	/** 主评论列表 */
	private ListView commentList;
	/** 主评论列表适配器 */
	private CommentAdapter commentAdapter;
	/** 主评论列表下拉刷新 */
	private SwipeRefreshLayout refreshLayout;
	/** 评论列表的加载Footer */
	private ListLoadFooter loadFooter;
	/** 最新评论列表 */
	private LinkedList<Comment> latestComments;
	/** 热门评论列表 */
	private List<Comment> hotComments;
	/** 请求评论列表数据的最大ID */
	private int maxId;
	/** 请求评论列表Task */
	private LoadCommentsTask loadCommentsTask;

	/** 输入遮挡View */
	private View inputMask;
	/** 输入框布局 */
	private RelativeLayout inputLayout;
	/** 输入框 */
	private EditText inputEdit;
	/** 输入法管理器 */
	private InputMethodManager inputMethodManager;

	/** 屏幕根布局 */
	private RelativeLayout rootLayout;

	/** 返回到谁的评论Id */
	private int replyId;
	/** 返回到谁的评论视图 */
	private SocialUserData replyUser;

	/** 底部评论和赞工具 */
	private SocialBottomTool bottomTool;

	/** 发送评论Task */
	private SendCommentTask sendCommentTask;
	/** 点赞Task */
	private LikeTask likeTask;
	/** 删除分享task */
	private DeleteShareTask deleteShareTask;

	/** 加载对话框 */
	private ConfirmLoadingDialog loadingDialog;

	/** 标题栏 */
	private TornerenHeadView headView;

	/** 操作栏菜单 */
	private OperateDialog operateDialog;
	/** 是否是自己的分享 */
	private boolean isOwner = false;
	/** 分享对话框 */
	private SocialShareDialog shareDialog;
	/** 删除确认框 */
	private ConfirmDialog deleteDialog;
	/** 视频布局 */
	private SocialVideoLayout videoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_social_detail);

		// Every init step below dereferences social, so the activity needs a Parcelable "item"
		// extra, and reading it must come first.
		social = getIntent().getParcelableExtra("item");
		checkOwner();
		// Sets refreshing before the first load so the first response clears the list, and an
		// empty result shows the no-comment message instead of the all-loaded one.
		enableRefresh();
		initViews();
		addHeaderViews();
		// The footer and headers are added before initListView sets the adapter, because older
		// Android releases accept ListView header and footer views only before setAdapter.
		initFooter();
		initListView();
		initKeyboardListener();
		bindClickListeners();

		// Starts with since 0, which requests the newest page.
		loadComments(0);
	}

	/**
	 * 是否是自己分享
	 */
	private void checkOwner() {
		// With no author data isOwner stays false, so the menu offers report rather than delete.
		if (social.getUser() != null) {
			isOwner = social.getUser().getUin()
					.equals(UserSession.getUin(this));
		}
	}

	/**
	 * 启用刷新
	 */
	private void enableRefresh() {
		refreshing = true;
	}

	/**
	 * 初始化View引用
	 */
	private void initViews() {
		commentList = this
				.findViewById(R.id.list_socialComment);
		bottomTool = findViewById(R.id.bottomLayout);
		bottomTool.setLikeState(social.isMyLike());
		bottomTool.setCounts(social.getLike_count(),
				social.getComment_count());
		bottomTool.setOnClickListener(this);
		inputMask = findViewById(R.id.id_inputMask);
		inputLayout = this
				.findViewById(R.id.layout_inputComment);
		inputEdit = this.findViewById(R.id.id_input);
		headView = findViewById(R.id.head_view);
		headView.setLeftDetail(R.drawable.selector_return_btn);
		headView.setCenterDetail(social.getTitle());// 设置中间标题
		headView.setRightDetail(R.drawable.social_more);// 设置右侧 - 更多
		// Hiding the right button leaves no way to open the share, delete or report menu from the
		// title bar.
		if (!UserSession.isLoggedIn(this)) {
			// 未登录
			headView.hideRightView();
		}
	}

	/**
	 * Header views appear in the order they are added: author info, then media, then text content.
	 */
	private void addHeaderViews() {
		SocialDetailUserInfo userInfo = new SocialDetailUserInfo(this);
		userInfo.setUserInfo(social);
		commentList.addHeaderView(userInfo);
		// 媒体显示视图
		List<String> imgsUrl = null;
		List<String> imgsPreview = null;
		// Photos use the full image URLs and their previews, while a video uses a one-item list of
		// the video URL and its cover URL; either list can stay null when the post lacks that
		// data.
		if (social.isPhoto()) {
			if (social.getImgs_url() != null) {
				imgsUrl = Arrays.asList(social.getImgs_url());
			}
			if (social.getPreview() != null) {
				imgsPreview = Arrays.asList(social.getPreview());
			}
		} else {
			if (social.getVideo_url() != null) {
				imgsUrl = Collections.singletonList(social.getVideo_url());
			}
			if (social.getCover() != null && social.getCover().getUrl() != null) {
				imgsPreview = Collections.singletonList(social.getCover().getUrl());
			}
		}
		if (social.isPhoto()) {
			// Only more than one image picks the multi-photo layout, so zero, one or a null array
			// all use the single layout; with 3 images the multi layout is used.
			if (social.getImgs_url() != null
					&& social.getImgs_url().length > 1) {
				SocialMultiPhotoLayout multiPhotoLayout = new SocialMultiPhotoLayout(
						this);
				multiPhotoLayout.setPhotos(imgsPreview, imgsUrl);
				commentList.addHeaderView(multiPhotoLayout);
			} else {
				SocialSinglePhotoLayout singlePhotoLayout = new SocialSinglePhotoLayout(
						this);
				singlePhotoLayout.setPhotos(imgsPreview, imgsUrl);
				commentList.addHeaderView(singlePhotoLayout);
			}

		} else {
			// videoLayout is set only for video posts, and finish() releases it only when it is
			// non-null.
			videoLayout = new SocialVideoLayout(this);
			videoLayout.setData(imgsPreview, imgsUrl);
			commentList.addHeaderView(videoLayout);
		}
		SocialDetailContent content = new SocialDetailContent(this);
		content.setContent(social.getContent());
		commentList.addHeaderView(content);
	}

	private void initFooter() {
		loadFooter = new ListLoadFooter(this);
		loadFooter.reset();// 默认为加载中
		// Retry resumes after the cid of the last loaded comment when some exist. Otherwise it
		// asks again for the newest page with since 0.
		loadFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击重试
				// 如果加载数据列表已经有数据，那就以现有数据最后的指进行加载，否则以0请求最新数据
				if (latestComments.size() > 0) {
					// 正在加载中
					loadFooter.showLoading(R.string.social_loadTip_loading);
					// 继续加载
					loadComments(latestComments.get(
							latestComments.size() - 1).getCid());
				} else {
					loadFooter.reset();
					loadComments(0);
				}
			}
		});
		commentList.addFooterView(loadFooter);
	}

	/**
	 * 监听键盘弹起/收起
	 */
	private void initKeyboardListener() {
		rootLayout = findViewById(R.id.id_rootLayout);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The root view height minus the layout height is the space taken by the
						// keyboard and system bars. At density 3.0 the threshold is 300px, so a
						// 900px keyboard shows the input bar and a 75px status bar alone hides it.
						// This runs on every layout pass.
						int heightDiff = rootLayout.getRootView().getHeight()
								- rootLayout.getHeight();
						// 按屏幕密度换算，状态栏和导航栏不算作键盘
						if (heightDiff > 100 * getResources().getDisplayMetrics().density) {
							setInputVisible(true);
						} else {
							setInputVisible(false);
						}
					}
				});
	}

	/**
	 * 给View添加Click监听器
	 */
	private void bindClickListeners() {
		// The bottom toolbar's listener is set in initViews, and the operate dialog's listeners
		// are set in showOperateDialog, so all of them end up in the same onClick switch.
		this.findViewById(R.id.click_send).setOnClickListener(this);
		inputMask.setOnClickListener(this);
		headView.setLeftClickListener(this);
		headView.setRightClickListener(this);
	}

	/**
	 * 初始化主评论《Comment》列表
	 */
	private void initListView() {
		refreshLayout = this
				.findViewById(R.id.id_refreshLayout);
		refreshLayout.setColorSchemeResources(R.color.color_torneren_blue,
				R.color.color_torneren_red, R.color.color_torneren_green);
		// Pull-to-refresh makes the footer clickable again, since reaching the end disables it. It
		// sets refreshing so the next response replaces the latest list, then reloads from 0.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadFooter.setClickable(true);// 重新刷新，重置Footer可点击
				refreshing = true;
				loadFooter.reset();
				loadComments(0);
			}
		});
		// The adapter keeps these two list objects. They are only mutated in place (clear, addAll,
		// addFirst) and never reassigned, so notifyDataSetChanged is enough to show changes.
		latestComments = new LinkedList<Comment>();
		hotComments = new ArrayList<Comment>();
		commentAdapter = new CommentAdapter(this, hotComments, latestComments);
		commentAdapter.setActionListener(this);
		commentList.setAdapter(commentAdapter);
		commentList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The first page comes from onCreate or refresh, so scrolling only pages once
				// something is loaded.
				if (latestComments.size() == 0) {
					return;
				}
				// A failed footer waits for a tap to retry, and an end footer means nothing more
				// to fetch.
				if (loadFooter.isFailed() || loadFooter.isEnd()) {
					return;
				}
				// 加载中（翻页或下拉刷新）不再重复请求
				if (loadCommentsTask != null && loadCommentsTask.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				// totalItemCount also counts the header views and the footer, so this fires when
				// the footer row becomes visible. For example, with 3 headers, 10 comments and 1
				// footer (14 rows), firstVisibleItem 8 plus 6 visible rows triggers the next page.
				if (hasMore && firstVisibleItem + visibleItemCount == totalItemCount) {
					loadFooter.showLoading(R.string.social_loadTip_loading);
					loadComments(latestComments.get(
							latestComments.size() - 1).getCid());
				}
			}
		});
	}

	/**
	 * 请求评论
	 * 
	 * @param since
	 *            起始评论ID
	 */
	private void loadComments(int since) {
		// maxId is a field because requestComments reads it on the background thread. Cancelling
		// the previous task means a refresh supersedes a page load still in flight, since a
		// cancelled AsyncTask skips onPostExecute.
		maxId = since;
		if (loadCommentsTask != null) {
			loadCommentsTask.cancel(true);
			loadCommentsTask = null;
		}
		loadCommentsTask = new LoadCommentsTask();
		AsyncTaskCompat.executeParallel(loadCommentsTask);
	}

	/**
	 * 展示操作Dialog
	 */
	private void showOperateDialog() {
		// The dialog is built once, so the share label and the delete-or-report choice from
		// isOwner are fixed at its first show.
		if (operateDialog == null) {
			operateDialog = new OperateDialog(this);
			operateDialog.show();
			String topStr = getString(R.string.social_share);
			String bottomStr = isOwner ? getString(R.string.social_delete)
					: getString(R.string.social_tipOff);
			operateDialog.setTexts(topStr, bottomStr);
			operateDialog.setTopClickListener(this);
			operateDialog.setBottomClickListener(this);
			operateDialog.setCancelClickListener(this);
		} else {
			operateDialog.show();
		}
	}

	/**
	 * 设置输入布局可见性
	 * 
	 * @param inputVisible
	 *            true可见; false不可见
	 */
	private void setInputVisible(boolean inputVisible) {
		// The mask and the input bar always share one visibility, and tapping the mask toggles the
		// keyboard away.
		int visibility = inputVisible ? View.VISIBLE : View.GONE;
		inputMask.setVisibility(visibility);
		inputLayout.setVisibility(visibility);
		if (inputVisible) {
			// 输入框获取焦点
			inputEdit.requestFocusFromTouch();
		}
	}

	/**
	 * 隐藏/显示输入法
	 */
	private void toggleKeyboard() {
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// toggleSoftInput opens the keyboard when it is hidden and closes it when it is shown. The
		// layout listener then shows or hides the input bar to match.
		inputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 发送评论
	 */
	private void sendComment() {
		// 显示加载中对话框
		showLoading();
		// 发送评论到服务端
		if (sendCommentTask != null) {
			// Only the newest send task is kept; cancelling the older one skips its onPostExecute,
			// so its dialog and toast handling never run.
			sendCommentTask.cancel(true);
			sendCommentTask = null;
		}
		sendCommentTask = new SendCommentTask();
		AsyncTaskCompat.executeParallel(sendCommentTask);
	}

	/**
	 * 朋友圈分享点赞
	 * 
	 * @param type
	 *            类型，1=分享 ; 2=评论
	 * @param id
	 *            分享ID/评论ID
	 * @param liked
	 *            是点赞还是取消点赞
	 */
	private void startLike(int type, int id, int liked) {
		// The like result is only logged, so callers change local like state before calling this,
		// as the post-like click does with updateLiked.
		if (likeTask != null) {
			likeTask.cancel(true);
			likeTask = null;
		}
		likeTask = new LikeTask(type, id, liked);
		AsyncTaskCompat.executeParallel(likeTask);
	}

	/**
	 * 请求删除自己的分享
	 */
	private void startDeleteShare() {
		showLoading();
		if (deleteShareTask != null) {
			deleteShareTask.cancel(true);
			deleteShareTask = null;
		}
		deleteShareTask = new DeleteShareTask();
		AsyncTaskCompat.executeParallel(deleteShareTask);
	}

	/**
	 * 朋友圈分享点赞Task
	 */
	private class LikeTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The value sent as the "like" parameter, taken from the caller at the time of the tap.
		 */
		int liked;
		int targetId;
		int actionType;

		/**
		 * @param liked
		 *            喜欢状态
		 * @param targetId
		 *            喜欢的目标ID
		 */
		public LikeTask(int actionType, int targetId, int liked) {
			this.actionType = actionType;
			this.targetId = targetId;
			this.liked = liked;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread because postLikeStatus does blocking network I/O. Nothing is
			// returned to the UI.
			postLikeStatus(actionType, targetId, liked);
			return null;
		}

	}

	/**
	 * 发送评论Task
	 */
	private class SendCommentTask extends
			AsyncTask<Void, Void, HttpResult> {

		/**
		 * 发送评论到服务端
		 */
		@Override
		protected HttpResult doInBackground(Void... params) {
			return postComment();
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);

			// 取消显示加载中对话框
			hideLoading();

			// A null result means an empty reply body or a failed decode, and both are reported as
			// no network.
			if (result == null) {
				TopToast.showRes(R.string.net_work_unavailable,
						false);
			} else {
				if (result.getCode() == 0) {

					TopToast.showRes(
							R.string.social_tip_sendCommentSuc, true);
					// Bumps the local comment count so the toolbar and the post returned by
					// finish() both show the new total.
					social.addComment();
					bottomTool.setCounts(
							social.getLike_count(),
							social.getComment_count());
					// 评论成功，切换输入法
					toggleKeyboard();
					// 取出新评论数据，并且加入到最新评论列表
					Comment newComment = JSON.parseObject(result
							.getData().toString(), Comment.class);
					// Showing end before adding the first comment keeps onScroll, which only pages
					// when the list is non-empty, from loading pages because of a lone locally
					// added item.
					if (latestComments.size() == 0) {
						loadFooter.showEnd(R.string.social_loadTip_hadLoadAll);
					}
					inputEdit.setText("");
					latestComments.addFirst(newComment);
					commentAdapter.notifyDataSetChanged();
				} else {
					result.showServerError(SocialDetailActivity.this);
				}
			}
		}

	}

	/**
	 * 加载评论列表Task
	 */
	private class LoadCommentsTask extends
			AsyncTask<Void, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Void... params) {
			return requestComments();
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			// Stops the pull-to-refresh spinner whatever the outcome.
			refreshLayout.setRefreshing(false);// 停止刷新
			if (result == null) {
				// 数据获取失败，点击重试
				loadFooter
						.showRetry(R.string.social_loadTip_loadDateFailClickRetry);
			} else {
				String jsonString = result.getData();
				// Code 0 with a non-empty body that is not "[]" is treated as an object holding an
				// optional "hot" array and a required "latest" array. Any other reply counts as no
				// more data.
				if (result.getCode() == 0
						&& !StringUtils.isEmpty(jsonString)
						&& !jsonString.equals("[]")) {
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						// hot字段为热门评论，latest字段为最新评论
						if (jsonObject.has("hot")) {
							// Hot comments are replaced as a whole on every response, including
							// page loads.
							List<Comment> hot = JSON.parseArray(
									jsonObject.getString("hot"),
									Comment.class);
							if (hot != null) {
								hotComments.clear();
								hotComments.addAll(hot);
							}
						}
						// A missing "latest" key throws JSONException, which is only printed. The
						// footer then stays in whatever state it had, and the adapter is still
						// refreshed.
						List<Comment> latest = JSON.parseArray(
								jsonObject.getString("latest"),
								Comment.class);
						if (latest != null) {
							// refreshing is cleared only once a latest list has been applied, so
							// the old list is dropped right before new rows are added.
							if (refreshing) {
								// 清空避免出现重复数据（防止刷新时重复请求）
								latestComments.clear();
								refreshing = false;
							}
							// For example, 7 items ends paging and disables the footer, while 10
							// items keeps hasMore true for another page. A later empty array (size
							// 0) ends paging with the all-loaded message.
							if (latest.size() < PAGE_SIZE) {
								// 数据加载完毕
								hasMore = false;
								loadFooter.setClickable(false);
								loadFooter
										.showEnd(R.string.social_loadTip_hadLoadAll);
							} else {
								hasMore = true;
								loadFooter.showIdle();
							}
							latestComments.addAll(latest);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					commentAdapter.notifyDataSetChanged();
				} else {
					// 数据加载完毕
					hasMore = false;
					loadFooter.setClickable(false);
					// refreshing is still true only for a first load or pull-to-refresh, where no
					// data means the post has no comments at all.
					if (refreshing) {
						loadFooter.showEnd(R.string.social_tip_noComment);
					} else {
						loadFooter.showEnd(R.string.social_loadTip_hadLoadAll);
					}
				}
			}
		}

	}

	/**
	 * 删除自己分享的Task
	 */
	private class DeleteShareTask extends
			AsyncTask<Void, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Void... params) {
			return deleteShare();
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			hideLoading();
			if (result == null) {
				TopToast.showRes(R.string.net_work_unavailable,
						false);
			} else {
				if (result.getCode() == 0) {
					TopToast.showRes(
							R.string.social_tip_deleteSuc, true);
					// 清空引用，通知列表页面有分享被删除
					social = null;
					finish();
				} else {
					result.showServerError(SocialDetailActivity.this);
				}
			}
		}

	}

	/**
	 * Comment likes are sent as TARGET_COMMENT with the comment's cid, and nothing here checks
	 * login.
	 */
	@Override
	public void onLikeClick(int cid, int liked) {
		// 评论点赞
		startLike(TARGET_COMMENT, cid, liked);
	}

	@Override
	public void onUserClick(SocialUserData userData, int cid) {
		// 点击了评论，回复该评论
		if (!UserSession.isLoggedIn(this)) {
			TopToast.showRes(R.string.user_tip_operationNeedLogin, false);
			return;
		}
		// Only replyUser affects what is sent; postComment turns it into an @{"uin":...} prefix on
		// the content.
		replyId = cid;
		replyUser = userData;
		inputEdit.setHint(getString(R.string.social_reply) + userData.getNick()
				+ ":");
		toggleKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
		case R.id.head_left_tv:// 返回键
			finish();
			break;
		case R.id.head_right_button:
		case R.id.head_right_tv:// 右上角
			showOperateDialog();
			break;
		case R.id.click_comment:// 评论
			if (!UserSession.isLoggedIn(this)) {
				TopToast.showRes(R.string.user_tip_operationNeedLogin, false);
				return;
			}
			// A direct comment on the post clears replyUser, so the content gets no prefix, and
			// clears the reply hint.
			replyId = social.getId();
			replyUser = null;
			inputEdit.setHint("");
			toggleKeyboard();
			break;
		case R.id.click_like:// 赞
			// updateLiked flips the post's local like state first, and the flipped value is what
			// gets sent.
			social.updateLiked();
			startLike(TARGET_SHARE, social.getId(), social.getLiked());
			break;
		case R.id.id_inputMask:
			toggleKeyboard();
			break;
		case R.id.click_send:
			// The 140 limit counts the typed text only, before postComment adds any reply prefix.
			if (inputEdit.getText().toString().length() > 140) {
				Toast.makeText(
						this,
						String.format(
								getString(R.string.social_tip_textTooLong),
								getString(R.string.social_content),
								140),
						Toast.LENGTH_SHORT).show();
			} else {
				sendComment();
			}
			break;
		case R.id.operate_cancel:
			if (operateDialog != null) {
				operateDialog.dismiss();
			}
			break;
		// These ids belong to operateDialog's own buttons, so the dialog exists whenever they
		// arrive.
		case R.id.operate_textTop:// 更多 -》 分享
			operateDialog.dismiss();
			showShareDialog();
			break;
		case R.id.operate_textBottom:// 更多 -》 删除/举报
			operateDialog.dismiss();
			// 删除（删除自己的分享）/举报（举报他人的分享）
			if (isOwner) {
				confirmDelete();
			} else {
				// The report screen gets only the post id.
				Intent intent = new Intent(this, SocialTipOffActivity.class);
				intent.putExtra("id", social.getId());
				startActivity(intent);
			}
			break;
		case R.id.click_share:// 底部工具栏分享
			showShareDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void finish() {
		// 通知列表页面点赞和评论数量发生了变化，或者该分享被删除了！
		Intent data = new Intent();
		// Echoes the list position from the launching intent, or -1 if it is absent. setResult
		// must run before super.finish() for the caller to receive it, and the Back key also ends
		// here through finish().
		data.putExtra("position", getIntent().getIntExtra("position", -1));
		data.putExtra("item", social);
		setResult(RESULT_OK, data);
		if(videoLayout != null) {
			videoLayout.release();
		}
		super.finish();
	}

	/**
	 * 向服务端请求点赞
	 * 
	 * @param type
	 *            类型，1=分享 ; 2=评论
	 * @param id
	 *            分享ID/评论ID
	 * @param liked
	 *            是点赞还是取消点赞
	 */
	private void postLikeStatus(int type, int id, int liked) {
		// Form fields: bid is the target type, tid is the target id, from is fixed at "0", and
		// like is the state to set. The reply body is only logged.
		HttpPostRequest httpPostRequest = new HttpPostRequest(this,
				"http://api.social-app.example/like/set_status");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bid", String.valueOf(type)));
		params.add(new BasicNameValuePair("tid", String.valueOf(id)));
		params.add(new BasicNameValuePair("from", "0"));
		params.add(new BasicNameValuePair("like", String.valueOf(liked)));
		httpPostRequest.setFormBody(params);
		byte[] result = httpPostRequest.readBytes();
		if (!CollectionUtils.isEmpty(result)) {
			try {
				Log.i(LOG_TAG, "like:" + new String(result, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 请求删除分享
	 */
	private HttpResult deleteShare() {
		// The post is deleted by a GET with its id in the query string. Success is judged by the
		// decoded code in onPostExecute.
		String url = "http://api.social-app.example/share/delete?id=" + social.getId();
		HttpGetRequest http = new HttpGetRequest(this, url);
		byte[] result = http.readBytes();
		HttpResult data = null;
		if (!CollectionUtils.isEmpty(result)) {
			try {
				data = JSON.parseObject(new String(result, "UTF-8"),
						HttpResult.class);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 向服务端请求评论
	 */
	private HttpResult requestComments() {
		// max_id is 0 for the newest page, or the cid of the last loaded comment for the next
		// page, and size=10 must match PAGE_SIZE.
		String url = "http://api.social-app.example/comment/lists?bid=1&tid=" + social.getId()
				+ "&uflag=1&order=0&size=10&max_id=" + maxId;
		HttpGetRequest http = new HttpGetRequest(this, url);
		Log.i(LOG_TAG, "request url:" + url);
		byte[] result = http.readBytes();
		HttpResult data = null;
		if (!CollectionUtils.isEmpty(result)) {
			try {
				data = JSON.parseObject(new String(result, "UTF-8"),
						HttpResult.class);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 向服务端发送评论
	 */
	private HttpResult postComment() {

		// Replies get the author's uin prepended in an @{"uin":...} wrapper; for example, replying
		// to uin 42 with "hi" sends @{"uin":42}hi.
		StringBuilder inputSb = new StringBuilder();
		if (replyUser != null) {
			inputSb.append("@{").append("\"uin\"").append(":")
					.append(replyUser.getUin()).append("}");
		}
		inputSb.append(inputEdit.getText().toString());
		HttpPostRequest httpRequest = new HttpPostRequest(this,
				"http://api.social-app.example/comment/add");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// bid is always the post type here, so a reply is marked only by the content prefix.
		params.add(new BasicNameValuePair("bid", String
				.valueOf(TARGET_SHARE)));
		params.add(new BasicNameValuePair("tid", String.valueOf(social
				.getId())));
		params.add(new BasicNameValuePair("content", inputSb.toString()));
		httpRequest.setFormBody(params);
		byte[] result = httpRequest.readBytes();
		HttpResult data = null;
		if (!CollectionUtils.isEmpty(result)) {
			try {
				data = JSON.parseObject(new String(result, "UTF-8"),
						HttpResult.class);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 展示分享对话框
	 */
	private void showShareDialog() {
		if (shareDialog == null) {
			shareDialog = new SocialShareDialog(this);
		}
		// The post is set again on every show so the dialog always gets the current object.
		shareDialog.setSocial(social);
		shareDialog.show();
	}

	/**
	 * 显示加载对话框
	 */
	private void showLoading() {
		// The dialog is built once and reused; the request message is set only when it is first
		// created.
		if (loadingDialog == null) {
			loadingDialog = new ConfirmLoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setMessage(R.string.social_tip_request);
		} else {
			loadingDialog.show();
		}
	}

	/**
	 * 隐藏加载对话框
	 */
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 删除分享前确认框
	 */
	private void confirmDelete() {
		// The confirm dialog is built once and reused, and its listeners are attached only on
		// creation.
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(this);
			deleteDialog.show();
			deleteDialog.setContentText(R.string.social_tip_deleteConfirm);
			deleteDialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (deleteDialog != null) {
						deleteDialog.cancel();
					}
				}
			});
			deleteDialog.setConfirmListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After dismissing, the confirm path shows the loading dialog and starts the
					// delete, whose onPostExecute hides it again.
					deleteDialog.dismiss();
					showLoading();
					startDeleteShare();
				}
			});
		} else {
			deleteDialog.show();
		}
	}

}
