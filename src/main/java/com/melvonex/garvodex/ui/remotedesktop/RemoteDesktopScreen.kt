/*
 * Hosts a remote desktop mirroring screen: a route composable wires the view model's one-shot
 * events to navigation, locks landscape and provides a capture action, while the screen composable
 * lays out a toolbar above an aspect-fitted surface with an annotation overlay. The SurfaceView is
 * created inside an AndroidView, and its surface lifecycle callbacks go straight to the view
 * model. The mounted view is also stored in a remembered holder that the capture action later
 * reads. Capture copies the surface into a bitmap with PixelCopy, draws the annotation strokes
 * onto it and saves it as a JPEG.
 */
package com.melvonex.garvodex.ui.remotedesktop

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.icu.text.SimpleDateFormat
import android.view.PixelCopy
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.melvonex.garvodex.R
import com.melvonex.garvodex.repository.RemoteDesktopRepository
import com.melvonex.garvodex.ui.annotation.AnnotationCanvas
import com.melvonex.garvodex.ui.annotation.AnnotationState
import com.melvonex.garvodex.ui.annotation.ClearAnnotationsDialog
import com.melvonex.garvodex.ui.components.FullScreenWindow
import com.melvonex.garvodex.viewmodels.RemoteDesktopEvent
import com.melvonex.garvodex.viewmodels.RemoteDesktopViewModel
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import nss.utils.ImageSaver

/**
 * Stateful entry point that owns the Activity-level side effects (orientation, task movement,
 * toasts) and keeps the inner screen free of Context handling beyond the capture lambda.
 */
@Composable
fun RemoteDesktopRoute(
  onBack: () -> Unit,
  onExit: () -> Unit,
  viewModel: RemoteDesktopViewModel = hiltViewModel()
) {
  val context = LocalContext.current
  // Keyed on context so the ContextWrapper walk runs once per context rather than on every
  // recomposition; it throws if no Activity is found.
  val activity = remember(context) { context.findActivity() }
  val lifecycleOwner = LocalLifecycleOwner.current
  // The long-lived event collector below calls the latest callbacks without restarting when the
  // caller passes new lambdas.
  val currentOnBack by rememberUpdatedState(onBack)
  val currentOnExit by rememberUpdatedState(onExit)

  // Lock to landscape for the duration of the mirroring session.
  DisposableEffect(activity) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    onDispose {
      // Restores sensor orientation only while the activity is still alive, so a finishing or
      // destroyed activity is left untouched.
      if (!activity.isFinishing && !activity.isDestroyed) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
      }
    }
  }

  // Route a handful of transient events back to the nav layer when the screen is at least STARTED.
  LaunchedEffect(viewModel, lifecycleOwner) {
    // Collection is cancelled when the lifecycle drops below STARTED and relaunched when it
    // returns, so toasts and navigation only run while the screen is visible.
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
      viewModel.events.collect { event ->
        when (event) {
          RemoteDesktopEvent.StartFailed -> {
            Toast.makeText(
              context,
              R.string.remote_desktop_start_failed,
              Toast.LENGTH_LONG
            ).show()
            currentOnBack()
          }

          RemoteDesktopEvent.MirrorStarted -> {
            // Pops this screen first, then moves the whole task to the background; the true flag
            // moves it even when this activity is not the task root.
            currentOnBack()
            activity.moveTaskToBack(true)
          }

          RemoteDesktopEvent.Disconnected -> currentOnExit()
        }
      }
    }
  }

  FullScreenWindow()

  // Plain remembered holder for the mounted SurfaceView, written without recomposing and read on capture.
  val surfaceViewRef = remember { kotlin.arrayOfNulls<SurfaceView>(1) }
  // Remembered so the SurfaceView factory receives a stable lambda; writing into the array does
  // not trigger recomposition.
  val onSurfaceViewCreated: (SurfaceView) -> Unit = remember(surfaceViewRef) {
    { view -> surfaceViewRef[0] = view }
  }
  val onCapture: () -> Unit = remember(surfaceViewRef, context, viewModel) {
    {
      // If no SurfaceView has been mounted yet, the capture click does nothing.
      surfaceViewRef[0]?.let { view -> captureScreen(context, view, viewModel.annotation) }
    }
  }

  RemoteDesktopScreen(
    model = viewModel,
    onBack = onBack,
    onSurfaceViewCreated = onSurfaceViewCreated,
    onCapture = onCapture
  )
}

