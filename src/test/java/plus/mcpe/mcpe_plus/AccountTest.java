/*
 * Exercises sign-up, login and profile screens end to end under Robolectric, with
 * SystemAccountManager shadowing the account manager so that logins land in the device's accounts.
 * Tests drive the UI through the helpers in the middle section (openLogin, fill, logIn, click),
 * which find buttons by their visible text and submit forms directly. Results are then checked
 * against the backend through find and installation. Those two query helpers idle the main looper
 * before reading the one-element array their listener fills, so they return a value only if the
 * listener has run by then.
 */
package plus.mcpe.mcpe_plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import plus.mcpe.mcpe_plus.account.AccountConstants;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, login through the system account, and profiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SystemAccountManager.class)
public class AccountTest {

    @Test
    public void signUpFromTheHeaderThroughTheTerms() {
        LoginActivity login = openLogin(Host.launch());
        // clickAndFollow takes the screen type from the assignment; a different activity fails
        // here with a ClassCastException.
        SignUpActivity signUp = clickAndFollow(login, "没有账号？注册");
        TermsActivity terms = Host.follow(signUp);
        assertEquals("file:///android_asset/terms_zhcn.html", shadowOf((WebView) terms.findViewById(R.id.abouthtml)).getLastLoadedUrl());
        click(terms, "下一步");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice dialog must be an ordinary application window tied to the terms screen, not a
        // system-level window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, choice.getWindow().getAttributes().type);
        // Declining leaves the terms screen open and starts an Intent.ACTION_DELETE activity
        // instead, which the shadow only records.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(terms.isFinishing());
        assertEquals(Intent.ACTION_DELETE, shadowOf(terms).getNextStartedActivity().getAction());
        click(terms, "同意");
        assertTrue(terms.isFinishing());

        // Valid fields with matching passwords: the sign-up screen finishes and a user with that
        // name exists on the backend.
        fill(signUp, "steve", "steve@example.com", "pw", "pw");
        assertTrue(signUp.isFinishing());
        assertEquals("steve", find("steve").getUsername());
    }

