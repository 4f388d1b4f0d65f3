/*
 * Keeps a JSON record of pending script, mod and texture actions in a file under external storage
 * and edits it in memory. Building a ScriptAction reads the file through getWrittenAction, and a
 * missing file gives an empty object. The add and delete methods then change string lists, kept
 * under a "Pro" or "noPro" section and keyed by action name. commit writes the whole object back
 * and clears the editing flag. The file path is built by init on the first read.
 */
package plus.mcpe.mcpe_plus.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptAction extends JSONObject{
    public static boolean inited=false;
    public static String actionFile;
    public static boolean editing=false;
    public ScriptAction() throws JSONException, IOException {
        super(getWrittenAction());
    }
    public static void init(){
        actionFile= Environment.getExternalStorageDirectory().getPath()
                +"/MCPE+/.scriptAction";
        inited=true;
    }
    /**
     * The constructor always reads through here, so actionFile is set before commit writes to it.
     */
    public static String getWrittenAction() throws IOException {
        if(!inited)
            init();
        if(editing){
            throw new IOException("Can't load the action file for 2 times");
        }
        if(!new File(actionFile).exists())
            return "{}";
        return PackUtils.readtext(actionFile);
    }
    /**
     * Creates the section and the named list when they are missing, then appends data only if no
     * equal string is there, so repeated calls add it once.
     */
    public void addAction(String name, String data, boolean isPro) throws JSONException {
        String pro=isPro?"Pro":"noPro";
        if(!has(pro))
            put(pro,new JSONObject());
        if(!getJSONObject(pro).has(name)){
            getJSONObject(pro).put(name,new JSONArray());
        }
        if(!has(getJSONObject(pro).getJSONArray(name),data))
            getJSONObject(pro).getJSONArray(name).put(data);
    }
    /**
     * Removes the first entry equal to data by copying the other entries into a new array and
     * shifting later ones down: deleting "b" from ["a","b","c"] gives ["a","c"]. A missing
     * section, name or entry leaves the object unchanged.
     */
    public void deleteAction(String name, String data, boolean isPro) throws JSONException {
        String pro=isPro?"Pro":"noPro";
        if(!has(pro))
            return;
        if(!getJSONObject(pro).has(name)){
            return;
        }
        if(has(getJSONObject(pro).getJSONArray(name),data)){
            JSONArray arr=getJSONObject(pro).getJSONArray(name);
            for(int i = 0; arr.length()>i; i++) {
                if(arr.getString(i).equals(data)){
                    JSONArray mJsonArray=new JSONArray();

                    for (int k = 0;k < i;k++) {
                        try {
                            mJsonArray.put(k,arr.getString(k));
                        } catch (JSONException e) {

                        }
                    }
                    for (int k = i+1;k < arr.length();k++) {
                        try {
                            mJsonArray.put(k-1,arr.getString(k));
                        } catch (JSONException e) {

                        }
                    }
                    getJSONObject(pro).put(name,mJsonArray);
                    return;
                }
            }
        }
    }
    public ScriptAction addJStoLoad(String name, boolean isPro) throws JSONException {
        deleteAction("deleteJS",name, isPro);
        return this;
    }
    public ScriptAction addJStoDelete(String name, boolean isPro) throws JSONException {
        addAction("deleteJS", name, isPro);
        return this;
    }
    public ScriptAction addModToDelete(String name,boolean isPro) throws JSONException {
        addAction("deleteMod", name, isPro);
        return this;
    }
    public ScriptAction addTextureToDelete(String path, boolean isPro) throws JSONException {
        // Both this method and addTextureToLoad apply the same replaceAll to the path, so the
        // stored string matches the one that is searched for.
        addAction("deleteTexture",path.replaceAll("/","\\/"), isPro);
        return this;
    }
    public ScriptAction addTextureToLoad(String path, boolean isPro) throws JSONException {
        deleteAction("deleteTexture",path.replaceAll("/","\\/"), isPro);
        return this;
    }
    /**
     * Saves the serialized object to actionFile, then clears editing so a later getWrittenAction
     * may read again.
     */
    public void commit() throws IOException {
        PackUtils.savetext(actionFile, this.toString());
        editing=false;
    }
    /**
     * Entries that fail getString are skipped, and the search goes on.
     */
    public static boolean has(JSONArray arr,String data){
        for(int i=0;i<arr.length();i++){
            try {
                if(arr.getString(i).equals(data))
                    return true;
            } catch (Exception e) {
                continue;
            }
        }
        return false;
    }
}
