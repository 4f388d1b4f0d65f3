/*
 * Message of type "comment" filed in the feedback bucket. Tapping it opens nothing, since onIntent
 * returns null, and receiving one neither bumps a counter nor shows a notification.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.Intent;

public class CommentMessage extends Message {
    protected final String type="comment";
    protected final String storageType = "feedback";
    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getStorageType() {
        return storageType;
    }

    @Override
    protected Intent onIntent(Context context) {
        return null;
    }

    @Override
    public void onReceive(Context context) {

    }
}
