/*
 * Shows one patient's profile, read once from the Firestore "usuarios" collection using the id
 * passed in the intent. It also offers a button that opens ChatActivity for that patient and
 * appointment. onCreate binds the views, reads both extras and then starts the single asynchronous
 * load. The callback fills the text views, or shows a toast when the document is missing or the
 * read fails.
 */
package com.example.medcuida.pro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class DetalhePacienteActivity extends AppCompatActivity {

    private static final String TAG = "DetalhePaciente";

    private TextView tvNome, tvIdade, tvNumeroUtente, tvSexo, tvEmail, tvMedicacao;
    private MaterialButton btnChat;

    private FirebaseFirestore db;
    private String pacienteId;
    private String consultaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_paciente);

        tvNome = findViewById(R.id.tv_nome_paciente);
        tvIdade = findViewById(R.id.tv_idade_paciente);
        tvNumeroUtente = findViewById(R.id.tv_numero_utente);
        tvSexo = findViewById(R.id.tv_sexo_paciente);
        tvEmail = findViewById(R.id.tv_email_paciente);
        tvMedicacao = findViewById(R.id.tv_medicacao_paciente);
        btnChat = findViewById(R.id.btn_chat_paciente);

        db = FirebaseFirestore.getInstance();

        // Both ids come from the PACIENTE_ID and CONSULTA_ID extras set by the agenda and patient
        // lists. consultaId is passed on to the chat unchanged, even when it is null.
        pacienteId = getIntent().getStringExtra("PACIENTE_ID");
        consultaId = getIntent().getStringExtra("CONSULTA_ID");

        // A null or empty id is replaced with the literal "unknown" so that document() below
        // always receives a non-empty path segment. The lookup then runs against that id.
        if (pacienteId == null || pacienteId.isEmpty()) {
            Toast.makeText(this, "Aviso: ID do paciente não encontrado, mostrando apenas detalhes disponíveis.", Toast.LENGTH_SHORT).show();
            pacienteId = "unknown";
        }

        // The listener reads the fields only when clicked, so it forwards pacienteId after the
        // fallback above has been applied.
        btnChat.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("CONSULTA_ID", consultaId);
            intent.putExtra("PACIENTE_ID", pacienteId);
            startActivity(intent);
        });

        carregarDadosPaciente();
    }

    private void carregarDadosPaciente() {
        db.collection("usuarios").document(pacienteId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        // A successful read can still return a snapshot of a document that does
                        // not exist; that case takes the not-found branch.
                        if (document != null && document.exists()) {
                            String nome = document.getString("nome_completo");
                            String idade = document.getString("idade");
                            String numUtente = document.getString("numero_utente");
                            String sexo = document.getString("sexo");
                            String email = document.getString("email");
                            String medicacao = document.getString("medicacao");

                            // An absent or empty medication is replaced by a full sentence rather
                            // than "N/D", because this view has no label prefix.
                            if (medicacao == null || medicacao.isEmpty()) {
                                medicacao = "Nenhuma medicação registada no perfil atual.";
                            }

                            // Every other field is shown with a label and falls back to N/D when
                            // null.
                            tvNome.setText("Nome: " + (nome != null ? nome : "N/D"));
                            tvIdade.setText("Idade: " + (idade != null ? idade : "N/D"));
                            tvNumeroUtente.setText("Nº Utente: " + (numUtente != null ? numUtente : "N/D"));
                            tvSexo.setText("Sexo: " + (sexo != null ? sexo : "N/D"));
                            tvEmail.setText("Email: " + (email != null ? email : "N/D"));
                            tvMedicacao.setText(medicacao);
                        } else {
                            Log.d(TAG, "No such document");
                            Toast.makeText(this, "Paciente não encontrado", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.getException());
                        Toast.makeText(this, "Erro ao buscar dados", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
