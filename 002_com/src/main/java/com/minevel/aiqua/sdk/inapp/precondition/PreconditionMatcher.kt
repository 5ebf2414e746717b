/*
 * Decides whether a list of logged events satisfies a precondition made of an exclude group and an
 * include group. match checks the excludes first and then the includes, and each group joins its
 * event rules with OR or AND in matchAdditionalCondition. Each event rule counts the logged events
 * that have its name and whose parameters pass its conditions, using the injected
 * ConditionMatcher. It then compares that count with a target through the rule's count operator.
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

    /**
     * OR returns on the first satisfied event rule and AND on the first failing one. An empty rule
     * list gives false for OR and true for AND, and match sidesteps that by checking for emptiness
     * first.
     */
    private fun matchAdditionalCondition(conditions: AdditionalCondition, loggedEvents: Array<LoggedEvent>): Boolean {
        return when (conditions.operator) {
            PreconditionOperator.OR -> {
                for (precondition in conditions.events) {
                    if (matchEvent(precondition, loggedEvents)) {
                        return true
                    }
                }
                false
            }
            PreconditionOperator.AND -> {
                for (precondition in conditions.events) {
                    if (!matchEvent(precondition, loggedEvents)) {
                        return false
                    }
                }
                true
            }
        }
    }

    /**
     * Every matching log entry is counted, not just the first. For example, three "purchase"
     * entries of which two pass the conditions give a count of 2, so GREATER_THAN_OR_EQUAL with 2
     * matches while EQUAL with 3 does not.
     */
    private fun matchEvent(precondition: PreconditionEvent, loggedEvents: Array<LoggedEvent>): Boolean {
        var count = 0
        for (event in loggedEvents) {
            if (event.eventName == precondition.eventName) {
                if (matchCondition(event.parameter, precondition.conditions, precondition.operator)) {
                    count += 1
                }
            }
        }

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
            PreconditionCountOperator.GREATER_THAN_OR_EQUAL -> {
                count >= precondition.count
            }
            PreconditionCountOperator.LESS_THAN -> {
                count < precondition.count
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
        if (conditions.isEmpty()) {
            // Always return true if conditions is empty
            return true
        }

        // Once conditions exist, an event that has no parameters can never add to the count.
        if (parameter == null) {
            return false
        }

        return when (operator) {
            PreconditionOperator.OR -> {
                for (condition in conditions) {
                    if (conditionMatcher.match(condition, parameter)) {
                        return true
                    }
                }
                false
            }
            PreconditionOperator.AND -> {
                for (condition in conditions) {
                    if (!conditionMatcher.match(condition, parameter)) {
                        return false
                    }
                }
                true
            }
        }
    }

    fun match(loggedEvents: Array<LoggedEvent>): Boolean {
        // A satisfied exclude group rejects the whole precondition whatever the includes say.
        if (precondition.excludes.events.isNotEmpty()) {
            if (matchAdditionalCondition(precondition.excludes, loggedEvents)) {
                return false
            }
        }

        // Without include rules, anything not excluded matches, even an empty event log.
        return if (precondition.includes.events.isNotEmpty()) {
            matchAdditionalCondition(precondition.includes, loggedEvents)
        } else {
            true
        }
    }

}
