/*
 * Value key for cached flow steps: two keys match when flow id, step id, action id and version are
 * all equal, so separately built keys find the same cache entry.
 */
package io.fenteno.views.flows

class StepActionKey(
    private val flowId: String,
    private val stepId: String,
    private val actionId: String?,
    private val version: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepActionKey) return false
        return flowId == other.flowId &&
                stepId == other.stepId &&
                actionId == other.actionId &&
                version == other.version
    }

    /**
     * Standard 31-multiplier hash over the same four fields used by equals; a null actionId adds
     * 0, so equal keys always hash alike.
     */
    override fun hashCode(): Int {
        var result = flowId.hashCode()
        result = 31 * result + stepId.hashCode()
        result = 31 * result + (actionId?.hashCode() ?: 0)
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String {
        return "StepActionKey(flowId=$flowId, stepId=$stepId, actionId=$actionId, version=$version)"
    }
}
