package com.lanvino.common.controller.accounts.core.registration

/** The registration state of an account, or of one of its channels. */
enum class ERegistrationState { Unregistered, Registering, Registered, Unregistering, RegistrationFailed }
