/*
 * Shows the locally stored patients in a grid, newest first, and routes to the detail, add and
 * search screens. onCreateView loads every patient row from the local table ordered by ide
 * descending. It hands that list to TablePatientsManager as the grid adapter and keeps the same
 * list, so a tapped position resolves to its row. Each navigation replaces the shared content
 * container and pushes a back-stack entry, so Back returns to this list.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Patients;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TablePatientsManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PatientsFragment.OnFragmentPatientsListener} interface
 * to handle interaction events.
 * Use the {@link PatientsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PatientsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * onAttach throws unless the host implements this interface, so the reference is non-null
     * between attach and detach.
     */
    private OnFragmentPatientsListener mListener;
    private GridView gridPatients;
    private TablePatientsManager tablePatientsManager;
    /**
     * The same list instance backs the adapter and ShowPatientDetails, so a grid position indexes
     * straight into it.
     */
    ArrayList<DataBaseObject> listPatients;
    public PatientsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory storing two strings in the arguments bundle; AddPatient creates this list with two
     * empty strings.
     */
    public static PatientsFragment newInstance(String param1, String param2) {
        PatientsFragment fragment = new PatientsFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_patients, container, false);

        // The query asks for the entity columns plus ide, sorted with the newest ide first. A null
        // result is replaced by an empty list, so the adapter always receives a list.
        listPatients = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_PACIENTES, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES), "ide DESC");
        if (listPatients == null)
            listPatients = new ArrayList<>();
        else if (SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0)
        {

        }

        gridPatients = (GridView)view.findViewById(R.id.gridPatients);
        tablePatientsManager = new TablePatientsManager(getActivity(), listPatients);
        gridPatients.setAdapter(tablePatientsManager);
        // The position is passed on unchanged; it matches listPatients because the adapter was
        // built from that same list.
        gridPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ShowPatientDetails(position);
            }
        });

        FloatingActionButton addPatient = (FloatingActionButton)view.findViewById(R.id.floatingAddPatient);
        addPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddNewPatient();
            }
        });

        FloatingActionButton searchPatient = (FloatingActionButton)view.findViewById(R.id.floatingSearchPatient);
        searchPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchPatientServer();
            }
        });
        return view;
    }

    private void ShowPatientDetails(int position) {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        // The selected row object itself is handed to ShowPatientData, and the transaction is
        // tagged BACK_PATIENTS.
        fragmentTransaction.replace(R.id.content_navigation, ShowPatientData.newInstance(listPatients.get(position)) ).addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
    }

    private void AddNewPatient() {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        // The add and search screens are both pushed under the BACK_NEWS tag rather than
        // BACK_PATIENTS.
        fragmentTransaction.replace(R.id.content_navigation, AddPatient.newInstance("","") ).addToBackStack(CONSTANTS.BACK_NEWS).commit();
    }

    private void SearchPatientServer() {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_navigation, SearchPatient.newInstance("","")).addToBackStack(CONSTANTS.BACK_NEWS).commit();
    }

    /**
     * Forwards a URI to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onPatientsInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentPatientsListener) {
            mListener = (OnFragmentPatientsListener) context;
        } else {
            // A host without the interface fails attachment at once with an exception, whereas
            // AddPatient only logs this case.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentPatientsListener {
        void onPatientsInteraction(Uri uri);
    }
}
