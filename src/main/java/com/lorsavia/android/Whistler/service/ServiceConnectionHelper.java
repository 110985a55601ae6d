package com.lorsavia.android.Whistler.service;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.Whistler.activities.LorsaviaActivity;

/** This class is used to invoke a connected service from arbitrary activities. */
public class ServiceConnectionHelper {
	Activity activity;
	ServiceDelegate delegate;
	LorsaviaService service;
	boolean serviceBound = false;
	/** Set when unbinding comes before the connection; the connection is then released on arrival. */
	boolean unbindPending = false;

	/**
	 * The activity is used as the delegate only if it implements ServiceDelegate; otherwise
	 * delegate stays null and no one is told of the connection.
	 */
	public ServiceConnectionHelper(Activity activity) {
		this.activity = activity;
		if (activity instanceof ServiceDelegate) {
			delegate = (ServiceDelegate) activity;
		}
	}

	
	public ServiceConnectionHelper(Activity activity, ServiceDelegate callback) {
		this.activity = activity;
		this.delegate = callback;
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (unbindPending) {
				unbindPending = false;
				activity.getApplicationContext().unbindService(this);
				return;
			}
			// serviceBound is set only for a non-null service, so doUnbindService skips unbinding
			// when binding gave nothing.
			service = ((LorsaviaService.LorsaviaServiceBinder) binder).getService();
			if (service != null) {
				serviceBound = true;
			}

			// The service is pushed into the activity, because callers reach it through
			// LorsaviaActivity.getLorsaviaService.
			if (activity instanceof LorsaviaActivity) {
				((LorsaviaActivity) activity).setLorsaviaService(service);
			}
			if (delegate != null) {
				delegate.serviceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			if (activity instanceof LorsaviaActivity) {
				((LorsaviaActivity) activity).setLorsaviaService(null);
			}
			if (delegate != null) {
				delegate.serviceDisconnected();
			}
		}
	};

	
	public void doBindService() {
		unbindPending = false;
		// Binding happens on a new thread and returns at once; the service is usable only after
		// serviceConnected is called.
		new Thread() {
			@Override
			public void run() {
				// Binds through the application context, so the binding is not tied to the
				// activity's own context.
				activity.getApplicationContext().bindService(new Intent(activity, LorsaviaService.class), serviceConnection, Service.BIND_AUTO_CREATE);
			}
		}.start();
	}

	public void doUnbindService() {
		if (serviceBound) {
			activity.getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
		} else {
			unbindPending = true;
		}
	}

	public boolean isServiceBound() {
		return serviceBound;
	}

	public void setServiceBound(boolean serviceBound) {
		this.serviceBound = serviceBound;
	}

	public LorsaviaService getLorsaviaService() {
		return this.service;
	}

	public void setLorsaviaService(LorsaviaService service) {
		this.service = service;
	}
}
