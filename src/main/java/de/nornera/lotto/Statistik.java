/*
 * Opens one readable database and asks LottoDbHelper for each number's count in turn. It closes
 * the database before building the list, then hands the 49 text lines to a simple list adapter.
 */
package de.nornera.lotto;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.database.LottoDbHelper;
import de.nornera.lotto.pro.R;

import java.util.ArrayList;

/**
 * Zeigt für jede Zahl von 1 bis 49, in wie vielen gespeicherten Ziehungen sie gezogen wurde.
 */
public class Statistik extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_statistik);

		SQLiteDatabase database = new LottoDbHelper(this).getReadableDatabase();

		ArrayList<String> rows = new ArrayList<String>();
		for (int zahl = 1; zahl <= 49; zahl++)
		{
			rows.add(String.format("%d: %d mal gezogen", zahl, LottoDbHelper.countZiehungenMitZahl(database, zahl)));
		}

		// By now the rows are plain strings, so the adapter needs no open database.
		database.close();

		((ListView) findViewById(R.id.lstStatistik)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
