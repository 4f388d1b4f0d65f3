/*
 * Lists and manages downloaded items kept under MCPE+/Download on external storage. Each item has
 * a folder named by its id that holds cache.json metadata, and the downloaded archive sits beside
 * that folder as "<id>-1". refresh rebuilds jsonArray from those cache files and prunes stray
 * folders. install and uninstall look inside the archive to decide how to apply or remove it for
 * each category, using PackUtils, BlockLauncher, ScriptAction and Pack. setState writes the load
 * state back into cache.json, which is how it survives the next refresh, and delete removes the
 * files and the entry.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.utils.BlockLauncher;
import plus.mcpe.mcpe_plus.utils.LoadedResourcesReader;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.Pack;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.ScriptAction;

public class DataModelLocalImpl extends DataModelImpl{

	protected BmobUser user;
	/**
	 * Scans the disk synchronously through refresh(true) before registering under the category
	 * name plus "_"; the category also filters which cache files are listed.
	 */
	public DataModelLocalImpl(Activity context,BmobUser user,String category) {
		super(new JSONArray(),context);
		this.user = user;
		name = category;
		refresh(true);
		SuperDataModelDatabase.addMap(DataModel.class,name+"_",this);
	}

	/**
	 * Wraps a ready array; no scan and no registration happen.
	 */
	public DataModelLocalImpl(Activity mContext, JSONArray array) {
		super(array, mContext);
	}

	@Override
	public void refresh(final boolean fromCache) {
		notifyStartRefresh();

		File sd = Environment.getExternalStorageDirectory();
		final File d = new File(String.format("%s/MCPE+/Download",sd.getPath()));
		// Creates the folder on first use so listFiles below has something to read.
		if(!d.exists())
			d.mkdirs();
		File[] directories = d.listFiles();
		// null when the folder cannot be read, e.g. without the storage permission
		if (directories == null) {
			doNotify(false);
			return;
		}
		JSONArray array = new JSONArray();
		for(final File file:directories) {
			// Folders with a cache.json are listed, non-empty ones without it are kept only if a
			// loaded texture refers to them, and empty ones are deleted; plain files are ignored.
			if(file.isDirectory()) {
				File cache = new File(file.getPath()+"/cache.json");
				if(cache.exists()) {
					try {
						JSONTokener tokener = new JSONTokener(PackUtils.readtext(cache.getPath()));
						JSONObject object = new JSONObject(tokener);
						// An empty category name lists every item; a cache file without "category"
						// throws and that item is skipped.
						if (object.getString("category").equals(name) || name.equals(""))
							array.put(object);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(file.list().length != 0){
					// Directories without a cache are kept only while a loaded texture pack refers to them
					boolean isResolved = false;
					try {
						String id = file.getName();
						// Only the folder name is matched, by substring against both lists from
						// getTextures: folder "12" stays if any entry contains "12", such as
						// ".../12/pack.zip". A read failure leaves the folder in place.
						String[] textures = new LoadedResourcesReader().getTextures(false);
						String[] skins = new LoadedResourcesReader().getTextures(true);
						for (String texture : textures) if (texture.contains(id)) { isResolved = true; break;}
						for (String skin : skins) if (skin.contains(id)) { isResolved = true; break;}
						if (!isResolved) PackUtils.deleteFile(file);
					} catch (IOException | JSONException ignored) {
					}
				}
				else
					PackUtils.deleteFile(file);
			}
		}
		// The list is replaced in one step after the scan, so entries whose folders were removed
		// on disk disappear.
		jsonArray = array;
		doNotify(true);
	}

	public void getStars(int position, OtherUtils.AsyncValue<Integer> value) {

	}


	/**
	 * Skins always report an empty state; other items report the stored "state" or the default
	 * text, which is also what a bad position gives.
	 */
	public String getState(int position) {
		String string = "未加载";
		try {
			string = getCategory(position).equals("Skins") ? "" :
					((jsonArray.getJSONObject(position).has("state")) ? jsonArray.getJSONObject(position).getString("state") :  "未加载");
		}catch (Exception e){
		}
		return string;
	}

	/**
	 * Rewrites the whole entry into cache.json so the state is read back by the next refresh; a
	 * failure is shown as a toast, possibly after the in-memory change was already made.
	 */
	public void setState(int position,String state) {
		try {
			jsonArray.getJSONObject(position).put("state",state);
			PackUtils.savetext(getLocalDir(position).getPath()+"/cache.json",
					jsonArray.getJSONObject(position).toString());
		} catch (Exception e) {
			Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
		}
	}

	public File getLocalFile(int position) {
		// The archive sits next to the item's folder, not inside it: id "abc" gives Download/abc-1
		// while getLocalDir gives Download/abc.
		return new File(Environment.getExternalStorageDirectory().getPath() + "/MCPE+/Download/"+getId(position)+"-1");
	}

	public File getLocalDir(int position) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/MCPE+/Download/"+getId(position));
	}

	/**
	 * Returns true after installing and marking the item loaded, and false after a toast when the
	 * archive is missing or any step throws. Categories other than Maps, Mods, Skins and Textures
	 * install nothing but are still marked loaded.
	 */
	public boolean install(final Activity contextThemeWrapper, final int position) throws Exception{
		try {
			File file = getLocalFile(position);
			String modtype = ".js";
			if (!file.exists()) {
				toast(contextThemeWrapper, "文件已损坏，请在删除后重新下载");
				return false;
			}
			try {
				// The archive's entries decide the mod type, with a later matching entry
				// overriding an earlier one; a file that is not a zip makes ZipFile throw, the
				// exception is ignored and the type stays ".js".
				ZipFile zipFile = new ZipFile(file);
				Enumeration enumeration = zipFile.entries();
				while (enumeration.hasMoreElements()) {
					String tempFilePath = ((ZipEntry) enumeration.nextElement()).getName();
					if (tempFilePath.contains("AndroidManifest.xml")) {
						modtype = ".apk";
					} else if (tempFilePath.contains("manifest.json")) {
						modtype = ".modpkg";
					} else if (tempFilePath.contains("pack.json")) {
						// A pack.json entry wins outright: the archive is unpacked into the item's
						// folder and handed to Pack, whose result decides the return value without
						// the category steps below.
						PackUtils.unzipResPack(zipFile, getLocalDir(position).getPath());
						Pack pack = new Pack(getLocalDir(position).getPath());
						if (!pack.install(contextThemeWrapper, this, new ScriptAction(), new Pack.InstallFailedMessage()))
							return false;
						setState(position, "已加载");
						return true;
					}
				}
			} catch (Exception ignored) {
			}
			if (getCategory(position).equals("Maps"))
				PackUtils.loadMap(getLocalFile(position).getPath());
			else {
				if (getCategory(position).equals("Mods")) {
					// The copy is named by title and detected type, e.g. title "Guns" with an
					// AndroidManifest.xml entry becomes abc/Guns.apk; uninstall rebuilds this same
					// path to delete it.
					String dir = getLocalDir(position) + "/" + getTitle(position) + modtype;
					PackUtils.copyFile(getLocalFile(position).getPath(), dir);
					if (modtype.equals(".apk"))
						BlockLauncher.installAddon(contextThemeWrapper, Uri.parse(dir));
					else {
						BlockLauncher.importScript(contextThemeWrapper, Uri.parse(dir));
						// Script mods are also queued by file name in ScriptAction, and commit
						// applies the queued change.
						new ScriptAction().addJStoLoad(getTitle(position) + modtype,
								BlockLauncher.checkPackageName(contextThemeWrapper,
										"net.zhuoweizhang.mcpelauncher.pro")).commit();
					}
				} else {
					if (getCategory(position).equals("Skins")) {
						// Overwrites custom.png under games/com.mojang/minecraftpe; the dialog is
						// posted to the UI thread because install may run off it.
						PackUtils.copyFile(getLocalFile(position).getPath(),
								Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/minecraftpe/custom.png");
						contextThemeWrapper.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(contextThemeWrapper).setTitle("您需要在游戏中切换皮肤")
										.setMessage("点击设置->第二栏->自定义皮肤->MCPE+皮肤选择器 即可加载")
										.setNegativeButton(R.string.confirm, null).show();
							}
						});
					} else if (getCategory(position).equals("Textures")) {
						// Textures are copied as <title>.zip inside the item's folder, and that
						// path is what gets queued for loading and later for deletion.
						String dir = getLocalDir(position).getPath() + "/" + getTitle(position) + ".zip";
						PackUtils.copyFile(getLocalFile(position).getPath(), dir);
						BlockLauncher.setTexturePack(contextThemeWrapper, Uri.parse(dir));
						new ScriptAction().addTextureToLoad(dir, BlockLauncher.checkPackageName(contextThemeWrapper, "net.zhuoweizhang.mcpelauncher.pro")).commit();
					}
				}
			}
		}catch (Exception e){
			toast(contextThemeWrapper, e.toString());
			return false;
		}
		setState(position,"已加载");
		return true;
	}

	/**
	 * Does nothing when the archive is gone; otherwise it reverses install and marks the item
	 * unloaded.
	 */
	public void uninstall(final Activity contextThemeWrapper, final int position) throws Exception{

		File file = getLocalFile(position);
		if(file.exists()){
			ZipFile zipFile = null;
			// The extension install gave the mod's copy: .apk, .modpkg or .js
			String modtype = ".js";
			// Repeats install's scan so modtype matches the name of the mod copy made then; a
			// pack.json entry instead unpacks into the Download folder, lets Pack uninstall and
			// returns at once.
			try {
				zipFile = new ZipFile(file);
				Enumeration enumeration = zipFile.entries();
				while (enumeration.hasMoreElements()){
					String tempFilePath = ((ZipEntry)enumeration.nextElement()).getName();
					if(tempFilePath.contains("pack.json")) {
						PackUtils.unzip(file.getPath(),getLocalDir(position).getParent());
						Pack pack = new Pack(getLocalDir(position).getPath());
						pack.uninstall(contextThemeWrapper, this, new ScriptAction(), new Pack.InstallFailedMessage());
						setState(position,"未加载");
						return;
					}
					else if(tempFilePath.contains("AndroidManifest.xml")) {
						modtype = ".apk";
					}
					else if(tempFilePath.contains("manifest.json")) {
						modtype = ".modpkg";
					}
				}
				zipFile.close();
			}catch (Exception ignored){
			}
			if(getCategory(position).equals("Maps")){
				String filePath;
				zipFile = new ZipFile(file);
				Enumeration enumeration = zipFile.entries();
				// Only the first top-level entry is taken as the world folder: "MyWorld/" splits
				// into one part and selects minecraftWorlds/MyWorld, while "MyWorld/level.dat" has
				// two parts and is passed over. An archive without such an entry deletes nothing.
				while (enumeration.hasMoreElements()){
					filePath = ((ZipEntry)enumeration.nextElement()).getName();
					String[] spPath = filePath.split("/");
					// The top-level entry is the world folder name
					if(spPath.length < 2){
						File worlds = new File(Environment.getExternalStorageDirectory().getPath()+"/games/com.mojang/minecraftWorlds/");
						File world = new File(worlds, filePath);
						// Skips names such as "../other" whose canonical path leaves the worlds
						// folder.
						if (isInside(worlds, world))
							PackUtils.deleteFile(world);
						break;
					}
				}
				zipFile.close();
			}
			else if(getCategory(position).equals("Mods")){
				// Deletes the title-plus-type copy and queues the same name for removal in
				// ScriptAction.
				PackUtils.deleteFile(new File(getLocalDir(position)+"/"+getTitle(position)+modtype));
				new ScriptAction().addJStoDelete(getTitle(position)+modtype,
						BlockLauncher.checkPackageName(contextThemeWrapper,"net.zhuoweizhang.mcpelauncher.pro")).commit();
			}
			else if(getCategory(position).equals("Skins")){
				// Only a dialog is shown; custom.png is left in place.
				new AlertDialog.Builder(contextThemeWrapper).setTitle("您需要在游戏中切换皮肤")
						.setNegativeButton(R.string.confirm,null).show();
			}
			else if(getCategory(position).equals("Textures")){
				String dir = getLocalDir(position)+"/" +getTitle(position)+ ".zip";
				// The queued path must equal the one install queued; the copied zip itself is not
				// deleted here.
				new ScriptAction().addTextureToDelete(dir,
						BlockLauncher.checkPackageName(contextThemeWrapper,"net.zhuoweizhang.mcpelauncher.pro")).commit();
			}
			setState(position,"未加载");
		}
	}

	// install runs on worker threads as well as on the UI thread
	private static void toast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static boolean isInside(File base, File file) throws IOException {
		// The trailing separator keeps a sibling such as /worlds2/x from counting as inside
		// /worlds.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * For Textures only cache.json is removed, so the folder stays and the next refresh keeps it
	 * only while a loaded texture refers to it. The archive and a file of the same name with an
	 * extra "-" are removed in every case.
	 */
	public void delete(int position) {
		if(!getCategory(position).equals("Textures"))
			PackUtils.deleteFile(getLocalDir(position));
		else
			PackUtils.deleteFile(new File(getLocalDir(position).getPath()+"/cache.json"));
		PackUtils.deleteFile(getLocalFile(position));
		PackUtils.deleteFile(new File(getLocalFile(position).getPath()+"-"));
		// Rebuilds the list without the entry: length 4 and position 1 give old items 0, 2 and 3
		// at indexes 0, 1 and 2.
		JSONArray array = new JSONArray();
		for (int i = 0; i < position; i++){
			try {
				array.put(i, jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
			}
		}
		for (int i = position + 1; i < jsonArray.length(); i++){
			try {
				array.put(i - 1, jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
			}
		}
		jsonArray = array;
	}

	@Override
	public String getImageUri(int position) {
		// Falls back to the item's local themePic-1 only when the inherited value is empty; the
		// "ha" parameter holds the current time in milliseconds, so each call gives a different
		// URI.
		String image = super.getImageUri(position);
		if(image.equals("")) {
			if (new File(getLocalDir(position).getPath() + "/themePic-1").exists())
				image = Uri.fromFile(new File(getLocalDir(position).getPath() + "/themePic-1"))
						.buildUpon().appendQueryParameter("ha", "" + new Date().getTime()).toString();
			else
				image = "";
		}
		return image;
	}

	@Override
	public List<String> getImageUrls(int position) {
		// Items not marked isLocalPack use the inherited list when "hasGetImgUrls" is true; a
		// missing flag throws and is ignored. Otherwise the inherited list is kept unless a local
		// themePic-1 exists, the list is empty or its first entry is "".
		if(!jsonArray.optJSONObject(position).optBoolean("isLocalPack",false)) {
			try {
				if (jsonArray.getJSONObject(position).getBoolean("hasGetImgUrls"))
					return super.getImageUrls(position);
			} catch (JSONException ignored) {
			}
			List<String> list = super.getImageUrls(position);
			if (new File(getLocalDir(position).getPath() + "/themePic-1").exists() || list.size() == 0
					|| list.get(0).equals("")) {
				list.clear();
			} else return list;
		}
		List<String> newList = new ArrayList<>();
		// Local pictures are collected from themePic-1 upward and stop at the first missing
		// number: files 1, 2 and 4 give two URIs.
		int i = 1;
		String path = getLocalDir(position).getPath() + "/themePic-";
		while (new File(path + i).exists()) {
			newList.add(Uri.fromFile(new File(path + i)).toString());
			i++;
		}
		return newList;
	}
}
