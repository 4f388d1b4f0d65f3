/*
 * Holds the items a user has starred. The constructor shows the list saved earlier in
 * user<objectId>.json, parsed on a background thread, without querying the server. refresh reads
 * the user's rows from the Stars table and keeps each row's "target" object as the item. Page 0
 * rebuilds the list and later pages write at absolute indexes.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.os.Environment;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.utils.PackUtils;

public class DataModelStarImpl extends DataModelImpl{

	protected BmobUser user;

	public DataModelStarImpl(Activity context, BmobUser user) {
		super(new JSONArray(),context);
		this.user = user;
		final File sd = Environment.getExternalStorageDirectory();
		// user must be non-null, as its object id names the file.
		final File f = new File(String.format("%s/MCPE+/user%s.json",sd.getPath(),user.getObjectId()));
		if(f.exists()){
			notifyStartRefresh();
			new Thread(new Runnable(){

				@Override
				public void run() {
					try{
						JSONTokener tokener = new JSONTokener(PackUtils.readtext(f.toString()));
						jsonArray = new JSONArray(tokener);
						doNotify(true);
					}catch(Exception e){
						e.printStackTrace();
						doNotify(false);
					}
				}
			}).start();
		}
		name = "STARS";
		SuperDataModelDatabase.addMap(DataModel.class,"STARS",this);
	}

	@Override
	public void refresh(boolean fromCache) { refresh(fromCache,0); }

	@Override
	public void refresh(final boolean fromCache, final int page) {
		notifyStartRefresh();
		BmobQuery<BmobObject> query = new BmobQuery<>("Stars");
		query.addWhereEqualTo("user", user);
		// include expands the pointer so each row carries the full target object.
		query.include("target");
		query.setLimit(getMaxCount());
		query.setSkip(page*getMaxCount());
		if(fromCache)
			query.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);
		else
			query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.findObjectsByTable(new QueryListener<JSONArray>() {
			@Override
			public void done(JSONArray jsonArray, BmobException e) {
				if (e != null)
					doNotify(false);
				else {
					JSONArray array = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++)
						try {
							// Rows whose target has no objectId are left out, but on later pages
							// the index still counts them: row 3 of page 1 with a page size of 20
							// goes to index 23 whatever was skipped before it.
							if (!jsonArray.getJSONObject(i).getJSONObject("target").optString("objectId").equals("")) {
								if (page > 0)
									DataModelStarImpl.this.jsonArray.put(page * getMaxCount() + i,
											jsonArray.getJSONObject(i).getJSONObject("target"));
								else
									array.put(jsonArray.getJSONObject(i).getJSONObject("target"));
							}
						}catch (JSONException ex) {
							ex.printStackTrace();
						}
					// Page 0 swaps in the compact array built above only after all rows are read.
					if (page == 0)
						DataModelStarImpl.this.jsonArray = array;
					doNotify(true);
				}
			}
		});
	}

	@Override
	public String getCategory(int position) {
		return super.getCategory(position);
	}
}
