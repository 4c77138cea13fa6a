package co.brarodex.copaprose.Services;

/**
 * Callback for AppSession's getters: the parsed data (a model or a list of models), an error
 * message that is blank on success, and a flag passed on from the request.
 */
public interface ObjectServiceHandler
{
    void processFinish(Object data, String errorMessage, Boolean success);
}
