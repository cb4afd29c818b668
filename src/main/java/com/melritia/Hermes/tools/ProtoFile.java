/*
 * Stores and restores protocol-buffer-style objects in private app files named "Proto." plus the
 * class's simple name. It calls their parseFrom(InputStream) and toByteArray methods through
 * reflection, so no concrete message type is referenced. Failures are printed and swallowed, and
 * loadProto then returns null.
 */
package com.melritia.Hermes.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ProtoFile
{
	static public Object loadProto(Context context, @SuppressWarnings("rawtypes") Class myclass)
	{
		FileInputStream inputStream = null;
		Object retVal = null;
		try
		{
			// The method is looked up before the file is opened, so a class without parseFrom
			// fails without touching storage.
			Method parseMethod = myclass.getMethod("parseFrom", InputStream.class);
			inputStream = context.openFileInput("Proto." + myclass.getSimpleName());
			retVal = parseMethod.invoke(null, inputStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return retVal;
	}
	
	static public void saveProto(Context context, Object proto)
	{
		FileOutputStream outputStream = null;
		try
		{
			// A null proto throws here and is caught, and nothing is written.
			outputStream = context.openFileOutput("Proto." + proto.getClass().getSimpleName(), Context.MODE_PRIVATE);
			Method toByteArrayMethod = proto.getClass().getMethod("toByteArray");
			outputStream.write((byte[])toByteArrayMethod.invoke(proto));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
