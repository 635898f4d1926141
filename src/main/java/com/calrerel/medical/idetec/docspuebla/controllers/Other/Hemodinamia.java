/*
 * Collects the "other treatments" text for one admission. On the send button, a worker thread
 * inserts a transfer row into TBL_SK_TRASLADOS on the server. When the server accepts it, the row
 * is saved in the local table under the ide the server answered, and the fragment pops the back
 * stack. Otherwise the server's error is shown in an alert.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Other;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;

/**
 * Records the transfer of an entrance to hemodynamics (skcintraslados): sent to the server, stored
 * locally under the server's ide, then back to the diagnostics.
 */
public class Hemodinamia extends Fragment {

    private static final String ARG_ENTRANCE_ID = "entranceId";
    /**
     * Read from the arguments in onCreate; it stays null if the fragment was created without them,
     * and is then put in the row as null.
     */
    private String entranceId;
    private EditText otrosTratamientos;

    public Hemodinamia() {
        // Required empty public constructor
    }

    public static Hemodinamia newInstance(String entranceId) {
        Hemodinamia fragment = new Hemodinamia();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hemodinamia, container, false);
        otrosTratamientos = (EditText) view.findViewById(R.id.txtHEOtrosTratamientos);
        Button send = (Button) view.findViewById(R.id.btnHESend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTransferACTION();
            }
        });
        return view;
    }

    private void sendTransferACTION() {
        // The activity is taken on the main thread before the worker starts, so the worker never
        // calls getActivity() itself.
        final Activity activity = getActivity();
        final DataBaseObject object = new DataBaseObject();
        // "0" fills the ide slot until the server replies with the real one, which replaces it
        // before the local insert.
        object.content.put("ide", "0");
        object.content.put("fkpkciningreso", entranceId);
        object.content.put("fkckadmusuarios", SESSION.USER_USUARIOS);
        // Date and time go in separate columns: the date in the server's format from TOOLS, the
        // time as HH:mm:ss from the system clock.
        object.content.put("fecha", TOOLS.getLocalDateInServerFormat());
        object.content.put("hora", TOOLS.getSystemDateWithFormat("HH:mm:ss"));
        object.content.put("otrostratamientos", otrosTratamientos.getText().toString());
        object.content.put("fkusuario", "1");

        final ServerRequestObject requestObject = new ServerRequestObject();
        requestObject.request = HTML.WSInsert(TABLES.TBL_SK_TRASLADOS, object.content);
        requestObject.method = CONSTANTS.WS_METHOD_INSERT;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks until the server answers, which is why this runs on its own
                    // thread.
                    ArrayList<GeneralXMLParser> result = new ServerAsync().execute(requestObject).get();
                    final GeneralXMLParser parserObject = result.get(0);
                    if (parserObject.error == null) {
                        // Storing under the server's ide means a later insert of the same row
                        // replaces it locally, since insertValues uses CONFLICT_REPLACE.
                        object.content.put("ide", parserObject.dataBaseObject.content.get("ide"));
                        DataBaseMethods.insertValues(TABLES.TBL_SK_TRASLADOS, object.content);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This repeats the error check above, so a row stored locally goes
                            // with a pop, and an error goes with an alert and no local row.
                            if (parserObject.error != null)
                                TOOLS.showAlert(activity, "Error", parserObject.error);
                            else
                                getFragmentManager().popBackStack();
                        }
                    });
                } catch (Exception e) {
                    // A thrown failure is only printed: no alert appears, and the screen stays
                    // open.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
