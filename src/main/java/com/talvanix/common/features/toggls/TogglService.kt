/*
 * Joins a fixed map of available toggles and their optional change callbacks with the persisted
 * states held by TogglStateDao.
 */
package com.talvanix.common.features.toggls

import com.talvanix.common.features.toggls.model.Toggl
import com.talvanix.common.features.toggls.model.TogglState

class TogglService(
    private val dao: TogglStateDao,
    private val togglsAvailable: Map<Toggl, ((status: Boolean) -> Unit)?>
) {

    fun getTogglsAvailable(): Set<Toggl> = togglsAvailable.keys

    /**
     * A toggle is selected when its stored state is enabled, or, with no stored state, when its
     * defaultValue is true.
     */
    fun getTogglsSelected() = getTogglsAvailable().filter {
        dao.get(it.key)?.enabled ?: it.defaultValue
    }

    fun updateToggl(toggl: Toggl, status: Boolean, callDelegateWhenValueChanges: Boolean = true) {
        // Keys that are missing from the map are never stored; a null handler is not notified.
        if (!togglsAvailable.containsKey(toggl)) return
        // getOrNull is null on a failed save, so the callback runs only after a successful save
        // that changed the value.
        if (dao.update(toggl, TogglState(toggl.key, status)).getOrNull() == true && callDelegateWhenValueChanges) {
            togglsAvailable[toggl]?.invoke(status)
        }
    }
}
