/*
 * Picks one of Historie's static hit lists by the Liste extra and turns each entry into a text
 * line for a plain list. It reads those lists as they stand, so the rows shown are whatever the
 * last search in this process stored there.
 */
package de.nornera.lotto;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.nornera.lotto.pro.R;

import java.util.ArrayList;

/**
 * Zeigt die Ziehungen einer Trefferklasse aus der letzten Suche in Historie. Das Extra "Liste" ist
 * die Anzahl der Treffer, mal zehn wenn auch die Superzahl stimmt.
 */
public class TrefferAnzeigen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_treffer_anzeigen);

		ArrayList<Object[]> hits = Historie.hits6Super;            // Liste 60
		// A missing extra and any code outside the cases keep the six-with-Superzahl list. For
		// example, 30 selects three hits with the Superzahl and 3 selects three hits without it.
		switch (getIntent().getIntExtra("Liste", 60))
		{
			case 20: hits = Historie.hits2Super; break;
			case 3: hits = Historie.hits3; break;
			case 30: hits = Historie.hits3Super; break;
			case 4: hits = Historie.hits4; break;
			case 40: hits = Historie.hits4Super; break;
			case 5: hits = Historie.hits5; break;
			case 50: hits = Historie.hits5Super; break;
			case 6: hits = Historie.hits6; break;
		}

		// Eine Zeile je Eintrag: Ziehungsdatum, die sechs gezogenen Zahlen und die Superzahl (-1: keine)
		ArrayList<String> rows = new ArrayList<String>();
		for (Object[] details : hits)
		{
			// The cast needs element 7 to be an Integer, and every entry needs at least eight
			// elements.
			rows.add(String.format("%s:  %d %d %d %d %d %d", details[0], details[1], details[2], details[3], details[4], details[5], details[6])
					+ ((Integer) details[7] == -1 ? "" : "  Superzahl " + details[7]));
		}

		((ListView) findViewById(R.id.lstTreffer)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
