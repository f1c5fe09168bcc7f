/*
 * Configures the main activity by giving BaseMainActivity the resource IDs for its menu, layouts,
 * web view, settings action and strings. It also passes a build configuration of false and
 * "Production", and a recommended minimum storage of 100 MB.
 */
package com.talvanix.cma

import com.talvanix.android.BaseMainActivity

class MainActivity : BaseMainActivity(

    resourceIdentifiers =
        ResourceIdentifiers(
            R.menu.menu_main,
            R.layout.activity_main,
            R.string.build_string,
            R.id.webView,
            R.layout.fragment_webview_container,
            R.id.action_settings,
            R.string.app_name,
            R.string.toast_no_email_clients_installed,
            R.string.toast_device_unable_to_handle_link
        ), buildConfig = BuildConfiguration(
        false,
        "Production"
    ), minimumStorageRecommendedMegabytes = RECOMMENDED_MINIMUM_STORAGE_NEEDED_FOR_RESOURCES_MB
) {
    companion object {
        /**
         * Used only as the minimumStorageRecommendedMegabytes constructor argument above.
         */
        private const val RECOMMENDED_MINIMUM_STORAGE_NEEDED_FOR_RESOURCES_MB =
            100L
    }
}
