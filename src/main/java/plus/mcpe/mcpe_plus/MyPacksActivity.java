/*
 * Lists the user's own packs from the MyPacks folder on external storage in a staggered grid and
 * lets the user add, open and pull them. The add buttons open a text prompt; the entered text and
 * a type code go to the DIY model's add, whose returned position is passed to the grid adapter.
 * Tapping a pack starts PackCreatorActivity for a result, and any returned result reloads the
 * model. The Pull menu item queries the server for entries listing the current user as an author,
 * then on a worker thread downloads each one not already present locally, checks and unzips its
 * archive and saves its images.
 */
package plus.mcpe.mcpe_plus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.mcpe.mcpe_plus.model.DataModelDIYImpl;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.utils.NetworkUtils;
import plus.mcpe.mcpe_plus.utils.Pack;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.LocalDataView;

public class MyPacksActivity extends MainActivity
{
    LinearLayout content;
    MyPacksDataView dataView;
    /**
     * Declared with the local model type, but onCreate stores a DataModelDIYImpl in it and several
     * methods cast it back to that type, so it must stay that class.
     */
    DataModelLocalImpl model;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_packs);
        content=(LinearLayout)findViewById(R.id.content);
        // Screen metrics are read here and handed to the data view, which derives its column count
        // from the width.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Creates the MyPacks folder and its parents on first run, so the pull step has a parent
        // directory for the pack folders it writes.
        if(new File(Environment.getExternalStorageDirectory().getPath()+"/MCPE+/MyPacks/").exists()==false)
            new File(Environment.getExternalStorageDirectory().getPath()+"/MCPE+/MyPacks/").mkdirs();
        setupStatusBar();
        mNavigationView.setCheckedItem(R.id.upload);
        // The model must exist before the data view is built, since the view takes it in its
        // constructor.
        model=new DataModelDIYImpl(this, BmobUser.getCurrentUser());
        dataView=new MyPacksDataView(model,metric);
        content.addView(dataView);
    }

    /**
     * On KitKat and later, sizes the drawer's top mask to the status bar height and lets the main
     * layout draw under the status bar; earlier versions keep the default layout.
     */
    private void setupStatusBar()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
            //将侧边栏顶部延伸至status bar
            ((ImageView)findViewById(R.id.top_mask)).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiExt.getStatusBarHeight()));

            //将主页面顶部延伸至status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    /**
     * Each button handler forwards a fixed type code to fabClick, which passes it unchanged to the
     * model's add.
     */
    public void onClickAddMap(View v)
    {
        fabClick(0);
    }
    public void onClickAddJs(View v)
    {
        fabClick(1);
    }
    public void onClickAddTex(View v)
    {
        fabClick(3);
    }
    /**
     * Shows a dialog with one empty text field; on confirm, the model's add receives the type code
     * p and the text and returns the new item's position, which is used to notify the adapter of a
     * single inserted item. Any exception from add is shown as a toast.
     */
    void fabClick(final int p)
    {
        switch (p)
        {
            // Code 2 does nothing; every other code opens the same prompt.
            case 2:break;
            default:
                final EditText edit = new EditText(this);
                edit.setText("");
                new AlertDialog.Builder(this)
                        .setView(edit,32,32,32,32)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    dataView.getAdapter().notifyItemInserted(((DataModelDIYImpl)dataView.model).add(p, edit.getText().toString()));
                                } catch (Exception e)
                                {
                                    toast(e);
                                }
                            }
                        }).setTitle(R.string.edit_title).show();
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Help (id 1) and Pull (id 2) are added as always-visible action icons after whatever the
        // parent menu creates; onOptionsItemSelected dispatches on these same ids.
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, "Help").setIcon(R.mipmap.idea)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, "Pull").setIcon(R.mipmap.down_block_launcher)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
                // Opens the bundled help page from the app's assets in the web view activity.
                startActivity(new Intent(this,WebViewActivity.class).setData(Uri.parse("file:///android_asset/pack_creator_help.html")));
                break;
            case 2:
                pullMyPacksFromServer();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Reloads the model after any child activity returns, whatever the request or result code, so
     * edits made in the pack editor show up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        model.refresh(false);
    }

    /**
     * Runs in two stages: the query callback checks for results, then a worker thread does the
     * downloads and disk work. A server pack is skipped if its id matches the serverId stored in
     * any local pack's pack.json.
     */
    private void pullMyPacksFromServer()
    {
        if(NetworkUtils.isNetworkAvaliable(this)==false)
        {
            toast(getString(R.string.no_network));
        }
        else
        {
            BmobQuery<BmobObject> query=new BmobQuery<>("Data");
            // Only Data rows whose authors array contains the current user's username are
            // returned.
            query.addWhereContainsAll("authors", Collections.singletonList(BmobUser.getCurrentUser(JavxmlUser.class).getUsername()));
            query.findObjectsByTable(new QueryListener<JSONArray>()
            {
                @Override
                public void done(final JSONArray jsonArray, BmobException e)
                {
                    // A query error and an empty result both give the same not-found message.
                    if(e!=null||jsonArray.length()==0)
                        toast_long(getString(R.string.pull_not_found));
                    else
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showLoading();
                                DataModelImpl serverModel=new DataModelImpl(jsonArray,MyPacksActivity.this);
                                // Collects each local pack's serverId from its pack.json; a pack
                                // without a readable file or key leaves a null slot, which the
                                // match below skips.
                                String[] serverid=new String[model.getCount()];
                                for(int i=0;i<model.getCount();i++)
                                {
                                    try
                                    {
                                        serverid[i]=new JSONObject(PackUtils.readtext(((DataModelDIYImpl)model).getPackFile(i)+"/pack.json")).getString("serverId");
                                    }
                                    catch (Exception ignore)
                                    {
                                    }
                                }
                                for(int i=0;i<serverModel.getCount();i++)
                                {
                                    boolean have=false;
                                    for(String s:serverid)
                                        if(s!=null&&s.equals(serverModel.getId(i)))
                                        {
                                            have=true;
                                            break;
                                        }
                                    // A match means this server pack was pulled before, so it is
                                    // reported and not downloaded again.
                                    if(have)
                                        toast_long(getString(R.string.pull_ignored,serverModel.getTitle(i)));
                                    else
                                    {
                                        // Each new pack gets a folder named after its server id,
                                        // e.g. MyPacks/abc/, with the archive contents extracted
                                        // to MyPacks/abc/abc/.
                                        String packsDir=Environment.getExternalStorageDirectory().getPath()+"/MCPE+/MyPacks/";
                                        String packDir=packsDir+ serverModel.getId(i)+"/";
                                        // Both paths are built from the server id, so each must
                                        // resolve strictly inside the folder above it; an id such
                                        // as ../x gives a pack folder outside MyPacks, fails the
                                        // first check, and the pack is skipped without a message.
                                        if(!isInside(new File(packsDir),new File(packDir))||!isInside(new File(packDir),new File(packDir+serverModel.getId(i))))
                                            continue;
                                        try
                                        {
                                            // The raw server record is kept as cache.json in the
                                            // pack folder; a failure here is reported, but the
                                            // download still goes ahead.
                                            PackUtils.savetext(packDir+"cache.json",serverModel.getData().getJSONObject(i).toString());
                                        }
                                        catch (JSONException e1)
                                        {
                                            toast_long(e1);
                                        }
                                        catch (IOException e1)
                                        {
                                            toast_long(e1);
                                        }
                                        // archive is downloaded next to the pack folder, then unpacked into it
                                        NetworkUtils.download(serverModel.getDownload(i), new File(packDir.substring(0,packDir.length()-1)+"-1"),false,null);
                                        try
                                        {
                                            // For id abc the archive file is MyPacks/abc-1, made
                                            // by dropping packDir's trailing slash and appending
                                            // -1.
                                            ZipFile zip=new ZipFile(new File(packDir.substring(0,packDir.length()-1)+"-1"));
                                            // Entries are checked before anything is extracted, so
                                            // a bad name stops this pack before any file is
                                            // written; the catch below reports it and the loop
                                            // moves on to the images.
                                            checkZipEntries(zip);
                                            PackUtils.unzipResPack(zip,packDir+serverModel.getId(i)+"/");
                                            Pack pack=new Pack(packDir+serverModel.getId(i)+"/");
                                            // Records the server id on the extracted pack and
                                            // saves it.
                                            pack.setServerId(serverModel.getId(i));
                                            pack.saveChanges();
                                            zip.close();
                                        }
                                        catch (Exception e1)
                                        {
                                            toast_long(e1);
                                        }
                                        // Images are saved in the pack folder as themePic-1,
                                        // themePic-2 and so on, numbered from 1 in the order the
                                        // server lists them.
                                        int themepicnum=1;
                                        for(String p:serverModel.getImageUrls(i))
                                        {
                                            NetworkUtils.download(p,new File(packDir+"themePic-"+themepicnum),false,null);
                                            themepicnum++;
                                        }
                                    }
                                }
                                // After every server pack is handled, the loading indicator is
                                // closed and the model reloaded so the new packs appear.
                                finishLoading();
                                Looper.prepare();
                                model.refresh(false);
                            }
                        }).start();
                    }
                }
            });
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the
     * separator suffix means neither base itself nor a sibling sharing its prefix, such as
     * MyPacks2 for MyPacks, counts as inside. An I/O error while resolving counts as outside.
     */
    private static boolean isInside(File base, File file)
    {
        try
        {
            return file.getCanonicalPath().startsWith(base.getCanonicalPath()+File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Throws on the first entry whose name starts with a slash or backslash or has a part equal to
     * .. under either separator, e.g. a/../b; a name like a..b passes, since only whole parts are
     * compared.
     */
    private static void checkZipEntries(ZipFile zip) throws IOException
    {
        Enumeration<? extends ZipEntry> entries=zip.entries();
        while(entries.hasMoreElements())
        {
            String name=entries.nextElement().getName();
            if(name.startsWith("/")||name.startsWith("\\"))
                throw new IOException("Invalid zip entry: "+name);
            for(String part:name.split("[/\\\\]"))
                if(part.equals(".."))
                    throw new IOException("Invalid zip entry: "+name);
        }
    }

    public class MyPacksDataView extends LocalDataView<DataModelLocalImpl>
    {
        public MyPacksDataView(DataModelLocalImpl model, DisplayMetrics metrics)
        {
            super(MyPacksActivity.this, model, metrics);
            setAdapter(new ViewAdapter());
            // Columns are the width in dp divided by 230, capped at 5, plus one; e.g. 1080 px at
            // density 3 is 360 dp, giving 1 and then 2 columns, and any width of 1380 dp or more
            // gets 6.
            int columns=(int)(metrics.widthPixels/metrics.density/230);
            if(columns>5)
                columns=5;
            columns++;
            setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        }
        /**
         * Every row uses the same Holder, so viewType is ignored.
         */
        class ViewAdapter extends LocalDataViewAdapter
        {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new Holder();
            }
        }
        class Holder extends ViewHolder
        {
            @Override
            public void setId(String id, final ViewHolder holder)
            {
                // The listener reads the holder's layout position at click time rather than when
                // bound, so it still finds the right pack after inserts; it passes the pack's path
                // and id to the editor with request code 0, whose return triggers the refresh in
                // onActivityResult.
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int position=holder.getLayoutPosition();
                        startActivityForResult(new Intent(MyPacksActivity.this,PackCreatorActivity.class).putExtra("path",((DataModelDIYImpl)model).getPackFile(position)).putExtra("id",model.getId(position)),0);
                    }
                });
            }
        }
    }
}
