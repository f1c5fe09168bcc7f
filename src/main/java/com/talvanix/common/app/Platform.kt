/*
 * Device platforms, each carrying a fixed integer code in intValue.
 */
package com.talvanix.common.app

enum class Platform(val intValue: Int) {

    Ipad(2),
    Iphone(7),
    AndroidTablet(3),
    AndroidPhone(8)
}
