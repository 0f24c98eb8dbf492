// Stand-in for Tencent XG push's configuration: keeps the debug flag, access id and key, and the
// device token in SharedPreferences of its own. Nothing registers for a token here.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig
{
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("XGPushConfig", Context.MODE_PRIVATE);
	}

	public static void enableDebug(Context context, boolean debug)
	{
		prefs(context).edit().putBoolean("debug", debug).apply();
	}

	public static void setAccessId(Context context, long accessId)
	{
		prefs(context).edit().putLong("accessId", accessId).apply();
	}

	public static void setAccessKey(Context context, String accessKey)
	{
		prefs(context).edit().putString("accessKey", accessKey).apply();
	}

	public static String getToken(Context context)
	{
		return prefs(context).getString("token", "");
	}
}
