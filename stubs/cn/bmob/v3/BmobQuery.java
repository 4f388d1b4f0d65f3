/* Stand-in for the Bmob SDK and cloud service: queries over the local tables (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query on one table: the one given to the constructor, else the one of the listener's type
 * argument. Conditions are read when a find method is called; the work is done then, and the
 * listener is called later on the main thread. Pointer columns compare by objectId, against a
 * BmobObject or a plain id String. Without setLimit at most 10 rows are answered.
 */
public class BmobQuery<T> {
    private static final String EQUAL = "$eq";
    private static final String IN = "$in";
    private static final String ALL = "$all";
    private static final String GREATER = "$gt";

    private final String table;
    private final Map<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>();
    private String order;
    private int limit = 10;
    private int skip;
    private String include;
    private String keys;

    /** Accepted and ignored: the local store is always up to date. */
    public enum CachePolicy {
        /**
         * This stub defines only these two constants, while the Bmob SDK's CachePolicy also has
         * others such as IGNORE_CACHE and NETWORK_ONLY.
         */
        CACHE_ELSE_NETWORK,
        NETWORK_ELSE_CACHE
    }

    public BmobQuery() {
        this(null);
    }

    public BmobQuery(String tableName) {
        this.table = tableName;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        Map<String, Object> condition = new LinkedHashMap<String, Object>();
        condition.put(EQUAL, value);
        where.put(key, condition);
        return this;
    }

    public BmobQuery<T> addWhereContainedIn(String key, Collection<?> values) {
        return condition(key, IN, new ArrayList<Object>(values));
    }

    /** The array column holds every one of the values. */
    public BmobQuery<T> addWhereContainsAll(String key, Collection<?> values) {
        return condition(key, ALL, new ArrayList<Object>(values));
    }

    /** Strictly greater; a java.util.Date or BmobDate compares with date columns such as createdAt. */
    public BmobQuery<T> addWhereGreaterThan(String key, Object value) {
        return condition(key, GREATER, value);
    }

    /** Column names separated by commas, each with a leading "-" for descending order. */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** Pointer columns to answer as whole rows, separated by commas, nested with dots ("from,reply1.from"). */
    public BmobQuery<T> include(String keys) {
        this.include = keys;
        return this;
    }

    /** The only columns to answer (besides objectId, createdAt, updatedAt); "" means all. */
    public BmobQuery<T> addQueryKeys(String keys) {
        this.keys = keys;
        return this;
    }

    /**
     * The policy argument is dropped here, while the Bmob SDK serves from or fills its local query
     * cache according to it.
     */
    public BmobQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    /**
     * The age is dropped here, while in the Bmob SDK it bounds how long a cached result may be
     * used.
     */
    public BmobQuery<T> setMaxCacheAge(long maxCacheAge) {
        return this;
    }

