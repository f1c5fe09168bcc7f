/*
 * Holds many tests by reusing PracticeTestResponse.Test, not its wrapper.
 */
package com.talvanix.examreview.features.practicetest.controller

data class PracticeTestsResponse(
	val tests: List<PracticeTestResponse.Test>
)
