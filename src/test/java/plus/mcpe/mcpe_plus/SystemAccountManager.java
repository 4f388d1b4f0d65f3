/*
 * addAccount wires three pieces together: a Future that callers hold, a response stub that the
 * authenticator answers through, and authenticator(), which finds and binds the manifest's
 * authenticator service. The response either starts the intent that the authenticator returns or
 * completes the Future. The Future then posts the caller's callback on the handler. The permission
 * is granted only around the binder call. The Future's result, error and done fields are written
 * once by done and read by getResult.
 */
package plus.mcpe.mcpe_plus;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's AccountManager keeps accounts, passwords and tokens in memory, but its addAccount
 * never reaches an authenticator. This one does what the system's account service does: it binds
 * the service that the app's manifest declares as authenticator of the account type, asks it to
 * add an account, starts the intent it answers from the calling activity, and hands the bundle
 * that the authenticator's response finally gets to the future and the callback.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Created before the response stub, which captures it and is the only path to complete it
        // apart from the failure branch below.
        final Future future = new Future(callback, handler);
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // With an intent and an activity, the intent is started and the future stays
                // pending until the response is answered again; without an activity, the bundle
                // carrying the intent itself becomes the result.
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) activity.startActivity(intent);
                else future.done(result, null);
            }

            // A continued request leaves the future pending.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // The canceled code maps to OperationCanceledException and every other code to
                // AuthenticatorException, the only two types getResult expects in error.
                future.done(null, code == AccountManager.ERROR_CODE_CANCELED
                        ? new OperationCanceledException(message) : new AuthenticatorException(message));
            }
        };
        // The system's account service calls the authenticator holding ACCOUNT_MANAGER, which the
        // authenticator's binder enforces; here the caller is this process, so it holds it for the call.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Granted just before the call and denied in the finally block, so the permission is not
        // held by later code even when binding or the call throws.
        app.grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            // A null options bundle is replaced by an empty one before it reaches the
            // authenticator.
            authenticator(accountType).addAccount(response, accountType, authTokenType, requiredFeatures,
                    addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (Exception e) {
            // Any failure, including no matching authenticator or a class that cannot be loaded,
            // completes the future with an AuthenticatorException.
            future.done(null, new AuthenticatorException(e));
        } finally {
            app.denyPermissions(Manifest.permission.ACCOUNT_MANAGER);
        }
        // May still be pending here; getResult then throws IllegalStateException rather than
        // blocking.
        return future;
    }

    /** Binds the manifest's authenticator service whose meta-data names this account type. */
    private static IAccountAuthenticator authenticator(String accountType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // setPackage limits the query to this app's own services.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            // Advances to the first start tag, the root element whose attributes hold the account
            // type.
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            while (xml != null && xml.next() != XmlPullParser.START_TAG) ;
            // Services without the meta-data, or declaring another account type, are passed over.
            if (xml == null || !accountType.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType")))
                continue;
            // Makes the bind intent explicit, and the same intent is given to onBind.
            bind.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            // Builds and creates the service the way the system would start it, then wraps the
            // binder from onBind as the authenticator interface.
            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
            return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        }
        // Reached when no declared service matches; the caller turns this into a failed future.
        throw new AuthenticatorException("no authenticator for " + accountType);
    }

    private static class Future implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private Exception error;
        private boolean done;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // A null handler falls back to the main looper, so the callback runs on the main
            // thread once that looper runs its queue.
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        /**
         * The fields are set before the callback is posted, so the callback's getResult sees the
         * final state; the callback is posted, not run inline.
         */
        void done(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
            done = true;
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(Future.this);
                }
            });
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is not supported, so it always reports failure.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            if (!done) throw new IllegalStateException("the authenticator has not answered yet");
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            // The cast holds because done only ever receives these two exception types or null.
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored; the answer is given at once, as in the untimed form.
            return getResult();
        }
    }
}
