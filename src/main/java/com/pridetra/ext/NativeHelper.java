/*
 * Static helpers that reach the app through CommonActivity.getContext(), so every method that uses
 * getContext() needs that context in place before it is called. They log under one tag, read
 * manifest meta-data, package versions, resource ids and the game's saved values, and gather
 * device, account and network fields for the system-info JSON. getIMEI, getMacAddress,
 * getMailAddress, getSimType and getWifiApnName turn a thrown exception into "" after logging it.
 * getVersionCode and getVersionName instead pass NameNotFoundException to the caller. strSysInfo
 * and the three sys fields are shared static state; checkSys fills the sys fields.
 */
package com.pridetra.ext;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridetra.CommonActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for the activity and the game: logging, meta-data, saved values, and the system
 * information that CommonActivity collects.
 */
public class NativeHelper
{
	/**
	 * Both log overloads write under this tag, and AppMainUITest reads the "debug" log to check
	 * SDK init and caught errors.
	 */
	private static final String TAG = "debug";

	// the system-info JSON for the game's JS
	public static String strSysInfo = null;
	/**
	 * These three stay "" until checkSys copies the Build values into them.
	 */
	public static String sysFINGERPRINT = "";
	public static String sysMODEL = "";
	public static String sysPRODUCT = "";

	private static Context getContext()
	{
		return CommonActivity.getContext();
	}

	public static void log(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void log(Exception e)
	{
		Log.e(TAG, e.toString(), e);
	}

	/**
	 * Ends the other running processes of this package, never our own.
	 */
	public static void killOtherApp(Context context, String packageName)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can give null, and there is then nothing to end.
		if (processes == null)
		{
			return;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes)
		{
			// A process counts as ours when its name is the package itself or the package plus a
			// colon suffix: "com.pridetra:push" matches, but "com.pridetra.other" does not,
			// because the colon is required.
			boolean ours = packageName.equals(info.processName)
					|| (info.processName != null && info.processName.startsWith(packageName + ":"));
			// The own pid is skipped, so the calling process survives while its sibling processes
			// are ended.
			if (ours && info.pid != Process.myPid())
			{
				Process.killProcess(info.pid);
			}
		}
	}

	/**
	 * The application meta-data value as a String, null when absent.
	 */
	public static String getMetaData(String key)
	{
		try
		{
			Context context = getContext();
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares no meta-data at all. String.valueOf
			// turns a non-string value into text, so an integer 5 gives "5".
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? null : String.valueOf(value);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			log(e);
			return null;
		}
	}

	/**
	 * The value the game saved under key with Cocos2d-x's UserDefault, "" when none.
	 */
	public static String getValue(String key)
	{
		// A missing key gives "" rather than null, so a caller cannot tell a saved empty value
		// from no value.
		return getContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, "");
	}

	public static int getResId(String packageName, String type, String name)
	{
		// Resources.getIdentifier answers 0 when no resource of that name and type exists, so
		// callers must check for 0 before using the id.
		return getContext().getResources().getIdentifier(name, type, packageName);
	}

	public static void checkSys()
	{
		sysFINGERPRINT = Build.FINGERPRINT;
		sysMODEL = Build.MODEL;
		sysPRODUCT = Build.PRODUCT;
	}

	public static int getVersionCode() throws PackageManager.NameNotFoundException
	{
		// This throws instead of defaulting, unlike getMetaData, so the caller decides what an
		// unknown package means.
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
	}

	public static String getVersionName() throws PackageManager.NameNotFoundException
	{
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
	}

	public static String getDeviceName()
	{
		return Build.DEVICE;
	}

	public static String getDeviceVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getCountry()
	{
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	// The device fields below answer "" where the device refuses or has none.

	public static String getIMEI()
	{
		try
		{
			// getDeviceId throws SecurityException without the phone-state permission; the catch
			// turns that into "".
			return text(getTelephonyManager().getDeviceId());
		}
		catch (Exception e)
		{
			log(e);
			return "";
		}
	}

	public static String getAndroidId()
	{
		return text(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String getMacAddress()
	{
		try
		{
			return text(getWifiManager().getConnectionInfo().getMacAddress());
		}
		catch (Exception e)
		{
			log(e);
			return "";
		}
	}

	public static String getMailAddress()
	{
		try
		{
			// The first account whose name contains "@" wins, in the order AccountManager lists
			// them; without one the method falls through to "".
			for (Account account : AccountManager.get(getContext()).getAccounts())
			{
				if (account.name != null && account.name.contains("@"))
				{
					return account.name;
				}
			}
		}
		catch (Exception e)
		{
			log(e);
		}
		return "";
	}

	public static String getSimType()
	{
		try
		{
			return text(getTelephonyManager().getSimOperator());
		}
		catch (Exception e)
		{
			log(e);
			return "";
		}
	}

	/**
	 * The SSID on Wi-Fi, else the mobile network's extra info.
	 */
	public static String getWifiApnName()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null)
			{
				return "";
			}
			// On Wi-Fi the SSID comes from the current connection; on every other network type the
			// NetworkInfo extra info is used.
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return text(getWifiManager().getConnectionInfo().getSSID());
			}
			return text(info.getExtraInfo());
		}
		catch (Exception e)
		{
			log(e);
			return "";
		}
	}

	/**
	 * A folder for cached images under the external cache dir (the cache dir when there is none),
	 * made when missing.
	 */
	public static String getImageCachePath()
	{
		// getExternalCacheDir gives null when shared storage is not available, hence the fall back
		// to internal cache.
		File dir = getContext().getExternalCacheDir();
		if (dir == null)
		{
			dir = getContext().getCacheDir();
		}
		File images = new File(dir, "images");
		// mkdirs also creates any missing parents and does nothing when the folder already exists.
		images.mkdirs();
		return images.getAbsolutePath();
	}

	private static TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static WifiManager getWifiManager()
	{
		// The WifiManager is taken from the application context, which holds no reference to an
		// activity.
		return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}
}
