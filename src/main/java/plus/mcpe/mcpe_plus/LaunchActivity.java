/*
 * Splash screen that waits half a second and then routes. A link URI with type "user" or "pack"
 * opens that user's page or the pack's content for the id query parameter. Otherwise the main
 * screen chosen in the "options" preferences starts; either way the splash then finishes.
 */
package plus.mcpe.mcpe_plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;

public class LaunchActivity extends BaseActivity {
    FrameLayout parent;
    TextView text_top;
    ImageView img_top;
    SharedPreferences prefs;
    String topTipIconId = "46b242cecb", topTipStrId = "3177963f04", backgroundId = "5ea98bf225";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            //设置状态栏文字颜色及图标为深色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        TextView textView = (TextView) findViewById(R.id.launch_text);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "ProductSans-Regular.ttf"));
        // Routing runs 500 ms later on the main thread through a Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, 500);
    }

    public void show() {
        Uri uri = getIntent().getData();
        // A URI whose type is neither "user" nor "pack" starts nothing, and the splash just
        // finishes.
        if (uri != null) {
            String id = uri.getQueryParameter("id");
            String type = uri.getQueryParameter("type");
            if ("user".equals(type))
                startActivity(new Intent(this, UserInfoActivity.class).putExtra("userId", id));
            else if ("pack".equals(type)) {
                // The model is limited to that one id and handed to the content screen through
                // SwitchActivityActivity.
                DataModelImpl dataModel = new DataModelImpl("view", this);
                dataModel.setOnlyForId(id);
                startActivity(SwitchActivityActivity.getIntent(this, ContentActivity.class, new Intent().putExtra("id", id).putExtra("suffix", "view"), dataModel));
            }
        } else {
            // The stored index defaults to 0 and is capped at the last entry; e.g. 7 with three
            // entries picks index 2.
            startActivity(new Intent(LaunchActivity.this, MainActivity.MainActivities[Math.min(getSharedPreferences("options", Context.MODE_PRIVATE).getInt("MainActivity", 0), MainActivity.MainActivities.length - 1)]));
        }
        finish();
    }

    /**
     * Back is ignored so the splash cannot be dismissed before routing.
     */
    @Override
    public void onBackPressed() {
    }
}
