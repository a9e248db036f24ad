/*
 * Validates a slide converter call of exactly two items, where cmd[1] must pass
 * FileUtil.isValidPath and have exactly the extension "ppt", in any letter case.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class PptConverterCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath
      + "producer\\PptConverter.exe";

  private static final int COMMAND_LENGTH = 2;

  private static final String PPT_PATH = "ppt-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // Any length other than two fails here, before cmd[1] is read, with a Range of 2 to 2.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // The path check runs before the extension check, so an invalid path is reported even if its
    // extension is wrong.
    String pptPath = cmd[1];
    if (!FileUtil.isValidPath(pptPath)) {
      throw new StatusException.Invalid.NotAllowed(PPT_PATH, 0);
    } else {
      // Only "ppt" is accepted: "deck.PPT" passes, while "deck.pptx" gives "pptx" and is rejected.
      String extnPpt = FilenameUtils.getExtension(pptPath);
      if (!"ppt".equalsIgnoreCase(extnPpt)) {
        throw new StatusException.Invalid.NotAllowed(PPT_PATH, 0);
      }
    }

  }

}
