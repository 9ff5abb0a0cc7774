/*
 * Fetches lottery draw results by reading HTML pages from three web sources on a background thread
 * and stores each draw in a local SQLite database. onPreExecute opens the writable database and
 * shows a spinner dialog. doInBackground then picks a mode from its first argument: the latest
 * draw from sources tried in random order, the latest draw from one fixed source, or every draw
 * day from a fixed start day up to now. Each fetch method writes into shared fields that
 * isValidDraw checks, and any exception inside a fetch method becomes false. onPostExecute or
 * onCancelled closes the database, dismisses the dialog and passes the fields with a result code
 * to the listener.
 */
package de.nornera.lotto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import app.database.LottoDbHelper;
import app.database.ResultListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * doInBackground returns 0 when no source gives a valid draw, 1 after a single-draw mode succeeds,
 * 2 when the date walk stops at a date no source could supply, and 3 when the walk reaches now;
 * the listener receives this code unchanged.
 */
public class DrawFetchTask extends AsyncTask<Integer, Void, Integer> {

    /**
     * Used only in onPreExecute, to open the database helper and to build the dialog.
     */
    private Context context;
    /**
     * Set by each fetch that gets as far as the heading. It is parsed from a day-only date, so it
     * always holds midnight local time of the draw day.
     */
    private Calendar drawDate;
    /**
     * The heading text with a source prefix and a newline. It stays null when no fetch method
     * reaches a heading, as in the date walk when every date is already stored.
     */
    private String resultTitle;
    /**
     * Shared output of all fetch methods. Each attempt overwrites them, even one that fails later,
     * and the next source replaces those values. lottery77 and super6 are set to -1 before
     * fetching, so isValidDraw can tell when a latest-draw page did not supply them.
     */
    private int number1, number2, number3, number4, number5, number6, superNumber, lottery77, super6;

    /**
     * Receives the outcome in onPostExecute or onCancelled. Both callbacks cast it to Activity.
     */
    private ResultListener listener;
    /**
     * Created in onPreExecute and set to null after dismissal, so each callback dismisses it at
     * most once.
     */
    private ProgressDialog progressDialog;

    /**
     * Opened on the UI thread in onPreExecute, used from the background thread in doInBackground,
     * and closed in onPostExecute or onCancelled.
     */
    private SQLiteDatabase database;

