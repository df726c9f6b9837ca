/*
 * Shows the signed-in doctor's confirmed appointments for one calendar day and opens a patient's
 * details when one is tapped. onCreate wires the views, reads the doctor id from Firebase Auth and
 * loads today's date. Each calendar change calls loadConsultasForDate again, which replaces the
 * live Firestore listener with one bound to the new date string. That listener fetches all of the
 * doctor's appointments and filters them by date and status on the device. It matches both padded
 * and unpadded date strings through getAlternativeDate.
 */
package com.example.medcuida.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.medcuida.pro.models.Consulta;
import com.example.medcuida.pro.ui.adapters.ConsultaAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaActivity extends AppCompatActivity {

    private RecyclerView recyclerAgenda;
    private TextView textAgendaVazia;
    private ConsultaAdapter adapter;
    private FirebaseFirestore db;
    private String doctorId;
    private ListenerRegistration consultasListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);

        CalendarView calendarView = findViewById(R.id.calendarView);
        recyclerAgenda = findViewById(R.id.recycler_agenda);
        textAgendaVazia = findViewById(R.id.text_agenda_vazia);
        recyclerAgenda.setLayoutManager(new LinearLayoutManager(this));

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_agenda);
        // Only the agenda item returns true, so that tab stays selected. Every other item returns
        // false; pacientes and perfil first start their own activity.
        bottomNav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_agenda) {
                return true;
            } else if (item.getItemId() == R.id.nav_pacientes) {
                startActivity(new Intent(this, MainActivity.class));
                return false;
            } else if (item.getItemId() == R.id.nav_perfil) {
                startActivity(new Intent(this, PerfilMedicoActivity.class));
                return false;
            }
            return false;
        });

        // A tap passes the appointment's patient id and appointment id in the extras that
        // DetalhePacienteActivity reads.
        adapter = new ConsultaAdapter(null, consulta -> {
            Intent intent = new Intent(this, DetalhePacienteActivity.class);
            intent.putExtra("PACIENTE_ID", consulta.getPacienteId());
            intent.putExtra("CONSULTA_ID", consulta.getId());
            startActivity(intent);
        });
        recyclerAgenda.setAdapter(adapter);

        db = FirebaseFirestore.getInstance();
        // Without a signed-in user, doctorId stays null and loadConsultasForDate returns at once,
        // so neither the list nor the empty message is shown.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            doctorId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        loadConsultasForDate(sdf.format(new Date()));

        // CalendarView months start at zero, hence month + 1. Day 5 with month index 2 becomes
        // 05/03/ plus the year, the same padded form used for today's date above.
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String selectedDate = String.format(Locale.getDefault(), "%02d/%02d/%d", dayOfMonth, month + 1, year);
            loadConsultasForDate(selectedDate);
        });
    }

    private void loadConsultasForDate(String dateStr) {
        if (doctorId == null) return;

        // Remove o listener da data anterior para não sobrepor os resultados
        if (consultasListener != null) {
            consultasListener.remove();
        }

        // The query filters only on the doctor id. The date and status checks run on every
        // snapshot, using the dateStr captured by this lambda.
        consultasListener = db.collection("consultas")
                .whereEqualTo("medicos", doctorId)
                .addSnapshotListener((value, error) -> {
                    if (error != null || value == null) return;
                    
                    List<Consulta> consultasList = new ArrayList<>();
                    for (QueryDocumentSnapshot doc : value) {
                        Consulta c = doc.toObject(Consulta.class);
                        if (c.getData() != null && (c.getData().equals(dateStr) || c.getData().equals(getAlternativeDate(dateStr)))) {
                            // The status is compared ignoring case, so both "confirmada" and the
                            // "Confirmada" written by MainActivity pass. Any other status, or a
                            // null one, is dropped.
                            if ("confirmada".equalsIgnoreCase(c.getStatus())) {
                                c.setId(doc.getId());
                                consultasList.add(c);
                            }
                        }
                    }
                    adapter.setConsultas(consultasList);
                    // The empty message and the list are toggled so that exactly one of them is
                    // visible.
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
     * Removes leading zeros from the day and month so that stored dates without padding still
     * match, e.g. "05/03/" plus a year becomes "5/3/" plus the same year. A string with fewer than
     * three parts, or a non-numeric day or month, throws inside the try and the input is returned
     * unchanged.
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
    protected void onDestroy() {
        super.onDestroy();
        if (consultasListener != null) consultasListener.remove();
    }
}
