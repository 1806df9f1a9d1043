/* Stand-in for the QR library's legacy default camera opener (see s.a_2). */
package com.google.zxing.client.androidlegacy.r.f;

public final class DefaultOpenCameraInterface implements OpenCameraInterface {
}