/**
 * Stateless layout: reads display state from the model and forwards user actions as model method
 * references.
 */
@Composable
private fun RemoteDesktopScreen(
  model: RemoteDesktopViewModel,
  onBack: () -> Unit,
  onSurfaceViewCreated: (SurfaceView) -> Unit,
  onCapture: () -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .windowInsetsPadding(WindowInsets.displayCutout),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    val toolbarState = model.toolbar
    val brushColor = model.brushColor
    val rxColor = model.rxColor
    val isLocked = model.isLocked
    val brushPopUpVisible = model.isPaletteVisible

    RemoteDesktopToolbar(
      state = toolbarState,
      brushColor = brushColor,
      rxColor = rxColor,
      isLocked = isLocked,
      isPaletteVisible = brushPopUpVisible,
      onBrushClick = model::onBrushClick,
      onColorSelected = model::onColorSelected,
      onDismissPalette = model::dismissPalette,
      onUndo = model::onUndo,
      onClear = model::onClearClick,
      onCapture = onCapture,
      onBack = onBack
    )
    Spacer(Modifier.height(4.dp))
    BoxWithConstraints(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(R.color.garvodex_gray))
        // Clip the fitted area so a matched content size that overshoots the box cannot spill onto
        // the toolbar.
        .clipToBounds()
    ) {
      // Aspect-fit the fixed 1280×720 stream: centered in the available space, never stretched.
      val density = LocalDensity.current
      // These are the pixel bounds left for the video after the toolbar and spacer take their
      // share of the column.
      val maxWidthPx = constraints.maxWidth
      val maxHeightPx = constraints.maxHeight
      // The smaller ratio wins so the 16:9 area fits both ways; for a 2000×900 px box, min(1.5625,
      // 1.25) = 1.25 gives 1600×900 content.
      val scale = minOf(
        maxWidthPx / 1280f,
        maxHeightPx / 720f
      )
      val contentWidthPx = (1280f * scale).roundToInt()
      val contentHeightPx = (720f * scale).roundToInt()
      // Lambda offset is evaluated at placement, and remembering it on the four sizes keeps its
      // identity stable; for the 2000×900 example it gives x = 200, y = 0.
      val contentOffset: Density.() -> IntOffset =
        remember(maxWidthPx, maxHeightPx, contentWidthPx, contentHeightPx) {
          {
            IntOffset(
              x = (maxWidthPx - contentWidthPx) / 2,
              y = (maxHeightPx - contentHeightPx) / 2
            )
          }
        }
      // Pixel sizes go back to dp because the size modifier takes dp; the density conversion maps
      // them back to the computed pixels.
      val contentWidthDp = with(density) { contentWidthPx.toDp() }
      val contentHeightDp = with(density) { contentHeightPx.toDp() }
      Box(
        modifier = Modifier
          .offset(contentOffset)
          .size(contentWidthDp, contentHeightDp)
          // Clip the box itself too, so its offset + size never draws past the toolbar border.
          .clipToBounds()
      ) {
        // Declared first so the annotation canvas that follows is placed over it, and both share
        // the same fitted bounds.
        RemoteSurface(
          onSurfaceCreated = model::onSurfaceCreated,
          onSurfaceDestroyed = model::onSurfaceDestroyed,
          onViewCreated = onSurfaceViewCreated
        )
        // Strokes are recorded in the fitted content space, the same space captureScreen later
        // renders them into.
        AnnotationCanvas(
          state = model.annotation,
          modifier = Modifier.fillMaxSize()
        )
      }
    }
  }

  // The clear confirmation is shown outside the Column so it is not constrained by the layout
  // above it.
  if (model.isClearConfirmVisible) {
    ClearAnnotationsDialog(
      onCancel = model::dismissClearConfirm,
      onConfirm = model::onClear
    )
  }
}

