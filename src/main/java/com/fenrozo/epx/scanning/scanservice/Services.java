/*
 * Tracks bindings to Android services per component, wrapping each caller's ServiceConnection so
 * it can record connection state and report when every tracked binding has delivered its
 * connection or timed out. Each bindService call starts a session: it resets the notified flag and
 * starts a monitor thread that calls checkFinished once a second, and each delivered connection
 * also calls checkFinished. When isFinished finds every record NOTIFIED, after unbinding any left
 * CONNECTING for five seconds, the monitor stops and Callback.finished runs once for the session.
 * Records are shared through one map guarded by the Services instance's lock. Binding uses either
 * Context.bindService or StickyBinder, chosen in the constructor.
 */
package com.fenrozo.epx.scanning.scanservice;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.StickyBinder;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Services {

    /**
     * Order matters: bindService compares ordinals, so CONNECTED and NOTIFIED both count as
     * already connected.
     */
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, NOTIFIED };

    /**
     * One record per component, holding its wrapper, the caller's connection, its bind time and
     * its state.
     */
    private class Service {
        ComponentName component;
        ServiceConnectionWrapper wrapper;
        private ServiceConnection connection;
        public long boundTime;
        public StickyBinder stickyBinder;
        State state = State.DISCONNECTED;

        /* For this object to be useful, there must be a valid connection.
         * Map the real ServiceConnection to this object.
         */
        public void setConnection(ServiceConnection c) {
            connection = c;
            synchronized (Services.this) {
                map.put(c, this);
            }
        }

        /* We have tried to connect but it has timed out.
         */
        public boolean connectionTimeout() {
            // State must be CONNECTING
            if (state != State.CONNECTING) {
                // Only a pending bind can time out. With boundTime 10,000 ms and now 15,000 ms the
                // difference is 5,000, which reaches CONNECT_TIMEOUT.
                return false;
            }

            // Timestamp must be CONNECT_TIMEOUT in the past
            return (now() - boundTime) >= CONNECT_TIMEOUT;
        }

        /* Unbind this service.
         */
        public void unbind() {
            // removeService drops every map key pointing at this record, both component and
            // connection. Unbinding uses the wrapper, because that is the object handed to the
            // platform. The state becomes DISCONNECTED even if unbinding throws.
            removeService(this);
            try {
                if (useStickyBinder) {
                    stickyBinder.unbind();
                } else {
                    context.unbindService(wrapper);
                }
            } catch (Exception e) {
                Log.e(TAG, "unbindService failed");
            }
            state = State.DISCONNECTED;
        }
    }
    /**
     * The ServiceConnection actually passed to the platform; it updates the record's state around
     * each call it forwards to the caller's connection.
     */
    public class ServiceConnectionWrapper implements ServiceConnection {
        ServiceConnection realConnection;
        Service service;
        /** The service's binder once connected, for a connection that binds after that. */
        IBinder binder;

        public ServiceConnectionWrapper(Service s, ServiceConnection real) {
            realConnection = real;
            service = s;
            s.wrapper = this;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            // NOTIFIED is set only after the caller's onServiceConnected returns, so isFinished
            // cannot report completion before the caller has handled the connection.
            this.service.state = State.CONNECTED;
            this.binder = service;

            // Always pass back the real connection to the service
            Debug.verbose(TAG, "Wrapper got onServiceConnected " + name);
            Debug.verbose(TAG, "Calling real onServiceConnected");
            realConnection.onServiceConnected(name, service);

            this.service.state = State.NOTIFIED;

            Debug.verbose(TAG, "onServiceConnected calls checkFinished()");
            // If this was the last pending service, the finished callback can fire from here.
            checkFinished();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The record stays in the map. A DISCONNECTED record is neither NOTIFIED nor timed
            // out, so isFinished keeps returning false until it is rebound or removed.
            this.service.state = State.DISCONNECTED;

            Debug.verbose(TAG, "Wrapper got onServiceDisconnected " + name);
            Debug.verbose(TAG, "Calling real onServiceDisconnected");
            realConnection.onServiceDisconnected(name);
        }
    }
    private boolean useStickyBinder = false;
    /**
     * Milliseconds, compared with the difference between two System.currentTimeMillis readings.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;

    public static interface Callback {
        void finished();
    }

    public static interface ServiceConnectionCreator {
        ServiceConnection newConnection();
    }

    private Context context;
    private PackageManager pm;
    private Callback callback;
    private String TAG = "Services";

    /**
     * Keyed both by ComponentName (getOrCreateService) and by the caller's ServiceConnection
     * (setConnection), so one record can appear under several keys.
     */
    private HashMap<Object, Service> map = new HashMap<Object, Service>();
    private Thread monitorThread;
    private boolean notified = false;

    public Services(Context context, boolean stickyBinder, String logTag) {
        this.context = context;
        this.pm = context.getPackageManager();
        this.TAG = logTag;
        useStickyBinder = stickyBinder;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * Returns true when no more services to notify.
     */
    public boolean isFinished() {
        synchronized(this) {
            // The values are copied because s.unbind removes entries from the map. An empty map
            // returns true. The first record that is neither NOTIFIED nor timed out returns false.
            ArrayList<Service> list = new ArrayList<Service>(map.values());
            for (Service s : list) {
                if (s.state != State.NOTIFIED) {
                    synchronized(this) {
                        if (s.connectionTimeout()) {
                            Log.e(TAG, "Timeout connecting to "+s.component);
                            s.unbind();
                            continue;
                        }
                    }
                    Debug.debug(TAG, "Still waiting for "+s.component);
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isServiceRunning(ComponentName component) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Used only for a log line in bindService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.equals(component)) {
                return true;
            }
        }
        return false;
    }

    /* Find the service belonging to input or null.
     *
     * The input will match against the real connection.
     */
    public synchronized Service getService(Object input) {
        Service s;

        // This is the common case
        s = map.get(input);
        if (s != null) {
            return s;
        }

        // Match component name, connection or wrapper
        for (Service it : map.values()) {
            if (it == input) {
                return it;
            }
            if (Utilities.eq(it.component, input)) {
                return it;
            }
            if (Utilities.eq(it.connection, input)) {
                return it;
            }
            if (Utilities.eq(it.wrapper, input)) {
                return it;
            }
        }
        return null;
    }

    /* Remove all references to this object.
     * Input can be a component name, connection or wrapper.
     */
    public synchronized void removeService(Object input) {
        // Every entry is checked, so all keys that point at a matching record are removed.
        Iterator<Map.Entry<Object, Service>> itor = map.entrySet().iterator();

        while (itor.hasNext()) {
            Map.Entry<Object, Service> it = itor.next();
            Service s = it.getValue();

            if (s == input) 				  { itor.remove(); continue; }
            if (Utilities.eq(s.component, input))       { itor.remove(); continue; }
            if (Utilities.eq(s.connection, input))      { itor.remove(); continue; }
            if (Utilities.eq(s.wrapper, input))         { itor.remove(); continue; }
        }
    }

    /* Return existing or create new Service object.
     */
    public synchronized Service getOrCreateService(ComponentName component) {
        // A new record starts DISCONNECTED and is keyed by its component only until setConnection
        // adds the connection key.
        Service s = map.get(component);
        if (s == null) {
            s = new Service();
            s.component = component;
            map.put(component, s);
        }
        return s;
    }

    /* Return list of ComponentNames matching action name.
     */
    public List<ComponentName> getMatchingServices(final String action) {
        ArrayList<ComponentName> list = new ArrayList<>();
        Intent intent = new Intent(action);

        // Each match is re-resolved by its explicit component, and only those that still resolve
        // are returned.
        for (ResolveInfo info : pm.queryIntentServices(intent, 0)) {

            Intent resolved = new Intent();

            ComponentName c = new ComponentName(info.serviceInfo.packageName,
                    info.serviceInfo.name);

            resolved.setComponent(c);

            ResolveInfo r = pm.resolveService(resolved, 0);
            if (r != null) {
                list.add(c);
            }
        }
        return list;
    }

    /* Bind to every service supporting this action.
     *
     * We are notified for every connected service.
     */
    public void bindAllServices(String action, ServiceConnectionCreator creator) {

        for (ComponentName component : getMatchingServices(action)) {
            Service s = getOrCreateService(component);
            // An existing record keeps its connection, so repeating this for the same action does
            // not create a new connection per component.
            if (s.connection == null) {
              s.setConnection(creator.newConnection());
            }
            bindService(component, s.connection);
        }
        // If no service matched, no session starts here, so finished fires only if it has not
        // already been sent in an earlier session.
        checkFinished();
    }

    /* Try to find service that resolves intent.
     */
    public ComponentName resolveService(Intent intent) {
        ResolveInfo r = pm.resolveService(intent, 0);
        if (r == null) {
            return null;
        }
        return new ComponentName(r.serviceInfo.packageName,
                r.serviceInfo.name);
    }

    /**
     * Bind to service matching intent.
     */
    public boolean bindService(Intent intent, ServiceConnection connection) {
        ComponentName component = resolveService(intent);
        if (component == null) {
            Log.e(TAG, "Cannot resolve "+intent);
            return false;
        }
        return bindService(component, connection);
    }

    /**
     * Bind to service and keep track of 'Service' state.
     */
    public boolean bindService(ComponentName component, ServiceConnection connection) {
        Debug.verbose(TAG, "Is "+component+" already running? "+isServiceRunning(component));
        // Resets the notified flag so finished can fire again for this bind.
        startSession();

        // Lookup Service object
        Intent intent = new Intent();
        intent.setComponent(component);
        Service s = getOrCreateService(component);
        s.setConnection(connection);

        // Already connected?
        if (s.state.ordinal() >= State.CONNECTED.ordinal()) {
            Debug.verbose(TAG, "Already connected to "+component);
            // Another connection takes over the wrapper's callbacks and is told of the connection.
            if (s.wrapper.realConnection != connection) {
                s.wrapper.realConnection = connection;
                connection.onServiceConnected(component, s.wrapper.binder);
            }
            return true;
        }

        // Connecting?
        if (s.state == State.CONNECTING) {
            // A pending bind returns true while waiting, and false once it has been pending for
            // CONNECT_TIMEOUT, after unbinding it.
            synchronized(this) {
                // Timeout immediately.
                if (s.connectionTimeout()) {
                    Log.e(TAG, "Timeout connecting to "+component);
                    s.unbind();
                    return false;
                }
            }
            Debug.verbose(TAG, "Still trying to connect to "+component);
            return true;
        }

        // Start the service for real
        try {
            Debug.debug(TAG, "Starting service "+intent);
            // The service is started before binding so that it does not depend on the binding
            // alone. A failure is logged and binding is still tried.
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "startService exception", e);
        }

        // Bind with the real onServiceConnected connected to wrapper
        Debug.debug(TAG, "Binding to service "+intent);
        ServiceConnection wrapper = new Services.ServiceConnectionWrapper(s, connection);
        s.wrapper = (ServiceConnectionWrapper) wrapper;
        boolean bound = false;

        if (useStickyBinder) {
            if (s.stickyBinder == null) {
                // The StickyBinder is created once per record and reused on later binds.
                s.stickyBinder = new StickyBinder(context, wrapper, intent);
                s.stickyBinder.setLogTag(TAG);
            }
            bound = s.stickyBinder.bind();
        } else {
            bound = context.bindService(intent, wrapper, Context.BIND_AUTO_CREATE);
        }

        // Record the bind time, or remove the placeholder on failure
        if (bound) {
            s.boundTime = now();
            s.state = State.CONNECTING;
        } else {
            removeService(s);
        }

        return bound;
    }

    /* Bind to single service that resolves action name.
     */
    public boolean bindService(String action, ServiceConnection connection) {
        return bindService(new Intent(action), connection);
    }

    /* Unbind connection but don't expect anything to happen.
     */
    public void unbindService(ServiceConnection connection) {
        // Looks up the record by the caller's connection; an unknown connection does nothing.
        Service s = getService(connection);
        if (s != null) {
            s.unbind();
        }
    }

    /* Is there a service matching this action?
     */
    public boolean canResolveService(String action) {
        Intent i = new Intent(action);
        ResolveInfo info = pm.resolveService(i, 0);
        if (info != null) {
            return true;
        }
        return false;
    }

    /* Unbind all connected services.
     */
    public void unbindAllServices() {
        ArrayList<Service> list;
        synchronized (this) {
            // The snapshot is taken under the lock and unbinding happens outside it, since each
            // unbind removes map entries.
            list = new ArrayList<Service>(map.values());
        }

        for (Service s : list) {
            s.unbind();
        }

        stopMonitorThread();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Clearing the field is a second stop signal, because MonitorThread also exits when it sees
     * monitorThread null.
     */
    private synchronized void stopMonitorThread() {
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        monitorThread = null;
    }

    private synchronized void startSession() {
        notified = false;
        // Only one monitor runs at a time; a session started while one is alive reuses it.
        if (monitorThread == null) {
            monitorThread = new MonitorThread();
            try {
                monitorThread.start();
            } catch (Exception e) {
                Log.e(TAG, "Could not start monitor thread:", e);
            }
        }
    }

    /**
     * finished runs at most once until startSession resets notified.
     */
    protected synchronized void checkFinished() {
        if (isFinished()) {
            stopMonitorThread();
            if ((callback != null) && (!notified)) {
                callback.finished();
                notified = true;
            }
        }
    }

    /**
     * Polls once a second so that binds stuck in CONNECTING time out even when no connection
     * callback ever arrives.
     */
    class MonitorThread extends Thread {
        public void run() {
            while (!interrupted()) {
                if (monitorThread == null) {
                    break;
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
                Debug.verbose(TAG, "monitorThread calls checkFinished()");
                checkFinished();
            }
            // A session started meanwhile has its own monitor, which this one must not clear.
            synchronized (Services.this) {
                if (monitorThread == this) {
                    monitorThread = null;
                }
            }
        }
    }
}
