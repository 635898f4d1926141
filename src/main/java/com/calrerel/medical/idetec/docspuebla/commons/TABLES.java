/*
 * Describes the local SQLite schema as a name-to-columns mapping and turns it into schema scripts.
 * getTableEntitiesRelation pairs ten table names with their column arrays; getCreationQuery and
 * getDeletionQuery both walk that map to emit one CREATE TABLE or DROP TABLE statement per table,
 * joined into one string. Column arrays never list ide; the creation script adds it as the primary
 * key and addIdeToEntity prepends it for callers that need the full column list. The view names
 * are not in the map, so no local table is made for them.
 */
package com.calrerel.medical.idetec.docspuebla.commons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to define all parameters and values needed to define al elements
 * in the local data base (SQLLite) in Android platform.
 */

public class TABLES {

    //SQL
    public static final int SQL_LITE_VERSION = 15;
    public static final String SQL_LITE_DB_NAME = "docsPuebla";

    // Database table
    public static final String TBL_CK_USUARIOS = "ckadmusuarios";
    public static final String TBL_CK_UNIDADES="ckadmunidades";
    public static final String TBL_PK_ALERTAS="pkadmalertas";
    public static final String TBL_PK_PACIENTES="pkcinpacientes";
    public static final String TBL_PK_INGRESOS="pkciningreso";
    public static final String TBL_SK_DIAGNOSTICOS="skcindiagnosticos";
    public static final String TBL_SK_ADJUNTOS_INGRESO="skcinadjuntosingreso";
    public static final String TBL_SK_SOLICITUDDIAGNOSTICO="skcinsolicituddiagnostico";
    public static final String TBL_SK_MASINFORMACION="skincmasinformacion";
    public static final String TBL_SK_TRASLADOS="skcintraslados";

    //VIEWS
    public static final String TBL_VIEW_ALERTAS="vw0000vistapkadmalertas";
    public static final String TBL_VIEW_DIAGNOSTICOS="vw0000vistaskcindiagnosticos";
    public static final String TBL_VIEW_ADJUNTOS_INGRESO="vw0000vistaskcinadjuntosingreso";
    public static final String TBL_VIEW_INFORMACION="vw0000vistaskincmasinformacion";
    public static final String TBL_VIEW_INGRESO="vw0000vistapkciningreso";
    public static final String TBL_VIEW_PACIENTES="vwpkcinpacientes_busqueda";

