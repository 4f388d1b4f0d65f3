/*
 * Installs and removes content packs from zip archives, and holds the zip, file and small platform
 * helpers they need. load extracts a pack into its own folder and reads pack.json there. For each
 * category key found, it walks the listed relative paths and dispatches each one by category.
 * uninstall reads the same pack.json from the already-extracted folder and dispatches removals.
 * Extraction paths pass through entryTarget, which rejects any entry that resolves outside its
 * destination, and init sets the shared extendDir at the start of both load and uninstall.
 */
package plus.mcpe.mcpe_plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;

public final class PackUtils {
	/**
	 * Assigned only by init, so it stays null until load or uninstall has run at least once.
	 */
	public static String extendDir;
	/**
	 * Keys looked up in pack.json; each maps to a JSON array of paths relative to the pack's
	 * extraction folder.
	 */
	public static final String INDEX_ADDON = "apk", INDEX_TEXTURE = "texture", INDEX_JS = "script", INDEX_SKIN = "skin", INDEX_FILE = "file", INDEX_MAP = "map";

	/****map****/
	public static void loadMap(String zip) throws IOException {
		// Extracts the whole archive straight into the game's worlds folder on external storage,
		// so each top-level folder in the zip becomes a world folder there.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/minecraftWorlds/";
		unzip(zip, dir);
	}

