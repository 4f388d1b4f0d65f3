/*
 * Paints one anti-aliased rounded rectangle with the shader it is given, into a rect kept in step
 * with the bounds. Bounds arrive through onBoundsChange, while setRadius and setPadding recompute
 * the rect from the current bounds and invalidate, so draw and getOutline share one shape. Until
 * bounds are set the rect stays empty.
 */
package plus.mcpe.mcpe_plus.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds, less the padding, with a rounded rectangle painted by a shader.
 */
class RoundRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;
    private float padding;
    private boolean insetForPadding, insetForRadius;

    RoundRectDrawable(Shader shader, float radius) {
        paint.setShader(shader);
        this.radius = radius;
    }

    void setRadius(float radius) {
        this.radius = radius;
        updateRect(getBounds());
        invalidateSelf();
    }

    void setPadding(float padding, boolean insetForPadding, boolean insetForRadius) {
        this.padding = padding;
        this.insetForPadding = insetForPadding;
        this.insetForRadius = insetForRadius;
        updateRect(getBounds());
        invalidateSelf();
    }

    private void updateRect(Rect bounds) {
        rect.set(bounds);
        // The inset is the padding when insetForPadding is set, plus radius·(1 − cos 45°) ≈
        // 0.293·radius when insetForRadius is set; that second term is how far a corner arc sits
        // inside its square corner. With radius 10, padding 4 and both flags, the inset is 4 +
        // 2.93 = 6.93 on every side.
        float inset = (insetForPadding ? padding : 0) + (insetForRadius ? radius * (1 - (float) Math.cos(Math.PI / 4)) : 0);
        rect.inset(inset, inset);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateRect(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        // Outline takes int edges, so fractions are truncated: with bounds 0..100 and an inset of
        // 6.93, the edges 6.93 and 93.07 become 6 and 93.
        outline.setRoundRect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom, radius);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
