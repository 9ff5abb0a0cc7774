/*
 * Reads a semicolon-separated file line by line on a background thread. Each "S" line is inserted
 * as a ticket and each "R" line as a row of the latest ticket, with both renumbered in file order.
 * onPreExecute runs first, as AsyncTask ensures, and opens the writable database and spinner
 * dialog used by the later steps. toSqlValue turns each field into null, a Long, a Double or text
 * before it is bound to the insert. onPostExecute or onCancelled then closes the database and
 * shows the outcome.
 */
package de.nornera.lotto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import app.database.Callback;
import app.database.LottoDbHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Replaces all tickets and rows with the content of a CSV in the exporter's layout. importCallback
 * runs after completion, failure or cancel.
 */
public class CsvImporter extends AsyncTask<Void, Integer, String> {
    private Context context;
    /**
     * Either an absolute path starting with "/" or a URI string.
     */
    private String fileUri;
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;
    /**
     * May be null, in which case no callback runs.
     */
    private Callback importCallback;

    CsvImporter(Context context, Callback importCallback, String fileUri) {
        this.context = context;
        this.importCallback = importCallback;
        this.fileUri = fileUri;
    }

    @Override
    protected String doInBackground(Void... voids) {
        InputStream inputStream;
        String line = "";
        int startIndex, endIndex;
        // iS counts the tickets read so far and iR the rows of the current ticket; both start at
        // zero, so an "R" line before any "S" line gets ticket number 0.
        int iS = 0, iR = 0;
        BufferedReader bufferedReader = null;
        if (fileUri.startsWith("/")) {
            try {
                inputStream = context.getContentResolver().openInputStream(Uri.parse("file://" + fileUri));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }
        else {
            try {
                inputStream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // The old tickets and rows are removed before parsing and no transaction wraps the
            // import, so any error from here on leaves the old data gone. Clearing sqlite_sequence
            // resets the AUTOINCREMENT counters SQLite keeps there.
            database.execSQL("DELETE FROM Schein");
            database.execSQL("DELETE FROM Reihe");
            database.execSQL("DELETE FROM sqlite_sequence");
            // "S" lines hold a ticket, the following "R" lines its rows
            for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                // The first character selects the record type. Any other character stops the
                // import with an error, keeping the lines already inserted. Empty lines are skipped.
                if (line.isEmpty())
                    continue;
                switch (line.charAt(0)) {
                    case 'S':
                        // Ticket numbers come from the order of lines, not from the file's
                        // content, e.g. S, R, R, S, R gives tickets 1 and 2 with rows 1, 2 and 1.
                        iS++;
                        iR = 0;
                        // Reads four ';'-terminated fields and then the rest of the line, e.g.
                        // "S;a;b;c;d;e" gives a, b, c, d, e. A line with fewer separators stops the
                        // import as an invalid format.
                        startIndex = line.indexOf(';') + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object scheinEins = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object scheinZwei = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object scheinDrei = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object scheinVier = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        Object scheinFuenf = toSqlValue(line.substring(startIndex));
                        // The NULL first value lets SQLite assign the id; the ticket number goes
                        // to column 1 and the fields to columns 2 to 6, the positions the exporter
                        // reads.
                        database.execSQL("INSERT INTO Schein VALUES (NULL, ?, ?, ?, ?, ?, ?)",
                                new Object[] { iS, scheinEins, scheinZwei,
                                        scheinDrei, scheinVier, scheinFuenf });
                        break;
                    case 'R':
                        iR++;
                        // Parsed like an "S" line but with five ';'-terminated fields plus the
                        // rest, e.g. "R;1;2;3;4;5;6" gives six values.
                        startIndex = line.indexOf(';') + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object reiheEins = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object reiheZwei = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object reiheDrei = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object reiheVier = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        endIndex = line.indexOf(';', startIndex);
                        Object reiheFuenf = toSqlValue(line.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                        Object reiheSechs = toSqlValue(line.substring(startIndex));
                        // Each row stores the current ticket number and its position within that
                        // ticket before its six values.
                        database.execSQL("INSERT INTO Reihe VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[] { iS, iR, reiheEins, reiheZwei, reiheDrei,
                                        reiheVier, reiheFuenf, reiheSechs });
                        break;
                    default:
                        // The finally block still closes the reader on this early return.
                        return "Invalid file format.";
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        catch (StringIndexOutOfBoundsException e) {
            // substring throws this when indexOf finds no further ';' and returns -1.
            return "Invalid file format.";
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A return here replaces any result from the try block, including an error
                    // message.
                    return e.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * Trims the field and checks in order: "NULL" in any case gives SQL null, a whole number gives
     * a Long and a decimal gives a Double, e.g. " 7 " gives 7 and "1e3" gives 1000.0. Anything
     * else is bound as the original text, untrimmed.
     */
    private static Object toSqlValue(String field) {
        String value = field.trim();
        if (value.equalsIgnoreCase("NULL"))
            return null;
        try {
            return Long.valueOf(value);
        }
        catch (NumberFormatException ignored) {
        }
        try {
            return Double.valueOf(value);
        }
        catch (NumberFormatException ignored) {
        }
        return field;
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);
        // The database is closed before the dialog check; when the dialog is already gone, neither
        // the toast nor the callback runs.
        database.close();
        if (progressDialog == null)
            return;
        progressDialog.dismiss();
        progressDialog = null;
        if (error == null)
            Toast.makeText(context, "Import abgeschlossen", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        if (importCallback != null)
            importCallback.call();
    }

    @Override
    protected void onCancelled() {
        // cancel(false) does not stop doInBackground, so this runs on the main thread after it
        // returns. It empties both tables again, leaving a cancelled import with no tickets or
        // rows at all.
        super.onCancelled();
        if (progressDialog != null) {
            progressDialog.setMessage("Import wird abgebrochen!");
        }
        database.execSQL("DELETE FROM Schein");
        database.execSQL("DELETE FROM Reihe");
        database.execSQL("DELETE FROM sqlite_sequence");
        database.close();
        Toast.makeText(context, "Import abgebrochen", Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (importCallback != null)
            importCallback.call();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Writable access is needed because doInBackground deletes and inserts.
        database = new LottoDbHelper(context).getWritableDatabase();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("CSV Import");
        progressDialog.setMessage("Daten werden aus der Datei gelesen...");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only flags the task; onCancelled runs once doInBackground has
                        // returned.
                        cancel(false);
                    }
                });
        progressDialog.show();
    }
}
