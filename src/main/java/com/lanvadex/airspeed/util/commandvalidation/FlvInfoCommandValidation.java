/*
 * Validates an info call of exactly two items, where cmd[1] must pass FileUtil.isValidPath and
 * have the extension "flv", in any letter case.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class FlvInfoCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath + "flvinfo";

  private static final int COMMAND_LENGTH = 2;

  private static final String FLV_PATH = "flv-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // An array of any other length fails with a Range whose minimum and maximum are both 2.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // Index 1 is safe to read because the length check above has passed.
    String flvPath = cmd[1];
    if (!FileUtil.isValidPath(flvPath)) {
      throw new StatusException.Invalid.NotAllowed(FLV_PATH, 0);
    } else {
      // "video.Flv" passes, while "video.f4v" or a path with no extension is rejected as
      // NotAllowed.
      String extn = FilenameUtils.getExtension(flvPath);
      if (!"flv".equalsIgnoreCase(extn)) {
        throw new StatusException.Invalid.NotAllowed(FLV_PATH, 0);
      }
    }
  }

}
