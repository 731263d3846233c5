/*
 * Shows a full-screen QR scanner that asks for camera permission, runs a QR-only barcode detector
 * on a live camera feed, and passes recognised login codes to the caller. Camera frames go to the
 * detector's processor, which sends bounding boxes, corrected frame size and the first code's text
 * to QrScannerViewModel.onDetections. The resulting uiState drives the orange outline boxes in
 * CameraPreview and the status text in ScanOverlay, while the view model's scanned flow calls
 * onScanned with the ip and login code. The camera starts only when a preview surface exists and
 * permission is granted, stops when that surface is destroyed, and is released when the composable
 * leaves composition.
 */
package com.melvonex.garvodex.ui.qrscanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.textSizeResource
import com.melvonex.garvodex.viewmodels.QrScanStatus
import com.melvonex.garvodex.viewmodels.QrScannerUiState
import com.melvonex.garvodex.viewmodels.QrScannerViewModel
import com.melvonex.garvodex.viewmodels.ScanBox
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

/**
 * Fraction of the shorter screen side that the square viewfinder takes; on a 400dp by 800dp screen
 * the frame is 400 * 0.65 = 260dp per side.
 */
private const val FRAME_SIZE_RATIO = 0.65f

/**
 * 풀스크린 QR 스캐너.
 *
 * 단일 Box로 카메라·뷰파인더를 전체 화면에 깔고, 닫기는 우상단 아이콘으로 제공한다.
 * 유효한 로그인 코드를 스캔하면 `onScanned`로 전달한다.
 */
@Composable
fun QrScannerScreen(onClose: () -> Unit, onScanned: (String, String) -> Unit, viewModel: QrScannerViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The scanned collector below runs for the whole screen lifetime, so it reads the latest
    // onScanned through this state instead of restarting when the caller passes a new lambda.
    val currentOnScanned by rememberUpdatedState(onScanned)

    // Read from the system once when the state is first created; after that only the permission
    // launcher's result changes it.
    var cameraGranted by remember { mutableStateOf(context.hasCameraPermission()) }
    var showRationale by remember { mutableStateOf(false) }

    // The result updates cameraGranted, which is a key of CameraPreview's start effect, so a grant
    // starts the camera on a surface that is already attached.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        // 카메라 권한 허용/거부 결과 토스트
        val message = if (granted) "Agree camera permission" else "Reject camera permission"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // 탐지기와 연결된 CameraSource를 기억한다.
    val source = rememberQrCameraSource(context, viewModel)

    // Runs once on first composition. If the context is not an Activity, the rationale check
    // yields false and the permission is requested directly.
    LaunchedEffect(Unit) {
        if (!cameraGranted) {
            val activity = context as? Activity
            val shouldShowRationale =
                activity?.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) == true
            if (shouldShowRationale) showRationale = true else permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // 유효한 로그인 코드를 스캔하면 onScanned로 전달한다.
    LaunchedEffect(viewModel) {
        // collect suspends until the effect is cancelled, so every code the view model emits
        // reaches the caller, keyed on this view model instance.
        viewModel.scanned.collect { code ->
            currentOnScanned(code.ip, code.loginCode)
        }
    }

    // Children are drawn in order: preview at the bottom, then the viewfinder and text, then the
    // close button on top so it gets taps above the full-screen layers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        CameraPreview(
            cameraSource = source,
            cameraGranted = cameraGranted,
            uiState = uiState,
            modifier = Modifier.fillMaxSize()
        )
        ScanOverlay(status = uiState.status, modifier = Modifier.fillMaxSize())
        CloseButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(dimensionResource(R.dimen.margin_normal))
        )
    }

    // Back and outside taps are ignored, so the only way out of the dialog is OK, which hides it
    // and starts the system permission request.
    if (showRationale) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    showRationale = false
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text(stringResource(R.string.permission_qr_camera_denied)) },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}

