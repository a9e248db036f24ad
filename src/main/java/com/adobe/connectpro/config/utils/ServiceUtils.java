/*
 * Starts, stops, installs, queries and reconfigures Windows services by building command lines for
 * net, sc, an optional bundled controller executable and a MySQL daemon installer, then running
 * them as child processes. Start, stop and install judge success only by the process exit code.
 * Query and configure methods hand sc output to a fresh QCProcessOutputConsumer, which gathers
 * every stdout and stderr line into one list that its scan methods search once execute has
 * finished. setServiceOwner chains an existence check, a stop, an sc config and a trial start and
 * stop to test the new credentials. Many failures are logged through InstallLogger and become
 * false, null or a nonzero return code instead of being thrown.
 */
package com.adobe.connectpro.config.utils;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtils {
    /**
     * Only addService writes to this JDK logger; every other method logs through InstallLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(ServiceUtils.class.getName());

    private static final String NOT_EXIST_STR = "The specified service does not exist as an installed service";
    public final static int UNKNOWN = -1;
    public final static int DOES_NOT_EXIST = -2;
    public final static int STOPPED = 1;
    public final static int START_PENDING = 2;
    public final static int STOP_PENDING = 3;
    public final static int RUNNING = 4;

    /**
     * The path is relative, so it resolves against the JVM working directory, and the controller
     * is only found when the process was started from a directory where this relative path reaches
     * it.
     */
    private static final String CMD_UTIL = "..\\jboss\\bin\\srvctrl.exe";

    //This is the timeout value for the srvctrl utility to wait in seconds
    public static final int CMD_DEFAULT_TIMEOUT_IN_SECS = 25 * 60;

    //Check if the srvctrl exists before using
    public static boolean usingCustomServiceController() {
        // File.exists checks the relative path against the current working directory, so the same
        // install can switch between net and the controller depending on how it was launched.
        File cmdFile = new File(CMD_UTIL);
        return cmdFile.exists();
    }

    /**
     * Returns 1 when the service does not exist, and also when startServiceImpl throws a
     * ConfigException, because that exception is logged and dropped and retCode keeps its initial
     * value; otherwise it returns the command's exit code, where 0 means success.
     * RuntimeExceptions are logged and rethrown.
     */
    public static int startService(String serviceName) throws ConfigException {
        int retCode = 1;

        try {
            if (serviceExists(serviceName)) {
                String commandString = "net start \"" + serviceName + "\"";
                //Using a utility will allow a user to specify a timeout
                if (usingCustomServiceController()) {
                    // With the controller present this becomes, for service Svc,
                    // ..\jboss\bin\srvctrl.exe "Svc" 1500 start, since 25 * 60 gives 1500 seconds.
                    commandString = CMD_UTIL + " \"" + serviceName + "\" " + CMD_DEFAULT_TIMEOUT_IN_SECS + " start";
                }
                retCode = startServiceImpl(commandString);
            }
        } catch (RuntimeException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw e;
        } catch (ConfigException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }

        return retCode;
    }

    /**
     * Only ever returns 0; any nonzero exit and any exec or wait failure reach the catch below and
     * leave as a ConfigException. Example: installRoot C:\app and name Svc give
     * "C:\app\mysql\bin\mysqld-max-nt.exe" install "Svc" --basedir="C:\app\mysql".
     */
    public static int addService(String installRoot, String serviceName) throws ConfigException {

        try {
            String mysqlRoot = new File(installRoot, "mysql").getAbsolutePath();
            String commandString = "\""
                    + new File(mysqlRoot, "bin\\mysqld-max-nt.exe").getAbsolutePath()
                    + "\" install \""
                    + serviceName
                    + "\" --basedir=\""
                    + mysqlRoot
                    + "\"";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Adding: " + serviceName);
            Process proc = Runtime.getRuntime().exec(commandString);
            // waitFor blocks until the installer exits; its exit code is the only success signal
            // used.
            int retVal = proc.waitFor();
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO,
                    (retVal == 0 ? "Service created" : ("Service cannot be created [" + retVal + "]")));

            if (retVal != 0) {
                // Thrown inside the try so the catch below wraps it, which means callers see one
                // ConfigException with ERR_TEMP_CODE for every kind of failure.
                throw new Exception("Could not create service - return code=" + retVal);
            }

            return retVal;

        } catch (Exception ex) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, ex);
            ConfigException ce = new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could not create service", ex);
            LOGGER.log(Level.SEVERE, "Failed to add MySQL Service", ce);
            throw ce;
        }
    }

    /**
     * A nonzero exit code is returned, not thrown; only a failure to run or wait for the process
     * becomes a ConfigException.
     */
    private static int startServiceImpl(String commandString) throws ConfigException {
        try {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + commandString);
            Process proc = Runtime.getRuntime().exec(commandString);
            int retVal = proc.waitFor();
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO,
                    (retVal == 0 ? "Service starting" : ("Service started or not found [" + retVal + "]")));
            return retVal;
        } catch (Exception e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }

    /**
     * Unlike startService there is no existence check, so a missing service shows up as a nonzero
     * exit code from net or the controller instead of a fixed 1.
     */
    public static int stopService(String serviceName) throws ConfigException {
        String commandString = "net stop \"" + serviceName + "\"";
        //Using a utility will allow a user to specify a timeout
        if (usingCustomServiceController()) {
            commandString = CMD_UTIL + " \"" + serviceName + "\" " + CMD_DEFAULT_TIMEOUT_IN_SECS + " stop";
        }
        return stopServiceImpl(commandString);
    }

    /**
     * Same flow as startServiceImpl with stop wording in the log; a nonzero exit code is returned
     * to the caller.
     */
    public static int stopServiceImpl(String commandString) throws ConfigException {
        try {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + commandString);
            Process proc = Runtime.getRuntime().exec(commandString);
            int retVal = proc.waitFor();
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO,
                    (retVal == 0 ? "Service stopping" : ("Service not started or not found [" + retVal + "]")));
            return retVal;
        } catch (Exception e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }

    /**
     * Any exception leaves the result false, so a failure to run sc cannot be told apart from a
     * service that is not installed.
     */
    public static boolean serviceExists(String serviceName) {

        boolean exists = false;
        try {
            String cmd = "sc query \"" + serviceName + "\"";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            // The answer depends on the order of lines, as decided by
            // QCProcessOutputConsumer.exists.
            exists = qcProcessConsumer.exists(serviceName);
        } catch (Exception e) {
            //DO NOTHING
        }

        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO,
                "Service '" + serviceName + "' exists: " + exists);
        return exists;
    }

    /**
     * True as soon as any line of the sc query output contains RUNNING; on error the exception is
     * logged and false is returned.
     */
    public static boolean isServiceRunning(String serviceName) {
        boolean running = false;
        try {
            String cmd = "sc query \"" + serviceName + "\"";
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);
            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);

            running = qcProcessConsumer.running(serviceName);
        } catch (Exception ex) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, ex);
        }

        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO,
                "Is Service '" + serviceName + "' running: " + running);
        return running;
    }

    /**
     * Does nothing when serviceAcct is null or the service is missing. Every exception from the
     * steps below is caught by the final catch and logged, so a failed stop, config or start does
     * not reach the caller.
     */
    public static void setServiceOwner(String serviceName, String serviceAcct, String servicePswd)
            throws ConfigException {
        try {
            if (serviceAcct != null && serviceExists(serviceName)) {
                // The service is stopped before its logon account is changed, and the return code
                // of the stop is not looked at.
                stopService(serviceName);
                boolean local = false;

                if (!serviceAcct.contains("\\")) {
                    serviceAcct = ".\\" + serviceAcct;
                    local = true;
                } else if (serviceAcct.startsWith(".\\")) {
                    local = true;
                }

                String cmd = "sc config \"" + serviceName + "\" obj= \"" + serviceAcct + "\" password= \"" + servicePswd
                        + "\" TYPE= own";
                // Same command with the password replaced by asterisks, passed as the second
                // argument to execute alongside the real command.
                String logCmd = "sc config \"" + serviceName + "\" obj= " + serviceAcct
                        + " password= ****** TYPE= own";
                ProcessExecutor procExecuter = new ProcessExecutor();
                QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
                procExecuter.setProcessStreamConsumer(qcProcessConsumer);
                procExecuter.execute(cmd, logCmd);

                // Success means some output line contains SUCCESS in upper case for the default
                // locale; on failure only a warning is added and the trial start below still runs.
                if (!qcProcessConsumer.setServiceOwner(serviceName)) {
                    InstallLogger.getInstance().addWarning(
                            ErrorCodes.ERR_SERVICE_USER_CANNOT_BE_SET,
                            new String[] { serviceName, serviceAcct });
                }

                // The service named CPTelephonyService skips the trial start and stop and stays
                // stopped.
                if (!"CPTelephonyService".equals(serviceName)) {
                    // The trial start tests the new credentials; a nonzero exit adds a warning
                    // only for non-local accounts, and a successful start is stopped again so the
                    // service ends stopped, as it was after the first stop.
                    int ret = startService(serviceName);

                    if (ret != 0) {
                        if (!local) {
                            InstallLogger.getInstance().addWarning(
                                    ErrorCodes.ERR_SERVICE_USER_CANNOT_BE_SET,
                                    new String[] { serviceName, serviceAcct });
                        }
                    } else {
                        //If the above setting of service owner worked, we need to still stop service
                        stopService(serviceName);
                    }
                }
            }
        } catch (Exception e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
    }

    /**
     * Stops the service, then sets its start type to Auto; the sc output is only logged by the
     * consumer and is not checked for success, and any exception is logged and dropped.
     */
    public static void setServiceStartupType(String serviceName) throws ConfigException {
        try {
            if (serviceExists(serviceName)) {
                stopService(serviceName);
                boolean local = false;

                String cmd = "sc config \"" + serviceName + "\" start= Auto";

                InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

                ProcessExecutor procExecuter = new ProcessExecutor();
                QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
                procExecuter.setProcessStreamConsumer(qcProcessConsumer);
                procExecuter.execute(cmd);
            }
        } catch (Exception e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
    }

    /**
     * Returns the BINARY_PATH_NAME value from sc qc, found only after a line naming the service,
     * or null when it is not found or when running sc fails.
     */
    public static String servicePath(String serviceName) {
        String path = null;
        try {
            String cmd = "sc qc \"" + serviceName + "\" 2000";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            path = qcProcessConsumer.getPath(serviceName);
        } catch (Exception ex) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, ex);
        }

        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Service '" + serviceName + "' exists: " + path);
        return path;
    }

    /**
     * Unlike servicePath, only ConfigException is logged and swallowed here; a RuntimeException is
     * logged and rethrown. The path is taken from the first line after the service name that
     * contains ConnectProSvc.exe.
     */
    public static String servicePathForCPS(String serviceName) {
        String path = null;
        try {
            String cmd = "sc qc \"" + serviceName + "\" 2000";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            path = qcProcessConsumer.getPathForCPS(serviceName);
        } catch (RuntimeException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw e;
        } catch (ConfigException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Service '" + serviceName + "' exists: " + path);
        return path;
    }

    /**
     * Same flow as servicePathForCPS, matching the line that contains CQAuthorSvc.exe.
     */
    public static String servicePathForCQAuthor(String serviceName) {
        String path = null;
        try {
            String cmd = "sc qc \"" + serviceName + "\" 2000";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            path = qcProcessConsumer.getPathForCQAuthor(serviceName);
        } catch (RuntimeException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw e;
        } catch (ConfigException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Service '" + serviceName + "' exists: " + path);
        return path;
    }

    /**
     * Same flow as servicePathForCPS, matching the line that contains CQPublishSvc.exe.
     */
    public static String servicePathForCQPublish(String serviceName) {
        String path = null;
        try {
            String cmd = "sc qc \"" + serviceName + "\" 2000";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            path = qcProcessConsumer.getPathForCQPublish(serviceName);
        } catch (RuntimeException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw e;
        } catch (ConfigException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Service '" + serviceName + "' exists: " + path);
        return path;
    }

    /**
     * Same flow as servicePathForCPS, matching the line that contains FMGMaster.exe.
     */
    public static String servicePathForFMG(String serviceName) {
        String path = null;
        try {
            String cmd = "sc qc \"" + serviceName + "\" 2000";

            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Running: " + cmd);

            ProcessExecutor procExecuter = new ProcessExecutor();
            QCProcessOutputConsumer qcProcessConsumer = new QCProcessOutputConsumer();
            procExecuter.setProcessStreamConsumer(qcProcessConsumer);
            procExecuter.execute(cmd);
            path = qcProcessConsumer.getPathForFMG(serviceName);
        } catch (RuntimeException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
            throw e;
        } catch (ConfigException e) {
            InstallLogger.getInstance().log(ServiceUtils.class, Level.SEVERE, e);
        }
        InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "Service '" + serviceName + "' exists: " + path);
        return path;
    }

    /**
     * Each instance serves one command, so lines from different commands never mix; stdout and
     * stderr are interleaved in the order they arrive.
     */
    public static class QCProcessOutputConsumer implements ProcessStreamConsumer {
        private Vector m_output = null;

        public QCProcessOutputConsumer() {
            m_output = new Vector();
        }

        /**
         * Returns at the first decisive line: true if it contains the service name, ignoring case,
         * or false if it contains 1060. Example: a line SERVICE_NAME: Foo for service Foo gives
         * true. With empty output, or no matching line, the result is false.
         */
        public boolean exists(String serviceName) {
            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {
                String line = (String) linesIter.next();
                if (line.toLowerCase().contains(serviceName.toLowerCase())) {
                    return true;
                } else if (line.toLowerCase().contains("1060")) //ERROR_SERVICE_DOES_NOT_EXIST
                {
                    return false;
                }
            }

            return false;
        }

        /**
         * serviceName is not used; any line containing RUNNING counts, so STATE : 4 RUNNING gives
         * true, while a STOPPED or STOP_PENDING state gives false.
         */
        public boolean running(String serviceName) {
            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {
                String line = (String) linesIter.next();
                if (line.toUpperCase(Locale.getDefault()).contains("RUNNING")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Logs each line up to and including the first one that contains SUCCESS; lines after the
         * match are not logged.
         */
        public boolean setServiceOwner(String serviceName) {
            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {
                String line = (String) linesIter.next();

                InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, line);

                if (line.toUpperCase(Locale.getDefault()).contains("SUCCESS")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Two-phase scan: the first line containing the service name arms the search, and only
         * later lines are checked, because of the else-if, for the case-sensitive text
         * BINARY_PATH_NAME.
         */
        public String getPath(String serviceName) {
            String line = null;
            boolean startCheck = false;

            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {

                line = (String) linesIter.next();

                if (!startCheck && line.toLowerCase().contains(serviceName.toLowerCase())) {
                    startCheck = true;
                } else if (startCheck && line.contains("BINARY_PATH_NAME")) {
                    line = line.replace("BINARY_PATH_NAME", "").trim();

                    if (line.startsWith(":")) {
                    }

                    // Example: BINARY_PATH_NAME   : C:\x\svc.exe becomes : C:\x\svc.exe after the
                    // replace and trim, and substring(1).trim() then gives C:\x\svc.exe.
                    return line.substring(1).trim();
                }
            }

            return null;
        }

        /**
         * indexOf finds the first colon, which is the separator before the drive letter, so
         * BINARY_PATH_NAME : C:\dir\ConnectProSvc.exe yields C:\dir\ConnectProSvc.exe. With no
         * colon, index is -1, and substring(0) returns the whole trimmed line.
         */
        public String getPathForCPS(String serviceName) {
            String line = null;
            boolean startCheck = false;

            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {

                line = (String) linesIter.next();

                if (!startCheck && line.toLowerCase().contains(serviceName.toLowerCase())) {
                    startCheck = true;
                } else if (startCheck && line.contains("ConnectProSvc.exe")) {
                    int index = line.indexOf(":");
                    return line.substring(index + 1).trim();
                }
            }
            return null;
        }

        /**
         * Same scan as getPathForCPS, keyed on CQAuthorSvc.exe; returns null when no such line
         * follows the service-name line.
         */
        public String getPathForCQAuthor(String serviceName) {
            String line = null;
            boolean startCheck = false;

            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {

                line = (String) linesIter.next();

                if (!startCheck && line.toLowerCase().contains(serviceName.toLowerCase())) {
                    startCheck = true;
                } else if (startCheck && line.contains("CQAuthorSvc.exe")) {
                    int index = line.indexOf(":");
                    return line.substring(index + 1).trim();
                }
            }

            return null;
        }

        /**
         * Same scan as getPathForCPS, keyed on CQPublishSvc.exe; returns null when no such line
         * follows the service-name line.
         */
        public String getPathForCQPublish(String serviceName) {
            String line = null;
            boolean startCheck = false;

            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {

                line = (String) linesIter.next();

                if (!startCheck && line.toLowerCase().contains(serviceName.toLowerCase())) {
                    startCheck = true;
                } else if (startCheck && line.contains("CQPublishSvc.exe")) {
                    int index = line.indexOf(":");
                    return line.substring(index + 1).trim();
                }
            }

            return null;
        }

        /**
         * Same scan as getPathForCPS, keyed on FMGMaster.exe; returns null when no such line
         * follows the service-name line.
         */
        public String getPathForFMG(String serviceName) {
            String line = null;
            boolean startCheck = false;

            for (Iterator linesIter = m_output.iterator(); linesIter.hasNext();) {

                line = (String) linesIter.next();

                if (!startCheck && line.toLowerCase().contains(serviceName.toLowerCase())) {
                    startCheck = true;
                } else if (startCheck && line.contains("FMGMaster.exe")) {
                    int index = line.indexOf(":");
                    return line.substring(index + 1).trim();
                }
            }

            return null;
        }

        @Override
        public void processInput(String inputContent) {
            // Logs each stdout chunk with a > prefix before storing it.
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, ">" + inputContent);
            m_output.add(inputContent);
        }

        @Override
        public void processErrors(String errorContent) {
            // Error text goes into the same list as stdout, so every scan method also matches text
            // that sc writes to stderr.
            InstallLogger.getInstance().log(ServiceUtils.class, Level.INFO, "!" + errorContent);
            m_output.add(errorContent);
        }

        /**
         * Returns the list itself, so changes made by a caller affect any later scan on this
         * instance.
         */
        public Vector getOutput() {
            return m_output;
        }
    }
}
