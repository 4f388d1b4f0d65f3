/*
 * Shows one comment and its replies, and lets the user post a new reply. The parent comment is
 * handed over through SuperDataModelDatabase or, if absent, fetched by the "target" id. A data
 * model loads all replies of that comment and links each reply back to it. After each refresh the
 * parent is set as the list header, and the input bar sends new replies through the comment.
 */
package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.util.List;

import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.PostsDataModelsImpl;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.Comments;
import plus.mcpe.mcpe_plus.model.bmob.post.ReplyComments;
import plus.mcpe.mcpe_plus.model.bmob.post.SimplePostViewHolder;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.ScrollFinishListener;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

public class RepliesActivity extends BackActivity {
    CommentDataView commentDataView;

    String target;
    Comments comments;

    /**
     * Uses no page offset: each refresh asks for getMaxCount() * page replies at once, so page 2
     * with a max of 20 requests 40.
     */
    final PostsDataModel<ReplyComments> commentsPostsDataModel = new PostsDataModelsImpl<ReplyComments>(this) {
        @Override
        public void refresh(final OtherUtils.AsyncValue<List<ReplyComments>> listener, int page) {
            comments.getAllReplies(new OtherUtils.AsyncValue<List<ReplyComments>>() {
                @Override
                public void get(List<ReplyComments> module) {
                    // Each reply is linked to the parent before the list is handed on, so views
                    // can reach the comment it answers.
                    for (ReplyComments com : module)
                        com.setTargetComment(comments);
                    listener.get(module);
                }

                @Override
                public void error(Throwable e) {
                    listener.error(e);
                }
            }, null, getMaxCount() * page);
        }
    };

    TextInputBar inputBar;
    TextInputBar.SendCallBack send = new TextInputBar.SendCallBack() {
        @Override
        public void onSend(boolean fullPost, OtherUtils.AsyncValue<Boolean> callBack) {
            // Builds a child from the input bar text and posts it as a reply; the list callback
            // and the send callback both get the outcome.
            comments.addReply(commentDataView.getCommentCallback(), comments.createChild(inputBar, false), callBack);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout linearLayout=(LinearLayout) findViewById(R.id.comment_root);

        target = getIntent().getStringExtra("target");
        // The comment is passed through a shared store keyed by this class and is removed right
        // after reading, so a later open does not pick up a stale entry.
        comments=(Comments) SuperDataModelDatabase.getData(RepliesActivity.class);
        SuperDataModelDatabase.removeData(RepliesActivity.class);

        commentDataView = new CommentDataView<ReplyComments>(this, commentsPostsDataModel) {
            @Override
            public int getViewType(int position) {
                // Every row uses one view type, so one holder kind serves all replies.
                return 0;
            }

            @Override
            public BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType) {
                SimplePostViewHolder viewHolder=new SimplePostViewHolder<>(parent);
                // Holders show their position, which numbers the replies.
                viewHolder.setShowPosition(true);
                return viewHolder;
            }
        };
        commentDataView.setOnTouchListener(new ScrollFinishListener(this));
        linearLayout.addView(commentDataView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Refresh callbacks may come off the main thread, so the header is set through
        // runOnUiThread after every refresh.
        commentsPostsDataModel.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentDataView.setHeader(comments, new SimplePostViewHolder(commentDataView));
                    }
                });
            }
        });

        inputBar = (TextInputBar) findViewById(R.id.comment_input);
        commentDataView.setInputBar(inputBar);
        inputBar.setCommonSentCallBack(send);
        inputBar.setHint(getString(R.string.comment_edit_hint));

        // Without a handed-over comment, it is fetched by the "target" id with "from" included.
        // The list is refreshed only if that fetch succeeds; otherwise the screen closes.
        if (comments != null) {
            commentsPostsDataModel.refresh(false);
        } else {
            BmobQuery<Comments> query = new BmobQuery<>();
            query.include("from");
            query.getObject(target, new QueryListener<Comments>() {
                @Override
                public void done(Comments module, BmobException e) {
                    if (e == null) {
                        comments = module;
                        commentsPostsDataModel.refresh(false);
                    } else {
                        toast(e);
                        finish();
                    }
                }
            });
        }
    }
}
