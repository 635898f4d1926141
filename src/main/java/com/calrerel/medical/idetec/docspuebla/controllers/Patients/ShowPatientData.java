/*
 * Shows one patient's identity data and that patient's entrance records from the local database,
 * and opens detail or add-entrance screens. newInstance stores the patient in a static field and a
 * copy of its column map in the arguments; onCreate rebuilds the patient from those arguments.
 * onCreateView fills the header text, loads the patient's entrances and binds them to a list.
 * Tapping a row or the add button replaces the content area with another fragment and adds it to
 * the back stack under BACK_PATIENTS.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Patients;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddNewEntrance;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowEntranceDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TablePatientEntranceList;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment should implement the
 * {@link ShowPatientData.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ShowPatientData#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShowPatientData extends Fragment {


    private OnFragmentInteractionListener mListener;

    /**
     * Static, so every instance shares it; onCreate overwrites it with a new object built from the
     * arguments.
     */
    private static DataBaseObject patientObjectData;
    private TextView name, noEntrances;
    private Button buttonAddEntrance;

    private ArrayList<DataBaseObject> listEntrances;

    private ListView listViewPatientDiagnostics;
    private TablePatientEntranceList tablePatientDiagnosticsListManager;

    public ShowPatientData() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment for one patient; the patient's content map must hold at least the "ide"
     * key used for the entrance queries.
     */
    public static ShowPatientData newInstance(DataBaseObject patientData) {
        ShowPatientData fragment = new ShowPatientData();
        patientObjectData = patientData;
        // The arguments outlive the process, so a fragment the system recreates finds its patient
        Bundle args = new Bundle();
        // Copying the map means later changes to patientData.content do not reach the stored
        // arguments.
        args.putSerializable("patient", new HashMap<>(patientData.content));
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            patientObjectData = new DataBaseObject();
            // The value was stored as a HashMap in newInstance, so this cast holds for fragments
            // built there.
            patientObjectData.content = (HashMap<String, String>) getArguments().getSerializable("patient");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_show_patient_data, container, false);

        noEntrances = (TextView)view.findViewById(R.id.textViewNoEntrances);
        name = (TextView)view.findViewById(R.id.textSPDName);
        // Three lines: the names joined by spaces, the CURP or "---" when it is null or empty,
        // then the birth date; e.g. curp "" shows "---".
        name.setText(patientObjectData.content.get("nombre")+" "
                + patientObjectData.content.get("paterno")+" "
                + patientObjectData.content.get("materno") + "\n"
                + (patientObjectData.content.get("curp")!=null&&
                patientObjectData.content.get("curp").length()>0?
                patientObjectData.content.get("curp"):"---")+"\n"
                + patientObjectData.content.get("fechanacimiento"));

        //Listado de entrancess
        listEntrances = DataBaseMethods.selectAll(TABLES.TBL_PK_INGRESOS,
                TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_INGRESOS),
                "fkpkcinpacientes",
                patientObjectData.content.get("ide"),"ide DESC");

        // The list holds entrance rows whose fkpkcinpacientes equals the patient's ide, ordered by
        // ide descending; when it is null or empty the "no entrances" label stays visible.
        if(listEntrances != null && listEntrances.size()>0){
            noEntrances.setVisibility(View.INVISIBLE);
        }

        //ListView
        listViewPatientDiagnostics = (ListView)view.findViewById(R.id.list_patient_diagnostics);
        // The adapter receives the same list loaded above, which may be null.
        tablePatientDiagnosticsListManager = new TablePatientEntranceList(getActivity(),listEntrances);
        listViewPatientDiagnostics.setAdapter(tablePatientDiagnosticsListManager);
        listViewPatientDiagnostics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position goes straight to showEntranceACTION.
                showEntranceACTION(i);
            }
        });

        //Add new entrance button
        buttonAddEntrance = (Button)view.findViewById(R.id.btnPDNewEntrance);
        buttonAddEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEntranceACTION();
            }
        });


        return view;
    }

    private void showEntranceACTION(int i){

        // Position 0 is ignored; other positions pass listEntrances.get(i) with the same index.
        if(i != 0){//para que no tome en cuenta el encabezado
            FragmentManager fManager = getActivity().getSupportFragmentManager();
            // The detail screen receives the patient's ide and the entrance's ide, and the
            // back-stack entry lets Back return here.
            fManager.beginTransaction().replace(R.id.content_navigation,ShowEntranceDetails.newInstance(
                    patientObjectData.content.get("ide"), listEntrances.get(i).content.get("ide"))).addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
        }
    }

    /**
     * Opens the add-entrance screen for this patient.
     */
    private void addEntranceACTION(){
        //AGREGAR INGRESO
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        // Only the patient's ide is passed; the transaction goes on the back stack under
        // BACK_PATIENTS.
        fManager.beginTransaction().replace(R.id.content_navigation,
                AddNewEntrance.newInstance(patientObjectData.content.get("ide")))
                .addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is only logged, and mListener stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.ERROR_NO_IMPLEMENTED,context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity receives with a Uri.
         */
        void onFragmentInteraction(Uri uri);
    }
}
