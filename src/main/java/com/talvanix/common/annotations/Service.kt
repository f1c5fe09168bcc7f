/*
 * Marks a class with an optional name string, readable by reflection at runtime.
 */
package com.talvanix.common.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(val value: String = "")
