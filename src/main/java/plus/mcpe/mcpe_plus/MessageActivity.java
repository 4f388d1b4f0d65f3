package plus.mcpe.mcpe_plus;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.bmob.v3.BmobUser;

import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.model.bmob.PostsDataModelsImpl;
import plus.mcpe.mcpe_plus.model.bmob.message.Message;
import plus.mcpe.mcpe_plus.model.bmob.message.VirtualMessagePost;
import plus.mcpe.mcpe_plus.model.bmob.post.BasePostViewHolder;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;

/**
 * The messages stored on this device for the logged-in user: one tab per bucket, in the order of
 * the notification ids, newest first. A tab's bucket is marked read when the tab is shown; extra
 * "index" picks the first tab.
 */
public class MessageActivity extends MainActivity {
    private static final String[] STORAGES = {Message.STORAGE_FEEDBACK, Message.STORAGE_AT,
            Message.STORAGE_SYSTEM_MSG, Message.STORAGE_FOLLOWED};
    private static final int[] TITLES = {R.string.message_reply, R.string.message_at,
            R.string.message_system, R.string.message_update};
    private RefreshContainer[] refreshContainers = new RefreshContainer[4];
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranslucent));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mNavigationView.setCheckedItem(R.id.message);
        // The mask fills the status bar strip, under which MainActivity lets the content draw.
        ((ImageView) findViewById(R.id.top_mask)).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UiExt.getStatusBarHeight()));

        for (int i = 0; i < 4; i++) {
            refreshContainers[i] = new RefreshContainer(this, getDataView(STORAGES[i]));
        }
        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new MessagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                read(position);
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(pager);
        int index = getIntent().getIntExtra("index", 0);
        pager.setCurrentItem(index);
        // No page change is reported for the tab shown first.
        read(index);
        for (RefreshContainer container : refreshContainers)
            container.baseDataView.model.refresh(false);
    }

    /**
     * Messages are kept per user, so there is nothing to show or mark without one.
     */
    private void read(int index) {
        if (BmobUser.getCurrentUser() != null)
            Message.read(this, STORAGES[index]);
    }

    private CommentDataView<VirtualMessagePost> getDataView(final String storage) {
        PostsDataModelsImpl<VirtualMessagePost> model = new PostsDataModelsImpl<VirtualMessagePost>(this) {
            @Override
            public void refresh(final OtherUtils.AsyncValue<List<VirtualMessagePost>> callback, final int page) {
                final int from = getMaxCount() * page, length = getMaxCount() * (page + 1);
                // The message files are read off the UI thread; the list is handed back on it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<VirtualMessagePost> posts = new ArrayList<>();
                        Exception error = null;
                        try {
                            if (BmobUser.getCurrentUser() != null) {
                                List<Message> messages = Message.getMessages(MessageActivity.this, storage, length);
                                for (int i = from; i < messages.size(); i++)
                                    posts.add(new VirtualMessagePost(messages.get(i)));
                            }
                        } catch (Exception e) {
                            error = e;
                        }
                        final Exception failure = error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (failure == null)
                                    callback.get(posts);
                                else
                                    callback.error(failure);
                            }
                        });
                    }
                }).start();
            }
        };
        return new CommentDataView<VirtualMessagePost>(this, model) {
            @Override
            public int getViewType(int position) {
                return 0;
            }

            @Override
            public BasePostViewHolder getNormalViewHolder(ViewGroup parent, int viewType) {
                return new VirtualMessagePost.MessageViewHolder(parent);
            }
        };
    }

    class MessagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(refreshContainers[position], new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return refreshContainers[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(refreshContainers[position]);
        }
    }
}
