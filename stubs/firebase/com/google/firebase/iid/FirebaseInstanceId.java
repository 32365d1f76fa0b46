// Stand-in for the push service's instance id (Firebase), which is not to be had here: it hands out
// one random token per app process, with no network.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; Firebase's can return null before registering.
     */
    public String getToken() {
        return token;
    }
}
