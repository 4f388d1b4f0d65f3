package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the intent's data URI: the online help or a bundled asset page.
 */
public class WebViewActivity extends BackActivity {

    @Override
    public int getResId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getData().toString());
    }
}
