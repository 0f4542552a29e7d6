// Stand-in for the norvatra native-ad SDK: its background service (does no work here); also holds the ad page cursor.
package com.norvatra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataGoogleService extends Service {

	/** Index of the next ad that Data hands out. */
	static int pageIndex;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
