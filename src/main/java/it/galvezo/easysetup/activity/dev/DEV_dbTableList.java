/*
 * Lists the names of the tables in the app's SQLite database, read from sqlite_master. Tapping a
 * name opens DEV_dbTableRowList, with the table name passed as the "name" extra. The query runs in
 * onCreate on the UI thread, and the cursor is read fully into a list and closed before the
 * adapter gets the list.
 */
package it.galvezo.easysetup.activity.dev;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.DBManager;

import java.util.ArrayList;

public class DEV_dbTableList extends Activity {


    /**
     * The adapter holds Strings, so the item is the table name; the "name" key must match what
     * DEV_dbTableRowList reads.
     */
    private AdapterView.OnItemClickListener itemClickHanlder = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            String name = (String) parent.getAdapter().getItem(position);

            Intent intent = new Intent(DEV_dbTableList.this, DEV_dbTableRowList.class);
            Bundle params = new Bundle();
            params.putString("name", name);
            intent.putExtras(params);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_db_table_list);

        ListView listView = findViewById(R.id.list);

        SQLiteDatabase db = DBManager.getInstance(getApplicationContext()).getWritableDatabase();
        // type='table' leaves out indexes, views and triggers, but keeps any internal tables such
        // as sqlite_sequence when they exist.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        ArrayList<String> array = new ArrayList<>();
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            array.add(name);
        }
        // The cursor can be closed here because the names have already been copied into the list.
        c.close();

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, array);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(itemClickHanlder);
    }


}
