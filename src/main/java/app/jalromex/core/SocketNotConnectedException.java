/*
 * Checked exception with the fixed message "Socket not connected" and no cause.
 */
package app.jalromex.core;

public final class SocketNotConnectedException extends Exception
{
  public SocketNotConnectedException()
  {
    super("Socket not connected");
  }
}
