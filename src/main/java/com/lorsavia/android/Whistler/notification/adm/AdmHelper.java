/*
 * Keeps one shared helper that gets an Amazon Device Messaging registration id and reports it to
 * the server as a push token. setup must run first, from an activity: it builds the ADM client
 * from the application context, reads any stored id, and starts registration when there is none.
 * The new id comes back through setRegistrationId and sendRegistrationIdToBackend. These record it
 * as the app's push token and, once a subscriber id is known, queue a push-token operation ahead
 * of other pending work.
 */
package com.lorsavia.android.Whistler.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.operations.json.WSPushTokenOperation;

public class AdmHelper {

    private static final String TAG = "AdmHelper";
    private ADM admClient;
    private static AdmHelper instance;

    String registrationId;
    Context context;
    LorsaviaActivity activity;


    private AdmHelper(Context context) {
        this.context = context;
    }

    private AdmHelper() {
    }


    public static AdmHelper getInstance() {
        if (instance == null) {
            instance = new AdmHelper();
        }
        return instance;
    }


    public void setup(LorsaviaActivity activity) {

        context = activity.getLorsaviaApp().getApplicationContext();

        admClient = new ADM(context);
        registrationId = admClient.getRegistrationId();
        this.activity = activity;
        // Registration starts only when ADM has no stored id, null or empty; the id then arrives
        // later through the message handler's onRegistered.
        if (registrationId == null || registrationId.isEmpty()) {
            Log.d(TAG, "No regid found - adm will startRegister.");
            admClient.startRegister();
        }
    }


    public boolean checkAdmAvailable() {

        // ADM is available only if its class can be loaded.
        boolean supportsAdm = false;
        try {
            // Loading by name keeps ADM code untouched where the library is absent; a missing
            // class makes this return false.
            Class.forName("com.amazon.device.messaging.ADM");
            supportsAdm = true;
        } catch (ClassNotFoundException e) {
        }

        return supportsAdm;
    }

    /**
     * Reads activity, so setup must have run first; the push token is stored even without a
     * subscriber id, but the server is told only once one exists.
     */
    public void sendRegistrationIdToBackend() {
        Log.d(TAG, "Found regid = " + registrationId);

        String subscriberId = activity.getLorsaviaApp().getSubscriberId();

        activity.getLorsaviaApp().setPushToken(registrationId);

        LorsaviaService lorsaviaService = activity.getLorsaviaService();
        if (  subscriberId != null ) {
            WSPushTokenOperation operation = WSPushTokenOperation.createPushTokenOperation(
                    activity.getBaseContext(),
                    lorsaviaService,
                    activity,
                    null,
                    registrationId
            );
            lorsaviaService.addOperationToFrontOfQueue(operation, this);
        }
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
