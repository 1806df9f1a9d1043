package com.google.zxing.client.androidlegacy.r.f;

import android.os.Build;

/**
 * Registry for OpenCameraInterface. It is given the interface, a default implementation, and the
 * Gingerbread API level with a class name.
 */
public final class GingerbreadOpenCameraRegistry extends com.google.zxing.client.androidlegacy.s.a_2<OpenCameraInterface> {

  public GingerbreadOpenCameraRegistry() {
    super(OpenCameraInterface.class, new DefaultOpenCameraInterface());
    // The class is named only by string here, not referenced directly.
    a(Build.VERSION_CODES.GINGERBREAD, "com.google.zxing.client.android.camera.open.GingerbreadOpenCameraInterface");
  }

}
