/*
 * Shows the detail screen for one pack entry, with its carousel, HTML body, tags, info rows and a
 * download button. On create it resolves the entry from SuperDataModelDatabase using the intent's
 * "suffix" and "id" extras, and sets the download button's state from a cache.json saved by an
 * earlier download. The entry's authors, and users whose isAncessor() is true, may add or remove
 * tags; each edit updates the remote "Data" object, then patches the in-memory JSON and rebuilds
 * the tag row. A download is tracked by polling DownloadManager every 50 ms and is finished off by
 * a completion broadcast, while horizontal swipes on the body either close the screen or open
 * comments.
 */
package plus.mcpe.mcpe_plus;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.StarModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.model.bmob.UserDataModel;
import plus.mcpe.mcpe_plus.utils.NetworkUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;
import plus.mcpe.mcpe_plus.view.DownloadLayout;
import plus.mcpe.mcpe_plus.view.UserDataView;
import plus.mcpe.mcpe_plus.widget.IconTextView;

public class ContentActivity extends BaseActivity {
	/**
	 * Set in onCreate when the signed-in user's name matches one of the entry's authors or
	 * isAncessor() is true. setUpTags reads it to decide whether tag chips are deletable and
	 * whether the "+" add chip appears, so it must be set before setUpTags runs.
	 */
	private boolean canAccess = false;

