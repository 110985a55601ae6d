// Stand-in for the Amazon Device Messaging manifest check (com.amazon.device.messaging
// .development.ADMManifest): asks the PackageManager whether the app declares an
// ADMMessageHandlerBase service and an ADMMessageReceiver that takes both ADM actions.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.List;

public class ADMManifest {

    private ADMManifest() {
    }

    /** Throws IllegalStateException naming what the manifest lacks. */
    public static void checkManifestAuthoredProperly(Context context) {
        // Only the handler service and the receivers are checked here; Amazon's check also looks
        // for the permissions that the ADM manifest entries need.
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("ADM: package " + packageName + " is not installed", e);
        }
        boolean handlerDeclared = false;
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                if (isSubclass(context, service.name, ADMMessageHandlerBase.class)) {
                    handlerDeclared = true;
                }
            }
        }
        if (!handlerDeclared) {
            throw new IllegalStateException("ADM: the manifest declares no service extending "
                    + ADMMessageHandlerBase.class.getName());
        }

        for (String action : new String[] { ADM.ACTION_RECEIVE, ADM.ACTION_REGISTRATION }) {
            Intent intent = new Intent(action).setPackage(packageName);
            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
            boolean receiverDeclared = false;
            if (receivers != null) {
                for (ResolveInfo receiver : receivers) {
                    if (receiver.activityInfo != null
                            && isSubclass(context, receiver.activityInfo.name, ADMMessageReceiver.class)) {
                        receiverDeclared = true;
                    }
                }
            }
            if (!receiverDeclared) {
                throw new IllegalStateException("ADM: the manifest declares no receiver extending "
                        + ADMMessageReceiver.class.getName() + " for " + action);
            }
        }
    }

    private static boolean isSubclass(Context context, String className, Class<?> base) {
        try {
            return base.isAssignableFrom(Class.forName(className, false, context.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
