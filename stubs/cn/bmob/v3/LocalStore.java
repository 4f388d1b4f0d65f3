/* Stand-in for the Bmob SDK and cloud service: the on-device table store (local replacement, see README). */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.bmob.v3.exception.BmobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Internal to the replacement. Layout under {@code <filesDir>/bmob/<appId>/}:
 * {@code <Table>.json} (a JSON array of rows), {@code .session.json} (current user id and this
 * device's installation id), {@code files/} and {@code fileserver.properties} (see FileServer).
 * Every table access holds this object's lock; callbacks go to the main thread via {@link #post}.
 */
public final class LocalStore {
    static final String USER_TABLE = "_User";
    static final String INSTALLATION_TABLE = "_Installation";
    static final String CURRENT_USER = "currentUser";
    static final String OP_SET = "Set";
    static final String OP_INCREMENT = "Increment";
    static final String OP_ADD_UNIQUE = "AddUnique";

    private static final String TAG = "BmobLocalStore";
    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static LocalStore instance;

    private final Context context;
    private final File dir;
    private final FileServer fileServer;
    /**
     * Unlike the Bmob service, which keeps rows on its cloud servers and reaches them over the
     * network, this stub keeps each table as a JSON array in memory, loaded from and saved back to
     * files on this device.
     */
    private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
    private JSONObject session;

    private LocalStore(Context context, File dir) {
        this.context = context;
        this.dir = dir;
        this.fileServer = new FileServer(dir);
    }

    /** Opens the store of this app id; the file server starts now (in the background) only if files are stored. */
    static synchronized void init(Context context, String appId) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = new File(new File(app.getFilesDir(), "bmob"), appId);
        if (instance != null && instance.dir.equals(dir)) {
            return;
        }
        if (instance != null) {
            instance.fileServer.stop();
        }
        dir.mkdirs();
        instance = new LocalStore(app, dir);
        if (instance.fileServer.hasFiles()) {
            final FileServer server = instance.fileServer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        server.start();
                    } catch (IOException e) {
                        Log.w(TAG, "file server not started", e);
                    }
                }
            }, "bmob-file-server-start").start();
        }
    }

    public static synchronized LocalStore get() {
        if (instance == null) {
            throw new IllegalStateException("Bmob.initialize(Context, appId) has not been called");
        }
        return instance;
    }

    /** Runs a callback later on the main thread. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public FileServer fileServer() {
        return fileServer;
    }

    Context context() {
        return context;
    }

    // ---- tables ----

    /** The live rows of a table, in insertion order. */
    synchronized JSONArray rows(String table) throws BmobException {
        JSONArray rows = tables.get(table);
        if (rows == null) {
            File file = new File(dir, table + ".json");
            try {
                rows = file.isFile() ? new JSONArray(readText(file)) : new JSONArray();
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
            tables.put(table, rows);
        }
        return rows;
    }

    /** The live row with this objectId, or null. */
    synchronized JSONObject row(String table, String objectId) throws BmobException {
        return findBy(table, "objectId", objectId);
    }

    /** The first live row whose column equals the value, or null. */
    synchronized JSONObject findBy(String table, String column, String value) throws BmobException {
        JSONArray rows = rows(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (value != null && value.equals(row.optString(column, null))) {
                return row;
            }
        }
        return null;
    }

    /** A copy of a row as queries answer it: a user's password column is left out. */
    synchronized JSONObject exported(String table, JSONObject row) throws BmobException {
        try {
            JSONObject copy = new JSONObject(row.toString());
            if (USER_TABLE.equals(table)) {
                copy.remove("password");
            }
            return copy;
        } catch (JSONException e) {
            throw failure(e);
        }
    }

    /** Adds a row (new objectId, createdAt, updatedAt) and answers a copy of it. */
    synchronized JSONObject insert(String table, JSONObject columns, List<Object[]> ops) throws BmobException {
        JSONArray rows = rows(table);
        try {
            JSONObject row = new JSONObject();
            String objectId;
            do {
                objectId = randomId(10);
            } while (row(table, objectId) != null);
            String now = now();
            row.put("objectId", objectId);
            row.put("createdAt", now);
            row.put("updatedAt", now);
            apply(table, row, columns, null, ops);
            rows.put(row);
            save(table);
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw failure(e);
        }
    }

    /** Writes columns, removes columns, applies queued operations; 101 if there is no such row. */
    synchronized JSONObject update(String table, String objectId, JSONObject columns, Collection<String> removed,
            List<Object[]> ops) throws BmobException {
        JSONObject row = row(table, objectId);
        if (row == null) {
            throw notFound(objectId);
        }
        try {
            apply(table, row, columns, removed, ops);
            row.put("updatedAt", now());
            save(table);
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw failure(e);
        }
    }

    /** Removes a row; false if there was none. */
    synchronized boolean delete(String table, String objectId) throws BmobException {
        JSONArray rows = rows(table);
        for (int i = 0; i < rows.length(); i++) {
            if (objectId.equals(rows.optJSONObject(i).optString("objectId"))) {
                rows.remove(i);
                save(table);
                return true;
            }
        }
        return false;
    }

    private static void apply(String table, JSONObject row, JSONObject columns, Collection<String> removed,
            List<Object[]> ops) throws JSONException {
        Iterator<String> keys = columns.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = columns.get(key);
            if (USER_TABLE.equals(table) && key.equals("password")) {
                value = hashPassword(value.toString());
            }
            row.put(key, value);
        }
        if (removed != null) {
            for (String key : removed) {
                row.remove(key);
            }
        }
        if (ops == null) {
            return;
        }
        for (Object[] op : ops) {
            String key = (String) op[0];
            Object value = RowCodec.encode(op[2]);
            if (op[1].equals(OP_SET)) {
                if (value == null) {
                    row.remove(key);
                } else {
                    row.put(key, value);
                }
            } else if (op[1].equals(OP_INCREMENT)) {
                row.put(key, add(row.opt(key), (Number) op[2]));
            } else {
                JSONArray array = row.optJSONArray(key);
                if (array == null) {
                    array = new JSONArray();
                    row.put(key, array);
                }
                boolean present = false;
                for (int i = 0; i < array.length(); i++) {
                    present |= RowCodec.jsonText(array.opt(i)).equals(RowCodec.jsonText(value));
                }
                if (!present) {
                    array.put(value);
                }
            }
        }
    }

    private static Number add(Object current, Number amount) {
        Number base = current instanceof Number ? (Number) current : Integer.valueOf(0);
        boolean integral = !(base instanceof Double || base instanceof Float
                || amount instanceof Double || amount instanceof Float);
        if (!integral) {
            return base.doubleValue() + amount.doubleValue();
        }
        long sum = base.longValue() + amount.longValue();
        return sum == (int) sum ? Integer.valueOf((int) sum) : Long.valueOf(sum);
    }

    private void save(String table) throws BmobException {
        File file = new File(dir, table + ".json");
        File temp = new File(dir, table + ".json.tmp");
        try {
            writeText(temp, tables.get(table).toString());
            if (!temp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            throw failure(e);
        }
    }

    // ---- session: current user and this device's installation ----

    synchronized String session(String key) throws BmobException {
        return session().optString(key, null);
    }

    synchronized void setSession(String key, String value) throws BmobException {
        JSONObject session = session();
        try {
            if (value == null) {
                session.remove(key);
            } else {
                session.put(key, value);
            }
            writeText(new File(dir, ".session.json"), session.toString());
        } catch (JSONException | IOException e) {
            throw failure(e);
        }
    }

    /** The id of this device's installation, made once and kept. */
    synchronized String installationId() throws BmobException {
        String id = session("installationId");
        if (id == null) {
            id = randomId(32);
            setSession("installationId", id);
        }
        return id;
    }

    private JSONObject session() throws BmobException {
        if (session == null) {
            File file = new File(dir, ".session.json");
            try {
                session = file.isFile() ? new JSONObject(readText(file)) : new JSONObject();
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
        }
        return session;
    }

    // ---- helpers ----

    static String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    static String now() {
        return new SimpleDateFormat(RowCodec.DATE_FORMAT).format(new Date());
    }

    static BmobException notFound(String objectId) {
        return new BmobException(101, "object not found for " + objectId);
    }

    static BmobException failure(Exception e) {
        return new BmobException(9015, e.toString());
    }

    /** Stored form "sha256$salt$hash". */
    static String hashPassword(String password) {
        String salt = randomId(16);
        return "sha256$" + salt + "$" + sha256(password, salt);
    }

    static boolean checkPassword(String stored, String password) {
        String[] parts = stored == null ? new String[0] : stored.split("\\$");
        return parts.length == 3 && parts[2].equals(sha256(password, parts[1]));
    }

    private static String sha256(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeText(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
