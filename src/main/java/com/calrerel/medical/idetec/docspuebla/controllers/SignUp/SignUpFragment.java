/*
 * Collects an account form, packs its fields into a key-value record, sends it to the server as an
 * insert into the users table, and reports the outcome in an alert. onCreateView binds each form
 * widget and wires the button to signUpACTION, so signUpACTION can only run after the view exists.
 * signUpACTION builds the record on the calling thread. A worker thread then blocks on the server
 * task and posts a success or error alert to the UI thread; on success the fragment removes
 * itself. The host activity must implement OnFragmentSignUpListener, or onAttach throws.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.SignUp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.InsertXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SignUpFragment.OnFragmentSignUpListener} interface
 * to handle interaction events.
 * Use the {@link SignUpFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignUpFragment extends Fragment {

    /**
     * Bound in onCreateView; its click starts the sign-up request.
     */
    private Button signUpButton;

    /**
     * Form inputs read by signUpACTION; they stay null until onCreateView has run.
     */
    private TextView name, fathersName, mothersName, street, indoorNumber, outdoorNumber, downtown, postalcode, homephone, cellphone, othercontactphone, mail, password, password2, txtCLUES;
    /**
     * Of the two, only municipality is read; its selected position becomes the municipality key in
     * signUpACTION.
     */
    private Spinner country,municipality;

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same constant for a value
     * to come back out.
     */
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    /**
     * Copied from the arguments in onCreate; both stay null when the fragment was built without
     * arguments.
     */
    private String mParam2;

    /**
     * Set in onAttach from the host context and cleared in onDetach, so it is non-null only while
     * attached.
     */
    private OnFragmentSignUpListener mListener;

    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SignUpFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static SignUpFragment newInstance(String param1, String param2) {
        // Values go into the arguments Bundle rather than fields, so they survive the framework
        // recreating the fragment through the empty constructor.
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was made with the empty constructor directly,
        // which leaves both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewSignUp = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Sets the host activity's title every time the view is created.
        getActivity().setTitle("Crear cuenta");

        // A missing id gives null here, and signUpACTION would then throw when it reads that
        // field.
        name = (TextView)viewSignUp.findViewById(R.id.txtSUName);
        fathersName = (TextView)viewSignUp.findViewById(R.id.txtSUFatherName);
        mothersName = (TextView)viewSignUp.findViewById(R.id.txtSUMotherName);

        street = (TextView)viewSignUp.findViewById(R.id.txtSUStreet);
        indoorNumber = (TextView)viewSignUp.findViewById(R.id.txtSUInteriorNumber);
        outdoorNumber = (TextView)viewSignUp.findViewById(R.id.txtSUExteriorNumber);
        downtown = (TextView)viewSignUp.findViewById(R.id.txtSUDowntown);
        country = (Spinner)viewSignUp.findViewById(R.id.spinnerSUCountry);
        municipality = (Spinner)viewSignUp.findViewById(R.id.spinnerSUMunicipality);
        postalcode = (TextView)viewSignUp.findViewById(R.id.txtSUPostalCode);

        homephone = (TextView)viewSignUp.findViewById(R.id.txtSULocalNumber);
        cellphone = (TextView)viewSignUp.findViewById(R.id.txtSUCellphone);
        othercontactphone = (TextView)viewSignUp.findViewById(R.id.txtSUExtraPhoneNumber);

        mail = (TextView)viewSignUp.findViewById(R.id.txtSUEmail);
        password = (TextView)viewSignUp.findViewById(R.id.txtSUPassword);
        password2 = (TextView)viewSignUp.findViewById(R.id.txtSUPassword2);
        txtCLUES = (TextView)viewSignUp.findViewById(R.id.txtSUCLUES);

        signUpButton = (Button) viewSignUp.findViewById(R.id.btnSUSignUp);

        // The click handler only delegates; signUpACTION moves the network wait off the UI thread.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpACTION();
            }
        });


        return viewSignUp;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards only while attached; after onDetach the listener is null and the call does
        // nothing.
        if (mListener != null) {
            mListener.onFragmentSignUpInteraction(uri);
        }
    }

    public void closeFragment() {
        // Removes this fragment through the host's support fragment manager; getActivity must be
        // non-null, so this only works while attached.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Builds the insert record from the form, then runs the server round trip on a new thread so
     * the blocking get() never runs on the UI thread.
     */
    private void signUpACTION() {
        // Field values are read here, before the worker starts, so the request reflects the form
        // at the moment of the click.
        final DataBaseObject object = new DataBaseObject();

        // Keys are the server column names. Several of them below are sent as fixed literals
        // rather than form input.
        object.content.put("ide", "0");
        // The e-mail field is sent as the user name.
        object.content.put("usuario", mail.getText().toString());
        object.content.put("password", password.getText().toString());
        object.content.put("nombre", name.getText().toString());
        object.content.put("paterno", fathersName.getText().toString());
        object.content.put("materno", mothersName.getText().toString());

        object.content.put("calle", street.getText().toString());
        object.content.put("exterior", outdoorNumber.getText().toString());
        object.content.put("interior", indoorNumber.getText().toString());

        object.content.put("colonia",downtown.getText().toString());

        object.content.put("telefonofijo",homephone.getText().toString());
        object.content.put("celular",cellphone.getText().toString());
        object.content.put("otro_telefono",othercontactphone.getText().toString());

        object.content.put("cp",postalcode.getText().toString());
        // These keys take literal values exactly as written, whatever the form holds.
        object.content.put("activa","0");
        object.content.put("fkckadmperfiles","5");
        // The CLUES text box supplies the unit key verbatim.
        object.content.put("fkckadmunidades",txtCLUES.getText().toString());
        object.content.put("fkckadmestados","22");
        // Position 0 sends "1"; any other position p sends p+1569, so position 3 sends "1572".
        object.content.put("fkckadmmunicipios",(municipality.getSelectedItemPosition() == 0 ? "1" : (""+(municipality.getSelectedItemPosition()+1569))));
        object.content.put("fkusuario","1");

        final ServerRequestObject requestObject = new ServerRequestObject();
        // HTML.WSInsert turns the table name and record into the request body; method and type
        // select the web call, and the cast below expects an InsertXMLParser back.
        requestObject.request = HTML.WSInsert(TABLES.TBL_CK_USUARIOS,object.content);
        requestObject.method = CONSTANTS.WS_METHOD_INSERT;
        requestObject.type = CONSTANTS.xmlTypes.INSERT;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> result;

                try {
                    // Runs on the worker thread, before the request is sent.
                    TOOLS.hideKeyboard(getActivity());
                    // execute starts the async task and get() blocks this worker until it
                    // finishes; interruption or task failure goes to the catch blocks, which only
                    // print the trace.
                    result = new ServerAsync().execute(requestObject).get();
                    // Back closes the screen while the request runs: there is nothing left to tell
                    final Activity activity = getActivity();
                    if (activity == null)
                        return;

                    // Only the first element of the result list is inspected.
                    final InsertXMLParser xmlParser = (InsertXMLParser)result.get(0);

                    // Three outcomes: no parser gives the generic failure alert; an id with no
                    // error is success; otherwise the server's error text is shown when present,
                    // else the generic message.
                    if (xmlParser == null) {
                        Looper.prepare();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TOOLS.showAlert(activity, "Error", "No se pudo registrar");
                            }
                        });

                    }
                    else if (xmlParser.ide != null && xmlParser.error == null) {
                        Looper.prepare();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TOOLS.showAlert(activity, "Exito", "Tu usuario se ha creado correctamente");
                            }
                        });

                        // Success is the only path that removes the fragment.
                        closeFragment();
                    }
                    else {
                        Looper.prepare();
                        if (xmlParser.error != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // xmlParser is final so this UI-thread runnable can read its
                                    // error text.
                                    TOOLS.showAlert(activity, "Error", xmlParser.error);
                                }
                            });
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TOOLS.showAlert(activity, "Error", "No se pudo registrar");
                                }
                            });
                        }
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so mListener is never silently missing while the fragment is
        // attached.
        if (context instanceof OnFragmentSignUpListener) {
            mListener = (OnFragmentSignUpListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentSignUpListener {
        // TODO: Update argument type and name
        void onFragmentSignUpInteraction(Uri uri);
    }
}
