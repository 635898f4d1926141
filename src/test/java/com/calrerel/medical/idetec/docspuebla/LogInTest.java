/*
 * Tests of the launcher activity under Robolectric: logging in against the stub server, the
 * super-admin dialog that sets the server address, and signing up through a fragment hosted in
 * loginRoot. Most tests point the login screen at the stub server first. They then type, click,
 * read dialog messages and check the SESSION fields, any started activity and the server's user
 * table. ShadowDialog.reset is called before an action whose dialog is read, so waitForDialog sees
 * the new dialog only.
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Alerts.AlertFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.SignUp.SignUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubs.SoapServer;

/** The start: the launcher logs in, checks for updates, points at its server and hosts sign up. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest extends AppDriver {

    /**
     * Returns as soon as any dialog exists, so a dialog left over from an earlier step would be
     * returned at once unless ShadowDialog was reset first.
     */
    private static android.app.Dialog waitForDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return latestDialog();
    }

    @Test
    public void aSeededUserLogsInAndTheAlertsOpenWithTheSessionFilled() throws Exception {
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");

        // The session fields come from the server's login reply for the seeded user: user 1,
        // profile 5, unit 1.
        assertEquals("1", SESSION.USER_USUARIOS);
        assertEquals("5", SESSION.USER_PERFILES);
        assertEquals("1", SESSION.USER_UNIDADES);
        assertEquals("Hospital General de Puebla", SESSION.USER_DESUNIDADES);
        assertEquals("2026-12-03 18:00:00", SESSION.NEW_DATE_ALERTAS);
        assertTrue(current(navigation) instanceof AlertFragment);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStays() throws Exception {
        // Without this the login screen would use its default address and not reach the stub
        // server.
        Activity login = launch();
        pointAtServer(login, server.url());
        ShadowDialog.reset();
        type(login, R.id.txtLIUser, "medico@hospital.mx");
        type(login, R.id.txtLIPassword, "otra");
        login.findViewById(R.id.btnLILogIn).performClick();

        assertEquals("Usuario o contraseña incorrectos", message(waitForDialog()));
        // A failed login starts no activity, keeps the screen open and leaves the session user
        // unset.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(SESSION.USER_USUARIOS);
    }

    @Test
    public void theSuperAdminSavesTheTypedAddressAndSendsNothing() throws Exception {
        // No server address is set: the super-admin path opens the address dialog instead of
        // sending a login.
        Activity login = launch();
        type(login, R.id.txtLIUser, CONSTANTS.SUPER_ADMIN_USER);
        type(login, R.id.txtLIPassword, CONSTANTS.SUPER_ADMIN_PASSWORD);
        login.findViewById(R.id.btnLILogIn).performClick();

        EditText field = inDialog(EditText.class);
        // The dialog opens prefilled with the default service address.
        assertEquals(CONSTANTS.WS_DEFAULT_URL, field.getText().toString());
        field.setText(server.url());
        press(AlertDialog.BUTTON_POSITIVE);

        // The typed address is stored under TAG_DEFAULT_URL, and getServerUrl returns it from then
        // on.
        assertEquals(server.url(), TOOLS.getValueTag(CONSTANTS.TAG_DEFAULT_URL));
        assertEquals(server.url(), CONSTANTS.getServerUrl());
        // The pause and idle give any background request time to run, so the null session and the
        // absent activity show that nothing was sent.
        Thread.sleep(300);
        idle();
        assertNull(SESSION.USER_USUARIOS);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpCreatesAnInactiveUserOnTheServerAndCloses() throws Exception {
        AppCompatActivity login = (AppCompatActivity) launch();
        pointAtServer(login, server.url());
        login.findViewById(R.id.btnLISignUp).performClick();
        idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.loginRoot) instanceof SignUpFragment);
        type(login, R.id.txtSUName, "Rosa");
        type(login, R.id.txtSUFatherName, "Díaz");
        type(login, R.id.txtSUEmail, "rosa@hospital.mx");
        // The password holds characters that have a special meaning in XML, and the server must
        // keep it exactly as typed.
        type(login, R.id.txtSUPassword, "rosa<1&3");
        type(login, R.id.txtSUCLUES, "1");
        ShadowDialog.reset();
        login.findViewById(R.id.btnSUSignUp).performClick();

        assertEquals("Tu usuario se ha creado correctamente", message(waitForDialog()));
        // After the success message the sign-up fragment is removed from loginRoot.
        waitUntil(() -> login.getSupportFragmentManager().findFragmentById(R.id.loginRoot) == null);
        List<Map<String, String>> users = server.query("select * from ckadmusuarios where usuario = ?", "rosa@hospital.mx");
        // New users are stored inactive, which is why the login attempt below reports "Usuario
        // inactivo".
        assertEquals("0", users.get(0).get("activa"));
        assertEquals("Rosa", users.get(0).get("nombre"));
        assertEquals("rosa<1&3", users.get(0).get("password"));

        ShadowDialog.reset();
        type(login, R.id.txtLIUser, "rosa@hospital.mx");
        type(login, R.id.txtLIPassword, "rosa<1&3");
        login.findViewById(R.id.btnLILogIn).performClick();
        assertEquals("Usuario inactivo", message(waitForDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void leavingSignUpWhileItsRequestRunsEndsItQuietly() throws Exception {
        AppCompatActivity login = (AppCompatActivity) launch();
        pointAtServer(login, server.url());
        login.findViewById(R.id.btnLISignUp).performClick();
        idle();
        type(login, R.id.txtSUName, "Rosa");
        type(login, R.id.txtSUFatherName, "Díaz");
        type(login, R.id.txtSUEmail, "rosa@hospital.mx");
        type(login, R.id.txtSUPassword, "rosa123");
        type(login, R.id.txtSUCLUES, "1");
        synchronized (server) { // the server answers once the screen is gone
            login.findViewById(R.id.btnSUSignUp).performClick();
            // Waits until the sign-up request is in flight before the fragment is removed.
            waitUntil(() -> running(SoapServer.class));
            // The fragment is removed while the server is still held, so the reply can only arrive
            // after the screen is gone.
            login.getSupportFragmentManager().beginTransaction()
                    .remove(login.getSupportFragmentManager().findFragmentById(R.id.loginRoot)).commitNow();
        }
        waitUntil(() -> !running(SignUpFragment.class));
        assertEquals(List.of(), crashes);
        // The late request still creates the user, exactly once.
        assertEquals(1, server.query("select * from ckadmusuarios where usuario = ?", "rosa@hospital.mx").size());
    }
}
