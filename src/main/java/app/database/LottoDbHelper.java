/*
 * Keeps an SQLite database of lottery tickets (Schein), their rows of numbers (Reihe) and past
 * draws (Ziehung), and lets callers read and write them through static helpers that take an open
 * SQLiteDatabase. Schema setup is one upgrade chain: onCreate and onUpgrade both run the same
 * fall-through switch, so a new install and an old one end on the same tables. Ziehung is filled
 * from the bundled history.txt asset when it is created, which is why the helper keeps a Context.
 * The static methods share no state; each builds one query or insert, reads at most one value and
 * closes its cursor before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class manages all data base operations.
 *
 */
public class LottoDbHelper extends SQLiteOpenHelper {


    /**
     * Used only to reach the app's assets when Ziehung is created and seeded.
     */
    private Context context;

    /**
     * Version 3 must match the last case in onUpgrade; raising it without adding a case there
     * leaves new databases and upgraded ones with the same schema as before.
     */
    public LottoDbHelper( Context context ) {
        super( context, "LottoDB", null, 3 );
        this.context = context;
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // Build all tables by upgrading from version 0 to version 3
        onUpgrade( db, 0, 3 );
    }

    /**
     * Drops before creating, so running this on a database that already has these tables empties
     * them. Reihe links to a ticket by its Schein number, not by Schein._id.
     */
    private void createScheinAndReiheTables( SQLiteDatabase db ) {
        db.execSQL( "DROP   TABLE IF EXISTS Schein" );
        db.execSQL( "CREATE TABLE Schein ("                                +
                        "_id       INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "Schein    INTEGER NOT NULL, "                           +
                        "SuperZahl INTEGER NOT NULL)"
        );
        db.execSQL( "DROP   TABLE IF EXISTS Reihe" );
        db.execSQL( "CREATE TABLE Reihe ("                            +
                        "_id     INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "Schein INTEGER NOT NULL, "                            +
                        "Reihe  INTEGER NOT NULL, "                            +
                        "Zahl1  INTEGER NOT NULL, "                            +
                        "Zahl2  INTEGER NOT NULL, "                            +
                        "Zahl3  INTEGER NOT NULL, "                            +
                        "Zahl4  INTEGER NOT NULL, "                            +
                        "Zahl5  INTEGER NOT NULL, "                            +
                        "Zahl6  INTEGER NOT NULL)"
        );
    }

    /**
     * Datum is UNIQUE, so a history line whose date is already present makes db.insert return -1
     * and is skipped rather than aborting the seeding.
     */
    private void createZiehungTable( SQLiteDatabase db ) {
        db.execSQL(
                "DROP   TABLE IF EXISTS Ziehung"
        );
        db.execSQL(
                "CREATE TABLE Ziehung ("                                    +
                        "_id     INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "      +
                        "Datum     TEXT    UNIQUE NOT NULL, "                       +
                        "Zahl1     INTEGER NOT NULL, "                              +
                        "Zahl2     INTEGER NOT NULL, "                              +
                        "Zahl3     INTEGER NOT NULL, "                              +
                        "Zahl4     INTEGER NOT NULL, "                              +
                        "Zahl5     INTEGER NOT NULL, "                              +
                        "Zahl6     INTEGER NOT NULL, "                              +
                        "SuperZahl INTEGER NOT NULL)"
        );

        AssetManager assetManager = context.getAssets();
        InputStreamReader inputStreamReader;
        // If history.txt cannot be opened, the method returns here with an empty Ziehung table and
        // without Index_Ziehung_Datum.
        try {
            final InputStream inputStream = assetManager.open( "history.txt" );
            inputStreamReader = new InputStreamReader( inputStream );
        } catch( IOException exception ) {
            exception.printStackTrace();
            return;
        }
        BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
        // A line that fails to parse stops the loop; rows inserted before it stay, and the index
        // below is still created.
        try {
            String line = bufferedReader.readLine();
            while( line != null ) {
                insertHistoryLine( db, line );
                line = bufferedReader.readLine();
            }
        } catch( Exception exception ) {
            exception.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped asset stream.
            try {
                bufferedReader.close();
            } catch( Exception exception ) {
                exception.printStackTrace();
            }
        }
        db.execSQL(
                "CREATE INDEX Index_Ziehung_Datum ON Ziehung (Datum)"
        );
    }

