package com.lorsavia.android.Whistler.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;

/**
 * Handles Amazon Device Messaging callbacks: registration ids go to AdmHelper, and incoming
 * messages become app notifications.
 */
public class ADMIntentService extends ADMMessageHandlerBase {

    private static final String TAG = "ADMIntentService";

    /**
     * The receiver hands every ADM intent to ADMIntentService, so the class passed here must stay
     * in step with the service.
     */
    public static class ADMReceiver extends ADMMessageReceiver {

        public ADMReceiver() {
            super(ADMIntentService.class);
        }
    }

    public ADMIntentService() {
        super(ADMIntentService.class.getName());
    }

    public ADMIntentService(String className) {
        super(className);
    }

    @Override
    protected void onRegistered(String registrationId) {
        Log.d(TAG, "adm returning registrationId");
        AdmHelper admHelper = AdmHelper.getInstance();
        admHelper.setRegistrationId(registrationId);
        // sendRegistrationIdToBackend reads the activity set in AdmHelper.setup, so setup must
        // already have run on this singleton.
        admHelper.sendRegistrationIdToBackend();
    }

    @Override
    protected void onUnregistered(String registrationId) {
    }

    @Override
    protected void onRegistrationError(String error) {
    }

    @Override
    protected void onMessage(Intent message) {
        // The notification is built from the "default" key of the message data.
        Bundle extras = message.getExtras();

        // When the "default" key is missing, the localized new-issue text is used, so messageText is null
        // only if the key is present with a null value.
        String messageText = extras.getString("default", getString(R.string.new_issue_default_message));

        if (messageText == null) {
            Log.w(TAG, "AdmIntentService:onMessage Unable to extract message data.");
        }

        ((LorsaviaApplication)LorsaviaApplication.getAppContext()).sendNotification(extras);
    }
}
