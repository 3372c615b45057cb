/*
 * Checked exception that carries a numeric status code and the raw response body along with its
 * message.
 */
package app.reader;

public final class ApiException extends Exception {
    public final int code;
    public final String body;

    public ApiException(int code, String body, String message) {
        super(message);
        this.code = code;
        this.body = body;
    }
}
