/*
 * Feeds a RecyclerView with news feed rows, plus one trailing footer row that drives paging. Each
 * feed row binds its counts, author, time, title, head image and cover from a Social. When an
 * action listener is set, each row's image, title area and bottom toolbar are wired to it. Binding
 * the footer asks LoadMoreListener for the next page while hasMore is true and loading is false.
 * Tapping the footer asks for a retry only while loading is true. The caller reports results
 * through setHasMore and setLoading, which refresh the whole list.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialCover;
import com.torneren.V3.social.util.MediaUtil;
import de.hdodenhof.circleimageview.CircleImageView;
import com.torneren.V3.social.widget.SocialBottomTool;
import com.torneren.V3.util.common.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 资讯主列表适配器
 */
public class SocialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SocialAdapter.class.getSimpleName();

    /**
     * Feed rows are positions below socials.size(); the single footer is the position just after
     * them.
     */
    private static final int TYPE_FEED = 0;
    private static final int TYPE_LOAD_MORE = 1;
    private Context context;
    private List<Social> socials;
    /**
     * hasMore starts true so the first footer bind asks for more. When loading is true, the footer
     * shows the failure-and-retry tip.
     */
    private boolean hasMore = true, loading = false;
    /**
     * Set just before each action callback, so getClickedPosition afterwards returns the row that
     * was tapped.
     */
    private int clickedPosition;
    private LoadMoreListener loadMoreListener;
    private SocialActionListener actionListener;
    private SimpleDateFormat dateFormat;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param socials 资讯列表数据
     */
    public SocialAdapter(Context context, List<Social> socials) {
        this.context = context;
        this.socials = socials;
        // Built once from a string resource and shared by every feed row.
        dateFormat = new SimpleDateFormat(getString(R.string.social_dateTimeFormat_item));
    }

    /**
     * 设置hasMore标记
     *
     * @param hasMore 是否含有更多内容
     */
    public void setHasMore(boolean hasMore) {
        // Refreshing rebinds the footer, which updates its tip and, if it is still bound, may
        // request another page.
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * 设置当前加载状态
     *
     * @param loading 如否错误状态, true:加载错误, false:正常加载
     */
    public void setLoading(boolean loading) {
        // true switches the footer to the retry tip and lets a tap call onRetry; false also lets
        // the next footer bind request more.
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * 获得当前点击位置
     *
     * @return 返回当前点击位置
     */
    public int getClickedPosition() {
        return clickedPosition;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * 设置加载更多按钮点击监听
     *
     * @param listener 监听实现
     */
    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * 设置列表项点击监听
     *
     * @param listener 监听实现
     */
    public void setActionListener(SocialActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 10 items positions 0–9 are feed rows and position 10 is the footer.
        return position < socials.size() ? TYPE_FEED : TYPE_LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_FEED
                ? new SocialHolder(LayoutInflater.from(context).inflate(R.layout.item_social_main, parent, false))
                : new LoadMoreHolder(LayoutInflater.from(context).inflate(R.layout.item_social_load_more, parent, false));
    }

    /**
     * The holder's class, decided by onCreateViewHolder from the view type, selects which binding
     * runs.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SocialHolder) {
            SocialHolder socialHolder = (SocialHolder) holder;
            Social social = socials.get(position);
            socialHolder.setLiked(social.isMyLike());
            socialHolder.bindCounts(social.getLookup_count(), social.getLike_count(), social.getComment_count());
            socialHolder.bindHeader(social.getUser().getNick(), social.getCreate_time(), social.getTitle());
            // A null preview array counts as 0 photos.
            int photoCount = social.getPreview() != null ? social.getPreview().length : 0;
            socialHolder.bindImages(social.getUser().getHead_photo(), social.getCover(), photoCount);
            // The video stamp shows only when the category equals 2.
            socialHolder.setVideoVisible(social.getCategory() == 2);
            // Click listeners are attached only if an action listener is already set when the row
            // binds.
            if (actionListener != null) {
                socialHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the layout position at click time rather than the bound position,
                        // which can be out of date after items move.
                        clickedPosition = holder.getLayoutPosition();
                        actionListener.onItemClick(clickedPosition);
                    }
                });
                socialHolder.titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedPosition = holder.getLayoutPosition();
                        actionListener.onItemClick(clickedPosition);
                    }
                });
                socialHolder.bottomTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedPosition = holder.getLayoutPosition();
                        // Switches on the id of the clicked view; ids other than share, like and
                        // comment do nothing.
                        switch (v.getId()) {
                            case R.id.click_share:
                                actionListener.onShareClick(clickedPosition);
                                break;
                            case R.id.click_like:
                                actionListener.onLikeClick(clickedPosition);
                                break;
                            case R.id.click_comment:
                                actionListener.onCommentClick(clickedPosition);
                                break;
                        }
                    }
                });
            }
        } else if (holder instanceof LoadMoreHolder) {
            ((LoadMoreHolder) holder).bindState();
            // Runs on every footer bind that meets these conditions, including rebinds caused by
            // notifyDataSetChanged, so the listener may be called more than once per page.
            if (loadMoreListener != null && !loading && hasMore) {
                loadMoreListener.onLoadMore();
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list has no footer, so paging never starts from an empty list; 10 items give 11
        // rows.
        return socials.size() == 0 ? 0 : socials.size() + 1;
    }

    public interface LoadMoreListener {
        void onLoadMore();

        void onRetry();
    }

    public interface SocialActionListener {
        void onItemClick(int position);

        void onLikeClick(int position);

        void onCommentClick(int position);

        void onShareClick(int position);
    }

    class SocialHolder extends RecyclerView.ViewHolder {
        private RelativeLayout titleLayout;
        private SocialBottomTool bottomTool;
        private TextView nameText, timeText, titleText, viewCountText, photoCountText;
        private CircleImageView headImage;
        private ImageView videoStamp, photoView;

        public SocialHolder(View itemView) {
            super(itemView);
            viewCountText = itemView.findViewById(R.id.count_browse);
            bottomTool = itemView.findViewById(R.id.id_shareTool);
            nameText = itemView.findViewById(R.id.item_name);
            timeText = itemView.findViewById(R.id.item_time);
            titleText = itemView.findViewById(R.id.item_title);
            videoStamp = itemView.findViewById(R.id.item_videoStamp);
            headImage = itemView.findViewById(R.id.item_head);
            photoView = itemView.findViewById(R.id.item_photo);
            titleLayout = itemView.findViewById(R.id.layout_title);
            photoCountText = itemView.findViewById(R.id.item_photoCount);
        }

        public void setLiked(boolean mylike) {
            bottomTool.setLikeState(mylike);
        }

        public void bindCounts(int viewCount, int likeCount, int commentCount) {
            viewCountText.setText(String.valueOf(viewCount));
            bottomTool.setCounts(likeCount, commentCount);
        }

        public void bindHeader(String name, long time, String title) {
            nameText.setText(name);
            // The time is in seconds and is multiplied to milliseconds for Date.
            timeText.setText(dateFormat.format(new Date(time * 1000)));
            titleText.setText(title);
        }

        public void bindImages(String headUrl, SocialCover thumbnail, int photoCount) {
            // The count label hides for 0 or 1 photo. With 3 photos the resource format receives
            // 3. The text is set whenever the count is nonzero, even while the label is hidden.
            setPhotoCountHidden(photoCount <= 1);
            if (photoCount != 0)
                photoCountText.setText(String.format(getString(R.string.social_photoCount), photoCount));
            if (!StringUtils.isEmpty(headUrl))
                ImageLoader.getInstance().displayImage(headUrl, headImage, MediaUtil.getHeadOptions());
            else headImage.setImageResource(R.mipmap.social_default_head);
            // A cover with an empty URL shows the default photo too, so a recycled row keeps no
            // old image.
            if (thumbnail != null) {
                if (!StringUtils.isEmpty(thumbnail.getUrl()))
                    ImageLoader.getInstance().displayImage(thumbnail.getUrl(), photoView, MediaUtil.getPhotoOptions());
                else photoView.setImageResource(R.mipmap.social_default_photo);
            } else photoView.setImageResource(R.mipmap.social_default_photo);
        }

        public void setVideoVisible(boolean visible) {
            videoStamp.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setPhotoCountHidden(boolean hidden) {
            photoCountText.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    class LoadMoreHolder extends RecyclerView.ViewHolder {
        private View itemRoot;
        private ProgressBar progressBar;
        private TextView tipText;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            // A tap calls onRetry only in the failed state; otherwise it does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadMoreListener != null && loading) loadMoreListener.onRetry();
                }
            });
            itemRoot = itemView.findViewById(R.id.item_root);
            progressBar = itemView.findViewById(R.id.item_progress);
            tipText = itemView.findViewById(R.id.item_tip);
        }

        /**
         * The failed state is checked first, so it wins over "all loaded"; only the remaining case
         * shows the spinner.
         */
        public void bindState() {
            if (loading) {
                progressBar.setVisibility(View.GONE);
                tipText.setText(R.string.social_loadTip_loadDateFailClickRetry);
            } else if (!hasMore) {
                progressBar.setVisibility(View.GONE);
                tipText.setText(R.string.social_loadTip_hadLoadAll);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                tipText.setText(R.string.social_loadTip_loading);
            }
        }
    }
}
