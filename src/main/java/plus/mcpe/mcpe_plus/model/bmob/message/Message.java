/*
 * Abstract base for inbox messages of the signed-in Bmob user. Each message is kept as one JSON
 * object per line in numbered files, inside a private directory named from the user id and a
 * storage bucket (feedback, followed, at or system). save appends a line, getMessages reads lines
 * newest first, deleteMessage blanks lines by that same newest-first position, and getMessage
 * rebuilds the right subclass from a line's "type". Subclasses supply the type, the bucket, the
 * tap target and the receive action. Most of them bump the bucket's unread count in
 * SharedPreferences on receipt and pass it to showNotification. Every storage and count call reads
 * BmobUser.getCurrentUser(), so a user must be signed in.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.bmob.v3.BmobUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.MessageActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.utils.PackUtils;

/**
 * Implements SimpleJavxmlUser through the sender fields, so a message can stand in as the user who
 * sent it.
 */
public abstract class Message implements SimpleJavxmlUser{
    //数据类型
    public static final String TYPE_REPLY = "reply";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_UPDATE = "update";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_PROJECT_VERIFIED = "project_included";
    public static final String TYPE_POST_COMMENT = "commentp";

    //存放的位置
    public static final String STORAGE_FEEDBACK = "feedback";
    /**
     * Bucket names become part of the directory name, serve as the unread-counter key and are
     * mapped to notification ids by getNotificationId.
     */
    public static final String STORAGE_FOLLOWED = "followed";
    public static final String STORAGE_AT = "at";
    public static final String STORAGE_SYSTEM_MSG = "system";

    //共用字段
    protected String from = "";
    protected String fromPic = "";
    protected String fromName = "";
    protected String to = "";
    protected String content = "";
    protected long createdAt = 0;

    /**
     * Size in bytes (262144) at which save moves on to a new numbered file; the check runs before
     * appending, so a file can end up larger by its last entry.
     */
    private static int maxSaveLength = 256 * 1024;

    /**
     * Picks the subclass by the "type" value and lets that subclass's setJSON fill the fields. A
     * missing "type" throws JSONException and an unknown one returns null. ProjectVerifiedMessage
     * has its own type string, so it is not read back as a plain SystemMessage.
     */
    public static Message getMessage(JSONObject jsonObject)throws JSONException {
        String s = jsonObject.getString("type");
        return s.equals(TYPE_REPLY) ? new ReplyMessage().setJSON(jsonObject) :
                s.equals(TYPE_COMMENT) ? new CommentMessage().setJSON(jsonObject) :
                (s.equals(TYPE_UPDATE) ? new UpdateMessage().setJSON(jsonObject) :
                (s.equals(TYPE_SYSTEM) ? new SystemMessage().setJSON(jsonObject) :
                (s.equals(TYPE_PROJECT_VERIFIED) ? new ProjectVerifiedMessage().setJSON(jsonObject) :
                (s.equals(TYPE_POST_COMMENT) ? new PostCommentMessage().setJSON(jsonObject): null))));
    }

    /**
     * Stamps new messages with the current time; setJSON overwrites it, with 0 when the stored
     * line has no createdAt.
     */
    public Message() {
        this.createdAt = new Date().getTime();
    }

