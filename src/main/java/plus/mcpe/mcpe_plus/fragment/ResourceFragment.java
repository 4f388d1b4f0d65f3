/*
 * Shows four resource categories (Maps, Mods, Skins, Textures) as pages of a ViewPager with
 * matching tabs. Each page is a RefreshContainer built around a DataView whose DataModel is made
 * per page index, so the arrays below are all indexed by page. A bottom "load more" bar mirrors
 * whether the current page's data view has a next page; it is updated when a page is selected and
 * when that page's model finishes a refresh. A dialog lists sort options and tags fetched for the
 * current model, and a choice changes that model and adds a chip to a tag bar in the activity.
 * initTagBar rebuilds that bar from the model's filters and the per-page sort flag whenever the
 * page changes.
 */
package plus.mcpe.mcpe_plus.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apmem.tools.layouts.FlowLayout;

import plus.mcpe.mcpe_plus.MainActivity;
import plus.mcpe.mcpe_plus.R;
import plus.mcpe.mcpe_plus.SearchActivity;
import plus.mcpe.mcpe_plus.VerifyActivity;
import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.DataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;
import plus.mcpe.mcpe_plus.widget.IconTextView;
import plus.mcpe.mcpe_plus.widget.LoadMoreSnackBar;

public class ResourceFragment extends Fragment {
    /**
     * Parallel per-page arrays of length four, filled by loadData; refreshContainers[i] wraps
     * dataViews[i] and is the view the pager shows at position i.
     */
    protected DataView<DataModel>[] dataViews = new DataView[4];
    protected RefreshContainer[] refreshContainers = new RefreshContainer[4];
    protected ViewPager pager;

    private TabLayout tab;
    private Toolbar toolbar;
    private MainActivity ac;
    private LoadMoreSnackBar loadMoreSnackBar;
    private FloatingActionButton fab;
    private ImageView imageView;

    /**
     * Per-page flag, set when a sort is picked in the dialog and cleared when its chip is tapped;
     * initTagBar reads it to decide whether the page's sort chip is rebuilt.
     */
    private boolean[] sortSet = new boolean[]{false,false,false,false};

    /**
     * Filled in onStart; an index into this array is the sort id passed to setSort and read back
     * from getSort.
     */
    private String[] sortNames;

    /**
     * Attached to the bar only while the current page reports a next page; it asks that page for
     * the next page and then hides the bar.
     */
    View.OnClickListener loadMore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int page = pager.getCurrentItem();
            refreshContainers[page].baseDataView.nextPage();
            loadMoreSnackBar.setShouldShow(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_resource, null);
        ac = (MainActivity) getActivity();
        ac.setSupportActionBar(toolbar = (Toolbar) view.findViewById(R.id.toolbar));
        ac.getSupportActionBar().setHomeButtonEnabled(true);
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tab = (TabLayout) view.findViewById(R.id.tabLayout);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        fab = (FloatingActionButton) view.findViewById(R.id.fabBtn);
        imageView = (ImageView) view.findViewById(R.id.top_mask);
        loadMoreSnackBar = (LoadMoreSnackBar) view.findViewById(R.id.load_more);
        // Starts in the "no more" state with no click action until a page selection or refresh
        // callback reports more data.
        loadMoreSnackBar.setText(getString(R.string.no_more));
        loadMoreSnackBar.setOnClickListener(null);
        // Alpha 138 out of 255 draws the button icon at about 54% opacity.
        fab.getDrawable().setAlpha(138);
        toolbar.setNavigationIcon(R.mipmap.menu);

