/*
 * Collects image attachments for one entrance (ingreso) and uploads them. The grid starts with the
 * attachments already stored locally for entranceId. The camera and gallery buttons add new images
 * through onActivityResult, each marked with ide "0". Continue builds one insert request per
 * unsent image and runs them on a worker thread. Each accepted image gets its server ide, is
 * inserted into the local table and its bitmap is saved privately. After that, showAddMoreFragment
 * moves on. A progress dialog held in the dialog field spans the upload.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Attachments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddMoreInformation;
import com.calrerel.medical.idetec.docspuebla.controllers.Patients.PatientsFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAttachmentsManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.InsertXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddAttachments#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddAttachments extends Fragment {

    /**
     * Set in onAttach when the host implements the interface; this class never calls it.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PATIENT_ID = "patientId";
    private static final String ARG_ENTRANCE_ID = "idEntrance";
    /**
     * A null patientId makes showAddMoreFragment pop the back stack instead of opening
     * AddMoreInformation.
     */
    private String patientId;
    private String entranceId;

    /**
     * Shared by the grid adapter, the upload loop and onActivityResult. List positions also index
     * the request array and the server results.
     */
    private ArrayList<DataBaseObject> listAttachments;
    GridView gridAttachments;
    Button addPhoto, addPicture, continueProcess;
    /**
     * Created by showActivityDialog and dismissed by dismissActivityDialog; dismiss relies on show
     * having already stored it.
     */
    ProgressDialog dialog;
    private TableAttachmentsManager tableManager;

    public AddAttachments() {
        // Required empty public constructor
    }

    public static AddAttachments newInstance(String patientId, String idEntrance) {
        AddAttachments fragment = new AddAttachments();
        Bundle args = new Bundle();
        args.putString(ARG_PATIENT_ID, patientId);
        args.putString(ARG_ENTRANCE_ID, idEntrance);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            patientId = getArguments().getString(ARG_PATIENT_ID);
            entranceId = getArguments().getString(ARG_ENTRANCE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_attachments, container, false);
        // Loads stored attachments of this entrance with ide added to the entity columns. Rows
        // read here carry their local ide and are not sent again.
        listAttachments = DataBaseMethods.selectAll(TABLES.TBL_SK_ADJUNTOS_INGRESO, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_ADJUNTOS_INGRESO), "fkpkciningreso", entranceId, "fkpkciningreso DESC");

        // An empty list lets the adapter, onActivityResult and addAttachments work without null
        // checks.
        if (listAttachments == null)
            listAttachments = new ArrayList<>();

        gridAttachments = (GridView) view.findViewById(R.id.gridADAttahcments);
        addPhoto = (Button) view.findViewById(R.id.btnAAAddPhoto);
        addPicture = (Button) view.findViewById(R.id.btnAAAddPicture);
        continueProcess = (Button) view.findViewById(R.id.btnAAContinue);
        // The adapter holds the same list object, so appending to listAttachments plus
        // notifyDataSetChanged shows a new image.
        tableManager = new TableAttachmentsManager(getActivity(), listAttachments);
        gridAttachments.setAdapter(tableManager);
        gridAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        // Kept so the anonymous listeners can pass the fragment to TOOLS, which starts the camera
        // or gallery on its behalf.
        final Fragment attachments = this;


        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picked image comes back through onActivityResult with TOOLS.TAG_PHOTO_ID.
                TOOLS.capturePhoto(attachments, "imagename.jpg");
            }
        });
        addPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult with TOOLS.TAG_IMAGE_ID.
                TOOLS.galeryAction(attachments);
            }
        });

        continueProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAttachments();
            }
        });
        return view;
    }

    private void addAttachments() {
        // With no attachments at all, the user is asked to confirm moving on without images.
        if (listAttachments.size() > 0) {
            //send images to server and set to each entityContent
            ServerRequestObject[] requestObjects = new ServerRequestObject[listAttachments.size()];
            // Called from a click on the UI thread, so runOnUiThread runs the show at once and
            // dialog is set before the worker starts.
            showActivityDialog("Adjuntos", "Enviando adjuntos...");
            // i counts every attachment, stored or not, so request slot i always matches list
            // position i. Slots of stored attachments stay null.
            int i = 0;
            for (DataBaseObject dbObject : listAttachments) {
                // only attachments not yet stored on the server are sent
                if (listAttachments.get(i).content.get("ide").compareTo("0") == 0) {
                    dbObject.content.put("ide", "0");
                    dbObject.content.put("fkpkciningreso", entranceId);
                    dbObject.content.put("fkckadmtipoadjuntos", "1");
                    // Name is entranceId, then the formatted time, then the position. For entrance
                    // "15", time "093012" and i = 2 it gives "150930122.jpg". The position keeps
                    // names from the same second apart.
                    dbObject.content.put("desfilename", entranceId + TOOLS.getSystemDateWithFormat("hhmmss") + i + ".jpg");
                    dbObject.content.put("ext", "jpg");
                    dbObject.content.put("fkckadmusuarios", SESSION.USER_USUARIOS);
                    dbObject.content.put("fkusuario", "1");
                    ServerRequestObject requestObject = new ServerRequestObject();
                    requestObject.request = HTML.WSInsert(TABLES.TBL_SK_ADJUNTOS_INGRESO, dbObject.content);
                    requestObject.method = CONSTANTS.WS_METHOD_INSERT;
                    // The bitmap travels with the request; the local row stores only desfilename,
                    // and the image is written to that file after success.
                    requestObject.image = dbObject.image;
                    requestObject.table = TABLES.TBL_SK_ADJUNTOS_INGRESO;
                    requestObject.type = CONSTANTS.xmlTypes.INSERT;
                    requestObjects[i] = requestObject;
                }
                i++;
            }

            // The blocking get() runs on a separate thread so the UI can keep drawing the progress
            // dialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        ArrayList result = new ServerAsync().execute(requestObjects).get();
                        if (result != null) {
                            int index = 0;
                            String error = null;
                            // Results are matched to attachments by position, which assumes they
                            // come back in request order. A null entry leaves its attachment
                            // untouched, and so does a failed or refused send, whose error is
                            // shown. A non-null entry gets the server ide, is inserted locally
                            // and its image saved under desfilename.
                            for (Object object : result) {
                                // Only the last error seen is kept for the alert, but every
                                // successful entry is still stored.
                                if (object != null && ((InsertXMLParser) object).error != null) {
                                    error = ((InsertXMLParser) object).error;
                                } else if (object != null) {
                                    InsertXMLParser parserObject = (InsertXMLParser) object;
                                    // Takes the server-assigned ide from the first parsed row,
                                    // replacing "0" so the attachment is not sent again.
                                    listAttachments.get(index).content.put("ide", parserObject.result.get(0).content.get("ide"));
                                    DataBaseMethods.insertValues(TABLES.TBL_SK_ADJUNTOS_INGRESO, listAttachments.get(index).content);
                                    TOOLS.savePrivateImage(listAttachments.get(index).image, getContext(), listAttachments.get(index).content.get("desfilename"));
                                }
                                index++;
                            }
                            // The next screen is shown only when every attachment was sent; a
                            // failed one stays here with ide "0" and is sent again next time.
                            dismissActivityDialog();
                            if (error != null) {
                                showSucessAlert("Error", error);
                                // Returning here keeps the user on this screen, with failed
                                // attachments still marked ide "0".
                                return;
                            }
                            showSucessAlert("Exito", "Se enviaron tus adjuntos exitosamente");
                            showAddMoreFragment();

                        }
                    } catch (InterruptedException e) {
                        // Interruption or a failed execution ends the dialog and shows a generic
                        // error; no attachment was updated locally.
                        e.printStackTrace();
                        dismissActivityDialog();
                        showSucessAlert("Error", "No se pudieron enviar tus adjuntos");
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        dismissActivityDialog();
                        showSucessAlert("Error", "No se pudieron enviar tus adjuntos");
                    }
                }
            }).start();
        } else {
            // This is the only path that reaches showAddMoreFragment without any upload.
            showCompletedAlert();
        }
    }

    private void showCompletedAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Aceptar continues to the next step; Cancelar just closes the dialog and stays on this
        // screen.
        builder.setMessage("¿No ha adjuntado ninguna imagen, desea continuar?")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAddMoreFragment();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Posted to the UI thread so the dialog can be shown safely from any caller.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });

    }

    private void showAddMoreFragment() {
        // Without a patient, the user returns to the previous screen. With one, AddMoreInformation
        // for the same entrance replaces the content and is added to the back stack.
        if (patientId == null)
            getFragmentManager().popBackStack();
        else {
            FragmentManager fManager = getActivity().getSupportFragmentManager();
            fManager.beginTransaction().replace(R.id.content_navigation, AddMoreInformation.newInstance(entranceId)).addToBackStack(CONSTANTS.BACK_PATIENTS).commit();
        }
    }

    private void goMainView() {
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        fManager.beginTransaction().replace(R.id.content_navigation, PatientsFragment.newInstance("", "")).commit();
    }

    private void showActivityDialog(final String title, final String message) {
        // Posted to the UI thread because ProgressDialog must be created there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(AddAttachments.this.getContext(), title,
                        message, true);
            }
        });

    }

    private void dismissActivityDialog() {
        // Called from the worker thread, so the dismissal is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    private void showSucessAlert(final String title, final String message) {
        // Lets the worker thread show alerts; TOOLS.showAlert is given the host activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TOOLS.showAlert(getActivity(), title, message);
            }
        });
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Unlike a required listener, a missing one is only logged and mListener stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These request codes are the ones passed when starting the camera and the gallery.
        super.onActivityResult(requestCode, resultCode, data);
        // These request codes are the ones used when starting the camera and the gallery. Each new
        // image gets ide "0" so the next send uploads it.
        if (requestCode == TOOLS.TAG_PHOTO_ID) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    // Any exception here, including a failed photo read, is printed and no
                    // attachment is added.
                    Bitmap yourSelectedImage = TOOLS.getPhoto();
                    DataBaseObject attachmentData = new DataBaseObject();
                    attachmentData.content.put("ide", "0");
                    attachmentData.image = yourSelectedImage;
                    listAttachments.add(attachmentData);
                    tableManager.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == TOOLS.TAG_IMAGE_ID && resultCode == Activity.RESULT_OK) {
            // The gallery result reaches this point only with RESULT_OK; data then carries the
            // picked image's Uri.
            Uri selectedImageUri = data.getData();
            try {
                // The path is only printed. The bitmap is read through the content resolver from
                // the Uri itself, so a null path does not stop the image.
                String selectedImagePath = getPath(selectedImageUri);
                //use selectedImagePath
                System.out.println("Image Path : " + selectedImagePath);
                Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
                // Scaled to CONSTANTS.DEFAULT_IMAGE_SIZE before it joins the list and the later
                // upload.
                selectedImage = TOOLS.resizeBitmap(selectedImage, CONSTANTS.DEFAULT_IMAGE_SIZE);
                DataBaseObject attachmentData = new DataBaseObject();
                attachmentData.content.put("ide", "0");
                attachmentData.image = selectedImage;
                listAttachments.add(attachmentData);
                tableManager.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the DATA column of the first row that the query returns for the Uri, or null.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Asks for just the DATA column; the cursor is closed in the finally block on every
        // return.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        // Documents and cloud pickers may give no cursor or no DATA column: there is no path then
        if (cursor == null)
            return null;
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing column (index -1) or an empty cursor gives null rather than throwing.
            return column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The camera permission request. If granted, capture is retried with an empty file name;
            // if refused, the photo button is disabled.
            case TOOLS.MY_PERMISSIONS_REQUEST_READ_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TOOLS.capturePhoto(this, "");
                } else {
                    // After a refusal, the photo button stays disabled for the life of this view.
                    addPhoto.setEnabled(false);
                }
                break;
        }
    }

    /**
     * Interaction callback for activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
