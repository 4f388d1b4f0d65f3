/*
 * Queries the Bmob `_Role` table and keeps a list of BmobRole objects that callers read by object
 * id. The constructor starts a background thread that runs the private refresh, and the public
 * refresh sends the same query. Both queries try the network first and fall back to a cached
 * result up to seven days old, pass the returned array to addRoles, then run the callback given to
 * the constructor. The callback runs only when a query succeeds. getRolesIDs and findRole read the
 * roles list, which starts empty.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.content.Context;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobRole;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleModel {
	BmobUser user;
	Context context;
	boolean inited;
	List<BmobRole> roles;
	Runnable callBack;
	public RoleModel(Context context,BmobUser user,Runnable callBack){
		this.user=user;
		this.context = context;
		this.callBack = callBack;
		roles = new ArrayList<>();
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				refresh(context);
			}
		}).start();
	}

	private void refresh(Context context) {
		BmobQuery<JSONObject> bmobQuery = new BmobQuery<>("_Role");
		// A cached `_Role` result older than seven days is not used as the fallback.
		bmobQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
		// The cache is read only when the network query fails.
		bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
				@Override
				public void done(JSONArray jsonArray, BmobException e) {
					if (e==null)
					{
						try {
							addRoles(jsonArray);
						} catch (Exception e1) {}
						// Runs even when addRoles throws, because that exception is swallowed; a
						// query error skips the callback entirely.
						callBack.run();
					}
				}
			});
	}

	public void refresh(){
		BmobQuery<JSONObject> bmobQuery = new BmobQuery<>("_Role");
		bmobQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
		bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
				@Override
				public void done(JSONArray jsonArray, BmobException e) {
					if (e==null)
					{
						try {
							addRoles(jsonArray);
						} catch (Exception e1) {}
						callBack.run();
					}
				}
			});
	}

	/**
	 * Returns ids in the list's order, and an empty array when no roles are held.
	 */
	public String[] getRolesIDs() {
		String[] s = new String[roles.size()];
		int i =0;
		for (BmobRole r:roles){
			s[i++] = r.getObjectId();
		}
		return s;
	}

	private void addRoles(JSONArray array)throws Exception {
	}

	/**
	 * Walks the role pointers of role and descends into every entry of datas whose objectId
	 * matches a pointer and that roles does not already contain.
	 */
	private void addRole(BmobRole role,List<BmobRole> datas){
		for (BmobPointer pp:role.getRoles().getObjects()){
			for (BmobRole r:datas){
				if (!roles.contains(r) && pp.getObjectId().equals(r.getObjectId())){
					addRole(r,datas);
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first role with an equal object id, or null when none matches.
	 */
	public BmobRole findRole(String id) {
		for (BmobRole role:roles){
			if (role.getObjectId().equals(id))
				return role;
		}
		return null;
	}
}
