package com.belvetec.ang.ui.main

/** Selects the imported Skiki group and, if the selected server is not in it, selects the group's first server. */
internal fun MainViewModel.selectSkikiGroup(group: String) {
    dataSource.setSelectedSubscriptionId(group)
    val guids = dataSource.getServerGuidList(group)
    // Keeps the current server if the group has it; an empty group changes nothing.
    if (dataSource.selectServer !in guids) guids.firstOrNull()?.let { dataSource.selectServer = it }
}
