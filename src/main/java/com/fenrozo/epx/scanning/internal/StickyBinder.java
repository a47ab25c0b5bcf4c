package com.fenrozo.epx.scanning.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * A class that will maintain a bind to a service. When binding with
 * retry, it keeps trying to bind to the service until it is connected,
 * and tries again whenever the service disconnects.
 * </p>
 * 
 * <p>
 * The service only moves to the 'unbound' state when unbind() is
 * called explicitly.
 * </p>
 * 
 * <p>
 * The state is guarded by this object's lock, which the retry timer's thread takes too.
 * </p>
 * 
 */
public class StickyBinder {

	public interface Callback {
		/**
		 * This will be called if the bind happens on a delay and the
		 * binding is successful.
		 */
		void onAsyncBind();
	}

	/** The callback to be called upon connecting. */
	private Callback callback;

	/** The log tag. */
	private String TAG = "StickyBinder for ";

	/** A timer used to rebind to the service. */
	private Timer rebindTimer = new Timer("StickyBinder rebind timer");

	/** Whether we're bound to the service, or trying to be. */
	private boolean bound = false;

	/** Whether we believe we're connected or not. */
	private volatile boolean connected = false;

	/** A TimerTask to and from the rebindTimer. */
	private TimerTask timerTask;

	/** Whether this is the first attempt at binding. */
	private boolean first = true;

	/**
	 * The ServiceConnection given by the user of this class, which we
	 * will forward callbacks onto.
	 */
	private ServiceConnection clientServiceConnection;

	/** The Context that we will use to bind to/unbind from the service. */
	private Context clientContext;

	/** Intent to bind with. */
	private Intent clientIntent;

	/**
	 * The ServiceConnection we hand to android to hold until we're
	 * bound.
	 */
	private ServiceConnection scanServiceConnection = new ServiceConnection() {

		/**
		 * Called when the service has connected. But we might lose the
		 * connection sometime later.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Debug.verbose(TAG, "onServiceConnected to " + className.flattenToShortString());
			// Any pending rebind attempt is cancelled before the client hears about the
			// connection.
			stopTimer();

			connected = true;

			// The client callback is called last, after the local state is updated, so it sees
			// connected already true.
			clientServiceConnection.onServiceConnected(className, binder);
		}

		/**
		 * Called when the service has disconnected; we schedule
		 * rebind attempts.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Debug.verbose(TAG, "onServiceDisconnected " + className.flattenToShortString());
			connected = false;
			clientServiceConnection.onServiceDisconnected(className);

			// Make sure we stop and start such that if somehow there
			// are two timers running, we axe one of them.
			stopTimer();
			// startTimer returns early while a task exists, so stopTimer must run first for a new
			// task to be scheduled.
			startTimer();
		}

	};

	public StickyBinder(final Context context, ServiceConnection serviceConnection, Intent intent) {

		this.clientContext = context;
		this.clientServiceConnection = serviceConnection;
		this.clientIntent = intent;

		// None of the arguments may be null.
		if (null == this.clientContext) {
			throw new RuntimeException("Context must not be null!");
		}
		if (null == this.clientServiceConnection) {
			throw new RuntimeException("ServiceConnection must not be null!");
		}
		if (null == clientIntent) {
			throw new RuntimeException("Intent must not be null!");
		}

		// The package name goes into the log tag; setLogTag replaces the whole tag, prefix
		// included.
		TAG = TAG + clientContext.getPackageName();
	}

	/**
	 * Set the log tag.
	 * 
	 * @param tag
	 *            The new log tag.
	 */
	public void setLogTag(String tag) {
		this.TAG = tag;
	}

	public synchronized boolean bind() {
		Debug.verbose(TAG, "bind()");
		first = true;
		return bind2(false);
	}

	public synchronized boolean bindWithRetry(Callback callback) {
		Debug.verbose(TAG, "bindWithRetry()");
		this.callback = callback;
		first = true;
		return bind2(true);
	}

	/**
	 * first is true only during this call's tryToBind, so onAsyncBind fires only for binds made
	 * later by the timer. The return value reports whether bindService succeeded, not whether the
	 * service has connected.
	 */
	private boolean bind2(boolean retry) {
		Debug.verbose(TAG, "bind2()");
		tryToBind();
		if (retry) {
			startTimer();
		}
		first = false;
		return bound;
	}

	/**
	 * Checks to see if the service can be resolved by any package.
	 * 
	 * @return <code>true</code> if the service can be resolved.
	 */
	boolean canResolveService() {
		Debug.verbose(TAG, "canResolveService()");
		return clientContext.getPackageManager().resolveService(clientIntent, 0) != null;
	}

	private void tryToBind() {
		Debug.verbose(TAG, "tryToBind()");

		if (!canResolveService()) {
			// Errors are always logged on the first attempt; on timer retries they are logged only
			// at low debug levels, to keep the log from filling every 5 seconds.
			if (first || Debug.debugLevel <= Log.VERBOSE) {
				Log.e(TAG, "Cannot resolve service " + clientIntent);
			}
			return;
		}

		if (first || Debug.debugLevel <= Log.VERBOSE) {
			Debug.debug(TAG, "Binding to service " + clientIntent);
		}

		bound = clientContext.bindService(clientIntent, scanServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);

		if (bound) {
			// Log on the first attempt or when no retry timer is running.
			if (first || timerTask == null) {
				Debug.debug(TAG, "Bound to service " + clientIntent);
			}
		} else if (first || Debug.debugLevel <= Log.DEBUG) {
			Log.e(TAG, "Could not bind to service " + clientIntent);
		}

		if (bound) {
			// The timer keeps calling bind2 until onServiceConnected, so bindService may succeed,
			// and onAsyncBind fire, more than once before the connection arrives.
			if ((!first) && callback != null) {
				callback.onAsyncBind();
			}
		}

	}

	public synchronized void unbind() {
		Debug.verbose(TAG, "unbind()");

		stopTimer();
		if (bound) {
			Debug.debug(TAG, "Unbinding from service " + clientIntent);
			try {
				// Exceptions from unbindService are ignored, so unbinding twice, or after the
				// system has dropped the binding, does not throw.
				clientContext.unbindService(scanServiceConnection);
			} catch (Exception e) {
				// Ignored.
			}
		}

		bound = false;
		connected = false;
	}

	private synchronized void stopTimer() {
		Debug.verbose(TAG, "stopTimer()");
		if (timerTask != null) {
			timerTask.cancel();
		}
		timerTask = null;
	}

	private synchronized void startTimer() {
		Debug.verbose(TAG, "startTimer()");
		// Nothing is scheduled while connected or while a task already exists, so at most one
		// retry task runs at a time.
		if (connected) {
			return;
		}
		if (timerTask != null) {
			return;
		}
		// This stop has no effect here, because the previous line has already returned whenever a
		// task exists.
		stopTimer();
		timerTask = new MyTimerTask();
		// Retry 5 seconds from now, then every 5 seconds.
		rebindTimer.schedule(timerTask, 5000, 5000);
	}

	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			Debug.verbose(TAG, "Running TimerTask");
			// This runs on the Timer thread, so it takes the lock, and a task that unbind() or a
			// connection has already cancelled binds no more.
			synchronized (StickyBinder.this) {
				if (!connected && timerTask == this) {
					Debug.verbose(TAG, "Not connected, so calling bind2()");
					bind2(true);
				}
			}
		}

	}

}
