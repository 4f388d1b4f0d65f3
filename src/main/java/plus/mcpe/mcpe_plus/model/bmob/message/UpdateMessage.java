/*
 * Followed-bucket message announcing an update to an item, with a title and a data id stored under
 * the JSON keys "title" and "id". Tapping it hands ContentActivity, an intent carrying that id
 * with the "update" suffix, and a DataModelImpl restricted to the id to
 * SwitchActivityActivity.getIntent. Receiving it counts the message and shows the notification.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.ContentActivity;
import plus.mcpe.mcpe_plus.SwitchActivityActivity;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;

public class UpdateMessage extends Message {

    protected final String type="update";
    protected final String storageType="followed";
    String title="",dataId="";
    public UpdateMessage() {
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getStorageType() {
        return storageType;
    }

    public String getTitle() {
        return title;
    }

    public UpdateMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDataId() {
        return dataId;
    }

    public UpdateMessage setDataId(String dataId) {
        this.dataId = dataId;
        return this;
    }

    @Override
    protected Intent onIntent(Context context) {
        // A fresh DataModelImpl with suffix "update" is built on every call, with setOnlyForId
        // narrowing it to this message's id.
        DataModelImpl dataModel=new DataModelImpl("update",context);
        dataModel.setOnlyForId(getDataId());
        return SwitchActivityActivity.getIntent(context,ContentActivity.class,
                new Intent().putExtra("id",getDataId()).putExtra("suffix", "update"), dataModel);

    }

    @Override
    public Message setJSON(JSONObject jsonObj) throws JSONException {
        super.setJSON(jsonObj);
        // Both keys are read with getString, so a stored line missing "title" or "id" throws
        // JSONException, unlike the base fields, which default to "".
        setTitle(jsonObj.getString("title"));
        setDataId(jsonObj.getString("id"));
        return this;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return super.getJson().put("title",getTitle()).put("id",getDataId());
    }

    @Override
    public void onReceive(Context context) {
        showNotification(context,increaseMessageCount(context));
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes an instance, at no fixed time, and calls
        // removeMap for DataModel.class under "update". This happens for every UpdateMessage,
        // including ones built only while reading the stored list.
        SuperDataModelDatabase.removeMap(DataModel.class, "update");
        super.finalize();
    }
}
