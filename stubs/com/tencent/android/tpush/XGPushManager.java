// Stand-in for Tencent XG push's manager: keeps the activity that is in front.
package com.tencent.android.tpush;

import android.app.Activity;

public class XGPushManager
{
	private static Activity front = null;

	public static void onActivityStarted(Activity activity)
	{
		front = activity;
	}

	public static void onActivityStoped(Activity activity)
	{
		if (front == activity)
		{
			front = null;
		}
	}
}
