// Stand-in for Firestore's error.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
