// Stand-in for Play services' pending result: the result, once ready, is handed to the callback
// on the main thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
	public abstract void setResultCallback(ResultCallback<R> callback, long maxWaitTime, TimeUnit timeUnit);
}
