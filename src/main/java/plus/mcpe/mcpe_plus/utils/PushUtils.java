/*
 * Sends push messages through the Bmob push library to the installations of chosen users. Each
 * public entry point builds a query on the installations' userId field and passes it to the
 * private pushMessage. That method sends once and, on error code 100, resends from the callback up
 * to ten more times. The caller's listener hears only the final success or failure, and every
 * failure, retried or not, also shows its error text in a long toast on the application context.
 */
package plus.mcpe.mcpe_plus.utils;

import android.content.Context;
import android.widget.Toast;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobPushManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.PushListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.message.Message;

public class PushUtils {
	
	public static void pushMessageTo(final Context context, List<JavxmlUser> to, JSONObject message){
		pushMessageTo(context, to, message, null);
	}
	
	public static void pushMessageTo(final Context context, List<JavxmlUser> to, JSONObject message, final PushListener listener){
		// Collects each user's object id to match against the installation userId field.
		final Collection<String> idl = new ArrayList<String>();
		int s = to.size();
		for (int i = 0; i < s; i++) {
			idl.add(to.get(i).getObjectId());
		}
		BmobQuery<BmobInstallation> q=BmobInstallation.getQuery();
		q.addWhereContainedIn("userId", idl);
		pushMessage(context, q, message, listener, 10);
	}
	
	public static void pushMessageToUserId(final Context context, List<String> to, JSONObject message){
		BmobQuery<BmobInstallation> q=BmobInstallation.getQuery();
		q.addWhereContainedIn("userId", to);
		pushMessage(context, q, message, null, 10);
	}
	
	public static void pushMessageToUserId(final Context context, List<String> to, JSONObject message, final PushListener listener){
		BmobQuery<BmobInstallation> q=BmobInstallation.getQuery();
		q.addWhereContainedIn("userId", to);
		pushMessage(context, q, message, listener, 10);
	}
	
	public static void pushMessage(final Context context, Message message, final PushListener listener) throws JSONException{
		BmobPushManager<BmobInstallation> bmobPush = new BmobPushManager<BmobInstallation>();
		BmobQuery<BmobInstallation> q = new BmobQuery<BmobInstallation>();
		// Targets installations whose userId equals the message's recipient.
		q.addWhereEqualTo("userId", message.getTo());
		bmobPush.setQuery(q);
		pushMessage(context, q, message.getJson(), listener, 10);
	}
	
	/**
	 * retryNum counts the resends left, so starting at 10 allows up to 11 sends in all. Each retry
	 * starts from the previous send's callback, so attempts run one after another.
	 */
	private static void pushMessage(final Context context, final BmobQuery<BmobInstallation> q, final JSONObject msg, final PushListener listener, final int retryNum){
		BmobPushManager<BmobInstallation> bmobPush = new BmobPushManager<BmobInstallation>();
		bmobPush.setQuery(q);
		bmobPush.pushMessage(msg, new PushListener() {
			@Override
			public void done(BmobException e) {
				if (e == null) {
					if(listener != null)
						listener.done(null);
				} else {
					Toast.makeText(MainApplication.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
					if(retryNum > 0 && e.getErrorCode() == 100){//如果推送失败且错误码为100重发
						pushMessage(context, q, msg, listener, retryNum - 1);
					}else if(listener != null)
						listener.done(e);
				}
			}
		});
	}
}
