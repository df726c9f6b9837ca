// Stand-in for Cloud Firestore, a server that can't be had here: a small working replacement that
// holds documents in memory, per collection.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, CollectionReference> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String name) {
        return collections.computeIfAbsent(name, n -> new CollectionReference());
    }
}
