package expo.modules.wunacall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Notifications de messages : une notification MessagingStyle par conversation,
 * avec les actions Répondre / Marquer comme lu / Réagir.
 */
object MessageNotifier {
    private const val TAG = "wunachat-msg"

    private data class Line(val who: String, val text: String, val at: Long, val me: Boolean = false, val mid: String = "")

    // Historique récent par conversation (la pile des bulles).
    private val lines = ConcurrentHashMap<String, MutableList<Line>>()
    private data class Info(val group: Boolean, val title: String, val channel: String, val mid: String, val dk: String)
    // Méta de la conversation pour pouvoir RÉÉMETTRE la notif (après réponse/lu).
    private val infos = ConcurrentHashMap<String, Info>()

    // Délimiteurs de mise en forme * _ ~ : pas d'espace juste à l'intérieur.
    private val FORMAT = Regex("(^|[\\s(\\[{\"'.,!?;:])([*_~])(?!\\s)([^\\n]*?\\S)\\2(?=$|[\\s)\\]}\"'.,!?;:])")

    /** Enlève Markdown + code : backticks ou hors backticks, même en clair. */
    fun plain(s: String): String {
        /**
         * Fenced blocks go first so the single-backtick rule does not split them.
         */
        var r = s.replace(Regex("```([\\s\\S]+?)```"), "$1")
        r = r.replace(Regex("`([^`\\n]+)`"), "$1")
        // 3 passes : les délimiteurs peuvent être imbriqués.
        repeat(3) { r = FORMAT.replace(r) { m -> m.groupValues[1] + m.groupValues[3] } }
        return r
    }

    // Aperçu selon le TYPE de pièce jointe, avec pictogramme discret. `caption`
    // = texte/légende (peut être vide).
    private fun kindText(ctx: Context, kind: String, caption: String): String {
        val c = caption.trim()
        // An empty caption is replaced by the localized label of the kind.
        fun with(ic: String, fallback: Int) = "$ic ${c.ifEmpty { ctx.getString(fallback) }}"
        return when (kind) {
            "image" -> with("\uD83D\uDCF7", R.string.wuna_kind_photo)
            "video" -> with("\uD83C\uDFAC", R.string.wuna_kind_video)
            "file" -> with("\uD83D\uDCC4", R.string.wuna_kind_document)
            "voice" -> "\uD83C\uDFA4 ${ctx.getString(R.string.wuna_kind_voice)}"
            "location" -> "\uD83D\uDCCD ${ctx.getString(R.string.wuna_kind_location)}"
            "contact" -> "\uD83D\uDC64 ${ctx.getString(R.string.wuna_kind_contact)}"
            "sticker" -> "\uD83D\uDCAC ${ctx.getString(R.string.wuna_kind_sticker)}"
            else -> c
        }
    }

    /** Conversation verrouillée : présente dans la liste `locked` des préférences. */
    private fun isLocked(ctx: Context, conv: String): Boolean = try {
        // Malformed or missing preferences count as not locked.
        val arr = JSONArray(
            ctx.getSharedPreferences("wunachat_msg", Context.MODE_PRIVATE).getString("locked", "[]") ?: "[]")
        (0 until arr.length()).any { arr.optString(it) == conv }
    } catch (e: Throwable) { false }

    /** Marque la conversation comme lue jusqu'à l'horodatage du message ouvert. */
    fun setSeen(ctx: Context, conv: String, at: Long) {
        if (conv.isEmpty() || at <= 0L) return
        val p = ctx.getSharedPreferences("wunachat_seen", Context.MODE_PRIVATE)
        // The mark only moves forward; an older timestamp never lowers it.
        if (at > p.getLong(conv, 0L)) p.edit().putLong(conv, at).apply()
    }

