package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class SwfInfoCommandValidation extends CommandValidation {

  /**
   * binPath is concatenated directly, so it must end with a path separator.
   */
  public final static String COMMAND = ConfigProperty.binPath + "swfinfo";

  /**
   * The command followed by exactly one file path.
   */
  private static final int COMMAND_LENGTH = 2;

  private static final String SWF_PATH = "swf-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // Exactly the program and one path. Extra arguments or options are rejected.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // The path must pass isValidPath and end in .swf, case ignored.
    String swfPath = cmd[1];
    // "a.SWF" passes; "a.swf.exe" and "a.swf;x" do not.
    if (!FileUtil.isValidPath(swfPath) || !"swf".equalsIgnoreCase(FilenameUtils.getExtension(swfPath))) {
      throw new StatusException.Invalid.NotAllowed(SWF_PATH, 0);
    }
  }

}
