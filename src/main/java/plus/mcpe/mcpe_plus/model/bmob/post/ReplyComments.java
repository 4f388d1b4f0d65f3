/*
 * Stores one reply to a Comments object in Bmob, with its author, recipient, text and parent link.
 * getTarget turns the parent link into a loaded Comments. delete relies on it: once the server row
 * is gone, the reply leaves the list and the parent is told to drop it through removeReply.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.content.Context;
import android.view.ViewGroup;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;

public class ReplyComments extends BmobObject implements BasePost<Comments> {
    private JavxmlUser from;
    private JavxmlUser to;
    private String content;
    /**
     * Parent objectId that getTarget uses when no targetComment object is held.
     */
    private String target;
    private Comments targetComment;
    private Boolean showInComment;

    @Override
    public SimpleJavxmlUser getFrom() {
        return from;
    }

    public void setFrom(JavxmlUser from) {
        this.from = from;
    }

    public JavxmlUser getTo() {
        return to;
    }

    public void setTo(JavxmlUser to) {
        this.to = to;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Comments getTargetComment() {
        return targetComment;
    }

    public void setTargetComment(Comments targetComment) {
        this.targetComment = targetComment;
    }

    public Boolean getShowInComment() {
        return showInComment;
    }

    public void setShowInComment(Boolean showInComment) {
        this.showInComment = showInComment;
    }

    @Override
    public void getFrom(final OtherUtils.AsyncValue<SimpleJavxmlUser> callBack) {
        // Unlike the plain accessor, a missing author is reported as an error rather than returned
        // as null.
        if (from != null) {
            callBack.get(from);
        } else {
            callBack.error(new Exception("From data is NULL"));
        }
    }

    @Override
    public void getTarget(final OtherUtils.AsyncValue<Comments> callBack) {
        // Once fetched, the target is cached on this object and saved with update(). Later calls
        // then skip the query. The update's result is not awaited. A target known only by its id
        // (a pointer never loaded, so with no createdAt) is fetched as well.
        if (targetComment != null && targetComment.getCreatedAt() != null) {
            callBack.get(targetComment);
        } else {
            BmobQuery<Comments> query = new BmobQuery<>();
            // targetComment's id wins, and the string target is the fallback.
            query.getObject(targetComment != null ? targetComment.getObjectId() : target, new QueryListener<Comments>() {
                @Override
                public void done(Comments comments, BmobException e) {
                    if (e == null) {
                        targetComment = comments;
                        ReplyComments.this.update();
                        callBack.get(comments);
                    } else {
                        callBack.error(e);
                    }
                }
            });
        }
    }

    @Override
    public void setTarget(Comments post) {
        targetComment = post;
    }

    @Override
    public BasePostViewHolder getViewHolder(ViewGroup parent) {
        return new SimplePostViewHolder<>(parent);
    }

    /**
     * The row is deleted first, and only after that succeeds is the parent fetched and asked to
     * remove the reply, so a failed delete leaves the list and the parent untouched. The parent
     * receives a new ReplyComments that carries only this objectId.
     */
    @Override
    public void delete(final CommentDataView.CommentCallback listener, Context context, final OtherUtils.AsyncValue<Boolean> callback) {
        super.delete(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    final ReplyComments reply = new ReplyComments();
                    // The list item goes before the parent lookup, so it is gone even if the
                    // lookup fails.
                    listener.onItemRemove(ReplyComments.this);
                    reply.setObjectId(ReplyComments.this.getObjectId());
                    getTarget(new OtherUtils.AsyncValue<Comments>() {
                        @Override
                        public void get(Comments comments) {
                            comments.removeReply(listener, reply, callback);
                        }

                        @Override
                        public void error(Throwable t) {
                            callback.error(t);
                        }
                    });
                } else {
                    callback.error(e);
                }
            }
        });
    }
}
