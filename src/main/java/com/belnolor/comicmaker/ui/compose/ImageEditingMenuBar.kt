/*
 * Builds the image editor's bottom toolbar and the three bottom sheets it can open: rotation,
 * depth and effect adjustment. ImageEditingMenuBar assembles a list of menu items and shows them
 * in a scrolling row beside a fixed back item. Some items appear only on arm64-v8a devices or only
 * when an optional callback is supplied. Tapping an item either calls a caller callback directly
 * or sets a local state flag, and each flag keeps its sheet composed until that sheet's dismiss
 * callback clears it. EffectAdjustmentModal turns an effect's properties into sliders, rebuilds
 * the effect on every slider change and pushes it to the caller live, while getRangeForProperty
 * picks each slider's range from the property name.
 */
package com.belnolor.comicmaker.ui.compose

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.CartoonEffect
import com.belnolor.comicmaker.models.HalftoneDotsEffect
import com.belnolor.comicmaker.models.LineArtEffect
import com.belnolor.comicmaker.models.NoneEffect
import com.belnolor.comicmaker.models.OilPaintingEffect

/**
 * Every image edit is reported through a callback; only which sheet is open and the last chosen
 * rotation are kept here. onRemoveBackground, runPopImage and onPopupDepth may be null, which
 * hides the items that need them.
 */
