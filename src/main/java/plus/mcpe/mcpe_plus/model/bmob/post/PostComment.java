/*
 * Stores a comment in Bmob and manages the replies under it; its parent can be a Post or another
 * PostComment. A reply goes into the first free slot among reply1 to reply5 only while that slot
 * number is within MaxShowingRepliesCount. Either way the reply is saved with a pointer back to
 * its parent, and the parent's replyCount rises on the server. Removing a reply lowers that count
 * and, if the reply sat in a slot, refills the slots with the server's oldest replies. Parents are
 * re-read with getTarget before a reply is added and after a comment is deleted, and each server
 * step reports through an AsyncValue callback and a CommentCallback that keeps the on-screen list
 * in step.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.content.Context;
import android.view.ViewGroup;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.message.PostCommentMessage;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PushUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

/**
 * The reply slots and replyCount are the state the reply methods share. The slots are pointer
 * columns of this same row, so one update() call writes them together with any increment queued on
 * this object.
 */
public class PostComment extends BmobObject implements BaseFullPost<PostComment, BaseParentPost<PostComment, ?>> {
    /**
     * With the value 2, addReply_ and refreshShowingReplies fill only reply1 and reply2. The same
     * value decides in delete whether replies are listed from the server or taken from the slots.
     */
    private static int MaxShowingRepliesCount = 2;
    /**
     * Passed to query.include so each returned comment comes back with its author and the author
     * of every slot reply loaded, not just as pointers.
     */
    static final String INCLUDE = "from,reply1.from,reply2.from,reply3.from,reply4.from,reply5.from";
    private Integer starNum;
    private String content;
    private JavxmlUser to;
    private JavxmlUser from;
    private String target;
    /**
     * setTarget fills one of these two by the parent's class; getTargetComment and getTarget
     * prefer targetPost when it is set.
     */
    private PostComment targetPostComment;
    private Post targetPost;
    /**
     * Set by addReply_: false for a reply placed in a slot, true for one past the slot limit.
     */
    private Boolean showInComment;
    /**
     * The server's count of all replies, slotted or not. The increment() calls change the server
     * copy, so the local value is adjusted by hand after each successful update.
     */
    private Integer replyCount = 0;
    private Boolean isHtml;
    private String title;
    private String[] images;
    private String[] tags;
    /**
     * Reply pointers kept in the comment row so a list can show replies without another query;
     * getShowingReplies reads them in order 1 to 5, skipping nulls.
     */
    private PostComment reply1;
    private PostComment reply2;
    private PostComment reply3;
    private PostComment reply4;
    private PostComment reply5;

    public PostComment() {
    }

    public void setStarNum(Integer starNum) {
        this.starNum = starNum;
    }

    @Override
    public int getStarNum() {
        return starNum == null ? 0 : starNum;
    }

    public boolean isHtml() {
        return isHtml == null ? false : isHtml;
    }

    public void setHtml(Boolean html) {
        isHtml = html;
    }

    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * A Post parent takes precedence over a comment parent; null when neither has been set.
     */
    public BaseFullPost<PostComment, ?> getTargetComment() {
        return targetPost == null ? targetPostComment :  targetPost;
    }

    private void setTargetComment(PostComment targetComment) {
        this.targetPostComment = targetComment;
    }

    private void setTargetPost(Post post){
        this.targetPost = post;
    }

    public Boolean getShowInComment() {
        return showInComment;
    }

    public void setShowInComment(Boolean showInComment) {
        this.showInComment = showInComment;
    }

    public int getMaxShowingRepliesCount() {
        return MaxShowingRepliesCount;
    }

