// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry here
// serves: only what the app calls. It opens the camera, decodes its preview frames with ZXing on its
// own decoder thread and hands each result to decodeCallback on that thread.
package com.budiyev.android.codescanner

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

class CodeScannerView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs)

enum class AutoFocusMode { SAFE }

/**
 * Only SINGLE exists here; the library also has CONTINUOUS and PREVIEW.
 */
enum class ScanMode { SINGLE }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}

@Suppress("DEPRECATION")
class CodeScanner(context: Context, private val view: CodeScannerView) {
    var camera = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode = AutoFocusMode.SAFE
    var scanMode = ScanMode.SINGLE
    /**
     * Stored but never applied to the camera here, like autoFocusMode and isFlashEnabled; the
     * library sets them on the camera.
     */
    var isAutoFocusEnabled = true
    var isFlashEnabled = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null
    private var device: Camera? = null
    private val decoder = Executors.newSingleThreadExecutor { Thread(it, "decoder").apply { isDaemon = true } }

    fun startPreview() {
        releaseResources()
        try {
            val info = Camera.CameraInfo()
            val id = (0 until Camera.getNumberOfCameras())
                .first { Camera.getCameraInfo(it, info); info.facing == camera }
            val cam = Camera.open(id)
            device = cam
            val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)) }
            cam.setPreviewDisplay(view.holder)
            cam.setPreviewCallback { data, _ ->
                val size = cam.parameters.previewSize
                decoder.execute {
                    val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                    val result = try {
                        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
                    } catch (e: ReaderException) {
                        return@execute
                    }
                    // Here SINGLE only drops the callback and the preview keeps running; the
                    // library pauses the preview after the first decode.
                    if (scanMode == ScanMode.SINGLE) cam.setPreviewCallback(null)
                    decodeCallback?.onDecoded(result)
                }
            }
            cam.startPreview()
        } catch (e: Exception) {
            releaseResources()
            errorCallback?.onError(e)
        }
    }

    fun releaseResources() {
        device?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        device = null
    }

    companion object {
        const val CAMERA_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
