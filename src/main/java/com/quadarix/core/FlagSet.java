package com.quadarix.core;

/**
 * Bit set: setFlags ORs bits in, clearFlags masks them out, and isTerminating reads bit 0x200.
 */
final class FlagSet {
    private int flags = 0;

    void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    boolean isTerminating() { return (flags & 0x200) != 0; }

    void setFlags(int flags) {
        this.flags |= flags;
    }
}
