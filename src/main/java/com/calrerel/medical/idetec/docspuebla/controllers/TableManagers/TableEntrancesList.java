/*
 * Binds a list of entrance records to list cells that show the admission date, time, pain duration
 * and symptoms, plus the patient's name and age and the unit's name. Patient and unit details come
 * from the in-memory lists given to the constructor. When a row's patient or unit is not found
 * there, a background thread requests it from the web service. Once a non-null result comes back,
 * updateCells reloads both lists from the local database on the UI thread and redraws the rows.
 * The shared map records which ids have already been requested, so each id is fetched at most once
 * per adapter.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.app.Activity;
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

public class TableEntrancesList extends BaseAdapter
{

    /**
     * Used both to inflate cells and to run refreshes on the UI thread; updateCells skips the
     * refresh when it is null.
     */
    private Activity context;
    public ArrayList<DataBaseObject> listEntrances;
    private ArrayList<DataBaseObject> listPatients;
    private ArrayList<DataBaseObject> listUnidades;
    /**
     * Keys are the ids already queued for download: a patient ide as is, and a unit ide with "u"
     * appended, so both kinds share one map without clashing. Entries are never removed, so this
     * adapter does not request an id again, even when its first request threw or returned null.
     */
    private Map<String,String> map = new HashMap<>();

    public TableEntrancesList(Activity context, ArrayList<DataBaseObject> listEntrances, ArrayList<DataBaseObject> listPatients, ArrayList<DataBaseObject> listUnidades)
    {
        this.context = context;
        this.listEntrances = listEntrances;
        this.listPatients = listPatients;
        this.listUnidades = listUnidades;
    }

    @Override
    public int getCount() {
        return listEntrances != null ? listEntrances.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listEntrances != null ? listEntrances.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Reuses the recycled view when the list hands one back; each text field found below is
        // set on every call, so no text from an earlier row stays on screen.
        View cell = convertView;

        if(cell == null)
            cell = LayoutInflater.from(context).inflate( R.layout.cell_entrance, parent, false);

        TextView process = (TextView) cell.findViewById(R.id.txtPatientDiagnosticProcess);
        TextView date = (TextView) cell.findViewById(R.id.txtPatientDiagnosticDate);
        TextView comments = (TextView) cell.findViewById(R.id.txtPatientDiagnosticComments);
        TextView patientAgeName = (TextView) cell.findViewById(R.id.lblPatientAgeName);
        TextView unitName = (TextView) cell.findViewById(R.id.lblUnitName);

        // Fields are read from the entrance's content map by column name; a missing key prints as
        // "null" in the concatenated text.
        if(process != null)
            process.setText("Ingreso: " + listEntrances.get(position).content.get("fechaingreso"));

        if(date != null)
            date.setText(listEntrances.get(position).content.get("horaingreso"));

        if(comments != null)
            comments.setText("Dolor por "+listEntrances.get(position).content.get("tiempodolor")+" minutos : "+listEntrances.get(position).content.get("sintomas"));

        if(patientAgeName != null)
        {
            // Looks up this entrance's patient by the "ide" field through filterArray. A null or
            // empty result means listPatients does not hold it yet, which starts a background
            // download and shows a temporary label.
            ArrayList<DataBaseObject> tempResult = TOOLS.filterArray(listPatients, listEntrances.get(position).content.get("fkpkcinpacientes"), "ide", true);
            if (tempResult == null || tempResult.size() == 0) {
                getUserData(listEntrances.get(position).content.get("fkpkcinpacientes"));
            }

            // With a match, the label reads nombre, paterno and materno followed by the age, as in
            // "nombre paterno materno | 34 años". Without one, it shows the raw patient id until
            // updateCells redraws the rows.
            patientAgeName.setText((tempResult != null && tempResult.size() > 0 ) ?
                    tempResult.get(0).content.get("nombre")+" "+tempResult.get(0).content.get("paterno")+" "+tempResult.get(0).content.get("materno")+" | "+calculateAgeFromDate(tempResult.get(0).content.get("fechanacimiento"))+" a\u00f1os"
                    :
                    "Ide de usuario : "+((listEntrances != null && listEntrances.size() > 0) ? listEntrances.get(position).content.get("fkpkcinpacientes") : "No disponible") );
        }

        if(unitName != null)
        {
            // Uses the same lookup and fallback as the patient label, matching the entrance's unit
            // id against listUnidades.
            ArrayList<DataBaseObject> tempResult = TOOLS.filterArray(listUnidades, listEntrances.get(position).content.get("fkckadmunidades"), "ide", true);
            if (tempResult == null || tempResult.size() == 0) {
                getUnitData(listEntrances.get(position).content.get("fkckadmunidades"));
            }

            unitName.setText((tempResult != null && tempResult.size() > 0 ) ?
                    "Unidad : "+ tempResult.get(0).content.get("nombre")
                    :
                    "Unidad : "+listEntrances.get(position).content.get("fkckadmunidades") );
        }

        return cell;
    }

    /**
     * Downloads the patient with the given ide in the background,
     * unless it is already queued, and refreshes the cells when
     * the download returns a result.
     *
     * @param ide of the patient who is required to download and update
     */
    private void getUserData(final String ide)
    {
        Log.i(CONSTANTS.TAG_LOG_BACKGROUND,"Downloading patient : "+ide);

        // getView runs again on every scroll and redraw, so this check stops the same missing
        // patient from starting a new thread each time.
        if(map.get(ide) != null)
            Log.i(CONSTANTS.TAG_LOG_MESSAGE, "Paciente ya en cola de descarga");
        else
        {
            // The id is marked before the thread starts, so a getView call made during the
            // download already sees it as queued.
            map.put(ide, "Downloading");
            // The request is awaited with get(), so it runs on its own thread and the wait does
            // not block the UI thread that calls getView.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ServerRequestObject requestObject = new ServerRequestObject();
                        // Single quotes in the id are doubled so the value stays inside the quoted
                        // literal of the where clause.
                        requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_PK_PACIENTES, " where ide = '"+String.valueOf(ide).replace("'", "''")+"'");
                        requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                        requestObject.type = CONSTANTS.xmlTypes.SELECT;

                        // Waits on this worker thread for the request's result. Only a non-null
                        // result triggers the refresh; any exception is printed and dropped, and
                        // the id stays marked as queued.
                        ArrayList<DataBaseObject> result = new ServerAsync().execute(requestObject).get();
                        if(result != null)
                            updateCells();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }).start();
        }
    }

    /**
     * Downloads the unit information with the given ide in the
     * background, unless it is already queued, and refreshes the
     * cells when the download returns a result.
     *
     * @param unitIde of the unit information who is required to download and update
     */
    private void getUnitData(final String unitIde)
    {
        Log.i(CONSTANTS.TAG_LOG_BACKGROUND,"Downloading unit : "+unitIde);

        if(map.get(unitIde+"u") != null)
            Log.i(CONSTANTS.TAG_LOG_MESSAGE, "Unidad ya en cola de descarga");
        else
        {
            // Only the presence of the suffixed key matters; the stored value is never read.
            map.put(unitIde+"u",unitIde);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ServerRequestObject requestObject = new ServerRequestObject();
                        // Quotes are doubled here just as in the patient query.
                        requestObject.request = HTML.WSSelectQUERY(TABLES.TBL_CK_UNIDADES, " where ide = '"+String.valueOf(unitIde).replace("'", "''")+"'");
                        requestObject.method = CONSTANTS.WS_METHOD_SELECT;
                        requestObject.type = CONSTANTS.xmlTypes.SELECT;

                        ArrayList<DataBaseObject> result = new ServerAsync().execute(requestObject).get();
                        if(result != null)
                            updateCells();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }).start();
        }
    }

    /**
     * Re-reads every patient and unit from the local database instead of using the downloaded
     * list, then rebinds all visible rows. Rows whose patient or unit now exists in those tables
     * switch from the raw id to the full label.
     */
    private void updateCells()
    {
        if(context != null) {
            // The lists are replaced and notifyDataSetChanged is called on the UI thread, because
            // getView reads these same fields there.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(CONSTANTS.TAG_LOG_UI_UPDATES, "Loading alert results");
                    listPatients = DataBaseMethods.selectAllFrom(TABLES.TBL_PK_PACIENTES, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_PK_PACIENTES), "ide DESC");
                    listUnidades = DataBaseMethods.selectAllFrom(TABLES.TBL_CK_UNIDADES, TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_CK_UNIDADES), "ide DESC");
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Method that allows to calculate the age a patient given a date
     * and formatting.
     *
     * @param fullDate is the format date (dd/mm/yyyy) from the patient
     * @return the age of the patient
     */
    private String calculateAgeFromDate(final String fullDate)
    {
        // Stays "N/A" unless the date splits into at least three parts that parse as numbers. A
        // null date or a non-numeric part throws, and the empty catch keeps "N/A".
        String age = "N/A";

        try
        {
            // Parts are taken as day, month and year by index 0, 1 and 2; any parts after the
            // third are ignored.
            String[] splitDate = fullDate.split("/");
            if(splitDate.length >= 3)
            {
                int currentYear = Integer.parseInt(TOOLS.getSystemDateWithFormat("yyyy"));
                int patientYear = Integer.parseInt(splitDate[2]);
                // One year less while this year's birthday is still to come: born 17/05/1990
                // gives "34" from 17/05/2024 and "33" the day before.
                boolean birthdayToCome = TOOLS.getSystemDateWithFormat("MMdd").compareTo(
                        String.format("%02d%02d", Integer.parseInt(splitDate[1]), Integer.parseInt(splitDate[0]))) < 0;
                age = ""+(currentYear - patientYear - (birthdayToCome ? 1 : 0));
            }
            else
                age = "N/A";
        }
        catch(Exception ex) {}

        return age;
    }
}
