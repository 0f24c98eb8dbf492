// Stand-in for the Cocos2d-x JS engine bridge: no JS engine runs here, so the script that the
// game's JS would evaluate is logged under this class's name.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge
{
	public static void evalString(String script)
	{
		Log.d("Cocos2dxJavascriptJavaBridge", script);
	}
}
