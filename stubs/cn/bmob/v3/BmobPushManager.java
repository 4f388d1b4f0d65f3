/* Stand-in for the Bmob SDK and cloud service: push messages, delivered on this device (local replacement, see README). */
package cn.bmob.v3;

import android.content.Context;
import android.content.Intent;

import cn.bmob.push.PushConstants;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.PushListener;

import org.json.JSONObject;

/**
 * Only this device can be reached: the message is broadcast to this app (action
 * PushConstants.ACTION_MESSAGE, the JSON text in EXTRA_PUSH_MESSAGE_STRING) when this device's
 * _Installation row meets the query; otherwise nothing is delivered. Both count as success.
 */
public class BmobPushManager<T> {
    private BmobQuery<T> query;

    public BmobPushManager() {
    }

    public void setQuery(BmobQuery<T> query) {
        this.query = query;
    }

    public void pushMessage(JSONObject message, final PushListener listener) {
        LocalStore store = LocalStore.get();
        BmobException error = null;
        try {
            boolean reached;
            synchronized (store) {
                JSONObject device = store.findBy(LocalStore.INSTALLATION_TABLE, "installationId", store.installationId());
                String table = query == null ? null : query.tableName();
                reached = device != null && (table == null || table.equals(LocalStore.INSTALLATION_TABLE))
                        && (query == null || query.matches(device));
            }
            if (reached) {
                Context context = store.context();
                context.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE)
                        .setPackage(context.getPackageName())
                        .putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, message.toString()));
            }
        } catch (BmobException e) {
            error = e;
        }
        final BmobException failure = error;
        if (listener != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    listener.done(failure);
                }
            });
        }
    }
}