    /**
     * Deletes this comment on the server, then runs two separate async chains: one detaches it
     * from its parent, the other deletes its replies. callback may hear from either chain. If the
     * server delete fails, nothing after it runs.
     */
    public void delete(final CommentDataView.CommentCallback listener, Context context, final OtherUtils.AsyncValue<Boolean> callback) {
        super.delete(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e != null) {
                    callback.error(e);
                } else {
                    // The item leaves the list before the parent is touched, so the screen updates
                    // even if the later steps fail.
                    listener.onItemRemove(PostComment.this);
                    // The parent is read from the server first: the one held here may be a bare
                    // pointer with no slots.
                    getTarget(new OtherUtils.AsyncValue<BaseParentPost<PostComment, ?>>() {
                        @Override
                        public void get(BaseParentPost<PostComment, ?> target) {
                            // The parent's removeReply lowers its count and refills its slots; its
                            // success is ignored here, so callback.get comes only from the reply
                            // cleanup below.
                            target.removeReply(listener, PostComment.this, new OtherUtils.AsyncValue<Boolean>() {
                                @Override
                                public void get(Boolean data) {
                                }

                                @Override
                                public void error(Throwable e) {
                                    callback.error(e);
                                }
                            });
                        }

                        @Override
                        public void error(Throwable e) {
                            callback.error(e);
                        }
                    });
                    // More replies than slots means some are not held locally, so the first page
                    // of up to 100 is listed from the server and batch-deleted. Example:
                    // replyCount 3 with limit 2 takes this branch; replyCount 2 uses the slots.
                    if (getReplyCount() > MaxShowingRepliesCount) {
                        getAllReplies(new OtherUtils.AsyncValue<List<PostComment>>() {
                            @Override
                            public void get(List<PostComment> data) {
                                BmobUtils.deleteBatch(data, callback);
                            }

                            @Override
                            public void error(Throwable e) {
                                callback.error(e);
                            }
                        }, null, 0);
                    } else {
                        List<PostComment> replies = getShowingReplies();
                        // With no replies, the comment delete alone is the result.
                        if (replies.size() == 0) {
                            callback.get(true);
                        } else {
                            // deleteBatch takes a List<BmobObject>, so the replies are copied into
                            // one; each is also removed from the list view.
                            List<BmobObject> repliesCopy = new ArrayList<BmobObject>(replies.size());
                            for (PostComment reply : replies) {
                                repliesCopy.add(reply);
                                listener.onItemRemove(reply);
                            }
                            new BmobBatch().deleteBatch(repliesCopy).doBatch(new QueryListListener<BatchResult>() {
                                @Override
                                public void done(List<BatchResult> list, BmobException e) {
                                    if (e != null) {
                                        callback.error(e);
                                    } else {
                                        callback.get(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public BasePostViewHolder<?> getViewHolder(ViewGroup parent) {
        // HTML comments get the rich view holder, all others the simple one.
        return isHtml() ? new HtmlViewHolder<>(parent) :  new SimplePostViewHolder<>(parent);
    }

    @Override
    public SimpleJavxmlUser getFrom() {
        return from;
    }

    public void setFrom(JavxmlUser from) {
        this.from = from;
    }

    /**
     * Each reply gets a bare parent that holds only this objectId, so getTarget or removeReply on
     * the reply later fetches the parent fresh. The reply objects themselves are changed, not
     * copies of them.
     */
    public List<PostComment> getShowingReplies() {
        List<PostComment> replies = new ArrayList<>(MaxShowingRepliesCount);
        if (reply1 != null) {
            replies.add(reply1);
        }
        if (reply2 != null) {
            replies.add(reply2);
        }
        if (reply3 != null) {
            replies.add(reply3);
        }
        if (reply4 != null) {
            replies.add(reply4);
        }
        if (reply5 != null) {
            replies.add(reply5);
        }
        PostComment p = new PostComment();
        p.setObjectId(getObjectId());
        for (PostComment reply : replies) {
            reply.setTarget(p);
        }
        return replies;
    }

    /**
     * Order matters. The slot and the reply's parent pointer are set first, so the reply row is
     * saved pointing at this comment. This comment is updated only after that save, so its slot
     * pointer refers to a row that has an objectId. toUser is the id the push notification goes
     * to.
     */
    private void addReply(final CommentDataView.CommentCallback listener, final PostComment reply, final OtherUtils.AsyncValue<Boolean> callback, final String toUser) {
        // addReply_ is called for each empty slot in turn. With limit 2, once reply1 and reply2
        // are full, slots 3 to 5 each get a call that returns false, so the reply stays out of the
        // slots with showInComment true.
        if (reply1 == null && addReply_(1, reply)) {
            reply1 = reply;
        } else if (reply2 == null && addReply_(2, reply)) {
            reply2 = reply;
        } else if (reply3 == null && addReply_(3, reply)) {
            reply3 = reply;
        } else if (reply4 == null && addReply_(4, reply)) {
            reply4 = reply;
        } else if (reply5 == null && addReply_(5, reply)) {
            reply5 = reply;
        }
        reply.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if (e != null) {
                    callback.error(e);
                } else {
                    // The count rises by one on the server in the same update that writes the new
                    // slot.
                    PostComment.this.increment("replyCount");
                    PostComment.this.update(new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e != null) {
                                callback.error(e);
                            } else {
                                // The reply is inserted into the visible list only when the screen
                                // shows this very comment as its header; elsewhere only the count
                                // changes.
                                if (listener.getView().isHasHeaderPost() && listener.getView().headerPost.getObjectId().equals(PostComment.this.getObjectId())) {
                                    listener.onItemAdd(reply);
                                }
                                //发送推送消息通知
                                PostCommentMessage replyMessage = new PostCommentMessage();
                                JavxmlUser user = BmobUser.getCurrentUser(JavxmlUser.class);
                                replyMessage.setFrom(user.getObjectId(), user.getUsername(), user.getPortrait());
                                replyMessage.setTo(toUser);
                                replyMessage.setContent(reply.getContent());
                                replyMessage.setParentCommentId(PostComment.this.getObjectId());
                                replyMessage.setCreatedAt(BmobUtils.getCreateDate(reply));
                                // A push message that fails to build is only logged. A push that
                                // fails to send reports through callback.error; because the send
                                // is not awaited, that can come after callback.get(true) below.
                                try {
                                    PushUtils.pushMessage(MainApplication.getInstance(), replyMessage, new PushListener() {
                                        @Override
                                        public void done(BmobException e) {
                                            if (e != null) {
                                                callback.error(e);
                                            }
                                        }
                                    });
                                } catch (JSONException err) {
                                    err.printStackTrace();
                                }
                                PostComment.this.replyCount++;
                                listener.onItemChange(PostComment.this);
                                callback.get(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Replies to a reply are moved up to the parent comment unless that parent is HTML, so plain
     * threads stay one level deep. For example, "ok" sent to user u1 becomes the reply label
     * followed by " u1 : ok". The notification still goes to the author of this comment. The
     * parent is read from the server first, since the one held here may be a bare pointer.
     */
    public void addReply(final CommentDataView.CommentCallback listener, final PostComment reply, final OtherUtils.AsyncValue<Boolean> callback) {
        getTarget(new OtherUtils.AsyncValue<BaseParentPost<PostComment, ?>>() {
            @Override
            public void get(BaseParentPost<PostComment, ?> target) {
                // getFrom() on this comment must be loaded, because its name and id are read;
                // comments fetched with INCLUDE carry it.
                if (target instanceof PostComment && !((PostComment) target).isHtml()) {
                    reply.setContent(MainApplication.getInstance().getResources().getString(R.string.reply) + " " + PostComment.this.getFrom().getUsername() + " : " + reply.getContent());
                    ((PostComment) target).addReply(listener, reply, callback, PostComment.this.getFrom().getObjectId());
                } else {
                    PostComment.this.addReply(listener, reply, callback, PostComment.this.getFrom().getObjectId());
                }
            }

            @Override
            public void error(Throwable e) {
                callback.error(e);
            }
        });
    }

    /**
     * Returns whether slot i may hold the reply, and gives the reply a parent pointer built from
     * this objectId alone. Example with limit 2: i of 1 or 2 gives true and showInComment false; i
     * of 3 gives false and showInComment true.
     */
    private boolean addReply_(int i, PostComment reply) {
        boolean added;
        PostComment comment = new PostComment();
        comment.setObjectId(getObjectId());
        reply.setTargetComment(comment);
        if (i <= MaxShowingRepliesCount) {
            reply.setShowInComment(false);
            added = true;
        } else {
            reply.setShowInComment(true);
            added = false;
        }
        return added;
    }

    @Override
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getReplyCount() {
        return replyCount;
    }

    /**
     * The exact class decides: only a PostComment itself, not a subclass, goes to
     * targetPostComment, and anything else is cast to Post.
     */
    public void setTarget(BaseParentPost<PostComment, ?> post) {
        if (post.getClass().equals(PostComment.class)) {
            this.setTargetComment((PostComment) post);
        } else {
            this.setTargetPost((Post) post);
        }
    }

    public JavxmlUser getTo() {
        return to;
    }

    public void setTo(JavxmlUser to) {
        this.to = to;
    }

    /**
     * Called on a freshly fetched parent after the reply row is deleted. A reply found in a slot
     * triggers a slot refill, whose update also carries the queued decrement. A reply outside the
     * slots only needs the count lowered.
     */
    @Override
    public void removeReply(final CommentDataView.CommentCallback listener, PostComment reply, final OtherUtils.AsyncValue<Boolean> callback) {
        String id = reply.getObjectId();
        List<PostComment> showing = this.getShowingReplies();
        // Index of the matching slot, or -1 when the reply is not in a slot; only the -1 test is
        // used.
        int replyNumb = -1;
        for (int i = 0; i < showing.size(); i++) {
            if (showing.get(i) != null && id.equals(showing.get(i).getObjectId())) {
                replyNumb = i;
            }
        }
        if (replyNumb == -1) {
            this.increment("replyCount", -1);
            this.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        // The local count follows the server only after the update succeeds.
                        PostComment.this.replyCount--;
                        listener.onItemChange(PostComment.this);
                        callback.get(true);
                    } else {
                        callback.error(e);
                    }
                }
            });
        } else {
            this.increment("replyCount", -1);
            refreshShowingReplies(listener, callback);
        }
    }

    @Override
    public void getAllReplies(final OtherUtils.AsyncValue<List<PostComment>> callback, PostComment previous, int skip) {
        BmobQuery<PostComment> query = new BmobQuery<>();
        query.addWhereEqualTo("targetPostComment", this);
        query.order("createdAt");
        query.include(INCLUDE);
        if (previous != null) {
            Date date = BmobUtils.getCreateDate(previous);
            date.setTime(date.getTime() - 1000);
            query.addWhereGreaterThan("createdAt", new BmobDate(date));
        }
        query.setSkip(skip);
        // One page of the replies list: BaseDataModel's page size, which the skip counts in.
        query.setLimit(100);
        query.findObjects(new FindListener<PostComment>() {
            @Override
            public void done(List<PostComment> list, BmobException e) {
                if (e == null) {
                    callback.get(list);
                } else {
                    callback.error(e);
                }
            }
        });
    }

    /**
     * Asks the server on every call, using only the id of the held parent, so the result carries
     * the parent's stored fields and slots. One of targetPost and targetPostComment must be set.
     */
    @Override
    public void getTarget(final OtherUtils.AsyncValue<BaseParentPost<PostComment, ?>> callback) {
        if (targetPost != null){
            BmobQuery<Post> query = new BmobQuery<>();
            query.getObject(targetPost.getObjectId(), new QueryListener<Post>() {
                @Override
                public void done(Post post, BmobException e) {
                    if (e == null) {
                        callback.get(post);
                    } else {
                        callback.error(e);
                    }
                }
            });
        }else {
            BmobQuery<PostComment> query = new BmobQuery<>();
            query.getObject(targetPostComment.getObjectId(), new QueryListener<PostComment>() {
                @Override
                public void done(PostComment comments, BmobException e) {
                    if (e == null) {
                        callback.get(comments);
                    } else {
                        callback.error(e);
                    }
                }
            });
        }
    }

    @Override
    public void getFrom(final OtherUtils.AsyncValue<SimpleJavxmlUser> callBack) {
        if (from != null) {
            callBack.get(from);
            return;
        }
    }

    @Override
    public PostComment createChild(TextInputBar bar, boolean isHtml) {
        if (isHtml){
            return createFullChild(bar.getInputData());
        }else {
            PostComment n = new PostComment();
            n.setContent(bar.getText());
            n.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
            n.setTarget(this);
            n.setTo(this.from);
            return n;
        }
    }

    private PostComment createFullChild(TextInputBar.InputData data) {
        PostComment child = new PostComment();
        child.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
        child.setContent(data.getContent());
        child.setTitle(data.getTitle());
        child.setHtml(true);
        // The image path and tag lists are turned into arrays to match the array fields.
        child.setImages(data.getImagePath().toArray(new String[data.getImagePath().size()]));
        child.setTags(data.getTags().toArray(new String[data.getTags().size()]));
        child.setTarget(this);
        return child;
    }

    /**
     * Reloads the oldest replies, at most MaxShowingRepliesCount of them, into the slots. It
     * writes the slots back with update(), which also sends any count change the caller queued.
     */
    private void refreshShowingReplies(final CommentDataView.CommentCallback listener, final OtherUtils.AsyncValue<Boolean> callback) {
        BmobQuery<PostComment> query = new BmobQuery<>();
        query.addWhereEqualTo("targetPostComment", this);
        query.include(INCLUDE);
        query.setLimit(getMaxShowingRepliesCount());
        query.order("createdAt");
        query.findObjects(new FindListener<PostComment>() {
            @Override
            public void done(List<PostComment> list, BmobException e) {
                if (e != null) {
                    callback.error(e);
                } else {
                    // The first switch falls through to fill slots from size down to 1, and the
                    // second falls through to null every slot above size. Example: one reply found
                    // sets reply1 and clears reply2 to reply5; none found clears all five.
                    int size = list.size();
                    // Only five slots exist.
                    if (size > 5) {
                        size = 5;
                    }
                    switch (size) {
                        case 5:
                            PostComment.this.reply5 = list.get(4);
                        case 4:
                            PostComment.this.reply4 = list.get(3);
                        case 3:
                            PostComment.this.reply3 = list.get(2);
                        case 2:
                            PostComment.this.reply2 = list.get(1);
                        case 1:
                            PostComment.this.reply1 = list.get(0);
                    }
                    // clear the slots past the fetched replies
                    switch (size) {
                        case 0:
                            PostComment.this.reply1 = null;
                        case 1:
                            PostComment.this.reply2 = null;
                        case 2:
                            PostComment.this.reply3 = null;
                        case 3:
                            PostComment.this.reply4 = null;
                        case 4:
                            PostComment.this.reply5 = null;
                    }
                    PostComment.this.update(new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                listener.onItemChange(PostComment.this);
                                callback.get(true);
                            } else {
                                callback.error(e);
                            }
                        }
                    });
                }
            }
        });
    }
}
