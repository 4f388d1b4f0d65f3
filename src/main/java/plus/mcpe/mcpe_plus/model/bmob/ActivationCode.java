/*
 * Bmob table row holding a code string and whether it has been used.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobObject;

public class ActivationCode extends BmobObject
{
	public String code;
	public boolean hasUsed;
}
