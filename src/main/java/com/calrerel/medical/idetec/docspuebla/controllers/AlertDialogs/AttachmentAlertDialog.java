/*
 * Shows a grid of the attachments stored locally for one entrance. The entrance id comes through
 * newInstance's arguments and is read in onCreate. onCreateDialog queries the local attachments
 * table for that id and hands the rows to TableAttachmentsManager as the grid's adapter. When the
 * query returns null, ten placeholder cells are shown instead. Tapping any cell replaces the
 * activity's main content with a zoom fragment.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.AlertDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.ZoomImageFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAttachmentsManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

/**
 * With no constructor declared, Android uses the implicit public no-argument one when it recreates
 * this fragment.
 */
public class AttachmentAlertDialog extends DialogFragment {

    private static final String ARG_ENTRANCE_ID = "idEntrance";
    private GridView gridAttachments;
    private TableAttachmentsManager tableManager;
    /**
     * Either the rows read for the entrance or the placeholder list; the adapter is built from
     * this list.
     */
    private ArrayList<DataBaseObject> listAttachments;
    private String entranceId;

    public static AttachmentAlertDialog newInstance(String entrance) {
        AttachmentAlertDialog fragment = new AttachmentAlertDialog();
        Bundle args = new Bundle();
        // The id is kept in the arguments Bundle so it survives fragment recreation.
        args.putString(ARG_ENTRANCE_ID, entrance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            entranceId = getArguments().getString(ARG_ENTRANCE_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_fragment_attachments, null);

        // Selects the rows whose fkpkciningreso equals entranceId, ordered by that same column
        // descending.
        listAttachments = DataBaseMethods
                .selectAll(TABLES.TBL_SK_ADJUNTOS_INGRESO,
                    TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_ADJUNTOS_INGRESO),
                    "fkpkciningreso",
                    entranceId,
                    "fkpkciningreso DESC");

        // Without stored attachments, the grid is filled with placeholders
        if (listAttachments == null) {
            listAttachments = new ArrayList<DataBaseObject>();
            // Only a null result triggers this; an empty list is shown as an empty grid. A single
            // object and bitmap are decoded once and added ten times, so all ten cells share the
            // same instance.
            DataBaseObject objectDemo = new DataBaseObject();
            objectDemo.image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_placeholder);

            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
            listAttachments.add(objectDemo);
        }

        gridAttachments = (GridView) view.findViewById(R.id.gridAlertAtachment);
        // Built after the fallback, so the adapter never receives a null list.
        tableManager = new TableAttachmentsManager(getActivity(), listAttachments);
        gridAttachments.setAdapter(tableManager);
        // The tapped position and id are not passed on; every cell opens the same zoom view.
        gridAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showImageZoom();
            }
        });

        dialog.setView(view)
            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        return dialog.create();
    }

    /**
     * Replaces the activity's main content container and adds the step to the back stack under
     * BACK_ENTRANCES, so Back returns to the previous screen.
     */
    private void showImageZoom() {
        // Uses the hosting activity's support FragmentManager, so the swap happens in the
        // activity's layout, not inside the dialog.
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction().replace(R.id.content_navigation, ZoomImageFragment.newInstance("image src")).addToBackStack(CONSTANTS.BACK_ENTRANCES).commit();
    }
}
