package com.dranevex.paroletta.services

/**
 * Analytics port: captures [AnalyticsEvent]s and tracks the learner identity and level.
 */
interface AnalyticsService {
    /**
     * Only AnalyticsEvent subclasses can be sent, so event names cannot be free-form.
     */
    fun capture(event: AnalyticsEvent)
    fun identify(distinctId: String, properties: Map<String, Any?>)
    fun setLearner(id: String)
    fun setLevel(level: String)
}
