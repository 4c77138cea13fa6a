package co.brarodex.copaprose.Services;

/**
 * Callback for classes that receive the result of a service call
 */
public interface ServicesHandler
{
    /**
     * success is a boxed Boolean, so it can be null.
     */
    void processFinish(String message, String errorMessage, Boolean success);
}
