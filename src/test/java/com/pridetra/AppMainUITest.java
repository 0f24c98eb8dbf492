/*
 * Robolectric tests that launch AppMainUI through its full setup and then drive it as the game and
 * the SDK would. Codes posted through InvokeHandler.postMessage stand in for the game's JS calls,
 * and UCGameSdk.fireEvent stands in for the SDK's own screens. Results are read from the captured
 * log (scripts sent to Cocos2dxJavascriptJavaBridge, UCGameSdk calls, "debug" lines) and from
 * toasts, dialogs and started activities. Because the stub SDK answers through the paused main
 * looper, each step idles the looper before asserting. The SDK singleton keeps its receivers
 * across tests, so @After calls onDestroy on the launched activity's AliSdk.
 */
package com.pridetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.pridetra.ext.InvokeHandler;
import com.pridetra.ext.NativeHelper;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.open.OrderInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppMainUITest
{
	private AppMainUI activity;

	private AppMainUI launch(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible in order. The idle then runs
		// tasks already due, such as the stub SDK's init event.
		activity = Robolectric.buildActivity(AppMainUI.class, intent).setup().get();
		run(Duration.ZERO);
		return activity;
	}

	private AppMainUI launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** What the program itself never does in one JVM: the real instance ends the process instead. */
	@After
	public void unregisterSdkReceiver() throws Exception
	{
		if (activity != null)
		{
			// The field is read through reflection with setAccessible, so its access modifier does
			// not matter here.
			Field field = AppMainUI.class.getDeclaredField("theAliSdk");
			field.setAccessible(true);
			((AliSdk) field.get(activity)).onDestroy();
		}
	}

	private static void run(Duration duration)
	{
		// idleFor moves the paused main looper's clock forward and runs each task due within that
		// span; Duration.ZERO runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static void post(int code, String msg1, String msg2)
	{
		InvokeHandler.postMessage(code, msg1, msg2);
		// One second lets the posted message run, along with any SDK replies it posts in turn.
		run(Duration.ofSeconds(1));
	}

	private static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private static String lastJs()
	{
		// The bridge stub logs every script, so the last entry is the newest callback; the method
		// gives null when no script was sent.
		List<String> js = logs("Cocos2dxJavascriptJavaBridge");
		return js.isEmpty() ? null : js.get(js.size() - 1);
	}

	private static String js(String funName, String param1, String param2)
	{
		return "JoyE.SDKManager.Ali.onCallback(\"" + funName + "\", \"" + param1 + "\", \"" + param2 + "\");";
	}

	private static String login()
	{
		post(2001, "", "");
		// Splitting on quotes puts the first parameter at index 3. For onCallback("loginSign",
		// "abc", "") the parts are the prefix, loginSign, the comma, abc and the rest, so the
		// session id comes out as abc.
		String sid = lastJs().split("\"")[3];
		assertEquals(js("loginSign", sid, ""), lastJs());
		return sid;
	}

	private static void setNetwork(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app's connectivity check reads as offline.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void launchFillsSystemInfoAndPushAndInitialisesTheSdk() throws Exception
	{
		// The launch data is expected to reach initSdk as pullup_info, as the log assertion below
		// checks.
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(Uri.parse("pullup://room/7")));

		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		JSONObject sysInfo = new JSONObject(NativeHelper.strSysInfo);
		assertEquals("com.pridetra", sysInfo.getString("PackageName"));
		assertEquals(1, sysInfo.getInt("VersionCode"));
		assertEquals("1.0", sysInfo.getString("VersionName"));
		assertEquals("placeholder", sysInfo.getString("ChannelName"));
		assertEquals("robolectric", sysInfo.getString("DeviceName"));
		assertTrue(sysInfo.has("IMEI") && sysInfo.has("WifiApn") && sysInfo.has("ImageCache"));
		// The XGPushConfig stub keeps its values in this prefs file, which is how the test sees
		// the access id and key.
		SharedPreferences push = activity.getSharedPreferences("XGPushConfig", Context.MODE_PRIVATE);
		assertEquals(2100000000L, push.getLong("accessId", 0));
		assertEquals("AXGPLACEHOLDER", push.getString("accessKey", null));
		assertEquals("[initSdk {gameParams=gameId=786013, orientation=PORTRAIT, pullup_info=pullup://room/7}]",
				logs("UCGameSdk").toString());
		assertTrue(logs("debug").contains("sdk init successful"));
	}

	@Test
	public void secondLaunchFinishesAtOnceAndTouchesNothing()
	{
		// strSysInfo is static and may still hold a value from an earlier test, so it is cleared
		// first. A null afterwards then proves this launch did not fill it.
		NativeHelper.strSysInfo = null;
		ActivityController<AppMainUI> second = Robolectric.buildActivity(AppMainUI.class,
				new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).setup();
		run(Duration.ofSeconds(1));

		assertTrue(second.get().isFinishing());
		assertEquals(null, NativeHelper.strSysInfo);
		assertFalse(second.get().getSharedPreferences("XGPushConfig", Context.MODE_PRIVATE).contains("accessId"));
		assertTrue(logs("UCGameSdk").isEmpty());
		second.destroy();
		// Destroying the duplicate must not end the process, unlike the exit path.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void getStringAnswersTheTextOfANameOrEmpty()
	{
		launch();
		assertEquals("Pridetra", activity.getString("app_name"));
		assertEquals("", activity.getString("no_such_string"));
	}

	@Test
	public void loginSendsTheSessionToJsAndShowsAFailure() throws Exception
	{
		launch();
		String sid = login();
		assertFalse(sid.isEmpty());

		// Event 5 carries a failure message that the activity is expected to show as a toast.
		UCGameSdk.defaultSdk().fireEvent(5, "login refused");
		run(Duration.ZERO);
		assertEquals("login refused", ShadowToast.getTextOfLatestToast());

		// What the activity's destroy calls: the SDK no longer reaches the destroyed activity.
		unregisterSdkReceiver();
		UCGameSdk.defaultSdk().fireEvent(4, "after-destroy");
		run(Duration.ZERO);
		// The last script is unchanged, so the login event fired after unregistering reached no
		// receiver.
		assertEquals(js("loginSign", sid, ""), lastJs());
	}

	@Test
	public void withoutNetworkTheSettingsResultInitialisesAndTheWaitingLoginGoesOn()
	{
		setNetwork(false);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// This login is posted while offline. No SDK call may happen yet; it is expected to go
		// through after the network returns.
		post(2001, "", "");
		assertTrue(logs("UCGameSdk").isEmpty());

		setNetwork(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(Duration.ZERO);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
		// RESULT_CANCELED is used on purpose: the return from the settings screen must trigger the
		// network check whatever the result code.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		run(Duration.ofSeconds(1));

		assertTrue(logs("UCGameSdk").get(0).startsWith("initSdk"));
		assertTrue(logs("UCGameSdk").contains("login"));
		assertTrue(lastJs().startsWith("JoyE.SDKManager.Ali.onCallback(\"loginSign\""));
	}

	@Test
	public void serverLoginCheckSendsTheAccountOrTheSessionAgain()
	{
		launch();
		String sid = login();

		// A non-zero errorcode must resend the same session id rather than an account.
		post(2002, "{\"errorcode\":1}", "");
		assertEquals(js("loginSign", sid, ""), lastJs());

		String inner = "{\"data\":\"{\\\"accountId\\\":\\\"acc-42\\\"}\"}";
		// result is a JSON string holding JSON whose data is itself a string of JSON, so the
		// accountId sits three string-decodes deep.
		String result = JSONObject.quote("{\"data\":" + JSONObject.quote(inner) + "}");
		post(2002, "{\"errorcode\":0,\"result\":" + result + "}", "");
		assertEquals(js("userlogin", "acc-42", ""), lastJs());
	}

	@Test
	public void payHandsTheOrderToTheSdkAndReportsItsResult()
	{
		launch();
		login();
		String order = "{\"amount\":\"6\",\"orderid\":\"o-1\",\"account\":\"acc-42\"}";

		// With errorcode 3 the order must not reach the SDK at all.
		post(2500, "{\"errorcode\":3,\"result\":\"{}\"}", order);
		assertFalse(logs("UCGameSdk").toString().contains("pay"));

		String sign = "{\"callbackInfo\":\"cb\",\"notifyUrl\":\"http://localhost/notify\",\"signType\":\"MD5\",\"sign\":\"s\"}";
		post(2500, "{\"errorcode\":0,\"result\":" + JSONObject.quote(sign) + "}", order);
		String pay = logs("UCGameSdk").get(logs("UCGameSdk").size() - 1);
		assertTrue(pay, pay.contains("cpOrderId=o-1") && pay.contains("accountId=acc-42") && pay.contains("amount=6")
				&& pay.contains("sign=s") && pay.contains("callbackInfo=cb"));
		// The pay stub always answers with the unpaid event, so "fail" is reported first.
		assertEquals(js("userpay", "acc-42", "fail"), lastJs());

		// Event 7 is fired by hand because the stub never raises it; it must turn the result into
		// "success".
		UCGameSdk.defaultSdk().fireEvent(7, new OrderInfo("o-1", "6", 1, "card"));
		run(Duration.ZERO);
		assertEquals(js("userpay", "acc-42", "success"), lastJs());
	}

	@Test
	public void exitConfirmedGoesHomeAndEndsTheProcessAndCancelShowsItsMessage()
	{
		launch();
		// A cancelled exit shows its message and leaves the activity running.
		UCGameSdk.defaultSdk().fireEvent(16, "exit cancelled");
		run(Duration.ZERO);
		assertEquals("exit cancelled", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		post(3, "", "");
		assertEquals("exit confirmed", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void logoutLogsInAgainOrShowsTheFailure()
	{
		launch();
		String sid = login();

		UCGameSdk.defaultSdk().fireEvent(13);
		run(Duration.ZERO);
		assertTrue(lastJs().startsWith("JoyE.SDKManager.Ali.onCallback(\"loginSign\""));
		// The new login must carry a different session id from the one before the logout.
		assertFalse(lastJs().contains(sid));

		UCGameSdk.defaultSdk().fireEvent(14);
		run(Duration.ZERO);
		assertEquals("logout failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initFailureChecksTheNetworkAndInitialisesAgain()
	{
		launch();
		UCGameSdk.defaultSdk().fireEvent(2, "init failed");
		run(Duration.ZERO);
		// Exactly two calls are expected: the first init and the retry, with nothing else in
		// between.
		assertEquals(2, logs("UCGameSdk").size());
		assertTrue(logs("UCGameSdk").get(1).startsWith("initSdk"));
	}

	@Test
	public void callJsKeepsQuotesBackslashesAndLineBreaksInsideTheString()
	{
		launch();
		new AliSdk().callJs("f", "a\\b\"c\nd\re", null);
		run(Duration.ZERO);
		// Backslash, quote, line feed and carriage return are escaped inside the JS string: a\b"c,
		// a line feed, d, a carriage return, e becomes a\\b\"c\nd\re, and a null parameter prints
		// as "null".
		assertEquals("JoyE.SDKManager.Ali.onCallback(\"f\", \"a\\\\b\\\"c\\nd\\re\", \"null\");", lastJs());
	}

	@Test
	public void aFailingMessageIsLoggedNotThrown()
	{
		launch();
		post(2002, "not json", "");
		// NativeHelper.log(Exception) logs e.toString(), which starts with the exception's class
		// name, so the JSONException is found at ERROR level.
		assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(item -> item.type == android.util.Log.ERROR
				&& item.msg.contains("JSONException")));
	}

	@Test
	public void cameraPhotoIsCroppedAndTheCropReachesTheNativeUpload()
	{
		launch();
		// The camera result comes with null data because the photo is read from tmpCamera.jpg,
		// which the crop request then points at.
		activity.onActivityResult(2016080201, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(2016080203, crop.requestCode);
		assertTrue(crop.intent.getData().getPath().endsWith("tmpCamera.jpg"));
		assertEquals(144, crop.intent.getIntExtra("outputX", 0));
		assertTrue(crop.intent.getBooleanExtra("return-data", false));

		Bitmap head = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", head));
		String upload = logs("cocos2djs").get(0);
		assertTrue(upload, upload.startsWith("submitUserHead url=null token=null image="));
		// The image part must be more than 0, showing that the cropped 144x144 bitmap reached the
		// upload.
		assertFalse(upload.endsWith("image=0"));
	}

	@Test
	public void pickedPhotoIsCroppedAndOtherResultsAreNotConsumed()
	{
		launch();
		Uri picked = Uri.parse("content://media/external/images/1");
		activity.onActivityResult(2016080202, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		assertEquals(2016080203, crop.requestCode);

		// A cancelled crop and an unknown request code are both left unconsumed, so other handlers
		// can still take them.
		assertFalse(activity.onPhotoSelect(2016080203, Activity.RESULT_CANCELED, new Intent()));
		assertFalse(activity.onPhotoSelect(7, Activity.RESULT_OK, new Intent()));
	}
}
