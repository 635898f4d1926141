/*
 * Parses a select response into one DataBaseObject per datos block and collects them in result
 * without passing them to the database. A tabla element sets tableName, which later cases check,
 * so it has to close before the blocks it governs. Element names are mapped to local column names,
 * true/false text becomes 1/0 in the default and diagnostico cases, and some fields are dropped
 * for certain tables. Names and values are lowercased first, so every stored value is lowercase.
 */
package com.calrerel.medical.idetec.docspuebla.managers.parsers;

import android.util.Log;

import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class SelectNoSaveXMLParser extends DefaultHandler {
    private String valor = "";
    private final XMLReader xr;

    public String error = null;
    public String ide = null;
    /**
     * Stays empty until a tabla tag closes, so fields that close earlier match none of the table
     * checks and are handled as for any other table.
     */
    private String tableName = "";

    public ArrayList<DataBaseObject> result = new ArrayList<>();

    /**
     * Receives any field that closes before the first datos start tag; this object is never added
     * to result.
     */
    DataBaseObject dataBaseObject = new DataBaseObject();

    public SelectNoSaveXMLParser() throws SAXException {
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        this.xr = XMLReaderFactory.createXMLReader();
        this.xr.setContentHandler(this);
        this.xr.setErrorHandler(this);
    }

    public String read(String XMLData) throws FileNotFoundException, IOException, SAXException {
        this.xr.parse(new InputSource(new StringReader(XMLData)));
        return error;
    }

    @Override
    public void startDocument() {
        Log.w("XML", "Start XML");
    }

    @Override
    public void endDocument() {
        Log.w("XML", "End XML");
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        valor = "";
        if(localName.toLowerCase().equals("datos")) dataBaseObject = new DataBaseObject();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        localName = localName.toLowerCase();
        valor = valor.toLowerCase();
        switch (localName) {
            case "datos": {
                // Added even when empty, unlike in SelectXMLParser, and the datos text itself is
                // not stored.
                result.add(dataBaseObject);
                // A closing wrapper after the last block writes into this spare object
                dataBaseObject = new DataBaseObject();
                break;
            }
            case "tabla": {
                // Maps the server view name to the local table name
                switch (valor){
                    // Each branch clears valor itself and returns, which skips the reset at the
                    // end, and tabla is never stored in content. An unknown name is kept as
                    // lowercased text, so a tabla of ABC gives tableName abc.
                    case TABLES.TBL_VIEW_DIAGNOSTICOS: tableName = TABLES.TBL_SK_DIAGNOSTICOS; valor = ""; return;
                    case TABLES.TBL_VIEW_INGRESO: tableName = TABLES.TBL_PK_INGRESOS; valor = ""; return;
                    case TABLES.TBL_VIEW_ALERTAS: tableName = TABLES.TBL_PK_ALERTAS; valor = ""; return;
                    default: tableName = valor; valor = ""; return;
                }
            }
            case "dolor_de_pecho": {
                // "no" gives "2" and any other text, empty included, gives "1", stored under
                // fkckadmdolorpecho.
                dataBaseObject.content.put("fkckadmdolorpecho", valor.compareTo("no") == 0 ? "2" : "1");
                break;
            }
            case "infarto_agudo_al_miocardio_previo": {
                // Only an exact "false" gives "0"; "true", empty or any other text gives "1".
                dataBaseObject.content.put("infartoagudo", valor.compareTo("false") == 0? "0" : "1");
                break;
            }
            case "error": {
                // The error text goes only to the field that read() returns, not into any row.
                error = valor;
                break;
            }
            case "folio": {
                // Alert rows also keep folio under its own name; every table gets the value as
                // ide.
                if(tableName.compareTo(TABLES.TBL_PK_ALERTAS) == 0){
                    dataBaseObject.content.put(localName.toLowerCase(), valor);
                }
                dataBaseObject.content.put("ide", valor);
                break;
            }
            case "fecha_de_ingreso": {
                dataBaseObject.content.put("fechaingreso", valor);
                break;
            }
            case "hora_de_ingreso": {
                dataBaseObject.content.put("horaingreso", valor);
                break;
            }
            case "fecha_inicio_sintomas": {
                dataBaseObject.content.put("fechainiciosintomas", valor);
                break;
            }
            case "hora_inicio_sintomas": {
                dataBaseObject.content.put("horainiciosintomas", valor);
                break;
            }
            case "tiempo_del_dolor": {
                dataBaseObject.content.put("tiempodolor", valor);
                break;
            }
            case "diagnostico": {
                // For the diagnostics table the text is stored unchanged under desdiagnistico;
                // elsewhere it gets the true/false to 1/0 conversion and is stored under
                // diagnostico.
                if(tableName.compareTo(TABLES.TBL_SK_DIAGNOSTICOS) == 0) {
                    dataBaseObject.content.put("desdiagnistico", valor);
                    break;
                }
                valor = valor.compareTo("false") == 0? "0" : valor;
                valor = valor.compareTo("true") == 0? "1" : valor;
                dataBaseObject.content.put(localName.toLowerCase(), valor);
                break;
            }
            case "shock_cardiogenico": {
                dataBaseObject.content.put("shockcardiogenico", valor);
                break;
            }
            case "unidad":
            case "compicacion":
            case "conducta_terapeutica":
            case "tipo_de_obesidad":
            case "fecha_act":
            case "registro":
            case "usuario":
            case "nombre":
            case "usuarios":
            case "tipo_de_accion":
                // These ten names are dropped for the ingresos and diagnosticos tables and kept
                // unconverted for any other table, including when no tabla has been seen yet.
                if(tableName.compareTo(TABLES.TBL_PK_INGRESOS) != 0 && tableName.compareTo(TABLES.TBL_SK_DIAGNOSTICOS) != 0) dataBaseObject.content.put(localName.toLowerCase(), valor);
                break;
            default: {
                // For example, "TRUE" was lowercased to "true" and is stored as "1"; "false"
                // becomes "0"; "yes" stays "yes".
                valor = valor.compareTo("false") == 0? "0" : valor;
                valor = valor.compareTo("true") == 0? "1" : valor;
                dataBaseObject.content.put(localName.toLowerCase(), valor);
                break;
            }
        }
        valor = "";
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        valor += new String(ch, start, length);
    }

    @Override
    public String toString() {
        String valueEntry = "";
        for (DataBaseObject dataBaseObject : result)
            valueEntry += dataBaseObject.toString() + "\n\n";
        return valueEntry;
    }
}
