package com.calrerel.medical.idetec.docspuebla.managers.database;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a local table or of a server answer: its columns by name and, for attachments, the
 * image that goes with it.
 */
public class DataBaseObject {

    public Map<String, String> content = new HashMap<>();
    public Bitmap image;

    @Override
    public String toString() {
        return content.toString();
    }
}