@Composable
fun ImageEditingMenuBar(
    initialEffect: ArtEffect,
    initialRotation: Float,
    onRotate: (Float) -> Unit,
    onFlipHorizontal: () -> Unit,
    onFlipVertical: () -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
    onApplyEffect: (ArtEffect) -> Unit,
    onRemoveBackground: (() -> Unit)?,
    runPopImage: (() -> Unit)?,
    onEffectOpen: () -> Unit,
    onReplaceImage: () -> Unit,
    onCartoonize: () -> Unit,
    onPopupDepth: ((depth: Float, softness: Float, cleanup: Float, outline: Boolean) -> Unit)?,
    currentDepth: Triple<Float, Float, Float>,
) {
    // The replace and flip items and the rotation sheet's own dismiss set this back to false.
    var showingRotateMenu by remember { mutableStateOf(false) }
    // The last angle chosen in the rotation sheet, so reopening the sheet starts from it. remember
    // has no key, so initialRotation is read only on first composition.
    var rotation by remember { mutableStateOf(initialRotation) }
    var showingDepthAdjustModal by remember { mutableStateOf(false) }
    // Non-null while the effect sheet is open. Each art-effect item stores a fresh instance with
    // default parameters, and closing the sheet resets it to null.
    var currentEffectToAdjust by remember { mutableStateOf<ArtEffect?>(null) }

    val scrollState = rememberScrollState()

    // listOfNotNull drops the null branches below. On devices whose ABIs lack arm64-v8a the list
    // keeps eight items: replace, the two flips, rotate and the four art effects.
    val itemList = listOfNotNull(
        EditorMenuItems(
            title = R.string.replace_image,
            iconRes = R.drawable.image_swap,
            selectedTint = Color.Yellow,
            onClick = {
                showingRotateMenu = false
                onReplaceImage()
            }
        ),
        EditorMenuItems(
            title = R.string.flip_horizontal,
            iconRes = R.drawable.flip_h,
            selectedTint = Color.Yellow,
            onClick = {
                showingRotateMenu = false
                onFlipHorizontal()
            }
        ),
        EditorMenuItems(
            title = R.string.flip_vertical,
            iconRes = R.drawable.flip_v,
            selectedTint = Color.Yellow,
            onClick = {
                showingRotateMenu = false
                onFlipVertical()
            }
        ),
        EditorMenuItems(
            title = R.string.rotate,
            iconRes = R.drawable.rotate_tag,
            selectedTint = Color.Yellow,
            onClick = {
                showingRotateMenu = true
            }
        ),

        if ("arm64-v8a" in Build.SUPPORTED_ABIS) {
            // Shown only when Build.SUPPORTED_ABIS contains arm64-v8a and a background remover was
            // passed in.
            if (onRemoveBackground != null) {
                EditorMenuItems(
                    title = R.string.remove_background,
                    iconRes = R.drawable.effect_2,
                    selectedTint = Color.Yellow,
                    onClick = {
                        onRemoveBackground.invoke()
                    }
                )
            } else {
                null
            }
        } else {
            null
        },
        if ("arm64-v8a" in Build.SUPPORTED_ABIS) {
            if (runPopImage != null) {
                // Uses the same ABI gate as background removal, but depends on its own nullable
                // callback.
                EditorMenuItems(
                    title = R.string.pop_image,
                    iconRes = R.drawable.effect_2,
                    selectedTint = Color.Yellow,
                    onClick = {
                        runPopImage.invoke()
                    }
                )
            } else {
                null
            }
        } else {
            null
        },
        if ("arm64-v8a" in Build.SUPPORTED_ABIS) {
            // Needs both onRemoveBackground and onPopupDepth; with either one null the item is
            // dropped, so the depth sheet can't be opened from here.
            if (onRemoveBackground != null && onPopupDepth != null) {
                EditorMenuItems(
                    title = R.string.depth_config,
                    iconRes = R.drawable.adjust_scale,
                    selectedTint = Color.Yellow,
                    onClick = {
                        showingDepthAdjustModal = true
                    }
                )
            } else {
                null
            }

        } else {
            null
        },
        if ("arm64-v8a" in Build.SUPPORTED_ABIS) {
            // Effects and cartoonize depend only on the ABI check, not on any nullable callback.
            EditorMenuItems(
                title = R.string.effects,
                iconRes = R.drawable.effect,
                selectedTint = Color.Yellow,
                onClick = {
                    onEffectOpen.invoke()
                }
            )
        } else {
            null
        },
        if ("arm64-v8a" in Build.SUPPORTED_ABIS) {
            EditorMenuItems(
                title = R.string.cartoonize,
                iconRes = R.drawable.icon_cartonify,
                selectedTint = Color.Yellow,
                onClick = {

                    onCartoonize.invoke()
                }
            )
        } else {
            null
        },
        EditorMenuItems(
            title = R.string.effect_line_art,
            iconRes = R.drawable.line_art,
            selectedTint = Color.Yellow,
            onClick = {
                currentEffectToAdjust = LineArtEffect()

            }
        ),
        EditorMenuItems(
            title = R.string.effect_cartonize,
            iconRes = R.drawable.cartoonize_art,
            selectedTint = Color.Yellow,
            onClick = {
                currentEffectToAdjust = CartoonEffect()

            }
        ),
        EditorMenuItems(
            title = R.string.effect_halftone,
            iconRes = R.drawable.dot_art,
            selectedTint = Color.Yellow,
            onClick = {
                currentEffectToAdjust = HalftoneDotsEffect()

            }
        ),
        EditorMenuItems(
            title = R.string.effect_oil_painting,
            iconRes = R.drawable.oil_painting,
            selectedTint = Color.Yellow,
            onClick = {
                currentEffectToAdjust = OilPaintingEffect()

            }
        ),
    )


    // The outer bar holds the fixed back item on the left, and the item row takes the remaining
    // width through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Gray.copy(alpha = 0.2f)),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Back sits outside the LazyRow, so it stays visible however far the row is scrolled. It
        // only calls onDone.
        MenuItemUI(
            EditorMenuItems(
                title = R.string.back,
                iconRes = R.drawable.ic_back_arrow,
                selectedTint = Color.Yellow,
                onClick = {
                    onDone.invoke()
                }
            )
        )

        // Center arrangement groups the items in the middle when they fit the width; otherwise the
        // row scrolls horizontally.
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .scrollable(scrollState, orientation = Orientation.Horizontal)
                .background(Color.Gray.copy(alpha = 0.2f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically

        ) {
            // itemList is rebuilt on every recomposition, so each onClick closes over the current
            // callbacks and state setters.
            items(itemList) {
                MenuItemUI(item = it)
            }
        }
    }

    // This sheet opens only from the depth item, which requires onPopupDepth, so the ?. call below
    // has a callback to invoke.
    if (showingDepthAdjustModal) {
        DepthControlModal(
            onDismiss = {
                showingDepthAdjustModal = false
            },
            onDepthChange = { depth, softness, cleanup, outline ->
                onPopupDepth?.invoke(depth, softness, cleanup, outline)
            },
            currentDepth = currentDepth
        )
    }

    if (showingRotateMenu) {
        // Each change updates the local rotation first, so a reopened sheet starts at that angle,
        // and then forwards the angle to the caller.
        RotateModal(
            onRotate = {
                rotation = it
                onRotate(it)
            },
            onDismiss = {
                showingRotateMenu = false
            },
            initialRotation = rotation
        )
    }

    // The null check makes the !! below hold in this pass. Closing the sheet by any path nulls the
    // state and removes the sheet, so its remembered state starts fresh on the next open.
    if (currentEffectToAdjust != null) {
        EffectAdjustmentModal(
            initialEffect = initialEffect,
            effectToApply = currentEffectToAdjust!!,
            onEffectApplied = onApplyEffect,
            onDismiss = {
                currentEffectToAdjust = null
            },
            onRemoveEffect = {
                onApplyEffect(NoneEffect())
                currentEffectToAdjust = null
            }
        )
    }
}

