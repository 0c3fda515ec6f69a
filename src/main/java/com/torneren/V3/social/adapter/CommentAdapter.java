/*
 * Shows a comment list in a ListView with a "hot" section and a "new" section, each led by a
 * header row when it has any comments. getCount, getItemViewType and getItem all use the same
 * position layout: a header at 0, the hot comments, then a second header and the new comments.
 * getView inflates or reuses a row for its type and binds a header label or a comment. In a
 * comment row, the like control sends the like request to CommentActionListener first. The local
 * like state is toggled only after the like animation ends.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.Comment;
import com.torneren.V3.social.model.SocialUserData;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.social.util.RichTextEditor;
import de.hdodenhof.circleimageview.CircleImageView;
import com.torneren.V3.util.common.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 评论适配器
 */
public class CommentAdapter extends BaseAdapter {

    /**
     * The view type values must stay within 0 to getViewTypeCount()-1, as ListView requires; here
     * they are 0 and 1.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ITEM = 1;
    private Context context;
    /**
     * Both lists are kept by reference and read on every call, so the caller changes them in place
     * and then calls notifyDataSetChanged.
     */
    private List<Comment> newComments, hotComments;
    /**
     * Created lazily on the first bound comment row and reused for all later rows, with the
     * pattern "MM-dd HH:mm".
     */
    private SimpleDateFormat dateFormat;
    private RichTextEditor richTextEditor;
    private CommentActionListener actionListener;

    /**
     * 构造方法
     *
     * @param context      上下文
     * @param hotComments  热评
     * @param newComments  最新评论
     */
    public CommentAdapter(Context context, List<Comment> hotComments, List<Comment> newComments) {
        super();
        this.context = context;
        this.newComments = newComments;
        this.hotComments = hotComments;
        // One editor is built per adapter and reused to render every row's content.
        richTextEditor = new RichTextEditor(this.context);
    }

