package com.melritia.Hermes.Types;

/**
 * Several names match ServerStatus values, but this is a separate enum and its values are not
 * interchangeable with those.
 */
public enum GcmStatus
{
	Unknown,			// We don't know the status of Gcm
	Ok,					// Gcm looks healthy
	NotRegistered,	// This device's ID hasn't been sent to the server
	HttpError,			// Unspecified http error
	FormatError,		// We got an unexpected answer
	NoSSL,				// We didn't manage to create an SSLContext
	UnknownError,		// Unspecified general error
	NoConnection,		// The internet connection is down
	UnknownHostError,	// Host unreachable (DNS failed to resolve)
	TimeoutError,		// The connection to the server timed out
	UnknownGcmErrorStatus, // GCM sent us a status we don't understand
	InvalidRegistration, // One or more of the IDs we sent to GCM wasn't valid
}
