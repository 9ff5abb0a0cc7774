package app.database;

/**
 * Receives the result of a DrawFetchTask.
 */
public interface ResultListener {
    /**
     * Result 0 is a failure, 1 one draw fetched, 2 a backfill stopped at a missing date and 3 a
     * complete backfill. The numbers are those of the last draw fetched.
     */
    void onResult(int result, String title, int number1, int number2, int number3, int number4, int number5,
                  int number6, int superNumber, int lottery77, int super6);
}
