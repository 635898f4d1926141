/*
 * Drives the diagnostics screens against the test server, seeding diagnostics with SQL. The tests
 * check the list of every diagnostic in the user's unit, the list for one admission, and a new
 * diagnostic added through the dialog, compared across the server row, the local row and the grid.
 * They also cover a send with the server stopped, a reply without an ide served by a local
 * HttpServer, and the hemodinamia transfer form. addDiagnostic runs a hook between filling the
 * dialog and accepting it, so a test can break or redirect the server at the moment of sending.
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Diagnostics.DiagnosticFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.Other.Hemodinamia;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/** The diagnostics of every admission and of one, a new diagnostic, and the transfer to hemodinamia. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AppDriver {

    /**
     * Local diagnostic columns including ide, used to read stored rows back.
     */
    private static final String[] DIAGNOSTIC = TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS);

    private static void diagnostic(String admission, String accion, String text, String unit) throws Exception {
        // Seeds one server diagnostic with a fixed date, time and update timestamp; the user is 1,
        // and the action code and unit vary per call.
        server.query("insert into skcindiagnosticos (fkpkciningreso, fkckadmusuarios, desdiagnistico, fkckadmtipoaccion,"
                + " fkckadmunidades, fecha, hora, fecha_act) values (?, '1', ?, ?, ?, '2026-12-05', '09:00:00',"
                + " '2026-12-05 09:00:00')", admission, text, accion, unit);
    }

    private static String row(GridView grid, int i) {
        // Joins a grid row's action, date, patient and detail texts, as the pipe-separated strings
        // in the assertions show.
        return texts(grid.getAdapter().getView(i, null, grid), R.id.txtDDTipoAccion, R.id.txtDDFecha, R.id.txtDDPaciente, R.id.txtDDDetail);
    }

    /** The diagnostics of the admission in the given row of the admissions list. */
    private static GridView openDiagnostics(NavigationActivity navigation, int row) {
        // Opens the admission in the given row and presses its new-diagnostic button, which must
        // lead to DiagnosticFragment.
        openAdmission(navigation, row).getView().findViewById(R.id.floatingEDNewDiagnostic).performClick();
        assertTrue(current(navigation) instanceof DiagnosticFragment);
        return (GridView) navigation.findViewById(R.id.gridDiagnostics);
    }

    /** Types a diagnostic in the add dialog and accepts it. */
    private static void addDiagnostic(NavigationActivity navigation, int accion, String text, Runnable beforeAccepting) {
        // Clearing dialogs makes the add dialog the latest one; it is a framework AlertDialog,
        // unlike the support dialogs used for messages.
        ShadowDialog.reset();
        navigation.findViewById(R.id.floatingAddDiagnostic).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerNDTipoAccion)).setSelection(accion);
        ((EditText) dialog.findViewById(R.id.txtNDDiagnostico)).setText(text);
        // Runs after the fields are filled and before acceptance, so a hook can stop the server or
        // switch the service URL just for this send.
        beforeAccepting.run();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void everyDiagnosticOfTheUsersUnitShowsWithItsPatientAndOpensItsAdmission() throws Exception {
        String ana = admission("Ana"), berta = admission("Berta");
        // Ana gets action 2 in unit 1. Berta gets action 1 in unit 1 and another in unit 2, which
        // must not be listed.
        diagnostic(ana, "2", "Angioplastia primaria", "1");
        diagnostic(berta, "1", "Traslado a tercer nivel", "1");
        diagnostic(berta, "1", "De otra unidad", "2");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        admissions(navigation, 2);
        open(navigation, R.id.nav_diagnostics);
        GridView grid = (GridView) navigation.findViewById(R.id.gridDiagnostics);
        // Two rows are expected, Berta's first; action 1 reads Traslado, action 2 Tratamiento, and
        // seeded texts and patient names show in lower case.
        waitUntil(() -> grid.getAdapter().getCount() == 2 && row(grid, 1).contains("ana"));

        assertEquals("Traslado|2026-12-05|berta ruiz soto|traslado a tercer nivel", row(grid, 0));
        assertEquals("Tratamiento|2026-12-05|ana ruiz soto|angioplastia primaria", row(grid, 1));
        // All three diagnostics are stored locally, including the other unit's, and the update tag
        // takes the seeded fecha_act.
        assertEquals(3, DataBaseMethods.selectAllFrom("skcindiagnosticos", DIAGNOSTIC, null).size());
        assertEquals("2026-12-05 09:00:00", TOOLS.getValueTag("UPD_DIAGNOSTICOS"));

        // Position 1 is Ana's diagnostic; clicking it opens her admission details.
        grid.performItemClick(null, 1, 1);
        assertTrue(current(navigation) instanceof ShowEntranceDetails);
        waitUntil(() -> texts(navigation.findViewById(R.id.content_navigation), R.id.lblIngresoNombreEdad).startsWith("ana ruiz soto |"));
    }

    @Test
    public void anAdmissionsDiagnosticsListOnlyItsOwnAndANewOneIsSentStoredAndListedOrItsErrorShown() throws Exception {
        String ana = admission("Ana"), berta = admission("Berta");
        diagnostic(ana, "2", "Angioplastia primaria", "1");
        diagnostic(berta, "1", "Traslado a tercer nivel", "1");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        // Row 1 is Ana's admission, so only her diagnostic is listed.
        GridView grid = openDiagnostics(navigation, 1);
        waitUntil(() -> grid.getAdapter().getCount() == 1 && row(grid, 0).contains("ana"));
        assertEquals("Tratamiento|2026-12-05|ana ruiz soto|angioplastia primaria", row(grid, 0));

        // Spinner index 0 is sent as action 1 and shown as Traslado. The new row gets ide 3 after
        // the two seeded ones, lists first, and keeps its text as typed.
        addDiagnostic(navigation, 0, "Se traslada a hemodinamia", () -> { });
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        Map<String, String> sent = server.query("select * from skcindiagnosticos where ide = 3").get(0);
        assertEquals(ana + "|1|1|Se traslada a hemodinamia|1", sent.get("fkpkciningreso") + "|" + sent.get("fkckadmusuarios")
                + "|" + sent.get("fkckadmtipoaccion") + "|" + sent.get("desdiagnistico") + "|" + sent.get("fkckadmunidades"));
        assertEquals("Traslado|" + sent.get("fecha") + "|ana ruiz soto|Se traslada a hemodinamia", row(grid, 0));
        assertEquals("1", DataBaseMethods.selectAllWithId("skcindiagnosticos", DIAGNOSTIC, "ide", "3").get(0).content.get("fkckadmunidades"));

        // The server is stopped just before acceptance; the error dialog appears and Ana still has
        // only two diagnostics stored locally.
        addDiagnostic(navigation, 1, "Sin servidor", AppDriver::stopServer);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("No se pudo guardar el registro, intente de nuevo m\u00e1s tarde y/o contacte al administrador", message(latestDialog()));
        assertEquals(2, DataBaseMethods.selectAll("skcindiagnosticos", DIAGNOSTIC, "fkpkciningreso", ana, null).size());

        // The all-diagnostics view now shows three: the two seeded in unit 1 plus the new one.
        open(navigation, R.id.nav_diagnostics);
        assertEquals(3, ((GridView) navigation.findViewById(R.id.gridDiagnostics)).getAdapter().getCount());
    }

    @Test
    public void aDiagnosticAnsweredWithoutIdeIsNotStored() throws Exception {
        admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        openDiagnostics(navigation, 0);
        // A loopback server on a free port answers every request with a SOAP envelope whose result
        // is an empty registro, so the reply carries no ide.
        HttpServer noIde = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noIde.createContext("/", exchange -> {
            byte[] answer = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m0001Response xmlns=\"ssep\">"
                    + "<m0001Result>&lt;registro&gt;&lt;/registro&gt;</m0001Result></m0001Response></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        noIde.start();
        try {
            // The service URL tag is switched to the loopback server only at acceptance, after the
            // screen's own loading went to the regular server.
            addDiagnostic(navigation, 1, "Sin folio", () -> TOOLS.saveDefaultWithTag(
                    "http://127.0.0.1:" + noIde.getAddress().getPort() + "/ws", CONSTANTS.TAG_DEFAULT_URL));
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        } finally {
            // Stopped in finally so the port is freed even if the wait fails.
            noIde.stop(0);
        }
        // A reply with no ide leaves nothing stored under that text.
        assertNull(DataBaseMethods.selectAll("skcindiagnosticos", DIAGNOSTIC, "desdiagnistico", "Sin folio", null));
    }

    @Test
    public void hemodinamiaSendsTheTransferStoresItReturnsAndShowsAServerError() throws Exception {
        String ana = admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        openDiagnostics(navigation, 0);
        navigation.findViewById(R.id.floatingHemodinamia).performClick();
        assertTrue(current(navigation) instanceof Hemodinamia);
        // Other treatments are typed and sent; success returns to DiagnosticFragment.
        type(navigation, R.id.txtHEOtrosTratamientos, "Trombolisis");
        navigation.findViewById(R.id.btnHESend).performClick();
        waitUntil(() -> current(navigation) instanceof DiagnosticFragment);

        // The server's transfer row must carry the admission, user 1 and the typed text, and the
        // local copy is found under the same ide.
        Map<String, String> sent = server.query("select * from skcintraslados").get(0);
        assertEquals(ana + "|1|Trombolisis", sent.get("fkpkciningreso") + "|" + sent.get("fkckadmusuarios") + "|" + sent.get("otrostratamientos"));
        ArrayList<DataBaseObject> stored = DataBaseMethods.selectAllWithId("skcintraslados",
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_TRASLADOS), "ide", sent.get("ide"));
        assertEquals("Trombolisis", stored.get(0).content.get("otrostratamientos"));

        // Reopening the form and stopping the server makes the send fail; the connection message
        // is shown and the form stays open.
        navigation.findViewById(R.id.floatingHemodinamia).performClick();
        idle();
        stopServer();
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnHESend).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No se pudo hacer la petici\u00f3n al servidor\nValida tu conexi\u00f3n a internet", message(latestDialog()));
        assertTrue(current(navigation) instanceof Hemodinamia);
    }
}