    fun onMessage(ctx: Context, d: JSONObject) {
        val conv = d.optString("conv")
        if (conv.isEmpty()) return
        val mid = d.optString("mid"); val dk = d.optString("dk")
        val openHere = WunaCallState.visible && WunaCallState.openChat == conv

        // Accusé de réception si mid et dk sont présents. did_read = l'utilisateur
        // a devant lui CE salon.
        if (mid.isNotEmpty() && dk.isNotEmpty()) {
            Thread {
                val ack = JSONObject().put("mid", mid).put("dk", dk).put("did_read", openHere)
                IncomingCall.post("ack_message", ack)
            }.start()
        }

        // Returns only after the ack is started, so an open chat still gets acked with did_read =
        // true.
        if (openHere) return
        // Message déjà vu : pas de notification.
        val at = d.optLong("at", 0L)
        // A timestamp at or below the stored "seen" mark means the message was already read
        // elsewhere. An absent timestamp (0) always notifies.
        if (at > 0L && at <= ctx.getSharedPreferences("wunachat_seen", Context.MODE_PRIVATE).getLong(conv, 0L)) return
        // Muet ou notifications impossibles : acquitté au-dessus, mais pas de notif.
        if (d.optBoolean("muted") || !IncomingCall.canNotify(ctx)) return

        val kind = d.optString("kind", "text")
        // Corps de la notification : aperçu chiffré (env) ouvert localement, sinon
        // texte en clair. null = rien à afficher.
        val body: String? = run {
            val env = d.optJSONObject("env")
            if (env != null) {
                // An empty spk is passed as null.
                val spk = d.optString("spk").ifEmpty { null }
                // A preview that cannot be opened leaves body null, which falls through to the
                // generic text below.
                E2E.openPreview(ctx, conv, env, spk)?.let { preview ->
                    val b = preview.optString("b"); val m = preview.optJSONObject("m")
                    when (kind) {
                        "text" -> plain(b)
                        "money" -> "\uD83D\uDCB8 ${runCatching { JSONObject(b).optLong("amount").toString() + " FCFA" }.getOrDefault("")}"
                        "pay" -> "\uD83D\uDCB0 ${runCatching { JSONObject(b).optLong("amount").toString() + " FCFA" }.getOrDefault("")}"
                        "order" -> "\uD83D\uDECD\uFE0F ${runCatching { JSONObject(b).optLong("total").toString() + " FCFA" }.getOrDefault("")}"
                        "event" -> "\uD83D\uDCC5 ${runCatching { JSONObject(b).optString("title") }.getOrDefault("")}"
                        "poll" -> "\uD83D\uDCCA ${runCatching { JSONObject(b).optString("q") }.getOrDefault("")}"
                        "video" -> if (m?.optBoolean("round") == true) "\u2B55 ${ctx.getString(R.string.wuna_kind_video_note)}"
                            else kindText(ctx, kind, plain(b))
                        // Légende si présente, sinon nom du fichier.
                        "file" -> kindText(ctx, kind, if (b.isNotEmpty()) plain(b) else (m?.optString("name") ?: ""))
                        else -> kindText(ctx, kind, plain(b))
                    }
                }
            } else if (d.has("text")) {
                plain(d.optString("text"))  // texte en clair
            } else null
        }
        // Traduction des messages texte (hors conversations verrouillées).
        val translated = if (kind == "text" && !body.isNullOrBlank() && !isLocked(ctx, conv))
            // A failed translation returns null and keeps the original text.
            Translate.forNotification(ctx, conv, body)?.let { "\uD83C\uDF10 $it" } ?: body
        else body
        // Nothing readable: text gets a generic locked message, and other kinds get their icon and
        // label.
        val shown = if (translated.isNullOrBlank())
            if (kind == "text") "\uD83D\uDD12 ${ctx.getString(R.string.wuna_new_message)}" else kindText(ctx, kind, "")
        else translated
        // Conversation verrouillée : aperçu masqué.
        val sendText = if (isLocked(ctx, conv)) "\uD83D\uDD12 ${ctx.getString(R.string.wuna_new_message)}" else shown

        val group = d.optBoolean("group")
        val senderName = d.optString("senderName").ifEmpty { "Wunachat" }
        val title = d.optString("title")
        val lineList = lines.getOrPut(conv) { ArrayList() }
        // The map guards only its keys; each list is locked while it changes.
        synchronized(lineList) {
            lineList.add(Line(senderName, sendText, System.currentTimeMillis(), mid = mid))
            // Only the 8 most recent lines are kept; the oldest is dropped first.
            while (lineList.size > 8) lineList.removeAt(0)
        }
        val channel = d.optString("channel", "messages")
        val info = Info(group, title, channel, mid, dk)
        infos[conv] = info
        // Urgent : préfixe d'alerte sur la dernière ligne.
        if (d.optBoolean("urgent")) synchronized(lineList) {
            lineList.lastOrNull()?.let { it.copy(text = "\u2757 ${it.text}") }?.let { lineList[lineList.size - 1] = it }
        }
        // Urgent : jamais silencieux ; sinon silencieux si demandé ou en heures calmes.
        val silent = !d.optBoolean("urgent") && (d.optBoolean("silent") || QuietHours.now(ctx))
        // alert = false lets every new message alert again. Replies and deletions pass true so
        // their updates stay quiet.
        show(ctx, conv, info, synchronized(lineList) { lineList.toList() }, alert = false, silent = silent)
    }

