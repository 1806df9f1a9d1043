/* Stand-in for the QR library's legacy AsyncTask executor type (see s.a_2): runs a task with its arguments. */
package com.google.zxing.client.androidlegacy.s.b;

import android.os.AsyncTask;

public interface HoneycombAsyncTaskExecInterface {
  <T> void a(AsyncTask<T, ?, ?> task, T... args);
}
