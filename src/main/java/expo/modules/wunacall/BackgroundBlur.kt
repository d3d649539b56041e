/*
 * Registers two named video-frame processors with the WebRTC processor provider: one blurs the
 * background behind a person, the other first runs LowLight.Processor and then the same blur. Each
 * frame is converted to I420, and each plane is averaged onto a coarse grid, box-blurred and mixed
 * back with the full-resolution original through a per-cell alpha mask. The mask comes from ML Kit
 * selfie segmentation of a rotated, downscaled NV21 copy of the frame; results arrive on a
 * single-thread executor and are picked up by a later frame, so frames never wait for them. The
 * shared segmenter and enabled flag are switched by setEnabled, and adopt keeps exactly one Blur
 * as current. Blend time drives an adaptive level that replays the last blended output on skipped
 * frames and shrinks the segmentation input.
 */
package expo.modules.wunacall

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.floor
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

/**
 * Holds state shared by every Blur instance: the segmenter, the enabled flag and the one current
 * processor, all read from the frame thread and written from the caller of setEnabled.
 */
object BackgroundBlur {
    const val NAME = "wunachat-blur"
    const val NAME_WITH_LOWLIGHT = "wunachat-lowlight-blur"

    /**
     * Set only after both processors were added, so a failed registration is retried on the next
     * register call.
     */
    @Volatile private var registered = false
    @Volatile private var enabled = false
    /**
     * The most recent Blur handed out by a factory; adopt closes it before replacing it, and
     * setEnabled(false) clears its cached frame.
     */
    @Volatile private var current: Blur? = null
    /**
     * Non-null exactly while blur is switched on; Blur.process passes frames through unchanged
     * whenever it is null.
     */
    @Volatile private var segmenter: Segmenter? = null
    // Hook, der aufgerufen wird, wenn der Segmentierer wiederholt scheitert.
    // null => kein Verhalten.
    @Volatile var onBroken: (() -> Unit)? = null

    // Eigener Thread fuer die Segmentier-Callbacks, damit der Frame-Pfad nie
    // auf das Ergebnis wartet. Der Renderer nutzt den letzten verfuegbaren Mask-Stand.
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Idempotent: the registered flag returns early on repeat calls. Any exception from the
     * provider is swallowed and leaves the flag false.
     */
    fun register() {
        if (registered) return
        try {
            ProcessorProvider.addProcessor(NAME, object : VideoFrameProcessorFactoryInterface {
                // Each build creates a fresh Blur and makes it current, closing the previous one,
                // so an older track's processor stops blurring once a new one is built.
                override fun build(): VideoFrameProcessor = adopt(Blur())
            })
            // Kombinierter Eintrag: Nachtschicht plus Blur.
            ProcessorProvider.addProcessor(NAME_WITH_LOWLIGHT, object : VideoFrameProcessorFactoryInterface {
                // The combined processor's Blur is adopted too, so it competes with the plain blur
                // entry for the single current slot.
                override fun build(): VideoFrameProcessor =
                    Combined(LowLight.Processor(), adopt(Blur()))
            })
            registered = true
        } catch (_: Throwable) { }
    }

    /**
     * Synchronized so that closing the old Blur and publishing the new one cannot interleave with
     * another build or with setEnabled.
     */
    @Synchronized
    internal fun adopt(b: Blur): Blur {
        current?.close()
        current = b
        return b
    }

    /**
     * Returns whether blur ended up in the requested state: turning off always succeeds, turning
     * on fails only if creating the ML Kit client throws.
     */
    @Synchronized
    fun setEnabled(on: Boolean): Boolean {
        if (!on) {
            enabled = false
            // The processor stays on the track and current, so turning blur on again resumes it;
            // only its cached frame is dropped.
            current?.dropLastOut()
            // Closing and nulling the segmenter is what makes process fall back to pass-through; a
            // later enable builds a new client.
            try { segmenter?.close() } catch (_: Throwable) { }
            segmenter = null
            return true
        }
        // Bereits aktiv (mehrfaches Einschalten): den bestehenden Segmentierer behalten.
        if (segmenter != null) {
            enabled = true
            return true
        }
        // STREAM_MODE suits consecutive video frames, and enableRawSizeMask yields a mask at the
        // segmenter's own resolution, which toMask rescales onto the grid itself.
        return try {
            val opts = SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                .enableRawSizeMask()
                .build()
            segmenter = Segmentation.getClient(opts)
            enabled = true
            true
        } catch (_: Throwable) {
            // On failure the segmenter stays null, so frames keep passing through unchanged.
            enabled = false
            false
        }
    }

    fun isEnabled(): Boolean = enabled

    // Jede Rueckgabe traegt eine eigene Referenz auf den Frame.
    private fun pass(frame: VideoFrame): VideoFrame {
        // Retaining gives the caller a reference it can release independently of the incoming
        // frame, matching the freshly allocated buffers the blend path returns.
        frame.retain()
        return frame
    }