    /**
     * Column lists hold names only: getCreationQuery declares every one as TEXT, and the
     * fk-prefixed columns get no foreign key constraint, so references between tables are not
     * enforced locally.
     */
    public static final String[] ENTITIES_TBL_CK_USUARIOS = {
            "usuario",
            "password",
            "fkckadmperfiles",
            "fkckadmunidades",
            "nombre",
            "paterno",
            "materno",
            "calle",
            "exterior",
            "interior",
            "colonia",
            "cp",
            "fkckadmestados",
            "fkckadmmunicipios",
            "telefonofijo",
            "celular",
            "otro_telefono",
            "activa",
            "ext",
            "fkusuario",
            "feccap",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_CK_UNIDADES = {
            "numext",
            "fkckadmjurisdiccion",
            "registro",
            "colonia",
            "latitud",
            "fkckadmmunicipios",
            "resultado",
            "clues",
            "nombre",
            "localidad",
            "sip",
            "longitud",
            "fkckadmtipounidad",
            "fkckadmestados",
            "calle",
            "cp",
            "fkusuario",
            "feccap",
            "mareli",
    };

    /**
     * Includes fecha_act, the same name that HTML's date-filtered selects test as [Fecha_Act].
     */
    public static final String[] ENTITIES_TBL_PK_ALERTAS = {
            "folio",
            "fkckadmusuarios",
            "usuario",
            "titulo",
            "alerta",
            "fecha",
            "registro",
            "mareli",
            "fecha_act",
    };

    public static final String[] ENTITIES_TBL_PK_INGRESOS = {
            "fkpkcinpacientes",
            "fechaingreso",
            "horaingreso",
            "diabetes",
            "hipertension",
            "tabaquismo",
            "fkckadmtipoobesidad",
            "infartoagudo",
            "hipercolesterolemia",
            "shockcardiogenico",
            "sintomas",
            "fkckadmdolorpecho",
            "tiempodolor",
            "fechainiciosintomas",
            "horainiciosintomas",
            "fkckadmunidades",
            "fkckadmcondicionter",
            "fkckadmcomplicaciones",
            "fkckadmusuarios",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_PK_PACIENTES={
            "registro",
            "nombre",
            "paterno",
            "materno",
            "fkckadmsexo",
            "fechanacimiento",
            "desconocido",
            "fkckadmunidades",
            "fkckadmestadocivil",
            "ocupacion",
            "fkckadmescolaridad",
            "curp",
            "telefonofijo",
            "celular",
            "fkckadmderechohabiencia",
            "resultado",
            "fkckadmestadosnac",
            "calle",
            "exterior",
            "interior",
            "colonia",
            "cp",
            "fkckadmestados",
            "fkckadmmunicipios",
            "email",
            "ext",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_SK_ADJUNTOS_INGRESO={
            "fkpkciningreso",
            "fkckadmtipoadjuntos",
            "fkckadmusuarios",
            "desfilename",
            "ext",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_SK_DIAGNOSTICOS={
            "fkpkciningreso",
            "fkckadmusuarios",
            "desdiagnistico",
            "fkckadmtipoaccion",
            "fkckadmunidades",
            "fecha",
            "hora",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_SK_SOLICITUDDIAGNOSTICO={
            "fkpkciningreso",
            "fecha",
            "hora",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_SK_TRASLADOS={
            "fkpkciningreso",
            "fkckadmusuarios",
            "fecha",
            "hora",
            "otrostratamientos",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };

    public static final String[] ENTITIES_TBL_SK_MASINFORMACION={
            "fkpkciningreso",
            "fkckadmusuarios",
            "esrespuesta",
            "descripcion",
            "fecha",
            "hora",
            "feccap",
            "fkusuario",
            "sip",
            "mareli",
    };


    //Returns a copy of the entities with "ide" as the first element
    public static String[] addIdeToEntity(String[] Entity){
        // The result is one slot longer, with ide at index 0 and the input order kept from index
        // 1; e.g. {"folio","titulo"} becomes {"ide","folio","titulo"}, an empty array becomes
        // {"ide"}, and a null array throws NullPointerException at Entity.length.
        String[] finalEntitiesResult= new String[Entity.length+1];
        int i=1;
        finalEntitiesResult[0]="ide";
        for(String element : Entity){
            finalEntitiesResult[i]=element;
            i++;
        }

        return finalEntitiesResult;

    }



    private static Map<String, String[]> getTableEntitiesRelation(){
        // A fresh HashMap is built on every call, so iteration order, and hence statement order in
        // both scripts, is not fixed; the column arrays are stored by reference, not copied.
        Map<String, String[]> listRelation = new HashMap<String, String[]>();
        // Each table name is a key once; adding a pair here is enough for both scripts to include
        // that table.
        listRelation.put(TABLES.TBL_CK_USUARIOS, TABLES.ENTITIES_TBL_CK_USUARIOS);
        listRelation.put(TABLES.TBL_CK_UNIDADES, TABLES.ENTITIES_TBL_CK_UNIDADES);
        listRelation.put(TABLES.TBL_PK_ALERTAS, TABLES.ENTITIES_TBL_PK_ALERTAS);
        listRelation.put(TABLES.TBL_PK_INGRESOS, TABLES.ENTITIES_TBL_PK_INGRESOS);
        listRelation.put(TABLES.TBL_PK_PACIENTES, TABLES.ENTITIES_TBL_PK_PACIENTES);
        listRelation.put(TABLES.TBL_SK_TRASLADOS,TABLES.ENTITIES_TBL_SK_TRASLADOS);
        listRelation.put(TABLES.TBL_SK_DIAGNOSTICOS, TABLES.ENTITIES_TBL_SK_DIAGNOSTICOS);
        listRelation.put(TABLES.TBL_SK_MASINFORMACION, TABLES.ENTITIES_TBL_SK_MASINFORMACION);
        listRelation.put(TABLES.TBL_SK_ADJUNTOS_INGRESO, TABLES.ENTITIES_TBL_SK_ADJUNTOS_INGRESO);
        listRelation.put(TABLES.TBL_SK_SOLICITUDDIAGNOSTICO, TABLES.ENTITIES_TBL_SK_SOLICITUDDIAGNOSTICO);

        return listRelation;

    }


    public static String getCreationQuery(){



        Map<String, String[]> listRelation = getTableEntitiesRelation();
//Get all elements from the table using an iterator
        Iterator<Map.Entry<String, String[]>> it_Table = listRelation.entrySet().iterator();
        String finalQUERY="";
        while (it_Table.hasNext()) {
            String subQUERY="";
            Map.Entry<String, String[]> tableDetails = it_Table.next();
            String tableName=tableDetails.getKey();
            String[] tableEntities=tableDetails.getValue();
            // ide INTEGER PRIMARY KEY makes ide SQLite's rowid alias, so a row inserted without
            // ide receives one automatically.
            subQUERY+="CREATE TABLE "+tableName+" (ide INTEGER PRIMARY KEY,";
            // entitiesLength is the index of the last column: every earlier column is written with
            // a trailing comma and the last closes the statement, e.g. the seven
            // solicituddiagnostico columns give entitiesLength 6, loop indexes 0 to 5, then
            // "mareli TEXT);".
            int entitiesLength=tableEntities.length-1;
            for(int i=0;i<entitiesLength;i++) {
                subQUERY += tableEntities[i]+" TEXT,";
            }
            // An empty column array gives entitiesLength -1, which discards the partial statement,
            // so that table contributes only a blank line.
            if(entitiesLength>=0)
                subQUERY+=tableEntities[entitiesLength]+" TEXT);";
            else
                subQUERY="";

            finalQUERY+=subQUERY+"\n";

        }

        return finalQUERY;
    }

    //Generate the delete query from the table/entities map.
    public static String getDeletionQuery(){
        Map<String, String[]> listRelation = getTableEntitiesRelation();
//Get all elements from the table using an iterator
        Iterator<Map.Entry<String, String[]>> it_Table = listRelation.entrySet().iterator();
        String finalQUERY="";
        while (it_Table.hasNext()) {
            String subQUERY="";
            Map.Entry<String, String[]> tableDetails = it_Table.next();
            String tableName = tableDetails.getKey();
            // IF EXISTS keeps the script from failing when a table was never created; because it
            // walks the same map as getCreationQuery, it drops exactly the tables that script
            // creates, one statement per line.
            subQUERY+="DROP TABLE IF EXISTS "+tableName+";\n";

            finalQUERY+=subQUERY;

        }

        return finalQUERY;
    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE ckadmusuarios (" +
                    "ide INTEGER PRIMARY KEY," +
                    "tittle TEXT," +
                    "subtittle TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ckadmusuarios";


}
