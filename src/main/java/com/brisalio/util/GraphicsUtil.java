/*
 * Decodes images from files or content URIs into bitmaps that are scaled down to fit requested
 * sizes. Each sizing method decodes twice through an IBitmapLoader: the first pass reads only the
 * image dimensions into the options, and the second pass decodes pixels using a sample size
 * computed from those dimensions. FileBitmapLoader and UriBitmapLoader hide where the bytes come
 * from, so the same sizing logic serves both sources.
 */
package com.brisalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GraphicsUtil {

	public static Bitmap decodeBitmapAtLeast(Context context, Uri uri, int reqWidth, int reqHeight) {
		return decodeBitmapAtLeast(new UriBitmapLoader(context, uri), reqWidth, reqHeight);
	}
	
	public static Bitmap decodeBitmapAtLeast(File file, int reqWidth, int reqHeight) {		
		return decodeBitmapAtLeast(new FileBitmapLoader(file), reqWidth, reqHeight);
	}
	
	/**
	 * The result may be larger than requested, because the sample size is chosen so the shorter
	 * side does not drop below its bound.
	 */
	public static Bitmap decodeBitmapAtLeast(IBitmapLoader loader, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight; its returned
		// bitmap is ignored.
		loader.decodeBitmapWithOptions(options);
		options.inSampleSize = calculateInSampleSizeAtLeast(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return loader.decodeBitmapWithOptions(options);
	}
	
	/**
	 * Fits the image inside maxWidth by maxHeight while keeping its aspect ratio. The decoder
	 * first subsamples coarsely, then the bitmap is rescaled exactly to the computed size.
	 */
	public static Bitmap decodeBitmapInside(IBitmapLoader loader, int maxWidth, int maxHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		loader.decodeBitmapWithOptions(options);
		
		float xScale = (float) options.outWidth / maxWidth;
		float yScale = (float) options.outHeight / maxHeight;
		
		// Math.round(x - 0.5f) floors the larger scale. Example: a 1000x600 image in 300x300 gives
		// xScale 3.33 and yScale 2.0, so inSampleSize is 3.
		options.inSampleSize = Math.max(1, xScale >= yScale ? Math.round(xScale - 0.5f) : Math.round(yScale - 0.5f));
		int xNewSize;
		int yNewSize;
		// The axis with the larger scale is pinned to its limit and the other axis shrinks by the
		// same factor; in the example above this gives 300 by 600 / 3.33 = 180.
		if (xScale >= yScale) {
			xNewSize = maxWidth;
			yNewSize = (int) (options.outHeight / xScale);
		} else {
			xNewSize = (int) (options.outWidth / yScale);
			yNewSize = maxHeight;
		}		
		options.inJustDecodeBounds = false;
		Bitmap tmp = loader.decodeBitmapWithOptions(options);
		if (tmp == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createScaledBitmap(tmp, xNewSize, yNewSize, false);
		// createScaledBitmap can return its input when no resize is needed, so the temporary is
		// recycled only when it is a different object.
		if (bitmap != tmp) {
			tmp.recycle();
		}
		return bitmap;		
	}
	
	public static Bitmap decodeBitmapInside(File file, int maxWidth, int maxHeight) {
		return decodeBitmapInside(new FileBitmapLoader(file), maxWidth, maxHeight);
	}
	
	public static Bitmap decodeBitmapWithDensity(File file, int density) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = density;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
	
	/**
	 * Integer division floors, so the sampled shorter side stays at or above its requested size.
	 */
	private static int calculateInSampleSizeAtLeast(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;

		// Returns 1 when the image already fits both bounds. Example: 2000x1000 with 500x500
		// requested takes the height branch and gives 1000 / 500 = 2.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = height / reqHeight;
			} else {
				inSampleSize = width / reqWidth;
			}
		}
		return inSampleSize;
	}
	
	public static interface IBitmapLoader {
		public Bitmap decodeBitmapWithOptions(BitmapFactory.Options options);
	}
	
	public static class FileBitmapLoader implements IBitmapLoader {
		private File file;
		
		public FileBitmapLoader(File file) {
			this.file = file;
		}
		
		@Override
		public Bitmap decodeBitmapWithOptions(BitmapFactory.Options options) {
			return BitmapFactory.decodeFile(file.getPath(), options);
		}
		
	}
	
	public static class UriBitmapLoader implements IBitmapLoader {
		private Context context;
		private Uri uri;
		
		public UriBitmapLoader(Context context, Uri uri) {
			this.context = context;
			this.uri = uri;
		}

		@Override
		public Bitmap decodeBitmapWithOptions(BitmapFactory.Options options) {
			// A missing URI or an undecodable stream leaves this null, so callers receive null
			// rather than an exception.
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (FileNotFoundException e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return bitmap;
		}		
	}
	
}