	public static void deleteMap(String file) {
		// file is a name relative to the worlds folder; deleteFile removes it recursively when it
		// is a directory.
		deleteFile(new File(Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/minecraftWorlds/" + file));
	}

	/*****all-pack****/
	public static void load(Activity mContext, DataModelLocalImpl dma, int index) throws IOException, JSONException, ExecutionException {
		// Both the archive and its extraction folder come from the local data model at the same
		// index.
		load(mContext, dma.getLocalFile(index).getPath(), dma.getLocalDir(index).getPath());
	}

	public static void load(Activity mContext, String pack, String outDir) throws IOException, JSONException, ExecutionException {
		init(mContext);
		unzip(pack, outDir);
		// readtext returns an empty string for a missing pack.json, and the JSONObject constructor
		// throws JSONException on it, so a pack without this file stops right after extraction.
		final JSONObject jsonObj = new JSONObject(PackUtils.readtext(outDir + "/pack.json"));
		// Categories run in this fixed order (addons, textures, plain files, scripts, skin, maps),
		// and an exception in one skips all later ones.
		process(mContext, outDir, jsonObj, INDEX_ADDON);
		process(mContext, outDir, jsonObj, INDEX_TEXTURE);
		process(mContext, outDir, jsonObj, INDEX_FILE);
		process(mContext, outDir, jsonObj, INDEX_JS);
		process(mContext, outDir, jsonObj, INDEX_SKIN);
		process(mContext, outDir, jsonObj, INDEX_MAP);
	}

	public static void uninstall(Activity mContext, DataModelLocalImpl dma, final int position) throws IOException, JSONException, ExecutionException {
		uninstall(mContext, dma.getLocalDir(position).getPath());
	}

	public static void uninstall(Activity mContext, String outDir) throws IOException, JSONException, ExecutionException {
		init(mContext);
		// pack.json is read from the extracted folder, so uninstall needs that folder to still
		// exist; the archive itself is never opened here.
		final JSONObject jsonObj = new JSONObject(PackUtils.readtext(outDir + "/pack.json"));
		// Same order as load; the addon, plain-file and skin categories are walked but dispatch
		// nothing.
		process_delete(mContext, outDir, jsonObj, INDEX_ADDON);
		process_delete(mContext, outDir, jsonObj, INDEX_TEXTURE);
		process_delete(mContext, outDir, jsonObj, INDEX_FILE);
		process_delete(mContext, outDir, jsonObj, INDEX_JS);
		process_delete(mContext, outDir, jsonObj, INDEX_SKIN);
		process_delete(mContext, outDir, jsonObj, INDEX_MAP);
	}

	/**
	 * Does nothing when the key is absent. Otherwise each element is joined to outDir with a
	 * slash, e.g. outDir "/sdcard/p" and element "tex/a.png" give "/sdcard/p/tex/a.png", and is
	 * handled by category.
	 */
	private static void process(Activity mContext, String outDir, JSONObject jsonObj, String name) throws JSONException, IOException, ExecutionException {
		if (jsonObj.has(name)) {
			JSONArray arr = jsonObj.getJSONArray(name);
			int max = arr.length();
			// One ScriptAction serves the whole category and is committed after every element, not
			// once at the end.
			ScriptAction sc = new ScriptAction();
			for (int i = 0; i < max; i++) {
				final String on = outDir + "/" + arr.getString(i);
				switch (name) {
				case INDEX_ADDON:
					BlockLauncher.installAddon(mContext, Uri.parse(on));
					break;
				// Entries under the file key stay where extraction put them.
				case INDEX_FILE:
					break;
				case INDEX_JS:
					BlockLauncher.importScript(mContext, Uri.parse(on));
					break;
				case INDEX_SKIN:
					// Every skin entry overwrites the same custom.png, so with several entries the
					// last one listed remains.
					PackUtils.copyFile(on, Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/minecraftpe/custom.png");
					break;
				case INDEX_TEXTURE:
					// Each texture is queued twice, once with true and once with false.
					sc.addTextureToLoad(on, true);
					sc.addTextureToLoad(on, false);
					break;
				case INDEX_MAP:
					// Each listed map is itself a zip and is extracted into the worlds folder.
					loadMap(on);
					break;
				}
				sc.commit();
			}
		}
	}

	private static void process_delete(Activity mContext, String outDir, JSONObject jsonObj, String name) throws JSONException, IOException, ExecutionException {
		if (jsonObj.has(name)) {
			JSONArray arr = jsonObj.getJSONArray(name);
			int max = arr.length();
			ScriptAction sc = new ScriptAction();
			for (int i = 0; i < max; i++) {
				final String on = outDir + "/" + arr.getString(i);
				switch (name) {
				case INDEX_SKIN:
				case INDEX_ADDON:
				case INDEX_FILE:
					break;
				case INDEX_JS:
					sc.addJStoDelete(on, true);
					sc.addJStoDelete(on, false);
					break;
				case INDEX_TEXTURE:
					sc.addTextureToDelete(on, true);
					sc.addTextureToDelete(on, false);
					break;
				case INDEX_MAP:
					// Only the last path component is used, so an entry "maps/World.zip" deletes
					// the item named "World.zip" in the worlds folder.
					deleteMap(new File(on).getName());
					break;
				}
				sc.commit();
			}
		}
	}

	/**
	 * Suffix match in archive order: "pack.json" matches "a/pack.json" and also "xpack.json";
	 * returns null when nothing matches.
	 */
	public static ZipEntry getZipentry(ZipFile zip, String fileName) {
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry s = entries.nextElement();
			if (s.getName().endsWith(fileName))
				return s;
		}
		return null;
	}

	/**
	 * Reads one entry fully into memory and decodes it as UTF-8, so it is meant for small text
	 * entries.
	 */
	public static String unzip(ZipFile zip, ZipEntry ze) throws IOException {
		InputStream in = zip.getInputStream(ze);
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int byteRead;
		while ((byteRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, byteRead);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Extracts only entries whose names start with ze's name, with that prefix removed: for ze
	 * "res/", the entry "res/img/a.png" lands at outPath/img/a.png. The ZipFile stays open for the
	 * caller.
	 */
	public static void unzip(ZipFile zip, ZipEntry ze, String outPath) throws IOException {
		File zipRoot = new File(outPath);
		if (!zipRoot.exists()) zipRoot.mkdirs();
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			// A plain string prefix test, so a ze named "res" would also match "resources/...".
			if (!entry.getName().startsWith(ze.getName())) continue;
			// entryTarget throws IOException when the stripped name resolves outside outPath, for
			// example through ".." segments.
			File x = entryTarget(zipRoot, new File(zipRoot, entry.getName().substring(ze.getName().length(), entry.getName().length())));
			if (entry.isDirectory()) {
				x.mkdirs();
				continue;
			} else {
				File tar = x.getParentFile();
				if (!tar.exists()) {
					if (!tar.mkdirs()) throw new IOException("Couldn't Create Directory.");
				}
			}
			InputStream is = zip.getInputStream(entry);
			FileOutputStream fos = new FileOutputStream(x);
			byte[] buffer = new byte[1024];
			int br = 0;
			while ((br = is.read(buffer)) != -1) {
				fos.write(buffer, 0, br);
			}
			is.close();
			fos.close();
		}
	}

	public static void unzip(String zip, String outPath) throws IOException {
		ZipFile zfi = new ZipFile(zip);
		File zipRoot = new File(outPath);
		if (!zipRoot.exists()) zipRoot.mkdirs();
		for (Enumeration<? extends ZipEntry> entries = zfi.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			// The check runs before anything is written for this entry, so a rejected entry stops
			// extraction midway and leaves earlier entries on disk.
			File x = entryTarget(zipRoot, new File(zipRoot, entry.getName()));
			if (entry.isDirectory()) {
				x.mkdirs();
				continue;
			} else {
				// The parent folder is created on demand, because entries can appear without their
				// directory entries.
				File tar = x.getParentFile();
				if (!tar.exists()) {
					if (!tar.mkdirs()) throw new IOException("Couldn't Create Directory.");
				}
			}
			InputStream is = zfi.getInputStream(entry);
			FileOutputStream fos = new FileOutputStream(x);
			byte[] buffer = new byte[1024];
			int br = 0;
			while ((br = is.read(buffer)) != -1) {
				fos.write(buffer, 0, br);
			}
			is.close();
			fos.close();
		}
		// This overload opened the archive itself, so it closes it here.
		zfi.close();
	}

	/**
	 * zfile is closed at the end, so the caller must not reuse it.
	 */
	public static void unzipResPack(ZipFile zfile, String outPath) throws IOException {// extracts every entry with its top-level folder stripped
		for (Enumeration<? extends ZipEntry> ent = zfile.entries(); ent.hasMoreElements();) {
			ZipEntry zipEntry = ent.nextElement();
			InputStream in = zfile.getInputStream(zipEntry);
			byte[] buffer = new byte[1024];
			int byteRead;
			// indexOf("/", 1) finds the first slash after the first character, so
			// "pack/textures/a.png" with outPath "/x" gives "/x/textures/a.png". A name with no
			// such slash makes indexOf return -1, and substring then throws.
			String filePath = outPath + zipEntry.getName().substring(zipEntry.getName().indexOf("/", 1), zipEntry.getName().length());
			// The return value is discarded; the call is made only so it throws when the path
			// escapes outPath.
			entryTarget(new File(outPath), new File(filePath));
			if (zipEntry.isDirectory()) {
				new File(filePath).mkdirs();
				in.close();
				continue;
			}
			// The parent folder is taken as text up to the last slash of the built path.
			File dir = new File(filePath.substring(0, filePath.lastIndexOf('/')));
			if (!dir.exists()) {
				if (!dir.mkdirs()) throw new IOException("Couldn't Create Directory.");
			}
			FileOutputStream outStream = new FileOutputStream(filePath);
			while ((byteRead = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, byteRead);
			}
			in.close();
			outStream.close();
		}
		zfile.close();
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The target passes
	 * if it equals the root or starts with the root plus a separator, which stops a sibling such
	 * as "/out2" from passing for the root "/out".
	 */
	private static File entryTarget(File root, File target) throws IOException {
		String rootPath = root.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!targetPath.equals(rootPath) && !targetPath.startsWith(prefix))
			throw new IOException("Zip entry is outside of the target dir: " + target.getPath());
		return target;
	}

	/**
	 * Missing parent folders are created first, then any existing file is replaced; the text is
	 * encoded with the platform default charset.
	 */
	public static void savetext(String path, String text) throws IOException {
		File parent = new File(path).getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs()) {
				throw new IOException("Failed to create dir : " + path);
			}
		}
		FileOutputStream outStream = new FileOutputStream(path);
		outStream.write(text.getBytes());
		outStream.close();
	}

	/**
	 * A missing file gives an empty string rather than an exception. The buffer is sized by
	 * available() at open time, and the bytes are decoded as UTF-8.
	 */
	public static String readtext(String path) throws IOException {
		if (!new File(path).exists()) return "";
		FileInputStream in = new FileInputStream(path);
		int l = in.available();
		byte[] buffer = new byte[l];
		int readCount = 0;
		while (readCount < l) {
			int speRead = in.read(buffer, readCount, l - readCount);
			readCount += speRead;
		}
		String text = new String(buffer, "UTF-8");
		in.close();
		return text;
	}

	/**
	 * Directories go to copyFolder; a file is copied through 4096-byte channel reads. IOExceptions
	 * raised during the copy are printed and not rethrown, so callers see only failures from
	 * opening the input or from closing.
	 */
	public static void copyFile(String oldPath, String newPath) throws FileNotFoundException, IOException {
		File oldfile = new File(oldPath);
		File newfile = new File(newPath);
		if (oldfile.isDirectory()) {
			copyFolder(oldPath, newPath);
			return;
		}
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inStream = new FileInputStream(oldfile);
			outStream = new FileOutputStream(newfile);
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			while (inChannel.read(buffer) != -1) {
				// flip limits the buffer to the bytes just read before the write, and clear resets
				// it for the next read.
				buffer.flip();
				outChannel.write(buffer);
				buffer.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) inStream.close();
			if (inChannel != null) inChannel.close();
			if (outStream != null) outStream.close();
			if (inStream != null) inStream.close();
		}
	}

