/*
 * Possible values for the update state's stage field, which defaults to Idle.
 */
package com.belvetec.ang.ui.checkupdate

enum class UpdateStage { Idle, Checking, Available, Downloading, Ready, Verifying, Latest, Failed }
