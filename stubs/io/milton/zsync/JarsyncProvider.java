// Stand-in for zsync's security provider (io.milton.zsync), for this project: registers the message
// digest "BrokenMD4", MD4 as older rsync computes it (no padding block when the input length is a
// multiple of 64 bytes; 32-bit bit count).
package io.milton.zsync;

import java.security.MessageDigestSpi;
import java.security.Provider;

public class JarsyncProvider extends Provider
{
    public JarsyncProvider()
    {
        super("JARSYNC", "1.0", "rsync checksums");
        put("MessageDigest.BrokenMD4", BrokenMD4.class.getName());
    }

    public static class BrokenMD4 extends MessageDigestSpi
    {
        private final int[] state = new int[4];
        private final byte[] buffer = new byte[64];
        private long count;

        public BrokenMD4()
        {
            engineReset();
        }

        protected int engineGetDigestLength()
        {
            return 16;
        }

        protected void engineReset()
        {
            state[0] = 0x67452301;
            state[1] = 0xefcdab89;
            state[2] = 0x98badcfe;
            state[3] = 0x10325476;
            count = 0;
        }

        protected void engineUpdate(byte b)
        {
            buffer[(int) (count++ & 63)] = b;
            if ((count & 63) == 0)
            {
                block(buffer, 0);
            }
        }

        protected void engineUpdate(byte[] in, int off, int len)
        {
            for (int i = 0; i < len; i++)
            {
                engineUpdate(in[off + i]);
            }
        }

        protected byte[] engineDigest()
        {
            final int rest = (int) (count & 63);
            if (rest != 0)
            {
                final long bits = (count << 3) & 0xffffffffL;
                final byte[] tail = new byte[rest < 56 ? 64 : 128];
                System.arraycopy(buffer, 0, tail, 0, rest);
                tail[rest] = (byte) 0x80;
                for (int i = 0; i < 4; i++)
                {
                    tail[tail.length - 8 + i] = (byte) (bits >>> (8 * i));
                }
                for (int off = 0; off < tail.length; off += 64)
                {
                    block(tail, off);
                }
            }
            final byte[] out = new byte[16];
            for (int i = 0; i < 16; i++)
            {
                out[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
            }
            engineReset();
            return out;
        }

        private void block(byte[] in, int off)
        {
            final int[] x = new int[16];
            for (int i = 0; i < 16; i++)
            {
                x[i] = (in[off + 4 * i] & 0xff) | (in[off + 4 * i + 1] & 0xff) << 8 | (in[off + 4 * i + 2] & 0xff) << 16 | (in[off + 4 * i + 3] & 0xff) << 24;
            }
            int a = state[0], b = state[1], c = state[2], d = state[3];
            final int[] s1 = { 3, 7, 11, 19 }, s2 = { 3, 5, 9, 13 }, s3 = { 3, 9, 11, 15 };
            final int[] o3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
            for (int i = 0; i < 16; i++)
            {
                final int t = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], s1[i & 3]);
                a = d; d = c; c = b; b = t;
            }
            for (int i = 0; i < 16; i++)
            {
                final int t = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[(i & 3) * 4 + (i >> 2)] + 0x5a827999, s2[i & 3]);
                a = d; d = c; c = b; b = t;
            }
            for (int i = 0; i < 16; i++)
            {
                final int t = Integer.rotateLeft(a + (b ^ c ^ d) + x[o3[i]] + 0x6ed9eba1, s3[i & 3]);
                a = d; d = c; c = b; b = t;
            }
            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }
    }
}
