/*
 * Displays a single alert as three text views (title, body and date), all read from the fragment's
 * arguments. newInstance is the way to create it, since onCreateView expects the arguments that it
 * sets.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Alerts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;

/**
 * Shows one alert: its title, text and date.
 */
public class AlertDescription extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; both must use the same key for each
     * value.
     */
    private static final String ARG_TITULO = "titulo";
    private static final String ARG_ALERTA = "alerta";
    private static final String ARG_FECHA = "fecha";

    public AlertDescription() {
        // Required empty public constructor
    }

    /**
     * Keeping the values in the arguments Bundle rather than in fields lets them survive when
     * Android recreates the fragment through the empty constructor.
     */
    public static AlertDescription newInstance(String titulo, String alerta, String fecha) {
        AlertDescription fragment = new AlertDescription();
        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        args.putString(ARG_ALERTA, alerta);
        args.putString(ARG_FECHA, fecha);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_description, container, false);
        ((TextView) view.findViewById(R.id.txtADTitle)).setText(getArguments().getString(ARG_TITULO));
        ((TextView) view.findViewById(R.id.txtADAlert)).setText(getArguments().getString(ARG_ALERTA));
        ((TextView) view.findViewById(R.id.txtADDate)).setText(getArguments().getString(ARG_FECHA));
        return view;
    }
}
