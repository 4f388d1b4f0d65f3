/*
 * Shows the current user's starred items in a pull-to-refresh list. If SuperDataModelDatabase is
 * not loaded yet, the screen hands off to LaunchActivity and closes itself. Otherwise it sets up
 * the toolbar and calls init. init creates a DataModelStarImpl and registers a callback. When the
 * model reports a refresh, that callback builds a DataView wrapped in a RefreshContainer, adds it
 * to root_view, and registers a second callback that tells the adapter to redraw on later
 * refreshes.
 */
package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobUser;

import plus.mcpe.mcpe_plus.model.DataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelStarImpl;
import plus.mcpe.mcpe_plus.view.DataView;
import plus.mcpe.mcpe_plus.view.RefreshContainer;

public class StarsActivity extends BaseActivity {
    DataModel dataModel;
    DataView dataView;
    RefreshContainer refreshContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without loaded data the screen cannot be built, so LaunchActivity is started with no
        // transition animation and this screen finishes.
        if (!SuperDataModelDatabase.loaded) {
            Intent intent = new Intent(this, LaunchActivity.class);
            overridePendingTransition(0, 0);
            finish();
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_stars);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; true is returned for every item, so any selection counts as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    private void init() {
        final DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Star model for the current Bmob user; the views are only built after it refreshes.
        dataModel = new DataModelStarImpl(this, BmobUser.getCurrentUser());
        dataModel.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                // Posted, not run at once: the views add callbacks to the model, which is still
                // notifying its callbacks.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        dataView = new DataView(StarsActivity.this, dataModel, metric);
                        refreshContainer = new RefreshContainer(StarsActivity.this, dataView);
                        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
                        rootView.addView(refreshContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Registered after dataView is assigned, so the field is set whenever this
                        // callback runs.
                        dataModel.addRefreshedCallback(new Runnable() {
                            @Override
                            public void run() {
                                dataView.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
        // Starts the load whose completion triggers the view-building callback above.
        dataModel.refresh(false);
    }
}
