/*
 * Builds a home screen of four pages in a ViewPager with tabs: recommended works, news, a
 * community post list and studios. onCreateView first has loadData build one RefreshContainer per
 * page and start each model's refresh, then wires the pager and tabs, so the array is full before
 * the adapter reads it. One LoadMoreSnackBar is shared by all pages and shows "load more" or "no
 * more" for the current page; it is updated when a page is selected and when the current page's
 * model finishes refreshing. The floating button changes with the page: it is hidden on the news
 * page, opens the post editor on the community page and starts the game elsewhere. Results from
 * the editor (request 0) and from a post's screen (request 60) update the community model and its
 * list.
 */
package plus.mcpe.mcpe_plus.fragment;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import plus.mcpe.mcpe_plus.MainActivity;
import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.PostActivity;
import plus.mcpe.mcpe_plus.PostEditActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.WebViewActivity;
import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.model.PostsDataModel;
import plus.mcpe.mcpe_plus.model.StudioDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelRecommendImpl;
import plus.mcpe.mcpe_plus.model.bmob.PostsDataModelsImpl;
import plus.mcpe.mcpe_plus.model.bmob.StudioDataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.TextModelNews;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.model.bmob.post.Post;
import plus.mcpe.mcpe_plus.model.bmob.post.PostCoverView;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.DataView;
import plus.mcpe.mcpe_plus.view.NewsDataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;
import plus.mcpe.mcpe_plus.view.StudiosDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;
import plus.mcpe.mcpe_plus.widget.LoadMoreSnackBar;

public class HomeFragment extends Fragment {
    private Toolbar toolbar;
    MainActivity ac;
    private TabLayout tab;
    private ImageView imageView;
    private StudioDataModel studioDataModel;

    private PostsDataModel<Post> postsDataModel;

