/*
 * Lists the extra-information rows stored for one entrance and lets the user add more or finish
 * the entrance. onCreateView reads the local table for the entrance id from the arguments and
 * binds it to a TableAddMoreToEntrance adapter. The floating button opens AddMoreAlertDialog with
 * this fragment as listener; its positive click rereads the table and gives the rows to the
 * adapter on the UI thread. The end button swaps the content area for the patients list.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Ingresos;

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
import android.widget.Button;
import android.widget.ListView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.AlertDialogs.AddMoreAlertDialog;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.PatientsFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAddMoreToEntrance;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddMoreInformation#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddMoreInformation extends Fragment  implements AddMoreAlertDialog.NoticeDialogListener{

    /**
     * Bundle key used by newInstance and onCreate for the entrance id.
     */
    private static final String ARG_ENTRANCE_ID = "idEntrance";

    private String entranceId;

    private ListView listAMMoreDetails;
    private ArrayList<DataBaseObject> listMoreDetails;
    private TableAddMoreToEntrance tableManager;
    private Button endEntrance;

    private FloatingActionButton floatAddMoreDetails;

    private OnFragmentInteractionListener mListener;

    public AddMoreInformation() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Entrance id.
     * @return A new instance of fragment AddMoreInformation.
     */
    public static AddMoreInformation newInstance(String param1) {
        AddMoreInformation fragment = new AddMoreInformation();
        Bundle args = new Bundle();
        args.putString(ARG_ENTRANCE_ID, param1);
        // Unlike a null-checked factory, arguments are always set here, so entranceId is whatever
        // was passed, null included.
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
        View view = inflater.inflate(R.layout.fragment_add_more_information, container, false);

        listAMMoreDetails = (ListView)view.findViewById(R.id.listAMMoreDetails);
        // Rows whose fkpkciningreso equals the entrance id, newest ide first.
        listMoreDetails = DataBaseMethods.selectAll(TABLES.TBL_SK_MASINFORMACION, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_MASINFORMACION), "fkpkciningreso",entranceId,"ide DESC");

        // A null result becomes an empty list so the adapter is always given a list.
        if(listMoreDetails == null){
            listMoreDetails = new ArrayList<>();
        }

        tableManager = new TableAddMoreToEntrance(getActivity(), listMoreDetails);
        listAMMoreDetails.setAdapter(tableManager);

        listAMMoreDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });


        floatAddMoreDetails = (FloatingActionButton)view.findViewById(R.id.floatingAddMoreDetails);
        floatAddMoreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ADD NEW MORE INFORMATION
                AddMoreAlertDialog alertDialog = AddMoreAlertDialog.newInstance(entranceId, false);
                // Registers this fragment so the dialog's positive click calls
                // onDialogPositiveClick.
                alertDialog.setListener(AddMoreInformation.this);
                alertDialog.show(getActivity().getSupportFragmentManager(), "AddMoreAlertDialog");
            }
        });

        // The end button leaves this screen through goMainView.
        endEntrance = (Button)view.findViewById(R.id.buttonEndEntrance);
        endEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Return to the patients list
                goMainView();
            }
        });
        return view;
    }

    /**
     * The replacement is not added to the back stack, so Back from the patients list does not
     * return to this screen; PatientsFragment receives two empty strings.
     */
    private void goMainView(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.content_navigation, PatientsFragment.newInstance("", ""))
                .commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is only logged, and mListener remains null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.ERROR_NO_IMPLEMENTED, context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity reference when the fragment detaches.
        mListener = null;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        //Loading alert results
        final ArrayList<DataBaseObject> newData = DataBaseMethods.selectAll(TABLES.TBL_SK_MASINFORMACION, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_MASINFORMACION), "fkpkciningreso", entranceId, "ide DESC");
        // When detached, getActivity() is null, and the new rows are read but never shown.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");
                    // The adapter's addMoreContent field is replaced and notifyDataSetChanged
                    // redraws the list from it.
                    tableManager.addMoreContent = newData;
                    tableManager.notifyDataSetChanged();
                }
            });
            // Logged right after posting, so it can appear before the runnable has updated the
            // list.
            Log.i(CONSTANTS.TAG_LOG_MESSAGE, "Alert dismiss");
        }
    }

    /**
     * Interaction callback for the activity that contains this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
