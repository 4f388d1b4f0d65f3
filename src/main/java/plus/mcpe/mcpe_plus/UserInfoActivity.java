package plus.mcpe.mcpe_plus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;

import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.utils.CircleTransform;
import plus.mcpe.mcpe_plus.view.TextEditAndSaveView;

/**
 * A user's profile, opened with the extra "userId": an objectId, or "this" for the logged-in
 * user. On one's own profile the signature can be edited and saved.
 */
public class UserInfoActivity extends BackActivity {
    private ImageView userIcon;
    private TextView userName, userLabels;
    private TextEditAndSaveView userSignature;

    @Override
    public int getResId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_info);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        userName = (TextView) findViewById(R.id.user_name);
        userLabels = (TextView) findViewById(R.id.user_labels);
        userSignature = (TextEditAndSaveView) findViewById(R.id.user_signature);

        String userId = getIntent().getStringExtra("userId");
        if ("this".equals(userId)) {
            show(BmobUser.getCurrentUser(JavxmlUser.class), null);
        } else {
            new BmobQuery<JavxmlUser>().getObject(userId, new QueryListener<JavxmlUser>() {
                @Override
                public void done(JavxmlUser user, BmobException e) {
                    show(user, e);
                }
            });
        }
    }

    private void show(final JavxmlUser user, BmobException e) {
        if (user == null) {
            // 101: no such user.
            userName.setText(e == null || e.getErrorCode() == 101 ? getString(R.string.user_not_found) : e.toString());
            userSignature.setVisibility(View.GONE);
            return;
        }
        userName.setText(user.getUsername());
        if (!TextUtils.isEmpty(user.getPortrait()))
            Glide.with(this).load(user.getPortrait()).transform(new CircleTransform(this)).into(userIcon);
        if (!TextUtils.isEmpty(user.getLabels())) {
            userLabels.setText(user.getLabels());
            userLabels.setVisibility(View.VISIBLE);
        }
        if (user.getSignature() != null) userSignature.setText(user.getSignature());

        // Only the logged-in user's own profile is editable.
        JavxmlUser me = BmobUser.getCurrentUser(JavxmlUser.class);
        if (me != null && me.getObjectId().equals(user.getObjectId())) {
            userSignature.setCanEdit(true);
            userSignature.setOnSaveListener(new TextEditAndSaveView.OnSaveListener() {
                @Override
                public void onSave(CharSequence text) {
                    JavxmlUser newUser = new JavxmlUser();
                    newUser.setSignature(text.toString());
                    newUser.update(user.getObjectId(), new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) toast(getString(R.string.update_success));
                            else toast(e);
                        }
                    });
                }
            });
        }
    }
}
