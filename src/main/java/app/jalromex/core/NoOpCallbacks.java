package app.jalromex.core;

/**
 * Implements {@link CallEventListener} with NO operation (no-op).
 * 使用(no-op)操作实现{@link CallEventListener}。
 */
public final class NoOpCallbacks implements CallEventListener {

}
