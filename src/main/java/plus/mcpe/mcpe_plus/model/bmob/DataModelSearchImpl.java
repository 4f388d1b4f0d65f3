/*
 * Searches the Data table by title through the "searchData" cloud endpoint and replaces the whole
 * list with the returned array; fromCache is not used.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CloudCodeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;

public class DataModelSearchImpl extends DataModelImpl {
	private String search;

	public DataModelSearchImpl(Activity context, String search) {
		super(new JSONArray(),context);
		this.search = search;
		name = "search";
		// Registered under the fixed key "search", whatever the search text.
		SuperDataModelDatabase.addMap(DataModel.class,name,this);

	}

	@Override
	public void refresh(boolean fromCache) {
		JSONObject params = new JSONObject();
		try {
			// A failure while building params is only shown as a toast; the endpoint is still
			// called.
			params.put("value",search);
			params.put("key","title");
			params.put("table","Data");

		} catch (JSONException e) {
			Toast.makeText(MainApplication.getInstance(),e.toString(),Toast.LENGTH_LONG).show();
		}
		final AsyncCustomEndpoints cloudCode = new AsyncCustomEndpoints();
		notifyStartRefresh();
		cloudCode.callEndpoint("searchData", params, new CloudCodeListener() {
			@Override
			public void done(Object object, BmobException e) {
				if (e == null) {
							try {
								// The endpoint result is parsed from its string form.
								jsonArray = new JSONArray(object.toString());
							} catch (JSONException jsonE) {
								return;
							}
				doNotify(true);
				} else {
					doNotify(false);
					// Errors are shown with their code prefixed to the message.
					Toast.makeText(MainApplication.getInstance(),e.getErrorCode()+e.toString(),Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
