/*
 * Checks a server reply that lists tables with their latest change dates, and decides which local
 * tables must be refreshed. The constructor binds one XMLReader to this handler, and read feeds it
 * a string. SAX then calls startElement, characters and endElement for each element. In endElement
 * the gathered text is checked against five known element names, which set flags and dates on
 * SESSION. The same text is also stored under the element's lowercased name in one DataBaseObject,
 * and endDocument moves that object into result. The outcome is returned by read and also kept in
 * needsUpdates.
 */
package com.calrerel.medical.idetec.docspuebla.managers.parsers;

import android.util.Log;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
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

public class UpdatesXMLParser extends DefaultHandler {
    /**
     * One reader per instance, created in the constructor with this handler registered for both
     * content and errors.
     */
    private final XMLReader xr;
    /**
     * Text of the current element. characters can deliver it in several chunks, so it is appended
     * here and cleared at each tag.
     */
    private String valor = "";
    /**
     * Text of the last <error> element, or null when the reply has none; read returns it.
     */
    public String error = null;

    /**
     * True once any of the five tracked tables has no stored date or a newer date than the stored
     * one.
     */
    public boolean needsUpdates = false;

    ArrayList<DataBaseObject> result = new ArrayList<DataBaseObject>();
    DataBaseObject dataBaseObject = new DataBaseObject();

    public UpdatesXMLParser() throws SAXException
    {
        // Names the class that XMLReaderFactory.createXMLReader builds. This is a process-wide
        // system property, so it also applies to other factory calls.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        // create and remember new SAX parser
        xr = XMLReaderFactory.createXMLReader();
        xr.setContentHandler(this);
        // DefaultHandler ignores error and warning and rethrows fatalError, so only fatal errors
        // leave read as a SAXException.
        xr.setErrorHandler(this);
    }
    public String read(String XMLData) throws FileNotFoundException,
            IOException, SAXException
    {
        // Fields are not reset here, so a second call would add to the earlier flags and content.
        // ServerAsync builds a new instance for each reply.
        xr.parse(new InputSource(new StringReader(XMLData)));
        return error;
    }

    @Override
    public void startDocument()
    {
        Log.w("XML", "Start XML");
    }

    @Override
    public void endDocument()
    {
        Log.w("XML", "End XML");
        // Only a non-empty object is added, so result ends with zero or one entry.
        if(dataBaseObject != null)
        {
            if(dataBaseObject.content.size() > 0)
            {
                result.add(dataBaseObject);
            }
        }
    }

    @Override
    public void startElement(String uri, String name, String qName,
                             Attributes atts)
    {
        // Because valor is cleared here, an element with children keeps only the text after its
        // last child closed, often just whitespace.
        valor = "";
    }

