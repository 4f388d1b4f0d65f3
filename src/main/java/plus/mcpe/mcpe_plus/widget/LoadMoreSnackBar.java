/*
 * A bottom "load more" bar that a CoordinatorLayout behavior slides in and out. The behavior
 * counts vertical scroll distance once the scrolled view (or a RefreshContainer's baseDataView)
 * can scroll no further down, or while the bar is already shown. It shows the bar when that
 * distance reaches a threshold and hides it when the distance reaches the same threshold in the
 * other direction. When the view cannot scroll, raw touch moves feed the same count. shouldShow is
 * the wanted state and showing is the state after the last finished slide; check() starts a 200ms
 * slide when the two differ and no slide is running.
 */
package plus.mcpe.mcpe_plus.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.view.RefreshContainer;

@CoordinatorLayout.DefaultBehavior(LoadMoreSnackBar.LoadMoreBehavior.class)
public class LoadMoreSnackBar extends LinearLayout
{

	private TextView textView;

	public LoadMoreSnackBar(Context context)
	{
		super(context);
	}

	public LoadMoreSnackBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The inflated layout must hold a TextView with id snackbar_text inside LinearLayout
		// params, or the cast fails.
		textView = (TextView) findViewById(R.id.snackbar_text);
		LinearLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.weight = -1;
		textView.setGravity(Gravity.CENTER);
		textView.setText(R.string.load_more);
		setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
	}
	public void setText(String s)
	{
		this.textView.setText(s);
	}
	/**
	 * Forces the wanted state from outside; this works only when the parent is a CoordinatorLayout
	 * with this behavior attached.
	 */
	public void setShouldShow(boolean state)
	{
		if(getLayoutParams() instanceof CoordinatorLayout.LayoutParams){
			LoadMoreBehavior loadMoreBehavior = (LoadMoreBehavior)((CoordinatorLayout.LayoutParams)getLayoutParams()).getBehavior();
			loadMoreBehavior.shouldShow = state;
			loadMoreBehavior.check(this);
		}
	}
	public static class LoadMoreBehavior extends CoordinatorLayout.Behavior<LoadMoreSnackBar>
	{
		private boolean shouldShow = false;
		private boolean showing = false;
		private boolean isAnimating = false;
		private boolean scrollToBottom = false;
		private int offset = 0;

		public LoadMoreBehavior()
		{}

		@Override
		public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LoadMoreSnackBar child, View directTargetChild, View target, int nestedScrollAxes)
		{
			return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, LoadMoreSnackBar child, View target, int dx, int dy, int[] consumed)
		{

			if(target instanceof RefreshContainer){
				target = ((RefreshContainer)target).baseDataView;
			}
			// A positive direction asks whether the target can still scroll further down. If it
			// can, a bar that is not both wanted and shown is reset to hidden and the scroll is
			// ignored; a shown bar keeps counting, so scrolling back can hide it.
			if(target.canScrollVertically(View.SCROLL_AXIS_VERTICAL)){
				scrollToBottom = false;
				if(shouldShow && showing){} else {
					offset = 0;
					shouldShow = false;
					return;
				}
			}else scrollToBottom = true;
			// A change of direction restarts the count, so only unbroken movement one way reaches
			// the threshold.
			if((dy > 1 && offset < 0) || (dy < -1 && offset > 0))
				offset = 0;
			offset += dy;
			int minHeight = 0;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				minHeight = child.getMinimumHeight();
			}
			// Without a minimum height the threshold is half the bar's height: for a 96px bar, two
			// scroll steps with dy 30 give an offset of 60, which is at least 48, so the bar is
			// wanted.
			if(minHeight == 0){
				minHeight = child.getHeight() / 2;
			}
			if(offset >= minHeight)
				shouldShow = true;
			else if(offset <= -minHeight)
				shouldShow = false;
			check(child);
		}
		@Override
		public boolean onInterceptTouchEvent(CoordinatorLayout parent, LoadMoreSnackBar child, MotionEvent ev)
		{
			if(scrollToBottom){
				// dy is the move since the last batched sample, so an event with no history adds
				// nothing; a reset here needs more than 2px against the current sign.
				if(ev.getHistorySize() > 0){
					int dy = (int) (ev.getY() - ev.getHistoricalY(ev.getHistorySize() - 1));
					if((dy > 2 && offset < 0) || (dy < -2 && offset > 0))
						offset = 0;
					offset += dy;
					int minHeight = 0;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						minHeight = child.getMinimumHeight();
					}
					if(minHeight == 0){
						minHeight = child.getHeight() / 2;
					}
					if(offset >= minHeight)
						shouldShow = true;
					else if(offset <= -minHeight)
						shouldShow = false;
					check(child);
				}

			}
			// Returning false leaves every touch to the children; the behavior only watches.
			return false;
		}
		@Override
		public boolean onLayoutChild(CoordinatorLayout parent, LoadMoreSnackBar child, int layoutDirection)
		{
			// While hidden, every layout pass moves the bar down by its own height.
			if(!showing)
				child.setTranslationY(child.getHeight());
			return false;
		}
		private void check(View child)
		{
			// While a slide runs, changes to shouldShow wait for the check made when it ends.
			if(!isAnimating){
				if(shouldShow && !showing)
					show(child);
				else if(!shouldShow && showing){
					hide(child);
				}
			}
		}
        public void hide(View child){
        	isAnimating = true;
            // Slides from the bar's current position to one bar height below its laid-out place.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(child,"translationY",new float[]{child.getTranslationY(),child.getHeight()}).setDuration(200);
			objectAnimator.addListener(new AnimatorListener(child, false));
			objectAnimator.start();
        }
		public void show(View child)
		{
			isAnimating = true;
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(child, "translationY", new float[]{child.getTranslationY(), 0}).setDuration(200);
			objectAnimator.addListener(new AnimatorListener(child, true));
			objectAnimator.start();
		}
		// Records the new visibility once the slide finishes and re-checks the pending state
		private class AnimatorListener implements Animator.AnimatorListener
		{
			private View child;
			private boolean show;

			AnimatorListener(View child, boolean show)
			{
				this.child = child;
				this.show = show;
			}

			@Override
			public void onAnimationStart(Animator p1)
			{}

			@Override
			public void onAnimationEnd(Animator p1)
			{
				isAnimating = false;
				showing = show;
				check(child);
			}

			@Override
			public void onAnimationCancel(Animator p1)
			{}

			@Override
			public void onAnimationRepeat(Animator p1)
			{}
		}
	}
}
