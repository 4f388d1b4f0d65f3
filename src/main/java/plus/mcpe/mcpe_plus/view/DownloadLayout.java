/*
 * Turns a child FloatingActionButton into a circular-reveal progress bar along the bottom of this
 * frame. startDownload slides the FAB to the centre of a bottom strip, hides it, and grows a
 * circular clip on an added ProgressView until the strip is fully shown. Progress updates fill the
 * strip. At 100, or on downloadError, the foreground colour tweens to the success or error colour,
 * the circle shrinks back to the FAB's radius, the FAB reappears and slides home, and the optional
 * finished callback runs. mRadius (set at pre-draw) and mOriginX/mOriginY (saved in moveTo) are
 * shared between these animation steps.
 */
package plus.mcpe.mcpe_plus.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import plus.mcpe.mcpe_plus.R;

public class DownloadLayout extends FrameLayout {
    /**
     * Values for mState; the FAB click listener reports success only when mState equals
     * STATE_SUCCESS.
     */
    public static final int STATE_NORMAL = 0x101;
    public static final int STATE_SUCCESS = 0x102;
    private int fabResId;
    private FloatingActionButton mFAB;
    private ProgressView mProgressView;
    private int mState;
    private int mWidth, mHeight;
    private int mProgressColor, mSuccessColor, mErrorColor;
    private float mProgressHeight, mOriginX, mOriginY;
    private int mRadius;
    private Drawable mNormalIcon, mSuccessIcon, mErrorIcon;
    private Runnable animFinished;
    private float mSpeed;
    /**
     * Fields for setProgressAnimate's coalescing: isAnimating allows one tween at a time,
     * realProgress holds the latest requested value, and oldProgress holds the target of the last
     * tween started.
     */
    boolean isAnimating = false;
    float realProgress = 0;
    float oldProgress = 0;

