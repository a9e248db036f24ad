/*
 * Validates the argument array for the converter executable at the "producer" path before it is
 * run. getParams pairs each item starting with "/" or "-" with the next item that does not. The
 * method then requires /ASSETS, /TEMP and /OUTPUT to be present and checks each of their values
 * with FileUtil.isValidPath. Any StatusException.Invalid thrown here is caught by validateCommand
 * and rethrown as InvalidCommand.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Command Line Converter includes
 * cmd=serverPath%2Fairspeed%2Fbin%2Fproducer%2FCommandLineConverter.exe
 * &/ASSETS=%2Fnfs1%2Fserver%2Fwindows%2Fpublishing%2Fproject_38291.airsmx
 * &/OUTPUT=%2Fnfs1%2Fserver%2Fwindows%2Fpublishing%2Fproject_38291.swf
 * &/TEMP=%2Fnfs1%2Fserver%2Fwindows%2Ftemp%2Fproject_38291&
 */
public final class CommandLineConverterCommandValidation extends CommandValidation {

  /**
   * Whitelist key: cmd[0] must equal this string exactly, and no separator is inserted between
   * binPath and the relative path.
   */
  public final static String COMMAND = ConfigProperty.binPath
      + "producer\\CommandLineConverter.exe";

  private static final String COMMAND_TEMP_PARAM = "/TEMP";

  private static final String COMMAND_OUTPUT_PARAM = "/OUTPUT";

  private static final String COMMAND_ASSETS_PARAM = "/ASSETS";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    String infoField = StringUtils.EMPTY;

    // The map is empty when cmd holds only the command or when no later item starts with "/" or
    // "-".
    if (params.isEmpty()) {
      // This case includes command<space> command<space> case
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, StringUtils.EMPTY,
          StringUtils.EMPTY);
    }

    // infoField is moved forward before each lookup, so the first absent key in the order ASSETS,
    // TEMP, OUTPUT is reported; for example, /ASSETS and /TEMP without /OUTPUT reports "/OUTPUT".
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

          // A key with no value item after it maps to an empty string, which still goes through
          // isValidPath; the first failing path in the order assets, output, temp is reported.
          if (!FileUtil.isValidPath(assetsParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_ASSETS_PARAM, 0);
          } else if (!FileUtil.isValidPath(outputParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_OUTPUT_PARAM, 0);
          } else if (!FileUtil.isValidPath(tempParamValue)) {
            throw new StatusException.Invalid.NotAllowed(COMMAND_TEMP_PARAM, 0);
          }

          // Returning here skips the Missing exception below, which every incomplete parameter set
          // falls through to.
          return;
        }
      }
    }

    // Not found the parameter
    throw new StatusException.Invalid.Missing(infoField, 0);
  }

}
