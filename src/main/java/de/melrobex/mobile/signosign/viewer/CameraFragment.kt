/*
 * Runs a camera screen that shows a live CameraX preview, takes a JPEG into the activity's
 * external pictures directory, and then shows that photo with accept and cancel choices. The host
 * activity must implement CommunicationListener; it receives the saved file path, close requests
 * and camera errors. onViewCreated wires the buttons and then calls startCamera, which binds the
 * camera asynchronously and only then creates the pinch-zoom and tap-to-focus detectors. Zoom
 * buttons, lens switching and rebinding share the current zoom fields. An accelerometer listener
 * cancels focus when the device is shaken, but only after a tap focus has succeeded. onDestroy
 * locks the activity back to the orientation passed in the arguments.
 */
package de.melrobex.mobile.signosign.viewer

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Environment
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import de.melrobex.mobile.signosign.CameraErrorType
import de.melrobex.mobile.signosign.CommunicationListener
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.LogConfigurator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/**
 * A fragment using CameraX and GestureDetector APIs to
 * take and capture photos.
 * It shows a preview during capture, and image preview after capturing.
 */
class CameraFragment : Fragment() {

    /**
     * Sliding window of recent acceleration magnitudes in the x/y plane. The sensor listener
     * creates it on first use and onDestroy clears it.
     */
    private var accWindow: ArrayDeque<Float>? = null

    private var accelerometer: Sensor? = null

    private var acceptButton: ImageButton? = null

    private var camera: Camera? = null

    private var captureButton: ImageButton? = null

    private var capturedImageView: ImageView? = null

    private var communicationListener: CommunicationListener? = null

    /**
     * Kept together with currentZoomSelectedIndex so that startCamera can reapply the
     * button-chosen zoom after a rebind, such as a lens switch. Pinch zoom does not update it.
     */
    private var currentZoomFactor = 1f

    /**
     * Index into both zoomValues and zoomOptionList; the two lists share the same order.
     */
    private var currentZoomSelectedIndex = 0

    private var flashButton: ImageButton? = null

    /**
     * Pending tap-to-focus request. A new tap cancels it before starting another.
     */
    private var focusFuture: ListenableFuture<FocusMeteringResult>? = null

    private var imageCapture: ImageCapture? = null

    /**
     * Gates shake detection: the sensor listener ignores every event until a tap focus succeeds.
     */
    private var isFocusSuccessful = false

    /**
     * Timestamp in milliseconds of the last shake that cancelled focus, used for the debounce
     * check.
     */
    private var lastShakeTime: Long = 0

    private var lensFacing = CameraSelector.LENS_FACING_BACK

