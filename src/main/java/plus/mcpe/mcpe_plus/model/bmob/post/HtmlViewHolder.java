/*
 * Binds a forum-style post, with a title, an HTML body and an image strip, into a row inflated
 * from view_html_post. setupWithPosition must run before any click, since both click listeners
 * read the post it stores. Tapping the portrait or the name opens the author's user page. Tapping
 * the row, except in the header, hands the post to SuperDataModelDatabase under the PostActivity
 * class and opens PostActivity with the row position, for a result when the context is an
 * Activity.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.PostActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.UserInfoActivity;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;

/**
 * Html 型的帖子(论坛型)
 */
public class HtmlViewHolder<Post extends BaseFullPost<PostComment, ?>> extends BasePostViewHolder<Post> {

    final View.OnClickListener clickUser = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An author that is not loaded has no id to pass, so the tap does nothing.
            if (post.getFrom() == null) return;
            Intent intent = new Intent(itemView.getContext(),UserInfoActivity.class);
            intent.putExtra("userId", post.getFrom().getObjectId());
            // Below Lollipop there are no scene transitions. From Lollipop on, the portrait is
            // shared as "icon", and the cast needs the row's context to be an Activity.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                itemView.getContext().startActivity(intent);
            }else{
                itemView.getContext().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity) itemView.getContext(), user_icon, "icon").toBundle());
            }
        }
    };
    final View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A header row does not open the post view on tap.
            if(!isHeader){
                Intent intent = new Intent(itemView.getContext(), PostActivity.class).putExtra("position", getLayoutPosition());
                // The post goes through SuperDataModelDatabase, keyed by the activity class, and
                // only the position travels as an intent extra.
                SuperDataModelDatabase.addData(PostActivity.class, post);
                if(itemView.getContext() instanceof Activity){
                    ((Activity)itemView.getContext()).startActivityForResult(intent,VIEW_POST_REQUEST_CODE);
                }else{
                    itemView.getContext().startActivity(intent);
                }
            }
        }
    };
    ImageView user_icon;//用户头像

    TextView title;
    TextView commentCount;
    TextView plusCount;

	HtmlTextView content;//帖子正文
    TextView user_name;//用户名,点击查看详情
	TextView time;//发帖时间
	AutoScrollImageView images;
	

	public HtmlViewHolder(ViewGroup parent) {


        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_html_post, parent, false));

        user_icon = (ImageView) itemView.findViewById(R.id.user_icon);
        title = (TextView)itemView.findViewById(R.id.title);
		commentCount = (TextView)itemView.findViewById(R.id.comment_count);
		plusCount = (TextView)itemView.findViewById(R.id.plus_count);
        content = (HtmlTextView) itemView.findViewById(R.id.content);
        user_name = (TextView)itemView.findViewById(R.id.user_name);
        time = (TextView)itemView.findViewById(R.id.time);
		images = (AutoScrollImageView) itemView.findViewById(R.id.images);
        user_icon.setOnClickListener(clickUser);
        user_name.setOnClickListener(clickUser);
        itemView.setOnClickListener(click);
	}
	
	@Override
	public void setupWithPosition(Post p) {
		post = p;
		content.setLinksClickable(true);
		// HtmlHttpImageGetter loads the images named in the HTML into this text view.
		content.setHtml(p.getContent(), new HtmlHttpImageGetter(content));
		title.setText(p.getTitle());
		time.setText(p.getCreatedAt());
		// A post whose author is not loaded shows no author name or portrait, so a reused row
		// shows nothing of the post it showed before.
		user_name.setText(p.getFrom()!=null?p.getFrom().getUsername():"");
		// Concatenating with an empty string makes the count text, because setText with a bare int
		// would be read as a resource id.
		commentCount.setText("" + p.getReplyCount());

		//判断是否有图片
		if(p.getImages()!=null&&p.getImages().length!=0){
			images.setImagUrls(Arrays.asList(p.getImages()));
			images.setVisibility(View.VISIBLE);
		}else{
			images.setVisibility(View.GONE);
		}

		if(p.getFrom()!=null){
			Glide.with(MainApplication.getInstance())
					.load(p.getFrom().getPortrait())
					.transform(new CircleTransform(itemView.getContext()))
					.into(user_icon);
		}else{
			// Clearing first cancels any load still pending for this view from an earlier bind,
			// which would otherwise replace the placeholder.
			Glide.clear(user_icon);
			user_icon.setImageResource(R.mipmap.user);
		}
	}
}
