/*
 * Shows the terms page from the app's assets in a WebView with JavaScript enabled and blocks the
 * back button. Agreeing, through startYes or the dialog's positive button, finishes the screen.
 * Refusing asks the system to uninstall this app through ACTION_DELETE.
 */
package plus.mcpe.mcpe_plus;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class TermsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // The bar colours are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        WebView webView = (WebView)findViewById(R.id.abouthtml);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loaded from the APK's asset folder.
        webView.loadUrl("file:///android_asset/terms_zhcn.html");
    }
    public void startNext(View v) {
        // Agreeing closes this screen; refusing does what the disagree button does.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("是否同意")//设置对话框标题
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startNotyes(v);
                    }
                })
                .create();
        // An ordinary app window: a system window type needs a permission the app doesn't hold.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        alertDialog.show();
    }
    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext(),R.string.not_back, Toast.LENGTH_SHORT).show();
    }

    public void startYes(View v) {
        finish();
    }
    public void startNotyes(View v){
        // A "package:" URI with ACTION_DELETE opens the system uninstall prompt for this app; this
        // screen stays open under it.
        Uri uri = Uri.parse("package:" + getPackageName());
        startActivity(new Intent(Intent.ACTION_DELETE,uri));
    }
}
