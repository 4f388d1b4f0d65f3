/*
 * The main drawer screen hosts a home or a resource fragment inside a content container. Other
 * screens that extend this class reuse the same drawer and container through the setContentView
 * override. onCreate wires the drawer header, copies a bundled script for BlockLauncher, picks the
 * fragment from an intent extra or the saved "isHome" preference, stores the running screen's
 * index in the "options" preferences, and asks the Bmob "AppVersion" table for a newer build.
 * Drawer handlers either swap the fragment in place or start another screen, and both wait for the
 * drawer to finish closing through the single shared drawerlistener. onStart fills the header from
 * the current BmobUser.
 */
package plus.mcpe.mcpe_plus;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.LayoutRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.fragment.HomeFragment;
import plus.mcpe.mcpe_plus.fragment.ResourceFragment;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.utils.BlockLauncher;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.utils.NetworkUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;

public class MainActivity extends BaseActivity {
    //切换Activity时，选择项的存储
    public static Class<?>[]MainActivities = new Class<?>[]{
            MainActivity.class,StudyActivity.class,MainActivity.class,
            DownloadActivity.class,MyPacksActivity.class,MessageActivity.class};

    /**
     * Name of a marker file in the MCPE+ folder on external storage. While it exists,
     * loadMCPEplusJS treats the script as already imported and deletes the copied script instead
     * of importing it again. startGame deletes the marker so the next load imports again.
     */
    public final static String jsversion = ".jsVersion1";
    private FrameLayout main_container;
    private ImageView user_icon;
    public TextView user_info,user_name;//头像旁边用户登录信息
    private FragmentManager fragmentManager;//Fragment管理
    private Fragment mainFragment;//主页和切换
    public DrawerLayout drawerLayout;
    NavigationView mNavigationView;
    /**
     * Back-to-exit window. For example, a first press at 10000 ms stores lasttime. A second press
     * at 11500 ms gives 1500 < 2000 and exits, but a press at 12500 ms only shows the toast again
     * and restarts the window.
     */
    long lasttime; int maxtime = 2000;//两次返回退出的毫秒数
    /**
     * Holds at most one pending close listener. Each deferred action removes the previous one
     * before adding its own, so only the latest drawer choice runs when the drawer closes.
     */
    DrawerLayout.DrawerListener drawerlistener;//导航侧栏事件监听器
    private boolean isHomeFrag;//主页与资源切换

