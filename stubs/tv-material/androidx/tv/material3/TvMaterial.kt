/*
 * Stand-in for androidx.tv:tv-material, which the package registry does not serve. It holds only the
 * members HongTV calls (Text, Card and its CardDefaults, Border, MaterialTheme.typography) and hands
 * the work on to Compose material3 and foundation. Compiled with the app (see pom.xml).
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontWeight = fontWeight,
    letterSpacing = letterSpacing, overflow = overflow, maxLines = maxLines, style = style,
)

/**
 * typography hands back Compose material3's theme value, unlike tv-material, whose MaterialTheme
 * has its own Typography type and a colorScheme.
 */
object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

/** A border drawn around a focused card, with its own shape. */
class Border(val border: BorderStroke, val shape: Shape)

class CardShape(val shape: Shape)
class CardColors(val containerColor: Color)
class CardScale(val focusedScale: Float)
class CardBorder(val focusedBorder: Border?)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = CardShape(shape)
    /**
     * The container color defaults to a fixed dark gray here, unlike tv-material, which takes it
     * from the theme's color scheme.
     */
    fun colors(containerColor: Color = Color.DarkGray) = CardColors(containerColor)
    fun scale(focusedScale: Float = 1.1f) = CardScale(focusedScale)
    /**
     * There is no focused border by default in this stub, whereas tv-material's default draws a
     * thin border around a focused card.
     */
    fun border(focusedBorder: Border? = null) = CardBorder(focusedBorder)
}

/** A focusable, clickable surface that grows to focusedScale and shows focusedBorder while focused. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val focusBorder = if (focused) border.focusedBorder else null
    val factor = if (focused) scale.focusedScale else 1f
    Surface(
        onClick = onClick,
        modifier = modifier.graphicsLayer { scaleX = factor; scaleY = factor },
        shape = focusBorder?.shape ?: shape.shape,
        color = colors.containerColor,
        border = focusBorder?.border,
        interactionSource = interactions,
        content = content,
    )
}
