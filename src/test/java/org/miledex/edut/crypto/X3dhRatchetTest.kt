/*
 * Tests X3DH key agreement and the DoubleRatchet started from its secret. The main test covers
 * messages both ways, out of order, tampered and from a restored state. The other tests refuse a
 * gap larger than MAX_SKIP and check that the Kyber hybrid secrets agree.
 */
package org.miledex.edut.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miledex.edut.EdutIdentity

class X3dhRatchetTest {

    private val alice = EdutIdentity.generate()
    private val bob = EdutIdentity.generate()
    private val bobSpk = X25519KeyPair.generate()
    private val eph = X25519KeyPair.generate()

    /**
     * Decrypts a pair returned by encrypt and turns the plaintext into a String, so a refused
     * message stays null.
     */
    private fun DoubleRatchet.open(msg: Pair<ByteArray, ByteArray>) = decrypt(msg.first, msg.second)?.let { String(it) }

    @Test
    fun x3dhSessionRatchetsBothWays() {
        val bobOpk = X25519KeyPair.generate()
        val bundle = X3dh.createPrekeyBundle(bob, bobSpk, 1)
        assertTrue(X3dh.verifyPrekeyBundle(bundle))
        // Putting a different signed prekey into the bundle must make the check fail.
        assertFalse(X3dh.verifyPrekeyBundle(bundle.copy(signedPrekeyPub = bobOpk.publicKeyBytes)))

        val skA = X3dh.initiatorSecret(alice.privateKeyBytes, eph, bundle.identityPubKey, bundle.signedPrekeyPub, bobOpk.publicKeyBytes)
        val skB = X3dh.responderSecret(bob.privateKeyBytes, bobSpk, bobOpk, alice.publicKeyBytes, eph.publicKeyBytes)
        // Each side combines its own private keys with the other's public keys, so both must reach
        // the same secret.
        assertArrayEquals(skA, skB)

        val a = DoubleRatchet.initAsInitiator(skA, bundle.signedPrekeyPub)
        val b = DoubleRatchet.initAsResponder(skB, bobSpk)

        val first = a.encrypt("hola".toByteArray())
        assertTrue(RatchetHeader.isRatcheted(first.first))
        assertEquals("hola", b.open(first))

        // B -> A fuera de orden: el segundo llega antes y deja una key saltada
        val uno = b.encrypt("uno".toByteArray())
        val dos = b.encrypt("dos".toByteArray())
        assertEquals("dos", a.open(dos))
        assertEquals(1, a.skippedKeys.size)
        assertEquals("uno", a.open(uno))
        assertTrue(a.skippedKeys.isEmpty())

        // A -> B alterado: null y estado intacto; el original sigue descifrando
        val tres = a.encrypt("tres".toByteArray())
        val tampered = tres.first.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(b.decrypt(tampered, tres.second))
        assertEquals("tres", b.open(tres))

        // Estado persistido y restaurado (como RatchetCipher) sigue la sesión
        val restored = DoubleRatchet.restore(
            b.rootKey, b.chainKeySend, b.chainKeyRecv, b.dhSelf.privateKeyBytes, b.dhPeerPub,
            b.sendN, b.recvN, b.prevChainLen, b.epoch, b.skippedKeys
        )
        assertEquals("cuatro", a.open(restored.encrypt("cuatro".toByteArray())))
    }

    @Test
    fun gapBeyondMaxSkipIsRefused() {
        val sk = ByteArray(32) { 9 }
        val a = DoubleRatchet.initAsInitiator(sk, bobSpk.publicKeyBytes)
        val b = DoubleRatchet.initAsResponder(sk, bobSpk)
        // MAX_SKIP + 1 messages are sent but never delivered, so the next one is MAX_SKIP + 1 past
        // b's counter, one more than the gap allowed.
        repeat(DoubleRatchet.MAX_SKIP + 1) { a.encrypt(ByteArray(1)) }
        assertNull(b.open(a.encrypt(ByteArray(1))))
        // The refusal leaves the receive counter where it was.
        assertEquals(0, b.recvN)
    }

    @Test
    fun hybridKyberSecretsAgree() {
        val (kyberPub, kyberPriv) = HybridPQ.kyberKeyGen()
        val (skA, kyberCt, classical) = X3dh.hybridInitiatorSecret(
            alice.privateKeyBytes, eph, bob.publicKeyBytes, bobSpk.publicKeyBytes, null, kyberPub
        )
        val skB = X3dh.hybridResponderSecret(
            bob.privateKeyBytes, bobSpk, null, alice.publicKeyBytes, eph.publicKeyBytes, kyberCt, kyberPriv
        )
        assertArrayEquals(skA, skB)
        // The Kyber share must change the result, so the hybrid secret differs from the classical
        // one.
        assertFalse(skA.contentEquals(classical))
    }
}
