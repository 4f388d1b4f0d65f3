package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.widget.RadioGroup;

/**
 * Chooses one of OtherUtils.themes. The choice is kept in the "options" preferences, which
 * BaseActivity reads, and every open screen is recreated in it.
 */
public class SettingsActivity extends BackActivity {

    @Override
    public int getResId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RadioGroup themes = (RadioGroup) findViewById(R.id.themes);
        themes.check(themes.getChildAt(getSharedPreferences("options", MODE_PRIVATE).getInt("theme", 0)).getId());
        themes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(findViewById(checkedId));
                getSharedPreferences("options", MODE_PRIVATE).edit().putInt("theme", index).commit();
                MainApplication.getInstance().recreateAllActivities();
            }
        });
    }
}
