package com.google.zxing.client.androidlegacy.s.b;

import android.os.Build;

public final class HoneycombAsyncTaskRegistry extends com.google.zxing.client.androidlegacy.s.a_2<HoneycombAsyncTaskExecInterface> {

  public HoneycombAsyncTaskRegistry() {
    // The default implementation passed here runs each task with plain AsyncTask.execute.
    super(HoneycombAsyncTaskExecInterface.class, new HoneycombAsyncTaskExecutor());
    a(Build.VERSION_CODES.HONEYCOMB, "com.google.zxing.client.android.common.executor.HoneycombAsyncTaskExecInterface");
  }

}
