package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

/**
 * Page settings: the page colour (swatches or the HSV picker) and the aspect ratio chips. Every
 * pick is reported at once; the button only closes the sheet through onApplyToAllVariations.
 */
@Composable
fun PageConfigurationSheet(
    currentColor: Color,
    currentRatio: Float,
    onPageColorSelected: (Color) -> Unit,
    onAspectRatioSelected: (Float) -> Unit,
    onApplyToAllVariations: () -> Unit,
) {
    // Seeded once from currentColor, then follows the user's picks.
    var selectedColor by remember { mutableStateOf(currentColor) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = resString(R.string.page_color),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val swatches = listOf(
                Color.White, Color.Black, Color(0xFFF5E6C8), Color(0xFFFFF59D), Color(0xFFB3E5FC), Color(0xFFFFCDD2)
            )
            swatches.forEach { color ->
                Spacer(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            width = 2.dp,
                            color = if (selectedColor == color) MaterialTheme.colorScheme.primary else Color.Gray,
                            shape = CircleShape
                        )
                        .clickable {
                            selectedColor = color
                            onPageColorSelected(color)
                        }
                )
            }
        }

        HsvColorPicker(
            initialColor = currentColor,
            onColorChanged = {
                selectedColor = it
                onPageColorSelected(it)
            }
        )

        AspectRatioChips(
            selected = currentRatio,
            onSelectionChanged = onAspectRatioSelected
        )

        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = onApplyToAllVariations,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(resString(R.string.apply))
        }
    }
}
