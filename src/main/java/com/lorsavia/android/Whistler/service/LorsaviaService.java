/*
 * Runs HTTP service operations for bound clients while limiting how many run at once. Operations
 * are split into two independent pools, JSON operations and all others, each with its own running
 * list, pending list, lock and limit of two. Adding an operation starts it at once when its pool
 * has room and otherwise queues it at the tail or the head. When an operation is reported through
 * operationEnded, it leaves the running list and the first pending one in its pool starts. Every
 * operation is handed the one static HTTP client as it starts.
 */
package com.lorsavia.android.Whistler.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.Whistler.service.operations.ImageServiceOperation;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/** The LorsaviaService is responsible for performing HTTP requests.
 *
 * Extending the service class means it needs to be registered in the manifest.
 */
public class LorsaviaService extends Service {
	private static final String TAG = "LorsaviaService";

	/**
	 * The pools are counted separately, so two JSON and two other operations can run together,
	 * four in all.
	 */
	private static final int MAX_CONCURRENT_REQUESTS = 2;
	private static final int MAX_CONCURRENT_JSON_REQUESTS = 2;
	/**
	 * Static, so all operations share one connection manager; refreshHttpClient swaps it only for
	 * operations started afterwards, because the client is handed out at start time.
	 */
	private static DefaultHttpClient httpClient = getThreadSafeHttpClient();
	private LinkedList<ServiceOperation> runningOperations;
	private LinkedList<JSONServiceOperation> runningJsonOperations;
	private LinkedList<ServiceOperation> pendingOperations;
	private LinkedList<JSONServiceOperation> pendingJsonOperations;
	/**
	 * operationLock guards runningOperations and pendingOperations; jsonOperationLock guards the
	 * two JSON lists.
	 */
	private final Object operationLock = new Object();
	private final Object jsonOperationLock = new Object();
	private final IBinder binder = new LorsaviaServiceBinder();


	public static DefaultHttpClient getThreadSafeHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Sockets wait up to 60000 ms for data and 3000 ms to connect; stale checking tests a
		// pooled connection before reusing it.
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		
		// Use a smaller socket buffer on the HTC Mecha
		if (android.os.Build.MODEL.equalsIgnoreCase("ARD6400L") && android.os.Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
			HttpConnectionParams.setSocketBufferSize(params, 8192);
		}
		
