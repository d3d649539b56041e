/*
 * Holds the device's saved key material and uses it to open encrypted message envelopes, and
 * streams files through chunked AES-GCM. A stored private key and an ECDH peer key go through HKDF
 * to a key-wrapping key, which unwraps a per-message key, which in turn decrypts the message body.
 * Files are written as a magic tag and a random 12-byte base nonce followed by sealed chunks. Each
 * chunk's nonce and associated data come from its index and a final-chunk flag, so decryption must
 * process pieces in the same order and with the same chunk size as encryption. Split, join, PBKDF2
 * and SHA-256 helpers are also here.
 */
package expo.modules.wunacall

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * End-to-end encryption primitives: locally saved keys, opening message
 * envelopes, and chunked AES-GCM file encryption.
 */
object E2E {

    // File header magic and HKDF salt.
    private val MAGIC = "WEF1".toByteArray(Charsets.UTF_8)
    private val SALT = "wunachat-e2e-v1".toByteArray(Charsets.UTF_8)
    private const val PREFS = "wunachat_e2e"
    /**
     * Plaintext bytes per sealed piece; each piece on disk is this plus a 16-byte tag.
     */
    private const val CHUNK = 64 * 1024

    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    // ─── keys ───────────────────────────────────────────────────────────
    fun saveKeys(ctx: Context, userId: String, keysJson: String) {
        // Both values are written in one edit; apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("user", userId).putString("keys", keysJson).apply()
    }

    fun clearKeys(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Yields the stored user id and the parsed keys object, or null if either preference is
     * missing or the JSON does not parse.
     */
    private fun myKeys(ctx: Context): Pair<String, JSONObject>? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val user = prefs.getString("user", null) ?: return null
        val json = prefs.getString("keys", null) ?: return null
        return try { user to JSONObject(json) } catch (_: Throwable) { null }
    }

    // ─── vault ──────────────────────────────────────────────────────────
    private val params by lazy {
        // P-256 curve parameters, built once on first use and shared by every key conversion in
        // sharedX.
        AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    private fun sharedX(priv: ByteArray, pub: ByteArray): ByteArray {
        val kf = KeyFactory.getInstance("EC")
        // The peer key is read as a 65-byte uncompressed point: byte 0 is the format prefix and is
        // skipped, bytes 1..32 are x and 33..64 are y.
        val x = BigInteger(1, pub.copyOfRange(1, 33))
        val y = BigInteger(1, pub.copyOfRange(33, 65))
        val publicKey = kf.generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        val privateKey = kf.generatePrivate(ECPrivateKeySpec(BigInteger(1, priv), params))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privateKey)
        ka.doPhase(publicKey, true)
        val raw = ka.generateSecret()
        // Left-pad the shared secret to a fixed 32 bytes.
        if (raw.size == 32) return raw
        // A short secret gets leading zeros, e.g. 31 bytes become one zero byte plus those 31
        // bytes; a longer one keeps its last 32 bytes.
        return ByteArray(32 - minOf(32, raw.size)) + raw.takeLast(32).toByteArray()
    }

