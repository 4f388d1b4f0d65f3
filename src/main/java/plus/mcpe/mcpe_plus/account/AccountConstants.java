/*
 * Defines the account type and auth token type used with Android's AccountManager. It starts the
 * system flow that adds an account of that type, and it looks up the stored password of an account
 * of that type by its name.
 */
package plus.mcpe.mcpe_plus.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import plus.mcpe.mcpe_plus.MainApplication;

public class AccountConstants {
    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "com.javxml.account";

    /**
     * Auth token types
     */
    public static final String AUTH_TOKEN_TYPE = "Full Access";

    public static void addNewAccount(Activity activity, AccountManagerCallback<Bundle> callback) {
        AccountManager mAccountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
        //添加新用户
        mAccountManager.addAccount(AccountConstants.ACCOUNT_TYPE, AccountConstants.AUTH_TOKEN_TYPE, null, null,
                activity, callback, null);
    }
    @Nullable
    public static String getPassword(String name) {
        final AccountManager mAccountManager = (AccountManager) MainApplication.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
        // Scans every account of this type in the order AccountManager returns them, and stops at
        // the first one whose name matches.
        for (Account account : mAccountManager.getAccountsByType(AccountConstants.ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return mAccountManager.getPassword(account);
            }
        }
        // Reached when no account of this type has the given name; a null name never matches, so
        // it also ends here.
        return null;
    }
}
