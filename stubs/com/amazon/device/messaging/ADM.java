// Stand-in for the Amazon Device Messaging client (com.amazon.device.messaging.ADM), which Maven
// Central does not serve. Registration makes a registration id on this machine, keeps it in the
// app's preferences and hands it to the app the way the device does: a REGISTRATION broadcast to
// the app's ADMMessageReceiver, which starts its ADMMessageHandlerBase service.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    /** Action of a message sent to the app; its data are the intent's extras. */
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    /** Action of a registration result, with one of the three extras below. */
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.amazon.device.messaging";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The id from an earlier registration, or null if this app has not registered. */
    public String getRegistrationId() {
        return preferences().getString(KEY_REGISTRATION_ID, null);
    }

    /** Registers (keeping an earlier id) and delivers the id to the app's handler later. */
    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            // The stub makes the id itself as a random UUID; on a device the ADM service issues
            // it.
            registrationId = UUID.randomUUID().toString();
            preferences().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
