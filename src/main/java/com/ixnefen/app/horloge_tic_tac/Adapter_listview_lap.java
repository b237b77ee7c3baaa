/*
 * Binds five parallel lists of strings into the rows of a lap list, one row per entry of `lap`,
 * using the `list_item_chronometer` layout. The caller fills the lists in step so that one index
 * always describes one lap. `getView` reuses a recycled row when one is offered and writes all
 * five texts into it.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Adapter_listview_lap extends ArrayAdapter<String> {

    Adapter_listview_lap(Context context, ArrayList<String> lap, ArrayList<String> time_chrono, ArrayList<String> time_mlls, ArrayList<String> time_chronoBis, ArrayList<String> time_mllsBis) {
        // Passing `lap` to the superclass makes the row count `lap.size()`. The other four lists
        // are read at the same positions, so each must hold at least that many entries, or `get`
        // throws `IndexOutOfBoundsException`.
        super(context, R.layout.list_item_chronometer, lap);
        this.context = context;
        this.lap = lap;
        this.time_chrono =time_chrono;
        this.time_mlls =time_mlls;
        this.time_chronoBis =time_chronoBis;
        this.time_mllsBis =time_mllsBis;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    ArrayList<String> lap;
    ArrayList<String> time_chrono;
    ArrayList<String> time_mlls;
    ArrayList<String> time_chronoBis;
    ArrayList<String> time_mllsBis;

    Context context;


    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout chronoRl;

        // Rows are inflated only when there is no recycled view to reuse. A reused row still shows
        // another lap's texts until the five `setText` calls below overwrite them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            chronoRl = (RelativeLayout)inflater.inflate(R.layout.list_item_chronometer,null);
        } else {
            chronoRl = (RelativeLayout) convertView;
        }

        TextView lapTv = (TextView) chronoRl.findViewById(R.id.lapTv);
        TextView time_chronoTv = (TextView) chronoRl.findViewById(R.id.time_chronoTv);
        TextView time_mllsTv = (TextView) chronoRl.findViewById(R.id.time_mllsTv);
        TextView time_chronoBisTv = (TextView) chronoRl.findViewById(R.id.time_chronoBisTv);
        TextView time_mllsBisTv = (TextView) chronoRl.findViewById(R.id.time_mllsBisTv);

        lapTv.setText(lap.get(position));
        time_chronoTv.setText(time_chrono.get(position));
        time_mllsTv.setText(time_mlls.get(position));
        time_chronoBisTv.setText(time_chronoBis.get(position));
        time_mllsBisTv.setText(time_mllsBis.get(position));

        return chronoRl;
    }
}
