/*
 * Shows one news entry from the News table, chosen by the id extra of the starting intent. When
 * the query returns, the title goes to the toolbar, the Markdown content is rendered to HTML in
 * the web view under a small style block, and the theme picture loads into the header image.
 * Author image, author name, date and content are then pushed to the page through JavaScript
 * calls. A failed query leaves the screen unfilled, and a missing field ends the remaining steps
 * without a message.
 */
package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.bumptech.glide.Glide;
import com.petebevin.markdown.MarkdownProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity
{
    Toolbar mToolbar;
    WebView mWebView;
    ImageView mThemePic;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String id = getIntent().getStringExtra("id");
        mWebView = (WebView) findViewById(R.id.web);
        mThemePic = (ImageView) findViewById(R.id.theme_pic);
        BmobQuery<JSONObject> query = new BmobQuery<JSONObject>("News");
        query.order("-createdAt");
        query.getObjectByTable(id, new QueryListener<JSONObject>()
        {
            @Override
            public void done(JSONObject jsonObject, BmobException e)
            {
                if (e != null) return;

                try
                {
                    setTitle(jsonObject.getString("title"));
                    // Each @@@ in the content becomes two spaces and a newline, which Markdown
                    // treats as a line break; the style keeps images within the page width and
                    // preserves whitespace in paragraphs.
                    mWebView.loadDataWithBaseURL(null, "<style>img{max-width:100%;}p{white-space: pre-wrap;word-wrap: break-all;}body{width:95%;word-wrap:break-word;};</style>" +
                            new MarkdownProcessor().markdown(jsonObject.getString("content").replace("@@@", "  \n")),
                            "text/html", "UTF-8", null);

                    Glide.with(NewsActivity.this).load(jsonObject.getString("themePic")).into(mThemePic);
                    // JavaScript is switched on here, after the HTML is loaded and just before the
                    // page calls below that need it.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    // values are passed as quoted JS string literals
                    mWebView.loadUrl("javascript:setAuthorImg(" + JSONObject.quote(jsonObject.getString("imgpath")) + ")");
                    mWebView.loadUrl("javascript:setAuthorName(" + JSONObject.quote(jsonObject.getString("autorName")) + ")");
                    mWebView.loadUrl("javascript:setNewsDate(" + JSONObject.quote(jsonObject.getString("newsDate")) + ")");
                    mWebView.loadUrl("javascript:setContent(" + JSONObject.quote(jsonObject.getString("content")) + ")");
                } catch (JSONException e1)
                {
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button is handled, by closing the screen; every item is reported as
        // consumed.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
