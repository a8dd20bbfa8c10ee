/*
 * Turns a group of contact-sheet entries into one JPEG. Tiles are square and laid out
 * ContactSheet.columns wide. Each frame is decoded with power-of-two downsampling, scaled to fit
 * its tile and centred, then a black plate labelled with the alias and shot index is drawn over
 * the tile's top-left corner. An empty group returns null, and so does any failure while decoding,
 * drawing or compressing; failures are also logged.
 */
package dordarex.android.brain

import dordarex.footage.brain.ContactSheet
import dordarex.footage.brain.SheetRenderer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/** 把一组镜头画成 3 列的联系表，输出 JPEG；画不出来就返回 null。 */
class AndroidSheetRenderer : SheetRenderer {
    override fun draw(group: List<ContactSheet.Entry>): ByteArray? {
        if (group.isEmpty()) return null
        return try {
            // The canvas height comes from ContactSheet.rows for the group size, so the last row
            // may be partly empty and stay black.
            val bitmap = Bitmap.createBitmap(TILE * ContactSheet.columns, TILE * ContactSheet.rows(group.size), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.BLACK)

            val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 28f
                typeface = Typeface.DEFAULT_BOLD
            }
            val plate = Paint().apply { color = Color.BLACK }

            group.forEachIndexed { i, e ->
                val x = (i % ContactSheet.columns) * TILE
                val y = (i / ContactSheet.columns) * TILE
                // If the file is missing or cannot be decoded, the tile stays black, but its label
                // is still drawn.
                decode(e.imagePath, TILE)?.let { frame ->
                    // 按比例缩放到格子里、不拉伸，居中。
                    val scale = TILE.toFloat().let { t -> minOf(t / frame.width, t / frame.height) }
                    // Example: a 400x200 frame in a 200 tile gives scale 0.5, so it is drawn at
                    // 200x100 and inset 50 from the top and the bottom.
                    val w = frame.width * scale
                    val h = frame.height * scale
                    val dst = RectF(x + (TILE - w) / 2f, y + (TILE - h) / 2f,
                                     x + (TILE - w) / 2f + w, y + (TILE - h) / 2f + h)
                    canvas.drawBitmap(frame, null, dst, null)
                    // Each tile decodes its own bitmap, so its pixel memory is released as soon as
                    // it has been drawn.
                    frame.recycle()
                }
                // 牌子：素材 + 镜头号。
                val tag = "${e.alias} ⟦${e.shot.index}⟧"
                // The plate is as wide as the measured text plus 8 px of padding on each side and
                // 40 px tall; the text baseline sits 30 px down.
                canvas.drawRect(x.toFloat(), y.toFloat(),
                    x + label.measureText(tag) + 16f, y + 40f, plate)
                canvas.drawText(tag, x + 8f, y + 30f, label)
            }

            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                // The JPEG bytes are already in the stream, so the sheet bitmap can be recycled
                // before they are read out.
                bitmap.recycle()
                out.toByteArray()
            }
        } catch (e: Throwable) {
            Log.w("DordaRex", "联系表画不出来，这组跳过", e)
            null
        }
    }

    /** 按 2 的幂下采样解码，直到再减半就比格子边长小。 */
    private fun decode(path: String, side: Int): Bitmap? {
        if (!File(path).isFile) return null
        var sample = 1
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, probe)
        // A bounds-only decode gives the size without pixels. Example: a 4000x3000 image with side
        // 500 moves to sample 2 and then 4; at 8 the height would be 375, below 500, so the image
        // is decoded at 1000x750. If the bounds are unreadable, outWidth is -1 and sample stays 1.
        while (probe.outWidth / (sample * 2) >= side && probe.outHeight / (sample * 2) >= side) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    companion object {
        private const val TILE = ContactSheet.tile
    }
}
