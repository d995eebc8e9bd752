package com.IxneNo;

/**
 * Callback holding a service and path; onComplete ignores the outcome.
 */
final class AudioCacheService$2 implements FileDeleter.DeleteCallback
{
  final AudioCacheService service;
  final String path;

  AudioCacheService$2(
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
