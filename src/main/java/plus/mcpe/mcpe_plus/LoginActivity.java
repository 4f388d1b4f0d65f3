/*
 * Signs a user in against the Bmob backend from a username and password form, then records the
 * result in the Android AccountManager. onCreate reads the account type and auth token type from
 * the launching intent and obtains the AccountManager; login checks both fields, then starts an
 * asynchronous login whose callback either stores the account and returns its name, type and token
 * to the caller, or shows an error under the password field. The callback reads fields set in
 * onCreate, so login only works after onCreate has run.
 */
package plus.mcpe.mcpe_plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;

public class LoginActivity extends AppCompatAccountAuthenticatorActivity {

    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    private String mAccountType;
    private AccountManager mAccountManager;
    private String mAuthTokenType;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorTranslucent));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        usernameLayout = (TextInputLayout) findViewById(R.id.user_name_layout);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_layout);

        Intent intent = getIntent();
        // Both values come from intent extras and stay null when the caller did not supply them;
        // the login callback uses them as the account type and token type.
        mAccountType = intent.getStringExtra(ARG_ACCOUNT_TYPE);
        mAuthTokenType = intent.getStringExtra(ARG_AUTH_TYPE);
        mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so items other than home are also reported as handled.
        return true;
    }

    public void signup(View v) {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when both fields are non-empty and the request has been sent; the login
     * outcome arrives later in the callback, so true does not mean the login succeeded.
     */
    public boolean login(View v) {
        boolean loginStarted = false;

        boolean error = false;
        // Previous errors are cleared first so a field the user has since filled in does not keep
        // its old message.
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        // Both fields are checked before deciding, so an empty username and an empty password show
        // their errors together.
        if (usernameLayout.getEditText().length() == 0) {
            usernameLayout.setError(getString(R.string.error_user_name_is_empty));
            error = true;
        }
        if (passwordLayout.getEditText().length() == 0) {
            passwordLayout.setError(getString(R.string.error_password_is_empty));
            error = true;
        }
        if (!error) {
            final String userName = usernameLayout.getEditText().getText().toString();
            final String password = passwordLayout.getEditText().getText().toString();
            LogInListener<JavxmlUser> logInListener = new LogInListener<JavxmlUser>() {
                @Override
                public void done(JavxmlUser user, BmobException e) {
                    if (e == null) {
                        // The account is named after the username returned by the server, not the
                        // text typed into the form.
                        final Account account = new Account(user.getUsername(), mAccountType);

                        Bundle userData = new Bundle();
                        userData.putSerializable("JavxmlUser", user);

                        // An account is created only when the intent asks to add a new account and
                        // AccountConstants.getPassword returns null for this username; otherwise
                        // only the stored password is updated and no new token is saved.
                        if (!getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false) || AccountConstants.getPassword(user.getUsername()) != null) {
                            mAccountManager.setPassword(account, password);//将密码保存到账户里
                        } else {
                            mAccountManager.addAccountExplicitly(account, password, userData);
                            // The user's objectId serves as the auth token; the same value is
                            // returned as KEY_AUTHTOKEN below.
                            mAccountManager.setAuthToken(account, mAuthTokenType, user.getObjectId());//将用户token也保存进去
                        }

                        final Intent result = new Intent();
                        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getUsername());
                        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
                        result.putExtra(AccountManager.KEY_AUTHTOKEN, user.getObjectId());
                        // This hands the extras to the authenticator base class so the
                        // AccountManager caller receives them; it has to happen before finish().
                        setAccountAuthenticatorResult(result.getExtras());

                        BmobInstallation installation = BmobInstallation.getCurrentInstallation();
                        // Links this device's installation record to the signed-in user through
                        // the same objectId.
                        installation.setValue("userId", user.getObjectId());
                        installation.save();

                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        // Each failure is shown under the password field; the two listed codes get
                        // fixed messages and any other code shows the exception text.
                        switch (e.getErrorCode()) {
                            case 101:
                                passwordLayout.setError("账号或密码错误");
                                break;
                            case 9016:
                                passwordLayout.setError("网络连接失败,请检查您的网络");
                                break;
                            default:
                                passwordLayout.setError(e.toString());
                                break;
                        }
                    }
                }
            };
            if (!userName.contains("@")) {
                BmobUser.loginByAccount(userName, password, logInListener);
            } else {
                BmobUser.loginByAccount(userName, password, logInListener);
            }
            // Set only after the request has been sent, so the method returns false whenever
            // validation failed.
            loginStarted = true;
        }
        return loginStarted;
    }
}
