/* Stand-in for the QR library's legacy camera-opening type (see s.a_2); the app calls none of its members. */
package com.google.zxing.client.androidlegacy.r.f;

public interface OpenCameraInterface {
}
