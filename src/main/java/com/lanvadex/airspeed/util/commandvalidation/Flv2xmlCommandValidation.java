/*
 * Accepts any number of arguments after the command, each of which must end in "flv" and contain
 * no whole ".." path segment; FileUtil.isValidPath is not used here.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import org.apache.commons.io.FilenameUtils;

public final class Flv2xmlCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath + "flv2xml";

  private static final String FLV_PATH = "flv-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // variable arguments, every one of them must be an flv file.
    for (int i = 1; i < cmd.length; i++) {
      // With only the command present the loop does not run, and the call passes.
      String flvPath = cmd[i];

      // The extension is compared case-insensitively, so "a.FLV" passes.
      String extn = FilenameUtils.getExtension(flvPath);
      // The match must cover the whole string: "a/../b.flv" is rejected, while "a..b.flv" passes
      // because its dots are not a separate segment.
      if (!"flv".equalsIgnoreCase(extn) || flvPath.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
        throw new StatusException.Invalid.NotAllowed(FLV_PATH, 0);
      }
    }
  }

}
