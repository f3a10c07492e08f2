package com.dranevex.paroletta.services

/** The analytics the view models default to: it sends nothing. */
class NoopAnalytics : AnalyticsService {
    override fun capture(event: AnalyticsEvent) {}
    override fun identify(distinctId: String, properties: Map<String, Any?>) {}
    override fun setLearner(id: String) {}
    override fun setLevel(level: String) {}
}
