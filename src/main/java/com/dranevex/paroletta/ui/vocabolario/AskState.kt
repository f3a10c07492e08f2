/*
 * Names the stages of a retest request; requestRetest sets Sent or Failed.
 */
package com.dranevex.paroletta.ui.vocabolario

enum class AskState { Idle, Sending, Sent, Failed }
