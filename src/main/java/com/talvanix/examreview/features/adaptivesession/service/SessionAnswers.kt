package com.talvanix.examreview.features.adaptivesession.service

import com.talvanix.examreview.features.producthierarchy.service.PHEssay
import com.talvanix.examreview.features.producthierarchy.service.PHQuestion
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTask
import com.talvanix.examreview.features.question.entity.QuestionGrade
import com.talvanix.examreview.features.simulation.entity.SimulationTaskNumber

// Represents the answers given by a user in a single Adaptive Session
data class SessionAnswers(val sessionUid: Long,
                          val essayAnswers: List<Essay>,
                          val mcqAnswers: List<Mcq>,
                          val simTaskAnswers: List<SimTask>)
{
    // A question and its corresponding answer for the MCQ block within this session
    data class Mcq (val question: PHQuestion?,
                    val questionNumber: Int,
                    val answer: Int,
                    val grade: QuestionGrade,
                    val timeSpentSecs: UShort)

    // The group question and the corresponding answers for the essay section within this session
    data class Essay(val essay: PHEssay?,
                     val essayNumber: Int,
                     val questionAnswers: List<String>,
                     val numCorrect: Int,
                     val numTotal: Int)

    // A simulation task and its answers within this session
    data class SimTask(val simTask: PHSimulationTask?,
                       val simTaskNumber: SimulationTaskNumber,
                       val answers: String?,
                       val numCorrect: Int,
                       val numIncorrect: Int,
                       val numTotal: Int,
                       val timeSpentSecs: UShort)
}