    /**
     * Immutable snapshot of the frame geometry and grid, handed to the executor callback so toMask
     * never reads the mutable fields of Blur from another thread.
     */
    private class Geo(
        val w: Int, val h: Int, val rot: Int, val gw: Int, val gh: Int, val step: Int
    )

    /**
     * A segmentation result already resampled to the grid; gw, gh and rot let takeFreshMask reject
     * masks made for an older geometry.
     */
    private class Mask(val gw: Int, val gh: Int, val rot: Int, val data: ByteArray)

    /**
     * Precomputes, for each plane pixel column, the two grid columns to interpolate between and an
     * 8-bit weight. With cell 4: px 0 gives gx -0.375, clamped to column 0 weight 0; px 2 gives
     * 0.125, columns 0 and 1 weight 32; px 6 gives 1.125, columns 1 and 2 weight 32.
     */
    private class ColMap(pw: Int, cell: Int, gw: Int) {
        val x0 = IntArray(pw)
        val x1 = IntArray(pw)
        val wx = IntArray(pw)
        init {
            if (cell > 0 && gw > 0) for (px in 0 until pw) {
                val gx = (px + 0.5f) / cell - 0.5f
                var xa = floor(gx.toDouble()).toInt()
                var fx = ((gx - xa) * 256f).toInt()
                if (xa < 0) { xa = 0; fx = 0 }
                // Past the last grid column there is no right neighbour, so the pixel copies that
                // column with weight 0.
                if (xa >= gw - 1) { xa = gw - 1; fx = 0 }
                x0[px] = xa
                // When the weight is 0 the second column equals the first, which lets upscaleRow
                // skip the second read.
                x1[px] = if (fx == 0) xa else minOf(xa + 1, gw - 1)
                wx[px] = fx.coerceIn(0, 256)
            }
        }
    }

    /**
     * Per-frame pipeline: ensureSize, takeFreshMask, maybeSegment, downscale and blur of Y, U and
     * V, blendPlane per plane, then measure. All buffers are reused across frames and only grown
     * or rebuilt when size or rotation change.
     */
    internal class Blur : VideoFrameProcessor {

        private companion object {
            /**
             * Level n blends only frames where frames modulo n+1 is 0 and replays the cached
             * result on the others; it also picks a smaller segmentation size.
             */
            const val MAX_LEVEL = 2          // Stufe 2 = nur jeder 3. Frame wird neu geblendet
            /**
             * Three blends in a row over 40 ms raise the level by one; 150 in a row under 20 ms
             * lower it by one.
             */
            const val ADAPT_OVER_MS = 40L
            const val ADAPT_OVER_RUNS = 3
            const val ADAPT_UNDER_MS = 20L
            const val ADAPT_UNDER_RUNS = 150
            // Ab so vielen Segmentierfehlern in Folge wird onBroken aufgerufen.
            const val FAIL_BREAK_RUNS = 5
        }

        /**
         * Once set, the processor stops blurring and no longer caches output or accepts new masks
         * from callbacks.
         */
        @Volatile private var closed = false

        /**
         * rot starts at -1 so the first frame always differs and ensureSize allocates everything.
         */
        private var w = 0; private var h = 0; private var rot = -1
        /**
         * Luma grid cell size in pixels; chroma planes use step / 2 because they are half
         * resolution.
         */
        private val step = 4
        private var gw = 0; private var gh = 0

        private var smallY = ByteArray(0)
        private var smallU = ByteArray(0)
        private var smallV = ByteArray(0)
        /**
         * Scratch buffers for the horizontal and vertical passes of boxBlurInto, sized to the
         * grid.
         */
        private var tmp = ByteArray(0)
        private var tmp2 = ByteArray(0)
        /**
         * Per-grid-column accumulators used by downscale while it averages one band of rows.
         */
        private var sums = IntArray(0)
        private var counts = IntArray(0)
        private var row = ByteArray(0)
        private var outRow = ByteArray(0)

        private var lumaCols = ColMap(0, 0, 0)
        private var chromaCols = ColMap(0, 0, 0)
        // Zweizeilen-Cache horizontal hochskalierter Gitterzeilen (Blur in hb, Alpha in ha).
        // hRow haelt die jeweils geladene Gitterzeile, negativ = leer.
        private val hb = Array(2) { IntArray(0) }
        private val ha = Array(2) { IntArray(0) }
        private val hRow = intArrayOf(-2, -2)
        // Pro Gitterspalte: 0 = Hintergrund, 1 = gemischt, 2 = Mensch.
        private var cellState = IntArray(0)

        // Adaptive Stufe
        private var level = 0
        private var slow = 0
        private var fast = 0