    /** Message supprimé : on retire sa ligne de la notif. S'il ne reste que mes
     *  messages (ou plus de méta), on l'efface carrément. */
    fun onDeleted(ctx: Context, conv: String, mid: String) {
        if (conv.isEmpty() || mid.isEmpty()) return
        val arr = lines[conv] ?: return
        // Own replies carry an empty mid and the empty case returns above, so they are never
        // removed here.
        val remaining = synchronized(arr) { arr.removeAll { it.mid == mid }; arr.toList() }
        val info = infos[conv]
        // all() is true on an empty list, so removing the last line also clears the notification.
        if (info == null || remaining.all { it.me }) { clear(ctx, conv); return }
        show(ctx, conv, info, remaining, alert = true, silent = true)
    }

    /** Ajoute ma réponse envoyée à la pile et réaffiche la notif. */
    fun addMyReply(ctx: Context, conv: String, text: String) {
        // With no stored metadata, the reply goes to a one-to-one notification on "messages" with
        // empty mid and dk.
        val info = infos[conv] ?: Info(false, "", "messages", "", "")
        val arr = lines.getOrPut(conv) { ArrayList() }
        synchronized(arr) {
            arr.add(Line("", text, System.currentTimeMillis(), me = true))
            while (arr.size > 8) arr.removeAt(0)
        }
        show(ctx, conv, info, synchronized(arr) { arr.toList() }, alert = true)
    }

