// Stand-in for zsync's rolling checksum (io.milton.zsync), for this project: the rsync weak sum of a
// block, s1 = sum of the (signed) bytes, s2 = sum of (length - i) * byte i, value = s1 & 0xffff | s2 << 16.
package io.milton.zsync;

public class Rsum
{
    private int s1;
    private int s2;

    public void first(byte[] buf, int offset, int length)
    {
        s1 = 0;
        s2 = 0;
        for (int i = 0; i < length; i++)
        {
            s1 += buf[offset + i];
            s2 += s1;
        }
    }

    public int getValue()
    {
        return (s1 & 0xffff) | (s2 << 16);
    }
}
