package com.talvanix.examreview.features.sessionlogger.api

import com.talvanix.examreview.features.sessionlogger.entity.HitType
import kotlinx.serialization.Serializable

@Serializable
data class TrackHitsRequest(
    val hits: List<Hit>,
) {

    /**
     * Serialized by constant name, so renaming a constant changes the value sent in `pm`.
     */
    enum class Platform {
        IosPhone,
        IosTablet,
        AndroidPhone,
        AndroidTablet;
    }

    /**
     * `cv` and `qt` have no defaults, so every Hit must pass them explicitly, even when null.
     */
    @Serializable
    data class Hit (
        val sid: String,
        val wi: Int,
        val ht: HitType,
        val uri: String? = null,

        /** Optional user id to group hits under an identified user */
        val uid: String? = null,

        /** `pm` = `Platform` of the device */
        val pm: Platform? = null,

        /** `v` = version string */
        val v: String? = null,

        /** A unique device id */
        val did: String? = null,

        /** `cv` denotes the content version */
        val cv: String?,

        /** `qt` = question id. Null when the hit is not associated with a question */
        val qt: Int?,
    )

}