        // Order matters: loadData fills refreshContainers before setupViewPager installs the
        // adapter whose instantiateItem reads them, and the tabs are linked only after the adapter
        // exists so they pick up its page titles.
        setupStatusBar();
        loadData();
        setupViewPager();
        setupTabLayout();
        setHasOptionsMenu(true);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity main = (MainActivity) ResourceFragment.this.getActivity();
                    main.startGame(v);
                } catch (ExecutionException e) {
                    // The error snackbar is anchored to the first page's data view.
                    Snackbar.make(dataViews[0], R.string.start_game_error, Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loaded here rather than at creation, so the dialog and tag bar rely on onStart having
        // run before they read it.
        sortNames = ac.getResources().getStringArray(R.array.sort_strs);
    }

    private void setupStatusBar(){
        // On KitKat and later the top mask is sized to the status bar height and the layout is
        // drawn behind the status bar, so the mask fills that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    UiExt.getStatusBarHeight()));
            ac.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    protected void setupViewPager() {
        pager.setAdapter(new MyPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Paints the mask, toolbar and tabs in one colour and, on Lollipop and later, sets the
            // recents-screen entry to the app name, icon and that colour.
            private void changeColor(int color){
                imageView.setBackgroundColor(color);
                toolbar.setBackgroundColor(color);
                tab.setBackgroundColor(color);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ac.setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
                            ((BitmapDrawable) ac.getDrawable(R.mipmap.fullsizeiconx)).getBitmap(),
                            color));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                switch (position){
                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Syncs the load-more bar with the newly selected page, then rebuilds the tag bar
                // for it.
                if (refreshContainers[position].baseDataView.haveNextPage()){
                    loadMoreSnackBar.setText(getString(R.string.load_more));
                    loadMoreSnackBar.setOnClickListener(loadMore);
                }else{
                    loadMoreSnackBar.setText(getString(R.string.no_more));
                    loadMoreSnackBar.setOnClickListener(null);
                }
                initTagBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupTabLayout() {
        tab.setupWithViewPager(pager);
    }

    public void loadData() {
        DisplayMetrics metric = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Each of the four pages gets its model, data view and container, and its model is
        // refreshed at once so data starts loading before the pager shows it.
        for (int i = 0; i < 4; i++) {
            refreshContainers[i] = new RefreshContainer(ac, dataViews[i] = new DataView<>(ac,
                    getDataModel(i, metric), metric));
            dataViews[i].model.refresh(true);
        }
    }

    protected DataModel getDataModel(final int id, DisplayMetrics metric){
        DataModel dataModel = new DataModelImpl(ac, getName(id));
        // A refresh finishing on a page that is not on screen leaves the bar alone; otherwise the
        // bar would show the state of a background page.
        dataModel.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                if (id == pager.getCurrentItem()) {
                    if (refreshContainers[id].baseDataView.haveNextPage()) {
                        loadMoreSnackBar.setText(getString(R.string.load_more));
                        loadMoreSnackBar.setOnClickListener(loadMore);
                    } else {
                        loadMoreSnackBar.setText(getString(R.string.no_more));
                        loadMoreSnackBar.setOnClickListener(null);
                    }
                }
            }
        });
        return dataModel;
    }

    /**
     * Maps a page index to the category name given to the model; indices outside 0 to 3 yield an
     * empty string.
     */
    public String getName(int id){
        String s = "";
        switch (id) {
            case 0:
                s = "Maps";
                break;
            case 1:
                s = "Mods";
                break;
            case 2:
                s = "Skins";
                break;
            case 3:
                s = "Textures";
                break;
        }
        return s;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_resource, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item still falls through to the superclass call, whose result is returned.
        if (id == android.R.id.home)
            ac.drawerLayout.openDrawer(Gravity.START);
        else if (id == R.id.tags_button) {
            showAvailableTags();
        }else if (id == R.id.verify){
            startActivity(new Intent(ac,VerifyActivity.class));
        }else if(id == R.id.search_button){
            startActivity(new Intent(ac, SearchActivity.class));
        }
       return super.onOptionsItemSelected(item);
    }


        /**
         * Shows a non-cancelable loading dialog, then queries the tags available for the current
         * page's model. On success the dialog content is replaced with sort chips and tag chips
         * and becomes cancelable; on error a toast shows the throwable and the dialog closes. The
         * page index is captured when the dialog opens, so a choice applies to that page.
         */
        private void showAvailableTags(){
        View layout = LayoutInflater.from(ac).inflate(R.layout.view_resources_tags, null, false);
        final FlowLayout tags = (FlowLayout) layout.findViewById(R.id.tags);
        final FlowLayout sort = (FlowLayout) layout.findViewById(R.id.sort);
        final int i = pager.getCurrentItem();
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(R.layout.view_loading)
                .setCancelable(false)
                .show();
        Tags.queryAvailableResourcesTags(ac, dataViews[i].model, new OtherUtils.AsyncValue<List<Tags>>() {
            @Override
            public void get(List<Tags> value) {
                // One chip per sort name, with no icon (-1); the chip's tag holds its index so the
                // click handler knows which sort was picked.
                for (int ii = 0; ii < sortNames.length; ii++) {
                    IconTextView textView = new IconTextView(getContext(),
                            sortNames[ii],-1,
                            getContext().getResources().getColor(R.color.colorWindowBg_light));
                    // The end margin is 8dp, e.g. 12 px at density 1.5.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    MarginLayoutParamsCompat.setMarginEnd(lp,(int)(getContext().getResources().getDisplayMetrics().density*8));
                    textView.setLayoutParams(lp);
                    textView.setTag(ii);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Picking a sort updates the model, marks the page as sorted, shows or
                            // updates the sort chip and closes the dialog.
                            int selected = (Integer)v.getTag();
                            dataViews[i].model.setSort(selected);
                            sortSet[i] = true;
                            setSortOnBar(sortNames[selected],i);
                            dialog.dismiss();
                        }
                    });
                    sort.addView(textView);
                }
                for (final Tags tag : value) {
                    final IconTextView textView = new IconTextView(getContext(),tag.getName(),tag.getImg()
                            ,getContext().getResources().getColor(R.color.colorWindowBg_light));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    MarginLayoutParamsCompat.setMarginEnd(lp,(int)(getContext().getResources().getDisplayMetrics().density*8));
                    textView.setLayoutParams(lp);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((IconTextView)v).
                                    getTextView().getText().toString();
                            // The chosen tag becomes a filter on the page's model and a removable
                            // chip on the bar.
                            dataViews[i].model.addFilter(tag);
                            addTagOnBar(tag,i);
                            dialog.dismiss();
                        }
                    });
                    tags.addView(textView);
                }
                // The loading view is swapped for the filled layout only after both chip groups
                // are built.
                dialog.setContentView(layout);
                dialog.setCancelable(true);
            }

            @Override
            public void error(Throwable t) {
                Toast.makeText(getContext(),t.toString(),Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    private void initTagBar(final int page){
    	// The bar is looked up in the host activity, not in this fragment's view.
    	final LinearLayout currentTags = (LinearLayout) ((Activity)getContext()).findViewById(R.id.tags);
    	// Visibility here depends only on filters; a page with no filters but a chosen sort is
    	// hidden here and made visible again by setSortOnBar below.
    	if (dataViews[page].model.getFilter().size() == 0){
    		currentTags.setVisibility(View.GONE);
		}else {
    		currentTags.setVisibility(View.VISIBLE);
		}
		// Clearing removes the previous page's chips, including any sort chip, so setSortOnBar
		// then creates a fresh one.
		currentTags.removeAllViews();
		if (sortSet[page]) {
			setSortOnBar(sortNames[(dataViews[page].model.getSort())],page);
		}
		for (Tags tag : dataViews[page].model.getFilter()) {
    		addTagOnBar(tag,page);
		}
	}

    /**
     * Adds a removable chip for one filter; tapping it removes both the chip and the model's
     * filter, and hides the bar once it has no chips left.
     */
    private void addTagOnBar(final Tags tag, final int page){
    	final LinearLayout currentTags = (LinearLayout) ((Activity)getContext()).findViewById(R.id.tags);
		currentTags.setVisibility(View.VISIBLE);
		IconTextView textView = new IconTextView(getContext(), tag.getName(), tag.getImg()
		, getContext().getResources().getColor(R.color.colorWindowBg_light));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MarginLayoutParamsCompat.setMarginEnd(lp, (int) (getContext().getResources().getDisplayMetrics().density * 8));
		textView.setLayoutParams(lp);
		currentTags.addView(textView);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTags.removeView(v);
				dataViews[page].model.removeFilter(tag);
				if (currentTags.getChildCount() == 0) {
					currentTags.setVisibility(View.GONE);
				}
			}
		});
	}

    /**
     * Keeps at most one sort chip, found by the id R.id.sort: an existing one gets the new text,
     * otherwise one is created. Tapping it removes the chip, clears the page's flag and resets the
     * model's sort to -1, hiding the bar if it is then empty.
     */
    private void setSortOnBar(String sort,final int page){
    	final LinearLayout currentTags = (LinearLayout) ((Activity)getContext()).findViewById(R.id.tags);
		currentTags.setVisibility(View.VISIBLE);
		IconTextView textView = (IconTextView) currentTags.findViewById(R.id.sort);
		if (textView == null){
			textView = new IconTextView(getContext(),sort,-1
					, getContext().getResources().getColor(R.color.colorWindowBg_light));
			textView.setId(R.id.sort);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			MarginLayoutParamsCompat.setMarginEnd(lp, (int) (getContext().getResources().getDisplayMetrics().density * 8));
			textView.setLayoutParams(lp);
			currentTags.addView(textView);
		}else {
			textView.setText(sort);
		}
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTags.removeView(v);
				sortSet[page] = false;
				dataViews[page].model.setSort(-1);
				if (currentTags.getChildCount() == 0) {
					currentTags.setVisibility(View.GONE);
				}
			}
		});
	}
    /**
     * Serves a fixed set of four prebuilt containers; pages are added to and removed from the
     * pager but never recreated.
     */
    class MyPagerAdapter extends PagerAdapter {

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
            // getString needs the fragment attached, so an empty title is returned before that.
            if (!isAdded()) {
                return "";
            } else {
                switch (position) {
                    case 0:
                        return getString(R.string.map);
                    case 1:
                        return getString(R.string.js);
                    case 2:
                        return getString(R.string.skin);
                    case 3:
                        return getString(R.string.texture);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(refreshContainers[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return refreshContainers[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(refreshContainers[position]);
        }

        /**
         * A known container keeps its index; anything else reports POSITION_NONE so the pager
         * drops it.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < refreshContainers.length; i++) {
                if (object == refreshContainers[i])
                    return i;
            }
            return POSITION_NONE;
        }
    }
}
