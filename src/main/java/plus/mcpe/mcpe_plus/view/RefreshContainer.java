/*
 * Wraps a BaseDataView in a pull-to-refresh layout and lays a retry panel over it. A swipe and a
 * tap on the panel's refresh button go through the same listener to baseDataView.onRefresh(). The
 * data view reports back through its RefreshListener, and each report is moved onto the UI thread
 * before it touches the spinner or the panel. Starting a refresh hides the panel and a failure
 * shows it. Finishing only stops the spinner, so the panel stays until the next refresh starts.
 */
package plus.mcpe.mcpe_plus.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import plus.mcpe.mcpe_plus.R;

public class RefreshContainer extends SwipeRefreshLayout {
    public final BaseDataView baseDataView;
    private final Activity activity;
    private RefreshListener listener;
    private LinearLayout loadFailedLayout;

    /**
     * Always throws after super, so only the constructor that takes an Activity and a data view
     * gives a usable instance.
     */
    public RefreshContainer(Context context) throws UnsupportedOperationException {
        super(context);
        throw new UnsupportedOperationException();
    }

    public RefreshContainer(Activity context, BaseDataView baseDataView) {
        super(context);
        this.activity = context;
        this.baseDataView = baseDataView;
        this.listener = new RefreshListener();
        setOnRefreshListener(listener);
        // SwipeRefreshLayout drives its gesture from one content child, so the list and the
        // failure panel share a FrameLayout. The panel is inflated second, so it draws over the
        // list.
        FrameLayout frameLayout = new FrameLayout(context);
        addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(baseDataView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.layout_refresh_fail, frameLayout, true);
        loadFailedLayout = (LinearLayout) frameLayout.findViewById(R.id.layout_refresh_fail);
        loadFailedLayout.setVisibility(GONE);
        loadFailedLayout.findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRefresh();
            }
        });
        baseDataView.addOnScrollListener(new OnScrollListener());
        baseDataView.setRefreshListener(new BaseDataView.RefreshListener() {
            @Override
            public void refreshFailed() {
                // Both callbacks change views, so they are marshalled onto the UI thread, with
                // runOnUiThread here and post below; that lets the data view call them from any
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadFailedLayout.setVisibility(VISIBLE);
                    }
                });
            }

            @Override
            public void setRefreshing(final boolean refreshing) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshing) {
                            RefreshContainer.this.setRefreshing(true);
                            loadFailedLayout.setVisibility(GONE);
                        } else {
                            RefreshContainer.this.setRefreshing(false);
                        }

                    }
                });
            }
        });
        // The refresh spinner cycles through these two colours.
        setColorSchemeResources(R.color.colorFab, R.color.colorPrimary);
    }

    class RefreshListener implements OnRefreshListener {
        @Override
        public void onRefresh() {
            baseDataView.onRefresh();
        }
    }

    class OnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    }
}
