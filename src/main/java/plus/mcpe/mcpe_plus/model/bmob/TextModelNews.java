/*
 * News list model backed by the Bmob `News` table and mirrored to MCPE+/cacheNews.json under
 * external storage. When that file exists, the constructor loads it on a background thread,
 * notifies, then runs a cache-first refresh; otherwise it runs that refresh at once. Each
 * successful refresh replaces or merges its page into jsonArray and rewrites the file with the
 * whole array. Getters read a field at an index and return null when the JSON lookup throws a
 * JSONException, such as for a missing key or an index out of range. The instance registers itself
 * in SuperDataModelDatabase under TextModel with the key "NEWS".
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.petebevin.markdown.MarkdownProcessor;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.TextModel;
import plus.mcpe.mcpe_plus.utils.PackUtils;

public class TextModelNews extends TextModel {
	public JSONArray jsonArray;
	protected final Context context;
	public TextModelNews(Activity context){
		this.context = context;
		File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		final File target = new File(String.format("%s/MCPE+/cacheNews.json", sdDir.getPath()));
		if (target.exists()){
			// The file load counts as a refresh: it starts here and ends with doNotify(true) only
			// if parsing succeeds.
			notifyStartRefresh();
			new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							jsonArray = new JSONArray(new JSONTokener(PackUtils.readtext(target.getPath())));
							doNotify(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether or not the file parsed, from the background thread, and
						// starts a new refresh notification of its own.
						refresh(true);
					}
				}
			).start();
		}else
			refresh(true);
		// Registration happens right after the load is started, before the file has been read.
		SuperDataModelDatabase.addMap(TextModel.class, "NEWS",this);
	}
	@Override
	public int getCount() {
		return jsonArray==null?0:jsonArray.length();
	}

	@Override
	public String getId(int index) {
		String string = null;
		try {
			string= jsonArray.getJSONObject(index).getString("objectId");
		} catch (JSONException e) {}
		return string;
	}

	@Override
	public String getTime(int index) {
		String string = null;
		try {
			string= jsonArray.getJSONObject(index).getString("createdAt");
		} catch (JSONException e) {}
		return string;
	}
	@Override
	public String getTitle(int index) {
		String string = null;
		try {
			string= jsonArray.getJSONObject(index).getString("title");
		} catch (JSONException e) {}
		return string;
	}

	@Override
	public String getContent(int index) {
		String string = null;
		try {
			String s = jsonArray.getJSONObject(index).getString("content");
			s =s.replace("@@@","  \n");
			// The style prefix caps image width at the container width.
			string = "<style>img{max-width:100%;}</style>"+new MarkdownProcessor().markdown(s);
		} catch (JSONException e) {}
		return string;
	}

	@Override
	public String getSimpleContent(int index) {
		String string = null;
		try {
			String s = jsonArray.getJSONObject(index).getString("content");
			s =s.replace("@@@","  \n");
			string = new MarkdownProcessor().markdown(s);
			// Drops img elements written with a closing tag and the text before it, then every
			// remaining tag, so "<p>Hi <b>there</b></p>" becomes "Hi there".
			string=string.replaceAll("\\<img[^\\>]*\\>[^\\<]*\\</img>","");
			string=string.replaceAll("\\<[^\\>]+\\>","");
		} catch (JSONException e) {}
		return string;
	}

	@Override
	public void refresh(boolean fromCache) {
		refresh(fromCache,0);
	}

	@Override
	public void refresh(boolean fromCache,final int page) {
		notifyStartRefresh();
		BmobQuery<JSONObject> bmobQuery = new BmobQuery<>("News");
		bmobQuery.setLimit(getMaxCount());
		// Skips whole pages, e.g. max 20 and page 3 skip 60 rows.
		bmobQuery.setSkip(getMaxCount() * page);
		if (fromCache)bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);
		else bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		bmobQuery.order("-createdAt")
			.findObjectsByTable(new QueryListener<JSONArray>() {
				@Override
				public void done(JSONArray jsonArray, BmobException e) {
					if (e == null) {
						if (page>0) {
							for (int i = 0; i < jsonArray.length(); i++)
								try {
									// Row i of page p goes to index p*max+i, overwriting that slot
									// or padding with nulls up to it.
									TextModelNews.this.jsonArray.put(page*getMaxCount()+i, jsonArray.opt(i));
								} catch (JSONException err) {
									err.printStackTrace();
								}
						}else
							TextModelNews.this.jsonArray = jsonArray;
						File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
						File target = new File(String.format("%s/MCPE+/cacheNews.json", sdDir.getPath()));
						try {
							// The whole merged array is written, not only the new page; a failed
							// write is ignored and the refresh still notifies success.
							PackUtils.savetext(target.getPath(),TextModelNews.this.jsonArray.toString());
						} catch (IOException e1) {}
						doNotify(true);
					} else {
						doNotify(false);
					}
				}
			});
	}
}
