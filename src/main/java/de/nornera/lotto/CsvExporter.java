/*
 * Writes every ticket from the Schein table, each followed by its rows from the Reihe table, to a
 * semicolon-separated text file on a background thread, in the line layout that CsvImporter reads
 * back. onPreExecute runs first, as AsyncTask guarantees, and opens the database and progress
 * dialog that doInBackground and the later callbacks use. On Android 13 and later the output goes
 * to the content URI the caller passed; on older versions it goes to a fixed lotto.csv file.
 * onPostExecute or onCancelled then closes the database and reports the outcome with a toast, a
 * share dialog or CsvFileOpener.
 */
package de.nornera.lotto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import app.database.LottoDbHelper;
import app.io.CsvFileOpener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

/**
 * The task's String result is null on success; otherwise it is an error message, or the marker
 * "EACCES" when file access was denied.
 */
@SuppressWarnings("UnusedAssignment")
public class CsvExporter extends AsyncTask<Void, Integer, String> {
    private final Context context;
    private ProgressDialog progressDialog;
    /**
     * Opened in onPreExecute and closed in either onPostExecute or onCancelled.
     */
    private SQLiteDatabase database;
    /**
     * Null on Android 13 and later, where fileUri is the write target instead.
     */
    private final File file;
    /**
     * Written to on Android 13 and later; on older versions it is only parsed for the file name
     * shown in the success toast.
     */
    private final String fileUri;

    CsvExporter(Context context, String fileUri) {
        this.context = context;
        this.fileUri = fileUri;
        // API 33 and later get no file; API 30 to 32 use the public Documents directory; older
        // versions use the root of external storage, always with the name lotto.csv.
        file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? null :
                new File((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) :
                        Environment.getExternalStorageDirectory()), "lotto.csv");
    }

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder buffer;
        Cursor cursor = null;
        Cursor cursorR = null;
        int progress = 0;
        BufferedWriter bufferedWriter = null;
        try {
            // Progress counts one step per ticket and one per row, so the maximum is the sum of
            // both counts, e.g. 2 tickets with 3 rows each give 8.
            int maxCount = LottoDbHelper.countScheine(database)
                    + LottoDbHelper.countReihen(database);
            if (progressDialog != null)
                progressDialog.setMax(maxCount);
            // Android 13 and later write through the ContentResolver to the URI the caller chose;
            // older versions write straight to the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final OutputStream outputStream = context.getContentResolver().openOutputStream(Uri.parse(fileUri));
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            }
            else {
                bufferedWriter = new BufferedWriter(new FileWriter(file));
            }
            buffer = new StringBuilder();
            // Column 1 holds the ticket number that rows refer to, and columns 2 to 6 follow the
            // "S" marker, e.g. "S;a;b;c;d;e".
            cursor = database.rawQuery("SELECT * FROM Schein ORDER BY Schein;", null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                buffer.append("S;").append(cursor.getString(2))
                        .append(";").append(cursor.getString(3))
                        .append(";").append(cursor.getString(4))
                        .append(";").append(cursor.getString(5))
                        .append(";").append(cursor.getString(6))
                        .append("\n");
                // The buffer is written and cleared for each line, so it only ever holds one line.
                bufferedWriter.append(buffer);
                buffer.delete(0, buffer.length());

                // A separate query per ticket fetches its rows by the number in column 1, so they
                // follow their "S" line in Reihe order; columns 3 to 8 are written as integers
                // after "R".
                cursorR = database.rawQuery("SELECT * FROM Reihe WHERE Schein="
                        + cursor.getInt(1) + " ORDER BY Reihe;", null);
                for (cursorR.moveToFirst(); !cursorR.isAfterLast(); cursorR.moveToNext()) {
                    buffer.append("R;").append(cursorR.getInt(3))
                            .append(";").append(cursorR.getInt(4))
                            .append(";").append(cursorR.getInt(5))
                            .append(";").append(cursorR.getInt(6))
                            .append(";").append(cursorR.getInt(7))
                            .append(";").append(cursorR.getInt(8))
                            .append("\n");
                    bufferedWriter.append(buffer);
                    buffer.delete(0, buffer.length());
                    // Each row and each ticket adds one step, so progress reaches maxCount once
                    // everything is written.
                    publishProgress(++progress);
                }
                cursorR.close();
                publishProgress(++progress);
            }
            cursor.close();
        }
        catch (FileNotFoundException e) {
            // A message containing EACCES becomes a fixed marker, so onPostExecute can hand over
            // to CsvFileOpener instead of showing the text.
            if (e.getMessage().contains("EACCES")) {
                e.printStackTrace();
                return "EACCES";
            }
            e.printStackTrace();
            return e.getMessage();
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception without a message still has to count as an error, not as success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        finally {
            // Closing twice does no harm, so this also covers cursors left open by an error.
            if (cursor != null)
                cursor.close();
            if (cursorR != null)
                cursorR.close();
            try {
                if (bufferedWriter != null) {
                    // Flushing writes the last buffered lines; a return from this catch replaces
                    // whatever the method returned earlier, including an error message.
                    bufferedWriter.flush();
                    bufferedWriter.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);
        // The database is closed before the dialog check, so it is released even when no result is
        // shown.
        database.close();
        if (progressDialog == null)
            return;
        progressDialog.dismiss();
        progressDialog = null;
        if (error != null) {
            if (error.equals("EACCES")) {
                // The marker hands the file path to CsvFileOpener instead of showing an error
                // toast.
                CsvFileOpener.open(context, file.getAbsolutePath());
            }
            else {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }
        else if (file == null || !file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(context, "Datei erstellt.", Toast.LENGTH_LONG).show();
            }
            else {
                String fileName;
                try {
                    fileName = Paths.get(new URI(fileUri).getPath()).getFileName().toString();
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                    fileName = "";
                }
                Toast.makeText(context, "Datei " + fileName + " erstellt.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            // When the written file exists, the user is asked whether to share it.
            AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(context);
            shareDialogBuilder.setTitle("Datei teilen?")
                    .setMessage("Datei \"" + file + "\" erstellt.\n\nMöchten Sie die Datei teilen?")
                    .setPositiveButton("Teilen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The file is shared through the content URI that FileProv returns for
                            // the authority "<package>.provider"; the read-permission flag lets
                            // the receiving app open it.
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProv.getUriForFile(context,
                                            context.getPackageName() + ".provider", file));
                            shareIntent.setType("text/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                // Starting the chooser fails when no app handles ACTION_SEND for
                                // text, and a toast reports that instead.
                                context.startActivity(shareIntent);
                            }
                            catch (Exception e) {
                                Toast.makeText(context, "Keine passende App installiert",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            shareDialogBuilder.create().show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only single-value updates are applied, which is what doInBackground publishes.
        if (progressDialog != null && progress != null && progress.length == 1)
            progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // cancel(false) does not stop doInBackground; AsyncTask calls this method instead of
        // onPostExecute once the worker returns, so the database is closed and the written file is
        // deleted here.
        database.close();
        if (progressDialog != null) {
            progressDialog.setMessage("Export wird abgebrochen!");
        }
        if ((file != null) && file.exists()) {
            file.delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read access is enough because the export only queries.
        database = new LottoDbHelper(context).getReadableDatabase();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setTitle("CSV Export");
        progressDialog.setMessage("Daten werden in die Datei geschrieben...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only flags the task; the cleanup happens in onCancelled after
                        // doInBackground returns.
                        cancel(false);
                    }
                });
        progressDialog.show();
    }
}
