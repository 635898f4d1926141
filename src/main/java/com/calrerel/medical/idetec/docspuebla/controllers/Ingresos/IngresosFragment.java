/*
 * Shows the entrances stored in the local database in a list, joined with local patient and unit
 * rows through a TableEntrancesList adapter, and refreshes them from the web service in the
 * background. onCreateView reads the three local tables, filters entrances by the session's units
 * for one profile, binds the adapter, then raises the static isDownloading flag and calls
 * updateEntrances. That worker thread sends a select request, reloads the local entrance table
 * after a non-null result and hands the new list to updatetableList, while updateActivityView
 * mirrors isDownloading onto the progress bar on the UI thread. The floating button opens a
 * patient picker whose choice leads to the new-entrance form, and tapping a row opens that
 * entrance's details.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Ingresos;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableEntrancesList;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/*
* This class shows and updates all the entrances for the user
* */
public class IngresosFragment extends Fragment {

    /**
     * Bundle keys for the two optional string arguments; onCreate reads them back only when
     * arguments were set.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate; no other method in this class reads them.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host activity implements the listener and cleared in onDetach,
     * so it stays null otherwise.
     */
    private OnFragmentInteractionListener mListener;

    public IngresosFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment IngresosFragment.
     */
    public static IngresosFragment newInstance(String param1, String param2) {
        // Arguments travel in a Bundle rather than constructor fields so the framework can restore
        // them when it recreates the fragment through the empty constructor.
        IngresosFragment fragment = new IngresosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Local rows of the three tables, each ordered by ide descending; listEntrances is replaced
     * after each server refresh and is indexed by list position when a row is tapped.
     */
    private ArrayList<DataBaseObject> listEntrances;
    private ArrayList<DataBaseObject> listPatients;
    private ArrayList<DataBaseObject> listUnits;
    private ListView tableEntrances;
    private TextView noEntrances;
    private TableEntrancesList tableEntrancesListManager;
    /**
     * Static, so it outlives one fragment instance: a recreated view shows the progress bar at
     * once if an earlier refresh is still running.
     */
    private static boolean isDownloading;
    private ProgressBar progressIngresos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        //Initiate Ui objects
        View view = inflater.inflate(R.layout.fragment_ingresos, container, false);
        progressIngresos = (ProgressBar) view.findViewById(R.id.progressBarIngresos);
        progressIngresos.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        tableEntrances = (ListView) view.findViewById(R.id.listEntrances);
        noEntrances = (TextView) view.findViewById(R.id.textEDNoEntrances);
        //get local lists of entrances, patients and units
        listEntrances = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_INGRESOS,
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS), "ide DESC");
        listPatients = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_PACIENTES,
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES), "ide DESC");
        listUnits = DataBaseMethods.selectAllFrom(TABLES.TBL_CK_UNIDADES,
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_CK_UNIDADES), "ide DESC");
        //Filter list by unit if needed
        if (listEntrances != null && listEntrances.size() != 0) {
            // Only users whose profile string equals FILTER_USER_ID are limited to rows whose
            // fkckadmunidades matches SESSION.USER_UNIDADES; every other profile sees all
            // entrances. The filter runs before the adapter is built, so clicks index into the
            // filtered list.
            if (SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0) {
                listEntrances = TOOLS.filterArray(listEntrances, SESSION.USER_UNIDADES, "fkckadmunidades");
            }
            noEntrances.setVisibility(View.GONE);
        } else {
            // A null or empty list shows the placeholder text; the adapter is still built with
            // that list, which may be null.
            noEntrances.setVisibility(View.VISIBLE);
        }
        //Init table adapter
        tableEntrancesListManager = new TableEntrancesList(getActivity(), listEntrances, listPatients, listUnits);
        tableEntrances.setAdapter(tableEntrancesListManager);
        //Adding listener to the table
        tableEntrances.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position i is used directly as an index into listEntrances, so the
                // adapter must present that list in the same order.
                showEntranceACTION(i);
            }
        });
        //Get reference to the Floating Button
        FloatingActionButton addPatient = (FloatingActionButton) view.findViewById(R.id.floatingAddEntrance);
        //Add listener
        addPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddNewEntrance();
            }
        });
        // The flag is raised before the request starts so the progress bar shows during the
        // download; updateActivityView posts the change to the UI thread.
        isDownloading = true;
        updateActivityView();
        updateEntrances();
        return view;
    }

    /*
    * This method is used to show the details of a selected Entrance.
    * */
    private void showEntranceACTION(int i) {
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        // Replaces the navigation content with the detail screen for the tapped row, passing its
        // patient key fkpkcinpacientes and its ide, and adds it to the back stack so Back returns
        // to this list.
        fManager.beginTransaction().replace(R.id.content_navigation,
                ShowEntranceDetails.newInstance(
                        listEntrances.get(i).content.get("fkpkcinpacientes"),
                        listEntrances.get(i).content.get("ide")
                )).addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
    }

    /*
    * This method will update the entrances of the user in their respective units
    * */
    private void updateEntrances() {
        //Async action
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Get all the entrances of the user in their respective units
                    ServerRequestObject requestObject = new ServerRequestObject();
                    // Asks for the entrance view ordered by folio descending; the local entrance
                    // table is read again only after this request returns.
                    requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_VIEW_INGRESO, " order by folio desc");
                    requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                    requestObject.table = TABLES.TBL_PK_INGRESOS;
                    requestObject.type = CONSTANTS.xmlTypes.SELECT_DELETE;
                    // get() makes this worker thread wait for the request to finish, so the code
                    // below runs only after the response; an interruption or a failed task lands
                    // in the catch blocks.
                    ArrayList<DataBaseObject> result = new ServerAsync().execute(requestObject).get();
                    // Cleared before any UI update so that both updatetableList and
                    // updateActivityView hide the progress bar.
                    isDownloading = false;
                    // A null result skips the reload and the saved date, leaving the list that was
                    // read from the local database on screen.
                    if (result != null) {
                        Log.i(CONSTANTS.TAG_LOG_SERVER, result.toString());
                        //reload entrances from local DB
                        listEntrances = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_INGRESOS,
                                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS), "ide DESC");
                        // An empty reload is not pushed to the adapter here, but the unconditional
                        // call after the date update still pushes it.
                        if (listEntrances != null && listEntrances.size()!=0){
                            updatetableList();
                        }
                        // The new date is persisted under TAG_UPD_INGRESO and copied into
                        // OLD_DATE_INGRESO only after a non-null server result.
                        TOOLS.saveDefaultWithTag(SESSION.NEW_DATE_INGRESO, CONSTANTS.TAG_UPD_INGRESO);
                        SESSION.OLD_DATE_INGRESO = SESSION.NEW_DATE_INGRESO;
                        updatetableList();
                    }
                    // Runs whether or not the result was null, so the progress bar is hidden after
                    // every completed request.
                    updateActivityView();
                } catch (InterruptedException e) {
                    // Each failure path also clears the flag and hides the progress bar so the
                    // spinner does not stay visible.
                    isDownloading = false;
                    updateActivityView();
                    Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, e.getMessage());
                } catch (ExecutionException e) {
                    isDownloading = false;
                    updateActivityView();
                    Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, e.getMessage());
                }
            }
        });
        thread.start();
    }

    /*
    * This method updates the entrances of the user
    * */
    public void updatetableList() {
        // The worker thread can finish after the fragment is detached; getActivity() is then null
        // and the update is dropped.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //update Ui interface
                    progressIngresos.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading entrances results");
                    // The adapter receives listEntrances as it stands at this point; the unit
                    // filter below reassigns the field afterwards.
                    tableEntrancesListManager.listEntrances = listEntrances;
                    tableEntrancesListManager.notifyDataSetChanged();
                    //Re-Filter list by unit if needed
                    if (listEntrances != null && listEntrances.size()!=0) {
                        // Same profile check as in onCreateView, repeated because the list was
                        // just reloaded from the database without the unit filter.
                        if (SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0) {
                            listEntrances = TOOLS.filterArray(listEntrances, SESSION.USER_UNIDADES, "fkckadmunidades");
                        }
                        noEntrances.setVisibility(View.GONE);
                    } else {
                        noEntrances.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    /*
    * This method makes sure that the progress bar is removed when everything is done updating
    * */
    private void updateActivityView() {
        // Posts to the UI thread because it is also called from the worker thread; skipped when
        // the fragment has no activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressIngresos.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
                }
            });
    }

    /*
    * When adding a new Entrance, this method will tie the entrance to the patient
    * */
    private void AddNewEntrance() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Elige un paciente");
        // Patients are read in name order for the picker; a null result becomes an empty list in
        // finalPacientes so the click handler captures a non-null reference.
        final ArrayList<DataBaseObject> pacientes = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_PACIENTES, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES), "nombre ASC");
        final ArrayList<DataBaseObject> finalPacientes;
        if (pacientes == null)
            finalPacientes = new ArrayList<DataBaseObject>();
        else finalPacientes = pacientes;
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_selectable_list_item);
        if (pacientes != null) {
            for (DataBaseObject paciente : pacientes) {
                // Each row joins nombre, paterno and materno with spaces, in the same order as
                // pacientes, so the dialog's which index points at the same patient.
                arrayAdapter.add(paciente.content.get("nombre") + " " + paciente.content.get("paterno") + " " + paciente.content.get("materno"));
            }
        } else arrayAdapter.add("No hay pacientes");
        builderSingle.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no patients the only row is the placeholder text, and tapping it does
                // nothing.
                if (pacientes != null) {
                    String idPatient = finalPacientes.get(which).content.get("ide");
                    showEntrancesForm(idPatient);
                }
            }
        });
        builderSingle.show();
    }

    /*
    * This method shows the form of a new Entrance
    * */
    private void showEntrancesForm(String idPatient) {
        // Pushes the form for the chosen patient's ide onto the back stack under BACK_ENTRANCES,
        // so Back returns to this list.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_navigation,
                AddNewEntrance.newInstance(idPatient)).addToBackStack(CONSTANTS.BACK_ENTRANCES).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener only logs an error, and mListener stays
        // null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, "Must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
