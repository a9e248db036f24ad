// Stand-in for zsync's checksum generator (io.milton.zsync), for this project: the weak and strong sums
// of each block of a file (the last block may be short).
package io.milton.zsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Generator
{
    public List<ChecksumPair> generateSums(File file, Configuration conf) throws IOException
    {
        final List<ChecksumPair> sums = new ArrayList<>();
        final byte[] block = new byte[conf.blockLength];
        try (InputStream in = new FileInputStream(file))
        {
            int len;
            while ((len = in.readNBytes(block, 0, block.length)) > 0)
            {
                conf.weakSum.first(block, 0, len);
                conf.strongSum.reset();
                conf.strongSum.update(block, 0, len);
                if (conf.checksumSeed != null)
                {
                    conf.strongSum.update(conf.checksumSeed);
                }
                final byte[] strong = new byte[conf.strongSumLength];
                System.arraycopy(conf.strongSum.digest(), 0, strong, 0, Math.min(strong.length, 16));
                sums.add(new ChecksumPair(conf.weakSum.getValue(), strong));
            }
        }
        return sums;
    }
}
