/*
 * Provider narrowed to DAOs of the AbstractContentDao kind.
 */
package com.talvanix.common.data.provider

import com.talvanix.common.data.dao.AbstractContentDao

abstract class AbstractContentProvider<T>(dao: AbstractContentDao<T>) : AbstractProvider<T>(dao)
