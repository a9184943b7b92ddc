package com.zalralor.helpers;

import android.content.Context;
import android.util.Log;

import java.io.ObjectOutputStream;

public class FileSystemAccessor {
	
	public static FileSystemAccessor get() {
		return new FileSystemAccessor();
	}
	
	/** Writes the object to a file of that name in the app's files folder. */
	public void putObjectToFile(String fileName, Object object) {
		try {
			// MODE_PRIVATE replaces any earlier file. The object and everything it holds must be
			// Serializable. Any failure is only logged.
			ObjectOutputStream out = new ObjectOutputStream(App.get().openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			Log.e(FileSystemAccessor.class.getName(), "Error writing " + fileName, e);
		}
	}
}
