/*
 * Main game activity that owns one AliSdk and routes host messages to it. onCreate wires the
 * activity, starts the network check and SDK init with the launching intent's data string, then
 * registers the SDK receiver; handleMessage turns message codes into exit, login, server-login and
 * payment calls. Each SDK step is skipped when the base class marked this instance as a duplicate
 * through mRepeatCreate.
 */
package com.pridetra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pridetra.ext.NativeHelper;

public class AppMainUI extends CommonActivity
{
	private AliSdk theAliSdk= new AliSdk();
	private String theSessionId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NativeHelper.log( "new AppMainUI" );
		// Runs for duplicates too, before the duplicate check.
		theAliSdk.setActivity(this);
		// A duplicate instance closes itself and leaves the SDK to the running one.
		if (!mRepeatCreate)
		{
			theAliSdk.ucNetworkAndInitUCGameSDK(getPullupInfo(getIntent()));
			theAliSdk.registerSDKEventReceiver();
		}

	}

	private String getPullupInfo(Intent intent)
	{
		// The intent's data URI as text, or null with no intent or no data; passed to the SDK as
		// pullup_info.
		return intent == null ? null : intent.getDataString();
	}

	public static AppMainUI getInstance()
	{
		// Null when no first instance is recorded, after its onDestroy, or once the weak reference
		// is cleared.
		return (AppMainUI) CommonActivity.getInstance();
	}
	
	@Override
	public void initSDK(String strSessionId, String strServerId)
	{
		super.initSDK(strSessionId, strServerId);
		
		// The literal string undefined is rejected like null, leaving theSessionId at its previous
		// value.
		if (strSessionId != null && !strSessionId.equals("undefined"))
		{
			theSessionId = strSessionId;
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("debug", "----------------AppMainUI.onResume-----------------");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("debug", "----------------AppMainUI.onPause-----------------");
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("debug", "----------------AppMainUI.onDestroy-----------------");
		super.onDestroy();
		// Unregisters only for the instance that registered in onCreate.
		if (!mRepeatCreate)
		{
			theAliSdk.onDestroy();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result restarts the SDK network check and init, not only the settings
        // request. Photo results are then handled by the base class.
        if (!mRepeatCreate)
        {
            theAliSdk.ucNetworkAndInitUCGameSDK(null);
            Log.d("debug", "onActivityResult, request:" + requestCode + ", result:" + resultCode);
            Log.d("debug", "At last, call Activity.onActivityResult with " + requestCode );
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	Log.d("debug", "----------------AppMainUI.onNewIntent-----------------");
    	super.onNewIntent(intent);

	    if (!mRepeatCreate)
        {
            setIntent(intent);
        }
    }
	
	@Override
	public void handleMessage(int msgCode, Bundle msg)
	{
		try
		{
			// 3 exits the SDK, 2001 calls ucSdkLogin, 2002 passes msg1 to realUcSdkLogin, 2500
			// passes msg1 and msg2 to startPay; other codes do nothing. Exceptions from any branch
			// are logged below.
			if (msgCode == 3)
			{
				theAliSdk.exit();

			}
			else if (msgCode == 2001)
			{
				theAliSdk.ucSdkLogin();
			}
			else if (msgCode == 2002)
			{

				String msg1 = msg.getString("msg1");
				theAliSdk.realUcSdkLogin(msg1);

			}
			else if (msgCode == 2500)
			{
				String msg1 = msg.getString("msg1");
				String msg2 = msg.getString("msg2");

				theAliSdk.startPay(this, msg1, msg2);
			}
		}
		catch(Exception e)
		{
			NativeHelper.log(e);
		}
	}
}
