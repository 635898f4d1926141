/*
 * Gathers the app's shared constants: web-service address and call names, storage tag keys, log
 * tags, back-stack names and a time pattern. getServerUrl is the only method; it prefers a URL
 * saved under TAG_DEFAULT_URL through TOOLS and otherwise returns WS_DEFAULT_URL. Many fields are
 * public static but not final, so any code can reassign them at run time.
 */
package com.calrerel.medical.idetec.docspuebla.commons;

/**
 * Clase para definir todas las constantes que se usarán en este proyecto.
 * Información útil:  WS, Tags, etc.
 */

public class CONSTANTS {

    public static String WS_DEFAULT_URL="https://203.0.113.10/wsci/serviceapp.asmx";
    public static String TAG_DEFAULT_URL ="TAG_DEFAULT_URL";
    public static String WS_METHOD_CHECK_APP="chekapp";

    public static String WS_METHOD_LOG_IN="login";

    public static String WS_METHOD_PIN_APP="pinapp";
    /**
     * Insert, update and delete all carry this same call name, so the call name alone cannot tell
     * the three operations apart.
     */
    public static String WS_METHOD_INSERT="m0001";
    public static String WS_METHOD_UPDATE="m0001";
    public static String WS_METHOD_DELETE="m0001";
    public static String WS_METHOD_UPLOAD_FILE="m0002";
    public static String WS_METHOD_SELECT="m0005";
    public static String WS_METHOD_GET_FILE="m0006";
    public static String WS_METHOD_GET_UPDATES="m0007";

    //Uses the stored URL tag, falling back to the default URL
    public static String getServerUrl(){
        String ServiceUrl= TOOLS.getValueTag(TAG_DEFAULT_URL);
        // Only a null result triggers the fallback; an empty stored string is returned as it is.
        if (ServiceUrl==null)
            ServiceUrl= CONSTANTS.WS_DEFAULT_URL;

        return ServiceUrl;
    }


    public static int DEFAULT_IMAGE_SIZE=900;


    public static String FILTER_USER_ID="5";

    //ERRORS
    public static final String ERROR_NO_IMPLEMENTED="ERROR_NO_IMPLEMENTED";


    //VARIABLES PARA DEFINICIONES DE WS
    public static final String NAMESPACE = "ssep";
    public static final String SOAPACTION = "ssep/";


    //TAGS
    public static final String TOKEN_USERNAME = "TOKEN_USERNAME";
    public static final String TOKEN_APP_GCM_ID = "GCM_ID";

    public static final String TOKEN_URL_SERVICES = "URL_SERVICES";

    public static final String TOKEN_USER_DEFAULTS = "TOKENUSERDEFAULTS";


    public static final String TAG_UPD_ALERTS = "UPD_ALERTS";
    public static final String TAG_UPD_INGRESO = "UPD_INGRESO";
    public static final String TAG_UPD_DIAGNOSTICOS = "UPD_DIAGNOSTICOS";
    public static final String TAG_UPD_INGRESOS_ADJUNTOS = "UPD_INGRESOS_ADJUNTOS";
    public static final String TAG_UPD_INFORMACION = "UPD_INFORMACION";
    /**
     * Start date used by HTML's from-date builders when no earlier date is supplied, so a first
     * request asks for every row changed since this moment.
     */
    public static final String TAG_UPD_INITIAL_DATE = "2017-01-01 00:00:00";

    //REGEX
    public static final String TIME24HOURS_PATTERN =
            "([01]?[0-9]|2[0-3]):[0-5][0-9]";

    /**
     * 4 * 60 * 1000 = 240000, which is four minutes when read as milliseconds.
     */
    public static final long LOCATION_UPDATE_TIME = 4 * 60 * 1000;


    public enum xmlTypes {
        GENERAL, LOG_IN, UPDATES, INSERT, SELECT, SELECT_NOSAVE, SELECT_DELETE;

    }
    public static final String SUPER_ADMIN_USER = "adminadmin";
    public static final String SUPER_ADMIN_PASSWORD = "YOUR_SUPER_ADMIN_PASSWORD";

    public static final String BACK_NEWS= "backstackNews";
    public static final String BACK_SIGN_UP= "backstackLoIn";
    public static final String BACK_DIAGNOSTICS= "backDiagnostics";
    public static final String BACK_PATIENTS= "backPatients";
    public static final String BACK_ENTRANCES= "backEntrances";

    //GENERAL TAG LOGS
    public static final String TAG_LOG_UI_UPDATES = "UI UPDATES";
    public static final String TAG_LOG_GCM = "GCM";
    public static final String TAG_LOG_BACKGROUND = "BACKGROUND";
    public static final String TAG_LOG_VIEW_ERROR = "ERROR";
    public static final String TAG_LOG_SERVER = "SERVER_LOG";
    public static final String TAG_LOG_VIEW_OBJECT = "OBJECT";
    public static final String TAG_LOG_MESSAGE = "MESSAGE";


}
