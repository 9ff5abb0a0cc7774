/*
 * Runs DrawFetchTask against a local HTTP server built by LottoSites, whose base URL reaches the
 * task through the lotto.sites system property. Each test starts its server with serve, then
 * fetches either through Historie's backfill button or through fetch with a mode. Stored rows are
 * compared with LottoSites.draw for the same date. Listener subclasses Historie so it can record
 * the values passed to onResult before Historie handles them.
 */
package de.nornera.lotto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.database.LottoDbHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import de.nornera.lotto.pro.R;
import lottosites.LottoSites;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;

/** DrawFetchTask against the stand-in of the three sites, which lotto.sites points at. */
public class DrawFetchTaskTest extends AppTest {
    private HttpServer server;

    private void serve(HttpHandler sites) throws IOException {
        // A second serve in one test stops the previous server first, so only one port is live at
        // a time.
        if (server != null) server.stop(0);
        // Port 0 lets the system choose a free port, which the next line reads back from the
        // server address.
        server = LottoSites.start(0, sites);
        System.setProperty("lotto.sites", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Clearing the property keeps one test's server address out of the next test.
        System.clearProperty("lotto.sites");
    }

    /** Historie as the listener, keeping what reaches onResult. */
    public static class Listener extends Historie {
        /**
         * values holds the result code at index 0, followed by the nine numbers in onResult's
         * order.
         */
        int[] values;
        String title;

        @Override
        public void onResult(int result, String title, int number1, int number2, int number3, int number4, int number5,
                             int number6, int superNumber, int lottery77, int super6) {
            this.title = title;
            values = new int[] {result, number1, number2, number3, number4, number5, number6, superNumber, lottery77, super6};
            // Passing the call on keeps Historie's own handling of the result after the recording.
            super.onResult(result, title, number1, number2, number3, number4, number5, number6, superNumber, lottery77, super6);
        }
    }

    private static Listener fetch(int mode) {
        Listener listener = Robolectric.buildActivity(Listener.class).setup().get();
        // One object serves as both context and listener; the task runs inline, and idle()
        // delivers the result.
        new DrawFetchTask(listener, listener).execute(mode);
        idle();
        return listener;
    }

    private static void assertAllDrawsStored() {
        SQLiteDatabase db = db();
        for (LocalDate day : drawDays()) assertDraw(db, day, LottoSites.draw(day));
        db.close();
    }

    @Test
    public void ergaenzenStoresEveryMissingDraw() throws IOException {
        serve(new LottoSites(null));
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();

        historie.findViewById(R.id.btnErgaenzen).performClick();
        idle();

        assertEquals("0", text(historie, R.id.txtFehlende));
        // After a full backfill, the count is the seeded history plus one stored draw per draw
        // day.
        assertEquals(String.valueOf(SAMPLE_DRAWS + drawDays().size()), text(historie, R.id.txtAnzahl));
        assertTrue(historie.findViewById(R.id.btnStatistik).isEnabled());
        assertFalse(historie.findViewById(R.id.btnErgaenzen).isEnabled());
        assertAllDrawsStored();
    }

    /** The first date that no site has stops the run; the draws before it stay, also when no server answers. */
    @Test
    public void ergaenzenFailsAtAMissingDateAndKeepsWhatItStored() throws IOException {
        serve(new LottoSites(LocalDate.of(2016, 6, 30)));
        Historie historie = Robolectric.buildActivity(Historie.class).setup().get();
        // These are the draw days from the start up to the last one before the sites' date: April,
        // May and June give 9 + 8 + 9 = 26.
        int upToJune = 26;

        for (int run = 0; run < 2; run++) {
            historie.findViewById(R.id.btnErgaenzen).performClick();
            idle();

            assertEquals("Aktualisieren fehlgeschlagen", ShadowToast.getTextOfLatestToast());
            assertEquals(String.valueOf(SAMPLE_DRAWS + upToJune), text(historie, R.id.txtAnzahl));
            // The missing count is the rest of drawDays, so the two counts always add up to the
            // seed plus the whole list.
            assertEquals(String.valueOf(drawDays().size() - upToJune), text(historie, R.id.txtFehlende));
            assertTrue(historie.findViewById(R.id.btnErgaenzen).isEnabled());
            if (run == 0) {
                // The second run has no server at all and must end the same way, storing nothing
                // more.
                server.stop(0);
                server = null;
            }
            // Resetting lets the second run's toast be checked on its own.
            ShadowToast.reset();
        }
        assertDraw(db(), LocalDate.of(2016, 6, 29), LottoSites.draw(LocalDate.of(2016, 6, 29)));
    }

    @Test
    public void eachModeStoresTheLatestDrawOnceAndHandsItOn() throws IOException {
        LottoSites sites = new LottoSites(null);
        serve(sites);
        LocalDate latest = sites.latest();
        int[] draw = LottoSites.draw(latest);
        String[] sources = {"Gewinnzahlen von Westlotto\n", "Gewinnzahlen von Lotto Hessen\n", "Gewinnzahlen Sachsenlotto\n"};

        // Modes 1 to 3 each name one source, while mode 0 may answer from any of them, so for mode
        // 0 only membership is checked.
        for (int mode = 0; mode <= 3; mode++) {
            Listener listener = fetch(mode);

            // Result 1 is followed by the nine values of LottoSites.draw: six numbers, the
            // Superzahl, then the two lottery numbers.
            assertArrayEquals("mode " + mode, new int[] {1, draw[0], draw[1], draw[2], draw[3], draw[4], draw[5], draw[6], draw[7], draw[8]},
                    listener.values);
            // Adding 1 to indexOf('\n') keeps the newline in the source, matching the strings in
            // sources.
            String source = listener.title.substring(0, listener.title.indexOf('\n') + 1);
            assertTrue(listener.title, mode == 0 ? Arrays.asList(sources).contains(source) : source.equals(sources[mode - 1]));
            assertEquals(source + LottoSites.title(latest), listener.title);
        }
        SQLiteDatabase db = db();
        // Four fetches of the same latest draw add only a single row to the seed.
        assertEquals(SAMPLE_DRAWS + 1, LottoDbHelper.countZiehungen(db));
        assertDraw(db, latest, draw);
    }

    /**
     * The sites' clock set to each day from eight days ago to tomorrow: Lotto Hessen's date stands
     * one column later after "Mittwoch" than after "Samstag"; a latest draw older than five days is
     * refused.
     */
    @Test
    public void hessenReadsBothDateColumnsAndALatestDrawMustBeFresh() throws IOException {
        LocalDate today = LocalDate.now();
        for (LocalDate day = today.minusDays(8); !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.WEDNESDAY && day.getDayOfWeek() != DayOfWeek.SATURDAY) continue;
            serve(new LottoSites(day));
            // Fresh means at most four days old; for example, a draw exactly five days back must
            // give result 0 and store nothing.
            boolean fresh = day.isAfter(today.minusDays(5));

            Listener listener = fetch(2);

            assertEquals(day.toString(), fresh ? 1 : 0, listener.values[0]);
            // The title comes back for stale draws too; only the result code and the stored row
            // differ.
            assertEquals("Gewinnzahlen von Lotto Hessen\n" + LottoSites.title(day), listener.title);
            SQLiteDatabase db = db();
            assertEquals(day.toString(), fresh, LottoDbHelper.ziehungExists(db, day.toString()));
            if (fresh) assertDraw(db, day, LottoSites.draw(day));
            db.close();
        }
    }

    /** Westlotto has no page for any date: each comes from Sachsenlotto, one- and two-digit numbers alike. */
    @Test
    public void aDateThatWestlottoLacksComesFromSachsenlotto() throws IOException {
        LottoSites sites = new LottoSites(null);
        // The handler answers 404, with no body, for one site's path and hands every other request
        // to the normal sites.
        serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals(LottoSites.WESTLOTTO)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                sites.handle(exchange);
            }
        });

        // Mode 4 backfills every missing date; result 3 means it completed although every request
        // to the refused path failed.
        assertEquals(3, fetch(4).values[0]);

        assertAllDrawsStored();
    }
}
