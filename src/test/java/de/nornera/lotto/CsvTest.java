/*
 * Drives Historie's CSV menu items end to end. pick builds the options menu, selects an item,
 * checks the picker intent and answers it with a file in the cache directory. importFrom seeds one
 * draw and one ticket before that. The tests then check the toast, the stored tickets and rows,
 * the exported text and the hit counts shown after an import. Two tests hold tasks in a list so
 * they can cancel an import, or close the screen, before the task runs.
 */
package de.nornera.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import app.database.LottoDbHelper;
import de.nornera.lotto.pro.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Export and import of the tickets from Historie's menu; a file on this machine is the picked document. */
public class CsvTest extends AppTest {
    /** Ticket 1 (Superzahl, Samstag, Mittwoch, Spiel 77, Super 6) with two rows, ticket 2 with one. */
    static final String CSV = "S;1234567;1;0;1;0\nR;1;2;3;4;5;6\nR;7;8;9;10;11;12\nS;7654321;0;1;0;1\nR;13;14;15;16;17;18\n";

    /**
     * One file serves as both export target and import source; its file URI is what the picker
     * returns.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lotto.csv");

    /** Chooses the menu item, then the file in the document picker; the task then waits for idle(). */
    private void pick(Historie historie, String item, String action, int result) {
        Menu menu = new RoboMenu(historie);
        historie.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The title must match exactly; if no item matches, no picker is started and the test
            // fails on the next line.
            if (menu.getItem(i).getTitle().equals(item)) historie.onOptionsItemSelected(menu.getItem(i));
        }
        Intent picker = shadowOf(historie).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        assertEquals("text/csv", picker.getType());
        // Only RESULT_OK carries the file's URI; any other result passes null data.
        shadowOf(historie).receiveResult(picker, result, result == Activity.RESULT_OK ? new Intent().setData(Uri.fromFile(file)) : null);
    }

    /**
     * Imports the CSV from Historie's menu over one stored ticket, with one draw: a Saturday that
     * row 1 of ticket 1 hits with six numbers, without the Superzahl.
     */
    private Historie importFrom(String csv, int result) throws IOException {
        // The file is written before Historie starts, so the import reads this content.
        Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = db();
        // Clearing all draws leaves the single seeded Saturday to decide every hit.
        db.execSQL("DELETE FROM Ziehung");
        LottoDbHelper.insertZiehung(db, "2016-04-02", 1, 2, 3, 4, 5, 6, 0);
        // Ticket 9 has Superzahl 5, for which hasLowSuperZahl holds in the wrong-line test, so a
        // successful import must leave no trace of it.
        LottoDbHelper.insertSchein(db, 9, true, true, true, true, 5);
        db.close();
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();
        pick(historie, "CSV Import", Intent.ACTION_OPEN_DOCUMENT, result);
        return historie;
    }

    @Test
    public void exportWritesEachTicketWithItsRows() throws IOException {
        SQLiteDatabase db = db();
        LottoDbHelper.insertSchein(db, 2, true, true, true, true, 1);
        // The update runs after the insert, so the export must show the new flags 0;1;0;1 and the
        // Superzahl 7654321.
        LottoDbHelper.updateSchein(db, 2, false, true, false, true, 7654321);
        LottoDbHelper.insertSchein(db, 1, true, false, true, false, 1234567);
        LottoDbHelper.insertReihe(db, 1, 2, 7, 8, 9, 10, 11, 12);
        LottoDbHelper.insertReihe(db, 2, 1, 13, 14, 15, 16, 17, 18);
        // Ticket 1's row 2 is inserted before its row 1, and ticket 2 before ticket 1. The exact
        // CSV text therefore proves the export orders tickets and rows by number.
        LottoDbHelper.insertReihe(db, 1, 1, 1, 2, 3, 4, 5, 6);
        assertTrue(LottoDbHelper.scheinExists(db, 2) && LottoDbHelper.reiheExists(db, 1, 2));
        assertFalse(LottoDbHelper.scheinExists(db, 3) || LottoDbHelper.reiheExists(db, 2, 2));
        db.close();
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();

        pick(historie, "CSV Export", Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK);
        // The export runs inline, but its toast is posted back to the main looper, so idle() must
        // come before the checks.
        idle();

        assertEquals("Datei erstellt.", ShadowToast.getTextOfLatestToast());
        // The whole file must equal CSV character for character, including the final newline.
        assertEquals(CSV, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importReplacesTheTicketsAndSearchesTheirHits() throws IOException {
        // The extra empty line at the end must not count as a wrong line; the import still ends
        // with the success toast.
        Historie historie = importFrom(CSV + "\n", Activity.RESULT_OK);
        idle();

        assertEquals("Import abgeschlossen", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = db();
        assertEquals(2, LottoDbHelper.countScheine(db));
        assertEquals(3, LottoDbHelper.countReihen(db));
        assertEquals(1, LottoDbHelper.getSchein(db, 1));
        assertEquals(1234567, LottoDbHelper.getSuperZahl(db, 1));
        assertTrue(LottoDbHelper.isSamstag(db, 1) && LottoDbHelper.isSpiel77(db, 1));
        assertFalse(LottoDbHelper.isMittwoch(db, 1) || LottoDbHelper.isSuper6(db, 1));
        assertEquals(2, LottoDbHelper.getSchein(db, 2));
        assertEquals(7654321, LottoDbHelper.getSuperZahl(db, 2));
        assertTrue(LottoDbHelper.isMittwoch(db, 2) && LottoDbHelper.isSuper6(db, 2));
        assertFalse(LottoDbHelper.isSamstag(db, 2) || LottoDbHelper.isSpiel77(db, 2));
        assertEquals(2, LottoDbHelper.getReihe(db, 2));
        // With the rows stored in file order, the second row has row number 2 and the third
        // belongs to ticket 2.
        assertEquals(2, LottoDbHelper.getReiheSchein(db, 3));
        // This is false because ticket 9 was replaced; both imported Superzahlen have seven
        // digits.
        assertFalse(LottoDbHelper.hasLowSuperZahl(db));
        db.close();
        // the Callback's hit search: row 1 of ticket 1 has six hits
        assertEquals(View.VISIBLE, historie.findViewById(R.id.txtSechser).getVisibility());
        // Ticket 1's Superzahl ends in 7 while the draw's is 0, so the full match counts as six
        // without the Superzahl.
        assertEquals("1", text(historie, R.id.txtSechser));
    }

    @Test
    public void aLineOfAnotherTypeOrWithTooFewFieldsEndsTheImportAndKeepsTheLinesBeforeIt() throws IOException {
        // Each wrong line follows one complete ticket. X;1 has an unknown type letter, and R;7;8
        // is a row with only two numbers.
        for (String wrongLine : new String[] {"X;1", "R;7;8"}) {
            Historie historie = importFrom("S;5;1;1;1;1\nR;1;2;3;4;5;6\n" + wrongLine + "\nR;7;8;9;10;11;12\n", Activity.RESULT_OK);
            idle();

            assertEquals("Invalid file format.", ShadowToast.getTextOfLatestToast());
            SQLiteDatabase db = db();
            assertEquals(1, LottoDbHelper.countScheine(db));
            assertEquals(1, LottoDbHelper.countReihen(db));
            // The ticket read from the file, with Superzahl 5, is kept, while ticket 9 is replaced
            // all the same.
            assertTrue(LottoDbHelper.hasLowSuperZahl(db));
            db.close();
            // The hit search still runs over what was kept; that one row, 1 to 6, matches the
            // draw.
            assertEquals("1", text(historie, R.id.txtSechser));
        }
    }

    @Test
    public void aCancelledImportLeavesNoTickets() throws IOException {
        List<Runnable> waiting = new ArrayList<>();
        // Tasks now wait in the list, so the cancel dialog can be answered before the import runs.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Historie historie = importFrom(CSV, Activity.RESULT_OK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("Import abgebrochen", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = db();
        // The count drops to zero rather than back to ticket 9: after a cancel, neither the old
        // tickets nor the new ones remain.
        assertEquals(0, LottoDbHelper.countScheine(db));
        assertEquals(0, LottoDbHelper.countReihen(db));
        db.close();
        // the Callback's hit search, waiting behind the cancelled import, finds no ticket
        for (Runnable task : new ArrayList<>(waiting)) task.run();
        idle();
        assertTrue(historie.findViewById(R.id.btnHistoriePruefen).isEnabled());
        assertEquals(View.INVISIBLE, historie.findViewById(R.id.txtSechser).getVisibility());
    }

    @Test
    public void anImportEndingAfterItsScreenClosedStartsNoHitSearch() throws IOException {
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Files.write(file.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        ActivityController<Historie> closed = Robolectric.buildActivity(Historie.class).setup();
        pick(closed.get(), "CSV Import", Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK);
        closed.pause().stop().destroy();
        // The only waiting task is the import, and it runs only after the screen is destroyed.
        waiting.get(0).run();
        idle();

        assertEquals("Import abgeschlossen", ShadowToast.getTextOfLatestToast());
        // There is still just one task: the finished import queued no hit search for the destroyed
        // screen, though its toast still shows.
        assertEquals(1, waiting.size());
    }

    @Test
    public void aCancelledPickDoesNothing() throws IOException {
        importFrom(CSV, Activity.RESULT_CANCELED);
        idle();

        // No toast at all, and ticket 9 remains the only ticket.
        assertNull(ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = db();
        assertEquals(1, LottoDbHelper.countScheine(db));
        db.close();
    }
}
