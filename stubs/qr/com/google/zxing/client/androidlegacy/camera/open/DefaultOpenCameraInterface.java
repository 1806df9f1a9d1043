/* Stand-in for the QR library's legacy default camera opener (see common.PlatformSupportManager). */
package com.google.zxing.client.androidlegacy.camera.open;

public final class DefaultOpenCameraInterface implements OpenCameraInterface {
}