    @Test
    public void signUpShowsTheMistakesItChecks() {
        // Seeds an existing user so that the last attempt below collides on the name.
        signUp("taken", "pw");
        SignUpActivity signUp = clickAndFollow(openLogin(Host.launch()), "没有账号？注册");

        // All fields empty: the name, email and password layouts each show their own error; the
        // confirmation field's layout is not checked.
        fill(signUp, "", "", "", "");
        assertEquals("用户名不能为空", error(signUp, R.id.user_name_layout));
        assertEquals("邮箱不能为空", error(signUp, R.id.email_layout));
        assertEquals("密码不能为空", error(signUp, R.id.password_layout));

        // Each field breaks one rule the form checks (an @ in the name, an address it rejects, a
        // confirmation that differs), and no user named a@b is saved.
        fill(signUp, "a@b", "a@mail", "pw", "other");
        assertEquals("用户名不能包含 @", error(signUp, R.id.user_name_layout));
        assertEquals("邮箱格式不正确", error(signUp, R.id.email_layout));
        assertEquals("两次输入的密码不一致", error(signUp, R.id.password_layout));
        assertNull(find("a@b"));

        // Input that passes the local checks, an upper-case domain included, so the rejection has
        // to come from the backend's duplicate name; 300 ms lets that reply arrive, and its text
        // shows while the screen stays open.
        fill(signUp, "taken", "new@mail.example.COM", "pw", "pw");
        Host.run(signUp, 300);
        assertTrue(Host.texts(signUp).contains("username 'taken' already taken"));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logInFromTheHeader() {
        String id = signUp("steve", "pw").getObjectId();
        LoginActivity login = openLogin(Host.launch());

        // A wrong password is reported on the password field and keeps the screen open.
        logIn(login, "steve", "wrong");
        assertEquals("账号或密码错误", error(login, R.id.password_layout));
        assertFalse(login.isFinishing());

        logIn(login, "steve", "pw");
        assertTrue(login.isFinishing());
        // The main screen is looked up afresh after login, since the one launched earlier may be
        // destroyed.
        MainActivity main = liveMain();
        assertEquals("steve", main.user_name.getText().toString());
        // Login leaves exactly one account of the app's type, named after the user; its auth token
        // is the user's objectId, and the installation row records that id as userId.
        assertEquals(Arrays.asList(new Account("steve", AccountConstants.ACCOUNT_TYPE)), accounts());
        assertEquals(id, accountManager().peekAuthToken(accounts().get(0), AccountConstants.AUTH_TOKEN_TYPE));
        assertEquals(id, installation().optString("userId"));
    }

    @Test
    public void logInByEmailKeepsOneAccountUnderTheUsername() {
        signUp("steve", "pw");
        // Logging in by email, logging out, then logging in by name must still yield a single
        // account under the name, with the password stored for it.
        logIn(openLogin(Host.launch()), "steve@example.com", "pw");
        BmobUser.logOut();
        logIn(openLogin(liveMain()), "steve", "pw");
        assertEquals(Arrays.asList(new Account("steve", AccountConstants.ACCOUNT_TYPE)), accounts());
        assertEquals("pw", AccountConstants.getPassword("steve"));
    }

    @Test
    public void ownProfileSavesTheSignature() {
        // Host.logIn returns the user that is current afterwards, which is why the launched main
        // screen shows that name.
        JavxmlUser me = Host.logIn("alex", false);
        MainActivity main = (MainActivity) Host.launch();
        assertEquals("alex", main.user_name.getText().toString());
        openDrawer(main);
        main.findViewById(R.id.user_icon).performClick();
        UserInfoActivity profile = Host.follow(main);
        assertTrue(Host.texts(profile).contains("alex"));

        // The signature row is used by position: child 0 shows the text, child 1 is the edit
        // field, and child 2 is the button that starts the edit and then commits it.
        ViewGroup row = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.user_signature)).getChildAt(0);
        row.getChildAt(2).performClick();
        ((TextView) row.getChildAt(1)).setText("hello");
        row.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("hello", find("alex").getSignature());
        // The same objectId shows that the save updated the existing user instead of creating
        // another.
        assertEquals(me.getObjectId(), find("alex").getObjectId());
    }

    @Test
    public void deepLinkOpensAnotherUsersProfile() {
        JavxmlUser bob = signUp("bob", "pw");
        bob.setSignature("builder");
        bob.setLabels("红石");
        bob.update();
        Host.logIn("alex", false);

        // A deep link with type=user and an id opens the profile screen for that id directly.
        Activity profile = Host.launch(Uri.parse("http://pack.example/pack.html?type=user&id=" + bob.getObjectId()));
        assertTrue(profile instanceof UserInfoActivity);
        String texts = Host.texts(profile);
        // Texts come one per line in tree order, so name, labels and signature must appear next to
        // each other.
        assertTrue(texts, texts.contains("bob\n红石\nbuilder\n"));
        ViewGroup row = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.user_signature)).getChildAt(0);
        // On another user's profile the edit button is GONE.
        assertEquals(View.GONE, row.getChildAt(2).getVisibility());

        // An unknown id still opens the profile screen, which shows its not-found text.
        profile = Host.launch(Uri.parse("http://pack.example/pack.html?type=user&id=nobody"));
        assertTrue(Host.texts(profile).contains("用户不存在"));
    }

    // ---- the app's steps ----

    private static LoginActivity openLogin(Activity main) {
        openDrawer(main);
        main.findViewById(R.id.user_icon).performClick();
        return Host.follow(main);
    }

    /**
     * Each getNextStartedActivity call pops one recorded start, so the loop drains every pending
     * intent and a later Host.follow sees only what the icon click starts; 500 ms then lets the
     * drawer finish opening.
     */
    private static void openDrawer(Activity main) {
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission request
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
        Host.run(main, 500);
    }

    private static void logIn(LoginActivity login, String name, String password) {
        ((TextInputLayout) login.findViewById(R.id.user_name_layout)).getEditText().setText(name);
        ((TextInputLayout) login.findViewById(R.id.password_layout)).getEditText().setText(password);
        click(login, "登录");
        Host.run(login, 100);
    }

    private static void fill(SignUpActivity signUp, String name, String email, String password, String again) {
        int[] ids = {R.id.user_name_layout, R.id.email_layout, R.id.password_layout, R.id.password2_layout};
        String[] values = {name, email, password, again};
        for (int i = 0; i < ids.length; i++)
            ((TextInputLayout) signUp.findViewById(ids[i])).getEditText().setText(values[i]);
        // Submits by passing the toolbar menu's first item to onOptionsItemSelected, without
        // locating the menu's view.
        signUp.onOptionsItemSelected(((Toolbar) signUp.findViewById(R.id.toolbar)).getMenu().getItem(0));
        ShadowLooper.idleMainLooper();
    }

    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        // Null when the layout shows no error, so assertions can compare against a plain string or
        // null.
        return error == null ? null : error.toString();
    }

    private static <T extends Activity> T clickAndFollow(Activity activity, String text) {
        click(activity, text);
        return Host.follow(activity);
    }

    /** Clicks the button with this text. */
    private static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text + " on " + activity.getClass().getSimpleName());
        view.performClick();
    }

    private static View withText(View view, String text) {
        // Only a Button whose text equals the given one exactly matches; the search is depth-first
        // in child order and stops at the first hit.
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The MainActivity in front once the login callback has recreated the screens. */
    private static MainActivity liveMain() {
        // Destroyed instances are skipped, so a MainActivity replaced during login is not
        // returned.
        for (Activity activity : MainApplication.getInstance().getActivities())
            if (activity instanceof MainActivity && !activity.isDestroyed()) return (MainActivity) activity;
        throw new AssertionError("no MainActivity");
    }

    // ---- the backend and the device's accounts ----

    /** A user on the backend (email name@example.com), logged out on this device. */
    private static JavxmlUser signUp(String name, String password) {
        JavxmlUser user = Host.signUp(name, password);
        BmobUser.logOut();
        return user;
    }

    private static JavxmlUser find(String name) {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final local.
        final JavxmlUser[] found = new JavxmlUser[1];
        new BmobQuery<JavxmlUser>().addWhereEqualTo("username", name).findObjects(new FindListener<JavxmlUser>() {
            @Override
            public void done(List<JavxmlUser> users, BmobException e) {
                // An error or no match leaves the slot null, which callers read as no such user.
                if (e == null && !users.isEmpty()) found[0] = users.get(0);
            }
        });
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    private static org.json.JSONObject installation() {
        final org.json.JSONObject[] found = new org.json.JSONObject[1];
        BmobInstallation.getQuery().findObjectsByTable(new QueryListener<org.json.JSONArray>() {
            @Override
            public void done(org.json.JSONArray rows, BmobException e) {
                // The first installation row, or null when rows holds none.
                found[0] = rows.optJSONObject(0);
            }
        });
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    private static AccountManager accountManager() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    private static List<Account> accounts() {
        // Wrapped as a List so that assertEquals compares it element by element with the expected
        // list.
        return Arrays.asList(accountManager().getAccountsByType(AccountConstants.ACCOUNT_TYPE));
    }
}
