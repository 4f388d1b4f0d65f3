/*
 * Keeps the user's own packs on external storage, one folder per pack under MCPE+/MyPacks, each
 * holding a cache.json. refresh rebuilds the inherited jsonArray from those files on a worker
 * thread. add creates an entry, its folder and its cache.json, and save rewrites one entry's
 * cache.json. Pack paths are built from getId, which ties each entry to its files. The constructor
 * starts a refresh and registers the model as DataModel "Mine".
 */
package plus.mcpe.mcpe_plus.model;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;

import cn.bmob.v3.BmobUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;
import plus.mcpe.mcpe_plus.utils.PackUtils;

public class DataModelDIYImpl extends DataModelLocalImpl {


    /**
     * user must be non-null before add is called, or add throws.
     */
    public DataModelDIYImpl(Activity ac, BmobUser user) {
        super(ac, null);
        this.user = user;

        // The scan finishes on a worker thread, so the list is only ready once the refreshed
        // callbacks run.
        refresh(true);

        // The key is DataModel.class.toString() plus "Mine", and this call also sets
        // SuperDataModelDatabase.loaded.
        SuperDataModelDatabase.addMap(DataModel.class, "Mine", this);
    }

    @Override
    public void refresh(boolean fromCache) {
        notifyStartRefresh();

        new Thread(new Runnable() {
            @Override
            public void run() {
                File root = Environment.getExternalStorageDirectory();
                File myPacks = new File(String.format("%s/MCPE+/MyPacks", root.getPath()));

                if (!myPacks.exists()) {
                    myPacks.mkdirs();
                }

                // Callbacks from here on run on this worker thread, not on the UI thread.
                File[] files = myPacks.listFiles();
                // null when the folder cannot be read, e.g. without the storage permission
                if (files == null) {
                    doNotify(false);
                    return;
                }

                JSONArray array = new JSONArray();

                int i, n = files.length;
                for (i = 0; i < n; i++) {
                    File file = files[i];
                    // Only subfolders that contain cache.json count. An unparsable file is logged
                    // and skipped, so one bad pack does not fail the whole refresh.
                    if (file.isDirectory()) {
                        File cache = new File(file.getPath() + "/cache.json");
                        if (cache.exists()) {
                            try {
                                JSONObject obj = new JSONObject(new JSONTokener(PackUtils.readtext(cache.getPath())));
                                obj.put("isLocalPack", true);
                                array.put(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The finished array replaces the old one in a single assignment before listeners
                // are notified, so they never see a half-built list.
                jsonArray = array;
                doNotify(true);

                // 未标记hasGetImgUrls的工程补上标记并保存
                for (i = 0; i < getCount(); i++) {
                    try {
                        if (!jsonArray.getJSONObject(i).getBoolean("hasGetImgUrls"))
                            throw new JSONException("");
                    } catch (JSONException e) {
                        try {
                            jsonArray.getJSONObject(i).put("hasGetImgUrls", true);
                            save(i);
                        } catch (IOException | JSONException e1) {
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public File getLocalDir(int index) {
        // For example, id abc gives MCPE+/MyPacks/abc/.
        return new File(Environment.getExternalStorageDirectory().getPath() + "/MCPE+/MyPacks/" + getId(index) + "/");
    }

    @Override
    public File getLocalFile(int index) {
        // This is a sibling of the pack folder: id abc gives MyPacks/abc-1.
        return new File(Environment.getExternalStorageDirectory().getPath() + "/MCPE+/MyPacks/" + getId(index) + "-1");
    }

    @Override
    public void delete(int index) {
        // Removes MyPacks/<title>.mc+ first, then lets the superclass delete the entry.
        PackUtils.deleteFile(new File(getLocalDir(index).getParent() + "/" + getTitle(index) + ".mc+"));
        super.delete(index);
    }

    public String getPackFile(int index) {
        // For example, id abc gives MyPacks/abc/abc.
        return getLocalDir(index).getPath() + "/" + getLocalDir(index).getName();
    }

    public void exportToDownload(int index) throws FileNotFoundException, IOException {
        // Copies this model's folder and file to the paths that the superclass's getLocalDir and
        // getLocalFile give for the same index.
        PackUtils.copyFile(getLocalDir(index).getPath(), super.getLocalDir(index).getPath());
        PackUtils.copyFile(getLocalFile(index).getPath(), super.getLocalFile(index).getPath());
    }

    public int add(int type/*0 Maps 1 Mods 2 Skins 3 Textures*/, String title) throws Exception {
        //collectionNames: ["Maps", "Mods", "Skins", "Textures"]
        String category = "";
        // A type outside 0–3 leaves the category empty.
        switch (type) {
            case 0:
                category = "Maps";
                break;
            case 1:
                category = "Mods";
                break;
            case 2:
                category = "Skins";
                break;
            case 3:
                category = "Textures";
        }
        if (user == null)
            throw new Exception(context.getString(R.string.err_hasnt_log_in));

        JSONObject obj = new JSONObject()
                .put("authors", new JSONArray().put(user.getUsername()))
                .put("category", category)
                .put("title", title)
                .put("objectId", getNewObjId());
        jsonArray.put(obj);
        getLocalDir(jsonArray.length() - 1).mkdirs();
        PackUtils.savetext(getLocalDir(jsonArray.length() - 1).getPath() + "/cache.json", obj.toString());
        // Returns the new entry's index: with 3 entries already loaded, it returns 3.
        return jsonArray.length() - 1;
    }

    public void save(int index) throws JSONException, IOException {
        PackUtils.savetext(getLocalDir(index).getPath() + "/cache.json", jsonArray.getJSONObject(index).toString());
    }

    private String getNewObjId() {
        // Encodes username plus current milliseconds as URL-safe Base64 with no padding or line
        // breaks. Two calls by one user in the same millisecond give the same id.
        return new String(Base64.encode((user.getUsername() + new Date().getTime()).getBytes(), Base64.NO_PADDING + Base64.NO_WRAP + Base64.URL_SAFE));
    }

    public static void importProjects(Activity ac, DataModel model) throws IOException {
        for (int i = 0; i < model.getCount(); i++) {
            String[] authors = model.getAuthorArray(i);
            boolean isAuthor = false;
            for (String s : authors) {
                if (s.equals(BmobUser.getCurrentUser().getUsername())) {
                    isAuthor = true;
                    break;
                }
            }
        }
    }

    private static void importLocalProjects(Activity ac, DataModelLocalImpl model) throws IOException {
        for (int i = 0; i < model.getCount(); i++) {
            String[] authors = model.getAuthorArray(i);
            boolean isAuthor = false;
            for (String s : authors) {
                // Names are compared exactly, and the current user must be logged in or this
                // dereferences null.
                if (s.equals(BmobUser.getCurrentUser().getUsername())) {
                    isAuthor = true;
                    break;
                }
            }
            if (isAuthor) {
                String id = model.getId(i);
                PackUtils.copyFile(model.getLocalDir(i).toString(),
                        Environment.getExternalStorageDirectory().getPath() + "/MCPE+/MyPacks/" + id + "/");
            }
        }
    }
}
