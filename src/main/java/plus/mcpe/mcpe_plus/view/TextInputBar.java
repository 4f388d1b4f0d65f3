/*
 * A bottom input bar: an edit field with send, full-post and cancel-reply (cross) icons that hands
 * sends to callbacks and slides with nested scrolling inside a CoordinatorLayout. Typing toggles
 * the send and full-post icons, and send() picks the reply callback while the cross is showing,
 * otherwise the common one. A Behavior tracks accumulated scroll to decide whether the bar should
 * show, and animates it in or out, one animation at a time. ScrollingViewBehavior pads scrolling
 * content so the bar never covers it. InputData holds the full-post fields read back from
 * PostEditActivity's result.
 */
package plus.mcpe.mcpe_plus.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.BaseActivity;
import plus.mcpe.mcpe_plus.PostEditActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

/**
 * Any CoordinatorLayout parent attaches Behavior by default; setShouldShow casts to that class.
 */
@CoordinatorLayout.DefaultBehavior(TextInputBar.Behavior.class)
public class TextInputBar extends LinearLayout {
	/**
	 * Request code for PostEditActivity; the returned Intent's extras are what onFullPostResult
	 * reads.
	 */
	public static final int FULL_POST_REQUEST_CODE = 66;
	private ImageView full_post, send_img, close;
	private TextInputLayout text;
	private String commonHint;
	private boolean fullPostEnabled = false;
	private SendCallBack commonSendCallBack, replySendCallBack;
	/**
	 * Filled only by onFullPostResult; plain sends leave it at its previous values.
	 */
	InputData inputData;
	/**
	 * Set while a send is in flight, so repeated taps are ignored until the callback reports back.
	 */
	boolean sending;
	public TextInputBar(Context context) {
		super(context);
		init();
	}

