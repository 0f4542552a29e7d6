/*
 * Service with no behaviour of its own; onBind returns null, so binding yields no interface.
 */
package com.dalrotia.xiaobao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
