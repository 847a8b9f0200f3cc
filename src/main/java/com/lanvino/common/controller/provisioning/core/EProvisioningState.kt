/*
 * The three log-in states that Provisioning moves between and reports.
 */
package com.lanvino.common.controller.provisioning.core

enum class EProvisioningState { LoggedOut, InProgress, LoggedIn }
