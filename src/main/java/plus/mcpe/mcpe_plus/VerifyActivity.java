/*
 * Lists pending submissions from the Bmob table "UnCheckedData" and lets reviewers approve or
 * reject them. A row tap is routed by login state: signed-out users get a login prompt, users
 * whose isAncessor() is true get a menu of details, approve and reject, and other users open the
 * detail screen. Approve and reject first ask for a username and password again, then run a chain
 * of Bmob callbacks. Approval copies the row into a new Data record, deletes the pending row and
 * pushes a message to the authors; rejection collects a reason, deletes the row, notifies the
 * authors and deletes the uploaded files. Each chain starts with showLoading, calls finishLoading
 * on its error paths, and re-queries the list at the end.
 */
package plus.mcpe.mcpe_plus;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.model.bmob.Data;
import plus.mcpe.mcpe_plus.model.bmob.DataModelImpl;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.Tags;
import plus.mcpe.mcpe_plus.model.bmob.message.ProjectVerifiedMessage;
import plus.mcpe.mcpe_plus.model.bmob.message.SystemMessage;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PushUtils;
import plus.mcpe.mcpe_plus.view.DataView;

/**
 * 未审核列表
 */
public class VerifyActivity extends BackActivity {
    /**
     * Reuses the skin picker layout; the code below only looks up its root_view LinearLayout,
     * which hosts the list.
     */
    @Override
    public int getResId() {
        return R.layout.activity_skin_picker;
    }

