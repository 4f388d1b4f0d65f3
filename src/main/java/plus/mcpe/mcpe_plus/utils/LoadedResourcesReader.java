/*
 * Parses a JSON file under the external storage root into a JSONObject and reads string lists from
 * it. The object holds a "Pro" and a "noPro" object, each with arrays keyed js, textures, addons
 * and mods, and the boolean argument of every getter picks which of the two is read.
 */
package plus.mcpe.mcpe_plus.utils;

import android.os.Environment;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadedResourcesReader extends JSONObject {
    private static boolean inited = false;
    private static String filepath;
    private static final String filename = "/MCPE+/.loadedResources";

    public LoadedResourcesReader() throws IOException, JSONException {
        // The whole file is read and parsed once here; an unreadable file or malformed JSON makes
        // construction fail.
        super(getContent());
    }

    private static String getContent() throws IOException {
        if (!inited)
            //noinspection deprecation
            filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
        return PackUtils.readtext(filepath);
    }

    private JSONArray getData(String index, boolean isPro) throws JSONException {
        // Throws JSONException when either the variant object or the array key is absent.
        return this.getJSONObject(isPro ? "Pro" : "noPro").getJSONArray(index);
    }

    public String[] getJS(boolean isPro) throws JSONException {
        return getStrings(getData("js", isPro));
    }

    private static String[] getStrings(JSONArray jarr) throws JSONException {
        String[] s = new String[jarr.length()];
        for (int i = 0; i < jarr.length(); i++)
            s[i] = jarr.getString(i);
        return s;
    }

    public String[] getTextures(boolean isPro) throws JSONException {
        JSONArray jarr = getData("textures", isPro);
        String[] s = new String[jarr.length()];
        for (int i = 0; i < jarr.length(); i++) {
            // Texture entries are objects, unlike the plain string arrays of the other getters,
            // and only their p field is returned.
            s[i] = jarr.getJSONObject(i).getString("p");
        }
        return s;
    }

    public String[] getAddons(boolean isPro) throws JSONException {
        return getStrings(getData("addons", isPro));
    }

    public String[] getMods(boolean isPro) throws JSONException {
        return getStrings(getData("mods", isPro));
    }
}
