/*
 * Bmob record that links a JavxmlUser to a Data object; setData and getData read and write the
 * target field.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobObject;

public class Stars extends BmobObject {
	JavxmlUser user;
	Data target;
	
	public void setUser(JavxmlUser user) {
		this.user = user;
	}

	public JavxmlUser getUser() {
		return user;
	}

	public void setData(Data data) {
		this.target = data;
	}

	public Data getData() {
		return target;
	}
	
}
