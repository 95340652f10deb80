package com.belvetec.ang.ui.main

/** Records Skiki consent if [action] accepts it, and returns the current consent. */
internal fun MainViewModel.acceptSkikiConsentIfNeeded(action: MainAction): Boolean {
    if (action == MainAction.AcceptSkikiConsent) dataSource.acceptSkikiConsent()
    // Read after any acceptance, so the result reflects it.
    return dataSource.getSkikiConsent()
}
