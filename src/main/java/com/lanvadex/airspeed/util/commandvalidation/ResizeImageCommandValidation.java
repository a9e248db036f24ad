/*
 * Validates a montage call of exactly fifteen items. It requires six option keys, checks that the
 * last two items are valid paths, and checks that the border width, quality and both geometry
 * dimensions parse as integers. Failures surface as StatusException.Invalid subtypes, and
 * validateCommand wraps them in InvalidCommand.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ResizeImageCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath + "montage";

  private static final String COMMAND_GEOMETRY_PARAM = "-geometry";

  private static final String COMMAND_GRAVITY_PARAM = "-gravity";

  private static final String COMMAND_BORDERWIDTH_PARAM = "-borderwidth";

  private static final String COMMAND_BORDERCOLOR_PARAM = "-bordercolor";

  private static final String COMMAND_BACKQROUND_PARAM = "-background";

  private static final String COMMAND_QUALITY_PARAM = "-quality";

  /**
   * Fifteen is the command, plus six key/value pairs (twelve items), plus a source path and a
   * destination path.
   */
  private static final int COMMAND_LENGTH = 15;

  private static final String SRC_IMG_PATH = "src-img-path";

  private static final String DEST_IMG_PATH = "dest-img-path";

  private static final String BORDERWIDTH = "borderwidth";

  private static final String QUALITY = "quality";

  private static final String GEOMETRY = "geometry";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    String infoField = StringUtils.EMPTY;

    // An empty map or any other length fails here with a Range of 15 to 15.
    if (params.isEmpty() || cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // Keys are looked up in the order geometry, gravity, borderwidth, bordercolor, background,
    // quality; infoField holds the first absent one when the Missing exception below is thrown.
    infoField = COMMAND_GEOMETRY_PARAM;
    if (params.containsKey(COMMAND_GEOMETRY_PARAM)) {
      infoField = COMMAND_GRAVITY_PARAM;
      if (params.containsKey(COMMAND_GRAVITY_PARAM)) {
        infoField = COMMAND_BORDERWIDTH_PARAM;
        if (params.containsKey(COMMAND_BORDERWIDTH_PARAM)) {
          infoField = COMMAND_BORDERCOLOR_PARAM;
          if (params.containsKey(COMMAND_BORDERCOLOR_PARAM)) {
            infoField = COMMAND_BACKQROUND_PARAM;
            if (params.containsKey(COMMAND_BACKQROUND_PARAM)) {
              infoField = COMMAND_QUALITY_PARAM;
              if (params.containsKey(COMMAND_QUALITY_PARAM)) {
                // Do not validate grvity and BORDERCOLOR and BACKGROUND
                // Found all the parameters
                // dest image is at last before that we have src image.
                String srcPath = cmd[13];
                // Fixed indexes 13 and 14 are the last two items, which the length check
                // guarantees exist.
                String destPath = cmd[14];
                String borderwidthParamValue = params.get(COMMAND_BORDERWIDTH_PARAM);
                String qualityParamValue = params.get(COMMAND_QUALITY_PARAM);
                String geometryParamValue = params.get(COMMAND_GEOMETRY_PARAM);

                // The source is checked first, so when both paths are bad the error names the
                // source.
                if (!FileUtil.isValidPath(srcPath)) {
                  throw new StatusException.Invalid.NotAllowed(SRC_IMG_PATH, 0);
                } else if (!FileUtil.isValidPath(destPath)) {
                  throw new StatusException.Invalid.NotAllowed(DEST_IMG_PATH, 0);
                }

                // validateIntegerValue turns any parse failure into a Format error; an empty value
                // from a key without a value fails here too.
                validateIntegerValue(borderwidthParamValue, BORDERWIDTH);
                validateIntegerValue(qualityParamValue, QUALITY);

                // With a limit of 2, "640x480" gives ["640","480"], "640" gives one element and is
                // rejected as NotAllowed, and "640x480x2" gives ["640","480x2"], whose second part
                // fails as Format.
                String[] vals = geometryParamValue.split("x", 2);
                if (vals.length != 2) {
                  throw new StatusException.Invalid.NotAllowed(GEOMETRY, 0);
                }
                validateIntegerValue(vals[0], GEOMETRY);
                validateIntegerValue(vals[1], GEOMETRY);

                // This is the only successful exit; any missing key falls through to the Missing
                // exception.
                return;
              }
            }
          }
        }
      }
    }

    // Not found the parameter
    throw new StatusException.Invalid.Missing(infoField, 0);

  }

}
