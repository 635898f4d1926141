package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs the app in Robolectric against the stand-in web service, logs in as
 * a seeded user and prints the screen reached. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        startServer();
        System.out.println("Stand-in web service: " + server.url());
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        GridView alerts = (GridView) navigation.findViewById(R.id.listAlerts);
        waitUntil(() -> alerts.getAdapter().getCount() > 0);

        System.out.println("Screen: " + current(navigation).getClass().getSimpleName()
                + " (" + alerts.getAdapter().getCount() + " alerts)");
        for (int i = 0; i < alerts.getAdapter().getCount(); i++) {
            View row = alerts.getAdapter().getView(i, null, alerts);
            System.out.println("  " + text(row, R.id.textAlertDate) + " | " + text(row, R.id.textAlertTitle)
                    + " | " + text(row, R.id.textAlertSubtitle));
        }
        stopServer();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
