package plus.mcpe.mcpe_plus;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import plus.mcpe.mcpe_plus.utils.UiExt;

/**
 * One of the main screens (MainActivity.MainActivities[1]): shows the bundled help in a WebView.
 */
public class StudyActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mNavigationView.setCheckedItem(R.id.study);
        // MainActivity lays the content under the status bar; the mask fills that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            findViewById(R.id.top_mask).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiExt.getStatusBarHeight()));
        WebView webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/pack_creator_help.html");
    }
}
