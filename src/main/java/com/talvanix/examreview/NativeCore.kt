/*
 * Implements LegacyExamReviewCore by forwarding each member to the DjinniCSI native bindings or to
 * the native singleton objects. Every property uses a custom getter with no backing field, so each
 * read calls through again and can see changed native values.
 */
package com.talvanix.examreview

import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.core.DjinniCSIActionStoreAction
import com.talvanix.core.DjinniCSICore
import com.talvanix.core.DjinniCSICpa
import com.talvanix.examreview.legacy.LegacyExamReviewCore

class NativeCore : LegacyExamReviewCore {
    override val databaseManager: NativeDatabaseManager
        get() = NativeDatabaseManager

    override val xfdfParser: NativeXFDFParser
        get() = NativeXFDFParser

    override val homepagePath: String
        get() = DjinniCSICpa.GetHomepagePath()

    override val activeContentVersionString: String
        get() = DjinniCSICore.GetActiveContentVersionString()

    override val contentEnvironment: String
        get() = DjinniCSICore.GetContentEnvironment()

    /**
     * Each action is copied field by field into a DjinniCSIActionStoreAction, and the native
     * Boolean is returned unchanged; an empty list goes through as an empty ArrayList.
     */
    override fun actionStoreAddToLocalQueueAndExecuteActions(actions: List<LegacyCore.ActionStoreAction>): Boolean =
        DjinniCSICore.ActionStoreAddToLocalQueueAndExecuteActions(
            ArrayList(
                actions.map {
                    DjinniCSIActionStoreAction(
                        it.action,
                        it.intKey,
                        it.strKey,
                        it.created,
                        it.payload,
                    )
                }
            )
        )

    override fun validateActivation(activationCode: String): Boolean =
        DjinniCSICore.ValidateActivation(activationCode)
}
