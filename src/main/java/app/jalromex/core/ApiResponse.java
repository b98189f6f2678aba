/*
 * Immutable snapshot of an ApiResult. The constructor copies the success flag, status code, body
 * and one further string into public final fields, and toString joins all four into one line of
 * text.
 */
package app.jalromex.core;

public final class ApiResponse {
    public final boolean successful;
    public final int statusCode;
    public final String responseBody;
    public final String errorMessage;

    public ApiResponse(ApiResult apiResult) {
        this.successful = apiResult.success;
        this.statusCode = apiResult.statusCode;
        this.responseBody = apiResult.body;
        this.errorMessage = apiResult.recordId;
    }

    @Override
    public String toString() {
        return "Response{" +
                "isSuccessful=" + successful +
                ", statusCode=" + statusCode +
                ", responseBody='" + responseBody + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

}
