/*
 * Shows every row of one table, whose name comes in the "name" extra, as a TableLayout grid built
 * in code. The grid has a bold header row of column names, then one TableRow per record with one
 * TextView per column. All rows are loaded at once on the UI thread in onCreate, and the cursor is
 * closed after the last row is added.
 */
package it.galvezo.easysetup.activity.dev;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.DBManager;

public class DEV_dbTableRowList extends Activity {
    private TableLayout mTableLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_db_table_row_list);

        Bundle bundle = getIntent().getExtras();
        // The activity must be started with extras; without any, getExtras returns null and this
        // line throws.
        String name = bundle.getString("name");

        mTableLayout = findViewById(R.id.mainTable);

        getActionBar().setTitle(name);

        SQLiteDatabase db = DBManager.getInstance(getApplicationContext()).getWritableDatabase();

        // Table name quoted as an identifier
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + name.replace("\"", "\"\"") + "\"", null);

        String[] columnNames = cursor.getColumnNames();
        TableRow tableHeaderRow = new TableRow(this);
        TableLayout.LayoutParams layoutParam = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableHeaderRow.setLayoutParams(layoutParam);

        TextView tv = null;
        for (int i = 0; i < columnNames.length; i++) {
            tv = new TextView(this);
            tv.setPadding(5, 5, 5, 5);
            tv.setTypeface(null, Typeface.BOLD);

            // Gives the same value as columnNames[i].
            tv.setText(cursor.getColumnName(i));
            tableHeaderRow.addView(tv);
        }

        mTableLayout.addView(tableHeaderRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        while (cursor.moveToNext()) {
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                TextView tv2 = new TextView(this);
                tv2.setPadding(5, 5, 5, 5);
                // getString returns null for an SQL NULL, and setText shows that as an empty cell.
                tv2.setText(cursor.getString(i));
                row.addView(tv2);
            }

            mTableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        //close the cursor
        cursor.close();
    }
}
