/*
 * Manages a content pack stored as a folder whose metadata is one JSON object in pack.json. The
 * constructor reads that JSON and builds a list of typed items (scripts, worlds, texture or add-on
 * archives, APKs, plain files and references to other packs) from its items array. New items copy
 * a source file into the folder and append their JSON to the same array, so the list and the array
 * stay in step. install() first collects version and conflict problems in an InstallFailedMessage
 * and stops with a dialog if any exist; only then does it install each version-compatible item and
 * commit the ScriptAction. Parallel static tables give each item type its editable JSON keys,
 * label resources and value kinds.
 */
package plus.mcpe.mcpe_plus.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.ContentActivity;
import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;

/**
 * Holds two views of one pack: data, the parsed pack.json, and resources, the item objects built
 * from it. Edits change data in memory and only reach disk through saveChanges().
 */
public class Pack {
    /**
     * Folder of the pack, created by the constructor if absent; item files live directly inside it
     * and its parent folder is packed by createMc_plusFile.
     */
    private File basedir;
    /**
     * In-memory items, one per entry of data's items array; addToPack and delete update both
     * together.
     */
    private List<PackItem> resources= new ArrayList<>();
    /**
     * Root of the game's storage on external storage; the four paths below are where installed
     * worlds, templates and packs are written.
     */
    private static final String mojang = Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/";
    private static final String RESOURCE_PATH = mojang + "resource_packs/";
    private static final String BEHAVIOR_PATH = mojang + "behavior_packs/";
    private static final String WORLD_PATH = mojang + "minecraftWorlds/";
    private static final String TEMPLATE_PATH = mojang + "world_templates/";
    /**
     * Starts with a slash, so it is appended straight to a folder path with no extra separator.
     */
    private static final String metaFile = "/pack.json";
    private static final String BlockIDs = "blocks";
    /**
     * ITEMS and ItemIDs are the same string but are read from different objects: ITEMS from the
     * pack's JSON (the item array), ItemIDs from one item's JSON (its item-ID list), so they do
     * not clash.
     */
    private static final String ITEMS = "items";
    private static final String ItemIDs = "items";
    private static final String ItemFilePath = "itemFilePath";
    private static final String FileDestination = "file";
    private static final String packageName = "pkName";
    private static final String IsMCWorld = "mcworld";
    private static final String IsTemplate = "template";
    private static final String Type = "type";
    private static final String ReferenceID="packID";
    private static final String ReferenceTitle="packTitle";
    private static final String Reference_isForced="isForced";
    private static final String Reference_note="note";
    private static final String ServerId="serverId";
    private static final String requestPacks="requestPacks";
    private static final String PreLoad="preLoad";
    /**
     * Set by install and uninstall and read later by PackReference.checkConflictionAll; it is null
     * until one of those runs on this instance.
     */
    private DataModelLocalImpl dataModel;
    private static final String minBlVersion="minBlVersion";
    private static final String minMcVersion="minMcVersion";
    private static final String maxMcVersion="maxMcVersion";
    private static final String PackVersion="version";
    /**
     * Never null once the constructor returns; an unreadable pack.json leaves an empty object or
     * whatever was parsed.
     */
    private JSONObject data;

    /**
     * Type codes stored under the "type" key of each item. Code 2 has no item class and no
     * property table, so initResources skips such entries and getPropertiesTags returns null for
     * it.
     */
    public final static int ITEM_TYPE_JS = 0;
    public final static int ITEM_TYPE_Map = 1;
    public final static int ITEM_TYPE_Skin = 2;
    public final static int ITEM_TYPE_Texture=3;
    public final static int ITEM_TYPE_Apk=4;
    public final static int ITEM_TYPE_File=5;
    public final static int ITEM_TYPE_Reference=6;//Data引用

    /**
     * Value kinds for the property tables below, telling an editor how to treat each key.
     */
    public final static int DATA_TYPE_INT=0;
    public final static int DATA_TYPE_BOOL=1;
    public final static int DATA_TYPE_STRING=2;
    public final static int DATA_TYPE_ARRAY=3;
    public final static int DATA_TYPE_OBJECT=4;

    /**
     * Each item type has three parallel arrays: keys, label resources and value kinds, matched by
     * index (for scripts index 1 is key "items", label definedItems, kind string). The three
     * arrays of a type must keep the same length and order.
     */
    public final static String[] mapProperties=new String[]{minMcVersion,maxMcVersion};

    public final static int[] mapPropertyNames=new int[]{
            R.string.minMcVersion,
            R.string.maxMcVersion,
    };

    public final static int[] mapPropertiesType=new int[]{
        DATA_TYPE_STRING,
        DATA_TYPE_STRING
    };

    public final static String[] jsProperties=new String[]{
            BlockIDs,
            ItemIDs,
            minMcVersion,maxMcVersion
    };

    public final static int[] jsPropertyNames=new int[]{
            R.string.definedBlocks,
            R.string.definedItems,
            R.string.minMcVersion,
            R.string.maxMcVersion
    };

    public final static int[] jsPropertiesType=new int[]{
            DATA_TYPE_STRING,
            DATA_TYPE_STRING,
            DATA_TYPE_STRING,
            DATA_TYPE_STRING
    };

    public final static String[] texProperties=new String[]{minMcVersion,maxMcVersion};

    public final static int[] texPropertyNames=new int[]{
            R.string.minMcVersion,
            R.string.maxMcVersion
    };

    public final static int[] texPropertiesType=new int[]{
            DATA_TYPE_STRING,
            DATA_TYPE_STRING
    };

    public final static String[] apkProperties=new String[]{BlockIDs,ItemIDs,minMcVersion,maxMcVersion};
    public final static int[] apkPropertyNames=new int[]{
            R.string.definedBlocks,
            R.string.definedItems,
            R.string.minMcVersion,
            R.string.maxMcVersion
    };

