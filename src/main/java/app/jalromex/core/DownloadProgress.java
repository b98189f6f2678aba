/*
 * Immutable pair of download percentages; the no-argument constructor gives 0 read and -1
 * remaining.
 */
package app.jalromex.core;

public final class DownloadProgress
{
  public final int percentRead;
  public final int percentRemaining;

  public DownloadProgress()
  {
    percentRead = 0;
    percentRemaining = -1;
  }

  public DownloadProgress(int percentRead, int percentRemaining)
  {
    this.percentRead = percentRead;
    this.percentRemaining = percentRemaining;
  }
}