    public DownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DownloadLayout);
        // dl_a_fab holds the id name of the FAB child, resolved by name so that onFinishInflate
        // can find it among the children.
        String name = typedArray.getString(R.styleable.DownloadLayout_dl_a_fab);
        // getIdentifier looks the id up by name in this app's package, so dl_a_fab must name an id
        // resource declared there.
        fabResId = getResources().getIdentifier(name, "id", context.getPackageName());
        // Height of the bottom progress strip; the 150 default is in pixels, since getDimension
        // returns pixels.
        mProgressHeight = typedArray.getDimension(R.styleable.DownloadLayout_dl_b_progressHeight, 150);
        mProgressColor = typedArray.getColor(R.styleable.DownloadLayout_dl_c_progressColor, Color.YELLOW);
        mSuccessColor = typedArray.getColor(R.styleable.DownloadLayout_dl_d_successColor, Color.GREEN);
        mErrorColor = typedArray.getColor(R.styleable.DownloadLayout_dl_e_errorColor, Color.RED);
        mSuccessIcon = typedArray.getDrawable(R.styleable.DownloadLayout_dl_f_successIcon);
        mErrorIcon = typedArray.getDrawable(R.styleable.DownloadLayout_dl_g_errorIcon);
        // Both icons are required attributes here, because they are used without a null check.
        mSuccessIcon.setAlpha(0x8a);
        mErrorIcon.setAlpha(0x8a);
        mSpeed = typedArray.getFloat(R.styleable.DownloadLayout_dl_h_speed, 1f);
        mState = STATE_NORMAL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFAB = (FloatingActionButton) findViewById(fabResId);
        // The FAB has no width before layout, so its radius is read on every pre-draw; returning
        // true lets the draw go ahead.
        mFAB.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mRadius = mFAB.getWidth() / 2;
                return true;
            }
        });
        // Captures the FAB's original icon, so it can be restored after the success icon is shown
        // and drawn in the strip before then.
        mNormalIcon = mFAB.getDrawable();
        mProgressView = new ProgressView(getContext());
        mProgressView.setDrawable(mNormalIcon);
        // The strip's background comes from the theme's colorAccent, with 0xfff as the fallback
        // when the attribute is missing.
        int color=getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent}).getColor(0,0xfff);
        mProgressView.setBackgroundColor(color);
        mProgressView.setVisibility(INVISIBLE);
        // The strip spans the full width and sits at the bottom, which is where moveTo aims the
        // FAB.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) mProgressHeight);
        params.gravity = Gravity.BOTTOM;
        addView(mProgressView, params);
    }

    public void startDownload() {
        setProgress(0);
        // The first tween of this download starts from 0, not from where the last one ended.
        oldProgress = 0;
        moveTo();
    }

    /**
     * Tweens the foreground colour to mErrorColor over 500 ms and then shrinks the strip back into
     * the FAB; mState is left unchanged, so a click still reports no success.
     */
    public void downloadError() {
        Animator anim = ofArgb(mErrorColor);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lessen(true);
            }
        });
        anim.start();
        // The strip shows the error icon while it shrinks; moveBack puts the normal icon back.
        mProgressView.setDrawable(mErrorIcon);
    }

    /**
     * Sets the bar at once with no tween; values of 100 or more also start the success sequence.
     */
    public void setProgress(float progress) {
        mProgressView.setProgress(progress);
        if (progress >= 100) {
            Animator anim = ofArgb(mSuccessColor);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // mState changes only after the colour tween ends, so a click during the tween
                    // still reports no success.
                    mState = STATE_SUCCESS;
                    lessen(false);
                }
            });
            anim.start();
            mProgressView.setDrawable(mSuccessIcon);
            // The FAB is given the success icon and colour now, so it already shows success when
            // it reappears after the shrink.
            mFAB.setImageDrawable(mSuccessIcon);
            mFAB.setBackgroundColor(mSuccessColor);
        }
    }

    /**
     * Coalesces rapid updates into a chain of 500 ms tweens. Example: while 0→30 runs, calls with
     * 50 and then 70 only set realProgress to 70; when it ends, oldProgress is 30, which differs,
     * so a 30→70 tween starts.
     */
    public void setProgressAnimate(float progress) {
        realProgress = progress;
        if (!isAnimating && oldProgress != progress) {
            isAnimating = true;
            // The "progress" property is driven through ProgressView's setProgress and
            // getProgress.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mProgressView, "progress",
                    oldProgress, progress);
            oldProgress = progress;
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    // Reaching 100 goes through setProgress so that the success sequence runs once
                    // the last tween is done.
                    if (realProgress >= 100) {
                        setProgress(100);
                    } else if (oldProgress != realProgress) {
                        setProgressAnimate(realProgress);
                    }
                }
            });
            animator.setDuration(500);
            animator.start();
        }
    }

    public FloatingActionButton getFAB() {
        return mFAB;
    }

    public float getProgress() {
        return mProgressView.getProgress();
    }

    public interface OnClickListener {
        void onClick(FloatingActionButton fab, boolean isSuccess);
    }

    /**
     * A null listener leaves any listener already on the FAB in place.
     */
    public void setFABOnClickListener(final OnClickListener listener) {
        if (listener != null) {
            mFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick((FloatingActionButton) view, mState == STATE_SUCCESS);
                }
            });
        }
    }

    /**
     * Sets the FAB's look without animation: STATE_NORMAL restores the original icon, and any
     * other value shows the success icon and colour.
     */
    public void setState(int state) {
        mState = state;
        if (state == STATE_NORMAL) {
            mFAB.setImageDrawable(mNormalIcon);
        } else {
            mFAB.setImageDrawable(mSuccessIcon);
            mFAB.setBackgroundColor(mSuccessColor);
        }
    }

    /**
     * Saves the FAB's position for moveBack, then moves the FAB's centre to the middle of the
     * strip.
     */
    private void moveTo() {
        mOriginX = mFAB.getX();
        mOriginY = mFAB.getY();
        int offset = mRadius;
        // X target centres the FAB horizontally, e.g. width 1080 and radius 84 give 540 - 84 =
        // 456.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(mFAB, X, mWidth / 2 - offset);
        xAnimator.setInterpolator(new AccelerateInterpolator());
        // Y target puts the FAB's centre on the strip's midline, e.g. height 600, strip 150,
        // radius 84 give 600 - 75 - 84 = 441.
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(mFAB, Y,
                mHeight - mProgressHeight / 2 - offset);
        yAnimator.setInterpolator(new LinearInterpolator());
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(xAnimator, yAnimator);
        // Every duration is divided by mSpeed (dl_h_speed, default 1), so 2 halves them. It must
        // be positive, because setDuration rejects negative values.
        animSet.setDuration((long) (500 / mSpeed));
        animSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The hand-off happens only after the move: the FAB hides and the strip appears,
                // with its circle still at the FAB's size.
                mFAB.setVisibility(INVISIBLE);
                mProgressView.setVisibility(VISIBLE);
                largen();
            }
        });
        animSet.start();
    }

    private void largen() {
        // Half the strip's diagonal, so a circle centred in the strip covers its corners. Example:
        // 1080×150 gives sqrt(75² + 540²) ≈ 545.
        int maxRadius = (int) Math.sqrt(Math.pow(mProgressView.getHeight() / 2, 2)
                + Math.pow(mProgressView.getWidth() / 2, 2));
        // Starting at mRadius makes the reveal begin at the FAB's size; the "currentRadius"
        // property uses setCurrentRadius and getCurrentRadius.
        ObjectAnimator animator = ObjectAnimator.ofInt(mProgressView, "currentRadius", mRadius,
                maxRadius);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration((long) (300 / mSpeed));
        animator.start();
    }

    private void lessen(boolean isError) {
        // With only an end value, the animator reads the start radius from getCurrentRadius.
        ObjectAnimator animator = ObjectAnimator.ofInt(mProgressView, "currentRadius", mRadius);
        animator.setDuration((long) (300 / mSpeed));
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFAB.setVisibility(VISIBLE);
                // The FAB drawable's bounds are reset to its intrinsic size before it is shown
                // again.
                int w = mFAB.getDrawable().getIntrinsicWidth();
                int h = mFAB.getDrawable().getIntrinsicHeight();
                mFAB.getDrawable().setBounds(0, 0, w, h);
                mProgressView.setVisibility(INVISIBLE);
                // Resets the overlay so the next colour tween in ofArgb starts from transparent.
                mProgressView.setForegroundColor(Color.TRANSPARENT);
                moveBack();
            }
        });
        animator.start();
    }

    private void moveBack() {
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(mFAB, X, mOriginX);
        xAnimator.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(mFAB, Y, mOriginY);
        yAnimator.setInterpolator(new LinearInterpolator());
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(xAnimator, yAnimator);
        animSet.setDuration((long) (500 / mSpeed));
        animSet.start();
        // The listener is added after start(), which still works because onAnimationEnd fires on a
        // later frame.
        animSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animFinished != null) {
                    animFinished.run();
                }
            }
        });
        // Puts the original icon back in the strip for the next download.
        mProgressView.setDrawable(mNormalIcon);
    }

    /**
     * The callback runs once the FAB has slid back at the end of a success or error sequence.
     */
    public void setAnimationFinishedCallback(Runnable callBack) {
        animFinished = callBack;
    }

    /**
     * Returns an unstarted animator that blends the foreground colour channel by channel, from its
     * value at the time of this call to targetColor.
     */
    private Animator ofArgb(final int targetColor) {
        final int originColor = mProgressView.getForegroundColor();
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float frac = (Float) animator.getAnimatedValue();
                int a1 = Color.alpha(originColor), r1 = Color.red(originColor),
                        g1 = Color.green(originColor), b1 = Color.blue(originColor);
                int a2 = Color.alpha(targetColor), r2 = Color.red(targetColor),
                        g2 = Color.green(targetColor), b2 = Color.blue(targetColor);
                // Each channel is start·(1−f) + target·f, truncated. Example: transparent to
                // 0xFF00FF00 at f = 0.5 gives alpha 127 and green 127.
                int currentColor = Color.argb(interpolateChannel(a1, a2, frac),
                        interpolateChannel(r1, r2, frac), interpolateChannel(g1, g2, frac),
                        interpolateChannel(b1, b2, frac));
                mProgressView.setForegroundColor(currentColor);
            }

            private int interpolateChannel(int start, int target, float progress) {
                return (int) (start * (1 - progress) + target * progress);
            }
        });
        return anim;
    }

    private abstract class SimpleAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Draws, inside a circle of mCurrentRadius around its centre, the background colour, the
     * progress fill, a foreground colour overlay and a centred icon.
     */
    private class ProgressView extends View {
        private int mBackgroundColor;
        private Drawable mDrawable;
        private int mWidth, mHeight;
        private float mProgress;
        private int mCurrentRadius;
        private int mForegroundColor;
        private Paint mProgressPaint = new Paint();
        private Path mRevealPath;

        public ProgressView(Context context) {
            super(context);
            // Uses the outer view's progress colour, so this inner view must be built after the
            // constructor has read the attributes.
            mProgressPaint.setColor(mProgressColor);
            mRevealPath = new Path();
            mForegroundColor = Color.TRANSPARENT;
        }

        public void setForegroundColor(int foregroundColor) {
            mForegroundColor = foregroundColor;
        }

        public int getForegroundColor() {
            return mForegroundColor;
        }

        public void setDrawable(Drawable drawable) {
            mDrawable = drawable;
        }

        public void setCurrentRadius(int currentRadius) {
            mCurrentRadius = currentRadius;
        }

        public int getCurrentRadius() {
            return mCurrentRadius;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mWidth = w;
            mHeight = h;
            // The background must be a ColorDrawable; onFinishInflate sets it with
            // setBackgroundColor.
            mBackgroundColor = ((ColorDrawable) getBackground()).getColor();
        }

        int xOffset, yOffset;

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            mRevealPath.reset();
            mRevealPath.addCircle(mWidth / 2, mHeight / 2, mCurrentRadius, Path.Direction.CW);
            // Everything drawn after this point is clipped to the reveal circle.
            canvas.clipPath(mRevealPath);
            canvas.drawColor(mBackgroundColor);
            // Fill width is progress/100 of the width, e.g. 40 on a 1080-pixel strip gives 432.
            canvas.drawRect(0, 0, mProgress * 1.0f / 100 * mWidth, mHeight, mProgressPaint);
            canvas.drawColor(mForegroundColor);
            if (mDrawable != null) {
                // Icon size is taken from the normal icon once and reused, so the success and
                // error icons are drawn at that same size.
                if (xOffset == 0) {
                    xOffset = mNormalIcon.getIntrinsicWidth() / 2;
                    yOffset = mNormalIcon.getIntrinsicHeight() / 2;
                }
                mDrawable.setBounds(mWidth / 2 - xOffset, mHeight / 2 - yOffset,
                        mWidth / 2 + xOffset,
                        mHeight / 2 + yOffset);
                mDrawable.draw(canvas);
            }
            // Invalidating from draw keeps redrawing every frame, so changes to radius, progress
            // and colour show up without the setters invalidating.
            invalidate();
        }

        public void setProgress(float progress) {
            // Values above 100 are clamped to 100; lower values, including negative ones, are
            // stored as given.
            mProgress = progress > 100 ? 100 : progress;
        }

        public float getProgress() {
            return mProgress;
        }
    }
}