/** 카메라 권한이 이미 허용되어 있는지 확인한다. */
private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * indication is null, so there is no ripple. Press feedback is the alpha change, read from the
 * same interactionSource that clickable updates. Padding comes after clickable, so the whole 48dp
 * area is tappable while the icon draws in the inner 32dp.
 */
@Composable
private fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Image(
        painter = painterResource(R.drawable.close),
        contentDescription = stringResource(R.string.back),
        modifier = modifier
            .size(CLOSE_BUTTON_SIZE)
            .alpha(if (isPressed) PRESSED_ALPHA else 1f)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(CLOSE_ICON_PADDING)
    )
}

/**
 * 정사각 뷰파인더 프레임과, 그 아래에 배치되는 스캔 상태 안내 텍스트.
 */
@Composable
private fun ScanOverlay(status: QrScanStatus, modifier: Modifier = Modifier) {
    // The when covers all three statuses, so a new QrScanStatus subtype will fail to compile here
    // until it gets a text.
    val statusText =
        when (status) {
            QrScanStatus.Scanning -> stringResource(R.string.qr_scan_hint)

            is QrScanStatus.LoginCode -> stringResource(R.string.qr_scan_result, status.ip, status.loginCode)

            is QrScanStatus.NotLoginCode -> stringResource(R.string.qr_scan_not_login_code, status.raw)
        }
    BoxWithConstraints(modifier = modifier) {
        // Uses the smaller constraint so the square fits both orientations, for example min(400dp,
        // 800dp) * 0.65 = 260dp.
        val frameSide = minOf(maxWidth, maxHeight) * FRAME_SIZE_RATIO

        // 1:1 정사각 프레임
        Viewfinder(
            modifier = Modifier
                .align(Alignment.Center)
                .size(frameSide)
        )

        // 프레임 바로 아래(프레임 하단 기준)에 상태 텍스트를 둔다.
        val margin = dimensionResource(R.dimen.margin_large)
        // 카메라 미리보기 위에서도 읽히도록 글자에 그림자를 준다.
        val textStyle = LocalTextStyle.current.copy(shadow = TEXT_SHADOW)
        Text(
            text = statusText,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = (maxHeight + frameSide) / 2 + margin, start = margin, end = margin),
            color = Color.White,
            fontSize = textSizeResource(R.dimen.txt_large),
            textAlign = TextAlign.Center,
            maxLines = STATUS_LINES,
            style = textStyle
        )
    }
}

