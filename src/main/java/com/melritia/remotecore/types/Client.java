/*
 * Holds a client's display name and unique id.
 */
package com.melritia.remotecore.types;

public class Client {
	public String m_name;
	public String m_uniqueId;
}
