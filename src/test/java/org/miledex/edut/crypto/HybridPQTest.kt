/*
 * Signs a message through HybridPQ with an Ed25519 identity signature plus a fresh Dilithium key
 * pair, checks that the combined signature verifies against both public keys, and checks that
 * altering its first or last byte makes verification fail.
 */
package org.miledex.edut.crypto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miledex.edut.EdutIdentity

class HybridPQTest {

    @Test
    fun hybridSignatureVerifiesAndTamperingIsRefused() {
        val id = EdutIdentity.generate()
        val (pqPub, pqPriv) = HybridPQ.dilithiumKeyGen()
        val msg = "receta 42".toByteArray()
        val sig = HybridPQ.hybridSign(msg, id.sign(msg), pqPriv)
        assertTrue(HybridPQ.hybridVerify(msg, sig, id.publicKeyBytes, pqPub))

        // Un byte cambiado en la parte Ed25519 o en la Dilithium invalida la firma híbrida
        for (i in listOf(0, sig.size - 1)) {
            // The Int round trip wraps 127 + 1 to -128, so the altered byte always differs from
            // the original.
            val bad = sig.copyOf().also { it[i] = (it[i] + 1).toByte() }
            assertFalse(HybridPQ.hybridVerify(msg, bad, id.publicKeyBytes, pqPub))
        }
    }
}
