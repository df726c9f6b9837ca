// Stand-in for Firebase Authentication's signed-in user.
package com.google.firebase.auth;

import java.util.UUID;

/**
 * Offers only getUid, unlike Firebase's abstract user class.
 */
public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString();
    final String password;

    FirebaseUser(String password) {
        this.password = password;
    }

    public String getUid() {
        return uid;
    }
}
