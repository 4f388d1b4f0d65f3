/*
 * Bmob user with profile fields. The JSON constructor and toJson carry username, objectId,
 * portrait and labels; isAncessor is read but not written, and signature is in neither. Getters
 * for username, objectId and labels return "" instead of null.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.UpdateListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JavxmlUser extends BmobUser implements SimpleJavxmlUser{
	private String portrait;
	private String signature;
	private String labels;
	private Boolean isAncessor;
	private BmobDate lastLogInDate;

	public void setLabels(String labels) { this.labels = labels; }
	public String getLabels() { return labels == null ? "": labels; }

	/**
	 * Updates by this user's id from a new instance that holds only lastLogInDate, so no other
	 * fields of this instance are part of the update object.
	 */
	public void updateLogin(UpdateListener listener){
		JavxmlUser newUser = new JavxmlUser();
		newUser.lastLogInDate = new BmobDate(new Date());
		newUser.update(getObjectId(), listener);
	}

	public JavxmlUser() { }

	public JavxmlUser(JSONObject jsonObject){
		// Absent keys stay unset; a value of the wrong type throws and leaves every later key
		// unset.
		try {
			if (jsonObject.has("username"))
				setUsername(jsonObject.getString("username"));
			if (jsonObject.has("objectId"))
				setObjectId(jsonObject.getString("objectId"));
			if (jsonObject.has("portrait"))
				setPortrait(jsonObject.getString("portrait"));
			if (jsonObject.has("labels"))
				setLabels(jsonObject.getString("labels"));
			if (jsonObject.has("isAncessor"))
				isAncessor = jsonObject.getBoolean("isAncessor");
		}
		catch(JSONException e){ e.printStackTrace();}
	}

	public JSONObject toJson(){
		JSONObject jsonObject;
		try{
			// A null portrait leaves its key out, since org.json drops a key put with null.
			jsonObject = new JSONObject()
					.put("username",getUsername())
					.put("objectId",getObjectId())
					.put("portrait",getPortrait())
					.put("labels",getLabels());
		}catch(JSONException e){
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	/**
	 * An unset flag counts as false.
	 */
	public boolean isAncessor() {return  isAncessor == null ?  false :isAncessor;}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	@Override
	public String getPortrait() {
		return portrait;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignature(){
		return signature;
	}

	@Override
	public String getUsername() {
		String username = super.getUsername();
		if(username == null)
			username = "";
		return username;
	}

	@Override
	public String getObjectId() {
		String objectId = super.getObjectId();
		if(objectId == null)
			objectId = "";
		return objectId;
	}
}