	public TextInputBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextInputBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TextInputBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		// Inflating with a null root drops the layout's own root params; the inflated tree becomes
		// this LinearLayout's only child.
		addView(LayoutInflater.from(getContext()).inflate(R.layout.view_text_input_bar, null));
		text = (TextInputLayout) findViewById(R.id.editText);
		close = (ImageView) findViewById(R.id.close);
		send_img = (ImageView) findViewById(R.id.send);
		full_post = (ImageView) findViewById(R.id.full_post);
		// Both action icons start hidden: send appears once text is typed, full-post only after
		// setFullPostEnabled(true).
		send_img.setVisibility(GONE);
		full_post.setVisibility(GONE);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels reply mode: hiding the cross makes send() fall back to the common
				// callback.
				close.setVisibility(GONE);
				setHint(commonHint);
			}
		});
		findViewById(R.id.send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send(false);
			}
		});
		full_post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getContext()).startActivityForResult(
						new Intent(getContext(), PostEditActivity.class).putExtra("isSend", true),
						FULL_POST_REQUEST_CODE);
			}
		});
		inputData = new InputData();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Extra Z on Lollipop and later lifts the bar above siblings for drawing order and
			// shadow.
			setTranslationZ(2);
		}
		if (text.getEditText() != null) {
			text.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Fires on the change from empty to non-empty (length 0, inserting at least
					// one char), so send replaces full-post.
					if (s.length() == 0 && after > 0) {
						send_img.setVisibility(VISIBLE);
						full_post.setVisibility(GONE);
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// When the field is emptied again, send hides and full-post returns only if it
					// was enabled.
					if (s.length() == 0) {
						send_img.setVisibility(GONE);
						if (fullPostEnabled) {
							full_post.setVisibility(VISIBLE);
						}
					}
				}
			});
		}
	}

	public void setFullPostEnabled(boolean fullPostEnabled) {
		this.fullPostEnabled = fullPostEnabled;
		if (fullPostEnabled) {
			full_post.setVisibility(VISIBLE);
		} else {
			full_post.setVisibility(GONE);
		}
	}

	public void setCommonSentCallBack(SendCallBack callBack) {
		commonSendCallBack = callBack;
	}

	public void setSentCallBack(SendCallBack callBack) {
		replySendCallBack = callBack;
	}

	/**
	 * The hint is stored always but applied only outside reply mode, so a reply hint from
	 * showCross stays until the cross is closed.
	 */
	public void setHint(String hint) {
		commonHint = hint;
		if (close.getVisibility() == GONE)
			text.setHint(hint);
	}

	public void onFullPostResult(Intent intent) {
		// Missing extras leave fields null; InputData getters turn them into "" or empty lists.
		inputData.setTags(intent.getStringArrayListExtra("tags"));
		inputData.setImagePath(intent.getStringArrayListExtra("img"));
		inputData.setContent(intent.getStringExtra("text"));
		inputData.setTitle(intent.getStringExtra("title"));
		send(true);
	}

	public String getText() {
		return text.getEditText().getEditableText().toString();
	}
	public InputData getInputData(){
	    return inputData;
    }
	public void setText(String text) {
		this.text.getEditText().setText(text);
	}

	/**
	 * Enters reply mode: the cross switches send() to the reply callback, and the bar is forced
	 * into view.
	 */
	public void showCross(String hint) {
		close.setVisibility(VISIBLE);
		text.setHint(hint);
		text.requestFocus();
		setShouldShow(true);
	}

	public void hideCross() {
		close.setVisibility(GONE);
		text.setHint(commonHint);
	}
	public void setShouldShow(boolean shouldShow) {
		// Does nothing until laid out inside a CoordinatorLayout; check() then animates at once if
		// the state differs.
		if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
			Behavior behavior = (Behavior) ((CoordinatorLayout.LayoutParams) getLayoutParams()).getBehavior();
			behavior.shouldShow = shouldShow;
			behavior.check((CoordinatorLayout) getParent(), this);
		}
	}

	private void send(boolean full) {
		// With no logged-in Bmob user, send does nothing at all.
		if (BmobUser.getCurrentUser() != null) {
			AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
			dialog.setContentView(new ProgressBar(getContext()));
			if (!sending) {
				// A visible cross means reply mode, so the reply callback is chosen; a null
				// callback makes the send a no-op.
				SendCallBack callBack = close.getVisibility() == VISIBLE ? replySendCallBack : commonSendCallBack;
				if (callBack != null) {
					sending = true;
					dialog.show();
					callBack.onSend(full, new OtherUtils.AsyncValue<Boolean>() {
						@Override
						public void get(Boolean var) {
							sending = false;
							// Only a successful result clears reply mode and the text; a false
							// result keeps the text for another try.
							if (var) {
								hideCross();
								setText("");
								dialog.dismiss();
							} else {
								sending = false;
								dialog.dismiss();
							}
						}

						@Override
						public void error(Throwable throwable) {
							Toast.makeText(getContext(), throwable.toString(), Toast.LENGTH_LONG).show();
							sending = false;
							dialog.dismiss();
						}
					});
				}
			}
		}
	}

	public static class Behavior extends CoordinatorLayout.Behavior<View> {
		private boolean shouldShow = false, showing = false, isAnimating = false;
		private int offset = 0;

		@Override
		public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
		                                   View target, int nestedScrollAxes) {
			// Only vertical nested scrolls are tracked; horizontal ones are ignored.
			return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy,
		                              int[] consumed) {
			// Reversing direction (beyond a 1px jitter) restarts accumulation, so only distance in
			// the current direction counts.
			if (dy > 1 && offset < 0 || dy < -1 && offset > 0)
				offset = 0;
			offset += dy;
			int threshold = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				threshold = child.getMinimumHeight();
			if (threshold == 0) {
				threshold = child.getHeight() / 2;
			}
			if (offset >= threshold) {
				shouldShow = true;
			} else if (offset <= -threshold) {
				shouldShow = false;
			}
			check(coordinatorLayout, child);
		}

		@Override
		public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
			if (!showing) {
				// While not shown, the bar is kept pushed down by its own height, off the bottom
				// edge; returning false leaves normal layout to CoordinatorLayout.
				child.setTranslationY(child.getHeight());
			}
			return false;
		}

		private void check(CoordinatorLayout parent, View child) {
			// Requests made while animating are not lost: onAnimationEnd calls check again with
			// the latest shouldShow.
			if (!isAnimating) {
				if (shouldShow && !showing) {
					show(parent, child);
				} else if (!shouldShow && showing) {
					hide(parent, child);
				}
			}
		}

		public void hide(CoordinatorLayout parent, View child) {
			isAnimating = true;
			// Moves the bar's top to the parent's bottom edge, fully out of view, over 200 ms.
			child.animate().y(parent.getHeight()).setDuration(200)
					.setListener(new AnimatorListener(parent, child, false)).start();
		}

		public void show(CoordinatorLayout parent, View child) {
			isAnimating = true;
			// Moves the bar so its bottom meets the parent's bottom edge.
			child.animate().y(parent.getHeight() - child.getHeight()).setDuration(200)
					.setListener(new AnimatorListener(parent, child, true)).start();
		}

		private class AnimatorListener implements Animator.AnimatorListener {
			private View child;
			private boolean show;
			private CoordinatorLayout parent;

			AnimatorListener(CoordinatorLayout parent, View child, boolean show) {
				this.child = child;
				this.parent = parent;
				this.show = show;
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				isAnimating = false;
				// showing changes only when an animation ends, so it always reflects the last
				// finished state.
				showing = show;
				check(parent, child);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}
	}

	public static class ScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

		public ScrollingViewBehavior() {
			super();
		}

		public ScrollingViewBehavior(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
			// Adds the bar as a dependency, so padding updates whenever the bar moves.
			return super.layoutDependsOn(parent, child, dependency) || dependency instanceof TextInputBar;
		}

		@Override
		public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
			if (dependency instanceof TextInputBar) {
				// Bottom padding equals how much of the bar sits inside the parent: parent 1000,
				// bar y 880 gives 120; a hidden bar at y 1000 gives 0.
				child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), (int) (parent
						.getHeight() - dependency.getY()));
				// Only padding changed, not the child's size or position, so false is returned.
				return false;
			} else {
				return super.onDependentViewChanged(parent, child, dependency);
			}
		}
	}

	public interface SendCallBack {
		void onSend(boolean full, OtherUtils.AsyncValue<Boolean> callBack);
	}

	/**
	 * Serializable so it can travel in an Intent or Bundle.
	 */
	public static class InputData implements Serializable {
		String content = "", title = "";
		List<String> imagePath, tags;

		public String getContent() {
			// Getters never return null: "" for strings.
			return content == null ? "" : content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getTitle() {
			return title == null ? "" : title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<String> getImagePath() {
			// A null list yields a fresh empty list each call that is not stored, so items added
			// to it are lost.
			return imagePath == null ? new ArrayList<String>() : imagePath;
		}

		public void setImagePath(List<String> imagePath) {
			this.imagePath = imagePath;
		}

		public List<String> getTags() {
			return tags == null ? new ArrayList<String>() : tags;
		}

		public void setTags(List<String> tags) {
			this.tags = tags;
		}
	}
}
