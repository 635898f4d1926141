/*
 * Binds one patient's entrance records to cells showing the admission date, time, pain duration,
 * symptoms and a notes label, with a blank first row drawn taller and transparent. The constructor
 * inserts a null placeholder at index 0 of the caller's own list. Every count and position
 * therefore includes that row, and entry n of the original list appears at position n+1.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

public class TablePatientEntranceList extends BaseAdapter
{

    private Context context;
    private ArrayList<DataBaseObject> listEntrances;

    public TablePatientEntranceList(Context context, ArrayList<DataBaseObject> listEntrances)
    {
        this.context = context;
        this.listEntrances = listEntrances;

        // The list passed in is changed in place; a null list stays null, and getCount then
        // returns 0.
        if(listEntrances != null)
            this.listEntrances.add(0,null);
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View cell = convertView;

        if(cell == null)
        {
            cell = LayoutInflater.from(context).inflate( R.layout.cell_patient_entrances, parent, false);
        }

        // Both branches set the height and colour because a recycled header cell can come back for
        // a data row, and the reverse.
        if(position == 0)
        {
            cell.setMinimumHeight(350);
            cell.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            cell.setMinimumHeight(110);
            cell.setBackgroundColor(Color.WHITE);
        }

        TextView process = (TextView) cell.findViewById(R.id.txtPatientDiagnosticProcess);
        TextView date = (TextView) cell.findViewById(R.id.txtPatientDiagnosticDate);
        TextView comments = (TextView) cell.findViewById(R.id.txtPatientDiagnosticComments);
        TextView notas = (TextView) cell.findViewById(R.id.lblPatientDiagnosticNote);

        // Position 0 holds null, so each field is blanked there instead of reading a content map;
        // blanking also clears text left in a recycled cell.
        if(process != null)
            process.setText(position == 0 ? "" : "Ingreso: " + listEntrances.get(position).content.get("fechaingreso"));

        if(date != null)
            date.setText(position == 0 ? "" : listEntrances.get(position).content.get("horaingreso"));

        if(comments != null)
            comments.setText(position == 0 ? "" : "Dolor por "+listEntrances.get(position).content.get("tiempodolor")+" y : "+listEntrances.get(position).content.get("sintomas"));

        if(notas != null)
            notas.setText(position == 0 ? "" : "Notas:");

        return cell;
    }



}
