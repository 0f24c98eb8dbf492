// Stand-in for the Cocos2d-x engine's activity: loads the game's native library and shows the
// view from onCreateView; no renderer runs, so the game's thread is the main thread's queue.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity
{
	private final Handler glThread = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			Bundle metaData = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			System.loadLibrary(metaData.getString("android.app.lib_name"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView()
	{
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable)
	{
		// Main looper here; Cocos2d-x queues it for the GL thread.
		glThread.post(runnable);
	}
}
