/*
 * Validates an analyser call of exactly four items that contains an "-o" key whose value passes
 * FileUtil.isValidPath. Items that are not keys and do not follow a key are ignored by getParams.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

public final class RecordingAnalyserCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath + "RecordingAnalyser.exe";

  private static final String COMMAND_O_PARAM = "-o";

  private static final int COMMAND_LENGTH = 4;

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    // For example, [command, "-o", "out", "in"] gives the map {-o: out}, and "in" is dropped;
    // three or five items fail here.
    if (params.isEmpty() || cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    if (!params.containsKey(COMMAND_O_PARAM)) {
      // Not found the parameter
      throw new StatusException.Invalid.Missing(COMMAND_O_PARAM, 0);
    }

    // If "-o" is the last item or is followed by another key, its value is an empty string when it
    // reaches isValidPath.
    String oParamValue = params.get(COMMAND_O_PARAM);
    if (!FileUtil.isValidPath(oParamValue)) {
      throw new StatusException.Invalid.NotAllowed(COMMAND_O_PARAM, 0);
    }

  }

}
