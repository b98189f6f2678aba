/*
 * Mirrors app log messages to Android's Log and forwards them to a remote logging service. Each
 * public level method prints locally first. If the configured level allows the message, it builds
 * a JSON record and hands it to maybeSendLog, which runs on a new thread. Records wait in a shared
 * queue until setLogParameters has supplied a token and service path and retrieveLoggerConfigs has
 * fetched the remote level and logger URI. After that, later calls drain the queue and send
 * through doSendLog, which chooses the socket, a REST fallback or the queue. Queue appends and
 * drains lock logQueueLock, and config fetches lock logConfigLock.
 */
package io.jalromex.util.log;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.jalromex.core.ConfigurationFetcher;
import app.jalromex.core.HttpMethod;
import app.jalromex.core.HttpRequestUtil;
import app.jalromex.core.LogLevel;
import app.jalromex.core.LogSocketClient;
import app.jalromex.core.ApiResponse;
import app.jalromex.core.StringUtils;

import io.jalromex.BuildConfigHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogService {
    private static final String AST_PREFIX = "AST: ";
    private static final String TAG = "LogService";
    private static String accessToken;
    private static String servicePath;
    /**
     * The remote threshold, fetched from the CLIENT_LOGGER configuration. Higher values let more
     * levels through: critical needs 1, trace needs 6. Null means the level is not fetched yet; in
     * that case the level methods forward everything and the senders queue it.
     */
    private static Integer logLevel;
    private static String loggerPath;
    private static Integer appointmentId = 0;
    private static Integer participantId = 0;
    /**
     * Starts as a random UUID for each load of the class and is replaced by setLogParameters.
     * drainLogQueue writes it into any queued record that lacks one.
     */
    private static String deviceId = UUID.randomUUID().toString();
    private static final AtomicInteger logCounter = new AtomicInteger(0);
    /**
     * Set when the REST endpoint answers 403. While it is true, maybeSendLog only queues, until
     * setLogParameters clears it.
     */
    private static boolean isTokenExpired = false;
    /**
     * Holds records not yet delivered. drainLogQueue consumes it from the front, and failed sends
     * append to the back.
     */
    private static final JSONArray logQueue = new JSONArray();
    private static final Object logConfigLock = new Object();
    private static final Object logQueueLock = new Object();

    /**
     * The message and the app version name, carried in the url field, are Base64-encoded without
     * line breaks, and encoded is set to true. order takes the next counter value, so the first
     * record gets 1. The counter records creation order, which can differ from arrival order
     * because each record is sent on its own thread.
     */
    public static JSONObject createLogRecord(String ingredient, LogLevel level) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", Base64.encodeToString(ingredient.getBytes(), Base64.NO_WRAP));
        jsonObject.put("appointmentId", appointmentId);
        jsonObject.put("participantId", participantId);
        jsonObject.put("level", level.code);
        jsonObject.put("url", Base64.encodeToString(BuildConfigHelper.VERSION_NAME.getBytes(), Base64.NO_WRAP));
        jsonObject.put("referrer", "");
        jsonObject.put("encoded", true);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("order", logCounter.incrementAndGet());
        return jsonObject;
    }

    /**
     * All level methods follow one pattern: print locally, then forward only when the remote level
     * is unknown or at least the method's threshold, which is 1 here. logLevel is copied to a
     * local first, so the null check and the comparison see the same value even if another thread
     * updates the field.
     */
    public static void critical(final String TAG, final String ingredient) {
        final LogLevel level = LogLevel.CRITICAL;
        printLog(TAG, ingredient, level);
        final Integer currentLevel = logLevel;
        if (currentLevel == null || currentLevel.compareTo(1) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + ingredient, level));
            } catch (JSONException e) {
                printLog(LogService.TAG, "encountered error while sending critical log", e, LogLevel.ERROR);
            }
        }
    }

    public static void debug(final String TAG, final String ingredient) {
        final LogLevel level = LogLevel.DEBUG;
        printLog(TAG, ingredient, level);
        final Integer currentLevel = logLevel;
        // The debug threshold is 5. With a remote level of 4, debug lines are printed but not
        // forwarded.
        if (currentLevel == null || currentLevel.compareTo(5) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + ingredient, level));
            } catch (JSONException e) {
                printLog(LogService.TAG, "encountered error while sending debug log", e, LogLevel.ERROR);
            }
        }
    }

    /**
     * Runs on its own thread and rechecks the configured level against the record's level code,
     * treating a missing code as 7. When the client's closed flag is set, the record goes out over
     * the socket. Otherwise doSendLog asks the client to connect; meanwhile it sends codes below 3
     * over REST and queues the rest for a later drain. An exception is only printed, so that
     * record is not requeued.
     */
    private static void doSendLog(JSONObject entry) {
        new Thread(() -> {
            try {

                final int levelCode = entry.has("level") ? entry.getInt("level") : 7;
                final Integer currentLevel = logLevel;
                if (currentLevel == null) {
                    synchronized (logQueueLock) {
                        logQueue.put(entry);
                    }
                    return;
                }
                // A record more verbose than the current level is discarded, not queued.
                if (currentLevel.compareTo(levelCode) < 0) {
                    return;
                }

                final LogSocketClient client = LogSocketClient.getInstance();
                if (client.closed) {
                    sendLogOverSocket(entry);
                } else {
                    client.connect(accessToken, loggerPath);
                    if (levelCode < 3) {
                        printLog(TAG, "Fallback: logs sent over rest", LogLevel.WARN);
                        sendLogOverRest(entry);
                    } else {
                        synchronized (logQueueLock) {
                            logQueue.put(entry);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Holds logQueueLock for the whole pass. Threads started by doSendLog that need to requeue
     * therefore wait and append behind the pass. Each head record is handed to doSendLog and only
     * then removed. The pass stops at the first record whose level code exceeds logLevel, leaving
     * that record and all later ones queued. Any exception also ends the pass, and the remaining
     * records stay in the queue.
     */
    private static void drainLogQueue() {
        synchronized (logQueueLock) {
            try {
                while (logQueue.length() != 0) {
                    JSONObject entry = logQueue.getJSONObject(0);
                    if (entry.has("level") && logLevel.compareTo(entry.getInt("level")) < 0) {
                        return;
                    }
                    if (!entry.has("deviceId")) {
                        entry.put("deviceId", deviceId);
                    }
                    doSendLog(entry);
                    logQueue.remove(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void error(final String TAG, final String ingredient) {
        error(TAG, ingredient, null);
    }

    public static void info(final String TAG, final String ingredient) {
        final LogLevel level = LogLevel.INFO;
        printLog(TAG, ingredient, level);
        final Integer currentLevel = logLevel;
        if (currentLevel == null || currentLevel.compareTo(4) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + ingredient, level));
            } catch (JSONException e) {
                printLog(LogService.TAG, "encountered error while sending info log", e, LogLevel.ERROR);
            }
        }
    }

    /**
     * On a new thread, this chooses among three paths. Without a token or service path, or while
     * the token is marked expired, the record is only queued. With credentials but no level or
     * logger URI, the record is queued and a config fetch is tried, and the queue is drained if
     * the fetch succeeds. With everything known, older queued records are handed off first, and
     * then this record is sent.
     */
    private static void maybeSendLog(JSONObject entry) {
        new Thread(() -> {
            try {
                if (accessToken == null || servicePath == null || isTokenExpired) {
                    synchronized (logQueueLock) {
                        logQueue.put(entry);
                    }
                } else if (logLevel == null || TextUtils.isEmpty(loggerPath)) {
                    synchronized (logQueueLock) {
                        logQueue.put(entry);
                    }
                    if (retrieveLoggerConfigs() && logLevel != null) {
                        drainLogQueue();
                    }
                } else {
                    if (logQueue.length() != 0) {
                        drainLogQueue();
                    }
                    doSendLog(entry);
                }
            } catch (Exception e) {
                printLog(LogService.TAG, e.getMessage(), e, LogLevel.ERROR);
            }

        }).start();
    }

    private static void printLog(final String TAG, final String ingredient, LogLevel level) {
        printLog(TAG, ingredient, null, level);
    }

    /**
     * Clears credentials, remote config and ids, so later records queue until setLogParameters
     * runs and a new config fetch succeeds. The device id, queue, counter and expired flag are
     * left as they are.
     */
    public static void resetLogParameters() {
        accessToken = null;
        servicePath = null;
        logLevel = null;
        loggerPath = null;
        appointmentId = 0;
        participantId = 0;
    }

    /**
     * Rechecks the missing config inside logConfigLock, so concurrent callers fetch only once. A
     * loggerPath set earlier through setLoggerPath wins over the fetched URI. Returns true when
     * nothing was missing. Any failure returns false, and the queued records wait for a later
     * record to trigger another fetch.
     */
    private static boolean retrieveLoggerConfigs() {
        synchronized (logConfigLock) {
            try {
                if (logLevel == null || TextUtils.isEmpty(loggerPath)) {
                    String response = ConfigurationFetcher.fetchConfiguration("CLIENT_LOGGER", accessToken, servicePath);
                    JSONObject jsonObject = new JSONObject(response);
                    logLevel = jsonObject.getInt("LEVEL");
                    loggerPath = TextUtils.isEmpty(loggerPath) ? jsonObject.getString("URI") : loggerPath;

                    LogSocketClient.getInstance().connect(accessToken, loggerPath);
                    return true;
                }
                return true;
            } catch (Exception e) {
                printLog(LogService.TAG, "encountered error getting logger configs", e, LogLevel.ERROR);
                return false;
            }
        }
    }

    /**
     * Posts the record as JSON with a bearer token to the logger URI plus /rest/api/loggers, and
     * does nothing when the token or URI is null. Every failure requeues the record. A 403 also
     * marks the token expired, which makes maybeSendLog queue all further records until
     * setLogParameters supplies new credentials.
     */
    public static void sendLogOverRest(JSONObject entry) {
        if (accessToken != null && loggerPath != null) {
            Headers headers = new Headers.Builder()
                    .set("Content-Type", "application/json")
                    .set("Authorization", "Bearer " + accessToken)
                    .build();

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), entry.toString());
            ApiResponse response = HttpRequestUtil.sendRequest(loggerPath + "/rest/api/loggers", HttpMethod.POST, headers, requestBody);

            if (!response.successful) {
                if (response.statusCode == 403) {
                    LogService.printLog(TAG, "Token expired, adding log to queue: " + response, LogLevel.ERROR);
                    isTokenExpired = true;
                    synchronized (logQueueLock) {
                        logQueue.put(entry);
                    }
                } else {
                    LogService.printLog(TAG, "Failed to send log over rest: " + response, LogLevel.ERROR);
                    synchronized (logQueueLock) {
                        logQueue.put(entry);
                    }
                }
            }
        }
    }

    /**
     * Builds a STOMP-style frame by hand: the MESSAGE command line, header lines, a blank line,
     * the JSON body and a NUL terminator. The headers are Auth-Token, added only when the client
     * holds a non-blank token, and destination. Header order follows HashMap iteration and is not
     * fixed.
     */
    private static void sendLogOverSocket(JSONObject entry) {
        final LogSocketClient client = LogSocketClient.getInstance();

        boolean isSent = false;
        final String body = entry.toString();
        // Sends only when a socket exists, the closed flag is set and the client is not stopped.
        // Otherwise isSent stays false and the record goes back on the queue.
        if (client.socket != null && client.closed && !client.stopped) {
            final HashMap<String, String> headers = new HashMap<>();
            
            if (StringUtils.isNotBlank(client.authToken)) {
                headers.put("Auth-Token", client.authToken);
            }
            headers.put("destination", "/app/createLog");

            final StringBuilder builder = new StringBuilder();

            // STOMP command
            builder.append("MESSAGE").append("\n");

            // Stomp frame headers
            headers.put("destination", "/app/createLog");
            for (Map.Entry<String, String> entr : headers.entrySet()) {
                builder.append(entr.getKey()).append(":").append(entr.getValue()).append("\n");
            }
            builder.append("\n");

            // Stomp body data
            if (body != null) {
                builder.append(body);
            }

            // Frame terminator
            builder.append((char) 0);

            isSent = client.socket.send(builder.toString());
            // The send result is written back into the client's closed flag, which doSendLog reads
            // to pick the socket path for the next record.
            client.closed = isSent;
        }

        if (!isSent) {
            LogService.printLog(TAG, "Failed to send log over socket", LogLevel.ERROR);
            synchronized (logQueueLock) {
                logQueue.put(entry);
            }
        }

    }

    public static void setAppointmentId(Integer newAppointmentId) {
        appointmentId = newAppointmentId != null ? newAppointmentId : 0;
    }

    /**
     * Clears the expired flag, replaces the credentials and ids, and maps null ids to 0. The
     * warning record is built before deviceId changes, so it still carries the old device id. The
     * remote level and logger URI are kept, so no new config fetch happens unless one of them is
     * missing.
     */
    public static void setLogParameters(String newAccessToken, String newServicePath, Integer newAppointmentId, Integer newParticipantId, String newDeviceId) {

        isTokenExpired = false;
        accessToken = newAccessToken;
        servicePath = newServicePath;
        appointmentId = newAppointmentId != null ? newAppointmentId : 0;
        participantId = newParticipantId != null ? newParticipantId : 0;
        LogService.warning(TAG, "Changing log deviceId from: " + deviceId + " to: " + newDeviceId);
        deviceId = newDeviceId;
    }

    public static void setLoggerPath(String newLoggerPath) {
        loggerPath = newLoggerPath;
    }

    public static void setParticipantId(Integer newParticipantId) {
        participantId = newParticipantId != null ? newParticipantId : 0;
    }

    public static void trace(final String TAG, final String ingredient) {
        final LogLevel level = LogLevel.TRACE;
        printLog(TAG, ingredient, level);
        final Integer currentLevel = logLevel;
        // Trace needs the most verbose level, 6. With a remote level of 5, trace lines stay local.
        if (currentLevel == null || currentLevel.compareTo(6) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + ingredient, level));
            } catch (JSONException e) {
                printLog(LogService.TAG, "encountered error while sending trace log", e, LogLevel.ERROR);
            }
        }
    }

    public static void warning(final String TAG, final String ingredient) {
        final LogLevel level = LogLevel.WARN;
        printLog(TAG, ingredient, level);
        final Integer currentLevel = logLevel;
        if (currentLevel == null || currentLevel.compareTo(3) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + ingredient, level));
            } catch (JSONException e) {
                printLog(LogService.TAG, "encountered error while sending warning log", e, LogLevel.ERROR);
            }
        }
    }


    /**
     * In a debug build, the throwable goes to Android's log and the forwarded text includes its
     * stack trace. Other builds print and forward only the message, for example "load failed,
     * error message: timeout". The threshold is 2, and any exception raised while building the
     * record is caught, not only JSONException.
     */
    public static void error(final String TAG, final String ingredient, final Throwable throwable) {
        final LogLevel level = LogLevel.ERROR;
        final String errorMessage;
        if (BuildConfigHelper.BUILD_TYPE.equalsIgnoreCase("DEBUG")) {
            printLog(TAG, ingredient, throwable, level);
            errorMessage = throwable != null
                    ? ingredient + ", error message: " + throwable.getMessage() +
                    ", stackTrace: " + Arrays.toString(throwable.getStackTrace())
                    : ingredient;
        } else {
            errorMessage = throwable != null
                    ? ingredient + ", error message: " + throwable.getMessage()
                    : ingredient;
            printLog(TAG, errorMessage, level);
        }
        final Integer currentLevel = logLevel;
        if (currentLevel == null || currentLevel.compareTo(2) >= 0) {
            try {
                maybeSendLog(createLogRecord(TAG + ": " + errorMessage, LogLevel.ERROR));
            } catch (Exception e) {
                printLog(LogService.TAG, "encountered error while sending error log", e, LogLevel.ERROR);
            }
        }
    }

    /**
     * Every line gets the AST: prefix. CRITICAL maps to Log.wtf and TRACE to Log.v, and only ERROR
     * passes the throwable on. A level without a case prints nothing. Inside this method the
     * logLevel parameter hides the static field.
     */
    private static void printLog(final String TAG, final String ingredient, final Throwable error, LogLevel logLevel) {
        String text = AST_PREFIX + ingredient;
        switch (logLevel) {
            case ERROR -> {
                if (error != null) {
                    Log.e(TAG, text, error);
                } else {
                    Log.e(TAG, text);
                }
            }
            case INFO -> Log.i(TAG, text);
            case CRITICAL -> Log.wtf(TAG, text);
            case DEBUG -> Log.d(TAG, text);
            case TRACE -> Log.v(TAG, text);
            case WARN -> Log.w(TAG, text);
        }
    }

}