    /**
     * SQLite accepts ADD COLUMN with NOT NULL only when a default is given; DEFAULT(1) also sets
     * all four flags to 1 on every ticket that existed before the upgrade. Schein must already
     * exist, which the switch order guarantees.
     */
    private void addWeekdayColumns( SQLiteDatabase db ) {
        db.execSQL(
                "ALTER TABLE Schein ADD COLUMN Samstag  INTEGER NOT NULL DEFAULT(1)"
        );
        db.execSQL(
                "ALTER TABLE Schein ADD COLUMN Mittwoch INTEGER NOT NULL DEFAULT(1)"
        );
        db.execSQL(
                "ALTER TABLE Schein ADD COLUMN Spiel77  INTEGER NOT NULL DEFAULT(1)"
        );
        db.execSQL(
                "ALTER TABLE Schein ADD COLUMN Super6   INTEGER NOT NULL DEFAULT(1)"
        );
    }

    /**
     * A row is identified by the pair of ticket number and row number; the integers are written
     * straight into the SQL text.
     */
    public static boolean reiheExists( SQLiteDatabase db, int schein, int number ) {
        final int    count;
        final String sql =
                "SELECT COUNT(*) AS Cnt"      +
                        " FROM Reihe"             +
                        " WHERE Schein = " + schein  +
                        " AND   Reihe  = " + number;
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
        // matches and the count is 0.
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        count = cursor.getInt( 0 );
        cursor.close();
        return count != 0;
    }

    public static boolean scheinExists( SQLiteDatabase db, int number ) {
        final int    count;
        final String sql =
                "SELECT COUNT(*) AS Cnt"      +
                        " FROM Schein"            +
                        " WHERE Schein = " + number;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        count = cursor.getInt( 0 );
        cursor.close();
        return count != 0;
    }

    /**
     * The date is bound as an argument and has to be in the same text form as stored, yyyy-MM-dd,
     * to match.
     */
    public static boolean ziehungExists( SQLiteDatabase db, String date ) {
        final int    count;
        final String sql =
                "SELECT COUNT(*) AS Cnt"       +
                        " FROM Ziehung"            +
                        " WHERE Datum = ?";
        final Cursor cursor = db.rawQuery( sql, new String[]{ date } );
        cursor.moveToFirst();
        count = cursor.getInt( 0 );
        cursor.close();
        return count != 0;
    }

    /**
     * Counts tickets whose SuperZahl is below 10, negative values included; one ticket with
     * SuperZahl 7 is enough to return true.
     */
    public static boolean hasLowSuperZahl( SQLiteDatabase db ) {
        final int    count;
        final String sql =
                "SELECT COUNT(*) AS Cnt" +
                        " FROM Schein"       +
                        " WHERE SuperZahl < 10";
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        count = cursor.getInt( 0 );
        cursor.close();
        return count != 0;
    }

    /**
     * Looks up by row _id. If no ticket has that _id, moveToFirst returns false and getInt throws,
     * so the id has to exist.
     */
    public static int getSuperZahl( SQLiteDatabase db, long id ) {
        final int    superZahl;
        final String sql =
                "SELECT SuperZahl"    +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        superZahl = cursor.getInt( 0 );
        cursor.close();
        return superZahl;
    }

