package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all Command validation.
 */
public abstract class CommandValidation {

  private static final Logger logger = LogManager.getLogger(CommandValidation.class);

  /**
   * List of valid commands which is initialized at the load of class.
   */
  public static final Map<String, CommandValidation> whiteListCommands = new HashMap<String, CommandValidation>();

  static {
    // Keys are matched exactly against cmd[0]; two validators with the same COMMAND string would
    // leave only the later one in the map.
    whiteListCommands.put(ConvertPdfCommandValidation.COMMAND, new ConvertPdfCommandValidation());
    whiteListCommands.put(ResizeImageCommandValidation.COMMAND, new ResizeImageCommandValidation());
    whiteListCommands.put(DiskSpaceCommandValidation.COMMAND, new DiskSpaceCommandValidation());
    whiteListCommands.put(SwfInfoCommandValidation.COMMAND, new SwfInfoCommandValidation());
    // External commands
    whiteListCommands.put(FlvInfoCommandValidation.COMMAND, new FlvInfoCommandValidation());
    whiteListCommands.put(F4vFileParserCommandValidation.COMMAND, new F4vFileParserCommandValidation());
    // These two entries are bare program names, not binPath-prefixed, so they match only when
    // cmd[0] is exactly "cmd.exe" or "rm".
    whiteListCommands.put("cmd.exe", new WindowsConsoleCommandValidation());
    whiteListCommands.put(ConvertCommandValidation.COMMAND, new ConvertCommandValidation());
    whiteListCommands.put(Flv2xmlCommandValidation.COMMAND, new Flv2xmlCommandValidation());
    whiteListCommands.put(Pdf2ConnectCommandValidation.COMMAND, new Pdf2ConnectCommandValidation());
    whiteListCommands.put(RecordingAnalyserCommandValidation.COMMAND, new RecordingAnalyserCommandValidation());
    whiteListCommands.put(PptConverterCommandValidation.COMMAND, new PptConverterCommandValidation());
    whiteListCommands.put(CpSwfBrMdExtractorCommandValidation.COMMAND, new CpSwfBrMdExtractorCommandValidation());
    whiteListCommands.put(CommandLineConverterCommandValidation.COMMAND,
        new CommandLineConverterCommandValidation());
    whiteListCommands.put("rm", new UnixConsoleCommandValidation());
    whiteListCommands.put(CommandLineConverterCommandValidationOld.COMMAND,
        new CommandLineConverterCommandValidationOld());
  }

  public static final String COMMAND_LENGTH_STRING = "command-length";

  private static final String NO_COMMAND = "no-command";

  /**
   * Command validation comes from this function. First command is checked against
   * the list, for validation and its correspondent validate functions gets to
   * work if found. Throw exception if fails to find the command in the list.
   */
  public static void validateCommand(String[] cmd) throws StatusException.Invalid.InvalidCommand {
    // Null, empty or blank first element is rejected before lookup, so validateParams always gets
    // cmd with a non-blank cmd[0].
    if (cmd == null || cmd.length < 1 || StringUtils.isBlank(cmd[0])) {
      logger.warn("Couldn't find command for validation. Array is empty or 0 index is blank.");
      throw new StatusException.Invalid.InvalidCommand(NO_COMMAND);
    }

    CommandValidation command = whiteListCommands.get(cmd[0]);

    if (command == null) {
      logger.warn("Invalid command has arrived for validation. Command: " + cmd[0]);
      throw new StatusException.Invalid.InvalidCommand(cmd[0]);
    }

    // Any exception, including unchecked ones such as NumberFormatException from a subclass, is
    // logged and turned into InvalidCommand naming only cmd[0].
    try {
      command.validateParams(cmd);
    } catch (Exception e) {
      String invalidCommand = commandToString(cmd);
      logger.error("Invalid command call, " + invalidCommand);
      logger.error("Command validation failed, {}", e.getMessage());
      String strCommand = StringUtils.isNotBlank(cmd[0]) ? cmd[0] : NO_COMMAND;
      throw new StatusException.Invalid.InvalidCommand(strCommand);
    }
  }

  /**
   * Abstract function: Should be implemented by descendant Command validators
   * when validation fails: throw Exception. This exception is usually thrown from
   * {@link StatusException}
   */
  protected abstract void validateParams(String[] cmd) throws StatusException.Invalid;

  /**
   * Convert array to Map of key value pair.
   */
  protected Map<String, String> getParams(String[] cmd) {
    // Only tokens starting with "-" or "/" become keys; a value is the next token if it is not
    // itself a key, otherwise "". Example: {cmd, "-a", "1", "-b", "-c", "x"} gives {-a=1, -b="",
    // -c=x}. Stray values are dropped, and a repeated key keeps its last value.
    Map<String, String> map = new HashMap<String, String>();

    if (cmd == null) {
      throw new IllegalArgumentException("Command array must not be null");
    }

    // part of the array is just the command.
    if (cmd.length < 2) {
      return map;
    }

    for (int i = 1; i < cmd.length; i++) {
      String key = StringUtils.EMPTY;
      String value = StringUtils.EMPTY;
      if (isKeyParameter(cmd[i])) {
        key = cmd[i];
        // check the next item is a key parameter, if NOT value parameter
        if (cmd.length > i + 1 && !isKeyParameter(cmd[i + 1])) {
          value = cmd[i + 1];
          // Skips the consumed value so it is not read again as a possible key.
          i++;
        }
        map.put(key, value);
      }
    }

    return map;
  }

  private boolean isKeyParameter(String item) {
    // A null element would throw here; validateCommand converts that into InvalidCommand.
    return item.startsWith("-") || item.startsWith("/");
  }

  protected void validateIntegerValue(String value, String name) throws StatusException.Invalid.Format {
    try {
      // Accepts an optional sign and decimal digits within int range; null, empty or overflowing
      // text fails as Format.
      Integer.parseInt(value);
    } catch (Exception e) {
      logger.error("Command param value validation failed, {}", e.getMessage());
      throw new StatusException.Invalid.Format(name, 0);
    }
  }

  private static String commandToString(String[] cmd) {
    StringBuilder sb = new StringBuilder();
    sb.append("Command:" + cmd[0]);
    for (int i = 1; i < cmd.length; i++) {
      sb.append(", ");
      sb.append(cmd[i]);
    }
    return sb.toString();
  }

}
