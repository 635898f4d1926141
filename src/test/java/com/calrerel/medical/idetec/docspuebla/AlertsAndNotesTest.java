/*
 * Robolectric tests that log in through the real launcher against a server each test controls, and
 * check what the alerts and notes screens show and store. The first test covers alert order, the
 * local copy, the update bookkeeping, and no second fetch. The other two add a note to an
 * admission, with the server up and then stopped.
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Alerts.AlertDescription;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddMoreInformation;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.PatientsFragment;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The alerts after the log in, and the notes of an admission. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndNotesTest extends AppDriver {

    /**
     * One alert tile as title|subtitle|date, built by asking the grid's adapter for a fresh view
     * of position i.
     */
    private static String alert(GridView grid, int i) {
        return texts(grid.getAdapter().getView(i, null, grid), R.id.textAlertTitle, R.id.textAlertSubtitle, R.id.textAlertDate);
    }

    @Test
    public void theUsersAlertsArriveNewestFirstOnceAndATapOpensOne() throws Exception {
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        GridView grid = (GridView) navigation.findViewById(R.id.listAlerts);
        waitUntil(() -> grid.getAdapter().getCount() == 2);

        // Position 0 holds the later date, 2026-12-02 ahead of 2026-12-01, so the grid sorts
        // newest first.
        assertEquals("guardia|revise los ingresos pendientes de su unidad.|2026-12-02", alert(grid, 0));
        assertEquals("bienvenida|bienvenido al registro de infartos de puebla.|2026-12-01", alert(grid, 1));
        // Both alerts are also in the local table, UPD_ALERTS holds the time the log in recorded,
        // and the alerts flag is cleared.
        assertEquals(2, DataBaseMethods.selectAllFrom("pkadmalertas", TABLES.ENTITIES_TBL_PK_ALERTAS, null).size());
        assertEquals("2026-12-03 18:00:00", TOOLS.getValueTag("UPD_ALERTS"));
        assertFalse(SESSION.FLAG_UPDATES_ALERTAS);

        server.query("insert into pkadmalertas (folio, fkckadmusuarios, titulo, alerta, fecha, fecha_act)"
                + " values ('5', '1', 'Nueva', 'Otra', '2026-12-04', '2026-12-04 08:00:00')");
        open(navigation, R.id.nav_alerts);
        GridView again = (GridView) navigation.findViewById(R.id.listAlerts);
        // waitUntil would pass at once because the count is already 2; the pause gives any fetch
        // started by reopening time to finish before counting.
        Thread.sleep(500);
        idle();
        assertEquals(2, again.getAdapter().getCount());

        // Position 1 is the older alert, so the description must show the bienvenida row.
        again.performItemClick(null, 1, 1);
        assertTrue(current(navigation) instanceof AlertDescription);
        assertEquals("bienvenida|bienvenido al registro de infartos de puebla.|2026-12-01",
                texts(navigation.findViewById(R.id.content_navigation), R.id.txtADTitle, R.id.txtADAlert, R.id.txtADDate));
    }

    @Test
    public void anAdmissionsNotesShowResponsesDarkAndANewNoteIsSentStoredAndListed() throws Exception {
        // The notes are added on the server after the log in and copied straight into the local
        // table, so they are present when the notes screen opens.
        String admission = admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        // esrespuesta 0 marks a plain note and 1 a response; inserted in this order, the response
        // gets the higher ide.
        for (String[] note : new String[][]{{"0", "Llega con dolor"}, {"1", "Enterado, se valora"}})
            server.query("insert into skincmasinformacion (fkpkciningreso, esrespuesta, descripcion, fecha_act)"
                    + " values (?, ?, ?, '2026-12-05 09:00:00')", admission, note[0], note[1]);
        for (Map<String, String> row : server.query("select ide, fkpkciningreso, esrespuesta, descripcion from skincmasinformacion"))
            DataBaseMethods.insertValues("skincmasinformacion", row);
        openAdmission(navigation, 0).getView().findViewById(R.id.btnShowMore).performClick();
        assertTrue(current(navigation) instanceof AddMoreInformation);
        ListView list = (ListView) navigation.findViewById(R.id.listAMMoreDetails);
        // The response is listed first on the DARK card, with the plain note below it on LIGHT.
        assertEquals("Enterado, se valora|" + DARK, note(list, 0));
        assertEquals("Llega con dolor|" + LIGHT, note(list, 1));

        // Clearing the recorded dialogs means getLatestDialog can only return one opened by the
        // add button.
        ShadowDialog.reset();
        navigation.findViewById(R.id.floatingAddMoreDetails).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtAlertMoreDetails)).setText("Se pide ecocardiograma");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows means the new note reached the list; it sits at position 0, and is LIGHT
        // because it was sent as a plain note.
        waitUntil(() -> list.getAdapter().getCount() == 3);

        assertEquals("Se pide ecocardiograma|" + LIGHT, note(list, 0));
        // The server table held ides 1 and 2, so the new note is ide 3.
        Map<String, String> sent = server.query("select * from skincmasinformacion where ide = 3").get(0);
        assertEquals(admission + "|0|Se pide ecocardiograma|1", sent.get("fkpkciningreso") + "|" + sent.get("esrespuesta")
                + "|" + sent.get("descripcion") + "|" + sent.get("fkckadmusuarios"));
        // The same ide is in the local table, so the row was stored under the server's ide.
        assertEquals("Se pide ecocardiograma", DataBaseMethods.selectAllWithId("skincmasinformacion",
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_MASINFORMACION), "ide", "3").get(0).content.get("descripcion"));

        navigation.findViewById(R.id.buttonEndEntrance).performClick();
        assertTrue(current(navigation) instanceof PatientsFragment);
    }

    @Test
    public void aNoteTheServerCannotTakeShowsAnErrorAndIsNeitherStoredNorListed() throws Exception {
        admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        openAdmission(navigation, 0).getView().findViewById(R.id.btnShowMore).performClick();
        idle();
        ListView list = (ListView) navigation.findViewById(R.id.listAMMoreDetails);
        navigation.findViewById(R.id.floatingAddMoreDetails).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtAlertMoreDetails)).setText("Se pide ecocardiograma");
        // Stopping the server after the dialog opened makes only the save fail.
        stopServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error comes as a support AlertDialog, so waiting for that class tells it apart from
        // the platform note dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        assertEquals("No se pudo guardar el registro, intente de nuevo m\u00e1s tarde y/o contacte al administrador",
                message(latestDialog()));
        // selectAllFrom returns null for an empty table, so this shows that no note was stored
        // locally.
        assertNull(DataBaseMethods.selectAllFrom("skincmasinformacion", new String[]{"ide"}, null));
        assertEquals(0, list.getAdapter().getCount());
    }

    private static final int DARK = 0xFFB0BEC5, LIGHT = 0xFFFFFFFF;

    private static String note(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return texts(row, R.id.txtMODetails) + "|" + ((CardView) row.findViewById(R.id.cardMore)).getCardBackgroundColor().getDefaultColor();
    }
}
