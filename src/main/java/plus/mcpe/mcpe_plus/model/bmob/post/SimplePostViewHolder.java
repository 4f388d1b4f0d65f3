/*
 * Binds one post or comment into a list row inflated from the comment layout: author name and
 * round avatar, content, creation time, an optional position number and an optional trash action.
 * setupWithPosition is the entry point; it stores the post and then calls setUpUser, either at
 * once or when the author arrives. setUpUser in turn calls setUpMenu, which shows or hides the
 * trash action. setCanDelete and setShowPosition only flip flags, so they must be called before
 * binding for the next setupWithPosition to reflect them. The delete action reads the bound post
 * field when clicked, so it always deletes whatever post the holder currently shows.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.bumptech.glide.Glide;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.UserInfoActivity;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

/**
 * Row holder for a post type whose author is a SimpleJavxmlUser and which can delete itself
 * through the callback kept by the base holder.
 */
public class SimplePostViewHolder<Post extends BasePost<?>> extends BasePostViewHolder<Post> {

    /**
     * When true, setPositionText writes a 1-based number into positionText; when false that view
     * is left untouched.
     */
    boolean showPosition = false;
    /**
     * Grants the trash action regardless of who wrote the post; nothing here sets it back to
     * false.
     */
    boolean canDelete = false;

    ImageView imageUser;

    protected TextView textUser;

    protected TextView textContent;

    protected TextView textTime;

    LinearLayout replyComments;

    public ImageView action;

    protected TextView positionText;

    public SimplePostViewHolder(ViewGroup parent) {
        // The row is inflated without attaching it to the parent, which the list adapter does
        // itself later.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_comment, parent, false));

        imageUser = (ImageView) itemView.findViewById(R.id.user_icon);
        textUser = (TextView) itemView.findViewById(R.id.user_name);
        textContent = (TextView) itemView.findViewById(R.id.content);
        textTime = (TextView) itemView.findViewById(R.id.time);
        replyComments = (LinearLayout) itemView.findViewById(R.id.reply_comments);
        action = (ImageView) itemView.findViewById(R.id.item_menu);
        positionText = (TextView) itemView.findViewById(R.id.position);

    }

    public void setCanDelete() {
        canDelete = true;
    }


    @Override
    public void setupWithPosition(final Post post) {
        this.post = post;
        // When the author is not loaded yet, it is fetched asynchronously. Until it arrives, and
        // after a null result or an error, the row shows no author and only a granted delete
        // action; an author arriving after the holder was bound to another post is dropped.
        if (post.getFrom() != null)
            setUpUser(post.getFrom());
        else {
            textUser.setText("");
            // Cancelling any pending avatar load first keeps an earlier post's image from landing
            // on this row after the placeholder is set.
            Glide.clear(imageUser);
            imageUser.setImageResource(R.mipmap.user);
            textUser.setOnClickListener(null);
            imageUser.setOnClickListener(null);
            setUpMenu(canDelete);
            post.getFrom(new OtherUtils.AsyncValue<SimpleJavxmlUser>() {
                @Override
                public void get(SimpleJavxmlUser data) {
                    if (data != null && SimplePostViewHolder.this.post == post)
                        setUpUser(data);
                }

                @Override
                public void error(Throwable e) {
                    Log.i("MCPE+ Error", "BasePost.ViewHolder.setupWithPosition Error", e);
                }
            });
        }

        textContent.setText(post.getContent());
        textTime.setText(post.getCreatedAt());

        setPositionText();

    }

    /**
     * Also enables the trash action when the current signed-in user's name equals the author's
     * name, so authors can delete their own posts.
     */
    void setUpUser(SimpleJavxmlUser user) {
        textUser.setText(user.getUsername());
        Glide.with(MainApplication.getInstance())
                .load(user.getPortrait())
                .error(R.mipmap.user)
                .transform(new CircleTransform(itemView.getContext()))
                .into(imageUser);

        View.OnClickListener goInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is read from the post bound at click time, not from the user
                // argument, so a recycled row opens the profile of the post it now shows.
                Intent intent = new Intent(itemView.getContext(), UserInfoActivity.class);
                intent.putExtra("userId", SimplePostViewHolder.this.post.getFrom().getObjectId());

                // From Lollipop on, the avatar is passed as a shared element named "icon" for the
                // transition; this needs the row's context to be an Activity, or the cast fails.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    itemView.getContext().startActivity(intent);
                else
                    itemView.getContext().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(((Activity) itemView.getContext()), SimplePostViewHolder.this.imageUser, "icon").toBundle());
            }
        };
        BmobUser me = BmobUser.getCurrentUser();
        setUpMenu(canDelete ||
                (me != null && user.getUsername().equals(me.getUsername())));

        textUser.setOnClickListener(goInfoListener);
        imageUser.setOnClickListener(goInfoListener);
    }

    /**
     * Hides the action when enable is false; otherwise shows a trash icon whose tap asks for
     * confirmation before deleting the post.
     */
    void setUpMenu(boolean enable) {
        if (!enable) {
            action.setVisibility(View.GONE);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(R.mipmap.trash);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(itemView.getContext())
                            .setTitle(R.string.delete_assurance)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion is handed to the post with the base holder's
                                    // callback, so removal from the list happens through that
                                    // callback.
                                    post.delete(commentCallback, itemView.getContext(), OtherUtils.emptyAsyncValue);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
        }
    }

    /**
     * Number shown is layout position plus one minus positionOffset; for example position 3 with
     * an offset of 1 shows "3".
     */
    void setPositionText() {
        if (showPosition)
            positionText.setText((getLayoutPosition() + 1 - positionOffset) + "");
    }

    public void setShowPosition(boolean b) {
        showPosition = b;
    }
}
