/*
 * Shows a comment thread in a vertical list whose rows are, in order, an optional header view, an
 * optional header post, the posts of the PostsDataModel, and a loading footer while more posts may
 * still come. The layout manager starts another model refresh when a downward scroll runs past the
 * end. doRefresh then compares the post count with the count saved before that load, and either
 * inserts the new rows or drops the footer for good. getOffset, the adapter and CommentCallback
 * share the same row arithmetic, turning a model index into an adapter row by adding the header
 * rows above it. Subclasses supply the view type and holder for post rows.
 */
package plus.mcpe.mcpe_plus.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePost;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;

public abstract class CommentDataView<P extends BasePost> extends BaseDataView<PostsDataModel<P>> {
    BasePostViewHolder headerPostView;
    BasePostViewHolder headerView;
    /**
     * Set by the adapter the first time it builds a footer row and null before that, so no further
     * load can start until a footer row has been created.
     */
    CommentDataView<P>.FooterLoadMore footerView;
    /**
     * Negative view types for the extra rows; while the matching row is enabled, a subclass
     * getViewType must not return them, or onCreateViewHolder would hand out the header or footer
     * holder instead.
     */
    protected final int HEADER_POST = -1;
    protected final int HEADER = -2;
    protected final int FOOTER = -3;
    TextInputBar inputBar;
    /**
     * The default callback only sends the adapter notifications; setCommentCallback can replace
     * it, and whichever is current is handed to each holder when it is bound.
     */
    CommentCallback commentCallback = new CommentCallback<P>(this) {
    };
    public BasePost<?> headerPost;
    boolean hasHeaderPost = false;
    boolean hasHeader = false;
    /**
     * Stays true until a load brings no new posts or disableAutoLoadingMorePosts is called; while
     * it is true the adapter adds the footer row.
     */
    boolean hasMorePost = true;
    Context activity;
    View header;
    /**
     * Post count saved just before a load-more refresh, so that doRefresh can see how many rows
     * arrived.
     */
    private int oldModelCount = 0;

