/*
 * Suspending extension that just delegates to the manager's ensureRegistered call.
 */
package org.miledex.amar.chat

internal suspend fun EdutSessionManager.ensureRegisteredInScope() {
    ensureRegistered()
}
