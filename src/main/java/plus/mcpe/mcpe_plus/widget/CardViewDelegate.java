/*
 * Lists what a card background needs from its host view: shadow padding, the background drawable,
 * corner radius and two padding flags.
 */
package plus.mcpe.mcpe_plus.widget;

import android.graphics.drawable.Drawable;

interface CardViewDelegate
{
	void setShadowPadding(int p1, int p2, int p3, int p4);
	void setBackgroundDrawable(Drawable p1);
	Drawable getBackground();
	boolean getPreventCornerOverlap();
	float getRadius();
	boolean getUseCompatPadding();
}
