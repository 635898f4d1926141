/*
 * Binds patient records to cells showing the full name, the birth date, and either the landline
 * number or a notice that the patient's data is still pending. getCount treats a null
 * patientsContent as empty, so the list then asks for no rows and getItem and getView are not
 * reached. The field is public, so code holding the adapter can read or replace the list directly.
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

public class TablePatientsManager extends BaseAdapter
{

    private Context context;
    public ArrayList<DataBaseObject> patientsContent;

    public TablePatientsManager(Context context, ArrayList<DataBaseObject> listPatients)
    {
        this.context = context;
        this.patientsContent = listPatients;
    }

    @Override
    public int getCount() {
        return patientsContent != null ? patientsContent.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return patientsContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View cell = convertView;

        if(cell == null)
            cell = LayoutInflater.from(context).inflate( R.layout.cell_patients, parent, false);

        TextView name = (TextView) cell.findViewById(R.id.txtPatientDiagnosticDate);
        TextView date = (TextView) cell.findViewById(R.id.textPatientDate);
        TextView comments = (TextView) cell.findViewById(R.id.textPatientComments);
        // Column values are looked up by name in this row's content map.
        Map<String,String> patient = patientsContent.get(position).content;

        if(name != null)
            name.setText(patient.get("nombre")+" "+patient.get("paterno")+" "+patient.get("materno"));

        if(date != null)
            date.setText(patient.get("fechanacimiento"));

        if(comments != null)
            comments.setText(patient.get("desconocido").compareTo("1") == 0 ? "Datos completos pendientes" : patient.get("telefonofijo"));

        return cell;
    }
}
