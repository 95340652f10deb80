package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.SkikiPromotion

/** Loads the Skiki promotion. */
internal fun MainViewModel.loadPromotion(): SkikiPromotion = dataSource.loadSkikiPromotion()
