package com.pridetra.ext;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridetra.CommonActivity;

/**
 * Main-thread handler that hands posted message codes and their data to the running activity.
 */
public class InvokeHandler extends Handler
{
	// set by the game before it asks for a head photo
	public static String upLoadHeadImageUrl = null;
	public static String upLoadHeadImageAuth = null;

	public InvokeHandler()
	{
		// Bound to the main looper so that messages posted from the game's thread are handled on
		// the UI thread, whichever thread builds the handler.
		super(Looper.getMainLooper());
	}

	/**
	 * Called by the game's JS to post a message code with its two strings to the activity.
	 */
	public static void postMessage(int msgCode, String msg1, String msg2)
	{
		// obtainMessage makes theMsgHandler the target, so sendToTarget posts it there.
		Message msg = CommonActivity.theMsgHandler.obtainMessage(msgCode);
		msg.getData().putString("msg1", msg1);
		msg.getData().putString("msg2", msg2);
		msg.sendToTarget();
	}

	@Override
	public void handleMessage(Message msg)
	{
		CommonActivity activity = CommonActivity.getInstance();
		// A message that arrives when no activity is running is dropped.
		if (activity != null)
		{
			activity.handleMessage(msg.what, msg.getData());
		}
	}
}