    /**
     * Returns up to length messages from one bucket, newest first, walking the files from the
     * highest number down and each file's lines from last to first. Example: file 0 holds A then
     * B, file 1 holds C then D, and length is 3; the result is D, C, B.
     */
    public static ArrayList<Message> getMessages(Context context, String storageType, int length) throws IOException, JSONException {
        ArrayList<Message> list = new ArrayList<>(length);
        String s = "messages-" + BmobUser.getCurrentUser().getObjectId() + storageType;
        int x = 0;
        String path = context.getDir(s, Context.MODE_PRIVATE).getPath() + '/';
        // Files are numbered 0, 1, 2 and so on. The scan stops at the first missing one, so after
        // the decrement x is the newest file, or -1 when there is none. A file emptied by
        // deleteMessage still counts, so newer files after it are read.
        while (new File(path + x).exists()) {
            x++;
        }
        x--;
        out:
        while (x >= 0) {
            String[] ss = PackUtils.readtext(path + x).split("\n");
            // Lines are scanned backwards because save appends, so the last line is the newest;
            // blank lines are skipped.
            for (int i = ss.length - 1; i >= 0; i--) {
                try {
                    if (ss[i] != null && !ss[i].equals(""))
                        list.add(Message.getMessage(new JSONObject(ss[i])));
                    if (list.size() == length) {
                        break out;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (list.size() == length) {
                return list;
            }
            x--;
        }
        return list;
    }

    /**
     * 删除信息
     * @param index 要删除的消息位置（从最新一条开始计数）
     */
    public static void deleteMessage(Context context, String storageType, int[] index)throws IOException, JSONException {
        String s = "messages-" + BmobUser.getCurrentUser().getObjectId() + storageType;
        int x = 0;
        String path = context.getDir(s, Context.MODE_PRIVATE).getPath() + '/';
        // This is the highest requested index; once pos passes it, no more lines need checking.
        // With an empty array it stays 0, so only the newest line is looked at and nothing is
        // removed.
        int boundaryValue=0;
        for(int i:index){
            if(i>boundaryValue)
                boundaryValue=i;
        }
        int pos = 0;

        while (new File(path + x).exists()) {
            x++;
        }
        x--;
        while (x >= 0) {
            boolean changed=false;
            String[] ss = PackUtils.readtext(path + x).split("\n");
            // Example: index {0, 2} blanks the newest and the third-newest lines, keeps the
            // second, and stops once pos reaches 3.
            for (int i = ss.length - 1; i >= 0; i--) {
                if (ss[i] != null && !ss[i].equals("")){
                    for(int ii:index) {
                        if (ii == pos) {
                            ss[i] = "";
                            changed=true;
                        }
                    }
                    pos++;
                    if (pos > boundaryValue) {
                        // Breaking here still leaves the older, unvisited lines in ss, so the
                        // rewrite below keeps them.
                        break;
                    }
                }
            }
            String text="";
            if(changed){
                for(String s1:ss){
                    if(s1!=null && !s1.equals(""))
                        text=text.concat(s1).concat("\n");
                }
                // Only files that lost a line are rewritten; such a file is saved even when no
                // lines remain.
                PackUtils.savetext(path + x,text);
            }
            if(pos>boundaryValue){
                return;
            }
            x--;
        }
    }

    /**
     * 保存至本地文件
     *
     * @throws IOException
     * @throws JSONException
     */
    public void save(Context context) throws IOException, JSONException {
        // Appends to the newest file, or starts the next one once the newest has reached
        // 256 * 1024 = 262144 bytes. For example, with file 0 at 1000 bytes (after deletes) and
        // file 1 at 1000, the entry goes to file 1; with file 1 at 300000, it goes to file 2.
        int x = 0;
        String s = "messages-" + BmobUser.getCurrentUser().getObjectId()+getStorageType();
        String path = context.getDir(s, Context.MODE_PRIVATE).getPath() + '/';
        context.getDir(s, Context.MODE_PRIVATE).mkdir();
        while (new File(path + (x + 1)).exists() || new File(path + x).length() >= maxSaveLength) {
            x++;
        }
        PackUtils.savetext(path+x,new StringBuffer(PackUtils.readtext(path+x)).append("\n").append(getJson().toString()).toString());
    }

    /**
     * Adds one to this bucket's unread counter, kept in a per-user SharedPreferences file, and
     * returns the new total, which onReceive passes to showNotification. apply writes the change
     * asynchronously.
     */
    protected int increaseMessageCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user" + BmobUser.getCurrentUser().getObjectId(), Context.MODE_PRIVATE);
        int x = preferences.getInt(getStorageType(), 0) + 1;
        preferences.edit().putInt(getStorageType(), x).apply();
        return x;
    }

    protected static int getUnreadMessageCount(Context context, String storageType) {
        SharedPreferences preferences = context.getSharedPreferences("user" + BmobUser.getCurrentUser().getObjectId(), Context.MODE_PRIVATE);
        return preferences.getInt(storageType, 0);
    }

    /**
     * Resets the bucket's unread counter to 0; the stored messages are left as they are.
     */
    public static void read(Context context, String storageType) {
        SharedPreferences preferences = context.getSharedPreferences("user" + BmobUser.getCurrentUser().getObjectId(), Context.MODE_PRIVATE);
        preferences.edit().putInt(storageType, 0).apply();
    }

    public abstract String getType();

    public abstract String getStorageType();

    /**
     * Notification id per bucket: feedback 0, at 1, followed 3, and system or anything else 2. The
     * same id is sent as the MessageActivity "index" extra and is the request code of its pending
     * intent, so each bucket's notification opens its own tab. A new notification in a bucket
     * replaces the one shown before.
     */
    int getNotificationId() {
        String s = getStorageType();
        return s.equals(STORAGE_FEEDBACK) ? 0 : s.equals(STORAGE_AT) ? 1 : s.equals(STORAGE_FOLLOWED) ? 3 : 2;
    }

    /**
     * Maps a notification id to the bucket label used in the grouped title; id 3 (followed) falls
     * through to the default, the update label.
     */
    private int getStorageName(int id) {
        switch (id) {
            case 0:
                return R.string.message_reply;
            case 1:
                return R.string.message_at;
            case 2:
                return R.string.message_system;
            default:
                return R.string.message_update;
        }
    }

    protected abstract Intent onIntent(Context context);

    public abstract void onReceive(Context context);

    /**
     * msgCount is the bucket's unread total. When it is exactly 1 and the sender name is not
     * empty, the title is that name and the text is the message content. Otherwise the title is
     * the app label plus the bucket label, and the text states the count; for example, 3 gives a
     * line about 3 new messages.
     */
    public void showNotification(Context context, int msgCount) {
        Intent intent = new Intent(context, MessageActivity.class).putExtra("index", getNotificationId());
        String s = "";
        if (msgCount == 1 && !getUsername().equals("")) {
            s = getUsername() + " : ";
        } else {
            s = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()) + " : " + context.getString(getStorageName(getNotificationId()));
        }
        // The request code is the bucket id, so each bucket gets its own pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, 0);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true).setTicker(s).setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(s).setContentText(msgCount == 1 ? getContent() : ("共" + msgCount + "条新消息"))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.comments).setWhen(System.currentTimeMillis()).getNotification();
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        manager.notify(getNotificationId(), notification);
    }

    public String getFrom() {
        return from;
    }

    public Message setFrom(String from,String fromName,String fromPic) {
        this.from = from;
        this.fromName=fromName;
        this.fromPic=fromPic;
        return this;
    }

    public Message setFrom(SimpleJavxmlUser user){
        this.from = user.getObjectId();
        this.fromName=user.getUsername();
        this.fromPic=user.getPortrait();
        return this;
    }

    @Override
    public String getObjectId() {
        return getFrom();
    }

    @Override
    public String getUsername() {
        return fromName;
    }

    @Override
    public String getPortrait() {
        return fromPic;
    }

    public String getTo() {
        return to;
    }

    public Message setTo(String to) {
        this.to = to;
        return this;
    }

    public String getContent() {
        return content;
    }

    public Message setContent(String content) {
        this.content = content;
        return this;
    }

    public Date getCreatedAt() {
        return new Date(createdAt);
    }

    public Message setCreatedAt(Date createdAt) {
        this.createdAt = createdAt.getTime();
        return this;
    }

    /**
     * 跳转，如果无法跳转则不做任何事
     */
    public void intent(Context context) {
        // onIntent returns null for types with nothing to open, such as SystemMessage and
        // CommentMessage; the activity itself is started with a second onIntent call.
        Intent intent = onIntent(context);
        if (intent != null) {
            context.startActivity(onIntent(context));
        }
    }

    /**
     * Absent keys become "" and createdAt becomes 0 instead of throwing; subclasses call this
     * first and then read their own keys.
     */
    public Message setJSON(JSONObject jsonObj) throws JSONException {
        from = jsonObj.optString("from");
        fromPic = jsonObj.optString("fromPic");
        fromName = jsonObj.optString("fromName");
        to = jsonObj.optString("to");
        content = jsonObj.optString("content");
        createdAt = jsonObj.optLong("createdAt");
        return this;
    }

    /**
     * Writes the base fields plus "type". The sender id goes through getFrom, so whatever a
     * subclass override of getFrom returns is what gets stored.
     */
    public JSONObject getJson() throws JSONException {
        return new JSONObject().put("type", getType()).put("from", getFrom()).put("to", getTo()).put("content", getContent())
                .put("createdAt", createdAt).put("fromPic",fromPic).put("fromName",fromName);
    }
}
