/*
 * Keeps one object per class as JSON in the app's private storage, using Gson. saveObject and
 * loadObject agree on a file named "Object." plus the class's simple name, so loading must pass
 * the same runtime class that was saved, and classes that share a simple name share one file. Both
 * calls print and swallow errors, so a missing or unparsable file makes loadObject return null.
 */
package com.melritia.Hermes.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class ObjectFile
{
	@SuppressWarnings("unchecked")
	static public Object loadObject(Context context, @SuppressWarnings("rawtypes") Class myclass)
	{
		FileInputStream inputStream = null;
		Object retVal = null;
		try
		{
			inputStream = context.openFileInput("Object." + myclass.getSimpleName());
			
			Gson gson = new GsonBuilder().create();
			InputStreamReader isr = new InputStreamReader(inputStream);
			JsonReader reader = new JsonReader(isr);
			// Lenient mode lets Gson accept slightly malformed JSON instead of failing.
			reader.setLenient(true);
			retVal = gson.fromJson(reader, myclass);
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
	
	static public void saveObject(Context context, Object object)
	{
		if (object == null)
			return;
		
		FileOutputStream outputStream = null;
		try
		{
			// The file is not opened in append mode, so each save replaces the earlier file for
			// the class.
			outputStream = context.openFileOutput("Object." + object.getClass().getSimpleName(), Context.MODE_PRIVATE);
			
			Gson gson = new GsonBuilder().create();
			outputStream.write(gson.toJson(object).getBytes());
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
