package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flow a presentation belongs to and the step it shows; the three values together identify
 * a step in PLYFlowManager's cache.
 */
@Parcelize
@Serializable
data class Flow(
    val id: String,
    @SerialName("step_id")
    val stepId: String,
    val version: String
) : Parcelable
