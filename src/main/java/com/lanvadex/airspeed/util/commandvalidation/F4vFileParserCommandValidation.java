/*
 * Validates a parser call of exactly two items, where cmd[1] must pass FileUtil.isValidPath and
 * must end in "f4v" or "mp4", in any letter case.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class F4vFileParserCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath + "F4VFileParser";

  private static final int COMMAND_LENGTH = 2;

  private static final String F4V_MP4_PATH = "f4v-mp4-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // The length check comes first, so cmd[1] always exists when it is read below.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // A single path is the whole argument list here, so this parser takes no option keys.
    String f4vMp4Path = cmd[1];
    if (!FileUtil.isValidPath(f4vMp4Path)) {
      throw new StatusException.Invalid.NotAllowed(F4V_MP4_PATH, 0);
    } else {
      // "clip.MP4" passes, while "clip.mov", or "clip" with its empty extension, falls into the
      // NotAllowed branch.
      String extn = FilenameUtils.getExtension(f4vMp4Path);
      if ("f4v".equalsIgnoreCase(extn) || "mp4".equalsIgnoreCase(extn)) {
        // Valid
      } else {
        throw new StatusException.Invalid.NotAllowed(F4V_MP4_PATH, 0);
      }
    }
  }

}
