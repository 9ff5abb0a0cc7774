/*
 * Base for the Robolectric tests, where every test runs background tasks on the calling thread.
 * The helpers open the app's database, read a text view and list the draw days the history should
 * cover by now. They also check one stored draw row against expected values.
 */
package de.nornera.lotto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import app.database.LottoDbHelper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** The app under Robolectric; its AsyncTasks work at once, their results arrive with idle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Lines of src/main/assets/history.txt */
    static final int SAMPLE_DRAWS = 9;

    @Before
    public void runTasksInline() {
        // Running each task inline makes its work synchronous. Tests that must hold a task back
        // override this again with a list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SQLiteDatabase db() {
        return new LottoDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The draw days from 2016-04-02 whose draw time (Wednesday 18:30, Saturday 19:30) has passed. */
    static List<LocalDate> drawDays() {
        List<LocalDate> days = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        // Saturday plus four days gives Wednesday, and Wednesday plus three gives Saturday, so
        // only draw days are visited. The loop stops at the first draw time not yet passed, so the
        // list grows with the time the test runs.
        for (LocalDate day = LocalDate.of(2016, 4, 2);
             day.atTime(day.getDayOfWeek() == DayOfWeek.SATURDAY ? 19 : 18, 30).isBefore(now);
             day = day.plusDays(day.getDayOfWeek() == DayOfWeek.SATURDAY ? 4 : 3)) {
            days.add(day);
        }
        return days;
    }

    /** The six numbers and the Superzahl stored for a date. */
    static void assertDraw(SQLiteDatabase db, LocalDate day, int... expected) {
        Cursor cursor = db.rawQuery("SELECT Zahl1, Zahl2, Zahl3, Zahl4, Zahl5, Zahl6, SuperZahl FROM Ziehung WHERE Datum = ?",
                new String[] {day.toString()});
        assertEquals(day.toString(), 1, cursor.getCount());
        cursor.moveToFirst();
        // The expected values need at least seven entries; the seventh is compared with the
        // SuperZahl column.
        for (int i = 0; i < 7; i++) assertEquals(day + " column " + i, expected[i], cursor.getInt(i));
        cursor.close();
    }
}
