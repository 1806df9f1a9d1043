package com.google.zxing.client.androidlegacy.s.b;

import android.os.AsyncTask;

public final class HoneycombAsyncTaskExecutor implements HoneycombAsyncTaskExecInterface {
  @Override
  public <T> void a(AsyncTask<T,?,?> task, T... args) {
    // No executor is chosen, so AsyncTask's own default applies.
    task.execute(args);
  }
}
