/*
 * Round-trip tests for the module's file functions. encryptFile writes a 16-byte header followed
 * by authenticated pieces, and decryptFile must reject any altered or truncated file without
 * leaving output behind. splitFile and joinFiles must reproduce the input byte for byte, and
 * pbkdf2 must match a known vector. Each test calls the functions through Hosted.await and checks
 * the promise's code or value.
 */
package expo.modules.wunacall

import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class FilesTest : Hosted() {
  /**
   * This key is shared by every encrypt and decrypt call in these tests.
   */
  private val key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8="

  @Test fun encryptsAndDecryptsAFileAndRefusesATamperedOne() {
    val data = ByteArray(150_000) { (it * 7).toByte() }
    val plain = file("plain.bin", data)
    val sealed = File(app.cacheDir, "sealed.wef")
    val out = File(app.cacheDir, "opened.bin")
    // If a piece holds 65,536 bytes, as the cut test's boundary implies, 150,000 bytes fill three
    // pieces: 65,536, 65,536 and 18,928.
    assertNull(await("encryptFile", Uri.fromFile(plain).toString(), sealed.path, key).code)
    // header 16 + three pieces, each 16 bytes longer
    assertEquals(16 + data.size + 3 * 16, sealed.length().toInt())
    assertNull(await("decryptFile", sealed.path, Uri.fromFile(out).toString(), key).code)
    assertArrayEquals(data, out.readBytes())

    // Byte 100 lies inside the first sealed piece; changing it must fail decryption and leave no
    // output file.
    val bytes = sealed.readBytes().also { it[100] = (it[100] + 1).toByte() }
    val tampered = file("tampered.wef", bytes)
    val bad = File(app.cacheDir, "bad.bin")
    assertEquals("ERR_UNEXPECTED", await("decryptFile", tampered.path, bad.path, key).code)
    assertFalse(bad.exists())
  }

  @Test fun aFileCutAtAPieceBoundaryFails() {
    val sealed = File(app.cacheDir, "two.wef")
    await("encryptFile", file("two.bin", ByteArray(70_000)).path, sealed.path, key)
    // This keeps the header plus exactly one complete sealed piece. Decryption must still fail, so
    // the format detects a missing final piece.
    val cut = file("cut.wef", sealed.readBytes().copyOf(16 + 65_536 + 16))
    assertEquals("ERR_UNEXPECTED", await("decryptFile", cut.path, File(app.cacheDir, "cut.bin").path, key).code)
  }

  @Test fun splitsAndJoinsAFile() {
    val data = ByteArray(250_000) { (it % 251).toByte() }
    val src = file("big.bin", data)
    @Suppress("UNCHECKED_CAST")
    val parts = await("splitFile", src.path, File(app.cacheDir, "parts").path, 100_000.0).value as List<String>
    // 250,000 bytes split at 100,000 give parts of 100,000, 100,000 and 50,000. The parts come
    // back as file URIs.
    assertEquals(listOf(100_000L, 100_000L, 50_000L), parts.map { File(Uri.parse(it).path!!).length() })
    val joined = File(app.cacheDir, "joined.bin")
    assertNull(await("joinFiles", parts, joined.path).code)
    assertArrayEquals(data, joined.readBytes())
  }

  @Test fun anInputOfWholePartsLeavesNoEmptyPart() {
    val src = file("even.bin", ByteArray(200))
    val parts = await("splitFile", src.path, File(app.cacheDir, "even").path, 100.0).value as List<*>
    // 200 bytes split at 100 give exactly two parts, with no empty third part.
    assertEquals(2, parts.size)
  }

  @Test fun derivesAKeyWithPbkdf2() {
    // RFC 7914's PBKDF2-HMAC-SHA256 vector: P="passwd", S="salt", c=1, first 32 bytes
    val out = await("pbkdf2", "passwd", "c2FsdA==", 1.0).value
    // The salt is passed as base64 and the count as a JS-style double; the result is the base64 of
    // the 32-byte derived key.
    assertEquals("VawEblbjCJ/sFpHCJUS2BflBhSFt3gRl5oudV8INrLw=", out)
  }
}
