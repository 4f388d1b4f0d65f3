/*
 * Activity whose public menu handlers each open another screen of the app by resolving the target
 * activity class by name and starting it with an explicit Intent. Four handlers (studios, stars,
 * download, plugin) first check for a logged-in Bmob user and show a long toast instead of
 * navigating when there is none; the rest navigate unconditionally. A failed class lookup is
 * rethrown as NoClassDefFoundError, so a missing screen crashes the app rather than being skipped.
 */
package plus.mcpe.mcpe_plus;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

public class DrawerActivity extends AppCompatActivity {
	
	/**
	 * This is the persistable-state overload of onCreate; the log reader hook runs before the
	 * superclass call so it is in place ahead of any other creation work.
	 */
	@Override
    public void onCreate(Bundle p1, PersistableBundle p2) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(p1, p2);
    }
	/**
	 * Public, void and taking a MenuItem so it can be named as a menu item's onClick handler; a
	 * null current user means no session, so only the toast is shown and nothing starts.
	 */
	public  void startStudios(MenuItem m){
		if (BmobUser.getCurrentUser(this)==null){
			Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
		}else{
			try {
				startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.StudiosActivity")));
			} catch (ClassNotFoundException e) {
				// Converts the checked exception into an Error so the handler need not declare it;
				// the app stops instead of quietly not navigating.
				throw new NoClassDefFoundError(e.getMessage());
			}

		}
		}
		
	public void startAbout(MenuItem m){	
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.AboutActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public void startStudy(MenuItem m){	
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.StudyActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Opens the packs screen with a fixed "path" extra naming the first packs folder on external
	 * storage; that extra is the only directory information passed.
	 */
	public void startUpload(MenuItem m){	
		try {
			Intent curIntent = new Intent(DrawerActivity.this, Class.forName("plus.mcpe.mcpe_plus.MyPacksActivity"));
			curIntent.putExtra("path", "/sdcard/mcpe+/mypacks/01");
			startActivity(curIntent);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	public void startNoblock(MenuItem m){
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.NoBlockLauncherActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	public void startSettings(MenuItem m){
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.SettingsActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Same login gate as startStudios: with no current user the stars screen is never started.
	 */
	public void startStars(MenuItem m){	
		if (BmobUser.getCurrentUser(this)==null){
			Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
		}else{
			try {
				startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.StarsActivity")));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}
	
	/**
	 * Download screen is also gated on a logged-in user.
	 */
	public void startDownload(MenuItem m){	
		if (BmobUser.getCurrentUser(this)==null){
			Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
		}else{
			try {
				startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.DownloadActivity")));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}
	
	/**
	 * Plugin screen is also gated on a logged-in user.
	 */
	public void startPlugin(MenuItem m){	
		if (BmobUser.getCurrentUser(this)==null){
			Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
		}else{
			try {
				startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.PluginActivity")));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}
	
	/**
	 * Feedback opens without any login check.
	 */
	public void startFeedback(MenuItem m){	
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.FeedbackActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public void startPay(MenuItem m){	
		try {
			startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.PayActivity")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Adds no items of its own; menu creation is left entirely to the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) { return super.onCreateOptionsMenu(m);	
	}

}
