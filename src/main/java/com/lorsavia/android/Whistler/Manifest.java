/*
 * Declares the package's custom permission names as string constants, grouped in a nested
 * permission class so code can refer to them by field.
 */
package com.lorsavia.android.Whistler;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorsavia.android.Whistler.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.lorsavia.android.Whistler.permission.RECEIVE_ADM_MESSAGE";
    }
}