/**
 * The step buttons and the slider share one angle kept within -180 to 180 degrees. Every change is
 * sent through onRotate immediately, not on close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RotateModal(
    onRotate: (Float) -> Unit,
    onDismiss: () -> Unit,
    initialRotation: Float,
) {

    // Seeded once when the sheet enters composition; later changes to initialRotation don't reset
    // it while the sheet stays open.
    var rotation by remember { mutableFloatStateOf(initialRotation) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(16.dp)) {

            // The title shows the angle truncated toward zero, e.g. -12.7 shows as -12.
            Text("${resString(R.string.rotate)} (${rotation.toInt()}˚)")

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {

                // Steps clamp at the ends instead of wrapping: from -160, a -45 step gives -205,
                // which is coerced to -180.
                IconButton(
                    onClick = {
                        rotation = (rotation - 45).coerceAtLeast(-180f)
                        onRotate(rotation)
                    }
                ) {
                    Icon(Icons.Filled.Rotate90DegreesCcw, contentDescription = "-45˚")
                }

                IconButton(
                    onClick = {
                        rotation = (rotation - 5).coerceAtLeast(-180f)
                        onRotate(rotation)
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "-5˚")
                }

                // Jumps straight to 0 whatever the current angle.
                IconButton(
                    onClick = {
                        rotation = 0f
                        onRotate(rotation)
                    }
                ) {
                    Icon(Icons.Filled.RestartAlt, contentDescription = "0˚")
                }

                IconButton(
                    onClick = {
                        rotation = (rotation + 5).coerceAtMost(180f)
                        onRotate(rotation)
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = "+5˚")
                }

                // From 160, a +45 step gives 205, which is coerced to 180.
                IconButton(
                    onClick = {
                        rotation = (rotation + 45).coerceAtMost(180f)
                        onRotate(rotation)
                    }
                ) {
                    Icon(Icons.Filled.Rotate90DegreesCw, contentDescription = "+45˚")
                }
            }


            // The slider's range matches the buttons' clamp, so both controls work on one scale.
            // Dragging reports every intermediate value to onRotate.
            Slider(
                value = rotation,
                onValueChange = {
                    rotation = it
                    onRotate(it)
                },
                valueRange = -180f..180f,
            )
        }
    }
}

/**
 * Each slider change rebuilds the effect and passes it to onEffectApplied as a live preview, and
 * the buttons decide whether that preview stays. Apply keeps the last preview, Cancel and
 * swipe-dismiss reapply the prior effect, and Remove goes through onRemoveEffect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EffectAdjustmentModal(
    initialEffect: ArtEffect,
    effectToApply: ArtEffect,
    onEffectApplied: (ArtEffect) -> Unit,
    onDismiss: () -> Unit,
    onRemoveEffect: () -> Unit,
) {
    // Keep a local copy of the effect to modify
    val effectState by remember { mutableStateOf(effectToApply) }
    // The effect the image had when the sheet opened; the live updates below change initialEffect.
    val priorEffect = remember { initialEffect }
    // Map properties to state sliders
    val sliders = remember(effectState) {
        // Keyed on effectState, which is never reassigned, so the map is built once per opening.
        // Each value is parsed from its string form, so an Int 3 becomes 3.0f, and anything that
        // doesn't parse as a float starts at 0f.
        effectState.properties().associate { (name, value) ->
            name to mutableStateOf(value.toString().toFloatOrNull() ?: 0f)
        }
    }

    // Reading each state here subscribes this composable to slider changes. List equality is
    // structural, so the LaunchedEffect below restarts only when some value actually differs.
    val values = sliders.map { it.key to it.value.value }
    // Sync changes back to the effect
    LaunchedEffect(values) {
        // Also runs on first composition, so the effect with its starting values is applied as
        // soon as the sheet opens. Each branch builds a new instance of the same type, and Int
        // parameters are truncated: a slider at 7.9 gives dotSize 7. A name missing from the
        // slider keys keeps effectState's own value.
        val updatedEffect = when (effectState) {
            is LineArtEffect -> LineArtEffect(
                edgeThreshold = sliders["Edge threshold"]?.value?.toInt() ?: (effectState as LineArtEffect).edgeThreshold,
                contrast = sliders["Contrast"]?.value ?: (effectState as LineArtEffect).contrast
            )
            is CartoonEffect -> CartoonEffect(
                edgeThreshold = sliders["Edge Threshold"]?.value?.toInt() ?: (effectState as CartoonEffect).edgeThreshold,
                level = sliders["Level"]?.value?.toInt() ?: (effectState as CartoonEffect).level
            )
            is HalftoneDotsEffect -> HalftoneDotsEffect(
                dotSize = sliders["Dot Size"]?.value?.toInt() ?: (effectState as HalftoneDotsEffect).dotSize,
                angle = sliders["Angle"]?.value ?: (effectState as HalftoneDotsEffect).angle,
                contrast = sliders["Contrast"]?.value ?: (effectState as HalftoneDotsEffect).contrast
            )
            is NoneEffect -> effectState
            is OilPaintingEffect -> OilPaintingEffect(
                brushSize = sliders["Brush Size"]?.value?.toInt() ?: (effectState as OilPaintingEffect).brushSize,
                colorLevels = sliders["Color Levels"]?.value?.toInt() ?: (effectState as OilPaintingEffect).colorLevels
            )
        }
        // Called after every slider change, so the caller shows the adjusted effect while the user
        // drags.
        onEffectApplied(updatedEffect)
    }

    // Dismissing by swipe or scrim restores the prior effect, just like Cancel; only Confirm keeps
    // the last applied effect.
    ModalBottomSheet(
        onDismissRequest = {
            onEffectApplied(priorEffect)
            onDismiss()
        },
        scrimColor = Color.Transparent
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The sheet title uses the effect's name(), while the slider labels below use the raw
            // property names.
            Text(
                "Adjust ${effectState.name()}",
                style = MaterialTheme.typography.titleMedium
            )

            // One labelled slider per property, in map order; associate keeps the order in which
            // properties() returned them.
            sliders.forEach { (name, state) ->
                Column {
                    Text(text = name, style = MaterialTheme.typography.labelMedium)
                    // Writing the state recomposes this sheet, which changes values and restarts
                    // the LaunchedEffect above.
                    Slider(
                        value = state.value,
                        onValueChange = { state.value = it },
                        valueRange = getRangeForProperty(name)
                    )
                    // Shows the raw float, so an Int-typed parameter can read 7.9 while the effect
                    // uses 7.
                    Text(text = state.value.toString())
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Remove is left entirely to the caller, which in ImageEditingMenuBar applies
                // NoneEffect and closes the sheet.
                TextButton(onClick = onRemoveEffect) {
                    Text(resString(R.string.remove))
                }
                // The weighted spacer pushes Cancel and Apply to the right end and leaves Remove
                // on the left.
                Spacer(modifier = Modifier.weight(1f))

                // Cancel reverts to the effect the image had before the sheet opened.
                TextButton(onClick = {
                    onEffectApplied(priorEffect)
                    onDismiss()
                }) {
                    Text(resString(R.string.cancel))
                }
                // Apply only closes the sheet. The last live-applied effect is already in place,
                // so nothing more is sent.
                Button(onClick = {
                    onDismiss()
                }) {
                    Text(resString(R.string.apply))
                }
            }
        }
    }
}

/**
 * Picks a slider range by a case-insensitive substring match on the property name, and the first
 * matching branch wins.
 */
private fun getRangeForProperty(name: String): ClosedFloatingPointRange<Float> {
    return when {
        // Edge threshold lands here in either capitalisation, giving 0 to 255.
        name.contains("threshold", true) -> 0f..255f
        name.contains("contrast", true) -> 0.5f..3f
        // Checked before the plain level case because Color Levels also contains "level": it gets
        // 1 to 100, while Level alone gets 1 to 16.
        name.contains("color levels", true) -> 1f..100f
        name.contains("level", true) -> 1f..16f
        name.contains("angle", true) -> 0f..180f
        // Dot Size and Brush Size both land here, giving 1 to 10. A name that matches no branch
        // falls back to 0 to 1.
        name.contains("size", true) -> 1f..10f
        else -> 0f..1f
    }
}
