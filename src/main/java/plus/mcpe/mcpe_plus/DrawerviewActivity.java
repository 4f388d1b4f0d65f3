/*
 * Base activity that places the shared drawer layout alongside each screen's content and supplies
 * the same name-resolved navigation handlers as the plain drawer activity. A subclass either
 * returns a layout id from getResId, in which case onCreate inflates it and inserts the drawer as
 * its first child, or calls setContentView(View), which stacks the drawer above that view in a
 * vertical LinearLayout. Handlers for studios, stars, download and plugin require a logged-in Bmob
 * user; the others navigate directly, and a missing target class surfaces as NoClassDefFoundError.
 */
package plus.mcpe.mcpe_plus;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

public class DrawerviewActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle p1) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(p1);
		// Zero is the "no layout" value returned by the default getResId, so subclasses that do
		// not override it skip automatic inflation and set their content themselves.
		if(getResId() != 0){
			// The layout's root must be a ViewGroup for this cast and the later addView to
			// succeed; inflating with a null parent means the root's own layout_ attributes are
			// not applied.
			ViewGroup root= (ViewGroup) getLayoutInflater().inflate(getResId(),null);
			// Calls the superclass directly so the overridden setContentView below does not wrap
			// this root and add a second drawer.
			super.setContentView(root);
			// Drawer is inserted as the first child of the inflated layout
			root.addView(getLayoutInflater().inflate(R.layout.activity_drawer,null),0);
		}
	}
	/**
	 * Hook for subclasses: return a layout resource id to have onCreate inflate it together with
	 * the drawer, or 0, the default, to opt out.
	 */
	public int getResId(){
		return 0;
	}

	/**
	 * A null current user means no session, so the toast is shown and the studios screen is not
	 * started.
	 */
	public  void startStudios(MenuItem m){
		if (BmobUser.getCurrentUser(this)==null){
			Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
		}else{
			try {
				startActivity(new Intent(this, Class.forName("plus.mcpe.mcpe_plus.StudiosActivity")));
			} catch (ClassNotFoundException e) {
				// Rethrown as an Error so the handler need not declare the checked exception; a
				// missing class stops the app.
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
	 * Passes the first packs folder on external storage as the fixed "path" extra of the packs
	 * screen.
	 */
	public void startUpload(MenuItem m){	
		try {
			Intent curIntent = new Intent(DrawerviewActivity.this, Class.forName("plus.mcpe.mcpe_plus.MyPacksActivity"));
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
	 * Stars, download and plugin below use the same login gate as startStudios.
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
	 * Feedback, pay, about, study, noblock and settings open without any login check.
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
	 * Adds no items of its own and leaves menu creation to the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) { return super.onCreateOptionsMenu(m);	
	}

	/**
	 * Only this View overload is intercepted; setContentView(int) and the LayoutParams overload
	 * reach the superclass without the drawer. Example: passing a list view yields a LinearLayout
	 * whose child 0 is the drawer and child 1 the list.
	 */
	@Override
	public void setContentView(View content) {
		LinearLayout layout= new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(getLayoutInflater().inflate(R.layout.activity_drawer,null));
		layout.addView(content);
		// Goes to the superclass so the wrapper itself is not wrapped again by this override.
		super.setContentView(layout);
	}

}
