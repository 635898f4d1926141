/*
 * Parses an insert response into one shared DataBaseObject and stores each element's text under
 * its lowercased name, except error, which goes only to the public error field. The ide text is
 * both stored and copied to the field unchanged. endDocument adds the object to result only when
 * it holds at least one entry, and read() returns the error text.
 */
package com.calrerel.medical.idetec.docspuebla.managers.parsers;

import android.util.Log;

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

public class InsertXMLParser extends DefaultHandler {
    private String valor = "";
    private final XMLReader xr;

    public String error = null;
    public String ide = null;

    public ArrayList<DataBaseObject> result = new ArrayList<>();

    /**
     * Created once with the parser, so repeated read() calls keep writing into, and re-adding, the
     * same object.
     */
    DataBaseObject dataBaseObject = new DataBaseObject();

    public InsertXMLParser() throws SAXException {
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
        // A response that holds only an error tag leaves content empty, so result stays empty.
        if(dataBaseObject != null && dataBaseObject.content.size() > 0) result.add(dataBaseObject);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        valor = "";
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        switch (localName.toLowerCase()) {
            case "ide": {
                dataBaseObject.content.put(localName.toLowerCase(), valor);
                // Kept unchanged, including "0", unlike the ide handling in GeneralXMLParser.
                ide = valor;
                break;
            }
            case "error": {
                error = valor;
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
        // SAX can deliver one text node across several calls, so the pieces are appended until the
        // next tag resets valor.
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
