/*
 * Tests the local database layer and its parsers without any UI. They cover: insertValues
 * replacing a row by ide, selects keeping the requested order and returning null when nothing
 * matches, SelectXMLParser mapping a server view's rows into local pkciningreso columns and coded
 * values, UpdatesXMLParser comparing server dates with saved tags to set the SESSION flags, and
 * email validation. setUp constructs TOOLS with the Robolectric application before each test,
 * ahead of the static database and tag calls.
 */
package com.calrerel.medical.idetec.docspuebla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.SelectXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.UpdatesXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The local copy's rules and the parsers that fill it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Patient columns including ide, used for every read in these tests.
     */
    private static final String[] PATIENT = TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES);

    @Before
    public void setUp() {
        new TOOLS(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a minimal patient; every one gets unit 1, so selecting by fkckadmunidades 1 finds
     * them all.
     */
    private static void patient(String ide, String nombre) {
        Map<String, String> row = new HashMap<>();
        row.put("ide", ide);
        row.put("nombre", nombre);
        row.put("fkckadmunidades", "1");
        DataBaseMethods.insertValues("pkcinpacientes", row);
    }

    @Test
    public void aRowSentAgainUnderItsIdeReplacesTheStoredOne() {
        patient("4", "Ana");
        // A second insert under ide 4 with a name containing a quote leaves one row holding the
        // new name; curp, never given, reads back as null.
        patient("4", "O'Neil");

        ArrayList<DataBaseObject> rows = DataBaseMethods.selectAllFrom("pkcinpacientes", PATIENT, "ide DESC");
        assertEquals(1, rows.size());
        assertEquals("O'Neil", rows.get(0).content.get("nombre"));
        assertNull(rows.get(0).content.get("curp"));
    }

    @Test
    public void selectsKeepTheOrderAskedAndGiveNullWhenNothingMatches() {
        // An empty table yields null rather than an empty list.
        assertNull(DataBaseMethods.selectAllFrom("pkcinpacientes", PATIENT, "ide DESC"));
        patient("2", "Berta");
        patient("10", "Ana");
        patient("7", "Carla");

        // ide DESC puts 10 first and 2 last, so the ordering is numeric; as text, "2" would sort
        // above "10".
        ArrayList<DataBaseObject> byIde = DataBaseMethods.selectAll("pkcinpacientes", PATIENT, "fkckadmunidades", "1", "ide DESC");
        assertEquals("10", byIde.get(0).content.get("ide"));
        assertEquals("2", byIde.get(2).content.get("ide"));
        ArrayList<DataBaseObject> byName = DataBaseMethods.selectAllFrom("pkcinpacientes", PATIENT, "nombre ASC");
        assertEquals("Ana", byName.get(0).content.get("nombre"));
        // The quoted value is matched literally as an ide and finds nothing, instead of matching
        // every row.
        assertNull(DataBaseMethods.selectAllWithId("pkcinpacientes", PATIENT, "ide", "2' or '1'='1"));
        assertNull(DataBaseMethods.selectAll("pkcinpacientes", PATIENT, "fkckadmunidades", "2", "ide DESC"));

        DataBaseMethods.deleteAllValues("pkcinpacientes");
        // After deleteAllValues, even an inserted ide comes back as null.
        assertNull(DataBaseMethods.selectAllWithId("pkcinpacientes", PATIENT, "ide", "7"));
    }

    @Test
    public void selectParserStoresAViewsRowsUnderTheLocalTableAndColumns() throws Exception {
        // Folio 7 becomes ide 7 in pkciningreso. The view's long column names map to local ones,
        // "No" chest pain is stored as 2, "Sí" as 1, and true flags as 1. Row 8, which has only a
        // folio and chest pain, is still stored.
        new SelectXMLParser().read("<registro><tabla>vw0000vistapkciningreso</tabla><datos><folio>7</folio>"
                + "<fecha_de_ingreso>2026-12-01</fecha_de_ingreso><hora_de_ingreso>10:15:00</hora_de_ingreso>"
                + "<tiempo_del_dolor>02:30</tiempo_del_dolor><dolor_de_pecho>No</dolor_de_pecho>"
                + "<infarto_agudo_al_miocardio_previo>true</infarto_agudo_al_miocardio_previo>"
                + "<unidad>Hospital General</unidad><fkckadmunidades>1</fkckadmunidades><diabetes>true</diabetes>"
                + "</datos><datos><folio>8</folio><dolor_de_pecho>Sí</dolor_de_pecho></datos></registro>");

        String[] columns = TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS);
        Map<String, String> row = DataBaseMethods.selectAllWithId("pkciningreso", columns, "ide", "7").get(0).content;
        assertEquals("2026-12-01", row.get("fechaingreso"));
        assertEquals("10:15:00", row.get("horaingreso"));
        assertEquals("02:30", row.get("tiempodolor"));
        assertEquals("2", row.get("fkckadmdolorpecho"));
        assertEquals("1", row.get("infartoagudo"));
        assertEquals("1", row.get("diabetes"));
        assertEquals("1", row.get("fkckadmunidades"));
        assertEquals("1", DataBaseMethods.selectAllWithId("pkciningreso", columns, "ide", "8").get(0).content.get("fkckadmdolorpecho"));
    }

    @Test
    public void updatesParserFlagsOnlyAreasWhoseServerDateIsNewer() throws Exception {
        // SESSION flags are static, so they are cleared first. Alerts and admissions get a saved
        // date of 2026-12-01 10:00:00; diagnostics get none.
        SESSION.FLAG_UPDATES_ALERTAS = false;
        SESSION.FLAG_UPDATES_INGRESO = false;
        SESSION.FLAG_UPDATES_DIAGNOSTICO = false;
        TOOLS.saveDefaultWithTag("2026-12-01 10:00:00", "UPD_ALERTS");
        TOOLS.saveDefaultWithTag("2026-12-01 10:00:00", "UPD_INGRESO");

        UpdatesXMLParser parser = new UpdatesXMLParser();
        parser.read("<registro><skappalertas>2026-12-02 08:00:00</skappalertas>"
                + "<skappingreso>2026-12-01 10:00:00</skappingreso>"
                + "<tkappdiagnosticos>2017-01-01 00:00:00</tkappdiagnosticos></registro>");

        // Alerts have a newer server date, so they are flagged and both dates recorded. Admissions
        // have the same date and stay unflagged. Diagnostics have no saved date and are flagged
        // despite their old server date. Any flag sets needsUpdates.
        assertTrue(SESSION.FLAG_UPDATES_ALERTAS);
        assertEquals("2026-12-02 08:00:00", SESSION.NEW_DATE_ALERTAS);
        assertEquals("2026-12-01 10:00:00", SESSION.OLD_DATE_ALERTAS);
        assertFalse(SESSION.FLAG_UPDATES_INGRESO);
        assertTrue(SESSION.FLAG_UPDATES_DIAGNOSTICO);
        assertTrue(parser.needsUpdates);
    }

    @Test
    public void anEmailIsValidatedWhole() {
        // A trailing dot and an empty string are both rejected, so the whole string must match,
        // not just a prefix of it.
        assertTrue(TOOLS.validateEmail("ana@hospital.mx"));
        assertFalse(TOOLS.validateEmail("ana@hospital.mx."));
        assertFalse(TOOLS.validateEmail(""));
    }
}
