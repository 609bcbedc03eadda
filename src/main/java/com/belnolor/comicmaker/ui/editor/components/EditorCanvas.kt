/*
 * Draws an editable comic page and turns touches on it into editor callbacks. EditorCanvas draws
 * the page with drawManga at a fixed aspect ratio. It loads callout element images from app assets
 * into a cache that drawing also reads, and reports its measured size so the caller can pass it
 * back as canvasSize. Transform gestures act on the selected text first, then the selected panel,
 * then the selected callout, with the pan scaled to fractions of the canvas or of the panel's
 * bounds. Taps hit-test texts, then callouts, then panel polygons, while double taps test panels
 * only.
 */
package com.belnolor.comicmaker.ui.editor.components

import android.graphics.Bitmap
import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.drawManga

import kotlin.math.min

/**
 * Panel points are in a 0..10 space scaled to the canvas, and text and callout positions are 0..1
 * fractions. canvasSize should be the value last reported through onCanvasSizeChanged, because
 * gestures divide by it.
 */
@Composable
fun EditorCanvas(
    layout: MangaLayout,
    aspectRatio: Float,
    images: Map<Int, Bitmap>,
    imagesPop: Map<Int, Bitmap>,
    imageTransforms: Map<Int, Triple<Float, Float, Float>>,
    imageDrawParams: Map<Int, ImageDrawParam>,
    sfxData: Map<Int, SFX>,
    callouts: List<CalloutModel>,
    texts: List<TextModel>,
    font: Typeface,
    pageColor: Color,
    selectedPanel: Int?,
    selectedCallout: String?,
    selectedText: TextModel?,
    canvasSize: IntSize,
    gestureCallbacks: CanvasGestureCallbacks,
    modifier: Modifier = Modifier
) {
    // The pointerInput blocks below are keyed on canvasSize or Unit, so they do not restart when
    // these arguments change. Reading through these State holders gives the values current at
    // gesture time instead of the ones captured when the block started.
    val callbacksState = rememberUpdatedState(gestureCallbacks)
    val selectedTextState = rememberUpdatedState(selectedText)
    val selectedPanelState = rememberUpdatedState(selectedPanel)
    val selectedCalloutState = rememberUpdatedState(selectedCallout)
    val textsState = rememberUpdatedState(texts)
    val calloutsState = rememberUpdatedState(callouts)
    val layoutState = rememberUpdatedState(layout)
    val imageDrawParamsState = rememberUpdatedState(imageDrawParams)

    val context = androidx.compose.ui.platform.LocalContext.current
    // Maps asset path to decoded image and survives recomposition; because it is a snapshot state
    // map, entries added after the first frame are seen by Compose reads of it, including the one
    // in drawManga.
    val assetCache = remember { mutableStateMapOf<String, androidx.compose.ui.graphics.ImageBitmap>() }

    // Load callout element assets that are not cached yet
    androidx.compose.runtime.LaunchedEffect(callouts) {
        // The effect reruns when the callouts list changes, and a path already in the cache is
        // skipped, so each asset is decoded once while cached. A failed load is only printed and
        // leaves the path uncached, so the next run tries it again.
        callouts.forEach { callout ->
            val path = callout.elementAsset
            if (path != null && !assetCache.containsKey(path)) {
                try {
                    val inputStream = context.assets.open(path)
                    val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
                    assetCache[path] = bitmap.asImageBitmap()
                    inputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // aspectRatio sets the height from the full width, background paints white under the page,
        // and clipToBounds keeps overflowing drawing inside the canvas.
        Canvas(
            modifier = Modifier
                .align(Alignment.Center)
                .aspectRatio(aspectRatio)
                .background(Color.White)
                .clipToBounds()
                .onGloballyPositioned { coordinates ->
                    if (coordinates.size != canvasSize) {
                        // Comparing against the passed canvasSize reports only real changes, so
                        // the caller is not notified again on every layout pass once it has fed
                        // the size back.
                        callbacksState.value.onCanvasSizeChanged(coordinates.size)
                    }
                }
                .pointerInput(canvasSize) {
                    detectTransformGestures(panZoomLock = true) { centroid, pan, gestureZoom, gestureRotate ->
                        val angleDelta = gestureRotate * 0.1f
                        val text = selectedTextState.value
                        if (text != null) {
                            // Skips the event until the size is known, which avoids dividing by
                            // zero.
                            if (canvasSize != IntSize.Zero) {
                                // The pan becomes a fraction of the canvas, so a 54 px drag on a
                                // 1080 px wide canvas gives dx 0.05.
                                val dx = pan.x / canvasSize.width
                                val dy = pan.y / canvasSize.height
                                callbacksState.value.onTextTransform(text, dx, dy, gestureZoom, angleDelta)
                            }
                        } else {
                            val panelIndex = selectedPanelState.value
                            if (panelIndex != null && canvasSize != IntSize.Zero) {
                                val dx = pan.x / canvasSize.width
                                val dy = pan.y / canvasSize.height

                                // A panel without draw params is treated as unflipped and
                                // unrotated.
                                val drawParam = imageDrawParamsState.value[panelIndex]
                                val isFlipX = drawParam?.flipHorizontal ?: false
                                val isFlipY = drawParam?.flipVertical ?: false
                                val rotation = drawParam?.rotation ?: 0f

                                // Map the pan into the image's own unrotated, unflipped space
                                val thetaInverse = -Math.toRadians(rotation.toDouble())
                                val unrotatedDx = (dx * kotlin.math.cos(thetaInverse) - dy * kotlin.math.sin(thetaInverse)).toFloat()
                                val unrotatedDy = (dx * kotlin.math.sin(thetaInverse) + dy * kotlin.math.cos(thetaInverse)).toFloat()

                                // The flip is undone after the rotation, mirroring the order in
                                // which the image is transformed.
                                val unflippedDx = if (isFlipX) -unrotatedDx else unrotatedDx
                                val unflippedDy = if (isFlipY) -unrotatedDy else unrotatedDy

                                // Zoom is passed as the raw per-event factor, while pan and
                                // rotation are already scaled.
                                callbacksState.value.onPanelTransform(panelIndex, unflippedDx, unflippedDy, gestureZoom, angleDelta)
                            } else {
                                val selectedC = selectedCalloutState.value
                                if (selectedC != null) {
                                    // If the selected id is no longer in the list, the event is
                                    // ignored.
                                    val callout = calloutsState.value.find { it.id == selectedC } ?: return@detectTransformGestures
                                    val associated = callout.associateWithPanel
                                    if (associated != null) {
                                        // A callout with no panel, or whose panel is missing from
                                        // the layout, does not respond to gestures.
                                        val panel = layoutState.value.panels.find { it.index == associated }
                                        if (panel != null) {
                                            // Here size is the pointer-input size in pixels, so
                                            // point (5, 10) on a 1000 by 1500 canvas becomes (500,
                                            // 1500). The panel must have at least one point, or
                                            // scaled[0] throws.
                                            val scaled = panel.points.map {
                                                 androidx.compose.ui.geometry.Offset((it.x / 10f) * size.width, (it.y / 10f) * size.height)
                                            }
                                            val path = android.graphics.Path()
                                            path.moveTo(scaled[0].x, scaled[0].y)
                                            scaled.drop(1).forEach { path.lineTo(it.x, it.y) }
                                            path.close()
                                            val bounds = android.graphics.RectF()
                                            path.computeBounds(bounds, true)
                                            // The pan is a fraction of the panel's bounding box
                                            // rather than the canvas, matching how callout
                                            // positions are stored. A 30 px drag across a 300 px
                                            // wide panel gives 0.1.
                                            val dx = pan.x / bounds.width()
                                            val dy = pan.y / bounds.height()
                                            callbacksState.value.onCalloutTransform(selectedC, dx, dy, gestureZoom, angleDelta)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures(
                        onDoubleTap = { tapOffset ->
                            val matching = mutableListOf<Int>()
                            layoutState.value.panels.reversed().forEach { panel ->
                                val scaled = panel.points
                                    .map {
                                        Offset((it.x / 10f) * size.width, (it.y / 10f) * size.height)
                                    }
                                val path = android.graphics.Path()
                                path.moveTo(scaled[0].x, scaled[0].y)
                                scaled.drop(1).forEach { offset ->
                                    path.lineTo(offset.x, offset.y)
                                }
                                path.close()
                                val bounds = android.graphics.RectF()
                                path.computeBounds(bounds, true)
                                // setPath rasterises the polygon within the bounds truncated to
                                // whole pixels, and the tap is truncated the same way before the
                                // contains test.
                                val region = android.graphics.Region()
                                region.setPath(
                                    path,
                                    android.graphics.Region(
                                        bounds.left.toInt(),
                                        bounds.top.toInt(),
                                        bounds.right.toInt(),
                                        bounds.bottom.toInt()
                                    )
                                )
                                if (region.contains(tapOffset.x.toInt(), tapOffset.y.toInt())) {
                                    matching.add(panel.index)
                                }
                            }
                            if (matching.isNotEmpty()) {
                                // A double tap on the already selected panel keeps targeting it,
                                // even when it overlaps others. Otherwise it goes to the first
                                // match, which is the last matching panel in layout order.
                                if (matching.indexOf(selectedPanelState.value) != -1) {
                                    // indexOf found the selected value in matching, so it is
                                    // non-null here.
                                    callbacksState.value.onDoubleTapPanel(selectedPanelState.value!!)
                                } else {
                                    callbacksState.value.onDoubleTapPanel(matching.first())
                                }
                            }
                        },
                        onTap = { tapOffset ->
                            for (text in textsState.value) {
                                val rect = Rect(
                                    text.topLeftX * size.width,
                                    text.topLeftY * size.height,
                                    text.bottomRightX * size.width,
                                    text.bottomRightY * size.height
                                )
                                if (rect.contains(tapOffset)) {
                                    callbacksState.value.onTextTap(text)
                                    return@detectTapGestures
                                }
                            }
                            for (callout in calloutsState.value) {
                                val draw = callout.drawParams
                                // Callouts not tied to an existing panel cannot be tapped.
                                val associated = callout.associateWithPanel ?: continue
                                val panel = layoutState.value.panels.find { it.index == associated } ?: continue
                                val scaled = panel.points
                                    .map {
                                        Offset((it.x / 10f) * size.width, (it.y / 10f) * size.height)
                                    }
                                val path = android.graphics.Path()
                                path.moveTo(scaled[0].x, scaled[0].y)
                                scaled.drop(1).forEach { offset ->
                                    path.lineTo(offset.x, offset.y)
                                }
                                path.close()
                                val bounds = android.graphics.RectF()
                                path.computeBounds(bounds, true)
                                // The hit box is a square whose side is draw.size times the
                                // smaller side of the panel bounds, centred at the fractional
                                // centre. For bounds 400 by 300 at (100, 200) with size 0.5 and
                                // centre (0.5, 0.5), the side is 150 and the box spans (225, 275)
                                // to (375, 425).
                                val hitBoxSide = draw.size * min(bounds.width(), bounds.height())
                                val drawX = bounds.left + (draw.centerX * bounds.width())
                                val drawY = bounds.top + (draw.centerY * bounds.height())
                                val r = Rect(
                                    drawX - (hitBoxSide / 2f),
                                    drawY - (hitBoxSide / 2f),
                                    drawX + (hitBoxSide / 2f),
                                    drawY + (hitBoxSide / 2f)
                                )
                                if (r.contains(tapOffset)) {
                                    callbacksState.value.onCalloutTap(callout.id)
                                    return@detectTapGestures
                                }
                            }
                            val matching = mutableListOf<Int>()
                            layoutState.value.panels.reversed().forEach { panel ->
                                val scaled = panel.points
                                    .map {
                                        Offset((it.x / 10f) * size.width, (it.y / 10f) * size.height)
                                    }
                                val path = android.graphics.Path()
                                path.moveTo(scaled[0].x, scaled[0].y)
                                scaled.drop(1).forEach { offset ->
                                    path.lineTo(offset.x, offset.y)
                                }
                                path.close()
                                val bounds = android.graphics.RectF()
                                path.computeBounds(bounds, true)
                                val region = android.graphics.Region()
                                region.setPath(
                                    path,
                                    android.graphics.Region(
                                        bounds.left.toInt(),
                                        bounds.top.toInt(),
                                        bounds.right.toInt(),
                                        bounds.bottom.toInt()
                                    )
                                )
                                if (region.contains(tapOffset.x.toInt(), tapOffset.y.toInt())) {
                                    matching.add(panel.index)
                                }
                            }
                            if (matching.isNotEmpty()) {
                                // Repeated taps on overlapping panels cycle through them
                                val idx = matching.indexOf(selectedPanelState.value)
                                if (idx != -1) {
                                    val nextIdx = (idx + 1) % matching.size
                                    callbacksState.value.onPanelTap(matching[nextIdx])
                                } else {
                                    // When the selection is not under the tap, the first match is
                                    // chosen.
                                    callbacksState.value.onPanelTap(matching.first())
                                }
                            } else {
                                // A tap outside every text, callout and panel reports null, which
                                // lets the caller clear the panel selection.
                                callbacksState.value.onPanelTap(null)
                            }
                        }
                    )
                }
        ) {
            // Drawing uses the parameters captured in this composition, not the State holders, and
            // passes only the selected text's id. isExport false marks this as the on-screen
            // editor rendering.
            drawManga(
                layout = layout,
                images = images,
                popImages = imagesPop,
                imageTransforms = imageTransforms,
                imageDrawParams = imageDrawParams,
                selectedPanel = selectedPanel,
                callouts = callouts,
                selectedCallout = selectedCallout,
                texts = texts,
                font = font,
                selectedTextID = selectedText?.id,
                isExport = false,
                sfx = sfxData,
                pageColor = pageColor,
                assetCache = assetCache
            )
        }
    }
}
