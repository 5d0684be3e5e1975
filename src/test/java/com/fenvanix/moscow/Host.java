package com.fenvanix.moscow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves out, done as a device would: it runs the services
 * that the app starts and binds, gives MediaPlayer the media info of each source by opening it,
 * and has the shared storage mounted. It also starts the stand-in stream server.
 */
final class Host
{
	/** Bytes a second of the stand-in's tones: 8 kHz, 8 bits, mono. */
	private static final int BYTE_RATE = 8000;
	/** A stream has no end; a day stands for that. */
	private static final int STREAM_MILLIS = 24 * 3600 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	Host() throws IOException {
		StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(Host::open);
		AudioService audio = (AudioService) service(AudioService.class.getName()).get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
	}

	/**
	 * What a device learns when it opens a source: a file has the length of its data, a stream
	 * none; a source that does not answer cannot be played.
	 */
	private static ShadowMediaPlayer.MediaInfo open(DataSource source) {
		String path;
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			path = (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (!path.startsWith("http")) {
			return new ShadowMediaPlayer.MediaInfo(500, 100);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			try {
				long length = connection.getContentLengthLong();
				return new ShadowMediaPlayer.MediaInfo(
					length > 0 ? (int) (length * 1000 / BYTE_RATE) : STREAM_MILLIS, 100);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	ServiceController<? extends Service> service(String name) {
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
					.create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	AudioService audioService() {
		return (AudioService) service(AudioService.class.getName()).get();
	}

	/**
	 * Lets the app run for a while: starts the services it asked for, and moves the clock on.
	 */
	void run(long millis) {
		runUntil(() -> false, millis);
	}

	/**
	 * Runs until the condition holds, at most for the given time.
	 */
	boolean runUntil(BooleanSupplier condition, long millis) {
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (true) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				service(started.getComponent().getClassName()).withIntent(started)
					.startCommand(0, ++startId);
			}
			// The app's clock goes as fast as the real one.
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
