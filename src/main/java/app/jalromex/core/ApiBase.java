package app.jalromex.core;

/**
 * Base of the REST helpers. An exception thrown while building or sending a request becomes an
 * unsuccessful response, as the IOException path of HttpRequestUtil does.
 */
public abstract class ApiBase {

    /**
     * success false, statusCode 0 (no HTTP response), and the exception text as body and error
     * message ("" when it has none).
     */
    public static ApiResponse fromException(Exception e) {
        String message = e != null && e.getMessage() != null ? e.getMessage() : "";
        ApiResult apiResult = new ApiResult();
        apiResult.success = false;
        apiResult.statusCode = 0;
        apiResult.body = message;
        apiResult.recordId = message;
        return new ApiResponse(apiResult);
    }
}
