/*
 * Four device kinds: iPad, iPhone, Android tablet and Android phone.
 */
package com.talvanix.common

enum class Platform {
    iPad, iPhone, AndroidTablet, AndroidPhone
}
