// Stand-in for zsync's checksum pair (io.milton.zsync), for this project: the weak and strong sums of one block.
package io.milton.zsync;

public class ChecksumPair
{
    private final int weak;
    private final byte[] strong;

    public ChecksumPair(int weak, byte[] strong)
    {
        this.weak = weak;
        this.strong = strong;
    }

    public int getWeak()
    {
        return weak;
    }

    public byte[] getStrong()
    {
        return strong;
    }
}
