package plus.mcpe.mcpe_plus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state and transfers.
 */
public class NetworkUtils {

    public static boolean isNetworkAvaliable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Saves url into file. With async the transfer runs on a new thread; otherwise it returns once
     * the file is written. The callback, if any, gets the file or the error.
     */
    public static void download(final String url, final File file, boolean async, final OtherUtils.AsyncValue<File> callback) {
        Runnable transfer = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    out.close();
                    in.close();
                    if (callback != null) callback.get(file);
                } catch (IOException e) {
                    if (callback != null) callback.error(e);
                }
            }
        };
        if (async) new Thread(transfer).start();
        else transfer.run();
    }

    /**
     * Offers the file to other apps through the system chooser.
     */
    public static void shareFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
