// Stand-in for Firestore's document reference: reads and writes one document of a collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, collection.documents.get(id)));
    }

    /**
     * Stores and notifies before returning an already complete task; Firestore's task completes
     * only once the server accepts the write.
     */
    public Task<Void> set(Map<String, Object> data) {
        collection.documents.put(id, new HashMap<>(data));
        collection.changed();
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    /** Merges the fields into the document; fails when it does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> document = collection.documents.get(id);
        if (document == null) {
            return Tasks.forException(new FirebaseFirestoreException("Documento não existe: " + id));
        }
        document.putAll(data);
        collection.changed();
        return Tasks.forResult(null);
    }
}
