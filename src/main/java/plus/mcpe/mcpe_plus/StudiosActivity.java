package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import plus.mcpe.mcpe_plus.model.StudioDataModel;
import plus.mcpe.mcpe_plus.model.bmob.StudioDataModelImpl;
import plus.mcpe.mcpe_plus.view.RefreshContainer;
import plus.mcpe.mcpe_plus.view.StudiosDataView;

/**
 * The studio list, as the Home tab shows it; a card opens StudioActivity.
 */
public class StudiosActivity extends BackActivity {

    @Override
    public int getResId() {
        return R.layout.activity_stars;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.studios);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The model registers itself under StudioDataModel, where StudioActivity looks the studio up.
        StudioDataModel model = new StudioDataModelImpl();
        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
        rootView.addView(new RefreshContainer(this, new StudiosDataView(this, model, metric)),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        model.refresh(false);
    }
}
