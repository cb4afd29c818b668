/*
 * Saves and loads objects that have a static parseFrom(InputStream) and an instance toByteArray(),
 * found by reflection. Each object goes to an app-private file named "Proto." plus its class's
 * simple name. For a round trip, the class passed to loadProto must match the object's class in
 * saveProto. Errors are printed, and the call then returns null or writes nothing.
 */
package com.melritia.remotecore.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ProtoFile {
	static public Object loadProto(Context ctx, Class<?> cls) {
		FileInputStream fis = null;
		Object obj = null;
		try {
			
			Method parseFrom = cls.getMethod("parseFrom", InputStream.class);
			fis = ctx.openFileInput("Proto." + cls.getSimpleName());
			obj = parseFrom.invoke(null, fis);
			
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return obj;
	}
	
	static public void saveProto(Context ctx, Object obj) {
		FileOutputStream fos = null;
		try {
			
			// MODE_PRIVATE truncates an existing file of this name when it is opened, so the file
			// holds only the most recent save.
			fos = ctx.openFileOutput("Proto." + obj.getClass().getSimpleName(), Context.MODE_PRIVATE);
			Method toByteArray = obj.getClass().getMethod("toByteArray");
			fos.write((byte[])toByteArray.invoke(obj));
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