        private var frames = 0
        private var failures = 0          // Fehler in Folge, resetet bei Erfolg
        /**
         * Current blended mask on the grid, one byte per cell, 255 meaning person; null until the
         * first mask arrives, and frames pass through until then.
         */
        private var alpha: ByteArray? = null
        // Genau eine Referenz auf das zuletzt geblendete Ergebnis, fuer den
        // Haltepfad, unter lock
        private var lastOut: JavaI420Buffer? = null
        private val lock = Any()
        /**
         * Latest mask published by the executor callback; the frame thread takes and clears it in
         * takeFreshMask.
         */
        @Volatile private var fresh: Mask? = null
        /**
         * True while a segmentation request is in flight, so at most one runs at a time.
         */
        @Volatile private var busy = false
        /**
         * Starts far negative so the very first frame is allowed to segment.
         */
        private var lastSegFrame = -100
        // Segment-Eingangspuffer und Spalten/Zeilen-Tabellen nur bei
        // Aufloesungs-/Stufenwechsel neu berechnen statt pro Frame
        private var segBytes = ByteArray(0)
        private var segColMap = IntArray(0)
        private var segRowMap = IntArray(0)
        private var segLevel = -1
        /**
         * Published by ensureSize and read by maybeSegment; captured per request so the callback
         * builds its mask for the geometry the input was made from.
         */
        @Volatile private var geo: Geo? = null

        /**
         * Called by adopt when a newer Blur replaces this one; the callback checks closed before
         * publishing any further mask.
         */
        fun close() {
            closed = true
            dropLastOut()
            alpha = null
        }

        fun dropLastOut() {
            // Releases the single reference this processor holds on the cached output; frames
            // already returned keep their own references.
            synchronized(lock) { runCatching { lastOut?.release() }; lastOut = null }
        }

        /**
         * Every return hands back a frame with its own reference: pass retains the input, the hold
         * path retains lastOut, and the blend path returns a newly allocated buffer.
         */
        override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame {
            // frames counts every call, including pass-through ones, so the hold cadence and the
            // two-frame segmentation spacing are measured in frames received.
            frames++
            val seg = segmenter ?: return pass(frame)
            if (closed || !enabled) return pass(frame)

            // Read once so the hold decision uses a single level even if measure changes it later
            // in this call.
            val lvl = level
            // Haltepfad: an uebersprungenen Frames das letzte geblendete
            // I420-Ergebnis erneut liefern, sofern Groesse und Rotation passen.
            if (lvl > 0 && frames % (lvl + 1) != 0) {
                try {
                    val target = frame.buffer
                    val rot = frame.rotation
                    val reuse = synchronized(lock) {
                        val lo = lastOut
                        // The cache is usable only if its size and rotation match this frame;
                        // otherwise the frame falls through to a full blend.
                        if (lo == null || lo.width != target.width ||
                            lo.height != target.height || rot != this.rot) null
                        else { lo.retain(); VideoFrame(lo, rot, frame.timestampNs) }
                    }
                    if (reuse != null) return reuse
                } catch (_: Throwable) { }
                // Kein verwertbarer Zwischenstand -> ganz normal weiter unten.
            }

            // In I420 wandeln. Jeder Rueckgabepfad unten gibt i420 genau einmal frei.
            val i420 = try { frame.buffer.toI420() } catch (_: Throwable) { null }
                ?: return pass(frame)

            val blended = try {
                val fw = i420.width
                val fh = i420.height

                val rotation = frame.rotation
                val t0 = System.nanoTime()
                // Resets grid, tables and masks when width, height or rotation change, so
                // everything below can assume they match.
                ensureSize(fw, fh, rotation)

                // Merges a finished mask before starting a new request, so this frame uses the
                // newest available result.
                takeFreshMask()
                maybeSegment(seg, i420)

                // Without a mask yet, the original passes through; the finally block still
                // releases i420.
                val a = alpha ?: return pass(frame)

                val dst = JavaI420Buffer.allocate(fw, fh)
                try {
                    val cw = (fw + 1) / 2
                    val ch = (fh + 1) / 2

                    // Luma reads every second row and column of each 4-pixel cell; chroma planes
                    // use 2-pixel cells and read every sample.
                    downscale(i420.dataY, i420.strideY, fw, fh, step, 2, smallY)
                    downscale(i420.dataU, i420.strideU, cw, ch, step / 2, 1, smallU)
                    downscale(i420.dataV, i420.strideV, cw, ch, step / 2, 1, smallV)

                    // Blur-Staerke in Gitterzellen skaliert mit der Gitterbreite
                    val r = maxOf(2, gw / 64)
                    // Luma gets two passes for a smoother blur, chroma one.
                    boxBlur(smallY, r, 2)
                    boxBlur(smallU, r, 1)
                    boxBlur(smallV, r, 1)

                    // U and V share chromaCols and the luma-sized alpha grid, since the chroma
                    // grid has the same number of cells.
                    blendPlane(i420.dataY, i420.strideY, dst.dataY, dst.strideY,
                        fw, fh, step, smallY, a, lumaCols)
                    blendPlane(i420.dataU, i420.strideU, dst.dataU, dst.strideU,
                        cw, ch, step / 2, smallU, a, chromaCols)
                    blendPlane(i420.dataV, i420.strideV, dst.dataV, dst.strideV,
                        cw, ch, step / 2, smallV, a, chromaCols)

                    // Only successful blends are timed, so pass-through and hold frames never
                    // change the level.
                    measure((System.nanoTime() - t0) / 1_000_000)
                    // Vorgaenger freigeben, dann erst den neuen cachen (eine Referenz).
                    dropLastOut()
                    // At level 0 nothing is cached because every frame is blended; the extra
                    // retain here is the cache's own reference, separate from the one returned.
                    if (level > 0) {
                        synchronized(lock) {
                            // Checked under lock so a close racing with this frame cannot leave a
                            // cached buffer that nobody releases.
                            if (!closed) { dst.retain(); lastOut = dst }
                        }
                    }
                    VideoFrame(dst, rotation, frame.timestampNs)
                } catch (t: Throwable) {
                    // Scheitert die Blend-Kette, wird der frisch allozierte dst
                    // nirgends zurueckgegeben und muss hier freigegeben werden.
                    runCatching { dst.release() }
                    throw t
                }
            } catch (_: Throwable) {
                // Bei jedem Fehler das Original mit eigener Referenz durchreichen.
                return pass(frame)
            } finally {
                // Runs on every path out of the try, including the pass-through returns inside it.
                i420.release()
            }
            return blended
        }