    public CommentDataView(Context context, final PostsDataModel<P> dataModel) {
        super(context, dataModel);
        activity = context;

        setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int consumed = super.scrollVerticallyBy(dx, recycler, state);
                // This is dx minus what the list could actually scroll; a positive rest means the
                // user pushed down past the end, e.g. dx 30 with only 10 consumed gives 20.
                int overscroll = dx - consumed;
                if (overscroll > 0)
                    if (footerView != null && !footerView.isLoading() && hasMorePost) {
                        //获取更多
                        footerView.setLoading(true);
                        model.setMaxCount(model.getCount());
                        oldModelCount = model.getCount();
                        model.refresh(false, 1);
                    }
                return consumed;
            }
        });
        setAdapter(new CommentsDataAdapter());

        dataModel.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                if (dataModel.getCount() == 0 && inputBar != null) {
                    //当没有帖子时，自动弹出回复框
                    inputBar.setShouldShow(true);
                }
            }
        });
    }

    public TextInputBar getInputBar() {
        return inputBar;
    }

    public void setInputBar(TextInputBar inputBar) {
        this.inputBar = inputBar;
    }

    public CommentCallback getCommentCallback() {
        return commentCallback;
    }

    public void setCommentCallback(CommentCallback commentCallback) {
        this.commentCallback = commentCallback;
    }

    public void disableAutoLoadingMorePosts() {
        hasMorePost = false;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads with refresh(false), without the extra argument the load-more
        // path passes.
        model.refresh(false);
    }

    @Override
    public void onRefreshFailed() {
        // Hiding the footer clears the busy state, so the next overscroll can try the load again.
        if (footerView != null)
            footerView.setLoading(false);
        super.onRefreshFailed();
    }

    @Override
    public void doRefresh() {
        // The same flags as BaseDataView.doRefresh, which nextPage waits for.
        isRefreshing = false;
        loaded = true;
        // The refresh indicator and the adapter are updated inside post, which queues the work on
        // the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                getRefreshListener().setRefreshing(false);
                if (footerView != null && footerView.isLoading()) {
                    footerView.setLoading(false);
                    // An unchanged count means the load found nothing more. Clearing hasMorePost
                    // stops further loads and removes the footer row from the count, so the new
                    // count is the footer's position.
                    if (model.getCount() == oldModelCount) {
                        //没有更多帖子，禁用自动获取更多帖子
                        hasMorePost = false;
                        getAdapter().notifyItemRemoved(getAdapter().getItemCount());
                    } else
                        getAdapter().notifyItemRangeInserted(getOffset() + oldModelCount, model.getCount() - oldModelCount);
                } else
                    getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Does not notify the adapter; onCreateViewHolder returns this exact holder for the
     * header-post row, so its view is reused rather than inflated.
     */
    public void setHeader(BasePost<?> post, BasePostViewHolder view) {
        headerPost = post;
        headerPostView = view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Raises the card by 3 dp, e.g. 6 px at density 2, so it stands above the comments.
            headerPostView.itemView.setTranslationZ(headerPostView.itemView.getTranslationZ() + 3 * getContext().getResources().getDisplayMetrics().density);
        } else {
            // Before Lollipop there is no elevation, so 16 dp of bottom margin separates the card
            // instead; this requires the item view to already carry margin layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerPostView.itemView.getLayoutParams();
            params.bottomMargin += 16 * getContext().getResources().getDisplayMetrics().density;
        }
        hasHeaderPost = true;
    }

    public void setHeader(View view) {
        hasHeader = true;
        header = view;
        // The header view gets a holder whose bind does nothing, so the view is shown as given.
        headerView = new Header();
    }

    public boolean isHasHeaderPost() {
        return hasHeaderPost;
    }

    /**
     * Counts the rows above the first post: 0, 1 or 2.
     */
    public int getOffset() {
        int off = 0;
        if (hasHeader)
            off++;
        if (hasHeaderPost)
            off++;
        return off;
    }

    public abstract int getViewType(int position);

    public abstract BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType);

    private class Header extends BasePostViewHolder<BasePost<?>> {
        Header() {
            super(header);
        }

        @Override
        public void setupWithPosition(BasePost<?> post) {

        }
    }

    private class FooterLoadMore extends BasePostViewHolder {
        public FooterLoadMore() {
            // Inflated against the list without being attached, and hidden until a load begins.
            super(LayoutInflater.from(getContext()).inflate(R.layout.view_footer_loading, CommentDataView.this, false));
            setLoading(false);
        }

        public void setLoading(boolean loading) {
            itemView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        public boolean isLoading() {
            return itemView.getVisibility() == View.VISIBLE;
        }

        @Override
        public void setupWithPosition(BasePost post) {

        }
    }

    class CommentsDataAdapter extends Adapter<BasePostViewHolder> {
        @Override
        public BasePostViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            BasePostViewHolder holder;
            // Each branch also checks its flag, so a special type maps to its holder only while
            // that row exists.
            if (hasHeaderPost && viewType == HEADER_POST)
                holder = headerPostView;
            else if (hasHeader && viewType == HEADER)
                holder = headerView;
            else if (hasMorePost && viewType == FOOTER)
                holder = footerView = new FooterLoadMore();
            else
                holder = getNormalViewHolder(viewGroup, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(BasePostViewHolder basePostViewHolder, int i) {
            int offset = 0;
            boolean finished = false;
            if (hasHeader) {
                if (i == 0) {
                    basePostViewHolder.setupWithPosition(null);
                    finished = true;
                }
                offset++;
            }
            if (hasHeaderPost) {
                // Reached only for row 0 or 1; when both headers exist, the header post takes the
                // row after the header view.
                if (i - offset == 0) {
                    basePostViewHolder.setPositionOffset(offset);
                    basePostViewHolder.setupWithPosition(headerPost);
                    finished = true;
                }
                offset++;
            }
            // Rows past the last post are the footer, which is bound with no post.
            if (hasMorePost && i - offset >= model.getCount()) {
                basePostViewHolder.setupWithPosition(null);
                finished = true;
            }
            if (!finished) {
                basePostViewHolder.setPositionOffset(offset);
                // Example: with both headers, row 5 shows model post 3, and the holder receives
                // offset 2 to map back to rows.
                basePostViewHolder.setupWithPosition(model.getPost(i - offset));
            }
            // The callback and input bar are set on every bind, so a recycled holder picks up
            // whatever setCommentCallback or setInputBar stored last.
            basePostViewHolder.setCommentCallback(commentCallback);
            if (inputBar != null)
                basePostViewHolder.setInputBar(inputBar);
        }

        @Override
        public int getItemCount() {
            int addon = 0;
            if (hasHeaderPost)
                addon++;
            if (hasHeader)
                addon++;
            if (hasMorePost)
                //add a more item
                addon++;
            // Example: a header, a header post, 10 posts and more to load give 13 rows.
            return model.getCount() + addon;
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader) {
                if (position == 0)
                    return HEADER;
                position--;
            }
            if (hasHeaderPost) {
                if (position == 0)
                    return HEADER_POST;
                position--;
            }
            if (hasMorePost && position >= model.getCount()) {
                //more to load
                return FOOTER;
            }
            // position is now a model index; e.g. row 3 with one header row maps to post 2.
            return getViewType(position);
        }
    }

    public static abstract class CommentCallback<P extends BasePost> {
        private CommentDataView<P> view;

        public CommentCallback(CommentDataView<P> view) {
            this.view = view;
        }

        public CommentDataView getView() {
            return view;
        }

        /**
         * Drops a post from wherever it is shown, works out its adapter row and then calls the
         * overridable onItemRemoved hook; a post that is neither the header post nor found in the
         * model is ignored.
         */
        public final void onItemRemove(P post) {
            int position;
            // Header post row is 1 when a header view sits above it, else 0. It is not part of the
            // model, so only its row is dropped.
            if (view.hasHeaderPost && view.headerPost.getObjectId().equals(post.getObjectId())) {
                position = view.hasHeader ? 1 : 0;
                view.hasHeaderPost = false;
            } else {
                position = view.model.findId(post.getObjectId());
                if (position == -1)
                    return;
                view.model.delete(position);
                // The model index becomes an adapter row by adding the header rows, e.g. index 4
                // with a header and a header post is row 6.
                position += view.getOffset();
            }
            onItemRemoved(position);
        }

        /**
         * Uses the same lookup as onItemRemove but changes neither the model nor the header state,
         * then calls onItemChanged.
         */
        public final void onItemChange(P post) {
            int position;
            if (view.hasHeaderPost && view.headerPost.getObjectId().equals(post.getObjectId())) {
                position = view.hasHeader ? 1 : 0;
            } else {
                position = view.model.findId(post.getObjectId());
                if (position == -1)
                    return;
                position += view.getOffset();
            }
            onItemChanged(position);
        }

        public final void onItemAdd(P post) {
            // Appends the post at the end; e.g. with one header row and four posts before, the new
            // post gets index 4 and row 5, just ahead of the footer.
            view.model.add(post, view.model.getCount());
            onItemAdded(view.model.getCount() - 1 + view.getOffset());
        }

        /**
         * These hooks receive adapter rows and by default only notify the adapter, so an override
         * replaces that notification.
         */
        public void onItemRemoved(int position) {
            view.getAdapter().notifyItemRemoved(position);
        }

        public void onItemChanged(int position) {
            view.getAdapter().notifyItemChanged(position);
        }

        public void onItemAdded(int position) {
            view.getAdapter().notifyItemInserted(position);
        }
    }
}
