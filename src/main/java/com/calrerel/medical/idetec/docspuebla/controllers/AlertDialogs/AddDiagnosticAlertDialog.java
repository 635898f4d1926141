/*
 * Collects a diagnostic description and an action type for one entrance and saves them when
 * Aceptar is tapped. The entrance id is passed through newInstance's arguments and read back in
 * onCreate. onCreateDialog builds the form and a click handler that sends an insert to the server
 * on a new thread. Only after the server returns an id is the same row stored locally and the
 * listener told. An error reply, or a reply with no id, shows an alert on the UI thread and stores
 * nothing.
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
import android.widget.Spinner;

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

public class AddDiagnosticAlertDialog extends DialogFragment {

    /**
     * Bundle key shared by newInstance, which writes the entrance id, and onCreate, which reads
     * it.
     */
    private static final String ARG_ENTRANCE_ID = "idEntrance";
    private EditText description;
    private Spinner actiontype;
    private TableAttachmentsManager tableManager;
    private ArrayList<DataBaseObject> listAttachments;
    private String entranceId;

    /**
     * Android recreates fragments through this no-argument constructor and restores their
     * arguments, so inputs must go through newInstance's Bundle, not constructor parameters.
     */
    public AddDiagnosticAlertDialog() {
        // Required empty public constructor
    }

    /**
     * Called once the server has accepted the row and it has been stored locally. It runs on the
     * worker thread that made the request, not on the UI thread.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Must be set through setListener before a save succeeds, because the worker thread calls it
     * directly.
     */
    NoticeDialogListener mListener;

    public void setListener(NoticeDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param entrance The entrance unique ID.
     * @return A new instance of this dialog.
     */
    public static AddDiagnosticAlertDialog newInstance(String entrance) {
        AddDiagnosticAlertDialog fragment = new AddDiagnosticAlertDialog();
        Bundle args = new Bundle();
        // Keeping the id in the arguments Bundle lets it survive the fragment being destroyed and
        // recreated.
        args.putString(ARG_ENTRANCE_ID, entrance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment is built without newInstance, there are no arguments and entranceId
        // stays null.
        if (getArguments() != null) {
            entranceId = getArguments().getString(ARG_ENTRANCE_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The parent is null because AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_new_diagnostic, null);

        description = (EditText) view.findViewById(R.id.txtNDDiagnostico);
        actiontype = (Spinner) view.findViewById(R.id.spinnerNDTipoAccion);

        dialog.setView(view)
            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    final DataBaseObject object = new DataBaseObject();

                    // Placeholder id, overwritten with the id the server returns before the local
                    // insert.
                    object.content.put("ide", "0");
                    object.content.put("fkpkciningreso", entranceId);
                    object.content.put("fkckadmusuarios", SESSION.USER_USUARIOS);
                    object.content.put("fkckadmunidades", "" + SESSION.USER_UNIDADES);
                    object.content.put("desdiagnistico", description.getText().toString());
                    // Spinner positions start at 0 but the stored action type starts at 1, so the
                    // first item (position 0) is sent as "1" and the third as "3".
                    object.content.put("fkckadmtipoaccion", ""+(actiontype.getSelectedItemPosition()+1));
                    object.content.put("fecha", TOOLS.getLocalDateInServerFormat());
                    // 24-hour time, for example 14:05:09 for five past two in the afternoon.
                    object.content.put("hora", TOOLS.getSystemDateWithFormat("HH:mm:ss"));
                    object.content.put("fkusuario", "1");

                    final ServerRequestObject requestObject = new ServerRequestObject();
                    requestObject.request = HTML.WSInsert(TABLES.TBL_SK_DIAGNOSTICOS, object.content);
                    requestObject.method = CONSTANTS.WS_METHOD_INSERT;
                    // Captured while the click is handled, because getActivity() may return null
                    // once the dismissed dialog is detached.
                    final Activity activity = getActivity();

                    // The request is waited on with get(), so it runs on its own thread instead of
                    // the UI thread that delivers the click.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                ArrayList<GeneralXMLParser> xmlParser = new ServerAsync().execute(requestObject).get();
                                // A null reply ends the thread silently, with no alert, no local
                                // row and no callback.
                                if (xmlParser != null) {
                                    if (xmlParser.get(0).error != null) {
                                        showErrorAlert(activity);
                                    }
                                    else {
                                        GeneralXMLParser parserObject = xmlParser.get(0);
                                        // The local row is written only after the server assigns
                                        // its id, so the local and server copies share that id.
                                        if (parserObject.dataBaseObject.content.get("ide") != null) {
                                            object.content.put("ide", parserObject.dataBaseObject.content.get("ide"));
                                            DataBaseMethods.insertValues(TABLES.TBL_SK_DIAGNOSTICOS, object.content);
                                            mListener.onDialogPositiveClick(AddDiagnosticAlertDialog.this);
                                        }
                                        else {
                                            showErrorAlert(activity);
                                        }
                                    }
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

    /**
     * Posts the alert to the UI thread, since it is called from the worker thread and dialogs can
     * be shown only from the UI thread.
     */
    private void showErrorAlert(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOOLS.showAlert(activity, "Error",  "No se pudo guardar el registro, intente de nuevo m\u00e1s tarde y/o contacte al administrador");
            }
        });
    }
}
