/*
 * Keeps a downloaded frontend bundle that can take the place of the one embedded in the app,
 * tracking it through marker files under statePath. checkForUpdates builds candidate branch names
 * from the embedded branch and asks the API for the latest commit. If that commit differs from the
 * current one, downloadFrontend writes a bundle and its commit into the pending files.
 * installPendingFrontendUpdate then moves both pending files onto the installed ones, which
 * getUpdatedFrontendDataSource opens as a database. Every user-facing step goes through feedback,
 * which either logs or shows an alert depending on the silent flag.
 */
package com.talvanix.common.features.frontend

import com.talvanix.common.app.Environment
import com.talvanix.common.data.DataSource
import com.talvanix.common.data.DatabaseFileDataSource
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.os.AlertManager
import com.talvanix.common.os.FileManager
import com.talvanix.common.os.NetworkManager
import com.talvanix.common.os.WebviewManager
import com.talvanix.common.utils.logger
import com.talvanix.common.utils.Version
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

class FrontendUpdaterService(
    private val debug: Boolean,
    private val appVersion: Version,
    private val statePath: String,
    private val bundlePath: String,
    private val legacyCore: LegacyCore,
    private val api: FrontendUpdaterApi?,
    private val environment: Environment,
    private val fileManager: FileManager,
    private val alertManager: AlertManager,
    private val networkManager: NetworkManager,
    private val webviewManager: WebviewManager
) {

    /**
     * Reads the embedded version file once, on first use, and turns each line of the form
     * key=value into a map entry. A line that does not split into exactly two parts on "=" is
     * dropped, including blank lines and values that contain "=". A missing file gives an empty
     * map, and with a duplicated key the later line wins.
     */
    private val embeddedFrontendSettings: Map<String, String> by lazy {
        val settingsFilePath = fileManager.addPathComponent(
            path = bundlePath,
            component = EMBEDDED_FRONTEND_VERSION_FILENAME
        )

        fileManager.read(path = settingsFilePath)?.decodeToString().orEmpty()
            .split("\n")
            .mapNotNull {
                val parts = it.split("=")
                if (parts.size == 2) {
                    Pair(parts[0], parts[1])
                } else {
                    null
                }
            }
            .toMap()
    }

    /**
     * Empty when the file or the key is absent; an empty branch makes getFrontendBranchNames
     * return no names, so automatic checks are refused.
     */
    val embeddedFrontendCommit by lazy { embeddedFrontendSettings["commit"].orEmpty() }

    val embeddedFrontendBranch by lazy { embeddedFrontendSettings["branch"].orEmpty() }

    /**
     * Needs an API and either a debug build or a non-Prod environment; it is evaluated once and
     * gates both installing and serving an updated frontend.
     */
    val allowCustomFrontends: Boolean by lazy {
        (debug || environment != Environment.Prod) && api != null
    }

    /**
     * These path properties are rebuilt from statePath on each access; nothing caches them.
     */
    private val pendingFrontendUpdatePath: String
        get() {
            return fileManager.addPathComponent(
                path = statePath,
                component = FRONTEND_UPDATE_PENDING_PATH
            )
        }

    private val pendingFrontendUpdateCommitPath: String
        get() {
            return fileManager.addPathComponent(
                path = statePath,
                component = FRONTEND_UPDATE_PENDING_COMMIT_PATH
            )
        }

    private val installedFrontendUpdatePath: String
        get() {
            return fileManager.addPathComponent(
                path = statePath,
                component = FRONTEND_UPDATE_INSTALLED_PATH
            )
        }

    private val installedFrontendUpdateCommitPath: String
        get() {
            return fileManager.addPathComponent(
                path = statePath,
                component = FRONTEND_UPDATE_INSTALLED_COMMIT_PATH
            )
        }

    /**
     * Only the presence of this file matters: when it exists, auto updates count as disabled, and
     * its contents are never read.
     */
    private val autoUpdatesLockPath: String
        get() {
            return fileManager.addPathComponent(
                path = statePath,
                component = FRONTEND_AUTO_UPDATE_DISABLED_PATH
            )
        }

    private val installedFrontendUpdateCommit: String
        get() = readCommitFromPath(path = installedFrontendUpdateCommitPath)

    /**
     * Read from disk on each access. It is the installed commit when that file holds text,
     * otherwise the embedded commit, so removing the installed commit file reverts the value to
     * the embedded one.
     */
    val currentFrontendCommit: String
        get() {
            return installedFrontendUpdateCommit.ifEmpty {
                embeddedFrontendCommit
            }
        }

    /**
     * Returns true only when the custom frontend is allowed, both pending files exist and both
     * moves succeed; any other case returns false without reloading.
     */
    fun installPendingFrontendUpdate(
        reloadFrontend: Boolean = true
    ): Boolean {
        if (!allowCustomFrontends) {
            return false
        }

        val pendingFrontendExists = fileManager.fileExists(path = pendingFrontendUpdatePath)
        val pendingFrontendCommitExists =
            fileManager.fileExists(path = pendingFrontendUpdateCommitPath)

        // A bundle without its commit file, or the reverse, is discarded so that a later download
        // starts from an empty pending state.
        if (!pendingFrontendExists || !pendingFrontendCommitExists) {
            if (pendingFrontendExists) {
                fileManager.removeFile(path = pendingFrontendUpdatePath)
            }

            if (pendingFrontendCommitExists) {
                fileManager.removeFile(path = pendingFrontendUpdateCommitPath)
            }

            return false
        }

        if (!fileManager.moveFile(
                sourcePath = pendingFrontendUpdatePath,
                targetPath = installedFrontendUpdatePath
            ) ||
            !fileManager.moveFile(
                sourcePath = pendingFrontendUpdateCommitPath,
                targetPath = installedFrontendUpdateCommitPath
            )
        ) {
            return false
        }

        if (reloadFrontend) {
            webviewManager.openPath(path = legacyCore.homepagePath)
        }

        // The commit in this message is read back from the installed commit file that was just
        // moved into place.
        feedback(silent = false) { "Frontend update installed ($installedFrontendUpdateCommit)." }

        return true
    }

    /**
     * Checks the bundle first and returns true as soon as one pending file has been removed. It
     * returns false when neither file existed or a removal failed.
     */
    fun cancelPendingFrontendUpdate(silent: Boolean): Boolean {
        if (fileManager.fileExists(path = pendingFrontendUpdatePath) &&
            fileManager.removeFile(path = pendingFrontendUpdatePath)
        ) {
            feedback(silent = silent) { "Frontend update cancelled." }

            return true
        }

        if (fileManager.fileExists(path = pendingFrontendUpdateCommitPath) &&
            fileManager.removeFile(path = pendingFrontendUpdateCommitPath)
        ) {
            feedback(silent = silent) { "Frontend update cancelled." }

            return true
        }

        return false
    }

    /**
     * Drops any pending update first, and that step always shows its alert. It then removes the
     * installed bundle together with its commit file.
     */
    fun clearFrontendUpdates(reloadFrontendIfNeeded: Boolean = true) {
        cancelPendingFrontendUpdate(silent = false)

        if (fileManager.fileExists(path = installedFrontendUpdatePath)) {
            // If the bundle cannot be deleted, the method stops before touching the commit file,
            // so the recorded commit still matches the bundle left on disk.
            if (!fileManager.removeFile(path = installedFrontendUpdatePath)) {
                feedback(silent = false) { "Failed to delete frontend update." }
                return
            }

            if (fileManager.fileExists(path = installedFrontendUpdateCommitPath)) {
                fileManager.removeFile(path = installedFrontendUpdateCommitPath)
            }

            feedback(silent = false) {
                "Deleted frontend update.\nReloading from embedded frontend."
            }

            if (reloadFrontendIfNeeded) {
                webviewManager.openPath(path = legacyCore.homepagePath)
            }
        } else if (fileManager.fileExists(path = installedFrontendUpdateCommitPath)) {
            fileManager.removeFile(path = installedFrontendUpdateCommitPath)
        }
    }

    /**
     * For example, with an embedded branch of "develop" and an app patch of 2, the loop runs for
     * patches 2, 1 and 0, giving two hotfix names and one release name, and then "develop" is
     * appended, four names in all. With patch 99 only "develop" is returned. Any other branch
     * name, such as a feature branch, yields an empty list.
     */
    private fun getFrontendBranchNames(): List<String> {
        if (embeddedFrontendBranch.isEmpty()) {
            return emptyList()
        }

        val branches = mutableListOf<String>()

        if (embeddedFrontendBranch.startsWith("release/") ||
            embeddedFrontendBranch.startsWith("hotfix/")
        ) {
            // Only verify current branch
            branches.add(embeddedFrontendBranch)
        } else if (embeddedFrontendBranch == "develop") {
            // Development builds only check the develop branch itself
            if (appVersion.patch != DEVELOPMENT_BRANCH_PATCH_NUMBER) {
                // From the app's patch down to 0, newest first. Patch 0 maps to a "release/"
                // branch named by major and minor, any other patch to a "hotfix/" branch that
                // also names the patch, as the "ui update <version>" command names them.
                for (patch in appVersion.patch downTo 0) {
                    val interfaceVersion = Version(
                        major = appVersion.major,
                        minor = appVersion.minor,
                        patch = patch
                    ).toString(
                        separator = ".",
                        zeroPadMinor = true,
                        zeroPadPatch = false,
                        omitPatchWhenZero = true
                    )

                    branches.add("${if (patch == 0) "release" else "hotfix"}/$interfaceVersion")
                }
            }

            branches.add(embeddedFrontendBranch)
        }

        return branches
    }

    /**
     * Tries the branches in order. A failed request moves on to the next branch. The first request
     * that succeeds decides the result: a non-empty commit becomes Right, while an empty commit
     * returns Left without trying the remaining branches.
     */
    private suspend fun getLatestCommitForBranchNames(
        silent: Boolean,
        branchNames: List<String>
    ): Either<String, BranchCommit> {
        // Copying the property into a local gives a non-null value for the calls in the loop
        // below.
        val api = this.api ?: return Left("API is not available")

        for (branch in branchNames) {
            // Connectivity is checked before every request, so going offline midway stops the
            // search rather than skipping branches.
            if (!networkManager.isOnline) {
                feedback(silent = silent) {
                    "Your device is offline. Please ensure you're online and try again."
                }

                return Left("API is not available")
            }

            val either = api.getLatestCommit(branch = branch)
            if (either.isRight) {
                val commit = either.get()

                if (commit.isNotEmpty()) {
                    return Right(BranchCommit(branch = branch, commit = commit))
                } else {
                    return Left("Commit was empty")
                }
            }
        }

        return Left("API is not available")
    }

    /**
     * Download status stays in the log, while errors follow the caller's silent flag. On success
     * the update is either installed with a reload or announced for the next restart, and that
     * notice is always shown.
     */
    private suspend fun downloadUpdates(
        branchCommit: BranchCommit,
        silent: Boolean,
        installUpdates: Boolean
    ) {
        val either = downloadFrontend(
            commit = branchCommit.commit,
            silentStatus = true,
            silentErrors = silent
        )

        if (either.isRight) {
            if (installUpdates) {
                installPendingFrontendUpdate(reloadFrontend = true)
            } else {
                feedback(silent = false) {
                    "A new frontend version ($branchCommit) will be installed when you restart the app."
                }
            }
        }
    }

    /**
     * Runs a full check: it derives branch names, finds the newest commit among them and compares
     * it with the current commit. It then downloads, and optionally installs, or only reports,
     * depending on allowDownload and installUpdates.
     */
    suspend fun checkForUpdates(
        silent: Boolean,
        allowDownload: Boolean,
        installUpdates: Boolean
    ) {
        // Captured before the network calls so the comparison uses the commit that was current
        // when the check began.
        val currentFrontendCommit = currentFrontendCommit
        val branchNames = getFrontendBranchNames()

        if (branchNames.isEmpty()) {
            feedback(silent = silent) {
                "The frontend on this build cannot be automatically updated. " +
                        "Please pick a specific branch or commit to update to instead."
            }

            return
        }

        val either = getLatestCommitForBranchNames(
            silent = silent,
            branchNames = branchNames
        )

        if (either is Left) {
            feedback(silent = silent) { "Failed to check for frontend updates. Please try again later." }
        } else if (either is Right) {
            val branchCommit = either.value
            // Commits are compared as plain strings, so any difference, including an older commit
            // on a branch, counts as an update.
            if (branchCommit.commit != currentFrontendCommit) {
                if (allowDownload) {
                    feedback(silent = silent) { "Downloading the latest frontend version ($branchCommit)..." }

                    downloadUpdates(
                        branchCommit = branchCommit,
                        silent = silent,
                        installUpdates = installUpdates
                    )
                } else {
                    // Shown even when silent is true, so a background check still tells the user
                    // about an available version.
                    feedback(silent = false) {
                        "There is a new frontend version available ($branchCommit)."
                    }
                }
            } else {
                feedback(silent = silent) {
                    "There are no frontend updates available (@${branchCommit.branch})."
                }
            }
        }
    }

    /**
     * Both paths are captured once at the start. The API writes the bundle to the pending path,
     * and the commit is written only after that download succeeds. If writing the commit fails,
     * both pending files are removed and an empty Left is returned, so
     * installPendingFrontendUpdate never finds a bundle without its commit.
     */
    suspend fun downloadFrontend(
        commit: String,
        silentStatus: Boolean,
        silentErrors: Boolean
    ): Either<String, Unit> {
        val pendingFrontendUpdatePath = pendingFrontendUpdatePath
        val pendingFrontendUpdateCommitPath = pendingFrontendUpdateCommitPath

        feedback(silent = silentStatus) { "Getting frontend for commit: $commit" }

        // The status message above is sent even when there is no API and this early return
        // follows.
        val api = this.api ?: return Left("API is not available")

        val downloadEither = api.downloadFrontend(
            commit = commit,
            destinationPath = pendingFrontendUpdatePath,
            silentStatus = silentStatus,
            silentErrors = silentErrors
        ) { silent, message ->
            feedback(silent = silent, message = message)
        }

        if (downloadEither is Left) {
            return Left(downloadEither.value)
        }

        return if (writeCommitToPath(commit = commit, path = pendingFrontendUpdateCommitPath)) {
            Right(Unit)
        } else {
            fileManager.removeFile(path = pendingFrontendUpdatePath)
            fileManager.removeFile(path = pendingFrontendUpdateCommitPath)

            Left("")
        }
    }

    /**
     * Resolves the latest commit of one named branch, with the lookup kept silent. It returns Left
     * without downloading when the branch is empty, the lookup fails or that commit is already the
     * current one.
     */
    suspend fun downloadFrontend(
        branch: String,
        silent: Boolean
    ): Either<String, Unit> {
        if (branch.isEmpty()) {
            feedback(silent = silent, message = "Frontend branch must not be empty.")

            return Left("Frontend branch was empty")
        }

        val either = getLatestCommitForBranchNames(silent = true, branchNames = listOf(branch))
        if (either is Left) {
            feedback(silent = silent, message = "Failed to find the latest commit for this branch.")

            return Left(either.value)
        }

        val branchCommit = either.get()

        if (branchCommit.commit == currentFrontendCommit) {
            feedback(silent = silent) {
                "There are no frontend updates available on branch $branch."
            }

            return Left("No updates available")
        }

        feedback(silent = silent) { "Downloading new frontend version ($branchCommit)..." }

        return downloadFrontend(
            commit = branchCommit.commit,
            silentStatus = true,
            silentErrors = silent
        )
    }

    /**
     * Idempotent: it only creates or removes the lock when its state has to change, and it writes
     * an empty file as the lock.
     */
    fun setAutoUpdateState(enabled: Boolean) {
        val lockExists = fileManager.fileExists(path = autoUpdatesLockPath)
        if (enabled && lockExists) {
            fileManager.removeFile(path = autoUpdatesLockPath)
        } else if (!enabled && !lockExists) {
            fileManager.write(path = autoUpdatesLockPath, data = byteArrayOf())
        }
    }

    /**
     * With no lock file present this returns true, matching AUTO_UPDATE_DEFAULT_STATE.
     */
    fun isAutoUpdateEnabled(): Boolean {
        return !fileManager.fileExists(path = autoUpdatesLockPath)
    }

    /**
     * Returns null when custom frontends are not allowed or no bundle has been installed.
     * Otherwise the installed bundle is opened as a database file through the legacy core's
     * database manager.
     */
    fun getUpdatedFrontendDataSource(): DataSource? {
        if (!allowCustomFrontends) {
            return null
        }

        return if (fileManager.fileExists(path = installedFrontendUpdatePath)) {
            DatabaseFileDataSource(
                dbManager = legacyCore.databaseManager,
                path = installedFrontendUpdatePath
            )
        } else {
            null
        }
    }

    /**
     * Returns the whole file decoded as UTF-8 with no trimming, or an empty string when the file
     * is missing or read returns null.
     */
    fun readCommitFromPath(path: String): String {
        return if (fileManager.fileExists(path = path)) {
            val commitData = fileManager.read(path = path)

            commitData?.decodeToString().orEmpty()
        } else {
            ""
        }
    }

    /**
     * Deletes any existing file before writing, and returns false when either the removal or the
     * write fails.
     */
    private fun writeCommitToPath(commit: String, path: String): Boolean {
        if (fileManager.fileExists(path = path)) {
            if (!fileManager.removeFile(path = path)) {
                return false
            }
        }

        return fileManager.write(
            path = path,
            data = commit.encodeToByteArray()
        )
    }

    /**
     * Silent messages go to the debug log, while all others appear in an alert titled "Frontend
     * Updater".
     */
    private fun feedback(silent: Boolean, message: String) {
        if (silent) {
            logger.d { message }
        } else {
            alertManager.showMessage(
                title = "Frontend Updater",
                message = message
            )
        }
    }

    /**
     * The lambda is passed to the logger unevaluated, so in silent mode the message is built only
     * if the logger asks for it.
     */
    private fun feedback(silent: Boolean, message: () -> String) {
        if (silent) {
            logger.d(message)
        } else {
            alertManager.showMessage(
                title = "Frontend Updater",
                message = message()
            )
        }
    }

    /**
     * Its toString renders as commit@branch, for example "abc123@develop", which is the form that
     * appears in user messages.
     */
    private data class BranchCommit(
        val branch: String,
        val commit: String
    ) {
        override fun toString(): String {
            return "$commit@$branch"
        }
    }

    companion object {
        /**
         * An app patch equal to this value makes a develop build check only the develop branch.
         */
        private const val DEVELOPMENT_BRANCH_PATCH_NUMBER = 99

        private const val EMBEDDED_FRONTEND_VERSION_FILENAME = "frontend_version.txt"

        /**
         * These file names are joined onto statePath; each commit file sits beside its bundle
         * under the same name plus ".commit".
         */
        private const val FRONTEND_UPDATE_PENDING_PATH = "ui.update.db"
        private const val FRONTEND_UPDATE_PENDING_COMMIT_PATH = "ui.update.db.commit"
        private const val FRONTEND_UPDATE_INSTALLED_PATH = "ui.db"
        private const val FRONTEND_UPDATE_INSTALLED_COMMIT_PATH = "ui.db.commit"
        private const val FRONTEND_AUTO_UPDATE_DISABLED_PATH = "ui.auto-updates.lock"

        /**
         * Public default for auto updates, matching the state in which no lock file exists.
         */
        const val AUTO_UPDATE_DEFAULT_STATE = true
    }

}
