/*
 * Validates a PDF import call of exactly two items, where cmd[1] must pass FileUtil.isValidPath
 * and must end in "pdf", in any letter case.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

public final class Pdf2ConnectCommandValidation extends CommandValidation {

  public final static String COMMAND = ConfigProperty.binPath
      + "PDF2Connect\\PDF2Connect.exe";

  private static final int COMMAND_LENGTH = 2;

  private static final String PDF_PATH = "pdf-path";

  @Override
  protected void validateParams(String[] cmd) throws StatusException.Invalid {
    // Any other array length fails before cmd[1] is read, so the index below is always in bounds.
    if (cmd.length != COMMAND_LENGTH) {
      throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH,
          COMMAND_LENGTH);
    }

    // This single path is the whole argument list; no option keys are parsed.
    String pdfPath = cmd[1];
    if (!FileUtil.isValidPath(pdfPath)) {
      throw new StatusException.Invalid.NotAllowed(PDF_PATH, 0);
    } else {
      // "doc.PDF" passes, while "doc.pdfx" or "doc" with an empty extension is rejected as
      // NotAllowed.
      String extn = FilenameUtils.getExtension(pdfPath);
      if (!"pdf".equalsIgnoreCase(extn)) {
        throw new StatusException.Invalid.NotAllowed(PDF_PATH, 0);
      }
    }

  }

}