		// The thread-safe manager lets several operations use the shared client from different
		// threads at once.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry); 
		return new DefaultHttpClient(cm, params);		
	}
	
	
	public static void refreshHttpClient() {
		httpClient = getThreadSafeHttpClient();		
	}
	
	
	/**
	 * Binding hands clients this very service object, so they call its methods directly on their
	 * own thread.
	 */
	public class LorsaviaServiceBinder extends Binder {
		public LorsaviaService getService() {
			return LorsaviaService.this;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// The lists exist only after onCreate; Android creates the service before onBind returns
		// the binder, so bound clients never see them null.
		runningOperations			= new LinkedList<ServiceOperation>();
		runningJsonOperations		= new LinkedList<JSONServiceOperation>();
		pendingOperations			= new LinkedList<ServiceOperation>();
		pendingJsonOperations		= new LinkedList<JSONServiceOperation>();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}


	/**
	 * Add a ServiceOperation to this service
	 * 
	 * @param serviceOperation Operation to be added to the service
	 * @param delegate Delegate for the operation to communicate back with
	 */
	public void addOperationToQueue(ServiceOperation serviceOperation, Object delegate) {
		assert( delegate != null ) : "Service requester should not be null";
		// Non-JSON operations record the delegate's toString as requester, the key cancelRequests
		// later matches; JSON operations do the same in their own method.
		if (serviceOperation instanceof JSONServiceOperation) {
			addJsonOperationToQueue((JSONServiceOperation) serviceOperation, delegate);
		}
		else {		
			serviceOperation.setRequester(delegate.toString());
			synchronized (operationLock) {
				// Example: with two already running, a third waits at the tail and starts only
				// after one of the two ends.
				if (runningOperations.size() < MAX_CONCURRENT_REQUESTS) {
					startOperation(serviceOperation);
				} else {
					pendingOperations.add(serviceOperation);
				}
			}	
		}
	}
	
	
	public void addOperationToFrontOfQueue(ServiceOperation serviceOperation, Object delegate) {
		assert( delegate != null ) : "Service requester should not be null";
		if (serviceOperation instanceof JSONServiceOperation) {
			addJsonOperationToFrontOfQueue((JSONServiceOperation) serviceOperation, delegate);
		}
		else {		
			serviceOperation.setRequester(delegate.toString());
			synchronized (operationLock) {
				// When the pool is full the operation becomes the next to start: pending [A, B]
				// becomes [X, A, B]; on an empty list both branches give [X].
				if (runningOperations.size() < MAX_CONCURRENT_REQUESTS) {
					startOperation(serviceOperation);
				} else if (pendingOperations.size() > 0) { 
					pendingOperations.add(0, serviceOperation);
				} else { 
					pendingOperations.add(serviceOperation);
				}
			}	
		}
	}


	public void addJsonOperationToQueue(JSONServiceOperation serviceOperation, Object delegate) {
		assert( delegate != null ) : "Service requester should not be null";
		serviceOperation.setRequester(delegate.toString());
		synchronized (jsonOperationLock) {
			if (runningJsonOperations.size() < MAX_CONCURRENT_JSON_REQUESTS) {
				startJsonOperation(serviceOperation);
			} else {
				pendingJsonOperations.add(serviceOperation);
			}	
		}
	}
	
	
	public void addJsonOperationToFrontOfQueue(JSONServiceOperation serviceOperation, Object delegate) {
		assert( delegate != null ) : "Service requester should not be null";
		serviceOperation.setRequester(delegate.toString());
		synchronized (jsonOperationLock) {
			if (runningJsonOperations.size() < MAX_CONCURRENT_JSON_REQUESTS) {
				startJsonOperation(serviceOperation);
			} else if (pendingJsonOperations.size() > 0) { 
				pendingJsonOperations.add(0, serviceOperation);				
			} else { 
				pendingJsonOperations.add(serviceOperation);												
			}	
		}
	}


	/**
	 * Only called while operationLock is held, so the list change and the start are not
	 * interleaved with another thread's.
	 */
	private void startOperation(ServiceOperation operation) {
		runningOperations.add(operation);
		operation.setHttpClient(httpClient);
		operation.startOperation();
	}


	/**
	 * Callers already hold jsonOperationLock; Java monitors are reentrant, so taking it again here
	 * does not block.
	 */
	private void startJsonOperation(JSONServiceOperation operation) {
		synchronized (jsonOperationLock) {
			runningJsonOperations.add(operation);
			operation.setHttpClient(httpClient);
			operation.startOperation();
		}		
	}


	/**
	 * Must be called once per started operation; until then its slot stays taken and pending work
	 * in that pool cannot start. Each call starts at most one pending operation.
	 */
	public void operationEnded(ServiceOperation operation) {
		if (operation instanceof JSONServiceOperation) {
			jsonOperationEnded((JSONServiceOperation) operation);
		}
		else {
			synchronized (operationLock) {
				runningOperations.remove(operation);
				startNextOperation();
			}
		}
	}	
	
	public void jsonOperationEnded(JSONServiceOperation operation) {
		synchronized (jsonOperationLock) {
			runningJsonOperations.remove(operation);
			startNextJsonOperation();
		}
	}


	/**
	 * Runs under operationLock and fills one freed slot from the head of the pending list, so
	 * head-inserted operations go first.
	 */
	private void startNextOperation() {
		if (pendingOperations.size() > 0) {
			if (runningOperations.size() < MAX_CONCURRENT_REQUESTS) {
				startOperation(pendingOperations.removeFirst());
			}
		}
	}
	

	private void startNextJsonOperation() {
		if (pendingJsonOperations.size() > 0) {
			if (runningJsonOperations.size() < MAX_CONCURRENT_JSON_REQUESTS) {
				startJsonOperation(pendingJsonOperations.removeFirst());
			}
		}
	}

	
	/** Cancels all requests of the given requester.
	 * 
	 * @param requester Requester whose operations are cancelled
	 */
	public void cancelRequests(Object requester) {
		// Requesters are matched by the string form taken when queued, so any object with an equal
		// toString matches.
		String requesterString = requester.toString();
		
		synchronized (operationLock) {
			try {
				LinkedList<ServiceOperation> cancelled = new LinkedList<ServiceOperation>();
				for (ServiceOperation operation : pendingOperations) {
					Object serviceOperationRequester = operation.getRequester();
					if (serviceOperationRequester != null && serviceOperationRequester.equals(requesterString)) {
						// A pending operation is dropped only if stopOperation reports success;
						// otherwise it stays queued and may still start.
						if (operation.stopOperation()) {
							cancelled.add(operation);
						}
					}
				}
				pendingOperations.removeAll(cancelled);
				
				cancelled = new LinkedList<ServiceOperation>();
				for (ServiceOperation operation : runningOperations) {
					Object serviceOperationRequester = operation.getRequester();
					if (serviceOperationRequester != null && serviceOperationRequester.equals(requesterString)) {
						// Running operations are only asked to stop; they stay in the running list
						// here, and only operationEnded removes them.
						operation.stopOperation();
					}
				}
			} catch (Exception e) {
			}
		}
		synchronized (jsonOperationLock) {
			try {
				LinkedList<JSONServiceOperation> cancelled = new LinkedList<JSONServiceOperation>();
				for (JSONServiceOperation operation : pendingJsonOperations) {
					Object serviceOperationRequester = operation.getRequester();
					if (serviceOperationRequester != null && serviceOperationRequester.equals(requesterString)) {
						if (operation.stopOperation()) {
							cancelled.add(operation);
						}
					}
				}
				pendingJsonOperations.removeAll(cancelled);
				
				cancelled = new LinkedList<JSONServiceOperation>();
				for (JSONServiceOperation operation : runningJsonOperations) {
					Object serviceOperationRequester = operation.getRequester();
					if (serviceOperationRequester != null && serviceOperationRequester.equals(requesterString)) {
						operation.stopOperation();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	
	/** Cancels image loading operations for the given URL
	 * 
	 * @param url URL of the image
	 */
	public void cancelImageRequests(String url) {
		synchronized (operationLock) {
			try {
				LinkedList<ServiceOperation> cancelled = new LinkedList<ServiceOperation>();
				for (ServiceOperation operation : pendingOperations) {
					if (operation instanceof ImageServiceOperation) {
						// Only image operations for exactly this URL that return data are
						// cancelled, under the same stop rules as cancelRequests.
						if (operation.getUrl().equals(url) && ((ImageServiceOperation)operation).isReturnData()) {
							if (operation.stopOperation()) {
								cancelled.add(operation);
							}
						}
					}
				}
				pendingOperations.removeAll(cancelled);
				
				cancelled = new LinkedList<ServiceOperation>();
				for (ServiceOperation operation : runningOperations) {
					if (operation instanceof ImageServiceOperation) {
						if (operation.getUrl().equals(url) && ((ImageServiceOperation)operation).isReturnData()) {
							operation.stopOperation();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns the current client, which differs from the one a running operation holds once
	 * refreshHttpClient has replaced it.
	 */
	public static HttpClient getHttpClient() {
		return httpClient;
	}	
}