        // Stufe aus der Blend-Dauer pro Frame ableiten.
        private fun measure(ms: Long) {
            if (ms > ADAPT_OVER_MS) {
                slow++; fast = 0
                if (slow >= ADAPT_OVER_RUNS && level < MAX_LEVEL) { level++; slow = 0 }
            } else {
                slow = 0
                if (ms < ADAPT_UNDER_MS) fast++ else fast = 0
                if (fast >= ADAPT_UNDER_RUNS && level > 0) { level--; fast = 0 }
            }
        }

        /**
         * Grid size rounds up: a 1280x720 frame gives gw 320 and gh 180. Arrays only grow, so
         * smaller frames reuse larger buffers, while the ColMaps are rebuilt each time.
         */
        private fun ensureSize(fw: Int, fh: Int, fr: Int) {
            if (fw == w && fh == h && fr == rot) return
            w = fw; h = fh; rot = fr
            gw = (fw + step - 1) / step
            gh = (fh + step - 1) / step
            val gp = gw * gh
            if (smallY.size < gp) {
                smallY = ByteArray(gp); smallU = ByteArray(gp); smallV = ByteArray(gp)
                tmp = ByteArray(gp); tmp2 = ByteArray(gp)
            }
            if (row.size < fw) { row = ByteArray(fw); outRow = ByteArray(fw) }
            for (s in 0 until 2) if (hb[s].size < fw) {
                hb[s] = IntArray(fw); ha[s] = IntArray(fw)
            }
            if (cellState.size < gw) {
                cellState = IntArray(gw); sums = IntArray(gw); counts = IntArray(gw)
            }
            lumaCols = ColMap(fw, step, gw)
            chromaCols = ColMap((fw + 1) / 2, step / 2, gw)
            // Masks and cached output for the old geometry are dropped, so frames pass through
            // until a new mask arrives.
            alpha = null
            fresh = null
            // Segment-Tabellen fuer die neue Aufloesung neu berechnen lassen
            segW = 0
            geo = Geo(fw, fh, fr, gw, gh, step)
            dropLastOut()
        }