    @Override
    public void endElement(String uri, String name, String qName)
    {
        // Uses the local name lowercased, so <SKAppIngreso> and <skappingreso> both reach the
        // first case.
        String nombreTabla = name.toLowerCase();

        switch (nombreTabla) {

            case "skappingreso": {
               // Date stored for this table, or null when none has been stored yet.
               String lastDate =  TOOLS.getValueTag(CONSTANTS.TAG_UPD_INGRESO);
                if(lastDate == null)
                {
                    // With no stored date the update is forced and OLD_DATE is left unset, since
                    // there is nothing to compare.
                    needsUpdates = true;
                    SESSION.FLAG_UPDATES_INGRESO = true;
                    SESSION.NEW_DATE_INGRESO = valor;
                }
                else {
                    // Flags the table only when the helper returns true for the stored and
                    // received dates. Otherwise SESSION is left untouched, so flags already set
                    // stay set.
                    if (TOOLS.compareDateABeforeDateB(lastDate, valor)) {
                        needsUpdates = true;
                        SESSION.FLAG_UPDATES_INGRESO = true;
                        SESSION.NEW_DATE_INGRESO = valor;
                        SESSION.OLD_DATE_INGRESO = lastDate;
                    }
                }
                break;
            }
            // The next four cases follow the same pattern, each with its own stored tag and
            // SESSION fields.
            case "tkappadjuntosingreso": {
                String lastDate = TOOLS.getValueTag(CONSTANTS.TAG_UPD_INGRESOS_ADJUNTOS);
                if(lastDate == null)
                {
                    needsUpdates = true;
                    SESSION.FLAG_UPDATES_INGRESOS_ADJUNTOS = true;
                    SESSION.NEW_DATE_INGRESOS_ADJUNTOS = valor;
                }
                else {

                    if (TOOLS.compareDateABeforeDateB(lastDate, valor)) {
                        needsUpdates = true;
                        SESSION.FLAG_UPDATES_INGRESOS_ADJUNTOS = true;
                        SESSION.NEW_DATE_INGRESOS_ADJUNTOS = valor;
                        SESSION.OLD_DATE_INGRESOS_ADJUNTOS = lastDate;
                    }
                }
                break;
            }
            case "skappalertas": {
                String lastDate = TOOLS.getValueTag(CONSTANTS.TAG_UPD_ALERTS);
                if(lastDate == null)
                {
                    needsUpdates = true;
                    SESSION.FLAG_UPDATES_ALERTAS = true;
                    SESSION.NEW_DATE_ALERTAS = valor;
                }
                else {


                    if (TOOLS.compareDateABeforeDateB(lastDate, valor)) {
                        needsUpdates = true;
                        SESSION.FLAG_UPDATES_ALERTAS = true;
                        SESSION.NEW_DATE_ALERTAS = valor;
                        SESSION.OLD_DATE_ALERTAS = lastDate;
                    }
                }
                break;
            }
            case "tkappmasinformacion": {
                String lastDate = TOOLS.getValueTag(CONSTANTS.TAG_UPD_INFORMACION);
                if(lastDate == null)
                {
                    needsUpdates = true;
                    SESSION.FLAG_UPDATES_INFORMACION = true;
                    SESSION.NEW_DATE_INFORMACION = valor;
                }
                else {
                    if (TOOLS.compareDateABeforeDateB(lastDate, valor)) {
                        needsUpdates = true;
                        SESSION.FLAG_UPDATES_INFORMACION = true;
                        SESSION.NEW_DATE_INFORMACION = valor;
                        SESSION.OLD_DATE_INFORMACION = lastDate;
                    }
                }
                break;
            }
            case "tkappdiagnosticos": {
                String lastDate = TOOLS.getValueTag(CONSTANTS.TAG_UPD_DIAGNOSTICOS);
                if(lastDate == null)
                {
                    needsUpdates = true;
                    SESSION.FLAG_UPDATES_DIAGNOSTICO = true;
                    SESSION.NEW_DATE_DIAGNOSTICO = valor;
                }
                else {
                    if (TOOLS.compareDateABeforeDateB(lastDate, valor)) {
                        needsUpdates = true;
                        SESSION.FLAG_UPDATES_DIAGNOSTICO = true;
                        SESSION.NEW_DATE_DIAGNOSTICO = valor;
                        SESSION.OLD_DATE_DIAGNOSTICO = lastDate;
                    }
                }
                break;
            }
            case "error": {
                // The error element is still stored in content below, like any other element.
                error = valor;
            }
        }
        // Every element is stored here under its lowercased name, tracked or not, wrappers
        // included.
        dataBaseObject.content.put(name.toLowerCase(), valor);
        valor = "";
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException
    {
        valor += new String(ch, start, length);
    }

    @Override
    public String toString()
    {
        // Joins each collected object's text with a blank line between entries; the result is
        // empty when nothing was collected.
        String aux = "";

        for(DataBaseObject valueEntry: result)
            aux += valueEntry.toString() +"\n\n";
        return aux;
    }
}
