/*
 * Reads email and password from the form and checks that neither is empty; an empty field gets an
 * error message and no sign-in is tried. Otherwise FirebaseAuth signs in; on success MainActivity
 * opens and this screen finishes, and on failure a toast appears and the form stays as it is.
 */
package com.example.medcuida.pro.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.medcuida.pro.MainActivity;
import com.example.medcuida.pro.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the doctor in with email and password, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private TextInputEditText emailEditText, passwordEditText;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        emailEditText = findViewById(R.id.edit_email);
        passwordEditText = findViewById(R.id.edit_password);
        findViewById(R.id.btn_entrar).setOnClickListener(v -> entrar());
    }

    private void entrar() {
        // getText can return null, so the email falls back to empty; the email is trimmed but the
        // password is not, so spaces in a password count.
        String email = emailEditText.getText() != null ? emailEditText.getText().toString().trim() : "";
        String password = passwordEditText.getText() != null ? passwordEditText.getText().toString() : "";

        // Only the first empty field is flagged; the password is checked only once an email is
        // given.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("O email é obrigatório");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("A palavra-passe é obrigatória");
            return;
        }

        mAuth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener(result -> {
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            })
            .addOnFailureListener(e -> Toast.makeText(this, "Erro ao iniciar sessão", Toast.LENGTH_SHORT).show());
    }
}
