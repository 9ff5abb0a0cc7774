/*
 * Checks Historie under Robolectric: seeding and counts on first start, the television theme, and
 * upgrades from schema versions 1 and 2. It also checks the hit search, the lists behind the count
 * buttons and Statistik's counts. searchHits builds a small set of draws and tickets with each
 * row's category traced beside it, and two tests reuse it.
 */
package de.nornera.lotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import app.database.LottoDbHelper;
import de.nornera.lotto.pro.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class HistorieTest extends AppTest {
    /**
     * The nine count views run in category order, from two hits with the Superzahl to six with it;
     * the shown array below follows this order.
     */
    static final int[] HIT_BUTTONS = {R.id.txtZweierSz, R.id.txtDreier, R.id.txtDreierSz, R.id.txtVierer,
            R.id.txtViererSz, R.id.txtFuenfer, R.id.txtFuenferSz, R.id.txtSechser, R.id.txtSechserSz};

    @Test
    public void firstStartSeedsTheHistoryAndShowsItsCounts() {
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();

        assertEquals(String.valueOf(SAMPLE_DRAWS), text(historie, R.id.txtAnzahl));
        // GregorianCalendar's month is zero-based, so 2 is March; the expected text uses the
        // default medium date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2016, 2, 30).getTime()),
                text(historie, R.id.txtLetzte));
        // Every draw day is missing at first, because the seed's last draw is earlier than the
        // first day of drawDays.
        assertEquals(String.valueOf(drawDays().size()), text(historie, R.id.txtFehlende));
        for (int id : HIT_BUTTONS) assertEquals(View.INVISIBLE, historie.findViewById(id).getVisibility());
        assertTrue(historie.findViewById(R.id.btnErgaenzen).isEnabled());
        // Statistik stays disabled while draws are missing; the backfill and Statistik tests see
        // it enabled once none are missing.
        assertFalse(historie.findViewById(R.id.btnStatistik).isEnabled());
        assertNotEquals(R.style.AppThemeTV, (int) shadowOf(historie).callGetThemeResId());
    }

    @Test
    @Config(qualifiers = "television")
    public void aTelevisionGetsTheTvTheme() {
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();

        assertEquals(R.style.AppThemeTV, (int) shadowOf(historie).callGetThemeResId());
    }

    /** Version 1 had tickets only, version 2 the draws too; 3 adds the weekday flags, set to 1. */
    @Test
    public void anOlderDatabaseIsUpgradedWhenTheAppOpensIt() {
        Context app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 2; version++) {
            // Each version starts from a deleted database, so the upgrade begins from exactly that
            // schema.
            app.deleteDatabase("LottoDB");
            SQLiteDatabase old = app.openOrCreateDatabase("LottoDB", 0, null);
            old.execSQL("CREATE TABLE Schein (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Schein INTEGER NOT NULL, SuperZahl INTEGER NOT NULL)");
            old.execSQL("CREATE TABLE Reihe (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Schein INTEGER NOT NULL, Reihe INTEGER NOT NULL, "
                    + "Zahl1 INTEGER NOT NULL, Zahl2 INTEGER NOT NULL, Zahl3 INTEGER NOT NULL, Zahl4 INTEGER NOT NULL, Zahl5 INTEGER NOT NULL, Zahl6 INTEGER NOT NULL)");
            old.execSQL("INSERT INTO Schein VALUES (NULL, 1, 1234567)");
            // The old tables have no weekday flag columns, and this one ticket and one row must
            // survive the upgrade.
            old.execSQL("INSERT INTO Reihe VALUES (NULL, 1, 1, 1, 2, 3, 4, 5, 6)");
            if (version == 2) {
                old.execSQL("CREATE TABLE Ziehung (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Datum TEXT UNIQUE NOT NULL, Zahl1 INTEGER NOT NULL, "
                        + "Zahl2 INTEGER NOT NULL, Zahl3 INTEGER NOT NULL, Zahl4 INTEGER NOT NULL, Zahl5 INTEGER NOT NULL, Zahl6 INTEGER NOT NULL, SuperZahl INTEGER NOT NULL)");
                old.execSQL("INSERT INTO Ziehung VALUES (NULL, '2016-03-05', 1, 2, 3, 4, 5, 6, 7)");
            }
            // Recording the old version makes the next open through LottoDbHelper upgrade the
            // database to version 3.
            old.setVersion(version);
            old.close();

            ActivityController<Historie> controller = Robolectric.buildActivity(Historie.class).setup();

            // Version 1 has no draw table, so the seed history is loaded; version 2 keeps its one
            // draw and gets no seed.
            assertEquals(version == 1 ? String.valueOf(SAMPLE_DRAWS) : "1", text(controller.get(), R.id.txtAnzahl));
            SQLiteDatabase db = db();
            assertEquals(3, db.getVersion());
            assertEquals(1, LottoDbHelper.countScheine(db));
            assertEquals(1, LottoDbHelper.countReihen(db));
            assertEquals(1234567, LottoDbHelper.getSuperZahl(db, 1));
            // All four flags read true for the old ticket, because the new columns are filled with
            // 1.
            assertTrue(LottoDbHelper.isSamstag(db, 1) && LottoDbHelper.isMittwoch(db, 1)
                    && LottoDbHelper.isSpiel77(db, 1) && LottoDbHelper.isSuper6(db, 1));
            db.close();
            controller.destroy();
        }
    }

    /**
     * Own draws: Saturday 04-02 (Superzahl 7), Wednesday 04-06, Saturday 04-09 without Superzahl.
     * Ticket 1 plays both days with Superzahl ...7, ticket 2 Saturday only with ...0.
     */
    private Historie searchHits() {
        SQLiteDatabase db = db();
        db.execSQL("DELETE FROM Ziehung");
        LottoDbHelper.insertZiehung(db, "2016-04-02", 1, 2, 3, 4, 5, 6, 7);
        LottoDbHelper.insertZiehung(db, "2016-04-06", 11, 12, 13, 14, 15, 16, 3);
        // A Superzahl of -1 marks a draw without one.
        LottoDbHelper.insertZiehung(db, "2016-04-09", 21, 22, 23, 24, 25, 26, -1);
        LottoDbHelper.insertSchein(db, 1, true, true, false, false, 1234567);
        LottoDbHelper.insertReihe(db, 1, 1, 1, 2, 3, 40, 41, 42);      // 3 + Superzahl on 04-02
        LottoDbHelper.insertReihe(db, 1, 2, 21, 22, 23, 45, 46, 47);   // 3 on 04-09, which has no Superzahl
        LottoDbHelper.insertSchein(db, 2, true, false, false, false, 1234560);
        LottoDbHelper.insertReihe(db, 2, 1, 1, 2, 3, 4, 11, 12);       // 4 on 04-02
        LottoDbHelper.insertReihe(db, 2, 2, 11, 12, 13, 14, 15, 44);   // 5 on the Wednesday, not played then
        db.close();
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();
        historie.findViewById(R.id.btnHistoriePruefen).performClick();
        idle();
        return historie;
    }

    @Test
    public void theHitSearchCountsEachRowInItsCategory() {
        Historie historie = searchHits();

        // Index 1 is txtDreier, 2 txtDreierSz and 3 txtVierer, one row each. All others stay
        // hidden, including the five that ticket 2's row 2 would reach on a Wednesday.
        String[] shown = {null, "1", "1", "1", null, null, null, null, null};
        for (int i = 0; i < HIT_BUTTONS.length; i++) {
            View button = historie.findViewById(HIT_BUTTONS[i]);
            assertEquals("button " + i, shown[i] == null ? View.INVISIBLE : View.VISIBLE, button.getVisibility());
            if (shown[i] != null) assertEquals(shown[i], text(historie, HIT_BUTTONS[i]));
        }
        // The button is enabled again once the search result arrives.
        assertTrue(historie.findViewById(R.id.btnHistoriePruefen).isEnabled());

        // a search still running when its screen closes ends as well
        List<Runnable> waiting = new ArrayList<>();
        // From here on, tasks wait in the list, so the second screen can be destroyed before its
        // search runs.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<Historie> closed = Robolectric.buildActivity(Historie.class).setup();
        closed.get().findViewById(R.id.btnHistoriePruefen).performClick();
        closed.pause().stop().destroy();
        for (Runnable task : waiting) task.run();
        idle();
        // The late search over the same data leaves exactly one entry, so a search fills the
        // static lists afresh rather than adding to them.
        assertEquals(1, Historie.hits3Super.size());
    }

    @Test
    public void aCountButtonListsTheDrawsOfItsCategory() {
        Historie historie = searchHits();
        int[] buttons = {R.id.txtDreierSz, R.id.txtDreier};
        // A list row prints the draw itself, not the ticket's row; the draw without a Superzahl
        // gets no suffix.
        String[] rows = {"2016-04-02:  1 2 3 4 5 6  Superzahl 7", "2016-04-09:  21 22 23 24 25 26"};

        for (int i = 0; i < buttons.length; i++) {
            historie.findViewById(buttons[i]).performClick();
            Intent list = shadowOf(historie).getNextStartedActivity();
            assertEquals(TrefferAnzeigen.class.getName(), list.getComponent().getClassName());
            ListView view = (ListView) Robolectric.buildActivity(TrefferAnzeigen.class, list).setup().get().findViewById(R.id.lstTreffer);
            // The single row shown proves which static list the button's Liste extra selected.
            assertEquals(1, view.getAdapter().getCount());
            assertEquals(rows[i], view.getAdapter().getItem(0));
        }
    }

    @Test
    public void statistikCountsHowOftenEachNumberWasDrawn() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        int i = 0;
        for (LocalDate day : drawDays()) {
            i++;
            // The offsets of 7 keep the six numbers distinct within 1 to 49; for example, i = 1
            // gives 2, 9, 16, 23, 30 and 37, with Superzahl 1.
            LottoDbHelper.insertZiehung(db, day.toString(), i % 49 + 1, (i + 7) % 49 + 1, (i + 14) % 49 + 1,
                    (i + 21) % 49 + 1, (i + 28) % 49 + 1, (i + 35) % 49 + 1, i % 10);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Index 0 stays unused, so counts can be indexed by the number itself.
        int[] counts = new int[50];
        // The expected counts come from the table itself, seeded draws included, so the test does
        // not depend on how many draw days have passed.
        Cursor cursor = db.rawQuery("SELECT Zahl1, Zahl2, Zahl3, Zahl4, Zahl5, Zahl6 FROM Ziehung", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            for (int column = 0; column < 6; column++) counts[cursor.getInt(column)]++;
        }
        cursor.close();
        db.close();
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();
        // With every draw day stored, none is missing, which lets the Statistik button start its
        // screen.
        assertEquals("0", text(historie, R.id.txtFehlende));

        historie.findViewById(R.id.btnStatistik).performClick();
        Intent statistik = shadowOf(historie).getNextStartedActivity();
        assertEquals(Statistik.class.getName(), statistik.getComponent().getClassName());
        ListView view = (ListView) Robolectric.buildActivity(Statistik.class, statistik).setup().get().findViewById(R.id.lstStatistik);
        assertEquals(49, view.getAdapter().getCount());
        for (int zahl = 1; zahl <= 49; zahl++) {
            // Line zahl - 1 of the list belongs to number zahl, in the format Statistik builds.
            assertEquals(zahl + ": " + counts[zahl] + " mal gezogen", view.getAdapter().getItem(zahl - 1));
        }
    }
}
