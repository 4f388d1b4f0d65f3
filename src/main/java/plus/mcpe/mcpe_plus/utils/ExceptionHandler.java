/*
 * Catches uncaught exceptions for the whole process and turns each one into either a restart or a
 * repeated-crash notice. One file in the app cache directory carries state from a crash to the
 * next launch. After init installs the handler, a first crash writes the stack trace to that file,
 * relaunches the launch activity and kills the process. showCrash, called on the next start,
 * offers the saved trace in a dialog and deletes the file. A crash while the file still exists
 * copies the trace to the clipboard, posts a notification opening the app's settings page, and
 * kills the process without relaunch.
 */
package plus.mcpe.mcpe_plus.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.R;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Built when the handler is constructed, so MainApplication.getInstance() must already return
     * the application by then.
     */
    private File log = new File(MainApplication.getInstance().getCacheDir(), "Crash Log");

    public void init() {
        // Replaces the default handler used by every thread that has none of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void showCrash(final Context context) {
        String str = null;
        try {
            str = PackUtils.readtext(log.getPath());
        } catch (IOException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
        // A missing or unreadable log (the toast case) ends up as an empty string, which skips the
        // dialog.
        if (str == null) str = "";
        if (str.length() > 0) {
            // Final copy so the click listener can still put the text on the clipboard after the
            // file is deleted below.
            final String s = str;
            AlertDialog dia = new AlertDialog.Builder(context)
                    .setTitle(R.string.crash_detected)
                    .setIcon(R.mipmap.ic_warning_black_48dp)
                    .setPositiveButton(R.string.copy_crash_log, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            manager.setText(s);
                            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.ignore, null)
                    .create();
            dia.show();
        }

        // Runs whether or not a dialog was shown, so each log is consumed once; a log left in
        // place would send the next crash down the repeated-crash branch.
        PackUtils.deleteFile(log);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Context mContext = MainApplication.getInstance();
        throwable.printStackTrace();
        // If the cache directory is missing and cannot be created, neither branch runs and the
        // process is not killed here.
        if (log.getParentFile().exists() || log.getParentFile().mkdirs()) {
            // A directory at the log path is removed so that the exists check below only sees a
            // crash log file.
            if (log.isDirectory()) log.delete();
            // A log still present means showCrash has not run since the previous crash, so the app
            // is treated as crashing on start and is not relaunched.
            if (log.exists()) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setText(stringWriter.toString());
                printWriter.close();
                try {
                    stringWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
                Notification notification = new Notification.Builder(mContext)
                        .setAutoCancel(true)
                        .setTicker(mContext.getString(R.string.always_crash_title))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentText(mContext.getString(R.string.always_crash))
                        .setContentIntent(pi)
                        .setSmallIcon(R.mipmap.ic_warning_white_48dp)
                        .setWhen(System.currentTimeMillis())
                        .getNotification();
                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 234 makes a later repeated crash replace this notification instead
                // of adding another.
                mNotificationManager.notify(234, notification);
                Process.killProcess(Process.myPid());
            } else {
                try {
                    // A failure to open the file is ignored, so the relaunch still happens but no
                    // dialog follows on the next start.
                    PrintWriter printWriter = new PrintWriter(log);
                    throwable.printStackTrace(printWriter);
                    printWriter.close();
                } catch (FileNotFoundException ignored) {
                }
                Log.e("Crash!", "Crash!", throwable);
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                // NEW_TASK is needed because the start comes from the application context;
                // CLEAR_TASK drops the crashed activity stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        }
    }
}