	/**
	 * Recurses into subfolders, creating each destination folder first. Every exception is
	 * swallowed, so a partial copy ends silently.
	 */
	private static void copyFolder(String oldPath, String newPath) {
		try {
			(new File(newPath)).mkdirs();
			File a = new File(oldPath);
			String[] file = a.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}
				if (temp.isFile()) {
					copyFile(temp.getPath(), newPath + "/" + temp.getName());
				}
				if (temp.isDirectory()) {// 如果是子文件夹
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth first: children are removed before their folder, since a non-empty folder cannot be
	 * deleted. A missing path is ignored, and delete results are not checked.
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else {
				if (file.isDirectory()) {
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				file.delete();
			}
		}
	}

	/**
	 * Writes one archive. basePaths pairs with files by index, with null meaning the archive root,
	 * and it must be at least as long as files.
	 */
	public static void compress(File[] files, String[] basePaths, File zipFile) throws Exception {
		CheckedOutputStream cos = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
		ZipOutputStream zos = new ZipOutputStream(cos);
		for (int i = 0; i < files.length; i++) {
			String basePath = null;
			if (basePaths[i] != null) {
				basePath = basePaths[i];
			} else {
				basePath = "";
			}
			compress(files[i], zos, basePath);
		}
		zos.flush();
		zos.close();
	}

	/**
	 * Puts srcFile at the archive root; a folder keeps its own name as the first path segment.
	 */
	public static void compress(File srcFile, File zipFile) throws Exception {
		CheckedOutputStream cos = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
		ZipOutputStream zos = new ZipOutputStream(cos);
		compress(srcFile, zos, "");
		zos.flush();
		zos.close();
	}

	private static void compressFile(File file, ZipOutputStream zos, String dir) throws Exception {
		// The entry name is dir plus the file name, e.g. dir "pack/" and a.png give "pack/a.png".
		ZipEntry entry = new ZipEntry(dir + file.getName());
		zos.putNextEntry(entry);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		byte[] data = new byte[1024];
		int count;
		while ((count = bis.read(data, 0, 1024)) != -1) {
			zos.write(data, 0, count);
		}
		bis.close();
		zos.closeEntry();
	}

	private static void compress(File srcFile, ZipOutputStream zos, String basePath) throws Exception {
		if (srcFile.isDirectory()) {
			compressDir(srcFile, zos, basePath);
		} else {
			compressFile(srcFile, zos, basePath);
		}
	}

	/**
	 * An empty folder gets an explicit entry ending in "/" so it survives extraction; any other
	 * folder appears only through its children's names.
	 */
	private static void compressDir(File dir, ZipOutputStream zos, String basePath) throws Exception {
		File files[] = dir.listFiles();
		if (files.length < 1) {
			ZipEntry entry = new ZipEntry(basePath + dir.getName() + "/");
			zos.putNextEntry(entry);
			zos.closeEntry();
		}
		for (File file : files) {
			compress(file, zos, basePath + dir.getName() + "/");
		}
	}

	/**
	 * Returns the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
	 * returned.
	 */
	public static String getFileSuffix(File file) {
		return file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
	}

	/**
	 * Results line up with get by index; a missing key leaves null in its slot instead of
	 * throwing.
	 */
	public static Object[] getProperties(JSONObject obj, String[] get) {
		Object[] res = new Object[get.length];
		for (int i = 0; i < get.length; i++)
			try {
				res[i] = obj.get(get[i]);
			} catch (JSONException e) {
			}
		return res;
	}

	private static void init(Activity mContext) {
		File storage = Environment.getExternalStorageDirectory();
		// This shared folder path is rebuilt on every call from the current external storage root.
		extendDir = storage.getPath() + "/MCPE+/PacksData";
	}

	/**
	 * Prefers the app's external cache when external storage is mounted and falls back to the
	 * internal cache; the returned folder is not created here.
	 */
	public static File getCacheDirctory(Context mContext, String name) {
		final File cacheDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = mContext.getExternalCacheDir();
		} else {
			cacheDir = mContext.getCacheDir();
		}
		return new File(cacheDir, name);
	}

	/**
	 * Falls back to 1 when the package lookup fails.
	 */
	public static int getAppVersion(Context context) {
		int versionCode = 1;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * A content URI is resolved through the _data column of the first query row, and any exception
	 * there, including a null or empty cursor, gives null. A file URI returns its path; any other
	 * scheme returns null.
	 */
	public static String getPathFromUri(Uri uri, Context c) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			try {
				Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
				cursor.moveToNext();
				return cursor.getString(cursor.getColumnIndex("_data"));
			} catch (Exception e) {
				return null;
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
