/*
 * Holds a plugin's display fields and its package and launch activity.
 */
package plus.mcpe.mcpe_plus.model;

import android.graphics.drawable.Drawable;

public class Plugin {
	public String introduction;
	public String launchActivityName;
	public String packageName;
	public Drawable icon;
	public CharSequence name;
}
