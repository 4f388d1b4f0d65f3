/*
 * Reads and toggles a user's star on an object of one Bmob class. setStar calls the cloud endpoint
 * "checkStar", and checkStar queries the star table directly. Instances are cached per class name
 * in SuperDataModelDatabase, so getStarModel is the only way to obtain one.
 */
package plus.mcpe.mcpe_plus.model;

import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.QueryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

public class StarModel {
    private String starClass = "Stars";
    private String targetClass;

    private StarModel(String bmobClass) {
        this.targetClass = bmobClass;
        // "Data" uses the "Stars" table. Other classes get "Star" plus the class name, for example
        // "Mods" becomes "StarMods".
        if (!this.targetClass.equals("Data")) {
            starClass = "Star" + this.targetClass;
        }
    }

    public static StarModel getStarModel(String bmobClass) {
        // The same StarModel is returned for a class name for as long as the registry holds it.
        StarModel starModel = (StarModel) SuperDataModelDatabase.getData(StarModel.class, bmobClass);
        if (starModel != null) {
            return starModel;
        }
        StarModel newModel = new StarModel(bmobClass);
        SuperDataModelDatabase.addData(StarModel.class, bmobClass, newModel);
        return newModel;
    }

    //设置打分,当add为true 时，加star
    public void setStar(BmobUser user, String target, final OtherUtils.AsyncValue<Boolean> value, boolean add) {
        JSONObject data = new JSONObject();
        try {
            data.put("target", target)
                    .put("user", user.getObjectId())
                    .put("targetClass", targetClass);
            if (add) {
                data.put("add", true);
            }
        } catch (JSONException e) {
            // After a JSON error the toast is shown, but the endpoint is still called with
            // whatever fields were set.
            Toast.makeText(MainApplication.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
        }
        new AsyncCustomEndpoints().callEndpoint("checkStar", data, new CloudCodeListener() {
            @Override
            public void done(Object o, BmobException e) {
                // The callback fires only when the endpoint returns "1" without an error. In every
                // other case value is never called.
                if (o != null && o.equals("1") && e == null) {
                    value.get(true);
                }
            }
        });
    }

    //当返回true则已star
    public void checkStar(BmobUser user, String target, final OtherUtils.AsyncValue<Boolean> value) {
        BmobQuery<BmobObject> query = new BmobQuery<>(starClass);
        query.addWhereEqualTo("target", target);
        // Matches on the user object itself, not on its objectId.
        query.addWhereEqualTo("user", user);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray jsonArray, BmobException e) {
                if (e != null) {
                    // On failure the caller receives both error and get(false).
                    value.error(e);
                    value.get(false);
                } else {
                    value.get(jsonArray.length() > 0);
                }
            }
        });
    }
}
