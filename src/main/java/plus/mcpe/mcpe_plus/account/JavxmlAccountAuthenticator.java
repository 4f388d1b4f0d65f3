package plus.mcpe.mcpe_plus.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import plus.mcpe.mcpe_plus.LoginActivity;

/**
 * Adds accounts of AccountConstants.ACCOUNT_TYPE through LoginActivity and answers their tokens.
 */
public class JavxmlAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public JavxmlAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = loginIntent(response, accountType, authTokenType);
        intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle bundle = new Bundle();
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (!TextUtils.isEmpty(token)) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        } else {
            bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account.type, authTokenType));
        }
        return bundle;
    }

    private Intent loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType) {
        return new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType)
                .putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
