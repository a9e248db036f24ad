// Stand-in for zsync's checksum configuration (io.milton.zsync), for this project.
package io.milton.zsync;

import java.security.MessageDigest;

public class Configuration
{
    /** Bytes per block. */
    public int blockLength;
    /** Bytes of each block's strong sum that are kept. */
    public int strongSumLength;
    /** Appended to each block before its strong sum is taken (may be null). */
    public byte[] checksumSeed;
    public Rsum weakSum;
    public MessageDigest strongSum;
}
