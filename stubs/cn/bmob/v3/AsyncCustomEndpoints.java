/* Stand-in for the Bmob SDK and cloud service: the app's cloud functions, run on this device (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CloudCodeListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * searchData {table, key, value}: the rows of table whose text column key contains value (ignoring
 * case), as a JSONArray.
 * checkStar {target, user, targetClass, add}: with add true, adds the user's star row for the
 * target (table "Stars" for targetClass "Data", else "Star" + targetClass; columns user and target
 * are pointers) and raises the target's starNum by 1; without add, removes it and lowers starNum
 * by 1. starNum moves only when a row is added or removed. Answers "1".
 */
public class AsyncCustomEndpoints {

    public AsyncCustomEndpoints() {
    }

    public void callEndpoint(String name, JSONObject params, final CloudCodeListener listener) {
        Object answer = null;
        BmobException error = null;
        try {
            if ("searchData".equals(name)) {
                answer = searchData(params);
            } else if ("checkStar".equals(name)) {
                answer = checkStar(params);
            } else {
                throw new BmobException(9015, "no cloud function named " + name);
            }
        } catch (BmobException e) {
            error = e;
        }
        final Object result = answer;
        final BmobException failure = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(result, failure);
            }
        });
    }

    private static JSONArray searchData(JSONObject params) throws BmobException {
        String table = params.optString("table");
        String key = params.optString("key");
        String value = params.optString("value").toLowerCase(Locale.ROOT);
        if (table.length() == 0 || key.length() == 0) {
            throw new BmobException(9015, "searchData needs table and key");
        }
        LocalStore store = LocalStore.get();
        JSONArray found = new JSONArray();
        synchronized (store) {
            JSONArray rows = store.rows(table);
            for (int i = 0; i < rows.length(); i++) {
                Object column = rows.optJSONObject(i).opt(key);
                if (column instanceof String && ((String) column).toLowerCase(Locale.ROOT).contains(value)) {
                    found.put(store.exported(table, rows.optJSONObject(i)));
                }
            }
        }
        return found;
    }

    private static String checkStar(JSONObject params) throws BmobException {
        String target = params.optString("target");
        String user = params.optString("user");
        String targetClass = params.optString("targetClass");
        boolean add = params.optBoolean("add", false);
        if (target.length() == 0 || user.length() == 0 || targetClass.length() == 0) {
            throw new BmobException(9015, "checkStar needs target, user and targetClass");
        }
        String starTable = targetClass.equals("Data") ? "Stars" : "Star" + targetClass;
        LocalStore store = LocalStore.get();
        synchronized (store) {
            if (store.row(targetClass, target) == null) {
                throw LocalStore.notFound(target);
            }
            JSONObject star = null;
            JSONArray rows = store.rows(starTable);
            for (int i = 0; i < rows.length() && star == null; i++) {
                JSONObject row = rows.optJSONObject(i);
                if (user.equals(RowCodec.plain(row.opt("user"))) && target.equals(RowCodec.plain(row.opt("target")))) {
                    star = row;
                }
            }
            int change = 0;
            if (add && star == null) {
                JSONObject columns = new JSONObject();
                RowCodec.put(columns, "user", RowCodec.pointer(LocalStore.USER_TABLE, user));
                RowCodec.put(columns, "target", RowCodec.pointer(targetClass, target));
                store.insert(starTable, columns, null);
                change = 1;
            } else if (!add && star != null) {
                store.delete(starTable, star.optString("objectId"));
                change = -1;
            }
            if (change != 0) {
                List<Object[]> ops = new ArrayList<Object[]>();
                ops.add(new Object[] {"starNum", LocalStore.OP_INCREMENT, change});
                store.update(targetClass, target, new JSONObject(), Collections.<String>emptyList(), ops);
            }
        }
        return "1";
    }
}
