package util;

/** Contains stream info from a stream_info metadata block within a FLAC stream. */
public final class StreamInfo {

  public final int minBlockSize;
  public final int maxBlockSize;

  public final int minFrameSize;
  public final int maxFrameSize;

  public final int sampleRate;

  public final int channels;
  public final int bitsPerSample;

  public final long totalSamples;

  public StreamInfo(byte[] binaryData, int offset) {
    BitReader scratch = new BitReader(binaryData);
    // The offset is in bytes, while BitReader positions are in bits.
    scratch.setPosition(offset * 8);
    minBlockSize = scratch.readBits(16);
    maxBlockSize = scratch.readBits(16);
    minFrameSize = scratch.readBits(24);
    maxFrameSize = scratch.readBits(24);
    sampleRate = scratch.readBits(20);
    // Channel count is stored minus one in 3 bits, giving 1..8.
    channels = scratch.readBits(3) + 1;
    bitsPerSample = scratch.readBits(5) + 1;
    // The sample count is 36 bits, split into 4 high bits and 32 low bits.
    totalSamples = ((long) (scratch.readBits(4) & 0x0F) << 32) | (scratch.readBits(32) & 0xFFFFFFFFL);
  }

  /** Returns the bit rate of a single channel according to this stream info. */
  public int getBitrate() {
    // For example, 16 bits × 44100 Hz gives 705600 bits per second.
    return bitsPerSample * sampleRate;
  }

  /** Returns the duration of the flac stream in microseconds. */
  public long getDurationUs() {
    // A sampleRate of 0 throws ArithmeticException. For example, 441000 samples at 44100 Hz give
    // 10000000 µs.
    return totalSamples * 1000000L / sampleRate;
  }

}
