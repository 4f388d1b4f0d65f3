/*
 * Adapts a Message to BasePost so stored messages can be shown in the post list. Content, relative
 * date and sender come from the wrapped message. delete, setFrom and setTarget do nothing, and the
 * target is always "". MessageViewHolder opens the message's intent on a tap. When a delete is
 * confirmed, it removes the line from local storage on a background thread and then updates the
 * list model on the UI thread.
 */
package plus.mcpe.mcpe_plus.model.bmob.message;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import cn.bmob.v3.BmobObject;

import java.io.IOException;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.BaseActivity;
import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePost;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.SimplePostViewHolder;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;

public class VirtualMessagePost extends BmobObject implements BasePost<String> {
    /**
     * The only state; every shown value is read from it on demand.
     */
    Message message;
    public VirtualMessagePost(Message message) {
        this.message=message;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public String getCreatedAt() {
        // Formats the message's creation time relative to now, using the application instance as
        // the context.
        return OtherUtils.getDateRelative(MainApplication.getInstance(),message.getCreatedAt());
    }

    @Override
    public void delete(CommentDataView.CommentCallback listener, Context context, OtherUtils.AsyncValue<Boolean> callback) {

    }

    @Override
    public String getContent() {
        return message.getContent();
    }

    @Override
    public SimpleJavxmlUser getFrom() {
        // The message itself is the sender, since Message implements SimpleJavxmlUser with its
        // from fields.
        return message;
    }

    @Override
    public void setFrom(JavxmlUser user) {

    }

    @Override
    public void getFrom(OtherUtils.AsyncValue<SimpleJavxmlUser> callBack) {
        // Answers the callback at once, on the calling thread.
        callBack.get(message);
    }

    @Override
    public void getTarget(OtherUtils.AsyncValue<String> callBack) {
        // Messages have no target, so the callback gets "" straight away.
        callBack.get("");
    }

    @Override
    public void setTarget(String target) {

    }

    @Override
    public BasePostViewHolder<?> getViewHolder(ViewGroup parent) {
        return new MessageViewHolder(parent);
    }

    public static class MessageViewHolder extends SimplePostViewHolder<VirtualMessagePost> {
        public MessageViewHolder(ViewGroup parent) {
            super(parent);
            setCanDelete();
        }

        @Override
        public void setupWithPosition(VirtualMessagePost post) {
            super.setupWithPosition(post);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onIntent is called directly instead of through Message.intent; a null
                    // result, as for system and comment messages, leaves the tap with no effect.
                    Intent intent=getPost().getMessage().onIntent(itemView.getContext());
                    if(intent!=null)
                        itemView.getContext().startActivity(intent);
                }
            });
            // Caps long message text at five lines in the list.
            textContent.setMaxLines(5);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(itemView.getContext())
                            .setTitle(R.string.delete_assurance)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting reads and rewrites files, so it runs on a new
                                    // thread instead of the UI thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ((BaseActivity)itemView.getContext()).showLoading();
                                                // The holder's layout position is passed as
                                                // deleteMessage's single newest-first index, while
                                                // the model update below uses that position minus
                                                // getPositionOffset.
                                                Message.deleteMessage(itemView.getContext(),post.getMessage().getStorageType(),new int[]{getLayoutPosition()});
                                                ((BaseActivity)itemView.getContext()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((PostsDataModel) getCommentCallback().getView().model).delete(getLayoutPosition() - getPositionOffset());
                                                        getCommentCallback().onItemRemoved(getLayoutPosition());
                                                    }
                                                });
                                                ((BaseActivity)itemView.getContext()).finishLoading();
                                            } catch (IOException | JSONException e) {
                                                // On IOException or JSONException the trace is
                                                // printed, and the list model is left unchanged.
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }).setNegativeButton(R.string.cancel,null).show();
                }
            });
        }
    }
}
