package plus.mcpe.mcpe_plus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import plus.mcpe.mcpe_plus.utils.OtherUtils;

/**
 * Base of the app's screens. Toasts and the loading dialog may be called from worker threads;
 * they run on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme chosen in SettingsActivity, before any content is made.
        setTheme(OtherUtils.themes[getSharedPreferences("options", MODE_PRIVATE).getInt("theme", 0)]);
        super.onCreate(savedInstanceState);
        if (!canCreateTwice())
            for (android.app.Activity activity : MainApplication.getInstance().getActivities())
                if (activity.getClass() == getClass()) activity.finish();
        MainApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        MainApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Whether several instances of this screen may stay open at once.
     */
    public boolean canCreateTwice() {
        return false;
    }

    public void toast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public void toast(Throwable e) {
        show(e.toString(), Toast.LENGTH_SHORT);
    }

    public void toast_long(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public void toast_long(Throwable e) {
        show(e.toString(), Toast.LENGTH_LONG);
    }

    private void show(final String text, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, length).show();
            }
        });
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null)
                    loadingDialog = new AlertDialog.Builder(BaseActivity.this)
                            .setView(R.layout.view_loading).setCancelable(false).create();
                if (!loadingDialog.isShowing() && !isFinishing()) loadingDialog.show();
            }
        });
    }

    public void finishLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        });
    }

    /**
     * Returns whether all permissions are granted; with request, asks for the missing ones.
     */
    public boolean checkPermissions(String[] permissions, boolean request) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (request && !missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        return missing.isEmpty();
    }

    public void log(Object o) {
        Log.d(getClass().getSimpleName(), String.valueOf(o));
    }
}
