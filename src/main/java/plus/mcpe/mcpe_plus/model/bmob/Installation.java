/*
 * Adds a userId field, with plain accessors, to the Bmob installation record.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobInstallation;

public class Installation extends BmobInstallation {
	String userId;
	public void setUserId(String userId){
		this.userId = userId;
	}

	public String getUserId(){
		return userId;
	}
}
