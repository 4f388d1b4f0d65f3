/*
 * Tracks whether a Bmob user has starred a target object, using rows in the "Stars" table that
 * link a user to a target. checkStar looks up that link and reports whether one exists. setStar
 * runs the same lookup, and its callback toggles the star. If no link exists, it adds a row and
 * raises the target's starNum. Otherwise it deletes the first row found and lowers starNum. After
 * a toggle the caller receives the new state: true when starred, false when unstarred.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindCallback;
import cn.bmob.v3.listener.SaveListener;

import org.json.JSONArray;
import org.json.JSONException;

import plus.mcpe.mcpe_plus.model.BaseDataModel;
import plus.mcpe.mcpe_plus.model.StarModel;

public class StarModelImpl extends StarModel {
    /**
     * The server table that holds the user-to-target star rows; the queries, inserts and deletes
     * all use it.
     */
    private static final String name = "Stars";
    private Activity context;

    StarModelImpl(Activity context) {
        this.context = context;
    }

    /**
     * Replaces the inherited static impl with an instance bound to this activity, which every Bmob
     * call below uses as its context.
     */
    public static void Create(Activity activity) {
        impl = new StarModelImpl(activity);
    }

    @Override
    public void checkStar(BmobUser user, String target, BaseDataModel.AsyncValue<Boolean> value) {
        // Matches rows whose target points at an object with this objectId and whose user is this
        // user; the target is wrapped in a Data object with only its id set, so the comparison is
        // by id.
        BmobQuery<Data> query = new BmobQuery<>(name);
        Data bmobObject = new Data();
        bmobObject.setObjectId(target);
        query.addWhereEqualTo("target", bmobObject);
        query.addWhereEqualTo("user", user);
        query.findObjects(context, new CheckStarCallback(value));
    }

    @Override
    public void setStar(BmobUser user, String target, BaseDataModel.AsyncValue<Boolean> data) {
        BmobQuery<Data> query = new BmobQuery<>(name);
        Data bmobObject = new Data();
        bmobObject.setObjectId(target);
        query.addWhereEqualTo("target", bmobObject);
        query.addWhereEqualTo("user", user);
        // Same query as checkStar, but SetStarCallback acts on the result to flip the star instead
        // of only reporting it.
        query.findObjects(context, new SetStarCallback(target, data, user));
    }

    private void addStar(BmobUser user, String target, BaseDataModel.AsyncValue<Boolean> asyncValue) {
        BmobObject bmobObject = new BmobObject(name);
        Data data = new Data();
        data.setObjectId(target);
        // The counter update is sent with no listener, so its outcome does not affect the reported
        // result; for example, starNum 4 becomes 5 on the server while the new star row is saved
        // by a separate request.
        data.increment("starNum");
        data.update(context);
        bmobObject.put("target", data);
        bmobObject.put("user", user);
        bmobObject.save(context, new AddStarListener(asyncValue));
    }

    private void removeStar(String starId, String target, BaseDataModel.AsyncValue<Boolean> asyncValue) {
        Data data = new Data();
        data.setObjectId(target);
        // Decrements by passing -1 to the same increment call, for example 5 back to 4; as in
        // addStar, this update is not awaited.
        data.increment("starNum", -1);
        data.update(context);
        BmobObject bmobObject = new BmobObject(name);
        bmobObject.setObjectId(starId);
        // Deleting needs only the star row's objectId, which is taken from the first query match.
        bmobObject.delete(context, new RemoveStarListener(asyncValue));
    }

    class CheckStarCallback implements FindCallback {
        private final BaseDataModel.AsyncValue value;

        CheckStarCallback(BaseDataModel.AsyncValue value) {
            this.value = value;
        }

        @Override
        public void onSuccess(JSONArray jsonArray) {
            value.getData(jsonArray.length() > 0);
        }

        /**
         * A failed lookup is reported as not starred through getData(false), not through onFailed.
         */
        @Override
        public void onFailure(int i, String s) {
            value.getData(false);
        }
    }

    class SetStarCallback implements FindCallback {
        private final BaseDataModel.AsyncValue value;
        private final BmobUser user;
        private final String id;

        SetStarCallback(String id, BaseDataModel.AsyncValue value, BmobUser user) {
            this.id = id;
            this.value = value;
            this.user = user;
        }

        @Override
        public void onSuccess(JSONArray jsonArray) {
            // Toggle: remove an existing star, otherwise add one
            try {
                // Only the first matching row is removed; any further matches for the same user
                // and target remain.
                if (jsonArray.length() > 0) {
                    removeStar(jsonArray.getJSONObject(0).getString("objectId"), id, value);
                } else addStar(user, id, value);
            } catch (JSONException e) {
                value.onFailed(e.getMessage());
            }
        }

        @Override
        public void onFailure(int i, String s) {
            value.onFailed(s);
        }
    }

    class AddStarListener extends SaveListener {
        private final BaseDataModel.AsyncValue value;

        AddStarListener(BaseDataModel.AsyncValue value) {
            this.value = value;
        }

        @Override
        public void onSuccess() {
            value.getData(true);
        }

        @Override
        public void onFailure(int i, String s) {
            value.onFailed(s);
        }
    }

    class RemoveStarListener extends DeleteListener {
        private final BaseDataModel.AsyncValue value;

        RemoveStarListener(BaseDataModel.AsyncValue value) {
            this.value = value;
        }

        @Override
        public void onSuccess() {
            // false means the target is now unstarred and mirrors AddStarListener's true, so
            // setStar always reports the new star state on success.
            value.getData(false);
        }

        @Override
        public void onFailure(int i, String s) {
            value.onFailed(s);
        }
    }
}