    /**
     * 评论列表项点击监听器
     *
     * @param listener 监听实现
     */
    public void setActionListener(CommentActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Two view types make ListView recycle header rows only into header rows and comment rows only
     * into comment rows, so the tag casts in getView always match.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * With 2 hot and 3 new comments, positions 0 and 3 are headers and 1–2 and 4–6 are items. With
     * no hot and 3 new, only position 0 is a header.
     */
    @Override
    public int getItemViewType(int position) {
        if (hotComments.size() > 0)
            return position == 0 || position == hotComments.size() + 1 ? TYPE_HEADER : TYPE_ITEM;
        return newComments.size() > 0 && position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Each non-empty list adds one header. For example, 2 hot and 3 new give 2+3+2 = 7 rows, and
     * two empty lists give 0 rows.
     */
    @Override
    public int getCount() {
        int headerCount =  hotComments.size() > 0 ? 1 : 0;
            headerCount += newComments.size() > 0 ? 1 : 0;
        return hotComments.size() + newComments.size() + headerCount;
    }

    /**
     * Returns null for header positions. With 2 hot comments, position 2 maps to hotComments[1]
     * and position 5 maps to newComments[5-2-2] = newComments[1]. With no hot comments, position p
     * maps to newComments[p-1].
     */
    @Override
    public Object getItem(int position) {
        Object object = null;
        if (hotComments.size() == 0)
            object = position == 0 ? null : newComments.get(position - 1);
        else object = position == 0 || position == hotComments.size() + 1
                ? null
                : position <= hotComments.size()
                ? hotComments.get(position - 1)
                : newComments.get(position - hotComments.size() - 2);
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder = null;
        HeaderHolder headerHolder = null;
        // The type is computed once and drives inflation, holder lookup and binding, so these
        // three steps always agree for a given position.
        int viewType = getItemViewType(position);
        if (convertView == null) {
            switch (viewType) {
                case TYPE_HEADER:
                    // Header rows get a HeaderHolder tag; holder stays null on this path.
                    convertView = LayoutInflater.from(context).inflate(R.layout.view_social_comment_head, parent, false);
                    headerHolder = new HeaderHolder();
                    headerHolder.headerView = convertView.findViewById(R.id.id_text);
                    convertView.setTag(headerHolder);
                    break;
                case TYPE_ITEM:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_social_comment, parent, false);
                    holder = new CommentHolder();
                    holder.headImage = convertView.findViewById(R.id.item_head);
                    holder.nameText = convertView.findViewById(R.id.item_name);
                    holder.timeText = convertView.findViewById(R.id.item_time);
                    holder.contentText = convertView.findViewById(R.id.item_content);
                    holder.likeCountText = convertView.findViewById(R.id.item_likeCount);
                    holder.likeImage = convertView.findViewById(R.id.item_likeImage);
                    holder.likeClick = convertView.findViewById(R.id.item_likeClick);
                    holder.clickArea = convertView.findViewById(R.id.id_click);
                    convertView.setTag(holder);
            }
        } else {
            switch (viewType) {
                case TYPE_HEADER:
                    headerHolder = (HeaderHolder) convertView.getTag();
                    break;
                case TYPE_ITEM:
                    holder = (CommentHolder) convertView.getTag();
            }
        }
        // On a reused view the holder comes from the tag, and on a new view it was just created,
        // so the matching holder is never null here.
        switch (viewType) {
            case TYPE_HEADER:
                if (hotComments.size() > 0) {
                    if (position == 0)
                        headerHolder.setHeaderText(context.getString(R.string.social_hotComment));
                    else if (position == hotComments.size() + 1)
                        headerHolder.setHeaderText(context.getString(R.string.social_newComment));
                } else if (newComments.size() > 0 && position == 0) {
                    headerHolder.setHeaderText(context.getString(R.string.social_newComment));
                }
                break;
            case TYPE_ITEM:
                // Never null here, because every null position of getItem is a header type.
                final Comment data = (Comment) getItem(position);
                // Captured by the listeners below, so they act on the holder bound at this moment.
                final CommentHolder finalHolder = holder;
                // Resets to the default head first, so a recycled row keeps no old user's photo
                // when this user has none.
                holder.headImage.setImageResource(R.mipmap.social_default_head);
                holder.likeImage.setSelected(data.isMyLike());
                // Listeners are replaced on every bind so they capture this row's comment, not a
                // comment from an earlier bind.
                finalHolder.likeClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null)
                            actionListener.onLikeClick(data.getCid(), data.isMyLike() ? 0 : 1);
                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.anmi_like);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The control stays disabled while the animation runs, so a second
                                // tap cannot start another request before the local state flips.
                                finalHolder.likeClick.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                finalHolder.likeClick.setEnabled(true);
                                // The local like flag and count change only after the animation
                                // ends, not when the listener is called.
                                finalHolder.refreshLike(data);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        finalHolder.likeImage.startAnimation(anim);
                    }
                });
                finalHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null)
                            actionListener.onUserClick(data.getUser(), data.getCid());
                    }
                });
                // With no user the name is blank and the head keeps the default image set above.
                if (data.getUser() != null) {
                    if (!StringUtils.isEmpty(data.getUser().getHead_photo())) {
                        ImageLoader.getInstance().displayImage(data.getUser().getHead_photo(), holder.headImage, MediaUtil.getPhotoOptions());
                    }
                    holder.nameText.setText(data.getUser().getNick());
                } else holder.nameText.setText("");
                if (dateFormat == null) dateFormat = new SimpleDateFormat("MM-dd HH:mm");
                // create_time is in seconds. The L suffix makes the product long, so a value like
                // 1,700,000,000 times 1000 does not overflow int.
                holder.timeText.setText(dateFormat.format(new Date(data.getCreate_time() * 1000L)));
                // Cleared first so the recycled row's previous text is gone before setRichText
                // renders this comment.
                holder.contentText.setText("");
                richTextEditor.setRichText(holder.contentText, data.getContent());
                holder.likeCountText.setText(String.valueOf(data.getLike_count()));
                break;
        }
        return convertView;
    }

    /**
     * Holds the single label of a header row.
     */
    private class HeaderHolder {
        private TextView headerView;

        public void setHeaderText(String text) {
            // For example, the text "Hot" becomes "| Hot |".
            String str = "| " + text + " |";
            headerView.setText(str);
        }
    }

    private class CommentHolder {
        CircleImageView headImage;
        TextView nameText, timeText, contentText, likeCountText;
        ImageView likeImage;
        LinearLayout likeClick;
        RelativeLayout clickArea;

        /**
         * Calls updateLike on the model, then shows the model's resulting like flag and count, so
         * the row reflects the state the model now holds.
         */
        private void refreshLike(Comment comment) {
            comment.updateLike();
            likeImage.setSelected(comment.isMyLike());
            likeCountText.setText(String.valueOf(comment.getLike_count()));
        }
    }

    /**
     * onLikeClick receives the comment id and 1 to like or 0 to unlike. onUserClick receives the
     * comment's user, which may be null, and the comment id.
     */
    public interface CommentActionListener {
        void onLikeClick(int cid, int operate);

        void onUserClick(SocialUserData user, int cid);
    }
}
