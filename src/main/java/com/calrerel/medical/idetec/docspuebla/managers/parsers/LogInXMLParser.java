/*
 * Parses a login response. A c start tag opens a new DataBaseObject, most closing tags store their
 * text in it under the lowercased name, and four user tags are written into static SESSION fields
 * instead. The error text is both stored and copied to the public field that read() returns. Each
 * c replaces the current object and endDocument adds only the object current at the end, so result
 * holds at most one object: the last c block, and only when it has entries.
 */
package com.calrerel.medical.idetec.docspuebla.managers.parsers;

import android.util.Log;

import com.calrerel.medical.idetec.docspuebla.commons.SESSION;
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

public class LogInXMLParser extends DefaultHandler {
    private String valor = "";
    private final XMLReader xr;

    public String error = null;
    public String ide = "";
    public boolean allowAccess = true;

    ArrayList<DataBaseObject> result = new ArrayList<>();
    /**
     * Null until the first c start tag; a stored element that closes before that makes content.put
     * run on null.
     */
    DataBaseObject dataBaseObject;

    public LogInXMLParser() throws SAXException {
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
        if(dataBaseObject != null && dataBaseObject.content.size() > 0) result.add(dataBaseObject);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // This match is case-sensitive while endElement lowercases, so only a lowercase c tag
        // starts a new object.
        if(localName.compareTo("c") == 0) dataBaseObject = new DataBaseObject();
        valor = "";
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        switch (localName.toLowerCase()){
            case "c":{
                // Because valor is cleared at each child's end tag, the c entry holds only the
                // text after the block's last child.
                dataBaseObject.content.put(localName.toLowerCase(), valor);
                break;
            }
            case "error": {
                dataBaseObject.content.put(localName.toLowerCase(), valor);
                error = valor;
                break;
            }
            case "fkckadmusuarios": {
                // These four values go to SESSION rather than into content, so other code reads
                // them from there after read() returns.
                SESSION.USER_USUARIOS = valor;
                break;
            }
            case "fkckadmperfiles": {
                SESSION.USER_PERFILES = valor;
                break;
            }
            case "fkckadmunidades": {
                SESSION.USER_UNIDADES = valor;
                break;
            }
            case "desunidades": {
                SESSION.USER_DESUNIDADES = valor;
                break;
            }
            default: {
                dataBaseObject.content.put(localName.toLowerCase(), valor);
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
