package com.dranevex.paroletta.services

/** The puzzle data could not be fetched or loaded. */
class DataStoreException(message: String) : Exception(message)
