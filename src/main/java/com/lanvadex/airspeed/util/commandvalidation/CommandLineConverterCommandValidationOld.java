/*
 * Validates arguments for the converter under the "producerx" path with the same rules as the
 * "producer" variant: /ASSETS, /TEMP and /OUTPUT must all be present and their values must pass
 * FileUtil.isValidPath. Both classes are registered under different whitelist keys, so either
 * executable path is accepted.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class CommandLineConverterCommandValidationOld extends CommandValidation {

  /**
   * Differs from the other converter key only in the "producerx" folder; cmd[0] must match it
   * exactly.
   */
  public final static String COMMAND = ConfigProperty.binPath + "producerx\\CommandLineConverter.exe";

  private static final String COMMAND_TEMP_PARAM = "/TEMP";

  private static final String COMMAND_OUTPUT_PARAM = "/OUTPUT";

  private static final String COMMAND_ASSETS_PARAM = "/ASSETS";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    String infoField = StringUtils.EMPTY;

    if (params.isEmpty()) {
      // This case includes command<space> command<space> case
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, StringUtils.EMPTY,
          StringUtils.EMPTY);
    }

    // Keys are checked in the order ASSETS, TEMP, OUTPUT, and infoField holds the one that was
    // absent when control falls through to the Missing exception.
    infoField = COMMAND_ASSETS_PARAM;
    if (params.containsKey(COMMAND_ASSETS_PARAM)) {
      infoField = COMMAND_TEMP_PARAM;
      if (params.containsKey(COMMAND_TEMP_PARAM)) {
        infoField = COMMAND_OUTPUT_PARAM;
        if (params.containsKey(COMMAND_OUTPUT_PARAM)) {
          // Found all the parameters
          String assetsParamValue = params.get(COMMAND_ASSETS_PARAM);
          String outputParamValue = params.get(COMMAND_OUTPUT_PARAM);
          String tempParamValue = params.get(COMMAND_TEMP_PARAM);

          // Values are checked in the order assets, output, temp; a key given without a value
          // arrives as an empty string.
          if (!FileUtil.isValidPath(assetsParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_ASSETS_PARAM, 0);
          } else if (!FileUtil.isValidPath(outputParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_OUTPUT_PARAM, 0);
          } else if (!FileUtil.isValidPath(tempParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_TEMP_PARAM, 0);
          }

          // This is the only successful exit; every other path ends in an exception.
          return;
        }
      }
    }

    // Not found the parameter
    throw new StatusException.Invalid.Missing(infoField, 0);
  }

}
