/*
 * Feedback-bucket message about a comment on a post. On top of the base fields it carries a post
 * id, a parent comment id and a reply title, stored under the JSON keys postId, commentId and
 * replyTitle. Tapping it opens PostActivity aimed at that post and comment, and receiving it bumps
 * the feedback unread count and shows the notification.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.PostActivity;

public class PostCommentMessage extends Message {
    String parentPostId="",parentCommentId="",replyTitle="";

    public void setParentPostId(String parentPostId) {
        this.parentPostId = parentPostId;
    }

    public String getParentPostId() {
        return parentPostId;
    }

    @Override
    public String getStorageType() {
        return STORAGE_FEEDBACK;
    }

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String id) {
        this.parentCommentId = id;
    }

    public String getReplyTitle() {
        return replyTitle;
    }

    public void setReplyTitle(String replyTitle) {
        this.replyTitle = replyTitle;
    }

    @Override
    protected Intent onIntent(Context context) {
        // startDate carries the message's creation time in milliseconds next to the post and
        // comment targets.
        return new Intent(context, PostActivity.class)
                .putExtra("targetComment",parentCommentId)
                .putExtra("targetPost",parentPostId).putExtra("startDate",getCreatedAt().getTime());
    }

    @Override
    public void onReceive(Context context) {
        showNotification(context,increaseMessageCount(context));
    }

    @Override
    public String getType() {
        return Message.TYPE_POST_COMMENT;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // putOpt skips null values; the fields start as "" and setJSON fills them through
        // optString, so they hold null only if a setter is given null.
        return super.getJson().putOpt("commentId",parentCommentId).putOpt("replyTitle",replyTitle)
                .putOpt("postId",parentPostId);
    }

    @Override
    public Message setJSON(JSONObject jsonObj) throws JSONException {
        super.setJSON(jsonObj);
        setParentPostId(jsonObj.optString("postId"));
        setParentCommentId(jsonObj.optString("commentId"));
        setReplyTitle(jsonObj.optString("replyTitle"));
        return this;
    }

}
