/*
 * Chooses an OpenCameraInterface implementation by platform level, falling back to
 * DefaultOpenCameraInterface and registering a class by name for the Gingerbread API level.
 */
package com.google.zxing.client.androidlegacy.camera.open;

import android.os.Build;

public final class GingerbreadOpenCameraRegistry extends com.google.zxing.client.androidlegacy.common.PlatformSupportManager<OpenCameraInterface> {

  public GingerbreadOpenCameraRegistry() {
    super(OpenCameraInterface.class, new DefaultOpenCameraInterface());
    addImplementationClass(Build.VERSION_CODES.GINGERBREAD, "com.google.zxing.client.android.camera.open.GingerbreadOpenCameraInterface");
  }

}
