/*
 * Builds the XML bodies sent to the web service by concatenating tags around the caller's values,
 * with no parser or schema involved. Most builders wrap a table name, an operacion of 1 and a
 * datos section inside a registro element; the device IMEI comes from TOOLS and the user ids from
 * SESSION. Only the login user and password and the WSInsert values pass through
 * TextUtils.htmlEncode; every other argument, and every map key used as a tag name, is inserted as
 * given.
 */
package com.calrerel.medical.idetec.docspuebla.commons;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

public class HTML {
    public static String WSCheckApp(){
        String HTML="<imei>" + TOOLS.getIMEI() + "</imei>";
        return HTML;
    }

    public static String WSLogIn(String user,String pass,String gcm){
        // Typed text is escaped so that markup in it stays text
        String HTML="<registro><user>"+TextUtils.htmlEncode(user)+"</user>";
        HTML+="<pass>"+TextUtils.htmlEncode(pass)+"</pass>";
        HTML+="<idd>"+gcm+"</idd>";
        HTML+="<imei>" + TOOLS.getIMEI() + "</imei>";
        HTML+="</registro>";

        return HTML;

    }

    //Create an insert without a table
    public static String WSInsertNoTable(Map<String, String> HASH)
    {
        String HTML="<registro>";

        // Map entries become sibling elements in the map's own iteration order; an empty map gives
        // "<registro></registro>" and a null value is appended as the text "null".
        Iterator<Map.Entry<String, String>> it_Table = HASH.entrySet().iterator();
        while (it_Table.hasNext()) {
            Map.Entry<String, String> pair = it_Table.next();
            HTML+="<"+pair.getKey()+">";
            HTML+=pair.getValue();
            HTML+="</"+pair.getKey()+">";
        }
        HTML+="</registro>";
        return HTML;
    }

    //Create a insert to a specific table
    public static String WSInsert(String tabla,Map<String, String> HASH)
    {
        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        HTML+="<datos>";

        Iterator<Map.Entry<String, String>> it_Table = HASH.entrySet().iterator();
        while (it_Table.hasNext()) {
            Map.Entry<String, String> pair = it_Table.next();
            HTML+="<"+pair.getKey()+">";
            // String.valueOf turns a null value into "null" before escaping; e.g. {nombre=A&B}
            // with table t yields
            // <registro><tabla>t</tabla><operacion>1</operacion><datos><nombre>A&amp;B</nombre></datos></registro>.
            HTML+=TextUtils.htmlEncode(String.valueOf(pair.getValue()));
            HTML+="</"+pair.getKey()+">";
        }
        HTML+="</datos></registro>";
        return HTML;
    }

        public static String WSInsertImage(String argIDE,String argTabla,String argExt)
    {
        String HTML="<registro>";

        // The key field is fixed to ide and the user to 1; only the index, table and extension
        // vary per call.
        HTML+="<campo>ide</campo>";
        HTML+="<indice>"+argIDE+"</indice>";
        HTML+="<tabla>"+argTabla+"</tabla>";
        HTML+="<fkckadmusuario>1</fkckadmusuario>";

        HTML+="<ext>"+argExt+"</ext>";


        HTML+="</registro>";
        return HTML;
    }

    //Create a Select to a specific table
    public static String WSSelect(String tabla,String ide)
    {
        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        // The id becomes the right side of a where clause on folio, so ide "12" yields "where
        // folio = 12".
        HTML+="<datos>where folio = "+ide+"</datos></registro>";
        return HTML;
    }

    public static String WSGetImage(String tabla,String ide)
    {
        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<indice>"+ide+"</indice>";
        HTML+="</registro>";
        return HTML;
    }

    public static String WSSelectQUERY(String tabla,String QUERY)
    {
        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        // QUERY is placed inside datos exactly as given, so the caller supplies the whole clause.
        HTML+="<datos>"+QUERY+"</datos></registro>";
        return HTML;
    }

