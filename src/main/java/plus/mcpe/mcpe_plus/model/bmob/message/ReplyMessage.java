/*
 * Feedback-bucket message for a reply. It carries a data id and a comment id, packed together in
 * the JSON key "other" as "dataId,commentId". Tapping it opens RepliesActivity targeted at the
 * comment, and receiving it counts the message and shows the notification.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.RepliesActivity;

public class ReplyMessage extends Message {

    public final String type="reply";
    protected final String storageType="feedback";

    private String dataId="",commentId="";

    @Override
    public String getType() {
        return type;
    }

    public String getStorageType() {
        return storageType;
    }


    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    @Override
    protected Intent onIntent(Context context) {
        return new Intent(context,RepliesActivity.class).putExtra("target",getCommentId());
    }

    @Override
    public void onReceive(Context context) {
        showNotification(context,increaseMessageCount(context));
    }

    @Override
    public Message setJSON(JSONObject jsonObj) throws JSONException {
        super.setJSON(jsonObj);
        // getString throws JSONException when "other" is absent. "abc,def" gives data id "abc" and
        // comment id "def"; a value with no comma has no second part, and ss[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] ss=jsonObj.getString("other").split(",");
        setDataId(ss[0]);
        setCommentId(ss[1]);
        return this;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Builds the same "dataId,commentId" pair that setJSON splits.
        return super.getJson().put("other",new StringBuffer("").append(getDataId()).append(",").append(getCommentId()));
    }

}
