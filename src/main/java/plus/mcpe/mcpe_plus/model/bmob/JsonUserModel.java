/*
 * Builds a user model from a JSON object's username, passing the literal string "null" as the
 * second argument.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.BasicUserModel;

public class JsonUserModel extends BasicUserModel {
    public JsonUserModel(JSONObject json) throws JSONException {
        // getString throws JSONException when "username" is missing, so construction fails.
        super(json.getString("username"), "null");
    }
}
