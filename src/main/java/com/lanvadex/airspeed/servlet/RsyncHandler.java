/*
 * Accepts rsync-style uploads in two HTTP rounds and writes the rebuilt files into the content
 * store. A POST with a file-list maps the names through the "map-upload" action, keeps an RsState
 * under the returned key and replies with block checksums of the existing server files. A PUT with
 * that key then streams one delta per file, which parseDelta replays against the matching base
 * into a temp file while hashing it. If every digest matches, saveFiles runs the parent handler
 * and moves the temps into place. On a first-round mismatch the client gets 409, can POST the key
 * alone for longer checksums of the temps, and can PUT again against them.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.URLHelper;

import io.milton.zsync.ChecksumPair;
import io.milton.zsync.Configuration;
import io.milton.zsync.Generator;
import io.milton.zsync.JarsyncProvider;
import io.milton.zsync.Rsum;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.ParameterMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RsyncHandler extends Handler
  {
  private static final Logger logger = 
    LogManager.getLogger(RsyncHandler.class);

  /**
   * Handler whose execute performs the save in saveFiles; this class only rebuilds the file
   * contents.
   */
  private final Handler m_parent;

  public RsyncHandler(Handler h)
    {
    m_parent = h;
    }

  //
  // rsync stuff
  //
  private static class RsState
    {
    /**
     * Four-byte seed sent at the start of the latest checksum response; parseDelta hashes it
     * before the file data, so a PUT must follow the POST whose checksums the client used.
     */
    public byte[] checksumSeed;
    /**
     * Server copy for each requested name, in request order, or null when map-upload returned no
     * path; the seq numbers of a PUT index this list.
     */
    public List<File> srcFiles; // srcFiles[reqFileSeq]
    /**
     * Null until the first PUT; each PUT replaces it with the files it rebuilt, which then serve
     * as bases for the next checksum round and PUT.
     */
    public List<File> tempFiles; // tempFiles[updFileSeq]
    /**
     * Requested names in order; saveFiles passes them back as the "file" parameter.
     */
    public List sourceNames;
    }
  /**
   * Keyed by the "key" value from map-upload; static, so all handler instances share it, and the
   * synchronized wrapper covers only single get and put calls.
   */
  private static Map<String, RsState> m_states = 
    Collections.synchronizedMap(new HashMap<String, RsState>());

  /**
   * Strong-sum bytes per block: 2 in the first round, 16 in the second, where a mismatch ends the
   * upload with an exception.
   */
  private final int PHASE1_LEN = 2;
  private final int PHASE2_LEN = 16;
  private final int MIN_BKLEN = 700;
  /**
   * Largest block length parseDelta accepts; getChecksums caps at the same value with a literal.
   */
  private final int MAX_BKLEN = 16384;

  private static final boolean DEBUG = false;

  static
    {
    // Adds JarsyncProvider to the java.security provider list once, when the class loads, before
    // any digest lookup here.
    Security.addProvider(new JarsyncProvider());
    }

  public void service(final Context ctx, final HttpServlet servlet,
                      final HttpServletRequest req, 
                      final HttpServletResponse resp) throws Exception
    {
    try
      {
      // Requests forwarded by BaseServlet return here without an access-log entry.
      if (BaseServlet.forwardInternalStatefulReq(ctx, req, resp))
        return;
      final long startTime = System.currentTimeMillis();
      if ("POST".equals(req.getMethod()))
        doPost(ctx, req, resp);
      else if ("PUT".equals(req.getMethod()))
        doPut(ctx, req, resp);
      else
        throw new Exception("No such method '" + req.getMethod() + "'.");
      // Elapsed time is logged in whole seconds; integer division turns 999 ms into 0.
      Log.access.log(null, "IA_OK", ctx.getUserDesc(), 
                     req.getMethod() + " " + 
                     URLHelper.getFullRequestURL(req).toString(), 
                     String.valueOf((System.currentTimeMillis() - startTime) / 
                                    1000), null, null, null);
      }
    catch (final Throwable e)
      {
      // Any failure, including exceptions doPut rethrows after its cleanup, ends as a 500 carrying
      // the exception message.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     e.getMessage());
      logger.error("Exception thrown", e);
      }
    }

  /**
   * With file-list, starts a new upload: parses names, maps them, stores state and returns 2-byte
   * checksums of the server copies. Without it, looks up state by key and returns 16-byte
   * checksums of the temps from the last PUT; an unknown key, or a key with no PUT yet, ends in a
   * NullPointerException and a 500.
   */
  private void doPost(Context ctx, HttpServletRequest req, 
                      HttpServletResponse resp) throws Exception
    {
    byte[] checksums;
    String fileList =  req.getParameter("file-list");
    if (null != fileList)
      {
      final RsState state = new RsState();
      state.srcFiles = new LinkedList<File>();
      state.sourceNames = new LinkedList();

      int lastIndex = 0;
      int index;
      final List<String> reqFiles = new ArrayList<String>();
      // Only lines ended by a newline are read; e.g. "12 a.txt\n5 b c.txt\n" yields "a.txt" and "b
      // c.txt", since only the first space splits, and text after the last newline is dropped. A
      // line with no space fails in substring and ends as a 500.
      while (-1 != (index = fileList.indexOf('\n', lastIndex)))
        {
        final String file = fileList.substring(lastIndex, index);
        lastIndex = index + 1;
        index = file.indexOf(' ');
        // Each line is "<size> <name>"; the size must parse but is unused.
        Long.parseLong(file.substring(0, index));
        final String name = file.substring(index + 1, file.length());
        state.sourceNames.add(name);
        reqFiles.add(name);
        }

      final Map reqParams = req.getParameterMap();
      // Tomcat's ParameterMap refuses put while locked, so it is unlocked before the parsed names
      // replace the "file" parameter.
      if (reqParams instanceof ParameterMap)
        ((ParameterMap)reqParams).setLocked(false);
      reqParams.put("file", reqFiles.toArray(new String[0]));
      ActionRequest areq = new ActionRequest(reqParams, ctx);

      ActionResponse aresp = new ActionResponse();
      ctx.dispatch("map-upload", areq, aresp);
      Rows rows = (Rows)aresp.getResponse("files");
      Iterator<Row> i = rows.iterator();
      // srcFiles is filled in row order, and that order gives each file its seq number in the
      // checksum response and in the later PUT.
      while (i.hasNext())
        {
        final String path = i.next().getString("path");
        if (null != path)
          state.srcFiles.add(new File(ConfigProperty.contentPath, path));
        else
          state.srcFiles.add(null);
        }

      checksums = getChecksums(state.srcFiles, PHASE1_LEN, state);
      // State is stored only after checksums succeed, so the seed it holds matches the response
      // sent.
      m_states.put(areq.getString("key"), state);
      }
    else
      {
      final RsState state = m_states.get(req.getParameter("key"));
      checksums = getChecksums(state.tempFiles, PHASE2_LEN, state);
      }
    resp.setContentLength(checksums.length);
    resp.setContentType("application/x-delta-checksums");
    resp.getOutputStream().write(checksums);
    }

  /**
   * Reads seq-numbered deltas until a -1 word, rebuilding each into a new temp file and comparing
   * its digest with the 16 bytes the client sends after it. Mismatches are only flagged inside the
   * loop, so the whole body is read before deciding.
   */
  private void doPut(final Context ctx, final HttpServletRequest req, 
                     final HttpServletResponse resp) throws Throwable
    {
    final ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);

    boolean cksumError = false;
    RandomAccessFile base = null;
    FileOutputStream out = null;
    File outFile = null;
    File destFile = null;
    File srcFile = null;
    try
      {
      RsInputStream in = new RsInputStream(req.getInputStream(), false); 
      RsState state = m_states.get(areq.getString("key"));
      List<File> srcs = state.tempFiles;
      // The first PUT rebuilds against the server copies; later PUTs rebuild against the temps of
      // the previous PUT.
      if (srcs == null)
        srcs = state.srcFiles;
      // Replaced before reading, while srcs still holds the previous list for base lookups.
      state.tempFiles = new LinkedList<File>();
      int seq;
      while (-1 != (seq = in.read32()))
        {
        // A seq outside the base list, e.g. 3 with two bases, aborts the upload.
        if (seq < 0 || seq >= srcs.size())
          throw new Exception("Another upload is in progress.  Please try " +
                              "again later.");
        srcFile = srcs.get(seq);
        outFile = 
          File.createTempFile("upload", ".tmp", new File(MultipartHandler.m_basePath));
        state.tempFiles.add(outFile);
        base = null;
        try
          {
          // A missing or unreadable base leaves base null; a delta made only of literal data still
          // works, while a block reference then throws in parseDelta.
          if (null != srcFile)
            base = new RandomAccessFile(srcFile, "r");
          }
        catch (final IOException e)
          {
          logger.info("Exception thrown", e);
          }
        out = new FileOutputStream(outFile);
        byte[] sum1 = parseDelta(in, base, out, state.checksumSeed);
        out.close();
        if (null != base)
          base.close();
        byte[] sum2 = new byte[16];
        in.readFully(sum2, 0, 16);
        if (!Arrays.equals(sum1, sum2))
          cksumError = true;
        }

      // Save only if all files matched; a mismatch against server bases gets a 409 so the client
      // can ask for 16-byte sums, while one against previous temps has no further round.
      if (!cksumError)
        saveFiles(ctx, areq, state.tempFiles, state.sourceNames);
      else if (srcs != state.srcFiles)
        throw new Exception("Strong checksum mismatch!  VERY VERY BAD!");
      else
        resp.sendError(HttpServletResponse.SC_CONFLICT, "Checksum too small.");
      }
    catch (final Throwable e)
      {
      // Closes the current streams and deletes only the temp file being written; temps finished
      // earlier stay listed in tempFiles.
      if (base != null)
        try { base.close(); } catch (Exception e2) { }
      if (out != null)
        try { out.close(); } catch (Exception e2) { }
      if (null != outFile && outFile.toString().endsWith(".tmp"))
        try
          {
          outFile.delete();
          }
        catch (Exception e2)
          {}
      throw e;
      }
    ctx.runQueuedActions();
    }

  /**
   * Runs the parent handler with the original names, then copies each temp file to the path
   * returned for it and moves it into place. Rows and temps are paired by position, so the
   * returned "files" rows must follow request order and number no more than the temps.
   */
  private void saveFiles(final Context ctx, final ActionRequest areq, 
                         List<File> tempFiles, List<String> sourceNames)
    throws Exception
    {
    // With no names, the request's own "file" parameter is left as sent.
    if (sourceNames.size() > 0)
      areq.getMap().put("file", sourceNames.toArray(new String[0]));
    ActionResponse resp = m_parent.execute(ctx, areq);
    // A StatusException status is thrown; any other non-OK status returns without moving files,
    // leaving the temps in place.
    if (resp.getStatus() instanceof StatusException)
      throw (StatusException)resp.getStatus();
    if (ActionResponse.OK == resp.getStatus())
      {
      Iterator<File> temps = tempFiles.iterator();
      Iterator<Row> files = ((Rows)resp.getResponse("files")).iterator();
      while (files.hasNext())
        {
        final File file = 
          new File(ConfigProperty.contentPath + files.next().getString("path"));
        final File temp = temps.next();
        file.getParentFile().mkdirs();
        // Staged in the target directory so the atomic move stays on one file system and the
        // target is replaced in one step.
        final File staged = 
          File.createTempFile("upload", ".tmp", file.getParentFile());
        try
          {
          Files.copy(temp.toPath(), staged.toPath(),
                     StandardCopyOption.REPLACE_EXISTING);
          Files.move(staged.toPath(), file.toPath(),
                     StandardCopyOption.REPLACE_EXISTING,
                     StandardCopyOption.ATOMIC_MOVE);
          }
        catch (final IOException e)
          {
          // On copy or move failure the staged file is removed and the target keeps its old
          // content; the temp and later files are untouched.
          staged.delete();
          throw new Exception("File is currently in use.");
          }
        temp.delete();
        }
      }
    }

  /**
   * Builds a little-endian reply: the 4-byte seed, then per file its seq, block count, block
   * length and length modulo block length, each block's 4-byte weak sum and cksumLen strong bytes,
   * and a closing -1. The seed is the low 32 bits of the current time and is also stored in state
   * for parseDelta. A null or absent file gets count 0, length 700 and remainder 0.
   */
  private byte[] getChecksums(final List<File> files, final int cksumLen,
                              final RsState state) throws Exception
    {
    int ptr = 0;
    int seq = 0;
    // Eight bytes hold the seed and the closing -1; each file entry grows the array by exactly the
    // bytes it writes.
    byte[] result = new byte[8];
    final int checksumSeed = (int)System.currentTimeMillis();
    Configuration conf = new Configuration();
    Generator gen = new Generator();
    conf.strongSumLength = cksumLen;
    conf.checksumSeed = new byte[4];
    write32(conf.checksumSeed, 0, checksumSeed);
    state.checksumSeed = conf.checksumSeed;
    conf.weakSum = new Rsum();
    conf.strongSum = MessageDigest.getInstance("BrokenMD4");

    write32(result, 0, checksumSeed);
    for (Iterator<File> i = files.iterator(); i.hasNext();)
      {
      File file = i.next();
      // ptr marks the start of the last word written, so each write first steps it by 4.
      ptr += 4; write32(result, ptr, seq++);
      if (null != file && file.exists())
        {
        // Determine checksum block size.
        // (1/10000 of filesize rounded down to a multiple of 16 bytes).
        conf.blockLength = (int)(file.length() / 10000) & ~15;
        if (conf.blockLength < 700)
          conf.blockLength = 700;
        else if (conf.blockLength > 16384)
          conf.blockLength = 16384;
        final List<ChecksumPair> sums = gen.generateSums(file, conf);
        // Grows by 16 bytes of entry header plus 4 + cksumLen per block, matching the writes
        // below.
        result = growArray(
          result, result.length + 12 + sums.size() * (4 + cksumLen) + 4);
        ptr += 4; write32(result, ptr, sums.size());
        ptr += 4; write32(result, ptr, conf.blockLength);
        // E.g. 1,000,000 bytes in 700-byte blocks leaves 400.
        ptr += 4; write32(result, ptr, (int)(file.length() % conf.blockLength));
        for (final Iterator<ChecksumPair> j = sums.iterator(); j.hasNext();)
          {
          final ChecksumPair pair = j.next();
          ptr += 4; write32(result, ptr, pair.getWeak());
          for (int k = 0; k < cksumLen; k++)
            {
            // After the increment, ptr + 3 is the byte right after the previous one; only the
            // first cksumLen strong bytes are copied.
            ptr++; result[ptr + 3] = pair.getStrong()[k];
            }
          }
        }
      else
        {
        result = growArray(result, result.length + 12 + 4);
        ptr += 4; write32(result, ptr, 0);
        ptr += 4; write32(result, ptr, 700);
        ptr += 4; write32(result, ptr, 0);
        }
      }
    ptr += 4; write32(result, ptr, -1);
    return result;
    }

  /**
   * Replays one file's delta token stream into out and returns the digest of the seed followed by
   * all output bytes. Literal tokens carry raw deflate data; block tokens copy whole base blocks,
   * which are also fed to the inflater as stored blocks so its window holds them for later
   * compressed data.
   */
  private byte[] parseDelta(final RsInputStream in, 
                            RandomAccessFile base, OutputStream out, 
                            byte[] checksumSeed) throws Exception
    {
    int flag = -1;
    int offset = 0;
    // Room for a 5-byte stored-block header plus a base block of up to 16384 bytes; a literal
    // chunk is at most 16383 bytes.
    byte[] inbuf = new byte[16389];
    byte[] outbuf = new byte[16384];
    // An empty non-final stored block (length 0, complement 0xffff) closes a run of literal
    // chunks; inflating it must produce nothing.
    byte[] eobuf = { 0x00, 0x00, (byte)0xff, (byte)0xff };
    MessageDigest md = MessageDigest.getInstance("BrokenMD4");
    md.update(checksumSeed);

    // Header words are block count, block length and remainder; only the block length is used, and
    // it must lie in 1..16384.
    in.read32();
    int bklen = in.read32();
    in.read32();
    if (bklen <= 0 || bklen > MAX_BKLEN)
      throw new Exception("Invalid block length " + bklen + ".");
    // A flag of 0, or -1 at end of stream, ends the delta.
    flag = in.read();

    Inflater inflate = new Inflater(true);
    try
      {
      while (flag > 0)
        {
        int len;
        if ((flag & 0xC0) == 0x40)
          {
          // Literal: top bits 01, length from the low 6 bits and the next byte, e.g. flag 0x41
          // then 0x10 gives 272 bytes.
          len = ((flag & 0x3f) << 8) + (in.read() & 0xff);
          in.readFully(inbuf, 0, len);
          inflate.setInput(inbuf, 0, len);
          while ((len = inflate.inflate(outbuf)) > 0)
            {
            out.write(outbuf, 0, len);
            md.update(outbuf, 0, len);
            }
          // The next token is read here; when it is not another literal chunk the flush block is
          // fed.
          if (((flag = in.read()) & 0xC0) != 0x40)
            {
            inflate.setInput(eobuf);
            if (inflate.inflate(outbuf) != 0)
              throw new Exception("inflate(in) lost sync");
            }
          }
        else if (flag != 0)
          {
          int count;
          if ((flag & 0x80) == 0x80)
            {
            // Top bit set: the offset moves forward by the low 6 bits, and after the shift bit 0
            // holds the original bit 6, which says whether a 16-bit count follows. Otherwise the
            // offset is an absolute block index and bit 0 of the flag says the same.
            offset += flag & 0x3f;
            flag >>= 6;
            }
          else
            offset = in.read32();
          // Count means count + 1 blocks; e.g. offset 0 and flag 0xC3 move to block 3, read count
          // 2, copy blocks 3 to 5 and leave offset at 5.
          count = (flag & 1) == 0 ? 0 : in.read16();
          if (null == base)
            throw new Exception("No base file for block reference.");
          // The long cast keeps offset times block length from overflowing int on large bases.
          if (offset < 0 || (long)offset * bklen >= base.length())
            throw new Exception("Invalid block offset " + offset + ".");
          base.seek((long)offset * bklen);
          offset += count;
          while (count-- >= 0)
            {
            // The last block may be shorter than bklen; a read returning nothing means the
            // reference runs past the base.
            len = base.read(inbuf, 5, bklen);
            if (len <= 0)
              throw new Exception("Block reference past end of base file.");
            out.write(inbuf, 5, len);
            md.update(inbuf, 5, len);
            inbuf[0] = 0x00;       // nowrap + not final
            // LEN little-endian then NLEN as its complement form the stored-block header; the
            // inflater must return exactly len bytes.
            inbuf[1] = (byte)len;
            inbuf[2] = (byte)(len >> 8);
            inbuf[3] = (byte)~inbuf[1];
            inbuf[4] = (byte)~inbuf[2];
            inflate.setInput(inbuf, 0, len + 5);
            if (len != inflate.inflate(outbuf))
              throw new Exception("inflate(base) lost sync");
            }
          flag = in.read();
          }
        }
      }
    finally
      {
      // Frees the inflater's native memory on every path.
      inflate.end();
      }
    return md.digest();
    }

  /**
   * Little-endian: 0x01020304 is stored as 04 03 02 01 from ptr on.
   */
  private void write32(byte[] bytes, int ptr, int val)
    {
    bytes[ptr++] = (byte)val;
    bytes[ptr++] = (byte)(val >> 8);
    bytes[ptr++] = (byte)(val >> 16);
    bytes[ptr] = (byte)(val >> 24);
    }

  /**
   * Copies src into a new zero-filled array of len bytes; len must be at least src.length.
   */
  private byte[] growArray(byte[] src, int len)
    {
    byte[] result = new byte[len];
    System.arraycopy(src, 0, result, 0, src.length);
    return result;
    }

  /**
   * Reads little-endian numbers, unlike DataInputStream's big-endian readInt; readFully throws
   * EOFException if the body ends mid-value.
   */
  private class RsInputStream extends DataInputStream
    {
    private byte[] m_scratch = new byte[8];
    public RsInputStream(InputStream in, boolean js)
      {
      super(in);
      }

    public int read32() throws IOException, EOFException
      {
      readFully(m_scratch, 0, 4);
      // The top byte keeps its sign, so ff ff ff ff reads as -1, the end marker doPut loops on.
      return (m_scratch[0] & 0xff) 
        + ((m_scratch[1] & 0xff) << 8) 
        + ((m_scratch[2] & 0xff) << 16) 
        + ((int)m_scratch[3] << 24);
      }

    public int read16() throws IOException, EOFException
      {
      readFully(m_scratch, 0, 2);
      return (m_scratch[0] & 0xff) 
        + ((m_scratch[1] & 0xff) << 8);
      }
    }


  //
  // Unused Handler methods.
  //
  protected void parseResponseInternal(final Context ctx, 
                                       final ActionRequest req,
                                       final ActionResponse aresp,
                                       final HttpServletRequest rreq, 
                                       final HttpServletResponse resp)  
    throws Exception
    {
    }
    
  public ActionRequest parseRequest(final Context ctx, 
                                    final HttpServletRequest req) 
    throws Exception
    {
    return null;
    }

  public ActionResponse execute(final Context ctx, final ActionRequest req)
    throws Exception
    {
    return null;
    }
  }
