package app.jalromex.core;

/**
 * The HTTP verbs that the REST and Janus helpers send; value is the verb text.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE");

    public final String value;

    HttpMethod(String value) {
        this.value = value;
    }
}
