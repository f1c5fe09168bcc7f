/*
 * Version packs major, minor and patch, each 0 to 255, into one Int with eight bits per component,
 * and that packed value drives equality, hashing, ordering and isAtLeast. from parses dotted
 * strings of two or three parts, and the toString overloads format with a chosen separator and
 * optional zero padding.
 */
package com.talvanix.common.utils

/** Versioning information, using MAJOR.MINOR.PATCH syntax. */
class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    constructor(major: Int, minor: Int) : this(major, minor, 0)

    /** The number, compressed into a single number for direct comparison. */
    private val versionNumber: Int = versionOf(major, minor, patch)

    private fun versionOf(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..MAX_COMPONENT_VALUE && minor in 0..MAX_COMPONENT_VALUE && patch in 0..MAX_COMPONENT_VALUE) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // The range check keeps each component inside its eight bits, so every version packs to a
        // distinct value ordered like its components; for example, 1.2.3 gives 65536 + 512 + 3 =
        // 66051.
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun toString(): String = "$major.$minor.$patch"

    /** Compact representation for UI, leaving out the patch component when it is zero. */
    fun toShortString() = toString(".", zeroPadMinor = false, zeroPadPatch = false, omitPatchWhenZero = true)

    override fun equals(other: Any?): Boolean = when (other) {
        !is Version -> false
        else -> versionNumber == other.versionNumber
    }

    override fun hashCode(): Int = versionNumber

    /**
     * Packed values stay below 2^24, so this subtraction cannot overflow.
     */
    override fun compareTo(other: Version): Int = versionNumber - other.versionNumber

    fun isAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean = versionNumber >= versionOf(major, minor, patch)

    fun toString(
        separator: String,
        zeroPadMinor: Boolean = false,
        zeroPadPatch: Boolean = false,
        omitPatchWhenZero: Boolean = false
    ): String {
        var representation = "${major}${separator}"
        // Padding applies only below 10, so 3 becomes "03" and 12 stays "12".
        representation += if (zeroPadMinor && minor < 10) minor.toString().padStart(2, '0') else minor
        if (!omitPatchWhenZero || patch != 0) {
            representation += separator
            representation += if (zeroPadPatch && patch < 10) patch.toString().padStart(2, '0') else patch
        }
        return representation
    }

    companion object {
        fun from(versionString: String): Version? {
            val pieces = versionString.split('.')
            return when (pieces.size) {
                // A non-numeric piece makes toInt throw instead of returning null, and an
                // out-of-range number fails the constructor's require.
                2 -> Version(pieces[0].toInt(), pieces[1].toInt())
                3 -> Version(pieces[0].toInt(), pieces[1].toInt(), pieces[2].toInt())
                else -> null
            }
        }

        private const val MAX_COMPONENT_VALUE = 255
    }
}
