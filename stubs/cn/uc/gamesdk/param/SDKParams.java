// Stand-in for the UC/Ali game SDK's call parameters.
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object>
{
}
