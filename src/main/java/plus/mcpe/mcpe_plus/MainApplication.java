package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.app.Application;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.utils.Config;
import plus.mcpe.mcpe_plus.utils.ExceptionHandler;
import plus.mcpe.mcpe_plus.utils.OtherUtils;

/**
 * Holds the app-wide state: the model database, all tags, the crash handler and the live
 * activities that BaseActivity registers.
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    public SuperDataModelDatabase dataBase = new SuperDataModelDatabase();
    public List<Tags> allTags = new ArrayList<>();
    private ExceptionHandler exceptionHandler;
    private final List<Activity> activities = new ArrayList<>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        exceptionHandler = new ExceptionHandler();
        exceptionHandler.init();
        Bmob.initialize(this, OtherUtils.isApkInDebug(this) ? Config.applicationId_DEBUG : Config.applicationId);
        loadTags();
    }

    /**
     * Replaces allTags as a whole once the Tags table answers, since it is read on other threads.
     */
    private void loadTags() {
        BmobQuery<Tags> query = new BmobQuery<>("Tags");
        query.setLimit(500);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray array, BmobException e) {
                if (e == null)
                    allTags = Tags.getTags(array);
            }
        });
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    void addActivity(Activity activity) {
        activities.add(activity);
    }

    void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    public void removeActivitiesExcept(Activity keep) {
        for (Activity activity : getActivities())
            if (activity != keep) activity.finish();
    }

    public void recreateAllActivities() {
        for (Activity activity : getActivities())
            if (!activity.isFinishing()) activity.recreate();
    }
}
