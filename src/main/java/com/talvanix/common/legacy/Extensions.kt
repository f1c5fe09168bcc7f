/*
 * Maps an ExecutionAction to LegacyCore.ActionStoreAction, lifting the keys and payload out of
 * fields and giving the creation time in epoch seconds.
 */
package com.talvanix.common.legacy

import com.talvanix.common.actionstore.ExecutionAction

fun ExecutionAction.toLegacyAction() = LegacyCore.ActionStoreAction(
    action = actionType,
    intKey = fields.intKey,
    strKey = fields.strKey,
    created = created.epochSeconds,
    payload = fields.payload,
)
