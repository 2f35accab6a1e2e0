/*
 * Draws a full-screen near-black backdrop and, when an image URL is given, a dimmed remote image
 * with a darkening vertical gradient over it. It then draws the caller's content on top. Box
 * stacks its children in call order, so the layers run from bottom to top: image, gradient,
 * content.
 */
package com.example.hongtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun AppBackground(
    customImageUrl: String? = null,
    content: @Composable () -> Unit
) {
    // Opaque near-black fill, and also the base of every gradient stop. The last stop is this
    // exact color, so the bottom edge blends into the plain fill.
    val defaultBgColor = Color(0xFF0F0F0F)

    Box(modifier = Modifier
        .fillMaxSize()
        .background(defaultBgColor)) {
        
        // A null or empty URL skips both the image and the gradient, leaving only the solid color
        // behind the content.
        if (!customImageUrl.isNullOrEmpty()) {
            val context = LocalContext.current
            // The image is decoded at 1280x720 rather than at screen size. Crop then scales it to
            // cover the box, and it fades in over 400 ms.
            val imageRequest = ImageRequest.Builder(context)
                .data(customImageUrl)
                .crossfade(400)
                .size(1280, 720)
                .build()

            // At half alpha the dark fill shows through, so the image is already dimmed before the
            // gradient darkens it further.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                alpha = 0.5f
            )
            
            // Lớp phủ gradient để làm chìm dần xuống phía dưới
            Box(modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            defaultBgColor.copy(alpha = 0.3f),
                            defaultBgColor.copy(alpha = 0.7f),
                            defaultBgColor
                        )
                    )
                )
            )
        }
        
        // Drawn last, so the content sits above the image and the gradient.
        content()
    }
}
