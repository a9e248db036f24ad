package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.FileUtil;

/**
 * The only console commands run through cmd.exe on Windows: "cmd.exe /C RMDIR|DEL /S /Q path"
 * (ShellUtil.delete through ShellUtil.shellExec).
 */
public final class WindowsConsoleCommandValidation extends CommandValidation {

  private static final int COMMAND_LENGTH = 6;

  private static final String COMMAND_PARAM = "command";

  private static final String PATH = "path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // The six tokens must come in this fixed order: "/Q /S" in place of "/S /Q" is rejected.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }
    // Case is ignored here, as cmd.exe itself ignores it.
    if (!"/C".equalsIgnoreCase(cmd[1]) || !("RMDIR".equalsIgnoreCase(cmd[2]) || "DEL".equalsIgnoreCase(cmd[2]))
        || !"/S".equalsIgnoreCase(cmd[3]) || !"/Q".equalsIgnoreCase(cmd[4])) {
      throw new StatusException.Invalid.NotAllowed(COMMAND_PARAM, 0);
    }
    // The single path is checked like the Unix one.
    if (!FileUtil.isValidPath(cmd[5])) {
      throw new StatusException.Invalid.NotAllowed(PATH, 0);
    }
  }

}
