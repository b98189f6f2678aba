/*
 * Declares what a signalling transport offers a call: connecting and disconnecting, sending
 * messages to sessions or handles, long polling, timeouts and reporting its transport type.
 */
package app.jalromex.core;

import java.math.BigInteger;

public interface CallControl {
    void disconnect();

    void sendMessage(String data);

    void sendMessageToSession(String sessionId, BigInteger handleId);

    void sendMessageToHandle(String data, BigInteger handleId, BigInteger sessionId);

    void onSessionEnd(BigInteger sessionId);

    void connect();

    void longPoll(BigInteger sessionId);

    int getTransportType();

    void timeout();
}
