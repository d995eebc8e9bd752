/*
 * A FileDeleter callback that keeps a service and a path and does nothing when the deletion
 * finishes.
 */
package com.IxneNo;

/**
 * Callback holding a service and path; onComplete ignores the outcome.
 */
final class IgnoredDeleteCallback implements FileDeleter.DeleteCallback
{
  final AudioCacheService service;
  final String path;

  IgnoredDeleteCallback(
    AudioCacheService service, String path)
  {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onComplete(boolean success)
  {
  }
}
