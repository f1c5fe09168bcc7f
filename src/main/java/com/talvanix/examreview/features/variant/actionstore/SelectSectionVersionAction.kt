/*
 * Stores the choice of a variant for one section as an execution action. The constructor turns the
 * section id and the optional Payload into a key field and a JSON field. The companion's doWrap
 * reverses that and normalizes the id again on the way back.
 */
package com.talvanix.examreview.features.variant.actionstore

import com.talvanix.common.actionstore.ExecutionAction
import com.talvanix.common.actionstore.ExecutionActionWrapper
import com.talvanix.examreview.features.actionstore.CpaActionType
import com.talvanix.examreview.features.producthierarchy.IdNormalizer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class SelectSectionVersionAction(
    val sectionAltId: String,
    val payload: Payload?,
    override val created: Instant
) : ExecutionAction {
    /**
     * Fixed tag taken from CpaActionType; it marks this kind of action among stored actions.
     */
    override val actionType = CpaActionType.SELECT_SECTION_VERSION.value

    // Stored fields: the normalized section id as key and the payload as JSON ("" when absent).
    override val fields: ExecutionAction.Fields = ExecutionAction.Fields(
        strKey = IdNormalizer.altId(sectionAltId),
        payload = if (payload == null) "" else Json.encodeToString(payload)
    )

    @Serializable
    data class Payload(val variant: String)

    companion object : ExecutionActionWrapper<SelectSectionVersionAction>() {
        // Builds the typed action back from its stored fields; an empty payload decodes to null.
        override fun doWrap(action: ExecutionAction): SelectSectionVersionAction =
            SelectSectionVersionAction(
                sectionAltId = IdNormalizer.altId(action.fields.strKey),
                payload = action.fields.payload.let {
                    // An empty string stands for a missing payload, mirroring the encoding side,
                    // so a null payload survives the round trip. Any other text must be valid
                    // Payload JSON, or decoding throws.
                    if (it == "") null else Json.decodeFromString<Payload?>(it)
                },
                created = action.created
            )
    }
}
