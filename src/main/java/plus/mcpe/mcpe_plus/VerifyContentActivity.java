/*
 * Shows the detail screen of a pending submission on top of ContentActivity, with rules for
 * reviewers. The download button starts a download, or, once the item is downloaded, shows a
 * snackbar linking to DownloadActivity; startDownload lets only signed-in users with isAncessor()
 * true through. Those users can also tap the review text to write a review, which is saved to the
 * row's review field in UnCheckedData with their username appended and copied into the local
 * model.
 */
package plus.mcpe.mcpe_plus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.view.DownloadLayout;

/**
 * 未审核列表的介绍界面
 */
public class VerifyContentActivity extends ContentActivity {
    int hehe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView review = (TextView) findViewById(R.id.content_review);
        // Replaces the download button's click handling so that a second tap leads to the download
        // list instead of downloading again.
        downloadLayout.setFABOnClickListener(new DownloadLayout.OnClickListener() {
            @Override
            public void onClick(FloatingActionButton fab, boolean isDownloaded) {
                if (!isDownloaded) {
                    startDownload(fab);
                } else {
                    Snackbar.make(scrollView, getString(R.string.is_downloaded,
                                    dataModel.getTitle(position)), Snackbar.LENGTH_LONG)
                            .setAction(R.string.check, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(VerifyContentActivity.this, DownloadActivity.class));
                                }
                            }).show();
                }
            }
        });
        // Signed-out users get no review editing; the early return leaves the review view without
        // a click listener.
        if (BmobUser.getCurrentUser() == null) {
            return;
        }
        if (BmobUser.getCurrentUser(JavxmlUser.class).isAncessor()) {
            // An empty review turns the view into a padded prompt to write one.
            if (dataModel.getReview(position).equals("")) {
                review.setVisibility(View.VISIBLE);
                review.setText("点这里写评论");
                review.setPadding(22,22,22,22);
            }
            review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText edit = new EditText(VerifyContentActivity.this);
                    new AlertDialog.Builder(VerifyContentActivity.this)
                            .setView(edit)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Updates only the review field of the pending row, addressed
                                    // by its id.
                                    BmobObject data = new BmobObject("UnCheckedData");
                                    data.setObjectId(dataModel.getId(position));
                                    // The reviewer's name is appended; input "good" from user
                                    // "abc" is stored as "good\n\n点评来自：@abc".
                                    data.setValue("review", edit.getText().toString()
                                            + "\n\n点评来自：@" + BmobUser.getCurrentUser().getUsername());
                                    data.update(new UpdateListener() {
                                        @Override
                                        public void done(BmobException e) {
                                            if (e == null) {
                                                // Built from the same inputs as the saved value, so
                                                // the label matches the server; the padding drops to
                                                // zero once real text replaces the prompt.
                                                String text = edit.getText().toString()
                                                        + "\n\n点评来自：@" + BmobUser.getCurrentUser().getUsername();
                                                review.setText(text);
                                                review.setPadding(0,0,0,0);
                                                try {
                                                    // Copies the review into the model's JSON so later
                                                    // getReview calls on this model see it; a
                                                    // JSONException is ignored and only the label is
                                                    // updated.
                                                    dataModel.getData().getJSONObject(position).put("review",text);
                                                } catch (JSONException e1) {
                                                }
                                            } else toast(e);
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, null).setTitle("点评").show();
                }
            });
        }//end of ancessor
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent inflates the menu first, because star_action has to exist before it can be
        // found and hidden.
        boolean b = super.onCreateOptionsMenu(menu);
        //隐藏收藏
        menu.findItem(R.id.star_action).setVisible(false);
        return b;
    }

    @Override
    public void startDownload(View view) {
        // Downloads follow the same rule as review editing: signed in and flagged as a reviewer.
        if (BmobUser.getCurrentUser() == null || !BmobUser.getCurrentUser(JavxmlUser.class).isAncessor()) {
            toast("本作品未审核，仅有审核人员可以下载");
            return;
        }
        super.startDownload(view);
    }
}
