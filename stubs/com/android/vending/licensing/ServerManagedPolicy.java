// Stand-in for the old licensing library's ServerManagedPolicy (com.android.vending.licensing
// .ServerManagedPolicy), which Maven Central does not serve. There is no licence server to
// manage it, and the LicenseChecker stand-in asks it nothing.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
