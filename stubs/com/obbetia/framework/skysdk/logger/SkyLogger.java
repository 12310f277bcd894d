// Stand-in for the outside SDK's logger, which can't be had here: hands each line on to android.util.Log.
package com.obbetia.framework.skysdk.logger;

import android.util.Log;

public class SkyLogger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
