/*
 * Decides whether a precondition holds for a history of logged events. match checks the exclude
 * group first and then the include group. Each group joins its event rules with AND or OR. Each
 * rule counts the logged events whose name matches and whose parameters pass the rule's
 * conditions, then compares that count with the rule's threshold.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition
import com.minevel.aiqua.sdk.inapp.ConditionMatcher
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject

internal class PreconditionMatcher(
    private val precondition: Precondition,
    private val conditionMatcher: ConditionMatcher
) {
    fun match(loggedEvents: Array<LoggedEvent>): Boolean {
        // A group with no events is skipped rather than evaluated, so a precondition with no
        // include or exclude events matches any history, including an empty one.
        if (precondition.excludes.events.isNotEmpty()) {
            if (matchAdditionalCondition(precondition.excludes, loggedEvents)) {
                return false
            }
        }

        if (precondition.includes.events.isNotEmpty()) {
            if (!matchAdditionalCondition(precondition.includes, loggedEvents)) {
                return false
            }
        }

        return true
    }

    private fun matchAdditionalCondition(
        conditions: AdditionalCondition,
        loggedEvents: Array<LoggedEvent>
    ): Boolean {
        // OR stops at the first rule that matches, and AND stops at the first rule that fails.
        return when (conditions.operator) {
            PreconditionOperator.OR -> {
                conditions.events.any { matchEvent(it, loggedEvents) }
            }

            PreconditionOperator.AND -> {
                conditions.events.all { matchEvent(it, loggedEvents) }
            }
        }
    }

    private fun matchEvent(
        precondition: PreconditionEvent,
        loggedEvents: Array<LoggedEvent>
    ): Boolean {
        // Example: eventName "purchase", count 2, GREATER_THAN_OR_EQUAL; three logged purchase
        // events whose parameters pass give a count of 3, so the rule matches.
        val count =
            loggedEvents.filter { loggedEvent ->
                loggedEvent.name == precondition.eventName && matchCondition(
                    loggedEvent.parameters, precondition.conditions, precondition.operator
                )
            }.size

        return when (precondition.countOperator) {
            PreconditionCountOperator.EQUAL -> {
                count == precondition.count
            }

            PreconditionCountOperator.NOT_EQUAL -> {
                count != precondition.count
            }

            PreconditionCountOperator.GREATER_THAN -> {
                count > precondition.count
            }

            PreconditionCountOperator.LESS_THAN -> {
                count < precondition.count
            }

            PreconditionCountOperator.GREATER_THAN_OR_EQUAL -> {
                count >= precondition.count
            }

            PreconditionCountOperator.LESS_THAN_OR_EQUAL -> {
                count <= precondition.count
            }
        }
    }

    private fun matchCondition(
        parameter: JSONObject?,
        conditions: List<Condition>,
        operator: PreconditionOperator
    ): Boolean {
        // A rule without conditions matches by name alone, even when the logged event has no
        // parameters; a rule with conditions never matches an event whose parameters are missing.
        if (conditions.isEmpty()) {
            return true
        }

        if (parameter == null) {
            return false
        }

        return when (operator) {
            PreconditionOperator.OR -> {
                conditions.any { conditionMatcher.match(it, parameter) }
            }

            PreconditionOperator.AND -> {
                conditions.all { conditionMatcher.match(it, parameter) }
            }
        }
    }
}
