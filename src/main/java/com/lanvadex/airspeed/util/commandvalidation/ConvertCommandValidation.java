/*
 * Accepts a convert call only when the array has exactly five items and its last item, cmd[4],
 * passes FileUtil.isValidPath; cmd[1] to cmd[3] are not inspected.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

public final class ConvertCommandValidation extends CommandValidation {

  public static final String COMMAND = ConfigProperty.binPath + "convert";

  private static final int COMMAND_LENGTH = 5;

  private static final String DEST_IMG_PATH = "dest-img-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // A four-item or six-item array fails here with a Range whose minimum and maximum are both 5.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // Reading index 4 is only possible because the length check above guarantees five items.
    String destImgPath = cmd[4];
    if (!FileUtil.isValidPath(destImgPath)) {
      throw new StatusException.Invalid.NotAllowed(DEST_IMG_PATH, 0);
    }
  }

}
