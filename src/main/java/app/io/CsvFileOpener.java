/*
 * Asks the current configuration whether the UI mode type is television, and opens a file in
 * another app through a view intent. The intent carries a FileProv content URI typed text/csv plus
 * a temporary read grant, and a toast replaces the crash when no app takes it.
 */
package app.io;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import de.nornera.lotto.FileProv;

import java.io.File;

/**
 * Opens a CSV file in another app, and tells whether the app runs on a television.
 */
public class CsvFileOpener {

    public static boolean isTelevision(Context context) {
        // The mask keeps only the type bits of uiMode, so night-mode bits set beside them do not
        // change the answer.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Shows the file at {@code path} in an app that views CSV, which gets read access through
     * FileProv.
     */
    public static void open(Context context, String path) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(FileProv.getUriForFile(context,
                context.getPackageName() + ".provider", new File(path)), "text/csv");
        // Without this grant, the receiving app could not read the content URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(viewIntent);
        }
        catch (Exception e) {
            // Any exception from startActivity ends here, for example when no installed app
            // handles text/csv.
            Toast.makeText(context, "Keine passende App installiert", Toast.LENGTH_LONG).show();
        }
    }
}