    public final static int[] apkPropertiesType=new int[]{
            DATA_TYPE_STRING,
            DATA_TYPE_STRING,
            DATA_TYPE_STRING,
            DATA_TYPE_STRING
    };

    public final static String[] PackReferenceProperties=new String[]{Reference_isForced,Reference_note,minMcVersion,maxMcVersion};

    public final static int[] PackReferencePropertyNames=new int[]{
        R.string.reference_forced,
        R.string.reference_note,
            R.string.minMcVersion,
            R.string.maxMcVersion
    };

    public final static int[] PackReferencePropertiesType=new int[]{
        DATA_TYPE_BOOL,
        DATA_TYPE_STRING,
            DATA_TYPE_STRING,DATA_TYPE_STRING
    };

    public final static String[] fileProperties=new String[]{FileDestination,minMcVersion,maxMcVersion};
    public final static int[] filePropertyNames=new int[]{
            R.string.targetFile,
            R.string.minMcVersion,
            R.string.maxMcVersion
    };

    public final static int[] filePropertiesType=new int[]{
            DATA_TYPE_STRING,
            DATA_TYPE_STRING,DATA_TYPE_STRING
    };

    /**
     * Pack-level keys; the tag passed to setProperty is an index into this array, so tags 0 to 3
     * are valid.
     */
    public final static String[] packProperties=new String[]{minBlVersion,minMcVersion,maxMcVersion,PackVersion};
    public final static int[] packPropertyNames=new int[]{
            R.string.minBlVersion,
            R.string.minMcVersion,
            R.string.maxMcVersion,
            R.string.packVersion
    };

    public final static int[] packPropertiesType=new int[]{DATA_TYPE_STRING,DATA_TYPE_STRING,DATA_TYPE_STRING,DATA_TYPE_STRING};

    /**
     * Returns null for type 2 or any unknown code, and callers that index the result, such as
     * setItemProperty, then throw a NullPointerException.
     */
    public static String[] getPropertiesTags(int type){
        switch(type){
            case ITEM_TYPE_JS:return jsProperties;
            case ITEM_TYPE_Map:return mapProperties;
            case ITEM_TYPE_Texture:return texProperties;
            case ITEM_TYPE_Apk:return apkProperties;
            case ITEM_TYPE_File:return fileProperties;
            case ITEM_TYPE_Reference:return PackReferenceProperties;
        }return null;
    }
    public static int[] getPropertiesType(int type){
        switch(type){
            case ITEM_TYPE_JS:return jsPropertiesType;
            case ITEM_TYPE_Map:return mapPropertiesType;
            case ITEM_TYPE_Texture:return texPropertiesType;
            case ITEM_TYPE_Apk:return apkPropertiesType;
            case ITEM_TYPE_File:return filePropertiesType;
            case ITEM_TYPE_Reference:return PackReferencePropertiesType;
        }return null;
    }

    /**
     * Copies the list into a new array, so changes to the returned array do not touch resources.
     */
    public PackItem[] getAllItems(){
        PackItem[] items=new PackItem[resources.size()];
        return resources.toArray(items);
    }
    /**
     * Builds a pack from a folder path. Any failure while parsing or building items is swallowed:
     * if parsing worked but an item failed, data keeps the parsed JSON and resources keeps only
     * the items built before the failure (an entry without "type" stops the loop there).
     */
    public Pack(String pack) {
        basedir = new File(pack);
        if(!basedir.exists()){
            basedir.mkdirs();
        }
        File datafile= new File(pack+metaFile);
        if(datafile.exists()){
            try {
                data=new JSONObject(PackUtils.readtext(pack+metaFile));
                initResources();
            } catch (Exception e) {
                if(data==null)data=new JSONObject();
            }
        }else{
            data=new JSONObject();
        }
    }
    /**
     * Unknown type codes fall through the switch and add nothing. Each item keeps the very
     * JSONObject found in data's array, so later itemData edits change data and are written by
     * saveChanges.
     */
    private void initResources()throws JSONException{
        if(data.has(ITEMS)){
            JSONArray arr=data.getJSONArray(ITEMS);
            for(int i=0;i<arr.length();i++){
                JSONObject pack=arr.getJSONObject(i);
                switch (pack.getInt(Type)){
                    case ITEM_TYPE_JS:
                        resources.add(new JS(pack));break;
                    case ITEM_TYPE_Map:
                        resources.add(new MapPack(pack));break;
                    case ITEM_TYPE_Texture:
                        resources.add(new Texture(pack));break;
                    case ITEM_TYPE_Apk:
                        resources.add(new APK(pack));break;
                    case ITEM_TYPE_File:
                        resources.add(new FilePack(pack));break;
                    case ITEM_TYPE_Reference:
                        resources.add(new PackReference(pack));break;
                }
            }
        }
    }
    /**
     * Returns "x" when the key is absent, so callers can show a placeholder instead of handling an
     * exception.
     */
    public String getVersion(String key){
        String s="x";
        try {
            s = data.getString(key);
        } catch (JSONException e) {}
        return s;
    }
    /**
     * Linear scan of the model's ids; true as soon as one equals id.
     */
    public boolean isPackInstalled(DataModelLocalImpl model,String id){
        for(int i=0;i<model.getCount();i++){
            if(model.getId(i).equals(id)){
                return true;
            }
        }
        return false;
    }
    /**
     * Rewrites pack.json with the whole current JSON; pack and item edits made in memory are lost
     * unless this runs.
     */
    public void saveChanges() throws IOException{
        PackUtils.savetext(basedir+metaFile,data.toString());
    }

