/*
 * Turns internet, push-registration, server, device-authentication and computer status values into
 * display strings read from Android string resources. Each method is static and stateless and
 * takes a Context only to resolve those resources. The switch-based methods first set a fallback
 * text taken from the constant itself. Any constant without a case is shown as that raw text.
 */
package com.melritia.remoteextension.tools;

import android.content.Context;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.remoteextension.R;

public class DiagnosticText {
	/**
	 * Reports the connection as ignored, rather than unavailable, when it is down and
	 * Hermes.ignoreOnlineStatus() returns true.
	 */
	public static String getInternetStatusText(Context context, boolean value)
	{
    	String internetStatus;
    	if(!value)
    	{
    		if (Hermes.ignoreOnlineStatus())
    		{
    			internetStatus = context.getString(R.string.ignored);
    		}
    		else
    		{
    			internetStatus = context.getString(R.string.unavailable);
    		}
    	}
    	else
    	{
        	internetStatus = context.getString(R.string.available);
    	}
    	return internetStatus;
	}
	
	public static String getGcmStatusText(Context context, GcmStatus value)
	{
    	// The constant's own text is the fallback for a GcmStatus without a case. A null value
    	// throws here, before the switch is reached.
    	String gcmStatusText = value.toString();    	
    	switch (value)
    	{
    		case Ok:
    			gcmStatusText = context.getString(R.string.operational);
    			break;
    				
    		case FormatError:
    			gcmStatusText = context.getString(R.string.format_error);
    			break;
			
    		case Unknown:
    			gcmStatusText = context.getString(R.string.unknown);
    			break;
			
    		case NoConnection:
    			gcmStatusText = context.getString(R.string.no_connection);
    			break;
			
    		case NoSSL:
    			gcmStatusText = context.getString(R.string.no_ssl);
    			break;
				
    		case HttpError:
    			gcmStatusText = context.getString(R.string.http_error);
    			break;
				
    		case TimeoutError:
    			gcmStatusText = context.getString(R.string.timeout);
    			break;
				
    		case UnknownHostError:
    			gcmStatusText = context.getString(R.string.unknown_host);
    			break;
				
			case InvalidRegistration:
    			gcmStatusText = context.getString(R.string.invalid_registration);
    			break;
				
    		case NotRegistered:
    			gcmStatusText = context.getString(R.string.not_registered);
    			break;
			
    		case UnknownGcmErrorStatus:
    			gcmStatusText = context.getString(R.string.unknown_push_error);
    			break;
				
    		case UnknownError:
    			gcmStatusText = context.getString(R.string.unknown_error);
    			break;
    	}
    	return gcmStatusText;
	}	

	public static String getServerStatusText(Context context, ServerStatus value)
	{
    	// The same fallback rule applies as for GcmStatus: an unmatched constant shows its
    	// toString() text, and a null value throws at this call.
    	String serverStatusText = value.toString();
    	
    	switch (value)
    	{
    		case Unknown:
    			serverStatusText = context.getString(R.string.unknown);
    			break;
				
    		case Online:
    			serverStatusText = context.getString(R.string.online);
    			break;
				
    		case ServerError:
    			serverStatusText = context.getString(R.string.server_error);
    			break;
			
    		case NoConnection:
    			serverStatusText = context.getString(R.string.no_connection);
    			break;
			
    		case NoSSL:
    			serverStatusText = context.getString(R.string.no_ssl);
    			break;
			
    		case HttpError:
    			serverStatusText = context.getString(R.string.http_error);
    			break;
				
    		case TimeoutError:
    			serverStatusText = context.getString(R.string.timeout);
    			break;
				
    		case UnknownHostError:
    			serverStatusText = context.getString(R.string.unknown_host);
    			break;
				
    		case UnknownError:
    			serverStatusText = context.getString(R.string.unknown_error);
    			break;
    	}
    	return serverStatusText;
	}
	
	public static String getAuthenticationStatusText(Context context, DeviceAuthStatus value)
	{
		// Identity comparisons mean that null or any other constant falls through to the unknown
		// text instead of throwing.
		if (value == DeviceAuthStatus.Authenticated)
		{
			return context.getString(R.string.authenticated);
		}
		else if (value == DeviceAuthStatus.NotAuthenticated)
		{
			return context.getString(R.string.not_authenticated);
		}
		else
		{
			return context.getString(R.string.unknown);
		}
	}	
	
	public static String getComputerStatusText(Context context, HermesProtocol.HGenericStatus value)
	{
		// A missing status is shown as update required rather than passed on to value.name(),
		// which would throw.
		if (value == null)
		{
			return context.getString(R.string.update_required);
		}
		
		// Strip the "Status" prefix from the enum name
    	String computerStatusText = value.name().substring(6, value.name().length());
    	
    	// The fallback keeps the constant name minus its first six characters. For example,
    	// StatusSuccess would become Success before its case replaces it. Both StatusUnknown and
    	// StatusDisconnected map to the same not-connected text.
    	switch (value)
    	{
    		case StatusUnknown:
    			computerStatusText = context.getString(R.string.not_connected);
    			break;
				
    		case StatusDisconnected:
    			computerStatusText = context.getString(R.string.not_connected);
    			break;
				
    		case StatusSuccess:
    			computerStatusText = context.getString(R.string.online);
    			break;
    	} 
    	return computerStatusText;
	}
}