    public static String WSSelectToDate(String tabla,String ToDate)
    {
        String finalDate=ToDate;

        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        // Unlike the from-date builders, a null ToDate is not replaced and ends up as the text
        // 'null' in the clause.
        HTML+="<datos> where [Fecha_Act] <= convert(datetime,'"+finalDate+"',102)</datos></registro>";
        return HTML;
    }

    public static String WSSelectFromDate(String tabla,String FromDate)
    {
        String finalDate=FromDate;
        // A null date falls back to CONSTANTS.TAG_UPD_INITIAL_DATE, so a first request covers
        // every row updated since that start date.
        if( FromDate==null)
            finalDate=CONSTANTS.TAG_UPD_INITIAL_DATE;

        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        HTML+="<datos> where [Fecha_Act] >= convert(datetime,'"+finalDate+"',102)</datos></registro>";
        return HTML;
    }

    public static String WSSelectFromDateFiltered(String tabla,String FromDate,String Condition)
    {
        String finalDate=FromDate;
        if( FromDate==null)
            finalDate=CONSTANTS.TAG_UPD_INITIAL_DATE;

        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        // Condition follows the date test after a single space, so it must bring its own
        // connector, e.g. "and fkckadmunidades = 3".
        HTML+="<datos> where [Fecha_Act] >= convert(datetime,'"+finalDate+"',102) "+Condition+"</datos></registro>";
        return HTML;
    }

    public static String WSSelectFromDateLimit(String tabla,String FromDate,String Limit)
    {
        String finalDate=FromDate;
        if( FromDate==null)
            finalDate=CONSTANTS.TAG_UPD_INITIAL_DATE;

        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        // Limit is appended the same way, after the date test and one space.
        HTML+="<datos> where [Fecha_Act] >= convert(datetime,'"+finalDate+"',102) "+Limit+"</datos></registro>";
        return HTML;
    }


    public static String WSSelectFromDateToDate(String tabla,String FromDate,String ToDate)
    {

        String HTML;

        // With no start date this reduces to the upper-bound-only query of WSSelectToDate instead
        // of using the initial-date fallback.
        if (FromDate==null) {
            HTML=WSSelectToDate(tabla,ToDate);
        }
        else {
            HTML = "<registro><tabla>" + tabla + "</tabla>";
            HTML += "<operacion>1</operacion>";
            HTML += "<datos> where [Fecha_Act] >= convert(datetime,'" + FromDate + "',102) and [Fecha_Act] <= convert(datetime,'" + ToDate + "',102)</datos></registro>";
        }

        return HTML;
    }

    public static String WSGetListUpdates(){
        // The SESSION fields start as null, so building this before they are set sends the text
        // "null" in each id element.
        String HTML="<registro><IDD>" + TOOLS.getIMEI() + "</IDD>";
        HTML+="<fkckadmusuarios>" + SESSION.USER_USUARIOS + "</fkckadmusuarios>";
        HTML+="<fkckadmperfiles>" + SESSION.USER_PERFILES + "</fkckadmperfiles>";
        HTML+="<fkckadmunidades>" + SESSION.USER_UNIDADES + "</fkckadmunidades>";
        HTML+="</registro>";

        return HTML;

    }


    public static String WSDEMO(String tabla,Map<String, String> HASH)
    {
        String HTML="<registro><tabla>"+tabla+"</tabla>";
        HTML+="<operacion>1</operacion>";
        HTML+="<datos>";

        Iterator<Map.Entry<String, String>> it_Table = HASH.entrySet().iterator();
        while (it_Table.hasNext()) {
            Map.Entry<String, String> pair = it_Table.next();
            HTML+="<"+pair.getKey()+">";
            // Same layout as WSInsert, but values are appended without escaping.
            HTML+=pair.getValue();
            HTML+="</"+pair.getKey()+">";
        }
        HTML+="</datos></registro>";
        return HTML;
    }


}
