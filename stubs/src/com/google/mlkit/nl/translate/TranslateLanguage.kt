// Stand-in for ML Kit's TranslateLanguage (ML Kit translate is not served here).
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {
  const val ENGLISH = "en"

  private val supported = setOf(
    "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
    "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
    "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
    "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
  )

  /** The language of a BCP-47 tag ("fr-CA" → "fr"), or null when it can't be translated. */
  @JvmStatic
  fun fromLanguageTag(languageTag: String): String? =
    Locale.forLanguageTag(languageTag).language.takeIf { it in supported }
}
