/*
 * Application subclass that logs start-up after BaseApplication's onCreate and otherwise defers to
 * it.
 */
package com.pridetra;

import android.content.Context;
import android.util.Log;

public class MyApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("debug", "Start Application");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
}
