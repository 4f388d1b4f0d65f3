/*
 * Registers a new account from user name, email and a repeated password. The terms screen opens on
 * top at each creation and can be reopened from the layout. Picking a menu item validates every
 * field, shows an error on each that fails, and only when all pass calls BmobUser.signUp. Success
 * closes the screen; a failure hides the keyboard and shows the error in a Snackbar.
 */
package plus.mcpe.mcpe_plus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import java.util.regex.Pattern;

public class SignUpActivity extends BaseActivity {
    private TextInputLayout emailLayout, passwordLayout, password2Layout, usernameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.login));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.tr));
        }

        // The terms screen is started on every creation, so it appears before the form.
        Intent intent = new Intent(SignUpActivity.this, TermsActivity.class);
        startActivity(intent);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        usernameLayout = (TextInputLayout) findViewById(R.id.user_name_layout);
        emailLayout = (TextInputLayout) findViewById(R.id.email_layout);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        password2Layout = (TextInputLayout) findViewById(R.id.password2_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item runs the checks; error records whether any check failed, so all problems
        // are shown at once.
        boolean error = false;
        // Earlier errors are cleared first, so a field that now passes no longer shows its old
        // message.
        usernameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        if (usernameLayout.getEditText().length() == 0) {
            usernameLayout.setError(getString(R.string.error_user_name_is_empty));
            error = true;
        }
        if (emailLayout.getEditText().length() == 0) {
            emailLayout.setError(getString(R.string.error_email_is_empty));
            error = true;
        } else {
            if (!Pattern.compile("[^@]+@([^.]+\\.)+[a-zA-Z]+").matcher(emailLayout.getEditText().getText()).matches()) {
                emailLayout.setError(getString(R.string.error_email_format));
                error = true;
            }
        }
        if (passwordLayout.getEditText().length() == 0) {
            passwordLayout.setError(getString(R.string.error_password_is_empty));
            error = true;
        }
        // A mismatch is shown on the first password field; this check also fails when only the
        // second field is filled.
        if (!password2Layout.getEditText().getText().toString().
                equals(passwordLayout.getEditText().getText().toString())) {
            passwordLayout.setError(getString(R.string.error_password_not_same));
            error = true;
        }
        // User names may not contain "@".
        if (usernameLayout.getEditText().getText().toString().contains("@")) {
            usernameLayout.setError(getString(R.string.error_username_format));
            error = true;
        }
        if (!error) {
            BmobUser bmobUser = new BmobUser();
            bmobUser.setUsername(usernameLayout.getEditText().getText().toString());
            bmobUser.setEmail(emailLayout.getEditText().getText().toString());
            bmobUser.setPassword(passwordLayout.getEditText().getText().toString());
            bmobUser.signUp(new SaveListener<BmobUser>() {

                @Override
                public void done(BmobUser s, BmobException e) {
                    if (e == null) {
                        finish();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden first, so it does not cover the Snackbar.
                        imm.hideSoftInputFromWindow(findViewById(R.id.head).getWindowToken(), 0);
                        Snackbar.make(findViewById(R.id.head), e.toString(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
        // The return value is true only when sign-up was attempted, not when it succeeded.
        return !error;
    }

    public void startTerms(View v) {
        Intent intent = new Intent(SignUpActivity.this, TermsActivity.class);
        startActivity(intent);
    }
}
