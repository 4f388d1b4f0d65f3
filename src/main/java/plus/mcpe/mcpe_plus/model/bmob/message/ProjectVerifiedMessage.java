/*
 * System-bucket message reporting that a locally made pack now has a server id, stored under the
 * JSON keys original_id and server_id. On receipt it looks for the pack at
 * MCPE+/MyPacks/<localId>/<localId> on external storage, writes the server id into it and saves
 * it, and only then counts the message and notifies. When the pack is missing or its path leaves
 * MyPacks, nothing happens.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.utils.Pack;

public class ProjectVerifiedMessage extends SystemMessage{
    String serverId,localId;
    public ProjectVerifiedMessage() {
    }
    public String getServerId(){
        return this.serverId;
    }
    public ProjectVerifiedMessage setServerId(String serverId){
        this.serverId=serverId;
        return this;
    }
    public String getLocalId(){
        return this.localId;
    }
    public ProjectVerifiedMessage setLocalId(String localId){
        this.localId=localId;
        return this;
    }

    public String getType(){
        return Message.TYPE_PROJECT_VERIFIED;
    }

    public JSONObject getJson() throws JSONException {
        return super.getJson().putOpt("original_id",localId).putOpt("server_id",serverId);
    }

    /**
     * The own keys are read first, then the base fields; missing keys leave "".
     */
    public Message setJSON(JSONObject jsonObj) throws JSONException {
        localId=jsonObj.optString("original_id");
        serverId=jsonObj.optString("server_id");
        super.setJSON(jsonObj);
        return this;
    }

    @Override
    public void onReceive(Context context) {
        String packsPath=Environment.getExternalStorageDirectory().getPath()+"/MCPE+/MyPacks/";
        File packsDir=new File(packsPath);
        // Both the pack folder and the pack file must resolve inside MyPacks. A localId such as
        // "../x" fails the check, and so does an empty localId, since the folder is then MyPacks
        // itself.
        if(!isInside(packsDir,new File(packsPath+localId))||!isInside(packsDir,new File(packsPath+localId+"/"+localId))){
            return;
        }
        if(new File(packsPath+localId).exists()){
            Pack pack=new Pack(packsPath+localId+"/"+localId);
            try {
                pack.setServerId(serverId);
                pack.saveChanges();
                showNotification(context,increaseMessageCount(context));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(MainApplication.getInstance(),e.toString(),Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            // Appending the separator stops a sibling such as MyPacksX from passing the prefix
            // test; an IOException counts as outside.
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
