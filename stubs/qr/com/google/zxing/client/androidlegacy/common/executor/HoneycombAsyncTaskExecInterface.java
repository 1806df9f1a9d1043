/* Stand-in for the QR library's legacy AsyncTask executor type (see common.PlatformSupportManager): runs a task with its arguments. */
package com.google.zxing.client.androidlegacy.common.executor;

import android.os.AsyncTask;

public interface HoneycombAsyncTaskExecInterface {
  <T> void execAsync(AsyncTask<T, ?, ?> task, T... args);
}
