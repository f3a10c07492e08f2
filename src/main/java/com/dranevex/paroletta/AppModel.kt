/*
 * Builds every app service once, in an order where later services take earlier ones: the state
 * store feeds settings, subscription and domanda, and domanda feeds vocabolario. It then runs the
 * key migrations and seeds a default level before analytics learns the level and learner. The
 * public methods change settings, schedule or cancel the reminder, and report each change to
 * analytics. Network work such as the data refresh and the level sync is launched on the shared
 * scope. Reporting an app open consumes the pending entry fields, so they describe only the next
 * open.
 */
package com.dranevex.paroletta

import android.content.Context
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.categorieAvailable
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.AndroidAlarmClient
import com.dranevex.paroletta.services.AssetSnapshotSource
import com.dranevex.paroletta.services.DataRefreshService
import com.dranevex.paroletta.services.DayTracker
import com.dranevex.paroletta.services.DomandaService
import com.dranevex.paroletta.services.FileDataStore
import com.dranevex.paroletta.services.NotificationScheduler
import com.dranevex.paroletta.services.PostHogAnalytics
import com.dranevex.paroletta.services.PreferencesStateStore
import com.dranevex.paroletta.services.SettingsStore
import com.dranevex.paroletta.services.SharedKeyMigration
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.SubscriptionService
import com.dranevex.paroletta.services.SubscriptionStatus
import com.dranevex.paroletta.services.VocabolarioService
import com.dranevex.paroletta.services.stateJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import java.time.LocalDate

/**
 * Single app-level container: owns the service graph, backed by files on disk.
 */
class AppModel(context: Context) {
    val dataStore: FileDataStore
    val stateStore: PreferencesStateStore
    val settings: SettingsStore
    val dayTracker: DayTracker
    val refreshService: DataRefreshService
    val notifications: NotificationScheduler
    val subscription: SubscriptionService
    val domanda: DomandaService
    val vocabolario: VocabolarioService
    var analytics: AnalyticsService
        private set

    /**
     * The SupervisorJob keeps one failing launched job from cancelling the scope or its other
     * jobs. Dispatchers.Main.immediate starts the job at once when the caller is already on the
     * main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Entry source and share reference reported with the next app-open event. */
    var pendingEntrySource: String? = null
    var pendingShareRef: String? = null
    var pendingVocabolario: Boolean = false

    /**
     * Only the application context is kept, because this object lives as long as the process.
     */
    private val context = context.applicationContext

    init {
        val root = FileDataStore.defaultInstallRoot(this.context)
        dataStore = FileDataStore(AssetSnapshotSource(this.context), root)
        stateStore = PreferencesStateStore(this.context)
        settings = SettingsStore(stateStore)
        dayTracker = DayTracker()
        // The system property paroletta.server points the four backends at another base URL (a
        // stand-in on this machine); without it each service keeps its own default.
        val server: String? = System.getProperty("paroletta.server")
        refreshService = server?.let { DataRefreshService(it, store = dataStore, installRoot = root, stateStore = stateStore) }
            ?: DataRefreshService(store = dataStore, installRoot = root, stateStore = stateStore)
        notifications = NotificationScheduler(AndroidAlarmClient(this.context))
        subscription = server?.let { SubscriptionService(it, store = stateStore) } ?: SubscriptionService(store = stateStore)
        domanda = server?.let { DomandaService(it, store = stateStore) } ?: DomandaService(store = stateStore)
        vocabolario = server?.let { VocabolarioService(it, domanda = domanda) } ?: VocabolarioService(domanda = domanda)
        analytics = PostHogAnalytics(this.context)

        // The migrations run before the default level is written, so they see the stored level,
        // which is null on a first install.
        SharedKeyMigration.run(stateStore, settings.level)
        SharedKeyMigration.seedSharedStreak(stateStore)
        if (settings.level == null) settings.update { it.copy(level = "A2") }
        // The "A2" fallback only matters if the update above left the level null.
        analytics.setLevel(settings.level ?: "A2")
        analytics.setLearner(domanda.learnerId())
    }

