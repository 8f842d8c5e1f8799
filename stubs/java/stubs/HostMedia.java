package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the device's media part under Robolectric, used by stubs.Host. Robolectric's
 * MediaPlayer plays a file the app opens for as long as the file says it lasts (sound that the
 * JVM's sound reader decodes, with mp3spi for MP3; MP4 by its movie header), or a URL (http or
 * file), which it reads off the main thread as a device streams it: after prepareAsync the player
 * is prepared once the media is read, or reports an error when the URL serves no media. A
 * VideoView that the app starts is played by such a player, which reports its preparation, its
 * errors and its end to the view's listeners.
 */
public class HostMedia
{
	private static final WeakHashMap<VideoView, MediaPlayer> players = new WeakHashMap<VideoView, MediaPlayer>();
	private static final Set<ShadowMediaPlayer> created = Collections.newSetFromMap(new WeakHashMap<ShadowMediaPlayer, Boolean>());
	/** The reads of URLs' media, by the stand-in MediaInfo that a player holds until its read ends. */
	private static final WeakHashMap<ShadowMediaPlayer.MediaInfo, CompletableFuture<Void>> streams = new WeakHashMap<ShadowMediaPlayer.MediaInfo, CompletableFuture<Void>>();

	/** Lets the media player read the files the app hands it by descriptor, and stream URLs. */
	public static void install()
	{
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			synchronized (streams) {
				created.add(shadow);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String url = location(source);
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:"))
				return null;
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, -1);
			synchronized (streams) {
				streams.put(info, CompletableFuture.runAsync(() -> {
					try (InputStream in = new URL(url).openStream()) {
						know(source, in);
					} catch (IOException e) {
						System.out.println("[host] cannot stream " + url + ": " + e);
						throw new UncheckedIOException(e);
					}
				}));
			}
			return info;
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			try {
				know(DataSource.toDataSource(key), new FileInputStream(fd));
			} catch (IOException e) {
				System.out.println("[host] not playable media: " + e.getMessage());
			}
			return key;
		});
	}

	/**
	 * Prepares, or fails, the players whose URL has been read. Plays the video view of the top
	 * activity, once the app has started it, with such a player.
	 */
	public static void step(Activity top)
	{
		synchronized (streams) {
			for (ShadowMediaPlayer player : new ArrayList<ShadowMediaPlayer>(created))
			{
				CompletableFuture<Void> stream = streams.get(player.getMediaInfo());
				if (stream == null || !stream.isDone() || player.getState() != ShadowMediaPlayer.State.PREPARING)
					continue;
				streams.remove(player.getMediaInfo());
				try {
					stream.join();
					player.doSetDataSource(player.getDataSource());
					player.invokePreparedListener();
				} catch (CompletionException e) {
					player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
			}
		}
		VideoView view = top == null ? null : find(top.getWindow().getDecorView());
		if (view == null)
			return;
		ShadowVideoView shadow = shadowOf(view);
		String uri = shadow.getVideoURIString();
		MediaPlayer mp = players.get(view);
		if (mp != null && mp.isPlaying())
			view.seekTo(mp.getCurrentPosition());
		if (mp != null || shadow.getCurrentVideoState() != ShadowVideoView.START || uri == null)
			return;
		mp = new MediaPlayer();
		players.put(view, mp);
		mp.setOnCompletionListener(shadow.getOnCompletionListener());
		mp.setOnErrorListener((failed, what, extra) -> {
			if (shadow.getOnErrorListener() != null)
				shadow.getOnErrorListener().onError(failed, what, extra);
			return true;
		});
		mp.setOnPreparedListener(prepared -> {
			shadow.setDuration(prepared.getDuration());
			if (shadow.getOnPreparedListener() != null)
				shadow.getOnPreparedListener().onPrepared(prepared);
			prepared.start();
		});
		try {
			mp.setDataSource(uri);
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			System.out.println("[host] cannot play video " + uri + ": " + e);
			shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private static VideoView find(View v)
	{
		if (v instanceof VideoView)
			return (VideoView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				VideoView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The file, URL or descriptor key that Robolectric keeps in the DataSource. */
	private static String location(DataSource source)
	{
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void know(DataSource source, InputStream in) throws IOException
	{
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(lengthMs(in.readAllBytes()), 0));
	}

	/** The length the media file gives itself, in ms. */
	static int lengthMs(byte[] b) throws IOException
	{
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(b));
			AudioFormat f = in.getFormat();
			AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			long bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes().length;
			return (int) (bytes / pcm.getFrameSize() * 1000 / (long) f.getSampleRate());
		} catch (UnsupportedAudioFileException e) {
			// not sound alone: a movie then
		}
		ByteBuffer buf = ByteBuffer.wrap(b);
		for (int i = 4; i + 32 < b.length; i++)
		{
			if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd')
			{
				int version = b[i + 4];
				int p = i + 8 + (version == 1 ? 16 : 8);
				long scale = buf.getInt(p) & 0xffffffffL;
				long duration = version == 1 ? buf.getLong(p + 4) : buf.getInt(p + 4) & 0xffffffffL;
				return (int) (duration * 1000 / scale);
			}
		}
		throw new IOException("neither sound nor movie");
	}
}
