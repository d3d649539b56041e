// Stand-in for ML Kit's InputImage (ML Kit vision is not served here).
package com.google.mlkit.vision.common

class InputImage private constructor(
  internal val bytes: ByteArray,
  val width: Int,
  val height: Int,
  val rotationDegrees: Int,
  val format: Int,
) {
  companion object {
    const val IMAGE_FORMAT_NV21 = 17

    @JvmStatic
    fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
      InputImage(byteArray, width, height, rotationDegrees, format)
  }
}
