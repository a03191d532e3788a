/*
 * Encrypts a message with AmarCipher from alice's private key to bob's public key, then checks
 * that bob's private key with alice's public key recovers it and that an unrelated private key
 * gives null.
 */
package org.miledex.edut.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.miledex.edut.EdutIdentity

class AmarCipherTest {

    @Test
    fun roundTripAndWrongKeyGivesNull() {
        val alice = EdutIdentity.generate()
        val bob = EdutIdentity.generate()
        val msg = "hola bob".toByteArray()
        val (ct, nonce) = AmarCipher.encrypt(msg, alice.privateKeyBytes, bob.publicKeyBytes)

        assertArrayEquals(msg, AmarCipher.decrypt(ct, nonce, bob.privateKeyBytes, alice.publicKeyBytes))
        assertNull(AmarCipher.decrypt(ct, nonce, EdutIdentity.generate().privateKeyBytes, alice.publicKeyBytes))
    }
}
