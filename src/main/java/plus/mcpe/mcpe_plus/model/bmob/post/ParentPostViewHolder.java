/*
 * Binds a parent post into a list item and builds the strip of reply rows under it.
 * setupWithPosition runs the base binding first, then clears the reply container and adds one
 * inflated row for each reply in getShowingReplies that has a sender. If the post has more replies
 * than it shows, it adds a "更多..." link that forwards to the shared listener. Taps on a reply row
 * or on the whole item point the input bar at this post. The bar then gets a send callback that
 * builds a child with createChild and hands it to addReply on the bound post.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.view.TextInputBar;

public class  ParentPostViewHolder<Child extends BasePost<?>, Post extends BaseParentPost<Child, ?>> extends SimplePostViewHolder<Post> {

    /**
     * The default listener ignores taps on the more link until setListener replaces it.
     */
    Listener listener = new Listener() {
        @Override
        public void onClickMore() {

        }
    };

    public ParentPostViewHolder(ViewGroup parent) {
        super(parent);
    }

    TextInputBar.SendCallBack sentReplyChild;
    /**
     * This send callback is installed when the whole item is tapped. A rich child is built only
     * when the bar reports a full post and the bound post implements BaseFullPost; otherwise a
     * plain child is built from the bar's text.
     */
    TextInputBar.SendCallBack sentReply = new TextInputBar.SendCallBack() {
        @Override
        public void onSend(boolean isFullPost, final OtherUtils.AsyncValue<Boolean> callBack) {
            getPost().addReply(commentCallback,(isFullPost&&getPost() instanceof BaseFullPost)?
                    (getPost().createChild(getInputBar(),true)) :
                    post.createChild(getInputBar(),false),callBack);
        }
    };

    @Override
    public void setupWithPosition(Post post) {
        super.setupWithPosition(post);
        final List<? extends BasePost> replies = post.getShowingReplies();
        // Holders are reused for other posts, so rows left from the previous binding are removed
        // before the strip is rebuilt.
        replyComments.removeAllViews();
        if (post.getReplyCount()==0)//如果没有回复，则隐藏这个布局底部的回复栏
            replyComments.setVisibility(View.GONE);
        else
            replyComments.setVisibility(View.VISIBLE);
        for (final BasePost replyPost:replies){
            // Replies without a loaded sender are skipped, because the row reads the sender's
            // username and portrait.
            if (replyPost.getFrom()!=null) {
                View reply = LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_reply, replyComments,false);
                String content = replyPost.getFrom().getUsername() + " : " + replyPost.getContent();
                // The portrait is cropped to a circle and shown in the row's icon; if loading
                // fails, the default user image is shown.
                Glide.with(itemView.getContext())
                        .load(replyPost.getFrom().getPortrait())
                        .error(R.mipmap.user)
                        .transform(new CircleTransform(itemView.getContext()))
                        .into((ImageView) reply.findViewById(R.id.user_icon));
                reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getInputBar() == null) return;
                        // The hint names the tapped reply's author, but the reply still goes to
                        // the bound post through addReply. The new callback replaces whatever send
                        // callback the bar held before.
                        getInputBar().showCross(itemView.getContext().getString(R.string.comment_reply_hint, replyPost.getFrom().getUsername()));
                        getInputBar().setSentCallBack(new TextInputBar.SendCallBack() {
                            @Override
                            public void onSend(boolean isFullPost, OtherUtils.AsyncValue<Boolean> callBack) {

                                getPost().addReply(commentCallback,(isFullPost&&getPost() instanceof BaseFullPost)?
                                        (getPost().createChild(getInputBar(),true)) :
                                        post.createChild(getInputBar(),false),callBack);
                            }
                        });
                    }
                });
                ((TextView) reply.findViewById(R.id.content)).setText(content);
                replyComments.addView(reply);
            }
        }
        // For a Post, getShowingReplies is empty and the max is 0. So with replyCount 3, no reply
        // rows are added, but 3 > 0 adds the more link.
        if (post.getReplyCount()>post.getMaxShowingRepliesCount()){
            TextView text = new TextView(itemView.getContext());
            text.setText("更多...");
            replyComments.addView(text);
            text.setGravity(Gravity.RIGHT);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClickMore();
                }
            });
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 有输入栏时，点击条目即弹出输入框回复该帖
                if (getInputBar()!=null) {
                    // The author arrives through a callback. On error nothing happens, so the bar
                    // keeps its previous hint and callback.
                    post.getFrom(new OtherUtils.AsyncValue<SimpleJavxmlUser>() {
                        @Override
                        public void get(SimpleJavxmlUser data) {
                            getInputBar().showCross(itemView.getContext().getString(R.string.comment_reply_hint, data.getUsername()));
                            getInputBar().setSentCallBack(sentReply);
                        }

                        @Override
                        public void error(Throwable t) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces the default no-op listener, so it must be set before a more link is tapped for the
     * tap to have any effect.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onClickMore();
    }
}
