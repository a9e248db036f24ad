package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.FileUtil;

/**
 * The only console command run on Unix: "rm -rf path" (ShellUtil.delete).
 */
public final class UnixConsoleCommandValidation extends CommandValidation {

  private static final int COMMAND_LENGTH = 3;

  private static final String RM_FLAGS = "-rf";

  private static final String PATH = "path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // Exactly "rm", the flags and one path, so a second path cannot be added.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }
    // Case-sensitive exact match: "-fr", "-RF" or separate "-r" "-f" are rejected.
    if (!RM_FLAGS.equals(cmd[1])) {
      throw new StatusException.Invalid.NotAllowed(RM_FLAGS, 0);
    }
    if (!FileUtil.isValidPath(cmd[2])) {
      throw new StatusException.Invalid.NotAllowed(PATH, 0);
    }
  }

}
