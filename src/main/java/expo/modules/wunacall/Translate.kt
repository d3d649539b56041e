package expo.modules.wunacall

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import expo.modules.kotlin.Promise
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device message translation with ML Kit. One [Translator] per language pair,
 * kept in a small LRU cache.
 */
object Translate {

  private const val PREFS = "wunachat_translate"

  private val identifier: LanguageIdentifier by lazy { LanguageIdentification.getClient() }

  /** "from>to" language pair → Translator, simple LRU cap of four so a chat full
   *  of languages can't pile up translators. */
  private val translators = LinkedHashMap<String, Translator>(8, 0.75f, true)

  /**
   * Synchronized because the map is access-ordered, so even a lookup reorders entries, and this is
   * called from worker threads and the notification path.
   */
  @Synchronized
  private fun translatorFor(from: String, to: String): Translator {
    val key = "$from>$to"
    translators[key]?.let { return it }
    val t = Translation.getClient(
      TranslatorOptions.Builder()
        .setSourceLanguage(from)
        .setTargetLanguage(to)
        .build()
    )
    translators[key] = t
    // With access order the iterator's first entry is the least recently used; the entry just
    // added is never evicted, since the cap is four.
    while (translators.size > 4) {
      val e = translators.entries.iterator().next()
      // Close failures are ignored so the entry is still removed.
      try { e.value.close() } catch (_: Throwable) {}
      translators.remove(e.key)
    }
    return t
  }

  /** Cached download state per language, so repeated checks don't call into ML
   *  Kit each time. */
  private val haveModel = ConcurrentHashMap<String, Boolean>()

  private fun downloaded(lang: String, waitMs: Long = 3000): Boolean {
    // English is treated as always available, with no check.
    if (lang == TranslateLanguage.ENGLISH) return true
    // Only positive results are cached, so a pack downloaded later is still picked up on the next
    // call.
    if (haveModel[lang] == true) return true
    return try {
      val ok = Tasks.await(
        RemoteModelManager.getInstance().isModelDownloaded(
          TranslateRemoteModel.Builder(lang).build()
        ),
        waitMs, TimeUnit.MILLISECONDS
      )
      if (ok) haveModel[lang] = true
      ok
    } catch (_: Throwable) { false }
  }

  private fun onWifi(ctx: Context): Boolean {
    return try {
      val cm = ctx.getSystemService(ConnectivityManager::class.java)
      val net = cm?.getNetworkCapabilities(cm.activeNetwork)
      // Unmetered counts as Wi-Fi here; no active network or any error gives false.
      net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    } catch (_: Throwable) { false }
  }

  /** Manual bubble translation. Resolves the translated text ("SAME" when the
   *  detected source already matches the target), or rejects with
   *  E_LANGUAGE, E_NEEDS_DOWNLOAD or E_FAILED. */
  fun translate(ctx: Context, text: String, target: String, wifiOnly: Boolean, promise: Promise) {
    val targetLang = TranslateLanguage.fromLanguageTag(target)
    if (targetLang == null) {
      promise.reject("E_LANGUAGE", "target not supported", null)
      return
    }
    identifier.identifyLanguage(text)
      .addOnSuccessListener { lang ->
        val source = if (lang == "und") null else TranslateLanguage.fromLanguageTag(lang)
        if (source == null) {
          promise.reject("E_LANGUAGE", "source not supported: $lang", null)
          return@addOnSuccessListener
        }
        if (source == targetLang) {
          promise.resolve("SAME")
          return@addOnSuccessListener
        }
        // Tasks.await must not block the main thread, where these listeners run.
        Thread {
          try {
            // On a metered network we reject instead of letting downloadModelIfNeeded fetch packs;
            // the message names the first missing language, e.g. "E_NEEDS_DOWNLOAD:fr".
            if (wifiOnly && !onWifi(ctx)) {
              val missing = listOf(source, targetLang).firstOrNull { !downloaded(it) }
              if (missing != null) {
                promise.reject("E_NEEDS_DOWNLOAD", "E_NEEDS_DOWNLOAD:$missing", null)
                return@Thread
              }
            }
            val t = translatorFor(source, targetLang)
            // Ensures the pair's models exist (no-op when present).
            Tasks.await(
              t.downloadModelIfNeeded(DownloadConditions.Builder().build()),
              5, TimeUnit.MINUTES
            )
            val out = Tasks.await(
              t.translate(text), 30, TimeUnit.SECONDS
            )
            promise.resolve(out)
          } catch (e: Throwable) {
            // Timeouts from either await also land here as E_FAILED.
            promise.reject("E_FAILED", e.message ?: "translate failed", e)
          }
        }.start()
      }
      .addOnFailureListener { e ->
        promise.reject("E_FAILED", e.message ?: "identify failed", e)
      }
  }

