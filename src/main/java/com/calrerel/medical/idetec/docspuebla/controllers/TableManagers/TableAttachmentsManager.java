/*
 * Lists attachment images, finding each picture in three places in turn: the bitmap cached on the
 * DataBaseObject, a privately stored file named by desfilename, then the server. getView sets a
 * placeholder first and fills in whatever is already available. When only the server has the
 * picture, updateImage fetches it on a worker thread, saves it privately, caches it on the object
 * and calls updateCells. updateCells posts notifyDataSetChanged to the UI thread, so getView runs
 * again and finds the cached bitmap.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.parsers.GeneralXMLParser;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class TableAttachmentsManager extends BaseAdapter {

    /**_____________________________________________________________________________________________
     *                                  Private attributes
     */

    private Activity context;

    /**_____________________________________________________________________________________________
     *                                  Public attributes
     */

    public ArrayList<DataBaseObject> attachmentContent;

    /** __________________________________________________________________________________________**/

    /**_____________________________________________________________________________________________
     *
     *                      _____CLASS constructors____
     */

    public TableAttachmentsManager(Activity c, ArrayList<DataBaseObject> listAttachments) {

        this.context = c;
        this.attachmentContent = listAttachments;
    }
    /** __________________________________________________________________________________________**/


    /**_____________________________________________________________________________________________
     *
     *                         _____Table protocol anda methods____
     */


    @Override
    public int getCount() {
        // A null list reports zero rows.
        return attachmentContent != null ? attachmentContent.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the whole DataBaseObject, so callers also get its cached image.
        return attachmentContent.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View cellView, ViewGroup viewGroup) {
        View cell = cellView;

        if(cell == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.cell_attachment, viewGroup, false);
        }
        ImageView imgAttachment = (ImageView)cell.findViewById(R.id.imgAttachment);
        // The placeholder goes in first, so a recycled row never keeps an earlier attachment's
        // picture while this one loads.
        imgAttachment.setImageBitmap(TOOLS.bitmap(context.getResources(), R.drawable.ic_placeholder));

        final DataBaseObject element = attachmentContent.get(i);

        if (imgAttachment != null) {
            // A bitmap already cached on the record is shown without touching storage or the
            // network.
            if (element.image != null) {
                imgAttachment.setImageBitmap(element.image);
            }
            else {
                // A stored file is loaded, passed through TOOLS.resizeBitmap with 200, and cached
                // on the record, so later binds take the branch above.
                if (TOOLS.getPrivateImage(context, element.content.get("desfilename")) != null) {
                    element.image = TOOLS.resizeBitmap(TOOLS.getPrivateImage(context,element.content.get("desfilename")),200);
                    imgAttachment.setImageBitmap(element.image);
                }
                else {
                    // Nothing is stored locally, so the picture is requested from the server; the
                    // row keeps the placeholder until the refresh.
                    updateImage(element);
                }
            }
        }
        return cell;
    }


    /**_____________________________________________________________________________________________
     *
     *                      HELPERS
     ***/


    private void updateImage(final DataBaseObject element) {

        // The blocking get() below must stay off the UI thread, hence the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerRequestObject requestObject = new ServerRequestObject();
                    // Asks for the file of the attachment whose ide this record holds, from the
                    // entrance-attachments table.
                    requestObject.request = HTML.WSGetImage(TABLES.TBL_SK_ADJUNTOS_INGRESO, element.content.get("ide"));
                    requestObject.method = CONSTANTS.WS_METHOD_GET_FILE;
                    requestObject.type = CONSTANTS.xmlTypes.GENERAL;

                    ArrayList<Object> result = new ServerAsync().execute(requestObject).get();

                    // Saved under the same desfilename that getView checks, so later binds load it
                    // from private storage.
                    if (result != null) {
                        TOOLS.savePrivateImage(((GeneralXMLParser) result.get(0)).image,context,element.content.get("desfilename"));
                        // The bitmap is cached before updateCells, so the redraw takes the
                        // cached-image branch in getView.
                        element.image = ((GeneralXMLParser) result.get(0)).image;

                        updateCells();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void updateCells() {
        // Without an activity there is no UI thread to post to, and the refresh is skipped.
        if (context != null) {
            context.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");

                            // Runs on the UI thread, where adapter change notifications must be
                            // made.
                            notifyDataSetChanged();
                        }
                    });

        }
    }

}
