/*
 * Binds patient search results to single-line cells showing the name, both surnames and the CURP.
 * getItem returns a record's content map rather than the DataBaseObject, so callers get column
 * values keyed by name. getCount treats a null list as empty.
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
import java.util.Map;

public class TableSearchPatientManager extends BaseAdapter
{
    private Context context;
    public ArrayList<DataBaseObject> listPatients;

    public TableSearchPatientManager(Context context, ArrayList<DataBaseObject> listPatients)
    {
        this.context = context;
        this.listPatients = listPatients;
    }

    @Override
    public int getCount() {
        return listPatients != null ? listPatients.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's column map, not the record that holds it.
        return listPatients.get(position).content;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View cell = convertView;

        if(cell == null)
            cell = LayoutInflater.from(context).inflate(R.layout.cell_search_patient, parent, false);

        TextView name = (TextView) cell.findViewById(R.id.celltxtSPName);

        // Each row prints as "nombre paterno materno curp", with a missing column shown as "null".
        Map<String,String> content = listPatients.get(position).content;
        if(name != null)
            name.setText(content.get("nombre")+" "+content.get("paterno")+" "+content.get("materno")+" "+content.get("curp"));

        return cell;
    }

    // View lookup cache
    private class ViewHolder
    {
        TextView itemName;
        TextView itemDescription;

        /**
         * Looks up the title and subtitle text views in the given cell once, so they can be kept
         * alongside that cell.
         */
        public ViewHolder(View view)
        {
            itemName = (TextView) view.findViewById(R.id.textAlertTitle);
            itemDescription = (TextView) view.findViewById(R.id.textAlertSubtitle);
        }
    }

}
