/*
 * Message in the system bucket. When its sender fields are empty, getFrom returns a fixed sender
 * id and getUsername returns "MCPE+ System Message". Tapping it opens nothing, and receiving it
 * counts it and notifies. ProjectVerifiedMessage builds on it.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.Intent;

public class SystemMessage extends Message{

    @Override
    public String getType() {
        return Message.TYPE_SYSTEM;
    }
    public String getFrom() {
        // Because getJson reads getFrom, the fallback id is what gets written when the message is
        // saved.
        return super.getFrom().equals("")?"6488b32f64":super.getFrom();
    }

    @Override
    public String getUsername() {
        // Keeps the name non-empty, so a single system message always gets a named notification
        // title.
        return super.getUsername().equals("")?"MCPE+ System Message":super.getUsername();
    }

    @Override
    public String getPortrait() {
        return super.getPortrait().equals("")?"":super.getPortrait();
    }

    @Override
    public String getStorageType() {
        return Message.STORAGE_SYSTEM_MSG;
    }

    @Override
    protected Intent onIntent(Context context) {
        return null;
    }

    @Override
    public void onReceive(Context context) {
        showNotification(context,increaseMessageCount(context));
    }

}