        /**
         * Runs on the frame thread; only the ML Kit callbacks run on the executor. Skips when a
         * request is pending or fewer than two frames have passed since the last one.
         */
        private fun maybeSegment(seg: Segmenter, i420: VideoFrame.I420Buffer) {
            if (busy) return
            if (frames - lastSegFrame < 2) return   // hoechstens jeden zweiten Frame segmentieren
            val g = geo ?: return

            // -> NV21, in Anzeigeausrichtung gedreht und herunterskaliert.
            // Puffer sowie Spalten- und Zeilenabbildung nur bei Groessen-
            // oder Stufenwechsel neu berechnen.
            prepareSegMaps()
            val sw = segW; val sh = segH
            if (sw <= 0 || sh <= 0) return
            // NV21 needs a full Y plane plus half as many bytes of interleaved chroma; segW and
            // segH are kept even so the chroma loop fits exactly.
            val needLen = sw * sh * 3 / 2
            if (segBytes.size != needLen) segBytes = ByteArray(needLen)
            val buf = segBytes
            val colMap = segColMap
            val rowMap = segRowMap

            val yb = i420.dataY; val ub = i420.dataU; val vb = i420.dataV
            val sY = i420.strideY; val sU = i420.strideU; val sV = i420.strideV
            // For 90 and 270 degrees the display's x axis runs along frame rows, so display column
            // tx indexes rowMap and display row ty indexes colMap.
            val swap = rot == 90 || rot == 270

            var p = 0
            for (ty in 0 until sh) {
                for (tx in 0 until sw) {
                    val fx = if (swap) colMap[ty] else colMap[tx]
                    val fy = if (swap) rowMap[tx] else rowMap[ty]
                    buf[p++] = yb.get(fy * sY + fx)
                }
            }
            // Chroma is written as V then U per pair, the NV21 order, sampling every second
            // display pixel and halving frame coordinates to address the I420 chroma planes.
            var uv = sw * sh
            for (ty in 0 until sh step 2) {
                for (tx in 0 until sw step 2) {
                    val fx = (if (swap) colMap[ty] else colMap[tx]) / 2
                    val fy = (if (swap) rowMap[tx] else rowMap[ty]) / 2
                    buf[uv++] = vb.get(fy * sV + fx)
                    buf[uv++] = ub.get(fy * sU + fx)
                }
            }

            // Set only after the buffer is filled, just before submitting, so an early return
            // above never leaves a request marked as pending.
            busy = true
            lastSegFrame = frames
            try {
                // Rotation 0 is passed because the buffer is already rotated to display
                // orientation; toMask undoes that rotation when mapping back to the grid.
                val input = InputImage.fromByteArray(
                    buf, sw, sh, 0, InputImage.IMAGE_FORMAT_NV21
                )
                seg.process(input)
                    .addOnSuccessListener(executor) { result ->
                        try {
                            // A mask is published only while open; a result for a stale geometry
                            // is still published but takeFreshMask discards it.
                            if (!closed) fresh = toMask(result, g)
                            failures = 0   // Erfolg setzt die Fehlerzaehlung zurueck
                        } catch (_: Throwable) { }
                        busy = false
                    }
                    .addOnFailureListener(executor) { _ ->
                        busy = false
                        // failures is touched only from the single executor thread, so the
                        // five-in-a-row count is not interleaved.
                        failures++
                        // Zu viele Fehler in Folge = Segmentierung dauerhaft kaputt.
                        if (failures >= FAIL_BREAK_RUNS && !closed) {
                            // Reset before the hook so a persistent failure calls onBroken once
                            // per five failures, not on every one after.
                            failures = 0
                            runCatching { onBroken?.invoke() }
                        }
                    }
            } catch (_: Throwable) {
                // If submission itself throws, clearing busy lets a later frame try again.
                busy = false
            }
        }

        // Segment-Groesse sowie Spalten-/Zeilen-Quellindizes fuer die aktuelle
        // Stufe und Rotation. Neu berechnet nach ensureSize oder bei Stufenwechsel.
        private var segW = 0
        private var segH = 0

        /**
         * Example at level 0, rotation 0, 640x480: target 256, segW 256, segH 480*256/640 = 192.
         * At rotation 90 the display is 480x640, so segW 256 and segH 341 rounded down to even,
         * 340.
         */
        private fun prepareSegMaps() {
            if (segW > 0 && segLevel == level) return
            segLevel = level
            val swap = rot == 90 || rot == 270
            val dispW = if (swap) h else w
            val dispH = if (swap) w else h
            if (dispW <= 0 || dispH <= 0) return
            val maxDim = when (level) { 0 -> 256; 1 -> 192; else -> 160 }
            val target = minOf(maxDim, dispW)
            // Clearing the low bit keeps dimensions even, as NV21 chroma subsampling requires.
            val sw = target and 1.inv()
            val sh = (dispH.toLong() * target / dispW).toInt() and 1.inv()
            segW = maxOf(2, sw)
            segH = maxOf(2, sh)
            // Spalten/Zeilen-Tabellen (naechster Nachbar)
            val segColMap = IntArray(maxOf(segW, segH))
            val segRowMap = IntArray(maxOf(segW, segH))
            when (rot) {
                90 -> {
                    // display(x,y) -> frame(col=y*w/segH, row=h-1-x*h/segW)
                    for (ty in 0 until segH) segColMap[ty] =
                        ((ty.toLong() * w / segH).toInt()).coerceIn(0, w - 1)
                    for (tx in 0 until segW) segRowMap[tx] =
                        ((h - 1 - (tx.toLong() * h / segW).toInt())).coerceIn(0, h - 1)
                }
                270 -> {
                    // display(x,y) -> frame(col=w-1-y*w/segH, row=x*h/segW)
                    for (ty in 0 until segH) segColMap[ty] =
                        ((w - 1 - (ty.toLong() * w / segH).toInt())).coerceIn(0, w - 1)
                    for (tx in 0 until segW) segRowMap[tx] =
                        ((tx.toLong() * h / segW).toInt()).coerceIn(0, h - 1)
                }
                180 -> {
                    // display(x,y) -> frame(col=w-1-x*w/segW, row=h-1-y*h/segH)
                    for (tx in 0 until segW) segColMap[tx] =
                        ((w - 1 - (tx.toLong() * w / segW).toInt())).coerceIn(0, w - 1)
                    for (ty in 0 until segH) segRowMap[ty] =
                        ((h - 1 - (ty.toLong() * h / segH).toInt())).coerceIn(0, h - 1)
                }
                else -> {
                    for (tx in 0 until segW) segColMap[tx] =
                        ((tx.toLong() * w / segW).toInt()).coerceIn(0, w - 1)
                    for (ty in 0 until segH) segRowMap[ty] =
                        ((ty.toLong() * h / segH).toInt()).coerceIn(0, h - 1)
                }
            }
            this.segColMap = segColMap
            this.segRowMap = segRowMap
        }

