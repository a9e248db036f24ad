/*
 * Wraps a DorrivanWebServicePortType port, built through DorrivanWebServiceLocator, behind a class
 * that implements the same interface and forwards each operation to it. The port is created
 * lazily: the constructors try once, and every forwarding method checks the port field again and
 * calls _initDorrivanWebServicePortTypeProxy while it is null. All methods share two fields, the
 * endpoint string and the port, which are kept in step through the JAX-RPC endpoint address
 * property of the stub. setEndpoint may be called before or after the port exists. No argument or
 * result is changed on the way through, and a RemoteException from the port reaches the caller as
 * thrown.
 */
package com.dorrivan.www;

import java.util.Date;

/**
 * Because it implements the port interface itself, the proxy can be used wherever the generated
 * port type is expected. It adds only lazy creation and endpoint handling on top of the delegate.
 */
public class DorrivanWebServicePortTypeProxy implements DorrivanWebServicePortType {

    /**
     * Endpoint the proxy wants the stub to use or, when none was given, the address read back from
     * the stub after creation. It stays null until the string constructor, setEndpoint, or a
     * successful init with a stub that reports an address fills it.
     */
    private String _endpoint = null;

    /**
     * Delegate that does the remote work. It is null before the first successful init and after a
     * failed one, and it is assigned only inside _initDorrivanWebServicePortTypeProxy, which is
     * why each forwarding method tests it first.
     */
    private DorrivanWebServicePortType dorrivanWebServicePortType = null;

    /**
     * With no endpoint supplied, _endpoint is still null when init runs. Init therefore copies the
     * stub's own endpoint address property into _endpoint instead of overwriting the stub, and a
     * later getEndpoint shows the address the locator configured.
     */
    public DorrivanWebServicePortTypeProxy()
    {
        _initDorrivanWebServicePortTypeProxy();
    }

    /**
     * The endpoint is stored before init on purpose. Init sees a non-null _endpoint and writes it
     * into the stub. In the reverse order, init would first copy the stub's default into
     * _endpoint, and the assignment afterwards would change only the field, leaving the stub aimed
     * at the default address.
     */
    public DorrivanWebServicePortTypeProxy(String endpoint)
    {
        _endpoint = endpoint;
        _initDorrivanWebServicePortTypeProxy();
    }

    /**
     * Builds the port from a fresh DorrivanWebServiceLocator and reconciles _endpoint with the
     * stub's endpoint address property. A ServiceException is swallowed, which leaves
     * dorrivanWebServicePortType null so the next delegating call tries again.
     */
    private void _initDorrivanWebServicePortTypeProxy()
    {
        try
        {
            // A new locator is created on every init, so a retry after a failure starts from a
            // fresh locator instance rather than reusing the one that failed.
            dorrivanWebServicePortType = new DorrivanWebServiceLocator().getDorrivanWebServicePort();

            // With a null port nothing is synchronized, and _endpoint keeps whatever value it had
            // so that a later successful init can still apply it.
            if (dorrivanWebServicePortType != null)
            {
                // A known endpoint takes priority and is pushed into the stub. Otherwise the flow
                // runs the other way and the stub's address is cached, so after this block
                // _endpoint and the stub property agree whenever the port exists. The cast treats
                // the port as a javax.xml.rpc.Stub, the type that carries the standard endpoint
                // address property.
                if (_endpoint != null)
                    ((javax.xml.rpc.Stub) dorrivanWebServicePortType)._setProperty(
                        "javax.xml.rpc.service.endpoint.address", _endpoint);
                else
                    _endpoint = (String) ((javax.xml.rpc.Stub) dorrivanWebServicePortType)
                        ._getProperty("javax.xml.rpc.service.endpoint.address");
            }

        }
        catch (javax.xml.rpc.ServiceException serviceException)
        {
            // the port stays unset; initialization is retried on the next call
        }
    }

    /**
     * Returns the cached field only and never triggers init. With the no-argument constructor and
     * a failed init, it returns null even though a later successful call would fill the field from
     * the stub.
     */
    public String getEndpoint()
    {
        return _endpoint;
    }

    /**
     * Passing null clears the field. If the port already exists, the null is also written into the
     * stub property; if it does not, the next init treats the field as unset and adopts the stub's
     * default instead.
     */
    public void setEndpoint(String endpoint)
    {
        _endpoint = endpoint;
        // The stub is updated only if it already exists. If it does not, the new value is held in
        // _endpoint and applied by _initDorrivanWebServicePortTypeProxy when the port is first
        // created, so the order of setEndpoint and the first call does not matter.
        if (dorrivanWebServicePortType != null)
            ((javax.xml.rpc.Stub) dorrivanWebServicePortType)._setProperty(
                    "javax.xml.rpc.service.endpoint.address", _endpoint);
    }

    /**
     * @see com.dorrivan.www.DorrivanWebServicePortType
     */
    public DorrivanWebServicePortType getDorrivanWebServicePortType()
    {
        // Hands out the delegate itself, so callers can reach the underlying stub directly. Later
        // setEndpoint calls still affect that object, because they change the property on the same
        // stub reference rather than replacing it. The result is null if init fails again here.
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType;
    }

    /**
     * Shows the pattern every forwarding method below follows: test the port for null, run init if
     * it is, then pass the arguments to the same-named port method in the same order and return
     * its result. archive_id goes through unchecked, including zero or negative values.
     */
    public int codeManagerDeleteCodeArchive(int archive_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.codeManagerDeleteCodeArchive(archive_id);
    }

