/*
 * Runs an AsyncTask by passing the given arguments straight to its execute method.
 */
package com.google.zxing.client.androidlegacy.common.executor;

import android.os.AsyncTask;

public final class HoneycombAsyncTaskExecutor implements HoneycombAsyncTaskExecInterface {
  @Override
  public <T> void execAsync(AsyncTask<T,?,?> task, T... args) {
    task.execute(args);
  }
}
