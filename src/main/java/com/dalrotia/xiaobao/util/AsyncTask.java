package com.dalrotia.xiaobao.util;

/**
 * AsyncTask that can run in parallel with the others (executeExt), not one after another.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	public final android.os.AsyncTask<Params, Progress, Result> executeExt(Params... params) {
		// THREAD_POOL_EXECUTOR runs tasks side by side; plain execute() runs them one at a time.
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
