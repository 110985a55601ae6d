// Stand-in for the Amazon Device Messaging receiver base (com.amazon.device.messaging
// .ADMMessageReceiver): passes each RECEIVE and REGISTRATION intent on to the handler service
// class given to its constructor.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<?> handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ADM.ACTION_RECEIVE.equals(action) || ADM.ACTION_REGISTRATION.equals(action)) {
            Intent service = new Intent(intent);
            service.setClass(context, handlerClass);
            context.startService(service);
        }
    }
}
