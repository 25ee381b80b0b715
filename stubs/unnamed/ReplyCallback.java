package unnamed;

/**
 * Stand-in for the reply interface of the app's cross-platform front end, whose engine cannot be
 * had here: MainActivity answers each request through one of these.
 */
public interface ReplyCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
