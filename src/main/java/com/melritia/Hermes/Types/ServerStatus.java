package com.melritia.Hermes.Types;

/**
 * Online is the only healthy value. ServerError is kept apart from HttpError for a 500 response.
 */
public enum ServerStatus
{
	Unknown,		// We don't know anything about this server
	Online,			// We believe this server is online
	ServerError,	// We've got 500 from the server
	NoConnection,	// The internet connection is down
	NoSSL,			// We didn't manage to create an SSLContext
	HttpError,		// Unspecified http error
	UnknownError,	// Unspecified general error
	UnknownHostError,	// Host unreachable (DNS failed to resolve)
	TimeoutError,	// The connection to the server timed out
}
