/*
 * Adapts a list of alert records into rows that show the titulo, alerta and fecha values of each
 * record. getView reuses a recycled row when one is passed in, and otherwise inflates cell_alert.
 * It then fills each of the three text views it finds. The record list is a public field that
 * callers may replace before notifying the adapter.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

public class TableAlertManager extends BaseAdapter {

    /**_____________________________________________________________________________________________
     *                                  Private attributes
     */

    private Context context;

    /** __________________________________________________________________________________________**/

    /**_____________________________________________________________________________________________
     *                                  Public attributes
     */

    public ArrayList<DataBaseObject> alertsContent;

    /** __________________________________________________________________________________________**/



    /**_____________________________________________________________________________________________
     *                                  View Holder Pattern
     */
    private class ViewHolder {
        /**
         * Holds a row's title and subtitle views, found by id.
         */
        TextView itemName, itemDescription;
        public ViewHolder(View v){
            itemName = (TextView)v.findViewById(R.id.textAlertTitle);
            itemDescription = (TextView)v.findViewById(R.id.textAlertSubtitle);
        }
    }
    /** __________________________________________________________________________________________**/


    /**_____________________________________________________________________________________________
     *
     *                      _____CLASS constructors____
     */

    public TableAlertManager(Context c,ArrayList<DataBaseObject> content) {
        this.context = c;
        // The caller's list object itself is kept, so the caller's later changes show after
        // notifyDataSetChanged.
        this.alertsContent = content;
    }
    /** __________________________________________________________________________________________**/


    /**_____________________________________________________________________________________________
     *
     *                         _____Table protocol anda methods____
     */


    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter can be built before any data arrives.
        return alertsContent != null ? alertsContent.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Hands back the record's map, not the DataBaseObject.
        return alertsContent.get(i).content;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than records.
        return i;
    }

    @Override
    public View getView(final int i, View cellView, ViewGroup viewGroup) {
        View cell = cellView;

        // A row is inflated only when no recycled one is passed in.
        if(cell == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.cell_alert, viewGroup, false);
        }

        // Any of these views may be absent from cell_alert; the null checks below skip a missing
        // one instead of failing.
        TextView txtTitulo = (TextView)cell.findViewById(R.id.textAlertTitle);
        TextView txtAlerta = (TextView)cell.findViewById(R.id.textAlertSubtitle);
        TextView txtFecha = (TextView)cell.findViewById(R.id.textAlertDate);

        if (txtTitulo != null) {
            // Every field is set on each bind, so a recycled row does not keep the previous
            // alert's text.
            txtTitulo.setText(alertsContent.get(i).content.get("titulo"));
        }
        if (txtAlerta != null) {
            txtAlerta.setText(alertsContent.get(i).content.get("alerta"));
        }
        if (txtFecha != null) {
            txtFecha.setText(alertsContent.get(i).content.get("fecha"));
        }

        return cell;
    }



}
