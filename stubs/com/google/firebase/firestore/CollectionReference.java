// Stand-in for Firestore's collection: its documents' fields by id, and the snapshot listeners
// that each write to it calls again.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Runnable> listeners = new ArrayList<>();

    public DocumentReference document(String id) {
        return new DocumentReference(this, id);
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(this, field, value);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference document = document(UUID.randomUUID().toString());
        document.set(data);
        return Tasks.forResult(document);
    }

    /**
     * Runs every listener at once on each write; Firestore notifies a query listener only when its
     * results change, and asynchronously.
     */
    void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }
}
