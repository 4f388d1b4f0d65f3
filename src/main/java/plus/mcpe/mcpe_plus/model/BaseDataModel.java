package plus.mcpe.mcpe_plus.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for paged list models. Items are addressed by index 0..getCount()-1, and refresh listeners
 * fire through doNotify and notifyStartRefresh.
 */
public abstract class BaseDataModel {
    private int maxCount = 100;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * 判断当前加载的数据是否有更多数据
     */
    public boolean haveNextPage() {
        // True only when the count is a nonzero multiple of maxCount. With maxCount 100, a count
        // of 200 gives true, 150 gives false and 0 gives false. A maxCount of 0 makes the modulo
        // throw ArithmeticException.
        return getCount() != 0 && getCount() % getMaxCount() == 0;
    }

    /**
     * 返回objectId为id的下标
     */
    public int findId(String id) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // The first match wins if ids repeat. A null id at an index throws here.
            if (getId(i).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 刷新动作
     */
    public abstract void refresh(boolean fromCache);

    /**
     * 刷新动作
     */
    public void refresh(boolean fromCache, int page) {
        // This default ignores page and does a full refresh.
        refresh(fromCache);
    }


    //获取Item总数
    public abstract int getCount();

    //获取Item时间
    public abstract String getTime(int index);

    //获取Item的objectId
    public abstract String getId(int index);

    //刷新完成回调
    private List<Runnable> refreshedRunnable = new ArrayList<>(2);
    //刷新失败回调
    private List<Runnable> failedRunnable = new ArrayList<>(2);
    //刷新开始回调
    private List<Runnable> onStartRefresh = new ArrayList<>(2);

    //添加刷新完成回调
    public void addRefreshedCallback(Runnable runnable) {
        refreshedRunnable.add(runnable);
    }

    //添加刷新失败回调
    public void addFailedCallback(Runnable runnable) {
        failedRunnable.add(runnable);
    }

    //添加刷新开始回调
    public void addStartRefreshCallback(Runnable runnable) {
        onStartRefresh.add(runnable);
    }

    //执行刷新(通知)回调
    protected void doNotify(boolean refreshed) {
        // Listeners run on the caller's thread, in the order they were added. A copy is walked,
        // since a listener may add another (SkinPickerActivity builds its list view in one).
        for (Runnable run : new ArrayList<>(refreshed ? refreshedRunnable : failedRunnable)) {
            run.run();
        }
    }

    //通知刷新开始
    protected void notifyStartRefresh() {
        for (Runnable run : onStartRefresh) {
            run.run();
        }
    }
}
