/*
 * Stores a topic post as a Bmob object and handles its replies, which are PostComment records
 * pointing back at it. create builds a post from the input bar's data, and createChild builds
 * either a rich or a plain comment for it. addReply saves the comment, then queues a +1 on
 * replyCount, pushes a notice to the post's author and sends the count with update. removeReply
 * only adjusts that count. getAllReplies pages through comments by creation time. delete removes
 * the post first, then clears the first page of replies and the image files.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.message.PostCommentMessage;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PushUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

/**
 * 主题贴
 */

public class Post extends BmobObject implements BaseFullPost<PostComment,String[]> {

    String title;
    JavxmlUser from;
    BmobRelation like;
    String[] images;
    String content;
    String[] tags;
    /**
     * This is the local mirror of the server count. Server changes are queued with increment and
     * sent by update, and this field moves only after update succeeds.
     */
    Integer replyCount=0;//回复总数
    Boolean html;
    Integer starNum;

    public void setStarNum(int starNum) {
        this.starNum = starNum;
    }

    @Override
    public int getStarNum() {
        // A post saved without a star count reads as 0 instead of throwing on unboxing null.
        return starNum==null?0:starNum;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    public Boolean getHtml() {
        return html;
    }

    public static Post create(TextInputBar.InputData inputData){
        Post parent = new Post();
        parent.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
        parent.setContent(inputData.getContent());
        parent.setTitle(inputData.getTitle());
        parent.setHtml(true);
        parent.setImages(inputData.getImagePath().toArray(new String[inputData.getImagePath().size()]));
        // setTarget writes the tags field, so this stores the input's tags.
        parent.setTarget(inputData.getTags().toArray(new String[inputData.getTags().size()]));
        return parent;
    }

    private PostComment createFullChild(TextInputBar.InputData inputData){
        PostComment child = new PostComment();
        child.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
        child.setContent(inputData.getContent());
        child.setTitle(inputData.getTitle());
        child.setHtml(true);
        child.setImages(inputData.getImagePath().toArray(new String[inputData.getImagePath().size()]));
        child.setTags(inputData.getTags().toArray(new String[inputData.getTags().size()]));
        // The rich branch copies title, images and tags and sets the HTML flag, all pointing at
        // this post.
        child.setTarget(this);
        return child;
    }
    /*
    * 创建回复，isHtml为true时按富文本创建
    * */
    @Override
    public PostComment createChild(TextInputBar inputBar,boolean isHtml) {
        PostComment child;
        // The plain branch keeps only the bar's raw text, the current user and the target post;
        // title, images and tags stay unset.
        if (isHtml)
        {
            child = createFullChild(inputBar.getInputData());
        }
        else {
            child = new PostComment();
            child.setTarget(this);
            child.setContent(inputBar.getText());
            child.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
        }
        return child;
    }

    /**
     * 增加一条回复的PostComment
     * @param reply 要添加的Child
     */
    @Override
    public void addReply(final CommentDataView.CommentCallback listener,final PostComment reply,final OtherUtils.AsyncValue<Boolean> callback) {

        // The reply targets a fresh Post that holds only this post's objectId, so the saved
        // pointer carries just the id and none of this post's other fields.
        final Post p = new Post();
        p.setObjectId(getObjectId());
        reply.setTarget(p);
        reply.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if (e != null) {
                    callback.error(e);
                } else {
                    // This only queues the +1; the update call further down sends it to the
                    // server.
                    increment("replyCount", 1);
                    // The comment view is told about the new item only when its header post is
                    // this post.
                    if (listener.getView().isHasHeaderPost()&&listener.getView().headerPost.getObjectId().equals(getObjectId())){
                        listener.onItemAdd(reply);
                    }
                    // 推送消息
                    PostCommentMessage replyMessage = new PostCommentMessage();
                    JavxmlUser from = BmobUser.getCurrentUser(JavxmlUser.class);
                    replyMessage.setFrom(from.getObjectId(), from.getUsername(), from.getPortrait());
                    replyMessage.setTo(getFrom().getObjectId());
                    // The notice text is the reply's title when one is set and not empty;
                    // otherwise it is the reply's content.
                    replyMessage.setContent(reply.getTitle()!=null&&!reply.getTitle().equals("")?reply.getTitle():reply.getContent());
                    replyMessage.setParentPostId(getObjectId());
                    replyMessage.setCreatedAt(BmobUtils.getCreateDate(reply));
                    // A push failure only shows a toast, and a JSONException is printed. Neither
                    // one stops the count update below.
                    try {
                        PushUtils.pushMessage(MainApplication.getInstance(), replyMessage, new PushListener() {
                            @Override
                            public void done(BmobException pushError) {
                                if (pushError != null) {
                                    Toast.makeText(MainApplication.getInstance(), "Push Error" + pushError.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // 更新回复数
                    update(new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                // The local count rises only once the server has accepted the
                                // increment, and the listener then redraws this post.
                                replyCount++;
                                listener.onItemChange(Post.this);
                                callback.get(true);
                            } else {
                                callback.get(true);
                                callback.error(e);
                            }
                        }
                    });

                }
            }
        });
    }

    @Override
    public void removeReply(final CommentDataView.CommentCallback listener,final PostComment reply, final OtherUtils.AsyncValue<Boolean> callback) {
        // The count goes down by one on the server through the same queue-then-update path as
        // addReply.
        increment("replyCount",-1);
        update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e==null){
                    replyCount--;
                    listener.onItemChange(Post.this);
                    callback.get(true);
                }else {
                    callback.get(true);
                    callback.error(e);
                }
            }
        });
    }

    @Override
    public List<PostComment> getShowingReplies() {
        // With no showing replies and a max of 0, a list row never shows reply text for a topic
        // post, only the more link.
        return new ArrayList<>();
    }

    @Override
    public int getReplyCount() {

        return replyCount;
    }

    @Override
    public void getAllReplies(final OtherUtils.AsyncValue<List<PostComment>> callback,PostComment child,int skip) {
        // The query fetches comments whose targetPost is this post, oldest first, with the sender
        // of each comment and of reply1 to reply5 loaded.
        BmobQuery<PostComment> query = new BmobQuery<>();
        query.addWhereEqualTo("targetPost",this);
        query.order("createdAt");
        query.include("from,reply1.from,reply2.from,reply3.from,reply4.from,reply5.from");
        if (child!=null) {
            // The lower bound is one second before the child's creation time, and the filter is
            // strictly greater than. A child created at 12:00:05 gives a bound of 12:00:04, so the
            // child itself is returned along with later comments.
            Date time = BmobUtils.getCreateDate(child);
            time.setTime(time.getTime() - 1 * 1000);
            query.addWhereGreaterThan("createdAt", time);
        }
        query.setSkip(skip);
        // One page of the replies list: BaseDataModel's page size, which the skip counts in.
        query.setLimit(100);
        query.findObjects(new FindListener<PostComment>() {
            @Override
            public void done(List<PostComment> list, BmobException e) {
                if (e==null){
                    callback.get(list);
                }else {
                    callback.error(e);
                }
            }
        });
    }

    /**
     * 主题贴在列表中不直接展示回复
     * @return 显示回复的数目
     */
    @Override
    public int getMaxShowingRepliesCount() {
        return 0;
    }

    @Override
    public String getContent() {
        return content==null?"":content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public SimpleJavxmlUser getFrom() {
        return from;
    }

    @Override
    public void getFrom(OtherUtils.AsyncValue<SimpleJavxmlUser> callBack) {
        // The author is already held in this object, so the callback runs at once, inside this
        // call.
        callBack.get(from);
    }


    @Override
    public void getTarget(OtherUtils.AsyncValue<String[]> callBack) {
        callBack.get(tags);
    }

    @Override
    public void setFrom(JavxmlUser from) {
        this.from = from;
    }

    @Override
    public void setTarget(String[] target) {
        this.tags = target;
    }

    @Override
    public String getTitle() {
        return title==null?"":title;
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

    @Override
    public BasePostViewHolder<?> getViewHolder(ViewGroup parent) {
        // Topic posts always render through the HTML holder.
        return new HtmlViewHolder<>(parent);
    }

    /*
    * 删除Post成功后，再删除它的所有回复和图片
    * */
    @Override
    public void delete(final CommentDataView.CommentCallback listener, Context context, final OtherUtils.AsyncValue<Boolean> callback) {
        // Replies and images are cleaned up only after the post itself is deleted on the server.
        // The reply fetch covers the first page only (no child, skip 0), and its errors are
        // ignored.
        super.delete(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e==null){
                    listener.onItemRemove(Post.this);
                    getAllReplies(new OtherUtils.AsyncValue<List<PostComment>>() {
                        @Override
                        public void get(List<PostComment> value) {
                            BmobUtils.deleteBatch(value, OtherUtils.emptyAsyncValue);
                        }

                        @Override
                        public void error(Throwable t) {

                        }
                    },null,0);
                    // The caller gets success without waiting for the reply deletion or the file
                    // deletions to finish.
                    callback.get(true);
                    // Each stored image URL is wrapped in a BmobFile so that file is removed from
                    // storage, and the results are discarded.
                    for (String url:images) {
                        BmobFile file = new BmobFile();
                        file.setUrl(url);
                        file.delete(OtherUtils.toBmobUpdate(OtherUtils.emptyAsyncValue));
                    }
                } else {
                    callback.error(e);
                }
            }
        });
    }

}
