package com.melritia.remotecore.tools;

/**
 * Cache of objects owned by the service; nothing is stored in it yet.
 */
public class ObjectsCache {

}
