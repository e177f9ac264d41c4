package ts;

import util.ByteReader;

/** Miscellaneous utility methods for MPEG-2 TS streams. */
public final class TsUtil {

  /**
   * Finds the first byte of a TS packet.
   *
   * @param data A data array containing the data to search.
   * @param startOffset The start offset into {@code data}.
   * @param endOffset The end offset into {@code data}.
   * @return The position of the first byte of a TS packet, or {@code endOffset} if a packet start
   *     was not found.
   */
  public static int findSyncBytePosition(byte[] data, int startOffset, int endOffset) {
    int position = startOffset;
    // 71 is 0x47, the MPEG-2 TS sync byte. Only the single byte is matched, and following packets
    // are not checked.
    while (position < endOffset && data[position] != 71) {
      position++;
    }
    return position;
  }

  /**
   * Returns the PCR base value for the TS packet whose first byte is at {@code startOfPacket}
   * index.
   *
   * @param data A {@link ByteReader} containing TS packet data.
   * @param startOfPacket The start of the TS packet for which the timestamp will be returned.
   * @param pcrPid Transport Stream PCR PID number whose value will be returned as the packet
   *     timestamp. Other PID values cause -9223372036854775807 to be returned instead.
   * @return The PCR base value, or -9223372036854775807 if none could be read.
   */
  public static long readPcrTimestamp(ByteReader data, int startOfPacket, int pcrPid) {
    data.setPosition(startOfPacket);
    if (data.bytesLeft() < 5) { // Too short for the header and adaptation_field_length.
      // This value is Long.MIN_VALUE + 1, used as the "no timestamp" result.
      return -9223372036854775807L;
    }
    // Despite its name, this holds the whole 4-byte packet header.
    int adaptationFieldLength = data.readInt();
    if ((adaptationFieldLength & 0x800000) != 0) { // transport_error_indicator
      return -9223372036854775807L;
    }
    // The PID is the 13 bits at positions 8..20 of the header.
    int pid = (adaptationFieldLength & 0x1FFF00) >> 8;
    if (pid != pcrPid) {
      return -9223372036854775807L;
    }
    boolean pcrFlagSet = (adaptationFieldLength & 0x20) != 0;
    if (!pcrFlagSet) {
      return -9223372036854775807L; // PCR_flag not set.
    }
    // This reads adaptation_field_length, which needs at least 7 bytes for the flags byte plus 6
    // PCR bytes.
    if (data.readUnsignedByte() < 7 || data.bytesLeft() < 7) {
      return -9223372036854775807L; // Not enough data. PCR is not coming in current packet.
    }
    int firstFlagsByte = data.readUnsignedByte();
    boolean pcrPresent = (firstFlagsByte & 0x10) == 0x10;
    if (!pcrPresent) {
      return -9223372036854775807L; // PCR_Flag present, but not included in this packet.
    }
    byte[] timeUs = new byte[6];
    data.readBytes(timeUs, 0, timeUs.length);
    return parsePcr(timeUs);
  }

  private static long parsePcr(byte[] pcrTimeBytes) {
    // The 33-bit PCR base is the first 32 bits shifted left by one, plus the top bit of the fifth
    // byte. For example, bytes 00 00 00 01 80 give (1<<1)|1 = 3.
    return (pcrTimeBytes[0] & 0xFFL) << 25 //  8 bits of base time.
        | (pcrTimeBytes[1] & 0xFFL) << 17 //  8 bits of base time.
        | (pcrTimeBytes[2] & 0xFFL) << 9 //  8 bits of base time.
        | (pcrTimeBytes[3] & 0xFFL) << 1 //  8 bits of base time.
        | (pcrTimeBytes[4] & 0xFFL) >> 7; //  1 bit of base time.
  }
}