    // Single-block HKDF-SHA256 yielding 32 bytes.
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: the salt keys the HMAC over the input keying material, giving the
        // pseudorandom key.
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(byteArrayOf(1))
        // Expand step with counter byte 1: one SHA-256 block is exactly 32 bytes, so copyOf(32)
        // returns the whole block.
        return mac.doFinal().copyOf(32)
    }

    /**
     * Uses a 128-bit tag; doFinal throws if the tag or the associated data do not match, which
     * callers rely on to reject tampered input.
     */
    private fun gcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(data)
    }

    private fun gcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(data)
    }

    /** Open a vault with locally held keys. Null when we can't read it. */
    fun openPreview(ctx: Context, conv: String, env: JSONObject, spk: String?): JSONObject? {
        // Any thrown error, from bad Base64 and missing JSON fields to a failed tag check, is
        // turned into null.
        return try {
            val (me, keys) = myKeys(ctx) ?: return null
            val w = env.optJSONArray("w") ?: return null
            val by = w.getString(0)
            // w[0] names which stored private key to use; a missing or empty entry means this
            // device cannot open the envelope.
            val myPriv = keys.optString(by).takeIf { it.isNotEmpty() } ?: return null
            // The sender's key id is taken from w[3] when present, otherwise from the envelope's
            // "s" field; it only feeds the HKDF info string.
            val senderPub = if (w.length() > 3) w.getString(3) else env.getString("s")
            spk ?: return null
            val shared = sharedX(b64(myPriv), b64(spk))
            // Sorting the two key ids gives both parties the same info string, whichever one sent
            // the message.
            val kek = hkdf(
                shared, SALT,
                "kek|${listOf(by, senderPub).sorted().joinToString("|")}".toByteArray(Charsets.UTF_8)
            )
            // Unwraps the per-message key with w[1] as nonce and w[2] as ciphertext; the
            // associated data binds it to this user's id.
            val mk = gcmOpen(
                kek, b64(w.getString(1)),
                "wunachat-key|$me".toByteArray(Charsets.UTF_8), b64(w.getString(2))
            )
            val ct = env.optString("c").takeIf { it.isNotEmpty() } ?: return null
            // The body's associated data binds it to the conversation id, so an envelope moved to
            // another conversation fails its tag check.
            val message = gcmOpen(
                mk, b64(env.getString("n")),
                "wunachat-msg|$conv".toByteArray(Charsets.UTF_8), b64(ct)
            )
            JSONObject(String(message, Charsets.UTF_8))
        } catch (_: Throwable) {
            null
        }
    }

    // ─── files ──────────────────────────────────────────────────────────
    // `content://` URIs go through the content resolver; anything else is
    // read as a file path.
    private fun open(ctx: Context, uri: String): InputStream {
        val parsed = Uri.parse(uri)
        return if (parsed.scheme == "content") {
            ctx.contentResolver.openInputStream(parsed)
                ?: throw IllegalStateException("cannot read")
        } else {
            FileInputStream(File(parsed.path ?: uri))
        }
    }

    /**
     * Creates missing parent directories; FileOutputStream truncates any existing file.
     */
    private fun create(uri: String): OutputStream {
        val parsed = Uri.parse(uri)
        val f = File(parsed.path ?: uri)
        f.parentFile?.mkdirs()
        return FileOutputStream(f)
    }

    private fun pieceNonce(base: ByteArray, i: Int): ByteArray {
        val n = base.copyOf()
        // XORs the big-endian index into bytes 8..11 of the base nonce, e.g. i = 1 flips only the
        // low bit of byte 11, so each piece in a file gets a distinct nonce.
        n[8] = (n[8].toInt() xor (i ushr 24)).toByte()
        n[9] = (n[9].toInt() xor (i ushr 16)).toByte()
        n[10] = (n[10].toInt() xor (i ushr 8)).toByte()
        n[11] = (n[11].toInt() xor i).toByte()
        return n
    }

    /**
     * Five bytes: the big-endian index and then the final flag, e.g. piece 2 as last gives 00 00
     * 00 02 01, so reordered, dropped or truncated pieces fail authentication.
     */
    private fun pieceAad(i: Int, last: Boolean): ByteArray = byteArrayOf(
        (i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(),
        i.toByte(), (if (last) 1 else 0).toByte()
    )

    /** Fill `buf` completely, or return as many bytes as the stream had. */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            val n = input.read(buf, got, buf.size - got)
            // A result below buf.size happens only at end of stream; 0 means the stream was
            // already exhausted.
            if (n < 0) break
            got += n
        }
        return got
    }

    /** Stream-encrypt `inUri` → `outUri` under `keyB64`. */
    fun encryptFile(ctx: Context, inUri: String, outUri: String, keyB64: String) {
        val key = b64(keyB64)
        // A fresh random base nonce for every file, stored in the header so decryption can rebuild
        // each piece's nonce.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        open(ctx, inUri).buffered().use { src ->
            create(outUri).buffered().use { out ->
                out.write(MAGIC)
                out.write(nonce)
                var buf = ByteArray(CHUNK)
                var got = readFully(src, buf)
                var i = 0
                while (true) {
                    val next = ByteArray(CHUNK)
                    // Reading one chunk ahead is how the final piece is found: a piece is last
                    // when no further bytes follow it. For 150,000 bytes the pieces hold 65,536,
                    // 65,536 and 18,928 bytes, with only piece 2 flagged last. A file of exactly
                    // 131,072 bytes flags its second full piece as last, and empty input still
                    // seals one empty last piece, which is just a tag.
                    val nextGot = if (got == CHUNK) readFully(src, next) else 0
                    val last = nextGot == 0
                    // Each sealed piece is its plaintext plus 16 tag bytes, so the 150,000-byte
                    // example produces 16 + 150,000 + 48 = 150,064 bytes.
                    out.write(
                        gcmSeal(
                            key, pieceNonce(nonce, i), pieceAad(i, last),
                            buf.copyOf(got)
                        )
                    )
                    if (last) break
                    i += 1
                    buf = next
                    got = nextGot
                }
            }
        }
    }

    /** Stream-decrypt `inUri` → `outUri`. */
    fun decryptFile(ctx: Context, inUri: String, outUri: String, keyB64: String) {
        val key = b64(keyB64)
        // Write to a sibling temp name and rename on success, so a
        // mid-stream auth-tag failure can't leave a truncated file at
        // `outUri`.
        val tmpOutUri = "$outUri.part"
        open(ctx, inUri).buffered().use { src ->
            val head = ByteArray(16)
            // Header: 4-byte magic followed by the 12-byte base nonce.
            if (readFully(src, head) != 16 ||
                !head.copyOfRange(0, 4).contentEquals(MAGIC)
            ) throw IllegalStateException("not a Wunachat file")
            // Bytes 4..15 of the header are the base nonce that encryptFile wrote.
            val nonce = head.copyOfRange(4, 16)
            // Each piece carries a 16-byte GCM tag after its chunk.
            create(tmpOutUri).buffered().use { out ->
                val PIECE = CHUNK + 16
                var buf = ByteArray(PIECE)
                var got = readFully(src, buf)
                var i = 0
                while (true) {
                    val next = ByteArray(PIECE)
                    // Mirrors encryptFile's look-ahead with 65,552-byte pieces, so the final flag
                    // matches what was sealed; a shortened file flags the wrong piece and its tag
                    // check throws.
                    val nextGot = if (got == PIECE) readFully(src, next) else 0
                    val last = nextGot == 0
                    out.write(
                        gcmOpen(
                            key, pieceNonce(nonce, i), pieceAad(i, last),
                            buf.copyOf(got)
                        )
                    )
                    if (last) break
                    i += 1
                    buf = next
                    got = nextGot
                }
            }
        }
        // This is reached only after every piece has passed its tag check; a thrown error skips
        // the rename and leaves outUri as it was.
        val destPath = Uri.parse(outUri).path ?: outUri
        val destFile = File(destPath)
        if (destFile.exists()) destFile.delete()
        val tmpFile = File(Uri.parse(tmpOutUri).path ?: tmpOutUri)
        // renameTo can fail, for example across filesystems, so the data is copied over instead.
        if (!tmpFile.renameTo(destFile)) {
            tmpFile.copyTo(destFile, overwrite = true)
            tmpFile.delete()
        }
    }

    // ─── segmented files ───────────────────────────────────────────────
    // Split `inUri` into files `part0`, `part1`, … of at most `partBytes`
    // bytes each in `outDir`; returns their file URIs in order.
    fun splitFile(ctx: Context, inUri: String, outDir: String, partBytes: Int): List<String> {
        // Parts are named part0, part1 and so on; a file already in the directory with one of
        // those names is overwritten.
        val dir = File(Uri.parse(outDir).path ?: outDir)
        dir.mkdirs()
        val parts = mutableListOf<String>()
        val buf = ByteArray(CHUNK)
        open(ctx, inUri).buffered().use { src ->
            var i = 0
            while (true) {
                val partFile = File(dir, "part$i")
                var written = 0L
                partFile.outputStream().buffered().use { out ->
                    while (written < partBytes) {
                        // Never reads past the part boundary, and read may return fewer bytes than
                        // asked, so the inner loop repeats until the part is full or input ends.
                        val want = minOf(buf.size.toLong(), partBytes - written).toInt()
                        val n = src.read(buf, 0, want)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                    }
                }
                // An empty part is deleted and not listed. Empty input, or a partBytes of zero or
                // less, gives an empty list.
                if (written == 0L) {
                    partFile.delete()
                    break
                }
                parts.add(Uri.fromFile(partFile).toString())
                // A short part means input ended. For 150,000 bytes with partBytes 100,000 this
                // gives part0 of 100,000 bytes and part1 of 50,000; for exactly 200,000 bytes, a
                // third, empty part is opened and then discarded by the check above.
                if (written < partBytes) break
                i += 1
            }
        }
        return parts
    }

    /** Concatenate `uris` into `outUri`, in order. */
    fun joinFiles(ctx: Context, uris: List<String>, outUri: String) {
        val destPath = Uri.parse(outUri).path ?: outUri
        val destFile = File(destPath)
        destFile.parentFile?.mkdirs()
        val tmpFile = File(destFile.path + ".join")
        // Sources are opened one at a time in list order; an empty list produces an empty file.
        tmpFile.outputStream().buffered().use { out ->
            for (uri in uris) {
                open(ctx, uri).buffered().use { src ->
                    src.copyTo(out, CHUNK)
                }
            }
        }
        // The destination is replaced only after every source has been copied; if any source
        // fails, the exception propagates before this line and the existing file is kept.
        if (destFile.exists()) destFile.delete()
        if (!tmpFile.renameTo(destFile)) {
            tmpFile.copyTo(destFile, overwrite = true)
            tmpFile.delete()
        }
    }

    // ─── key derivation and hashing ────────────────────────────────────
    fun pbkdf2(secret: String, saltB64: String, iterations: Int): String {
        // Asks for 256 bits, so the result is a 32-byte key encoded as single-line Base64.
        val spec = PBEKeySpec(secret.toCharArray(), b64(saltB64), iterations, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return b64(f.generateSecret(spec).encoded)
    }

    fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)
}
