/*
 * Returns a random UUID in its standard hyphenated string form.
 */
package com.talvanix.platform

import java.util.UUID

fun randomUUID() = UUID.randomUUID().toString()
