/*
 * A pill-shaped label: an icon and a text on a rounded background of one color, with the icon
 * hidden when none is given. At construction the content height is still zero, so a global-layout
 * listener later sets the corner radius to half that height and makes the icon as wide as the
 * content is tall, unless setIconRadius has fixed its size. The XML constructor reads
 * android:icon, android:text and android:color; the other two constructors go through init, which
 * also adds 8dp padding.
 */
package plus.mcpe.mcpe_plus.widget;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.utils.CircleTransform;

public class IconTextView extends LinearLayout
{
	LinearLayout content;
	TextView text;
	ImageView icon;
	RoundRectDrawable drawable;
	/**
	 * Set by setIconRadius so the layout listener stops resizing the icon.
	 */
	boolean iconForced=false;
	boolean isChanged=false;
	private final String androidNamespace ="http://schemas.android.com/apk/res/android";
	public int backgroundColor;
	public IconTextView(Context context,AttributeSet attr) {
		super(context,attr);
		content = (LinearLayout) inflate(context, R.layout.view_text_with_icon, null);
		addView(content);
		text = (TextView) content.findViewById(R.id.text);
		icon = (ImageView) content.findViewById(R.id.user_icon);
		int iconResource =
			attr.getAttributeResourceValue(androidNamespace, "icon", -1);
		if(iconResource != -1){
			icon.setImageResource(iconResource);
		}else{
			icon.setVisibility(GONE);
		}
		String textValue=attr.getAttributeValue(androidNamespace,"text");
		if(textValue!=null)text.setText(textValue);
		// Falls back to the theme's colorPrimary when android:color is absent.
		backgroundColor=attr.getAttributeIntValue(androidNamespace, "color", getResources().getColor(R.color.colorPrimary, context.getTheme()));
		icon.setLayoutParams(new LinearLayout.LayoutParams(content.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		// Both gradient stops share one color, so the shader paints a flat fill; the radius is 0
		// here until the layout listener runs.
		drawable = new RoundRectDrawable(new LinearGradient(0, 0, 0, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT), content.getHeight() / 2);
		content.setBackground(drawable);
		setTextMargin(0);
        ViewTreeObserver vto = getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					if(!isChanged){isChanged=true;
						drawable.setRadius(content.getHeight() / 2);
						if(!iconForced)
						icon.setLayoutParams(new LinearLayout.LayoutParams(content.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT));
						isChanged=false;}
				} });
	}
	public IconTextView(Context context, String Text, int icon, int color)
	{
		super(context);
		init(context, Text, color);
		// Any positive resource id is used; 0 or a negative value hides the icon.
		if (icon > 0)
			this.icon.setImageResource(icon);
		else this.icon.setVisibility(View.GONE);
    }

	public IconTextView(Context context, String Text, String icon, int color)
	{
		super(context);
		init(context, Text, color);
		// A null or empty URL hides the icon; otherwise Glide loads it, crops it round and caches
		// the transformed result on disk.
		if (icon != null && !icon.equals(""))
		Glide.with(context).load(icon)
			.diskCacheStrategy(DiskCacheStrategy.RESULT)
			.transform(new CircleTransform(context))
			.into(this.icon);
		else this.icon.setVisibility(View.GONE);
    }

	/**
	 * Calling this again on the same view adds a second content layout and a second layout
	 * listener.
	 */
	public void init(Context context, String Text, int color)
	{
		
		content = (LinearLayout) inflate(context, R.layout.view_text_with_icon, null);
		addView(content);
		text = (TextView) content.findViewById(R.id.text);
		icon = (ImageView) content.findViewById(R.id.user_icon);
		text.setText(Text);
		backgroundColor = color;
		icon.setLayoutParams(new LinearLayout.LayoutParams(content.getHeight(),LinearLayout.LayoutParams.MATCH_PARENT));
		drawable = new RoundRectDrawable(new LinearGradient(0, 0, 0, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT), content.getHeight() / 2);
        content.setBackground(drawable);
		setTextMargin(0);
		// 8dp in pixels, e.g. 24px on a density-3 screen.
		int padding=(int)(8 * context.getResources().getDisplayMetrics().density);
		this.setPadding(padding, padding, padding, padding);
        ViewTreeObserver vto = getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					if(!isChanged){isChanged=true;
						drawable.setRadius(content.getHeight() / 2);
					   // The width check skips setLayoutParams once the icon already matches the
					   // height, so no further layout request is made on each pass.
					   if(!iconForced && icon.getLayoutParams().width != content.getHeight())
							icon.setLayoutParams(new LinearLayout.LayoutParams(content.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT));
					   isChanged=false;}
				} }); 
	}

	public void setIcon(int icon)
	{
		this.icon.setImageResource(icon);
	}

	public void setText(CharSequence t)
	{
		text.setText(t);
	}

	/**
	 * Only stores the color; the drawable already set on content keeps the color it was built
	 * with.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		this.backgroundColor=color;
	}

	public void setTextSize(float size)
	{
		text.setTextSize(size);
	}

	public void setTextColor(int color)
	{
		text.setTextColor(color);
	}
	public void setIconRadius(int r)
	{
		this.icon.setLayoutParams(new LinearLayout.LayoutParams(r*2,r*2));
		iconForced = true;
	}


	public TextView getTextView() {
		return text;
	}

	/**
	 * Left and right margins add half the text size, e.g. margin 0 with 30px text gives ceil(15) =
	 * 15px; top and bottom get the margin alone. The same margin is passed on to the background
	 * drawable.
	 */
	public void setTextMargin(int margin)
	{
		LinearLayout.LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(Math.ceil(margin + text.getTextSize() / 2)),margin,(int)(Math.ceil(margin + text.getTextSize() / 2)),margin);
		text.setLayoutParams(lp);
		drawable.setPadding(margin, true, false);
		}

}
