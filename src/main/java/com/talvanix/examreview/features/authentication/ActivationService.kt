/*
 * Finds the activated student by reading the first stored student row and checking it with the
 * license service. The result is cached, including the case where no student is activated, until
 * clearCachedStudent resets it. After a reset, the next lookup reloads.
 */
package com.talvanix.examreview.features.authentication

import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.authentication.model.StudentRow
import com.talvanix.examreview.features.authentication.service.Student
import com.talvanix.examreview.features.license.LicenseService
import it.czerwinski.kotlin.util.Either
import java.util.concurrent.atomic.AtomicReference

class ActivationService(
    private val studentDao: StudentDao,
    private val licenseService: LicenseService,
) {
    /**
     * The cache has three states: null means nothing is cached, Left(Unit) means a load found no
     * activated student, and Right holds the student. The first access already runs a load.
     */
    private val cachedStudent: AtomicReference<Either<Unit, Student>?> by lazy {
        val student = loadActivatedStudent()
        AtomicReference(student?.let { it.right() } ?: Unit.left())
    }


    private fun loadActivatedStudent(): Student? {
        // Only the first row counts, and an empty table yields null.
        return studentDao.getAll().firstOrNull()
            ?.let { getActivatedStudentByStudentRow(it) }
    }

    private fun getActivatedStudentByStudentRow(student: StudentRow): Student? {
        return licenseService.getUserActivationByStudent(student)
            .getOrNull()
            ?.let { Student(it.activationCode, it.userLicense) }
    }

    fun clearCachedStudent() {
        cachedStudent.set(null)
    }

    fun getActivatedStudent(): Student? {
        // Null only appears after clearCachedStudent. The reload also stores Left, so a missing
        // activation is not retried until the next clear.
        return (cachedStudent.get() ?: run {
            val either: Either<Unit, Student> = loadActivatedStudent()
                ?.let { it.right() }
                ?: Unit.left()
            either.also { cachedStudent.set(it) }
        }).getOrNull()
    }

    fun isValid() = getActivatedStudent() != null
}
