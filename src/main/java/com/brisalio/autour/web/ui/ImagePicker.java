/*
 * Lets the user pick a photo from the camera or the image library and hands the chosen picture to
 * a listener at a reduced size. showSourceMenu opens a source dialog; its dismissal launches the
 * camera or library activity, or reports cancel. The host activity must pass its results to
 * onActivityResult, which finds the image URI, reads its stored orientation, loads and scales the
 * bitmap, and then calls imagePickerDidFinish or imagePickerDidCancel.
 */
package com.brisalio.autour.web.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.dialogs.Dialog;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.ImagePickerSourceDialog;

public class ImagePicker implements DialogListener
{
	private Bitmap currentImage;
	private int orientation;
	
	private AutourActivityBase activity;
	private ImagePickerListener mListener;
	private Dialog dialog = null;
	/**
	 * Read once at construction and passed to the source dialog.
	 */
	private boolean cameraAvailable;
	
	/**
	 * Results are only handled when onActivityResult receives these request codes. The activity is
	 * a FragmentActivity, which takes request codes of 16 bits only.
	 */
	public static final int ACTIVITY_TAKE_IMAGE = 8873;
	public static final int ACTIVITY_SELECT_IMAGE = 3430;
	
	public interface ImagePickerListener
	{
		void imagePickerDidFinish(ImagePicker picker);
		void imagePickerDidCancel(ImagePicker picker);
	}
	
	public ImagePicker(AutourActivityBase activity)
	{
		cameraAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		this.activity = activity;
	}
	
	public Bitmap getCurrentImage()
	{
		return currentImage;
	}
	
	public int getOrientation()
	{
		return orientation;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri uriImage = null;
		Bitmap image = null;

		switch (requestCode)
		{
			case ACTIVITY_TAKE_IMAGE:
				if (resultCode == Activity.RESULT_OK)
				{
					// The camera may return no intent or no data, so both cases fall through to
					// the query below.
					uriImage = data != null ? data.getData() : null;
					
					// no URI returned by the camera: fall back to the most recently added image
					if (uriImage == null) {
						String[] projection = {MediaStore.Images.ImageColumns._ID };
					    Cursor cursor = MediaStore.Images.Media.query(activity.getContentResolver(), 
					    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					    		projection, 
					    		null, 
					    		MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
					    
				    	if (cursor != null) {
				    		if (cursor.moveToFirst()) {
				    			// The newest row's id is appended to the external images URI to
				    			// address that image.
				    			uriImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (cursor.getString(0)));
				    		}
			    			cursor.close();
				    	}
					}
				}
				break;
				
			case ACTIVITY_SELECT_IMAGE:
				if (resultCode == Activity.RESULT_OK)
				{
					uriImage = data.getData();
				}
				break;				
		}
		
		// Reset on every result so a failed pick never reports the previous image's orientation.
		orientation = 0;
		
		if (uriImage != null)
		{
			try
			{
				String[] orientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION };
			    // The stored rotation is only reported through getOrientation; the bitmap's pixels
			    // are not rotated here.
			    Cursor cursor = MediaStore.Images.Media.query(activity.getContentResolver(), 
			    		uriImage, 
			    		orientationColumn);
		    	if (cursor != null) {
		    		if (cursor.moveToFirst())
		    		{
		    			orientation = cursor.getInt(0);
		    		}
	    			cursor.close();
		    	}
		    	image = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uriImage);
			}
			catch (Exception e)
			{
				// Any failure leaves image null, which is reported below as a cancel.
				e.printStackTrace();
			}			
		}
						
		if (image != null)
		{		
			// Fits within 640x480 keeping aspect ratio, scaling up as well as down: 3264x2448
			// gives 640x480, and 320x240 doubles to 640x480.
			float scale = Math.min(640.0f / image.getWidth(), 480.0f / image.getHeight());
			int _width = (int) (image.getWidth() * scale);
			int _height = (int) (image.getHeight() * scale);

			
			currentImage = Bitmap.createScaledBitmap(image, _width, _height, true);
			if (mListener != null)
				mListener.imagePickerDidFinish(this);
		}
		else if (mListener != null)
		{
			mListener.imagePickerDidCancel(this);
		}
	}
	
	public void setImagePickerListener(ImagePickerListener listener)
	{
		mListener = listener;
	}
	
	private void showCamera()
	{
		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(i, ACTIVITY_TAKE_IMAGE);
	}
	
	private void showPhotoLibrary()
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		activity.startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
	
	public void showSourceMenu()
	{
		// Replaces any earlier dialog reference; this picker is the dialog's listener.
		dialog = new ImagePickerSourceDialog(this, cameraAvailable);
		dialog.context = "image-source-dialog";
		dialog.show();
	}
	
	public void hideDialogs()
	{
		if (dialog != null)
		{
			dialog.hide();
			dialog = null;
		}
	}

	@Override
	public void dialogWasDismissed(Dialog prompt)
	{
		// Assumes every dialog reporting here is an ImagePickerSourceDialog.
		int index = ((ImagePickerSourceDialog)prompt).getSelectedIndex();
		switch(index)
		{
		case ImagePickerSourceDialog.kButtonCameraIndex: //take picture
			showCamera();
			break;
		case ImagePickerSourceDialog.kButtonLibraryIndex: //choose from library
			showPhotoLibrary();
			break;
		case ImagePickerSourceDialog.kButtonCancelIndex: //cancel
			if(mListener != null) {
				mListener.imagePickerDidCancel(this);
			}
			break;
		}
		
		// Clears the field only when the current dialog closed, so a newer dialog opened meanwhile
		// is still tracked.
		if(prompt == dialog) {
			dialog = null;
		}

	}
}
