/*
 * Carries the options for showing a presentation as a Parcelable data class, including
 * identifiers, colors and two optional callbacks. The secondary constructors pass the first eleven
 * primary parameters by position, so the flow-related fields keep their defaults. The callbacks
 * and body fields are skipped when parcelled, so they come back as null after a parcel round trip.
 */
package io.fenteno.ext

import android.os.Parcelable
import io.fenteno.models.Flow
import io.fenteno.models.PLYPlan
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class PLYPresentationProperties(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    @IgnoredOnParcel
    val onLoaded: ((Boolean) -> Unit)? = null,
    @IgnoredOnParcel
    val onClose: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val flowId: String? = null,
    internal val requestId: String? = null,
    internal val campaignIds: List<String> = emptyList(),
    internal val eventId: String? = null,
    internal val flow: Flow? = null,
    //the flow action id linked to a presentation
    internal val flowActionId: String? = null,
    internal val isConditionalFlowAction: Boolean = false,
) : Parcelable {

    /**
     * A body property, so it is left out of equals, hashCode and copy.
     */
    @IgnoredOnParcel
    internal var cachedPresentationId: String? = null

    /**
     * Also a body property, so copy() does not carry it over; it must be set again on each new
     * instance.
     */
    @IgnoredOnParcel
    internal var resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Requires presentationId. The fifth positional slot receives contentId, and
     * displayCloseButton is fixed to true.
     */
    @JvmOverloads
    constructor(
        placementId: String? = null,
        presentationId: String,
        contentId: String? = null,
    ) : this(placementId, presentationId, null, null, contentId, true, null, null, null, null, null)

    /**
     * Only onClose is set, in the eighth slot. Every other field keeps its default.
     */
    constructor(
        onClose: () -> Unit,
    ) : this(null, null, null, null, null, true, null, onClose, null, null, null)

    /**
     * Java callers get an extra overload taking only onLoaded and onClose, with displayCloseButton
     * defaulting to true.
     */
    @JvmOverloads
    constructor(
        displayCloseButton: Boolean = true,
        onLoaded: (Boolean) -> Unit,
        onClose: () -> Unit,
    ) : this(null, null, null, null, null, displayCloseButton, onLoaded, onClose, null, null, null)
}
