/*
 * Builds a post draft from a title, an ordered set of theme pictures and a set of tags, then
 * returns it to the calling activity. The title and tag names can be prefilled from the launching
 * intent, as can picture paths in the "img" extra. Picked pictures are compressed into numbered
 * files in a cache folder and shown in the pager with a trailing "add" page. The user can reorder
 * or delete pictures and add or remove tags through a dialog. On send, any pictures are uploaded
 * first, and finishSend packs the remote URLs, title and tag names into a RESULT_OK intent and
 * clears the cache folder.
 */
package plus.mcpe.mcpe_plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.utils.ImageUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.view.AutoScrollImageView;
import plus.mcpe.mcpe_plus.widget.IconTextView;

public class PostSendActivity extends BackActivity {
    private AutoScrollImageView themePics;
    private TextInputLayout editTitle;
    /**
     * Picture paths in pager order; the move and delete handlers edit this list and then rebuild
     * the pager from it.
     */
    private List<String> imgPaths;
    /**
     * Tags chosen so far; refreshTags renders it and addTagDialog hides any tag whose name is
     * already here.
     */
    private List<Tags> tags_list;
    private FlowLayout tags_layout;

    @Override
    public int getResId() {
        return R.layout.activity_post_send;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themePics = (AutoScrollImageView) findViewById(R.id.theme_pics);
        editTitle = (TextInputLayout) findViewById(R.id.title);
        tags_layout = (FlowLayout) findViewById(R.id.tags);
        editTitle.setErrorEnabled(true);
        // Any paths already in the "img" extra become the first pages, ahead of later picks.
        imgPaths = getIntent().getStringArrayListExtra("img");
        if (imgPaths == null) {
            imgPaths = new ArrayList<>();
        }
        if (tags_list == null) {
            tags_list = new ArrayList<>();
        }
        editTitle.getEditText().setText(getIntent().getStringExtra("title"));
        refreshThemePic();
        // Prefix for compressed copies: onActivityResult appends a counter, and finishSend deletes
        // the contents of the folder holding them.
        path = getCacheDir().getPath().concat("sendingImg/img-");
        if (!new File(path).getParentFile().exists())
            new File(path).mkdirs();
        // Backing out returns RESULT_CANCELED with no data. Only finishSend replaces this with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> tag_list = getIntent().getStringArrayListExtra("tags");
                if (tag_list != null) {
                    final List<Tags> resolved = new ArrayList<>();
                    for (String name : tag_list) {
                        resolved.add(Tags.getTag(name));
                    }
                    // views and tags_list may only be touched on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tags_list.addAll(resolved);
                            refreshTags();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Swaps the current picture with the one before it. The first position has nothing before it,
     * and the last position is the add page that refreshThemePic appends, so both are skipped.
     */
    public void themePicLeft(View view) {
        int current = themePics.getViewPager().getCurrentItem();
        // If the pager shows three pictures plus the add page (count 4), only positions 1 and 2
        // can move left.
        if (current != themePics.getViewPager().getAdapter().getCount() - 1 && current != 0) {
            String path = imgPaths.get(current);
            imgPaths.set(current, imgPaths.get(current - 1));
            imgPaths.set(current - 1, path);
            refreshThemePic();
            themePics.scrollTo(current - 1);
        }
    }

    public void themePicRight(View view) {
        int current = themePics.getViewPager().getCurrentItem();
        // With count 4, only positions 0 and 1 pass, so a picture is never swapped with the add
        // page.
        if (current < themePics.getViewPager().getAdapter().getCount() - 2) {
            String path = imgPaths.get(current);
            imgPaths.set(current, imgPaths.get(current + 1));
            imgPaths.set(current + 1, path);
            refreshThemePic();
            themePics.scrollTo(current + 1);
        }
    }

    public void themePicDelete(View view) {
        int current = themePics.getViewPager().getCurrentItem();
        // Pressing delete while the add page is current leaves the list unchanged, because its
        // index equals imgPaths.size().
        if (current < imgPaths.size()) {
            imgPaths.remove(current);
        }
        refreshThemePic();
    }

    /**
     * Rebuilds every pager page from imgPaths and appends a fresh add page whose click opens the
     * image picker with request code PickThemePic.
     */
    public void refreshThemePic() {
        ImageView imgAddView = new ImageView(this);
        imgAddView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An 80 dp vertical padding converted to pixels, so at density 2.0 the add icon gets 160
        // px above and below.
        int padding = (int) (80 * getResources().getDisplayMetrics().density);
        imgAddView.setPadding(0, padding, 0, padding);
        imgAddView.setImageResource(R.mipmap.add_black);
        imgAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PickThemePic);
            }
        });
        themePics.setImagUrls(imgPaths);
        themePics.addImage(imgAddView);
    }

    private void themePicAdded() {
        refreshThemePic();
        // Scrolls to the last page, where the add page now sits.
        themePics.scrollTo(themePics.getViewPager().getAdapter().getCount() - 1);
    }

    static final int PickThemePic = 3;
    private static String path;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            case PickThemePic:
                String imgPath = PackUtils.getPathFromUri(data.getData(), this);
                // Uses the first unused suffix: if img-1 and img-2 exist, the new copy is written
                // as img-3.
                int i = 1;
                while (new File(path + i).exists()) {
                    i++;
                }
                try {
                    // The compressed copy, not the picked original, is what gets listed and later
                    // uploaded; a failure here only shows a toast and adds nothing.
                    ImageUtils.compressPicture(imgPath, path + i, 1440, 3000, 60);
                    imgPaths.add(path + i);
                    themePicAdded();
                } catch (Exception e) {
                    toast(e);
                }
                break;
        }
    }

    public void addTag(View view) {
        addTagDialog();
    }

    public void addTagDialog() {
        final FlowLayout tags = new FlowLayout(this);
        // Uses a non-cancelable loading dialog until the tag query answers, after which the same
        // dialog shows the choices.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.view_loading).setCancelable(false).show();
        Tags.queryAllTags(this, "Post", new OtherUtils.AsyncValue<List<Tags>>() {
            @Override
            public void get(List<Tags> module) {
                // An empty result simply closes the dialog, so nothing can be picked.
                if (module.size() == 0) {
                    dialog.dismiss();
                } else {
                    for (Tags tag : module) {
                        boolean hasExist = false;
                        // Names are compared, so a tag already chosen is not offered again.
                        for (Tags t : tags_list) {
                            if (tag.getName().equals(t.getName())) {
                                hasExist = true;
                                break;
                            }
                        }
                        if (!hasExist) {
                            final IconTextView textView = new IconTextView(PostSendActivity.this, tag.getName(), tag.getImg(), getResources().getColor(R.color.colorWindowBg_light));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The cast applies to density before the multiplication, so at density
                            // 2.75 the end margin is 2 * 8 = 16 px.
                            MarginLayoutParamsCompat.setMarginEnd(params, (int) getResources().getDisplayMetrics().density * 8);
                            textView.setLayoutParams(params);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Rebuilds the tag from the chip's shown name, adds it,
                                    // redraws the selected row and closes the dialog.
                                    tags_list.add(Tags.getTag(textView.getTextView().getText().toString()));
                                    refreshTags();
                                    dialog.dismiss();
                                }
                            });
                            tags.addView(textView);
                        }
                    }
                    // Only now can the dialog be dismissed by the user, because the loading view
                    // has been replaced.
                    dialog.setContentView(tags);
                    dialog.setCancelable(true);
                }
            }

            @Override
            public void error(Throwable e) {
                dialog.dismiss();
                toast(e);
            }
        });
    }

    private void refreshTags() {
        // Hides the whole tag card when nothing is selected; otherwise every chip is rebuilt from
        // tags_list.
        if (tags_list.size() == 0) {
            findViewById(R.id.card_tag).setVisibility(View.GONE);
        } else {
            findViewById(R.id.card_tag).setVisibility(View.VISIBLE);
            tags_layout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            MarginLayoutParamsCompat.setMarginEnd(params, (int) getResources().getDisplayMetrics().density * 8);
            for (Tags key : tags_list) {
                final IconTextView textView = new IconTextView(this, key.getName(), key.getImg(), getResources().getColor(R.color.colorWindowBg_light));
                textView.setLayoutParams(params);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a selected chip removes that tag and redraws, which hides the
                        // card once the last tag is gone.
                        tags_list.remove(Tags.getTag(textView.getTextView().getText().toString()));
                        refreshTags();
                    }
                });
                tags_layout.addView(textView);
            }
        }
    }

    /**
     * With no images, finishSend gets null. Otherwise the images are uploaded first and
     * finishSend gets their remote URLs. An upload error only shows a toast and keeps the screen open.
     */
    public void send(View view) {
        if (imgPaths == null || imgPaths.size() == 0) {
            finishSend(null);
        } else {
            BmobUtils.uploadFiles(this, imgPaths, new BmobUtils.FilesUploadedListener() {
                @Override
                public void onUploaded(List<String> urls) {
                    finishSend(urls);
                }

                @Override
                public void onError(int code, String msg) {
                    toast(code + msg);
                }
            });
        }
    }

    private void finishSend(List<String> urls) {
        try {
            String title = editTitle.getEditText().getText().toString();
            // An empty title shows an error and keeps the screen open; the uploaded URLs are then
            // not kept, so the next send uploads the pictures again.
            if (title.length() == 0)
                editTitle.setError(getString(R.string.error_empty_title));
            else {
                Intent intent = new Intent();
                // Holds the remote URLs, or null when there were no pictures.
                intent.putStringArrayListExtra("img", (ArrayList<String>) urls);
                intent.putExtra("title", title);
                intent.putStringArrayListExtra("tags",
                        (ArrayList<String>) Tags.toString(tags_list));
                setResult(Activity.RESULT_OK, intent);
                // Clears the compressed copies only after a successful result is set, since they
                // are no longer needed once uploaded.
                if (new File(path).getParentFile().listFiles() != null)
                    for (File f : new File(path).getParentFile().listFiles())
                        f.delete();
                finish();
            }
        } catch (Exception e) {
            toast(e);
        }
    }
}