/**
 * Fixed 1280×720 mirror surface filling its parent; reports the surface lifecycle and the created view.
 */
@Composable
private fun RemoteSurface(
  onSurfaceCreated: (SurfaceHolder, Context) -> Unit,
  onSurfaceDestroyed: (SurfaceHolder) -> Unit,
  onViewCreated: (SurfaceView) -> Unit
) {
  // Read through rememberUpdatedState so a lambda identity change does not remount the AndroidView.
  val currentOnSurfaceCreated by rememberUpdatedState(onSurfaceCreated)
  // Both callbacks are invoked from the SurfaceHolder callback object created once in the factory,
  // which only sees these delegated values.
  val currentOnSurfaceDestroyed by rememberUpdatedState(onSurfaceDestroyed)

  AndroidView(
    modifier = Modifier
      .fillMaxSize()
      // Keep the SurfaceView inside the parent box.
      .clipToBounds(),
    factory = { context: Context ->
      SurfaceView(context).apply {
        // Fixes the buffer size independently of the view's on-screen size; the system scales the
        // buffer to the view bounds.
        holder.setFixedSize(RemoteDesktopRepository.SURFACE_WIDTH, RemoteDesktopRepository.SURFACE_HEIGHT)
        holder.addCallback(
          object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) =
                currentOnSurfaceCreated(holder, context)

            // With a fixed buffer size there is nothing to react to on size or format changes.
            override fun surfaceChanged(
              holder: SurfaceHolder,
              format: Int,
              width: Int,
              height: Int
            ) = Unit

            // After this callback the holder's surface must no longer be drawn into, so the model
            // is told immediately.
            override fun surfaceDestroyed(holder: SurfaceHolder) =
                currentOnSurfaceDestroyed(holder)
          }
        )
        // Hand the mounted view back so a PixelCopy capture can target it.
        onViewCreated(this)
      }
    }
  )
}

/**
 * Capture the mirrored surface plus the annotation overlay and save it as a JPEG through
 * [nss.utils.ImageSaver]. The strokes are composited onto the bitmap before saving.
 */
private fun captureScreen(context: Context, surfaceView: SurfaceView, annotation: AnnotationState) {
  // PixelCopy scales the source into the destination, so sizing the bitmap to the fixed buffer
  // keeps the copy at the stream's resolution.
  val bitmap = Bitmap.createBitmap(
    RemoteDesktopRepository.SURFACE_WIDTH,
    RemoteDesktopRepository.SURFACE_HEIGHT,
    Bitmap.Config.ARGB_8888
  )
  // Silences lint's API-level check for the SurfaceView overload of PixelCopy.request and the
  // android.icu formatter used in the callback.
  @Suppress("NewApi")
  PixelCopy.request(surfaceView, bitmap, { result ->
    if (result == PixelCopy.SUCCESS) {
      // Composited after the copy succeeds, so the saved image contains both the mirrored frame
      // and the strokes.
      annotation.renderInto(bitmap)
      // Locale.US keeps the timestamp digits ASCII regardless of device locale; two captures in
      // the same second produce the same name.
      val name = "GARVODEX" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpeg"
      ImageSaver.saveBitmap(context, bitmap, name, Bitmap.CompressFormat.JPEG)
      // The bitmap is not referenced after saving, so its pixel memory is released right away.
      bitmap.recycle()
    } else {
      // Covers every non-SUCCESS PixelCopy result, such as a surface that is not yet valid.
      Toast.makeText(context, "Save error.", Toast.LENGTH_SHORT).show()
    }
  }, surfaceView.handler)
}

/** Walks the ContextWrapper chain to reach the host Activity, needed for orientation control. */
private tailrec fun Context.findActivity(): Activity = when (this) {
  is Activity -> this
  is ContextWrapper -> baseContext.findActivity()
  else -> error("RemoteDesktopRoute must be hosted by an Activity")
}
