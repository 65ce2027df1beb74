/*
 * Fills a list with command pairs, showing each pair's name as the pattern and its value as the
 * replacement. Rows are recycled through a ViewHolder kept in the view's tag, so the child views
 * are looked up only once per row view.
 */
package com.dorbero.transcriber.gui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.models.ValuePair;

public class CommandsAdapter extends ArrayAdapter<ValuePair> {
    Activity context;
    ValuePair[] datos;

    public CommandsAdapter(Activity context,ValuePair[] datos) {
        super(context, R.layout.rowlist_commands,datos);
        this.context = context;
        this.datos = datos;
    }

    /**
     * Because getView is overridden, rows are inflated from rowlist_dlgcommands. The layout passed
     * to the super constructor is not inflated here.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolder holder;
        if(item==null) {
            LayoutInflater inflater = context.getLayoutInflater();
            item = inflater.inflate(R.layout.rowlist_dlgcommands, parent, false);
            holder = new ViewHolder();
            holder.lbPatron = item.findViewById(R.id.tbPatron);
            holder.lbReemplazo  = item.findViewById(R.id.tbReemplazo);
            item.setTag(holder);
        } else {
            //el view ya estaba creado, solo le reasignamos los valores
            holder = (ViewHolder) item.getTag();
        }

        // Reads the array given to the constructor directly, indexed by list position.
        holder.lbPatron.setText(datos[position].getName());
        holder.lbReemplazo.setText(datos[position].getValue());
        return(item);
    }

    static class ViewHolder {
        TextView lbPatron;
        TextView lbReemplazo;
    }
}
