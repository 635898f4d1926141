/*
 * Shows a form for recording a new hospital admission for one patient and sends it to the server.
 * The symptom start date comes from a date-picker dialog and the start time from typed "HH:mm"
 * text; once both are set, calculateDiff fills the elapsed-pain field with the hours and minutes
 * up to now. Pressing the add button asks for confirmation, then sendDataToServer builds a field
 * map and runs the insert request on a worker thread while a progress dialog is shown. On success
 * the map is stored in the local table with the server-assigned id, and the screen is replaced by
 * the attachments form for that admission. The progress dialog and the error alerts are always
 * posted to the UI thread, because the worker thread drives them.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Ingresos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.AddAttachments;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddNewEntrance#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddNewEntrance extends Fragment {
    /**
     * The fragment argument representing the ID of the patient.
     */
    private static final String ARG_PATIENT = "patientId";
    /**
     * Variable used to holds the fragment arguments
     */
    private String patientId;
    /**
     * Objects for the form.
     */
    private EditText fechainiciosintomas, horainiciosintomas, sintomas, tiempodolor;
    /**
     * Each checkbox is sent as "1" when checked and "0" otherwise.
     */
    private CheckBox diabetes, hipertension, tabaquismo, infartoagudo, hipercolesterolemia,
            shockcardiogenico;
    /**
     * Each spinner's selected position plus one is sent as a catalog key, so the first item sends
     * "1", the second "2", and so on.
     */
    private Spinner tipoobesidad, dolorpecho, condicionter, complicaciones;
    private Button btnNewEntrance;
    /**
     * Progress dialog shown while the data is being sent.
     */
    ProgressDialog dialog;
    /**
     * Set in onAttach only when the host implements the interface, and cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public AddNewEntrance() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param patientId Id of the patient.
     * @return A new instance of fragment AddNewEntrance.
     */
    public static AddNewEntrance newInstance(String patientId) {
        AddNewEntrance fragment = new AddNewEntrance();
        // The patient id travels in the arguments bundle, so it is still there when the framework
        // recreates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString(ARG_PATIENT, patientId);
        fragment.setArguments(args);
        return fragment;
    }
    /*Methods Overrides*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, patientId stays null and is sent as the patient key in that state.
        if (getArguments() != null) {
            patientId = getArguments().getString(ARG_PATIENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_new_entrance, container, false);
        Log.i(CONSTANTS.TAG_LOG_VIEW_OBJECT, "Patient id is :" + patientId);
        sintomas = (EditText) view.findViewById(R.id.txtSintomas);
        tiempodolor = (EditText) view.findViewById(R.id.txtNEPainTime);
        fechainiciosintomas = (EditText) view.findViewById(R.id.txtNEInitialDate);
        // The focus listener catches the first tap that gives the field focus. The click listener
        // below catches later taps while it already has focus, so every tap opens the picker.
        fechainiciosintomas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // display the date picker dialog
                    showDatePickerInicio();
                }
            }
        });
        fechainiciosintomas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerInicio();
            }
        });
        horainiciosintomas = (EditText) view.findViewById(R.id.txtNEInitialTime);
        horainiciosintomas.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Five characters is a complete "HH:mm" entry such as "14:30", so the difference
                // is recomputed only once the time is fully typed.
                if (s.toString().length() == 5) {// When we complete the form
                    calculateDiff();
                }
            }
        });
        diabetes = (CheckBox) view.findViewById(R.id.checkNEDiabetes);
        hipertension = (CheckBox) view.findViewById(R.id.checkNEHipertencion);
        tabaquismo = (CheckBox) view.findViewById(R.id.checkNETabaquismo);
        infartoagudo = (CheckBox) view.findViewById(R.id.checkNEInfartoAgudo);
        hipercolesterolemia = (CheckBox) view.findViewById(R.id.checkNEHipercolesterolemia);
        shockcardiogenico = (CheckBox) view.findViewById(R.id.checkNEShockcardiogenico);
        tipoobesidad = (Spinner) view.findViewById(R.id.spinnerNEObesity);
        // The obesity spinner starts on its second item, so an untouched form sends "2" for it.
        tipoobesidad.setSelection(1);
        dolorpecho = (Spinner) view.findViewById(R.id.spinnerNEChestPain);
        condicionter = (Spinner) view.findViewById(R.id.spinnerNECondicionter);
        complicaciones = (Spinner) view.findViewById(R.id.spinnerNEComplications);
        btnNewEntrance = (Button) view.findViewById(R.id.btnNEAddEntrance);
        btnNewEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEntranceACTION();
            }
        });
        return view;
    }

    /**
     * Method used to calculate the difference between two dates.
     */
    private void calculateDiff() {
        // Both the date and the time must be non-empty, so calling this from either the date
        // picker or the time watcher is harmless before the other value exists.
        if (horainiciosintomas.getText().toString().length() > 0 &&
                fechainiciosintomas.getText().toString().length() > 0) {
            // In this pattern ":00" is literal text, so seconds are forced to zero on both sides.
            // The start text is built as "date time:00" to match it.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
            try {
                Date _dateA = formatter.parse(fechainiciosintomas.getText().toString()
                        + " " + horainiciosintomas.getText().toString() + ":00");
                // The current time is formatted and parsed with the same pattern, which also
                // truncates it to the minute. This keeps the two instants comparable.
                Date _dateB = formatter.
                        parse(TOOLS.getSystemDateWithFormat("yyyy-MM-dd HH:mm:00"));
                Map<TimeUnit, Long> dateMap = TOOLS.datesDiff(_dateA, _dateB);
                /*
                * Use hours to calculate the time difference on the hours.
                * */
                double horas;
                // Whole days are folded into hours. If the map holds DAYS 1, HOURS 2 and MINUTES
                // 25, horas becomes 26 and the field later shows "26:25"; with no whole day, only
                // the hour part is used.
                if (dateMap.get(TimeUnit.DAYS) > 0) {
                    horas = (24 * dateMap.get(TimeUnit.DAYS)) + dateMap.get(TimeUnit.HOURS);
                } else {
                    horas = dateMap.get(TimeUnit.HOURS);
                }
                // A negative hour or minute part means the symptom start lies after the current
                // time, so the pain field is left unchanged and an alert is shown instead.
                if (horas < 0 || dateMap.get(TimeUnit.MINUTES) < 0) {
                    TOOLS.showAlert(getActivity(), "Error",
                            "Ingresa una hora valida, la hora no puede ser mayor a la actual");
                } else {
                    // Hours and minutes are zero-padded to two digits, so horas 5 and minutes 7
                    // give "05:07". Hours of 100 or more print with three digits, for example
                    // "120:05".
                    tiempodolor.setText((horas < 10 ? "0" + (int) horas : (int) horas) + ":" +
                            (dateMap.get(TimeUnit.MINUTES) < 10 ?
                                    "0" + String.valueOf(dateMap.get(TimeUnit.MINUTES)) : dateMap.get(TimeUnit.MINUTES)));
                }
            } catch (Exception e) {
                // Any exception, including a parse failure on the typed time, is logged and shown
                // as a format alert; the pain field keeps its old value.
                Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, e.toString());
                TOOLS.showAlert(getActivity(), "Error",
                        "Ingresa una hora valida, asegurate que el formato es correcto");
            }
        }
    }

    /**
     * Method used to insert a new entrance
     */
    private void addEntranceACTION() {
        // Nothing is sent until the user confirms; the negative button only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("¿La información proporcionada es correcta?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDataToServer();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Showing is posted to the UI thread, so the dialog can be opened from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Method used to send the data to the server for save the entrance
     */
    private void sendDataToServer() {
        // The dialog field is assigned only when the posted runnable runs, not before this call
        // returns.
        showActivityDialog();
        /*Creates the database object*/
        final DataBaseObject object = new DataBaseObject();
        // The id starts as "0" and is overwritten with the id the server returns, before the map
        // is stored locally.
        object.content.put("ide", "0");
        object.content.put("fkpkcinpacientes", patientId);
        object.content.put("fkckadmunidades", "" + SESSION.USER_UNIDADES);
        // The server date string is split around the space at index 10: the date before it goes to
        // the entry date and the time after it to the entry time.
        object.content.put("fechaingreso", TOOLS.getLocalDateInServerFormat().substring(0, 10));
        // Everything from index 11 to the end is the time part, whatever its length.
        object.content.put("horaingreso",
                TOOLS.getLocalDateInServerFormat().substring(11,
                        TOOLS.getLocalDateInServerFormat().length()));
        object.content.put("diabetes", diabetes.isChecked() ? "1" : "0");
        object.content.put("hipertension", hipertension.isChecked() ? "1" : "0");
        object.content.put("tabaquismo", tabaquismo.isChecked() ? "1" : "0");
        object.content.put("fkckadmtipoobesidad", "" + (tipoobesidad.getSelectedItemPosition() + 1));
        object.content.put("infartoagudo", infartoagudo.isChecked() ? "1" : "0");
        object.content.put("hipercolesterolemia", hipercolesterolemia.isChecked() ? "1" : "0");
        object.content.put("shockcardiogenico", shockcardiogenico.isChecked() ? "1" : "0");
        object.content.put("sintomas", sintomas.getText().toString());
        object.content.put("fkckadmdolorpecho", "" + (dolorpecho.getSelectedItemPosition() + 1));
        // The pain time is sent exactly as displayed, whether calculateDiff filled it or the user
        // typed it.
        object.content.put("tiempodolor", tiempodolor.getText().toString());
        object.content.put("fechainiciosintomas", fechainiciosintomas.getText().toString());
        object.content.put("horainiciosintomas", horainiciosintomas.getText().toString());
        object.content.put("fkckadmcondicionter", "" + (condicionter.getSelectedItemPosition() + 1));
        object.content.put("fkckadmcomplicaciones",
                "" + (complicaciones.getSelectedItemPosition() + 1));
        object.content.put("fkckadmusuarios", SESSION.USER_USUARIOS);
        object.content.put("fkusuario", "1");
        /*
        * Create the server request object.
        * */
        final ServerRequestObject requestObject = new ServerRequestObject();
        // The same field map is used both for the server request and, later, for the local insert.
        requestObject.request = HTML.WSInsert(TABLES.TBL_PK_INGRESOS, object.content);
        requestObject.method = CONSTANTS.WS_METHOD_INSERT;
        // The blocking get() waits for the request result on this separate thread, so the UI
        // thread is not held up while the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList result = new ServerAsync().execute(requestObject).get();
                    // A null result ends the attempt silently; only the finally block's dismissal
                    // happens.
                    if (result != null) {
                        // Only the first element of the result is read, as the parser object
                        // carrying either an error or the saved row.
                        GeneralXMLParser parserObject = (GeneralXMLParser) result.get(0);
                        // The progress dialog is dismissed before any alert or screen change, and
                        // again in finally. Dismissing a dialog that is not showing has no effect.
                        dismissActivityDialog();
                        if (parserObject.error != null) {
                            // This runs on the worker thread, which is why showErrorAlert prepares
                            // a Looper and posts its alert to the UI thread.
                            showErrorAlert(parserObject.error);
                        } else {
                            /*
                            * The data was saved in the database now we know the ID
                            * */
                            object.content.put("ide",
                                    parserObject.dataBaseObject.content.get("ide"));
                            /*Insert the data in the local Database*/
                            DataBaseMethods.insertValues(TABLES.TBL_PK_INGRESOS, object.content);
                            /*Open the next window for adding the attachments, unless the screen was left*/
                            if (getActivity() == null)
                                return;
                            // The form is replaced by the attachments screen for this patient and
                            // new admission. Adding the transaction to the back stack under the
                            // patients tag lets Back return from it.
                            FragmentManager fManager = getActivity().getSupportFragmentManager();
                            fManager.beginTransaction()
                                    .replace(R.id.content_navigation,
                                            AddAttachments.
                                                    newInstance(patientId,
                                                            parserObject.dataBaseObject.content.
                                                                    get("ide")))
                                    .addToBackStack(CONSTANTS.BACK_PATIENTS)
                                    .commit();
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption and execution failures are only printed. The user sees no
                    // alert, and the dialog still closes in finally.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    dismissActivityDialog();
                }
            }
        }).start();
    }

    /**
     * Shows the activity dialog;
     */
    private void showActivityDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An indeterminate progress dialog is shown with only a message; the dismiss
                // method closes it later through this field.
                dialog = ProgressDialog.show(
                        AddNewEntrance.this.getActivity(),
                        "", "Enviando información...", true);
            }
        });
    }

    /**
     * Dismiss the dialog when the method finish.
     */
    private void dismissActivityDialog() {
        // A detached fragment has no activity to post to
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a dismiss that runs before any dialog was ever created.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Show any error on the alert
     *
     * @param error Error message to be displayed.
     */
    private void showErrorAlert(final String error) {
        // This gives the calling worker thread a Looper. Looper.prepare throws if the thread
        // already has one, but each send starts a fresh thread and calls this at most once.
        Looper.prepare();
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOOLS.showAlert(activity, "Error",
                        error);
            }
        });
    }

    /**
     * Show the date picker for getting the initial date of the symptoms.
     */
    private void showDatePickerInicio() {
        // The date is chosen in a dialog holding a DatePicker, not typed, which keeps the text in
        // the yyyy-MM-dd form that calculateDiff parses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final DatePicker picker;
        builder.setTitle("Selecciona la fecha de ingreso");
        picker = new DatePicker(getActivity());
        // Capping the picker at the current instant stops a future start date from being chosen.
        picker.setMaxDate(new Date().getTime());
        // Hiding the calendar view leaves only the spinner-style pickers in the dialog.
        picker.setCalendarViewShown(false);
        /*Update the value if the editText is not empty*/
        String[] currentDate = fechainiciosintomas.
                getText().toString().split("-");
        // An empty field splits into a single element, so it falls back to today. Only text with
        // exactly three dash-separated parts presets the picker from the field.
        if (currentDate == null || currentDate.length != 3) {
            Calendar c = Calendar.getInstance();
            picker.updateDate(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DATE)); //Filled DatePicker to current date
        } else {
            // The text holds a 1-based month, the picker expects a 0-based one
            picker.updateDate(Integer.parseInt(currentDate[0]),
                    Integer.parseInt(currentDate[1]) - 1, Integer.parseInt(currentDate[2]));
        }
        builder.setView(picker);
        // Add action buttons
        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int year, month, day;
                        year = picker.getYear();
                        month = picker.getMonth();
                        day = picker.getDayOfMonth();
                        /*Create the calendar and get the time in millis*/
                        Calendar calendar = Calendar.getInstance();
                        // The calendar keeps the current time of day, but the formatter below
                        // writes only the date part.
                        calendar.set(year, month, day);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        fechainiciosintomas.setText(formatter.format(calendar.getTime()));
                        // The difference is recomputed right after a date is picked, so changing
                        // the date updates the pain time when a time is already entered.
                        calculateDiff();
                    }
                });
        builder.show();
    }

    /*------Fragment Methods------*/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface is only logged, not rejected, and mListener then stays
        // null.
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
        // Clearing the reference on detach means the fragment no longer holds its former activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback that a host activity provides to receive a Uri from this fragment.
         */
        void onFragmentInteraction(Uri uri);
    }
}
