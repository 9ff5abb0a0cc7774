/*
 * Shows how many draws are stored, which is the latest and how many scheduled draws are still
 * missing, and searches every stored draw for hits by the stored rows. updateStatistics fills the
 * labels from the database and sets which buttons are enabled; it runs on creation and again from
 * onResult after the fetch task reports back. HitSearchTask runs on a background thread, fills the
 * nine static hit lists and the per-tier counters, and when it finishes shows each non-zero count
 * on its button. ListOpenListener then opens that tier's list with a numeric code. The options
 * menu picks a CSV document for export or import, and an import starts a fresh hit search through
 * the CheckHistoryListener callback.
 */
package de.nornera.lotto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.database.Callback;
import app.database.LottoDbHelper;
import app.database.ResultListener;
import app.io.CsvFileOpener;
import de.nornera.lotto.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Also acts as the ResultListener for the draw fetch task, so onResult below receives its outcome.
 */
public class Historie extends Activity implements ResultListener
{
	/**
	 * HitSearchTask fills these with one Object[8] per hit. Being static, they keep the last
	 * search's results beyond this activity instance.
	 */
	public static ArrayList<Object[]> hits2Super;
	public static ArrayList<Object[]> hits3;
	public static ArrayList<Object[]> hits3Super;
	public static ArrayList<Object[]> hits4;
	public static ArrayList<Object[]> hits4Super;
	public static ArrayList<Object[]> hits5;
	public static ArrayList<Object[]> hits5Super;
	public static ArrayList<Object[]> hits6;
	public static ArrayList<Object[]> hits6Super;

	private Context context;
	/**
	 * Opened once in onCreate and shared by updateStatistics and the background search.
	 * HitSearchTask pins it with an extra reference, so onDestroy can close it while a search
	 * still runs.
	 */
	private SQLiteDatabase database;

	private TextView countLabel;                // Anzeige für die Anzahl der gespeicherten Ziehungen
	private TextView lastDrawLabel;             // Letzte vorhandene Ziehung
	private TextView missingLabel;              // Anzahl fehlender Ziehungen
	private Button twoSuperButton;              // "Zweier + Superzahl" - Liste öffnen
	private Button threeButton;                 // "Dreier" - Liste öffnen
	private Button threeSuperButton;            // "Dreier + Superzahl" - Liste öffnen
	private Button fourButton;                  // "Vierer" - Liste öffnen
	private Button fourSuperButton;             // "Vierer + Superzahl" - Liste öffnen
	private Button fiveButton;                  // "Fünfer" - Liste öffnen
	private Button fiveSuperButton;             // "Fünfer + Superzahl" - Liste öffnen
	private Button sixButton;                   // "Sechser" - Liste öffnen
	private Button sixSuperButton;              // "Sechser + Superzahl" - Liste öffnen
	private Button supplementButton;            // "Ziehungen ergänzen" - Starte Aktualisieren
	private Button statisticsButton;            // "Zeige Statistik" - Öffnet Statistik Activity
	private Button checkHistoryButton;          // "Treffer in der Historie prüfen"

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		context = this;

