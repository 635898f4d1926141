package com.calrerel.medical.idetec.docspuebla;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAttachmentsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.SoapServer;

/**
 * Drives the app as a person would: the launcher, the server dialog, the log in, the screens. The
 * tests that extend it get a fresh stand-in server for each test.
 */
public class AppDriver {

    public static SoapServer server;

    /** What ended one of the app's threads during the test. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void serverUp() throws Exception {
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        startServer();
    }

    @After
    public void serverDown() {
        stopServer();
    }

    public static void startServer() throws Exception {
        for (Field field : SESSION.class.getFields())
            field.set(null, field.getType() == Boolean.class ? Boolean.FALSE : null);
        server = SoapServer.start(0);
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Runs the main looper once no download of the attachments grid is running: each download
     * writes its image file, and the grid and the zoom read that file on this thread.
     */
    public static void idle() {
        poll(() -> !downloading());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads do their work. Like
     * the looper, the condition is read only when no download runs.
     */
    public static void waitUntil(BooleanSupplier condition) {
        poll(() -> {
            idle();
            return !downloading() && condition.getAsBoolean();
        });
    }

    private static void poll(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether a thread that the attachments grid (TableAttachmentsManager) started still fetches or stores an image. */
    private static boolean downloading() {
        return running(TableAttachmentsManager.class);
    }

    /** Whether any thread runs code of the class or of its inner classes. */
    public static boolean running(Class<?> owner) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(owner.getName()))
                    return true;
        return false;
    }

    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Points the app at the stand-in server through the super admin dialog. */
    public static void pointAtServer(Activity login, String url) {
        type(login, R.id.txtLIUser, "adminadmin");
        type(login, R.id.txtLIPassword, "YOUR_SUPER_ADMIN_PASSWORD");
        login.findViewById(R.id.btnLILogIn).performClick();
        inDialog(EditText.class).setText(url);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The first view of the given class in the latest dialog. */
    public static <T extends View> T inDialog(Class<T> type) {
        return find(latestDialog().getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static NavigationActivity logIn(String user, String password) throws Exception {
        Activity login = launch();
        pointAtServer(login, server.url());
        type(login, R.id.txtLIUser, user);
        type(login, R.id.txtLIPassword, password);
        login.findViewById(R.id.btnLILogIn).performClick();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next[0]).setup().get();
        idle();
        return navigation;
    }

    public static Fragment current(NavigationActivity navigation) {
        idle();
        return navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    /** Picks an entry of the drawer. */
    public static Fragment open(NavigationActivity navigation, int item) {
        ((NavigationView) navigation.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return current(navigation);
    }

    public static void tap(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A row of the list as the person sees it. */
    public static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the given views inside a view (a row, a screen), joined with "|". */
    public static String texts(android.view.View view, int... ids) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.length; i++)
            joined.append(i == 0 ? "" : "|").append(((TextView) view.findViewById(ids[i])).getText());
        return joined.toString();
    }

    /** A patient and its admission in unit 1 on the server; gives the admission's ide. */
    public static String admission(String nombre) throws Exception {
        server.query("insert into pkcinpacientes (nombre, paterno, materno, fechanacimiento, fkckadmunidades, fecha_act)"
                + " values (?, 'Ruiz', 'Soto', '02/03/1960', '1', '2026-12-05 08:00:00')", nombre);
        server.query("insert into pkciningreso (fkpkcinpacientes, fechaingreso, horaingreso, diabetes, hipertension,"
                + " tabaquismo, fkckadmtipoobesidad, infartoagudo, hipercolesterolemia, shockcardiogenico, sintomas,"
                + " fkckadmdolorpecho, fkckadmunidades, fkckadmcondicionter, fkckadmcomplicaciones, fkckadmusuarios, fecha_act)"
                + " select max(ide), '2026-12-05', '08:00:00', '1', '0', '0', '1', '0', '0', '0', 'Dolor', '1', '1', '1', '1',"
                + " '1', '2026-12-05 08:00:00' from pkcinpacientes");
        return server.query("select max(ide) as ide from pkciningreso").get(0).get("ide");
    }

    /** The admissions list from the drawer, once it shows this many rows. */
    public static ListView admissions(NavigationActivity navigation, int rows) {
        open(navigation, R.id.nav_entrances);
        ListView list = (ListView) navigation.findViewById(R.id.listEntrances);
        waitUntil(() -> list.getAdapter().getCount() >= rows);
        return list;
    }

    /** Opens the details of the admission in the given row of the admissions list. */
    public static Fragment openAdmission(NavigationActivity navigation, int row) {
        admissions(navigation, row + 1).performItemClick(null, row, row);
        return current(navigation);
    }

    public static Dialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Presses a button of the latest dialog, of either AlertDialog class. */
    public static void press(int which) {
        Dialog dialog = latestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
