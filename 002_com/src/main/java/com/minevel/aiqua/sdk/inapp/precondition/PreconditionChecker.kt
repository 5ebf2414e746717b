/*
 * Decides whether an array of logged events satisfies a Precondition. matches checks the excludes
 * group first and rejects on a hit, then lets the includes group decide. checkConditions combines
 * the per-event results with the group's AND or OR, checkEvent counts logged events that have the
 * right name and matching parameters, and checkParameter applies an event's Condition2 list
 * through the ConditionEvaluator.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition2
import com.minevel.aiqua.sdk.inapp.ConditionEvaluator
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject

internal class PreconditionChecker(
        private val precondition: Precondition,
        private val conditionMatcher: ConditionEvaluator) {

    private fun checkParameter(parameter: JSONObject?, conditions: List<Condition2>, operator: LogicalOperator): Boolean {
        // With no conditions, every logged event with the right name counts, even one without
        // parameters.
        if (conditions.isEmpty()) {
            return true
        }
        // Once conditions exist, an event without parameters can never match.
        if (parameter == null) {
            return false
        }
        return when(operator) {
            LogicalOperator.OR ->
                conditions.any { condition -> conditionMatcher.evaluate(condition, parameter) }
            LogicalOperator.AND ->
                conditions.all { condition -> conditionMatcher.evaluate(condition, parameter) }
        }
    }

    private fun checkConditions(conditions: AdditionalCondition, loggedEvents: Array<LoggedEvent>): Boolean {
        return when(conditions.operator) {
            LogicalOperator.OR ->
                conditions.events.any { event -> checkEvent(event, loggedEvents) }
            LogicalOperator.AND ->
                conditions.events.all { event -> checkEvent(event,  loggedEvents) }
        }
    }

    private fun checkEvent(precondition: PreconditionEvent, loggedEvents: Array<LoggedEvent>): Boolean {
        var count = 0
        loggedEvents.forEach { loggedEvent ->
            if (loggedEvent.name == precondition.eventName &&
                    checkParameter(loggedEvent.parameters, precondition.conditions, precondition.operator)) {
                count ++
            }
        }
        // Example: three matching events against count 2 with GREATER_THAN gives 3 > 2, true; with
        // EQUAL the same data gives false.
        return when(precondition.countOperator) {
            CountOperator.EQUAL -> count == precondition.count
            CountOperator.NOT_EQUAL -> count != precondition.count
            CountOperator.GREATER_THAN -> count > precondition.count
            CountOperator.LESS_THAN -> count < precondition.count
            CountOperator.GREATER_THAN_OR_EQUAL -> count >= precondition.count
            CountOperator.LESS_THAN_OR_EQUAL -> count <= precondition.count
        }
    }

    fun matches(loggedEvents: Array<LoggedEvent>): Boolean {
        // Empty groups are skipped because any() over an empty list is false and all() is true.
        if (precondition.excludes.events.isNotEmpty()) {
            if (checkConditions(precondition.excludes, loggedEvents)) {
                return false
            }
        }
        if (precondition.includes.events.isNotEmpty()) {
            return checkConditions(precondition.includes, loggedEvents)
        }
        // Reached only when includes is empty and excludes did not match.
        return true
    }
}
