package com.melritia.Hermes.Types;

/**
 * Unknown means no attempt yet, which differs from a failed attempt.
 */
public enum DeviceAuthStatus
{
	Unknown,                // We don't know if the device needs authentication.
	Authenticated,          // We have successfully authenticated the device.
	NotAuthenticated,       // We have failed to authenticate the device.
}
