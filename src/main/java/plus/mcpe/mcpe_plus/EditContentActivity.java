/*
 * Reuses the content detail screen to edit a locally made pack. The floating button opens
 * PostEditActivity with the current HTML, and the returned text is written into the model's JSON
 * and saved. Menu actions rename the entry, add a picked gallery image as the next numbered
 * themePic file, or delete the highest numbered one, refreshing the image strip after each change.
 * Star count, info and tags are hidden, and a mostly horizontal drag to the right closes the
 * screen. Saving and file lookup cast dataModel to DataModelDIYImpl and address the entry by
 * position.
 */
package plus.mcpe.mcpe_plus;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.model.DataModelDIYImpl;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.view.DownloadLayout;

public class EditContentActivity extends ContentActivity {
    /**
     * Request codes told apart in onActivityResult: 0 for the HTML editor, 1 for the image picker.
     */
    final int REQUEST_HTML = 0, REQUEST_GET = 1;
    EditText edit;
    boolean isEditing = false;

    public EditContentActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setImageResource(R.mipmap.edit);
        // The button always opens the editor, whatever isDownloaded says, through the overridden
        // startDownload.
        downloadLayout.setFABOnClickListener(new DownloadLayout.OnClickListener() {
            @Override
            public void onClick(FloatingActionButton fab, boolean isDownloaded) {
                startDownload(fab);
            }
        });
        // Alpha 0x8a is 138 of 255, which dims the icon to about 54% opacity.
        downloadLayout.getFAB().getDrawable().setAlpha(0x8a);

    }

    @Override
    public void setUpInfo() {
        super.setUpInfo();
        // The author stays visible; the star count and info rows are hidden by hiding their parent
        // layouts.
        TextView author = (TextView) findViewById(R.id.content_author), starcount = (TextView) findViewById(R.id.content_starcount), info = (TextView) findViewById(R.id.content_info);
        author.setText(dataModel.getAuthor(position));
        ((LinearLayout) starcount.getParent()).setVisibility(View.GONE);
        ((LinearLayout) info.getParent()).setVisibility(View.GONE);
    }

    /**
     * Left empty so the superclass tag setup does not run on this screen.
     */
    @Override
    public void setUpTags() {

    }

    @Override
    public void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true); //支持缩放
        settings.setJavaScriptEnabled(true);
        settings.setEnableSmoothTransition(true);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // The stored content is loaded as an HTML string with no base URL.
        webView.loadDataWithBaseURL(null, dataModel.getContent(position), "text/html", "UTF-8", null);
        // One listener serves both the scroll view and the web view; the gesture fields it uses
        // belong to the superclass.
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouchingWebView = true;
                        totalX = motionX = event.getRawX();
                        totalY = motionY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 以首次移动的方向判定是否为横向滑动
                        if (isTouchingWebView) {
                            // The direction is decided once per gesture: motionstate -1 means
                            // undecided, 1 horizontal when |dy/dx| < 0.6, else 0; e.g. a first
                            // move of dx=20, dy=5 gives 0.25, so 1.
                            if (Math.abs((event.getRawY() - motionY) / (event.getRawX() - motionX)) < 0.6 && motionstate == -1) {
                                motionstate = 1;
                            } else if (motionstate == -1) {
                                motionstate = 0;
                            }
                        }
                        motionX = event.getRawX();
                        motionY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isTouchingWebView) {
                            float dx = event.getRawX() - totalX, dy = event.getRawY() - totalY;
                            // Closes on a net drag of more than 50 px right with |dy/dx| < 0.5 on
                            // a horizontal gesture; e.g. dx=120, dy=30 gives 0.25, so the screen
                            // finishes with a slide-right animation.
                            if (dx > 50 && (Math.abs(dy / dx) < 0.5) && motionstate == 1) {
                                finish();
                                overridePendingTransition(0, R.anim.fade_slide_to_right);
                            } else if (dx < -50 && (Math.abs(dy / dx) < 0.5) && motionstate == 1)
                                ;

                        }
                        // Resetting here makes the next gesture decide its direction afresh.
                        motionstate = -1;
                        isTouchingWebView = false;
                        break;
                    // When a second finger lifts, the direction is decided again on the next move.
                    case MotionEvent.ACTION_POINTER_UP:
                        motionstate = -1;
                        break;

                }
                // Returning false leaves the touch to the views, so scrolling and links still
                // work.
                return false;
            }
        };
        scrollView.setOnTouchListener(onTouch);
        webView.setOnTouchListener(onTouch);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                break;
            case R.id.edit_action:
                // The rename dialog starts empty; the new title goes into the entry's JSON, is
                // saved, and setTitle runs after the save attempt whatever its outcome.
                final EditText edit = new EditText(this);
                edit.setText("");
                new AlertDialog.Builder(this).setView(edit, 32, 32, 32, 32).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String t = edit.getText().toString();
                        try {
                            dataModel.getData().getJSONObject(position).put("title", t);
                            ((DataModelDIYImpl) dataModel).save(position);
                        } catch (Exception e) { }
                        setTitle(t);
                    }
                }
                ).setTitle(R.string.edit_title).show();
                break;
            case R.id.add_action:
                // The picked image comes back under REQUEST_GET.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GET);
                break;
            case R.id.delete_action:
                // Finds the first missing number from 1 and deletes the one before it; e.g. with
                // themePic-1 to -3 present, i ends at 4 and themePic-3 is removed, and with none
                // present the target is themePic-0.
                int i = 1;
                String s = ((DataModelDIYImpl) dataModel).getLocalDir(position).getPath() + "/themePic-";
                while (new File(s + i).exists())
                    i++;
                PackUtils.deleteFile(new File(s + (i - 1)));
                autoScrollImageview.setImagUrls(dataModel.getImageUrls(position));
                break;
        }
        // Every item counts as handled, including ones not matched by the cases above.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single help item, always shown as an action icon.
        MenuItem menuItem = menu.add(0, 0, 0, R.string.help);
        menuItem.setIcon(R.mipmap.introduction).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled editor or picker changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_HTML:
                    try {
                        // The editor returns its HTML under "text"; it replaces the content, is
                        // saved, and the page is reloaded from the model.
                        dataModel.getData().getJSONObject(position).put("content", data.getStringExtra("text"));
                        ((DataModelDIYImpl) dataModel).save(position);
                        webView.loadDataWithBaseURL(null, dataModel.getContent(position), "text/html", "UTF-8", null);
                    } catch (JSONException | IOException e) {
                    }
                    break;
                case REQUEST_GET:
                    // The picked image's file path is read from the MediaStore DATA column of the
                    // first row.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    // The copy takes the first free number; e.g. with themePic-1 and -2 present it
                    // becomes themePic-3.
                    int i = 1;
                    String s = ((DataModelDIYImpl) dataModel).getLocalDir(position).getPath() + "/themePic-";
                    while (new File(s + i).exists())
                        i++;
                    try {
                        PackUtils.copyFile(picturePath, s + i);
                        autoScrollImageview.setImagUrls(dataModel.getImageUrls(position));
                    } catch (IOException e) {
                    }
                    break;
            }
        }
    }

    @Override
    public void startDownload(View view) {
        // Sends the current content, or "" when the entry has none, under "html"; the edited text
        // returns as REQUEST_HTML.
        startActivityForResult(new Intent(this, PostEditActivity.class).putExtra("html", dataModel.getData().optJSONObject(position).optString("content", "")), REQUEST_HTML);
    }

    @Override
    public void finish() {
        // When isEditing is set, a dialog that cannot be cancelled decides whether to save the
        // EditText content before closing; otherwise it closes as usual.
        if (isEditing) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.save_or_not).
                    setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dataModel.getData().getJSONObject(position).put("content", edit.getText().toString());
                                ((DataModelDIYImpl) dataModel).save(position);
                            } catch (IOException | JSONException e) { }
                            real_finish();
                        }

                    }).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            real_finish();
                        }
                    }).
                    setCancelable(false).show();
        } else {
            super.finish();
        }
    }

    /**
     * Calls the superclass finish directly, so the dialog buttons close the screen without passing
     * through the prompt again.
     */
    public void real_finish() {
        super.finish();
    }
}
