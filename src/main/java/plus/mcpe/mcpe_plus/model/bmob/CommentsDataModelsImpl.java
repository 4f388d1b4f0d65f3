/*
 * Turns a JSON array of comment records into index-based lookups for content, id, creation time
 * and author, and posts new comments to the Bmob "Comments" table. Each getter reads one object by
 * position. getUser and addComment are asynchronous: they start a Bmob request, and their inner
 * listener classes later pass either the result or the server's error message to the caller's
 * AsyncValue.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.BaseDataModel;
import plus.mcpe.mcpe_plus.model.CommentsDataModel;

public class CommentsDataModelsImpl extends CommentsDataModel {
    /**
     * Holds the comment records, read by position; an index outside 0..getCount()-1 or a missing
     * field makes the string getters return "" and makes getUser report failure.
     */
    private final JSONArray jsonArray;

    public CommentsDataModelsImpl(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public void getUser(int id, BaseDataModel.AsyncValue<MCPEUser> data) {
        try {
            // The "user" field holds an objectId string, which getObject uses to fetch the full
            // MCPEUser; the result arrives later through UserListener, not as a return value.
            JSONObject object = jsonArray.getJSONObject(id);
            BmobQuery<MCPEUser> query = new BmobQuery<>();
            query.getObject(MainApplication.getInstance(), object.getString("user"), new UserListener(data));
        } catch (JSONException e) {
            data.onFailed(e.toString());
        }
    }

    @Override
    public String getContent(int id) {
        // Starts as "" so that a bad index or an absent "content" field yields an empty string
        // instead of an exception; getId and getTime follow the same pattern.
        String content = "";
        try {
            content = jsonArray.getJSONObject(id).getString("content");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public String getId(int id) {
        String Id = "";
        try {
            Id = jsonArray.getJSONObject(id).getString("objectId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Id;
    }

    @Override
    public String getTime(int id) {
        String time = "";
        try {
            time = jsonArray.getJSONObject(id).getString("createdAt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void addComment(String source, String content, BaseDataModel.AsyncValue<Boolean> result) {
        BmobObject comment = new BmobObject("Comments");
        // The author is stored as the current user's objectId string, the same form that getUser
        // later reads back from "user".
        comment.put("user", BmobUser.getCurrentUser(MainApplication.getInstance()).getObjectId());
        comment.put("target", source);
        comment.put("content", content);
        // The save runs asynchronously; SaveCommentListener turns success into true and failure
        // into the server's message.
        comment.save(MainApplication.getInstance(), new SaveCommentListener(result));
    }

    class SaveCommentListener extends SaveListener {
        private final BaseDataModel.AsyncValue<Boolean> asyncValue;

        public SaveCommentListener(BaseDataModel.AsyncValue<Boolean> asyncValue) {
            this.asyncValue = asyncValue;
        }

        @Override
        public void onSuccess() {
            asyncValue.getData(true);
        }

        @Override
        public void onFailure(int i, String s) {
            asyncValue.onFailed(s);
        }
    }

    /**
     * Forwards the fetched user or the error message to the AsyncValue given to getUser; the raw
     * AsyncValue type lets it deliver an MCPEUser without a cast.
     */
    class UserListener extends GetListener<MCPEUser> {
        private final BaseDataModel.AsyncValue value;

        UserListener(BaseDataModel.AsyncValue value) {
            this.value = value;
        }

        @Override
        public void onSuccess(MCPEUser mcpeUser) {
            value.getData(mcpeUser);
        }

        @Override
        public void onFailure(int i, String s) {
            value.onFailed(s);
        }
    }

}
