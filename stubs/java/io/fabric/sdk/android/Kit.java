package io.fabric.sdk.android;

/**
 * Stand-in for the crash-reporting SDK: a kit that Fabric.with starts; does nothing.
 */
public abstract class Kit {
}
