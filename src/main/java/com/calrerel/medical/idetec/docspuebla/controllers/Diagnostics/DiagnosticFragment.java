/*
 * Shows diagnostic records in a grid, either for one entrance (when an entrance id is given) or
 * for all entrances, narrowed by the session's units when the user's profile equals
 * CONSTANTS.FILTER_USER_ID. onCreateView reads the local diagnostics, patients and entrances
 * tables, builds the TableDiagnostics adapter and wires the buttons, then calls updateDiagnostics.
 * updateDiagnostics sends a server request on a worker thread, rereads the local table into
 * listDiagnostics, advances the saved sync date and hands the new list to the adapter on the UI
 * thread through updateTable. A positive click in the add dialog reloads the entrance's rows the
 * same way, so listDiagnostics is written both from the worker thread and from the UI thread.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Diagnostics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.AlertDialogs.AddDiagnosticAlertDialog;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.Other.Hemodinamia;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableDiagnostics;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * {@link Fragment} subclass.
 * Use the {@link DiagnosticFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DiagnosticFragment extends Fragment implements AddDiagnosticAlertDialog.NoticeDialogListener{
    /**
     * Bundle key that newInstance writes the entrance id under and onCreate reads it back from.
     */
    private static final String ARG_ENTRANCE_ID = "entranceId";

    /**
     * Null puts the fragment in unscoped mode: all diagnostics are listed, both floating buttons
     * are hidden, and tapping a row opens the entrance details instead of doing nothing.
     */
    private String entranceId;
    /**
     * listDiagnostics is the fragment's copy of the rows shown; every refresh replaces the whole
     * list and then assigns it to the adapter's own field.
     */
    private ArrayList<DataBaseObject> listDiagnostics, listPatients, listIngresos;
    private TableDiagnostics tableManager;

    private GridView gridDiagnostics;

    private FloatingActionButton floatAddDiagnostic, floatingHemodinamia;

    private OnFragmentDiagnosticInteraction mListener;

    public DiagnosticFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DiagnosticFragment.
     */
    public static DiagnosticFragment newInstance(String entranceId) {
        DiagnosticFragment fragment = new DiagnosticFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENTRANCE_ID, entranceId);
        // Arguments are set only for a non-null id, so for null onCreate sees getArguments() as
        // null and entranceId stays null.
        if(entranceId != null)
            fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            entranceId = getArguments().getString(ARG_ENTRANCE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diagnostic, container, false);

        gridDiagnostics = (GridView)view.findViewById(R.id.gridDiagnostics);

        // With an id, only rows whose fkpkciningreso equals it are read; without one, every row is
        // read; both are ordered newest ide first.
        listDiagnostics = entranceId != null ? DataBaseMethods.selectAll(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS), "fkpkciningreso", entranceId, "ide DESC")
                : DataBaseMethods.selectAllFrom(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS), "ide DESC");

        // A null query result becomes an empty list so the adapter always gets a list.
        if(listDiagnostics == null){
            listDiagnostics = new ArrayList<>();
        }else {
            //FILTER BY UNIDAD
            if(SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0){
                // Only for that profile is the list passed through TOOLS.filterArray against
                // SESSION.USER_UNIDADES on the fkckadmunidades column; other profiles see the
                // unfiltered list.
                listDiagnostics = TOOLS.filterArray(listDiagnostics, SESSION.USER_UNIDADES, "fkckadmunidades");
            }
        }

        // Patients and entrances are read whole, with no entrance or unit filter, and passed to
        // the adapter next to the diagnostics.
        listPatients = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_PACIENTES, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES), "ide DESC");
        listIngresos = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_INGRESOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS), "ide DESC");

        // The adapter keeps this instance; updateTable and onDialogPositiveClick later swap its
        // listDiagnostics field and call notifyDataSetChanged rather than creating a new adapter.
        tableManager = new TableDiagnostics(getActivity(), listDiagnostics, listPatients, listIngresos);
        gridDiagnostics.setAdapter(tableManager);
        gridDiagnostics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //SHOW DETAILS OF PATIENT ENTRANCE
                showEntranceACTION(listDiagnostics.get(i));
            }
        });

        floatAddDiagnostic = (FloatingActionButton)view.findViewById(R.id.floatingAddDiagnostic);
        floatAddDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ADD NEW DIAGNOSTIC DIALOG
                AddDiagnosticAlertDialog alertDialog = AddDiagnosticAlertDialog.newInstance(entranceId);
                // Registering this fragment is what routes the dialog's positive click to
                // onDialogPositiveClick below.
                alertDialog.setListener(DiagnosticFragment.this);
                alertDialog.show(getActivity().getSupportFragmentManager(), "AddMoreAlertDialog");
            }
        });
        // Adding a diagnostic needs an entrance to attach it to, so the button appears only in
        // scoped mode.
        floatAddDiagnostic.setVisibility(entranceId != null? View.VISIBLE:View.GONE);

        floatingHemodinamia = (FloatingActionButton)view.findViewById(R.id.floatingHemodinamia);
        floatingHemodinamia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //GET TO THE HEMODINAMIA FRAGMENT
                showHemodinamiaACTION();
            }
        });
        floatingHemodinamia.setVisibility(entranceId != null? View.VISIBLE:View.GONE);

        // The sync starts only after tableManager exists, because its result is delivered through
        // updateTable, which writes to the adapter.
        updateDiagnostics();

        return view;
}

    /**
     * Acts only in unscoped mode; it opens ShowEntranceDetails with the row's fkckadmusuarios and
     * fkpkciningreso values and adds the change to the back stack under BACK_DIAGNOSTICS, so Back
     * returns to this grid.
     */
    private void showEntranceACTION(DataBaseObject itemSelected){

        //GET THE SHOW ENTRANCE DETAILS
        if(entranceId == null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.content_navigation, ShowEntranceDetails.newInstance(itemSelected.content.get("fkckadmusuarios"),itemSelected.content.get("fkpkciningreso")))
                    .addToBackStack(CONSTANTS.BACK_DIAGNOSTICS)
                    .commit();
        }

    }

    /**
     * Opens Hemodinamia for the current entrance, on the back stack like the details screen; the
     * null check mirrors the hidden button.
     */
    private void showHemodinamiaACTION(){
        if(entranceId != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.content_navigation, Hemodinamia.newInstance(entranceId))
                    .addToBackStack(CONSTANTS.BACK_DIAGNOSTICS)
                    .commit();
        }
    }

    private void updateDiagnostics(){
        // A separate thread is needed because execute(...).get() blocks until the server answers.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerRequestObject ro = new ServerRequestObject();
                    // Asks for rows of the diagnostics view table starting from
                    // SESSION.OLD_DATE_DIAGNOSTICO.
                    ro.request = HTML.WSSelectFromDate(TABLES.TBL_VIEW_DIAGNOSTICOS, SESSION.OLD_DATE_DIAGNOSTICO);
                    ro.method = CONSTANTS.WS_METHOD_SELECT;
                    ro.type = CONSTANTS.xmlTypes.SELECT;

                    ArrayList<DataBaseObject> listResults = new ServerAsync().execute(ro).get();
                    // On a null result nothing changes: the list, the adapter and
                    // OLD_DATE_DIAGNOSTICO are left as they were, so the next call requests the
                    // same start date.
                    if(listResults != null) {
                        Log.i(CONSTANTS.TAG_LOG_SERVER, listResults.toString());

                        // The displayed list is reread from the local table with the same scope
                        // and order as in onCreateView; listResults itself is only logged.
                        listDiagnostics = entranceId != null ? DataBaseMethods.selectAll(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS), "fkpkciningreso", entranceId, "ide DESC")
                                : DataBaseMethods.selectAllFrom(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS), "ide DESC");

                        if(SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0){
                            //FILTER BY UNIDAD
                            listDiagnostics = TOOLS.filterArray(listDiagnostics, SESSION.USER_UNIDADES, "fkckadmunidades");
                        }

                        //Set new date and save all
                        TOOLS.saveDefaultWithTag(SESSION.NEW_DATE_DIAGNOSTICO, CONSTANTS.TAG_UPD_DIAGNOSTICOS);
                        // Advancing the old date after saving the new one under
                        // TAG_UPD_DIAGNOSTICOS makes the next sync start where this one ended.
                        SESSION.OLD_DATE_DIAGNOSTICO = SESSION.NEW_DATE_DIAGNOSTICO;

                        SESSION.FLAG_UPDATES_DIAGNOSTICO = false;

                        updateTable();
                    }
                } catch (InterruptedException e) {
                    // Interruption or a failed request is only printed; the date is not advanced
                    // and the table is not refreshed.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

    }


    /**
     * getActivity() is null once the fragment is detached, and the update is then dropped;
     * otherwise the adapter is changed on the UI thread, where list views must be updated.
     */
    public void updateTable(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");
                    tableManager.listDiagnostics = listDiagnostics;
                    tableManager.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is only logged, and mListener stays null.
        if (context instanceof OnFragmentDiagnosticInteraction) {
            mListener = (OnFragmentDiagnosticInteraction) context;
        } else {
            Log.e(CONSTANTS.ERROR_NO_IMPLEMENTED, context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not keep it.
        mListener = null;
    }

    /**
     * Reached only from the add button, which is visible only when entranceId is set, so the query
     * filters on a non-null id; the profile unit filter from onCreateView is not applied to this
     * reload.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading new diagnostic");
                    // The query runs inside the runnable, so it executes on the UI thread.
                    listDiagnostics = DataBaseMethods.selectAll(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS), "fkpkciningreso", entranceId, "ide DESC");
                    tableManager.listDiagnostics = listDiagnostics;
                    tableManager.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Interaction callback for the activity that contains this fragment.
     */
    public interface OnFragmentDiagnosticInteraction {
        void onDiagnosticInteraction(Uri uri);
    }
}
