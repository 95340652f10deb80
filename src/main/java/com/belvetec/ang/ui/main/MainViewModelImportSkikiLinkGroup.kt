package com.belvetec.ang.ui.main

/** Imports the Skiki link of [action] and returns its group. */
internal fun MainViewModel.resolveSkikiGroup(action: MainAction.ImportSkikiLink): String = dataSource.importSkikiLink(action.value, action.activation)
