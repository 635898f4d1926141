/*
 * Loads one admission record from the local database by the id passed in the fragment arguments
 * and shows its symptoms, risk-factor checkboxes and coded spinner choices, plus labels with the
 * patient's name and age and the unit's name. When the patient or unit row is not found locally, a
 * background thread sends a select request to the server through ServerAsync. On a non-null reply,
 * the local table is read again on the UI thread to refresh the label. A map of requested ids
 * keeps a second call for the same id from starting another thread. Three buttons swap the
 * navigation container for the attachments, more-information or diagnostic fragment, each pushed
 * on the back stack. The ids must be set through newInstance, because onCreate reads them from the
 * arguments before onCreateView uses them.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Ingresos;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Diagnostics.DiagnosticFragment;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ShowEntranceDetails extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants or the ids come back null.
     */
    private static final String ARG_PATIENT = "patientId";
    private static final String ARG_ENTRANCE = "entranceId";

    private String patientId;
    /**
     * Key of the admission row to load; it is also handed to every child fragment opened from this
     * screen.
     */
    private String entranceId;

    private EditText fechainiciosintomas;
    private EditText horainiciosintomas;
    private EditText sintomas;
    private CheckBox diabetes;
    private CheckBox hipertension;
    private CheckBox tabaquismo;
    private CheckBox shockcardiogenico;
    private CheckBox infartoagudo;
    private CheckBox hipercolesterolemia;

    private Spinner dolorpecho;
    private Spinner complicaciones;
    private Spinner condicionter;
    private Spinner tipoobesidad;

    private EditText tiempodolor;

    /**
     * First row matching entranceId, or null when the query finds nothing; in that case none of
     * the view fields below are bound and only the error alert is shown.
     */
    private DataBaseObject entrance;

    private FloatingActionButton btnNewEntrance;
    private Button btnShowAtachments;
    private Button btnShowMore;

    private TextView lblIngresoNombreEdad;
    private TextView lblIngresoUnidad;

    /**
     * Ids already sent for download: patient ids are stored as they are and unit ids with a "u"
     * suffix, so a patient and a unit sharing the same id do not block each other. Entries are
     * never removed, so each id is requested at most once for the life of this instance, even if
     * the request fails.
     */
    private Map<String,String> map = new HashMap<String,String >();

    private OnFragmentInteractionListener mListener;

    public ShowEntranceDetails() {}

    /**
     * Stores both ids in the arguments bundle rather than in fields, so they survive when the
     * framework recreates the fragment with the empty constructor.
     */
    public static ShowEntranceDetails newInstance(String patientId, String entranceId) {
        ShowEntranceDetails fragment = new ShowEntranceDetails();
        Bundle args = new Bundle();
        args.putString(ARG_PATIENT, patientId);
        args.putString(ARG_ENTRANCE, entranceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment is built with the bare constructor; both ids
        // then stay null and the lookup in onCreateView runs with a null id.
        if (getArguments() != null) {
            patientId = getArguments().getString(ARG_PATIENT);
            entranceId = getArguments().getString(ARG_ENTRANCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_entrance_details, container, false);

        Log.i(CONSTANTS.TAG_LOG_VIEW_OBJECT, "Patient id is :" + patientId);
        Log.i(CONSTANTS.TAG_LOG_VIEW_OBJECT, "Entrance id is :" + entranceId);

        //Obtenemos información del ingreso
        ArrayList<DataBaseObject> entrancesWithID = DataBaseMethods.selectAllWithId(
                TABLES.TBL_PK_INGRESOS,
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS),
                "ide",
                entranceId
        );

        // A null list and an empty list both mean the admission was not found, so either one leads
        // to the error branch.
        entrance =  (entrancesWithID == null || entrancesWithID.size() == 0) ? null : entrancesWithID.get(0);

        Log.i(CONSTANTS.TAG_LOG_VIEW_OBJECT, "Entrance object :" + entrance);

        if (entrance != null) {
            sintomas                = (EditText) view.findViewById(R.id.txtSintomas);
            sintomas.setText(entrance.content.get("sintomas"));

            tiempodolor             = (EditText) view.findViewById(R.id.txtNEPainTime);
            tiempodolor.setText(entrance.content.get("tiempodolor"));

            fechainiciosintomas     = (EditText) view.findViewById(R.id.txtNEInitialDate);
            fechainiciosintomas.setText(entrance.content.get("fechainiciosintomas"));

            horainiciosintomas      = (EditText) view.findViewById(R.id.txtNEInitialTime);
            horainiciosintomas.setText(entrance.content.get("horainiciosintomas"));


            diabetes                = (CheckBox) view.findViewById(R.id.checkNEDiabetes);
            // Flags are stored as text, and only the exact string "1" checks the box; null or any
            // other value leaves it unchecked, and calling equals on the literal avoids a
            // NullPointerException on null.
            diabetes.setChecked("1".equals(entrance.content.get("diabetes")));

            hipertension            = (CheckBox) view.findViewById(R.id.checkNEHipertencion);
            hipertension.setChecked("1".equals(entrance.content.get("hipertension")));

            tabaquismo              = (CheckBox) view.findViewById(R.id.checkNETabaquismo);
            tabaquismo.setChecked("1".equals(entrance.content.get("tabaquismo")));

            infartoagudo            = (CheckBox) view.findViewById(R.id.checkNEInfartoAgudo);
            infartoagudo.setChecked("1".equals(entrance.content.get("infartoagudo")));

            hipercolesterolemia     = (CheckBox) view.findViewById(R.id.checkNEHipercolesterolemia);
            hipercolesterolemia.setChecked("1".equals(entrance.content.get("hipercolesterolemia")));

            shockcardiogenico       = (CheckBox) view.findViewById(R.id.checkNEShockcardiogenico);
            shockcardiogenico.setChecked("1".equals(entrance.content.get("shockcardiogenico")));

            // Stored codes start at 1 while spinner positions start at 0, so a stored "3" selects
            // position 2 and a missing value defaults to position 0. Text that is not a number
            // throws NumberFormatException, which is caught so the spinner keeps its layout
            // default.
            try {
                tipoobesidad        = (Spinner) view.findViewById(R.id.spinnerNEObesity);
                String sobesidad    = entrance.content.get("fkckadmtipoobesidad");
                tipoobesidad.setSelection(Integer.parseInt(sobesidad == null ? "1" : sobesidad) - 1);
            }catch(Exception e){

            }

            dolorpecho              = (Spinner) view.findViewById(R.id.spinnerNEChestPain);
            String sdolorpecho      = entrance.content.get("fkckadmdolorpecho");
            // Here non-numeric text is handled with a digits-only regex instead of a try block:
            // "abc" falls back to "1" and selects position 0, while "2" selects position 1.
            dolorpecho.setSelection(Integer.parseInt(sdolorpecho == null || !sdolorpecho.matches("\\d+") ? "1" : sdolorpecho) - 1);

            condicionter            = (Spinner) view.findViewById(R.id.spinnerNECondicionter);
            String scondicionter    = entrance.content.get("fkckadmcondicionter");
            condicionter.setSelection(Integer.parseInt(scondicionter == null || !scondicionter.matches("\\d+") ? "1" : scondicionter) - 1);

            complicaciones          = (Spinner) view.findViewById(R.id.spinnerNEComplications);
            String scomplicaciones  = entrance.content.get("fkckadmcomplicaciones");
            complicaciones.setSelection(Integer.parseInt(scomplicaciones == null || !scomplicaciones.matches("\\d+") ? "1" : scomplicaciones) - 1);

            btnNewEntrance          = (FloatingActionButton) view.findViewById(R.id.floatingEDNewDiagnostic);
            // Despite the field name, this button opens the diagnostic fragment for this
            // admission.
            btnNewEntrance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEntranceACTION();
                }
            });

            btnShowAtachments       = (Button) view.findViewById(R.id.btnShowAtachments);
            btnShowAtachments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAttachmentsACTION();
                }
            });

            btnShowMore             = (Button) view.findViewById(R.id.btnShowMore);
            btnShowMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreACTION();
                }
            });

            lblIngresoNombreEdad    = (TextView) view.findViewById(R.id.lblIngresoNombreEdad);

            //Obtenemos la información del paciente
            ArrayList<DataBaseObject> listPatient = DataBaseMethods.selectAllWithId(
                    TABLES.TBL_PK_PACIENTES,
                    TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES),
                    "ide",
                    entrance.content.get("fkpkcinpacientes")
            );

            // On a local miss a download starts, and the label meanwhile shows the raw patient id;
            // updateName replaces that text if the server reply is non-null.
            if(listPatient == null || listPatient.size() == 0){
                getUserData(entrance.content.get("fkpkcinpacientes"));
            }

            lblIngresoNombreEdad.setText(
                    listPatient != null && listPatient.size() > 0 ?

                            listPatient.get(0).content.get("nombre")           + " " +
                            listPatient.get(0).content.get("paterno")          + " " +
                            listPatient.get(0).content.get("materno")          + " | " +
                            calculateAgeFromDate( listPatient.get(0).content.get("fechanacimiento") ) + " años"

                            :

                            "Ide de usuario : " + entrance.content.get("fkpkcinpacientes")
            );

            lblIngresoUnidad        = (TextView) view.findViewById(R.id.lblIngresoUnidad);

            //Obtenemos la información de la unidad
            ArrayList<DataBaseObject> listUnidad = DataBaseMethods.selectAllWithId(
                    TABLES.TBL_CK_UNIDADES,
                    TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_CK_UNIDADES),
                    "ide",
                    entrance.content.get("fkckadmunidades")
            );

            if(listUnidad == null || listUnidad.size() == 0){
                getUnitData(entrance.content.get("fkckadmunidades"));
            }

            lblIngresoUnidad.setText(
                    listUnidad != null && listUnidad.size() > 0 ?
                            "Unidad : " + listUnidad.get(0).content.get("nombre")
                            :
                            "Unidad : " + entrance.content.get("fkckadmunidades")
            );

            Log.d(CONSTANTS.TAG_LOG_MESSAGE, "Finalización de carga");
        }else{
            // The inflated layout is still returned, so the screen shows its default empty widgets
            // behind the alert.
            TOOLS.showAlert(getActivity(), "Error", "No se pudo cargar la información del ingreso");
        }

        return view;
    }

    /**
     * Replaces whatever fills content_navigation and records the change under BACK_ENTRANCES, so
     * Back returns to this screen; the two methods below follow the same pattern with a different
     * target fragment.
     */
    private void showAttachmentsACTION(){
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction()
                .replace(R.id.content_navigation, ShowAttachmentsDetails.newInstance(entranceId))
                .addToBackStack(CONSTANTS.BACK_ENTRANCES)
                .commit();
    }

    private void showMoreACTION(){
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction()
                .replace(R.id.content_navigation, AddMoreInformation.newInstance(entranceId))
                .addToBackStack(CONSTANTS.BACK_ENTRANCES)
                .commit();
    }

    private void showEntranceACTION(){
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction()
                .replace(R.id.content_navigation, DiagnosticFragment.newInstance(entranceId))
                .addToBackStack(CONSTANTS.BACK_ENTRANCES)
                .commit();
    }

    private void showErrorAlert(){
        Looper.prepare();
        TOOLS.showAlert(getActivity(), "Error", "Hubo un error en el envio de la información, inténtelo de nuevo");
    }

    /**
     * Opens a spinner-style date picker and, on OK, writes the chosen date into
     * fechainiciosintomas as yyyy-MM-dd. DatePicker and Calendar both count months from zero, so
     * the month is passed straight through: month index 2 is formatted as "03".
     */
    private void showDatePickerInicio(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final DatePicker picker = new DatePicker(getActivity());
        picker.setCalendarViewShown(false);

        builder.setTitle("Selecciona la fecha de ingreso");
        builder.setView(picker);

        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton("Cancelar", null);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                int year = picker.getYear();
                int month = picker.getMonth();
                int day = picker.getDayOfMonth();

                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                fechainiciosintomas.setText(formatter.format(calendar.getTime()));
            }
        });

        builder.show();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Implementing the listener is optional for the host: a mismatch is only logged, not
        // thrown, so mListener may stay null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the detached fragment does not keep it alive.
        mListener = null;
    }

    /**
     * ServerAsync.execute(...).get() blocks until the task finishes, so the call is made on a new
     * thread rather than on the UI thread. Exceptions are printed and swallowed, and the map entry
     * stays in place, so a failed id is not requested again by this instance.
     */
    private void getUserData(final String ide){
        Log.i(CONSTANTS.TAG_LOG_BACKGROUND, "Downloading patient : " + ide);

        //Verificamos si no hay un hilo en curso para el ide
        if(map.get(ide) != null) {
            Log.i(CONSTANTS.TAG_LOG_MESSAGE,"Paciente ya en cola de descarga");
        }
        else{
            // The entry is added before the thread starts, on the calling thread, so a second call
            // arriving right away already sees it.
            map.put(ide, "Downloading");

            new Thread(new Runnable() {
                public void run() {
                    try {
                        ServerRequestObject requestObject = new ServerRequestObject();
                        requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_PK_PACIENTES, " where ide = '"+ide+"'");
                        requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                        requestObject.type = CONSTANTS.xmlTypes.SELECT;

                        ArrayList result = new ServerAsync().execute(requestObject).get();

                        // A null result skips the refresh, and the label keeps showing the raw id.
                        if (result != null) {
                            updateName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void getUnitData(final String unitIde){
        Log.i(CONSTANTS.TAG_LOG_BACKGROUND, "Downloading unit : " + unitIde);

        //Verificamos si no hay un hilo en curso para el ide
        if(map.get(unitIde + "u") != null) {
            Log.i(CONSTANTS.TAG_LOG_MESSAGE,"Unidad ya en cola de descarga");
        }
        else{
            // Only the presence of the key is checked; the stored value itself is never read.
            map.put(unitIde + "u", unitIde);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        ServerRequestObject requestObject = new ServerRequestObject();
                        requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_CK_UNIDADES, " where ide = '"+unitIde+"'");
                        requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                        requestObject.type = CONSTANTS.xmlTypes.SELECT;

                        ArrayList result = new ServerAsync().execute(requestObject).get();

                        if (result != null) {
                            updateUnit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Views may only be touched on the main thread, so the refresh is posted there. It runs the
     * same local query and builds the same label as onCreateView, and falls back to the raw id
     * again if the row is still missing.
     */
    private void updateName(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i(CONSTANTS.TAG_LOG_UI_UPDATES,"Loading name results");
                //Obtenemos la información del paciente
                ArrayList<DataBaseObject> listPatient = DataBaseMethods.selectAllWithId(
                        TABLES.TBL_PK_PACIENTES,
                        TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES),
                        "ide",
                        entrance.content.get("fkpkcinpacientes")
                );

                lblIngresoNombreEdad.setText(
                        listPatient != null && listPatient.size() > 0 ?

                                listPatient.get(0).content.get("nombre")           + " " +
                                listPatient.get(0).content.get("paterno")          + " " +
                                listPatient.get(0).content.get("materno")          + " | " +
                                //Numero de años
                                calculateAgeFromDate(listPatient.get(0).content.get("fechanacimiento") ) + " años"

                                :

                                "Ide de usuario : " + entrance.content.get("fkpkcinpacientes")

                );
            }
        });
    }

    /**
     * Mirror of updateName for the unit label; it reads the unit row again by fkckadmunidades and
     * falls back to the raw unit id.
     */
    private void updateUnit(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i(CONSTANTS.TAG_LOG_UI_UPDATES,"Loading name results");
                //Obtenemos la información de la unidad
                ArrayList<DataBaseObject> listUnidad = DataBaseMethods.selectAllWithId(
                        TABLES.TBL_CK_UNIDADES,
                        TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_CK_UNIDADES),
                        "ide",
                        entrance.content.get("fkckadmunidades")
                );


                lblIngresoUnidad.setText(
                        listUnidad != null && listUnidad.size() > 0 ?
                                "Unidad : " + listUnidad.get(0).content.get("nombre")
                                :
                                "Unidad : " + entrance.content.get("fkckadmunidades")
                );
            }
        });
    }

    /**
     * Expects a birth date written as day/month/year separated by "/". The age is the difference
     * in years minus one while this year's birthday is still ahead. For a birth string with day 15
     * and month 8, a current MMdd of "0301" sorts below "0815", so one year is subtracted; a plain
     * string comparison works here because both sides are zero-padded four-digit values.
     */
    private String calculateAgeFromDate(String fullDate){
        String s = "N/A";
        try{
            // A null date throws NullPointerException here, and it is caught below, so the result
            // stays "N/A".
            String tmpDate[] = fullDate.split("/");

            if(tmpDate.length >= 3) {
                int currentYear = Integer.parseInt(TOOLS.getSystemDateWithFormat("yyyy"));
                // A year part carrying extra text, such as a time after it, fails to parse and
                // also yields "N/A".
                int patientYear = Integer.parseInt(tmpDate[2]);
                // One year less while this year's birthday is still to come
                boolean birthdayToCome = TOOLS.getSystemDateWithFormat("MMdd").compareTo(
                        String.format("%02d%02d", Integer.parseInt(tmpDate[1]), Integer.parseInt(tmpDate[0]))) < 0;

                s = "" + (currentYear - patientYear - (birthdayToCome ? 1 : 0));
            }else{
                s = "N/A";
            }
        }catch(Exception e){}

        return s;
    }
}
