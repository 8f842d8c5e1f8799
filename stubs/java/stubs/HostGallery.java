package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's camera, gallery and GL surfaces under Robolectric, used by stubs.Host:
 * the device has a camera; the gallery is a media store (content provider "media": pictures as
 * files, with their columns) that the camera and the picker answer from and the app saves into;
 * MediaStore reads a picture from its bytes (Robolectric would hand back a blank one); and a
 * GLSurfaceView that is laid out gets its surface, so its renderer hears of it (on its GL thread;
 * GL calls themselves do nothing here).
 */
public class HostGallery
{
	private static final Set<GLSurfaceView> surfaced = Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>());

	/** The device's camera and gallery. */
	public static void install()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** Gives each GLSurfaceView of the top activity that has a size its surface, once. */
	public static void step(Activity top)
	{
		if (top != null)
			surface(top.getWindow().getDecorView());
	}

	private static void surface(View v)
	{
		if (v instanceof GLSurfaceView && v instanceof GLSurfaceView.Renderer && v.getWidth() > 0 && surfaced.add((GLSurfaceView) v))
		{
			final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) v;
			final int w = v.getWidth(), h = v.getHeight();
			((GLSurfaceView) v).queueEvent(() -> {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, w, h);
				renderer.onDrawFrame(null);
			});
		}
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surface(((ViewGroup) v).getChildAt(i));
	}

	/** Puts a picture file into the gallery, as a photo taken now, turned by orientation degrees. */
	public static Uri add(File picture, int orientation)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			Files.copy(picture.toPath(), new File(path(uri)).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return uri;
	}

	/** The file of a gallery picture. */
	public static String path(Uri uri)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The device's media store: one row of columns a picture, its bytes in a file named by its id. */
	public static class Gallery extends ContentProvider
	{
		private final List<ContentValues> rows = new ArrayList<ContentValues>();
		private long nextId = 1;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		private File dir()
		{
			File dir = new File(getContext().getCacheDir(), "gallery");
			dir.mkdirs();
			return dir;
		}

		private synchronized ContentValues row(Uri uri)
		{
			long id = ContentUris.parseId(uri);
			for (ContentValues row : rows)
				if (row.getAsLong(MediaStore.Images.ImageColumns._ID) == id)
					return row;
			return null;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values)
		{
			ContentValues row = new ContentValues(values);
			long id = nextId++;
			row.put(MediaStore.Images.ImageColumns._ID, id);
			row.put(MediaStore.Images.ImageColumns.DATA, new File(dir(), id + ".jpg").getPath());
			if (!row.containsKey(MediaStore.Images.ImageColumns.DATE_ADDED))
				row.put(MediaStore.Images.ImageColumns.DATE_ADDED, ShadowSystem.currentTimeMillis() / 1000);
			rows.add(row);
			Uri added = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			// the picture's bytes: its file, read and written through streams of the resolver
			final File file = new File(row.getAsString(MediaStore.Images.ImageColumns.DATA));
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			resolver.registerInputStreamSupplier(added, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			resolver.registerOutputStreamSupplier(added, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			return added;
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			List<ContentValues> found = new ArrayList<ContentValues>();
			if (uri.getLastPathSegment().matches("[0-9]+"))
			{
				if (row(uri) != null)
					found.add(row(uri));
			}
			else
				found.addAll(rows);
			// a picture still being written is not shown
			found.removeIf(r -> Integer.valueOf(1).equals(r.getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
			if (sortOrder != null)
			{
				final String[] order = sortOrder.trim().split("\\s+");
				Comparator<ContentValues> by = Comparator.comparing(r -> r.getAsLong(order[0]) == null ? 0L : r.getAsLong(order[0]));
				found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
			}
			if (projection == null)
				projection = found.isEmpty() ? new String[] { MediaStore.Images.ImageColumns._ID } : found.get(0).keySet().toArray(new String[0]);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : found)
			{
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			ContentValues row = row(uri);
			if (row == null)
				return 0;
			for (Map.Entry<String, Object> e : values.valueSet())
				row.putObject(e.getKey(), e.getValue());
			return 1;
		}

		@Override
		public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
		{
			ContentValues row = row(uri);
			if (row == null)
				return 0;
			rows.remove(row);
			new File(row.getAsString(MediaStore.Images.ImageColumns.DATA)).delete();
			return 1;
		}

		@Override
		public String getType(Uri uri)
		{
			ContentValues row = row(uri);
			return row == null ? null : row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE);
		}
	}

	/** MediaStore reads the picture's bytes, as the device does. */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowImagesMedia
	{
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException
		{
			try (InputStream in = cr.openInputStream(url)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}
}
