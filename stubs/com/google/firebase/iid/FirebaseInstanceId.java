// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId), which only
// Google's Maven serves: the token is a random UUID made on this machine, kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /**
     * Needs no FirebaseApp; the library throws without one.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