    private val logger: Logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME)

    /**
     * Assigned in takePhoto. The accept button that reads it becomes visible only after a photo is
     * saved.
     */
    private lateinit var photoFile: File

    private var outputDirectory: File? = null

    private var previewView: PreviewView? = null

    /**
     * Stays null when the fragment has no arguments. It defaults to portrait when the key is
     * absent.
     */
    private var previousOrientation: Int? = null

    private var orientationEventListener: OrientationEventListener? = null

    private var scaleGestureDetector: ScaleGestureDetector? = null

    private var sensorManager: SensorManager? = null

    private var switchCameraButton: ImageButton? = null

    private var tapGestureDetector: GestureDetector? = null

    private var zoomControls: LinearLayout? = null

    private var zoomOptionList: ArrayList<TextView>? = null

    /**
     * Each string is both a button label and the zoom ratio it parses to, so "5" gives a ratio of
     * 5.0.
     */
    private val zoomValues = listOf("1", "2", "3", "5")

    /**
     * Constants to detect the device shaking
     */
    private val ACC_WINDOW_SIZE = 3
    /**
     * Accelerometer values are in m/s² and include gravity. A phone held upright already reads
     * about 9.8 on y, so a small extra jolt can cross 10.
     */
    private val SENSITIVITY_THRESHOLD = 10f
    /**
     * Shakes closer together than this many milliseconds count once.
     */
    private val DEBOUNCE_MS = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read here so that onDestroy can restore the orientation the host used before the
            // camera opened.
            previousOrientation = it.getInt("previous_orientation", Configuration.ORIENTATION_PORTRAIT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement CommunicationListener fails with a
        // RuntimeException.
        if (context is CommunicationListener) {
            communicationListener = context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the screen rotate freely while the camera is shown. onDestroy later locks it to
        // portrait or landscape.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        previewView = view.findViewById(R.id.previewView)
        // Throws if getExternalFilesDir returns null, as it does when shared storage is
        // unavailable.
        outputDirectory = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        zoomControls = view.findViewById(R.id.zoom_controls)
        acceptButton = view.findViewById(R.id.acceptButton)
        capturedImageView = view.findViewById(R.id.capturedImageView)
        flashButton = view.findViewById(R.id.flashButton)
        switchCameraButton = view.findViewById(R.id.switchCameraButton)
        captureButton = view.findViewById(R.id.captureButton)
        val cancelButton = view.findViewById<ImageButton>(R.id.cancelButton)

        captureButton?.setOnClickListener {
            takePhoto()
        }

        acceptButton?.setOnClickListener {
            communicationListener?.passCapturedPhotoToViewer(photoFile.absolutePath)
        }

        flashButton?.setOnClickListener {
            // A null torch state counts as off, so the first press turns the torch on.
            val torchState = camera?.cameraInfo?.torchState?.value
            val newTorchState = torchState != TorchState.ON

            camera?.cameraControl?.enableTorch(newTorchState)

            flashButton?.setImageResource(
                if (newTorchState) R.drawable.ic_flash_on
                else R.drawable.ic_flash_off
            )
        }

        switchCameraButton?.setOnClickListener {
            // Toggles between the front and back lens, then rebinds. startCamera reapplies the
            // stored zoom to the new camera.
            lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }

            startCamera()
        }

        cancelButton.setOnClickListener {
            // A hidden preview means the captured photo is on screen, so cancel goes back to the
            // live preview. Otherwise cancel asks the host to close the camera.
            if (previewView?.visibility == View.GONE) {
                prepareViewForCamera()
            } else {
                communicationListener?.closeCamera()
            }
        }

        // For zoom variation in camera
        val zoomOption1x = view.findViewById<TextView>(R.id.zoom_1x)
        val zoomOption2x = view.findViewById<TextView>(R.id.zoom_2x)
        val zoomOption3x = view.findViewById<TextView>(R.id.zoom_3x)
        val zoomOption5x = view.findViewById<TextView>(R.id.zoom_5x)

        if (zoomOptionList == null) {
            zoomOptionList = ArrayList<TextView>()
        }

        zoomOptionList?.add(zoomOption1x)
        zoomOptionList?.add(zoomOption2x)
        zoomOptionList?.add(zoomOption3x)
        zoomOptionList?.add(zoomOption5x)

        // Each option passes its own index and its ratio parsed from zoomValues.
        zoomOption1x.setOnClickListener {
            setZoom(0, zoomValues[0].toFloat())
        }

        zoomOption2x.setOnClickListener {
            setZoom(1, zoomValues[1].toFloat())
        }

        zoomOption3x.setOnClickListener {
            setZoom(2, zoomValues[2].toFloat())
        }

        zoomOption5x.setOnClickListener {
            setZoom(3, zoomValues[3].toFloat())
        }

        // Both detectors get every touch. They stay null until startCamera's callback finishes
        // binding, so earlier touches do nothing. Returning true consumes the event.
        previewView?.setOnTouchListener { _, event ->
            scaleGestureDetector?.onTouchEvent(event)
            tapGestureDetector?.onTouchEvent(event)
            true
        }

        startCamera()
    }

    /**
     * Reverses hideCameraView and showTakenPhotoView. The flash button is not touched because it
     * is never hidden on capture.
     */
    private fun prepareViewForCamera() {
        previewView?.visibility = View.VISIBLE
        switchCameraButton?.visibility = View.VISIBLE
        captureButton?.visibility = View.VISIBLE
        zoomControls?.visibility = View.VISIBLE
        capturedImageView?.visibility = View.GONE
        acceptButton?.visibility = View.GONE
    }

    private fun showFocusRing(x: Float, y: Float) {
        // Returns silently if the fragment has no view.
        val focusRing = view?.findViewById<View>(R.id.focusRing) ?: return

        val size = focusRing.width

        // Center the ring over the tap location
        focusRing.translationX = x - size / 2
        // Offsets by half the ring's width, using integer division. For example, a width of 80 and
        // a tap at x=200 give translationX 160. A ring that has not been laid out has width 0.
        focusRing.translationY = y - size / 2

        focusRing.alpha = 1f
        focusRing.visibility = View.VISIBLE

        // Fades the ring out over 600 ms, then removes it from the layout.
        focusRing.animate()
            .alpha(0f)
            .setDuration(600)
            .withEndAction {
                focusRing.visibility = View.GONE
            }
            .start()
    }

    private fun setZoom(zoomOptionSelectedIndex: Int, zoomFactor: Float) {
        currentZoomSelectedIndex = zoomOptionSelectedIndex
        currentZoomFactor = zoomFactor

        // Appends "x" only to the selected label. For example, index 1 gives the labels 1, 2x, 3,
        // 5.
        zoomOptionList?.forEachIndexed { index, textView ->
            textView.text = if (index == zoomOptionSelectedIndex) {
                "${zoomValues[index]}x" }
            else { zoomValues[index] }
        }
        // Throws if the list is null, for example after onDestroy.
        setZoomSelection(zoomOptionList!![zoomOptionSelectedIndex], zoomOptionList!!)
        // Does nothing to the camera before binding, but the stored index and factor are still
        // applied by startCamera.
        camera?.cameraControl?.setZoomRatio(zoomFactor)
    }

    private fun setZoomSelection(selectedZoomOption: TextView, zoomOptionList: ArrayList<TextView>) {
        zoomOptionList.forEach { it.setBackgroundResource(R.drawable.zoom_option_default) }
        selectedZoomOption.setBackgroundResource(R.drawable.zoom_option_selected)
    }

    private fun setupZoomGesture() {
        scaleGestureDetector =
            ScaleGestureDetector(requireActivity(), object :
                ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Multiplies the current ratio by this gesture step's scale. For example, 2.0
                    // × 1.1 sets 2.2. A missing zoom state counts as 1. The selected zoom button
                    // and its stored factor are left unchanged.
                    val currentZoom = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f
                    val scaleFactor = detector.scaleFactor
                    camera?.cameraControl?.setZoomRatio(currentZoom * scaleFactor)
                    return true
                }
            })
    }

    private fun setUpFocusGesture() {
        tapGestureDetector = GestureDetector(requireActivity(), object :
            GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Maps the tap from preview view coordinates to a camera metering point. When the
                // preview is gone, the action stays null and no focus starts.
                val factory = previewView?.meteringPointFactory
                val point = factory?.createPoint(e.x, e.y)
                val action = point?.let {
                    FocusMeteringAction.Builder(
                        it,
                        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE or FocusMeteringAction.FLAG_AWB
                    )
                        .setAutoCancelDuration(5, TimeUnit.SECONDS)
                        .build()
                }
                // Cancels any metering still active and the previous future, so only the latest
                // tap can show the focus ring.
                camera?.cameraControl?.cancelFocusAndMetering()

                focusFuture?.cancel(true)

                val currentFuture = action?.let { camera?.cameraControl?.startFocusAndMetering(it) }
                focusFuture = currentFuture

                // Runs on the main thread once the future completes, so get() does not block. A
                // cancelled or failed future throws, and the catch only logs it.
                currentFuture?.addListener({
                    try {
                        val result = currentFuture.get()
                        if (result?.isFocusSuccessful == true) {
                            // Arms the shake listener, which can cancel this focus from then on.
                            isFocusSuccessful = true
                            showFocusRing(e.x, e.y)
                        }

                        LogConfigurator.log(logger, Level.FINEST, "Camera focus success: ${result?.isFocusSuccessful}")
                    } catch (ex : Exception) {
                        LogConfigurator.log(logger, Level.FINEST, "Camera focus failed: ${ex.localizedMessage}")
                    }


                }, ContextCompat.getMainExecutor(requireActivity()))

                return true
            }
        })
    }

    private fun startCamera() {
        // The provider arrives asynchronously. All binding happens in the listener on the main
        // executor.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireActivity())

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder()
                .build()

            // Connects the preview use case to the on-screen PreviewView.
            preview.setSurfaceProvider(previewView?.surfaceProvider)

            imageCapture = ImageCapture.Builder()
                .build()

            // Disables the previous listener before replacing it, so repeated rebinds do not leave
            // several listeners running.
            orientationEventListener?.disable()
            orientationEventListener = object : OrientationEventListener(requireActivity()) {
                override fun onOrientationChanged(orientation : Int) {
                    // Maps device tilt in degrees to a capture rotation so saved photos come out
                    // upright. For example, 100 gives ROTATION_270. The unknown value -1 falls
                    // through to ROTATION_0.
                    val rotation : Int = when (orientation) {
                        in 45..134 -> Surface.ROTATION_270
                        in 135..224 -> Surface.ROTATION_180
                        in 225..314 -> Surface.ROTATION_90
                        else -> Surface.ROTATION_0
                    }

                    imageCapture?.targetRotation = rotation
                }
            }
            orientationEventListener?.enable()

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

            try {
                // Releases the previous lens's use cases before binding the new selector. The
                // binding follows the view lifecycle.
                cameraProvider.unbindAll()

                camera = cameraProvider.bindToLifecycle(
                    viewLifecycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture
                )

                // Hides the flash button on lenses without a flash unit, which is common for front
                // cameras.
                camera?.cameraInfo?.let { cameraInfo ->
                    val hasFlash = cameraInfo.hasFlashUnit()
                    if (!hasFlash) {
                        flashButton?.visibility = View.GONE
                    } else {
                        flashButton?.visibility = View.VISIBLE
                    }
                }

                // Accelerometer sensor
                accelerometer?.let {
                    // Unregisters before registering, so each rebind keeps a single sensor
                    // registration.
                    sensorManager?.unregisterListener(sensorListener)
                    sensorManager?.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI)
                }

                // Reapplies the stored zoom and selection highlight now that a camera exists.
                setZoom(currentZoomSelectedIndex, currentZoomFactor)

                // Both gesture detectors are rebuilt on every bind.
                setupZoomGesture()

                setUpFocusGesture()

            } catch (exc: Exception) {
                // Any binding failure, such as a missing lens, is reported to the host as
                // CAMERA_OPEN_FAILED.
                LogConfigurator.log(logger, Level.SEVERE, "Camera binding failed : ${exc.localizedMessage}")
                communicationListener?.onCameraError(CameraErrorType.CAMERA_OPEN_FAILED)
            }
        }, ContextCompat.getMainExecutor(requireActivity()))
    }

    private fun takePhoto() {
        // Does nothing until startCamera has built the capture use case.
        val imageCapture = imageCapture ?: return

        // A millisecond timestamp in the file name keeps quick successive shots apart. Locale.US
        // keeps the digits ASCII.
        photoFile = File(
            outputDirectory,
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
                .format(System.currentTimeMillis()) + ".jpg"
        )

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .build()

        // Setup image capture listener which is triggered after photo has
        // been taken
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(requireActivity()),
            object : ImageCapture.OnImageSavedCallback {
                // Reports the failure to the host and keeps the live preview visible.
                override fun onError(exc: ImageCaptureException) {
                    LogConfigurator.log(logger, Level.SEVERE, "Photo capture failed : ${exc.localizedMessage}")
                    communicationListener?.onCameraError(CameraErrorType.PHOTO_CAPTURE_FAILED)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // Switches to review mode only after the file is written, so the accept button
                    // never sees an empty path.
                    hideCameraView()
                    showTakenPhotoView()
                }
            }
        )
    }

    private fun hideCameraView() {
        previewView?.visibility = View.GONE
        switchCameraButton?.visibility = View.GONE
        captureButton?.visibility = View.GONE
        zoomControls?.visibility = View.GONE
    }

    private fun showTakenPhotoView() {
        capturedImageView?.let {
            // Load the captured photo file into the image view
            Glide.with(requireContext()).load(photoFile).into(it)
        }
        capturedImageView?.visibility = View.VISIBLE
        acceptButton?.visibility = View.VISIBLE
    }

    /**
     * Registered in startCamera and unregistered in onDestroy.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (!isFocusSuccessful) return

            if (accWindow == null) accWindow = ArrayDeque()

            // Creates the window even when the event is null, then ignores that event.
            if (event == null) return

            val x = event.values[0]
            val y = event.values[1]
            // Uses only the x and y axes and ignores z. For example, x=6 and y=8 give 10.
            val acceleration = sqrt(x * x + y * y)

            accWindow?.add(acceleration)
            // Keeps the last three readings. For example, 9, 11 and 12 average 10.67, which is
            // above the threshold.
            if (accWindow!!.size > ACC_WINDOW_SIZE) accWindow?.removeFirst()

            val avgAcc = accWindow?.average()

            val now = System.currentTimeMillis()

            // Cancels focus at most once per 300 ms while the average stays high.
            if (avgAcc != null && avgAcc > SENSITIVITY_THRESHOLD && now - lastShakeTime > DEBOUNCE_MS) {
                lastShakeTime = now

                camera?.cameraControl?.cancelFocusAndMetering()
                LogConfigurator.log(logger, Level.FINEST, "Camera focus is cancelled.")
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops sensor and orientation callbacks before the references are dropped.
        sensorManager?.unregisterListener(sensorListener)
        orientationEventListener?.disable()
        orientationEventListener = null

        // A landscape orientation from the arguments restores landscape. Portrait, a missing value
        // and any other value all lock to portrait.
        val orientationMode = if (previousOrientation != null && previousOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        requireActivity().requestedOrientation = orientationMode

        // Drops the references to views, the camera and the host so nothing outlives the fragment.
        accWindow = null
        accelerometer = null
        sensorManager = null
        focusFuture = null
        scaleGestureDetector = null
        tapGestureDetector = null
        camera = null
        previewView = null
        imageCapture = null

        communicationListener = null
        outputDirectory = null
        zoomOptionList = null
        flashButton = null
        acceptButton = null
        switchCameraButton = null
        captureButton = null
        capturedImageView = null
        zoomControls = null
    }
}
