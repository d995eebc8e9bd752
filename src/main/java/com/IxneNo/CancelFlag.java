/*
 * Holds a one-way cancel flag; once cancel sets it, nothing in the class clears it.
 */
package com.IxneNo;

/**
 * A Cancellable that is a plain flag, safe to set on one thread and read on another.
 */
public class CancelFlag implements Cancellable
{
  private volatile boolean cancelled;

  @Override
  public void cancel()
  {
    cancelled = true;
  }

  @Override
  public boolean isCancelled()
  {
    return cancelled;
  }
}