    /**
     * cookie_domain_periods and secure are plain ints. The proxy does no range check or
     * conversion, so any int the caller supplies reaches the port as is.
     */
    public Code_item[] codeManagerGenerateCode(String char_set, String code_type, int cookie_domain_periods, String currency_code, String rsid, int secure) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.codeManagerGenerateCode(char_set, code_type, cookie_domain_periods, currency_code, rsid, secure);
    }

    /**
     * archive_id_list is handed over as the same array reference, with no copy, null check or
     * empty check. populate_code_items stays an int rather than a boolean.
     */
    public Code_archive[] codeManagerGetCodeArchives(int[] archive_id_list, String binary_encoding, int populate_code_items) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.codeManagerGetCodeArchives(archive_id_list, binary_encoding, populate_code_items);
    }

    /**
     * The Code_item array has the same type that codeManagerGenerateCode returns, so a generated
     * array can be passed here directly. The proxy neither merges nor inspects it.
     */
    public int codeManagerSaveCodeArchive(String archive_description, int archive_id, String archive_name, Code_item[] code) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.codeManagerSaveCodeArchive(archive_description, archive_id, archive_name, code);
    }

    /**
     * qid is forwarded untouched, and the int result comes straight from the port, so its meaning
     * is defined there and not by this class.
     */
    public int companyCancelQueueItem(int qid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyCancelQueueItem(qid);
    }

    /**
     * The byte array returned by the port is passed back as the same reference. The proxy buffers
     * nothing and adds no size limit of its own.
     */
    public byte[] companyDownloadProduct(ProductType productType) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyDownloadProduct(productType);
    }

    /**
     * Only asks the remote port and returns its answer. It does not read or change this proxy's
     * own _endpoint, and the result is not applied through setEndpoint.
     */
    public String companyGetEndpoint(String company) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetEndpoint(company);
    }

    /**
     * Takes no arguments, so the only local work is the lazy init check before the remote call.
     */
    public Queue_item[] companyGetQueue() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetQueue();
    }

    /**
     * Both the rs_types array and sp are forwarded as given; a null array is not replaced with an
     * empty one.
     */
    public Simple_report_suites_rval companyGetReportSuites(String[] rs_types, String sp) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetReportSuites(rs_types, sp);
    }

    /**
     * Each call reaches the port and no count is cached, so two calls can return different values
     * if the remote side changes between them.
     */
    public int companyGetTokenCount() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetTokenCount();
    }

    /**
     * Returns the port's Token_usage_container object directly, without copying it.
     */
    public Token_usage_container companyGetTokenUsage() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetTokenUsage();
    }

    /**
     * rsid is forwarded unchanged, including null or empty strings. The proxy validates none of
     * its String arguments, here or in any other method.
     */
    public Tracking_server_data companyGetTrackingServer(String rsid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetTrackingServer(rsid);
    }

    /**
     * The String array comes straight from the port; a null result is returned as null, not turned
     * into an empty array.
     */
    public String[] companyGetVersionAccess() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyGetVersionAccess();
    }

    /**
     * auth_key is passed through without being stored, logged or altered by the proxy.
     */
    public int companyResetTokenCount(String auth_key) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.companyResetTokenCount(auth_key);
    }

    /**
     * Results come back only through the holders. The caller creates the IntHolder and
     * StringHolder, and after the call reads fileID.value and status.value, following the JAX-RPC
     * holder convention for output parameters. rows is a two-dimensional array handed over as one
     * reference.
     */
    public void dataSourceAppendDataBlock(int blockID, String dataSourceID, String endOfBlock, String reportSuiteID, String[][] rows, javax.xml.rpc.holders.IntHolder fileID, javax.xml.rpc.holders.StringHolder status) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        dorrivanWebServicePortType.dataSourceAppendDataBlock(blockID, dataSourceID, endOfBlock, reportSuiteID, rows, fileID, status);
    }

    /**
     * Three holders carry the outputs here, blockID among them. Because the proxy keeps no state
     * between calls, a block id read from blockID.value after this call must be carried by the
     * caller into any later dataSourceAppendDataBlock.
     */
    public void dataSourceBeginDataBlock(String blockName, String[] columnNames, String dataSourceID, String endOfBlock, String reportSuiteID, String[][] rows, javax.xml.rpc.holders.IntHolder blockID, javax.xml.rpc.holders.IntHolder fileID, javax.xml.rpc.holders.StringHolder status) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        dorrivanWebServicePortType.dataSourceBeginDataBlock(blockName, columnNames, dataSourceID, endOfBlock, reportSuiteID, rows, blockID, fileID, status);
    }

    /**
     * dataSourceID has two types in this group. This method, dataSourceProcessIncompleteVisits,
     * dataSourceRestart and the dataSourceSetup methods take it as an int, while
     * dataSourceGetFileIDs, dataSourceGetFileInfo and the block methods take it as a String, so
     * callers must convert between them.
     */
    public Status dataSourceDeactivate(int dataSourceID, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceDeactivate(dataSourceID, reportSuiteID);
    }

    /**
     * filter is a free-form String passed as given; an empty or null filter reaches the port
     * unchanged.
     */
    public FileIDResult dataSourceGetFileIDs(String dataSourceID, String filter, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceGetFileIDs(dataSourceID, filter, reportSuiteID);
    }

    /**
     * Takes the same three arguments as dataSourceGetFileIDs in the same order, but the port
     * returns a DsFileStruct array instead of a FileIDResult. The proxy relays whichever the port
     * produces.
     */
    public DsFileStruct[] dataSourceGetFileInfo(String dataSourceID, String filter, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceGetFileInfo(dataSourceID, filter, reportSuiteID);
    }

    /**
     * Takes the file id as a String named dataSourceFileID, which is separate from the data source
     * id used elsewhere in this group.
     */
    public FileStatusResult dataSourceGetFileStatus(String dataSourceFileID, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceGetFileStatus(dataSourceFileID, reportSuiteID);
    }

    /**
     * Only the report suite id is needed, and the SimpleDataSource array is returned without
     * filtering or sorting.
     */
    public SimpleDataSource[] dataSourceGetIDs(String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceGetIDs(reportSuiteID);
    }

    /**
     * Both parameters are Strings, so swapping filter and reportSuiteID at a call site compiles
     * and is forwarded as is; the order must match the port's.
     */
    public DataSourceInfo[] dataSourceGetInfo(String filter, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceGetInfo(filter, reportSuiteID);
    }

    /**
     * The Status object from the port is returned as is. The proxy does not inspect it or throw on
     * any status value.
     */
    public Status dataSourceProcessIncompleteVisits(int dataSourceID, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceProcessIncompleteVisits(dataSourceID, reportSuiteID);
    }

    /**
     * Has the same signature as dataSourceDeactivate and dataSourceProcessIncompleteVisits, and
     * only the port method called differs. Code copied between these three must keep the matching
     * delegate name.
     */
    public Status dataSourceRestart(int dataSourceID, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceRestart(dataSourceID, reportSuiteID);
    }

    /**
     * Each dataSourceSetup method takes a different settings type, Ds_full_settings here. The
     * method name picks the delegate, so the settings object is never converted.
     */
    public Ds_setup_result dataSourceSetupFull(int dataSourceID, Ds_full_settings dataSourceSettings, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceSetupFull(dataSourceID, dataSourceSettings, reportSuiteID);
    }

    /**
     * Unlike the other setup calls, this one also takes dataSourceType as an int, third in the
     * list, just before reportSuiteID.
     */
    public Ds_setup_result dataSourceSetupGeneric(int dataSourceID, Ds_generic_settings dataSourceSettings, int dataSourceType, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceSetupGeneric(dataSourceID, dataSourceSettings, dataSourceType, reportSuiteID);
    }

    /**
     * All four setup calls share the Ds_setup_result return type, so a caller handling their
     * results can treat them alike.
     */
    public Ds_setup_result dataSourceSetupTraffic(int dataSourceID, Ds_traffic_settings dataSourceSettings, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceSetupTraffic(dataSourceID, dataSourceSettings, reportSuiteID);
    }

    /**
     * Ds_weblog_settings is forwarded by reference, and the proxy makes no copy of it before the
     * remote call.
     */
    public Ds_setup_result dataSourceSetupWebLog(int dataSourceID, Ds_weblog_settings dataSourceSettings, String reportSuiteID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataSourceSetupWebLog(dataSourceID, dataSourceSettings, reportSuiteID);
    }

    /**
     * Returns a String rather than an int or boolean, and the proxy passes it back without parsing
     * it. The proxy stores no request ids, so any id used here has to come from the caller.
     */
    public String dataWarehouseCancelRequest(int request_Id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseCancelRequest(request_Id);
    }

    /**
     * Can be called repeatedly. Each call is a fresh remote round trip, because nothing from a
     * previous Data_warehouse_request result is cached.
     */
    public Data_warehouse_request dataWarehouseCheckRequest(int request_Id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseCheckRequest(request_Id);
    }

    /**
     * The segment object is sent as given, and the proxy itself does no checking.
     * dataWarehouseVerifySegment is the separate call that takes the same type.
     */
    public int dataWarehouseCreateSegment(String rsid, Data_warehouse_segment segment) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseCreateSegment(rsid, segment);
    }

    /**
     * start_row is forwarded without bounds checking. To page through a report, the caller
     * advances start_row itself and calls again, and each page is a separate remote call.
     */
    public Data_warehouse_report dataWarehouseGetReportData(int request_Id, String rsid, int start_row) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseGetReportData(request_Id, rsid, start_row);
    }

    /**
     * Here segment is an int id, while in dataWarehouseCreateSegment and
     * dataWarehouseReplaceSegment the parameter of that name is a Data_warehouse_segment object.
     */
    public Data_warehouse_segment dataWarehouseGetSegment(String rsid, int segment) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseGetSegment(rsid, segment);
    }

    /**
     * Returns Dwsegment entries, a different type from the Data_warehouse_segment returned by
     * dataWarehouseGetSegment; the proxy does not convert between them.
     */
    public Dwsegment[] dataWarehouseGetSegments(String rsid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseGetSegments(rsid);
    }

    /**
     * The int id comes first, then rsid and the segment, which is one more leading argument than
     * dataWarehouseCreateSegment takes.
     */
    public int dataWarehouseReplaceSegment(int id, String rsid, Data_warehouse_segment segment) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseReplaceSegment(id, rsid, segment);
    }

    /**
     * Takes twenty-one positional arguments, nineteen of them Strings or String arrays and only
     * FTP_Port and segment_Id ints. Swapping two Strings, for example date_From and date_To,
     * therefore compiles and is forwarded into the wrong slot. The call below lists them in
     * declaration order and must stay that way. FTP_Password passes through without being kept by
     * the proxy.
     */
    public int dataWarehouseRequest(String[] breakdown_List, String contact_Name, String contact_Phone, String date_From, String date_Granularity, String date_Preset, String date_To, String date_Type, String email_Subject, String email_To, String FTP_Dir, String FTP_Host, String FTP_Password, int FTP_Port, String FTP_UserName, String file_Name, String[] metric_List, String report_Description, String report_Name, int segment_Id, String rsid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseRequest(breakdown_List, contact_Name, contact_Phone, date_From, date_Granularity, date_Preset, date_To, date_Type, email_Subject, email_To, FTP_Dir, FTP_Host, FTP_Password, FTP_Port, FTP_UserName, file_Name, metric_List, report_Description, report_Name, segment_Id, rsid);
    }

    /**
     * Returns the port's boolean directly; a false result is not turned into an exception.
     */
    public boolean dataWarehouseVerifySegment(Data_warehouse_segment segment) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.dataWarehouseVerifySegment(segment);
    }

    /**
     * dist_list_id goes through unchanged, and the int result is the port's, not computed here.
     */
    public int deliveryListDelete(int dist_list_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.deliveryListDelete(dist_list_id);
    }

    /**
     * search_name is forwarded as given; how an empty string is treated is decided by the port,
     * not by the proxy.
     */
    public PublishingList[] deliveryListGet(String search_name) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.deliveryListGet(search_name);
    }

    /**
     * The name comes before the id here, the opposite of the many methods in this class that lead
     * with an id. Both are positional.
     */
    public int deliveryListSave(String delivery_list_name, int dist_list_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.deliveryListSave(delivery_list_name, dist_list_id);
    }

    /**
     * The argument order is end_date first and start_date last, with rsid between. Both dates are
     * java.util.Date, so swapping them compiles. The proxy forwards them in exactly this order and
     * does not check that start precedes end.
     */
    public Segment_folder[] discoverGetSegments(Date end_date, String rsid, Date start_date) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.discoverGetSegments(end_date, rsid, start_date);
    }

    /**
     * Queues a request and returns the port's ReportQueueResponse. The proxy keeps nothing from
     * it, so any id inside must be held by the caller for later report calls.
     */
    public ReportQueueResponse discoverQueueDiscoverOvertime(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.discoverQueueDiscoverOvertime(reportDescription);
    }

    /**
     * Takes the same ReportDescription input and returns the same ReportQueueResponse output as
     * the overtime and trended variants; only the delegate name selects the kind.
     */
    public ReportQueueResponse discoverQueueDiscoverRanked(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.discoverQueueDiscoverRanked(reportDescription);
    }

    /**
     * The description object is passed by reference and not copied before the remote call.
     */
    public ReportQueueResponse discoverQueueDiscoverTrended(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.discoverQueueDiscoverTrended(reportDescription);
    }

    /**
     * The dates again run end first and start last, with filter_rule, filters and rsid_list
     * between. The Log_filter array and rsid_list reach the port as the same references, empty or
     * null included.
     */
    public Log_entry[] logsGetAdminConsoleCompanyLog(String company, Date end_date, Log_rule_operators filter_rule, Log_filter[] filters, String[] rsid_list, Date start_date) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.logsGetAdminConsoleCompanyLog(company, end_date, filter_rule, filters, rsid_list, start_date);
    }

    /**
     * Has a parameter list identical to logsGetAdminConsoleCompanyLog, and the two differ only in
     * the port method called. Code copied between them must keep the right delegate.
     */
    public Log_entry[] logsGetAdminConsoleLog(String company, Date end_date, Log_rule_operators filter_rule, Log_filter[] filters, String[] rsid_list, Date start_date) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.logsGetAdminConsoleLog(company, end_date, filter_rule, filters, rsid_list, start_date);
    }

    /**
     * Takes fifteen arguments. admin, change_password, create_dashboards and temp_login are ints
     * rather than booleans, and the temporary window is given with the end date before the start
     * date. The password travels as a plain String argument, and the proxy keeps no copy.
     */
    public int permissionsAddLogin(int admin, int change_password, int create_dashboards, String dashboard_rsid, String email, String first_name, String last_name, String login, String password, String phone_number, Permission_group[] selected_group_list, int temp_login, Date temp_login_end, Date temp_login_start, String title) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsAddLogin(admin, change_password, create_dashboards, dashboard_rsid, email, first_name, last_name, login, password, phone_number, selected_group_list, temp_login, temp_login_end, temp_login_start, title);
    }

    /**
     * The boolean comes straight from the port. A false result is returned, not thrown, while a
     * RemoteException from the port propagates.
     */
    public boolean permissionsAuthenticate(String login, String password) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsAuthenticate(login, password);
    }

    /**
     * groupid is a String here, while permissionsGetCategories takes groupid as an int, so callers
     * may need to convert.
     */
    public int permissionsDeleteGroup(String groupid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsDeleteGroup(groupid);
    }

    /**
     * login is forwarded unchanged. The proxy caches no logins, so nothing is cleared locally
     * after a delete.
     */
    public int permissionsDeleteLogin(String login) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsDeleteLogin(login);
    }

    /**
     * company comes before login. Both are Strings, so the order at the call site matters and is
     * not checked by types.
     */
    public Crm_info permissionsGetCRMInfo(String company, String login) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetCRMInfo(company, login);
    }

    /**
     * Both ids are ints and positional: categoryid first, then groupid.
     */
    public Parent_category[] permissionsGetCategories(int categoryid, int groupid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetCategories(categoryid, groupid);
    }

    /**
     * group_type, an int, precedes groupid, a String. Because the types differ, a swap at the call
     * site would not compile.
     */
    public Group_data permissionsGetGroup(int group_type, String groupid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetGroup(group_type, groupid);
    }

    /**
     * field and search are two Strings forwarded as given; the proxy builds no query from them.
     */
    public Permission_group[] permissionsGetGroups(String field, String search) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetGroups(field, search);
    }

    /**
     * Returns a single Login object for one login string. permissionsGetLogins, by contrast,
     * returns an array from a search field and value.
     */
    public Login permissionsGetLogin(String login) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetLogin(login);
    }

    /**
     * Returns Perm_login entries, a different type from the Login returned by permissionsGetLogin.
     */
    public Perm_login[] permissionsGetLogins(String login_search_field, String login_search_value) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetLogins(login_search_field, login_search_value);
    }

    /**
     * locale has the same ReportDefinitionLocale type used by reportSuiteGetSettings; the proxy
     * applies no default when it is null.
     */
    public ReportBuilderLogin permissionsGetReportBuilderLogin(ReportDefinitionLocale locale) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetReportBuilderLogin(locale);
    }

    /**
     * search_field and search_val are forwarded as given, and the Permissions_account array is
     * returned unfiltered.
     */
    public Permissions_account[] permissionsGetReportSuiteGroupCount(String search_field, String search_val) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetReportSuiteGroupCount(search_field, search_val);
    }

    /**
     * Takes a single rsid, not a list. The related permissionsSaveReportSuiteGroups takes the same
     * rsid plus an int array.
     */
    public Permissions_account_groups permissionsGetReportSuiteGroups(String rsid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsGetReportSuiteGroups(rsid);
    }

    /**
     * The answer is a String, not a boolean, and the proxy does not interpret it.
     */
    public String permissionsHasPrivilege(String privilegeToken) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsHasPrivilege(privilegeToken);
    }

    /**
     * Takes nine arguments, mixing arrays of ids, suite ids and user names. All arrays are passed
     * as the same references; groupid is a String while group_type is an int.
     */
    public int permissionsSaveGroup(String group_description, String group_name, int group_type, String groupid, Perm_data[] perm_info, Report_categories report_access_list, int[] report_id_list, String[] rsid_list, String[] user_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsSaveGroup(group_description, group_name, group_type, groupid, perm_info, report_access_list, report_id_list, rsid_list, user_list);
    }

    /**
     * Differs from permissionsAddLogin in order and content. It has no create_dashboards or
     * dashboard_rsid, send_welcome_email is a String, and temp_login sits between temp_end_date
     * and temp_start_date. Copying an argument list between the two methods therefore shifts
     * values into the wrong slots.
     */
    public int permissionsSaveLogin(int admin, int change_password, String email, String first_name, String last_name, String login, String password, String phone_number, Permission_group[] selected_group_list, String send_welcome_email, Date temp_end_date, int temp_login, Date temp_start_date, String title) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsSaveLogin(admin, change_password, email, first_name, last_name, login, password, phone_number, selected_group_list, send_welcome_email, temp_end_date, temp_login, temp_start_date, title);
    }

    /**
     * selected_groups is an int array passed by reference; an empty array is forwarded as empty,
     * not skipped.
     */
    public int permissionsSaveReportSuiteGroups(String rsid, int[] selected_groups) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.permissionsSaveReportSuiteGroups(rsid, selected_groups);
    }

    /**
     * The proxy keeps no list of queued reports, so reportID has to come from the caller.
     */
    public int reportCancelReport(int reportID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportCancelReport(reportID);
    }

    /**
     * Takes the same ReportDescription as the report calls but returns Report_element_mapping
     * entries. The proxy does not alter the description.
     */
    public Report_element_mapping[] reportGetElementNames(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetElementNames(reportDescription);
    }

    /**
     * Returns a ReportResponse from a single call, unlike reportQueueOvertime, which returns a
     * ReportQueueResponse. The proxy adds no waiting or polling in either case.
     */
    public ReportResponse reportGetOvertimeReport(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetOvertimeReport(reportDescription);
    }

    /**
     * Has the same shape as reportGetOvertimeReport. Any time the port spends producing the report
     * is spent inside this call, since the proxy adds no timeout of its own.
     */
    public ReportResponse reportGetRankedReport(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetRankedReport(reportDescription);
    }

    /**
     * Takes only an int id, where the other reportGet methods take a ReportDescription; the
     * response type is the same ReportResponse.
     */
    public ReportResponse reportGetReport(int reportID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetReport(reportID);
    }

    /**
     * Takes no arguments, and the queue listing is fetched fresh from the port on each call.
     */
    public Report_queue_item[] reportGetReportQueue() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetReportQueue();
    }

    /**
     * Polling is the caller's job: each call makes one remote request and returns the port's
     * Report_status without retrying.
     */
    public Report_status reportGetStatus(int reportID) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetStatus(reportID);
    }

    /**
     * The third ReportDescription-to-ReportResponse call. As with the other two, only the delegate
     * name chooses the report kind.
     */
    public ReportResponse reportGetTrendedReport(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportGetTrendedReport(reportDescription);
    }

    /**
     * Returns as soon as the port answers with a ReportQueueResponse; the proxy makes no follow-up
     * status or fetch call.
     */
    public ReportQueueResponse reportQueueOvertime(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportQueueOvertime(reportDescription);
    }

    /**
     * Same contract as reportQueueOvertime, with a different delegate.
     */
    public ReportQueueResponse reportQueueRanked(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportQueueRanked(reportDescription);
    }

    /**
     * The only queue call that takes an SCM_reportDescription instead of a ReportDescription, so
     * the two description types are not interchangeable here.
     */
    public ReportQueueResponse reportQueueSCMRanked(SCM_reportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportQueueSCMRanked(reportDescription);
    }

    /**
     * The description reference goes to the port unchanged. Reusing the same object for several
     * queue calls is up to the caller.
     */
    public ReportQueueResponse reportQueueTrended(ReportDescription reportDescription) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportQueueTrended(reportDescription);
    }

    /**
     * Returns an int, while reportSuiteDeleteCorrelations, with the identical three parameters,
     * returns a boolean. Code switching between them must handle the different result types.
     */
    public int reportSuiteAddCorrelations(int[] rel_ids, String[] rsid_list, Correlation_size_enum size) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteAddCorrelations(rel_ids, rsid_list, size);
    }

    /**
     * Returns an int, whereas reportSuiteDeleteInternalURLFilters, with the same two arrays,
     * returns a boolean. Both arrays go through as the same references.
     */
    public int reportSuiteAddInternalURLFilters(String[] filters, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteAddInternalURLFilters(filters, rsid_list);
    }

    /**
     * key_visitors and rsid_list are both String arrays, so swapping them compiles; the delegate
     * receives them in the declared order.
     */
    public boolean reportSuiteAddKeyVisitors(String[] key_visitors, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteAddKeyVisitors(key_visitors, rsid_list);
    }

    /**
     * Takes and returns Saved_filter arrays. The proxy returns the array the port sends back, not
     * the one passed in.
     */
    public Saved_filter[] reportSuiteAddSavedFilters(Saved_filter[] savedFilters) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteAddSavedFilters(savedFilters);
    }

    /**
     * Takes ten arguments: hits_per_day and latin1 are ints, go_live_date is a Date, and time_zone
     * is a Timezone_enum. Several adjacent Strings, such as base_url and default_page, can be
     * swapped without a compile error.
     */
    public boolean reportSuiteCreate(String base_currency, String base_url, String default_page, String duplicate_rsid, Date go_live_date, int hits_per_day, int latin1, String rsid, String site_title, Timezone_enum time_zone) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteCreate(base_currency, base_url, default_page, duplicate_rsid, go_live_date, hits_per_day, latin1, rsid, site_title, time_zone);
    }

    /**
     * Only the suite list is sent; an empty rsid_list is forwarded as is rather than
     * short-circuited.
     */
    public int reportSuiteDeleteBaseURL(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteBaseURL(rsid_list);
    }

    /**
     * Takes the same Calculated_metric array and rsid_list as reportSuiteSaveCalculatedMetrics;
     * only the delegate differs.
     */
    public int reportSuiteDeleteCalculatedMetrics(Calculated_metric[] calculated_metrics, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteCalculatedMetrics(calculated_metrics, rsid_list);
    }

    /**
     * c_view is a Classification_view here, while reportSuiteGetClassifications takes c_view as a
     * String. div_num and parent_div_num are two adjacent ints whose order must match.
     */
    public boolean reportSuiteDeleteClassifications(Classification_view c_view, int div_num, int parent_div_num, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteClassifications(c_view, div_num, parent_div_num, rsid_list);
    }

    /**
     * Shares its parameter list with reportSuiteAddCorrelations; this variant returns a boolean.
     */
    public boolean reportSuiteDeleteCorrelations(int[] rel_ids, String[] rsid_list, Correlation_size_enum size) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteCorrelations(rel_ids, rsid_list, size);
    }

    /**
     * Mirrors reportSuiteDeleteBaseURL: it takes only an rsid_list and returns the port's int
     * result.
     */
    public int reportSuiteDeleteDefaultPage(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteDefaultPage(rsid_list);
    }

    /**
     * The ip_list strings are sent as given; the proxy does not parse or normalize addresses.
     */
    public int reportSuiteDeleteIPAddressExclusions(String[] ip_list, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteIPAddressExclusions(ip_list, rsid_list);
    }

    /**
     * Returns a boolean, unlike the int of the add variant. filters and rsid_list are both String
     * arrays and are positional.
     */
    public boolean reportSuiteDeleteInternalURLFilters(String[] filters, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteInternalURLFilters(filters, rsid_list);
    }

    /**
     * The add and delete key-visitor calls both return boolean, so callers can handle them alike.
     */
    public boolean reportSuiteDeleteKeyVisitors(String[] key_visitors, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteKeyVisitors(key_visitors, rsid_list);
    }

    /**
     * Three Strings precede rsid_list: channel_type, cost_group and id, all positional and
     * unchecked. The save counterpart instead takes a single Cost_item.
     */
    public boolean reportSuiteDeleteMarketingChannelCost(String channel_type, String cost_group, String id, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteMarketingChannelCost(channel_type, cost_group, id, rsid_list);
    }

    /**
     * channel_ids are ints, unlike the String id used by reportSuiteDeleteMarketingChannelCost.
     */
    public int reportSuiteDeleteMarketingChannels(int[] channel_ids, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteMarketingChannels(channel_ids, rsid_list);
    }

    /**
     * page_id_list is an int array, and none of its entries are checked or deduplicated before
     * sending.
     */
    public int reportSuiteDeletePages(int[] page_id_list, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeletePages(page_id_list, rsid_list);
    }

    /**
     * rule is an int here, while reportSuiteSavePaidSearch takes rule as a String, so a value
     * prepared for one call cannot be passed to the other without conversion.
     */
    public int reportSuiteDeletePaidSearch(String filter, String[] rsid_list, int rule, int search_engine) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeletePaidSearch(filter, rsid_list, rule, search_engine);
    }

    /**
     * Takes ids only, as an int array, rather than the Saved_filter objects that the add and save
     * calls use.
     */
    public boolean reportSuiteDeleteSavedFilter(int[] savedFilterIds) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteDeleteSavedFilter(savedFilterIds);
    }

    /**
     * Like many getters below, it takes only rsid_list and returns the port's array unchanged. A
     * null or empty list is not caught locally.
     */
    public Report_suite_activation[] reportSuiteGetActivation(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetActivation(rsid_list);
    }

    /**
     * return_datawarehouse_elements is an int sent first, before rsid_list, with no conversion.
     */
    public Report_suite_elements[] reportSuiteGetAvailableElements(int return_datawarehouse_elements, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetAvailableElements(return_datawarehouse_elements, rsid_list);
    }

    /**
     * Has the same shape as reportSuiteGetAvailableElements, with return_datawarehouse_metrics
     * leading; the results are Report_suite_metrics entries.
     */
    public Report_suite_metrics[] reportSuiteGetAvailableMetrics(int return_datawarehouse_metrics, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetAvailableMetrics(return_datawarehouse_metrics, rsid_list);
    }

    /**
     * Returns Rs_axle_start_date entries straight from the port, with no date conversion by the
     * proxy.
     */
    public Rs_axle_start_date[] reportSuiteGetAxleStartDate(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetAxleStartDate(rsid_list);
    }

    /**
     * Nothing is cached here, so a value saved with reportSuiteSaveBaseCurrency is seen only
     * through another remote call.
     */
    public Report_suite_base_currency[] reportSuiteGetBaseCurrency(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetBaseCurrency(rsid_list);
    }

    /**
     * Forwards rsid_list and returns Report_suite_base_url entries. The write call,
     * reportSuiteSaveBaseURL, takes a single base_url String plus the list.
     */
    public Report_suite_base_url[] reportSuiteGetBaseURL(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetBaseURL(rsid_list);
    }

    /**
     * Returns Report_suite_calculated_metric entries, a different type from the Calculated_metric
     * objects that the save and delete calls take.
     */
    public Report_suite_calculated_metric[] reportSuiteGetCalculatedMetrics(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetCalculatedMetrics(rsid_list);
    }

    /**
     * c_view here is a String, and rel_id is a String array, although rel_id is an int in
     * reportSuiteGetMarketingChannelsCustomSubRelations. The caller must convert values between
     * them.
     */
    public Report_suite_hierarchies[] reportSuiteGetClassificationHierarchies(String c_view, String[] rel_id, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetClassificationHierarchies(c_view, rel_id, rsid_list);
    }

    /**
     * Adds a trailing type String to the hierarchies call's parameters. In the save calls, the
     * parameter named type is a Classification_type instead.
     */
    public Report_suite_classification[] reportSuiteGetClassifications(String c_view, String[] rel_id, String[] rsid_list, String type) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetClassifications(c_view, rel_id, rsid_list, type);
    }

    /**
     * Forwarded like the other rsid_list getters. Unlike the add and delete calls, it takes no
     * correlation size parameter.
     */
    public Report_suite_correlation[] reportSuiteGetCorrelations(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetCorrelations(rsid_list);
    }

    /**
     * The save counterpart takes an anchor Date and an int cal_type, while this getter needs only
     * the suite list.
     */
    public Report_suite_custom_calendar[] reportSuiteGetCustomCalendar(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetCustomCalendar(rsid_list);
    }

    /**
     * Returns Report_suite_default_page entries, whereas reportSuiteSaveDefaultPage sends a single
     * String default_page.
     */
    public Report_suite_default_page[] reportSuiteGetDefaultPage(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetDefaultPage(rsid_list);
    }

    /**
     * Returns Report_suite_evar entries, while reportSuiteSaveEVars takes Evar objects; the proxy
     * does not map between the two types.
     */
    public Report_suite_evar[] reportSuiteGetEVars(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetEVars(rsid_list);
    }

    /**
     * reportSuiteSaveEcommerce takes an int for this setting, while the getter returns
     * Report_suite_ecommerce entries instead of ints.
     */
    public Report_suite_ecommerce[] reportSuiteGetEcommerce(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetEcommerce(rsid_list);
    }

    /**
     * Returns Report_suite_finding_method entries, whereas the save call takes Finding_method
     * objects under the name reports.
     */
    public Report_suite_finding_method[] reportSuiteGetFindingMethods(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetFindingMethods(rsid_list);
    }

    /**
     * Returns the exclusion entries as the port builds them; address strings are not parsed
     * locally.
     */
    public Report_suite_ip_exclusions[] reportSuiteGetIPAddressExclusions(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetIPAddressExclusions(rsid_list);
    }

    /**
     * Only the suite list is sent, and the returned entries are passed back for the caller to
     * interpret.
     */
    public Report_suite_ip_obfuscation[] reportSuiteGetIPObfuscation(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetIPObfuscation(rsid_list);
    }

    /**
     * No local filtering or deduplication is applied to the returned entries.
     */
    public Report_suite_internal_url_filter[] reportSuiteGetInternalURLFilters(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetInternalURLFilters(rsid_list);
    }

    /**
     * Returns Report_suite_key_visitor entries unchanged, while the add and delete calls take the
     * visitors as plain Strings.
     */
    public Report_suite_key_visitor[] reportSuiteGetKeyVisitors(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetKeyVisitors(rsid_list);
    }

    /**
     * Only rsid_list is passed; unlike reportSuiteGetSettings, no locale argument is involved.
     */
    public Report_suite_localization[] reportSuiteGetLocalization(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetLocalization(rsid_list);
    }

    /**
     * Returns Report_suite_costs entries. The save call sends one Cost_item at a time, and the
     * delete call sends an id String.
     */
    public Report_suite_costs[] reportSuiteGetMarketingChannelCost(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetMarketingChannelCost(rsid_list);
    }

    /**
     * Returns Expiration_event entries, while the save call sends a single int days value.
     */
    public Expiration_event[] reportSuiteGetMarketingChannelExpiration(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetMarketingChannelExpiration(rsid_list);
    }

    /**
     * Returns Rs_mchannel_rulesets, a different type from the Mchannel_ruleset array that the save
     * call takes.
     */
    public Rs_mchannel_rulesets[] reportSuiteGetMarketingChannelRules(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetMarketingChannelRules(rsid_list);
    }

    /**
     * Returns Mchannels entries, while reportSuiteSaveMarketingChannels takes Mchannel objects.
     */
    public Mchannels[] reportSuiteGetMarketingChannels(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetMarketingChannels(rsid_list);
    }

    /**
     * Takes one rel_id int and one rsid, not a list, and returns a single
     * Channel_sub_relations_element rather than an array.
     */
    public Channel_sub_relations_element reportSuiteGetMarketingChannelsCustomSubRelations(int rel_id, String rsid) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetMarketingChannelsCustomSubRelations(rel_id, rsid);
    }

    /**
     * limit comes first and start_point last, and both ints are sent unchecked, so a caller
     * wanting further results must change them itself. sc_period is a Date in the middle of the
     * list.
     */
    public Report_suite_pages[] reportSuiteGetPages(int limit, String page_search, String[] rsid_list, Date sc_period, int start_point) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetPages(limit, page_search, rsid_list, sc_period, start_point);
    }

    /**
     * Returns Report_suite_paid_search entries. The type of rule differs between the save call
     * (String) and the delete call (int), but no rule is involved here.
     */
    public Report_suite_paid_search[] reportSuiteGetPaidSearch(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetPaidSearch(rsid_list);
    }

    /**
     * Returns Permanent_traffic entries; the save call adds new_hits_per_day and a start_date.
     */
    public Permanent_traffic[] reportSuiteGetPermanentTraffic(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetPermanentTraffic(rsid_list);
    }

    /**
     * Each call is a fresh remote request. Nothing is cached, so checking the status again means
     * calling again.
     */
    public Report_suite_processing_status[] reportSuiteGetProcessingStatus(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetProcessingStatus(rsid_list);
    }

    /**
     * Takes no suite list at all, so only the lazy init check runs before the remote call.
     */
    public Rollup[] reportSuiteGetRollups() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetRollups();
    }

    /**
     * Also takes no arguments, and returns the same Saved_filter type that the add and save calls
     * accept.
     */
    public Saved_filter[] reportSuiteGetSavedFilters() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetSavedFilters();
    }

    /**
     * Returns Schedule_spike entries. The matching save call takes its dates end first and start
     * last.
     */
    public Schedule_spike[] reportSuiteGetScheduledSpike(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetScheduledSpike(rsid_list);
    }

    /**
     * locale comes before rsid_list, and a null locale is forwarded, not replaced with a default.
     */
    public Report_suite_settings[] reportSuiteGetSettings(ReportDefinitionLocale locale, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetSettings(locale, rsid_list);
    }

    /**
     * reportSuiteSaveSiteTitle puts rsid_list first and site_title second, the reverse of the base
     * URL and default page saves, which put the value first.
     */
    public Report_suite_site_title[] reportSuiteGetSiteTitle(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetSiteTitle(rsid_list);
    }

    /**
     * Returns Report_suite_event entries, while saving uses Event objects.
     */
    public Report_suite_event[] reportSuiteGetSuccessEvents(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetSuccessEvents(rsid_list);
    }

    /**
     * Returns Report_suite_template entries from the port unchanged.
     */
    public Report_suite_template[] reportSuiteGetTemplate(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetTemplate(rsid_list);
    }

    /**
     * Returns Report_suite_time_zone entries; saving takes a Timezone_enum placed after rsid_list.
     */
    public Report_suite_time_zone[] reportSuiteGetTimeZone(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetTimeZone(rsid_list);
    }

    /**
     * Returns Report_suite_traffic_var entries; the save call takes Traffic_var objects under the
     * name property.
     */
    public Report_suite_traffic_var[] reportSuiteGetTrafficVars(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetTrafficVars(rsid_list);
    }

    /**
     * The matching save call takes an int state and a String ui_element together with the list,
     * and returns a boolean.
     */
    public Report_suite_ui_element[] reportSuiteGetUIVisibility(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetUIVisibility(rsid_list);
    }

    /**
     * The save counterpart sends a single String alongside the list, and this getter returns the
     * port's entries unchanged.
     */
    public Report_suite_unique_visitor_variable[] reportSuiteGetUniqueVisitorVariable(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetUniqueVisitorVariable(rsid_list);
    }

    /**
     * Unlike the neighbouring getters, this one returns a single String, not an array; the save
     * counterpart returns nothing at all.
     */
    public String reportSuiteGetVideoReporting(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetVideoReporting(rsid_list);
    }

    /**
     * The last of the rsid_list getters; it returns Report_suite_video_tracking entries unchanged.
     */
    public Report_suite_video_tracking[] reportSuiteGetVideoTracking(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteGetVideoTracking(rsid_list);
    }

    /**
     * The value comes first and the list second: base_currency, then rsid_list. The int result is
     * the port's.
     */
    public int reportSuiteSaveBaseCurrency(String base_currency, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveBaseCurrency(base_currency, rsid_list);
    }

    /**
     * Uses the same order as the base currency save: the single value, then the suite list.
     */
    public int reportSuiteSaveBaseURL(String base_url, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveBaseURL(base_url, rsid_list);
    }

    /**
     * Has the same parameters as reportSuiteDeleteCalculatedMetrics; only the delegate name
     * decides between save and delete.
     */
    public int reportSuiteSaveCalculatedMetrics(Calculated_metric[] calculated_metrics, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveCalculatedMetrics(calculated_metrics, rsid_list);
    }

    /**
     * Its nine parameters are identical to those of reportSuiteSaveClassifications, and only the
     * delegate name distinguishes the two. Four ints, camp_view, div_num, parent_div_num and
     * update, are interleaved with other types, so reordering two of them compiles.
     */
    public int reportSuiteSaveClassificationHierarchies(String[] c_options, Classification_view c_view, int camp_view, int div_num, String name, int parent_div_num, String[] rsid_list, Classification_type type, int update) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveClassificationHierarchies(c_options, c_view, camp_view, div_num, name, parent_div_num, rsid_list, type, update);
    }

    /**
     * Twin of the hierarchies save, so copied call sites must keep the matching delegate.
     */
    public int reportSuiteSaveClassifications(String[] c_options, Classification_view c_view, int camp_view, int div_num, String name, int parent_div_num, String[] rsid_list, Classification_type type, int update) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveClassifications(c_options, c_view, camp_view, div_num, name, parent_div_num, rsid_list, type, update);
    }

    /**
     * anchor_date is a Date and cal_type an int, followed by the suite list; neither is checked
     * before sending.
     */
    public int reportSuiteSaveCustomCalendar(Date anchor_date, int cal_type, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveCustomCalendar(anchor_date, cal_type, rsid_list);
    }

    /**
     * default_page precedes rsid_list, as in the base URL and base currency saves.
     */
    public int reportSuiteSaveDefaultPage(String default_page, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveDefaultPage(default_page, rsid_list);
    }

    /**
     * The Evar array and the suite list are forwarded as the same references.
     */
    public int reportSuiteSaveEVars(Evar[] evars, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveEVars(evars, rsid_list);
    }

    /**
     * ecommerce is an int, and the proxy does not restrict it to any range.
     */
    public int reportSuiteSaveEcommerce(int ecommerce, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveEcommerce(ecommerce, rsid_list);
    }

    /**
     * The Finding_method array is named reports but is forwarded like any other array.
     */
    public int reportSuiteSaveFindingMethods(Finding_method[] reports, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveFindingMethods(reports, rsid_list);
    }

    /**
     * Takes the same two String arrays as the delete call, in the same order; swapping ip_list and
     * rsid_list compiles.
     */
    public int reportSuiteSaveIPAddressExclusions(String[] ip_list, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveIPAddressExclusions(ip_list, rsid_list);
    }

    /**
     * The single int setting is sent unchecked before the suite list.
     */
    public int reportSuiteSaveIPObfuscation(int ip_obfuscation, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveIPObfuscation(ip_obfuscation, rsid_list);
    }

    /**
     * Takes one Cost_item per call, so saving several costs takes several remote calls through
     * this proxy.
     */
    public int reportSuiteSaveMarketingChannelCost(Cost_item cost_item, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveMarketingChannelCost(cost_item, rsid_list);
    }

    /**
     * days is an int sent as is, zero and negative values included.
     */
    public int reportSuiteSaveMarketingChannelExpiration(int days, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveMarketingChannelExpiration(days, rsid_list);
    }

    /**
     * The Mchannel_ruleset array is forwarded by reference together with the suite list.
     */
    public int reportSuiteSaveMarketingChannelRules(Mchannel_ruleset[] mchannel_rules, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveMarketingChannelRules(mchannel_rules, rsid_list);
    }

    /**
     * Takes Mchannel objects, which the delete call identifies by int channel_ids instead.
     */
    public int reportSuiteSaveMarketingChannels(Mchannel[] channels, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveMarketingChannels(channels, rsid_list);
    }

    /**
     * rule is a String here, while the otherwise similar delete call takes it as an int in the
     * same position of four.
     */
    public int reportSuiteSavePaidSearch(String filter, String[] rsid_list, String rule, int search_engine) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSavePaidSearch(filter, rsid_list, rule, search_engine);
    }

    /**
     * new_hits_per_day comes first, then rsid_list, then start_date.
     */
    public int reportSuiteSavePermanentTraffic(int new_hits_per_day, String[] rsid_list, Date start_date) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSavePermanentTraffic(new_hits_per_day, rsid_list, start_date);
    }

    /**
     * rollup_rsids is an array and rsid a single String. They sit next to each other, but their
     * distinct types keep a swap from compiling.
     */
    public int reportSuiteSaveRollup(Date go_live_date, String[] rollup_rsids, String rsid, Timezone_enum time_zone) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveRollup(go_live_date, rollup_rsids, rsid, time_zone);
    }

    /**
     * Returns a Saved_filter array like reportSuiteAddSavedFilters, and the proxy passes the
     * port's array back.
     */
    public Saved_filter[] reportSuiteSaveSavedFilters(Saved_filter[] savedFilters) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveSavedFilters(savedFilters);
    }

    /**
     * end_date comes first and start_date last, with rsid_list and spike_hits_per_day between.
     * Both are Dates, so a swap compiles, and the proxy does not compare them.
     */
    public int reportSuiteSaveScheduledSpike(Date end_date, String[] rsid_list, int spike_hits_per_day, Date start_date) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveScheduledSpike(end_date, rsid_list, spike_hits_per_day, start_date);
    }

    /**
     * The list comes first and the title second here.
     */
    public int reportSuiteSaveSiteTitle(String[] rsid_list, String site_title) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveSiteTitle(rsid_list, site_title);
    }

    /**
     * The Event array and the suite list are forwarded in the declared order.
     */
    public int reportSuiteSaveSuccessEvents(Event[] events, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveSuccessEvents(events, rsid_list);
    }

    /**
     * Returns void, so completing without a RemoteException is the only result a caller sees.
     * Three ints follow rsid_list and can be swapped without a compile error.
     */
    public void reportSuiteSaveSurveySettings(String[] rsid_list, int survey_display_event_num, int survey_evar_num, int survey_submit_event_num) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        dorrivanWebServicePortType.reportSuiteSaveSurveySettings(rsid_list, survey_display_event_num, survey_evar_num, survey_submit_event_num);
    }

    /**
     * rsid_list comes first, then the Timezone_enum.
     */
    public int reportSuiteSaveTimeZone(String[] rsid_list, Timezone_enum time_zone) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveTimeZone(rsid_list, time_zone);
    }

    /**
     * The Traffic_var array named property goes first, then the suite list.
     */
    public int reportSuiteSaveTrafficVars(Traffic_var[] property, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveTrafficVars(property, rsid_list);
    }

    /**
     * Returns a boolean rather than the int that most save methods in this class return.
     */
    public boolean reportSuiteSaveUIVisibility(String[] rsid_list, int state, String ui_element) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveUIVisibility(rsid_list, state, ui_element);
    }

    /**
     * The list comes first, then the single String value.
     */
    public int reportSuiteSaveUniqueVisitorVariable(String[] rsid_list, String unique_visitor_variable) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.reportSuiteSaveUniqueVisitorVariable(rsid_list, unique_visitor_variable);
    }

    /**
     * Also returns void and takes only the suite list, so success shows only as the absence of an
     * exception.
     */
    public void reportSuiteSaveVideoReporting(String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        dorrivanWebServicePortType.reportSuiteSaveVideoReporting(rsid_list);
    }

    /**
     * The proxy keeps no job state. The job_id here, as in saintImportPopulateJob and
     * saintImportCommitJob, has to be carried by the caller between calls.
     */
    public Saintresult[] saintCheckJobStatus(int job_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintCheckJobStatus(job_id);
    }

    /**
     * export and overwrite are real booleans here, unlike saintImportCreateJob, where
     * export_results and overwrite_conflicts are ints.
     */
    public Saint_ftp_info saintCreateFTP(String description, String email, boolean export, boolean overwrite, int relation_id, String[] rsid_list) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintCreateFTP(description, email, export, overwrite, relation_id, rsid_list);
    }

    /**
     * Takes fourteen positional arguments, most of them Strings, including dates passed as Strings
     * rather than Date objects, with the end date before the start date. The proxy does no date
     * parsing or formatting.
     */
    public String saintExportCreateJob(String campaign_filter_begin_range, String campaign_filter_end_range, int campaign_filter_option, String date_filter_row_end_date, String date_filter_row_start_date, String email_address, String encoding, int relation_id, String[] report_suite_array, String row_match_filter_empty_column_name, String row_match_filter_match_column_name, String row_match_filter_match_column_value, int select_all_rows, int select_number_of_rows) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintExportCreateJob(campaign_filter_begin_range, campaign_filter_end_range, campaign_filter_option, date_filter_row_end_date, date_filter_row_start_date, email_address, encoding, relation_id, report_suite_array, row_match_filter_empty_column_name, row_match_filter_match_column_name, row_match_filter_match_column_value, select_all_rows, select_number_of_rows);
    }

    /**
     * file_id and segment_id are both ints, so their order matters and the types do not catch a
     * swap.
     */
    public Pagedetail[] saintExportGetFileSegment(int file_id, int segment_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintExportGetFileSegment(file_id, segment_id);
    }

    /**
     * report_suite_array is this group's name for the suite list, and it is forwarded the same way
     * as rsid_list elsewhere.
     */
    public Compatability[] saintGetCompatabiltyMetrics(String[] report_suite_array) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintGetCompatabiltyMetrics(report_suite_array);
    }

    /**
     * relation_id precedes the suite array.
     */
    public Export_filter[] saintGetFilters(int relation_id, String[] report_suite_array) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintGetFilters(relation_id, report_suite_array);
    }

    /**
     * Two int arrays, numeric_div_nums and text_div_nums, sit first and last, with encoding,
     * relation_id and report_suite between. The result comes back as a String.
     */
    public String saintGetTemplate(String encoding, int[] numeric_div_nums, int relation_id, String report_suite, int[] text_div_nums) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintGetTemplate(encoding, numeric_div_nums, relation_id, report_suite, text_div_nums);
    }

    /**
     * Returns a String from the port, which the proxy does not parse.
     */
    public String saintImportCommitJob(int job_id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintImportCommitJob(job_id);
    }

    /**
     * Takes eight arguments, four of them ints. header is a String array sent as given.
     */
    public int saintImportCreateJob(int check_divisions, String description, String email_address, int export_results, String[] header, int overwrite_conflicts, int relation_id, String[] report_suite_array) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintImportCreateJob(check_divisions, description, email_address, export_results, header, overwrite_conflicts, relation_id, report_suite_array);
    }

    /**
     * page is an int sent unchecked. Sending several pages takes one call per page, each a
     * separate remote request.
     */
    public String saintImportPopulateJob(int job_id, int page, Row[] rows) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintImportPopulateJob(job_id, page, rows);
    }

    /**
     * Takes no arguments and returns the port's Saint_ftp array.
     */
    public Saint_ftp[] saintListFTP() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.saintListFTP();
    }

    /**
     * workbook is a raw byte array sent alongside the ScheduledReport. The proxy neither reads nor
     * limits it, and it returns the port's ScheduledReport object, not the one passed in.
     */
    public ScheduledReport schedulingCreatePublishedReport(WorkbookLocation location, ProductType product, ScheduledReport scheduledReport, byte[] workbook) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingCreatePublishedReport(location, product, scheduledReport, workbook);
    }

    /**
     * Takes ids only, as an int array, with product first.
     */
    public boolean schedulingDeletePublishedReport(ProductType product, int[] scheduledReportIds) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingDeletePublishedReport(product, scheduledReportIds);
    }

    /**
     * Workbooks are named by String here, several at once, with location, product and username
     * leading.
     */
    public boolean schedulingDeleteWorkbook(WorkbookLocation location, ProductType product, String username, String[] workbookNames) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingDeleteWorkbook(location, product, username, workbookNames);
    }

    /**
     * Returns the workbook as a byte array from the port. It takes one name per call, unlike the
     * delete call's array.
     */
    public byte[] schedulingDownloadWorkbook(WorkbookLocation location, ProductType productType, String username, String workbookName) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingDownloadWorkbook(location, productType, username, workbookName);
    }

    /**
     * product comes first, then username; a null username is forwarded.
     */
    public ScheduledReport[] schedulingGetPublishedReports(ProductType product, String username) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingGetPublishedReports(product, username);
    }

    /**
     * limit and offset are ints forwarded unchecked, so the caller pages by changing offset and
     * calling again.
     */
    public ScheduleLog[] schedulingGetReportsRunHistory(int limit, int offset, ProductType product, String username) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingGetReportsRunHistory(limit, offset, product, username);
    }

    /**
     * Returns ExcelWorkbook entries for a location and product; no username is sent here.
     */
    public ExcelWorkbook[] schedulingGetWorkbookList(WorkbookLocation location, ProductType product) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingGetWorkbookList(location, product);
    }

    /**
     * The boolean result is relayed, and no retry is attempted on false.
     */
    public boolean schedulingReRunReport(int id) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingReRunReport(id);
    }

    /**
     * Like the create call but without a location. The byte array and the report object go through
     * unchanged.
     */
    public ScheduledReport schedulingUpdatePublishedReport(ProductType product, ScheduledReport scheduledReport, byte[] workbook) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingUpdatePublishedReport(product, scheduledReport, workbook);
    }

    /**
     * description and filename are both Strings at the front, so their order at the call site must
     * be right.
     */
    public boolean schedulingUploadWorkbook(String description, String filename, WorkbookLocation location, ProductType product, byte[] workbook) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.schedulingUploadWorkbook(description, filename, location, product, workbook);
    }

    /**
     * limit is the only argument, and it is not bounded locally.
     */
    public Formatted_folder[] userGetBookmarkFolders(int limit) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.userGetBookmarkFolders(limit);
    }

    /**
     * Takes the same single int limit as the bookmark call and returns Dashboard_element entries.
     */
    public Dashboard_element[] userGetDashboardsAPI(int limit) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.userGetDashboardsAPI(limit);
    }

    /**
     * Takes no arguments and returns a Report_suite_id object from the port.
     */
    public Report_suite_id userGetLastUsedReportSuite() throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.userGetLastUsedReportSuite();
    }

    /**
     * Returns the port's boolean; emailAddress is not validated or normalized before sending.
     */
    public boolean userLoginEmailExists(String emailAddress) throws java.rmi.RemoteException
    {
        if (dorrivanWebServicePortType == null)
            _initDorrivanWebServicePortTypeProxy();
        return dorrivanWebServicePortType.userLoginEmailExists(emailAddress);
    }


}
