// Stand-in for the zenterel app-wall ad SDK: its background service (does no work here).
package com.zenterel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DevInitService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
