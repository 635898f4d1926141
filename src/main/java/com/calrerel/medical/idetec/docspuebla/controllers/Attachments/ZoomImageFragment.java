/*
 * Loads one privately stored image by the name it was given and shows it in an ImageView. It falls
 * back to a placeholder drawable when there is no name or when nothing could be loaded.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.Attachments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;

/**
 * Shows one attachment, stored privately under its desfilename, as large as the screen allows.
 */
public class ZoomImageFragment extends Fragment {

    /**
     * Stored under this key by newInstance and read back in onCreateView.
     */
    private static final String ARG_SRC = "src";

    public ZoomImageFragment() {
        // Required empty public constructor
    }

    public static ZoomImageFragment newInstance(String src) {
        ZoomImageFragment fragment = new ZoomImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SRC, src);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zoom_image, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.imgZoom);
        String src = getArguments().getString(ARG_SRC);
        // A null name skips the lookup entirely; otherwise TOOLS.getPrivateImage is asked with the
        // fragment's context. A null bitmap from either path leads to the placeholder below.
        Bitmap bitmap = src == null ? null : TOOLS.getPrivateImage(getContext(), src);
        if (bitmap != null)
            image.setImageBitmap(bitmap);
        else
            image.setImageResource(R.drawable.ic_placeholder);
        return view;
    }
}
