/*
 * Hosts the doctor's home screen as three panels in one layout: agenda, patients and profile,
 * switched by the bottom navigation. onCreate sends the user to login when no one is signed in.
 * Otherwise it wires both appointment lists, the profile buttons and the calendar, and starts two
 * live Firestore listeners on the doctor's appointments. One listener feeds the patients list with
 * every appointment; the other feeds the agenda with the selected day's appointments. Confirm and
 * cancel actions write a new status back to the same collection, and the listeners then receive
 * the change. The profile is reloaded on every resume.
 */
package com.example.medcuida.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.medcuida.pro.models.Consulta;
import com.example.medcuida.pro.ui.adapters.ConsultaAdapter;
import com.example.medcuida.pro.ui.auth.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity itself implements both adapter callbacks for the patients list; the agenda list
 * opens details through its own lambda instead.
 */
public class MainActivity extends AppCompatActivity implements ConsultaAdapter.OnConsultaActionClickListener, ConsultaAdapter.OnConsultaClickListener {

    private View viewAgenda, viewPacientes, viewPerfil;
    private View layTop;
    private TextView tvGreetingMain;
    private RecyclerView recyclerConsultas, recyclerAgenda;
    private TextView textEmptyState, textAgendaVazia;
    private ConsultaAdapter adapterPacientes, adapterAgenda;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private String currentMedicoId;
    /**
     * Both registrations are kept so the listeners can be removed: the agenda one whenever the
     * date changes, and both in onDestroy.
     */
    private ListenerRegistration agendaListener, pacientesListener;

