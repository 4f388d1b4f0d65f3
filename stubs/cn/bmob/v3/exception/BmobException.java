/* Stand-in for the Bmob SDK and cloud service: error with a Bmob-like code (local replacement, see README). */
package cn.bmob.v3.exception;

/**
 * Codes used by the local replacement: 101 object not found or wrong login, 200/201 username or
 * password missing, 202 username taken, 203 email taken, 9015 any other local failure.
 */
public class BmobException extends Exception {
    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "errorCode:" + errorCode + ",errorMsg:" + getMessage();
    }
}
