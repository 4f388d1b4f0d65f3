/*
 * User list model filled by one shared BmobQuery, which callers can adjust through getQuery before
 * refreshing. refresh replaces the list on success and notifies in either case. resort reorders
 * the list to follow a list of usernames.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import plus.mcpe.mcpe_plus.model.BaseDataModel;

public class UserDataModel extends BaseDataModel {
	List<JavxmlUser> users = new ArrayList<>();
	BmobQuery<JavxmlUser> query = new BmobQuery<>();

	public UserDataModel() {
		// The page limit is set once here; later changes to the max count do not reach the query.
		query.setLimit(getMaxCount());
	}

	public BmobQuery<JavxmlUser> getQuery(){
		return query;
	}
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public String getId(int index) {
		// No bounds check here or in getTime: the index must be below getCount.
		return users.get(index).getObjectId();
	}

	@Override
	public String getTime(int index) {
		return users.get(index).getCreatedAt();
	}

	public List<JavxmlUser> getUsers() {
		return users;
	}

	public JSONArray getUserNames() {
		JSONArray array = new JSONArray();
		for (JavxmlUser user:users)
			array.put(user.getUsername());
		return array;
	}

	/**
	 * Output follows the order of names: users [a,b,c] with names [c,a] give [c,a]; a user not
	 * named is dropped, and a name listed twice adds its user twice.
	 */
	public void resort(List<String> names) {
		List<JavxmlUser> u = new ArrayList<>();
		for (String n:names)
			for (JavxmlUser user:users)
				if (user.getUsername().equals(n)) {
					u.add(user);
				}
		users = u;
	}

	@Override
	public void refresh(boolean fromCache) {
		// The cache policy is whatever the shared query already holds, whatever fromCache says.
		notifyStartRefresh();
		query
			.findObjects(new FindListener<JavxmlUser>(){
				@Override
				public void done(List<JavxmlUser> value, BmobException e) {
					if (e==null){
						users=value;
						doNotify(true);
					}else {
						doNotify(false);
					}
				}
			});
	}
}
