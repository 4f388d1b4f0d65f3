/*
 * Handles push broadcasts whose extra holds a JSON message. onReceive parses the payload and
 * requires a "type" field. Message.getMessage turns the payload into a message object, which is
 * saved and then handled. Any failure, including bad JSON or a missing type, is shown as a long
 * toast with the exception text. The context, intent and parsed JSON are kept in fields for each
 * broadcast, so the notification helpers read whatever the last broadcast stored.
 */
package plus.mcpe.mcpe_plus.others;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.bmob.push.PushConstants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MainActivity;
import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.StarsActivity;
import plus.mcpe.mcpe_plus.model.bmob.message.Message;

public class MyPushMessageReceiver extends BroadcastReceiver {

    /**
     * Payload of the last broadcast; the helpers read "content" and "title" from it and throw
     * JSONException when a key is absent.
     */
    JSONObject json;
    Context context;
    Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf keeps logging from failing when the extra is missing; the JSONObject
        // constructor below still throws in that case.
        Log.i("AndroidRuntime", String.valueOf(intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING)));
        try {
            this.context = context;
            this.intent = intent;
            json = new JSONObject(intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING));
            // fails early when the message has no type
            json.getString("type");

            // A null result means the type has no matching message class, and the broadcast is
            // then ignored without a toast.
            Message message = Message.getMessage(json);
            if (message != null) {
                // The message is stored before it is handled, so it is kept even if its handling
                // throws.
                message.save(context);
                message.onReceive(context);
            }

        } catch (Exception e) {
            Toast.makeText(MainApplication.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void project_included() throws JSONException, IOException {

    }

    private void reply_received() throws JSONException {
    }

    /**
     * Posts a news notification whose text is the payload's "content"; tapping it opens
     * MainActivity and dismisses it.
     */
    private void news_received() throws JSONException {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setTicker("MCPE+有新闻啦！")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("MCPE+有重要新闻啦！！！")
                .setContentText(json.getString("content"))
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.fullsizeiconx)
                .setWhen(System.currentTimeMillis())
                .getNotification();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 means each new news notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);
    }

    /**
     * Notifies that a starred pack changed, using "title" for the ticker and heading and "content"
     * for the details; tapping it opens StarsActivity.
     */
    private void followedPackUpdated() throws JSONException {
        //您收藏的"水晶效果包"有更新了！更新内容 : 增加了水晶
        Intent intent = new Intent(context, StarsActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setTicker(json.getString("title") + "已更新")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("您收藏的\"" + json.getString("title") + "\"有更新了")
                .setContentText("更新内容 : " + json.getString("content"))
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.fullsizeiconx)
                .setWhen(System.currentTimeMillis())
                .getNotification();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses id 3, so pack-update notifications replace each other but not news ones.
        notificationManager.notify(3, notification);
    }
}
