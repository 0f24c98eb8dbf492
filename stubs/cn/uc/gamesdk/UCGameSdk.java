// Stand-in for the UC/Ali game SDK (sign-in and billing are not rebuilt here). It keeps the
// registered receivers and answers each call later on the main thread, as the SDK's own screens
// would: login with a new session id, pay as unpaid (the player left the pay screen), exit as
// confirmed. Events that only the SDK's screens raise are delivered with fireEvent.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk
{
	private static final String TAG = "UCGameSdk";
	private static final UCGameSdk sdk = new UCGameSdk();

	private final List<SDKEventReceiver> receivers = new ArrayList<SDKEventReceiver>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private boolean initialised = false;

	public static UCGameSdk defaultSdk()
	{
		return sdk;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver)
	{
		if (receiver != null && !receivers.contains(receiver))
		{
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver)
	{
		receivers.remove(receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException
	{
		checkActivity(activity);
		Log.d(TAG, "initSdk " + params);
		Object gameParams = params == null ? null : params.get("gameParams");
		if (gameParams instanceof GameParamInfo && ((GameParamInfo) gameParams).getGameId() != 0)
		{
			initialised = true;
			fireEvent(1);
		}
		else
		{
			fireEvent(2, "gameParams with a game id is missing");
		}
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity);
		Log.d(TAG, "login");
		fireEvent(4, UUID.randomUUID().toString());
	}

	public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity);
		Log.d(TAG, "pay " + params);
		OrderInfo order = new OrderInfo((String) params.get("cpOrderId"), (String) params.get("amount"), 0, "");
		fireEvent(8, order);
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity);
		Log.d(TAG, "exit");
		fireEvent(15, "exit confirmed");
	}

	/**
	 * Delivers event to each receiver's methods marked @Subscribe(event), later on the main thread.
	 */
	public void fireEvent(final int event, final Object... args)
	{
		mainThread.post(new Runnable()
		{
			public void run()
			{
				for (SDKEventReceiver receiver : new ArrayList<SDKEventReceiver>(receivers))
				{
					for (Method method : receiver.getClass().getDeclaredMethods())
					{
						Subscribe subscribe = method.getAnnotation(Subscribe.class);
						if (subscribe != null && subscribe.event() == event)
						{
							try
							{
								method.setAccessible(true);
								method.invoke(receiver, args);
							}
							catch (ReflectiveOperationException e)
							{
								throw new IllegalStateException("event " + event, e);
							}
						}
					}
				}
			}
		});
	}

	private void checkActivity(Activity activity) throws AliLackActivityException
	{
		if (activity == null)
		{
			throw new AliLackActivityException();
		}
	}

	private void checkReady(Activity activity) throws AliLackActivityException, AliNotInitException
	{
		checkActivity(activity);
		if (!initialised)
		{
			throw new AliNotInitException();
		}
	}
}
