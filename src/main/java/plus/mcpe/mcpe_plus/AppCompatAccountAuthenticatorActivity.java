package plus.mcpe.mcpe_plus;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The framework's account authenticator activity on AppCompat: the result set before finish()
 * is handed back to the AccountManager caller, and no result means cancelled.
 */
public class AppCompatAccountAuthenticatorActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse response;
    private Bundle result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) response.onRequestContinued();
    }

    public final void setAccountAuthenticatorResult(Bundle result) {
        this.result = result;
    }

    @Override
    public void finish() {
        if (response != null) {
            if (result != null) response.onResult(result);
            else response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            response = null;
        }
        super.finish();
    }
}
