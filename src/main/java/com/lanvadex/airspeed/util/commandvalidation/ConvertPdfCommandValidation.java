/*
 * Checks the PDF converter call. It requires at least one key parameter, and if "-s" carries a
 * value, that value must be an integer within the configured converter port range, both ends
 * included.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ConvertPdfCommandValidation extends CommandValidation {

  public static final String COMMAND = ConfigProperty.binPath + "PDF2SWF\\pdftoswfapp.exe";

  private static final String PORT_NUMBER = "port-number";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {

    Map<String, String> params = getParams(cmd);

    // The map is empty when no item after the command starts with "-" or "/".
    if (params.isEmpty()) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, StringUtils.EMPTY,
          StringUtils.EMPTY);
    }
    // port-number
    String param = params.get("-s");
    // The -s option is optional; if it is absent, blank, or followed directly by another key, the
    // port check is skipped.
    if (StringUtils.isNotBlank(param)) {
      // A non-numeric value throws NumberFormatException rather than an Invalid exception;
      // validateCommand catches any Exception, so it still becomes InvalidCommand.
      int port = Integer.parseInt(param.trim());
      // Both ends of the range are inclusive; with a start of 9000 and an end of 9010, port 9010
      // passes and port 9011 fails.
      if (port > ConfigProperty.pdf2swfConverterPortsEnd || port < ConfigProperty.pdf2swfConverterPortsStart) {
        throw new StatusException.Invalid.NotAllowed(PORT_NUMBER, 0);
      }
    }
  }

}
