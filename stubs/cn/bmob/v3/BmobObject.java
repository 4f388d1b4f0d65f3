/* Stand-in for the Bmob SDK and cloud service: a row of a table (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of the table named by setTableName or the constructor, else by the class (see
 * RowCodec.tableOf). Columns are the declared fields of subclasses, plus the keys given to
 * setValue that are not fields.
 * <p>
 * save writes every non-null field. update writes the fields whose value changed since the object
 * was loaded or last written, and removes the columns of fields that were set to null since then;
 * an object that was never loaded or written (e.g. new BmobObject("Data") with setObjectId) writes
 * its non-null fields only. setValue on an undeclared key, increment and addUnique are queued for
 * the next save or update (they win over the field of the same name, which they do not change) and
 * cleared once written.
 */
public class BmobObject implements Serializable {
    private String objectId;
    private String createdAt;
    private String tableName;
    private transient List<Object[]> queued;
    private transient Map<String, String> stored;

    public BmobObject() {
    }

    public BmobObject(String tableName) {
        this.tableName = tableName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** "yyyy-MM-dd HH:mm:ss", local time zone. */
    public String getCreatedAt() {
        return createdAt;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Sets the field of that name if there is one, else queues the column for the next write. */
    public void setValue(String key, Object value) {
        Field field = RowCodec.field(getClass(), key);
        if (field != null) {
            RowCodec.assign(this, field, value);
        } else {
            queue(key, LocalStore.OP_SET, value);
        }
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        queue(key, LocalStore.OP_INCREMENT, amount);
    }

    /** Adds the value to the array column unless it is there already. */
    public void addUnique(String key, Object value) {
        queue(key, LocalStore.OP_ADD_UNIQUE, value);
    }

    public void save() {
        save(null);
    }

    /** Adds a new row; sets objectId, createdAt and updatedAt; the listener gets the objectId. */
    public void save(final SaveListener<String> listener) {
        BmobException error = null;
        try {
            insert();
        } catch (BmobException e) {
            error = e;
        }
        final BmobException failure = error;
        final String id = objectId;
        if (listener != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    listener.done(failure == null ? id : null, failure);
                }
            });
        }
    }

    public void update() {
        update((UpdateListener) null);
    }

    public void update(UpdateListener listener) {
        BmobException error = null;
        try {
            updateRow();
        } catch (BmobException e) {
            error = e;
        }
        finish(listener, error);
    }

    public void update(String objectId, UpdateListener listener) {
        this.objectId = objectId;
        update(listener);
    }

    public void delete(UpdateListener listener) {
        BmobException error = null;
        try {
            if (objectId == null) {
                throw new BmobException(9015, "objectId is null");
            }
            if (!LocalStore.get().delete(table(), objectId)) {
                throw LocalStore.notFound(objectId);
            }
        } catch (BmobException e) {
            error = e;
        }
        finish(listener, error);
    }

    // ---- internal ----

    String table() {
        return tableName != null ? tableName : RowCodec.tableOf(getClass());
    }

    String rawObjectId() {
        return objectId;
    }

    void useObjectId(String objectId) {
        this.objectId = objectId;
    }

    void insert() throws BmobException {
        JSONObject columns = new JSONObject();
        collect(columns, null);
        written(LocalStore.get().insert(table(), columns, queued));
    }

    void updateRow() throws BmobException {
        if (objectId == null) {
            throw new BmobException(9015, "objectId is null");
        }
        JSONObject columns = new JSONObject();
        List<String> removed = new ArrayList<String>();
        collect(columns, removed);
        written(LocalStore.get().update(table(), objectId, columns, removed, queued));
    }

    /** Called by RowCodec before the fields are filled from a row. */
    void loaded(String table, JSONObject row) {
        tableName = table;
        objectId = row.optString("objectId", null);
        createdAt = row.optString("createdAt", null);
    }

    /** Called once the fields match the stored row. */
    void remember() {
        queued = null;
        stored = RowCodec.snapshot(this);
    }

    private void written(JSONObject row) {
        objectId = row.optString("objectId", null);
        createdAt = row.optString("createdAt", null);
        remember();
    }

    /** Field columns to write; removed == null for an insert. */
    private void collect(JSONObject columns, List<String> removed) {
        Set<String> queuedKeys = new HashSet<String>();
        if (queued != null) {
            for (Object[] op : queued) {
                queuedKeys.add((String) op[0]);
            }
        }
        boolean compare = removed != null && stored != null;
        for (Field field : RowCodec.fields(getClass())) {
            String name = field.getName();
            if (queuedKeys.contains(name)) {
                continue;
            }
            Object value = RowCodec.encode(RowCodec.read(field, this));
            String text = RowCodec.jsonText(value);
            if (compare && stored.containsKey(name)
                    && (text == null ? stored.get(name) == null : text.equals(stored.get(name)))) {
                continue;
            }
            if (value != null) {
                RowCodec.put(columns, name, value);
            } else if (compare && stored.get(name) != null) {
                removed.add(name);
            }
        }
    }

    private void queue(String key, String kind, Object value) {
        if (queued == null) {
            queued = new ArrayList<Object[]>();
        }
        queued.add(new Object[] {key, kind, value});
    }

    private static void finish(final UpdateListener listener, final BmobException error) {
        if (listener != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    listener.done(error);
                }
            });
        }
    }
}
