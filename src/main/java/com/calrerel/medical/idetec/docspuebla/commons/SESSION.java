/*
 * Holds process-wide mutable state for the signed-in user and for update tracking: identity fields
 * start as null until assigned, and each of five sections (alertas, ingreso, diagnóstico, ingresos
 * adjuntos, información) has a flag starting false plus a new and an old date string.
 * HTML.WSGetListUpdates reads the usuarios, perfiles and unidades fields, so they must be filled
 * before that request is built.
 */
package com.calrerel.medical.idetec.docspuebla.commons;

public class SESSION {


    public static String USER_USUARIOS=null;

    public static String USER_PERFILES=null;
    public static String USER_UNIDADES=null;
    public static String USER_DESUNIDADES=null;
    public static String USER_EMAIL=null;

    public static Boolean FLAG_UPDATES_ALERTAS=false;
    public static Boolean FLAG_UPDATES_INGRESO=false;
    public static Boolean FLAG_UPDATES_DIAGNOSTICO=false;
    public static Boolean FLAG_UPDATES_INGRESOS_ADJUNTOS=false;
    public static Boolean FLAG_UPDATES_INFORMACION=false;


    public static String NEW_DATE_ALERTAS=null;
    public static String NEW_DATE_INGRESO=null;
    public static String NEW_DATE_DIAGNOSTICO=null;
    public static String NEW_DATE_INGRESOS_ADJUNTOS=null;
    public static String NEW_DATE_INFORMACION=null;

    public static String OLD_DATE_ALERTAS=null;
    public static String OLD_DATE_INGRESO=null;
    public static String OLD_DATE_DIAGNOSTICO=null;
    public static String OLD_DATE_INGRESOS_ADJUNTOS=null;
    public static String OLD_DATE_INFORMACION=null;


}
