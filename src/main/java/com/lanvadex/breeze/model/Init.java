/*
 * Startup hook for the action dispatcher: init builds one throwaway instance of each listed model
 * class in turn. Creating an instance makes Java load and statically initialize that class. This
 * runs its static field declarations and static blocks, such as IdentityTicket's enum setup,
 * before request code reads them. A model class left off this list is initialized only when it is
 * first used somewhere else.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.ActionDispatcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Init extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(Init.class);

	@Override
	protected void init() throws Exception
	{
		// Each instance is discarded at once; only the class initialization matters. Adding a
		// model here means adding one more bare constructor call.
		new AccessKey();
		new Account();
		new AccountFeature();
		new AccountPermission();
		new AccountSharedSecret();
		new AccountTOS();
		new Acl();
		new AclEntry();
		new AclField();
		new AclMultiField();
		new AclQuota();
		new AclQuotaHistory();
		new AclTeleProvider();
		new Action();
		new ActionPrincipalStatus();
		new Asset();
		new AssetHost();
		new AssetInteraction();
		new AWSServerInfo();

		new CQTemplate();
		new CurrentTranscript();
		new CurrentTranscriptInteraction();
		new EmailAliasGroup();
		new EventDetail();
		new Field();
		new FieldName();
		new GroupMember();
		new Host();
		new LearningPath();
		new Permission();
		new Preferences();
		new Principal();
		new ProductNotification();
		new RecordingConversionJob();
		new EncoderError();
		new EncoderJobErrorRecord();
		new CampaignMap();
		new ReportExportTemplates();
		new ReportExportTemplateColumns();
		new ResumeData();
		new Sco();
		new ScoActiveHost();
		new ScoAsset();
		new ScoReceipt();
		new ScoShortcut();
		new ServiceHost();
		new Session();
		new Tag();
		new TagGroup();
		new TeleDialInInfo();
		new TeleProfileConfNumber();
		new TeleProvider();
		new TeleProviderConfNumber();
		new TeleProviderField();
		new TeleProviderSetting();
		new TeleUserProfile();
		new Transcript();
		new TranscriptInteraction();
		new Tree();
		new User();
		new UserProductNotification();
		new IDPField();
		new IDPSocialProvider();
		new IDPSocialProviderDetails();
		new CloudStorProvider();
		new CloudStorRequest();
		new CloudStorProviderDetails();
		new IdentityTicket();
		new ScoActivityProgress();

		new Helpmap();
	}
}
