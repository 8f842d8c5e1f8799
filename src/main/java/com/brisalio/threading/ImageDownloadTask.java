/*
 * Downloads an image file through FileDownloadTask and shows it in an ImageView, decoded down to a
 * requested size. getScaledBitmap keeps a JPEG copy of each reduced size in the external cache
 * dir, so later requests for the same file and scale read the smaller copy. Decoding retries with
 * coarser sampling when memory runs out.
 */
package com.brisalio.threading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageDownloadTask extends FileDownloadTask
{
	public enum Scale
	{
		SCALE_FULL,
		SCALE_256x256,
		SCALE_512x512,
		SCALE_1024x1024,
		SCALE_2048x2048
	}
	
	public static Scale largestSafeScale()
	{
		return Scale.SCALE_1024x1024;
	}

	/**
	 * Weak so a pending download does not keep the view alive.
	 */
	private WeakReference<ImageView> view;
	private Scale scale;
	
	public ImageDownloadTask(Handler handler, ImageView view, long file_uid, Scale scale)
	{
		super(handler, file_uid);
		
		this.view = new WeakReference<ImageView>(view);
		this.scale = scale;
	}
	
	/**
	 * Replaces the last extension with the suffix plus ".jpg", e.g. "photo.png" with "256" becomes
	 * "photo.256.jpg"; a name without a period just gets the suffix appended.
	 */
	private static String nameWithSuffix(File fileOrig, String suffix){
		String name = fileOrig.getName();
		
		int period = name.lastIndexOf('.');
		if( period >= 0 ){
			name = name.substring(0, period);
		}
		
		return new StringBuilder(name).append(".").append(suffix).append(".jpg").toString();
	}

	public static Bitmap getScaledBitmap(Context ctx, File downloadedFile, Scale scale){
		File fileDownload = null;
		if(downloadedFile != null){
			fileDownload = downloadedFile;
		}
		else{
			return null;
		}
		
		File targetFile;
		File cache = ctx.getExternalCacheDir();
		switch( scale ){
		case SCALE_256x256:
			targetFile = new File(cache, nameWithSuffix(fileDownload, "256"));
			break;
		case SCALE_512x512:
			targetFile = new File(cache, nameWithSuffix(fileDownload, "512"));
			break;
		case SCALE_1024x1024:
			targetFile = new File(cache, nameWithSuffix(fileDownload, "1024"));
			break;
		case SCALE_2048x2048:
			targetFile = new File(cache, nameWithSuffix(fileDownload, "2048"));
			break;
		// SCALE_FULL uses the downloaded file itself, so no cache copy is made.
		default:
			targetFile = fileDownload;
			break;
		}
		
		Bitmap bitmap = null;
		
		if( !targetFile.exists() ){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			opts.inJustDecodeBounds = true;
			opts.inScaled = false;
			BitmapFactory.decodeFile(fileDownload.getAbsolutePath(), opts);
			
			int size;
			switch(scale){
			case SCALE_256x256:
				size = 256;
				break;
			case SCALE_512x512:
				size = 512;
				break;
			case SCALE_1024x1024:
				size = 1024;
				break;
			default:
				// Covers SCALE_2048x2048; SCALE_FULL only gets here when the downloaded file is
				// missing.
				size = 2048;
				break;
			}
			
			// This finds the smallest power-of-two divisor that fits both sides within size. For example,
			// 3000x2000 at 1024: 3000/2=1500 is too large, 3000/4=750 fits, so the result is 4.
			int scaler = 1;
			while( (opts.outWidth / scaler) > size || (opts.outHeight / scaler) > size ){
				scaler *= 2;
			}
			
			if( scaler > 1 ){
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scaler;
				
				// Each OutOfMemoryError retries with a coarser sample, giving up at 15. A start of 15
				// or more is tried once.
				while( opts.inSampleSize == scaler || opts.inSampleSize < 15 ){
					try{
						bitmap = BitmapFactory.decodeFile(fileDownload.getAbsolutePath(), opts);
						break;
					}
					catch( OutOfMemoryError e ){
						// next try, please!
						++opts.inSampleSize;
					}
				}

				// The reduced bitmap is saved as JPEG at quality 80 so the next call finds
				// targetFile and skips this work.
				if (bitmap != null)
				{
					try
					{
						FileOutputStream outbound = new FileOutputStream(targetFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outbound);
						outbound.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			else{
				// A scaler of 1 means the image already fits, so the original is decoded instead
				// of making a cache copy.
				targetFile = fileDownload;
			}
		}

		// Reached when the cache copy already existed, the image already fit, or the sampled
		// decode failed.
		if( bitmap == null ){
			// get whatever you can
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Density scaling is left on only for the full-size request.
			opts.inScaled = (scale == Scale.SCALE_FULL);
			
			while( opts.inSampleSize < 15 ){
				try{
					return BitmapFactory.decodeFile( targetFile.getAbsolutePath(), opts );
				}
				catch( OutOfMemoryError e ){
					// let's scale up and see if that helps
					++opts.inSampleSize;
				}
			}
			return null;
		}
		
		return bitmap;
	}
	
	@Override
	protected void onFileDownloaded(File file)
	{
		final ImageView targetView = view.get();
		if(file != null && targetView != null){
			Bitmap bitmap = getScaledBitmap(targetView.getContext(), file, scale);
			if( bitmap != null ){
				targetView.setImageBitmap(bitmap);
			}
		}
		
		// Cleared after the first call, so any later call finds no view and does nothing.
		view.clear();
	}

}