    // Views do Perfil
    private TextView tvNome, tvEmail, tvEspecialidade, tvCedula;
    private MaterialButton btnLogout, btnEditarDados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If inflating the layout throws, a toast shows the message and onCreate stops with every
        // field null. The null check in loadPerfilMedico then keeps the later onResume call from
        // failing.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            Toast.makeText(this, "Erro View: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Any exception in the rest of the setup is caught and shown as a toast, leaving in place
        // whatever was set up before it.
        try {
            mAuth = FirebaseAuth.getInstance();
            db = FirebaseFirestore.getInstance();

            // Without a user, the login screen opens and this activity finishes before
            // currentMedicoId is set.
            if (mAuth.getCurrentUser() == null) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            currentMedicoId = mAuth.getCurrentUser().getUid();

            // Containers
            viewAgenda = findViewById(R.id.view_agenda);
            viewPacientes = findViewById(R.id.view_pacientes);
            viewPerfil = findViewById(R.id.view_perfil);
            layTop = findViewById(R.id.lay_top);
            tvGreetingMain = findViewById(R.id.tv_greeting_main);

            // RecyclerView Pacientes
            recyclerConsultas = findViewById(R.id.recycler_consultas);
            textEmptyState = findViewById(R.id.text_empty_state);
            
            recyclerConsultas.setLayoutManager(new LinearLayoutManager(this));
            // The patients adapter receives this activity as both its action and its click
            // callback: onConfirmarClick, onCancelarClick and onConsultaClick.
            adapterPacientes = new ConsultaAdapter(this, this);
            recyclerConsultas.setAdapter(adapterPacientes);

            // RecyclerView Agenda
            recyclerAgenda = findViewById(R.id.recycler_agenda);
            textAgendaVazia = findViewById(R.id.text_agenda_vazia);
            CalendarView calendarView = findViewById(R.id.calendarView);
            
            recyclerAgenda.setLayoutManager(new LinearLayoutManager(this));
            // The agenda adapter shares the action callbacks but opens the patient details through
            // this lambda, with the same extras as onConsultaClick.
            adapterAgenda = new ConsultaAdapter(this, consulta -> {
                Intent intent = new Intent(this, DetalhePacienteActivity.class);
                intent.putExtra("PACIENTE_ID", consulta.getPacienteId());
                intent.putExtra("CONSULTA_ID", consulta.getId());
                startActivity(intent);
            });
            recyclerAgenda.setAdapter(adapterAgenda);
            
            // Perfil (Dados pessoais)
            tvNome = findViewById(R.id.tv_nome_medico);
            tvEmail = findViewById(R.id.tv_email_medico);
            tvEspecialidade = findViewById(R.id.tv_especialidade);
            tvCedula = findViewById(R.id.tv_cedula);
            btnLogout = findViewById(R.id.btn_logout);
            btnEditarDados = findViewById(R.id.btn_editar_dados);
            
            btnEditarDados.setOnClickListener(v -> {
                startActivity(new Intent(this, EditarPerfilActivity.class));
            });

            btnLogout.setOnClickListener(v -> {
                mAuth.signOut();
                Intent intent = new Intent(this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK drops this activity and the rest of the back
                // stack, so Back from the login screen does not return here after sign-out.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });

            // Bottom Navigation
            BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
            // The item is selected before the listener is attached, so this call does not run the
            // visibility code below. The first panel shown comes from the layout.
            bottomNav.setSelectedItemId(R.id.nav_agenda);
            bottomNav.setOnItemSelectedListener(item -> {
                // All panels and the top bar are hidden first, then only the chosen panel is
                // shown. The top bar appears only with the agenda.
                viewAgenda.setVisibility(View.GONE);
                viewPacientes.setVisibility(View.GONE);
                viewPerfil.setVisibility(View.GONE);
                layTop.setVisibility(View.GONE);

                if (item.getItemId() == R.id.nav_agenda) {
                    viewAgenda.setVisibility(View.VISIBLE);
                    layTop.setVisibility(View.VISIBLE);
                    return true;
                } else if (item.getItemId() == R.id.nav_pacientes) {
                    viewPacientes.setVisibility(View.VISIBLE);
                    return true;
                } else if (item.getItemId() == R.id.nav_perfil) {
                    viewPerfil.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            });

            // The patients listener, the profile read and today's agenda start here. The calendar
            // then reloads the agenda with a padded dd/MM/yyyy string like today's, using month +
            // 1 because CalendarView months start at zero.
            loadConsultasPacientes();
            loadPerfilMedico();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            loadConsultasAgendaForDate(sdf.format(new Date()));

            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                String selectedDate = String.format(Locale.getDefault(), "%02d/%02d/%d", dayOfMonth, month + 1, year);
                loadConsultasAgendaForDate(selectedDate);
            });
        } catch (Exception e) {
            Toast.makeText(this, "Erro Init: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists every appointment of the doctor, with no date or status filter. A document that maps
     * to null is skipped.
     */
    private void loadConsultasPacientes() {
        pacientesListener = db.collection("consultas")
            .whereEqualTo("medicos", currentMedicoId)
            .addSnapshotListener((value, error) -> {
                if (error != null) return;
                List<Consulta> consultas = new ArrayList<>();
                if (value != null) {
                    for (DocumentSnapshot doc : value) {
                        Consulta consulta = doc.toObject(Consulta.class);
                        if (consulta != null) {
                            consulta.setId(doc.getId());
                            consultas.add(consulta);
                        }
                    }
                }
                // The adapter receives the list only when it is non-empty. An empty result hides
                // the recycler and shows the empty message instead.
                if (consultas.isEmpty()) {
                    textEmptyState.setVisibility(View.VISIBLE);
                    recyclerConsultas.setVisibility(View.GONE);
                } else {
                    textEmptyState.setVisibility(View.GONE);
                    recyclerConsultas.setVisibility(View.VISIBLE);
                    adapterPacientes.setConsultas(consultas);
                }
            });
    }

    @Override
    public void onConfirmarClick(Consulta consulta) {
        // Writes the capitalised status. The agenda filter compares ignoring case, so a cancelled
        // appointment leaves the agenda on the next snapshot.
        updateConsultaStatus(consulta.getId(), "Confirmada");
    }

    @Override
    public void onCancelarClick(Consulta consulta) {
        updateConsultaStatus(consulta.getId(), "Cancelada");
    }

    @Override
    public void onConsultaClick(Consulta consulta) {
        Intent intent = new Intent(this, DetalhePacienteActivity.class);
        intent.putExtra("PACIENTE_ID", consulta.getPacienteId());
        intent.putExtra("CONSULTA_ID", consulta.getId());
        startActivity(intent);
    }

    /**
     * Only the status field is updated. The success toast lowercases the status, e.g. "Consulta
     * confirmada".
     */
    private void updateConsultaStatus(String consultaId, String newStatus) {
        db.collection("consultas").document(consultaId)
                .update("status", newStatus)
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Consulta " + newStatus.toLowerCase(), Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "Erro ao atualizar consulta", Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows this doctor's appointments on dateStr, stored padded or not, whose status is not
     * "cancelada" in any case. A null status is kept. Replaces the previous day's listener.
     */
    private void loadConsultasAgendaForDate(String dateStr) {
        if (currentMedicoId == null) return;

        if (agendaListener != null) agendaListener.remove();
        agendaListener = db.collection("consultas")
                .whereEqualTo("medicos", currentMedicoId)
                .addSnapshotListener((value, error) -> {
                    if (error != null || value == null) return;
                    
                    List<Consulta> consultasList = new ArrayList<>();
                    for (QueryDocumentSnapshot doc : value) {
                        Consulta c = doc.toObject(Consulta.class);
                        // A stored 5/3/ with a year matches a selected 05/03/ with the same year,
                        // through getAlternativeDate.
                        if (c.getData() == null || !(c.getData().equals(dateStr) || c.getData().equals(getAlternativeDate(dateStr)))) continue;
                        if (c.getStatus() != null && "cancelada".equalsIgnoreCase(c.getStatus())) continue;
                        c.setId(doc.getId());
                        consultasList.add(c);
                    }

                    adapterAgenda.setConsultas(consultasList);

                    if (consultasList.isEmpty()) {
                        textAgendaVazia.setVisibility(View.VISIBLE);
                        recyclerAgenda.setVisibility(View.GONE);
                    } else {
                        textAgendaVazia.setVisibility(View.GONE);
                        recyclerAgenda.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Removes leading zeros from the day and month, as in AgendaActivity. On any split or parse
     * error, the input is returned unchanged.
     */
    private String getAlternativeDate(String paddedDate) {
        try {
            String[] parts = paddedDate.split("/");
            int d = Integer.parseInt(parts[0]);
            int m = Integer.parseInt(parts[1]);
            return d + "/" + m + "/" + parts[2];
        } catch (Exception e) {
            return paddedDate;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading again on resume shows changes saved in EditarPerfilActivity when the user comes
        // back. On first launch this runs right after the read started in onCreate, so the profile
        // is fetched twice.
        loadPerfilMedico();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover cases where onCreate returned or threw before a listener was
        // registered.
        if (agendaListener != null) agendaListener.remove();
        if (pacientesListener != null) pacientesListener.remove();
    }

    private void loadPerfilMedico() {
        if (currentMedicoId == null) return;

        db.collection("medicos").document(currentMedicoId)
                .get()
                .addOnSuccessListener(doc -> {
                    // A missing document or a failed read leaves the profile views as they were.
                    if (doc.exists()) {
                        String fetchedName = doc.getString("nome");
                        tvNome.setText(fetchedName);
                        
                        // Atualiza a saudação principal
                        if (tvGreetingMain != null && fetchedName != null) {
                            tvGreetingMain.setText("Olá, " + fetchedName);
                        }
                        
                        tvEmail.setText(doc.getString("email"));
                        // Specialty and cédula are shown with fixed label prefixes, while name and
                        // email are set exactly as read.
                        tvEspecialidade.setText("Especialidade: " + doc.getString("especialidade"));
                        tvCedula.setText("Cédula: " + doc.getString("cedula_profissional"));
                    }
                });
    }
}
