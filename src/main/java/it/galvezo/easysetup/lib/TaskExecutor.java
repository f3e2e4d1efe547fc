/*
 * Runs one background job per execute call on a fixed thread pool. onPreExecute and onPostExecute
 * run on the main thread through a Handler made on first use, and doInBackground runs on the pool.
 * publishProgress posts its values back to the main thread. A running count shuts the pool down
 * once the last pending result is delivered, after which the instance takes no further work.
 */
package it.galvezo.easysetup.lib;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskExecutor<Params, Progress, Result> {
	private ExecutorService executor;
	private Handler handler;
	private int runningCount;


	protected TaskExecutor(final int poolSize) {
		this.executor = Executors.newFixedThreadPool(poolSize);
		this.handler = null; // Initialize it to null. It will be created when required.
		this.runningCount = 0;
	}


	public ExecutorService getExecutor() {
		return executor;
	}


	public Handler getHandler() {
		if (handler == null) {
			synchronized(TaskExecutor.class) {
				handler = new Handler(Looper.getMainLooper());
			}
		}

		return handler;
	}


	public int getRunningCount() {
		return runningCount;
	}

	protected void onPreExecute() {}

	protected void onProgressUpdate(@NonNull final Progress... values) {}

	protected abstract Result doInBackground(Params... params);

	public void publishProgress(@NonNull final Progress... progress) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(progress);
			}
		});
	}

	protected abstract void onPostExecute(final Result result);


	public void execute() {
		this.execute(null);
	}
	public void execute(final Params params) {
		// Counted before posting, so with two overlapping calls the count reaches 2 and the pool
		// stays up until both results are delivered.
		this.runningCount++;

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				onPreExecute();

				executor.execute(new Runnable() {
					@Override
					public void run() {
						final Result result = doInBackground(params);

						getHandler().post(new Runnable() {
							@Override
							public void run() {
								runningCount--;
								onPostExecute(result);

								if (runningCount <= 0) {
									shutDown();
								}
							}
						});
					}
				});
			}
		});
	}

	public void shutDown() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public boolean isCancelled() {
		// Returns true once shutDown has run, so doInBackground can poll it to stop early.
		return executor == null || executor.isTerminated() || executor.isShutdown();
	}
}