    // Canal voulu s'il existe ; sinon repli sur « messages », créé au besoin.
    private fun channelFor(ctx: Context, wanted: String): String {
        // Channels do not exist before API 26, so the id is ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return wanted
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return wanted
        if (mgr.getNotificationChannel(wanted) != null) return wanted
        if (mgr.getNotificationChannel("messages") == null)
            // The fallback is created only if missing, so user changes to an existing channel are
            // kept.
            mgr.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH))
        return "messages"
    }

    // PendingIntent vers le receiver des ACTIONS (réponse / lu / réaction).
    // Chaque action a son propre request code. Les actions à RemoteInput
    // exigent MUTABLE.
    private fun actionIntent(ctx: Context, action: String, conv: String, info: Info, code: Int, mutable: Boolean): PendingIntent {
        val i = Intent(ctx, MessageActionReceiver::class.java).setAction(action)
            .putExtra("conv", conv).putExtra("mid", info.mid).putExtra("dk", info.dk)
        // RemoteInput actions need a mutable intent. From API 31 this must be asked for
        // explicitly; below 31, flags of 0 already leave it mutable. Actions without input stay
        // immutable.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (when {
            mutable && Build.VERSION.SDK_INT >= 31 -> PendingIntent.FLAG_MUTABLE
            !mutable -> PendingIntent.FLAG_IMMUTABLE
            else -> 0
        })
        // The request code mixes the conversation and the action, so each action of each
        // conversation keeps its own PendingIntent. For a hash of 10, the codes are 311, 312 and
        // 313. FLAG_UPDATE_CURRENT refreshes mid and dk on each reissue.
        return PendingIntent.getBroadcast(ctx, conv.hashCode() * 31 + code, i, flags)
    }

    private fun show(ctx: Context, conv: String, info: Info, lineList: List<Line>, alert: Boolean, silent: Boolean = false) {
        val group = info.group; val title = info.title; val channel = info.channel
        val me = Person.Builder().setName(ctx.getString(R.string.wuna_you)).build()
        val style = NotificationCompat.MessagingStyle(me)
        if (group) {
            style.setConversationTitle(title.ifEmpty { "Wunachat" })
            style.setGroupConversation(true)
        }
        val people = HashMap<String, Person>()
        for (ln in lineList) {
            // A null Person marks the message as sent by the MessagingStyle user.
            val who = if (ln.me) null
                else people.getOrPut(ln.who) { Person.Builder().setName(ln.who).setKey(ln.who).build() }
            style.addMessage(ln.text, ln.at, who)
        }
        // Action « Répondre » : barre de saisie INLINE (RemoteInput, texte libre)
        // + semanticAction REPLY. setShowsUserInterface(false) = la frappe reste
        // dans la notif.
        val reply = NotificationCompat.Action.Builder(R.drawable.wuna_ic_call, ctx.getString(R.string.wuna_reply),
            actionIntent(ctx, MessageActionReceiver.ACTION_REPLY, conv, info, 1, mutable = true))
            .addRemoteInput(RemoteInput.Builder(MessageActionReceiver.KEY_TEXT)
                .setLabel(ctx.getString(R.string.wuna_reply)).build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).setAllowGeneratedReplies(true).build()
        // Action « Marquer comme lu » : pas d'UI, pas de saisie.
        val markRead = NotificationCompat.Action.Builder(R.drawable.wuna_ic_call, ctx.getString(R.string.wuna_mark_read),
            actionIntent(ctx, MessageActionReceiver.ACTION_READ, conv, info, 2, mutable = false))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false).build()
        // Action « Réagir » : saisie inline aussi, mais avec une palette
        // d'emojis proposés (choices) + texte libre.
        val react = NotificationCompat.Action.Builder(R.drawable.wuna_ic_call, ctx.getString(R.string.wuna_react),
            actionIntent(ctx, MessageActionReceiver.ACTION_REACT, conv, info, 3, mutable = true))
            .addRemoteInput(RemoteInput.Builder(MessageActionReceiver.KEY_EMOJI)
                .setLabel(ctx.getString(R.string.wuna_react))
                .setChoices(arrayOf<CharSequence>("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F"))
                .setAllowFreeFormInput(true).build())
            .setShowsUserInterface(false).setAllowGeneratedReplies(false).build()
        val open = PendingIntent.getActivity(ctx, conv.hashCode(),
            IncomingCall.openAppIntent(ctx, "wunachat://chat/$conv"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(ctx, channelFor(ctx, channel))
            .setSmallIcon(IncomingCall.smallIcon(ctx))
            .setColor(0xFFB2432A.toInt())
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Écran de verrouillage : contenu masqué.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Raccourci de la conversation.
            .setShortcutId(conv)
            // Tap → messagerie.
            .setContentIntent(open)
            .setAutoCancel(true)
            .setNumber(lineList.count { !it.me })        // pastille du lanceur
            .setGroup("wunachat-messages")               // une seule « colonne »
            .addAction(reply)
            .addAction(markRead)
            .addAction(react)
            // Les mises à jour n'alertent qu'une fois.
            .setOnlyAlertOnce(alert)
            // Muet : SILENCIEUSEMENT (pas de son, pas de vibreur) mais quand
            // même la pastille sur l'icône et l'histoire dans le volet.
            .setSilent(silent)
        try {
            // One tag and id per conversation, so each call replaces the previous notification.
            // Without notification permission, the post is silently dropped.
            NotificationManagerCompat.from(ctx).notify(TAG, conv.hashCode(), b.build())
        } catch (e: SecurityException) {
        }
    }

    fun clear(ctx: Context, conv: String) {
        lines.remove(conv)
        infos.remove(conv)
        // It must match the tag and id used in show().
        NotificationManagerCompat.from(ctx).cancel(TAG, conv.hashCode())
    }
}