    public void findObjects(final FindListener<T> listener) {
        List<T> found = null;
        BmobException error = null;
        // Unlike the Bmob SDK, which sends the query to its cloud service in the background, this
        // stub selects and decodes the rows synchronously on the calling thread. Only the listener
        // call is posted. The same holds for findObjectsByTable, getObject and getObjectByTable.
        try {
            Class<?> type = RowCodec.typeArgument(listener, FindListener.class);
            String name = tableFor(type);
            found = new ArrayList<T>();
            for (JSONObject row : select(name)) {
                found.add(BmobQuery.<T>decode(row, type, name));
            }
        } catch (BmobException e) {
            error = e;
        }
        final List<T> result = found;
        final BmobException failure = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(failure == null ? result : null, failure);
            }
        });
    }

    public void findObjectsByTable(final QueryListener<JSONArray> listener) {
        JSONArray found = null;
        BmobException error = null;
        try {
            found = new JSONArray();
            for (JSONObject row : select(tableFor(null))) {
                found.put(row);
            }
        } catch (BmobException e) {
            error = e;
        }
        deliver(listener, found, error);
    }

    /** The row with this objectId (include and addQueryKeys apply); 101 if there is none. */
    public void getObject(String objectId, final QueryListener<T> listener) {
        T found = null;
        BmobException error = null;
        try {
            Class<?> type = RowCodec.typeArgument(listener, QueryListener.class);
            String name = tableFor(type);
            found = BmobQuery.<T>decode(selectOne(name, objectId), type, name);
        } catch (BmobException e) {
            error = e;
        }
        deliver(listener, found, error);
    }

    public void getObjectByTable(String objectId, final QueryListener<JSONObject> listener) {
        JSONObject found = null;
        BmobException error = null;
        try {
            found = selectOne(tableFor(null), objectId);
        } catch (BmobException e) {
            error = e;
        }
        deliver(listener, found, error);
    }

    // ---- internal ----

    /** The table named at construction, or null. */
    String tableName() {
        return table;
    }

    /** Whether a stored row meets every condition. */
    boolean matches(JSONObject row) {
        for (Map.Entry<String, Map<String, Object>> entry : where.entrySet()) {
            Object stored = row.opt(entry.getKey());
            for (Map.Entry<String, Object> condition : entry.getValue().entrySet()) {
                if (!test(condition.getKey(), stored, condition.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private BmobQuery<T> condition(String key, String op, Object value) {
        Map<String, Object> condition = where.get(key);
        if (condition == null || condition.containsKey(EQUAL)) {
            condition = new LinkedHashMap<String, Object>();
            where.put(key, condition);
        }
        condition.put(op, value);
        return this;
    }

    private String tableFor(Class<?> type) throws BmobException {
        if (table != null) {
            return table;
        }
        if (type != null && BmobObject.class.isAssignableFrom(type)) {
            return RowCodec.tableOf(type);
        }
        throw new BmobException(9015, "no table: use new BmobQuery<>(tableName) or a listener typed with a BmobObject class");
    }

    /** Matching rows, ordered, skipped and limited, as answered (copies). */
    private List<JSONObject> select(String name) throws BmobException {
        LocalStore store = LocalStore.get();
        synchronized (store) {
            final JSONArray rows = store.rows(name);
            List<Integer> hits = new ArrayList<Integer>();
            for (int i = 0; i < rows.length(); i++) {
                if (matches(rows.optJSONObject(i))) {
                    hits.add(i);
                }
            }
            final String[] orderKeys = order == null ? new String[0] : order.split(",");
            final boolean lastDescending = orderKeys.length > 0 && orderKeys[orderKeys.length - 1].trim().startsWith("-");
            Collections.sort(hits, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    for (String key : orderKeys) {
                        key = key.trim();
                        boolean descending = key.startsWith("-");
                        String column = descending ? key.substring(1) : key;
                        if (column.length() == 0) {
                            continue;
                        }
                        int c = compareForOrder(RowCodec.plain(rows.optJSONObject(a).opt(column)),
                                RowCodec.plain(rows.optJSONObject(b).opt(column)));
                        if (c != 0) {
                            return descending ? -c : c;
                        }
                    }
                    return lastDescending ? b - a : a - b;
                }
            });
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (int i = Math.max(skip, 0); i < hits.size() && result.size() < limit; i++) {
                result.add(answer(store, name, rows.optJSONObject(hits.get(i))));
            }
            return result;
        }
    }

    private JSONObject selectOne(String name, String objectId) throws BmobException {
        LocalStore store = LocalStore.get();
        synchronized (store) {
            JSONObject row = objectId == null ? null : store.row(name, objectId);
            if (row == null) {
                throw LocalStore.notFound(objectId);
            }
            return answer(store, name, row);
        }
    }

    /** A copy of a row with addQueryKeys and include applied. */
    private JSONObject answer(LocalStore store, String name, JSONObject row) throws BmobException {
        JSONObject copy = store.exported(name, row);
        if (keys != null && keys.trim().length() > 0) {
            Set<String> keep = new HashSet<String>(Arrays.asList("objectId", "createdAt", "updatedAt"));
            for (String key : keys.split(",")) {
                keep.add(key.trim());
            }
            List<String> drop = new ArrayList<String>();
            for (Iterator<String> it = copy.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!keep.contains(key)) {
                    drop.add(key);
                }
            }
            for (String key : drop) {
                copy.remove(key);
            }
        }
        if (include != null) {
            Include tree = new Include();
            for (String path : include.split(",")) {
                Include node = tree;
                for (String part : path.trim().split("\\.")) {
                    if (part.length() == 0) {
                        break;
                    }
                    if (!node.containsKey(part)) {
                        node.put(part, new Include());
                    }
                    node = node.get(part);
                }
            }
            expand(store, copy, tree);
        }
        return copy;
    }

    /** Include paths as a tree: column name to the paths below it. */
    private static final class Include extends LinkedHashMap<String, Include> {
    }

    /** Replaces included pointers by copies of their rows (a pointer to a missing row stays). */
    private static void expand(LocalStore store, JSONObject row, Include tree) throws BmobException {
        for (Map.Entry<String, Include> entry : tree.entrySet()) {
            Object value = row.opt(entry.getKey());
            if (!(value instanceof JSONObject)) {
                continue;
            }
            JSONObject object = (JSONObject) value;
            if (object.optString("__type").equals("Pointer")) {
                String className = object.optString("className");
                JSONObject target = store.row(className, object.optString("objectId"));
                if (target == null) {
                    continue;
                }
                object = store.exported(className, target);
                RowCodec.put(row, entry.getKey(), object);
            }
            expand(store, object, entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T decode(JSONObject row, Class<?> type, String table) {
        if (type == null || !BmobObject.class.isAssignableFrom(type)) {
            return (T) row;
        }
        return (T) RowCodec.decodeRow(row, type, table);
    }

    private static <R> void deliver(final QueryListener<R> listener, final R result, final BmobException error) {
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(error == null ? result : null, error);
            }
        });
    }

    private static boolean test(String op, Object stored, Object wanted) {
        Object value = RowCodec.plain(stored);
        if (op.equals(EQUAL)) {
            return same(value, operand(wanted));
        }
        if (op.equals(IN)) {
            for (Object candidate : (Collection<?>) wanted) {
                if (same(value, operand(candidate))) {
                    return true;
                }
            }
            return false;
        }
        if (op.equals(ALL)) {
            if (!(stored instanceof JSONArray)) {
                return false;
            }
            JSONArray array = (JSONArray) stored;
            for (Object candidate : (Collection<?>) wanted) {
                boolean found = false;
                for (int i = 0; i < array.length() && !found; i++) {
                    found = same(RowCodec.plain(array.opt(i)), operand(candidate));
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        Integer c = compare(value, operand(wanted));
        return c != null && c > 0;
    }

    /** A condition value as stored values compare: an object by its objectId, a BmobDate as a Date. */
    private static Object operand(Object value) {
        if (value instanceof BmobObject) {
            return ((BmobObject) value).rawObjectId();
        }
        if (value instanceof BmobDate) {
            return RowCodec.parse(value.toString());
        }
        return value;
    }

    private static boolean same(Object value, Object wanted) {
        if (value == null || wanted == null) {
            return value == wanted;
        }
        if (value instanceof Number && wanted instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) wanted).doubleValue();
        }
        if (wanted instanceof Date) {
            Integer c = compare(value, wanted);
            return c != null && c == 0;
        }
        return value.equals(wanted);
    }

    /** Compares a stored value with a condition value, or null if they do not compare. */
    private static Integer compare(Object value, Object wanted) {
        if (value == null || wanted == null) {
            return null;
        }
        if (wanted instanceof Date) {
            try {
                Date date = RowCodec.parse(value.toString());
                return Long.valueOf(date.getTime()).compareTo(((Date) wanted).getTime());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (value instanceof Number && wanted instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) wanted).doubleValue());
        }
        if (value instanceof String && wanted instanceof String) {
            return ((String) value).compareTo((String) wanted);
        }
        return null;
    }

    /** Sort order: missing values first, then numbers, text and booleans by value. */
    private static int compareForOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        if (c != null) {
            return c;
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
