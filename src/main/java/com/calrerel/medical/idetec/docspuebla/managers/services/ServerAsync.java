/*
 * Runs server calls off the main thread and turns each reply into a parser object. doInBackground
 * sends each ServerRequestObject through ServerManager.sendRequest and picks a parser from the
 * request's type. Results are added in request order: a parser for a normal reply, a bare
 * GeneralXMLParser with a Bitmap for file downloads, and null for a null request. An INSERT with
 * an image triggers a second upload call, and SELECT_DELETE may clear a local table before
 * parsing. When parsing throws, a parser of the same kind is still added, with error set to the
 * raw reply, so callers read the error instead of catching exceptions.
 */
package com.calrerel.medical.idetec.docspuebla.managers.services;

import android.os.AsyncTask;
import android.util.Log;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.InsertXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.LogInXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.SelectNoSaveXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.SelectXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.UpdatesXMLParser;

import java.util.ArrayList;

/**
 * publishProgress is never called, so the Integer progress type is unused.
 */
public class ServerAsync extends AsyncTask<ServerRequestObject, Integer, ArrayList> {
 	@Override
 	protected void onPreExecute() {
 		super.onPreExecute();
 	}

    @Override
	protected ArrayList doInBackground(ServerRequestObject... params) {
	    // Raw list whose entries belong to different parser classes, chosen by each request's
	    // type, so readers must cast each entry to match the request they sent.
	    ArrayList result = new ArrayList();
        for (ServerRequestObject server_operation : params) {

            if (server_operation == null) {
                Log.i(CONSTANTS.TAG_LOG_SERVER, "-----REQUEST-----\n NULL REQUEST \n-----END-----");
                // Placeholder that keeps result positions aligned with params.
                result.add(null);
                continue;
            }

            Log.i(CONSTANTS.TAG_LOG_SERVER, "-----REQUEST-----\n" + server_operation.request + "\n-----END-----");
            // Never returns null in the shown ServerManager. A failed connection yields a message
            // text, and other failures yield the exception text; either one later fails XML
            // parsing and lands in the catch below.
            String response = ServerManager.sendRequest(server_operation.request, server_operation.method, server_operation.image);
            try {
                // String equality check: file downloads skip XML parsing entirely.
                if (server_operation.method.compareTo(CONSTANTS.WS_METHOD_GET_FILE)==0){
                    GeneralXMLParser parser = new GeneralXMLParser();
                    // The reply is taken as an encoded image and decoded straight into a Bitmap.
                    parser.image = TOOLS.stringToBitMap(response);
                    result.add(parser);

                } else {
                    Log.i(CONSTANTS.TAG_LOG_SERVER, "-----RESPONSE-----\n");
                    // Splitting at each <datos> tag only breaks the reply into several log
                    // entries; the parsers below receive the whole string.
                    String[] sub_response = response.split("<datos>");
                    for (String part : sub_response) {
                        Log.i(CONSTANTS.TAG_LOG_SERVER, part);
                    }
                    Log.i(CONSTANTS.TAG_LOG_SERVER, "-----END-----");
                    switch (server_operation.type) {
                        case GENERAL: {
                            GeneralXMLParser parser = new GeneralXMLParser();
                            parser.read(response);
                            result.add(parser);
                            break;
                        }
                        case LOG_IN: {
                            LogInXMLParser parser = new LogInXMLParser();
                            parser.read(response);
                            result.add(parser);
                            break;
                        }
                        case UPDATES: {
                            // Besides its own fields, this parser also writes update flags and
                            // dates into SESSION while reading.
                            UpdatesXMLParser parser = new UpdatesXMLParser();
                            parser.read(response);
                            result.add(parser);
                            break;
                        }
                        case INSERT: {

                            InsertXMLParser parser = new InsertXMLParser();
                            parser.read(response);
                            result.add(parser);
                            // After the insert returns its new id in parser.ide, the image is sent
                            // in a separate request that names the stored file after that id and
                            // the table.
                            if (server_operation.image != null) {
                                if (server_operation.table == null){
                                    // A missing table is only logged; the upload is still sent
                                    // with a null table name.
                                    Log.e(CONSTANTS.ERROR_NO_IMPLEMENTED,"Table name must be provided on operation object to upload image");
                                }
                                ServerRequestObject request_image = new ServerRequestObject();
                                request_image.image = server_operation.image;
                                request_image.request = HTML.WSInsertImage(parser.ide, server_operation.table, "jpg");
                                request_image.type = CONSTANTS.xmlTypes.GENERAL;
                                request_image.method = CONSTANTS.WS_METHOD_UPLOAD_FILE;
                                // The upload response is not added, so the list still holds one
                                // entry for this request. A refused or failed upload becomes the
                                // insert's error, so the caller learns that the image was lost.
                                String uploaded = ServerManager.sendRequest(request_image.request, request_image.method, request_image.image);
                                // An insert that already failed keeps its own error rather than
                                // the upload's.
                                if (parser.error == null) {
                                    try {
                                        parser.error = new GeneralXMLParser().read(uploaded);
                                    } catch (Exception e) {
                                        parser.error = uploaded;
                                    }
                                }
                            }
                            break;
                        }
                        case SELECT: {
                            SelectXMLParser parserselect = new SelectXMLParser();
                            parserselect.read(response);
                            result.add(parserselect);
                            break;
                        }
                        case SELECT_DELETE: {
                            // Local rows are deleted only once the reply reads without an error, so
                            // an unreachable server or an error text keeps the offline data.
                            if (new SelectNoSaveXMLParser().read(response) == null)
                                DataBaseMethods.deleteAllValues(server_operation.table);
                            // A second parser reads the same reply to build the object that is
                            // returned.
                            SelectXMLParser parserselect = new SelectXMLParser();
                            parserselect.read(response);
                            result.add(parserselect);
                            break;
                        }
                        case SELECT_NOSAVE: {
                            SelectNoSaveXMLParser parserselectNoSave = new SelectNoSaveXMLParser();
                            parserselectNoSave.read(response);
                            result.add(parserselectNoSave);
                            break;
                        }
                        default: {
                            GeneralXMLParser parser = new GeneralXMLParser();
                            parser.read(response);
                            result.add(parser);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Usually reached when the reply is not XML, for example the connection message
                // from ServerManager.
                Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, e.toString());
                try {

                    if (server_operation.method.compareTo(CONSTANTS.WS_METHOD_GET_FILE)==0){
                        GeneralXMLParser parser = new GeneralXMLParser();
                        // For downloads the exception message is reported, because the reply here
                        // is image data rather than readable text.
                        parser.error = e.getMessage();
                        result.add(parser);
                    } else {
                        // SELECT_DELETE has no case here, so it falls to default and yields a
                        // GeneralXMLParser.
                        switch (server_operation.type) {
                            case GENERAL: {
                                GeneralXMLParser parser = new GeneralXMLParser();
                                parser.error = response;
                                result.add(parser);
                                break;
                            }
                            case LOG_IN: {
                                LogInXMLParser parser = new LogInXMLParser();
                                parser.error = response;
                                result.add(parser);
                                break;
                            }
                            case UPDATES: {
                                UpdatesXMLParser parser = new UpdatesXMLParser();
                                // Constructing this parser can itself throw SAXException, which
                                // lands in the inner catch below.
                                parser.error = response;
                                result.add(parser);
                                break;
                            }
                            case INSERT: {
                                InsertXMLParser parser = new InsertXMLParser();
                                parser.error = response;
                                result.add(parser);
                                break;
                            }
                            case SELECT: {
                                SelectXMLParser parserselect = new SelectXMLParser();
                                parserselect.error = response;
                                result.add(parserselect);
                                break;
                            }
                            case SELECT_NOSAVE: {
                                SelectNoSaveXMLParser parserselectNoSave = new SelectNoSaveXMLParser();
                                parserselectNoSave.error = response;
                                result.add(parserselectNoSave);
                                break;
                            }
                            default: {
                                GeneralXMLParser parser = new GeneralXMLParser();
                                parser.error = response;
                                result.add(parser);
                                break;
                            }
                        }
                    }
                } catch (Exception e2) {
                    // If even the fallback fails, nothing is added for this request, so later
                    // results shift one position relative to params.
                    Log.e(CONSTANTS.TAG_LOG_VIEW_ERROR, "Error muy extremo!!!: " + e2.toString());
                }
            }
            // Logs the full raw reply after every request, including image data for downloads.
            Log.i(CONSTANTS.TAG_LOG_SERVER, response);
        }

	    return result;
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		super.onPostExecute(result);
        // ArrayList.toString calls each parser's toString; a null entry prints as null.
        Log.d(CONSTANTS.TAG_LOG_SERVER, result.toString());
	}
}
