/*
 * Edits one pack entry of the "Mine" data model and publishes it. onCreate resolves the entry's
 * index into `position`, opens or creates the pack folder as `pack`, and shows each stored item as
 * a card in the list for its type. These two fields are read by the handlers that follow. Three
 * pages (info, content, publish) are hosted by the inner PagerAdapter. Publish actions build a zip
 * or .mc+ file on a worker thread, then upload files through BmobUtils and save or update a Data
 * record; an update can be followed by a push to users who starred the work. File and pack picks
 * return through onActivityResult, keyed by the Pick* request codes.
 */
package plus.mcpe.mcpe_plus;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.DataModelDIYImpl;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.Data;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Stars;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.model.bmob.UserDataModel;
import plus.mcpe.mcpe_plus.model.bmob.message.UpdateMessage;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.utils.ImageUtils;
import plus.mcpe.mcpe_plus.utils.NetworkUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.Pack;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.PushUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;
import plus.mcpe.mcpe_plus.view.UserDataView;
import plus.mcpe.mcpe_plus.widget.CardView;
import plus.mcpe.mcpe_plus.widget.IconTextView;
import plus.mcpe.mcpe_plus.widget.PropertyEditDialog;

/**
 * Acts as the click listener for world cards, item cards and item delete buttons, told apart by
 * view id in onClick. Also receives edits from PropertyEditDialog, where tag 0 of the dialog
 * chooses between the pack-level and the item-level branch.
 */