    public static boolean isMittwoch( SQLiteDatabase db, long id ) {
        final boolean flag;
        final String  sql =
                "SELECT Mittwoch"     +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        // Any nonzero stored value counts as true; insertSchein and updateSchein only ever write 1
        // or 0.
        flag = cursor.getInt( 0 ) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Returns the row number, not the _id; getReiheSchein gives the ticket number of the same row.
     */
    public static int getReihe( SQLiteDatabase db, long id ) {
        final int    reihe;
        final String sql =
                "SELECT Reihe"        +
                        " FROM Reihe"         +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        reihe = cursor.getInt( 0 );
        cursor.close();
        return reihe;
    }

    public static int getReiheSchein( SQLiteDatabase db, long id ) {
        final int    schein;
        final String sql =
                "SELECT Schein"       +
                        " FROM Reihe"         +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        schein = cursor.getInt( 0 );
        cursor.close();
        return schein;
    }

    public static boolean isSamstag( SQLiteDatabase db, long id ) {
        final boolean flag;
        final String  sql =
                "SELECT Samstag"      +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        flag = cursor.getInt( 0 ) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Returns the ticket number stored in the row with this _id, which is the key the Reihe table
     * and updateSchein use.
     */
    public static int getSchein( SQLiteDatabase db, long id ) {
        final int    schein;
        final String sql =
                "SELECT Schein"       +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        schein = cursor.getInt( 0 );
        cursor.close();
        return schein;
    }

    public static boolean isSpiel77( SQLiteDatabase db, long id ) {
        final boolean flag;
        final String  sql =
                "SELECT Spiel77"      +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        flag = cursor.getInt( 0 ) != 0;
        cursor.close();
        return flag;
    }

    public static boolean isSuper6( SQLiteDatabase db, long id ) {
        final boolean flag;
        final String  sql =
                "SELECT Super6"       +
                        " FROM Schein"        +
                        " WHERE _id = " + id;
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        flag = cursor.getInt( 0 ) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Reads fixed character positions: the date from 0 to 9, the six numbers as two characters
     * each starting at 12, 16, 20, 24, 28 and 32, and SuperZahl as the single character at 37. A
     * line shorter than 38 characters throws StringIndexOutOfBoundsException, which ends the
     * caller's loop.
     */
    private void insertHistoryLine( SQLiteDatabase db, String line ) {
        ContentValues values = new ContentValues();
        values.put( "Datum", line.substring( 0, 10 ) );
        // The numbers go in as strings such as "07"; the INTEGER column affinity stores them as
        // the integer 7.
        values.put( "Zahl1", line.substring( 12, 14 ) );
        values.put( "Zahl2", line.substring( 16, 18 ) );
        values.put( "Zahl3", line.substring( 20, 22 ) );
        values.put( "Zahl4", line.substring( 24, 26 ) );
        values.put( "Zahl5", line.substring( 28, 30 ) );
        values.put( "Zahl6", line.substring( 32, 34 ) );
        final String superZahl = line.substring( 37, 38 );
        // A "#" at position 37 marks a draw without a SuperZahl and is stored as -1, since the
        // column is NOT NULL.
        if( !superZahl.equals( "#" ) ) {
            values.put( "SuperZahl", superZahl );
        } else {
            values.put( "SuperZahl", -1 );
        }
        db.insert( "Ziehung", null, values );
    }

    /**
     * Each count query returns exactly one row, so an empty table gives 0.
     */
    public static int countReihen( SQLiteDatabase db ) {
        final String sql = "SELECT COUNT(*) AS Cnt FROM Reihe;";
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        int result = cursor.getInt( 0 );
        cursor.close();
        return result;
    }

    public static int countScheine( SQLiteDatabase db ) {
        final String sql = "SELECT COUNT(*) AS Cnt FROM Schein;";
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        int result = cursor.getInt( 0 );
        cursor.close();
        return result;
    }

    public static int countZiehungen( SQLiteDatabase db ) {
        final String sql = "SELECT COUNT(*) AS Cnt FROM Ziehung;";
        final Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        int result = cursor.getInt( 0 );
        cursor.close();
        return result;
    }

    /**
     * Counts the draws that hold {@code zahl} among their six numbers. The parameter is cast,
     * because the values of an IN list get no column affinity.
     */
    public static int countZiehungenMitZahl( SQLiteDatabase db, int zahl ) {
        final String sql =
                "SELECT COUNT(*) AS Cnt"                                                  +
                        " FROM Ziehung"                                                       +
                        " WHERE CAST( ? AS INTEGER ) IN ( Zahl1, Zahl2, Zahl3, Zahl4, Zahl5, Zahl6 )";
        // IN tests membership once per draw, so a draw counts at most once; asking for 7 against a
        // draw holding 7 counts 1.
        final Cursor cursor = db.rawQuery( sql, new String[]{ String.valueOf( zahl ) } );
        cursor.moveToFirst();
        int result = cursor.getInt( 0 );
        cursor.close();
        return result;
    }

    /**
     * MAX on TEXT finds the latest draw because yyyy-MM-dd strings sort in date order: year digits
     * compare first, then month, then day. The result is reformatted in the device's default
     * locale and medium style; an empty table gives null, and a date that does not parse is
     * returned as stored.
     */
    public static String getLastDrawDate( SQLiteDatabase db ) {
        Date date = null;
        String sql = "SELECT MAX(Datum) AS Datum FROM Ziehung;";
        Cursor cursor = db.rawQuery( sql, null );
        cursor.moveToFirst();
        String result = cursor.getString( 0 );
        cursor.close();
        if( result == null ) return null;
        // Parsing expects the stored yyyy-MM-dd form; anything else falls through to returning the
        // raw text.
        SimpleDateFormat sdfSource = new SimpleDateFormat( "yyyy-MM-dd" );
        try {
            date = sdfSource.parse( result );
        } catch( ParseException exception ) {
            exception.printStackTrace();
        }
        final DateFormat dateFormat =
                SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM );
        return date == null ? result : dateFormat.format( date );
    }

    /**
     * Nothing here stops a second row with the same ticket and row number; reiheExists can be
     * checked first. The numbers are stored in the order given, without sorting or range checks.
     */
    public static void insertReihe(
            SQLiteDatabase db,
            int schein,
            int reihe,
            int zahl1,
            int zahl2,
            int zahl3,
            int zahl4,
            int zahl5,
            int zahl6 ) {
        ContentValues values = new ContentValues();
        values.put( "Schein", schein );
        values.put( "Reihe",  reihe );
        values.put( "Zahl1",  zahl1 );
        values.put( "Zahl2",  zahl2 );
        values.put( "Zahl3",  zahl3 );
        values.put( "Zahl4",  zahl4 );
        values.put( "Zahl5",  zahl5 );
        values.put( "Zahl6",  zahl6 );
        db.insert( "Reihe", null, values );
    }

    /**
     * The date must be yyyy-MM-dd so that ziehungExists matches it and getLastDrawDate sorts and
     * parses it. An existing date makes db.insert return -1 and leaves the stored draw as it was;
     * the result is not passed on.
     */
    public static void insertZiehung(
            SQLiteDatabase db,
            String datum,
            int zahl1,
            int zahl2,
            int zahl3,
            int zahl4,
            int zahl5,
            int zahl6,
            int superZahl ) {
        ContentValues values = new ContentValues();
        values.put( "Datum",     datum );
        values.put( "Zahl1",     zahl1 );
        values.put( "Zahl2",     zahl2 );
        values.put( "Zahl3",     zahl3 );
        values.put( "Zahl4",     zahl4 );
        values.put( "Zahl5",     zahl5 );
        values.put( "Zahl6",     zahl6 );
        values.put( "SuperZahl", superZahl );
        db.insert( "Ziehung", null, values );
    }

    /**
     * Flags are stored as 1 or 0 and read back by isSamstag, isMittwoch, isSpiel77 and isSuper6.
     */
    public static void insertSchein(
            SQLiteDatabase  db,
            int     schein,
            boolean samstag,
            boolean mittwoch,
            boolean spiel77,
            boolean super6,
            int     superZahl ) {
        ContentValues values = new ContentValues();
        values.put( "Schein",     schein );
        values.put( "Samstag",    samstag  ? 1: 0 );
        values.put( "Mittwoch",   mittwoch ? 1: 0 );
        values.put( "Spiel77",    spiel77  ? 1: 0 );
        values.put( "Super6",     super6   ? 1: 0 );
        values.put( "SuperZahl",  superZahl );
        db.insert( "Schein", null, values );
    }

    /**
     * Matches by ticket number, not _id, so every row with that number is changed and the number
     * itself stays. If no row matches, nothing is written and no ticket is created.
     */
    public static void updateSchein(
            SQLiteDatabase  db,
            int     schein,
            boolean samstag,
            boolean mittwoch,
            boolean spiel77,
            boolean super6,
            int     superZahl ) {
        ContentValues values = new ContentValues();
        values.put( "SuperZahl", superZahl );
        values.put( "Samstag",   samstag  ? 1: 0 );
        values.put( "Mittwoch",  mittwoch ? 1: 0 );
        values.put( "Spiel77",   spiel77  ? 1: 0 );
        values.put( "Super6",    super6   ? 1: 0 );
        db.update( "Schein", values, "Schein=" + schein, null );
    }

    /**
     * Each case deliberately falls through, so every step from oldVersion onward runs in order: 0
     * builds all three tables and adds the columns, 1 creates and seeds Ziehung and adds the
     * columns, 2 only adds the columns. newVersion is not read; the chain always ends at 3.
     */
    @SuppressWarnings( "fallthrough" )
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        switch( oldVersion ) {
            case 0:
                createScheinAndReiheTables( db );
            case 1:
                createZiehungTable( db );
            case 2:
                addWeekdayColumns( db );
            case 3:
                break;
        }
    }
}
