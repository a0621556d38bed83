package ralleren.bsd.backseat.interfaces;

/**
 * Told of an exception that a background task met.
 */
public interface ExceptionListener {

    void callBackExceptionListener(String exception);
}
