/*
 * Robolectric tests that drive the app's screens from their start and check their views, toasts,
 * started intents and stored fields. signUp runs before each test and creates a new account, which
 * also signs it in, so each test has its own uid. Most documents are keyed by that uid plus a
 * suffix, so a test sees only its own data in the FirebaseAuth and FirebaseFirestore singletons
 * that all tests share. The helpers at the end write documents from name and value pairs, type
 * into views, click and then run the main looper, lay out RecyclerViews so rows exist, and call
 * the CalendarView's date listener directly.
 */
package com.example.medcuida.pro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.medcuida.pro.ui.auth.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The app's jobs, each from its start, with a newly signed-in doctor and data of its own. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Today's date as dd/MM/yyyy, the form the agenda is expected to match on the day it opens
     * with.
     */
    private final String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
    /**
     * A random address gives each test a new account rather than one from an earlier test.
     */
    private final String email = UUID.randomUUID() + "@exemplo.pt";
    private String uid;

    @Before
    public void signUp() {
        auth.createUserWithEmailAndPassword(email, "segredo");
        // Documents stored under this uid, or pointing to it through their medicos field, belong
        // to the signed-in doctor.
        uid = auth.getCurrentUser().getUid();
    }

    @Test
    public void mainWithoutUserOpensLogin() {
        // With no signed-in user, MainActivity is expected to start login and finish.
        auth.signOut();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginWithRightPasswordOpensMain() {
        auth.signOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        signIn(login, email, "segredo");
        started(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(uid, auth.getCurrentUser().getUid());
    }

    @Test
    public void loginFlagsEmptyFieldsAndRefusesWrongPassword() {
        auth.signOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        signIn(login, "", "segredo");
        // Each empty field is expected to get an error before any sign-in attempt.
        assertNotNull(((TextView) login.findViewById(R.id.edit_email)).getError());
        signIn(login, email, "");
        assertNotNull(((TextView) login.findViewById(R.id.edit_password)).getError());
        // A wrong password reaches FirebaseAuth and fails, so only the toast appears and the
        // screen stays.
        signIn(login, email, "errada");
        assertEquals("Erro ao iniciar sessão", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // signOut left no user at the start, and the failed attempt set none.
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void agendaPanelShowsPickedDay() {
        put("medicos", uid, "nome", "Ana");
        // Of today's documents only this one is expected on the agenda: the cancelled one and the
        // other doctor's one stay out, so the count is 1.
        put("consultas", uid + 1, "medicos", uid, "data", today, "status", "Pendente");
        put("consultas", uid + 2, "medicos", uid, "data", today, "status", "cancelada");
        put("consultas", uid + 3, "medicos", uid, "data", "5/3/2030", "status", "Confirmada");
        put("consultas", uid + 4, "medicos", uid, "data", "05/03/2030", "status", "Pendente");
        put("consultas", uid + 5, "medicos", "outro", "data", today, "status", "Pendente");
        // buildActivity keeps the controller so the activity can be destroyed later in the test.
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("Olá, Ana", text(main, R.id.tv_greeting_main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lay_top).getVisibility());
        assertEquals(1, count(main, R.id.recycler_agenda));

        // CalendarView months count from 0, so month 2 is March; both 5/3/2030 and 05/03/2030 are
        // expected on that day, giving 2.
        pickDay(main, 2030, 2, 5);
        assertEquals(2, count(main, R.id.recycler_agenda));
        // A write calls every listener: today's, replaced, must not bring today back.
        put("consultas", uid + 6, "medicos", uid, "data", today, "status", "Pendente");
        assertEquals(2, count(main, R.id.recycler_agenda));
        pickDay(main, 2030, 2, 6);
        // No appointment of this doctor falls on 6 March yet, so the empty text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_agenda_vazia).getVisibility());
        // Once destroyed, the screen's listeners no longer run.
        controller.destroy();
        // This write falls on the shown day; if the destroyed screen still listened, the empty
        // text would be hidden.
        put("consultas", uid + 7, "medicos", uid, "data", "06/03/2030", "status", "Pendente");
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_agenda_vazia).getVisibility());
        // The appointments list ignores the day and status: uid+1 to uid+4 and uid+6 make 5, while
        // uid+5 is another doctor's and uid+7 came after destroy.
        assertEquals(5, count(main, R.id.recycler_consultas));
    }

    @Test
    public void patientsPanelConfirmsCancelsAndOpensDetail() {
        put("consultas", uid + 1, "medicos", uid, "pacienteId", "p1", "data", today, "status", "Pendente");
        put("consultas", uid + 2, "medicos", uid, "pacienteId", "p2", "data", "1/1/2030", "status", "Pendente");
        put("consultas", uid + 3, "medicos", "outro", "pacienteId", "p3", "data", today, "status", "Pendente");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        select(main, R.id.nav_pacientes);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_pacientes).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_agenda).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lay_top).getVisibility());
        RecyclerView list = main.findViewById(R.id.recycler_consultas);
        // Only the two documents whose medicos field is this uid are listed.
        assertEquals(2, list.getAdapter().getItemCount());

        // The test expects the rows in the order the documents were written, so row 0 is uid+1.
        click(row(list, 0), R.id.btn_confirmar);
        assertEquals("Confirmada", field("consultas", uid + 1, "status"));
        assertEquals("Consulta confirmada", ShadowToast.getTextOfLatestToast());
        click(row(list, 1), R.id.btn_cancelar);
        assertEquals("Cancelada", field("consultas", uid + 2, "status"));
        assertEquals("Consulta cancelada", ShadowToast.getTextOfLatestToast());

        // A row tap is expected to pass that appointment's patient and id to the detail screen.
        row(list, 1).performClick();
        Intent detail = started(main, DetalhePacienteActivity.class);
        assertEquals("p2", detail.getStringExtra("PACIENTE_ID"));
        assertEquals(uid + 2, detail.getStringExtra("CONSULTA_ID"));

        // Creating a second account signs it in; it has no appointments, so a new MainActivity
        // shows the empty state.
        auth.createUserWithEmailAndPassword("sem" + email, "segredo");
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_empty_state).getVisibility());
    }

    @Test
    public void profilePanelShowsDoctorEditsReloadsAndLogsOut() {
        put("medicos", uid, "nome", "Ana", "email", "ana@exemplo.pt", "especialidade", "Cardiologia", "cedula_profissional", "123");
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        select(main, R.id.nav_perfil);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_perfil).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_agenda).getVisibility());
        assertEquals("Ana", text(main, R.id.tv_nome_medico));
        assertEquals("ana@exemplo.pt", text(main, R.id.tv_email_medico));
        assertEquals("Especialidade: Cardiologia", text(main, R.id.tv_especialidade));
        assertEquals("Cédula: 123", text(main, R.id.tv_cedula));

        click(main, R.id.btn_editar_dados);
        started(main, EditarPerfilActivity.class);
        // The edit screen is not run; the document is changed directly, and pausing and resuming
        // MainActivity is expected to reload both the profile and the greeting.
        db.collection("medicos").document(uid).update("nome", "Bia");
        controller.pause().resume();
        // Runs the work posted to the main thread so the reloaded data reaches the views before
        // the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals("Bia", text(main, R.id.tv_nome_medico));
        assertEquals("Olá, Bia", text(main, R.id.tv_greeting_main));

        click(main, R.id.btn_logout);
        Intent login = started(main, LoginActivity.class);
        // Login is expected in a new, cleared task, so Back cannot return to the signed-in
        // screens.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void editProfileLoadsChecksAndSaves() {
        put("medicos", uid, "nome", "Ana", "especialidade", "Cardiologia", "email", "ana@exemplo.pt", "gender", "Feminino");
        EditarPerfilActivity edit = Robolectric.setupActivity(EditarPerfilActivity.class);
        assertEquals("Ana", text(edit, R.id.edit_name));
        assertEquals("Cardiologia", text(edit, R.id.edit_specialty));
        assertEquals("ana@exemplo.pt", text(edit, R.id.edit_email));
        assertEquals("Feminino", text(edit, R.id.edit_gender));

        // A name of one space is expected to count as empty.
        type(edit, R.id.edit_name, " ");
        click(edit, R.id.btn_guardar_alteracoes);
        assertNotNull(((TextView) edit.findViewById(R.id.edit_name)).getError());
        type(edit, R.id.edit_name, "Bia");
        type(edit, R.id.edit_specialty, "");
        click(edit, R.id.btn_guardar_alteracoes);
        assertNotNull(((TextView) edit.findViewById(R.id.edit_specialty)).getError());
        // Neither rejected attempt may write to the document.
        assertEquals("Ana", field("medicos", uid, "nome"));

        type(edit, R.id.edit_specialty, "Pediatria");
        type(edit, R.id.edit_gender, "Outro");
        click(edit, R.id.btn_guardar_alteracoes);
        assertEquals("Dados atualizados com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals("Bia", field("medicos", uid, "nome"));
        assertEquals("Pediatria", field("medicos", uid, "especialidade"));
        assertEquals("Outro", field("medicos", uid, "gender"));
    }

    @Test
    public void editProfileWithoutDocumentFailsAndGoesBack() {
        // No medicos document was written for this new uid, so the save is expected to fail, leave
        // the button enabled and keep the screen open.
        EditarPerfilActivity edit = Robolectric.setupActivity(EditarPerfilActivity.class);
        type(edit, R.id.edit_name, "Bia");
        type(edit, R.id.edit_specialty, "Pediatria");
        click(edit, R.id.btn_guardar_alteracoes);
        assertEquals("Erro ao guardar alterações", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.btn_guardar_alteracoes).isEnabled());
        assertFalse(edit.isFinishing());
        click(edit, R.id.btn_voltar);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void agendaActivityShowsConfirmedOfDayAndNavigates() {
        put("medicos", uid, "nome", "Ana");
        put("consultas", uid + 1, "medicos", uid, "pacienteId", "p1", "data", today, "status", "confirmada");
        put("consultas", uid + 2, "medicos", uid, "pacienteId", "p2", "data", today, "status", "Pendente");
        put("consultas", uid + 3, "medicos", uid, "pacienteId", "p3", "data", "5/3/2030", "status", "CONFIRMADA");
        put("consultas", uid + 4, "medicos", "outro", "pacienteId", "p4", "data", today, "status", "Confirmada");
        var controller = Robolectric.buildActivity(AgendaActivity.class).setup();
        AgendaActivity agenda = controller.get();
        RecyclerView list = agenda.findViewById(R.id.recycler_agenda);
        // Only uid+1 is expected: confirmed in any letter case, dated today and belonging to this
        // doctor; uid+2 is pending and uid+4 is another doctor's.
        assertEquals(1, list.getAdapter().getItemCount());
        // This screen's rows are expected to have no action buttons.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.lay_acoes).getVisibility());
        row(list, 0).performClick();
        Intent detail = started(agenda, DetalhePacienteActivity.class);
        assertEquals("p1", detail.getStringExtra("PACIENTE_ID"));
        assertEquals(uid + 1, detail.getStringExtra("CONSULTA_ID"));

        pickDay(agenda, 2030, 2, 5);
        // Only the CONFIRMADA document of 5 March matches; month 2 counts from 0.
        assertEquals(1, list.getAdapter().getItemCount());
        pickDay(agenda, 2030, 2, 6);
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.text_agenda_vazia).getVisibility());

        select(agenda, R.id.nav_pacientes);
        // The navigation items are expected to start other activities here rather than switch
        // panels.
        started(agenda, MainActivity.class);
        select(agenda, R.id.nav_perfil);
        started(agenda, PerfilMedicoActivity.class);
        // Robolectric does not launch started intents, so the profile activity is set up
        // separately.
        PerfilMedicoActivity perfil = Robolectric.setupActivity(PerfilMedicoActivity.class);
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.view_perfil).getVisibility());
        assertEquals("Ana", text(perfil, R.id.tv_nome_medico));

        controller.destroy();
        put("consultas", uid + 5, "medicos", uid, "data", "06/03/2030", "status", "Confirmada");
        // The write falls on the shown day; after destroy the list must stay empty.
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.text_agenda_vazia).getVisibility());
    }

    @Test
    public void patientDetailShowsFieldsAndOpensChat() {
        put("usuarios", uid + "p", "nome_completo", "Rui", "idade", "40", "sexo", "M", "email", "rui@exemplo.pt");
        DetalhePacienteActivity detail = start(DetalhePacienteActivity.class, uid + "p", "c1");
        // The expected texts show that a field missing from the document gives N/D, and missing
        // medication gives a fixed sentence.
        assertEquals("Nome: Rui", text(detail, R.id.tv_nome_paciente));
        assertEquals("Idade: 40", text(detail, R.id.tv_idade_paciente));
        assertEquals("Nº Utente: N/D", text(detail, R.id.tv_numero_utente));
        assertEquals("Nenhuma medicação registada no perfil atual.", text(detail, R.id.tv_medicacao_paciente));
        click(detail, R.id.btn_chat_paciente);
        Intent chat = started(detail, ChatActivity.class);
        assertEquals("c1", chat.getStringExtra("CONSULTA_ID"));
        assertEquals(uid + "p", chat.getStringExtra("PACIENTE_ID"));

        // An id with no usuarios document is expected to give the not-found toast.
        start(DetalhePacienteActivity.class, "ninguem", "c1");
        assertEquals("Paciente não encontrado", ShadowToast.getTextOfLatestToast());
        start(DetalhePacienteActivity.class, null, "c1");
        // A null patient id is expected to give only a warning, so showedToast checks all toasts
        // rather than the latest.
        assertTrue(ShadowToast.showedToast("Aviso: ID do paciente não encontrado, mostrando apenas detalhes disponíveis."));
    }

    @Test
    public void chatShowsAppointmentMessagesInOrderAndSends() {
        // Without CONSULTA_ID the chat is expected to close at once with a toast.
        ChatActivity none = start(ChatActivity.class, "p1", null);
        assertEquals("Consulta não encontrada", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        String consulta = uid + "c";
        // Written out of order, with timestamps 2000 then 1000, so the list must show Olá (1000)
        // before Bom dia (2000); the third message belongs to another appointment and is left out.
        put("mensagens", consulta + 1, "consultaId", consulta, "remetenteId", "p1", "texto", "Bom dia", "timestamp", 2000L);
        put("mensagens", consulta + 2, "consultaId", consulta, "remetenteId", uid, "texto", "Olá", "timestamp", 1000L);
        put("mensagens", consulta + 3, "consultaId", "outra", "remetenteId", "p1", "texto", "Outra", "timestamp", 1500L);
        var controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("CONSULTA_ID", consulta)).setup();
        ChatActivity chat = controller.get();
        ListView list = chat.findViewById(R.id.list_mensagens);
        assertEquals(2, list.getCount());
        assertEquals("Eu: Olá", list.getItemAtPosition(0));
        assertEquals("Paciente: Bom dia", list.getItemAtPosition(1));

        type(chat, R.id.edit_mensagem, " ");
        click(chat, R.id.btn_enviar);
        // A blank message is trimmed to nothing and not sent, so the count stays 2.
        assertEquals(2, list.getCount());
        type(chat, R.id.edit_mensagem, "Até já");
        click(chat, R.id.btn_enviar);
        // The sent message is expected in the list at once, through the snapshot listener rather
        // than the send method.
        assertEquals(3, list.getCount());
        assertEquals("Eu: Até já", list.getItemAtPosition(2));
        assertEquals("", text(chat, R.id.edit_mensagem));
        controller.destroy();
        put("mensagens", consulta + 4, "consultaId", consulta, "remetenteId", "p1", "texto", "Tarde", "timestamp", 3000L);
        // The destroyed screen removed its listener, so the later message is not added.
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Takes alternating names and values, so "nome", "Ana" gives one field; the whole document is
     * replaced, and an odd count of arguments throws.
     */
    private void put(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        db.collection(collection).document(id).set(data);
    }

    private String field(String collection, String id, String name) {
        // The result is read directly, so the get task must already be complete when it returns.
        return db.collection(collection).document(id).get().getResult().getString(name);
    }

    /**
     * Both extras are put even when null, so the activity reads null for a missing id.
     */
    private static <T extends Activity> T start(Class<T> type, String pacienteId, String consultaId) {
        Intent intent = new Intent().putExtra("PACIENTE_ID", pacienteId).putExtra("CONSULTA_ID", consultaId);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Each call takes the next started intent; if none was started it is null and the next
        // line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void signIn(Activity login, String email, String password) {
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_entrar);
    }

    private static void pickDay(Activity activity, int year, int month, int day) {
        CalendarView calendar = activity.findViewById(R.id.calendarView);
        CalendarView.OnDateChangeListener listener =
                ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, year, month, day);
    }

    private static void select(Activity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
    }

    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 1000 by 2000 pixels makes the list create its rows; while it
        // is not scrolled, the child index equals the row position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // Searches the whole window, so any view of the activity can be clicked by id.
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Runs the main-thread tasks posted by the click so their results exist before the test
        // checks them.
        shadowOf(getMainLooper()).idle();
    }
}