        /**
         * Runs on the executor. Samples the mask at the centre of each grid cell, after rotating
         * that point into display orientation and scaling it to the mask size.
         */
        private fun toMask(r: SegmentationMask, g: Geo): Mask? {
            val mw = r.width; val mh = r.height
            if (mw <= 0 || mh <= 0) return null
            val fb = r.buffer
            fb.rewind()
            val f = fb.asFloatBuffer()
            if (f.limit() < mw * mh) return null

            // Gitterzelle (Frame-Koordinaten) -> Maskenkoordinate in Anzeigeausrichtung
            val swap = g.rot == 90 || g.rot == 270
            val dispW = if (swap) g.h else g.w
            val dispH = if (swap) g.w else g.h

            val gp = g.gw * g.gh
            val smallMask = ByteArray(gp)
            for (cy in 0 until g.gh) {
                // Cell centre in frame pixels, clamped to the last pixel for partial cells at the
                // right and bottom edges.
                val dy = minOf(g.h - 1, cy * g.step + g.step / 2)
                for (cx in 0 until g.gw) {
                    val dx = minOf(g.w - 1, cx * g.step + g.step / 2)
                    val fcol: Int
                    val frow: Int
                    when (g.rot) {
                        90  -> { fcol = (g.h - 1 - dy); frow = dx }
                        270 -> { fcol = dy; frow = (g.w - 1 - dx) }
                        180 -> { fcol = (g.w - 1 - dx); frow = (g.h - 1 - dy) }
                        else -> { fcol = dx; frow = dy }
                    }
                    val cxd = (fcol.toLong() * mw / dispW).toInt()
                        .coerceIn(0, mw - 1)
                    val cyd = (frow.toLong() * mh / dispH).toInt()
                        .coerceIn(0, mh - 1)
                    val fg = f.get(cyd * mw + cxd)
                    // Maps confidence linearly so 0.35 or below becomes 0 and 0.65 or above
                    // becomes 255; 0.5 gives 127.
                    val v = (((fg - 0.35f) / 0.30f) * 255f).toInt().coerceIn(0, 255)
                    smallMask[cy * g.gw + cx] = v.toByte()
                }
            }
            val blurred = ByteArray(gp)
            // One pass of radius 1 softens the mask edges; a fresh scratch array is used because
            // the Blur's own tmp arrays belong to the frame thread.
            boxBlurInto(smallMask, blurred, ByteArray(gp), g.gw, g.gh, 1, 1)
            return Mask(g.gw, g.gh, g.rot, blurred)
        }

        // Neue Maske mit der vorhandenen mitteln; passt die Groesse nicht,
        // wird die neue direkt uebernommen.
        private fun takeFreshMask() {
            val f = fresh ?: return
            fresh = null
            if (f.gw != gw || f.gh != gh || f.rot != rot) return   // veraltete Maske, verwerfen
            val a = alpha
            if (a != null && a.size == f.data.size) {
                for (i in a.indices) {
                    val prev = a[i].toInt() and 0xff
                    val next = f.data[i].toInt() and 0xff
                    a[i] = ((prev + next + 1) shr 1).toByte()
                }
            } else {
                alpha = f.data
            }
        }

        // Ebene auf das Gitter mitteln; bei skip > 1 nur jede skip-te Zeile
        // und Spalte lesen.
        private fun downscale(
            src: ByteBuffer, stride: Int, pw: Int, ph: Int, cell: Int, skip: Int,
            dst: ByteArray
        ) {
            if (row.size < pw) row = ByteArray(pw)
            val r = row
            val sm = sums
            val ct = counts
            var y = 0
            var srcY = 0
            while (y < gh) {
                Arrays.fill(sm, 0)
                Arrays.fill(ct, 0)
                val yEnd = minOf(ph, srcY + cell)
                var sy = srcY
                while (sy < yEnd) {
                    src.position(sy * stride)
                    // Reads exactly pw bytes of the row at its stride offset, so padding beyond
                    // the plane width is never averaged.
                    src.get(r, 0, pw)
                    var x = 0
                    while (x < pw) {
                        // Clamped so any pixels past gw * cell fold into the last grid column
                        // instead of indexing out of range.
                        val gx = minOf(gw - 1, x / cell)
                        sm[gx] += r[x].toInt() and 0xff
                        ct[gx]++
                        x += skip
                    }
                    sy += skip
                }
                val base = y * gw
                for (gx in 0 until gw) {
                    val n = ct[gx]
                    dst[base + gx] =
                        if (n > 0) (sm[gx] / n).toByte()
                        else if (gx > 0) dst[base + gx - 1] else 0
                }
                srcY = yEnd
                y++
            }
        }

