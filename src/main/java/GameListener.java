/**
 * Receives what a Downloader reports: status is one of its CODE_* values (start, done, progress,
 * error) and value the percentage or error code that goes with it.
 */
public interface GameListener {
    void onStatus(int status, int value);
}
