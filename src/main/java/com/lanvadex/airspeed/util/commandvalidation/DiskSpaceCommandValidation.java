/*
 * Validates the disk-space tool call. At least one of --free and --total must be present, and
 * every one of them that is present must carry a value that passes FileUtil.isValidPath.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DiskSpaceCommandValidation extends CommandValidation {

  public static final String COMMAND = ConfigProperty.binPath + "diskspace";

  private static final String COMMAND_TOTAL_PARAM = "--total";

  private static final String COMMAND_FREE_PARAM = "--free";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    String infoField = StringUtils.EMPTY;

    // infoField ends as "--total" only when both keys are absent, so the Missing error for a call
    // with neither key names "--total".
    infoField = COMMAND_FREE_PARAM;
    if (!params.containsKey(COMMAND_FREE_PARAM)) {
      infoField = COMMAND_TOTAL_PARAM;
      if (!params.containsKey(COMMAND_TOTAL_PARAM)) {
        // Not found the parameter
        throw new StatusException.Invalid.Missing(infoField, 0);
      }
    }

    // The presence check above has already passed, so at least one of these two blocks runs; a key
    // given without a value is tested as an empty string.
    if (params.containsKey(COMMAND_FREE_PARAM)) {
      if (!FileUtil.isValidPath(params.get(COMMAND_FREE_PARAM))) {
        throw new StatusException.Invalid.NotAllowed(COMMAND_FREE_PARAM, 0);
      }
    }

    // A bad --total path is reported as Format, while a bad --free path above is reported as
    // NotAllowed.
    if (params.containsKey(COMMAND_TOTAL_PARAM)) {
      if (!FileUtil.isValidPath(params.get(COMMAND_TOTAL_PARAM))) {
        throw new StatusException.Invalid.Format(COMMAND_TOTAL_PARAM, 0);
      }
    }
  }

}