/** 네 모서리에만 둥근 L자 브래킷을 그리는 뷰파인더 프레임. */
@Composable
private fun Viewfinder(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val strokeWidth = FRAME_STROKE_WIDTH.toPx()
        // Moves the corner points in by half the stroke width so the stroke is not clipped at the
        // canvas edge.
        val inset = strokeWidth / 2f
        val corner = FRAME_CORNER_RADIUS.toPx()
        // Arm length grows with the frame; a 260dp frame gives arms of about 46.8dp, measured from
        // the outer corner point.
        val arm = size.minDimension * FRAME_CORNER_LENGTH_RATIO

        val right = size.width - inset
        val bottom = size.height - inset

        // 각 모서리 꼭짓점에서 안쪽으로 L자 형태를 그린다 (sx,sy = 가로/세로 방향 부호)
        listOf(
            Triple(Offset(inset, inset), 1f, 1f), // 상좌
            Triple(Offset(right, inset), -1f, 1f), // 상우
            Triple(Offset(inset, bottom), 1f, -1f), // 하좌
            Triple(Offset(right, bottom), -1f, -1f) // 하우
        ).forEach { (corner0, sx, sy) ->
            val path = Path().apply {
                // sx and sy flip the drawing direction per corner. For the top-right corner sx is
                // -1, so the horizontal arm runs left from the right edge.
                moveTo(corner0.x, corner0.y + sy * (arm)) // 세로 팔 시작
                lineTo(corner0.x, corner0.y + sy * corner) // 둥근 모서리까지 직선
                // Using the corner point itself as the control point bends the two straight arms
                // into one rounded joint of radius corner.
                quadraticTo(corner0.x, corner0.y, corner0.x + sx * corner, corner0.y) // 둥근 모서리
                lineTo(corner0.x + sx * arm, corner0.y) // 가로 팔 끝
            }
            drawPath(
                path = path,
                color = Color.White,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

/** CameraSource로 라이브 미리보기를 그리고, 탐지된 QR 코드 박스를 겹쳐 표시한다. */
@Composable
private fun CameraPreview(cameraSource: CameraSource, cameraGranted: Boolean, uiState: QrScannerUiState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Set and cleared by the SurfaceView callback. Because it is Compose state, each change
    // restarts the start effect below.
    var surfaceHolder by remember { mutableStateOf<SurfaceHolder?>(null) }
    val outlineColor = colorResource(R.color.garvodex_orange)

    // 권한이 부여되면 이미 화면에 붙은 Surface 위로 카메라를 기동한다.
    LaunchedEffect(surfaceHolder, cameraGranted) {
        // Does nothing until a surface exists. The later surfaceCreated call re-runs the effect
        // with a holder.
        val holder = surfaceHolder ?: return@LaunchedEffect
        // Checks the permission with the system again, not just the remembered flag, before
        // starting the camera.
        if (!cameraGranted || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) return@LaunchedEffect
        // An exception from start is logged and reported to the user, and the preview stays black.
        runCatching { cameraSource.start(holder) }.onFailure { e ->
            Log.e("QrScanner", "Camera start failed", e)
            Toast.makeText(context, "Failed to open camera", Toast.LENGTH_SHORT).show()
        }
    }

    // 미리보기가 영역을 넘치면 잘라낸다.
    Box(modifier = modifier.clipToBounds()) {
        // factory runs once per view, so the callback object is registered once and bridges
        // SurfaceView lifecycle events into Compose state.
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            surfaceHolder = holder
                        }

                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int
                        ) {}

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            // Stops the camera and clears the holder together, so a newly created
                            // surface re-runs the start effect and starts the camera again.
                            cameraSource.stop()
                            surfaceHolder = null
                        }
                    })
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
        )

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Skips drawing when there are no boxes or the frame size is unknown. The detection
            // path sends 0 by 0 in those cases, and this check also keeps the scale divisions from
            // dividing by zero.
            if (uiState.boxes.isEmpty() || uiState.frameWidth <= 0 || uiState.frameHeight <= 0) return@Canvas
            // 프레임 좌표를 프리뷰 크기에 맞게 스케일해 그린다.
            val scaleX = size.width / uiState.frameWidth
            // Maps detector frame pixels to canvas pixels on each axis separately; a 480 by 640
            // frame on a 1080 by 1440 canvas gives 2.25 for both.
            val scaleY = size.height / uiState.frameHeight
            val corner = BOX_CORNER_RADIUS.toPx()
            uiState.boxes.forEach { box ->
                val left = box.left * scaleX
                val top = box.top * scaleY
                drawRoundRect(
                    color = outlineColor,
                    topLeft = Offset(left, top),
                    size = Size((box.right - box.left) * scaleX, (box.bottom - box.top) * scaleY),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = BOX_STROKE_WIDTH.toPx())
                )
            }
        }
    }
}

/**
 * QR 코드만 탐지하는 [BarcodeDetector]와 연결된 [CameraSource]를 만들고 기억한다.
 *
 * 탐지 결과는 [Detector.Processor]에서 [QrScannerViewModel.onDetections]로 전달하며,
 * 이 컴포지션이 화면을 떠날 때 [DisposableEffect]가 [CameraSource]를 해제한다.
 */