    public Object[] getProperties(){
        return PackUtils.getProperties(data,packProperties);
    }
    /**
     * True if at least one item reports that it needs BlockLauncher.
     */
    private boolean needsBl(){
        for(int i=0;i<resources.size();i++){
            if(resources.get(i).needsBlockLauncher())return true;
        }return false;
    }
    /**
     * Two phases: checks that add to message, then installs. OtherUtils.compareVersion(a, b) is
     * used here as "a is at least b". Only the first BlockLauncher package found (pro before free)
     * is version-checked; with neither installed, a problem is added only when some item needs it.
     * Returns true only after every eligible item installed and the action was committed.
     */
    public boolean install(Activity activity,DataModelLocalImpl model,ScriptAction action,InstallFailedMessage message){
        try{
            dataModel=model;
            // Item count captured once and used by the conflict and install loops.
            int length=resources.size();
            if(BlockLauncher.checkPackageName(activity,"net.zhuoweizhang.mcpelauncher.pro")) {
                PackageInfo info=activity.getPackageManager().getPackageInfo("net.zhuoweizhang.mcpelauncher.pro",0);
                if(data.has(minBlVersion)){
                    if(!OtherUtils.compareVersion(info.versionName,data.getString(minBlVersion))) {
                        message.addMessage(activity.getString(R.string.err_bl_needs_to_update,data.getString(minBlVersion)));
                    }
                }
            }else if(BlockLauncher.checkPackageName(activity, "net.zhuoweizhang.mcpelauncher")){
                PackageInfo info=activity.getPackageManager().getPackageInfo("net.zhuoweizhang.mcpelauncher",0);
                if(data.has(minBlVersion)){
                    if(!OtherUtils.compareVersion(info.versionName,data.getString(minBlVersion))) {
                        message.addMessage(activity.getString(R.string.err_bl_needs_to_update,data.getString(minBlVersion)));
                    }
                }
            }else if(needsBl()){
                message.addMessage(activity.getString(R.string.err_no_bl));
            }

            // Inner try so that a missing game package yields its own message instead of the
            // generic exception text.
            try {
                PackageInfo mcinfo = activity.getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0);
                // The maximum is only checked when a minimum is also set: a pack with only
                // maxMcVersion gets no game-version check at pack level.
                if (data.has(minMcVersion)) {
                    if (!OtherUtils.compareVersion(mcinfo.versionName, data.getString(minMcVersion))) {
                            message.addMessage(activity.getString(R.string.err_mc_version_too_low,data.getString(minMcVersion)));
                    }else if(data.has(maxMcVersion) && !OtherUtils.compareVersion(data.getString(maxMcVersion),mcinfo.versionName)){
                        message.addMessage(activity.getString(R.string.err_mc_version_too_high,data.getString(maxMcVersion)));
                    }
                }
                // Runs each item's whole-library check first; for references this may post dialogs
                // and add a blocking message.
                for(int i=0;i<resources.size();i++){
                    resources.get(i).checkConflictionAll(model,message,activity);
                }
                // Compares this pack with every other entry whose folder holds pack.json and whose
                // folder name differs from this one, building a fresh Pack for each; every pair of
                // items is checked and ii lets messages name the other pack.
                for(int ii=0;ii<model.getCount();ii++){
                    if(new File(model.getLocalDir(ii).getPath()+metaFile).exists() && (!model.getLocalDir(ii).getName().equals(basedir.getName()))){
                        PackItem[] checkingPack=new Pack(model.getLocalDir(ii).getPath()).getAllItems();
                        for(int i=0;i<length;i++) {
                            for(PackItem aCheckingPack:checkingPack) {
                                resources.get(i).CheckConfliction(aCheckingPack,message,model,ii);
                            }
                        }
                    }
                }
                // Any collected message, including the version warnings above, blocks the whole
                // install.
                if(message.hasError()){
                    message.showDialog(activity);
                    return false;
                }
                // An item installs when it has no minimum, or when the game version is at least
                // its minimum and either it has no maximum or the maximum is at least the game
                // version. Example: game 1.2.0 with item min 1.1 and max 1.1.5 is skipped with no
                // message.
                for (int i = 0; i < length; i++) {
                    if (!resources.get(i).itemData.has(minMcVersion) || (OtherUtils.compareVersion(mcinfo.versionName, resources.get(i).itemData.getString(minMcVersion)) && (!resources.get(i).itemData.has(maxMcVersion) || OtherUtils.compareVersion(resources.get(i).itemData.getString(maxMcVersion), mcinfo.versionName)))) {
                        resources.get(i).install(activity, action, message);
                    }
                }
                // Applies the script and texture work queued in action by the installs above.
                action.commit();
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                message.addMessage(activity.getString(R.string.err_no_mc));
                message.showDialog(activity);
            }
        }catch (Exception e){
            message.addMessage(e.toString());
            message.showDialog(activity);
        }return false;
    }
    /**
     * Lets each item undo itself, stopping at the first item that throws. Unlike install, it never
     * calls action.commit().
     */
    public void uninstall(Activity activity,DataModelLocalImpl model,ScriptAction action,InstallFailedMessage message){
        try{
            dataModel=model;
            PackItem[] packs=getAllItems();
            for(PackItem item:packs){
                item.uninstall(activity,action);
            }
        }catch (Exception e){
            message.addMessage(e.toString());
            message.showDialog(activity);
        }
    }
    /**
     * Compresses the whole pack folder into destFile.
     */
    public void createZipPack(File destFile) throws Exception{
        PackUtils.compress(basedir,destFile);
    }
    /**
     * Builds an export archive. A zip of the pack is written beside the parent folder as
     * "<folder>-1"; the archive gets that zip at its root plus cache.json and every file whose
     * name starts with themePic under the parent folder's name. Example: basedir /a/b/p gives temp
     * /a/p-1 and entries p-1, b/cache.json, b/themePic1.
     */
    public void createMc_plusFile(File resultFile) throws Exception{
        File superBaseDir=getBaseDir().getParentFile();
        File zippedPack=new File(superBaseDir.getParentFile()+"/"+basedir.getName()+"-1");
        createZipPack(zippedPack);
        List<File> compress=new ArrayList<>();
        List<String> dirs=new ArrayList<>();
        compress.add(zippedPack);
        compress.add(new File(superBaseDir.getPath()+"/cache.json"));
        // dirs is parallel to compress: entry i is the archive prefix for file i, so every add to
        // one list needs a matching add to the other.
        dirs.add("");dirs.add(superBaseDir.getName()+"/");
        File[] files=superBaseDir.listFiles();
        for(File file:files){
            if(file.getName().startsWith("themePic")){
                compress.add(file);
                dirs.add(superBaseDir.getName()+"/");
            }
        }
        PackUtils.compress(compress.toArray(new File[compress.size()]),dirs.toArray(new String[dirs.size()]),resultFile);
    }
    public File getBaseDir(){
        return basedir;
    }
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops a sibling such as /packs/ab from passing as inside /packs/a. Any I/O error counts as
     * outside.
     */
    private boolean isInsideBaseDir(File file){
        try {
            String base = basedir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Tags 0 to 3 are all version strings and must be empty or match digits joined by dots
     * followed by letters, digits, underscores or dots: "1.2.0" and "1.2b" pass, "beta" is
     * rejected with the format_error message. A non-string value throws a ClassCastException, and
     * tag 4 or more throws an index error.
     */
    public void setProperty(Activity ac,int tag,Object data) throws Exception{
        switch(tag){
            case 0:case 1:case 2:case 3:{
                if(!data.equals("") && !((String)data).matches("(\\d+\\.)*\\d+(\\w|\\.)*"))throw new Exception(ac.getString(R.string.format_error));break;
            }
        }
        this.data.put(packProperties[tag],data);
    }
    public void setServerId(String id) throws JSONException{
        data.put(ServerId,id);
    }
    /**
     * The argument is not read; the stored id is removed whatever is passed.
     */
    public void removeServerId(String id){
        data.remove(ServerId);
    }
    /**
     * Empty string when the pack has no server id.
     */
    public String getServerId(){
        String s="";
        try {
            s = data.getString(ServerId);
        } catch (JSONException e) {}
        return s;
    }
    /**
     * Stored under key "p"; getLastPushTime gives 0 when it was never set.
     */
    public void setLastPushTime(long time) throws JSONException{
        data.put("p",time);
    }
    public long getLastPushTime(){
        long l=0L;
        try {
            l = data.getLong("p");
        } catch (JSONException e) {}
        return l;
    }
    public boolean isOnServer(){
        return data.has(ServerId);
    }
    /**
     * Inner class tied to its Pack: it reads basedir, data and resources of the enclosing
     * instance. Loaded items wrap an object already in data's array; new items build their own
     * object and join the array through addToPack.
     */
    public abstract class PackItem{
        JSONObject itemData;
        PackItem(JSONObject itemData){
            this.itemData=itemData;
        }
        /**
         * Creates the items array on first use, then appends this item to both the JSON and the
         * list; calling it twice would list the item twice.
         */
        void addToPack()throws JSONException{
            if(!data.has(ITEMS)){
                data.put(ITEMS,new JSONArray());
            }data.getJSONArray(ITEMS).put(itemData);
            resources.add(this);
        }
        abstract public void install(Activity ac,ScriptAction action,InstallFailedMessage message)throws JSONException, ExecutionException, IOException;
        /**
         * Library-wide check run once per item before the pairwise checks; the default does
         * nothing.
         */
        public void checkConflictionAll(DataModelLocalImpl all,InstallFailedMessage message,Activity ac)throws Exception{}
        /**
         * Called once for each item of each other installed pack; position indexes that pack in
         * all so messages can show its title.
         */
        abstract public void CheckConfliction(PackItem item,InstallFailedMessage message,DataModelLocalImpl all,int position);
        abstract public void uninstall(Activity ac,ScriptAction action)throws JSONException, ExecutionException, IOException;
        abstract boolean needsBlockLauncher();
        /**
         * Stored paths start with a slash and are appended to basedir. A path that leaves the
         * folder after resolution, such as "/../x", is rejected with a JSONException.
         */
        public File getFile()throws JSONException{
            File file = new File(basedir+"/"+itemData.getString(Pack.ItemFilePath));
            if(!isInsideBaseDir(file)){
                throw new JSONException("Item file path outside pack: " + itemData.getString(Pack.ItemFilePath));
            }
            return file;
        }
        /**
         * Copies the source into the pack folder under its own name, refusing when a file of that
         * name is already there, records "/name" as the item path and adds the item. Nothing is
         * saved to disk here.
         */
        public void useFileFrom(File file) throws Exception{
            File newfile = new File(basedir + "/" + file.getName());
            if(newfile.exists())throw new Exception("文件冲突，您可能已经加载过本文件");
            PackUtils.copyFile(file.getPath(), newfile.getPath());
            itemData.put(Pack.ItemFilePath, "/" + newfile.getName());
            addToPack();
        }
        /**
         * Falls back to "ERROR" when the path is missing or rejected.
         */
        public String getName(){
            String s="ERROR";
            try {
                s = getFile().getName();
            } catch (Exception e) {}
            return s;
        }
        /**
         * Finds the array entry with the same item path, deletes the file, removes the entry,
         * saves the pack and clears itemData, then drops this object from resources by identity.
         * If the pack has no items array nothing changes; after a match, further calls on this
         * item fail because itemData is null.
         */
        public void delete(){
            if(data.has(ITEMS)){
                try{
                    JSONArray arr=data.getJSONArray(ITEMS);
                    for(int i=0;i<arr.length();i++){
                        try{
                            // If getFile throws here, the exception is caught and the entry stays
                            // in the array.
                            if(arr.getJSONObject(i).getString(Pack.ItemFilePath).equals(itemData.getString(Pack.ItemFilePath))){
                                PackUtils.deleteFile(getFile());
                                data.put(ITEMS,OtherUtils.JSONArray_remove(arr,i));
                                Pack.this.saveChanges();itemData=null;break;
                            }
                        }catch (Exception e){}
                    }
                }catch (JSONException e){}
                for(int i=0;i<Pack.this.resources.size();i++){
                    if(Pack.this.resources.get(i) == this){
                        Pack.this.resources.remove(i);
                    }
                }
            }
        }
        /**
         * Returns -1 when "type" is missing or not an integer.
         */
        public int getType(){
            int i=-1;
            try {
                i = itemData.getInt(Type);
            } catch (Exception e) {}
            return i;
        }
        /**
         * Writes the value under the key that tag indexes in this type's table, without
         * validation; subclasses validate first and then call this.
         */
        public void setItemProperty(Activity ac,int tag, Object data)throws Exception{
            itemData.put(getPropertiesTags(getType())[tag],data);
        }
        /**
         * Same write as setItemProperty but not overridden by JS, so APK can reach the plain write
         * without JS's checks.
         */
        public void setItemProperty0(Activity ac,int tag,Object data) throws Exception{
            itemData.put(getPropertiesTags(getType())[tag],data);
        }
        public Object[] getProperties(){
            return PackUtils.getProperties(itemData,getPropertiesTags(getType()));
        }
        public Pack getPack(){
            return Pack.this;
        }
    }
    /**
     * Collects problem texts; any entry at all means install must stop.
     */
    public static class InstallFailedMessage {
        ArrayList<String> messages;
        public InstallFailedMessage(){
            this.messages = new ArrayList<>();
        }
        void addMessage(String string) {
            messages.add(string);
        }
        boolean hasError() {
            return !messages.isEmpty();
        }
        /**
         * Joins all messages, each followed by a newline.
         */
        private String getMessage(){
            String s="";
            for(int i=0;i<messages.size();i++){
                s=s.concat(messages.get(i)).concat("\n");
            }return s;
        }
        /**
         * Posts the dialog to the UI thread, so it can be called from a worker thread; it does not
         * wait for the dialog.
         */
        void showDialog(final Activity ac){
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    (new AlertDialog.Builder(ac)).setTitle("Install Failed").setMessage(getMessage()).show();
                }
            });
        }
    }
    /**
     * Script item: install imports the file through BlockLauncher and may declare comma-separated
     * block and item ids used to spot clashes with other packs.
     */
    public class JS extends PackItem{
        /**
         * Used for entries loaded from pack.json; APK also calls it with an empty object and then
         * overwrites the type.
         */
        public JS(JSONObject data) throws JSONException {
            super(data);
            itemData.put(Type, Pack.ITEM_TYPE_JS);
        }
        /**
         * useFileFrom adds the item before the type is set, but the array holds the same object,
         * so the type still reaches pack.json on save.
         */
        public JS(File jsFile) throws Exception {
            super(new JSONObject());
            useFileFrom(jsFile);
            itemData.put(Type,Pack.ITEM_TYPE_JS);
        }
        public void install(Activity ac,ScriptAction action,InstallFailedMessage exception) throws JSONException, ExecutionException, IOException {
            BlockLauncher.importScript(ac,Uri.parse(getFile().getPath()));
        }

        /**
         * Queues the script's file name for deletion twice, once with each flag value.
         */
        @Override
        public void uninstall(Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {
            action.addJStoDelete(new File(basedir.getPath() + itemData.getString(ItemFilePath)).getName(),true);
            action.addJStoDelete(new File(basedir.getPath() + itemData.getString(ItemFilePath)).getName(),false);
        }

        /**
         * Marks this item's block ids in a 256-slot table and item ids in a 65536-slot table, then
         * looks up the other item's ids; it adds at most one message and returns on the first hit.
         * Example: blocks "200,201" against "201" reports a block conflict naming the other pack.
         * Ids that do not parse or do not fit the table throw past the JSONException catch to the
         * caller.
         */
        @Override
        public void CheckConfliction(PackItem item, InstallFailedMessage exception, DataModelLocalImpl all, int position) {
            try {
                if(itemData.has(BlockIDs) && item.itemData.has(BlockIDs)) {
                    String[] arr1 = itemData.getString(BlockIDs).split(",");
                    String[] arr2 = item.itemData.getString(BlockIDs).split(",");
                    if (arr2.length > 0 && arr1.length > 0) {
                        boolean[] blockflag = new boolean[256];
                        for (String anArr1 : arr1) {
                            blockflag[Integer.parseInt(anArr1)] = true;
                        }
                        for (String anArr2 : arr2) {
                            if (blockflag[Integer.parseInt(anArr2)]) {
                                exception.addMessage(MainApplication.getInstance().getString(R.string.err_block_id_conflicting, all.getTitle(position)));
                                return;
                            }
                        }
                    }
                }if(itemData.has(ItemIDs) && item.itemData.has(ItemIDs)) {
                    String[] arr3 = itemData.getString(ItemIDs).split(",");
                    String[] arr4 = item.itemData.getString(ItemIDs).split(",");
                    if (arr3.length <= 0 || arr4.length <= 0) return;
                    boolean[] itemflag = new boolean[65536];
                    for (String anArr3 : arr3) {
                        itemflag[Integer.parseInt(anArr3)] = true;
                    }
                    for (String anArr4 : arr4) {
                        if (itemflag[Integer.parseInt(anArr4)]) {
                            exception.addMessage(MainApplication.getInstance().getString(R.string.err_item_id_conflicting, all.getTitle(position)));
                            return;
                        }
                    }
                }
            }catch (JSONException e){}
        }
        /**
         * Tag 0 (blocks) requires every comma-separated id to be 1 to 255; tag 1 (items) requires
         * every id to be at least 256, with no upper bound checked here. Example: items "300,301"
         * pass, "12" fails. Empty strings pass; tags 2 and 3 pass unchecked.
         */
        @Override
        public void setItemProperty(Activity ac,int tag,Object data) throws Exception{
            switch(tag){
                case 0:{
                    if(!data.equals("")){
                        for(String s:((String) data).split(",")){
                            boolean err=false;
                            try{
                                int p= Integer.parseInt(s);
                                if(p>0 && p<256){}else throw new Exception();
                            }catch (Exception e){
                                err=true;
                            }
                            if(err)throw new Exception(ac.getString(R.string.format_error));
                        }
                    }break;
                }case 1:{
                    if(!data.equals("")) {
                        for (String s : ((String) data).split(",")) {
                            boolean err = false;
                            try {
                                int p = Integer.parseInt(s);
                                if (p < 256) throw new Exception();
                            } catch (Exception e) {
                                err = true;
                            }
                            if (err) throw new Exception(ac.getString(R.string.format_error));
                        }
                    }break;
                }
            }
            super.setItemProperty(ac,tag,data);
        }
        /**
         * Scripts are only imported through BlockLauncher, so a script always needs it.
         */
        @Override
        boolean needsBlockLauncher() {
            return true;
        }
    }
    /**
     * World item: a world folder is compressed into the pack, while .mcworld or .mctemplate
     * archives are copied as they are and flagged so install knows their layout.
     */
    public class MapPack extends PackItem{
        MapPack(JSONObject json) throws JSONException {
            super(json);
            itemData.put(Type,Pack.ITEM_TYPE_Map);
        }
        public MapPack(File mapFolder) throws Exception {
            super(new JSONObject());
            File newfile = new File(basedir + "/" + mapFolder.getName());
            if(newfile.exists())throw new Exception("文件冲突，您可能已经加载过本文件");
            // Names are matched on suffix only, with no dot required.
            if(mapFolder.getName().endsWith("mcworld") || mapFolder.getName().endsWith("mctemplate")){
                itemData.put(Pack.IsMCWorld,true);
                PackUtils.copyFile(mapFolder.getPath(), newfile.getPath());
            }else{
                PackUtils.compress(mapFolder, newfile);
            }itemData.put(Pack.IsTemplate,mapFolder.getName().endsWith("mctemplate"));
            itemData.put(ItemFilePath, "/" + newfile.getName());
            itemData.put(Type,Pack.ITEM_TYPE_Map);
            addToPack();
        }
        /**
         * Flagged archives unzip into a folder named after the stored file, extension included
         * (castle.mcworld goes to minecraftWorlds/castle.mcworld/). Compressed folders unzip
         * straight into the worlds folder, because their entries already start with the folder
         * name, as getName's lookup of "<name>/levelname.txt" shows.
         */
        @Override
        public void install(Activity ac,ScriptAction action,InstallFailedMessage message) throws JSONException, ExecutionException, IOException {
                    if(itemData.optBoolean(Pack.IsMCWorld)) {
                        if(itemData.optBoolean(Pack.IsTemplate)){
                            PackUtils.unzip(getFile().getPath(), TEMPLATE_PATH +getFile().getName()+"/");
                        }else {
                            PackUtils.unzip(getFile().getPath(), WORLD_PATH + getFile().getName() + "/");
                        }
                    }else PackUtils.unzip(getFile().getPath(), WORLD_PATH);
        }

        /**
         * Templates are removed by deleting their folder; worlds are removed through
         * PackUtils.deleteMap using the stored file name.
         */
        @Override
        public void uninstall(Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {
                if(itemData.optBoolean(Pack.IsTemplate)){
                    PackUtils.deleteFile(new File(TEMPLATE_PATH +getFile().getName()));
                }else {
                    PackUtils.deleteMap(getFile().getName());
                }
        }

        @Override
        public void CheckConfliction(PackItem item, InstallFailedMessage exception, DataModelLocalImpl all, int position) {}

        /**
         * Reads the world title from levelname.txt, at the archive root for flagged archives or
         * under the folder name otherwise; any failure gives "ERROR".
         */
        @Override
        public String getName() {
            String s;
            try {
                ZipFile zip = new ZipFile(getFile());
                if (itemData.optBoolean(Pack.IsMCWorld)) {
                    s = PackUtils.unzip(zip, zip.getEntry("levelname.txt"));
                } else {
                    s = PackUtils.unzip(zip, zip.getEntry(super.getName() + "/levelname.txt"));
                    zip.close();
                }
            } catch (Exception e) {
                s="ERROR";
            }return s;
        }
        @Override
        boolean needsBlockLauncher() {
            return false;
        }
    }
    /**
     * Texture or add-on archive: without pack_manifest.json it is handed to BlockLauncher as a
     * texture pack; with one it is extracted into the resource or behavior packs folder.
     */
    public class Texture extends PackItem{
        Texture(JSONObject json) throws JSONException {
            super(json);
            itemData.put(Type,Pack.ITEM_TYPE_Texture);
        }

        public Texture(File texFile) throws Exception {
            super(new JSONObject());
            useFileFrom(texFile);
            itemData.put(Type,Pack.ITEM_TYPE_Texture);
        }
        @Override
        public void install(Activity ac,ScriptAction action, InstallFailedMessage message) throws JSONException, ExecutionException, IOException {
            // The manifest's parent path inside the zip is the pack root, and the output folder is
            // the file name without its extension; an "entities/" entry selects behavior packs.
            // Example: sky.zip holding Sky/pack_manifest.json extracts Sky/ into
            // resource_packs/sky/.
            ZipFile zipFile=new ZipFile(getFile());
            ZipEntry entry= PackUtils.getZipentry(zipFile,"pack_manifest.json");
            if(entry==null){
                    BlockLauncher.setTexturePack(ac,Uri.parse(getFile().getPath()));
            }else{
                String name=entry.getName().substring(0,entry.getName().lastIndexOf("pack_manifest.json"));
                String outName=getFile().getName().substring(0, getFile().getName().lastIndexOf("."))+"/";
                if(PackUtils.getZipentry(zipFile,"entities/") != null){
                    unzip(zipFile,getFile().getPath(),name,BEHAVIOR_PATH +outName);
                }else{
                    unzip(zipFile,getFile().getPath(),name,RESOURCE_PATH+outName);
                }
            }zipFile.close();
        }
        /**
         * A non-empty prefix extracts only that subtree; an empty one, meaning the manifest sits
         * at the root, extracts the whole archive.
         */
        private void unzip(ZipFile zipfile,String zip,String entryName,String outPath)throws IOException{
            if(entryName.length()>0){
                PackUtils.unzip(new ZipFile(zip),new ZipEntry(entryName),outPath);
            }else{
                PackUtils.unzip(zip,outPath);
            }
        }
        /**
         * Mirrors install: archives without a manifest are queued for texture removal under both
         * flag values; others delete the folder install created, chosen by the same "entities/"
         * test.
         */
        @Override
        public void uninstall(Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {
            ZipFile zipFile=new ZipFile(getFile());
            ZipEntry entry= PackUtils.getZipentry(zipFile,"pack_manifest.json");
            if(entry==null){
                action.addTextureToDelete(getFile().getPath(),true);
                action.addTextureToDelete(getFile().getPath(),false);
            }else{
                String outName=getFile().getName().substring(0, getFile().getName().lastIndexOf("."));
                if(PackUtils.getZipentry(zipFile,"entities/") != null){
                    PackUtils.deleteFile(new File(BEHAVIOR_PATH +outName));
                }else{
                    PackUtils.deleteFile(new File(RESOURCE_PATH +outName));
                }
            }zipFile.close();
        }

        @Override
        public void CheckConfliction(PackItem item, InstallFailedMessage exception, DataModelLocalImpl all,int position) {
        }

        /**
         * Only manifest-less archives need BlockLauncher; if the archive cannot be opened the
         * answer is false.
         */
        @Override
        boolean needsBlockLauncher() {
            boolean result=false;
            try {
                ZipFile zipFile=new ZipFile(getFile());
                ZipEntry entry = PackUtils.getZipentry(zipFile, "pack_manifest.json");
                zipFile.close();
                if(entry == null){
                    result=true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    /**
     * Plain file item: the copy inside the pack is copied to the path stored under "file" on
     * install and deleted from there on uninstall.
     */
    public class FilePack extends PackItem{
        FilePack(JSONObject json)throws JSONException{
            super(json);
            itemData.put(Type,Pack.ITEM_TYPE_File);
        }
        public FilePack(File originalFolder)throws Exception{
            super(new JSONObject());
            File newfile = new File(basedir + "/" + originalFolder.getName());
            // Same name check as useFileFrom, but copy failures are replaced by an exception with
            // a fixed message.
            if(newfile.exists()) throw new Exception("文件冲突，您可能已经加载过本文件");
            try {
                PackUtils.copyFile(originalFolder.getPath(), newfile.getPath());
            }catch (Exception e){
                throw new Exception("文件导入失败，请检查文件路径");
            }
            itemData.put(ItemFilePath, "/" + newfile.getName());
            itemData.put(Type,Pack.ITEM_TYPE_File);
            addToPack();
        }
        /**
         * With no destination set, install does nothing.
         */
        @Override
        public void install(Activity ac, ScriptAction action, InstallFailedMessage message) throws JSONException, ExecutionException, IOException {
            if(itemData.has(FileDestination)) {
                PackUtils.copyFile(getFile().toString(),itemData.getString(FileDestination));
            }
        }
        /**
         * Needs a destination: getString throws a JSONException when "file" is missing.
         */
        @Override
        public void uninstall(Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {
            PackUtils.deleteFile(new File(itemData.getString(FileDestination)));
        }
        @Override
        public void CheckConfliction(PackItem item,InstallFailedMessage exception, DataModelLocalImpl all, int position) {

        }
        @Override
        boolean needsBlockLauncher() {
            return false;
        }
    }
    /**
     * Add-on APK: reuses the JS block and item conflict check, installs through BlockLauncher and
     * uninstalls by asking the system to remove the package.
     */
    public class APK extends JS{
        public APK(JSONObject object)throws JSONException{
            super(object);
            itemData.put(Type,Pack.ITEM_TYPE_Apk);
        }
        /**
         * The package name is read from the archive; if that fails a toast shows the error and the
         * item stays in the pack without a package name.
         */
        public APK(final Activity ac,File apkFile)throws Exception{
            super(new JSONObject());
            useFileFrom(apkFile);
            itemData.put(Type,Pack.ITEM_TYPE_Apk);
            try{
                PackageInfo packInfo = ac.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
                itemData.put(Pack.packageName, packInfo.packageName);
            }catch (Exception e){
                Toast.makeText(ac,e.toString(),Toast.LENGTH_LONG).show();
            }
        }
        /**
         * The install runs later on the UI thread, so this returns before BlockLauncher is called
         * and JSON errors there are swallowed.
         */
        @Override
        public void install(final Activity ac,ScriptAction action,InstallFailedMessage message) throws JSONException, ExecutionException, IOException {
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BlockLauncher.installAddon(ac,Uri.fromFile(getFile()));
                    } catch (JSONException e) {}
                }
            });
        }

        /**
         * Opens the system delete screen for the stored package name on the UI thread; nothing is
         * queued in action.
         */
        @Override
        public void uninstall(final Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse("package:" + itemData.getString(Pack.packageName));
                        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                        ac.startActivity(intent);
                    } catch (JSONException e) {}
                }
            });
        }

        /**
         * Both id tags require every comma-separated value to be 1 to 255, then setItemProperty0
         * skips JS's checks, so only these rules apply: items "300" is rejected here although a
         * script accepts it.
         */
        @Override
        public void setItemProperty(Activity ac,int tag,Object data) throws Exception{
            switch(tag){
                case 0:{
                    if(!data.equals("")){
                        for(String s:((String) data).split(",")){
                            try{
                                int p= Integer.valueOf(s);
                                if(p>0 && p<256){}else throw new Exception();
                            }catch (Exception e){
                                throw new Exception(ac.getString(R.string.format_error));
                            }
                        }
                    }break;
                }case 1:{
                    if(!data.equals("")){
                        for(String s:((String) data).split(",")){
                            try{
                                int p= Integer.valueOf(s);
                                if(p>0 && p<256){}else throw new Exception();
                            }catch (Exception e){
                                throw new Exception(ac.getString(R.string.format_error));
                            }
                        }
                    }break;
                }
            }
            super.setItemProperty0(ac,tag,data);
        }
        /**
         * Runs the script id check, then reports matching package names. If either item has no
         * package name, as with non-APK items from other packs, getString throws and the
         * comparison is skipped.
         */
        @Override
        public void CheckConfliction(PackItem item,InstallFailedMessage exception, DataModelLocalImpl all,int position){
            super.CheckConfliction(item,exception,all, position);
            try {
                if(item.itemData.getString(Pack.packageName).equals(itemData.getString(Pack.packageName))){
                    exception.addMessage("APK PackageName Conflicting!");
                }
            }catch (JSONException e){}
        }
        @Override
        boolean needsBlockLauncher() {
            return false;
        }
    }
    /**
     * Reference to another pack by server id and title, with no file: install and uninstall do
     * nothing and all work happens in checkConflictionAll.
     */
    public class PackReference extends PackItem{
        @Override
        public void checkConflictionAll(DataModelLocalImpl all, InstallFailedMessage message, final Activity ac) throws Exception {
            final int position=dataModel.findId(itemData.getString(ReferenceID));
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (position == -1) {
                            AlertDialog dialog = new AlertDialog.Builder(ac).setMessage(ac.getString(R.string.error_missing_reference, itemData.getString(ReferenceTitle))).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Fetches the referenced entry from the Bmob "Data" table,
                                    // registers it as the "referencing" model and opens
                                    // ContentActivity for it.
                                    BmobQuery query = new BmobQuery("Data");
                                    try {
                                        query.getObjectByTable(itemData.getString(ReferenceID),new QueryListener<JSONObject>() {
                                            @Override
                                            public void done(JSONObject jsonObject, BmobException e) {
                                                if(e == null){
                                                    try {
                                                        JSONArray array = new JSONArray().put(0,jsonObject);
                                                        SuperDataModelDatabase.addMap(DataModel.class,"referencing",new DataModelImpl(array,ac));
                                                        ac.startActivity(new Intent(ac, ContentActivity.class).putExtra("id", itemData.getString(ReferenceID)).putExtra("suffix", "referencing"));
                                                    } catch (JSONException e1) {}
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {}
                                }
                            }).setNegativeButton(R.string.cancel,null).create();
                            // A non-empty note is appended to the missing-reference text.
                            if(itemData.has(Reference_note) && !itemData.getString(Reference_note).equals("")){
                                dialog.setMessage(ac.getString(R.string.error_missing_reference,itemData.getString(ReferenceTitle))+"\n"+itemData.getString(Reference_note));
                            }dialog.show();
                        }else if(dataModel.getState(position).equals("未加载")){
                            (new AlertDialog.Builder(ac)).setMessage(ac.getString(R.string.error_missing_reference, itemData.getString(ReferenceTitle))).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        dataModel.install(ac,position);
                                    } catch (Exception e) {}
                                }
                            }).setNegativeButton(R.string.cancel,null).show();
                        }
                    }catch (Exception e){}
                }
            });
            // References without the forced flag, or with it false, only prompt and never block
            // the install.
            if(itemData.has(Reference_isForced)){
                if(itemData.getBoolean(Reference_isForced)) {
                    if (position == -1 || dataModel.getState(position).equals("未加载")){
                        message.addMessage(ac.getString(R.string.err_missing_reference));
                    }
                }
            }
        }
        @Override
        public void install(Activity ac, ScriptAction action, InstallFailedMessage message) {}
        @Override
        public void uninstall(Activity ac, ScriptAction action) throws JSONException, ExecutionException, IOException {

        }
        @Override
        public void CheckConfliction(PackItem item, InstallFailedMessage exception, DataModelLocalImpl all, int position) {}
        /**
         * Puts the type on object, the same instance just stored as itemData.
         */
        PackReference(JSONObject object)throws JSONException{
            super(object);
            object.put(Type,Pack.ITEM_TYPE_Reference);
        }
        @Override
        boolean needsBlockLauncher() {
            return false;
        }

        /**
         * Matches the array entry by packID, since references have no file path; removes it,
         * saves, clears itemData and drops this object, stopping at the first match. Errors,
         * including a missing items array, are swallowed.
         */
        @Override
        public void delete() {
            try {
                JSONArray arr = data.getJSONArray(ITEMS);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        if (arr.getJSONObject(i).getString(ReferenceID).equals(itemData.getString(ReferenceID))) {
                            data.put(ITEMS, OtherUtils.JSONArray_remove(arr, i));
                            saveChanges();
                            itemData = null;
                            resources.remove(this);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }catch (Exception e){}
        }

        /**
         * Creates a reference and adds it at once; the pack is not saved here.
         */
        public PackReference(String id,String title)throws JSONException{
            super(new JSONObject());
            itemData.put(ReferenceID,id);
            itemData.put(ReferenceTitle,title);
            itemData.put(Type,Pack.ITEM_TYPE_Reference);
            addToPack();
        }

        /**
         * References carry no file, so copying is skipped.
         */
        @Override
        public void useFileFrom(File file) throws Exception {

        }

        /**
         * No file exists, so callers of getFile get null; getName below uses the title instead.
         */
        @Override
        public File getFile() throws JSONException {
            return null;
        }

        @Override
        public String getName() {
            String s="ERROR";
            try {
                s = itemData.getString(ReferenceTitle);
            } catch (JSONException e) {}
            return s;
        }
    }
}
