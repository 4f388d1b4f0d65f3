/* Stand-in for the Bmob SDK and cloud service: users, sign-up and login (local replacement, see README). */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.SaveListener;

import org.json.JSONObject;

/**
 * A row of _User. The password is kept hashed and never answered by queries. The logged-in user's
 * objectId is kept in the store, so it survives a restart; getCurrentUser reads its row.
 */
public class BmobUser extends BmobObject {
    private String username;
    private String password;
    private String email;

    public BmobUser() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Adds the user and logs it in. Errors: 200 no username, 201 no password, 202 username taken,
     * 203 email taken. The listener gets this user (or the row as its type argument's class).
     */
    public <T> void signUp(final SaveListener<T> listener) {
        LocalStore store = LocalStore.get();
        Object user = null;
        BmobException error = null;
        try {
            synchronized (store) {
                if (username == null || username.length() == 0) {
                    throw new BmobException(200, "username is missing");
                }
                if (password == null || password.length() == 0) {
                    throw new BmobException(201, "password is missing");
                }
                if (store.findBy(LocalStore.USER_TABLE, "username", username) != null) {
                    throw new BmobException(202, "username '" + username + "' already taken");
                }
                if (email != null && email.length() > 0
                        && store.findBy(LocalStore.USER_TABLE, "email", email) != null) {
                    throw new BmobException(203, "email '" + email + "' already taken");
                }
                insert();
                store.setSession(LocalStore.CURRENT_USER, rawObjectId());
            }
            Class<?> type = RowCodec.typeArgument(listener, SaveListener.class);
            user = type == null || type.isInstance(this) ? this : getCurrentUser(type);
        } catch (BmobException e) {
            error = e;
        }
        final Object result = user;
        final BmobException failure = error;
        LocalStore.post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                listener.done((T) result, failure);
            }
        });
    }

    /** Logs in by username or email; 101 for a wrong pair. Replaces the current user. */
    public static <T> void loginByAccount(String account, String password, final LogInListener<T> listener) {
        LocalStore store = LocalStore.get();
        Object user = null;
        BmobException error = null;
        try {
            synchronized (store) {
                JSONObject row = store.findBy(LocalStore.USER_TABLE, "username", account);
                if (row == null) {
                    row = store.findBy(LocalStore.USER_TABLE, "email", account);
                }
                if (row == null || password == null
                        || !LocalStore.checkPassword(row.optString("password", null), password)) {
                    throw new BmobException(101, "username or password incorrect");
                }
                store.setSession(LocalStore.CURRENT_USER, row.optString("objectId"));
            }
            Class<?> type = RowCodec.typeArgument(listener, LogInListener.class);
            if (type == null) {
                type = BmobUser.class;
            }
            user = getCurrentUser(type);
        } catch (BmobException e) {
            error = e;
        }
        final Object result = user;
        final BmobException failure = error;
        LocalStore.post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                listener.done((T) result, failure);
            }
        });
    }

    /** The logged-in user, or null. */
    public static BmobUser getCurrentUser() {
        return getCurrentUser(BmobUser.class);
    }

    public static BmobUser getCurrentUser(Context context) {
        return getCurrentUser(BmobUser.class);
    }

    /** The logged-in user as the given class, with all its _User columns; null when logged out. */
    public static <T> T getCurrentUser(Class<T> userClass) {
        LocalStore store = LocalStore.get();
        JSONObject row;
        try {
            synchronized (store) {
                String id = store.session(LocalStore.CURRENT_USER);
                JSONObject live = id == null ? null : store.row(LocalStore.USER_TABLE, id);
                if (live == null) {
                    return null;
                }
                row = store.exported(LocalStore.USER_TABLE, live);
            }
        } catch (BmobException e) {
            throw new IllegalStateException(e.toString(), e);
        }
        return RowCodec.decodeRow(row, userClass, LocalStore.USER_TABLE);
    }

    public static void logOut() {
        try {
            LocalStore.get().setSession(LocalStore.CURRENT_USER, null);
        } catch (BmobException e) {
            throw new IllegalStateException(e.toString(), e);
        }
    }
}
