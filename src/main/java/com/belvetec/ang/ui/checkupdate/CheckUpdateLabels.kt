/*
 * Holds composable label lambdas for update-related buttons, each a RowScope content block that
 * renders one localized string resource.
 */
package com.belvetec.ang.ui.checkupdate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

internal object CheckUpdateLabels {
    /**
     * Kept as vals so callers can pass them directly as RowScope content. stringResource only
     * resolves inside composition, so these must be invoked there.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    val installUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.skiki_install_update))
    }

    val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.update_now))
    }

    val checkForUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.update_check_for_update))
    }
}