    /**
     * Does no network or database work. Everything starts when the task is executed, and as an
     * AsyncTask an instance can be executed only once.
     */
    DrawFetchTask(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The system property lotto.sites (for example http://localhost:8080), when set, takes the
     * place of the scheme and host of {@code address}; unset, the address stays as it is.
     */
    private static URL siteUrl(String address) throws MalformedURLException {
        String sites = System.getProperty("lotto.sites");
        // getFile returns the path together with the query, so a query such as ?date= is kept when
        // the host is replaced. The property is read again on every call.
        return new URL(sites == null ? address : sites + new URL(address).getFile());
    }

    /**
     * Versucht, das Ergebnis der neuesten Ziehung von https://www.lotto-hessen.de abzurufen.
     *
     * @return {@code true}, wenn das Ergebnis erfolgreich abgerufen wurde und gültig ist
     */
    private boolean fetchHessen() {
        try {
            // This page serves only the newest draw, so the method takes no date and the date walk
            // in doInBackground does not use it.
            HttpURLConnection hessenUrlConnection = (HttpURLConnection) siteUrl("https://www.lotto-hessen.de/lotto6aus49/gewinnzahlen-quoten/gewinnzahlen").openConnection();
            // Read timeout is 3 s and connect timeout is 5 s. A timeout throws and ends in the
            // catch below as false.
            hessenUrlConnection.setReadTimeout(3000);
            hessenUrlConnection.setConnectTimeout(5000);
            hessenUrlConnection.setRequestMethod("GET");
            hessenUrlConnection.setDoInput(true);
            hessenUrlConnection.connect();

            // Any status other than 200 makes this source fail without the body being read.
            if (hessenUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            InputStream inputStream = hessenUrlConnection.getInputStream();
            BufferedReader fileIn = new BufferedReader(new InputStreamReader(inputStream));

            String line = fileIn.readLine();
            boolean found = false;

            // Scans for the first line that starts with the 30-character heading prefix. The
            // length check keeps substring(0, 30) from throwing on short lines, and on a match the
            // loop stops without reading further, so line holds the heading.
            while(line != null && !found) {
                if (line.length() >= 30) {
                    found = line.substring(0, 30).equals("<h2 class=\"h4\">Lottozahlen vom");
                }
                if (!found) line = fileIn.readLine();
            }

            // line is null only when the page ended before the heading was found.
            if (line == null) return false;

            // The prefix covers columns 0 to 29 and column 30 follows "vom", so column 31 starts
            // the weekday-and-date text, which runs up to the closing h2 tag.
            resultTitle = "Gewinnzahlen von Lotto Hessen\n" + line.substring(31, line.indexOf("</h2>"));

            String date;
            // Worked offsets: "Mittwoch" fills columns 31 to 38 and two separator characters
            // follow, so the ten-character dd.MM.yyyy date lies at 41 to 50. A seven-letter day
            // such as "Samstag" ends at 37, which moves the date to 40 to 49.
            if (line.substring(31, 39).equals("Mittwoch")) {
                date = line.substring(41, 51);
            } else {
                date = line.substring(40, 50);
            }

            // The pattern has no time part, so the parsed date is midnight. Text that does not
            // start with a parsable date throws ParseException, which the catch turns into false.
            Date parsedDate = new SimpleDateFormat("dd.MM.yyyy").parse(date);
            drawDate = Calendar.getInstance();
            drawDate.setTime(parsedDate);

            // The first number is on the fourth line after the heading. On each number line the
            // value starts at column 6 and ends before the first </span>.
            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number1 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            // Each further number is on the third line after the previous one, with two lines
            // between them.
            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number2 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number3 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number4 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number5 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            number6 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            // isValidDraw accepts a superNumber only from 0 to 9.
            superNumber = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            /* 11 Zeilen überspringen */

            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();

            line = fileIn.readLine();

            // Spiel 77 is read one digit per line, with the same three-line spacing used for the
            // main numbers.
            int lottery77_1 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_2 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_3 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_4 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_5 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_6 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int lottery77_7 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            // The seven digits are combined by place value. For example, digits 0,4,5,1,2,3,9 give
            // 451239, so a leading zero yields an int with fewer digits. The largest value,
            // 9999999, fits in an int.
            lottery77 = lottery77_1 * 1000000 + lottery77_2 * 100000 + lottery77_3 * 10000 + lottery77_4 * 1000 + lottery77_5 * 100 + lottery77_6 * 10 + lottery77_7 * 1;

            // Nine lines lie between the last Spiel 77 digit and the first Super 6 digit.
            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();

            line = fileIn.readLine();

            int super6_1 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int super6_2 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int super6_3 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int super6_4 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int super6_5 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            fileIn.readLine(); fileIn.readLine(); line = fileIn.readLine();

            int super6_6 = NumberFormat.getInstance().parse(line.substring(6, line.indexOf("</span>"))).intValue();

            // The six digits are combined the same way. For example, 3,0,0,7,1,5 gives 300715.
            super6 = super6_1 * 100000 + super6_2 * 10000 + super6_3 * 1000 + super6_4 * 100 + super6_5 * 10 + super6_6 * 1;

            inputStream.close();
            fileIn.close();

            // true selects the recent-draw rule, so this source fails for a draw more than about
            // five days old or when either extra number is still -1.
            return isValidDraw(drawDate,
                    number1, number2, number3, number4, number5, number6, superNumber, super6, lottery77,
                    true);

        } catch (Exception e) {
            // Catches IOException, ParseException, the NullPointerException raised when readLine
            // hits the end early, and StringIndexOutOfBoundsException from lines shorter than the
            // offsets. Each becomes false, so the caller can try another source.
            return false;
        }
    }

    /**
     * Versucht, das Ergebnis der Ziehung, die am {@code date} stattgefunden hat, von
     * https://www.sachsenlotto.de abzurufen. Wenn {@code date} {@code ""} ist, wird die
     * neueste Ziehung abgerufen.
     *
     * @param date  der Ziehungstag in der Form "DD.MM.YYYY"
     * @return      {@code true}, wenn das Ergebnis erfolgreich abgerufen wurde und gültig ist
     */
    private boolean fetchSachsen(String date) {
        try {
            // An empty date requests the newest-draw page. Otherwise the caller's dd.MM.yyyy
            // string is appended as the ziehungsDatum query value.
            HttpURLConnection sachsenUrlConnection = (HttpURLConnection) (date.equals("") ?
                    siteUrl("https://www.sachsenlotto.de/portal/zahlen-quoten/gewinnzahlen/lotto-gewinnzahlen/lotto-gewinnzahlen.jsp") :
                    siteUrl("https://www.sachsenlotto.de/portal/zahlen-quoten/gewinnzahlen/lotto-gewinnzahlen/lotto-gewinnzahlen.jsp?ziehungsDatum=" + date)).openConnection();

            sachsenUrlConnection.setReadTimeout(3000);
            sachsenUrlConnection.setConnectTimeout(5000);
            sachsenUrlConnection.setRequestMethod("GET");
            sachsenUrlConnection.setDoInput(true);
            sachsenUrlConnection.connect();

            if (sachsenUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            InputStream inputStream = sachsenUrlConnection.getInputStream();
            BufferedReader fileIn = new BufferedReader(new InputStreamReader(inputStream));

            String line = fileIn.readLine();
            boolean found = false;

            while(line != null && !found) {
                // Lines of 40 characters or fewer are never matched. In a longer line the text may
                // appear anywhere.
                if (line.length() > 40) {
                    found = line.contains("Gewinnzahlen vom ");
                }
                if (!found) line = fileIn.readLine();
            }

            if (line == null) return false;

            // The title text is taken from the fixed column 82 of the matched line up to </h3>.
            resultTitle = "Gewinnzahlen Sachsenlotto\n" + line.substring(82, line.indexOf("</h3>"));

            // The date is the ten characters that end five before the line end. Those five
            // characters match the length of the </h3> closing tag.
            Date parsedDate = new SimpleDateFormat("dd.MM.yyyy").parse(line.substring(line.length() - 15, line.length() - 5));
            drawDate = Calendar.getInstance();
            drawDate.setTime(parsedDate);

            // Four lines are skipped. The next seven lines hold the six numbers and the
            // superNumber, one per line, with no gaps.
            fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();

            line = fileIn.readLine();

            // Each number line ends with the number followed by seven characters. If the character
            // nine from the end is '>', the number has one digit: a line ending in ">7" plus seven
            // characters reads "7". With ">23" plus seven characters, '2' sits at length-9, so two
            // digits, "23", are read.
            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number1 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number1 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number2 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number2 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number3 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number3 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number4 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number4 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number5 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number5 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                number6 = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                number6 = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            line = fileIn.readLine();

            if (line.substring(line.length() - 9, line.length() - 8).equals(">")) {
                superNumber = NumberFormat.getInstance().parse(line.substring(line.length() - 8, line.length() - 7)).intValue();
            } else {
                superNumber = NumberFormat.getInstance().parse(line.substring(line.length() - 9, line.length() - 7)).intValue();
            }

            // Only the newest-draw page is read for the extras. For a dated page, lottery77 and
            // super6 keep their earlier values, which isValidDraw ignores because lastOne is false
            // there.
            if (date.equals("")) {
                // Sixteen lines lie between the superNumber line and the Spiel 77 line.
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
                fileIn.readLine();

                line = fileIn.readLine();

                // Spiel 77 is one seven-digit field ending four characters before the line end. It
                // is parsed in one call, unlike the digit-by-digit reading in the other two
                // sources.
                lottery77 = NumberFormat.getInstance().parse(line.substring(line.length() - 11, line.length() - 4)).intValue();

                // Seven lines are skipped. Super 6 is a six-digit field that also ends four
                // characters before the line end.
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine(); fileIn.readLine();
                fileIn.readLine(); fileIn.readLine();

                line = fileIn.readLine();

                super6 = NumberFormat.getInstance().parse(line.substring(line.length() - 10, line.length() - 4)).intValue();
            }

            inputStream.close();
            fileIn.close();

            // date.equals("") ties the validation rule to the request: the recent window for the
            // newest page, and the start-day rule for a dated page.
            return isValidDraw(drawDate,
                    number1, number2, number3, number4, number5, number6, superNumber, super6, lottery77,
                    date.equals(""));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Testet, ob das Ziehungsergebnis, welches durch die Parameter gegeben wird, gültig ist.
     * Wenn der Parameter {@code lastOne} {@code true} ist, muss die Ziehung in den letzten
     * 5 Tagen stattgefunden haben und Super6 und Spiel 77 müssen gesetzt sein. Wenn der Parameter
     * {@code lastOne} {@code false} ist, muss die Ziehung ab dem 02.04.2016 stattgefunden haben.
     * In beiden Fällen darf die Ziehung nicht nach morgen liegen.
     *
     * @param drawDate              der Ziehungstag
     * @param number1               die erste Zahl (alle sechs müssen zwischen 1 und 49 liegen)
     * @param superNumber           die Superzahl (muss zwischen 0 und 9 liegen)
     * @param super6                die Super6 (-1 ist ungültig)
     * @param lottery77             die Zahl von Spiel 77 (-1 ist ungültig)
     * @param lastOne               gibt an, ob eine Prüfung auf die letzten 5 Tage ({@code true}) oder
     *                              auf das Datum 02.04.2016 ({@code false}) vorgenommen werden soll
     *
     * @return                      {@code true}, wenn das Ziehungsergebnis gültig ist, sonst {@code false}
     */
    private boolean isValidDraw(Calendar drawDate,
                                int number1, int number2, int number3, int number4, int number5, int number6, int superNumber, int super6,
                                int lottery77, boolean lastOne) {

        // Each of the six numbers is range-checked on its own.
        boolean correctNumbers = number1 >= 1 && number1 <= 49
                && number2 >= 1 && number2 <= 49
                && number3 >= 1 && number3 <= 49
                && number4 >= 1 && number4 <= 49
                && number5 >= 1 && number5 <= 49
                && number6 >= 1 && number6 <= 49
                && superNumber >= 0 && superNumber <= 9;

        boolean valid;

        if (lastOne) {
            // fiveDaysAgo keeps the current time of day, while drawDate is midnight. For example,
            // if now is Monday 10:00, a Wednesday draw (Wednesday 00:00) lies before Wednesday
            // 10:00 and fails, while a Saturday draw passes.
            Calendar fiveDaysAgo = Calendar.getInstance();
            fiveDaysAgo.add(Calendar.DATE, -5);

            // -1 is the marker that doInBackground sets before fetching, so a newest-draw page
            // that never filled an extra number fails here.
            valid = correctNumbers && drawDate.after(fiveDaysAgo) && super6 != -1 && lottery77 != -1;

        } else {
            Calendar startDate = Calendar.getInstance();
            // set changes only the year, month and day, so startDate keeps the current time.
            // Stepping back one day puts it on the day before the start day, so a draw at midnight
            // of the start day lies after it and passes.
            startDate.set(2016, Calendar.APRIL, 2);
            startDate.add(Calendar.DATE, -1);

            valid = correctNumbers && drawDate.after(startDate);
        }

        // tomorrow is now plus one day. A parsed date equal to tomorrow's date therefore still
        // passes unless now is exactly midnight, and dates from the day after tomorrow onward
        // fail.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        return valid && drawDate.before(tomorrow);
    }

    /**
     * Versucht das Ergebnis der Ziehung, die am {@code date} stattgefunden hat, von
     * https://www.westlotto.de abzurufen. Wenn {@code date} {@code ""} ist, wird die
     * neueste Ziehung abgerufen.
     *
     * @param date  der Ziehungstag in der Form "DD.MM.YYYY"
     * @return      {@code true}, wenn das Ergebnis erfolgreich abgerufen wurde und gültig ist
     */
    private boolean fetchWestlotto(String date) {
        try {
            // An empty date requests the newest-draw page. Otherwise the dd.MM.yyyy string is sent
            // as the date query value.
            HttpURLConnection westlottoUrlConnection = (HttpURLConnection) (date.equals("") ?
                    siteUrl("https://www.westlotto.de/lotto-6aus49/gewinnzahlen/gewinnzahlen.html") :
                    siteUrl("https://www.westlotto.de/lotto-6aus49/gewinnzahlen/gewinnzahlen.html?date=" + date)).openConnection();

            westlottoUrlConnection.setReadTimeout(3000);
            westlottoUrlConnection.setConnectTimeout(5000);
            westlottoUrlConnection.setRequestMethod("GET");
            westlottoUrlConnection.setDoInput(true);
            westlottoUrlConnection.connect();

            if (westlottoUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            InputStream inputStream = westlottoUrlConnection.getInputStream();
            BufferedReader fileIn = new BufferedReader(new InputStreamReader(inputStream));

            String line = fileIn.readLine();
            boolean found = false;

            while(line != null && !found) {
                if (line.length() > 40) {
                    // The prefix is exactly 36 characters. Requiring more than 40 keeps
                    // substring(0, 36) in range.
                    found = line.substring(0, 36).equals("<p class=\"heading-h3\">Ergebnisse vom");
                }
                if (!found) line = fileIn.readLine();
            }

            if (line == null) return false;

            // The title is the text between the first <span> and the first </span> on the heading
            // line.
            resultTitle = "Gewinnzahlen von Westlotto\n" + line.substring(line.indexOf("<span>")+6, line.indexOf("</span>"));

            // The date is the ten characters just before the first </span>, so the span text must
            // end with the date.
            Date parsedDate = new SimpleDateFormat("dd.MM.yyyy").parse(line.substring(line.indexOf("</span>") - 10, line.indexOf("</span>")));
            drawDate = Calendar.getInstance();
            drawDate.setTime(parsedDate);

            line = fileIn.readLine();

            // The marker is compared with equals on the whole line, so a line with extra
            // characters, such as leading spaces, does not match. The search may run to the end of
            // the page, and null then fails at the check below.
            while (line != null && !line.equals("<span class=\"polygon polygon-big polygon-outlined\">")) {
                line = fileIn.readLine();
            }

            if (line == null) return false;

            // The first number is on the line right after the marker. Its value is the text
            // between the first '>' and the first "</", for example <span class="x">17</span>
            // gives 17.
            line = fileIn.readLine();

            number1 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            // One line lies between consecutive numbers.
            fileIn.readLine();

            line = fileIn.readLine();

            number2 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            fileIn.readLine();

            line = fileIn.readLine();

            number3 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            fileIn.readLine();

            line = fileIn.readLine();

            number4 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            fileIn.readLine();

            line = fileIn.readLine();

            number5 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            fileIn.readLine();

            line = fileIn.readLine();

            number6 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            // The Superzahl heading is searched for rather than reached by a fixed line count, so
            // the line count after number6 may vary.
            line = fileIn.readLine();

            while (line != null && !line.equals("<p class=\"heading-h5\">Superzahl</p>")) {
                line = fileIn.readLine();
            }

            if (line == null) return false;

            // The superNumber is on the second line after its heading.
            fileIn.readLine();

            line = fileIn.readLine();

            superNumber = NumberFormat.getInstance().parse(line.substring(line.indexOf(">")+1, line.indexOf("</"))).intValue();

            if (date.equals("")) {
                line = fileIn.readLine();

                // The match is exact, including the space before '>' in this marker.
                while (line != null && !line.equals("<p class=\"heading-h5\" >Spiel 77</p>")) {
                    line = fileIn.readLine();
                }

                if (line == null) return false;

                // Three lines are skipped. The seven following lines each hold one digit, with no
                // gap between them.
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine();

                line = fileIn.readLine();

                int lottery77_1 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_2 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_3 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_4 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_5 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_6 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int lottery77_7 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                // The digits are combined by place value, as in fetchHessen.
                lottery77 = lottery77_1 * 1000000 + lottery77_2 * 100000 + lottery77_3 * 10000 + lottery77_4 * 1000 + lottery77_5 * 100 + lottery77_6 * 10 + lottery77_7 * 1;

                line = fileIn.readLine();

                while (line != null && !line.equals("<p class=\"heading-h5\">SUPER 6</p>")) {
                    line = fileIn.readLine();
                }

                if (line == null) return false;

                // Three lines are skipped, then six consecutive lines hold the Super 6 digits.
                fileIn.readLine(); fileIn.readLine(); fileIn.readLine();

                line = fileIn.readLine();

                int super6_1 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int super6_2 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int super6_3 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int super6_4 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int super6_5 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                line = fileIn.readLine();

                int super6_6 = NumberFormat.getInstance().parse(line.substring(line.indexOf(">") + 1, line.indexOf("</"))).intValue();

                super6 = super6_1 * 100000 + super6_2 * 10000 + super6_3 * 1000 + super6_4 * 100 + super6_5 * 10 + super6_6 * 1;
            }

            inputStream.close();
            fileIn.close();

            return isValidDraw(drawDate,
                    number1, number2, number3, number4, number5, number6, superNumber, super6, lottery77,
                    date.equals(""));

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // params[0] selects the mode: 0 takes the latest draw from any source, 1 to 3 take the
        // latest draw from one source, and any other value walks all draw days. Calling execute
        // with no argument makes params[0] throw.
        final int LAST_ONE = 0;
        final int WESTLOTTO = 1;
        final int HESSEN = 2;
        final int SACHSEN = 3;

        // Swaps only exchange entries, so order always stays a permutation of the three source
        // codes.
        int[] order = new int[3];
        // Five random swaps give a random source order, though not every order is equally likely.
        order[0] = WESTLOTTO; order[1] = HESSEN; order[2] = SACHSEN;

        Random random = new Random();

        // index1 may equal index2, in which case that round leaves order unchanged.
        for (int i = 0; i < 5; ++i) {
            int index1 = random.nextInt(3);
            int index2 = random.nextInt(3);

            int num = order[index1];
            order[index1] = order[index2];
            order[index2] = num;
        }

        // Reset once per run. In the date walk the dated pages never set these fields, so the
        // listener receives -1 for both.
        lottery77 = -1;
        super6 = -1;

        if (params[0] == LAST_ONE) {

            /* die Quellen in zufälliger Reihenfolge probieren, bis eine klappt */
            boolean success = false;

            // At most one fetch runs per switch, and the next source is tried only after a
            // failure, so at most three fetches happen. A failed attempt may leave partial values,
            // which the next fetch overwrites.
            switch (order[0]) {
                case WESTLOTTO: success = fetchWestlotto(""); break;
                case HESSEN: success = fetchHessen(); break;
                case SACHSEN: success = fetchSachsen(""); break;
            }

            if (!success) {
                switch (order[1]) {
                    case WESTLOTTO: success = fetchWestlotto(""); break;
                    case HESSEN: success = fetchHessen(); break;
                    case SACHSEN: success = fetchSachsen(""); break;
                }
            }

            if (!success) {
                switch (order[2]) {
                    case WESTLOTTO: success = fetchWestlotto(""); break;
                    case HESSEN: success = fetchHessen(); break;
                    case SACHSEN: success = fetchSachsen(""); break;
                }
            }

            // 0 means all three sources failed.
            if (!success) return 0;

            // The database key reorders the parsed day, month and year into yyyy-MM-dd.
            SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = keyFormat.format(drawDate.getTime());

            // insertZiehung is called only when ziehungExists returns false for the key. 1 is
            // returned either way, so fetching a draw that is already stored still reports
            // success.
            if (!LottoDbHelper.ziehungExists(database, date)) {
                LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
            }

            return 1;

        } else if (params[0] == WESTLOTTO) {

            // Single-source modes have no fallback: one failure returns 0.
            if (!fetchWestlotto("")) return 0;

            SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = keyFormat.format(drawDate.getTime());

            if (!LottoDbHelper.ziehungExists(database, date)) {
                LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
            }

            return 1;

        } else if (params[0] == HESSEN) {

            if (!fetchHessen()) return 0;

            SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = keyFormat.format(drawDate.getTime());

            if (!LottoDbHelper.ziehungExists(database, date)) {
                LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
            }

            return 1;

        } else if (params[0] == SACHSEN) {

            if (!fetchSachsen("")) return 0;

            SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = keyFormat.format(drawDate.getTime());

            if (!LottoDbHelper.ziehungExists(database, date)) {
                LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
            }

            return 1;

        } else {

            // Reached for any params[0] other than 0 to 3. The walk goes forward from a fixed
            // start day and stores each missing draw day.
            SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat siteFormat = new SimpleDateFormat("dd.MM.yyyy");

            Calendar today = Calendar.getInstance();
            // set changes only the date fields, so ziehung starts on the start day at the current
            // time of day unless the branch below overrides it.
            Calendar ziehung = Calendar.getInstance();
            ziehung.set(2016, Calendar.APRIL, 2);

            /* wenn heute Ziehungstag ist, die Uhrzeit der Ziehung setzen */
            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                // The time set here carries to every date the walk visits, because add(DATE) keeps
                // the time of day. For example, on a Saturday at 19:00 the Saturday date at 19:30
                // is not before now, so the loop ends before it. On other weekdays ziehung keeps
                // the current time, so every earlier draw day lies before now.
                ziehung.set(Calendar.HOUR_OF_DAY, 18);
                ziehung.set(Calendar.MINUTE, 30);
                ziehung.set(Calendar.SECOND, 0);
            } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                ziehung.set(Calendar.HOUR_OF_DAY, 19);
                ziehung.set(Calendar.MINUTE, 30);
                ziehung.set(Calendar.SECOND, 0);
            }

            while (ziehung.before(today)) {
                String date = keyFormat.format(ziehung.getTime());
                String siteDate = siteFormat.format(ziehung.getTime());

                // Dates already stored are skipped without any network request.
                if (!LottoDbHelper.ziehungExists(database, date)) {

                    // The fallback order is fixed: fetchWestlotto first, then fetchSachsen, each
                    // with the dd.MM.yyyy date. fetchHessen is never used here because it reads
                    // only the newest draw.
                    if (fetchWestlotto(siteDate)) {
                        LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
                    } else if (fetchSachsen(siteDate)) {
                        LottoDbHelper.insertZiehung(database, date, number1, number2, number3, number4, number5, number6, superNumber);
                    } else {
                        // The walk stops at the first date neither source delivers. Dates stored
                        // before it stay stored, and later dates are left for a later run.
                        return 2;
                    }
                }

                /* zum nächsten Mittwoch oder Samstag weitergehen */
                if (ziehung.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    // From Saturday, adding 4 gives Wednesday; from Wednesday, adding 3 gives
                    // Saturday. Any other weekday also takes +3.
                    ziehung.add(Calendar.DATE, 4);
                } else {
                    ziehung.add(Calendar.DATE, 3);
                }
            }

            // Returned when the walk passes now without a failure, including when every date was
            // already stored and nothing was fetched.
            return 3;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread after doInBackground returns, unless the task was cancelled.
        super.onPostExecute(result);
        // The database is opened in onPreExecute and used by doInBackground. It is closed only
        // here or in onCancelled, before the check, so an early return does not leave it open.
        database.close();

        /* nichts tun, wenn die Activity nicht mehr besteht */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // listener must be an Activity; the cast throws otherwise. When the check returns
            // early, the dialog of the gone activity is left to the system.
            if (((Activity) listener).isChangingConfigurations()) {
                return;
            }
        } else {
            // isDestroyed exists from API level 17 (JELLY_BEAN_MR1), so older devices check
            // isChangingConfigurations instead.
            if (((Activity) listener).isDestroyed()) {
                return;
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // In the date walk, the title and numbers come from the last date fetched in this run. The
        // title is null when nothing was fetched.
        listener.onResult(result, resultTitle, number1, number2, number3, number4, number5, number6, superNumber, lottery77, super6);
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread in place of onPostExecute, after doInBackground has returned, so
        // the database is no longer in use when it is closed here.
        super.onCancelled();
        database.close();

        /* nichts tun, wenn die Activity nicht mehr besteht */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (((Activity) listener).isChangingConfigurations()) {
                return;
            }
        } else {
            if (((Activity) listener).isDestroyed()) {
                return;
            }
        }

        if (progressDialog != null) {
            progressDialog.setMessage("Übertragung abgebrochen!");
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Reports code 0 with an empty title and zeros, the same code that signals a failed fetch.
        listener.onResult(0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Opened on the UI thread before doInBackground starts, so the background code finds it
        // ready. Only the database handle is kept, not the helper.
        database = new LottoDbHelper(context).getWritableDatabase();

        progressDialog = new ProgressDialog(context);
        // The back key may dismiss the dialog, but no cancel listener is set, so only the button
        // below cancels the task.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Datenübertragung");
        progressDialog.setMessage("Die Gewinnzahlen werden abgerufen...");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(false) marks the task cancelled without interrupting it. doInBackground
                // runs to its end, and then onCancelled is called instead of onPostExecute.
                DrawFetchTask.this.cancel(false);
            }
        });
        progressDialog.show();
    }

}
