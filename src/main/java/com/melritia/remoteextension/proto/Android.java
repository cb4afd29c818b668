/*
 * Declares no extensions: registerAllExtensions leaves the registry untouched, and the private
 * constructor blocks instances.
 */
package com.melritia.remoteextension.proto;

import com.google.protobuf.ExtensionRegistryLite;

/**
 * Android proto
 */
public final class Android {
  private Android() {}
  
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
