/* Stand-in for the Bmob SDK and cloud service: maps objects to stored rows and back (local replacement, see README). */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal to the replacement. Objects are stored by their declared fields (non-static,
 * non-transient, up the class chain, by field name): a BmobObject field becomes a pointer
 * {"__type":"Pointer","className":..,"objectId":..}, a BmobDate {"__type":"Date","iso":..},
 * arrays and lists JSON arrays, BmobFile/BmobRelation/BmobPointer JSON objects of their fields.
 */
final class RowCodec {
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    private RowCodec() {
    }

    static String tableOf(Class<?> type) {
        if (BmobUser.class.isAssignableFrom(type)) {
            return LocalStore.USER_TABLE;
        }
        if (BmobInstallation.class.isAssignableFrom(type)) {
            return LocalStore.INSTALLATION_TABLE;
        }
        if (BmobRole.class.isAssignableFrom(type)) {
            return "_Role";
        }
        return type.getSimpleName();
    }

    /** The column fields of a class, below BmobObject (or Object); a subclass field hides one above. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            Set<String> names = new HashSet<String>();
            for (Class<?> c = type; c != null && c != BmobObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || !names.add(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fields = Collections.unmodifiableList(fields);
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field from any value the codec knows (e.g. a List into a String[] field). */
    static void assign(Object object, Field field, Object value) {
        set(object, field, decode(encode(value), field.getGenericType()));
    }

    /** Sets a decoded value; null leaves a primitive field as it is. */
    private static void set(Object object, Field field, Object decoded) {
        if (decoded == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(object, decoded);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class given as type argument to base by the listener's class, or null. */
    static Class<?> typeArgument(Object listener, Class<?> base) {
        for (Class<?> c = listener.getClass(); c != null && c != base; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == base) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                return argument instanceof Class || argument instanceof ParameterizedType ? rawClass(argument) : null;
            }
        }
        return null;
    }

    // ---- Java to JSON ----

    /** The JSON form of a value, or null for null (and for a pointer to an unsaved object). */
    static Object encode(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Number
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof BmobObject) {
            BmobObject object = (BmobObject) value;
            return object.rawObjectId() == null ? null : pointer(object.table(), object.rawObjectId());
        }
        if (value instanceof BmobDate) {
            return put(put(new JSONObject(), "__type", "Date"), "iso", value.toString());
        }
        if (value instanceof Date) {
            return put(put(new JSONObject(), "__type", "Date"), "iso", format((Date) value));
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = encode(Array.get(value, i));
                array.put(item == null ? JSONObject.NULL : item);
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                Object item = encode(element);
                array.put(item == null ? JSONObject.NULL : item);
            }
            return array;
        }
        JSONObject object = new JSONObject();
        String type = value instanceof BmobFile ? "File" : value instanceof BmobPointer ? "Pointer"
                : value instanceof BmobRelation ? "Relation" : null;
        if (type != null) {
            put(object, "__type", type);
        }
        for (Field field : fields(value.getClass())) {
            Object item = encode(read(field, value));
            if (item != null) {
                put(object, field.getName(), item);
            }
        }
        return object;
    }

    static JSONObject pointer(String className, String objectId) {
        return put(put(put(new JSONObject(), "__type", "Pointer"), "className", className), "objectId", objectId);
    }

    /** A stored value as conditions and sorting see it: a pointer as its objectId, a date as its text. */
    static Object plain(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            String type = object.optString("__type");
            if (type.equals("Pointer")) {
                return object.optString("objectId", null);
            }
            if (type.equals("Date")) {
                return object.optString("iso", null);
            }
        }
        return json;
    }

    /** Text to compare encoded values by (null for null). */
    static String jsonText(Object encoded) {
        if (encoded == null || encoded == JSONObject.NULL) {
            return null;
        }
        return encoded instanceof String ? JSONObject.quote((String) encoded) : String.valueOf(encoded);
    }

    /** Each column field's current encoded text: what an update compares against. */
    static Map<String, String> snapshot(BmobObject object) {
        Map<String, String> snapshot = new HashMap<String, String>();
        for (Field field : fields(object.getClass())) {
            snapshot.put(field.getName(), jsonText(encode(read(field, object))));
        }
        return snapshot;
    }

    // ---- JSON to Java ----

    /**
     * An object of the given class from a row; a pointer gives an instance carrying only its
     * objectId. The object remembers what it was loaded with (see BmobObject.update).
     */
    static <T> T decodeRow(JSONObject row, Class<T> type, String table) {
        T instance = newInstance(type);
        BmobObject object = (BmobObject) instance;
        object.loaded(table, row);
        for (Field field : fields(type)) {
            if (row.has(field.getName())) {
                set(instance, field, decode(row.opt(field.getName()), field.getGenericType()));
            }
        }
        object.remember();
        return instance;
    }

    static Object decode(Object json, Type type) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == int.class || raw == Integer.class) {
            return number(json).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return number(json).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return number(json).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return number(json).floatValue();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
        }
        if (raw == Number.class) {
            return number(json);
        }
        if (raw == BmobDate.class) {
            return new BmobDate(parse(String.valueOf(plain(json))));
        }
        if (raw.isArray() && json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Type component = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            Object result = Array.newInstance(rawClass(component), array.length());
            for (int i = 0; i < array.length(); i++) {
                Object item = decode(array.opt(i), component);
                if (item != null) {
                    Array.set(result, i, item);
                }
            }
            return result;
        }
        if (raw.isAssignableFrom(ArrayList.class) && json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Type element = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.opt(i), element));
            }
            return list;
        }
        if (BmobObject.class.isAssignableFrom(raw) && json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            return decodeRow(object, raw, object.optString("className", tableOf(raw)));
        }
        if (raw.isInstance(json)) {
            return json;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Object instance = newInstance(raw);
            for (Field field : fields(raw)) {
                if (object.has(field.getName())) {
                    set(instance, field, decode(object.opt(field.getName()), field.getGenericType()));
                }
            }
            return instance;
        }
        return null;
    }

    static Date parse(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Number number(Object json) {
        return json instanceof Number ? (Number) json : Double.valueOf(json.toString());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName() + " (needs a no-argument constructor)", e);
        }
    }
}
