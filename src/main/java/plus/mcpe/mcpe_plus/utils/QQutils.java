/*
 * Small helpers that open chat screens in an external messaging app and copy text to the
 * clipboard. Each jump method first uses checkApkExist to confirm the app's package is installed.
 * It then starts a VIEW intent on a custom-scheme URI carrying the number or group id. If the
 * package is missing, it shows a short toast instead.
 */
package plus.mcpe.mcpe_plus.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import plus.mcpe.mcpe_plus.R;

public class QQutils {

	/**
	 * Null or empty names return false without a lookup. Otherwise the result is whether the
	 * package manager knows the name, and the flag also matches packages uninstalled with their
	 * data kept.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		boolean res = false;
		if (packageName == null || "".equals(packageName)) return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			res = true;
		} catch (PackageManager.NameNotFoundException e) {
			res = false;
		}
		return res;
	}

	public static void jumpqq(Context mContext, String number) {
		//判断是否安装QQ
		if(checkApkExist(mContext,"com.tencent.mobileqq")){
			mContext.startActivity(
					new Intent("android.intent.action.VIEW", Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="+number+"&version=1")));
		}else{
			Toast.makeText(mContext, "本机未安装QQ应用" ,Toast.LENGTH_SHORT).show();
		}
	}

	public static void jumpqqgroup(Context mContext, String uid) {
		if(checkApkExist(mContext,"com.tencent.mobileqq")){
			mContext.startActivity(
					new Intent("android.intent.action.VIEW", Uri.parse("mqqwpa://im/chat?chat_type=group&uin="+uid+"&version=1")));
		}else{
			Toast.makeText(mContext, "本机未安装QQ应用" ,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the legacy android.content.ClipboardManager setText, then confirms with a long toast.
	 */
	public static void copy(Context context, String text) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(text);
		Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
	}
}
