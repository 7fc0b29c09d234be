package com.melmezo.travel.service.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool for the app's background network work. Exceptions thrown by a task stay in the pool
 * and do not end the app.
 */
public class HttpTaskManager {
	private static HttpTaskManager instance;
	private ExecutorService executor;

	private HttpTaskManager() {
		executor = Executors.newFixedThreadPool(5);
	}

	public static synchronized HttpTaskManager getInstance() {
		if (instance == null)
			instance = new HttpTaskManager();
		return instance;
	}

	public void submit(Runnable task) {
		executor.submit(task);
	}
}