    /**
     * Built in onCreate over model; its click callbacks supply the row position that the review
     * actions read from model.
     */
    DataView<DataModelImpl> dataView;
    LinearLayout rootView;
    /**
     * Holds the pending rows, indexed by position in every getter; its query is reset to
     * UnCheckedData before each refresh.
     */
    DataModelImpl model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports RESULT_CANCELED to a caller that started this screen for a result; nothing in
        // this class sets another result.
        setResult(Activity.RESULT_CANCELED);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        // Screen metrics are handed to DataView when it is built below.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The model is pointed at the UnCheckedData table before its first refresh, so the list
        // holds pending rows rather than published ones.
        model = new DataModelImpl("Verify",this);
        model.query = new BmobQuery<>("UnCheckedData");
        model.refresh(false);
        dataView = new DataView<DataModelImpl>(this, model, metric) {

            @Override
            public void onClick(final ViewHolder holder, final int position) {
                // Signed-out users can neither review nor open a row; the snackbar offers a login
                // instead.
                if (BmobUser.getCurrentUser() == null) {
                    Snackbar.make(dataView, "尚未登录无法打开", Snackbar.LENGTH_SHORT)
                            .setAction("登录", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Once the account flow finishes, MainApplication is asked to
                                    // recreate all activities so they pick up the new login; any
                                    // exception from that is swallowed.
                                    AccountConstants.addNewAccount(VerifyActivity.this, new AccountManagerCallback<Bundle>() {
                                        @Override
                                        public void run(AccountManagerFuture<Bundle> future) {
                                            try {
                                                MainApplication.getInstance().recreateAllActivities();
                                            }catch (Exception e){
                                            }
                                        }
                                    });
                                }
                            }).show();
                } else if (BmobUser.getCurrentUser(JavxmlUser.class).isAncessor()) {
                    // The item index picks the action: 0 opens details and review, 1 approves, 2
                    // rejects, matching the switch cases below.
                    new AlertDialog.Builder(VerifyActivity.this)
                            .setItems(new String[]{"详细信息&点评", "通过审核", "未通过审核"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Passes the row id and model.getCategory(), the
                                            // category without a position, as the "suffix" extra.
                                            startActivity(new Intent(VerifyActivity.this, VerifyContentActivity.class)
                                                    .putExtra("id", model.getId(position))
                                                    .putExtra("suffix", model.getCategory()));
                                            break;
                                        case 1:
                                            // Approval and rejection share one dialog; the boolean
                                            // selects which branch runs after login.
                                            verifyDialog(position, true);
                                            break;
                                        case 2:
                                            verifyDialog(position, false);
                                            break;
                                    }
                                }
                            }).show();
                } else {
                    // Signed-in users without the reviewer flag go straight to the detail screen,
                    // where VerifyContentActivity refuses the download itself.
                    startActivity(new Intent(VerifyActivity.this, VerifyContentActivity.class)
                            .putExtra("id", model.getId(position)).putExtra("suffix", model.getCategory()));
                }
            }

            @Override
            public boolean onLongClick(ViewHolder holder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        };
        rootView.addView(dataView);
    }

    /**
     * Asks for a login again, then approves (verify true) or rejects (verify false) the row at
     * position. The row is read from model inside asynchronous callbacks, so each branch refreshes
     * only after its last direct read of the row, and values needed in later callbacks, such as
     * objid and title, are captured before the refresh.
     */
    private void verifyDialog(final int position, final boolean verify) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Two single-line fields, a user name and a masked password, stacked vertically as the
        // dialog body.
        final EditText user = new EditText(this);
        user.setInputType(InputType.TYPE_CLASS_TEXT);
        user.setSingleLine(true);
        user.setHint("用户名");
        user.setLayoutParams(lp);
        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setHint("密码");
        pass.setSingleLine(true);
        pass.setLayoutParams(lp);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(user);
        linearLayout.addView(pass);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(lp);
        // With setCancelable(false), back and outside taps do not close the dialog, so the confirm
        // button, which always attempts a login, is the only way out.
        new AlertDialog.Builder(this).setTitle(verify ? "通过审核-登录验证" : "审核未通过-登录验证")
                .setView(linearLayout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        String name = user.getText().toString();
                        String password = pass.getText().toString();
                        // Loading starts here; each failure path below calls finishLoading before
                        // it returns.
                        showLoading();
                        // Logs in with the typed credentials instead of relying on the session
                        // already signed in, so the role check below applies to the account just
                        // entered.
                        BmobUser.loginByAccount(name, password, new LogInListener<JavxmlUser>() {
                            @Override
                            public void done(final JavxmlUser user, BmobException e) {
                                if (e == null) {
                                    // An account without the reviewer flag gets a notice, and
                                    // nothing on the server changes.
                                    if (!user.isAncessor()) {
                                        showNoPermissionDialog();
                                        finishLoading();
                                        return;
                                    }
                                    if (verify) {
                                        // Builds the published record from the pending row's
                                        // fields; nothing is written until save is called.
                                        final Data data = new Data();
                                        data.setDownload(model.getDownload(position));
                                        data.setAuthors(model.getAuthorArray(position));
                                        data.setTitle(model.getTitle(position));
                                        data.setCategory(model.getCategory(position));
                                        // Tags are converted to strings and set only when at least
                                        // one exists, so an untagged row leaves the tag field
                                        // unset.
                                        List<String> list = Tags.toString(model.getTag(position));
                                        if (list.size() > 0)
                                            data.setTag(list.toArray(new String[list.size()]));
                                        try {
                                            // getString throws JSONException when the row has no
                                            // content key; that is reported as an empty
                                            // description and stops before anything is saved.
                                            data.setContent(model.jsonArray.getJSONObject(position).getString("content"));
                                        } catch (JSONException e1) {
                                            toast("介绍信息不能为空!");
                                            finishLoading();
                                            return;
                                        }
                                        data.setValue("hasGetImgUrls", true);
                                        // A review must already exist, written from
                                        // VerifyContentActivity; an empty review stops here with
                                        // nothing saved.
                                        String s = model.getReview(position);
                                        if (s.equals("")) {
                                            toast("未点评！");
                                            finishLoading();
                                            return;
                                        }
                                        data.setValue("review", s);
                                        // Each URL is followed by a space, so ["a.png", "b.png"]
                                        // becomes "a.png b.png " and an empty list gives "".
                                        String imgurls = "";
                                        List<String> imgList = model.getImageUrls(position);
                                        for (String urls : imgList) {
                                            imgurls = imgurls.concat(urls).concat(" ");
                                        }
                                        data.setValue("imgUrls", imgurls);
                                        data.setThemePic(model.getImageUri(position));
                                        data.setUpAt(new Date());
                                        // Saving before deleting means a failed save leaves the
                                        // pending row in place for another try.
                                        data.save(new SaveListener<String>() {
                                            @Override
                                            public void done(String s, BmobException e) {
                                                if (e != null) {
                                                    toast(e);
                                                    finishLoading();
                                                    return;
                                                }
                                                // The new record's server id is only known once save
                                                // succeeds; it is kept for the message to the
                                                // authors.
                                                final String objid = data.getObjectId();
                                                // Deletes the pending row by its id, so the approved
                                                // item drops out of UnCheckedData.
                                                BmobObject bmobObject = new BmobObject("UnCheckedData");
                                                bmobObject.setObjectId(model.getId(position));
                                                bmobObject.delete(new UpdateListener() {
                                                    @Override
                                                    public void done(BmobException e) {
                                                        if (e != null) {
                                                            toast(e);
                                                            finishLoading();
                                                        } else {
                                                            // The author array holds usernames, so the matching
                                                            // user objects are looked up by username to get the
                                                            // push targets.
                                                            List<String> usernames = new ArrayList<String>();
                                                            Collections.addAll(usernames, model.getAuthorArray(position));
                                                            new BmobQuery<JavxmlUser>().addWhereContainedIn("username", usernames)
                                                                    .findObjects(new FindListener<JavxmlUser>() {
                                                                        @Override
                                                                        public void done(List<JavxmlUser> list, BmobException e) {
                                                                            if (e != null) {
                                                                                toast(e);
                                                                                finishLoading();
                                                                                return;
                                                                            }
                                                                            //注意 服务器id和本地id
                                                                            try {
                                                                                // The message carries two ids: the row's oriId as
                                                                                // the local id (null when that key is absent,
                                                                                // because of the optString default) and objid as the
                                                                                // new server id.
                                                                                PushUtils.pushMessageTo(VerifyActivity.this, list, new ProjectVerifiedMessage()
                                                                                        .setLocalId(model.getData().getJSONObject(position).optString("oriId", null))
                                                                                        .setServerId(objid)
                                                                                        .setContent("您的作品“" + model.getTitle(position) + "”已通过审核，现在您可以直接推送更新")
                                                                                        .getJson(), new PushListener() {
                                                                                    @Override
                                                                                    public void done(BmobException e) {
                                                                                        if (e != null) {
                                                                                            toast(e);
                                                                                            finishLoading();
                                                                                        } else {
                                                                                            toast("已发送通过消息");
                                                                                            finishLoading();
                                                                                        }
                                                                                    }
                                                                                });
                                                                                // Reloads the pending list right after the push is
                                                                                // started, without waiting for its callback; the
                                                                                // message fields were already read from the row
                                                                                // above.
                                                                                model.query = new BmobQuery<>("UnCheckedData");
                                                                                model.refresh(false);
                                                                                finishLoading();
                                                                            } catch (JSONException e1) {
                                                                                toast(e1);
                                                                                finishLoading();
                                                                            }

                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                            }

                                        });
                                    } else {
                                        // Rejection asks for a reason first; nothing is deleted
                                        // until that dialog is confirmed, and cancelling it ends
                                        // the loading.
                                        dialog(new OtherUtils.AsyncValue<String>() {
                                            @Override
                                            public void get(final String value) {
                                                // Deletes the pending row by id before the authors
                                                // are told.
                                                BmobObject bmobObject = new BmobObject("UnCheckedData");
                                                bmobObject.setObjectId(model.getId(position));
                                                bmobObject.delete(new UpdateListener() {
                                                    @Override
                                                    public void done(BmobException e) {
                                                        if (e != null) {
                                                            toast(e);
                                                            finishLoading();
                                                        } else {
                                                            List<String> usernames = new ArrayList<String>();
                                                            Collections.addAll(usernames, model.getAuthorArray(position));
                                                            // read now: the refresh below may replace the rows before the authors are found
                                                            final String title = model.getTitle(position);
                                                            // Looks up the authors by username, as in the
                                                            // approval branch, to get push targets.
                                                            new BmobQuery<JavxmlUser>().addWhereContainedIn("username", usernames)
                                                                    .findObjects(new FindListener<JavxmlUser>() {
                                                                        @Override
                                                                        public void done(List<JavxmlUser> list, BmobException e) {
                                                                            if (e != null) {
                                                                                toast(e);
                                                                                finishLoading();
                                                                                return;
                                                                            }
                                                                            try {
                                                                                // The reason follows a fixed prefix on a new line;
                                                                                // an empty reason still sends the message.
                                                                                PushUtils.pushMessageTo(VerifyActivity.this, list, new SystemMessage()
                                                                                        .setContent("您的作品“" + title + "”因以下原因审核未通过\n"
                                                                                                + value)
                                                                                        .getJson(), new PushListener() {
                                                                                    @Override
                                                                                    public void done(BmobException e) {
                                                                                        if (e != null) {
                                                                                            toast(e);
                                                                                            finishLoading();
                                                                                        } else {
                                                                                            toast("已发送拒绝消息");
                                                                                            finishLoading();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } catch (JSONException e1) {
                                                                                toast(e1);
                                                                                finishLoading();
                                                                            }
                                                                        }
                                                                    });
                                                            //从服务器删除资源
                                                            List<String> urls = model.getImageUrls(position);
                                                            // The download file joins the image URLs so that one
                                                            // loop removes every uploaded file of the rejected
                                                            // item.
                                                            urls.add(model.getDownload(position));
                                                            // Each file deletion runs on its own and only shows
                                                            // a toast with its result; the refresh below does
                                                            // not wait for them.
                                                            for (String url : urls) {
                                                                BmobFile file = new BmobFile();
                                                                file.setUrl(url);
                                                                file.delete(new UpdateListener() {
                                                                    @Override
                                                                    public void done(BmobException e) {
                                                                        if (e != null) toast(e);
                                                                        else toast_long("delete success");
                                                                    }
                                                                });
                                                            }
                                                            // Runs after the last direct read of the row above;
                                                            // the push callback uses the saved title instead of
                                                            // reading the row again.
                                                            model.query = new BmobQuery<>("UnCheckedData");
                                                            model.refresh(false);
                                                            finishLoading();
                                                        }
                                                    }
                                                });
                                            }

                                            // Left empty; dialog() only ever calls get.
                                            @Override
                                            public void error(Throwable t) {

                                            }
                                        });
                                    }

                                } else {
                                    // A failed login, such as a wrong password, shows the error
                                    // and ends the loading.
                                    toast(e);
                                    finishLoading();
                                }
                            }
                        });
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The button only closes the notice; the caller ends the loading itself.
     */
    private void showNoPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage("您没有此权限")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Shows one text field for the rejection reason and, on confirm, passes the typed text,
     * possibly empty, to callback.get.
     */
    private void dialog(final OtherUtils.AsyncValue<String> callback) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLayoutParams(lp);
        editText.setPadding(20,20,20,20);
        new AlertDialog.Builder(this)
                .setView(editText)
                .setTitle("未通过原因")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.get(editText.getText().toString());
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Confirming dismisses the dialog without cancelling it, so this runs only
                        // on back or an outside tap; it ends the loading started before login,
                        // because get is never called in that case.
                        finishLoading();
                    }
                }).show();
    }
}
