/*
 * Loads server items from the Data table that carry a fixed tag in "tags", newest first, one page
 * of getMaxCount rows at a time. Page 0 replaces the list and later pages are written at their
 * absolute indexes. Each result is then saved to a JSON file on a background thread while
 * listeners are notified at once.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.os.Environment;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class DataModelRecommendImpl extends DataModelImpl{

	public DataModelRecommendImpl(Activity context) {
		super(context,"Recommend");
	}

	@Override
	public void refresh(boolean fromCache) { refresh(fromCache,0); }

	@Override
	public void refresh(final boolean fromCache,final int page) {
		notifyStartRefresh();
		BmobQuery query = new BmobQuery("Data");
		query.addWhereContainsAll("tags", Collections.singletonList("精品推荐"));
		query.setLimit(getMaxCount());
		// With a page size of 20, page 2 skips 40 rows and its rows land at indexes 40 to 59.
		query.setSkip(getMaxCount() * page);
		query.order("-createdAt");
		// The cache is tried first only when fromCache is set; otherwise the network is tried
		// before the cache.
		if(fromCache)
			query.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);
		else
			query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.findObjectsByTable(new QueryListener<JSONArray>() {
			@Override
			public void done(JSONArray jsonArray, BmobException e) {
				if(e == null) {
					if(page > 0)
						for(int i = 0;i < jsonArray.length(); i++)
							try {
								DataModelRecommendImpl.this.jsonArray.put(page*getMaxCount() + i, jsonArray.opt(i));
							} catch (JSONException e1) { e1.printStackTrace();}
					else
						DataModelRecommendImpl.this.jsonArray = jsonArray;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								File sd = Environment.getExternalStorageDirectory();
								// The file is cache<name>.json under MCPE+ and holds the whole
								// current list; write errors are dropped.
								File file = new File(String.format("%s/MCPE+/cache%s.json",sd.getPath(),name));
								OutputStream os = new FileOutputStream(file);
								os.write(DataModelRecommendImpl.this.jsonArray.toString().getBytes("UTF-8"));
								os.close();
							}catch (Exception e){}
						}
					}).start();

					doNotify(true);
				}
				else
					doNotify(false);
			}
		});
	}
}
