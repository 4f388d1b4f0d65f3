/*
 * Binds a Post to a list card. The constructor inflates view_card_post and wires the click
 * handlers. setupWithPosition stores the post in the holder's post field and fills the texts,
 * image strip and portrait, and the handlers read that field later. Tapping the author opens that
 * user's page; tapping the card opens PostActivity.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.PostActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.UserInfoActivity;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;

public class PostCoverView extends BasePostViewHolder<Post> {
    ImageView user_icon;
    TextView title;
    TextView content;
    TextView user_name;
    TextView starText;
    TextView plusText;
    TextView replyText;
    TextView time;
    AutoScrollImageView images;

    public PostCoverView(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_post, parent, false));
        user_icon = (ImageView) itemView.findViewById(R.id.user_icon);
        title = (TextView) itemView.findViewById(R.id.title);
        content = (TextView) itemView.findViewById(R.id.content);
        user_name = (TextView) itemView.findViewById(R.id.user_name);
        starText = (TextView) itemView.findViewById(R.id.star_count);
        plusText = (TextView) itemView.findViewById(R.id.plus_count);
        replyText = (TextView) itemView.findViewById(R.id.comment_count);
        time = (TextView) itemView.findViewById(R.id.time);
        images = (AutoScrollImageView) itemView.findViewById(R.id.images);
        // The two listener fields are set by their initializers before this constructor body runs,
        // so they are not null here.
        user_icon.setOnClickListener(listener);
        user_name.setOnClickListener(listener);
        itemView.setOnClickListener(click);
    }

    @Override
    public void setupWithPosition(Post object) {
        post = object;
        replyText.setText("" + object.getReplyCount());
        starText.setText("" + object.getStarNum());
        // Shows the body as plain text: each "@@@" becomes two spaces and a line break, whole img
        // elements are dropped along with their inner text, then any other tag is stripped.
        // Example: "a@@@<b>x</b><img src=1>y</img>" becomes "a", two spaces, a line break, "x".
        content.setText(object.getContent().replace("@@@", "  \n").replaceAll("\\<img[^\\>]*\\>[^\\<]*\\</img>", "").replaceAll("\\<[^\\>]+\\>", ""));
        title.setText(object.getTitle());
        time.setText(object.getCreatedAt());
        user_name.setText(object.getFrom() != null ? object.getFrom().getUsername() : "");
        // A missing or empty image list hides the strip, so a reused card shows no old images.
        if (object.getImages() != null && object.getImages().length != 0) {
            images.setImagUrls(Arrays.asList(object.getImages()));
            images.setVisibility(View.VISIBLE);
        } else {
            images.setVisibility(View.GONE);
        }
        if (object.getFrom() != null) {
            Glide.with(MainApplication.getInstance()).load(object.getFrom().getPortrait()).transform(new CircleTransform(itemView.getContext())).into(user_icon);
        } else {
            // A reused card shows no portrait of the post it showed before.
            Glide.clear(user_icon);
            user_icon.setImageResource(R.mipmap.user);
        }
    }

    final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A post with no loaded author ignores the tap.
            if (post.getFrom() == null) return;
            Intent open = new Intent(itemView.getContext(), UserInfoActivity.class);
            open.putExtra("userId", post.getFrom().getObjectId());
            // Request code 60 is used only from an Activity context; other contexts just start the
            // page.
            if (itemView.getContext() instanceof Activity){
                ((Activity) itemView.getContext()).startActivityForResult(open, 60);
            }else {
                itemView.getContext().startActivity(open);
            }
        }
    };

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the adapter position travels in the intent. The Post object is handed over
            // through SuperDataModelDatabase under PostActivity's class, and it is stored there
            // before the activity starts.
            Intent intent = new Intent(itemView.getContext(), PostActivity.class).putExtra("position", getLayoutPosition());
            SuperDataModelDatabase.addData(PostActivity.class, post);
            ((Activity)itemView.getContext()).startActivityForResult(intent, VIEW_POST_REQUEST_CODE);
        }
    };
}
