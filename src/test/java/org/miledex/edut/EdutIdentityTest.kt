/*
 * Checks with a fake Android keystore that loading the identity twice in one application returns
 * the same node id, so the key created by the first call is reused.
 */
package org.miledex.edut

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.stubs.FakeAndroidKeyStore
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EdutIdentityTest {

    @Test
    fun loadOrCreateKeepsTheSameIdentity() {
        FakeAndroidKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        val first = EdutIdentity.loadOrCreate(context)
        val second = EdutIdentity.loadOrCreate(context)
        assertArrayEquals(first.nodeId, second.nodeId)
    }
}
