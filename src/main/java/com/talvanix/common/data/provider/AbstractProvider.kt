/*
 * Exposes a DAO's whole table, loaded by getAll on first access and then cached.
 */
package com.talvanix.common.data.provider

import com.talvanix.common.data.dao.AbstractDao

abstract class AbstractProvider<T>(val dao: AbstractDao<T>) {
    val data by lazy { dao.getAll() }
}
