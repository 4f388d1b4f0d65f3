package plus.mcpe.mcpe_plus.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JavxmlAccountAuthenticatorService extends Service {
    /*
    * Service called when the built-in Android components want to interact with
    * this custom Account Authenticator
    * */
    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is created on every bind, and AccountManager talks to its binder.
        JavxmlAccountAuthenticator authenticator = new JavxmlAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