        // Separabler Box-Blur (H-Pass dann V-Pass), am Rand mit variablem Nenner.
        private fun boxBlur(plane: ByteArray, r: Int, passes: Int) {
            boxBlurInto(plane, tmp2, tmp, gw, gh, r, passes)
            System.arraycopy(tmp2, 0, plane, 0, gw * gh)
        }

        /**
         * Sliding-window mean of width 2r+1 with the count shrinking at the borders: for r 2 the
         * first output averages indices 0..2 over 3 values, not 5. Passes after the first read
         * dst, which the horizontal pass only reads.
         */
        private fun boxBlurInto(
            src: ByteArray, dst: ByteArray, tmp: ByteArray,
            gw: Int, gh: Int, r: Int, passes: Int
        ) {
            var cur = src
            for (p in 0 until passes) {
                // H-Pass -> tmp
                for (y in 0 until gh) {
                    val base = y * gw
                    var sum = 0; var cnt = 0
                    val ie = minOf(gw, r + 1)
                    // Primes the window with elements 0..r, the window for position 0.
                    for (i in 0 until ie) { sum += cur[base + i].toInt() and 0xff; cnt++ }
                    for (x in 0 until gw) {
                        tmp[base + x] = (sum / cnt).toByte()
                        val add = x + r + 1
                        if (add < gw) { sum += cur[base + add].toInt() and 0xff; cnt++ }
                        val rem = x - r
                        // After writing position x, the window shifts to cover x+1-r..x+1+r, so
                        // the element at x-r leaves it.
                        if (rem >= 0) { sum -= cur[base + rem].toInt() and 0xff; cnt-- }
                    }
                }
                // V-Pass -> dst
                for (x in 0 until gw) {
                    var sum = 0; var cnt = 0
                    val ie = minOf(gh, r + 1)
                    for (i in 0 until ie) { sum += tmp[i * gw + x].toInt() and 0xff; cnt++ }
                    for (y in 0 until gh) {
                        dst[y * gw + x] = (sum / cnt).toByte()
                        val add = y + r + 1
                        if (add < gh) { sum += tmp[add * gw + x].toInt() and 0xff; cnt++ }
                        val rem = y - r
                        if (rem >= 0) { sum -= tmp[rem * gw + x].toInt() and 0xff; cnt-- }
                    }
                }
                cur = dst
            }
        }

        // Eine Gitterzeile entlang X auf volle Breite interpolieren.
        private fun upscaleRow(
            small: ByteArray, gy: Int, cols: ColMap, pw: Int, out: IntArray
        ) {
            val smallBase = gy * gw
            for (px in 0 until pw) {
                val xa = cols.x0[px]
                val wx = cols.wx[px]
                val v00 = small[smallBase + xa].toInt() and 0xff
                out[px] = if (wx == 0) v00 else {
                    val v01 = small[smallBase + cols.x1[px]].toInt() and 0xff
                    (v00 * (256 - wx) + v01 * wx) shr 8
                }
            }
        }

        // Zustand je Gitterspalte aus den Alpha-Werten der Zeilen y0..y1 und
        // der beiden Nachbarspalten: alles 255 -> Mensch, alles 0 -> Hintergrund.
        private fun computeCellState(a: ByteArray, y0: Int, y1: Int) {
            for (cx in 0 until gw) {
                var isFg = true; var isBg = true
                for (cy in y0..y1) {
                    val base = cx - 1
                    val lo = maxOf(0, base)
                    val hi = minOf(gw - 1, base + 2)
                    for (x in lo..hi) {
                        val v = a[cy * gw + x].toInt() and 0xff
                        if (v != 255) isFg = false
                        if (v != 0) isBg = false
                    }
                }
                // Pure person cells copy the original row and pure background cells skip alpha
                // interpolation entirely.
                cellState[cx] = if (isFg) 2 else if (isBg) 0 else 1
            }
        }

