package com.dranevex.paroletta.services

import android.content.Context
import com.dranevex.paroletta.BuildConfig
import com.posthog.PostHogInterface
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

/**
 * [AnalyticsService] on the posthog-android SDK. Events go out under the device's distinct id;
 * the learner and the level are registered once and ride along on every later event.
 */
class PostHogAnalytics(context: Context) : AnalyticsService {
    private val distinctId = DeviceIdentity.distinctId(context)
    private val posthog: PostHogInterface = PostHogAndroid.with(
        context,
        PostHogAndroidConfig(BuildConfig.POSTHOG_PROJECT_TOKEN, BuildConfig.POSTHOG_HOST),
    )

    override fun capture(event: AnalyticsEvent) {
        // The SDK takes no null values; a null property is left out.
        posthog.capture(event.name, distinctId, event.properties.filterValues { it != null }.mapValues { it.value!! })
    }

    override fun identify(distinctId: String, properties: Map<String, Any?>) {
        posthog.identify(distinctId, properties.filterValues { it != null }.mapValues { it.value!! })
    }

    override fun setLearner(id: String) = posthog.register("learner", id)

    override fun setLevel(level: String) = posthog.register("level", level)
}
