package io.jalromex;

/**
 * The host application's handler for the answer and reject actions of the incoming queue call
 * notification; ASTNotificationManager keeps one.
 */
public interface IncomingQueueCallActionHandler {
}
