/*
 * Adapts a list of DataBaseObject records into card rows, each showing the record's descripcion
 * text. getView reuses a recycled row when one is passed in, and otherwise inflates cell_more. It
 * then tints the card from the record's esrespuesta value. The list is a public field, so callers
 * may replace or change it and then notify the adapter.
 */
package com.calrerel.medical.idetec.docspuebla.controllers.TableManagers;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrerel.medical.idetec.docspuebla.R;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import java.util.ArrayList;

public class TableAddMoreToEntrance extends BaseAdapter{

    /**_____________________________________________________________________________________________
     *                                  Private attributes
     */

    private Context context;

    /** __________________________________________________________________________________________**/

    /**_____________________________________________________________________________________________
     *                                  Public attributes
     */

    public ArrayList<DataBaseObject> addMoreContent;

    /** __________________________________________________________________________________________**/



    /**_____________________________________________________________________________________________
     *                                  View Holder Pattern
     */
    private class ViewHolder {
        /**
         * Looks up a row's title and subtitle views by id.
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

    public TableAddMoreToEntrance(Context c,ArrayList<DataBaseObject> content) {
        this.context = c;
        // The caller's list object itself is kept, so the caller's later edits show after the next
        // notifyDataSetChanged.
        this.addMoreContent = content;
    }
    /** __________________________________________________________________________________________**/


    /**_____________________________________________________________________________________________
     *
     *                         _____Table protocol anda methods____
     */


    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter can be built before any data arrives.
        return addMoreContent != null ? addMoreContent.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the record's key-value map rather than the DataBaseObject.
        return addMoreContent.get(i).content;
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so an id follows the position rather than the record
        // if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int i, View cellView, ViewGroup viewGroup) {
        View cell = cellView;

        // A recycled row is reused as is; the color and text set below overwrite what it showed
        // before.
        if(cell == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.cell_more, viewGroup, false);
        }

        CardView card = (CardView)cell.findViewById(R.id.cardMore);
        // Only the exact string "1" selects the dark card color, and any other value selects the
        // normal one; the esrespuesta key must be present, because compareTo is called on the
        // looked-up value.
        if(addMoreContent.get(i).content.get("esrespuesta").compareTo("1") == 0) {
            card.setCardBackgroundColor(context.getResources().getColor(R.color.cardsDark));
        }
        else {
            card.setCardBackgroundColor(context.getResources().getColor(R.color.cards));
        }

        TextView txtDetail = (TextView)cell.findViewById(R.id.txtMODetails);
        // Leaves the text alone if the layout has no such view.
        if (txtDetail != null) {
            txtDetail.setText(addMoreContent.get(i).content.get("descripcion"));
        }

        return cell;
    }



}
