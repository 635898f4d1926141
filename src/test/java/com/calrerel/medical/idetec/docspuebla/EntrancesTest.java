/*
 * Drives the admission screens under Robolectric: each test logs in, seeds rows on the stub SOAP
 * server or in the local database, then works the UI through the AppDriver helpers. Server rows
 * come from serverEntrance here and from PatientsTest.serverPatient, and local rows come from
 * PatientsTest.localRow. Background work is awaited with waitUntil or idle. The outcome is read
 * from view texts, from the server table through server.query and from the local table through
 * DataBaseMethods. The pain-time checks are computed from the current clock, so their expected
 * strings change with the moment the test runs.
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static com.calrerel.medical.idetec.docspuebla.PatientsTest.localRow;
import static com.calrerel.medical.idetec.docspuebla.PatientsTest.serverPatient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.AddAttachments;
import com.calrerel.medical.idetec.docspuebla.controllers.Diagnostics.DiagnosticFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddMoreInformation;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddNewEntrance;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowAttachmentsDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import stubs.SoapServer;

/** Admissions: the synced list, a new admission, its pain time and its details. */
@RunWith(RobolectricTestRunner.class)
public class EntrancesTest extends AppDriver {

    /**
     * Column list for local reads of pkciningreso, with the ide column added by
     * TABLES.addIdeToEntity; selectAllFrom and selectAllWithId both take it.
     */
    private static final String[] ENTRANCE = TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS);
    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the NavigationActivity that the seeded doctor's login returns;
        // the field is replaced before each test.
        navigation = logIn("medico@hospital.mx", "medico123");
    }

    /**
     * Only the patient id, the unit id and the symptoms vary between inserts. The fixed date
     * 2026-12-10, time 10:15:00 and pain time 02:30 make the list row texts predictable.
     */
    private static void serverEntrance(String patient, String unit, String sintomas) throws Exception {
        server.query("insert into pkciningreso (fkpkcinpacientes, fkckadmunidades, fechaingreso, horaingreso, tiempodolor, "
                + "sintomas, fkckadmdolorpecho, infartoagudo, diabetes, hipertension, tabaquismo, hipercolesterolemia, "
                + "shockcardiogenico, fkckadmtipoobesidad, fkckadmcondicionter, fkckadmcomplicaciones, fecha_act) "
                + "values (?, ?, '2026-12-10', '10:15:00', '02:30', ?, '1', '0', '1', '0', '0', '0', '0', '2', '1', '1', "
                + "'2026-12-10 10:15:00')", patient, unit, sintomas);
    }

    /**
     * Each call reopens the admissions menu entry, which starts a new sync, and returns only after
     * the sync has ended.
     */
    private ListView entrancesList() {
        ListView list = (ListView) open(navigation, R.id.nav_entrances).getView().findViewById(R.id.listEntrances);
        // The progress bar is hidden when the fetch finishes; reading the list before then would
        // race the background request.
        waitUntil(() -> navigation.findViewById(R.id.progressBarIngresos).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void theServersAdmissionsOfTheUnitReplaceTheLocalOnesAndOpen() throws Exception {
        // A local admission that the server does not have; after the first sync the local table
        // must be empty, so the sync replaces the local rows rather than merging with them.
        localRow("pkciningreso", "ide", "99", "fkpkcinpacientes", "1", "fkckadmunidades", "1");
        entrancesList();
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.textEDNoEntrances).getVisibility());
        // An empty table comes back as null, not as an empty list.
        assertNull(DataBaseMethods.selectAllFrom("pkciningreso", ENTRANCE, "ide DESC"));

        serverPatient("Ana María", "López", "Ruiz", "1");
        // This admission belongs to unit 2, not the logged-in user's unit 1, so it must not be
        // listed; the unit-1 admission is inserted second, and the test expects it to open with id
        // 2.
        serverEntrance("1", "2", "Mareo");
        serverEntrance("1", "1", "Dolor opresivo");
        ListView list = entrancesList();
        // The name is checked as well as the count because the row is filled in after the adapter
        // gets its item.
        waitUntil(() -> list.getAdapter().getCount() == 1
                && text(row(list, 0), R.id.lblPatientAgeName).startsWith("ana"));
        View row = row(list, 0);
        assertEquals("Ingreso: 2026-12-10", text(row, R.id.txtPatientDiagnosticProcess));
        assertEquals("10:15:00", text(row, R.id.txtPatientDiagnosticDate));
        // The row joins the stored pain time with the lowercased symptoms, as in "02:30" plus
        // "dolor opresivo".
        assertEquals("Dolor por 02:30 minutos : dolor opresivo", text(row, R.id.txtPatientDiagnosticComments));
        // The age is worked out from the fixed birth date 17/05/1990 set by serverPatient, so the
        // expected number of years depends on today's date.
        assertEquals("ana maría lópez ruiz | " + Period.between(LocalDate.of(1990, 5, 17), LocalDate.now()).getYears() + " años",
                text(row, R.id.lblPatientAgeName));
        // The unit name arrives later than the rest of the row, so it needs its own wait.
        waitUntil(() -> text(row(list, 0), R.id.lblUnitName).equals("Unidad : hospital general de puebla"));
        assertEquals(View.GONE, navigation.findViewById(R.id.textEDNoEntrances).getVisibility());

        // Tapping the row opens the details screen with the admission's server id as its
        // entranceId argument.
        tap(list, 0);
        assertEquals("2", current(navigation).getArguments().getString("entranceId"));
        // Back to the list first, so the add button belongs to the visible screen.
        navigation.getSupportFragmentManager().popBackStackImmediate();
        navigation.findViewById(R.id.floatingAddEntrance).performClick();
        // The add button first asks for a patient through a list dialog; picking entry 0 opens the
        // form with that patient's id, "1".
        AlertDialog picker = (AlertDialog) latestDialog();
        assertEquals("ana maría lópez ruiz", picker.getListView().getAdapter().getItem(0));
        tap(picker.getListView(), 0);
        assertEquals("1", current(navigation).getArguments().getString("patientId"));

        stopServer(); // the stored admissions stay
        // This sync fails, yet the local table still holds both synced admissions, the unit-2 one
        // included, although only one was listed.
        entrancesList();
        assertEquals(2, DataBaseMethods.selectAllFrom("pkciningreso", ENTRANCE, "ide DESC").size());
    }

    /**
     * Seeds local patient 5 and opens its new-admission form from the patient grid, so later
     * checks expect fkpkcinpacientes to be "5".
     */
    private AddNewEntrance newEntranceForm() {
        localRow("pkcinpacientes", "ide", "5", "nombre", "Ana", "paterno", "López", "materno", "Ruiz", "desconocido", "0");
        tap((android.widget.GridView) open(navigation, R.id.nav_patients).getView().findViewById(R.id.gridPatients), 0);
        navigation.findViewById(R.id.btnPDNewEntrance).performClick();
        return (AddNewEntrance) current(navigation);
    }

    /**
     * Types the start date as yyyy-MM-dd and the time as HH:mm, then reads back the pain time that
     * the form computed.
     */
    private String painTimeFor(LocalDateTime start) {
        type(navigation, R.id.txtNEInitialDate, start.toLocalDate().toString());
        type(navigation, R.id.txtNEInitialTime, start.format(DateTimeFormatter.ofPattern("HH:mm")));
        return text(navigation.getWindow().getDecorView(), R.id.txtNEPainTime);
    }

    /**
     * Total hours, which can go past 24, and the leftover minutes between the start and the
     * current minute; for a start 3 days and 5 minutes ago this gives 72 hours and 5 minutes,
     * "72:05".
     */
    private static String expected(LocalDateTime start) {
        Duration pain = Duration.between(start, LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES));
        return String.format("%02d:%02d", pain.toHours(), pain.toMinutesPart());
    }

    @Test
    public void painTimeCountsHoursAndMinutesAcrossMidnightAndDays() {
        newEntranceForm();
        // Yesterday at 23:10 makes the span cross midnight; the expected value is computed because
        // the hours depend on the current time.
        LocalDateTime lastNight = LocalDateTime.now().toLocalDate().atTime(23, 10).minusDays(1);
        assertEquals(expected(lastNight), painTimeFor(lastNight));
        // The offset is exact, so the result is fixed at 72:05 as long as the minute does not turn
        // over between the two clock reads.
        LocalDateTime daysAgo = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusDays(3).minusMinutes(5);
        assertEquals("72:05", painTimeFor(daysAgo));
    }

    @Test
    public void aNewAdmissionIsConfirmedSentStoredAndGoesOnToItsAttachments() throws Exception {
        newEntranceForm();
        navigation.findViewById(R.id.txtNEInitialDate).performClick();
        // inDialog returns the DatePicker inside the dialog that the date field opened.
        DatePicker picker = inDialog(DatePicker.class);
        // The picker's maximum date is no later than now, so a future date cannot be chosen.
        assertTrue(picker.getMaxDate() <= System.currentTimeMillis());
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
        // DatePicker months run from 0, so May is 4; hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(yesterday.toLocalDate().toString(), text(navigation.getWindow().getDecorView(), R.id.txtNEInitialDate));

        // Cleared so that latestDialog reports only the dialogs raised by the invalid times below.
        ShadowDialog.reset();
        type(navigation, R.id.txtNEInitialTime, "ab:cd");
        assertEquals("Ingresa una hora valida, asegurate que el formato es correcto", message(latestDialog()));
        // Today at 23:59 lies in the future except during the last minute of the day, so the form
        // rejects it.
        type(navigation, R.id.txtNEInitialDate, LocalDateTime.now().toLocalDate().toString());
        type(navigation, R.id.txtNEInitialTime, "23:59");
        assertEquals("Ingresa una hora valida, la hora no puede ser mayor a la actual", message(latestDialog()));

        // Three hours and twenty minutes before the current minute reads back as "03:20".
        LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(3).minusMinutes(20);
        assertEquals("03:20", painTimeFor(start));
        type(navigation, R.id.txtSintomas, "Dolor opresivo");
        ((CheckBox) navigation.findViewById(R.id.checkNEDiabetes)).setChecked(true);
        ((Spinner) navigation.findViewById(R.id.spinnerNEChestPain)).setSelection(1);
        // idle lets the confirmation dialog appear before it is read.
        navigation.findViewById(R.id.btnNEAddEntrance).performClick();
        idle();
        assertEquals("¿La información proporcionada es correcta?", message(latestDialog()));
        press(AlertDialog.BUTTON_POSITIVE);

        // Confirming sends the admission and then opens the attachments screen, whose idEntrance
        // argument must equal the server's new ide.
        waitUntil(() -> current(navigation) instanceof AddAttachments);
        List<Map<String, String>> sent = server.query("select * from pkciningreso");
        assertEquals(1, sent.size());
        Map<String, String> row = sent.get(0);
        assertEquals(row.get("ide"), current(navigation).getArguments().getString("idEntrance"));
        // The admission date is today, while the typed symptom start was earlier.
        assertEquals(LocalDateTime.now().toLocalDate().toString(), row.get("fechaingreso"));
        assertEquals("5", row.get("fkpkcinpacientes"));
        assertEquals("03:20", row.get("tiempodolor"));
        assertEquals("1", row.get("diabetes"));
        // Chest-pain spinner position 1 is sent as id "2"; the obesity spinner was left untouched
        // and is sent as "2".
        assertEquals("2", row.get("fkckadmdolorpecho"));
        assertEquals("2", row.get("fkckadmtipoobesidad"));
        // The unit comes from the session of the logged-in user, unit 1.
        assertEquals("1", row.get("fkckadmunidades"));
        // The local copy is stored under the id the server assigned.
        assertEquals("Dolor opresivo", DataBaseMethods.selectAllWithId("pkciningreso", ENTRANCE, "ide", row.get("ide"))
                .get(0).content.get("sintomas"));
    }

    @Test
    public void leavingANewAdmissionWhileItIsSentStoresItAndEndsQuietly() throws Exception {
        newEntranceForm();
        // Only the symptoms are typed; every other field keeps its default.
        type(navigation, R.id.txtSintomas, "Mareo");
        navigation.findViewById(R.id.btnNEAddEntrance).performClick();
        idle();
        synchronized (server) { // the server answers once the screen is gone
            press(AlertDialog.BUTTON_POSITIVE);
            // Waits until the request is in flight on the stub server before leaving the screen.
            waitUntil(() -> running(SoapServer.class));
            navigation.getSupportFragmentManager().popBackStackImmediate();
        }
        // Waits until the form's work has finished; the empty crashes list shows that the late
        // reply raised no exception.
        waitUntil(() -> !running(AddNewEntrance.class));
        assertEquals(List.of(), crashes);
        // The request still completes, and the local store holds the admission under the server's
        // id.
        String ide = server.query("select ide from pkciningreso").get(0).get("ide");
        assertEquals("Mareo", DataBaseMethods.selectAllWithId("pkciningreso", ENTRANCE, "ide", ide).get(0).content.get("sintomas"));
    }

    @Test
    public void detailsShowTheAdmissionFetchTheMissingPatientAndUnitAndOpenItsParts() throws Exception {
        serverPatient("Ana María", "López", "Ruiz", "1");
        LocalDate born = LocalDate.now().plusDays(1).minusYears(30); // the birthday is tomorrow
        // The server keeps birth dates as dd/MM/yyyy. Because the 30th birthday is tomorrow, the
        // expected age is 29, which a plain difference of years would miss.
        server.query("update pkcinpacientes set fechanacimiento = ?", born.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        // Patient 1 and unit 2 exist only on the server, so the details screen must fetch both.
        // The stored ids are shown at spinner positions one lower: obesity "3" at 2, complications
        // "3" at 2, and chest pain "2" is "No".
        localRow("pkciningreso", "ide", "7", "fkpkcinpacientes", "1", "fkckadmunidades", "2", "sintomas", "Mareo",
                "tiempodolor", "01:05", "fechainiciosintomas", "2026-12-09", "horainiciosintomas", "22:40",
                "diabetes", "0", "hipertension", "1", "tabaquismo", "0", "infartoagudo", "1", "hipercolesterolemia", "0",
                "shockcardiogenico", "1", "fkckadmtipoobesidad", "3", "fkckadmdolorpecho", "2",
                "fkckadmcondicionter", "2", "fkckadmcomplicaciones", "3");
        navigation.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_navigation, ShowEntranceDetails.newInstance("1", "7")).commit();
        View view = current(navigation).getView();

        assertEquals("Mareo", text(view, R.id.txtSintomas));
        assertEquals("01:05", text(view, R.id.txtNEPainTime));
        assertEquals("2026-12-09", text(view, R.id.txtNEInitialDate));
        assertEquals("22:40", text(view, R.id.txtNEInitialTime));
        assertTrue(((CheckBox) view.findViewById(R.id.checkNEHipertencion)).isChecked());
        assertTrue(!((CheckBox) view.findViewById(R.id.checkNEDiabetes)).isChecked());
        assertEquals(2, ((Spinner) view.findViewById(R.id.spinnerNEObesity)).getSelectedItemPosition());
        assertEquals("No", ((Spinner) view.findViewById(R.id.spinnerNEChestPain)).getSelectedItem());
        assertEquals(2, ((Spinner) view.findViewById(R.id.spinnerNEComplications)).getSelectedItemPosition());
        // The patient's name and age are filled in asynchronously after the fetch.
        waitUntil(() -> text(view, R.id.lblIngresoNombreEdad).equals(
                "ana maría lópez ruiz | " + Period.between(born, LocalDate.now()).getYears() + " años"));
        // The unit fetched for id 2 is shown lowercased.
        waitUntil(() -> text(view, R.id.lblIngresoUnidad).equals("Unidad : hospital de la mujer"));

        // Parallel arrays: pressing buttons[i] must open a screen of type opened[i]. Popping back
        // after each press keeps view pointing at the details screen.
        Class<?>[] opened = {ShowAttachmentsDetails.class, AddMoreInformation.class, DiagnosticFragment.class};
        int[] buttons = {R.id.btnShowAtachments, R.id.btnShowMore, R.id.floatingEDNewDiagnostic};
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            Fragment part = current(navigation);
            assertTrue(opened[i].isInstance(part));
            navigation.getSupportFragmentManager().popBackStackImmediate();
        }

        // An admission with no unit, an empty chest-pain id and a non-numeric condition id; the
        // screen must still load, with defaults for the odd values.
        localRow("pkciningreso", "ide", "8", "fkpkcinpacientes", "1", "sintomas", "Sin datos", "fkckadmdolorpecho", "",
                "fkckadmcondicionter", "x");
        // commitNow makes the view exist before the assertions read it.
        navigation.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_navigation, ShowEntranceDetails.newInstance("1", "8")).commitNow();
        assertEquals("Sin datos", text(current(navigation).getView(), R.id.txtSintomas));
        assertTrue(!((CheckBox) navigation.findViewById(R.id.checkNEDiabetes)).isChecked());
        // The empty chest-pain value leaves the spinner at position 0, and the missing diabetes
        // flag leaves its box unchecked.
        assertEquals(0, ((Spinner) navigation.findViewById(R.id.spinnerNEChestPain)).getSelectedItemPosition());
    }
}
