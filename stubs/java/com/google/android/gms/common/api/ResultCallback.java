// Stand-in for Play services' result callback: the members the app calls, nothing more.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
