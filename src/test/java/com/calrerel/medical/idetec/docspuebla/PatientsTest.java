/*
 * Tests the patient screens under Robolectric: the local grid and the details screen, the add form
 * and the server search. It also provides localRow and serverPatient, which EntrancesTest imports.
 * Each test logs in first, seeds local or server rows and works the UI. It then checks the server
 * table with server.query, the local table with DataBaseMethods, and the screen reached through
 * current(navigation).
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddNewEntrance;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.AddPatient;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.PatientsFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.SearchPatient;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.ShowPatientData;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Patients: the local list and its details, adding one, searching the server. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest extends AppDriver {

    /**
     * Set afresh before each test by setUp.
     */
    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        navigation = logIn("medico@hospital.mx", "medico123");
    }

    /**
     * Arguments are column, value pairs; an odd count throws on the missing value, and a repeated
     * column keeps its last value.
     */
    static void localRow(String table, String... columnsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        DataBaseMethods.insertValues(table, row);
    }

    /**
     * Every patient gets the birth date 17/05/1990 in dd/MM/yyyy, desconocido "0" and an empty
     * curp; only the names and the unit vary.
     */
    static void serverPatient(String nombre, String paterno, String materno, String unidad) throws Exception {
        server.query("insert into pkcinpacientes (nombre, paterno, materno, fkckadmunidades, desconocido, "
                + "fechanacimiento, curp, fecha_act) values (?, ?, ?, ?, '0', '17/05/1990', '', '2026-12-10 10:00:00')",
                nombre, paterno, materno, unidad);
    }

    @Test
    public void theListShowsLocalPatientsNewestFirstAndOpensTheirDataAndAdmissions() throws Exception {
        // Ana has ide 3 and Luis ide 8; the grid lists the higher id first, so Luis is row 0.
        localRow("pkcinpacientes", "ide", "3", "nombre", "Ana", "paterno", "López", "materno", "Ruiz",
                "fechanacimiento", "1990-05-17", "desconocido", "0", "telefonofijo", "2221112233");
        localRow("pkcinpacientes", "ide", "8", "nombre", "Luis", "paterno", "Pérez", "materno", "Gil",
                "fechanacimiento", "1975-01-02", "desconocido", "1");
        localRow("pkciningreso", "ide", "21", "fkpkcinpacientes", "3", "fechaingreso", "2026-12-10", "horaingreso", "10:15:00",
                "tiempodolor", "02:30", "sintomas", "Dolor", "diabetes", "1", "hipertension", "0", "tabaquismo", "0",
                "infartoagudo", "0", "hipercolesterolemia", "0", "shockcardiogenico", "0");

        GridView grid = (GridView) open(navigation, R.id.nav_patients).getView().findViewById(R.id.gridPatients);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Luis Pérez Gil", text(row(grid, 0), R.id.txtPatientDiagnosticDate));
        // A patient with desconocido "1" shows "Datos completos pendientes" where other patients
        // show their phone number.
        assertEquals("Datos completos pendientes", text(row(grid, 0), R.id.textPatientComments));
        assertEquals("2221112233", text(row(grid, 1), R.id.textPatientComments));

        tap(grid, 1);
        ShowPatientData data = (ShowPatientData) current(navigation);
        assertEquals("Ana López Ruiz\n---\n1990-05-17", text(data.getView(), R.id.textSPDName));
        ListView admissions = (ListView) data.getView().findViewById(R.id.list_patient_diagnostics);
        // The admissions list has two rows for one admission: tapping row 0 stays on the patient's
        // data, and row 1 opens admission 21.
        assertEquals(2, admissions.getAdapter().getCount());
        assertEquals("Ingreso: 2026-12-10", text(row(admissions, 1), R.id.txtPatientDiagnosticProcess));
        tap(admissions, 0);
        assertTrue(current(navigation) instanceof ShowPatientData);
        tap(admissions, 1);
        assertEquals("21", current(navigation).getArguments().getString("entranceId"));
        assertTrue(current(navigation) instanceof ShowEntranceDetails);

        // The process dies and the system makes the screen again from its class and arguments
        Field patient = ShowPatientData.class.getDeclaredField("patientObjectData");
        patient.setAccessible(true);
        // The static field is cleared, as after the process dies; the recreated fragment must
        // rebuild the patient from its arguments alone.
        patient.set(null, null);
        // Builds the fragment from its class name and saved arguments, the way the system
        // recreates it.
        Fragment again = Fragment.instantiate(navigation, ShowPatientData.class.getName(), data.getArguments());
        navigation.getSupportFragmentManager().beginTransaction().replace(R.id.content_navigation, again).commitNow();
        assertEquals("Ana López Ruiz\n---\n1990-05-17", text(again.getView(), R.id.textSPDName));
    }

    /**
     * Opens the add form and fills only the three name fields; each test sets the rest.
     */
    private AddPatient openForm() {
        open(navigation, R.id.nav_patients).getView().findViewById(R.id.floatingAddPatient).performClick();
        AddPatient form = (AddPatient) current(navigation);
        type(navigation, R.id.txtAPName, "Rosa");
        type(navigation, R.id.txtAPFatherName, "Díaz");
        type(navigation, R.id.txtAPMothersName, "Mora");
        return form;
    }

    /**
     * Submits the form, waits for the follow-up dialog and checks that exactly one "Rosa" row
     * reached the server and that a local copy exists under the server's ide. Returns that server
     * row.
     */
    private Map<String, String> sentPatient() throws Exception {
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnPAAddNewPatient).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        List<Map<String, String>> rows = server.query("select * from pkcinpacientes where nombre = 'Rosa'");
        assertEquals(1, rows.size());
        assertNotNull(DataBaseMethods.selectAllWithId("pkcinpacientes", TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES),
                "ide", rows.get(0).get("ide")));
        assertEquals("¿Desae crear un nuevo ingreso para este paciente?", message(latestDialog()));
        return rows.get(0);
    }

    @Test
    public void aFullPatientGoesToTheServerIsStoredAndTheListFollows() throws Exception {
        AddPatient form = openForm();
        Switch unknown = (Switch) navigation.findViewById(R.id.switchAPUnknown);
        // Marking the patient unknown hides the data fields and the birth date; unchecking shows
        // the data fields again.
        unknown.setChecked(true);
        assertEquals(View.GONE, navigation.findViewById(R.id.hidePatientData).getVisibility());
        assertEquals(View.GONE, navigation.findViewById(R.id.dateBirthLayout).getVisibility());
        unknown.setChecked(false);
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.hidePatientData).getVisibility());

        navigation.findViewById(R.id.txtAPBrithDate).performClick();
        // Month 4 counts from 0 and means May, so the field reads 1990-05-07.
        inDialog(DatePicker.class).updateDate(1990, 4, 7);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1990-05-07", text(form.getView(), R.id.txtAPBrithDate));
        type(navigation, R.id.txtAPCurp, "DIMR900507MPLZRS01");
        ((Spinner) navigation.findViewById(R.id.spinnerAPMunicipality)).setSelection(2);

        Map<String, String> sent = sentPatient();
        assertEquals("1990-05-07", sent.get("fechanacimiento"));
        // Spinner position 2 is sent as municipality id "1571".
        assertEquals("1571", sent.get("fkckadmmunicipios"));
        assertEquals("0", sent.get("desconocido"));
        assertEquals("1", sent.get("fkckadmunidades"));

        // Declining the new admission goes back to the grid, where the newly added patient is
        // listed first.
        press(AlertDialog.BUTTON_NEGATIVE);
        PatientsFragment list = (PatientsFragment) current(navigation);
        GridView grid = (GridView) list.getView().findViewById(R.id.gridPatients);
        assertEquals("Rosa Díaz Mora", text(row(grid, 0), R.id.txtPatientDiagnosticDate));
    }

    @Test
    public void anUnknownPatientTheServerDoesNotTakeShowsTheErrorAndIsNotStored() throws Exception {
        openForm();
        ((Switch) navigation.findViewById(R.id.switchAPUnknown)).setChecked(true);
        // With the server down the add fails with a connection message, and nothing is stored
        // locally; the empty table reads as null.
        stopServer();
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnPAAddNewPatient).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No se pudo hacer la petici\u00f3n al servidor\nValida tu conexi\u00f3n a internet", message(latestDialog()));
        assertNull(DataBaseMethods.selectAllFrom("pkcinpacientes", new String[]{"ide"}, null));
    }

    @Test
    public void anUnknownPatientIsSentWithItsNameAndOffersANewAdmission() throws Exception {
        openForm();
        ((Switch) navigation.findViewById(R.id.switchAPUnknown)).setChecked(true);

        Map<String, String> sent = sentPatient();
        assertEquals("1", sent.get("desconocido"));
        // An unknown patient is sent with desconocido "1" and an empty curp, yet keeps its typed
        // name.
        assertEquals("", sent.get("curp"));

        // Accepting the offer opens the admission form for the server's id of the new patient.
        press(AlertDialog.BUTTON_POSITIVE);
        AddNewEntrance entrance = (AddNewEntrance) current(navigation);
        assertEquals(sent.get("ide"), entrance.getArguments().getString("patientId"));
    }

    @Test
    public void searchFindsTheServersPatientsOfTheUsersUnitInAnyCaseAndStoresThePickedOne() throws Exception {
        // Three patients in unit 1 and one in unit 2. "ANA" matches Ana María and the "ana" in
        // Santana, but not Carla. Mariana ANAYA also matches but belongs to unit 2, which leaves
        // two hits whatever the case.
        serverPatient("Ana María", "López", "Ruiz", "1");
        serverPatient("Berta", "Cruz", "Santana", "1");
        serverPatient("Mariana", "ANAYA", "Gil", "2");
        serverPatient("Carla", "Ríos", "Mena", "1");
        open(navigation, R.id.nav_patients).getView().findViewById(R.id.floatingSearchPatient).performClick();
        SearchPatient search = (SearchPatient) current(navigation);
        ListView found = (ListView) search.getView().findViewById(R.id.tableSPPatients);

        // A name with no match yields a message dialog instead of rows.
        type(navigation, R.id.txtSPName, "zzz");
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnSPBuscar).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("No se encontraron pacientes con ese nombre", message(latestDialog()));

        type(navigation, R.id.txtSPName, "ANA");
        navigation.findViewById(R.id.btnSPBuscar).performClick();
        waitUntil(() -> found.getAdapter().getCount() > 0);
        assertEquals(2, found.getAdapter().getCount());
        // Found names are lowercased and end with a space.
        assertEquals("ana maría lópez ruiz ", text(row(found, 0), R.id.celltxtSPName));
        assertEquals("berta cruz santana ", text(row(found, 1), R.id.celltxtSPName));

        // Picking Berta and confirming stores her locally and returns to the grid, which holds
        // only her.
        tap(found, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        GridView grid = (GridView) current(navigation).getView().findViewById(R.id.gridPatients);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("berta cruz santana", text(row(grid, 0), R.id.txtPatientDiagnosticDate));
    }
}
