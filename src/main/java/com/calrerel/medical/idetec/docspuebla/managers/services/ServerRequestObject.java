package com.calrerel.medical.idetec.docspuebla.managers.services;

import android.graphics.Bitmap;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;

/**
 * Clase para hacer la peticion
 */
public class ServerRequestObject {
	/** Metodo del servicio web que se quiere consumir*/
	public String method;
	/** Contenido de la peticion (request)*/
	public String request;
	/** Tipo de parseo de resultado */
	public CONSTANTS.xmlTypes type = CONSTANTS.xmlTypes.GENERAL;
    /**
     * Optional image. For INSERT it triggers a second upload request after the insert succeeds.
     */
    public Bitmap image = null;
    /**
     * Needed for INSERT with an image, and for SELECT_DELETE, which clears this local table before
     * saving.
     */
    public String table = null;
}
