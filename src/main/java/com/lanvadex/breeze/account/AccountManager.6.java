package com.lanvadex.breeze.account;
import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.SipDevice;
import com.lanvadex.breeze.model.UserProductNotification;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages accounts.
 *
 */
public class AccountManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(AccountManager.class);
	
	
	private static class ProductNotificationUpdate extends ActionHandler
	{
		static {
			new MaintenanceNotificationUpdate();
		}
		
		@Override
		public String getName()
		{
			return "product-notification-update";
		}

		@Override
		public int getUpdate()
		{
			return 0;
		}

		@Override
		public long getAccess()
		{
			return 1L;
		}

		@Override
		public String getModuleId()
		{
			return "ACCOUNT";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

			try{
				ctx.checkPermissions(8L, accountId);
			}catch (Exception e){
				logger.warn("Permission check on account MODIFY failed: " +
					"Account administrator previlege is required!");
				throw e;
			}
			
			if (!ConfigProperty.productNotification)
			{
				logger.info("server product-notifiation is off, no operation on product-notification can be performed.");
				if (!req.contains("optional") || !req.getBoolean("optional"))
					resp.setStatus(new StatusException.NoAccess.NotAvailable());
				return;
			}
			
			AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION);
			
			try{
				ctx.checkPermissions(8L, feature);
			}catch(Exception e){
				logger.warn("Permission check on account feature MODIFY failed: " +
					"Account administrator previlege is required!");
				throw e;
			}
			
			boolean enableProductNotification = req.getBoolean("enable");
			final Set<String> accountIds = new TreeSet<String>();
			accountIds.add(String.valueOf(accountId.getDatabaseId()));
			
			if(enableProductNotification){
				boolean refresh = req.contains("refresh")? req.getBoolean("refresh"):false;
				
				if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)){
					logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
							"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
					
					ctx.delete(feature);
					applyFeatures(ctx, accountIds);
					refresh = true;					
				}
				
				if (refresh)
				{
					updateProductNotifAdminReminderStatus(ctx, accountId, true);
				}
				
			}else if (!enableProductNotification){
				if(!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION))
				{
					logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
							"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
					
					feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
					feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
					ctx.update(feature);
					
					//update product admin reminder status to false.
					
					updateProductNotifAdminReminderStatus(ctx, accountId, false);
					
					boolean purge = req.contains("purge")? req.getBoolean("purge"): false;					
					
					if(purge){
						cleanAccountProductNotifications(ctx, accountId);
					}

					applyFeatures(ctx, accountIds);
					
				}
			}
		}

		private static class MaintenanceNotificationUpdate extends ActionHandler
		{
			@Override
			public String getName()
			{
				return "maintenance-notification-update";
			}

			@Override
			public int getUpdate()
			{
				return 0;
			}

			@Override
			public long getAccess()
			{
				return 1L;
			}

			@Override
			public String getModuleId()
			{
				return "ACCOUNT";
			}
			
			@Override
			public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
			{
				Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

				try{
					ctx.checkPermissions(8L, accountId);
				}catch (Exception e){
					logger.warn("Permission check on account MODIFY failed: " +
						"Account administrator previlege is required!");
					throw e;
				}
				
				if (!ConfigProperty.productNotification)
				{
					logger.info("server product-notifiation is off, " +
							"no operation on product-notification or maintenance notification can be performed.");
					if (!req.contains("optional") || !req.getBoolean("optional"))
						resp.setStatus(new StatusException.NoAccess.NotAvailable());
					return;
				}
				
				AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION);
				
				try{
					ctx.checkPermissions(8L, feature);
				}catch(Exception e){
					logger.warn("Permission check on account feature MODIFY failed: " +
						"Account administrator previlege is required!");
					throw e;
				}
				
				boolean enableMaintenanceNotification = req.getBoolean(AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION);
				final Set<String> accountIds = new TreeSet<String>();
				accountIds.add(String.valueOf(accountId.getDatabaseId()));

				if(enableMaintenanceNotification){			
					if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION))
					{
						logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
								"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
						ctx.delete(feature);
						applyFeatures(ctx, accountIds);						
					}
				}
			
				else if (!enableMaintenanceNotification){
					if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION)){
						logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
								"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
						
						feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
						feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
						ctx.update(feature);
						applyFeatures(ctx, accountIds);
					}
				}
			
			}
		}
		
		private void updateProductNotifAdminReminderStatus(Context ctx, Id accountId, boolean isTurnOn) throws Exception
		{
			Object[] userList = getAccountAdminUserList(ctx, accountId);
			if (userList != null && userList.length > 0)
			{
				for (int i=0; i<userList.length; i++)
				{
					@SuppressWarnings("unchecked")
					Map<String, String> user = (Map<String, String>) userList[i];
					String principalId = user.get(Principal.ID);
					AclField field = new AclField();
					field.set(AclField.ID, principalId);
					field.set(AclField.FIELD_ID, FieldName.AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER);
					if (isTurnOn)
					{
						field.set(AclField.VALUE, "true");
						ctx.update(field);
					}
					else
					{
						ctx.delete(field);
					}
						
				}
			}
		}
		
		private void cleanAccountProductNotifications(Context ctx, Id accountId) throws Exception
		{
			Rows rows = AccountDAL.listAccountProductNotifications(ctx, accountId);
			if (rows.rowCount() > 0){
				Iterator<Row> notifIterator = rows.iterator();
				Row notif = null;
				while (notifIterator.hasNext()){
					notif = (Row)notifIterator.next();
					Id notifId = notif.getId(UserProductNotification.NOTIFICATION_ID);
					AccountDAL.deleteAccountUserProductNotificationStatus(ctx, notifId);
				}
			
				// the system account keeps its own notifications
				if (accountId.getDatabaseId() != Long.parseLong("1") ){
						AccountDAL.deleteAccountProductNotifications(ctx, accountId);
				}
			}
		}
	}
		
	public static List<ProductNotification> getProductNotifications(Context ctx, long accountId) throws Exception
	{
		return getProductNotifications(ctx, accountId, false);
	}

	public static List<ProductNotification> getProductNotifications(Context ctx, long accountId, boolean active) throws Exception
	{
			List<ProductNotification> notifList = new ArrayList<ProductNotification>();

			notifList.addAll(getProductNotificationByType(ctx, accountId, ProductNotification.TYPE_MAINTENANCE_NOTIF, active));
			notifList.addAll(getProductNotificationByType(ctx, accountId, ProductNotification.TYPE_PRODUCT_NOTIF, active));
		
			return notifList;
	}
	
	public static boolean checkAccountProductNotification(Id accountId) throws Exception
	{
		return checkAccountNotification(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION);
	}

	public static boolean checkAccountNotification(Id accountId, String notificationType) throws Exception
	{
		if (accountId == null)
		{
			throw new StatusException.Invalid.Format(ProductNotification.ACCOUNT_ID, 4);
		}
		
		boolean notifyAccount = false;
		if (ConfigProperty.productNotification && !FeatureManager.isDisabled(accountId, notificationType)) {
			notifyAccount = true;
		}
		
		return notifyAccount;
	}
	
	// get system and account product notification in one shot.
	public static List<ProductNotification> getAllActiveProductNotifications(Context ctx, Id accountId) throws Exception
	{
		List<ProductNotification> productNotifList = new ArrayList<ProductNotification>();
		if (ConfigProperty.productNotification)
		{
			long systemAccountId = Long.parseLong("1");
			
			if (checkAccountNotification(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION)){
					productNotifList.addAll(getProductNotificationByType(ctx, systemAccountId, ProductNotification.TYPE_MAINTENANCE_NOTIF));
			}
			
			int maxProductNotifs = ConfigProperty.maxAccountProductNotifications + ConfigProperty.maxSystemMaintenanceNotifications;
			
			if (productNotifList.size() < maxProductNotifs
					&& checkAccountNotification(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
				productNotifList.addAll(getProductNotificationByType(ctx, accountId.getDatabaseId(), ProductNotification.TYPE_PRODUCT_NOTIF));
			}
		}
		
		return productNotifList;
	}
	
	public static List<ProductNotification> getProductNotificationByType(Context ctx,  long accountId, String type) throws Exception
	{
		return getProductNotificationByType(ctx, accountId, type, true);
	}

	public static List<ProductNotification> getProductNotificationByType(Context ctx,  long accountId, String type, boolean active) throws Exception
	{
		List<ProductNotification> notifList = new ArrayList<ProductNotification>();
		
		if (type == null || type.length() == 0 
				|| !(type.equalsIgnoreCase(ProductNotification.TYPE_MAINTENANCE_NOTIF)
						|| type.equalsIgnoreCase(ProductNotification.TYPE_PRODUCT_NOTIF))){
			throw new StatusException.Invalid.Format(ProductNotification.TYPE, 0);
		}
	
		Rows rows = null;
		
		try
		{
			if (active)
			{
				// Special Logic for Default Product Notifications, 
				// Turn On Default Product Notification Only if That's After NotificationTime && Before NotificationEndTime
				boolean defaultNotifOn = false;
				try {
					Date deployDate = Row.toDate(ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone("GMT"));
					// calculate notification time from deploy date and period
					long notifPeriodInMinSec = (long)ConfigProperty.nextProductNotificationPeriod * 24 * 60 * 60 * 1000;
					Date notifDate = new Date(deployDate.getTime() - notifPeriodInMinSec);
					Date currentDate = new Date();
					if (currentDate.after(notifDate) && currentDate.before(deployDate)) {
						defaultNotifOn = true;
					}
				} catch (Exception e) {
					// do nothing here
				}

				rows = AccountDAL.getActiveProductNotificationsByAccountAndType(ctx, accountId, type, defaultNotifOn);
			}
			else
			{
				rows = AccountDAL.getProductNotificationsByAccountAndType(ctx, accountId, type);
			}
		}catch(StatusException.NoData e)
		{
		}// don't throw en exception if no Product Notifications found	
		Row aclInfo = null;
		try
		{
			Row aclRow = Row.emptyRow().set(Acl.ID, accountId);
			Acl acl = new Acl(aclRow);
			aclInfo = ctx.fetch(acl);
		}catch(StatusException.NoData e){
			//if acl does not exist
			throw new StatusException.Invalid.NoSuchItem(com.lanvadex.breeze.model.Account.ID, 4);
		}
		
		
		int rowCount = rows==null?0: rows.rowCount(); 
		
		Id parentId = aclInfo.getId(Acl.PARENT_ID);

		//account has no any notifications defined for this type yet. build up list from parent.
		if (rowCount == 0 && parentId !=null && parentId.getDatabaseId()!= accountId){
			notifList.addAll(getProductNotificationByType(ctx, parentId.getDatabaseId(), type, active));
		}else if (rowCount == 0 && parentId == null && accountId != Long.parseLong("1")){ 
				//account has parent which has no notifications defined, build up list from top level -- system.
			notifList.addAll(getProductNotificationByType(ctx,  Long.parseLong("1"), type, active));
		}else if (rowCount > 0){
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()){
					Row row = iter.next();
					notifList.add(new ProductNotification(row));
			}
		}

		return notifList;
	}
	
	public static ProductNotification getProductNotificationById(Context ctx, Id notifId) throws Exception
	{
		Row row = null;
		ProductNotification productNotif = new ProductNotification(notifId);
		try{
			row = ctx.fetch(productNotif);
		}catch(StatusException.NoData e){		
		}
		
		if (row != null)
		{
			return new ProductNotification(row);
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	protected static Object[] getAccountAdminUserList(Context ctx, Id accountId) throws Exception {
		if (accountId == null)
		{
			throw new StatusException.Invalid.Format(Account.ID, 4);
		}
		Object[] userList = null;
		
		Map info = null;
		ActionResponse resp = new ActionResponse();
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set(Account.ID, accountId);
		req.set("filter-type", Principal.TYPE_ADMINS);
		req.set("filter-is-primary", true);
		ctx.dispatch("principal-list", req, resp);
		info = resp.getResultMap();
		
		String groupId = null;
		Object[] groupList = (Object[]) info.get("principal-list");
		if (groupList != null && groupList.length > 0){
			Map group = (Map)groupList[0];
			groupId = (String)group.get(Principal.ID);
		}

		if (groupId != null){
			resp = new ActionResponse();
			req = new ActionRequest(new HashMap(), ctx);
			req.set(Account.ID, accountId);
			req.set(GroupMember.GROUP_ID, groupId);
			req.set("filter-is-member", true);
			req.set("filter-is-primary", false);
			ctx.dispatch("principal-list", req, resp);					
			info = resp.getResultMap();
			userList = (Object[])info.get("principal-list");			
		}
		
		return userList;
	}
	
	/**
	 * Runs feature-check for each of the given accounts on all of the account's hosts
	 * through the cluster channel, after the enabled features have been updated in the DB.
	 * 
	 * @param ctx context that should be used to make appropriate authentication.
	 * @param accountIds a set of account identifiers that need to be processed.
	 * @throws Exception if looking up the hosts or calling a host fails
	 */
	protected static void applyFeatures(Context ctx, final Set<String> accountIds) throws Exception {		
		for (String accountId: accountIds) {
			Map accountIdMap = new HashMap();
			accountIdMap.put(Account.ID, new String[]{accountId}); 
			ActionRequest req = new ActionRequest(accountIdMap, ctx);
			Rows hosts = AccountDAL.getAccountHosts(ctx, accountId);
			Iterator iter = hosts.iterator();
			while (iter.hasNext()) {
				Row host = (Row) iter.next();
				ActionResponse checkResp = ClusterHandler.callAction(
						ctx, host.getString(Host.NAME), host.getString(Host.TICKET), "feature-check", req);
				if (ActionResponse.OK != checkResp.getStatus()) {
					logger.info("feature-check for account " + accountId + " failed for host " + host.getString(Host.NAME) + ". " +
						"Status code: " + checkResp.getStatus().getCode()+ ", subcode: " + checkResp.getStatus().getSubcode());
				}
			}
		}
	}
		
	private static Boolean isEnterprise = null;
	public static boolean isEnterprise() throws Exception{
		if(isEnterprise == null){	
			Context ctx = new Context("check-is-enterprise");
			try{		
				Config isEnterpriseConfig = new Config();	
				isEnterpriseConfig.set(Config.SECTION, "build");
				isEnterpriseConfig.set(Config.NAME, "is-enterprise");				
				Row isEnterpriseConfigRow = ctx.fetch(isEnterpriseConfig);
				if(isEnterpriseConfigRow.getString(Config.VALUE).equalsIgnoreCase("true")){
					isEnterprise = true;
				}else{
					isEnterprise = false;
				}
			}catch(StatusException.NoData e){
				isEnterprise = false;
			}finally{
				if(ctx != null){
					ctx.close();
				}
			}
			logger.info("Setting Value of Global Setting, IsEnterprise : " + isEnterprise);
		}
		return isEnterprise;
	}
	
	public static boolean areEmailsSuppressed(Context ctx, Id accountId) throws Exception {
		HashSet<String> disabledFeatures = AccountDAL.getDisabledFeatureSet(ctx, accountId);
		
		String emailSuppressionId = String.valueOf(
				AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_EMAIL_SUPPRESSED));
		return disabledFeatures.contains(emailSuppressionId);
	}
	
	private static class SipDeviceUpdate extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sipDeviceId = null;
			Id accountId = null;
			
			SipDevice sipDevice = new SipDevice(req);
			if (req.contains(SipDevice.DEVICE_ID)) {
				sipDeviceId = req.getId(SipDevice.DEVICE_ID);
			} else {
				if (!req.contains(SipDevice.ACCOUNT_ID)) {
					accountId = ctx.getAccount();	
				} else {
					accountId = req.getId(SipDevice.ACCOUNT_ID);
				}	
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, accountId);
				ctx.update(acl);
				sipDeviceId = acl.getId(Acl.ID);
				
				sipDevice.set(SipDevice.DEVICE_ID, sipDeviceId);
				sipDevice.set(SipDevice.ACCOUNT_ID, accountId);					
			}
			
			ctx.checkPermissions(8L, sipDeviceId);
			ctx.update(sipDevice);
		}
		
		@Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public String getName() {
            return "sip-device-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }
		
	}
	
	private static class SipDeviceList extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId;
			if (req.contains(SipDevice.ACCOUNT_ID)) {
				accountId = req.getId(SipDevice.ACCOUNT_ID);
			} else {
				accountId = ctx.getAccount();
			}
			
			resp.add("sip-device-list", "sip-device", AccountDAL.getSipDevices(ctx, accountId));
		}
		
		@Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public String getName() {
            return "sip-device-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }
	}
	
	private static class SipDeviceDelete extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				ActionRequest deleteReq = new ActionRequest((ActionRequest)i.next());
				SipDevice sipDevice = new SipDevice(deleteReq);
				
				ctx.checkPermissions(8L, sipDevice.getId(SipDevice.DEVICE_ID));
				
				sipDevice.set(SipDevice.DISABLED, true);
				
				ctx.update(sipDevice);
			}
		}

		@Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public String getName() {
            return "sip-device-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }
		
	}
}