    /** Reports the app open (consuming the pending entry source) and refreshes data if due. */
    fun appForegrounded() {
        // Refreshing first makes the event carry the current day, not the one from the last open.
        dayTracker.refresh()
        // A null entry source is reported as "direct". The flag is true when the reminder is on or
        // a subscription token exists; "== true" treats an unset reminder as off.
        analytics.capture(
            AnalyticsEvent.AppOpened(
                pendingEntrySource ?: "direct",
                dayTracker.day,
                settings.settings.reminderEnabled == true || subscription.token != null,
                dataStore.dataVersion(),
                pendingShareRef,
            )
        )
        // Clearing after the capture means a later foreground with no new entry reports "direct"
        // and no share reference.
        pendingEntrySource = null
        pendingShareRef = null
        scope.launch { refreshService.refreshIfDue() }
    }

    fun identifySubscriber(status: SubscriptionStatus?, email: String? = null) {
        // Without a status or sid, identify is never called.
        val sid = status?.sid ?: return
        val properties = mutableMapOf("level" to status.level)
        if (email != null) properties["email"] = email
        analytics.identify(sid, properties)
    }

    /** True when the Categorie board+grid exist and Categorie is on today's schedule. */
    fun categorieAvailable(today: LocalDate): Boolean {
        // Any failure reading the schedule or the grids counts as unavailable instead of
        // propagating. The grids are read only after the date check passes for today.
        val schedule = try {
            dataStore.categorieSchedule()
        } catch (e: Exception) {
            return false
        }
        if (!Palestra.categorieAvailable(today, schedule.epoch)) return false
        return try {
            dataStore.categorieGrids().grids.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    fun selectLevel(level: String) {
        val previous = settings.level
        // Picking the current level again does nothing: no event, no write and no sync.
        if (previous == level) return
        // The last argument is true only on the first ever selection, when no level was stored.
        analytics.capture(AnalyticsEvent.LevelSelected(previous, level, previous == null))
        settings.update { it.copy(level = level) }
        analytics.setLevel(level)
        // Push the new level to the subscription (fire-and-forget).
        scope.launch { subscription.syncLevel(level) }
    }

    fun setGloss(pref: Boolean?) {
        settings.update { it.copy(gloss = pref) }
        // A null preference means automatic and is logged as "auto".
        analytics.capture(AnalyticsEvent.SettingChanged("gloss", pref?.toString() ?: "auto"))
    }

    /** Schedule or cancel the reminder. */
    fun setReminder(enabled: Boolean, hour: Int, minute: Int) {
        if (enabled) {
            // The scheduler's result becomes reminderEnabled, so a refused schedule stores false
            // but still keeps the chosen time. For example, 7 and 5 log "07:05" when scheduling
            // succeeds, else "denied".
            val ok = notifications.scheduleDaily(hour, minute)
            settings.update { it.copy(reminderEnabled = ok, reminderHour = hour, reminderMinute = minute) }
            analytics.capture(
                AnalyticsEvent.SettingChanged("reminder", if (ok) "%02d:%02d".format(hour, minute) else "denied")
            )
        } else {
            notifications.cancel()
            // Turning the reminder off keeps the stored hour and minute.
            settings.update { it.copy(reminderEnabled = false) }
            analytics.capture(AnalyticsEvent.SettingChanged("reminder", "off"))
        }
    }

    fun markHowToSeen() {
        stateStore.saveRaw(StateKey.seenHowTo, stateJson.encodeToString(Boolean.serializer(), true))
    }

    val howToSeen: Boolean
        get() = stateStore.loadRaw(StateKey.seenHowTo)?.let {
            try {
                stateJson.decodeFromString(Boolean.serializer(), it)
            } catch (e: Exception) {
                null
            }
        } == true
}
