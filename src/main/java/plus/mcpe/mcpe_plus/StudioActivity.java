/*
 * Detail page for one studio, found in the StudioDataModel in SuperDataModelDatabase by the "id"
 * extra. It shows the title, introduction, member chips, contact rows and a header image. Contact
 * rows whose value is an empty string are hidden, and the click_ handlers open the website or copy
 * a number. getuser queries Bmob for a JavxmlUser whose username equals the studio title. If
 * exactly one comes back, setUpWorks loads items listing that user among their authors into a
 * horizontal strip, which is revealed only when it has results. Without loaded data, the screen
 * redirects to LaunchActivity instead.
 */
package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.Arrays;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import plus.mcpe.mcpe_plus.model.StudioDataModel;
import plus.mcpe.mcpe_plus.model.SuperDataModelDatabase;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.UiExt;
import plus.mcpe.mcpe_plus.view.HorizontalDataView;
import plus.mcpe.mcpe_plus.widget.IconTextView;

public class StudioActivity extends BaseActivity {
    /**
     * Index of this studio in studioDataModel, resolved from the "id" extra.
     */
    int position;
    StudioDataModel studioDataModel;
    String introduce;
    /**
     * Set only by the getuser callback; null until a single matching user is found.
     */
    JavxmlUser user;
    String qqnumber;
    String qqgroup;
    String website;
    /**
     * Container for the works strip; setUpWorks makes it visible only when the query returns
     * items.
     */
    LinearLayout works;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SuperDataModelDatabase.loaded) {
            Intent intent = new Intent(this, LaunchActivity.class);
            overridePendingTransition(0,0);
            finish();
            startActivity(intent);
        } else {
            studioDataModel = (StudioDataModel) SuperDataModelDatabase.getMap(StudioDataModel.class);
            // The "id" extra selects the studio; every later getter reads at this position.
            position = studioDataModel.findId(getIntent().getStringExtra("id"));
            setContentView(R.layout.activity_studio);
            setTitle(studioDataModel.getTitle(position));
            // The studio title doubles as the username to look up; the request is asynchronous and
            // continues in its listener.
            getuser(studioDataModel.getTitle(position));

            introduce = studioDataModel.getIntroduce(position);
            qqnumber = studioDataModel.getqqNumber(position);
            qqgroup = studioDataModel.getqqGroup(position);
            website = studioDataModel.getWebsite(position);
            membersll = (FlowLayout) findViewById(R.id.studio_members);
            introducetv = (TextView) findViewById(R.id.studio_introduce);
            qqnumbertv = (TextView) findViewById(R.id.studio_qq);
            qqgrouptv = (TextView) findViewById(R.id.studio_qqgroup);
            websitetv = (TextView) findViewById(R.id.studio_website);
            qqnumberll = (LinearLayout) findViewById(R.id.studio_qq_l);
            qqgroupll = (LinearLayout) findViewById(R.id.studio_qqgroup_l);
            websitell = (LinearLayout) findViewById(R.id.studio_webstie_l);
            works = (LinearLayout) findViewById(R.id.works_studio);
            // A failure while building member chips is logged under "members" and the rest of the
            // page still loads.
            try{
                addmembers();
            }catch (Exception e){
                Log.e("members",e.toString());
            }
            introducetv.setText(introduce);

            // An empty string hides the whole row, not just the text.
            if(!qqnumber.equals("")){
                qqnumbertv.setText(qqnumber);
            }
            else {
                qqnumberll.setVisibility(View.GONE);
            }
            if(!qqgroup.equals("")){
                // The "(群)" suffix is for display only; click_qqgroup copies the bare value.
                qqgrouptv.setText(qqgroup  + "(群)");
            }
            else {
                qqgroupll.setVisibility(View.GONE);
            }
            if(!website.equals("")){
                websitetv.setText(website);
            }
            else{
                websitell.setVisibility(View.GONE);
            }

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsingToolbarLayout);
            collapsingToolbarLayout.setTitle(studioDataModel.getTitle(position));
            imageView = (ImageView)findViewById(R.id.actionImage);
            // On Lollipop and later the layout extends under the status bar, so the toolbar's top
            // margin is raised by the status-bar height to keep it visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorTranslucent));
                ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                ml.topMargin = UiExt.getStatusBarHeight();
            }
            String uri = studioDataModel.getImageUri(position);

            // An empty URI leaves the header image as the layout defines it; otherwise Glide
            // decodes a bitmap and sets it directly on the view.
            if (!uri.equals(""))
                Glide.with(this)
                        .load(uri)
                        .asBitmap()
                        .into(new ImageViewTarget<Bitmap>(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                imageView.setImageBitmap(resource);
                            }
                        });

        }
    }
    @Override
    public void finish() {
        // Below Lollipop a fade-out exit animation is applied after finishing.
        super.finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            overridePendingTransition(0, R.anim.fade_out);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
    CollapsingToolbarLayout collapsingToolbarLayout;
    ImageView imageView;
    TextView introducetv;
    TextView qqnumbertv;
    LinearLayout qqgroupll;
    LinearLayout qqnumberll;
    LinearLayout websitell;
    TextView qqgrouptv;
    TextView websitetv;
    Toolbar toolbar;
    FlowLayout membersll;
    /**
     * Requires user to be set, which is why only the getuser callback calls it. The query is
     * narrowed to items whose "authors" contain the username; the strip is added at once, and the
     * container is shown only after a refresh with a nonzero count.
     */
    public void setUpWorks(){
        final DataModelImpl model = new DataModelImpl(user.getUsername(), this);
        model.getQuery().addWhereContainsAll("authors",Arrays.asList(user.getUsername()));
        HorizontalDataView dataview = new HorizontalDataView(this,model, this.getResources().getDisplayMetrics());
        model.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                if (model.getCount() != 0)
                    works.setVisibility(View.VISIBLE);
            }
        });
        model.refresh(false);
        works.addView(dataview);
    }
    public void click_website(View v){
        // Hands the website string to any app that handles ACTION_VIEW for it.
        Intent webInte = new Intent();
        webInte.setAction(Intent.ACTION_VIEW);
        webInte.setData(Uri.parse(website));
        startActivity(webInte);
    }
    public void click_qq(View v){
        // Copies the value through OtherUtils.copy.
        OtherUtils.copy(this,qqnumber);
    }
    public void click_qqgroup(View v){
        OtherUtils.copy(this,qqgroup);
    }
    public void addmembers(){

        // Names and icons are paired by index; if the arrays differ in length, for example 3 names
        // and 2 icons, no chips are added at all.
        String[] members = studioDataModel.getMembersArray(position);
        String[] membersicon = studioDataModel.getMembersIcon(position);
        if(members.length == membersicon.length) {
            for (int i = 0; i < members.length; i++) {
                // Each chip gets an opaque light-grey background, with 0xee for each colour
                // channel.
                IconTextView ic = new IconTextView(this, members[i], membersicon[i], Color.argb(0xff, 0xee, 0xee, 0xee));
                membersll.addView(ic);
            }
        }

    }
    /**
     * Only an error-free result with exactly one user continues to setUpWorks; zero or several
     * matches leave user null and the works strip unbuilt.
     */
    public void getuser(String userName){
        BmobQuery<JavxmlUser> query = new BmobQuery<JavxmlUser>();
        query.addWhereEqualTo("username", userName);
        query.findObjects(new FindListener<JavxmlUser>() {
            @Override
            public void done(List<JavxmlUser> users, BmobException e) {
                if(e==null&&users.size()==1){
                    user = users.get(0);

                    setUpWorks();

                }
            }
        });

    }
}
