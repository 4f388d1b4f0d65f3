package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import java.util.List;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.PostsDataModelsImpl;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.Comments;
import plus.mcpe.mcpe_plus.model.bmob.post.ParentPostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.ReplyComments;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.ScrollFinishListener;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

/**
 * The comments of one pack ("id", with "suffix" naming the list model it came from), oldest
 * first, with an input bar for new ones. A comment's "更多..." opens all its replies.
 */
public class CommentActivity extends BackActivity {
    CommentDataView<Comments> commentDataView;

    String id;

    final PostsDataModel<Comments> commentsPostsDataModel = new PostsDataModelsImpl<Comments>(this) {
        @Override
        public void refresh(final OtherUtils.AsyncValue<List<Comments>> listener, int page) {
            BmobQuery<Comments> query = new BmobQuery<>();
            query.addWhereEqualTo("target", id);
            query.include("from,reply1.from,reply2.from");
            // Oldest first, so a new comment belongs at the end, where onItemAdd puts it.
            query.order("createdAt");
            query.setSkip(getMaxCount() * page);
            query.setLimit(getMaxCount());
            query.findObjects(new FindListener<Comments>() {
                @Override
                public void done(List<Comments> list, BmobException e) {
                    if (e == null) {
                        listener.get(list);
                    } else {
                        listener.error(e);
                    }
                }
            });
        }
    };

    TextInputBar inputBar;
    TextInputBar.SendCallBack send = new TextInputBar.SendCallBack() {
        @Override
        public void onSend(boolean fullPost, final OtherUtils.AsyncValue<Boolean> callBack) {
            final Comments comment = new Comments();
            JavxmlUser me = BmobUser.getCurrentUser(JavxmlUser.class);
            comment.setContent(inputBar.getText());
            comment.setFrom(me);
            comment.setUser(me.getObjectId());
            comment.setTarget(id);
            comment.save(new SaveListener<String>() {
                @Override
                public void done(String s, BmobException e) {
                    if (e == null) {
                        commentDataView.getCommentCallback().onItemAdd(comment);
                        callBack.get(true);
                    } else {
                        callBack.error(e);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.comment);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        id = getIntent().getStringExtra("id");
        // The pack's title comes from the list model the pack page was opened from, when it is
        // still there.
        DataModel dataModel = (DataModel) SuperDataModelDatabase.getMap(DataModel.class, getIntent().getStringExtra("suffix"));
        if (dataModel != null && dataModel.findId(id) != -1)
            getSupportActionBar().setSubtitle(dataModel.getTitle(dataModel.findId(id)));

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.comment_root);
        commentDataView = new CommentDataView<Comments>(this, commentsPostsDataModel) {
            @Override
            public int getViewType(int position) {
                return 0;
            }

            @Override
            public BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType) {
                final ParentPostViewHolder<ReplyComments, Comments> viewHolder = new ParentPostViewHolder<>(parent);
                viewHolder.setListener(new ParentPostViewHolder.Listener() {
                    @Override
                    public void onClickMore() {
                        // RepliesActivity takes the comment through SuperDataModelDatabase, and
                        // its id as "target".
                        SuperDataModelDatabase.addData(RepliesActivity.class, viewHolder.getPost());
                        startActivity(new Intent(CommentActivity.this, RepliesActivity.class)
                                .putExtra("target", viewHolder.getPost().getObjectId()));
                    }
                });
                return viewHolder;
            }
        };
        commentDataView.setOnTouchListener(new ScrollFinishListener(this));
        linearLayout.addView(commentDataView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        inputBar = (TextInputBar) findViewById(R.id.comment_input);
        commentDataView.setInputBar(inputBar);
        inputBar.setCommonSentCallBack(send);
        inputBar.setHint(getString(R.string.comment_edit_hint));

        // Asked once the bar is laid out: an empty page shows the bar, and the bar's behavior is
        // only attached at the first layout.
        inputBar.post(new Runnable() {
            @Override
            public void run() {
                commentsPostsDataModel.refresh(false);
            }
        });
    }
}
