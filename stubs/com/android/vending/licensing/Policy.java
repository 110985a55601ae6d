// Stand-in for the old licensing library's policy type (com.android.vending.licensing.Policy),
// which Maven Central does not serve. The project calls none of its members.
package com.android.vending.licensing;

public interface Policy {
}
