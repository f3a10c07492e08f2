package com.dranevex.paroletta.services

import com.dranevex.paroletta.models.VocabAnswer
import com.dranevex.paroletta.models.VocabClaim
import com.dranevex.paroletta.models.VocabConfig
import com.dranevex.paroletta.models.VocabDeal
import com.dranevex.paroletta.models.VocabResult

/**
 * API usata dal modulo Vocabolario: il flusso sessione (claim/deal/finish),
 * la configurazione e la richiesta di retest. Interfaccia separata per
 * rendere i motori testabili iniettando un fake.
 */
interface VocabolarioApi {
    fun learnerId(): String
    suspend fun claim(): VocabClaim?
    /**
     * Default null; Kotlin overrides cannot redeclare defaults, so every implementation inherits
     * it.
     */
    suspend fun deal(sessionId: String? = null): VocabDeal
    suspend fun finish(sessionId: String, answers: List<VocabAnswer>, entrySource: String?): VocabResult
    suspend fun config(): VocabConfig
    suspend fun requestRetest(email: String)
}
