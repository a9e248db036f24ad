/*
 * Installs or upgrades the application database and reads and writes a few of its settings, all
 * over the connection that DBConnection holds. updateDatabase decrypts the password and opens that
 * connection. If the database has no PPS_DATABASE_VERSION table, it runs the full schema and data
 * scripts. Otherwise it runs the numbered update scripts that lie between the stored version and
 * the packaged one, then records the new version. Versions travel as three-part Integer arrays or
 * dotted strings and are ordered by folding them into one long, with each part worth 1000 times
 * the next. The remaining public methods are schema probes, config reads and a pps_config writer,
 * and they expect loadConnection to have been called already; most close only their own statements
 * and result sets and leave the connection open.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Name: DBProcessing.java
 * 
 * Description: This will update the database.
 *
 */

public class DBProcessing
{

    /**Expected number of parts in version (ex. 1.0 = 2 parts) 
     */
    public static final int NR_VERSION_PARTS = 3;
    
    /**Inserts the version into PPS_DATABASE_VERSION, or updates it if a different version is already stored
     * @param major
     * @param minor
     * @param update
     * @return true if a new version row was inserted
     * @throws ConfigException
     */
    public boolean insertVersion(Integer major, Integer minor, Integer update) throws ConfigException
    {
        PreparedStatement pstmt = null;
        boolean isNewDB=false;
        // Works on the connection already loaded by the caller; getVersion below reuses the same
        // connection.
        Connection conn =  DBConnection.getConnection();
        // Null means the table exists but holds no row, which leads to the insert branch.
        Integer[] versionParts = getVersion();
        if(versionParts!=null){
            if(versionParts[0]!=major 
                    || versionParts[1]!=minor 
                    || versionParts[2]!=update 
                    )
            {
                // In this branch isNewDB stays false, so the method returns true only when a row
                // was actually inserted.
                updateVersion(major, minor, update);
            }
        } else {
            //No version, install new
            String insertSQL = "INSERT INTO PPS_DATABASE_VERSION VALUES("+major+","
                    + minor+","+update+",0);";
            // The insert supplies major, minor, update and a revision of 0 positionally, so it
            // depends on the table's column order being exactly those four columns.
            try{
                InstallLogger.getInstance().log(getClass(), Level.INFO, insertSQL);            
                pstmt = conn.prepareStatement(insertSQL);
                int count = pstmt.executeUpdate();
                // executeUpdate returns the number of affected rows; zero means nothing was
                // stored, and that is reported as an error rather than treated as success.
                if(count < 1)
                {
                    throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to update: " + insertSQL);
                }
            }catch(ConfigException ex)
            {
                // Rethrown unchanged so the generic catch below does not wrap it a second time as
                // an SQL error.
                throw ex;
            }
            catch(Exception ex){
                InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
                throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {insertSQL});
            }
            finally{
                // A failure while closing is ignored so it cannot replace the exception or result
                // already on its way out.
                if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
            }
            // Reached only after the insert reported at least one row.
            isNewDB=true;
        }
        return isNewDB;
    }
    
    /**Updates PPS_DATABASE_VERSION table to new version
     * @param major
     * @param minor
     * @param update
     * @throws ConfigException
     */
    public void updateVersion(Integer major, Integer minor, Integer update) throws ConfigException
    {
        PreparedStatement pstmt = null;
        Connection conn =  DBConnection.getConnection();
        // There is no WHERE clause, so every row in the table takes the new version and REVISION
        // is reset to 0; UPDATE is bracket-quoted because it is also an SQL keyword.
        String updateSQL = "UPDATE PPS_DATABASE_VERSION SET MAJOR_RELEASE="+major+", MINOR_RELEASE="+minor+", [UPDATE]="+ update  +", REVISION=0;";
        try{
            InstallLogger.getInstance().log(getClass(), Level.INFO, updateSQL);
            pstmt = conn.prepareStatement(updateSQL);
            int count = pstmt.executeUpdate();
            // An empty table updates zero rows, which is raised as an error, so callers must
            // ensure a row exists first.
            if(count < 1)
            {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to update: " + updateSQL);
            }
        }catch(ConfigException ex)
        {
            throw ex;
        }
        catch(Exception ex){
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {updateSQL});
        }
        finally{
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
 
    }
    
    /**Gets the database version from the PPS_DATABASE_VERSION Table. If no version row is found, 
     * this will return null.
     * @return version as major, minor, update
     * @throws ConfigException
     */
    public Integer[] getVersion() throws ConfigException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Integer[] versionParts = null;
        Connection conn =  DBConnection.getConnection();
        // REVISION is selected but never read; only the first three columns fill the array.
        String sql = "SELECT MAJOR_RELEASE, MINOR_RELEASE, [UPDATE], REVISION FROM PPS_DATABASE_VERSION;";
        try{
            pstmt = conn.prepareStatement(sql);
            // execute returns true when the first result is a result set, which is the only case
            // where rows are read.
            if(pstmt.execute()){
                rs = pstmt.getResultSet();
                // Each row replaces the array, so with several rows the last one returned wins,
                // and with none the result stays null.
                while(rs.next()){
                    versionParts = new Integer[NR_VERSION_PARTS];
                    
                    // getInt yields 0 for an SQL NULL, so a NULL part reads as version part 0.
                    versionParts[0] = rs.getInt(1);
                    versionParts[1] = rs.getInt(2);
                    versionParts[2] = rs.getInt(3);
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Old Database version: " + versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
                }
            }
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {sql});
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
        return versionParts;

    }
    
    /**
     * Resolves a host name to its external name by checking PPS_ENUM_DATA_HOSTS first and then
     * PPS_SERVICE_HOSTS, and returns null when neither has a match. The name goes into a LIKE
     * condition, so any % or _ characters in it act as wildcards, and when several rows match, the
     * last row read wins.
     */
    public String getExternalHost(String host) throws ConfigException{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String external = null;
        Connection conn = null;
        try{
            conn =  DBConnection.getConnection();
            //first try table pps_enum_data_hosts
            try{
                String sql = "SELECT EXTERNAL_NAME FROM PPS_ENUM_DATA_HOSTS WHERE NAME like ?;";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, host);
                if(pstmt.execute()){
                    rs = pstmt.getResultSet();
                    while(rs.next()){
                        external = rs.getString(1);
                    }
                }
            }
            finally{
                // These closes are unguarded, so a close failure reaches the outer catch and is
                // turned into a ConfigException.
                if (rs != null) { rs.close(); }
                if (pstmt != null) { pstmt.close(); }
            }
            //then try table pps_service_hosts
            if(external==null && tableExists("PPS_SERVICE_HOSTS")){
                try{
                    String sql = "SELECT EXTERNAL_NAME FROM PPS_SERVICE_HOSTS WHERE NAME like ?;";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, host);
                    if(pstmt.execute()){
                        rs = pstmt.getResultSet();
                        while(rs.next()){
                            external = rs.getString(1);
                        }
                    }
                }
                finally{
                    if (rs != null) { rs.close(); }
                    if (pstmt != null) { pstmt.close(); }
                }
            }
        } 
        catch(ConfigException ex)
        {
            // On any failure the shared connection is closed, so later callers must load it again
            // before querying.
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            if(conn!=null)
                DBConnection.closeConnection();
            throw ex;
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            if(conn!=null)
                DBConnection.closeConnection();
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {"SELECT EXTERNAL_NAME FROM PPS_SERVICE_HOSTS WHERE NAME like ?"});
        }
        return external;
    }
    
    /**
     * COUNT of a column skips NULLs, so only hosts with a non-null EXTERNAL_NAME are counted. For
     * example, four named hosts give true and three give false.
     */
    public boolean isCluster() throws ConfigException{
        boolean isCluster=false;
        int count = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try{
            conn =  DBConnection.getConnection();
            String sql = "SELECT COUNT(EXTERNAL_NAME) FROM PPS_ENUM_DATA_HOSTS";
            pstmt = conn.prepareStatement(sql);
            if(pstmt.execute()){
                rs = pstmt.getResultSet();
                while(rs.next()){
                    // COUNT returns a single row, so the loop assigns once; if no result set comes
                    // back, count stays 0 and the result is false.
                    count = rs.getInt(1);
                }
            }
        } 
        catch(ConfigException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {"SELECT COUNT(EXTERNAL_NAME) FROM PPS_ENUM_DATA_HOSTS"});
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
        if(count>3){
            isCluster=true;
        }
        return isCluster;
    }
    
    
    /** Gets the {@link Connection} and updates the Database store if needed
     * @throws ConfigException 
     */
    public boolean updateDatabase(File dbScriptFolder, boolean isHosted, String user, String password, String dbname,
                                  String host, int port, File versionFile, String encryptedDB) 
                                  throws ConfigException
    {
        // The result is true only on the fresh-install path, when insertVersion added the first
        // version row.
        boolean isNewDB = false;
        // The password arrives encrypted; the decrypted value is kept in the parameter and reused
        // for every reload of the connection below.
        password = PropertyConstants.decryptProperties(password);         
        DBConnection.loadConnection(host, String.valueOf(port), dbname, user, password, encryptedDB);  
        try
        {
            // The packaged version is read from versionFile as major, minor and update at indexes
            // 0 to 2.
            Integer[] versionParts = IOUtil.getDBScriptBuildVersion(versionFile);
            Integer[] oldVersionParts = null;
            
            // A database without the version table is treated as empty and gets the full schema
            // and data install.
            if(!tableExists("PPS_DATABASE_VERSION"))
            {
                runInsertScripts(versionParts[0]+"."+versionParts[1]+"."+versionParts[2], dbScriptFolder, isHosted);
                // The connection is closed and opened again after the scripts, so the version row
                // is written on a new connection.
                DBConnection.closeConnection();
                DBConnection.loadConnection(host, String.valueOf(port), dbname, user, password, encryptedDB);                                
                isNewDB = insertVersion(versionParts[0], versionParts[1], versionParts[2]);
            }
            else
            {
                boolean updateVersion=true;
                oldVersionParts = getVersion();
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Update Database: " + versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
                if(oldVersionParts == null)
                {
                    // A version table with no row is left untouched: no scripts run, false is
                    // returned, and the finally block still closes the connection.
                    return isNewDB; 
                }
                else
                {
                    // Folds the stored version into one number for ordering, so 9.1.2 becomes
                    // 9000000 + 1000 + 2 = 9001002.
                    long dbVersion = (oldVersionParts[0]* 1000000L) + (oldVersionParts[1]* 1000L) + oldVersionParts[2];
                    // Both sides use the same folding. For example, stored 9.1.2 is 9001002 and
                    // packaged 9.2.0 is 9002000, so the upgrade runs; equal numbers skip both the
                    // scripts and the version update.
                    long newVersion = (versionParts[0]* 1000000L) + (versionParts[1]* 1000L) + versionParts[2];
 
                    // A packaged version older than the stored one is refused before any script
                    // runs.
                    if(newVersion < dbVersion)
                    {
                        throw new ConfigException(ErrorCodes.ERR_INVALID_DB_UPGRADE, new String[] {versionParts[0]+"."+versionParts[1]+"."+versionParts[2], versionParts[0]+"."+versionParts[1]+"."+versionParts[2]});
                    }
                    else if (newVersion != dbVersion)
                    {
                        // Versions are passed as dotted strings because runUpgradeScripts splits
                        // them on the dot to filter update files.
                        runUpgradeScripts(versionParts[0]+"."+versionParts[1]+"."+versionParts[2], 
                                          oldVersionParts[0]+"."+oldVersionParts[1]+"."+oldVersionParts[2], dbScriptFolder, isHosted);
                        DBConnection.closeConnection();
                        DBConnection.loadConnection(host, String.valueOf(port), dbname, user, password, encryptedDB);
                        if(updateVersion){
                            updateVersion(versionParts[0], versionParts[1], versionParts[2]);
                        } else{
                            isNewDB = insertVersion(versionParts[0], versionParts[1], versionParts[2]);
                        }
                    }
                }
            }
            
        }finally{
            // Runs on every exit, including the early return and any exception, so the connection
            // never outlives this method.
            DBConnection.closeConnection();
        }
        return isNewDB;
    }

    /**Runs Database Scripts
     * @param version
     * @param dbscriptsFolder 
     * @param isHosted 
     * @throws ConfigException 
     */
    public void runInsertScripts(String version, File dbscriptsFolder, boolean isHosted) throws ConfigException {
        // The version argument is not used when building the install script.
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Create/Install Database");   
        String schemaSQLPath = new File(dbscriptsFolder, "database_schema.sql").getAbsolutePath();
        String dataSQLPath = new File(dbscriptsFolder, "database_data.sql").getAbsolutePath();

        // With no schema file, the method returns quietly and nothing is run; the data file is
        // only read afterwards.
        if (!(new File(schemaSQLPath).exists())) {
            return;
        }
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                                        "Process: " + schemaSQLPath);
        InstallLogger.getInstance().log(getClass(), Level.INFO,
                                        "Process: " + dataSQLPath);

        String fileText = IOUtil.readStringFromFile(new File(schemaSQLPath));
        // The boolean is concatenated into the SQL as the text true or false, so a hosted install
        // stores is-enterprise as 'false'.
        boolean isLicensed = true;
        if (isHosted) {
            InstallLogger.getInstance().log(getClass(), Level.INFO,                                             
                                            "This is a hosted install, update pps_config setting");
            isLicensed = false;
        }

        // The insert is appended with no separator in front of it, so the schema text must end
        // with a line break for the insert to start on its own line.
        fileText = fileText + "insert into pps_config(section, name, value) ";
        fileText =
                fileText + "values('build', 'is-enterprise', '" + isLicensed + "')\n";
        // A go line closes the insert before the data script is appended, and the whole combined
        // text runs as one call to runDBScripts.
        fileText = fileText + "go\n" + IOUtil.readStringFromFile(new File(dataSQLPath));
        DBProcessScripts.runDBScripts(fileText);
    }

    /**Runs desired Hosted Script
     * @param dbscriptsPath 
     * @param customPath 
     * @throws ConfigException 
     */
    public void runHostedScript(File dbscriptsPath, File customPath) throws ConfigException
    {
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Convert to Hosted Database");

        // Loads the connection from a settings file path rather than from parameters, and leaves
        // it open afterwards.
        DBConnection.loadConnection(customPath.getAbsolutePath());
        String dataSQLPath = new File(dbscriptsPath,"hosted_data.sql").getAbsolutePath();
        // The file check comes before the schema probe, so a missing file is reported even on a
        // non-hosted database.
        if(!(new File(dataSQLPath)).exists())
        {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "File not found: tempdb/hosted_data.sql");
        }
        // isHostedSchema runs on the connection just loaded and checks for the
        // PPS_ACCOUNTS.TEMPLATE_ID column.
        if (!isHostedSchema())
        {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Hosted data file cannot be run on non-hosted database schema");
        }
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Process: " + dataSQLPath);
        String fileText = IOUtil.readStringFromFile(new File(dataSQLPath));
        DBProcessScripts.runDBScripts(fileText);
    }
    
    
    /**Runs Database Scripts
     * @param version
     * @param oldVersion
     * @param dbscriptsFolder
     * @param isHosted
     * @throws ConfigException
     */
    public void runUpgradeScripts(String version, String oldVersion, File dbscriptsFolder, boolean isHosted) throws ConfigException
    {
        // Parse out previous build version for pattern matching
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Upgrade Database from " + oldVersion + " to " + version);
        // The dot is escaped because split takes a regular expression, in which a bare dot matches
        // any character.
        final String delim = "\\.";
        String[] newV = version.split(delim);
        String[] oldV = oldVersion.split(delim);
        
        // Both strings must have exactly three parts; for example, 9.1 splits into two parts and
        // is rejected.
        if(newV.length != NR_VERSION_PARTS || oldV.length != NR_VERSION_PARTS){
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,"Version numbers must be major.minor.sp");
        }
        
        File updatesDir = new File(dbscriptsFolder, "updates");
        if (!updatesDir.exists())
        {
            throw new ConfigException(ErrorCodes.ERR_RUNNING_DATEBASE_SCRIPTS, updatesDir.getAbsolutePath() +
                    " does not exist. Update files could not be found.");
        }
        // Keeps only names like update_9_1_2_15.sql, which have four groups of one to three
        // digits; other files in the folder are never considered.
        String[] updateFiles = updatesDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches("update_\\d{1,3}_\\d{1,3}_\\d{1,3}_\\d{1,3}\\.sql");
            }
        });

        // Sorts by numeric value instead of by text, so update_9_1_2_10 comes after
        // update_9_1_2_9. With four parts, 9_1_2_10 folds to 9000000000 + 1000000 + 2000 + 10.
        Arrays.sort(updateFiles, new Comparator<String>() {
            @Override
            public int compare(String one, String two) {
                String v1 = one.replace("update_", "");
                v1 = v1.replace(".sql", "");
                String v2 = two.replace("update_", "");
                v2 = v2.replace(".sql", "");
                String[] verOne = v1.split("_");
                String[] verTwo = v2.split("_");
                long vOne = convertVersion(verOne);
                long vTwo = convertVersion(verTwo);
                return (new Long(vOne)).compareTo(Long.valueOf(vTwo));
            }
        });
        
        boolean isLicensed = true;
        if(isHosted)
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "This is a hosted install, update pps_config setting");
            isLicensed = false;
        }
        // The is-enterprise setting is updated if present and inserted otherwise, in its own batch
        // before any update file runs.
        String sql = "if exists (select value from pps_config where section = 'build' and name = 'is-enterprise') ";
        sql += "update pps_config set value = '" + isLicensed + "' where section = 'build' and name = 'is-enterprise';\n ";
        sql += "else insert into pps_config(section, name, value) ";
        sql += "values('build', 'is-enterprise', '" + isLicensed + "');\n" + "go\n";
        
        DBProcessScripts.runDBScripts(sql);
        
        for (String f: updateFiles)
        {
            // The unescaped dot here matches any character, but the filter above has already fixed
            // the exact file name shape, so the match only extracts the four digit groups.
            Pattern p = Pattern.compile("update_(\\d{1,3}_\\d{1,3}_\\d{1,3}_\\d{1,3}).sql");
            Matcher m = p.matcher(f);
            if(!m.matches())
            {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Skipping: "+f);                
                continue;
            }
                
            String updVersion = m.group(1);
            String[] updV = updVersion.split("_");

            // Only the first three groups decide; the fourth just orders files that share the same
            // three-part version.
            if (isVersionWithinBounds(newV, oldV, updV))
            {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Applying sql from file: "+f);                
                String fileText = IOUtil.readStringFromFile(new File(updatesDir, f));
                // A file with no text is logged and skipped rather than sent to the script runner.
                if (fileText != null && fileText.length() > 0)
                {
                    DBProcessScripts.runDBScripts(fileText);
                }
                else
                {
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "File: "+ f +" is empty. Nothing was applied to the database.");
                }
            }
            else
            {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "Skipping: "+f);                                
            }
        }
    }

    /**
     * Returns true when an update file's version is above the stored version and no higher than
     * the target. With stored 9.1.2 and target 9.2.0, update_9_2_0_5 folds to 9002000, which lies
     * in (9001002, 9002000], so it runs. update_9_1_2_3 folds to 9001002, which is not above the
     * stored version, so it is skipped. Scripts for the stored version are therefore never rerun.
     */
    private boolean isVersionWithinBounds(String[] newVersion, String[] oldVersion, String[] upgradeVersion) throws ConfigException
    {
        if(newVersion == null || oldVersion == null || upgradeVersion == null)
        {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,"All version parameters are required");
        }
        if(newVersion.length != oldVersion.length && oldVersion.length != upgradeVersion.length)
        {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,"Version numbers must be made up of 3 parts.");
        }
        else
        {
            
            long oldV = convertVersion(oldVersion);
            long newV = convertVersion(newVersion);
            // copyOf keeps the first three groups and drops the fourth, so the update version is
            // compared on the same three-part scale as the other two.
            long upgV = convertVersion(Arrays.copyOf(upgradeVersion, NR_VERSION_PARTS));

            if(upgV > oldV && upgV <= newV)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Treats the parts as base-1000 digits with the last part least significant, so it works for
     * any number of parts. A part above 999 would spill into its neighbour, and a part that is not
     * numeric makes Long.parseLong throw NumberFormatException.
     */
    private long convertVersion(String[] version)
    {
        long verNum = 0L;
        for ( int i = version.length-1; i >= 0; i-- )
        {
            // The exponent is the number of parts minus the part's position, so with three parts
            // index 0 gets 1000^2, index 1 gets 1000^1 and index 2 gets 1000^0.
            long multiplier = (long)Math.pow(1000, (version.length-(i +1)));
            // For example, ["9","1","2"] adds 2×1 + 1×1000 + 9×1000000 = 9001002; the powers of
            // 1000 used here are exact after the cast from double.
            verNum += Long.parseLong(version[i])*multiplier;
        }
        return verNum;
    }



    /** Determines if the {@param table} exists in the database
     * @param table
     * @return boolean
     * @throws ConfigException 
     */
    private boolean tableExists(String table) throws ConfigException {
        DatabaseMetaData dbm = null;
        ResultSet rs = null;
        
        try{
            Connection conn = DBConnection.getConnection();
            dbm = conn.getMetaData();
            String[] types = {"TABLE"};
            
            // Null catalog and schema leave the search unrestricted. The name is a metadata search
            // pattern, so each underscore in it matches any single character.
            rs = dbm.getTables(null, null, table, types);
            if(!rs.next())
            {
                // The result depends only on whether any matching row comes back; the content of
                // that row is not checked.
                return false;
            }
        } 
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_METADATA_ERROR, ex, new String[] {"TABLE"});
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
        }
        return true;
    }
    
    /**Returns true if 7.500, false otherwise*/
    public boolean is7500() throws ConfigException
    {
        DatabaseMetaData dbm = null;
        ResultSet rs = null;
        // Starts as true and is cleared if PPS_DATABASE_VERSION has a HOTFIX column or, failing
        // that, a REVISION column, so it is true only when neither column is found, which also
        // holds when the table is absent.
        boolean is75 = true;
        try{
            Connection conn = DBConnection.getConnection();
            dbm = conn.getMetaData();
            rs = dbm.getColumns(null, null, "PPS_DATABASE_VERSION", "HOTFIX");
    
            while(rs.next())
            {
                is75 = false;
            }
            
            if(is75){
                // The first result set is closed before the variable is reused, because the
                // finally block closes only the last one.
                rs.close();
                rs = dbm.getColumns(null, null, "PPS_DATABASE_VERSION", "REVISION");
                while(rs.next()){
                    is75 = false;
                }
            }
        } 
        catch(ConfigException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_METADATA_ERROR, ex, new String[] {"PPS_DATABASE_VERSION"});
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
        }
        return is75;
    }
    
    
    /**Returns true if 8.1.0 DB, false otherwise*/
    public boolean is810DBTable() throws ConfigException
    {
        DatabaseMetaData dbm = null;
        ResultSet rs = null;
        boolean isExisting = false;
        try{
            Connection conn = DBConnection.getConnection();
            dbm = conn.getMetaData();
            // Checks only for the REVISION column, so any schema that has that column answers
            // true.
            rs = dbm.getColumns(null, null, "PPS_DATABASE_VERSION", "REVISION");
            if(rs.next())
            {
                isExisting = true;
            }
        } 
        catch(ConfigException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_METADATA_ERROR, ex, new String[] {"PPS_DATABASE_VERSION"});
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
        }
        return isExisting;
    }

    /**This is the check to determine if Base or Hosted
     * @return
     * @throws ConfigException
     */
    public boolean isHostedSchema() throws ConfigException
    {
        DatabaseMetaData dbm = null;
        ResultSet rs = null;
        try{
            Connection conn = DBConnection.getConnection();
            dbm = conn.getMetaData();

            // The TEMPLATE_ID column in PPS_ACCOUNTS marks a hosted schema; a missing table or
            // column both give false.
            rs = dbm.getColumns(null, null, "PPS_ACCOUNTS", "TEMPLATE_ID");
            if(!rs.next())
            {
                return false;
            }
        } 
        catch(ConfigException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);
        }
        finally{
            if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
        }
        return true;
    }
    
    /** Determines whether a user with admin rights has been created yet.
     * Returns false if an admin exists, and true if no admin exists, or in any exception case.
     */
    public boolean displayCreateAdminPanel() {
        long count;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The subquery sits behind '=', so it must return at most one principal; if it returns
        // several, the query fails, the catch below swallows the error, and the panel is shown.
        String sql = "select count(*) as nr_admins from pps_group_members where group_id = (select principal_id from pps_principals where type = 2 and account_id = 7)";
        try
        {
            conn =  DBConnection.getConnection();
            pstmt = conn.prepareStatement(sql);
            if(pstmt.execute()){
                rs = pstmt.getResultSet();
                if (rs.next()) {
                    // The count is read by its alias; a count of zero falls through to the final
                    // return true.
                    count = rs.getLong("nr_admins");
                    if (count > 0) {
                        // an admin exists
                        return false;
                    }
                }
            }
        } 
        catch(Exception ex)
        {
            // Failures are logged at INFO and not rethrown, so any database problem ends in
            // showing the panel.
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Couldn't execute find admins query: " + ex.getMessage());
        }
        finally
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {}
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ignore) {}
            }
        }
        // panel should be displayed, since no admin exists
        return true;
    }
    
    /** Determines whether the support e-mail configuration setting is missing.
     * Returns false if it is set, true otherwise, or in any exception case.
     */
    public boolean areSupportSettingMissing() {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "select value from pps_config where section = 'main' and name = 'config-support-email-address'";
        try
        {
            conn =  DBConnection.getConnection();
            pstmt = conn.prepareStatement(sql);
            if(pstmt.execute()){
                rs = pstmt.getResultSet();
                if (rs.next()) {
                    String value = rs.getString("value");
                    // Only the first row is read, and a NULL or empty value counts as missing just
                    // like an absent row.
                    if (value != null && value.length() > 0) {
                        // setting exists
                        return false;
                    }
                }
            }
        } 
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Couldn't execute check for existence of support settings: " + ex.getMessage());
        }
        finally
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {}
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ignore) {}
            }
        }
        return true;
    }
    
    /** Queries the license trees in pps_trees.
     * Returns true whether trees exist or not, and in any exception case.
     */
    public boolean isLicensedUpdated(){

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Every path through this method, including the catch, ends by returning true; the count
        // only decides which return statement is reached.
        String sql = "select count(*) as trees from pps_trees";
        try
        {
            conn =  DBConnection.getConnection();
            pstmt = conn.prepareStatement(sql);
            if(pstmt.execute()){
                rs = pstmt.getResultSet();
                if (rs.next()) {
                    long count = rs.getLong("trees");
                    if (count > 0) {
                        // trees exists
                        return true;
                    }
                }
            }
        } 
        catch(Exception ex)
        {
            // The message is logged at INFO and the full exception at SEVERE, and the exception is
            // not rethrown.
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Couldn't execute find license check query: " + ex.getMessage());
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
        }
        finally
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {}
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ignore) {}
            }
        }
        return true;
    }
    
    /** Updates the PPS_CONFIG Table with map of <name, value> pairs
     * @param ppsConfigUpdates
     * @param section
     * @throws ConfigException
     */
    public void updatePPSConfig(Map<String,String> ppsConfigUpdates, String section) throws ConfigException{
        Connection conn = null;
        PreparedStatement pstmt = null;
        conn =  DBConnection.getConnection();
        // For each key, the builder emits an update-if-present, insert-otherwise block ended by a
        // go line, so each pair forms its own batch. For example, section main with {a=it's}
        // writes the value 'it''s'.
        Set<String> keys = ppsConfigUpdates.keySet();
        StringBuilder builder = new StringBuilder();
        String value;
        // Section, keys and values all pass through escapeSql; a null value becomes null again
        // there and is then concatenated as the literal text null.
        String safeSection = escapeSql(section);
        for(String key: keys){
            value = escapeSql(ppsConfigUpdates.get(key));
            String safeKey = escapeSql(key);
            builder.append("if exists (select value from pps_config where section = '"+ safeSection +"' and name = '"+ safeKey +"') ");
            builder.append("update pps_config set value = '"+ value +"' where section = '"+ safeSection + "' and name = '" + safeKey +"';\n ");
            builder.append("else insert into pps_config(section, name, value) ");
            builder.append("values('" + safeSection + "', '" + safeKey + "', '"+value + "')\n");
            builder.append("go\n");
        }
        try{
            // Nothing has run before this point; the whole text is executed in one runDBScripts
            // call.
            DBProcessScripts.runDBScripts(builder.toString());
        }
        finally{
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
    }

    /** Doubles single quotes so the text can be placed inside a SQL string literal */
    private static String escapeSql(String text)
    {
        // Example: it's becomes it''s, which SQL reads back as it's inside a quoted literal; null
        // is returned as null.
        return text == null ? null : text.replace("'", "''");
    }
    
    /** Gets the admin host settings as an array
     *  0 -> Admin Host name
     *  1 -> Admin port
     * @return
     * @throws ConfigException
     */
    public String[] getHosts() throws ConfigException{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn =  DBConnection.getConnection();
        // Index 0 holds the admin host and index 1 the admin port; when a setting row is missing,
        // its entry stays null.
        String[] strings = new String[2];
        String sql = "select value from pps_config where section = 'cps' and name = 'ADMIN_HOST'";
        try{
            InstallLogger.getInstance().log(getClass(), Level.INFO, sql);
            pstmt = conn.prepareStatement(sql);
            // Only the first matching row is read; any further rows are ignored.
            rs = pstmt.executeQuery();
            if(rs.next()){
                strings[0] = rs.getString(1);
            }
            // The result set is closed here inside the try, because the finally block closes only
            // the statement and the variable is reused for the port query.
            rs.close();
        }
        catch(Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {sql});
        }
        finally{
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
        
        // The second query reuses the same connection and statement variable; the host result is
        // already stored in strings[0] before this runs.
        sql = "select value from pps_config where section = 'cps' and name = 'ADMIN_PORT'";
        try{
            InstallLogger.getInstance().log(getClass(), Level.INFO, sql);
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if(rs.next()){
                strings[1] = rs.getString(1);
            }
            rs.close();
        }
        catch(Exception ex)
        {
            throw new ConfigException(ErrorCodes.ERR_SQL_ERROR, ex, new String[] {sql});
        }
        finally{
            if (pstmt != null) { try { pstmt.close(); } catch (SQLException e) {} }
        }
        return strings;
    }

}
