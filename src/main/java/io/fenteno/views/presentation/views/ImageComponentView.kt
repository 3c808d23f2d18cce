/*
 * Shows an Image component in an ImageView scaled to fit and centred. setup wires the tap action,
 * then queues a Coil request that loads url into the view, and skips the request when url is null.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.presentation.models.Image

internal class ImageComponentView(context: Context, component: Image) : FentenoView<Image>(context, component) {
    override val view = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        component.url?.let { url ->
            CoilImageLoader.get(context).enqueue(ImageRequest.Builder(context).data(url).target(view).build())
        }
    }
}
