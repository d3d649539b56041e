// Stand-in for ML Kit's language identification (not served here): the language whose marker words
// the text holds most, "und" when it holds none.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface LanguageIdentifier {
  fun identifyLanguage(text: String): Task<String>
}

object LanguageIdentification {
  private val markers = mapOf(
    "en" to setOf("the", "and", "is", "are", "you", "hello", "thanks", "what", "this"),
    "fr" to setOf("le", "la", "les", "est", "et", "je", "vous", "bonjour", "merci", "salut"),
    "es" to setOf("el", "los", "es", "y", "yo", "usted", "hola", "gracias", "que"),
    "de" to setOf("der", "die", "das", "und", "ist", "ich", "hallo", "danke"),
    "pt" to setOf("o", "os", "é", "eu", "você", "olá", "obrigado", "não"),
    "it" to setOf("il", "che", "è", "io", "ciao", "grazie", "sono"),
    "sw" to setOf("habari", "na", "ni", "asante", "wewe", "sana", "jambo"),
  )

  @JvmStatic
  fun getClient(): LanguageIdentifier = object : LanguageIdentifier {
    override fun identifyLanguage(text: String): Task<String> {
      val words = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
      // Ties go to the language listed first in markers, and only these seven languages can be
      // found, unlike ML Kit's model, which identifies many more.
      val best = markers.maxByOrNull { (_, m) -> words.count { it in m } }
      val hits = best?.value?.let { m -> words.count { it in m } } ?: 0
      return Tasks.forResult(if (hits > 0) best!!.key else "und")
    }
  }
}