		// The theme must be applied before super.onCreate and setContentView, otherwise the layout
		// is inflated with the default theme.
		if (CsvFileOpener.isTelevision(this)) setTheme(R.style.AppThemeTV);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_historie);

		database = new LottoDbHelper(this).getWritableDatabase();

		// Texte und Buttons suchen

		countLabel = findViewById(R.id.txtAnzahl);
		lastDrawLabel = findViewById(R.id.txtLetzte);
		missingLabel = findViewById(R.id.txtFehlende);
		twoSuperButton = findViewById(R.id.txtZweierSz);
		threeButton = findViewById(R.id.txtDreier);
		threeSuperButton = findViewById(R.id.txtDreierSz);
		fourButton = findViewById(R.id.txtVierer);
		fiveButton = findViewById(R.id.txtFuenfer);
		sixButton = findViewById(R.id.txtSechser);
		fourSuperButton = findViewById(R.id.txtViererSz);
		fiveSuperButton = findViewById(R.id.txtFuenferSz);
		sixSuperButton = findViewById(R.id.txtSechserSz);
		supplementButton = findViewById(R.id.btnErgaenzen);
		statisticsButton = findViewById(R.id.btnStatistik);
		checkHistoryButton = findViewById(R.id.btnHistoriePruefen);

		// Buttons werden am Anfang nicht angezeigt

		threeButton.setVisibility(View.INVISIBLE);
		// The hit buttons stay hidden until a search reports a non-zero count for their tier.
		// Their text is then replaced by that count.
		fourButton.setVisibility(View.INVISIBLE);
		fiveButton.setVisibility(View.INVISIBLE);
		sixButton.setVisibility(View.INVISIBLE);
		twoSuperButton.setVisibility(View.INVISIBLE);
		threeSuperButton.setVisibility(View.INVISIBLE);
		fourSuperButton.setVisibility(View.INVISIBLE);
		fiveSuperButton.setVisibility(View.INVISIBLE);
		sixSuperButton.setVisibility(View.INVISIBLE);

		// Fills the labels and sets the enabled state of the supplement and statistics buttons
		// before the user can act.
		updateStatistics();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// close only drops this activity's reference. A running HitSearchTask holds its own
		// reference, so the database stays open until the task releases it.
		database.close();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Listeners are attached only while the activity is visible and removed in onStop. Each
		// ListOpenListener has no state and tells the buttons apart by the clicked view.
		twoSuperButton.setOnClickListener(new ListOpenListener());
		threeButton.setOnClickListener(new ListOpenListener());
		threeSuperButton.setOnClickListener(new ListOpenListener());
		fourButton.setOnClickListener(new ListOpenListener());
		fourSuperButton.setOnClickListener(new ListOpenListener());
		fiveButton.setOnClickListener(new ListOpenListener());
		fiveSuperButton.setOnClickListener(new ListOpenListener());
		sixButton.setOnClickListener(new ListOpenListener());
		sixSuperButton.setOnClickListener(new ListOpenListener());
		supplementButton.setOnClickListener(new SupplementListener());
		statisticsButton.setOnClickListener(new StatisticsListener());
		checkHistoryButton.setOnClickListener(new CheckHistoryListener());
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		twoSuperButton.setOnClickListener(null);
		threeButton.setOnClickListener(null);
		threeSuperButton.setOnClickListener(null);
		fourButton.setOnClickListener(null);
		fourSuperButton.setOnClickListener(null);
		fiveButton.setOnClickListener(null);
		fiveSuperButton.setOnClickListener(null);
		sixButton.setOnClickListener(null);
		sixSuperButton.setOnClickListener(null);
		supplementButton.setOnClickListener(null);
		statisticsButton.setOnClickListener(null);
		checkHistoryButton.setOnClickListener(null);
	}

	/**
	 * Öffnet die Liste mit den Treffern
	 */
	private class ListOpenListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Intent listIntent = new Intent(Historie.this, TrefferAnzeigen.class);

			// The code is the number of matched numbers, times ten for the super-number tiers:
			// three matches give 3, three plus super number give 30, and two plus super number
			// give 20. Any other view leaves the extra unset.
			if (view == twoSuperButton) listIntent.putExtra("Liste", 20);
			else if (view == threeButton) listIntent.putExtra("Liste", 3);
			else if (view == threeSuperButton) listIntent.putExtra("Liste", 30);
			else if (view == fourButton) listIntent.putExtra("Liste", 4);
			else if (view == fourSuperButton) listIntent.putExtra("Liste", 40);
			else if (view == fiveButton) listIntent.putExtra("Liste", 5);
			else if (view == fiveSuperButton) listIntent.putExtra("Liste", 50);
			else if (view == sixButton) listIntent.putExtra("Liste", 6);
			else if (view == sixSuperButton) listIntent.putExtra("Liste", 60);

			startActivity(listIntent);
		}

	}

	/**
	 * Ermittelt Anzahl der Übereinstimmungen
	 */
	private class HitSearchTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * Created in onPreExecute and cleared in onPostExecute. While it is null, progress updates
		 * and the result display do nothing.
		 */
		private ProgressDialog progressDialog;
		int progress;

		/**
		 * Both arrays are indexed by the number of matching numbers. hitCounts2 counts rows whose
		 * super number also matched, from 2 matches up. hitCounts3 counts rows without a super
		 * match, from 3 matches up. Both are written on the background thread and read in
		 * onPostExecute.
		 */
		int[] hitCounts2;
		int[] hitCounts3;

		@Override
		protected Void doInBackground(Void... v)
		{
			// Fresh lists are made on every run, so a repeated search, or one after a CSV import,
			// never appends to old results.
			hits2Super = new ArrayList<Object[]>();
			hits3 = new ArrayList<Object[]>();
			hits3Super = new ArrayList<Object[]>();
			hits4 = new ArrayList<Object[]>();
			hits4Super = new ArrayList<Object[]>();
			hits5 = new ArrayList<Object[]>();
			hits5Super = new ArrayList<Object[]>();
			hits6 = new ArrayList<Object[]>();
			hits6Super = new ArrayList<Object[]>();

			Date zDate;
			boolean isSaturday;

			int drawnNumber1;
			int drawnNumber2;
			int drawnNumber3;
			int drawnNumber4;
			int drawnNumber5;
			int drawnNumber6;
			int drawnSuper;

			// Lookup tables indexed by ball value (1 to 49) and super number (0 to 9); index 0 of
			// drawn is unused. Each draw sets its entries and clears them at the end of its
			// iteration, so between draws every entry is false.
			boolean[] drawn = new boolean[50];         // Wurde die Zahl gezogen?
			for (int i = 1; i <= 49; i++) drawn[i] = false;

			boolean[] drawnSz = new boolean[10];         // Wurde die Superzahl gezogen?
			for (int i = 0; i <= 9; i++) drawnSz[i] = false;

			// Anzahl der Treffer zurücksetzen

			hitCounts3 = new int[7];
			hitCounts3[3] = 0;
			hitCounts3[4] = 0;
			hitCounts3[5] = 0;
			hitCounts3[6] = 0;

			hitCounts2 = new int[7];
			hitCounts2[2] = 0;
			hitCounts2[3] = 0;
			hitCounts2[4] = 0;
			hitCounts2[5] = 0;
			hitCounts2[6] = 0;

			Cursor res;
			// Column 1 is read as a yyyy-MM-dd date, columns 2 to 7 as the six drawn numbers, and
			// column 8 as the super number, where -1 means none.
			res = database.rawQuery("SELECT * FROM Ziehung", null);
			res.moveToFirst();

			while (res.isAfterLast() == false)
			{
				// Advances one step per draw row, which matches the dialog maximum set from
				// countZiehungen in onPreExecute.
				progress++;
				publishProgress(progress);

				// Reset for each draw. Only a successfully parsed date that falls on a Wednesday
				// switches to the Wednesday column.
				isSaturday = true;

				try
				{
					// Fällt das Ziehungsdatum auf einen Mittwoch, wird die Mittwochs-Spalte des Scheins geprüft

					SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
					zDate = simpleFormat.parse(res.getString(1));
					GregorianCalendar gregZiehDate = new GregorianCalendar();
					gregZiehDate.setTime(zDate);
					if (gregZiehDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) isSaturday = false;
				}
				catch (Exception ex)
				{
					// Datums-Prüfung geht in die Hose --> Sicherer ist es, immer von Samstag auszugehen.
				}

				drawnNumber1 = res.getInt(2);
				drawnNumber2 = res.getInt(3);
				drawnNumber3 = res.getInt(4);
				drawnNumber4 = res.getInt(5);
				drawnNumber5 = res.getInt(6);
				drawnNumber6 = res.getInt(7);
				drawnSuper = res.getInt(8);

				drawn[drawnNumber1] = true;
				drawn[drawnNumber2] = true;
				drawn[drawnNumber3] = true;
				drawn[drawnNumber4] = true;
				drawn[drawnNumber5] = true;
				drawn[drawnNumber6] = true;
				// With no super number recorded, drawnSz stays all false, so every row of this
				// draw is scored in the branch without a super number.
				if (drawnSuper != -1) drawnSz[drawnSuper] = true;
				Cursor bearbeiteteReihe;
				// The rows joined with their tickets are queried again for each draw and closed at
				// the end of that draw's iteration.
				bearbeiteteReihe = database.rawQuery("SELECT * FROM Reihe INNER JOIN Schein ON Reihe.Schein=Schein.Schein;", null);
				bearbeiteteReihe.moveToFirst();
				while (bearbeiteteReihe.isAfterLast() == false)
				{
					// && binds tighter than ||, so this reads as (Saturday and column 12 is 1) or
					// (Wednesday and column 13 is 1). Any other row is skipped for this draw.
					if (isSaturday && bearbeiteteReihe.getInt(12) == 1 || !isSaturday && bearbeiteteReihe.getInt(13) == 1)
					{
						// Einsatz war bei diesem Ziehungstermin gespielt worden

						int hits = 0;
						// Columns 3 to 8 hold the row's six numbers. Each one found in drawn adds
						// one, giving 0 to 6 matches.
						if (drawn[bearbeiteteReihe.getInt(3)]) hits++;
						if (drawn[bearbeiteteReihe.getInt(4)]) hits++;
						if (drawn[bearbeiteteReihe.getInt(5)]) hits++;
						if (drawn[bearbeiteteReihe.getInt(6)]) hits++;
						if (drawn[bearbeiteteReihe.getInt(7)]) hits++;
						if (drawn[bearbeiteteReihe.getInt(8)]) hits++;

						// The super number matches when the last decimal digit of column 11 equals
						// the drawn super number. Example: draw 3 11 19 27 35 42 with super 7, and
						// row 3 11 19 20 21 22. If column 11 ends in 7, hits is 3, hitCounts2[3]
						// grows and the draw goes to hits3Super. If it ends in 5, hitCounts3[3]
						// grows and the draw goes to hits3.
						if (drawnSz[bearbeiteteReihe.getInt(11) % 10])
						{
							if (hits >= 2)
							{
								hitCounts2[hits]++;

								if (hits >= 2)
								{
									// The entry records the draw, not the row: the date, the six
									// drawn numbers and the super number. Each matching row adds
									// its own entry, so one draw can appear several times in a
									// list.
									Object[] details = new Object[8];

									details[0] = res.getString(1);              // Ziehungsdatum
									details[1] = drawnNumber1;                 // Gezogene Zahl
									details[2] = drawnNumber2;                 // Gezogene Zahl
									details[3] = drawnNumber3;                 // Gezogene Zahl
									details[4] = drawnNumber4;                 // Gezogene Zahl
									details[5] = drawnNumber5;                 // Gezogene Zahl
									details[6] = drawnNumber6;                 // Gezogene Zahl
									details[7] = drawnSuper;                   // Gezogene Superzahl

									switch (hits)
									{
										case 2:
											hits2Super.add(details);
											break;
										case 3:
											hits3Super.add(details);
											break;
										case 4:
											hits4Super.add(details);
											break;
										case 5:
											hits5Super.add(details);
											break;
										case 6:
											hits6Super.add(details);
											break;
									}
								}
							}
						}
						else
						{
							// Without the super number, two matches are no tier, so only 3 to 6
							// matches are counted and listed.
							if (hits >= 3)
							{
								hitCounts3[hits]++;

								if (hits >= 3)
								{
									Object[] details = new Object[8];

									details[0] = res.getString(1);              // Ziehungsdatum
									details[1] = drawnNumber1;                 // Gezogene Zahl
									details[2] = drawnNumber2;                 // Gezogene Zahl
									details[3] = drawnNumber3;                 // Gezogene Zahl
									details[4] = drawnNumber4;                 // Gezogene Zahl
									details[5] = drawnNumber5;                 // Gezogene Zahl
									details[6] = drawnNumber6;                 // Gezogene Zahl
									details[7] = drawnSuper;                   // Gezogene Superzahl

									switch (hits)
									{
										case 3:
											hits3.add(details);
											break;
										case 4:
											hits4.add(details);
											break;
										case 5:
											hits5.add(details);
											break;
										case 6:
											hits6.add(details);
											break;
									}
								}
							}
						}
					}
					bearbeiteteReihe.moveToNext();
				}

				bearbeiteteReihe.close();
				// Clearing exactly the entries set above returns the tables to all false for the
				// next draw.
				drawn[drawnNumber1] = false;
				drawn[drawnNumber2] = false;
				drawn[drawnNumber3] = false;
				drawn[drawnNumber4] = false;
				drawn[drawnNumber5] = false;
				drawn[drawnNumber6] = false;
				if (drawnSuper != -1) drawnSz[drawnSuper] = false;

				res.moveToNext();
			}
			res.close();
			// Balances the acquireReference in onPreExecute. If onDestroy already dropped the
			// activity's reference, this release lets the database close.
			database.releaseReference();

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);

			// Results are shown only while the dialog from onPreExecute is still set. It is
			// dismissed and cleared here, so a second call returns early.
			if (progressDialog == null)
			{
				return;
			}

			progressDialog.dismiss();
			progressDialog = null;


			// Anzahl der Treffer anzeigen

			if (hitCounts3[3] != 0)
			{
				// Each tier's button is shown with its count when the count is non-zero and hidden
				// otherwise, so buttons from an earlier search do not linger.
				threeButton.setVisibility(View.VISIBLE);
				threeButton.setText(String.format("%d", hitCounts3[3]));
			}
			else threeButton.setVisibility(View.INVISIBLE);

			if (hitCounts3[4] != 0)
			{
				fourButton.setVisibility(View.VISIBLE);
				fourButton.setText(String.format("%d", hitCounts3[4]));
			}
			else fourButton.setVisibility(View.INVISIBLE);

			if (hitCounts3[5] != 0)
			{
				fiveButton.setVisibility(View.VISIBLE);
				fiveButton.setText(String.format("%d", hitCounts3[5]));
			}
			else fiveButton.setVisibility(View.INVISIBLE);

			if (hitCounts3[6] != 0)
			{
				sixButton.setVisibility(View.VISIBLE);
				sixButton.setText(String.format("%d", hitCounts3[6]));
			}
			else sixButton.setVisibility(View.INVISIBLE);

			if (hitCounts2[2] != 0)
			{
				twoSuperButton.setVisibility(View.VISIBLE);
				twoSuperButton.setText(String.format("%d", hitCounts2[2]));
			}
			else twoSuperButton.setVisibility(View.INVISIBLE);

			if (hitCounts2[3] != 0)
			{
				threeSuperButton.setVisibility(View.VISIBLE);
				threeSuperButton.setText(String.format("%d", hitCounts2[3]));
			}
			else threeSuperButton.setVisibility(View.INVISIBLE);

			if (hitCounts2[4] != 0)
			{
				fourSuperButton.setVisibility(View.VISIBLE);
				fourSuperButton.setText(String.format("%d", hitCounts2[4]));
			}
			else fourSuperButton.setVisibility(View.INVISIBLE);

			if (hitCounts2[5] != 0)
			{
				fiveSuperButton.setVisibility(View.VISIBLE);
				fiveSuperButton.setText(String.format("%d", hitCounts2[5]));
			}
			else fiveSuperButton.setVisibility(View.INVISIBLE);

			if (hitCounts2[6] != 0)
			{
				sixSuperButton.setVisibility(View.VISIBLE);
				sixSuperButton.setText(String.format("%d", hitCounts2[6]));
			}
			else sixSuperButton.setVisibility(View.INVISIBLE);

			// Re-enables the button that CheckHistoryListener disabled when it started this
			// search.
			checkHistoryButton.setEnabled(true);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			// Fortschritt aktualisieren

			if (progressDialog != null && values != null && values.length == 1)
			{
				progressDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Treffer ermitteln");
			progressDialog.setMessage("Die historischen Ziehungen werden durchsucht...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The maximum equals the number of draw rows the background loop steps through.
			progressDialog.setMax(LottoDbHelper.countZiehungen(database));
			progressDialog.show();

			// Hält die Datenbank offen, bis die Suche fertig ist, auch wenn onDestroy sie vorher schließt
			database.acquireReference();

			progress = 0;
		}
	}


	/**
	 * Startet die Suche nach Treffern
	 */
	private class CheckHistoryListener implements View.OnClickListener, Callback
	{
		public void onClick(View v)
		{
			// Stays disabled until onPostExecute, so this button can only start one search at a
			// time.
			checkHistoryButton.setEnabled(false);
			(new HitSearchTask()).execute();
		}

		// Nach einem CSV Import werden die Treffer der neuen Scheine gesucht, solange die Activity besteht
		public void call()
		{
			// Handed to CsvImporter as the Callback. It skips the search once the activity is
			// destroyed, because the task uses this activity's views and database.
			if (!isDestroyed()) onClick(checkHistoryButton);
		}
	}

	private static final int CSV_EXPORT = 1;
	private static final int CSV_IMPORT = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, CSV_EXPORT, Menu.NONE, "CSV Export");
		menu.add(Menu.NONE, CSV_IMPORT, Menu.NONE, "CSV Import");
		return true;
	}

	/**
	 * Lässt den Benutzer die CSV Datei wählen; der Menüpunkt ist auch der Request Code
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Export asks for a new document; any other item opens an existing one. The item id
		// doubles as the request code, so onActivityResult can tell the two apart.
		Intent pickIntent = new Intent(item.getItemId() == CSV_EXPORT ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickIntent.setType("text/csv");
		pickIntent.putExtra(Intent.EXTRA_TITLE, "lotto.csv");
		startActivityForResult(pickIntent, item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Eine abgebrochene Auswahl tut nichts
		if (resultCode != RESULT_OK || data == null) return;

		// The chosen document's URI is passed as a string. Every request code other than
		// CSV_EXPORT is treated as an import, which gets a new CheckHistoryListener to search
		// again afterwards.
		if (requestCode == CSV_EXPORT) new CsvExporter(context, data.getData().toString()).execute();
		else new CsvImporter(context, new CheckHistoryListener(), data.getData().toString()).execute();
	}

	@Override
	public void onResult(int result, String title, int number1, int number2, int number3, int number4, int number5,
	                     int number6, int superNumber, int lottery77, int super6)
	{
		// Result codes 0 and 2 count as failure; any other code shows nothing. Either way the
		// labels are refreshed, which also re-enables the supplement button while draws are still
		// missing.
		if (result == 2 || result == 0) Toast.makeText(context, "Aktualisieren fehlgeschlagen", Toast.LENGTH_LONG).show();

		updateStatistics();
	}

	/**
	 * Ruft den Ziehungszahlen-Update-Dienst auf
	 */
	private class SupplementListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Stays disabled until onResult runs updateStatistics, which enables it again only
			// when draws are missing.
			supplementButton.setEnabled(false);

			// This activity is passed as the listener, so onResult runs when the task ends.
			new DrawFetchTask(context, Historie.this).execute(4);
		}
	}

	/**
	 * Startet die Statistik
	 */
	private class StatisticsListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent statisticIntent = new Intent(context, Statistik.class);
			startActivity(statisticIntent);
		}
	}

	/**
	 * Aktualisiert die Anzeige der vorhandenen und fehlenden Ziehungen
	 */
	public void updateStatistics()
	{
		countLabel.setText(String.format("%d", LottoDbHelper.countZiehungen(database)));
		lastDrawLabel.setText(LottoDbHelper.getLastDrawDate(database));

		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar now = Calendar.getInstance();
		Calendar counter = Calendar.getInstance();
		// The start has to fall on a draw day, because the loop only alternates correctly from
		// there. The time of day is left at the current time.
		counter.set(2016, Calendar.APRIL, 2);
		// Today's draw counts only once its draw time has passed. On a Wednesday every counter
		// date carries 18:30, and on a Saturday 19:30. On other days the current time is kept, and
		// today is no draw day anyway.
		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
		{
			counter.set(Calendar.HOUR_OF_DAY, 18);
			counter.set(Calendar.MINUTE, 30);
			counter.set(Calendar.SECOND, 0);
		}
		else if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
		{
			counter.set(Calendar.HOUR_OF_DAY, 19);
			counter.set(Calendar.MINUTE, 30);
			counter.set(Calendar.SECOND, 0);
		}

		// Anzahl der Ziehungen ermitteln, die noch nicht in der Datenbank vorhanden sind

		int missingDraws = 0;
		String lookDate;

		// Walks every draw day from the fixed Saturday start up to now and counts each date that
		// has no stored draw.
		while (counter.before(now))
		{
			lookDate = simpleFormat.format(counter.getTime());
			if (!LottoDbHelper.ziehungExists(database, lookDate)) missingDraws++;
			// Saturday plus 4 days is Wednesday, and Wednesday plus 3 days is Saturday. From the
			// Saturday start this visits only Wednesday and Saturday, alternating.
			if (counter.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) counter.add(Calendar.DATE, 4);
			else counter.add(Calendar.DATE, 3);
		}

		missingLabel.setText(String.format("%d", missingDraws));

		// Fetching is offered only while draws are missing, and the statistics only once none are.
		supplementButton.setEnabled(missingDraws != 0);

		// Der Button für die Statistiken wird deaktiviert, wenn die Historie noch nicht komplett ist

		statisticsButton.setEnabled(missingDraws == 0);
	}
}
