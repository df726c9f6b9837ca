/*
 * Lets the signed-in doctor edit their record in the Firestore "medicos" collection. onCreate
 * leaves at once if no user is signed in. Otherwise it binds the views, fills the gender dropdown
 * and loads the current values. The save button checks name and specialty, writes only name,
 * specialty and gender, and closes the screen on success.
 */
package com.example.medcuida.pro;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class EditarPerfilActivity extends AppCompatActivity {

    private TextInputEditText nameEditText, specialtyEditText, emailEditText;
    private AutoCompleteTextView genderAutoComplete;
    private MaterialButton btnGuardar;
    private ImageButton btnVoltar;

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_perfil);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // Closing before anything else keeps currentUserId non-null for both Firestore calls
        // below.
        if (mAuth.getCurrentUser() == null) {
            finish();
            return;
        }
        currentUserId = mAuth.getCurrentUser().getUid();

        nameEditText = findViewById(R.id.edit_name);
        specialtyEditText = findViewById(R.id.edit_specialty);
        genderAutoComplete = findViewById(R.id.edit_gender);
        emailEditText = findViewById(R.id.edit_email);
        btnGuardar = findViewById(R.id.btn_guardar_alteracoes);
        btnVoltar = findViewById(R.id.btn_voltar);

        setupGenderDropdown();

        btnVoltar.setOnClickListener(v -> finish());
        btnGuardar.setOnClickListener(v -> guardarAlteracoes());

        carregarDados();
    }

    private void setupGenderDropdown() {
        String[] genders = {"Masculino", "Feminino", "Outro"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, genders);
        genderAutoComplete.setAdapter(adapter);
    }

    private void carregarDados() {
        db.collection("medicos").document(currentUserId).get()
            .addOnSuccessListener(doc -> {
                // A missing document leaves the fields empty without any message; only a failed
                // read produces the toast.
                if (doc.exists()) {
                    nameEditText.setText(doc.getString("nome"));
                    specialtyEditText.setText(doc.getString("especialidade"));
                    emailEditText.setText(doc.getString("email"));
                    String gender = doc.getString("gender");
                    if (gender != null) {
                        // Passing false to setText stops the dropdown from filtering and popping
                        // up for the loaded value.
                        genderAutoComplete.setText(gender, false);
                    }
                }
            })
            .addOnFailureListener(e -> Toast.makeText(this, "Erro ao carregar dados.", Toast.LENGTH_SHORT).show());
    }

    private void guardarAlteracoes() {
        // Each value is trimmed, so input made only of spaces counts as empty in the checks below.
        String name = nameEditText.getText() != null ? nameEditText.getText().toString().trim() : "";
        String specialty = specialtyEditText.getText() != null ? specialtyEditText.getText().toString().trim() : "";
        String gender = genderAutoComplete.getText() != null ? genderAutoComplete.getText().toString().trim() : "";

        // Name is checked first, and only its error is shown; specialty is checked only once name
        // passes. Gender may be blank and is then saved as an empty string.
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError("O nome é obrigatório");
            return;
        }
        if (TextUtils.isEmpty(specialty)) {
            specialtyEditText.setError("A especialidade é obrigatória");
            return;
        }

        // The button stays disabled until the write finishes, so repeated taps cannot start
        // concurrent updates. The failure path turns it back on.
        btnGuardar.setEnabled(false);

        Map<String, Object> updates = new HashMap<>();
        updates.put("nome", name);
        updates.put("especialidade", specialty);
        updates.put("gender", gender);

        // update() changes only these keys and fails if the document does not exist, which leads
        // to the error toast. The email loaded into the form is not part of the map.
        db.collection("medicos").document(currentUserId).update(updates)
            .addOnSuccessListener(aVoid -> {
                Toast.makeText(this, "Dados atualizados com sucesso!", Toast.LENGTH_SHORT).show();
                // RESULT_OK reports a saved change to any caller that started this screen for a
                // result.
                setResult(RESULT_OK);
                finish();
            })
            .addOnFailureListener(e -> {
                Toast.makeText(this, "Erro ao guardar alterações", Toast.LENGTH_SHORT).show();
                btnGuardar.setEnabled(true);
            });
    }
}
