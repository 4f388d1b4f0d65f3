/*
 * Studio list model backed by the Bmob `Studios` table, kept as the raw JSONArray the queries
 * return. The constructor registers the instance in SuperDataModelDatabase under StudioDataModel.
 * refresh fetches one page, ordered by stars and then creation time, and either replaces the array
 * on page 0 or writes the rows into their page slots. Getters then read one field from the JSON
 * object at an index. Each index getter catches any exception, logs it and returns an empty
 * string, or null for the two array getters, so a bad index, a missing field or a not yet loaded
 * array never throws.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.petebevin.markdown.MarkdownProcessor;

import org.json.JSONArray;
import org.json.JSONException;

import plus.mcpe.mcpe_plus.model.StudioDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;

public class StudioDataModelImpl extends StudioDataModel {
	private final String name = "Studios";
	/**
	 * Null until the first successful refresh; getCount reports 0 until then.
	 */
	private JSONArray jsonArray;
    public StudioDataModelImpl(){
		SuperDataModelDatabase.addMap(StudioDataModel.class, this);
	}

	@Override
	public int getCount() {
		return jsonArray==null?0:jsonArray.length();
	}

	@Override
	public String getId(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("objectId");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getTime(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("createdAt");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getTitle(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("title");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getMembers(int index) {
		String string;
		try {
			// Joins members with ", ", so ["a","b","c"] gives "a, b, c"; a missing or empty
			// members array makes a[0] fail, and the result is "".
			String[] a = getMembersArray(index);
			StringBuilder builder = new StringBuilder(a[0]);
			for (int i=1;i<a.length;i++){
				builder.append(", ");
				builder.append(a[i]);
			}
			string = builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getStars(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("stars");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getImageUri(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("themePic");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public String getContent(int index) {
		String string;
		try {
			String s = jsonArray.getJSONObject(index).getString("content");
			// "@@@" becomes two spaces and a newline, which Markdown renders as a hard line break,
			// before the text is converted to HTML.
			s =s.replace("@@@","  \n");
			string = new MarkdownProcessor().markdown(s);
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	@Override
	public void refresh(boolean fromCache) {
		refresh(fromCache,0);
	}

	@Override
	public void refresh(boolean fromCache, final int page) {
		notifyStartRefresh();
		BmobQuery<BmobObject> bmobQuery = new BmobQuery<>(name);
		// The leading minus sorts descending: most stars first, and newest first among equal
		// stars.
		bmobQuery.order("-stars,-createdAt");
		bmobQuery.setLimit(getMaxCount());
		// Skips whole pages, e.g. max 20 and page 2 skip 40 rows.
		bmobQuery.setSkip(getMaxCount() * page);
		// fromCache picks cache-first; otherwise the network is tried first and the cache is the
		// fallback.
		if (fromCache)bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_ELSE_NETWORK);
		else bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
				@Override
				public void done(JSONArray jsonArray, BmobException err) {
					if (err!=null){
						doNotify(false);
					}
					else {
						if (page>0) {
							for (int i = 0; i < jsonArray.length(); i++)
								try {
									// Row i of page p goes to index p*max+i, e.g. max 20, page 2,
									// row 3 lands at 43; org.json on Android pads with nulls when
									// that index is past the end.
									StudioDataModelImpl.this.jsonArray.put(page*getMaxCount()+i, jsonArray.opt(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
						}else
							StudioDataModelImpl.this.jsonArray = jsonArray;
						// Reached after both a replace and a merge; a JSONException on one row
						// does not stop the others.
						doNotify(true);
					}
				}
			});
	}

	@Override
	public String[] getMembersIcon(int index) {
		String[] string;
		try {
			string= getJsonToStringArray(jsonArray.getJSONObject(index).getJSONArray("membersicon"));
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		return string;
	}
	@Override
	public String[] getMembersArray(int index) {
		String[] string;
		try {
			string= getJsonToStringArray(jsonArray.getJSONObject(index).getJSONArray("members"));
		} catch (Exception e) {
			e.printStackTrace();
			string = null;
		}
		return string;
	}
	@Override
	public String getqqNumber(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("qqnumber");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}
	@Override
	public String getqqGroup(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("qqgroup");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}
	@Override
	public String getWebsite(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("website");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}
	@Override
	public String getIntroduce(int index) {
		String string;
		try {
			string= jsonArray.getJSONObject(index).getString("introduce");
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}
	/**
	 * Copies elements in order with getString; one element that getString rejects makes the whole
	 * call throw, which both array getters turn into null.
	 */
	public static String[] getJsonToStringArray(JSONArray json) throws JSONException {
		final String[] list = new String[json.length()];

		for (int i = 0; i < json.length(); i++) {
			list[i] = json.getString(i);
		}
		return list; 
	}

}
