/*
 * Shows the signed-in user's alerts from the local database in a grid and can refresh them from
 * the server. onCreateView reads the local rows and binds them to a TableAlertManager. While
 * SESSION.FLAG_UPDATES_ALERTAS is set, it also starts updateAlerts. That method asks the web
 * service for alerts since SESSION.OLD_DATE_ALERTAS on a worker thread, re-reads the local table
 * and hands the new list to the adapter on the UI thread. Tapping a row replaces the content area
 * with an AlertDescription for that alert.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Alerts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.TableManagers.TableAlertManager;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link Fragment} subclass.
 * <p/>
 * Use the {@link AlertFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlertFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; nothing in this class calls it.
     */
    private OnAlertFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private GridView listViewNoticias;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Rows the grid shows and the click handler indexes; the worker thread in updateAlerts
     * replaces it with a fresh read.
     */
    ArrayList<DataBaseObject> listAlerts;
    private TableAlertManager tableAlertManager;


    public AlertFragment() {

    }

    public static AlertFragment newInstance(String param1, String param2) {
        AlertFragment fragment = new AlertFragment();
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
        // Local rows whose fkckadmusuarios equals the session user, ordered by folio descending.
        listAlerts = DataBaseMethods.selectAll(TABLES.TBL_PK_ALERTAS, TABLES.ENTITIES_TBL_PK_ALERTAS, "fkckadmusuarios", SESSION.USER_USUARIOS, "folio DESC");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alert, container, false);
        listViewNoticias = (GridView) view.findViewById(R.id.listAlerts);
        // The adapter starts with this same list object; updatetableList later hands it the
        // replacement.
        tableAlertManager = new TableAlertManager(getActivity(), listAlerts);
        listViewNoticias.setAdapter(tableAlertManager);
        listViewNoticias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the fragment's own listAlerts, so a click maps to whatever
                // list the fragment holds at that moment.
                showDetailNewsFragment(listAlerts.get(i));
            }
        });
        // The server is queried only while this flag is set. A successful fetch clears it, so
        // later views of this fragment read local data only.
        if (SESSION.FLAG_UPDATES_ALERTAS) {

            updateAlerts();
        }
        return view;
    }


    private void updateAlerts() {
        // ServerAsync.get() blocks until the request finishes, so the wait happens on this thread
        // and not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filter = "";
                    // Only a profile equal to FILTER_USER_ID narrows the request to the session
                    // user; any other profile sends an empty filter.
                    if (SESSION.USER_PERFILES.compareTo(CONSTANTS.FILTER_USER_ID) == 0) {
                        filter = "and fkckadmusuarios = " + SESSION.USER_USUARIOS;
                    }

                    ServerRequestObject requestObject = new ServerRequestObject();
                    requestObject.request = HTML.WSSelectFromDateFiltered(TABLES.TBL_VIEW_ALERTAS, SESSION.OLD_DATE_ALERTAS, filter);
                    requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                    requestObject.type = CONSTANTS.xmlTypes.SELECT;

                    // execute the asyncronus method and wait for the data

                    ArrayList result = new ServerAsync().execute(requestObject).get();
                    // The result itself is only logged; the list is rebuilt from the local table.
                    // A null result keeps the flag and the stored date unchanged, so the next
                    // onCreateView tries again.
                    if (result != null) {

                        Log.i(CONSTANTS.TAG_LOG_SERVER, result.toString());
                        listAlerts = DataBaseMethods.selectAll(TABLES.TBL_PK_ALERTAS, TABLES.ENTITIES_TBL_PK_ALERTAS, "fkckadmusuarios", SESSION.USER_USUARIOS, "folio DESC");
                        // Stores the new sync date under the alerts tag and clears the flag after
                        // the fetch has succeeded.
                        TOOLS.saveDefaultWithTag(SESSION.NEW_DATE_ALERTAS, CONSTANTS.TAG_UPD_ALERTS);
                        SESSION.FLAG_UPDATES_ALERTAS = false;
                        updatetableList();
                        }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                            }).start();

        }

    public void updatetableList() {
        // A null activity means the fragment is detached; the update is skipped and the adapter
        // keeps its old list.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");
                    // The list is swapped and the adapter notified on the UI thread, because the
                    // adapter must only change there.
                    tableAlertManager.alertsContent = listAlerts;

                    tableAlertManager.notifyDataSetChanged();
                }
            });
        }
    }

    public void showDetailNewsFragment(DataBaseObject dataBaseObject) {
        FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
        // The alert's titulo, alerta and fecha become the detail screen's arguments. The
        // back-stack entry lets Back return to this grid.
        fragmentManager.replace(R.id.content_navigation, AlertDescription.newInstance(dataBaseObject.content.get("titulo"), dataBaseObject.content.get("alerta"), dataBaseObject.content.get("fecha"))).addToBackStack(CONSTANTS.BACK_NEWS).commit();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attach throw, so the fragment cannot
        // run without one.
        if (context instanceof OnAlertFragmentInteractionListener) {
            mListener = (OnAlertFragmentInteractionListener) context;
        } else {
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
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAlertFragmentInteractionListener {
        void OnAlertFragmentInteraction(Uri uri);
    }
}
