/*
 * Static helpers used across the app: rounding and human-readable byte sizes, dotted version
 * comparison, debug-build detection, a background lookup of a remote file's length, copy-based
 * remove and insert on org.json arrays, reflective field reads, relative date text and clipboard
 * copying. AsyncValue is the callback shape shared by the asynchronous helpers, and toBmobUpdate
 * adapts it to the Bmob SDK's update listener.
 */
package plus.mcpe.mcpe_plus.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import plus.mcpe.mcpe_plus.R;

public class OtherUtils {
    private final static long gigabyteSize = 1024 * 1024 * 1024;
    private final static long megabyteSize = 1024 * 1024;
    private final static long kilobyteSize = 1024;
    private final static String gigabyteSuffix = "G";
    private final static String megabyteSuffix = "M";
    private final static long byteSize = 1;
    private final static String kilobyteSuffix = "K";
    private final static String byteSuffix = "B";
    /**
     * Theme resources picked by position: 0 for the default theme, 1 for the dark one.
     */
    public static final int[] themes = new int[]{
            R.style.AppTheme,
            R.style.DarkTheme
    };

    /**
     * No-op callback for callers that want to ignore a Boolean result or error.
     */
    public static AsyncValue<Boolean> emptyAsyncValue = new AsyncValue<Boolean>() {
        @Override
        public void get(Boolean value) {
        }

        @Override
        public void error(Throwable e) {
        }
    };

    public static float round(float f, int n) {
        // BigDecimal is built from the exact binary value and ties round toward zero: 1.125 is
        // exact in binary, so round(1.125, 2) gives 1.12.
        BigDecimal bd = new BigDecimal(f).setScale(n, BigDecimal.ROUND_HALF_DOWN);
        return Float.parseFloat(bd.toString());
    }

    public static double round(double d, int n) {
        BigDecimal bd = new BigDecimal(d).setScale(n, BigDecimal.ROUND_HALF_DOWN);
        return Double.parseDouble(bd.toString());
    }

    public static String len2Str(long len) {
        // Each threshold is strict, so exactly 1024 prints as 1024B and 1048576 as 1024.0K, while
        // 1536 gives 1.5K.
        return len > gigabyteSize ? round(len * 1d / gigabyteSize, 2) + gigabyteSuffix :
                len > megabyteSize ? round(len * 1d / megabyteSize, 2) + megabyteSuffix :
                        len > kilobyteSize ? round(len * 1d / kilobyteSize, 2) + kilobyteSuffix :
                                len + byteSuffix;
    }

    public static boolean compareVersion(String version1, String version2) {
        // Splitting on any non-digit turns 1.10 into [1, 10]; parts are compared as numbers, so
        // 1.10 against 1.9 returns true.
        String[] arr1 = version1.split("\\D");
        String[] arr2 = version2.split("\\D");
        try {
            for (int i = 0; i < arr1.length && i < arr2.length; i++) {
                int code1 = Integer.parseInt(arr1[i]);
                int code2 = Integer.parseInt(arr2[i]);
                if (code1 > code2) {
                    return true;
                } else if (code1 < code2) return false;
            }
        } catch (Exception ignore) {
        }
        // Also true when all compared parts are equal, when one version has extra parts (1.2
        // against 1.2.1), or when a part is not a number, such as the empty leading part of v1.2.
        return true;
    }

    public interface AsyncValue<T> {
        void get(T value);

        void error(Throwable e);
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Reads the FLAG_DEBUGGABLE bit from the application's manifest flags.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void getNetworkFileLength(final String url, final AsyncValue<Integer> value) {
        // An empty or null url reports 0 at once on the caller's thread; otherwise the callback
        // runs on the new background thread.
        if (TextUtils.isEmpty(url)) value.get(0);
        else new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection urlcon;
                    urlcon = (HttpURLConnection) new URL(url).openConnection();
                    // HttpURLConnection gives -1 here when the server sends no length.
                    int fileLength = urlcon.getContentLength();

                    value.get(fileLength);
                } catch (IOException e) {
                    value.error(e);
                }
            }
        }).start();
    }

    /**
     * Builds a new array and leaves the argument unchanged: elements before position keep their
     * index and later ones move down by one, so removing 1 from [a, b, c] yields [a, c].
     */
    public static JSONArray JSONArray_remove(JSONArray jsonArray, int position) throws JSONException {
        JSONArray mJsonArray = new JSONArray();
        for (int i = 0; i < position; i++)
            try {
                mJsonArray.put(i, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        for (int i = position + 1; i < jsonArray.length(); i++)
            try {
                mJsonArray.put(i - 1, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        return mJsonArray;
    }

    public static JSONArray JSONArray_remove(JSONArray jsonArray, Object data) throws JSONException {
        JSONArray mJsonArray = new JSONArray();
        int i = 0;
        // Stops at the first element equal to data, so only that one is dropped: removing a from
        // [a, b, a] yields [b, a].
        for (i = 0; i < jsonArray.length() && !jsonArray.opt(i).equals(data); i++)
            try {
                mJsonArray.put(i, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        // i now points at the matching element, which is skipped, or past the end when none matches
        for (i = i + 1; i < jsonArray.length(); i++)
            try {
                mJsonArray.put(i - 1, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        return mJsonArray;
    }

    /**
     * Elements from position on move up by one around the new object: inserting x at 1 into [a, b]
     * gives [a, x, b].
     */
    public static JSONArray JSONArray_insert(JSONArray jsonArray, int position, Object object) {
        JSONArray mJsonArray = new JSONArray();
        for (int i = 0; i < position; i++)
            try {
                mJsonArray.put(i, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        try {
            mJsonArray.put(position, object);
        } catch (JSONException ignored) {
        }
        for (int i = position; i < jsonArray.length(); i++)
            try {
                mJsonArray.put(i + 1, jsonArray.get(i));
            } catch (JSONException ignored) {
            }
        return mJsonArray;
    }

    public static boolean contain(String[] arr, String value) {
        // A null array, a null value and null entries never match.
        if (arr == null || value == null) return false;
        for (int i = 0; i < arr.length; i++)
            if (arr[i] != null && arr[i].equals(value))
                return true;
        return false;
    }

    public static Object getFieldValue(Object object, Class fieldClass, String fieldName) {
        try {
            Field field;
            // getDeclaredField searches only fieldClass itself, not its superclasses; a missing
            // field and a field holding null both return null.
            field = fieldClass.getDeclaredField(fieldName);
            field.setAccessible(true);

            return  field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static UpdateListener toBmobUpdate(final AsyncValue<Boolean> listener) {
        return new UpdateListener() {
            @Override
            public void done(BmobException e) {
                // A null exception means the Bmob update succeeded.
                if (e == null) listener.get(true);
                else listener.error(e);
            }
        };
    }

    public static String getDateRelative(Context context, Date date) {
        DateFormat format = new SimpleDateFormat(context.getString(R.string.dateformat));
        long relative = new Date().getTime() - date.getTime();
        // Under a minute gives seconds, under an hour minutes, under 172800000 ms (48 hours)
        // hours, otherwise the formatted date; 90 minutes ago gives 1 plus the hour string, and a
        // future date gives negative seconds.
        return relative < DateUtils.MINUTE_IN_MILLIS ? (int) (relative / 1000) + context.getString(R.string.second) :
                relative < DateUtils.HOUR_IN_MILLIS ? (int) (relative / 1000 / 60) + context.getString(R.string.minute) :
                        relative < 172800000 ? (int) (relative / 1000 / 60 / 60) + context.getString(R.string.hour) :
                                format.format(date);
    }

    public static void copy(Context context, String str) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(str);
        Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
    }
}
