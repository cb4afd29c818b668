/*
 * Holds the log tag used by the remote extension classes, such as HermesInterface's error logging.
 */
package com.melritia.remoteextension;

public class RemoteExtensionGlobals {

  public static final String TAG="RemoteExtension";

}
