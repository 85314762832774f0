/*
 * Tests use one host each: service() and settle() drive the app's services and looper, listen()
 * records local broadcasts and serve() runs a local HTTP server. Services live in a map keyed by
 * class name, and every delivery takes the next startId. launch() registers the cache service's
 * binder before the activity starts, so the activity binds to the instance the tests drive.
 * newProcess() has to run between launches so static state from the last one is gone.
 */
package com.calrimex.djanjingbanget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric and no more: starts a process, launches the
 * player screen, runs each service the app starts (create, onStartCommand, and an IntentService's
 * intents on its worker) and lets the main looper run. Its test is the app's start: it prints
 * what the screen shows on a first launch and on a second one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so every intent naming that class reaches the same
	 * instance until newProcess or a self-stop removes it.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts onStartCommand calls over the host's life; the first delivery gets 1.
	 */
	private int startId;
	/**
	 * Robolectric lists a bound service among the started ones; those records are passed over.
	 */
	private final Intent bind = new Intent(app, AudioCacheService.class);
	/**
	 * Bind records still to be passed over; each launch adds one and deliver takes one off when it
	 * meets a matching intent.
	 */
	private int bindsToSkip;

	public AppHost() {
		newProcess();
	}

	/**
	 * Clears what a process keeps in static fields, as a new process of the app starts without it.
	 */
	void newProcess() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		Audioplayer_1609216123_4a3f0f559b_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1603415954_d55075050b_PlaylistManager.setCurrentPlaylist(null);
		// With the map empty, the next service() call builds a new instance.
		services.clear();
	}

	ActivityController<Audioplayer_1609216123_4a3f0f559b> launch() throws Exception {
		// Binds to the same AudioCacheService instance that deliver starts, creating it here if it
		// isn't running yet.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).onBind(bind));
		bindsToSkip++;
		ActivityController<Audioplayer_1609216123_4a3f0f559b> activity = Robolectric.buildActivity(Audioplayer_1609216123_4a3f0f559b.class).setup();
		// Lets the activity's startup work, and whatever it starts, run to the end before the
		// controller is returned.
		settle();
		return activity;
	}

	/**
	 * The running service that the intent names, created first if it isn't running.
	 */
	<T extends Service> T service(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name))
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		@SuppressWarnings("unchecked")
		T service = (T) services.get(name).get();
		return service;
	}

	/**
	 * Hands each started intent to its service's onStartCommand, without waiting for the work.
	 */
	void deliver() throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// filterEquals compares action, data, type, class and categories but not extras, so
			// only an intent as bare as bind counts as a bind record.
			if (bindsToSkip > 0 && intent.filterEquals(bind))
				bindsToSkip--;
			else
				service(intent).onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Delivers started intents and runs the services' workers, the AsyncTasks and the main looper
	 * until none has anything left. An IntentService that stopped itself is destroyed.
	 */
	void settle() throws Exception {
		// At most 200 rounds, after which it returns without error. A round counts as progress
		// only when an intent was waiting to start or the main looper had work; worker queues and
		// AsyncTasks alone don't earn another round.
		for (int round = 0; round < 200; round++) {
			boolean moved = shadowOf(app).peekNextStartedService() != null;
			deliver();
			// Iterates over a copy, so a stopped IntentService can be removed from services inside
			// the loop.
			for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
				Service service = entry.getValue().get();
				if (service instanceof IntentService) {
					// Runs the intents queued on the service's own worker looper.
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
					if (shadowOf(service).isStoppedBySelf()) {
						entry.getValue().destroy();
						services.remove(entry.getKey());
					}
				}
			}
			// SERIAL_EXECUTOR runs one task at a time in order, so this countDown comes only after
			// the AsyncTasks queued before it; the wait gives up after ten seconds.
			CountDownLatch tasks = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
			tasks.await(10, TimeUnit.SECONDS);
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			if (!main.isIdle()) {
				main.idle();
				moved = true;
			}
			if (!moved)
				return;
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Takes the step until the condition holds, ten seconds at most.
	 */
	static void until(BooleanSupplier condition, Step step) throws Exception {
		// The condition is tested before each step, so the step runs only while it is false, and a
		// long step can overrun the ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			step.run();
		}
	}

	/**
	 * Settles until the condition holds, for work on threads of the app's own.
	 */
	void waitFor(BooleanSupplier condition) throws Exception {
		until(condition, this::settle);
	}

	/**
	 * The local broadcasts of the given actions, as they arrive.
	 */
	List<Intent> listen(String... actions) {
		// Filled as LocalBroadcastManager delivers, which happens when the main looper runs, as in
		// settle; the receiver stays registered.
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction("com.calrimex.djanjingbanget." + action);
		// A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * The body of every audio path; its 200000 bytes are also the Content-Length that download
	 * progress is measured against.
	 */
	static final byte[] SONG = new byte[200000];
	/**
	 * Counted down when /slow.mp3 has sent its first part; that request then waits for release.
	 */
	final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Lets /slow.mp3 send the rest; tests count it down at the end so no handler waits out its ten
	 * seconds.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/**
	 * An HTTP server on this machine: audio at /song.mp3, /other.mp3 and /slow.mp3, HTML at
	 * /page.mp3, and 404 for anything else.
	 */
	HttpServer serve() throws Exception {
		// Port 0 takes any free port; url() reads back the one assigned.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean audio = path.equals("/song.mp3") || path.equals("/other.mp3") || path.equals("/slow.mp3");
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			// Length -1 means no body: /page.mp3 answers 200 with text/html and nothing else, and
			// other paths answer 404. Audio paths announce SONG.length up front, so /slow.mp3
			// reports 200000 bytes before its first 1000 arrive.
			exchange.sendResponseHeaders(audio || path.equals("/page.mp3") ? 200 : 404, audio ? SONG.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/slow.mp3")) {
					out.write(SONG, 0, 1000);
					out.flush();
					slowStarted.countDown();
					// Gives up after ten seconds and sends the rest anyway.
					release.await(10, TimeUnit.SECONDS);
					out.write(SONG, 1000, SONG.length - 1000);
				} else if (audio) {
					out.write(SONG);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// With no executor set, requests are handled one at a time on the server's own thread, so
		// while /slow.mp3 waits, other requests wait too.
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * What the grid shows: a line a cell, with the texts of its views.
	 */
	static String screen(Audioplayer_1609216123_4a3f0f559b activity) {
		RecyclerView grid = activity.findViewById(R.id.tracks);
		StringBuilder text = new StringBuilder();
		// Only cells the RecyclerView has laid out appear, and every child of a cell must be a
		// TextView.
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewGroup cell = (ViewGroup) grid.getChildAt(i);
			for (int j = 0; j < cell.getChildCount(); j++)
				text.append(j == 0 ? "" : " | ").append(((TextView) cell.getChildAt(j)).getText());
			text.append('\n');
		}
		return text.toString();
	}

	@Test
	public void start() throws Exception {
		ActivityController<Audioplayer_1609216123_4a3f0f559b> first = launch();
		System.out.println("First launch, playlist expanded and saved:\n" + screen(first.get()));
		// Ends the first activity and settles, so work it starts on the way out finishes before
		// the process state is cleared.
		first.pause().stop().destroy();
		settle();
		newProcess();
		System.out.println("Second launch, playlist loaded from its file:\n" + screen(launch().get()));
	}
}