    protected ViewPager pager;
    private LoadMoreSnackBar loadMoreSnackBar;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Indexed by page position 0 to 3 and filled only by loadData; the adapter, the listeners and
     * onActivityResult all read it by that index.
     */
    protected RefreshContainer[] refreshContainers = new RefreshContainer[4];
    /**
     * Asks the current page's data view for its next page, then sets the bar's should-show flag to
     * false.
     */
    View.OnClickListener loadMore=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int page = pager.getCurrentItem();
            refreshContainers[page].baseDataView.nextPage();
            loadMoreSnackBar.setShouldShow(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        ac = (MainActivity) getActivity();

        // The toolbar becomes the activity's action bar, and the assignment keeps it in the field
        // for the navigation listener and icon below.
        ac.setSupportActionBar(toolbar = (Toolbar) view.findViewById(R.id.toolbar));

        ac.getSupportActionBar().setHomeButtonEnabled(true);

        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ac.drawerLayout.openDrawer(Gravity.START);
            }
        });
        toolbar.setNavigationIcon(R.mipmap.menu);

        tab = (TabLayout) view.findViewById(R.id.tabLayout);

        pager = (ViewPager) view.findViewById(R.id.viewPager);

        imageView = (ImageView) view.findViewById(R.id.top_mask);

        loadMoreSnackBar = (LoadMoreSnackBar) view.findViewById(R.id.load_more);
        loadMoreSnackBar.setText(getString(R.string.no_more));
        // Starts as "no more" with no click handler until a page selection or a refresh shows that
        // a next page exists.
        loadMoreSnackBar.setOnClickListener(null);

        setupStatusBar();

        // Must run before setupViewPager, because the adapter's instantiateItem reads
        // refreshContainers.
        loadData();

        setupViewPager();

        setupTabLayout();


        setHasOptionsMenu(true);
        // The button starts hidden; onViewCreated calls onPageSelected, which shows it or keeps it
        // hidden for the first page. Its alpha is 138 on the drawable's 0 to 255 scale.
        view.findViewById(R.id.fabBtn).setVisibility(View.GONE);
        ((FloatingActionButton) view.findViewById(R.id.fabBtn)).getDrawable().setAlpha(138);
        return view;
    }

    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the top mask view is made exactly as tall as the status bar, and
            // the window layout extends under the status bar.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UiExt.getStatusBarHeight()));
            ac.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    protected void setupViewPager() {

        pager.setAdapter(new PagerAdapter());
        // The listener is also kept in pageChangeListener, so onViewCreated can call it directly;
        // setupViewPager must therefore run before onViewCreated.
        pager.setOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Uses the same load-more check as the refresh callback in loadData, so the bar
                // always reflects the page now shown.
                if (refreshContainers[position].baseDataView.haveNextPage()) {
                    loadMoreSnackBar.setText(getString(R.string.load_more));
                    loadMoreSnackBar.setOnClickListener(loadMore);
                } else {
                    loadMoreSnackBar.setText(getString(R.string.no_more));
                    loadMoreSnackBar.setOnClickListener(null);
                }
                // Found through the activity rather than the fragment's view, so this only works
                // once the fragment's view is attached.
                FloatingActionButton fab = (FloatingActionButton) ac.findViewById(R.id.fabBtn);
                // Page 1 hides the button. Page 2 shows an edit icon that opens the post writer.
                // Pages 0 and 3 show the game icon.
                if (position == 1) {
                    fab.hide();
                } else {
                    fab.show();
                }
                if (position == 2) {

                    fab.setImageResource(R.mipmap.edit);
                    fab.getDrawable().setAlpha(138);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A logged-in user goes straight to the editor. Otherwise a snackbar
                            // offers login through the system add-account flow.
                            if (BmobUser.getCurrentUser() != null) {
                                startPostWriter();
                            } else {
                                Snackbar.make(v, "尚未登录无法发帖", Snackbar.LENGTH_SHORT).setAction("登录", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AccountConstants.addNewAccount(ac, new AccountManagerCallback<Bundle>() {
                                            public void run(AccountManagerFuture<Bundle> future) {
                                                try {
                                                    // getResult throws when the flow is cancelled or
                                                    // fails, so all activities are recreated only after
                                                    // an account was added. The exception is swallowed.
                                                    future.getResult();
                                                    MainApplication.getInstance().recreateAllActivities();
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    }
                                }).show();
                            }
                        }
                    });
                } else {
                    fab.setImageResource(R.mipmap.minecraft_dark);
                    fab.getDrawable().setAlpha(138);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A failed start shows an error snackbar on the container of the
                                // page that was selected when this listener was attached.
                                ac.startGame(v);
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                Snackbar.make(refreshContainers[position], R.string.start_game_error, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewPager reports no selection for its first page, so that page's FAB is set up here,
        // once the view is in the activity.
        pageChangeListener.onPageSelected(pager.getCurrentItem());
    }

    /**
     * Opens the editor with request code 0, passing the cached draft as "html" when it can be
     * read. A failed read, such as when no draft exists yet, opens the editor without it.
     */
    public void startPostWriter() {
        Intent intent = new Intent(getContext(), PostEditActivity.class);
        try {
            // The path joins the cache directory and "cachePostDraft" with no separator, the same
            // expression used when saving, so both refer to the same file.
            intent.putExtra("html", PackUtils.readtext(getContext().getCacheDir().getPath() + "cachePostDraft"));
        } catch (IOException e) {
        }
        startActivityForResult(intent.putExtra("isSend", true), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // On RESULT_OK the post is saved through a TextInputBar. On success it goes in at
                // index 0 of the model and the first row after the list's offset, matching the
                // "-updatedAt" newest-first order. Any other result stores the editor text back as
                // the draft.
                if (resultCode == Activity.RESULT_OK) {
                    // The bar is created only to handle this result. Its send callback builds a
                    // Post from the bar's input and saves it to Bmob.
                    final TextInputBar bar = new TextInputBar(ac);
                    bar.setCommonSentCallBack(new TextInputBar.SendCallBack() {
                        @Override
                        public void onSend(boolean isFullPost, final OtherUtils.AsyncValue<Boolean> callBack) {
                            final Post post = Post.create(bar.getInputData());
                            post.save(new SaveListener<String>() {
                                @Override
                                public void done(String s, BmobException e) {
                                    if (e == null) {
                                        postsDataModel.add(post, 0);
                                        refreshContainers[2].baseDataView.getAdapter().notifyItemInserted(((CommentDataView) refreshContainers[2].baseDataView).getOffset());

                                        // Reports success back to the bar. On a save error only a
                                        // toast appears, and the callback is never called.
                                        callBack.get(true);
                                    } else {
                                        ac.toast(e);
                                    }
                                }
                            });
                        }
                    });
                    bar.onFullPostResult(data);
                } else {
                    try {
                        // Any result other than RESULT_OK, including cancel, overwrites the draft
                        // file with the editor's "text" extra.
                        PackUtils.savetext(getContext().getCacheDir().getPath() + "cachePostDraft", data.getStringExtra("text"));
                    } catch (IOException e) {
                        Log.e("", "", e);
                    }
                }
                break;
            case 60:
                // A "change" flag refreshes the row at the returned "position", which defaults to
                // row 0 when the extra is absent.
                if (data.getBooleanExtra("change", false)) {
                    ((CommentDataView) refreshContainers[2].baseDataView).getCommentCallback()
                            .onItemChanged(data.getIntExtra("position", 0));
                }
                if (data.getBooleanExtra("delete", false)) {
                    // The returned position is an adapter row, while the model has no offset rows,
                    // so the model index is position minus offset. For example, with an offset of
                    // 1, row 3 removes model item 2 and then adapter row 3.
                    int position = data.getIntExtra("position", -1);
                    if (position != -1) {
                        postsDataModel.delete(position - ((CommentDataView) refreshContainers[2].baseDataView).getOffset());
                        ((CommentDataView) refreshContainers[2].baseDataView).getCommentCallback()
                                .onItemRemoved(position);
                    } else {
                        // A delete with no position returns at once, skipping the call to super.
                        return;
                    }
                }
                break;
        }
        // Request codes other than 0 and 60 reach only this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupTabLayout() {
        tab.setupWithViewPager(pager);
    }

    public void loadData() {
        DisplayMetrics metric = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Pages are built in the order 1, 0, 2, 3, but each one is stored at the index that
        // matches its tab title in PagerAdapter.
        refreshContainers[1] = new RefreshContainer(ac, new NewsDataView(ac, getTextModel(1), metric));

        refreshContainers[0] = new RefreshContainer(ac, new DataView(ac, getModelRecommend(0), metric));

        CommentDataView<Post> commentDataView = new CommentDataView<Post>(ac,
                initPostModel(2)) {
            @Override
            public int getViewType(int position) {
                // Every row uses one view type, so every row gets a PostCoverView holder.
                return 0;
            }

            @Override
            public BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType) {
                final PostCoverView holder = new PostCoverView(parent);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position sent as "position" comes back in request 60's
                        // result. The post itself goes to PostActivity through
                        // SuperDataModelDatabase, keyed by that class.
                        Intent intent =
                                new Intent(getContext(), PostActivity.class)
                                        .putExtra("position", holder.getLayoutPosition());
                        SuperDataModelDatabase.addData(PostActivity.class, holder.getPost());
                        HomeFragment.this.startActivityForResult(intent, 60);
                    }
                });
                return holder;
            }
        };
        // The community list then loads further pages only when the shared bar is clicked.
        commentDataView.disableAutoLoadingMorePosts();
        refreshContainers[2] = new RefreshContainer(ac, commentDataView);
        refreshContainers[3] = new RefreshContainer(ac, new StudiosDataView(ac, studioDataModel = new StudioDataModelImpl(), metric));

        for (int i = 0; i < refreshContainers.length; i++) {
            RefreshContainer refreshContainer = refreshContainers[i];
            // Copies the loop index into an effectively final variable, so the anonymous Runnable
            // can capture it.
            final int finalI = i;
            refreshContainer.baseDataView.model.addRefreshedCallback(new Runnable() {
                @Override
                public void run() {
                    // Only the page on screen may change the shared bar, so a background page
                    // finishing its refresh leaves it alone.
                    if (finalI == pager.getCurrentItem()) {
                        if (refreshContainers[finalI].baseDataView.haveNextPage()) {
                            loadMoreSnackBar.setText(getString(R.string.load_more));
                            loadMoreSnackBar.setOnClickListener(loadMore);
                        } else {
                            loadMoreSnackBar.setText(getString(R.string.no_more));
                            loadMoreSnackBar.setOnClickListener(null);
                        }
                    }
                }
            });
            // Every page starts refreshing while the view is being created, before the pager shows
            // any of them.
            refreshContainer.baseDataView.model.refresh(false);
        }
    }

    /**
     * Builds a posts model whose refresh queries Bmob for Post objects one page at a time. The
     * query resolves the "from" pointer and sorts by newest update first.
     */
    private PostsDataModel<Post> initPostModel(int index) {
        postsDataModel = new PostsDataModelsImpl<Post>(ac) {
            @Override
            public void refresh(final OtherUtils.AsyncValue<List<Post>> listener, int page) {
                BmobQuery<Post> bmobQuery = new BmobQuery<>();

                bmobQuery.include("from");

                bmobQuery.order("-updatedAt");

                // Skips all earlier pages. For example, with a max count of 20, page 2 skips 40
                // rows and returns rows 41 to 60.
                bmobQuery.setSkip(getMaxCount() * page);
                bmobQuery.setLimit(getMaxCount());

                bmobQuery.findObjects(new FindListener<Post>() {
                    @Override
                    public void done(List<Post> list, BmobException e) {
                        // Hands the list to the listener on success, or the exception on failure,
                        // never both.
                        if (e == null) {
                            listener.get(list);
                        } else {
                            listener.error(e);
                        }
                    }
                });
            }
        };
        return postsDataModel;
    }

    /**
     * Protected, so a subclass can supply a different news model for the page.
     */
    protected TextModelNews getTextModel(int index) {
        return new TextModelNews(ac);
    }

    /**
     * Protected, so a subclass can supply a different recommendation model for the page.
     */
    protected DataModelRecommendImpl getModelRecommend(int index) {
        return new DataModelRecommendImpl(ac);
    }


    class PagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at four, matching the size of refreshContainers and the titles below.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            // A fragment that is not attached cannot resolve resources through getString, so an
            // empty title is returned instead.
            if (!isAdded()) {
                s = "";
            } else {
                switch (position) {

                    case 0:
                        s = getString(R.string.best_works);
                        break;
                    case 1:
                        s = getString(R.string.news);
                        break;
                    case 2:
                        s = getString(R.string.community);
                        break;
                    case 3:
                        s = getString(R.string.studios);
                        break;
                    default:
                        s = null;
                        break;
                }
            }

            return s;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same container objects are reused each time, which is why destroyItem must
            // remove a view before it can be added again.
            container.addView(refreshContainers[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            return refreshContainers[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView(refreshContainers[position]);
        }

        /**
         * 此方法可以通过返回POSITION_NONE，使得每次调用notifyDataSetChanged方法都会使每个child view都执行destoryItem-instantiateItem的生命周期;
         * 使用此方法可以实现view的增加，移除或交换位置的效果;
         * 也可以使用FragmentPagerAdapter和FragmentStatePagerAdapter来达到同样的效果，其中FragmentStatePagerAdapter的实现机制和这里更相似一些
         */
        @Override
        public int getItemPosition(Object object) {
            // Every container is found in the array, so each keeps its own index, and
            // POSITION_NONE is returned only for an object that is not one of them.
            int index = POSITION_NONE;
            for (int i = 0; i < refreshContainers.length; i++) {
                if (object == refreshContainers[i]) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the home menu's items, which onOptionsItemSelected handles; setHasOptionsMenu in
        // onCreateView enables this.
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the drawer, like the toolbar's navigation icon.
            case android.R.id.home:
                ac.drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.help:
                // Opens the help page in the app's own WebViewActivity, passing its address as the
                // intent data.
                Intent intent = new Intent(ac, WebViewActivity.class);
                intent.setData(Uri.parse("http://docs.example/help"));
                startActivity(intent);
                break;
        }


        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);

    }

}
