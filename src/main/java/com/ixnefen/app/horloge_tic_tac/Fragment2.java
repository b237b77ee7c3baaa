/*
 * Lists the stored alarms and sends taps on to the EditAlarm activity. onResume reloads the alarms
 * array from DBAdapter and builds a new adapter from it. The row click handler indexes that same
 * array, so the list and the array always come from one read. A row passes the alarm's id under
 * "idAlarme", while the add button passes no extra.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixnefen.app.horloge_tic_tac.model.Alarm;

/**
 * Alarm list. A row opens that alarm in EditAlarm; the add button opens EditAlarm for a new one.
 */
public class Fragment2 extends Fragment {

    ListView listview_alarm;
    ImageButton ajouterBt;
    /**
     * Set only in onResume and handed to the adapter there; row clicks index it by list position.
     */
    Alarm[] alarms;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment2_layout, container, false);

        listview_alarm = (ListView) view.findViewById(R.id.listview_alarm);
        ajouterBt = (ImageButton) view.findViewById(R.id.ajouterBt);

        listview_alarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), EditAlarm.class);
                // Sends the database id rather than the position, so the editor loads the right
                // row whatever order the list shows.
                intent.putExtra("idAlarme", alarms[position].getId());
                startActivity(intent);
            }
        });

        ajouterBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), EditAlarm.class));
            }
        });

        return view;
    }

    /**
     * Reads the alarms again each time the page comes back, so a saved alarm shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The database is opened and closed around this one read, so no connection stays open
        // while the page sits idle.
        DBAdapter db = new DBAdapter(getContext());
        db.open();
        alarms = db.getAllAlarms();
        db.close();
        // A new adapter replaces the old one, so rows added or removed elsewhere show up on
        // return.
        listview_alarm.setAdapter(new AlarmAdapter(getContext(), alarms));
    }
}
