/*
 * Base Cocos2d-x activity. On creation it checks whether this instance was merely brought to
 * front; if not, it records itself as the singleton, keeps the screen on, prepares XGPush and
 * builds a JSON device description into NativeHelper.strSysInfo. The mRepeatCreate flag set there
 * gates the push lifecycle calls, activity-result handling and process teardown in later
 * callbacks. Photo flow: a camera or gallery result goes to the system crop activity, whose bitmap
 * is JPEG-compressed, Base64-encoded and passed to native code through submitUserHead.
 */
package com.pridetra;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.pridetra.ext.InvokeHandler;
import com.pridetra.ext.NativeHelper;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class CommonActivity extends Cocos2dxActivity
{
	/**
	 * Static and shared across instances; AliSdk also posts its runnables and messages here.
	 */
	final static public InvokeHandler theMsgHandler = new InvokeHandler();
    /**
     * Weak so it never keeps a destroyed activity alive; only the first instance sets it and its
     * onDestroy clears it.
     */
    private static WeakReference<CommonActivity> self = null;
    /**
     * Application context, set only by the first instance; null before that.
     */
    private static Context context=null;

	/**
	 * Read once during onCreate; only a non-empty token is copied into the system info.
	 */
	public String tokenXGPush = "";
	public boolean isXGPushRegisted = false;

	// flag: repeat created or not
	protected boolean mRepeatCreate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NativeHelper.log( "new CommonActivity" );

        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT marks this instance as a duplicate: it
        // finishes at once, skips all setup, and subclasses check mRepeatCreate before their own
        // work.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
			// Another Activity is already running, close immediately.
			mRepeatCreate = true;
			finish();
		}
		else
		{
			context=getApplicationContext();
			NativeHelper.killOtherApp(this,getPackageName());
			// Run application...
			getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Set only on this path, so getInstance never returns a duplicate.
			self = new WeakReference<CommonActivity> (this);

			XGPushConfig.enableDebug(this, false);

			// On API 10 and below the push service is started explicitly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				Context appContext = getApplicationContext();
				appContext.startService(new Intent(appContext, XGPushService.class));
			}

			String token = XGPushConfig.getToken(this);
			if (!TextUtils.isEmpty(token))
			{
				tokenXGPush = token;
			}

			// Must follow the token read above, since initCocos2dx copies tokenXGPush into the
			// system info.
			initCocos2dx();

			// Long.parseLong throws NumberFormatException if the metadata value is null or not
			// numeric.
			XGPushConfig.setAccessId(this, Long.parseLong(NativeHelper.getMetaData("XG_V2_ACCESS_ID")));
			XGPushConfig.setAccessKey(this, NativeHelper.getMetaData("XG_V2_ACCESS_KEY"));
		}
	}
	
	/**
	 * Null until the first instance's onCreate.
	 */
	public static  Context getContext() {
		return context;
	}

	public void initSDK(String strSessionId, String strServerId)
	{
		NativeHelper.log( "initSDK" );
		String machinecode = NativeHelper.getValue("ww3.saved.machinecode");
		NativeHelper.log(machinecode );
		
	}

	/**
	 * Looks up a string resource by name in this package and returns its text, or an empty string
	 * when lookup fails.
	 */
	public String getString(String strResCode) 
	{
		String strRet = "";
		int nCode = 0;
		
		try
		{
			nCode = NativeHelper.getResId(getPackageName(), "string", strResCode);
			// Calls the framework getString(int) overload, not this method recursively.
			strRet = this.getString(nCode);
			NativeHelper.log( strResCode + "=" + strRet );
		}
		catch(Exception e)
		{
			NativeHelper.log(e);
			strRet = "";
		}
		
		return strRet;
	}
	
	/**
	 * Builds the system info in stages, each in its own try: a failure in one stage logs and keeps
	 * the keys already added, and later stages still run as long as sysInfo exists. The result is
	 * stored as JSON text in NativeHelper.strSysInfo.
	 */
	private void initCocos2dx()
	{
		// initialize system information
		JSONObject sysInfo = null;

		try
		{
			NativeHelper.checkSys();
		} catch (Exception e)
		{
			NativeHelper.log(e);
		}

		try
		{
			sysInfo = new JSONObject();
			sysInfo.put("FINGERPRINT", NativeHelper.sysFINGERPRINT);
			sysInfo.put("MODEL", NativeHelper.sysMODEL);
			sysInfo.put("PRODUCT", NativeHelper.sysPRODUCT);
			sysInfo.put("PackageName", getPackageName());
			sysInfo.put("VersionCode", NativeHelper.getVersionCode());
			sysInfo.put("VersionName", NativeHelper.getVersionName());
			// save device name, device version and etc.
			sysInfo.put("BuildSerial", Build.SERIAL);
			sysInfo.put("SDK", Build.VERSION.SDK_INT);

			sysInfo.put("DeviceName", NativeHelper.getDeviceName());
			sysInfo.put("DeviceVersion", NativeHelper.getDeviceVersion());
			sysInfo.put("Country", NativeHelper.getCountry());
			sysInfo.put("Language", NativeHelper.getLanguage());

			// tell js what channel name this is
			sysInfo.put("ChannelName", NativeHelper.getMetaData("ChannelName"));

			// Same value as the SDK key above, under a second name.
			sysInfo.put("SDK_INT", Build.VERSION.SDK_INT);

		} catch (Exception e)
		{
			NativeHelper.log(e);
		}

		// initialize sensitive information
		if (sysInfo != null)
		{
			try
			{
				sysInfo.put("IMEI", NativeHelper.getIMEI());
				sysInfo.put("AndroidId", NativeHelper.getAndroidId());
				sysInfo.put("MacAddress", NativeHelper.getMacAddress());

				sysInfo.put("Mail", NativeHelper.getMailAddress());
				// added SIM type
				sysInfo.put("SimType", NativeHelper.getSimType());
				// store wifi apn name
				sysInfo.put("WifiApn", NativeHelper.getWifiApnName());

				// Available memory in bytes from getMemoryInfo.
				sysInfo.put("Memory", getMemoryInfo());

			} catch (Exception e)
			{
				NativeHelper.log(e);
			}
		}

		// initialize image cache path
		if (sysInfo != null)
		{
			try
			{
				sysInfo.put("ImageCache", NativeHelper.getImageCachePath());

				// set xgpush register id
				if (!TextUtils.isEmpty(tokenXGPush))
				{
					sysInfo.put("tokenXGPush", tokenXGPush);
				}
				// add referrer
				String refStr = NativeHelper.getValue("psreferrer");
				if (!TextUtils.isEmpty(refStr))
				{
					sysInfo.put("referrer", refStr);
				}

			} catch (Exception e)
			{
				NativeHelper.log(e);
			}
		}

		// save the sysinfo on java side
		if (sysInfo != null)
		{
			try
			{
				NativeHelper.strSysInfo = sysInfo.toString();
				NativeHelper.log(NativeHelper.strSysInfo);
			} catch (Exception e)
			{
				NativeHelper.log(e);
			}
		}
	}
	
	/**
	 * Returns MemoryInfo.availMem, the memory available in bytes at the time of the call.
	 */
	private long getMemoryInfo()
	{
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		
		return mi.availMem;
	}
	
	/**
	 * Empty in the base class; AppMainUI overrides it to act on message codes.
	 */
	public void handleMessage(int msgCode, Bundle msg)
	{
		
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView(){
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565, 16-bit depth, 8-bit stencil
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
	
	public static CommonActivity getInstance()
	{
	    // Null before the first instance records itself, after its onDestroy, or once the activity
	    // is collected.
	    return self == null  ? null : self.get();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("debug", "----------------Base.onResume-----------------");

		// Push start and stop calls are made only for the first instance.
		if (!mRepeatCreate)
		{
			XGPushManager.onActivityStarted(this);
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("debug", "----------------Base.onPause-----------------");
		
		if (!mRepeatCreate)
		{
			XGPushManager.onActivityStoped(this);
		}

	}

	@Override
	protected void onDestroy()
	{
		Log.d("debug", "----------------Base.onDestroy-----------------");
		super.onDestroy();
		// For the first instance, destroying the activity ends the process: the singleton is
		// cleared, the process killed, then System.exit.
		if (!mRepeatCreate)
		{
			self = null;
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("debug", "----------------Base.onNewIntent-----------------");
		super.onNewIntent(intent);

		if (!mRepeatCreate)
		{
			setIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!mRepeatCreate)
		{
			Log.d("debug", "onActivityResult, request:" + requestCode + ", result:" + resultCode);
			boolean bHandled = false;
			// bHandled starts false, so onPhotoSelect is always tried before the framework
			// handler.
			if (!bHandled)
			{
				bHandled = onPhotoSelect(requestCode, resultCode, data);
			}
			
			if (!bHandled)
			{
				Log.d("debug", "At last, call Activity.onActivityResult with " + requestCode );
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	}
	
	@Override
	protected void onStart()
	{
		Log.d("debug", "----------------AppMainUI.onStart-----------------");
		super.onStart();
		if(mRepeatCreate){

        }

	}
	
	@Override
	protected void onStop()
	{
		Log.d("debug", "----------------AppMainUI.onStop-----------------");
		super.onStop();
		if(mRepeatCreate)
		{
		}
	}

	/**
	 * With RESULT_OK, returns true for the three photo request codes even when data is missing and
	 * nothing happens; other codes or a non-OK result return false. Camera and gallery results go
	 * to cropping under the crop code, whose result is then saved.
	 */
	protected boolean onPhotoSelect(int requestCode, int resultCode, Intent data)
	{
		final int CAMERA_WITH_DATA = 2016080201;  //拍摄
		final int PHOTO_PICKED_WITH_DATA = 2016080202;
		final int PHOTO_HEAD_WITH_DATA = 2016080203;  //裁剪
	        
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case CAMERA_WITH_DATA:
			{
				// The camera result is read from this fixed file in external storage rather than
				// from the intent.
				File picture = new File(Environment.getExternalStorageDirectory(), "tmpCamera.jpg");
				Uri uri = Uri.fromFile(picture);
				doPhotoZoom(uri, PHOTO_HEAD_WITH_DATA);
				return true;
			}
			case PHOTO_PICKED_WITH_DATA:
			{
				if (data != null)
				{
					Uri uri = data.getData();
					if (uri != null)
					{
						doPhotoZoom(uri, PHOTO_HEAD_WITH_DATA);
					}
				}
				return true;
			}
			case PHOTO_HEAD_WITH_DATA:
			{
				if (data != null)
				{
					doPhotoSave(data);
				}
				return true;
			}
			default:
			break;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Receives the upload URL and auth held by InvokeHandler plus the Base64 image text.
	 */
	public native void submitUserHead( String url, String token, String dataStr);

	/**
	 * Reads the cropped bitmap from the data extra, compresses it as JPEG at quality 85 and
	 * Base64-encodes it with default flags, which insert line breaks; no extras or no bitmap means
	 * nothing is sent.
	 */
	public void doPhotoSave(Intent data)
	{
		 Bundle extras = data.getExtras();
	        if (extras != null)
	        {
	            Bitmap bmp = data.getParcelableExtra("data");
	            if (bmp != null)
	            {
                		// change file data to base64 string
                		ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
                		bmp.compress(Bitmap.CompressFormat.JPEG, 85, imgStream);
                		String strImage = Base64.encodeToString(imgStream.toByteArray(), Base64.DEFAULT);
                		
	                submitUserHead(InvokeHandler.upLoadHeadImageUrl, InvokeHandler.upLoadHeadImageAuth, strImage);
	            }
	        }
	}

	/**
	 * Starts the system crop activity with a 1:1 aspect and a 144 by 144 output returned inline,
	 * so its result reaches onPhotoSelect under resValue; a missing crop activity is logged, not
	 * thrown.
	 */
	public void doPhotoZoom(Uri uri, int resValue)
	{
		try
		{
			Intent intent = new Intent("com.android.camera.action.CROP");

		    // crop为true是设置在开启的intent中设置显示的view可以剪裁
		    intent.setDataAndType(uri, "image/*");
		    intent.putExtra("crop", "true");

		    // aspectX aspectY 是宽高的比例
		    intent.putExtra("aspectX", 1);
		    intent.putExtra("aspectY", 1);

		    // outputX outputY 是裁剪图片宽高
		    intent.putExtra("outputX", 144 );
		    intent.putExtra("outputY", 144 );
		    intent.putExtra("return-data", true);

		    startActivityForResult(intent, resValue);
		}
        catch (Exception e)
        {
        	NativeHelper.log(e);
        }
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void onPurchaseFinish(Object thePurchase)
	{
		
	}

}
