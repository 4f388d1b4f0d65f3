/*
 * Tag record stored in Bmob with a name, an image, an authority flag and a list of categories,
 * plus static helpers that build, look up and filter tags. Lookups by category and by name scan
 * MainApplication's allTags list, and getTags builds new tags from a JSON array.
 * queryAvailableResourcesTags hands its callback either every tag of one category or the distinct
 * tags found on the model's loaded items, minus the model's filter.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.app.Activity;

import cn.bmob.v3.BmobObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

public class Tags extends BmobObject {
	String name;
	String img;
	Boolean authority;
	List<String> category;
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		// A missing image reads as "" and a missing authority flag as false.
		return img==null?"":img;
	}

	public boolean isAuthority() {
		return authority!=null&&authority;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setCategory(List<String> category) {
		this.category = category;
	}

	public List<String> getCategory() {
		return category;
	}

	public static void queryAvailableResourcesTags(Activity context, DataModel model,final OtherUtils.AsyncValue<List<Tags>> callback){
		// A model holding a full page or more, e.g. 20 of max 20, gets every tag of
		// model.getCategory(0) asynchronously; a shorter model collects tags from its items and
		// calls back on the same thread.
		if (model.getCount()>=model.getMaxCount()){
			queryAllTags(context,model.getCategory(0),callback);
		}else{
			List<Tags> available = new ArrayList<>();
			for (int ii = 0;ii<model.getCount();ii++){
				for (Tags tt:model.getTag(ii)){
					// Tags are compared by name only, so two instances with the same name count
					// once, and any name present in the filter is left out.
					boolean skip = false;
					for (Tags t:available){
						if (tt.getName().equals(t.getName())){
							skip=true;
							break;
						}
					}
					for (Tags t:model.getFilter()){
						if (tt.getName().equals(t.getName())){
							skip=true;
							break;
						}
					}
					if (!skip)
						available.add(tt);
				}
			}
			callback.get(available);
		}
	}
	public static void queryAllTags(final Activity context,final String category,final OtherUtils.AsyncValue<List<Tags>> callback){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs on a new thread; the break adds each tag at most once even when several of
				// its categories match, and the list is delivered on the UI thread.
				ArrayList<Tags> list = new ArrayList<>();
				for (Tags t:MainApplication.getInstance().allTags)
					for (String c:t.getCategory())
						if (c.equals(category)){
							list.add(t);
							break;
						}
				context.runOnUiThread(new Runnable(){
						public void run() {
							callback.get(list);
						}
					});
			}
		}).start();
	}
	public static List<String> toString(List<Tags> tags){
		List<String> strings = new ArrayList<>(tags.size());
		for (Tags t:tags)
			strings.add(t.getName());
		return strings;
	}
	/**
	 * Returns the first tag in allTags with this name; an unknown name gets a new tag holding only
	 * the name, with image "" and authority false.
	 */
	public static Tags getTag(String name) {
		for (Tags t:MainApplication.getInstance().allTags)
			if (name.equals(t.getName()))return t;
		Tags t = new Tags();
		t.setName(name);
		return t;
	}

	public static List<Tags> getTags(JSONArray array) {
		List<Tags> tags = new ArrayList<>();
		for (int i=0;i<array.length();i++){
			Tags tag = new Tags();
			JSONObject object = array.optJSONObject(i);
			// optString gives "" for a missing key and optBoolean gives false, so absent fields do
			// not throw.
			tag.setName(object.optString("name"));
			tag.setImg(object.optString("img"));
			tag.authority = object.optBoolean("authority");
			JSONArray c = object.optJSONArray("category");
			List<String> categorys = new ArrayList<>();
			for (int i1=0;i1<c.length();i1++){
				categorys.add(c.optString(i1));
			}
			tag.setCategory(categorys);
			tags.add(tag);
		}
		return tags;
	}
}
