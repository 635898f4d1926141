/*
 * Collects a new patient's data in a form and registers it first with the web service, then in the
 * local database, and finally offers to open a new-entrance screen for that patient. onCreateView
 * binds the widgets, and the add button picks one of two paths: a reduced record for an unknown
 * patient when the switch is on, or a full record built from every field. Both paths build a
 * column-to-value map, send it as an insert request on a worker thread and wait for the reply. On
 * success they swap the placeholder ide for the server's value, insert the row locally and call
 * addIngreso. A server error goes to showErrorAlert instead, and both of those methods post their
 * dialogs back to the UI thread.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Patients;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddNewEntrance;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class AddPatient extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements the interface, and cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Birth-date field in yyyy-MM-dd form as written by the date picker; showDatePickerDialog also
     * parses this text back to seed the picker.
     */
    private EditText date;
    private EditText name;
    private EditText fathersName;
    private EditText mothersName;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    /**
     * When checked, the form is treated as an unknown patient: the detail fields and the
     * birth-date row are hidden, and the add button sends the reduced record.
     */
    private Switch hidePatientData;
    private Spinner derechoHabiencia;
    private Spinner relationshipStatus;
    private Spinner academicLevel;
    private EditText curp;
    private EditText ocupacion;
    private EditText street;
    private EditText outdoor;
    private EditText indoor;
    private EditText colonia;
    private Spinner state;
    private Spinner municipality;
    private EditText postalCode;
    private EditText email;
    private EditText homePhone;
    private EditText cellphone;
    private Button addNewPatient;
    private RelativeLayout dateBirthLayout;
    private LinearLayout fieldsAddPatient;

    public AddPatient() {
        // Required empty public constructor
    }


    /**
     * Factory that passes the two strings through the arguments bundle, so they survive the
     * fragment being recreated by the system.
     */
    public static AddPatient newInstance(String param1, String param2) {
        AddPatient fragment = new AddPatient();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is created with the bare constructor, and the two
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_patient, container, false);
        date = (EditText) view.findViewById(R.id.txtAPBrithDate);

        // Opening the picker when focus is gained covers the first tap, which only moves focus;
        // the click listener below covers later taps while the field already has focus.
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    showDatePickerDialog();
                }
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        dateBirthLayout = (RelativeLayout) view.findViewById(R.id.dateBirthLayout);
        fieldsAddPatient = (LinearLayout) view.findViewById(R.id.hidePatientData);
        name = (EditText) view.findViewById(R.id.txtAPName);
        fathersName = (EditText) view.findViewById(R.id.txtAPFatherName);
        mothersName = (EditText) view.findViewById(R.id.txtAPMothersName);
        radioMale = (RadioButton) view.findViewById(R.id.radioAPMale);
        radioFemale = (RadioButton) view.findViewById(R.id.radioAPFemale);

        hidePatientData = (Switch) view.findViewById(R.id.switchAPUnknown);
        hidePatientData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both layouts are toggled together, so an unknown patient shows neither the
                // detail fields nor the birth-date row, and unchecking the switch restores both.
                fieldsAddPatient.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                dateBirthLayout.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
            }
        });

        derechoHabiencia = (Spinner) view.findViewById(R.id.spinnerAPDerechoHabiencia);
        relationshipStatus = (Spinner) view.findViewById(R.id.spinerAPRelationshipStatus);
        academicLevel = (Spinner) view.findViewById(R.id.spinnerAPAcademicLevel);
        curp = (EditText) view.findViewById(R.id.txtAPCurp);
        ocupacion = (EditText) view.findViewById(R.id.txtAPOcupacion);
        street = (EditText) view.findViewById(R.id.txtAPStreet);
        outdoor = (EditText) view.findViewById(R.id.txtAPExteriorNumber);
        indoor = (EditText) view.findViewById(R.id.txtAPIndoorNumber);
        colonia = (EditText) view.findViewById(R.id.txtAPDowntown);
        state = (Spinner) view.findViewById(R.id.spinnerAPCountry);
        municipality = (Spinner) view.findViewById(R.id.spinnerAPMunicipality);
        postalCode = (EditText) view.findViewById(R.id.txtAPPostalCode);
        email = (EditText) view.findViewById(R.id.txtAPEmail);
        homePhone = (EditText) view.findViewById(R.id.txtAPLocalNumber);
        cellphone = (EditText) view.findViewById(R.id.txtAPCellphone);
        addNewPatient = (Button) view.findViewById(R.id.btnPAAddNewPatient);
        addNewPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch state at click time decides the path; both methods return at once and
                // finish their work on their own worker thread.
                if (hidePatientData.isChecked())
                    sendNewUnknownPatient();
                else
                    sendFullNewPatient();
            }
        });
        return view;
    }

    /**
     * Sends a record in which only the name, the surnames and the sex come from the form. The
     * birth date is today's date in server format, desconocido is 1, and every other column gets a
     * fixed default: 1 for the catalogue keys, an empty string for text. Unlike
     * sendFullNewPatient, this record has no email column.
     */
    public void sendNewUnknownPatient()
    {
        final DataBaseObject object = new DataBaseObject();
        // ide starts as "0" and is overwritten with the server-assigned value before the local
        // insert.
        object.content.put("ide", "0");
        object.content.put("nombre", name.getText().toString());
        object.content.put("paterno", fathersName.getText().toString());
        object.content.put("materno", mothersName.getText().toString());
        // The sex key is 1 when the male radio is checked and 2 otherwise, so a form with neither
        // radio checked is sent as 2.
        object.content.put("fkckadmsexo", radioMale.isChecked() ? "1" : "2");
        object.content.put("fechanacimiento", TOOLS.getLocalDateInServerFormat());
        object.content.put("desconocido", "1");
        object.content.put("fkckadmunidades", SESSION.USER_UNIDADES);

        object.content.put("fkckadmestadocivil", "1");
        object.content.put("ocupacion", "");
        object.content.put("fkckadmescolaridad", "1");
        object.content.put("curp", "");
        object.content.put("telefonofijo", "");
        object.content.put("celular", "");
        object.content.put("fkckadmderechohabiencia", "1");
        object.content.put("fkckadmestadosnac", "1");
        object.content.put("calle", "");
        object.content.put("exterior", "");
        object.content.put("interior", "");
        object.content.put("colonia", "");
        object.content.put("cp", "");
        object.content.put("fkckadmestados", "22");
        object.content.put("fkckadmmunicipios", "1");
        object.content.put("ext", "0");
        object.content.put("fkusuario", "1");

        final ServerRequestObject requestObject = new ServerRequestObject();
        // The request is built from the same map that is later inserted into the local table, so
        // the server and the local row carry the same columns.
        requestObject.request = HTML.WSInsert(TABLES.TBL_PK_PACIENTES, object.content);
        requestObject.method = CONSTANTS.WS_METHOD_INSERT;

        // The network call runs on its own thread because get() below blocks until the reply is
        // parsed; blocking the UI thread there would freeze the form.
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result ends the thread without any message; otherwise only the first
                    // parsed element is read.
                    ArrayList<GeneralXMLParser> objectParsers = new ServerAsync().execute(requestObject).get();
                    if (objectParsers != null) {
                        GeneralXMLParser parserObject = objectParsers.get(0);
                        // On a server error only the alert is shown, as in sendFullNewPatient
                        if (parserObject.error != null) {
                            showErrorAlert(parserObject.error);
                            return;
                        }
                        // The server's ide replaces the placeholder, so the local row and the
                        // new-entrance prompt both use the id the server assigned.
                        object.content.put("ide", parserObject.dataBaseObject.content.get("ide"));

                        DataBaseMethods.insertValues(TABLES.TBL_PK_PACIENTES, object.content);
                        addIngreso(object.content.get("ide"));
                    }
                } catch (InterruptedException e) {
                    // Interruption or a failed task is only printed to the log; the user sees no
                    // alert in these cases.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });

        newThread.start();
    }

    /**
     * Builds the full record from the form and sends it the same way as sendNewUnknownPatient.
     * Keys backed by spinners are the selected position plus one, so the first entry maps to 1.
     * desconocido is 0, and the birth date is the raw text of the date field.
     */
    public void sendFullNewPatient() {

        final DataBaseObject object = new DataBaseObject();
        object.content.put("ide", "0");
        object.content.put("nombre", name.getText().toString());
        object.content.put("paterno", fathersName.getText().toString());
        object.content.put("materno", mothersName.getText().toString());
        object.content.put("fkckadmsexo", radioMale.isChecked() ? "1" : "2");
        object.content.put("fechanacimiento", date.getText().toString());
        object.content.put("fkckadmunidades", SESSION.USER_UNIDADES);

        object.content.put("fkckadmestadocivil", ""+(relationshipStatus.getSelectedItemPosition()+1));
        object.content.put("fkckadmescolaridad", ""+(academicLevel.getSelectedItemPosition()+1));
        object.content.put("curp", curp.getText().toString());
        object.content.put("telefonofijo", homePhone.getText().toString());
        object.content.put("celular", cellphone.getText().toString());
        object.content.put("fkckadmderechohabiencia", ""+(derechoHabiencia.getSelectedItemPosition()+1));
        object.content.put("fkckadmestadosnac", ""+(state.getSelectedItemPosition()+1));
        object.content.put("calle", street.getText().toString());
        object.content.put("exterior",outdoor.getText().toString());
        object.content.put("interior", indoor.getText().toString());
        object.content.put("colonia", colonia.getText().toString());
        object.content.put("cp", postalCode.getText().toString());
        // The residence state key is fixed at 22 whatever the state spinner shows; that spinner
        // only feeds fkckadmestadosnac above.
        object.content.put("fkckadmestados", "22");
        // Municipality position 0 maps to key 1; any other position is offset by 1569, so for
        // example position 3 gives "1572".
        object.content.put("fkckadmmunicipios", municipality.getSelectedItemPosition()== 0 ? "1" : ""+(municipality.getSelectedItemPosition()+1569));
        object.content.put("ocupacion", ocupacion.getText().toString());
        object.content.put("email", email.getText().toString() != null ? email.getText().toString() : "");

        object.content.put("desconocido", "0");
        object.content.put("ext", "0");
        object.content.put("fkusuario", "1");

        final ServerRequestObject requestObject = new ServerRequestObject();
        requestObject.request = HTML.WSInsert(TABLES.TBL_PK_PACIENTES, object.content);
        requestObject.method = CONSTANTS.WS_METHOD_INSERT;

        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<GeneralXMLParser> objectParsers = new ServerAsync().execute(requestObject).get();
                    if (objectParsers != null)
                    {
                        GeneralXMLParser parserObject = objectParsers.get(0);
                        // Error and success exclude each other here: an error shows only the
                        // alert; otherwise the row is stored locally and the new-entrance prompt
                        // follows.
                        if (parserObject.error != null) {
                            showErrorAlert(parserObject.error);
                        }
                        else {
                            object.content.put("ide", parserObject.dataBaseObject.content.get("ide"));
                            DataBaseMethods.insertValues(TABLES.TBL_PK_PACIENTES, object.content);
                            addIngreso(object.content.get("ide"));
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });

        newThread.start();
    }

    /**
     * Called from the worker thread, and the alert is posted to the UI thread because dialogs must
     * be shown there. Looper.prepare gives the worker thread a looper. Each worker reaches only
     * one of this method or addIngreso, and only once, because a second prepare on the same thread
     * would throw.
     */
    private void showErrorAlert(final String error) {
        Looper.prepare();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOOLS.showAlert(getActivity(), "Error", error);
            }
        });
    }

    /**
     * Asks whether to open a new entrance for the patient just created. Accept replaces the
     * content area with AddNewEntrance for idePatient and pushes it on the back stack under
     * BACK_PATIENTS. Cancel replaces the content area with a fresh patient list and adds no
     * back-stack entry.
     */
    public void addIngreso(final String idePatient)
    {
        Looper.prepare();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("¿Desae crear un nuevo ingreso para este paciente?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fManager = getActivity().getSupportFragmentManager();
                        fManager.beginTransaction().replace(R.id.content_navigation, AddNewEntrance.newInstance(idePatient)).addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.beginTransaction().replace(R.id.content_navigation, PatientsFragment.newInstance("","")).commit();
            }
        });

        // The builder is prepared on the calling worker thread, but the dialog is created and
        // shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface is only logged, so the fragment still attaches with
        // mListener left null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.ERROR_NO_IMPLEMENTED, context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Shows a spinner-style date picker seeded from the field's current text, and writes the
     * chosen date back in yyyy-MM-dd form when OK is pressed.
     */
    public void showDatePickerDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final DatePicker picker = new DatePicker(getActivity());
        picker.setCalendarViewShown(false);
        String[] currentDate = date.getText().toString().split("-");
        // Text that does not split into three parts, such as an empty field (which splits into one
        // part), seeds the picker with today's day and month, twenty years back: in year Y the
        // picker opens in Y-20.
        if (currentDate == null || currentDate.length != 3) {
            Calendar now = Calendar.getInstance();
            picker.updateDate(now.get(Calendar.YEAR)-20, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        }
        else
            // The stored month is 1-based, the picker's is 0-based
            picker.updateDate(Integer.parseInt(currentDate[0]), Integer.parseInt(currentDate[1]) - 1, Integer.parseInt(currentDate[2]));

        builder.setTitle("Selecciona la fecha de ingreso");

        builder.setView(picker);

        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = picker.getYear();
                int month = picker.getMonth();
                int day = picker.getDayOfMonth();
                Calendar calendar = Calendar.getInstance();
                // Calendar takes the picker's 0-based month as it is, and the formatter's MM
                // prints it 1-based: year 1990, picker month 4, day 7 gives 1990-05-07.
                calendar.set(year, month, day);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                date.setText(formatter.format(calendar.getTime()));
            }
        });
        builder.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference on detach keeps the fragment from holding on to an activity
        // it is no longer attached to.
        mListener = null;
    }


    /**
     * Callback type the host may implement; onAttach stores it when the host does.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
