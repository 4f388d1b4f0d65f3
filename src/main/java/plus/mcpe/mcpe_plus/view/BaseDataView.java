/*
 * A RecyclerView tied to a paged data model. The constructor registers callbacks so that when the
 * model starts, finishes or fails a refresh, the view updates its adapter and a RefreshListener on
 * the UI thread through post. isRefreshing blocks a second start signal and any nextPage call
 * until the refresh ends, and loaded keeps paging off until one refresh has succeeded. An adapter
 * observer switches between the list and an optional empty view.
 */
package plus.mcpe.mcpe_plus.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import plus.mcpe.mcpe_plus.model.BaseDataModel;

public abstract class BaseDataView<M extends BaseDataModel> extends RecyclerView {
    public M model;
    View mEmptyView;
    boolean loaded = false;
    /**
     * 数据刷新接口的封装
     */
    public interface RefreshListener {
        void refreshFailed();

        void setRefreshing(boolean stat);
    }

    /**
     * 线程安全地处理数据刷新成功
     */
    public void doRefresh() {
        isRefreshing = false;
        loaded = true;
        post(new Runnable() {
            @Override
            public void run() {
                // Posting lets the model call back from a worker thread, and an adapter must be
                // set by the time this runs.
                getAdapter().notifyDataSetChanged();
                getRefreshListener().setRefreshing(false);
            }
        });

    }

    public void onRefreshFailed() {
        isRefreshing = false;
        post(new Runnable() {
            @Override
            public void run() {
                // The failure notice appears only when the model holds no items. When data is
                // already shown, only the spinner stops.
                if (model != null)
                    if (model.getCount() == 0)
                        getRefreshListener().refreshFailed();
                getRefreshListener().setRefreshing(false);
            }
        });
    }

    AdapterDataObserver mObserver = new AdapterDataObserver() {
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && mEmptyView != null) {
                if (adapter.getItemCount() == 0) {
                    setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    public void setEmptyView(int resid) {
        // The id is looked up in the parent view, so this view must already have been added to
        // one.
        mEmptyView = ((View) getParent()).findViewById(resid);
    }

    public BaseDataView(Context context, final M model) {
        super(context);
        this.model = model;
//加载成功后发送UI线程的回调,以更新显示的数据
        model.addRefreshedCallback(new Runnable() {

            @Override
            public void run() {
                doRefresh();
            }
        });
//数据加载失败的回调
        model.addFailedCallback(new Runnable() {

            @Override
            public void run() {
                onRefreshFailed();
            }
        });
        model.addStartRefreshCallback(new Runnable() {

            @Override
            public void run() {
                if (!isRefreshing) {
                    isRefreshing = true;
                    post(new Runnable() {
                        public void run() {
                            getRefreshListener().setRefreshing(true);
                        };
                    });

                }
            }
        });
    }
    /**
     * A do-nothing default lets the callbacks call getRefreshListener before any listener has been
     * set.
     */
    private RefreshListener refreshListener = new RefreshListener() {

        @Override
        public void setRefreshing(boolean stat) {
        }

        @Override
        public void refreshFailed() {
        }
    };

    /**
     * 设置刷新监听器 {@link RefreshListener} 以便于刷新的回调
     */
    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * @return 返回当前的刷新监听器,关系到界面的提示信息
     */
    public RefreshListener getRefreshListener() {
        return refreshListener;
    }

    /**
     * @return 当前模型内是否还有下一页的数据
     */
    public boolean haveNextPage(){
        // Paging also stops once a page load leaves the count unchanged: if previousCount was 20
        // and the model still has 20 items, no more pages are requested.
        return model.haveNextPage() && previousCount != model.getCount();
    }
    private int previousCount = 0;

    private int currentPage = 0;

    /**
     * 下载下一页的数据
     * @return 成功则返回true,否则返回false
     */
    public boolean nextPage() {
        if (loaded && !isRefreshing && model != null) {
            if (haveNextPage()) {
                previousCount = model.getCount();
                currentPage++;
                // currentPage starts at 0, so the first call asks for page 1, and onRefresh never
                // resets it.
                model.refresh(false, currentPage);
                return true;
            }
        }
        return false;
    }

    /**
     * 在新线程中刷新模型数据
     */
    public void onRefresh() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                model.refresh(false);
            }
        }).start();
    }

    boolean isRefreshing = false;

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(mObserver);
        // Called at once so the empty view reflects the new adapter's current count without
        // waiting for a change.
        mObserver.onChanged();
    }
}
