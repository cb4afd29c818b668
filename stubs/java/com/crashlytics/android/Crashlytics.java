package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash-reporting SDK: the crash-report kit; does nothing.
 */
public class Crashlytics extends Kit {
}
