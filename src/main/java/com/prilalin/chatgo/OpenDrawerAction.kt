/*
 * Suspending function object that opens the captured drawer state and ignores the scope argument.
 */
package com.prilalin.chatgo

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

class OpenDrawerAction(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
