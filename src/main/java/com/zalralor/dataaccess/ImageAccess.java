/*
 * Downloads and decodes an image through one shared instance; getImage blocks until the download
 * ends and returns null on any failure.
 */
package com.zalralor.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class ImageAccess {
	
	private static final ImageAccess instance = new ImageAccess();
	
	public static ImageAccess get() {
		return instance;
	}
	
	/** Downloads and decodes the image; null when that fails. */
	public Bitmap getImage(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
