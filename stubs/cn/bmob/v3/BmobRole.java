/* Stand-in for the Bmob SDK and cloud service: a row of _Role (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BmobRelation;

public class BmobRole extends BmobObject {
    private BmobRelation roles = new BmobRelation();

    public BmobRelation getRoles() {
        return roles;
    }
}
