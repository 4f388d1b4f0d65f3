package plus.mcpe.mcpe_plus.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A raised card with rounded corners that clip its content.
 */
public class CardView extends FrameLayout implements CardViewDelegate {
    private final float radius;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        setBackground(new RoundRectDrawable(new LinearGradient(0, 0, 0, 0, Color.WHITE, Color.WHITE, Shader.TileMode.REPEAT), radius));
        setElevation(2 * density);
        setClipToOutline(true);
    }

    @Override
    public void setShadowPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    @Override
    public boolean getPreventCornerOverlap() {
        return true;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public boolean getUseCompatPadding() {
        return false;
    }
}
