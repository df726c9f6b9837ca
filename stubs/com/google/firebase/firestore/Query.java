// Stand-in for Firestore's query: the documents of a collection whose field equals a value.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    private final CollectionReference collection;
    private final String field;
    private final Object value;

    Query(CollectionReference collection, String field, Object value) {
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    /** Calls the listener now and after every write to the collection, until it is removed. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Runnable update = () -> {
            List<QueryDocumentSnapshot> matches = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> document : collection.documents.entrySet()) {
                if (Objects.equals(value, document.getValue().get(field))) {
                    matches.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
                }
            }
            listener.onEvent(new QuerySnapshot(matches), null);
        };
        collection.listeners.add(update);
        update.run();
        return () -> collection.listeners.remove(update);
    }
}
