/*
 * Serves list and detail data for one category or query from a JSONArray of "Data" table rows.
 * refresh builds a Bmob query from the sort order, tag filter, category and page, then replaces or
 * extends the array and notifies listeners. The first constructor loads a cached copy from
 * external storage, and each successful refresh writes that copy back when caching is on. When
 * onlyForId is set, refresh fetches just that one object. Per-index getters read fields from the
 * array and fall back to "", 0, false, null or an empty list on missing data.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.petebevin.markdown.MarkdownProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;

public class DataModelImpl extends DataModel
{
    /**
     * Passed to the query's order; a leading minus sorts descending. Newest first is the default.
     */
    public String sortType = "-createdAt";
    public JSONArray jsonArray;
    protected String name;
    protected final Context context;
    /**
     * When true, name is also added to the query as a category filter; the name-only constructor
     * turns it off.
     */
    boolean useNameForCategory = true;
    public List<Tags> tags = new ArrayList<Tags>();
    /**
     * A non-empty id makes refresh fetch only that object instead of a list.
     */
    protected String onlyForId = "";
    protected boolean cacheToSdCard = true;
    /**
     * Rebuilt after each refresh, so constraints added through getQuery apply to the next refresh
     * only.
     */
    public BmobQuery<?> query = new BmobQuery<Object>("Data");

    public DataModelImpl(final Activity context, String category)
    {
        this.name = category;
        this.context = context;
        final File sdcard = Environment.getExternalStorageDirectory();
        // Cache path is MCPE+/cache<category>.json under external storage, the same file refresh
        // writes.
        final File target = new File(String.format("%s/MCPE+/cache%s.json",sdcard.getPath(),category));
        if(target.exists())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        jsonArray = new JSONArray(new JSONTokener(PackUtils.readtext(target.getPath())));
                        // Listeners are notified from this background thread once cached rows are
                        // loaded. A missing or unreadable cache is only logged.
                        doNotify(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        // Registered under the category so other code can find this model through
        // SuperDataModelDatabase.
        SuperDataModelDatabase.addMap(DataModel.class, category, this);
    }
    /**
     * Named model without a category filter or disk cache. It starts empty until refresh is
     * called.
     */
    public DataModelImpl(String name,Context context)
    {
        this.name = name;
        useNameForCategory = false;
        this.context = context;
        cacheToSdCard = false;
        SuperDataModelDatabase.addMap(DataModel.class, name, this);
    }
    /**
     * Wraps an existing array with no registration and no disk cache; name stays empty, so refresh
     * adds no category filter.
     */
    public DataModelImpl(JSONArray jsonArray,Activity context)
    {
        this.name = "";
        this.context = context;
        this.jsonArray = jsonArray;
        cacheToSdCard = false;
    }

    @Override
    public void setSort(int sort) {
        // Codes 0 to 5 pick ascending or descending creation time, stars or downloads; any other
        // value falls back to newest first.
        switch (sort) {
            case 0:
                sortType = "createdAt";
                break;
            case 1:
                sortType = "-createdAt";
                break;
            case 2:
                sortType = "starNum";
                break;
            case 3:
                sortType = "-starNum";
                break;
            case 4:
                sortType = "downCount";
                break;
            case 5:
                sortType = "-downCount";
                break;
            default:
                sortType = "-createdAt";
                break;
        }
        Log.i("AndroidRuntime", sortType);
        // A new sort always refetches from the network first, starting at page 0.
        refresh(false);
    }
    @Override
    public int getSort(){
        int retval;
        if(sortType.equals("createdAt"))
        {
            retval = 0;
        }
        else if(sortType.equals("-createdAt"))
        {
            retval = 1;
        }
        else if(sortType.equals("starNum"))
        {
            retval = 2;
        }
        else if(sortType.equals("-starNum"))
        {
            retval = 3;
        }
        else if(sortType.equals("downCount"))
        {
            retval = 4;
        }
        else if(sortType.equals("-downCount"))
        {
            retval = 5;
        }
        else
        {
            // Unknown sort strings report as 1, matching the fallback in setSort.
            retval = 1;
        }
        return retval;
    }
    public String getOnlyForId()
    {
        return onlyForId;
    }
    public void setOnlyForId(String onlyForId)
    {
        this.onlyForId = onlyForId;
    }
    @Override
    public void setFilter(List<Tags> filter)
    {
        this.tags = filter;
        // Changing tags refetches network-first from page 0; a null or empty list removes the tag
        // constraint.
        refresh(false);
    }
    @Override
    public List<Tags> getFilter()
    {
        return tags;
    }
    @Override
    public List<Tags> getTag(int i) {
        List<Tags> retval;
        try {
            retval = new ArrayList<Tags>();
            JSONArray tags = jsonArray.getJSONObject(i).getJSONArray("tags");
            for(int k = 0;k < tags.length();k++)
                retval.add(Tags.getTag(tags.getString(k)));
        } catch (JSONException e) {
            // Any bad tag discards the whole list and an empty one is returned.
            retval = new ArrayList<Tags>();
        }
        return retval;
    }

    @Override
    public String getReview(int i) {
        try {
            return jsonArray.getJSONObject(i).getString("review");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getTitle(int i)
    {
        try {
            return jsonArray.getJSONObject(i).getString("title");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getAuthor(int i)
    {
        try {
            JSONArray array = jsonArray.getJSONObject(i).getJSONArray("authors");
            StringBuilder builder = new StringBuilder();
            // An empty authors array makes get(0) throw, so the result is "".
            builder.append(array.get(0));
            for(int k=1;k<array.length();k++){
                builder.append(", ");
                builder.append(array.get(k));
            }
            return builder.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String[] getAuthorArray(int i) {
        String[] retval;
        try {
            ArrayList<String> authors = new ArrayList<String>();
            JSONArray au = jsonArray.getJSONObject(i).getJSONArray("authors");
            for (int k = 0; k < au.length(); k++)
                authors.add(au.getString(k));
            retval = authors.toArray(new String[authors.size()]);
        } catch (JSONException e) {
            retval = new String[]{};
        }
        return retval;
    }

    @Override
    public int getStars(int i)
    {
        try {
            return jsonArray.getJSONObject(i).getInt("starNum");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public String getImageUri(int i)
    {
        try {
            return jsonArray.getJSONObject(i).getString("themePic");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getContent(int i)
    {
        try {
            // "@@@" becomes two spaces plus a newline, a markdown hard line break. The CSS prefix
            // keeps images within the page width and wraps long text.
            return "<style>img{max-width:100%;}p{white-space: pre-wrap;word-wrap: break-all;}body{width:95%;word-wrap:break-word;};</style>" + new MarkdownProcessor().markdown( jsonArray.getJSONObject(i).getString("content").replace("@@@", "  \n") );
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getDownload(int i)
    {
        try {
            return jsonArray.getJSONObject(i).getString("download");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getFileName(int i) {
        try {
            return jsonArray.getJSONObject(i).getString("fileName");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getCategory(int i)
    {
        try {
            return jsonArray.getJSONObject(i).getString("category");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
    @Override
    public String getCategory()
    {
        return this.name;
    }

    @Override
    public int getCount() {
        // No data is loaded before the cache read or the first refresh finishes.
        if (jsonArray == null)
            return 0;
        else
            return jsonArray.length();
    }

    @Override
    public String getId(int i) {
        try {
            return jsonArray.getJSONObject(i).getString("objectId");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getTime(int i) {
        try {
            return jsonArray.getJSONObject(i).getString("createdAt");
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public List<String> getImageUrls(int i)
    {
        try {
            JSONObject json = jsonArray.getJSONObject(i);
            List<String> list;
            try {
                // Rows not yet processed, or lacking the flag, are sent to the extraction branch
                // by throwing.
                if (!json.getBoolean("hasGetImgUrls")) {
                            throw new JSONException("");
                }
                list = new ArrayList<String>();
                for(String url : json.getString("imgUrls").split(" "))
                    if(!url.equals(""))
                        list.add(url);
            }
            catch(JSONException e)
            {
                list = new ArrayList<String>();
                String content = json.getString("content");
                Pattern checkUrl = Pattern.compile("!\\[[0-9a-z ]*\\]\\(([^)]*)\\)");
                Matcher matcher = checkUrl.matcher(content);
                String retval = "";
                // Theme picture first, as in Data.getImgUrls.
                if(!getImageUri(i).equals(""))
                    list.add(retval = getImageUri(i));
                while(matcher.find())
                {
                    String url = matcher.group(1).trim();
                    list.add(url);
                    // Image markdown is stripped so the rendered content does not repeat the
                    // pictures.
                    content = content.replace(matcher.group(),"");
                    retval += " " + url;
                }
                // Results are written back into the row, so later calls split imgUrls and
                // getContent and export see the stripped content.
                json.put("hasGetImgUrls",true);
                json.put("content",content);
                json.put("imgUrls",retval);
                jsonArray.put(i,json);
            }
            return list;
        } catch (JSONException e)
        {
            // The row is missing or has no content.
            return new ArrayList<String>();
        }
    }

    public ACLReader getACL(int i)
    {
        ACLReader retval;
        try {
            retval = new ACLReader(jsonArray.getJSONObject(i).getJSONObject("ACL"),context);
        } catch (JSONException e)
        {
            // A row without an ACL gets an empty map, which ACLReader reads as no read or write
            // access.
            retval = new ACLReader(new JSONObject(),context);
        }
        return retval;
    }

    public void refreshOnlyForId(){
        notifyStartRefresh();
        new BmobQuery<>("Data").getObjectByTable(onlyForId,new QueryListener<JSONObject>()
        {

            @Override
            public void done(JSONObject json, BmobException e) {
                if(e == null) {
                    // The list is replaced by a one-element array holding the fetched object.
                    jsonArray = new JSONArray().put(json);
                    doNotify(true);
                }
                else {
                    doNotify(false);
                }
            }
        });
    }
    @Override
    public void refresh(final boolean cacheFirst)
    {
        refresh(cacheFirst,0);
    }
    @Override
    public void refresh(final boolean cacheFirst,final int page)
    {
        // Single-object mode ignores sort, tags, paging and cacheFirst.
        if(!onlyForId.equals(""))
            refreshOnlyForId();
        else {
            notifyStartRefresh();
            this.query.setLimit(getMaxCount());
            // Paging offset: with getMaxCount() of 20 and page 2, it skips 40 rows and returns up
            // to 20.
            this.query.setSkip(getMaxCount() * page);
            this.query.order(sortType);
            if (tags != null && tags.size() != 0)
                this.query.addWhereContainsAll("tags", Tags.toString(tags));
            if (name != null && !name.equals("") && useNameForCategory)
                this.query.addWhereEqualTo("category", name);
            // cacheFirst reads the local query cache before the network; otherwise the network is
            // tried first with the cache as fallback.
            if (cacheFirst)
                this.query.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);
            else
                this.query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            this.query.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(JSONArray o, BmobException err) {
                    if (err == null) {
                        if (page > 0) {
                            for (int i = 0; i < o.length(); i++)
                                try {
                                    // Later pages go to their absolute index, e.g. page 2 with 20
                                    // per page fills 40 to 59, and JSONArray.put pads any gap with
                                    // nulls.
                                    jsonArray.put(page * getMaxCount() + i, o.opt(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                        } else
                            jsonArray = o;
                        doNotify(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The whole array, all loaded pages included, is written in
                                    // the background; write errors are ignored.
                                    if(cacheToSdCard) {
                                        File sdcard = Environment.getExternalStorageDirectory();
                                        File f = new File(String.format("%s/MCPE+/cache%s.json", sdcard.getPath(), name));
                                        OutputStream st = new FileOutputStream(f);
                                        st.write(jsonArray.toString().getBytes("UTF-8"));
                                        st.close();
                                    }
                                }
                                catch (Exception e)
                                {}
                            }
                        }).start();
                    } else
                        doNotify(false);
                }
            });
            // A fresh query keeps this call's constraints from carrying into the next refresh.
            this.query = new BmobQuery<Object>("Data");
        }
    }

    @Override
    public void export(final int position, final OtherUtils.AsyncValue<byte[]> value) {
        // Delivers the row as UTF-8 JSON bytes, or the error, from a background thread, so the
        // callback must not assume the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    JSONObject json = jsonArray.getJSONObject(position);
                    value.get(json.toString().getBytes("UTF-8"));
                }
                catch(Exception e)
                {
                    value.error(e);
                }
            }
        }).start();
    }

    @Override
    public JSONArray getData() {
        return jsonArray;
    }

    @Override
    public boolean isRecommended(int i) {
        try {
            return jsonArray.getJSONObject(i).getBoolean("isRecommed");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public int getDownloadCount(int i) {
        try {
            return jsonArray.getJSONObject(i).getInt("downCount");
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public String getUpdateAt(int i) {
        try {
            JSONObject j = jsonArray.getJSONObject(i);
            if(j.has("UpAt"))
                return j.getString("UpAt");
            // Falls back to the creation time when the row has no UpAt.
            return getTime(i);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getSubCategory(int i) {
        try{
            return jsonArray.getJSONObject(i).getString("sub_category");
        }catch (Exception e){
            // Unlike the other getters, failure gives null, so callers must check for it.
            return null;
        }
    }

    /**
     * Constraints added here are consumed by the next refresh, which then swaps in a new query.
     */
    public BmobQuery getQuery(){
        return query;
    }
}
