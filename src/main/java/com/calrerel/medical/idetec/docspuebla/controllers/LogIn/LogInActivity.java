/*
 * Lets a person sign in. On the log in button, the trimmed user and the password either open a
 * dialog that stores a new server address (for the super admin pair) or go to the web service. A
 * worker thread sends the log in and stops with an alert on a refused one. Otherwise it runs the
 * updates request to the end, and only then starts NavigationActivity and closes itself. The sign
 * up button lays SignUpFragment over the root view.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.LogIn;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.controllers.SignUp.SignUpFragment;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.LogInXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;

/**
 * Launcher: logs in against the web service, checks for updates and opens NavigationActivity. The
 * super admin credentials set the server's address instead; "Crear cuenta" shows SignUpFragment.
 */
public class LogInActivity extends AppCompatActivity implements SignUpFragment.OnFragmentSignUpListener {

    private EditText user, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before any listener can fire, since every path below calls static TOOLS helpers.
        new TOOLS(getApplicationContext());
        setContentView(R.layout.activity_login);

        user = (EditText) findViewById(R.id.txtLIUser);
        password = (EditText) findViewById(R.id.txtLIPassword);

        findViewById(R.id.btnLILogIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user is trimmed; the password is compared and sent exactly as typed,
                // spaces included.
                String userText = user.getText().toString().trim();
                String passwordText = password.getText().toString();
                if (userText.equals(CONSTANTS.SUPER_ADMIN_USER) && passwordText.equals(CONSTANTS.SUPER_ADMIN_PASSWORD))
                    showServerUrlDialog();
                else
                    logInACTION(userText, passwordText);
            }
        });

        findViewById(R.id.btnLISignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added on top of loginRoot rather than replacing it, and not put on the back
                // stack.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.loginRoot, SignUpFragment.newInstance("", "")).commit();
            }
        });
    }

    private void showServerUrlDialog() {
        final EditText url = new EditText(this);
        // Prefilled with the current address so it can be edited rather than retyped; Cancelar
        // only closes the dialog and saves nothing.
        url.setText(CONSTANTS.getServerUrl());
        new AlertDialog.Builder(this)
                .setTitle("Servidor")
                .setView(url)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TOOLS.saveDefaultWithTag(url.getText().toString().trim(), CONSTANTS.TAG_DEFAULT_URL);
                    }
                })
                .show();
    }

    private void logInACTION(String userText, String passwordText) {
        final ServerRequestObject logIn = new ServerRequestObject();
        // The log in carries the push token stored under TOKEN_APP_GCM_ID along with the
        // credentials.
        logIn.request = HTML.WSLogIn(userText, passwordText, TOOLS.getValueTag(CONSTANTS.TOKEN_APP_GCM_ID));
        logIn.method = CONSTANTS.WS_METHOD_LOG_IN;
        logIn.type = CONSTANTS.xmlTypes.LOG_IN;

        // ServerAsync's get() blocks until the answer arrives, so both requests wait here off the
        // main thread. Every screen change is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList result = new ServerAsync().execute(logIn).get();
                    final LogInXMLParser parser = (LogInXMLParser) result.get(0);
                    // A non-null error means the log in was refused or failed: its text is shown,
                    // the update check is skipped, and the person stays on this screen.
                    if (parser.error != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TOOLS.showAlert(LogInActivity.this, "Error", parser.error);
                            }
                        });
                        return;
                    }
                    // The session is filled: the update check sets the flags the lists read
                    ServerRequestObject updates = new ServerRequestObject();
                    updates.request = HTML.WSGetListUpdates();
                    updates.method = CONSTANTS.WS_METHOD_GET_UPDATES;
                    updates.type = CONSTANTS.xmlTypes.UPDATES;
                    // The answer is not read; get() only makes the thread wait until the update
                    // request has finished.
                    new ServerAsync().execute(updates).get();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LogInActivity.this, NavigationActivity.class));
                            // Closing the log in screen means that Back from the main screen does
                            // not return here.
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any failure thrown by either request is only printed: no alert appears, and
                    // the screen stays as it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onFragmentSignUpInteraction(Uri uri) {
    }
}