public class PackCreatorActivity extends BaseActivity implements View.OnClickListener, PropertyEditDialog.PropertyEditedListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, so the values must
	 * stay distinct. PickThemePic is used by the image-pick intents and PickPack by the
	 * SearchReturnActivity launch.
	 */
	static final int PickJS = 0;
	static final int PickTexture = 1;
	static final int PickAPK = 2;
	static final int PickThemePic = 3;
	static final int PickPack = 4;
	static final int PickMCWorld = 5;

	/**
	 * The three ScrollView pages in tab order: info, content, publish. PagerAdapter indexes this
	 * array by page position, so its length must match getCount's 3.
	 */
	View[] pagerViews = new View[3];
	LinearLayout publishLayout, infoLayout, filesLayout;
	/**
	 * Per-type card containers inside filesLayout; getItemList maps an item type code to one of
	 * them.
	 */
	LinearLayout mapList, modList, textureList, apkList, fileList, referenceList;
	public Pack pack;
	/**
	 * Holds the world-picker dialog from addMap, so that onClick's R.id.content branch can dismiss
	 * it once a world is added.
	 */
	public AlertDialog packdialog;
	/**
	 * Localized label arrays built in onCreate from Pack's resource-id arrays;
	 * getPackPropertiesNames returns one of them for an item type.
	 */
	String[] jsPropertyNames, apkPropertyNames, texPropertyNames, mapPropertyNames, filePropertyNames, packReferencePropertyNames, packPropertyNames;
	DataModelDIYImpl dataModel;
	Toolbar toolbar;
	AutoScrollImageView themePics;
	/**
	 * Index of the edited entry in dataModel, found from the "id" extra and passed to every
	 * dataModel call here. Inner classes that have their own `position` parameter reach this field
	 * through PackCreatorActivity.this.position.
	 */
	int position;

	UserDataView userDataView;
	AlertDialog tagsDialog;
	/**
	 * The most recent publish worker thread; each button press replaces it, and it is never
	 * joined.
	 */
	Thread actionThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_creator);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The cast assumes the "Mine" map holds a DataModelDIYImpl; any other type throws
		// ClassCastException here.
		dataModel = (DataModelDIYImpl) SuperDataModelDatabase.getMap(DataModel.class, "Mine");
		position = dataModel.findId(getIntent().getStringExtra("id"));
		// The pages are inflated without a parent; setUpViewPager later wraps each one in a
		// ScrollView.
		publishLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_pack_publish, null, false);
		infoLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_pack_info, null, false);
		filesLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_pack_content, null, false);

		mapList = (LinearLayout) filesLayout.findViewById(R.id.list_map);
		modList = (LinearLayout) filesLayout.findViewById(R.id.list_mod);
		textureList = (LinearLayout) filesLayout.findViewById(R.id.list_texture);
		apkList = (LinearLayout) filesLayout.findViewById(R.id.list_apk);
		fileList = (LinearLayout) filesLayout.findViewById(R.id.list_file);
		referenceList = (LinearLayout) filesLayout.findViewById(R.id.list_reference);

		String rootPath;
		// A "path" extra opens an existing pack folder; without one, a new numbered Pack-N folder
		// is created under external storage.
		if (getIntent().getStringExtra("path") != null)
			rootPath = getIntent().getStringExtra("path");
		else {
			rootPath = Environment.getExternalStorageDirectory() + "/MCPE+/my_Packs/Pack-1";
			// Find the first unused Pack-N directory
			String f = rootPath;
			int i = 1;
			// Worked case: Pack-1 exists, so the text after the last '-' is dropped and "-2" is
			// appended; if Pack-2 also exists, Pack-3 is tried, and so on. Only the final dash is
			// cut, so the folder names above it are left as they are.
			while (new File(f).exists()) {
				f = f.substring(0, f.lastIndexOf("-"));
				f = f + "-" + (++i);
				rootPath = f;
			}
			// mkdirs also creates any missing parent folders, so Pack receives an existing
			// directory.
			new File(rootPath).mkdirs();
		}
		pack = new Pack(rootPath);
		setTitle(dataModel.getTitle(position));

		// Each stored item becomes a small card whose tag is the PackItem, which lets onClick and
		// the delete branch recover it. An exception stops the loop silently and leaves the cards
		// added so far.
		try {
			Pack.PackItem[] allItems = pack.getAllItems();
			for (Pack.PackItem item : allItems) {
				int type = item.getType();
				View view = getItemView(item.getName(), getItemList(type), getPackIcon(item.getType()), this);
				view.setTag(item);
				view.setOnClickListener(this);
				getItemList(type).addView(view);
			}

		} catch (Exception e) {
		}
		// These arrays must be filled before any item card can be tapped, because onClick hands
		// them to PropertyEditDialog.
		jsPropertyNames = R_stringsToStrings(Pack.jsPropertyNames);
		apkPropertyNames = R_stringsToStrings(Pack.apkPropertyNames);
		texPropertyNames = R_stringsToStrings(Pack.texPropertyNames);
		mapPropertyNames = R_stringsToStrings(Pack.mapPropertyNames);
		filePropertyNames = R_stringsToStrings(Pack.filePropertyNames);
		packReferencePropertyNames = R_stringsToStrings(Pack.PackReferencePropertyNames);
		packPropertyNames = R_stringsToStrings(Pack.packPropertyNames);

		// The order matters: the pager needs the three inflated layouts, and setUpInfoCard needs
		// `pack` and `position`, which are set above.
		setUpViewPager();
		setUpActionsCard();
		setUpInfoCard();
		setupStatusBar();
    }

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImageView statusBarMask = (ImageView) findViewById(R.id.top_mask);
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, UiExt.getStatusBarHeight());
			statusBarMask.setLayoutParams(fp);
			// Lay the content out behind the status bar
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/**
	 * The adapter hands out these same view instances every time, so each page keeps its state
	 * while the user switches tabs.
	 */
	private void setUpViewPager() {

		ScrollView dataContent = new ScrollView(this), contentContent = new ScrollView(this), createContent = new ScrollView(this);
		dataContent.addView(infoLayout);
		contentContent.addView(filesLayout);
		createContent.addView(publishLayout);
		pagerViews[0] = dataContent;
		pagerViews[1] = contentContent;
		pagerViews[2] = createContent;

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new PagerAdapter());
		((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
	}

	/**
	 * Resolves each resource id to its string, keeping the order, so the output has the same
	 * length as the input.
	 */
	private String[] R_stringsToStrings(int[] R_strings) {
		String[] strings = new String[R_strings.length];
		for (int i = 0; i < R_strings.length; i++)
			strings[i] = getString(R_strings[i]);
		return strings;
	}

	/**
	 * Zips on a worker thread and then asks dataModel to install the entry. finishLoading comes
	 * after the catch, so it runs whether or not an exception is thrown.
	 */
	public void onClickInstall(View v) {
		actionThread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						showLoading();
						File basedir = pack.getBaseDir().getParentFile();
						// The zip goes next to the pack's grandparent-level folder: with base dir
						// /a/b/c, basedir is /a/b and the zip is /a/b-1. Export and update use the
						// same target.
						pack.createZipPack(new File(basedir.getParentFile() + "/" + basedir.getName() + "-1"));
						dataModel.install(PackCreatorActivity.this, position);
					} catch (Exception e) {
						toast_long(e);
					}
					finishLoading();
				}
			});
		actionThread.start();
	}

	public void onClickExport(View v) {
		actionThread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						showLoading();
						File basedir = pack.getBaseDir().getParentFile();
						pack.createZipPack(new File(basedir.getParentFile() + "/" + basedir.getName() + "-1"));
						dataModel.exportToDownload(position);
					} catch (Exception e) {
						toast_long(e);
					}
					finishLoading();
				}
			});
		actionThread.start();
	}

	/**
	 * Builds a .mc+ file named after the entry's title in the parent of its local dir, then shares
	 * it; the share call is posted back to the UI thread.
	 */
	public void onClickShare(View v) {
		actionThread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						showLoading();
						final File f = new File(dataModel.getLocalDir(position).getParent() + "/" + dataModel.getTitle(position) + ".mc+");
						pack.createMc_plusFile(f);
						runOnUiThread(new Runnable(){

								@Override
								public void run() {
									NetworkUtils.shareFile(PackCreatorActivity.this, f);
								}
							});
					} catch (Exception e) {
						toast_long(e);
					}
					finishLoading();
				}
			});
		actionThread.start();
	}

	/**
	 * Both a missing "content" key (JSONException) and an empty description show the same prompt
	 * and return before any file is built.
	 */
	public void onClickUpload(View v) {
		try {

			if (dataModel.getData().getJSONObject(position).getString("content").equals("")) {
				toast("请在 作品信息>编辑用户界面 中填写简介");
				return;
			}

		} catch (JSONException e) {
			toast("请在 作品信息>编辑用户界面 中填写简介");
			return;
		}
		// Builds the .mc+ file on a worker thread, then starts the server query from the UI thread
		// through runOnUiThread.
		actionThread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						showLoading();

						final File f = new File(dataModel.getLocalDir(position).getParent() + "/" + dataModel.getTitle(position) + ".mc+");
						pack.createMc_plusFile(f);
						runOnUiThread(new Runnable(){

								@Override
								public void run() {
									startUpload();
								}
							});
					} catch (Exception e) {
						toast_long(e);
					}
					finishLoading();
				}
			});
		actionThread.start();
	}

	/**
	 * This thread is not stored in actionThread. finishLoading is called once before startUpdate
	 * is posted and again after the catch.
	 */
	public void onClickUpdate(View v) {
		new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						showLoading();

						File basedir = pack.getBaseDir().getParentFile();
						pack.createZipPack(new File(basedir.getParentFile() + "/" + basedir.getName() + "-1"));
						finishLoading();

						runOnUiThread(new Runnable(){

								@Override
								public void run() {
									startUpdate();
								}
							});
					} catch (Exception e) {
						toast_long(e);
					}
					finishLoading();
				}
			}).start();
	}

	public void onClickUploadTerms(View v) {
		startActivity(new Intent(this, WebViewActivity.class)
					  .setData(Uri.parse("file:///android_asset/upload_terms.html")));
	}

	/**
	 * Entries already on the server get the update button in place of upload; for other entries
	 * the layout's default visibility stays.
	 */
	private void setUpActionsCard() {
		if (pack.isOnServer()) {
			publishLayout.findViewById(R.id.update).setVisibility(View.VISIBLE);
			publishLayout.findViewById(R.id.upload).setVisibility(View.GONE);
		}
	}

	/**
	 * Looks in the UnCheckedData table for a row whose oriId equals this entry's id. A matching
	 * row means the work is already waiting for checking, so only a toast is shown. A query error
	 * does nothing.
	 */
	private void startUpload() {
		BmobQuery<BmobObject> query = new BmobQuery<BmobObject>("UnCheckedData");
		query.addWhereEqualTo("oriId", dataModel.getId(position));
		query.findObjectsByTable(new QueryListener<JSONArray>(){

				@Override
				public void done(JSONArray data, BmobException e) {
					if (e == null) {
						if (data.length() != 0) {
							Toast.makeText(PackCreatorActivity.this, "您的作品已提交审核", Toast.LENGTH_LONG).show();
						} else
							upload();
					}
				}

				// Builds the upload list. Index 0 is a copy of the local pack file with ".zip"
				// appended, and the entries after it are copies of the theme pictures with ".jpg"
				// appended, for example themePic-1 becomes themePic-1.jpg. The copies are deleted
				// after the upload.
				private void upload() {
					showLoading();

					final List<String> files = new ArrayList<String>();
					try {
						files.add(dataModel.getLocalFile(position).getPath());
						PackUtils.copyFile(files.get(0), files.get(0) + ".zip");
						files.set(0, files.get(0) + ".zip");
						List<String> imgs = dataModel.getImageUrls(position);
						for (String url:imgs) {
							PackUtils.copyFile(Uri.parse(url).getPath(), Uri.parse(url).getPath() + ".jpg");
							files.add(Uri.parse(url).getPath() + ".jpg");
						}
					} catch (IOException e) {
						for (String file:files) {
							PackUtils.deleteFile(new File(file));
						}
						toast(e);
						return;
					};
					finishLoading();

					BmobUtils.uploadFiles(PackCreatorActivity.this, files, new BmobUtils.FilesUploadedListener(){

							@Override
							public void onError(int code, String msg) {

								for (String file:files) {
									PackUtils.deleteFile(new File(file));
								}
								toast(code + msg);
							}


							@Override
							public void onUploaded(List<String> urls) {
								Data data = new Data();
								data.setDownload(urls.get(0));
								data.setCategory(dataModel.getCategory(position));
								// After index 0 is removed, each picture url is followed by a
								// space: [u1, u2] gives "u1 u2 ". The first picture becomes the
								// theme pic, or "" when there are none.
								urls.remove(0);
								String urlsfordata = "";
								for (String url:urls) {
									urlsfordata = urlsfordata.concat(url).concat(" ");
								}
								data.setAuthors(dataModel.getAuthorArray(position));
								data.setTitle(dataModel.getTitle(position));
								List<String> tags = Tags.toString(dataModel.getTag(position));
								// The tag field is set only when the entry has at least one tag.
								if (tags.size() > 0) {
									data.setTag(tags.toArray(new String[tags.size()]));
								}
								try {
									
									data.setContent(dataModel.jsonArray.getJSONObject(position).getString("content"));
								} catch (JSONException e) {
									toast("介绍信息不能为空!");
								}
								data.setValue("hasGetImgUrls", true);
								data.setValue("imgUrls", urlsfordata);
								data.setValue("oriId", dataModel.getId(position));
								data.setThemePic(urls.isEmpty() ? "" : urls.get(0));
								data.setUpAt(new Date());
								for (String file:files)
									PackUtils.deleteFile(new File(file));
								// Saves into UnCheckedData rather than the default table, which is
								// the same table startUpload checks for pending submissions.
								data.setTableName("UnCheckedData");
								data.save(new SaveListener<String>(){

										@Override
										public void done(String s, BmobException e) {
											if (e == null)
												toast(getString(R.string.upload_success));
											else
												toast(getString(R.string.upload_failed) + e.toString());
										}
									});
							}
						});
				}
			});
	}

	/**
	 * Fetches the server record by pack.getServerId(). The update continues only if the logged-in
	 * user's username appears in that record's authors; a logged-out user gets the no-permission
	 * toast.
	 */
	private void startUpdate() {
		BmobQuery<Data> query = new BmobQuery<Data>();
		query.getObject(pack.getServerId(), new QueryListener<Data>(){
				@Override
				public void done(final Data data, BmobException e) {
					if (e != null) {
						toast("Err:" + e.toString());
					} else {
						showLoading();
						
						boolean b = false;
						for (String auther:data.getAuthors())
							if (BmobUser.getCurrentUser() != null && auther.equals(BmobUser.getCurrentUser().getUsername())) b = true;
						if (!b){
							finishLoading();
							toast(getString(R.string.update_no_permission));
							return;
						}
						final List<String> files = new ArrayList<String>();
						try {
							files.add(dataModel.getLocalFile(position).getPath());
							PackUtils.copyFile(files.get(0), files.get(0) + ".zip");
							files.set(0, files.get(0) + ".zip");
							List<String> imgs = dataModel.getImageUrls(position);
							for (String url:imgs) {
								PackUtils.copyFile(Uri.parse(url).getPath(), Uri.parse(url).getPath() + ".jpg");
								files.add(Uri.parse(url).getPath() + ".jpg");
							}
						} catch (IOException err) {
							for (String file:files) {
								PackUtils.deleteFile(new File(file));
							}
							toast(err);
							return;
						};
						
						// The old picture urls plus the old download url are captured before
						// `data` is overwritten. After a successful update, each of them is
						// deleted as a BmobFile with an empty listener, so delete errors are
						// ignored.
						final List<String> currentUrls = data.getImgUrls();
						currentUrls.add(data.getDownload());
						
						finishLoading();

						BmobUtils.uploadFiles(PackCreatorActivity.this, files, new BmobUtils.FilesUploadedListener(){

								@Override
								public void onError(int code, String msg) {
									for (String file:files) {
										PackUtils.deleteFile(new File(file));
									}
									toast(code + msg);
								}

								@Override
								public void onUploaded(List<String> urls) {
									data.setDownload(urls.get(0));
									urls.remove(0);
									String urlsfordata = "";
									for (String url:urls) {
										urlsfordata = urlsfordata.concat(url).concat(" ");
									}
									data.setCategory(dataModel.getCategory(position));
									data.setAuthors(dataModel.getAuthorArray(position));
									data.setTitle(dataModel.getTitle(position));
									
									List<String> tags = Tags.toString(dataModel.getTag(position));
									if (tags.size() > 0) {
										data.setTag(tags.toArray(new String[tags.size()]));
									}
									try {
										data.setContent(dataModel.jsonArray.getJSONObject(position).getString("content"));
									} catch (JSONException e) {
										toast("介绍信息不能为空!");
									}
									data.setValue("hasGetImgUrls", true);
									data.setValue("imgUrls", urlsfordata);
									data.setThemePic(urls.isEmpty() ? "" : urls.get(0));
									data.setUpAt(new Date());

									for (String file:files) {
										PackUtils.deleteFile(new File(file));
									}
									data.update(new UpdateListener(){
											@Override
											public void done(BmobException e) {
												if (e != null) toast("Err:\n" + e.getErrorCode() + e.toString());
												else {
													toast(getString(R.string.update_success));
													// A push is offered only if at least 46 hours
													// (3600000 × 46 = 165,600,000 ms) have passed since
													// the push time stored in the pack.
													if (new Date().getTime() - pack.getLastPushTime() >= 3600000 * 46) {
														pushDialog();
													}
													for (String url:currentUrls.toArray(new String[currentUrls.size()])) {
														BmobFile file = new BmobFile();
														file.setUrl(url);
														file.delete(new UpdateListener(){
																@Override
																public void done(BmobException e) {}
															});
													}
												}
											}
										});
								}
							});
					}
				}
			});
	}

	/**
	 * Asks for a push message. On confirm it finds every Stars row that targets this work,
	 * collects their users and sends them an UpdateMessage through PushUtils. On success it stores
	 * the push time in the pack so that startUpdate's 46-hour check can use it.
	 */
	private void pushDialog() {
		final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_push_dialog, null);
		final TextInputLayout input = (TextInputLayout) layout.findViewById(R.id.input);
		final EditText edit = input.getEditText();
		input.setHint("推送内容:");
		final AlertDialog dialog= new AlertDialog.Builder(this).setView(layout).setTitle("是否向收藏的用户推送更新？").show();

		layout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener(){
				// Set once a valid message is being sent, so later taps on confirm are ignored.
				boolean clicked = false;
				@Override
				public void onClick(View p1) {
					if (!clicked) {
						final String message = edit.getText().toString();
						// A 100-character message is accepted. A 101-character one shows
						// format_error and leaves `clicked` false, so the user can shorten it and
						// try again.
						if (message.length() <= 100) {
							clicked = true;

							BmobQuery<Stars> query = new BmobQuery<>();
							// A Data object with only its objectId set works as the pointer value
							// for the "target" match.
							Data data = new Data();
							data.setObjectId(pack.getServerId());
							query.addWhereEqualTo("target", data);
							query.addQueryKeys("user");
							query.include("user");
							showLoading();
							query.findObjects(new FindListener<Stars>(){
									@Override
									public void done(List<Stars> data, BmobException e) {
										if (e == null) {
											try {
												final List<JavxmlUser> users = new ArrayList<JavxmlUser>();
												for (Stars star:data) {
													users.add(star.getUser());
												}
												JavxmlUser user = BmobUser.getCurrentUser(JavxmlUser.class);
                                                
												PushUtils.pushMessageTo(PackCreatorActivity.this, users, new UpdateMessage()
																		.setTitle(dataModel.getTitle(position))
																		.setDataId(pack.getServerId())
																		.setFrom(user)
																		.setContent(message)
																		.setCreatedAt(new Date())
																		.getJson(),
																		new PushListener() {
																			@Override
																			public void done(BmobException e) {
																				if (e == null) {
																					toast(getString(R.string.push_success) + users.size());
																					dialog.dismiss();

																					try {
																						pack.setLastPushTime(new Date().getTime());
																						pack.saveChanges();

																					} catch(Exception er) {
																						toast(er);
																					}

																					finishLoading();
																				}
																			}});

											} catch (JSONException er) {
												toast(er);
											}

										}
									}
								});
							// Dismisses the dialog as soon as the query starts, without waiting
							// for the query or the push to finish.
							dialog.dismiss(); 
						} else
							input.setError(getString(R.string.format_error));
					}
				}
			});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1) {
					dialog.dismiss(); 
				}
			});
	}

	/**
	 * This handler and the next two open the same pack-level dialog at sub-items 0, 1 and 2. These
	 * indexes match properties[0..2], which setUpInfoCard shows. Tag 0 = -1 sends the result to
	 * the pack branch of onPropertyEdited.
	 */
	public void onClickEditMinBl(View v) {
		new PropertyEditDialog(this, packPropertyNames, Pack.packPropertiesType, Pack.packProperties)
			.setListener(this)
			.setTag(0, -1)
			.setTag(1, pack)
			.setBackToMainDialog(false)
			.setSavedData(pack.getProperties())
			.showSub(0);
	}

	public void onClickEditMinMc(View v) {
		new PropertyEditDialog(this, packPropertyNames, Pack.packPropertiesType, Pack.packProperties)
			.setListener(this)
			.setTag(0, -1)
			.setTag(1, pack)
			.setBackToMainDialog(false)
			.setSavedData(pack.getProperties())
			.showSub(1);
	}

	public void onClickEditMaxMc(View v) {
		new PropertyEditDialog(this, packPropertyNames, Pack.packPropertiesType, Pack.packProperties)
			.setListener(this)
			.setTag(0, -1)
			.setTag(1, pack)
			.setBackToMainDialog(false)
			.setSavedData(pack.getProperties())
			.showSub(2);
	}

	/**
	 * Fills in the author, the theme pictures and the three version fields. A version field is
	 * overwritten only when its property is non-null and non-empty, so otherwise the layout's
	 * default text stays. Author and theme edits call this again to refresh the page.
	 */
	public void setUpInfoCard() {
		themePics = (AutoScrollImageView)infoLayout.findViewById(R.id.theme_pics);

		((TextView)infoLayout.findViewById(R.id.author)).setText(dataModel.getAuthor(position));
		refreshThemePic();

		Object[] properties = pack.getProperties();
		if (properties[0] != null && !properties[0].equals(""))
			((TextView)infoLayout.findViewById(R.id.min_bl_version)).setText((String)properties[0]);

		if (properties[1] != null && !properties[1].equals(""))
			((TextView)infoLayout.findViewById(R.id.min_mc_version)).setText((String)properties[1]);

		if (properties[2] != null && !properties[2].equals(""))
			((TextView)infoLayout.findViewById(R.id.max_mc_version)).setText((String)properties[2]);
	}

	/**
	 * Reloads the picture urls and then appends an "add" tile as the last page; tapping it starts
	 * an image pick with PickThemePic. The padding is 80dp, for example 240 px at density 3.
	 */
	public void refreshThemePic() {
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int l = (int)(80f * getResources().getDisplayMetrics().density);
		image.setPadding(0, l, 0, l);
		image.setImageResource(R.mipmap.add_black);
		image.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, PickThemePic);
				}
			});

		themePics.setImagUrls(dataModel.getImageUrls(position));
		themePics.addImage(image);
	}

	public void themePicAdded() {
		refreshThemePic();
		// Scrolls to the last page of the rebuilt pager.
		themePics.scrollTo(themePics.getViewPager().getAdapter().getCount() - 1);
	}
	public void startEditContent(View v) {
		// The "suffix" extra "Mine" lets EditContentActivity find the same entry that this
		// activity opened.
		startActivity(new Intent(this, EditContentActivity.class)
					  .putExtra("id", dataModel.getId(position))
					  .putExtra("suffix", "Mine"));
	}


	/**
	 * Loads the users whose usernames are in the entry's authors and passes the stored order to
	 * resort after a successful load. Every delete or move writes model.getUserNames() back to
	 * "authors", saves, and refreshes the info page.
	 */
	public void startEditUser(View v) {
		final List<String> authors = Arrays.asList(dataModel.getAuthorArray(position));
		final UserDataModel model = new UserDataModel(){
			@Override
			public void doNotify(boolean success) {
				if (success) resort(authors);
				super.doNotify(success);
			}
		};
		model.getQuery().addWhereContainedIn("username", authors);
		userDataView = new UserDataView(this, model,getResources().getDisplayMetrics()){
			@Override
			public void onItemClicked(View v, final int position) {
				// With only one author no menu opens, so the last author cannot be removed here.
				if (model.getCount() > 1) {
					   PopupMenu menu = new PopupMenu(PackCreatorActivity.this, v);
					menu.getMenu().add(0, 0, 0, R.string.delete);
					if (position != 0){
						menu.getMenu().add(1, 1, 1, "前移");
					}  
					if (position != model.getCount() - 1) {
						menu.getMenu().add(2, 2, 2, "后移");
					}
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
									case 0:
										// Removing yourself needs confirmation, because
										// startUpdate refuses users not in the author list.
										if (BmobUser.getCurrentUser()!= null 
											&& model.getUsers().get(position).getUsername().equals(BmobUser.getCurrentUser().getUsername())) { 
											new AlertDialog.Builder(PackCreatorActivity.this)
												.setMessage("删除自己并推送更新后将失去再次更新的权限")
												.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														model.getUsers().remove(position);
														save();
														userDataView.getAdapter().notifyItemRemoved(position);
													}

												})
												.setNegativeButton(R.string.cancel, null)
												.show();
										} else {
											model.getUsers().remove(position);
											save();
											userDataView.getAdapter().notifyItemRemoved(position);
										}
										

										return true;
									case 1:
										// Swaps in one line. The inner set puts the upper element
										// at `position` and returns the old one, and the outer set
										// stores that at position - 1. Example: [A, B, C] at
										// position 1 becomes [A, A, C] and then [B, A, C].
										model.getUsers().set(position - 1, model.getUsers().set(position, model.getUsers().get(position - 1)));
										save();
										userDataView.getAdapter().notifyItemMoved(position, position - 1);
										return true;
									case 2:
										// The same swap with the next row: [A, B, C] at position 1
										// becomes [A, C, B].
										model.getUsers().set(position + 1, model.getUsers().set(position, model.getUsers().get(position + 1)));
										save();
										userDataView.getAdapter().notifyItemMoved(position, position + 1);
										return true;
								}
								return false;
							}
							public void save() {
                                try{
                                    dataModel.getData().getJSONObject(PackCreatorActivity.this.position).put("authors", model.getUserNames());
                                    dataModel.save(PackCreatorActivity.this.position);
                                    setUpInfoCard();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						});
					menu.show();
				}
			}
		};
		// Starts the user load; the dialog opens right away and fills in when the model notifies.
		model.refresh(false);
		new AlertDialog.Builder(this).setView(userDataView).setTitle("编辑作者")
			.setPositiveButton(R.string.add, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					final EditText e= new EditText(PackCreatorActivity.this);
					new AlertDialog.Builder(PackCreatorActivity.this).setView(e).setTitle("输入全名").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Empty input is ignored, and a name already in the loaded list
								// returns early, which prevents duplicate authors.
								if (!TextUtils.isEmpty(e.getText().toString())) {
									for (JavxmlUser user:model.getUsers()) {
										if (user.getUsername().equals(e.getText().toString()))
											return;
									}
									BmobQuery<JavxmlUser> query = new BmobQuery<JavxmlUser>();
									query.addWhereEqualTo("username", e.getText().toString())
										.findObjects(new FindListener<JavxmlUser>(){
										@Override
										public void done(List<JavxmlUser> p1, BmobException i) {
											if (i != null) {
												toast("Err ：" + i.getErrorCode() + i.toString());
												return;
											}
											// An empty result means no user has that exact
											// username, so nothing is stored. Otherwise the
											// "authors" array is created if missing, the name is
											// appended and the entry is saved.
											if (!p1.isEmpty())
											try {
												if (!dataModel.getData().getJSONObject(position).has("authors")) {
													dataModel.getData().getJSONObject(position).put("authors", new JSONArray());
												}
												dataModel.getData().getJSONObject(position).getJSONArray("authors").put(e.getText().toString());
												dataModel.save(position);
												setUpInfoCard();
											} catch (Exception ee) {
												ee.printStackTrace();
												toast(ee);
											}
										}
									});
								}
							}
						}).show();
				}
			})
			.show();
	}

	/**
	 * Shows the entry's tags as chips. Confirming the delete of a chip removes its name from the
	 * "tags" array, saves, and calls this method again to redraw. The "+" chip opens addTagDialog.
	 */
	public void startEditTags(View view) {
		FlowLayout container = new FlowLayout(this);
		container.removeAllViews();
		IconTextView s = new IconTextView(this, "" + dataModel.getStars(position), R.mipmap.star, getResources().getColor(R.color.colorPrimary));
		IconTextView a = new IconTextView(this, dataModel.getAuthor(position), R.mipmap.star, getResources().getColor(R.color.colorPrimary));
		ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams( 
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		s.setLayoutParams(p);
		a.setLayoutParams(p);
		List<Tags> t = dataModel.getTag(position);
		for (final Tags tag : t) {
			final IconTextView v = new IconTextView(this, tag.getName(), tag.getImg(), getResources().getColor(R.color.colorWindowBg_light));
			v.setLayoutParams(p);
			container.addView(v);
			v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(PackCreatorActivity.this).setMessage(R.string.delete_assurance).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface p1, int p2) {
									// The old dialog is dismissed before the redraw, so only one
									// tags dialog stays on screen.
									tagsDialog.dismiss();
									try {
										dataModel.getData().getJSONObject(position).put("tags", OtherUtils.JSONArray_remove(dataModel.getData().optJSONObject(position).optJSONArray("tags"), tag.getName()));
										dataModel.save(position);
										startEditTags(view);
										
									} catch (JSONException e) {
									} catch (IOException e) {}
								}
							}).setNegativeButton(R.string.cancel, null).show();
					}
				});
		}

		IconTextView add = new IconTextView(this, "+", -1, getResources().getColor(R.color.colorWindowBg_light));
		add.setLayoutParams(p);
		add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addTagDialog();
				}
			});
		container.addView(add);
		// Kept in a field so that addTagDialog and the delete handler can dismiss it before a
		// redraw.
		tagsDialog = new AlertDialog.Builder(this).setView(container).setTitle(R.string.edit_tags).show();
	}

	/**
	 * Shows a loading dialog that cannot be cancelled while the category's tags load. If no tags
	 * come back, the dialog just closes. Otherwise the dialog's content is replaced with one chip
	 * per tag that is neither an authority tag nor already on the entry, and the dialog becomes
	 * cancellable.
	 */
	private void addTagDialog() {
		final FlowLayout container = new FlowLayout(this);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.view_loading).setCancelable(false).show();

		Tags.queryAllTags(this, dataModel.getCategory(position), new OtherUtils.AsyncValue<List<Tags>>(){

				@Override
				public void get(List<Tags> value) {
					if (value.size() == 0) {
						dialog.dismiss();
					} else {
						for (Tags tag:value) {
							boolean has = false;
							// The duplicate scan runs only for non-authority tags, because
							// authority tags are skipped below whatever the result.
							if (!tag.isAuthority())
								for (Tags current:dataModel.getTag(position)) {
									if (tag.getName().equals(current.getName())) {
										has = true;
										break;
									}
								}
							if (!has && !tag.isAuthority()) {
								IconTextView textView = new IconTextView(PackCreatorActivity.this, tag.getName(), tag.getImg(), getResources().getColor(R.color.colorPrimary));
								textView.getTextView().setTextColor(0xb4ffffff);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								MarginLayoutParamsCompat.setMarginEnd(lp, (int)getResources().getDisplayMetrics().density * 8);
								textView.setLayoutParams(lp);
								textView.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											final String selected = ((IconTextView)v).getTextView().getText().toString();
											// Appends the chosen name to "tags", creating the
											// array if it is absent. Both dialogs are closed and
											// the tag editor is reopened before the entry is
											// saved.
											JSONObject obj = dataModel.getData().optJSONObject(position);
											try {
												if (obj.optJSONArray("tags") != null)
													obj.optJSONArray("tags").put(selected);
												else
													obj.putOpt("tags", new JSONArray().put(selected));

											} catch (JSONException e){}
											dialog.dismiss();
											if (tagsDialog != null) tagsDialog.dismiss();
											startEditTags(v);
											try {
												dataModel.save(position);
											} catch (JSONException e){
											} catch (IOException e){}
										}
									});
								container.addView(textView);
							}
						}
						dialog.setContentView(container);
						dialog.setCancelable(true);
					}

				}

				@Override
				public void error(Throwable t) {
					dialog.dismiss();
					toast(t);
				}
			});
	}

	/**
	 * Pictures are stored as themePic-1..N, and page i shows themePic-(i+1). A swap goes through
	 * the temporary name "themePic-". For i = 2: themePic-3 becomes the temp file, themePic-2
	 * becomes themePic-3, and the temp file becomes themePic-2. The first page and the trailing
	 * add tile are excluded.
	 */
	public void themePicLeft(View v) {
		int i = themePics.getViewPager().getCurrentItem();
		if (i != themePics.getViewPager().getAdapter().getCount() - 1 && i != 0) {
			String path = dataModel.getLocalDir(position).getPath() + "/themePic-";
			new File(path + (i + 1)).renameTo(new File(path));
			new File(path + (i)).renameTo(new File(path + (i + 1)));
			new File(path).renameTo(new File(path + (i)));
			refreshThemePic();
			themePics.scrollTo(i - 1);
		}
	}

	public void themePicRight(View v) {
		int i = themePics.getViewPager().getCurrentItem();
		// The last page is the add tile, so a picture exists after page i only when i < count - 2.
		// With 3 pictures (count 4), i = 1 swaps themePic-2 and themePic-3.
		if (i < themePics.getViewPager().getAdapter().getCount() - 2) {
			String path = dataModel.getLocalDir(position).getPath() + "/themePic-";
			new File(path + (i + 1)).renameTo(new File(path));
			new File(path + (i + 2)).renameTo(new File(path + (i + 1)));
			new File(path).renameTo(new File(path + (i + 2)));
			refreshThemePic();
			themePics.scrollTo(i + 1);
		}
	}

	/**
	 * Deletes the picture on the current page and renumbers the later ones. With 4 pictures and
	 * page 1: themePic-2 is removed, then 3 is renamed to 2 and 4 to 3.
	 */
	public void themePicDelete(View v) {
		int i = themePics.getViewPager().getCurrentItem();
		String path = dataModel.getLocalDir(position).getPath() + "/themePic-";
		new File(path + (i + 1)).delete();
		// Shift the following pictures down by one
		while (new File(path + (i + 2)).exists()) {
			new File(path + (i + 2)).renameTo(new File(path + (i + 1)));
			i++;
		}
		refreshThemePic();
	}

	/**
	 * Shows every picture in a horizontal strip. Tapping one shows a delete snackbar; confirming
	 * removes it from the strip, deletes the file and renumbers the later files. Closing the
	 * dialog refreshes the info page.
	 */
	public void editThemePic() {
		final LinearLayout lay = new LinearLayout(this);
		lay.removeAllViews();
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final HorizontalScrollView sc = new HorizontalScrollView(this);
		sc.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sc.removeAllViews();
		sc.addView(lay);

		List<String> imgs = dataModel.getImageUrls(position);
		for (int i = 0; i < imgs.size(); i++) {
			final CoordinatorLayout cd = new CoordinatorLayout(this);
			final ImageView img = new ImageView(this);

			DisplayMetrics metrix = getResources().getDisplayMetrics();

			// The height is half the shorter screen side, capped at 700dp, then raised to at least
			// a third of the screen height. Example: 1080×1920 at density 3 gives min(540, 2100) =
			// 540, then max(540, 640) = 640 px.
			float heightPixels =  Math.min(Math.min(metrix.heightPixels, metrix.widthPixels) / 2, metrix.density * 700);
			int h = Math.round(Math.max(heightPixels, metrix.heightPixels / 3));
			img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h));
			cd.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			img.setAdjustViewBounds(true);
			int l = Math.round(20 * getResources().getDisplayMetrics().density);
			img.setPadding(l, l, l, l);
			// The url is stored on the CoordinatorLayout. Snackbar attaches to the
			// CoordinatorLayout it is given, so the confirm action finds this tag through
			// bar.getView().getParent().
			cd.setTag(imgs.get(i));

			Glide.with(this).load(imgs.get(i)).into(img);
			cd.addView(img);
			lay.addView(cd);
			img.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						final Snackbar bar = Snackbar.make((View)v.getParent(), R.string.delete_assurance, Snackbar.LENGTH_SHORT);
						bar.setAction(R.string.confirm, new View.OnClickListener(){
								@Override
								public void onClick(View vv) {
									lay.removeView((View)bar.getView().getParent());
									String path = Uri.parse((String)((View)bar.getView().getParent()).getTag()).getPath();
									PackUtils.deleteFile(new File(path));
									// Takes the picture number from the last character of the
									// path. For themePic-2 it starts at 3: while themePic-3
									// exists, it is renamed to themePic-2, then 4 is renamed to 3,
									// and so on.
									int i = Integer.parseInt("" + path.charAt(path.length() - 1));
									i++;
									while (new File(path.substring(0, path.lastIndexOf("-") + 1) + i).exists()) {
										new File(path.substring(0, path.lastIndexOf("-") + 1) + i).renameTo(new File(path.substring(0, path.lastIndexOf("-") + 1)
																													 + (i - 1)));
										i++;
									}
								}
							});
						bar.show();
						// After 100 ms the strip scrolls so that the tapped picture's left edge is
						// brought into view.
						sc.postDelayed(new Runnable(){
								@Override
								public void run() {
									sc.smoothScrollTo( ((View)v.getParent()).getLeft(),0);
								}
							}, 100);
					}
				});
		}

		new AlertDialog.Builder(this).setTitle(R.string.edit_theme_pic).setView(sc)
			.setNegativeButton(R.string.add, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface d, int i) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, PickThemePic);
					d.dismiss();
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface d) {
					setUpInfoCard();
				}
			})
			.setPositiveButton(R.string.confirm, null)
			.show();
	}

	/**
	 * Offers two ways to add a map: pick a world from the game's world folder, or choose a
	 * .mcworld/.mctemplate file through PickMCWorld.
	 */
	public void addMap(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		Menu menu = popupMenu.getMenu();
		menu.add(0, 0, 0, R.string.import_map);
		menu.add(1, 1, 1, R.string.import_mcworld);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == 0) {
						// Lists worlds from the game's world folder, none if it is absent. Each
						// card is titled from levelname.txt.
						File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/minecraftWorlds/").listFiles();
						if (files == null) files = new File[0];
						ScrollView scrollView = new ScrollView(PackCreatorActivity.this);
						LinearLayout layout = new LinearLayout(PackCreatorActivity.this);
						scrollView.addView(layout);
						layout.setOrientation(LinearLayout.VERTICAL);
						for (File file:files) {
							try {
								CardView cardview = getItemView(PackUtils.readtext(file + "/levelname.txt")
																, file.getPath()
																, layout, R.mipmap.minecraft);
								cardview.setTag(file);
								// The R.id.content id sends taps on this card to onClick's first
								// branch, which adds the File in the tag as a MapPack.
								cardview.setId(R.id.content);
								cardview.setOnClickListener(PackCreatorActivity.this);
								layout.addView(cardview);
							} catch (IOException e) {
								toast(e);
							}
						}
						packdialog = new AlertDialog.Builder(PackCreatorActivity.this).setView(scrollView).show();
					} else {
						chooseFile(PickMCWorld);
					}
					return true;
				}
			});
		popupMenu.show();
	}

	public void addMod(View view) {
		chooseFile(PickJS);
	}

	public void addApk(View view) {
		chooseFile(PickAPK);
	}

	public void addTexture(View view) {
		chooseFile(PickTexture);
	}

	/**
	 * Asks for a path and adds it as a FilePack. On success the card is added and passed to
	 * onClick as if it had been tapped. Any exception shows its message on the input field and
	 * keeps the dialog open.
	 */
	public void addFile(View view) {
		final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_edittext_dialog, null);
		final TextInputLayout input = (TextInputLayout) layout.findViewById(R.id.input);
		final EditText edit = input.getEditText();
		edit.setText("");
		input.setHint(getString(R.string.originFile));
		edit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		final AlertDialog subDialog = new AlertDialog.Builder(this).setView(layout).create();
		layout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						Pack.FilePack item = pack.new FilePack(new File(edit.getText().toString()));
						pack.saveChanges();
						View view = getItemView(item.getName(), fileList, R.mipmap.plugin , PackCreatorActivity.this);
						view.setTag(item);
						view.setOnClickListener(PackCreatorActivity.this);
						fileList.addView(view);
						PackCreatorActivity.this.onClick(view);
						subDialog.dismiss();
					} catch (Exception e) {
						input.setError(e.getMessage());
					}
				}
			});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					subDialog.dismiss();
				}
			});
		subDialog.show();
	}

	public void addReference(View v) {
		// SearchReturnActivity is expected to return "id" and "title" extras, which the PickPack
		// branch reads.
		startActivityForResult(new Intent(this, SearchReturnActivity.class), PickPack);
	}

	/**
	 * Accepts any MIME type; the suffix check happens later in onActivityResult. If no app can
	 * handle the chooser, a toast is shown instead.
	 */
	public void chooseFile(int request) { 
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*"); 

		try { 
			startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的文件"), request); 
		} catch (ActivityNotFoundException ex)  { 
			Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show(); 
		} 
	} 

	/**
	 * Three ids reach this method: content (a world card from addMap), card (an item card, which
	 * opens its property dialog) and delete (the delete icon, whose parent card carries the
	 * PackItem tag).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.content:
				try {
					File f = (File)v.getTag();
					Pack.MapPack item = pack.new MapPack(f);
					View view = getItemView(item.getName(), mapList, R.mipmap.map_dark, this);
					view.setTag(item);
					view.setOnClickListener(this);
					mapList.addView(view);
					packdialog.dismiss();

					pack.saveChanges();
				} catch (Exception e) {
					Snackbar.make(publishLayout, "Load Failed" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
				} 
				break;
			case R.id.card:
				Pack.PackItem i = (Pack.PackItem)v.getTag();
				int t = i.getType();
				// The labels, types and tags are chosen by item type. Tag 0 holds that type, which
				// is never -1, so the edit goes to the item branch of onPropertyEdited.
				new PropertyEditDialog(this, getPackPropertiesNames(t), Pack.getPropertiesType(t), Pack.getPropertiesTags(t))
					.setListener(this)
					.setTag(0, i.getType())
					.setTag(1, i)
					.setSavedData(i.getProperties())
					.show();
				break;

			case R.id.delete:
				clickedcard = (View)v.getParent();
				final Pack.PackItem deletingItem = (Pack.PackItem)clickedcard.getTag();
				final int itemtype = deletingItem.getType();
				// The item is removed from the pack at once. The card shrinks over 200 ms and is
				// then taken out of its type's list after the same delay; itemtype is captured
				// beforehand so the Runnable can find that list.
				deletingItem.delete();

				ObjectAnimator.ofFloat(clickedcard, "scaleY", 1f, 0).setDuration(200).start();
				new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {

							getItemList(itemtype).removeView(clickedcard);
						}
					}, 200);

				break;
		}

	}
	View clickedcard;
	@Override
	public void onPropertyEdited(PropertyEditDialog p, int index, Object content) throws Exception {
		// Tag 0 is -1 for the three pack-level version dialogs and the item type otherwise. After
		// a pack-level edit, the three version labels are refreshed with the same non-empty check
		// as setUpInfoCard.
		switch ((int) p.getTag(0)) {
			case -1:
				pack.setProperty(this, index, content);
				pack.saveChanges();

				Object[] properties = pack.getProperties();
				if (properties[0] != null && !properties[0].equals(""))
					((TextView)findViewById(R.id.min_bl_version)).setText((String)properties[0]);

				if (properties[1] != null && !properties[1].equals(""))
					((TextView)findViewById(R.id.min_mc_version)).setText((String)properties[1]);

				if (properties[2] != null && !properties[2].equals(""))
					((TextView)findViewById(R.id.max_mc_version)).setText((String)properties[2]);
				break;
			default:
				((Pack.PackItem)p.getTag(1)).setItemProperty(this, index, content);
				pack.saveChanges();
		}
	}

	/**
	 * The large card used in the world picker. The second line shows `type`, which addMap fills
	 * with the world's folder path.
	 */
	public CardView getItemView(String name, String type, ViewGroup father, int icon) {
		CardView  cardview = (CardView) getLayoutInflater().inflate(R.layout.view_pack_item, father, false);
		((ImageView) cardview.findViewById(R.id.user_icon)).setImageResource(icon);
		((TextView)cardview.findViewById(R.id.type)).setText(type);
		((TextView)cardview.findViewById(R.id.name)).setText(name);
		return cardview;
	}

	/**
	 * The small card for list items. Its delete icon is made visible and wired to `onclick`, and
	 * its layout params are replaced with full width and zero margins.
	 */
	public LinearLayout getItemView(String name, ViewGroup father, int icon, View.OnClickListener onclick) {
		LinearLayout  cardview = (LinearLayout)getLayoutInflater().inflate(R.layout.view_pack_item_small, father, false);
		((ImageView) cardview.findViewById(R.id.user_icon)).setImageResource(icon);
		ImageView i  = (ImageView) cardview.findViewById(R.id.delete);
		i.setVisibility(View.VISIBLE);
		i.setOnClickListener(onclick);
		((TextView)cardview.findViewById(R.id.name)).setText(name);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		cardview.setLayoutParams(lp);
		return cardview;
	}

	/**
	 * Type codes: 0 js, 1 map, 3 texture, 4 apk, 5 file, 6 reference. Code 2 and unknown codes
	 * fall through to the setting icon. getPackPropertiesNames and getItemList use the same codes,
	 * so the three switches must be changed together.
	 */
	public int getPackIcon(int id) {
		switch (id) {
			case 0:
				return R.mipmap.js_dark;
			case 1:
				return R.mipmap.map_dark;
			case 3:
				return R.mipmap.texture;
			case 4:
				return R.mipmap.ic_launcher;
			case 5:
				return R.mipmap.folder_move;
			case 6:
				return R.mipmap.share_variant_dark;
		}
		return R.mipmap.setting;
	}


	public String[] getPackPropertiesNames(int type) {
		switch (type) {
			case 0:
				return jsPropertyNames;
			case 1:
				return mapPropertyNames;
			case 3:
				return texPropertyNames;
			case 4:
				return apkPropertyNames;
			case 5:
				return filePropertyNames;
			case 6:
				return packReferencePropertyNames;
		}
		// Unknown types return null, which is passed on as the label array.
		return null;
	}

	public LinearLayout getItemList(int type) {
		switch (type) {
			case 0:
				return modList;
			case 1:
				return mapList;
			case 3:
				return textureList;
			case 4:
				return apkList;
			case 5:
				return fileList;
			case 6:
				return referenceList;
		}
		// Unknown types get a new detached layout, so their cards are built but never shown.
		return new LinearLayout(this);
	}

	/**
	 * Each branch acts only on RESULT_OK. A wrong suffix throws a plain Exception that the outer
	 * catch turns into a long toast. Accepted suffixes: js/modpkg, zip/mcpack/mcaddon, apk,
	 * mcworld/mctemplate. The super call runs after the switch in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				case PickJS:
					if (resultCode == RESULT_OK) {
						File f = new File(PackUtils.getPathFromUri(data.getData(), this));
						if (PackUtils.getFileSuffix(f).equals("js") || PackUtils.getFileSuffix(f).equals("modpkg")) {

							Pack.JS item = pack.new JS(f);
							View view = getItemView(item.getName(), modList, R.mipmap.js_dark, this);
							view.setTag(item);
							view.setOnClickListener(this);
							modList.addView(view);

							pack.saveChanges();
						} else
							throw new Exception();
					}
					break;
				case PickTexture:
					if (resultCode == RESULT_OK) {
						File f = new File(PackUtils.getPathFromUri(data.getData(), this));
						String suffix = PackUtils.getFileSuffix(f);
						if (suffix.equals("zip") || suffix.equals("mcpack") || (suffix.equals("mcaddon"))) {

							Pack.Texture item = pack.new Texture(f);
							View view = getItemView(item.getName(), textureList, R.mipmap.map_dark, this);
							view.setTag(item);
							view.setOnClickListener(this);
							textureList.addView(view);

							pack.saveChanges();
						} else
							throw new Exception();
					}
					break;
				case PickAPK:
					if (resultCode == RESULT_OK) {
						Log.e("ori", data.getData().toString());
						String p = PackUtils.getPathFromUri(data.getData(), this);
						File f = new File(p);
						Log.e("apk", p);
						if (PackUtils.getFileSuffix(f).equals("apk")) {
							Pack.APK item;
							item = pack.new APK(this, f);
							View view = getItemView(item.getName(), apkList, R.mipmap.ic_launcher, this);
							view.setTag(item);
							view.setOnClickListener(this);
							apkList.addView(view);
							pack.saveChanges();
						} else
							throw new Exception();
					}
					break;
				case PickThemePic:
					if (resultCode == RESULT_OK) {
						Uri pickuri = data.getData();
						String picturePath = PackUtils.getPathFromUri(pickuri, this);
						// Uses the first free number: if themePic-1 and themePic-2 exist, the
						// picture is compressed into themePic-3.
						int i = 1;
						String path = dataModel.getLocalDir(position).getPath() + "/themePic-";
						while (new File(path + i).exists()) i++;
						try {
							ImageUtils.compressPicture(picturePath, path + i, 1440, 3000, 60);
							themePicAdded();
						} catch (Exception e) {
							toast(e);
						}
					}
					break;
				case PickPack:
					if (resultCode == RESULT_OK) {
						String id = data.getStringExtra("id");
						String title = data.getStringExtra("title");
						Pack.PackReference item = pack.new PackReference(id, title);
						View view = getItemView(item.getName(), referenceList, R.mipmap.map_dark, this);
						view.setTag(item);
						view.setOnClickListener(this);
						referenceList.addView(view);
						pack.saveChanges();
					}
					break;
				case PickMCWorld:
					if (resultCode == RESULT_OK) {
						File f = new File(PackUtils.getPathFromUri(data.getData(), this));
						if (PackUtils.getFileSuffix(f).equals("mcworld") || PackUtils.getFileSuffix(f).equals("mctemplate")) {
							Pack.MapPack item = pack.new MapPack(f);
							View view = getItemView(item.getName(), mapList, R.mipmap.map_dark, this);
							view.setTag(item);
							view.setOnClickListener(this);
							mapList.addView(view);
							pack.saveChanges();
						} else
							throw new Exception();
					}
					break;

			}
		} catch (Exception e) {
			Toast.makeText(this, "操作失败!" + e, Toast.LENGTH_LONG).show();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 1 (help) and 2 (delete) are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "Help")
			.setIcon(R.mipmap.idea)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 2, 0, R.string.delete)
			.setIcon(R.mipmap.delete_white)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				startActivity(new Intent(this, WebViewActivity.class)
							  .setData(Uri.parse("file:///android_asset/pack_creator_help.html")));
				break;
			case 2:
				new AlertDialog.Builder(this).setTitle(R.string.delete_assurance).setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface d, int i) {
							// The activity finishes and the entry is then removed from dataModel
							// by position.
							finish();
							dataModel.delete(position);
						}

					}).setNegativeButton(R.string.cancel, null).show();
				break;
			// This id comes from the up button enabled in onCreate.
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	/**
	 * The same confirm-and-delete as the menu item, for a button in a layout.
	 */
	public void delete(View v) {
		new AlertDialog.Builder(this).setTitle(R.string.delete_assurance).setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface d, int i) {
					finish();
					dataModel.delete(position);
				}

			}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * A fixed three-page adapter over pagerViews that reuses the prebuilt views. getItemPosition
	 * returns a view's index so pages keep their place, and POSITION_NONE for an unknown object.
	 */
	class PagerAdapter extends android.support.v4.view.PagerAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {

				case 0:
					return getString(R.string.pack_info);
				case 1:
					return getString(R.string.pack_content);
				case 2:
					return getString(R.string.pack_publish);
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent. destroyItem removes the page before it can be added
			// again here; otherwise addView would throw.
			container.addView(pagerViews[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return pagerViews[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pagerViews[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			for (int i = 0; i < pagerViews.length; i++)
				if (object == pagerViews[i])
					return i;
			return POSITION_NONE;
		}
	}
}
