package com.IxneNo;

/**
 * Something a running job checks to learn that it should stop.
 */
public interface Cancellable
{
  /**
   * Ask the job to stop.
   */
  void cancel();

  /**
   * @return <code>true</code> once cancel has been called.
   */
  boolean isCancelled();
}
