/* Stand-in for the QR library's legacy camera-opening type (see common.PlatformSupportManager); the app calls none of its members. */
package com.google.zxing.client.androidlegacy.camera.open;

public interface OpenCameraInterface {
}
