// Stand-in for Play services' ad listener.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}
}
