/*
 * Records a free-text note for one entrance, flagged as a response or not, and saves it when
 * Aceptar is tapped. newInstance stores the entrance id and the flag as arguments, and onCreate
 * reads them back. The click handler sends an insert to the server on a new thread and waits for
 * the reply. The note is written to the local table with the server's id, and the listener is
 * called, only when the first reply entry has no error and carries an id. Otherwise an alert is
 * posted to the UI thread.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.AlertDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAttachmentsManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class AddMoreAlertDialog extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read by onCreate.
     */
    private static final String ARG_ENTRANCE_ID = "idEntrance";
    private static final String ARG_IS_RESPONSE = "isResponse";
    private EditText description;
    private TableAttachmentsManager tableManager;
    private ArrayList<DataBaseObject> listAttachments;
    private String entranceId;
    /**
     * Filled only in onCreate from the arguments; the click handler turns it into "1" or "0".
     */
    private Boolean isResponse;

    /**
     * Android recreates fragments with this no-argument constructor and restores their arguments,
     * so inputs must travel through newInstance.
     */
    public AddMoreAlertDialog() {
        // Required empty public constructor
    }

    /**
     * Called after the note has been saved on the server and stored locally. It runs on the worker
     * thread, not on the UI thread.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Must be set through setListener before a save succeeds, because it is called directly from
     * the worker thread.
     */
    NoticeDialogListener mListener;

    public void setListener(NoticeDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param entrance Entrance unique ID.
     * @param isResponse Represents if it is a response or not.
     * @return A new instance of this dialog.
     */
    public static AddMoreAlertDialog newInstance(String entrance, Boolean isResponse) {
        AddMoreAlertDialog fragment = new AddMoreAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ENTRANCE_ID, entrance);
        // Storing both values in the arguments Bundle keeps them across fragment recreation.
        args.putBoolean(ARG_IS_RESPONSE, isResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            entranceId = getArguments().getString(ARG_ENTRANCE_ID);
            // Bundle.getBoolean returns false when the key is absent.
            isResponse = getArguments().getBoolean(ARG_IS_RESPONSE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The parent is null because the dialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_fragment_more_information, null);

        description = (EditText) view.findViewById(R.id.txtAlertMoreDetails);

        dialog.setView(view)
            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    final DataBaseObject object = new DataBaseObject();

                    // Placeholder id, replaced with the server-assigned id before the local
                    // insert.
                    object.content.put("ide", "0");
                    object.content.put("fkckadmusuarios", SESSION.USER_USUARIOS);
                    object.content.put("fkpkciningreso", entranceId);
                    // The flag is stored as text: "1" for a response, "0" otherwise.
                    object.content.put("esrespuesta", isResponse ? "1" : "0");
                    object.content.put("descripcion", description.getText().toString());
                    object.content.put("fecha", TOOLS.getLocalDateInServerFormat());
                    // 24-hour time, for example 09:30:00.
                    object.content.put("hora", TOOLS.getSystemDateWithFormat("HH:mm:ss"));
                    object.content.put("fkusuario", "1");

                    final ServerRequestObject requestObject = new ServerRequestObject();
                    requestObject.request = HTML.WSInsert(TABLES.TBL_SK_MASINFORMACION, object.content);
                    requestObject.method = CONSTANTS.WS_METHOD_INSERT;
                    // Captured now, because getActivity() may return null once the dismissed
                    // dialog is detached, while the worker thread still needs the activity for
                    // alerts.
                    final Activity activity = getActivity();

                    // get() waits for the server result, so the wait runs on a separate thread
                    // rather than the UI thread that delivered the click.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                ArrayList<GeneralXMLParser> xmlParser = new ServerAsync().execute(requestObject).get();
                                // The first reply entry is taken as the result. An error or a reply
                                // without an id is shown and stores nothing, as for diagnostics. A
                                // null reply stores nothing and skips the listener.
                                if (xmlParser != null) {
                                    GeneralXMLParser parserObject = xmlParser.get(0);
                                    if (parserObject.error != null || parserObject.dataBaseObject.content.get("ide") == null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TOOLS.showAlert(activity, "Error", "No se pudo guardar el registro, intente de nuevo m\u00e1s tarde y/o contacte al administrador");
                                            }
                                        });
                                        // Leaves run() before the id is copied, so no local row is
                                        // written and the listener is not called.
                                        return;
                                    }
                                    object.content.put("ide", parserObject.dataBaseObject.content.get("ide"));
                                    // Written only after the server has assigned the id, so the
                                    // local and server rows share it.
                                    DataBaseMethods.insertValues(TABLES.TBL_SK_MASINFORMACION, object.content);
                                    mListener.onDialogPositiveClick(AddMoreAlertDialog.this);
                                }
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            catch (ExecutionException ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
            });

        return dialog.create();
    }
}
