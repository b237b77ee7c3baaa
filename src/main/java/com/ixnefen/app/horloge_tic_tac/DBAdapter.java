/*
 * Keeps alarms in a single SQLite table, `te_alarme`. Each row holds an active flag, `heure` in
 * minutes since midnight, a motif and seven weekday flags. The class also schedules or cancels the
 * matching `AlarmManager` broadcasts to `MyBroadcastReceiver`. Callers must call `open` before any
 * query and `close` afterwards. `setAlarm` does the central work: it updates the `active` column,
 * schedules the next occurrence within 24 hours or cancels it, optionally shows a toast, and
 * broadcasts `ALARM_CHANGED` with whether any alarm is still active. `setAllAlarms` and
 * `cancelAllAlarms` run `setAlarm` over every active row.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.widget.Toast;

import com.ixnefen.app.horloge_tic_tac.model.Alarm;

import java.util.Calendar;

public class DBAdapter {

    Context context;

    SQLiteDatabase db;
    DatabaseHelper DBHelper;
    ContentValues value = new ContentValues();

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(ctx);
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        Context context;
        public DatabaseHelper(Context ctx) {
            // Raising the version number triggers `onUpgrade`, which drops the table and every
            // stored alarm.
            super(ctx, "te_alarme", null, 1);
            this.context = ctx;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order matters, because `cursorToAlarm` reads fields by position from 0 to
            // 10.
            db.execSQL(
                    "CREATE TABLE te_alarme (" +
                            "_id integer PRIMARY KEY AUTOINCREMENT, " +
                            "active INTEGER NOT NULL," +
                            "heure INTEGER NOT NULL," +
                            "motif TEXT NOT NULL," +
                            "lundi INTEGER NOT NULL," +
                            "mardi INTEGER NOT NULL," +
                            "mercredi INTEGER NOT NULL," +
                            "jeudi INTEGER NOT NULL," +
                            "vendredi INTEGER NOT NULL," +
                            "samedi INTEGER NOT NULL," +
                            "dimanche INTEGER NOT NULL);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS te_alarme");
            onCreate(db);
        }
    }

    public DBAdapter open() {
        // The `UPDATE` statements in `setAlarm` run on this handle. They work because
        // `getReadableDatabase` returns a writable database unless the database can only be opened
        // read-only.
        db = DBHelper.getReadableDatabase();
        return this;
    }

    /**
     * `db` is set only by `open`, so calling this first throws `NullPointerException`.
     */
    public void close() {
        db.close();
    }

    public Cursor requeteSelect (String requete) {
        return db.rawQuery(requete, null);
    }

    public void requeteSql (String requete) {
        db.execSQL(requete);
    }

    public void Truncate (String table) {
        db.execSQL("DELETE FROM " + table);
    }

    /**
     * Returns null when no row has this id, because `cursorToAlarm` returns null for an empty
     * cursor.
     */
    public Alarm getAlarmWithId(long id) {
        Alarm alarm;
        Cursor cursor = db.rawQuery("SELECT * FROM te_alarme WHERE _id='"+id + "'", null);
        alarm = cursorToAlarm(cursor);
        cursor.close();
        return alarm;
    }

    public Alarm[] getAllAlarms() {
        Alarm[] alarms;
        Cursor cursor;

        // The array is sized from the row count and filled in ascending `heure` order.
        cursor = db.rawQuery("SELECT * FROM te_alarme ORDER BY heure", null);
        int length = cursor.getCount();
        alarms = new Alarm[length];
        int i = 0;

        while(cursor.moveToNext()) {
            alarms[i] = cursorToAlarm(cursor);
            i++;
        }
        cursor.close();
        return alarms;
    }

    /**
     * Returns null for an empty cursor. A cursor that is still before its first row is moved to
     * it, which lets `getAlarmWithId` pass a fresh cursor. Fields are read by column index in
     * table order.
     */
    private Alarm cursorToAlarm(Cursor c) {
        Alarm alarm;
        if (c.getCount() == 0) {
            alarm = null;
        } else {

            if (c.getPosition() == -1) c.moveToFirst();

            int _id = c.getInt(0);
            int active = c.getInt(1);
            int heure = c.getInt(2);
            String motif = c.getString(3);

            // repeat flags, one per weekday column
            int repete[] = new int[7];
            for (int i = 0; i < 7; i++) {
                repete[i] = c.getInt(4 + i);
            }
            alarm = new Alarm(_id,active,heure,repete,motif);
        }
        return alarm;
    }

    /**
     * Reschedules every active alarm with `reboot` true so no toasts appear. For example, `heure`
     * 1085 gives 18:05. Each call also sends its own `ALARM_CHANGED` broadcast.
     */
    public void setAllAlarms() {
        Cursor cursor = db.rawQuery("SELECT * FROM te_alarme WHERE active = 1",null);
        long id;
        int heure,hour,minute;

        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            heure = cursor.getInt(cursor.getColumnIndex("heure"));
            hour = heure/60;
            minute = heure - (hour * 60);
            setAlarm(true,id,hour,minute,true);
        }
        cursor.close();
    }

    /**
     * `setAlarm(false, …)` also writes `active = 0`, so after this call no row remains active in
     * the table.
     */
    public void cancelAllAlarms() {
        Cursor cursor = db.rawQuery("SELECT * FROM te_alarme WHERE active = 1",null);
        long id;
        int heure,hour,minute;

        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            heure = cursor.getInt(cursor.getColumnIndex("heure"));
            hour = heure/60;
            minute = heure - (hour * 60);
            setAlarm(false,id,hour,minute,true);
        }
        cursor.close();
    }

    /**
     * `reboot` only suppresses the toasts; scheduling and the broadcast happen either way.
     */
    public void setAlarm(boolean active, long id, int hour, int minute, boolean reboot) {

        // a negative id means the most recently inserted alarm
        if (id < 0) {
            // With an empty table, `id` stays negative and the rest of the method runs with it.
            Cursor c = db.rawQuery("SELECT _id from te_alarme order by _id DESC limit 1", null);
            if (c != null  && c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
            active = true;
        }

        String motif = null;
        // The motif is looked up so the receiver gets it as an extra; it is left out when no row
        // matches.
        Cursor c = db.rawQuery("SELECT motif from te_alarme where _id = " + id, null);
        if (c != null  && c.moveToFirst()) {
            motif = c.getString(0);
        }
        c.close();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.putExtra("idAlarme",id);
        if(motif != null) {
            intent.putExtra("motif",motif);
        }

        // Using the id as the request code gives each alarm its own `PendingIntent`. A later call
        // with the same id and an equal intent finds the same one again, which lets the cancel
        // path remove it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)id, intent, 0);

        if(active) {
            db.execSQL("UPDATE te_alarme SET active = 1 WHERE _id = " + id);
            Calendar nextAlarm = Calendar.getInstance();
            nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
            nextAlarm.set(Calendar.MINUTE, minute);
            nextAlarm.set(Calendar.SECOND, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            java.util.Date now = calendar.getTime();

            // This is the delay until the next occurrence of hour:minute. For example, if it is
            // 22:30 and the alarm is for 07:15, today's 07:15 is past, so one day is added, giving
            // 8 h 45 min. A zero delay, meaning the current minute, becomes one day minus 1 ms.
            long nextAlarmTime = nextAlarm.getTimeInMillis() - now.getTime();
            if(nextAlarmTime < 0)
                nextAlarmTime += AlarmManager.INTERVAL_DAY;
            if(nextAlarmTime == 0)
                nextAlarmTime += (AlarmManager.INTERVAL_DAY -1);

            // Uses an exact alarm that also fires in Doze from Android 6.0, an exact alarm from
            // 4.4, and a plain `set` on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,now.getTime() + nextAlarmTime,pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,now.getTime() + nextAlarmTime,pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,now.getTime() + nextAlarmTime,pendingIntent);
            }

            if (!reboot) {

                // For example, a delay of 31,500,000 ms gives `hours` 8 and `minutes` 45. A delay
                // under one minute gives 0 and 0, and the toast then says 1 minute.
                int hours = (int) ((nextAlarmTime / (1000 * 60 * 60)) % 24);
                int minutes = (int) ((nextAlarmTime / (1000 * 60)) % 60);

                String s = context.getString(R.string.prochaine_alarme) + " ";
                if (hours > 1) {
                    s += hours + " " + context.getString(R.string.heure).toLowerCase() + "s ";
                } else if (hours > 0) {
                    s += hours + " " + context.getString(R.string.heure).toLowerCase() + " ";
                }
                if (minutes > 1) {
                    s += minutes + " " + context.getString(R.string.minute).toLowerCase() + "s";
                } else if (minutes > 0) {
                    s += minutes + " " + context.getString(R.string.minute).toLowerCase();
                }
                if (hours == 0 && minutes == 0) {
                    s+="1 " + context.getString(R.string.minute).toLowerCase();
                }
                Toast.makeText(context,s,Toast.LENGTH_LONG).show();
            }
        } else {
            db.execSQL("UPDATE te_alarme SET active = 0 WHERE _id = " + id);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            if (!reboot) {
                Toast.makeText(context, context.getString(R.string.alarme_desactivee),Toast.LENGTH_SHORT).show();
            }
        }
        // Receivers learn, through `alarmSet`, whether at least one alarm is still active after
        // this change.
        Intent intentBC = new Intent("android.intent.action.ALARM_CHANGED");
        Cursor mCount = db.rawQuery("SELECT COUNT(*) from te_alarme WHERE active = 1",null);
        mCount.moveToFirst();
        int mAlarmNbr = mCount.getInt(0);
        mCount.close();

        if (mAlarmNbr > 0) {
            intentBC.putExtra("alarmSet",true);
        } else {
            intentBC.putExtra("alarmSet",false);
        }
        context.sendBroadcast(intentBC);
    }
}
