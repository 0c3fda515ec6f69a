/*
 * Holds one comment on a post, with its author, its time in seconds, its raw content and its like
 * state. updateLike flips the like flag and changes the count in the same step, so the two stay in
 * step.
 */
package com.torneren.V3.social.model;

/**
 * 动态评论
 */
public class Comment {
	private int cid;
	private SocialUserData user; // 评论者
	private long create_time; // 秒
	private String content; // 可含回复标记 @{"uin":N}
	private int like_count;
	private int liked; // 1：已赞，0：没赞

	public Comment() {
	}

	public boolean isMyLike() {
		return liked == 1;
	}

	/**
	 * 切换点赞状态，同时增减点赞数
	 */
	public void updateLike() {
		// Example: liked 0 and like_count 3 become liked 1 and like_count 4, and a second call
		// returns them to 0 and 3. Any liked value other than 1 counts as not liked.
		if (!isMyLike()) {
			liked = 1;
			like_count++;
		} else {
			liked = 0;
			like_count--;
		}
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public SocialUserData getUser() {
		return user;
	}

	public void setUser(SocialUserData user) {
		this.user = user;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}
}
