/*
 * Connects the UC game SDK to the game's JavaScript layer. AppMainUI sets the activity, starts the
 * network check and SDK init, and registers the receiver. SDK events then reach the receiver's
 * annotated handlers, and login and payment outcomes from them and from realUcSdkLogin go to
 * script through callJs on the GL thread. Shared state links the steps: initSuccess gates
 * ucSdkLogin, _token keeps the last session id for realUcSdkLogin's fallback, and _accountId is
 * recorded by startPay so the pay handlers can report it.
 */
package com.pridetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.pridetra.ext.NativeHelper;
import com.pridetra.util.APNUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AliSdk
{
    //游戏id
    private static int gameId = 786013;
    /**
     * Still null until setActivity runs, and every SDK call, Toast and dialog here uses it, so
     * setActivity must come first.
     */
    private AppMainUI _activity = null;
    /**
     * Set to true in only one place, a runnable posted by the init-success handler; ucSdkLogin
     * reads it to choose between logging in and retrying later.
     */
    private boolean initSuccess = false;
    /**
     * Session id from the last login-success event; realUcSdkLogin sends it back to script when
     * the server response has a non-zero errorcode.
     */
    private String _token = "";
    /**
     * Account of the most recent startPay order, echoed by both pay handlers; empty before any
     * startPay.
     */
    private String _accountId = "";

    /**
     * This field instance is the one registered in registerSDKEventReceiver and unregistered in
     * onDestroy.
     */
    SDKEventReceiver receiver = new SDKEventReceiver() {
        // Sets the flag through a runnable on CommonActivity.theMsgHandler, the same handler
        // ucSdkLogin uses for its delayed retry.
        @Subscribe(event = 1)
        private void onInitSucc() {
            CommonActivity.theMsgHandler.post(new Runnable() {
                public void run() {
                    initSuccess = true;
                    Log.d("debug", "sdk init successful");
                }
            });
        }

        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            // Runs the whole network check and init again with no pull-up info, so with no network
            // a failed init leads to the settings dialog.
            ucNetworkAndInitUCGameSDK(null);
        }

        //登录回调
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // Stores the session id for realUcSdkLogin's fallback before handing it to script as
            // loginSign with an empty second argument.
            _token = sid;
            // 登录成功后，开始游戏交互逻辑
			callJs("loginSign", sid, "");
        }
      
        //登录回调
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
        }

        //发送订单回调
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // Logs the order first; script hears "success" only when an order object arrived,
            // while a null order is neither logged nor forwarded.
            dumpOrderInfo(orderInfo);
            if(orderInfo != null)
            {
                callJs("userpay", _accountId, "success");
            }
            Log.i("debug", "pay create succ");
        }

        /**
         * 支付不成功，用户退出回调。在支付界面（即选择支付方式界面），
         * 用户希望取消支付，则SDK会进行回调
         * */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            // Same shape as the order-created handler, but reports "fail" to script for the stored
            // account.
            dumpOrderInfo(orderInfo);
            if(orderInfo != null)
            {
                callJs("userpay", _accountId, "fail");
            }
            Log.i("debug", "pay exit");
        }
        
        //登出回调
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            // 登出后重新登录
            ucSdkLogin();
        }

        //登出失败回调
        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Toast.makeText(_activity, "logout failed",
                    Toast.LENGTH_SHORT).show();
        }

        // Order matters: the toast, finish and home-screen intent are all issued before
        // killProcess ends the process, and nothing after it runs.
        @Subscribe(event = 15)
        private void onExit(String data) {
            Toast.makeText(_activity, data, Toast.LENGTH_SHORT).show();
            _activity.finish();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _activity.startActivity(intent); 
            android.os.Process.killProcess(android.os.Process.myPid());
         }
        
        @Subscribe(event = 16)
        private void onExitCanceled(String data) {
                Toast.makeText(_activity, data, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Puts a GameParamInfo with the fixed gameId and portrait orientation under gameParams, and
     * the pull-up string, which may be null, under pullup_info. An AliLackActivityException is
     * only printed and leaves initSuccess unchanged.
     */
    private void ucSdkInit(String pullupInfo)
    {
        GameParamInfo gpi = new GameParamInfo();
        gpi.setGameId(gameId);

        gpi.setOrientation(UCOrientation.PORTRAIT);

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gpi);
        sdkParams.put("pullup_info", pullupInfo);

        try {
            UCGameSdk.defaultSdk().initSdk(_activity, sdkParams);

        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without network it shows a dialog: the positive button opens system settings with request
     * code 0, the negative one exits the process. AppMainUI.onActivityResult calls this method
     * again when settings returns, so the check repeats until network is present or the user
     * quits.
     */
    public void ucNetworkAndInitUCGameSDK(String pullupInfo)
    {
        if (!APNUtil.isNetworkAvailable(_activity))
        {
            AlertDialog.Builder ab = new AlertDialog.Builder(_activity);
            ab.setMessage("网络未连接,请设置网络");
            ab.setPositiveButton("设置", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_SETTINGS);
                    _activity.startActivityForResult(intent, 0);
                }
            });
            ab.setNegativeButton("退出", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    System.exit(0);
                }
            });
            ab.show();
        } else
        {
            ucSdkInit(pullupInfo);
        }
    }

    /**
     * Turns a JSON object string into SDKParams, widening each Integer value to Long and passing
     * other values through. Null or empty input returns null; text that is not valid JSON returns
     * an empty, non-null SDKParams. For example {"a":5,"b":"x"} gives a=5L and b="x".
     */
    private static SDKParams buildParams(String args)
    {
        SDKParams sdkp = null;
        if (!TextUtils.isEmpty(args))
        {
            sdkp = new SDKParams();
            try
            {
                JSONObject jo = new JSONObject(args);
                Iterator<String> it = jo.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    Object value = jo.get(key);
                    if (value instanceof Integer)
                    {
                        value = Long.valueOf(((Integer) value).intValue());
                    }
                    sdkp.put(key, value);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return sdkp;
    }

    /**
     * Removes the same receiver instance that registerSDKEventReceiver added; AppMainUI calls both
     * only for the first, non-duplicate activity.
     */
    public void onDestroy()
    {
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
    }

    public void setActivity(AppMainUI activity)
    {
        _activity = activity;
    }

    /**
     * Joins order id, amount, pay way and pay-way name into one string logged under an empty tag;
     * a null order logs nothing.
     */
    private void dumpOrderInfo(OrderInfo orderInfo) {
        if (orderInfo != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
            sb.append(String.format("'orderAmount':'%s'",
                    orderInfo.getOrderAmount()));
            sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
            sb.append(String.format("'payWayName':'%s'",
                    orderInfo.getPayWayName()));
            Log.i("", "callback orderInfo = " + sb);
        }
    }

    /**
     * Logs in only once initSuccess is set; otherwise it waits 500 ms and sends message 2001 on
     * theMsgHandler, the code AppMainUI.handleMessage answers by calling this method again. SDK
     * exceptions are printed, not thrown.
     */
    public void ucSdkLogin()
    {
        try {
            if (initSuccess) {
                UCGameSdk.defaultSdk().login(_activity, null);
            }
            else {
                CommonActivity.theMsgHandler.postDelayed(new Runnable() {
                    public void run() {
                        CommonActivity.theMsgHandler.sendEmptyMessage(2001);
                    }
                }, 500);
            }
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * msg1 is a server response with errorcode and a result holding callbackInfo, notifyUrl,
     * signType and sign; msg2 is the order with amount, orderid and account. Malformed JSON throws
     * JSONException to the caller, while pay failures are only printed.
     */
    public void startPay(final AppMainUI appMainUI, String msg1, String msg2)
            throws JSONException
    {

        Map<String, String> paramsMap = new HashMap<String, String>();
        JSONObject response = new JSONObject(msg1);
        // optInt gives 0 when errorcode is absent or not numeric, so such a response proceeds as
        // success; any other value skips payment silently.
        int errorcode = response.optInt("errorcode");
        if (errorcode == 0) {
            // optString yields text for a nested object or a JSON string alike; a missing result
            // gives an empty string and the constructor throws.
            JSONObject result = new JSONObject(response.optString("result"));

            JSONObject order = new JSONObject(msg2);
            paramsMap.put("callbackInfo", result.optString("callbackInfo"));
            paramsMap.put("amount", order.optString("amount"));
            paramsMap.put("notifyUrl", result.optString("notifyUrl"));
            // The SDK's cpOrderId comes from the order's orderid field and accountId from its
            // account field.
            paramsMap.put("cpOrderId", order.optString("orderid"));
            paramsMap.put("accountId", order.optString("account"));
            paramsMap.put("signType", result.optString("signType"));
            paramsMap.put("sign", result.optString("sign"));

            // Recorded before pay so the pay callbacks can report this account.
            _accountId = order.optString("account");

            SDKParams sdkParams = new SDKParams();
            sdkParams.putAll(paramsMap);
            try {
                UCGameSdk.defaultSdk().pay(_activity, sdkParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void registerSDKEventReceiver() {
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

    }
    /**
     * Walks three levels, result, then its data, then that data's data, and sends accountId to
     * script as userlogin; e.g. {"errorcode":0,"result":{"data":{"data":{"accountId":"42"}}}}
     * yields callJs("userlogin","42",""). A non-zero errorcode resends the stored _token as
     * loginSign; a missing level makes the constructor throw to the caller.
     */
    public void realUcSdkLogin(String msg1) throws JSONException {
        JSONObject response = new JSONObject(msg1);
        int errorcode = response.optInt("errorcode");
        if (errorcode == 0) {
            JSONObject result = new JSONObject(response.optString("result"));
            JSONObject data = new JSONObject(result.optString("data"));
            JSONObject accountData = new JSONObject(data.optString("data"));
            String accountId = accountData.optString("accountId");
            callJs("userlogin", accountId, "");
        } else {
            callJs("loginSign", _token, "");
        }
    }

    // escape so that values stay inside the JS string literals
    private static String escapeJs(String value)
    {
        // Backslashes are doubled first, so backslashes added for quotes and newlines are not
        // doubled again: a"b becomes a\"b and c\d becomes c\\d.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Runs on the Cocos2d-x GL thread of the current AppMainUI and evaluates
     * JoyE.SDKManager.Ali.onCallback with three quoted, escaped arguments. A null parameter
     * arrives in script as the string null, and script errors are logged rather than rethrown.
     */
    public void callJs(final String funName, final String param1,
            final String param2)
    {
        AppMainUI.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge
                            .evalString("JoyE.SDKManager.Ali.onCallback(\"" + escapeJs(funName) + "\", \"" + escapeJs(param1)
                                    + "\", \"" + escapeJs(param2) + "\");");
                } catch (Exception e) {
                    NativeHelper.log(e);
                }
            }
        });
    }
    
    /**
     * SDK exceptions propagate to AppMainUI.handleMessage, which logs them.
     */
    public void exit() throws AliNotInitException, AliLackActivityException{
        UCGameSdk.defaultSdk().exit(_activity, null);
    }
}
