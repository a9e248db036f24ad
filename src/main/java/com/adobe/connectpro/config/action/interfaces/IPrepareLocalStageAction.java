package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.utils.ConfigException;

/**
 * Only one staging entry point exists. Its inputs come from the implementing class, not from
 * arguments.
 */
public interface IPrepareLocalStageAction {

    /**
     * Stage the how-to documentation and NexGen steps under /ndLogs/doc folder.
     * <folder to stage>
     *     How-To-Docs --> Keep Linux links and for windows rename to how-to-deploy_<host>.txt (add host name in file as well)
     *     NexGen_steps --> linux: merge pre and post (post with linux steps only)
     *                      windows: rename _windows to _hostname
     *                               merge pre and post
     *
     * Copy install.properties, NexGen members.properties, RollBackWithNexGen notes, mids-<version> which will be <version>-<build#>
     *
     * Print files in the footer
     * Name of the file matches Prepare_Local_Stage*, Nexgen_*.txt,RollBackWithNexGen.txt,install.properties,Check_FreeSpace*
     *
     * @throws ConfigException if any FileNotFoundExceptions are encountered
     */
    void stageFiles() throws ConfigException;
}
