/*
 * Shows the messages in "mensagens" whose consultaId equals the CONSULTA_ID extra, sorted by their
 * timestamp field, and lets the signed-in user add one. onCreate first checks for the extra and a
 * signed-in user, then wires the list and send button and registers a snapshot listener that
 * rebuilds the whole list on each change. enviarMensagem only writes a new document and never
 * touches the list, so a sent message appears through that same listener. onDestroy removes the
 * listener so that writes after the screen closes no longer reach it.
 */
package com.example.medcuida.pro;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one appointment (CONSULTA_ID) in "mensagens", oldest first, and a field to
 * send a new one as the signed-in doctor.
 */
public class ChatActivity extends AppCompatActivity {

    private EditText editMensagem;
    /**
     * Holds display strings such as "Eu: Olá" rather than documents, and is refilled from scratch
     * on each snapshot.
     */
    private ArrayAdapter<String> adapter;
    private FirebaseFirestore db;
    private String consultaId;
    /**
     * Set only after the sign-in check passes, and compared with each message's remetenteId to
     * label it.
     */
    private String currentUserId;
    private ListenerRegistration mensagensListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        consultaId = getIntent().getStringExtra("CONSULTA_ID");
        // Both values are needed later: consultaId filters the query and the uid labels and signs
        // messages, so the screen closes without either.
        if (consultaId == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "Consulta não encontrada", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db = FirebaseFirestore.getInstance();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listMensagens = findViewById(R.id.list_mensagens);
        listMensagens.setAdapter(adapter);
        editMensagem = findViewById(R.id.edit_mensagem);
        findViewById(R.id.btn_enviar).setOnClickListener(v -> enviarMensagem());

        mensagensListener = db.collection("mensagens")
                .whereEqualTo("consultaId", consultaId)
                .addSnapshotListener((value, error) -> {
                    // A failed or missing snapshot leaves the list as it was.
                    if (error != null || value == null) return;
                    List<DocumentSnapshot> mensagens = new ArrayList<>();
                    for (DocumentSnapshot doc : value) {
                        mensagens.add(doc);
                    }
                    // The query asks for no order, so sorting happens here: timestamps 2000 and
                    // 1000 are listed as 1000 then 2000.
                    mensagens.sort(Comparator.comparing(doc -> doc.getLong("timestamp")));
                    // Clearing first means each snapshot replaces the list instead of appending
                    // duplicates.
                    adapter.clear();
                    for (DocumentSnapshot doc : mensagens) {
                        // Any sender other than the current user is labelled Paciente.
                        String autor = currentUserId.equals(doc.getString("remetenteId")) ? "Eu" : "Paciente";
                        adapter.add(autor + ": " + doc.getString("texto"));
                    }
                });
    }

    private void enviarMensagem() {
        String texto = editMensagem.getText().toString().trim();
        // Trimming turns a whitespace-only message into an empty one, which is not sent.
        if (texto.isEmpty()) return;

        Map<String, Object> mensagem = new HashMap<>();
        mensagem.put("consultaId", consultaId);
        mensagem.put("remetenteId", currentUserId);
        mensagem.put("texto", texto);
        // Taken from the device clock in milliseconds; it is the key the listener sorts by.
        mensagem.put("timestamp", System.currentTimeMillis());
        db.collection("mensagens").add(mensagem);
        editMensagem.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is null when onCreate finished early, so only one that was registered is
        // removed.
        if (mensagensListener != null) mensagensListener.remove();
    }
}