        // Original und geblurte Ebene zeilenweise per bilinear interpolierter
        // Maske mischen; reine Zellen werden ohne Mischen geschrieben.
        private fun blendPlane(
            src: ByteBuffer, ss: Int, dst: ByteBuffer, ds: Int,
            pw: Int, ph: Int, cell: Int,
            small: ByteArray, a: ByteArray, cols: ColMap
        ) {
            if (row.size < pw) row = ByteArray(pw)
            if (outRow.size < pw) outRow = ByteArray(pw)
            val r = row
            val o = outRow
            val hr = hRow
            // Marks both cache slots empty so the first slot call loads rows fresh for this plane.
            hr[0] = -1
            hr[1] = -1
            var cachedTop = -1
            var cachedBot = -1

            for (py in 0 until ph) {
                // Same centre-aligned mapping as ColMap, now along y: with cell 4, py 6 gives gy
                // 1.125, rows 1 and 2 with weight 32.
                val gy = (py + 0.5f) / cell - 0.5f
                var ya = floor(gy.toDouble()).toInt()
                var wy = ((gy - ya) * 256f).toInt()
                if (ya < 0) { ya = 0; wy = 0 }
                if (ya >= gh - 1) { ya = gh - 1; wy = 0 }
                wy = wy.coerceIn(0, 256)
                val yb = if (wy == 0) ya else minOf(ya + 1, gh - 1)

                // Zweizeilen-Cache pflegen.
                val top = slot(ya, small, a, cols, pw)
                val bot = if (yb == ya) top else slot(yb, small, a, cols, pw)

                // Zellzustaende nur neu berechnen, wenn sich die Gitterzeilen aendern.
                if (ya != cachedTop || yb != cachedBot) {
                    computeCellState(a, ya, yb)
                    cachedTop = ya
                    cachedBot = yb
                }

                val upTop = hb[top]; val upBot = hb[bot]
                val aTop = ha[top]; val aBot = ha[bot]
                val vweight = 256 - wy

                src.position(py * ss)
                src.get(r, 0, pw)

                // Zellenweise, nicht pixelweise entscheiden.
                var px = 0
                var cx = 0
                while (px < pw) {
                    val ex = minOf(pw, px + cell)
                    // Clamped because partial trailing cells can step past the last grid column.
                    when (cellState[minOf(gw - 1, cx)]) {
                        0 -> {
                            // Reiner Hintergrund: nur der geblurte Wert.
                            while (px < ex) {
                                o[px] = ((upTop[px] * vweight + upBot[px] * wy) shr 8).toByte()
                                px++
                            }
                        }
                        2 -> {
                            // Reiner Mensch: Bild unveraendert.
                            System.arraycopy(r, px, o, px, ex - px)
                            px = ex
                        }
                        else -> {
                            // Kantenzelle: Original und Blur nach Alpha mischen.
                            while (px < ex) {
                                val afin = (aTop[px] * vweight + aBot[px] * wy) shr 8
                                val avg = (upTop[px] * vweight + upBot[px] * wy) shr 8
                                // Moves from the blurred value toward the original by alpha: blur
                                // 100, original 200, alpha 128 give 100 + (100*128 >> 8) = 150.
                                val bgfin = avg + (((r[px].toInt() and 0xff) - avg) * afin shr 8)
                                o[px] = bgfin.toByte()
                                px++
                            }
                        }
                    }
                    cx++
                    px = ex
                }
                dst.position(py * ds)
                dst.put(o, 0, pw)
            }
        }

        // Liefert den Cache-Slot (0/1) fuer Gitterzeile gy und laedt die Zeile
        // bei Bedarf in den Slot, der nicht die Vorgaengerzeile haelt.
        private fun slot(
            gy: Int, small: ByteArray, a: ByteArray, cols: ColMap, pw: Int
        ): Int {
            val hrl = hRow
            if (hrl[0] == gy) return 0
            if (hrl[1] == gy) return 1
            val s = if (hrl[0] == gy - 1) 1 else 0
            // Both the blurred plane and the alpha grid are upscaled into the same slot so hb and
            // ha always hold the same grid row.
            upscaleRow(small, gy, cols, pw, hb[s])
            upscaleRow(a, gy, cols, pw, ha[s])
            hrl[s] = gy
            return s
        }
    }

    /** Beide Effekte an einem Frame: Nachtschicht zuerst, dann Blur. */
    internal class Combined(
        private val low: LowLight.Processor, private val blur: Blur
    ) : VideoFrameProcessor {
        override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame {
            val lit = try {
                // If the low-light stage throws, the untouched input passes through without blur.
                low.process(frame, textureHelper)
            } catch (_: Throwable) {
                return pass(frame)
            }
            val out = try {
                blur.process(lit, textureHelper)
            } catch (_: Throwable) {
                // The blur stage catches its own errors, so this path only covers throws outside
                // its try; the original passes through and the intermediate frame is still
                // released.
                try { return pass(frame) } finally { lit.release() }
            }
            // Der Zwischenframe wird nur hier gebraucht; Blur liefert eine eigene Referenz.
            lit.release()
            return out
        }
    }
}