  /** Downloads the language pack for [lang]. */
  fun download(lang: String, wifiOnly: Boolean, promise: Promise) {
    val t = TranslateLanguage.fromLanguageTag(lang)
    if (t == null) { promise.reject("E_LANGUAGE", "not supported", null); return }
    // English needs no pack, so this resolves true at once.
    if (t == TranslateLanguage.ENGLISH) { promise.resolve(true); return }
    val conditions = DownloadConditions.Builder().apply {
      if (wifiOnly) requireWifi()
    }.build()
    RemoteModelManager.getInstance()
      .download(TranslateRemoteModel.Builder(t).build(), conditions)
      .addOnSuccessListener { promise.resolve(true) }
      .addOnFailureListener { e -> promise.reject("E_DOWNLOAD", e.message ?: "download failed", e) }
  }

  // ── Push-notification translation ──────────────────────────────────────────
  //
  // JS keeps SharedPreferences fresh (target language + exclusions).
  // forNotification() runs synchronously with a ~1.5 s budget and falls back to
  // the untranslated text otherwise.

  fun setPrefs(ctx: Context, lang: String, json: String) {
    // apply() writes in the background, but reads in this process see the new values immediately.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString("lang", lang).putString("prefs", json).apply()
  }

  /**
   * The translated body for a chat push, or null to deliver the original.
   * Reads target/exclusions written by JS. Synchronous with a ~1.5 s deadline.
   */
  fun forNotification(ctx: Context, conv: String, text: String): String? {
    // Blank text or text over 1000 characters is delivered untranslated.
    if (text.isBlank() || text.length > 1000) return null
    // Skip translation while a call is ringing.
    if (IncomingCall.ringing.isNotEmpty()) return null
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val lang = prefs.getString("lang", null) ?: return null
    var effective = lang
    try {
      // Expected shape: {"off":[conversation ids], "to":{conversation: language}}. Malformed JSON
      // is ignored and the global language is kept.
      val excl = JSONObject(prefs.getString("prefs", "{}") ?: "{}")
      val off = excl.optJSONArray("off") ?: JSONArray()
      for (i in 0 until off.length()) if (off.optString(i) == conv) return null
      // Per-conversation target-language override.
      val per = excl.optJSONObject("to")
      per?.optString(conv)?.takeIf { it.isNotEmpty() }?.let { effective = it }
    } catch (_: Throwable) {}
    // One 1.5 s budget covers identification, both model checks and translation, and each wait
    // gets only what is left.
    val deadline = System.currentTimeMillis() + 1_500
    try {
      val target = TranslateLanguage.fromLanguageTag(effective) ?: return null
      val detected = Tasks.await(
        identifier.identifyLanguage(text),
        left(deadline), TimeUnit.MILLISECONDS
      )
      if (detected == "und") return null
      val source = TranslateLanguage.fromLanguageTag(detected) ?: return null
      if (source == target) return null
      // Packs are never downloaded here; a missing one means the original text.
      if (!downloaded(source, left(deadline)) || !downloaded(target, left(deadline))) return null
      return Tasks.await(
        translatorFor(source, target).translate(text),
        left(deadline), TimeUnit.MILLISECONDS
      )
    } catch (_: Throwable) {
      return null
    }
  }

  /**
   * Never below 1 ms, so a spent budget still gives a valid timeout. For example, 1600 ms into a
   * 1500 ms budget this yields 1, the await times out, and the catch returns null.
   */
  private fun left(deadline: Long): Long =
    (deadline - System.currentTimeMillis()).coerceAtLeast(1)
}