	@Override
	public boolean canCreateTwice() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a loaded model store there is nothing to show, so the else branch restarts the
		// app at LaunchActivity instead.
		if (SuperDataModelDatabase.loaded) {
			dataModel = (DataModel)SuperDataModelDatabase.getMap(DataModel.class, getIntent().getStringExtra("suffix"));

			starModel = (StarModel)SuperDataModelDatabase.getData(StarModel.class, "Data");
			if (starModel == null) {
				starModel = StarModel.getStarModel("Data");
			}

			// position is the row index of this entry inside dataModel, and nearly every later
			// lookup in this activity is keyed by it.
			position = dataModel.findId(getIntent().getStringExtra("id"));
			setContentView(R.layout.activity_content);

			toolbar = (Toolbar) findViewById(R.id.toolbar);

			setSupportActionBar(toolbar);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			setTitle(dataModel.getTitle(position));

			String imageUri = dataModel.getImageUri(position);

			downloadLayout = (DownloadLayout)findViewById(R.id.root);
			mainContent = (CoordinatorLayout)findViewById(R.id.main_content);
			scrollView = (NestedScrollView)findViewById(R.id.scrollView);
			webView = (WebView)findViewById(R.id.web);
			autoScrollImageview = (AutoScrollImageView)findViewById(R.id.auto_scroll_imageview);

			// Width in dp is pixels divided by density. On screens wider than 600dp the carousel
			// gets a 16:9 height, e.g. a 1600px-wide screen gives a 900px-tall carousel.
			if (getResources().getDisplayMetrics().widthPixels
					/getResources().getDisplayMetrics().density > 600)
				autoScrollImageview.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDisplayMetrics().widthPixels * 9/16));

			// On Lollipop and later the layout draws behind the status bar, and the toolbar's top
			// margin is set to the status bar height so the bar does not cover it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)toolbar.getLayoutParams();
				lp.topMargin = UiExt.getStatusBarHeight();
			}

			// The author match is an exact, case-sensitive comparison of the user's username with
			// each name from getAuthorArray.
			JavxmlUser user = BmobUser.getCurrentUser(JavxmlUser.class);
			if (user != null) {
				for(String authorstr : dataModel.getAuthorArray(position)) {
					if (authorstr.equals(user.getUsername())) {
						canAccess = true;
						break;
					}
				}

				if (user.isAncessor()) {
					canAccess = true;
				}
			}
			setUpTags();
			setUpInfo();

			// An entry that is not yet downloaded starts a download; an already downloaded one
			// only shows a snackbar whose action opens DownloadActivity.
			downloadLayout.setFABOnClickListener(new DownloadLayout.OnClickListener() {
				@Override
				public void onClick(FloatingActionButton fab, boolean isDownloaded) {
					if (!isDownloaded) {
						startDownload(fab);
					} else {
						Snackbar.make(scrollView, getString(R.string.is_downloaded, dataModel.getTitle(position)), Snackbar.LENGTH_LONG)
								.setAction(R.string.check, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										startActivity(new Intent(ContentActivity.this, DownloadActivity.class));
									}
								}).show();
					}
				}
			});

			// Runs after DownloadLayout finishes its completion animation and offers an install
			// action. The cast to DataModelImpl, the local model construction and the install call
			// all sit inside the try, so any exception from them ends up as a toast.
			downloadLayout.setAnimationFinishedCallback(new Runnable() {
				@Override
				public void run() {
					Snackbar.make(scrollView, R.string.download_finished, Snackbar.LENGTH_LONG)
							.setAction(R.string.install, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										DataModelLocalImpl dataModelLocal = new DataModelLocalImpl(ContentActivity.this, ((DataModelImpl)ContentActivity.this.dataModel).jsonArray);
										dataModelLocal.install(ContentActivity.this, position);
									} catch (Exception e) {
										Toast.makeText(ContentActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
				}
			});

			// 0x8A is an alpha of 138 out of 255, about 54% opacity for the FAB icon; it is
			// applied again when the update icon is swapped in further down.
			downloadLayout.getFAB().getDrawable().setAlpha(0x8A);

			// An entry with no image gets a single local green background in the carousel and its
			// HTML body is loaded straight away.
			if (imageUri.equals("")) {
				setupWebView();
				List<ImageView> list = new ArrayList<>();
				ImageView imageView = new ImageView(this);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_green));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				list.add(imageView);
				autoScrollImageview.setImageViews(list);
			} else {
				// On Lollipop and later the FAB pops in from scale 0 over 200 ms after a 550 ms
				// delay. Until then only the lead image shows and the web view is hidden. The
				// posted runnable uses the same delay, so the full image list, auto-scrolling and
				// the HTML body all appear when the FAB pop-in starts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

					int delay = 550;
					final View floatingActionButton = findViewById(R.id.floating_action_button);
					floatingActionButton.setScaleX(0);
					floatingActionButton.setScaleY(0);

					ObjectAnimator scaleX = ObjectAnimator.ofFloat(floatingActionButton, "scaleX", 0, 1).setDuration(200);
					scaleX.setStartDelay(delay);

					ObjectAnimator scaleY = ObjectAnimator.ofFloat(floatingActionButton, "scaleY", 0, 1).setDuration(200);
					scaleY.setStartDelay(delay);

					scaleX.start();
					scaleY.start();

					ArrayList<String> list = new ArrayList<String>();
					list.add(dataModel.getImageUri(position));
					autoScrollImageview.setImagUrls(list);
					log(dataModel.getImageUrls(position));
					webView.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
							setupWebView();
							autoScrollImageview.setImagUrls(dataModel.getImageUrls(position));
							autoScrollImageview.startScroll();
						}
					}, delay);
				} else {
					// Before Lollipop everything loads at once, and a 4dp shadow strip is painted
					// from translucent black to the DownloadLayout background color. This requires
					// that background to be a ColorDrawable, or the cast throws.
					autoScrollImageview.setImagUrls(dataModel.getImageUrls(position));
					autoScrollImageview.startScroll();
					setupWebView();

					ImageView shadowView = (ImageView)findViewById(R.id.shadow_view);
					//create gradient color
					GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{0x88000000, ((ColorDrawable)downloadLayout.getBackground()).getColor()});
					gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
					//set gradient color
					shadowView.setBackgroundDrawable(gradientDrawable);
					//set height
					shadowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(4)));
				}
			}

			File localFile = Environment.getExternalStorageDirectory();
			File dirFile = new File(localFile.getPath() + "/MCPE+/Download");
			if (!dirFile.exists()) dirFile.mkdirs();

			// startDownload's export callback writes this cache.json, so its presence means the
			// entry was downloaded before.
			String path = localFile.getPath() + "/MCPE+/Download/" + dataModel.getId(position) + "/cache.json";

			// The remote and cached updateAt strings are parsed with the same pattern. If the
			// remote one is later, the FAB shows the update icon; otherwise the layout is marked
			// as already succeeded. A parse or read failure leaves hasUpdate false, so such an
			// entry is treated as downloaded and current.
			if (new File(path).exists()) {
				boolean hasUpdate = false;
				try {
					DataModel cached = new DataModelImpl(new JSONArray().put(new JSONObject(PackUtils.readtext(path))), this);
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					Date net = format.parse(dataModel.getUpdateAt(position));
					Date local = format.parse(cached.getUpdateAt(0));
					hasUpdate = local.before(net);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (hasUpdate) {
					downloadLayout.getFAB().setImageDrawable(getResources().getDrawable(R.mipmap.update));
					downloadLayout.getFAB().getDrawable().setAlpha(0x8A);
				} else {
					downloadLayout.setState(DownloadLayout.STATE_SUCCESS);
				}
			}

		} else {
			// The redirect finishes this activity with no transition animation before starting
			// LaunchActivity.
			Intent i = new Intent(this, LaunchActivity.class);
			overridePendingTransition(0, 0);
			finish();
			startActivity(i);
		}
	}

	/**
	 * Lets finishAfterTransition run in two passes: the first call animates and sets this flag,
	 * the delayed second call reaches the real transition.
	 */
	private boolean finished = false;

	@Override
	public void finishAfterTransition() {
		// The first pass shrinks the FAB to scale 0 over 200 ms and resets the carousel to its
		// first image. After the same 200 ms it hides the scroll view and calls this method again,
		// which now goes to super because finished is true.
		if (finished) {
			super.finishAfterTransition();
		} else {
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(findViewById(R.id.floating_action_button),
					"scaleX", 1, 0).setDuration(200);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(findViewById(R.id.floating_action_button),
					"scaleY", 1, 0).setDuration(200);
			scaleX.start();
			scaleY.start();

			if (autoScrollImageview != null) {
				autoScrollImageview.scrollTo(0);
				autoScrollImageview.stopScroll();
			}

			finished = true;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.setVisibility(View.INVISIBLE);
					finishAfterTransition();
				}
			}, 200);
		}
	}

	/**
	 * Fills the author, review, star count and info rows from the current entry.
	 */
	public void setUpInfo() {
		TextView author = (TextView)findViewById(R.id.content_author);
		final TextView starcount = (TextView)findViewById(R.id.content_starcount);
		TextView review = (TextView)findViewById(R.id.content_review);
		final TextView info = (TextView)findViewById(R.id.content_info);

		author.setText(dataModel.getAuthor(position));
		boolean hide = true;

		if (!dataModel.getReview(position).equals("")) {
			review.setText(dataModel.getReview(position));
			review.setVisibility(View.VISIBLE);
			hide = false;
		}

		// The star row is hidden only when the entry has 0 stars and no review. With a review
		// present, a zero count is shown as 0.
		if (dataModel.getStars(position) != 0) {
			starcount.setText(getString(R.string.content_starcount, dataModel.getStars(position)));
		} else if (hide){
			((LinearLayout) starcount.getParent()).setVisibility(View.GONE);
		} else {
			starcount.setText(getString(R.string.content_starcount, 0));
		}

		// Any exception from the row lookup or from parsing either date hides the info row. On
		// success the row's text is filled in only once the download size arrives asynchronously,
		// and if that size request fails the text is never set.
		try {
			dataModel.getData().getJSONObject(position);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			final Date create = format.parse(dataModel.getTime(position));
			final Date update = format.parse(dataModel.getUpdateAt(position));

			// Creation and update dates are shown in the device locale's default date style; the
			// raw strings are parsed with the fixed pattern above.
			final DateFormat myFormat = DateFormat.getDateInstance();

			OtherUtils.getNetworkFileLength(dataModel.getDownload(position), new OtherUtils.AsyncValue<Integer>() {
				@Override
				public void get(final Integer value) {
					ContentActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							info.setText(getString(R.string.content_info,
									myFormat.format(create), myFormat.format(update), OtherUtils.len2Str(value)));
						}
					});
				}

				@Override
				public void error(Throwable e) {

				}
			});
		} catch (Exception e) {
			((LinearLayout) info.getParent()).setVisibility(View.GONE);
		}
	}

	private CoordinatorLayout mainContent;
	public DataModel dataModel;
	public NestedScrollView scrollView;
	DownloadLayout downloadLayout;
	public WebView webView;
	public AutoScrollImageView autoScrollImageview;
	/**
	 * Kept so that star toggles in onOptionsItemSelected can swap the star icon after the menu is
	 * built.
	 */
	public Menu optionMenu;
	StarModel starModel;
	public int position;
	private Toolbar toolbar;

	/**
	 * Rebuilds the tag row from scratch each time, which is why tag edits simply call it again.
	 * The order is the recommended chip, then the entry's own tags, then a "+" chip when canAccess
	 * is true. If none of these are added, the row is hidden.
	 */
	public void setUpTags() {
		FlowLayout tagsfl = (FlowLayout)findViewById(R.id.tags);
		tagsfl.removeAllViews();
		boolean hastag = false;

		final IconTextView starTextView = new IconTextView(this, "" + dataModel.getStars(position), R.mipmap.star, getResources().getColor(R.color.colorPrimary));
		final IconTextView authorTextView = new IconTextView(this, dataModel.getAuthor(position), R.mipmap.star, getResources().getColor(R.color.colorPrimary));

		// One MarginLayoutParams instance is shared by every chip added to this row.
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		starTextView.setLayoutParams(lp);
		authorTextView.setLayoutParams(lp);

		if (dataModel.isRecommended(position)) {
			IconTextView tag = new IconTextView(this, getString(R.string.best_works), R.mipmap.recommend, getResources().getColor(R.color.colorWindowBg_light));
			tag.setLayoutParams(lp);
			tagsfl.addView(tag);
			hastag = true;
		}

		List<Tags> t = dataModel.getTag(position);
		for (final Tags tag : t) {
			final IconTextView view = new IconTextView(this, tag.getName(), tag.getImg(), getResources().getColor(R.color.colorWindowBg_light));
			view.setLayoutParams(lp);
			tagsfl.addView(view);
			view.setTag(tag);

			// Only users with access get a delete-on-tap dialog; for everyone else the chips are
			// display only.
			if (canAccess) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(ContentActivity.this).setMessage(R.string.delete_assurance)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The update sends a partial "Data" object carrying just the
								// objectId and the remaining tags, serialised by Tags.toString.
								// The local JSON is changed only after the server reports success.
								BmobObject obj = new BmobObject("Data");
								obj.setObjectId(dataModel.getId(position));

								List<Tags> tags = dataModel.getTag(position);
								tags.remove(tag);

								obj.setValue("tags", Tags.toString(tags));
								obj.update(new UpdateListener() {
									@Override
									public void done(BmobException e) {
										if (e == null) {
											try {
												JSONArray array = dataModel.getData().getJSONObject(position).getJSONArray("tags");

												// Only the first local tag whose name matches is
												// removed, because the loop breaks after rewriting
												// "tags" with OtherUtils.JSONArray_remove.
												for (int i = 0; i < array.length(); i++) {
													if (array.getString(i).equals(tag.getName())) {
														dataModel.getData().getJSONObject(position).put("tags",
																OtherUtils.JSONArray_remove(array, i));
														break;
													}
												}
											} catch (JSONException err) {
												err.printStackTrace();
											}

											setUpTags();
										}
									}
								});
							}
						}).setNegativeButton(R.string.cancel, null).show();
					}
				});
			}

			hastag = true;
		}

		if (canAccess) {
			// An icon id of -1 is passed for the "+" chip, and tapping it opens the add-tag
			// picker.
			IconTextView view = new IconTextView(this, "+", -1, getResources().getColor(R.color.colorWindowBg_light));
			view.setLayoutParams(lp);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addTagDialog();
				}
			});
			tagsfl.addView(view);
			hastag = true;
		}

		if (!hastag) {
			tagsfl.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the palette's vibrant color, with colorPrimary as fallback, and applies it on the UI
	 * thread to the toolbar. On Lollipop and later it also applies it to the recent-apps task
	 * description and the navigation bar.
	 */
	class PaletteAsyncListener implements  Palette.PaletteAsyncListener {
		@Override
		public void onGenerated(final Palette palette) {
			ContentActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int color = palette.getVibrantColor(ContentActivity.this.getResources().getColor(R.color.colorPrimary));
					toolbar.setBackgroundColor(color);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
							((BitmapDrawable)getDrawable(R.mipmap.ic_launcher)).getBitmap(), color));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().setNavigationBarColor(color);
					}
				}
			});
		}
	}

	/**
	 * Loads the entry's HTML body with a null base URL. It also installs one touch listener on
	 * both the scroll view and the web view; the listener returns false, so normal scrolling and
	 * clicks still receive every event.
	 */
	public void setupWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setEnableSmoothTransition(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.loadDataWithBaseURL(null, dataModel.getContent(position), "text/html", "UTF-8", null);

		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				// Down records the start point in both the last and total coordinates. The first
				// move after that fixes the gesture as horizontal (1) or vertical (0), and the
				// state stays fixed until up resets it to -1.
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isTouchingWebView = true;
						motionX = totalX = e.getRawX();
						motionY = totalY = e.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						if (isTouchingWebView) {
							// A slope |dy/dx| below 0.6 between consecutive points counts as
							// horizontal. A purely vertical step makes dx 0, and the resulting
							// Infinity or NaN fails the comparison, so that step counts as
							// vertical.
							if (Math.abs((e.getRawY() - motionY)/(e.getRawX() - motionX)) < 0.6 && motionstate == -1) {
								motionstate = 1;
							} else if (motionstate == -1) {
								motionstate = 0;
							}
						}

						motionX = e.getRawX();
						motionY = e.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						if (isTouchingWebView) {
							float dx = e.getRawX() - totalX;
							float dy = e.getRawY() - totalY;
							// The whole gesture must cover more than 50px in x with |dy/dx| below
							// 0.5. For example, dx=120 and dy=30 gives 0.25, so a right swipe
							// closes the screen, and dx=-120 opens comments for the same id and
							// suffix.
							if (dx > 50 && Math.abs(dy/dx) < 0.5 && motionstate == 1) {
								finish();
								overridePendingTransition(0, R.anim.fade_slide_to_right);
							} else if (dx < -50 && Math.abs(dy/dx) < 0.5 && motionstate == 1){
								Intent i = new Intent(ContentActivity.this, CommentActivity.class);
								i.putExtra("id", dataModel.getId(position));
								i.putExtra("suffix", getIntent().getStringExtra("suffix"));
								startActivity(i);
								overridePendingTransition(R.anim.appear_slide_from_right, R.anim.abc_fade_out);
							}
						}

						motionstate = -1;
						isTouchingWebView = false;
						break;
					// Lifting a second finger resets the classification, so the next move decides
					// it again.
					case MotionEvent.ACTION_POINTER_UP:
						motionstate = -1;
						break;
				}

				return false;
			}
		};

		scrollView.setOnTouchListener(listener);
		webView.setOnTouchListener(listener);
	}

	/**
	 * motionX/motionY hold the previous raw touch point and totalX/totalY the gesture's start
	 * point. motionstate is -1 when unclassified, 0 for vertical and 1 for horizontal.
	 */
	public float motionX = 0, motionY = 0;
	public float totalX = 0, totalY = 0;
	public boolean isTouchingWebView = false;
	public int motionstate = -1;

	/**
	 * Shows a non-cancelable loading dialog while all tags for the entry's category are fetched.
	 * With no results it just dismisses; otherwise it swaps in a chip for each tag the entry lacks
	 * and makes the dialog cancelable. A query error dismisses it and shows a toast.
	 */
	public void addTagDialog() {
		final FlowLayout flowLayout = new FlowLayout(this);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.view_loading).setCancelable(false).show();

		Tags.queryAllTags(this, dataModel.getCategory(position), new OtherUtils.AsyncValue<List<Tags>>() {
			@Override
			public void get(List<Tags> value) {
				if (value.size() ==0) {
					dialog.dismiss();
				} else {
					for(Tags t : value) {
						boolean hasit = false;
						for (Tags tag : dataModel.getTag(position))
							if (t.getName().equals(tag.getName())) {
								hasit = true;
								break;
							}

						if (!hasit) {
							final IconTextView tag = new IconTextView(ContentActivity.this,
									t.getName(), -1, getResources().getColor(R.color.colorPrimary));
							tag.getTextView().setTextColor(0xB4ffffff);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							// The cast applies to density before the multiply, so a density of
							// 2.625 gives 2*8 = 16px of end margin rather than 21px.
							MarginLayoutParamsCompat.setMarginEnd(lp, (int)getResources().getDisplayMetrics().density*8);
							tag.setLayoutParams(lp);

							// Tapping a chip sends addUnique for that name, which keeps the remote
							// list free of duplicates. The dialog is dismissed right after the
							// request is sent, without waiting for the reply.
							tag.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final String selected = ((IconTextView)view).getTextView().getText().toString();

									showLoading();
									BmobObject object = new BmobObject("Data");
									object.setObjectId(dataModel.getId(position));
									object.addUnique("tags", selected);
									object.update(new UpdateListener() {
										@Override
										public void done(BmobException e) {
											finishLoading();
											if (e == null) {
												try {
													JSONObject obj = dataModel.getData().getJSONObject(position);

													if (!obj.has("tags"))
														obj.put("tags", new JSONArray());

													obj.getJSONArray("tags").put(selected);
													File path = Environment.getExternalStorageDirectory();
													// After a successful add, the whole data array is
													// rewritten as UTF-8 JSON to cache<category>.json
													// under the MCPE+ folder, then the tag row is
													// rebuilt.
													File file = new File(String.format("%s/MCPE+/cache%s.json", path.getPath(), dataModel.getCategory()));
													FileOutputStream fileOutputStream = new FileOutputStream(file);
													fileOutputStream.write(dataModel.getData().toString().getBytes("UTF-8"));
													fileOutputStream.close();
													setUpTags();
													finishLoading();
												} catch (JSONException | IOException e1) {
													e1.printStackTrace();
													finishLoading();
												}
											}
										}
									});
									dialog.dismiss();
								}
							});
							flowLayout.addView(tag);
						}
					}

					dialog.setContentView(flowLayout);
					dialog.setCancelable(true);
				}
			}

			@Override
			public void error(Throwable e) {
				dialog.dismiss();
				toast(e);
			}
		});
	}


	/**
	 * Returns true for every item except the star when the entry has no download URL; super is
	 * never called. Home uses the two-pass finishAfterTransition on Lollipop and later.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superSuccess = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					finish();
				else
					finishAfterTransition();

				break;


			case R.id.comment_action:
				Intent i = new Intent(this, CommentActivity.class);
				i.putExtra("id", dataModel.getId(position));
				i.putExtra("suffix", getIntent().getStringExtra("suffix"));
				startActivity(i);
				break;

			case R.id.star_action:
				if (!dataModel.getDownload(position).equals("")) {
					BmobUser user = BmobUser.getCurrentUser();

					if (user == null) {
						Snackbar.make(findViewById(R.id.root_view), "请先登录！", Snackbar.LENGTH_LONG).show();
						break;
					}

					// Asks for the opposite of starState. Only a true result flips starState and
					// swaps the icon to match the new value, while null, false or an error leave
					// both unchanged.
					starModel.setStar(user, dataModel.getId(position), new OtherUtils.AsyncValue<Boolean>() {
						@Override
						public void get(Boolean value) {
							if (value != null) {
								if (value) {
									if (starState = !starState) {
										optionMenu.findItem(R.id.star_action).setIcon(R.mipmap.star);
									} else {
										optionMenu.findItem(R.id.star_action).setIcon(R.mipmap.star_outline);
									}
								}
							}
						}

						@Override
						public void error(Throwable e) {
							Snackbar.make(findViewById(R.id.root_view), e.toString(), Snackbar.LENGTH_LONG).show();
						}
					}, !starState);
				} else {
					superSuccess = false;
				}
				break;

			case R.id.share_action:
				OtherUtils.copy(this,
						"http://pack.example/pack.html?type=pack&id=" + dataModel.getId(position));
				break;
		}
		return superSuccess;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fade_slide_to_right);
	}

	/**
	 * Whether the current user has starred this entry; checkStar sets it when the menu is built
	 * and a successful toggle flips it.
	 */
	private Boolean starState = false;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Ids of exactly 10 characters get the full inflated menu with star state. Any other id
		// gets only a comment action added in code, so optionMenu stays null for it.
		if (dataModel.getId(position).length() == 10) {
			getMenuInflater().inflate(R.menu.menu_content, menu);
			optionMenu = menu;

			final MenuItem item = menu.findItem(R.id.star_action);

			BmobUser user = BmobUser.getCurrentUser();
			if (user != null) {
				starModel.checkStar(user, dataModel.getId(position),
						new OtherUtils.AsyncValue<Boolean>() {
							@Override
							public void get(final Boolean data) {
								ContentActivity.this.runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												if (data) {
													item.setIcon(R.mipmap.star);
												}

												starState = data;
											}
										}
								);
							}

							@Override
							public void error(Throwable e) {

							}
						}
				);
			}
		} else {
			menu.add(0, R.id.comment_action, 0, R.string.comment)
					.setIcon(R.mipmap.comments).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	/**
	 * With one author, the user is looked up by exact username and the first match is opened; no
	 * match or an error does nothing. With several authors, the matching users are loaded behind a
	 * loading indicator: one found opens directly, more are listed in a dialog after resort puts
	 * them in author order.
	 */
	public void onClickAuthor(View v) {
		String[] names = dataModel.getAuthorArray(position);

		if (names.length == 1) {
			new BmobQuery<JavxmlUser>()
				.addWhereEqualTo("username", names[0])
				.findObjects(new FindListener<JavxmlUser>() {
					@Override
					public void done(List<JavxmlUser> list, BmobException e) {
						if (e == null) {
							if (list.size() != 0) {
								startActivity(new Intent(ContentActivity.this, UserInfoActivity.class)
										.putExtra("userId", list.get(0).getObjectId()));
							}
						}
					}
				});
		} else {
			final UserDataModel model = new UserDataModel();
			final List<String> authors = Arrays.asList(dataModel.getAuthorArray(position));
			model.getQuery().addWhereContainedIn("username", authors);

			showLoading();

			model.addRefreshedCallback(new Runnable() {
				@Override
				public void run() {
					finishLoading();
					if (model.getUsers().size() != 0) {
						if (model.getUsers().size() == 1) {
							startActivity(new Intent(ContentActivity.this, UserInfoActivity.class)
									.putExtra("userId", model.getUsers().get(0).getObjectId()));
						} else {
							model.resort(authors);
							// The onItemClicked position parameter here is the tapped list row and
							// shadows the activity's position field.
							final UserDataView dataView = new UserDataView(ContentActivity.this, model, getResources().getDisplayMetrics()) {
								@Override
								public void onItemClicked(View view, int position) {
									startActivity(new Intent(ContentActivity.this, UserInfoActivity.class)
											.putExtra("userId", model.getUsers().get(position).getObjectId()));
								}
							};

							new AlertDialog.Builder(ContentActivity.this).setView(dataView).show();
						}
					}

				}
			});

			model.refresh(false);
		}
	}

	/**
	 * Checks the network and the download URL, then enqueues the file into a temporary "<id>-1-"
	 * path. It also starts progress polling and writes cache.json through export. If anything in
	 * the try throws, the trace is printed and control still reaches downloadLayout.startDownload
	 * below.
	 */
	public void startDownload(View view) {
		try {
			if (!NetworkUtils.isNetworkAvaliable(this)) {
				Snackbar.make(scrollView, R.string.no_network, Snackbar.LENGTH_LONG).show();
				return;
			}

			if (!dataModel.getDownload(position).equals("")) {
				//这里使用DownloadManager下载文件，并监视下载进度
				final DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
				final String finalurl = dataModel.getDownload(position);

				Uri uri = Uri.parse(finalurl);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				File localFile = Environment.getExternalStorageDirectory();
				final String path = localFile.getPath() + "/MCPE+/Download/" + dataModel.getId(position) + "-1-";
				File file = new File(path);
				request.setDestinationUri(Uri.fromFile(file));

				final long myreference = downloadManager.enqueue(request);
				IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				// Completion broadcasts from every download arrive here, so only the id returned
				// by enqueue is handled. On a match it increments the remote downCount, moves the
				// temp file to DataModelLocalImpl's local path and unregisters itself.
				final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

						if (reference == myreference) {
							BmobObject obj = new BmobObject("Data");
							obj.setObjectId(dataModel.getId(position));
							obj.increment("downCount");
							obj.update();

							File temp = new File(path);
							DataModelLocalImpl localImpl = new DataModelLocalImpl(ContentActivity.this, dataModel.getData());
							File target = localImpl.getLocalFile(position);
							temp.renameTo(target);

							unregisterReceiver(this);
						}
					}
				};

				registerReceiver(broadcastReceiver, intentFilter);

				// Polling needs the total size, so it starts only after the remote file length is
				// known.
				OtherUtils.getNetworkFileLength(finalurl, new OtherUtils.AsyncValue<Integer>() {
					@Override
					public void get(final Integer value) {
						ContentActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateProgress(downloadManager, myreference, value);
							}
						});
					}

					@Override
					public void error(Throwable e) {

					}
				});

				// The exported bytes become Download/<id>/cache.json, which onCreate compares
				// against the remote updateAt to choose between the update icon and the downloaded
				// state.
				dataModel.export(position, new OtherUtils.AsyncValue<byte[]>() {
					@Override
					public void get(byte[] value) {
						File localFile = Environment.getExternalStorageDirectory();
						File dir = new File(localFile.getPath() + "/MCPE+/Download/" + dataModel.getId(position));
						File file = new File(localFile.getPath() + "/MCPE+/Download/" + dataModel.getId(position) + "/cache.json");

						try {
							if (!dir.exists() && !dir.mkdirs()) {
								new Exception();
							}

							if (!file.exists() && !file.createNewFile()) {
								new Exception();
							}

							OutputStream outputStream = new FileOutputStream(file);
							outputStream.write(value);
							outputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(Throwable e) {

					}
				});
			} else {
				Snackbar.make(scrollView, R.string.no_download, Snackbar.LENGTH_LONG).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		downloadLayout.startDownload();
	}

	/**
	 * Rounds up, e.g. 4dp at density 2.625 gives 10.5, which becomes 11px.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) Math.ceil((dpValue * scale));
	}

	/**
	 * Polls one DownloadManager row and closes its cursor on every pass. A failed status calls
	 * downloadError and stops polling, an empty cursor stops silently, and otherwise the progress
	 * is pushed and the method reposts itself every 50 ms while bytes downloaded are below total.
	 */
	public void updateProgress(final DownloadManager downloadManager, final long id, final long total) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		final Cursor c = downloadManager.query(query);

		if (c != null && c.moveToFirst()) {
			if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
				downloadLayout.downloadError();
			} else {
				long downloadProgress = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				// Uses long integer division, so 3,000,000 of 12,000,000 bytes gives 25.
				downloadLayout.setProgressAnimate(100 * downloadProgress / total);

				if (downloadProgress < total) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateProgress(downloadManager, id, total);
						}
					}, 50);
				}
			}
		}
		if (c != null) c.close();
	}
}
