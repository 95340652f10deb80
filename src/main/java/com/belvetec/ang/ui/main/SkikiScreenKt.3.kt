package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Card with the mascot, the power button and the selected server's name. It reads mainState.value,
 * so it recomposes whenever the running state changes.
 */
@Composable
private fun LazyItemScope.SkikiServerItem(
    item: ServerRowUiModel?,
    mainState: State<MainUiState>,
    loading: Boolean,
    runButtonLock: MutableState<Boolean>,
    requestActivity: (MutableState<Boolean>) -> Unit,
) {
    // Clip comes before background so the gradient gets the 24dp corners. The border repeats the
    // same shape so the outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF235AC1), Color(0xFF112C62))
                )
            )
            .border(1.dp, Color(0xFF487ECE), RoundedCornerShape(24.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both children take weight 1f, so the mascot and the button column split the row width
        // equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SkikiMascot(
                connected = mainState.value.isRunning,
                modifier = Modifier
                    .weight(1f)
                    .height(154.dp)
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 136dp ring around the 118dp button leaves a 9dp gap on each side ((136 - 118)
                // / 2).
                Box(
                    modifier = Modifier
                        .size(136.dp)
                        .border(1.dp, Color(0xFF6BBEF8), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Keyed on the three inputs so the same lambda is reused across recompositions
                    // and is rebuilt only when one of them changes.
                    val onToggle = remember(mainState, runButtonLock, requestActivity) {
                        {
                            onPowerClick(
                                requestActivity = requestActivity,
                                mainState = mainState,
                                runButtonLock = runButtonLock,
                            )
                        }
                    }
                    // The container is transparent so the radial gradient set on the modifier
                    // shows through. Clipping before the background keeps that gradient circular.
                    // Taps are disabled while loading.
                    Button(
                        onClick = onToggle,
                        modifier = Modifier
                            .size(118.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(Color(0xFF91E5FF), Color(0xFF216FE5))
                                )
                            ),
                        enabled = !loading,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // No content description, because the text below already labels the
                            // button.
                            Icon(
                                painter = painterResource(R.drawable.skiki_power),
                                contentDescription = null,
                                modifier = Modifier.size(34.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = if (mainState.value.isRunning) stringResource(R.string.skiki_disconnect) else stringResource(R.string.skiki_connect),
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }

        // Both the text and the colour switch on isRunning, so the two must be kept in step.
        Text(
            text = if (mainState.value.isRunning) stringResource(R.string.skiki_connected) else stringResource(R.string.skiki_headline),
            color = if (mainState.value.isRunning) Color(0xFF69EAD8) else Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // When item is null, this shows the choose-server prompt instead. Long remarks stop at two
        // lines with an ellipsis.
        Text(
            text = item?.remarks ?: stringResource(R.string.skiki_choose_server),
            color = Color(0xFFB7D6FA),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
