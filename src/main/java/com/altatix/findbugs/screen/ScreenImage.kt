package com.altatix.findbugs.screen

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Shrinks screen captures and re-encodes them as JPEG.
 */
object ScreenImage {
    /**
     * Returns [image] as a JPEG whose longest side is at most [LONGEST], or null
     * when it cannot be decoded. JPEG also takes the alpha off the image, leaving
     * it over black.
     */
    fun jpeg(image: ByteArray): ByteArray? {
        val source = try {
            ImageIO.read(ByteArrayInputStream(image))
        } catch (e: IOException) {
            null
        } ?: return null
        // Never scales up. For example, 2560x1600 gives scale 0.5 and 1280x800, while 800x600
        // keeps a scale of 1.0.
        val scale = minOf(1.0, LONGEST.toDouble() / maxOf(source.width, source.height))
        // Very thin images could round to 0, which BufferedImage rejects.
        val width = maxOf(1, (source.width * scale).toInt())
        val height = maxOf(1, (source.height * scale).toInt())

        // RGB with no alpha channel, which is what the JPEG writer encodes.
        val frame = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val pen = frame.createGraphics()
        try {
            pen.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            pen.drawImage(source, 0, 0, width, height, null)
        } finally {
            pen.dispose()
        }

        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            // Closing the stream flushes it, so out is complete only after this block.
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = QUALITY
                writer.write(null, IIOImage(frame, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray()
    }

    private const val LONGEST = 1280

    private const val QUALITY = 0.7f
}
