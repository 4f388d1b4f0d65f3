/*
 * Base RecyclerView row for one post. A subclass inflates its layout and fills it in
 * setupWithPosition, storing the post for getPost and for its own listeners. The owner sets the
 * comment callback, input bar, header flag and position offset on the holder. These fields stay
 * unset until then, and getPost returns null before the first bind.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

public abstract class BasePostViewHolder<Post extends BasePost<?>> extends RecyclerView.ViewHolder {
	public BasePostViewHolder(View v) {
		super(v);
	}
	
	Post post;
	//评论操作回调
	CommentDataView.CommentCallback commentCallback;
	public abstract void setupWithPosition(Post object);
	
	TextInputBar inputBar;
	
	public void setIsHeader(boolean b) {
		isHeader = b;
	}
	
	int positionOffset = 0;
	boolean isHeader = false;
	public void setPositionOffset(int off) {
		this.positionOffset = off;
	}

	public int getPositionOffset() {
		return positionOffset;
	}
	/**
	 * Request code with which HtmlViewHolder opens PostActivity for a result.
	 */
	public static final int VIEW_POST_REQUEST_CODE = 60;

	public void setCommentCallback(CommentDataView.CommentCallback commentCallback) {
		this.commentCallback = commentCallback;
	}

    public CommentDataView.CommentCallback getCommentCallback() {
        return commentCallback;
    }


    public TextInputBar getInputBar() {
		return inputBar;
	}


	public void setInputBar(TextInputBar inputBar) {
		this.inputBar = inputBar;
	}

	public Post getPost() {
		return post;
	}
}
