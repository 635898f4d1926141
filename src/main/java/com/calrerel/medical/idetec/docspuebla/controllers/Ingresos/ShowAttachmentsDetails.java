package com.calrerel.medical.idetec.docspuebla.controllers.Ingresos;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.AddAttachments;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.ZoomImageFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAttachmentsManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/*
* This class represents all teh attachments of an Entrance
* */
public class ShowAttachmentsDetails extends Fragment {
    /**
     * The same value is used as fkpkciningreso in both the server query and the local lookup.
     */
    private static final String ARG_ENTRANCE_ID = "idEntrance";

    private String entranceId;
    private OnFragmentInteractionListener mListener;

    public ShowAttachmentsDetails() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param entranceId Parameter 1.
     * @return A new instance of fragment ShowAttachmentsDetails.
     */
    public static ShowAttachmentsDetails newInstance(String entranceId) {
        ShowAttachmentsDetails fragment = new ShowAttachmentsDetails();
        Bundle args = new Bundle();
        args.putString(ARG_ENTRANCE_ID, entranceId);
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

    private GridView gridAttachments;
    private ArrayList<DataBaseObject> listAttachments;
    private FloatingActionButton addAttachment;
    private TableAttachmentsManager tableManager;
    private TextView noAttachments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_show_attachments_details, container, false);
        // Ui objects
        if(listAttachments == null)
            listAttachments = new ArrayList<>();
        gridAttachments = (GridView) view.findViewById(R.id.gridAttachments);
        // The adapter starts with the field's list, which survives view recreation on the same
        // instance. It is created empty only the first time.
        tableManager = new TableAttachmentsManager(getActivity(),listAttachments);
        gridAttachments.setAdapter(tableManager);
        gridAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes listAttachments, and its desfilename is what the
                // zoom screen receives.
                showImageZoom(listAttachments.get(i).content.get("desfilename"));
            }
        });
        //Ui objects
        noAttachments = (TextView) view.findViewById(R.id.noAttachments);
        // The empty label stays visible until a server reply fills the list.
        noAttachments.setVisibility(listAttachments.size() == 0 ? View.VISIBLE:View.GONE);
        //Add more attachment
        addAttachment = (FloatingActionButton) view.findViewById(R.id.floatingAddMoreAtachments);
        addAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askPhotoSourceAlert();
            }
        });
        //Action to get details
        getAttachmentsDetails();
        return view;
    }

    /*
    * This method will ask if a new attachment should be added to the Entrance
    * */
    public void askPhotoSourceAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("¿Desea agregar nuevos adjuntos?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showAddAttachments();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /*
    * This method will request to the server all the attachments of the Entrance
    * */
    public void getAttachmentsDetails(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread. get() blocks here until ServerAsync completes.
                try {
                    // Escape single quotes so the id cannot break out of the SQL literal
                    String safeEntranceId = entranceId == null ? null : entranceId.replace("'", "''");
                    ServerRequestObject requestObject = new ServerRequestObject();
                    // A null id becomes the text 'null' in the query. For example, id 7 gives
                    // "where fkpkciningreso = '7'", and O'Neil gives 'O''Neil'.
                    requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_SK_ADJUNTOS_INGRESO, "where fkpkciningreso = '" + safeEntranceId + "'");
                    requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                    requestObject.type = CONSTANTS.xmlTypes.SELECT;
                    // A null result leaves the grid and list untouched.
                    ArrayList<DataBaseObject> result = new ServerAsync().execute(requestObject).get();
                    if (result != null) {
                        Log.i(CONSTANTS.TAG_LOG_SERVER, result.toString());
                        // The local lookup passes the raw entranceId; the quote doubling applies
                        // only to the server query text.
                        ArrayList<DataBaseObject> tempList = DataBaseMethods.selectAll(TABLES.TBL_SK_ADJUNTOS_INGRESO, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_ADJUNTOS_INGRESO), "fkpkciningreso", entranceId, "ide DESC");
                        // Keep the current list when nothing was found locally
                        listAttachments = tempList == null ? listAttachments : tempList;
                        updateGrid();
                    }
                } catch (InterruptedException e) {
                    // Failures only print a stack trace, and the grid keeps its previous content.
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /*
    * Updates the grid of the attachments
    * */
    private void updateGrid(){
        // Posted to the UI thread only while attached; otherwise the refresh is dropped.
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES,"Loading alert results");
                    noAttachments.setVisibility(listAttachments.size() == 0 ? View.VISIBLE:View.GONE);
                    // The adapter's list is replaced before notifying, and both steps run on the
                    // UI thread.
                    tableManager.attachmentContent = listAttachments;
                    tableManager.notifyDataSetChanged();
                }
            });
    }

    /*
    * Method to show the selected image in zoom mode
    * */
    private void showImageZoom(String src) {
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction().replace(R.id.content_navigation,
                ZoomImageFragment.newInstance(
                        src
                )).addToBackStack(CONSTANTS.BACK_ENTRANCES).commit();
    }

    /*
    * This method shows the add attachments fragment
    * */
    private void showAddAttachments() {
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        // The first argument is passed as null; only the entrance id identifies where the new
        // attachments belong.
        fManager.beginTransaction().replace(R.id.content_navigation,
                AddAttachments.newInstance(
                        null,
                        entranceId
                )).addToBackStack(CONSTANTS.BACK_ENTRANCES).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener is only logged, and mListener remains null.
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
