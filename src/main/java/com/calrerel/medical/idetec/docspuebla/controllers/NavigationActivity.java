/*
 * Hosts the app's main screens in a navigation drawer. Each drawer entry replaces whatever fills
 * R.id.content_navigation with a fresh list fragment, and the alerts list is the one shown on a
 * first start. The action bar's home button opens the drawer. Camera permission answers reach the
 * attachments screen only when it is the current fragment, and the hosted fragments' listener
 * callbacks are accepted and ignored.
 */
package com.calrerel.medical.idetec.docspuebla.controllers;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.controllers.Alerts.AlertFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.AddAttachments;
import com.calrerel.medical.idetec.docspuebla.controllers.Diagnostics.DiagnosticFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddMoreInformation;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddNewEntrance;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.IngresosFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowAttachmentsDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.AddPatient;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.PatientsFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.SearchPatient;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.ShowPatientData;

/**
 * Main screen after the log in: a drawer with the four lists, shown in R.id.content_navigation.
 * It opens on the alerts.
 */
public class NavigationActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        AlertFragment.OnAlertFragmentInteractionListener,
        PatientsFragment.OnFragmentPatientsListener,
        DiagnosticFragment.OnFragmentDiagnosticInteraction,
        AddPatient.OnFragmentInteractionListener,
        SearchPatient.OnFragmentInteractionListener,
        ShowPatientData.OnFragmentInteractionListener,
        IngresosFragment.OnFragmentInteractionListener,
        AddNewEntrance.OnFragmentInteractionListener,
        ShowEntranceDetails.OnFragmentInteractionListener,
        ShowAttachmentsDetails.OnFragmentInteractionListener,
        AddAttachments.OnFragmentInteractionListener,
        AddMoreInformation.OnFragmentInteractionListener {

    /**
     * Kept so that the home button and each drawer pick can open and close it.
     */
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle follows the drawer's open state for the action bar icon; calling syncState
        // after registering it makes the icon match the drawer at start.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // After recreation, the FragmentManager restores the screen that was shown. The alerts are
        // therefore put in only on a fresh start; otherwise they would replace the restored
        // screen.
        if (savedInstanceState == null)
            showFragment(AlertFragment.newInstance("", ""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled above arrives as android.R.id.home and opens the drawer; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // An id that matches none of the four entries changes no screen, but the drawer still
        // closes and the item is still reported as handled.
        int id = item.getItemId();
        if (id == R.id.nav_alerts)
            showFragment(AlertFragment.newInstance("", ""));
        else if (id == R.id.nav_patients)
            showFragment(PatientsFragment.newInstance("", ""));
        else if (id == R.id.nav_entrances)
            showFragment(IngresosFragment.newInstance("", ""));
        else if (id == R.id.nav_diagnostics)
            showFragment(DiagnosticFragment.newInstance(null));
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showFragment(Fragment fragment) {
        // replace without addToBackStack drops the previous screen, so Back does not step through
        // earlier drawer picks.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_navigation, fragment).commit();
    }

    // TOOLS asks for the camera on this activity: the answer goes on to the attachments screen
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment currently in the content area is checked; any other fragment never
        // receives the result.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_navigation);
        if (fragment instanceof AddAttachments)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void OnAlertFragmentInteraction(Uri uri) {
    }

    @Override
    public void onPatientsInteraction(Uri uri) {
    }

    @Override
    public void onDiagnosticInteraction(Uri uri) {
    }

    /**
     * This single method serves every remaining listener interface that declares
     * onFragmentInteraction(Uri).
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
