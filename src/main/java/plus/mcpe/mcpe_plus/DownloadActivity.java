/*
 * Shows locally stored downloads in four tabbed pages, one per category, where each page is a
 * RefreshContainer wrapping a LocalDataView backed by a DataModelLocalImpl. onCreate makes sure
 * the download folder exists and binds the views. It then builds the list views before the pager
 * adapter reads them, and links the tabs to the pager last. When the activity is started with an
 * "install" extra, a background thread searches the models for that id and installs the first
 * match, redrawing its row on the UI thread. Both arrays are indexed by tab position 0–3 and
 * shared by the adapter and that thread.
 */
package plus.mcpe.mcpe_plus;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.bmob.v3.BmobUser;

import java.io.File;

import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.LocalDataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;

public class DownloadActivity extends MainActivity {
    /**
     * Index i means the same category here, in getCategory and in getPageTitle; loadData fills
     * both arrays before setupViewPager hands them to the adapter.
     */
    private RefreshContainer[] refreshContainers = new RefreshContainer[4];
    private LocalDataView<DataModelLocalImpl>[] dataViews = new LocalDataView[4];
    private Toolbar toolbar;
    private TabLayout tab;
    private CoordinatorLayout content;

    private ViewPager pager;
    private ImageView imageView;

    /**
     * Turns a tab index into the category string given to the local data model; any id outside 0–3
     * gives the empty string, e.g. 4 returns "".
     */
    private static String getCategory(int id) {
        String category = "";
        switch (id) {
            case 0:
                category = "Maps";
                break;
            case 1:
                category = "Mods";
                break;
            case 2:
                category = "Skins";
                break;
            case 3:
                category = "Textures";
                break;
        }
        return category;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The download folder is created here if absent, before any list or model is built.
        String checkfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MCPE+/Download";
        if (!new File(checkfile).exists()) {
            new File(checkfile).mkdir();
        }

        setContentView(R.layout.activity_download);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranslucent));
        }
        // API 19 and below get the translucent-status flag instead; API 20 falls into neither
        // branch.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tab = (TabLayout) findViewById(R.id.tabLayout);
        pager = (ViewPager) findViewById(R.id.viewPager);
        content = (CoordinatorLayout) findViewById(R.id.main_content);
        imageView = (ImageView) findViewById(R.id.top_mask);
        // Marks the download entry as the current item in the navigation view.
        mNavigationView.setCheckedItem(R.id.download);
        setupStatusBar();
        // Order matters: instantiateItem reads refreshContainers, so they must exist before the
        // adapter is set, and the tabs are linked after the adapter so they take their titles from
        // getPageTitle.
        loadData();
        setupViewPager();
        setupTabLayout();
        setUpIntents();
    }

    /**
     * Does nothing unless the launching intent carries "install"; the search and install run off
     * the main thread, bracketed by showLoading and finishLoading.
     */
    private void setUpIntents() {
        final Intent intent = getIntent();
        if (intent.hasExtra("install")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    for (int i = 0; i < dataViews.length; i++) {
                        // findId gives -1 when the id is not in that tab's model, so the loop
                        // moves on to the next category.
                        final int tab = i, pos = dataViews[i].model.findId(intent.getStringExtra("install"));
                        if (pos == -1) continue;
                        // The row is redrawn on the UI thread, which alone may touch the list.
                        Runnable notify = new Runnable() {
                            @Override
                            public void run() {
                                dataViews[tab].getAdapter().notifyItemChanged(pos);
                            }
                        };
                        try {
                            // On success the row is simply redrawn; on a false result the entry's
                            // state string is reset first, then the row is redrawn.
                            if (dataViews[i].model.install(DownloadActivity.this, pos)) {
                                runOnUiThread(notify);
                            } else {
                                dataViews[i].model.setState(pos, "未加载");
                                runOnUiThread(notify);
                            }
                        } catch (Exception e) {
                            // An exception is reported through toast, and the loop still stops at
                            // the break below.
                            toast(e);
                        }
                        // Only the first matching model is handled.
                        break;
                    }
                    // Runs whether or not any model matched, since exceptions are caught inside
                    // the loop.
                    finishLoading();
                }
            }).start();
        }
    }

    private void setupTabLayout() {
        tab.setupWithViewPager(pager);
    }

    /**
     * From KitKat on, sizes the top mask to the status bar height and lets the layout draw under
     * the status bar with stable insets.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            imageView.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, UiExt.getStatusBarHeight()));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private void setupViewPager() {
        pager.setAdapter(new MyPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private void changeColor(int newColor) {
                imageView.setBackgroundColor(newColor);
                toolbar.setBackgroundColor(newColor);
                tab.setBackgroundColor(newColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name),
                            ((BitmapDrawable) getDrawable(R.mipmap.fullsizeiconx)).getBitmap(),
                            newColor);
                    setTaskDescription(taskDescription);
                }
            }

            private int computeChannel(int color1, int color2, float fraction) {
                return (int) (color1 * (1f - fraction) + color2 * fraction);
            }

            private int computeColor(int color1, int color2, float fraction) {
                int red1 = Color.red(color1);
                int green1 = Color.green(color1);
                int blue1 = Color.blue(color1);

                int red2 = Color.red(color2);
                int green2 = Color.green(color2);
                int blue2 = Color.blue(color2);

                int alpha = 255;
                int redAfter = computeChannel(red1, red2, fraction);
                int greenAfter = computeChannel(green1, green2, fraction);
                int blueAfter = computeChannel(blue1, blue2, fraction);
                return Color.argb(alpha, redAfter, greenAfter, blueAfter);
            }

            //当页面滚动时的回调
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
            }

            //当页面被选择的回调
            @Override
            public void onPageSelected(int page) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds one list view and one refresh container per tab; dataViews[i] is assigned inside the
     * constructor call, so both arrays stay aligned at the same index.
     */
    private void loadData() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        for (int i = 0; i < 4; i++) {
            refreshContainers[i] = new RefreshContainer(this, dataViews[i] = new LocalDataView(this, getDataModel(i, metric), metric));
        }
    }

    /**
     * The home button closes the activity; the superclass still sees the item and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each model is bound to the current Bmob user and to the category of tab i.
     */
    private DataModelLocalImpl getDataModel(int i, DisplayMetrics metric) {
        return new DataModelLocalImpl(this, BmobUser.getCurrentUser(), getCategory(i));
    }

    /**
     * Pages are the prebuilt refresh containers rather than views made per call, and each
     * container doubles as its page key.
     */
    class MyPagerAdapter extends PagerAdapter {
        // 该方法主要用来获取pager额元素个数，即embedView个数
        @Override
        public int getCount() {
            // Fixed at four, matching both array lengths.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getCategory; a position outside 0–3 returns null.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.map);
                    break;
                case 1:
                    title = getString(R.string.js);
                    break;
                case 2:
                    title = getString(R.string.skin);
                    break;
                case 3:
                    title = getString(R.string.texture);
                    break;
            }
            return title;
        }

        // 将指定位置（position）的容器添加到container中
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the existing container; returning the same object makes isViewFromObject's
            // identity check match it.
            container.addView(refreshContainers[position], new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return refreshContainers[position];
        }

        // 从当前container中删除指定位置（position）的View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the container stays in the array and is reused by the next
            // instantiateItem.
            container.removeView(refreshContainers[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // A known container keeps its index, so the pager leaves it in place after a data
            // change; any other object gives POSITION_NONE and is dropped.
            int index = POSITION_NONE;
            for (int i = 0; i < dataViews.length; i++) {
                if (object == refreshContainers[i]) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }
}
