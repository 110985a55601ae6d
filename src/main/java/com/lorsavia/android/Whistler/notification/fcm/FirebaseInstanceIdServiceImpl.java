/*
 * Forwards a Firebase instance-id token to the server as a push token through LorsaviaService.
 * When Firebase reports a new token, onTokenRefresh reads it and passes it to the instance
 * sendRegistrationToServer, which reaches the service only through the application's tab activity.
 * The static overload takes an activity directly and queues with the application as requester and
 * a delegate whose callbacks only log. Both put the push-token operation at the front of the
 * service queue and print, rather than rethrow, any exception from building or queueing it.
 */
package com.lorsavia.android.Whistler.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;
import com.lorsavia.android.Whistler.service.ServiceConnectionHelper;
import com.lorsavia.android.Whistler.service.ServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSPushTokenOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Sends refreshed Firebase tokens to the server as push tokens.
 */
public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    ServiceConnectionHelper serviceConnectionHelper;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The refreshed token goes straight to the upload path; this class does not store it.
        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String registrationId) {

        Log.d(TAG, "Found regid = " + registrationId);

        // The service's application context is the LorsaviaApplication instance, so this cast
        // holds.
        LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();

        String subscriberId = app.getSubscriberId();

        // The tab activity provides the bound service and takes the argument position where the
        // static overload passes its logging delegate.
        LorsaviaTabActivity tabActivity = app.getTabActivity();

        // Without a tab activity there is no bound LorsaviaService to send through, so the token
        // is dropped until the static overload is called.
        if ( subscriberId != null && tabActivity != null ) {

            try {
                LorsaviaService lorsaviaService = tabActivity.getLorsaviaService();

                WSPushTokenOperation operation = WSPushTokenOperation.createPushTokenOperation(
                        app.getApplicationContext(),
                        lorsaviaService,
                        tabActivity,
                        null,
                        registrationId
                );
                // This Firebase service object is the requester, so its toString is the key that
                // cancelRequests would match.
                lorsaviaService.addOperationToFrontOfQueue(operation, this);
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    // Sends the token through the activity's service, with a delegate that only logs the result.
    public static void sendRegistrationToServer(final String registrationId,
                                                final LorsaviaActivity activity) {

        LorsaviaApplication app = activity.getLorsaviaApp();

        String subscriberId = app.getSubscriberId();

        Log.i(TAG, "regid " + subscriberId + " " + registrationId);

        // Unlike the instance method, a null token is refused here too; nothing is queued and only
        // a warning is logged.
        if (  registrationId == null || subscriberId == null ) {
            Log.w(TAG, "cannot send registration to server" );
        }
        else {

            try {
                LorsaviaService lorsaviaService = activity.getLorsaviaService();

                // Every callback only logs, so a failed upload is not retried by this code.
                ServiceDelegate callback = new ServiceDelegate() {
                    @Override
                    public void didFinishServiceOperation(WSBase response, int requestId) {
                        Log.i(TAG, "finished");
                    }

                    @Override
                    public void didFailServiceOperation(WSBase response, int requestId) {
                        Log.i(TAG, "failed");
                    }

                    @Override
                    public void serviceConnected() {
                        Log.i(TAG, "connected");
                    }

                    @Override
                    public void serviceDisconnected() {
                        Log.i(TAG, "disconnected");
                    }
                };

                WSPushTokenOperation operation = WSPushTokenOperation.createPushTokenOperation(
                        app.getApplicationContext(),
                        lorsaviaService,
                        callback,
                        subscriberId,
                        registrationId
                );

                // The application object is the requester, so cancelRequests called with the
                // application would also cancel this upload.
                lorsaviaService.addOperationToFrontOfQueue(operation, app);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
