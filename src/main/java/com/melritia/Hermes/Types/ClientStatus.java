package com.melritia.Hermes.Types;

/**
 * Only two states; a client not known to be online stays Unknown.
 */
public enum ClientStatus
{
	Unknown,		// We don't know anything about this client
	Online,			// We believe this client is online
}
