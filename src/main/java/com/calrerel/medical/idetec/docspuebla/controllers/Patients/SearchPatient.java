/*
 * Searches patients on the remote service by name and lets the user copy one result into the local
 * database. The search button sends the trimmed text to searchPatientWithNameACTION. That method
 * shows a progress dialog, then on a worker thread builds a select over the three name columns,
 * optionally limited to the user's unit, and blocks on ServerAsync for the reply. The reply
 * replaces listPatients and reaches the adapter through updateTable on the UI thread; a null or
 * empty reply shows an alert. Tapping a row asks for confirmation, inserts that row into the
 * patients table and swaps the screen for PatientsFragment.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Patients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableSearchPatientManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.SelectNoSaveXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment should implement the
 * {@link SearchPatient.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SearchPatient#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SearchPatient extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Button searchACTION;
    private OnFragmentInteractionListener mListener;

    private EditText name;
    private ListView table;
    private TableSearchPatientManager tableSearchPatientManager;
    /**
     * Current search results. Each search replaces the whole list, updateTable hands the new
     * reference to the adapter, and AddPatient reads from it by tapped row position.
     */
    ArrayList<DataBaseObject> listPatients;
    /**
     * Progress dialog created in showActivityDialog and closed in dismissActivityDialog; both are
     * posted to the UI thread in that order, so the show runs before the dismiss.
     */
    ProgressDialog dialog;

    public SearchPatient() {

        // Required empty public constructor
    }

    /**
     * Stores both strings in the fragment arguments so onCreate can restore them.
     */
    public static SearchPatient newInstance(String param1, String param2) {
        SearchPatient fragment = new SearchPatient();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        //Layout init
        View view = inflater.inflate(R.layout.fragment_search_patient, container, false);



        // Starts empty so the adapter has a list to show before the first search.
        listPatients = new ArrayList<>();

        //Name Search
        name = (EditText)view.findViewById(R.id.txtSPName);
        //Button Search ACTION
        searchACTION = (Button)view.findViewById(R.id.btnSPBuscar);
        searchACTION.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so "  Ana " is searched as "Ana".
                searchPatientWithNameACTION(name.getText().toString().trim());
            }
        });
        //List of patients found
        table = (ListView)view.findViewById(R.id.tableSPPatients);
        // The adapter gets the initial empty list; later results arrive only through updateTable.
        tableSearchPatientManager = new TableSearchPatientManager(getActivity(),listPatients);
        table.setAdapter(tableSearchPatientManager);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is passed unchanged and used as an index into listPatients.
                AddPatient(i);
            }
        });

        return view;
    }

    /**
     * Runs one remote name search and updates the table or shows an alert; the dialog is dismissed
     * on every path, including failure.
     */
    private void searchPatientWithNameACTION(final String patientName){

        TOOLS.hideKeyboard(getActivity());
        showActivityDialog();

        // The request runs on its own thread because the get() call below blocks until the server
        // replies.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    ServerRequestObject requestObject = new ServerRequestObject();
                    String filterQUERY = "";

                    // A compareTo result of 0 means the profile equals FILTER_USER_ID; only then
                    // are results limited to the session's unit, e.g. unit 7 appends " and
                    // fkckadmunidades = 7".
                    if(SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID)==0){
                        filterQUERY = " and fkckadmunidades = " + SESSION.USER_UNIDADES;
                    }

                    //Escape single quotes so the typed name cannot alter the query
                    String escapedName = patientName.replace("'", "''");

                    // For "Ana" the condition is where (nombre like '%Ana%' or paterno like
                    // '%Ana%' or materno like '%Ana%'); the parentheses keep the OR group together
                    // so the unit filter applies to all three matches.
                    requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_PK_PACIENTES,
                            " where (nombre like '%"+escapedName+"%'"+
                                    " or paterno like '%"+escapedName+"%'"+
                                    " or materno like '%"+escapedName+"%')" +
                                    filterQUERY);

                    requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                    requestObject.type = CONSTANTS.xmlTypes.SELECT_NOSAVE;//Para identificar el tipo de metodo

                    // get() waits on this worker thread for the async task's result.
                    ArrayList<SelectNoSaveXMLParser> result =
                            new ServerAsync().execute(requestObject).get();
                    // Dismissed before the result is checked, so the dialog closes on both
                    // branches below.
                    dismissActivityDialog();//quita ventana de carga

                    if(result != null){

                        // Only the first parser entry's rows are used.
                        listPatients = result.get(0).result;
                        updateTable();

                        // An empty list still goes through updateTable, clearing earlier rows
                        // before the alert shows.
                        if(result.get(0).result.size() == 0){
                            showErrorAlert();
                        }

                    }else{
                        showErrorAlert();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    dismissActivityDialog();
                }
            }
        });

        thread.start();
    }

    /**
     * Publishes listPatients to the adapter on the UI thread; when the fragment is detached,
     * getActivity() is null and nothing is shown.
     */
    private void updateTable(){

        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES,"Loading new patients results");

                    // The adapter's list is replaced by reference and then refreshed.
                    tableSearchPatientManager.listPatients = listPatients;
                    tableSearchPatientManager.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Confirms and imports the patient at the given row position.
     */
    private void AddPatient(final int index){

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("\u00bfDesae agregar este paciente?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row's column map is written to the local patients table before
                        // navigating away.
                        DataBaseMethods.insertValues(TABLES.TBL_PK_PACIENTES,listPatients.get(index).content);

                        // The replace is committed without a back-stack entry.
                        FragmentManager fManager = getActivity().getSupportFragmentManager();
                        fManager.beginTransaction().replace(R.id.content_navigation,
                                PatientsFragment.newInstance("",""))
                                .commit();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; nothing is inserted.
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });

        // Showing is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener is only logged; mListener stays null.
        if (context instanceof SearchPatient.OnFragmentInteractionListener) {
            mListener = (SearchPatient.OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR,context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once detached.
        mListener = null;
    }

    /**
     * Posts creation of the progress dialog to the UI thread and stores it in dialog for
     * dismissActivityDialog.
     */
    private void showActivityDialog(){

        final Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(activity, "", "Cargando información...", true);
            }
        });
    }

    /**
     * Posts the dismissal to the UI thread, after the show posted earlier.
     */
    private void dismissActivityDialog(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }
    /**
     * Posts a "no patients found" alert to the UI thread.
     */
    private void showErrorAlert(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOOLS.showAlert(getActivity(),"Alerta", "No se encontraron pacientes con ese nombre");
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity receives with a Uri.
         */
        void onFragmentInteraction(Uri uri);
    }
}
