package com.melmezo.travel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import snsstub.SignInActivity;
import stubserver.ApiServer;

/**
 * Test helper: the API server replacement on this machine, reached through the proxy settings as the app's
 * hosts are, and a wait that lets the app's background tasks and main looper run.
 */
public class ServerTestSupport {
	private static int users = 0;

	public interface Condition {
		boolean holds();
	}

	/**
	 * The app's pool as HttpTaskManager makes it (five threads), counting the tasks handed to it and those that
	 * have run to their end: ThreadPoolExecutor's own counts miss a task that a worker has taken off the queue
	 * and not yet started.
	 */
	private static class CountingPool extends ThreadPoolExecutor {
		final AtomicLong submitted = new AtomicLong();
		final AtomicLong finished = new AtomicLong();

		CountingPool() {
			super(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		public void execute(Runnable task) {
			submitted.incrementAndGet();
			super.execute(task);
		}

		protected void afterExecute(Runnable task, Throwable thrown) {
			finished.incrementAndGet();
		}
	}

	/** HttpTaskManager's pool, put in place as a CountingPool once the app's own pool has run what it was given. */
	private static synchronized CountingPool pool() {
		try {
			Field field = HttpTaskManager.class.getDeclaredField("executor");
			field.setAccessible(true);
			Object pool = field.get(HttpTaskManager.getInstance());
			if (pool instanceof CountingPool)
				return (CountingPool) pool;
			CountingPool counting = new CountingPool();
			field.set(HttpTaskManager.getInstance(), counting);
			((ExecutorService) pool).shutdown();
			((ExecutorService) pool).awaitTermination(10, TimeUnit.SECONDS);
			return counting;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void startServer() throws Exception {
		pool();
		int port = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port + "");
	}

	public static void stopServer() {
		ApiServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
	public static void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Holds when every task handed to the app's background pool so far has run to its end and the main looper has
	 * nothing due, so that every load started so far has arrived and no earlier one can still overwrite what is shown.
	 */
	public static final Condition LOADS_DONE = new Condition() {
		public boolean holds() {
			CountingPool pool = pool();
			// finished first: a task counts as submitted before it can finish, so equal counts leave none running
			long finished = pool.finished.get();
			return finished == pool.submitted.get() && shadowOf(Looper.getMainLooper()).isIdle();
		}
	};

	/** Runs the main looper until the loads started so far have all arrived (see LOADS_DONE). */
	public static void waitForLoads() throws InterruptedException {
		waitFor(LOADS_DONE);
	}

	/** Runs the main looper for the given time, so that loads a screen starts on its own arrive. */
	public static void settle(long millis) throws InterruptedException {
		final long until = System.currentTimeMillis() + millis;
		waitFor(new Condition() {
			public boolean holds() {
				return System.currentTimeMillis() > until;
			}
		});
	}

	/** Goes through the sign-in page of the services' stand-in that the app opened last, until it has closed. */
	public static void signIn() throws InterruptedException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final Activity page = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		waitFor(new Condition() {
			public boolean holds() {
				return page.isFinishing();
			}
		});
	}

	/** A new user on the server, with a name of its own. */
	public static LoginEntity register(String name) {
		users++;
		return new TravelService().invokeReg(name + users + "@travel.example", "secret", name + users);
	}

	/** The app's own login state, as LoginActivity leaves it. */
	public static LoginEntity logIn(Context context, String name) {
		LoginEntity login = register(name);
		new UserDAO(context).setLogin(login);
		return login;
	}
}
