/*
 * Starts the game and hands files to an installed BlockLauncher through explicit intents.
 * Installed packages are checked in a fixed order of preference: the pro launcher, then the free
 * launcher, then the game itself for launching only. Imports of patches, skins, texture packs and
 * scripts go through Import, which targets the import activity in whichever launcher is found. set
 * and delete dispatch on a type string. Texture packs and deletions go through ScriptAction rather
 * than an intent. When no suitable package is installed, the launch and import methods throw
 * ExecutionException for the caller to report.
 */
package plus.mcpe.mcpe_plus.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.R;

public class BlockLauncher {
    private static final String ACTION_IMPORT_PATCH = Intent.CATEGORY_DEFAULT;
    private static final String ACTION_SET_SKIN = "net.zhuoweizhang.mcpelauncher.action.SET_SKIN";
    private static final String ACTION_SET_TEXTUREPACK = "net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK";
    private static final String ACTION_IMPORT_SCRIPT = "net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT";

    private static final String CLASS_PATCH = "net.zhuoweizhang.mcpelauncher.api.ImportPatchActivity";
    private static final String CLASS_SKIN = "net.zhuoweizhang.mcpelauncher.api.ImportSkinActivity";
    private static final String CLASS_TEX = "net.zhuoweizhang.mcpelauncher.api.ImportTexturepackActivity";
    private static final String CLASS_SCRIPT = "net.zhuoweizhang.mcpelauncher.api.ImportScriptActivity";

    public static final String LAUNCHER_PRO = "net.zhuoweizhang.mcpelauncher.pro";
    private static final String LAUNCHER_PRO_ACTIVITY = "net.zhuoweizhang.mcpelauncher.pro.LauncherProActivity";

    public static final String MCPE = "com.mojang.minecraftpe";
    private static final String MCPE_ACTIVITY = "com.mojang.minecraftpe.MainActivity";

    public static final String LAUNCHER = "net.zhuoweizhang.mcpelauncher";
    private static final String LAUNCHER_ACTIVITY = "net.zhuoweizhang.mcpelauncher.LauncherAppActivity";

    /**
     * 检查一个APP是否已安装
     *
     * @param context     Context
     * @param packageName String
     */
    public static boolean checkPackageName(Context context, String packageName) {
        PackageManager pm;
        PackageInfo info;
        try {
            pm = context.getPackageManager();
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        return info != null;
    }

    /**
     * 启动启动器和游戏
     *
     * @param ac Activity
     */

    public static void launch(Activity ac) throws ExecutionException {
        Intent MCPEIntent = new Intent();
        MCPEIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName name = null;
        if (checkPackageName(ac, LAUNCHER_PRO))
            name = new ComponentName(LAUNCHER_PRO, LAUNCHER_PRO_ACTIVITY);
        else if (checkPackageName(ac, LAUNCHER))
            name = new ComponentName(LAUNCHER, LAUNCHER_ACTIVITY);
        else if (checkPackageName(ac, MCPE))
            name = new  ComponentName(MCPE, MCPE_ACTIVITY);
        // Neither launcher nor game is installed, so the caller gets an ExecutionException instead
        // of a failed startActivity.
        if (name == null ) throw new ExecutionException(new Exception());
        MCPEIntent.setComponent(name);
        ac.startActivity(MCPEIntent);
        // The success toast is shown right after the start request; startActivity throws before
        // reaching it if the component cannot be found.
        Toast.makeText(ac, R.string.start_game_ok, Toast.LENGTH_LONG).show();
        return;
    }

    /**
     * Builds an intent with the given action aimed at the CLASS activity inside the pro launcher
     * if installed, otherwise inside the free launcher, and passes the file as the intent data.
     */
    private static void Import(Activity ac, String ACTION, String type, Uri uri, String CLASS) throws ExecutionException {
        Intent intent = null;
        if (checkPackageName(ac, LAUNCHER_PRO)) {
            intent = new Intent(ACTION);
            intent.setClassName(LAUNCHER_PRO, CLASS);
        } else if (checkPackageName(ac, LAUNCHER)) {
            intent = new Intent(ACTION);
            intent.setClassName(LAUNCHER, CLASS);
        }
        if (intent == null) {
            throw new ExecutionException(new Exception("BlockLauncher Is Not Installed!"));
        }
        intent.setData(uri);
        ac.startActivity(intent);
    }

    public static void importPatch(Activity ac, Uri uri) throws ExecutionException {
        Import(ac, ACTION_IMPORT_PATCH, "*/*", uri, CLASS_PATCH);
    }

    public static void setSkin(Activity ac, Uri uri) throws ExecutionException {
        Import(ac, ACTION_SET_SKIN, "image/png", uri, CLASS_SKIN);
    }

    public static void setTexturePack(Activity ac, Uri uri) throws ExecutionException {
        Import(ac, ACTION_SET_TEXTUREPACK, "*/*", uri, CLASS_TEX);
    }

    public static void importScript(Activity ac, Uri uri) throws ExecutionException {
        Import(ac, ACTION_IMPORT_SCRIPT, "*/*", uri, CLASS_SCRIPT);
    }

    public static void installAddon(Activity ac, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("application/vnd.android.package-archive");
        intent.setData(Uri.fromFile(new File(uri.getPath())));
        ac.startActivity(intent);
    }

    /**
     * Routes a downloaded item to the right install path by type. Texture packs are queued through
     * ScriptAction with a flag telling whether the pro launcher is present, and types not listed
     * here do nothing.
     */
    public static void set(Activity ac, String type, Uri uri) throws JSONException, IOException, ExecutionException {
        switch (type) {
            case "texture":
                new ScriptAction().addTextureToLoad(uri.getPath(),checkPackageName(ac, LAUNCHER_PRO)).commit();
                break;
            case "script":
                importScript(ac, uri);
                break;
            case "patch":
                importPatch(ac, uri);
                break;
            case "skin":
                setSkin(ac, uri);
                break;
            case "apk":
                installAddon(ac, uri);
                break;
        }
    }

    /**
     * 删除一个单位
     *
     * @param ac   Activity
     * @param type String
     * @param uri  Uri
     * @throws IOException IOException
     */
    public static void delete(Activity ac, String type, Uri uri) throws JSONException, IOException, ExecutionException {
        String url = uri.toString();
        switch (type) {
            case "texture":
                new ScriptAction().addTextureToDelete(url, checkPackageName(ac,LAUNCHER_PRO)).commit();
                break;
            case "patch":
                new ScriptAction().addJStoDelete(url.substring(url.lastIndexOf("/")), checkPackageName(ac, LAUNCHER_PRO)).commit();
                break;
            case "script":
                new ScriptAction().addJStoDelete(url.substring(url.lastIndexOf("/")), checkPackageName(ac, LAUNCHER_PRO)).commit();
                break;
            case "skin":
        }
    }

    /**
     * True when either launcher package is installed; the game alone is not enough here.
     */
    public static boolean checkAndDownload(final Activity ac) {
        return checkPackageName(ac, LAUNCHER) || checkPackageName(ac, LAUNCHER_PRO);
    }
}