@Composable
private fun rememberQrCameraSource(context: Context, viewModel: QrScannerViewModel): CameraSource {
    // Built again only when context or viewModel changes. The DisposableEffect keyed on source
    // then releases the old instance.
    val source = remember(context, viewModel) {
        val barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE) // QR만 추출한다.
            .build()

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            // Each batch of results becomes one onDetections call, which covers four cases:
            // nothing found, a code without frame metadata, and codes with rotated or unrotated
            // frames.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val items = detections.detectedItems
                if (items.size() == 0) {
                    // An empty result sends no boxes, a 0 by 0 frame and null text, which clears
                    // the outlines drawn in CameraPreview.
                    viewModel.onDetections(emptyList(), 0, 0, null)
                    return
                }
                // 검출된 모든 코드를 박스로 표시하고, 값은 첫 번째 코드만 전달한다.
                val rawText = items.valueAt(0).displayValue
                val frame = detections.frameMetadata
                // Without metadata the boxes cannot be scaled, so only the text is passed and the
                // 0 by 0 size stops CameraPreview from drawing.
                if (frame == null) {
                    viewModel.onDetections(emptyList(), 0, 0, rawText)
                    return
                }
                // 90/270° 회전 프레임은 가로세로가 뒤바뀐 상태로 들어오므로 축을 교정해 프리뷰 좌표와 맞춘다.
                val landscapeFrame = frame.rotation == ROTATION_90 || frame.rotation == ROTATION_270
                // For example, a 640 by 480 frame with rotation 90 is reported as 480 wide and 640
                // high, matching a portrait preview.
                val frameWidth = if (landscapeFrame) frame.height else frame.width
                val frameHeight = if (landscapeFrame) frame.width else frame.height
                val boxes =
                    List(items.size()) { index ->
                        val rect = items.valueAt(index).boundingBox
                        // Coordinates stay in detector frame pixels; CameraPreview scales them to
                        // the canvas using frameWidth and frameHeight.
                        ScanBox(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
                    }
                // Sends every detected box with the corrected frame size, but only the first
                // code's displayValue.
                viewModel.onDetections(boxes, frameWidth, frameHeight, rawText)
            }

            // 아무 동작도 하지 않는다.
            override fun release() = Unit
        })

        // Uses the Builder's defaults except autofocus, which is turned on for reading codes at
        // close range.
        CameraSource.Builder(context, barcodeDetector)
            .setAutoFocusEnabled(true)
            .build()
    }

    DisposableEffect(source) {
        // Runs when the composable leaves composition or the source key changes, so each
        // CameraSource built above is released once.
        onDispose { source.release() }
    }

    return source
}

/** 닫기 버튼의 터치 영역 크기. */
private val CLOSE_BUTTON_SIZE = 48.dp

/** 닫기 버튼이 눌린 동안의 알파. */
private const val PRESSED_ALPHA = 0.5f

/** 터치 영역 안쪽에서 닫기 아이콘에 두는 여백. */
private val CLOSE_ICON_PADDING = 8.dp

/** 뷰파인더 네 모서리 브래킷의 선 굵기. */
private val FRAME_STROKE_WIDTH = 4.dp

/** 뷰파인더 모서리의 반지름. */
private val FRAME_CORNER_RADIUS = 14.dp

/** 한 변의 길이 대비 각 모서리 L자 팔 길이 비율. */
private const val FRAME_CORNER_LENGTH_RATIO = 0.18f

/** 안내 문구의 최대 줄 수. */
private const val STATUS_LINES = 4

/** 카메라 피드 위에서 안내 문구 가독성을 높이는 그림자. */
private val TEXT_SHADOW = Shadow(color = Color.Black, offset = Offset(0f, 1f), blurRadius = 4f)

/** 탐지된 QR 코드 박스를 감싸는 직사각 윤곽선의 선 굵기. */
private val BOX_STROKE_WIDTH = 3.dp

/** 탐지된 QR 코드 박스 윤곽선의 모서리 반지름. */
private val BOX_CORNER_RADIUS = 8.dp

/** 프레임 회전 값: 90도. */
private const val ROTATION_90 = 1

/** 프레임 회전 값: 270도. */
private const val ROTATION_270 = 3