    /**
     * Subclass layouts are inflated into main_container instead of replacing the window, so the
     * drawer and header stay around them. This only works after onCreate has inflated
     * activity_main, because main_container is null before that.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        main_container.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID,main_container,true);
    }

    /**
     * Any toolbar a screen installs gets its navigation button rewired to open the drawer. The
     * icon is set after super, so the drawer icon is what shows.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar){
        super.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        toolbar.setNavigationIcon(R.mipmap.menu);//侧栏Toggle按钮默认图标
    }//XML会生成的BackArrow不显示，这里重新设置。位置在Toolbar左边

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//Activity创建入口
        // The base-class call is needed here because the override above needs main_container,
        // which only exists once this layout is inflated.
        super.setContentView(R.layout.activity_main);

        checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE},true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranslucent));
        MainApplication.getInstance().getExceptionHandler().showCrash(this);//获取上次崩溃原因

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        main_container = (FrameLayout) findViewById(R.id.main_container);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        assert mNavigationView != null;
        View mHeaderView = mNavigationView.inflateHeaderView(R.layout.view_head);

        // 获取头布局的控件
        user_name = (TextView) mHeaderView.findViewById(R.id.user_name);
        user_info = (TextView) mHeaderView.findViewById(R.id.user_info);
        user_icon = (ImageView) mHeaderView.findViewById(R.id.user_icon);

        // A failed script copy or import is reported as a toast, and the rest of the screen setup
        // still runs.
        try {
            loadMCPEplusJS();
        } catch (Exception e) {
            toast(e);
        }
        if(!NetworkUtils.isNetworkAvaliable(this))//无网提示
            Toast.makeText(this,R.string.no_network,Toast.LENGTH_LONG).show();

        // For a subclass instance this string names the subclass, so the fragment block below runs
        // only when the running class is exactly MainActivity.
        String clazz = getClass().toString();//Activity跳转判断用

        if(clazz.equals(MainActivity.class.toString())){//在MainActivity模块
            // An explicit extra from a drawer jump wins over the stored choice. Both fall back to
            // the home fragment.
            if(getIntent().hasExtra("isHome"))//来自其他Activity的点击事件
                isHomeFrag = getIntent().getBooleanExtra("isHome",true);
            else//找上次记录值
                isHomeFrag = getSharedPreferences("options",MODE_PRIVATE).getBoolean("isHome",true);

            // fragmentManager is only assigned on this path. starthome and startExhome only touch
            // it under the same exact-class check, so subclasses never reach a null manager.
            fragmentManager=getSupportFragmentManager();//Fragment管理

            // The menu item argument is unused by these handlers, so null is passed. The drawer is
            // closed here, so the transaction commits at once.
            if(isHomeFrag) this.starthome(null);
            else this.startExhome(null);
        }
        for(int i=0;i<MainActivities.length;i++){//记录MainActivity主页模块所选项
            if(clazz.equals(MainActivities[i].toString())){
                getSharedPreferences("options",MODE_PRIVATE).edit().putInt("MainActivity",i).apply();
                break;
            }
        }
        setupStatusBar();//Android 4.4透明状态栏
        if(NetworkUtils.isNetworkAvaliable(this))
            checkUpdate();//检查更新
        MainApplication.getInstance().removeActivitiesExcept(this);
    }

    /**
     * The flags let the content lay out under the status bar. The runtime check keeps the call off
     * releases older than KitKat despite the annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }//透明状态栏

    /**
     * Shows a warning with the current version name. The negative button opens the system
     * uninstall screen for this package through an ACTION_DELETE intent with a "package:" URI.
     */
    public void showdialog(){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("警告")
                .setMessage("当前版本:\n"+getVersionName()+
                                "\n\n这是一个预览版本的MCPE+,不适合日常使用。\n应用程序出现崩溃等问题，均属于正常现象。\n资源下载动画还在测试中 \n祝你好运。"
                )
                .setIcon(R.mipmap.ic_warning_black_48dp)
                .setNegativeButton("卸载此版本", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        startActivity(new Intent(Intent.ACTION_DELETE, uri));
                    }
                }).setPositiveButton("确定",null).create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.show();
    }

    /**
     * 返回当前程序版本名
     */
    private String getVersionName() {
        // Stays empty if the package lookup fails, so the dialog then shows a blank version.
        String versionName = "";
        PackageManager pm = this.getPackageManager();
        try {
            versionName = pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Runs only when BlockLauncher.checkAndDownload returns true. Without the marker, it creates
     * the folder (throwing IOException if mkdirs fails), copies the bundled asset to mcpe+.js,
     * imports it and writes an empty marker. With the marker, it deletes the copied script. In
     * both cases it makes sure a .nomedia file exists so media scanners skip the folder.
     */
    public void loadMCPEplusJS() throws IOException, ExecutionException {
        if(BlockLauncher.checkAndDownload(this)){//自动载入MCPE+脚本，看根目录下是否有.jsVersion1文件
            final String checkfile=Environment.getExternalStorageDirectory().getPath()+"/MCPE+/"+jsversion;
            final String jsfile=Environment.getExternalStorageDirectory().getPath()+"/MCPE+/mcpe+.js";
            final String jsdir=Environment.getExternalStorageDirectory().getPath()+"/MCPE+/";
            if(!new File(checkfile).exists()) {
                if(!new File(jsdir).exists()){
                    if(!new File(jsdir).mkdirs()) throw new IOException();
                }
                InputStream in = getAssets().open("MCPE+.js");
                FileOutputStream outStream=new FileOutputStream(jsfile);
                byte[] buffer = new byte[in.available()];
                in.read(buffer); in.close(); outStream.write(buffer); outStream.close();
                // The marker is written only after importScript returns. If the import throws, no
                // marker is left behind and the next launch repeats the copy and import.
                BlockLauncher.importScript(this, Uri.parse(jsfile)); PackUtils.savetext(checkfile,"");
            } else {
                 new File(jsfile).delete();//删掉脚本文件
            }
            if(!new File(jsdir+".nomedia").exists()) PackUtils.savetext(jsdir+".nomedia","");
        }
    }

    /**
     * Sorting by descending version_i puts the newest row first, so only element 0 is compared.
     * For example, if the installed versionCode is 12 and the newest row's version_i is 13, the
     * dialog is shown. If the row is 12, the method returns silently.
     */
    protected void checkUpdate(){
        BmobQuery query = new BmobQuery("AppVersion");
        query.order("-version_i");//取出版本号的降序，便于打印用户选择更新版本
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray appVersion, BmobException e) {
                // The error is tested first, so the array is only read after a successful query.
                // An empty table shows nothing.
                if (e == null&&appVersion.length()>0) {//成功
                    JSONObject newest;
                    try {
                        newest = (JSONObject) appVersion.get(0);
                        final int versionCode = newest.getInt("version_i"); //getPackageInfo()的versionCode
                        try {
                            // If the installed package cannot be looked up, the exception is
                            // swallowed and the update dialog is still offered.
                            if (getPackageManager().getPackageInfo(getPackageName(),0).versionCode>=versionCode)return;
                        } catch (PackageManager.NameNotFoundException ignored) { }
                        // The size is read as an int and widened to long, then formatted by
                        // OtherUtils.len2Str for the message.
                        final long size = newest.getInt("target_size");
                        final String versionName = newest.getString("version");
                        final String update_log=newest.getString("update_log");
                        // This nested object must hold the "url" and "filename" keys that
                        // downloadNewApk reads. Missing keys make the click silently do nothing.
                        final JSONObject json = (JSONObject) newest.get("path");
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.find_new_version)
                                .setMessage(getString(R.string.update_info,versionName,OtherUtils.len2Str(size),update_log))//版本,大小，log
                                .setPositiveButton(R.string.update_at_once, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                downloadNewApk(json);
                                            } catch (JSONException ignored) {}
                                    }
                                })
                                .setNegativeButton("忽略此版本", null).show();

                    } catch (JSONException ignored) { }
                }
            }
        });
    }

    /**
     * The download goes to MCPE+/Download/<filename> on external storage through DownloadManager.
     * The receiver ignores completions of other downloads and stays registered until it sees this
     * enqueue id. It then opens the package installer on the downloaded file and unregisters
     * itself.
     */
    public void downloadNewApk(JSONObject json) throws JSONException{
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        String url = "https://file.bmob.cn/" + json.getString("url");
        final Uri uri = Uri.parse(url);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        File dir = new File(Environment.getExternalStorageDirectory(), "MCPE+/Download");
        String name=json.getString("filename");
        File file = new File(dir, name);
        request.setDestinationUri(Uri.fromFile(file));
        final long myid = manager.enqueue(request);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without the extra the id is -1, which is compared like any other id against the
                // stored one.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == myid) {
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(manager.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
                    context.startActivity(install);
                    context.unregisterReceiver(this);
                }
            }
        };
        // Held by the application, so the install still starts after this screen is gone.
        getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * The marker is deleted after the launch call, so the next loadMCPEplusJS copies and imports
     * the bundled script again.
     */
    public void startGame(View view) throws ExecutionException {
        BlockLauncher.launch(this);
        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MCPE+/"+jsversion).delete();
        //删除检查文件，让BlockLauncher再次加载MCPE+.js
    }

    /**
     * When nobody is logged in, the account flow is started. getResult in the callback throws if
     * the flow fails or is cancelled, which skips the refresh. After a login, every activity is
     * recreated so each header shows the new user. A logged-in user is sent to their own profile
     * with the "this" id.
     */
    public void toLogin(View view) {
        if (BmobUser.getCurrentUser() == null) {//未登陆
            AccountConstants.addNewAccount(this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {// future.getResult()函数运行，登陆获取信息
                    try {
                    future.getResult();
                    MainApplication.getInstance().recreateAllActivities();//刷新所有显示，通知Activity自己登录了
                    } catch (Exception e) {e.printStackTrace();}
                }
            });
        } else { //用户中心
            Intent intent = new Intent(this, UserInfoActivity.class);
            intent.putExtra("userId","this");
            startActivity(intent);
        }
    }

    /**
     * An open drawer is closed first, so back only counts toward exit while the drawer is shut.
     */
    @Override
    public void onBackPressed() {// 返回退出
        if(drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else {
            long nowtime = System.currentTimeMillis();
            if (nowtime - lasttime < maxtime)
                super.onBackPressed();
            else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                lasttime = nowtime;
            }
        }
    }
    /* 导航侧边栏上的项[直接进行事件响应]；
    //利用侧边栏监听器判断是否在本Activity，
    //如果在，关闭侧边栏，执行Fragment替换或记录下一个Activity，
    //如果不是，记录下一个Activity并跳转，
    //只有在drawerListener执行跳转或直接替换Fragment*/

    public void startExhome(MenuItem item) {
        // On a subclass screen, this relaunches MainActivity with isHome=false after the drawer
        // closes and finishes the current screen. On MainActivity, it reuses the fragment tagged
        // "resource" if the manager still has one. Otherwise it creates a new one, and the replace
        // commits once the drawer is closed.
        if(!getClass().toString().equals(MainActivity.class.toString())){
            // 发现新大陆：从Home、Stars等转过来进行Fragment刷新用
            startActivityOnDrawer(new Intent(this,MainActivity.class).putExtra("isHome",false));
        }else{
            mNavigationView.setCheckedItem(R.id.exhome);//替换资源Fragment
            drawerLayout.closeDrawer(Gravity.START);//关闭
            FragmentTransaction ft=fragmentManager.beginTransaction();//开始进行Fragment切换
            //记录当前MainFragment为资源Fragment，供下次进入Activity使用
            getSharedPreferences("options", MODE_PRIVATE).edit().putBoolean("isHome",false).commit();
            mainFragment=fragmentManager.findFragmentByTag("resource");//找到Tag为resource的Fragment
            if(mainFragment==null) mainFragment=new ResourceFragment();
            ft.replace(R.id.main_container, mainFragment,"resource");
            commitFragmentOnDrawer(ft);
            isHomeFrag=false;
        }
    }

    /**
     * Mirror of startExhome for the fragment tagged "home". It stores true so later launches open
     * the home page.
     */
    public void starthome(MenuItem item) {
        if(!getClass().toString().equals(MainActivity.class.toString())){
            // 首页：从Home、Stars等转过来进行Fragment刷新用
            startActivityOnDrawer(new Intent(this,MainActivity.class).putExtra("isHome",true));
        }else{
            getSharedPreferences("options", MODE_PRIVATE).edit().putBoolean("isHome",true).commit();
            drawerLayout.closeDrawer(Gravity.START);
            mNavigationView.setCheckedItem(R.id.home);//替换主页Fragment
            FragmentTransaction ft=fragmentManager.beginTransaction();//开始进行Fragment切换
            mainFragment=fragmentManager.findFragmentByTag("home");//找到Tag为home的Fragment
            if(mainFragment==null) mainFragment=new HomeFragment();
            ft.replace(R.id.main_container, mainFragment,"home");
            commitFragmentOnDrawer(ft);
            isHomeFrag=true;
        }
    }

    /**
     * Login-gated handlers show a toast and leave the drawer open when no user is logged in.
     * Handlers that go through startActivityOnDrawer finish this screen after the jump. Those that
     * call startActivity directly keep it in the back stack.
     */
    public void startStudios(MenuItem item) {
        if (BmobUser.getCurrentUser() == null) {//尚未登录无法跟踪用户
            Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, StudiosActivity.class);
            startActivityOnDrawer(intent);
        }
    }

    public void startAbout(MenuItem item) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void startStudy(MenuItem item) {
        Intent intent = new Intent(this, StudyActivity.class);
        startActivityOnDrawer(intent);
    }

    public void startUpload(MenuItem item) {
        Intent intent = new Intent(this, MyPacksActivity.class);
        // The folder path is handed to MyPacksActivity as the "path" extra.
        intent.putExtra("path", "/sdcard/mcpe+/mypacks/01");
        startActivityOnDrawer(intent);
        //上传资源
    }

    public void startNoblock(MenuItem item) {
        Intent intent = new Intent(this, NoBlockLauncherActivity.class);
        startActivity(intent);
        //无方块启动器
    }

    public void startSettings(MenuItem item) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void startStars(MenuItem item) {
        if (BmobUser.getCurrentUser() == null) {//尚未登录无法跟踪用户
            Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, StarsActivity.class);
            startActivityOnDrawer(intent);
        }
        //我的收藏资源
    }

    public void startDownload(MenuItem item) {
        if (BmobUser.getCurrentUser() == null) {//尚未登录无法跟踪用户
            Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, DownloadActivity.class);
            startActivityOnDrawer(intent);
        }
        //我的下载资源
    }

    public void startPlugin(MenuItem item) {
        if (BmobUser.getCurrentUser() == null) {//尚未登录无法跟踪用户
            Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
        } else {
            startActivity(new Intent(this, PluginActivity.class));
        }
        //插件
    }

    public void startMessage(MenuItem item) {
        // Start Message Activity Here
        drawerLayout.closeDrawer(Gravity.START);
        // Unlike the other gated handlers, this one closes the drawer before the login check, so
        // the toast appears over a closing drawer.
        if (BmobUser.getCurrentUser() == null) {//尚未登录无法查看私信
            Toast.makeText(getApplicationContext(), "尚未登录无法打开", Toast.LENGTH_LONG).show();
        } else {
            startActivityOnDrawer(new Intent(this,MessageActivity.class));
        }
    }

    public void startPay(MenuItem item) {
        Intent intent = new Intent(this, PayActivity.class);
        startActivity(intent);
    }

    /**
     * Any pending close action is replaced, so only the last chosen target is started. Once the
     * drawer reports closed, the target starts with the custom transition and this screen
     * finishes.
     */
    private void startActivityOnDrawer(final Intent intent){
        if(drawerlistener!=null)//已经有一个Listener了
            drawerLayout.removeDrawerListener(drawerlistener);
        drawerLayout.addDrawerListener(drawerlistener=new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {//跳转到切换
                startActivity(intent);//打开intent，然后Finish本Activity，一气呵成
                overridePendingTransition(R.anim.appear1, R.anim.fade1);
                MainActivity.this.finish();
            }
        });
        drawerLayout.closeDrawer(Gravity.START);//关闭导航侧边栏
    }
    /**
     * When the drawer is already shut, as in onCreate, the transaction commits at once. Otherwise
     * the commit waits for the close, and the listener then removes itself so later closes do not
     * commit the same transaction again.
     */
    private void commitFragmentOnDrawer(final FragmentTransaction ft){
        if(!drawerLayout.isDrawerOpen(Gravity.START)) ft.commit();//侧边栏已经完全关闭了，直接更换Fragment
        else{
        //最方便的方式就是，当侧边栏完全关闭时，再切换。
        //给跳转栏加SimpleDrawerListener，每次跳转，加入一个新的监听器即可
        if(drawerlistener!=null)
            drawerLayout.removeDrawerListener(drawerlistener);
        drawerLayout.addDrawerListener(drawerlistener=new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {//跳转到切换
                ft.commit();
                if(drawerlistener!=null)
                    drawerLayout.removeDrawerListener(drawerlistener);
            }
        });
        drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Runs on every start, so the header catches logins and logouts made on other screens. The
     * portrait is loaded with Glide and cropped round only when a URL is set. Otherwise the icon
     * keeps its layout default.
     */
    @Override
    protected void onStart() {
        super.onStart();
        JavxmlUser myUser = BmobUser.getCurrentUser(JavxmlUser.class);
        if(myUser==null){
            user_name.setText("未登录");
            user_info.setText("点击头像登陆");
        }else{
            user_name.setText(myUser.getUsername());
            user_info.setText("点击头像设置用户属性");
            if(!TextUtils.isEmpty(myUser.getPortrait()))
                Glide.with(this).load(myUser.getPortrait()).transform(new CircleTransform(this)).into(user_icon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
