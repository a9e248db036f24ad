/*
 * Validates an extractor call made of exactly three items: the command, a source path and a
 * destination path. Both paths must pass FileUtil.isValidPath, and the source must also have a
 * "swf" extension in any letter case.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class CpSwfBrMdExtractorCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath
      + "CpSwf_BrMdExtractor";

  private static final int COMMAND_LENGTH = 3;

  private static final String SRC_SWF_PATH = "src-swf-path";

  private static final String DEST_SWF_PATH = "dest-swf-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // Any length other than three fails before cmd[1] or cmd[2] is read, so those reads cannot go
    // out of bounds.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    String srcSwfPath = cmd[1];
    String destSwfPath = cmd[2];

    // The source path is checked first, so when both paths are bad the error names the source.
    if (!FileUtil.isValidPath(srcSwfPath)) {
      throw new StatusException.Invalid.NotAllowed(SRC_SWF_PATH, 0);
    } else if (!FileUtil.isValidPath(destSwfPath)) {
      throw new StatusException.Invalid.NotAllowed(DEST_SWF_PATH, 0);
    } else {
      // The extension test applies only to the source; "in/a.SWF" gives "SWF" and passes, while
      // the destination's extension is never checked.
      String extn = FilenameUtils.getExtension(srcSwfPath);
      if (!"swf".equalsIgnoreCase(extn)) {
        throw new StatusException.Invalid.NotAllowed(SRC_SWF_PATH, 0);
      }
    }
  }

}
