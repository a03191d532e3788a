/*
 * Packs an operation, an actor group and status flags into one unsigned byte: bits 6-7 hold the
 * operation, bits 3-5 the actor and bits 0-2 the flags. Headers are combined with plus and tested
 * with contains, while operation() and actorGroup() mask out a single field. For example,
 * 0b01_010_001 yields OP_ENCOUNTER, ACTOR_PATIENT and isOffline true.
 */
package org.miledex.edut

@JvmInline
value class EdutHeader(val bits: UByte) {
    /**
     * Combines headers with bitwise OR, so two values in the same field merge bits:
     * ACTOR_PHARMACIST + ACTOR_PATIENT gives 0b00_011_000, which equals ACTOR_GUARDIAN.
     */
    operator fun plus(other: EdutHeader): EdutHeader =
        EdutHeader(bits or other.bits)

    /**
     * True when every set bit of flag is also set here, so zero-valued constants such as
     * OP_REGISTER, ACTOR_MEDIC or EMPTY match any header.
     */
    operator fun contains(flag: EdutHeader): Boolean =
        (bits and flag.bits) == flag.bits

    // Extrae los bits de operacion (6-7)
    fun operation(): EdutHeader = EdutHeader(bits and 0b11000000.toUByte())

    // Extrae los bits de actor (3-5)
    fun actorGroup(): EdutHeader = EdutHeader(bits and 0b00111000.toUByte())

    /**
     * Each flag property tests a single bit in the low three bits, independent of the operation
     * and actor fields.
     */
    val isOffline: Boolean get() = FLAG_OFFLINE in this
    val isPending: Boolean get() = FLAG_PENDING in this
    val isSealed:  Boolean get() = FLAG_SEALED  in this

    /**
     * Reinterprets the unsigned bits as a signed byte, so values of 128 and above become negative,
     * for example OP_SEAL becomes -128.
     */
    fun toByte(): Byte = bits.toByte()

    companion object {
        val OP_REGISTER    = EdutHeader(0b00_000_000u)
        val OP_ENCOUNTER   = EdutHeader(0b01_000_000u)
        val OP_SEAL        = EdutHeader(0b10_000_000u)
        val OP_SYNC        = EdutHeader(0b11_000_000u)

        // Actor values are field values, not independent bits, so several names share one pattern
        // and must be compared through actorGroup() rather than contains.
        val ACTOR_MEDIC        = EdutHeader(0b00_000_000u)
        val ACTOR_PRESCRIBER   = EdutHeader(0b00_000_000u)
        val ACTOR_PHARMACIST   = EdutHeader(0b00_001_000u)
        val ACTOR_PATIENT      = EdutHeader(0b00_010_000u)
        val ACTOR_GUARDIAN     = EdutHeader(0b00_011_000u)
        val ACTOR_SERVER       = EdutHeader(0b00_100_000u)
        val ACTOR_FINANCIAL    = EdutHeader(0b00_100_000u)
        val ACTOR_INSURER      = EdutHeader(0b00_100_000u)
        val ACTOR_REGULATOR    = EdutHeader(0b00_100_000u)
        val ACTOR_DISPENSER    = EdutHeader(0b00_101_000u)
        val ACTOR_PHARMACY     = EdutHeader(0b00_101_000u)
        val ACTOR_PARAMEDIC    = EdutHeader(0b00_110_000u)
        val ACTOR_SUPPLY       = EdutHeader(0b00_111_000u)
        val ACTOR_CUSTODIAN    = EdutHeader(0b00_111_000u)
        val ACTOR_IMPORTER     = EdutHeader(0b00_111_000u)
        val ACTOR_MANUFACTURER = EdutHeader(0b00_111_000u)
        val ACTOR_LAB          = EdutHeader(0b00_111_000u)

        val FLAG_OFFLINE           = EdutHeader(0b00_000_001u)
        val FLAG_PENDING           = EdutHeader(0b00_000_010u)
        val FLAG_SEALED            = EdutHeader(0b00_000_100u)
        val FLAG_REQUIRES_GUARDIAN = EdutHeader(0b00_010_000u)

        val EMPTY = EdutHeader(0x00u)
    }
}
