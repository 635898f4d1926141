/*
 * Shows diagnostic records as cards with action type, date, description and patient name. The name
 * takes two lookups: the diagnostic's fkpkciningreso matches an admission's ide in listIngresos,
 * whose fkpkcinpacientes then matches a patient's ide in listPatients. When the admission is found
 * but the patient is not, getUserData asks the server for that patient on a worker thread, using
 * map so each id is requested only once. When the request returns, updateCells reloads
 * listPatients from the local database on the UI thread and redraws, so the name can appear on the
 * next bind.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.HTML;
import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerAsync;
import com.calrerel.medical.idetec.docspuebla.managers.services.ServerRequestObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TableDiagnostics extends BaseAdapter {

    /**_____________________________________________________________________________________________
     *                                  Private attributes
     */

    private Activity context;

    /**
     * Lookup lists for the patient name; updateCells replaces listPatients after a download.
     */
    private ArrayList<DataBaseObject> listPatients;
    private ArrayList<DataBaseObject> listIngresos;

    /**
     * Patient ids already requested. Entries are never removed, so each id is requested at most
     * once per adapter, even if the request fails.
     */
    private Map<String,String> map = new HashMap<String, String>();

    /** __________________________________________________________________________________________**/

    /**_____________________________________________________________________________________________
     *                                  Public attributes
     */

    public ArrayList<DataBaseObject> listDiagnostics;

    /** __________________________________________________________________________________________**/

    /**_____________________________________________________________________________________________
     *
     *                      _____CLASS constructors____
     */

    public TableDiagnostics(Activity c, ArrayList<DataBaseObject> listDiagnostics, ArrayList<DataBaseObject> listPatients,ArrayList<DataBaseObject> listIngresos) {

        this.context = c;
        this.listDiagnostics = listDiagnostics;
        this.listPatients = listPatients;
        this.listIngresos = listIngresos;
    }
    /** __________________________________________________________________________________________**/


    /**_____________________________________________________________________________________________
     *
     *                         _____Table protocol anda methods____
     */


    @Override
    public int getCount() {
        // A null list reports zero rows.
        return listDiagnostics != null ? listDiagnostics.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null rather than failing when no list was set.
        return listDiagnostics != null ? listDiagnostics.get(i) : null;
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
            cell = inflater.inflate(R.layout.cell_diagnostic_description, viewGroup, false);
        }

        TextView tipoAccion = (TextView)cell.findViewById(R.id.txtDDTipoAccion);
        TextView fecha = (TextView)cell.findViewById(R.id.txtDDFecha);
        TextView paciente = (TextView)cell.findViewById(R.id.txtDDPaciente);
        TextView description = (TextView)cell.findViewById(R.id.txtDDDetail);

        CardView card = (CardView)cell.findViewById(R.id.cardMore);
        // The type "2" gets the dark card and the label Tratamiento; every other value gets the
        // normal card and Traslado.
        if(listDiagnostics.get(i).content.get("fkckadmtipoaccion").compareTo("2") == 0) {
            card.setCardBackgroundColor(context.getResources().getColor(R.color.cardsDark));
        }
        else {
            card.setCardBackgroundColor(context.getResources().getColor(R.color.cards));
        }

        // Cleared first so a recycled row does not show the previous record's values.
        tipoAccion.setText("");
        description.setText("");

        if (tipoAccion != null) {
            tipoAccion.setText((listDiagnostics.get(i).content.get("fkckadmtipoaccion").compareTo("2") == 0 ? "Tratamiento" : "Traslado"));
        }
        if (description != null) {
            description.setText(listDiagnostics.get(i).content.get("desdiagnistico"));
        }
        if (fecha != null) {
            fecha.setText(listDiagnostics.get(i).content.get("fecha"));
        }
        if (paciente != null) {
            // Both lookup results are checked for null and for emptiness before use; only the
            // first match is read.
            ArrayList<DataBaseObject> tempIngreso = TOOLS.filterArray(listIngresos,listDiagnostics.get(i).content.get("fkpkciningreso"), "ide", true);
            ArrayList<DataBaseObject> tempResult = null;

            if (tempIngreso != null && tempIngreso.size() > 0) {
                // The patient lookup is tried only when an admission was found.
                tempResult = TOOLS.filterArray(listPatients, tempIngreso.get(0).content.get("fkpkcinpacientes"), "ide", true);
            }

            // A download starts only when the admission exists but its patient is missing from
            // listPatients; with no admission there is no patient id to ask for.
            if ((tempResult == null || tempResult.size() == 0) && tempIngreso != null && tempIngreso.size() > 0){
                getUserData(tempIngreso.get(0).content.get("fkpkcinpacientes"));
            }

            // A found patient shows nombre, paterno and materno joined by spaces; an admission
            // with a missing patient shows that patient id; with no admission the id part reads No
            // disponible.
            paciente.setText(tempResult != null && tempResult.size() > 0 ?
                    tempResult.get(0).content.get("nombre") + " " + tempResult.get(0).content.get("paterno") + " " + tempResult.get(0).content.get("materno") :
                    "Ide de usuario : " + ((tempIngreso != null && tempIngreso.size() > 0) ? tempIngreso.get(0).content.get("fkpkcinpacientes") : "No disponible")
            );

        }

        return cell;
    }


    private void getUserData(final String ide) {

        Log.i(CONSTANTS.TAG_LOG_BACKGROUND,"Downloading patient : " + ide);
        // A non-null entry means this id was already queued, so no second request is sent.
        if (map.get(ide) != null) {
            Log.i(CONSTANTS.TAG_LOG_MESSAGE, "Paciente ya en cola de descarga");
        }
        else {
            // The id is marked before the thread starts, so binds that happen during the download
            // do not queue it again.
            map.put(ide,"Downloading");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Quotes are doubled so the id cannot break out of the SQL literal
                        String safeIde = ide != null ? ide.replace("'", "''") : null;

                        ServerRequestObject requestObject = new ServerRequestObject();
                        requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_PK_PACIENTES,
                                " where ide = '"+safeIde+"'");

                        requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                        requestObject.type = CONSTANTS.xmlTypes.SELECT;

                        // Blocks this worker until the select completes; only whether the result
                        // is non-null matters, since updateCells reads from the local database.
                        ArrayList<Object> result = new ServerAsync().execute(requestObject).get();

                        if (result != null) {
                            updateCells();
                        }
                    }
                    catch (Exception ex) {
                        // Failures are only printed, and the id stays in map, so it is not
                        // requested again.
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void updateCells() {
        if (context != null) {
            context.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");
                            // listPatients becomes a fresh read of the local patients table,
                            // ordered by ide descending, before the redraw; this lets the lookup
                            // in getView find a newly available patient.
                            listPatients = DataBaseMethods.selectAllFrom(
                                    TABLES.TBL_PK_PACIENTES,
                                    TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES),
                                    "ide DESC");
                            notifyDataSetChanged();
                        }
                    });

        }
    }


}
