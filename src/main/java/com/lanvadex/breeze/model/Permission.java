/*
 * Defines the row layout of the PPS_PERMISSIONS table through a static Fields registry: a primary
 * key and one long column, GRANTED, whose named values come from an enum bound to that column.
 * Each BIT_ constant registers one power-of-two value with a name and keeps the string that add
 * returns. Static initializers run top to bottom, so the registry must exist before ID and
 * GRANTED, and ENUM_GRANTED before any bit. getFields hands the shared registry to Info, and
 * validate accepts any value.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Permission extends Info
{
	private static final Logger	logger		= LogManager.getLogger((Permission.class.getName()));
	
	/**
	 * Declared before every field constant, because the initializers below call into it in text
	 * order.
	 */
	private static final Fields	fields		= new Fields("PPS_PERMISSIONS");

	/*
	 * Fields
	 */
	public static final String	ID			= fields.primaryKey("permission-id");
	/**
	 * Registered as a long, since the values below reach 2^59, far past what an int holds.
	 */
	public static final String	GRANTED		= fields.addLong("permission-bit-enum");

	/*
	 * Enums
	 */
	public static final Enum	ENUM_GRANTED						= fields.addEnum(GRANTED);
	/**
	 * The lowest value registered is 2, so bit value 1 carries no name here. Each value is a
	 * distinct power of two and occupies its own bit, so 2, 4 and 8 together make 14, and each can
	 * be read back out.
	 */
	public static final String	BIT_SEE_IN_LIST						= ENUM_GRANTED.add(2, "bit-see-in-list");
	public static final String	BIT_VIEW							= ENUM_GRANTED.add(4, "bit-view");
	public static final String	BIT_MODIFY							= ENUM_GRANTED.add(8, "bit-modify");
	public static final String	BIT_RENAME							= ENUM_GRANTED.add(16, "bit-rename");
	public static final String	BIT_VIEW_PERMISSIONS				= ENUM_GRANTED.add(32, "bit-view-permissions");
	public static final String	BIT_SET_PERMISSIONS					= ENUM_GRANTED.add(64, "bit-set-permissions");
	public static final String	BIT_DELETE							= ENUM_GRANTED.add(128, "bit-delete");
	public static final String	BIT_CREATE							= ENUM_GRANTED.add(256, "bit-create");
	public static final String	BIT_TRACKING_EMAIL					= ENUM_GRANTED.add(512, "bit-tracking-email");
	public static final String	BIT_VIEW_REPORT						= ENUM_GRANTED.add(1024, "bit-view-report");
	public static final String	BIT_APPEND							= ENUM_GRANTED.add(2048, "bit-append");
	public static final String	BIT_DOWNLOAD						= ENUM_GRANTED.add(4096, "bit-download");
	/**
	 * The value jumps from 4096 to 16384, so 8192 gets no name in this class.
	 */
	public static final String	BIT_ADMINISTRATE_ACCOUNT			= ENUM_GRANTED.add(16384, "bit-administrate-account");
	public static final String	BIT_CREATE_USER						= ENUM_GRANTED.add(32768, "bit-create-user");
	public static final String	BIT_RESET_PASSWORD					= ENUM_GRANTED.add(65536, "bit-reset-password");
	public static final String	BIT_CHANGE_ROLE						= ENUM_GRANTED.add(131072, "bit-change-role");
	public static final String	BIT_ENROLL_SELF						= ENUM_GRANTED.add(262144, "bit-enroll-self");
	public static final String	BIT_AUTHOR							= ENUM_GRANTED.add(524288, "bit-author");
	public static final String	BIT_STEALTH							= ENUM_GRANTED.add(1048576, "bit-stealth");
	public static final String	BIT_OVERRIDE_BIT					= ENUM_GRANTED.add(2097152, "bit-override-bit");
	public static final String	BIT_HOST							= ENUM_GRANTED.add(4194304, "bit-host");
	public static final String	BIT_VIEW_ACCOUNT					= ENUM_GRANTED.add(8388608, "bit-view-account");
	public static final String	BIT_REGISTER						= ENUM_GRANTED.add(16777216, "bit-register");
	public static final String	BIT_PRESENT							= ENUM_GRANTED.add(33554432, "bit-present");
	public static final String	BIT_LEARNER							= ENUM_GRANTED.add(67108864, "bit-learner");
	public static final String	BIT_VIEW_PRINCIPAL					= ENUM_GRANTED.add(134217728, "bit-view-principal");
	/**
	 * This is 2^30; the values 268435456 and 536870912 get no name here.
	 */
	public static final String	BIT_SYSTEM							= ENUM_GRANTED.add(1073741824, "bit-system");

	// Annotation permissions
	public static final String	BIT_READ_ANNOTATIONS				= ENUM_GRANTED.add(2147483648L, "bit-read-annotations");
	/**
	 * From 2^31 on the previous line upward, each literal is beyond the int maximum of 2147483647
	 * and needs the L suffix to compile.
	 */
	public static final String	BIT_WRITE_ANNOTATIONS				= ENUM_GRANTED.add(4294967296L, "bit-write-annotations");
	public static final String	BIT_MANAGE_ANNOTATIONS				= ENUM_GRANTED.add(8589934592L, "bit-manage-annotations");

	// Hosted permissions
	public static final String	BIT_PROMOTE_TO_ADMIN				= ENUM_GRANTED.add(17179869184L, "bit-promote-to-admin");
	public static final String	BIT_NO_KNOCKING_REQUIRED			= ENUM_GRANTED.add(34359738368L, "bit-no-knocking-required");
	public static final String	BIT_VIEW_USER_DATA					= ENUM_GRANTED.add(68719476736L, "bit-view-user-data");
	public static final String	BIT_ADD_USERS_GROUPS_WEBUI			= ENUM_GRANTED.add(137438953472L, "bit-add-users-groups-webui");
	public static final String	BIT_ADD_USERS_GROUPS_CSV			= ENUM_GRANTED.add(274877906944L, "bit-add-users-groups-csv");
	public static final String	BIT_SET_CONTENT_MEETING_PERMISSIONS	= ENUM_GRANTED.add(549755813888L, "bit-set-content-meeting-permissions");
	public static final String	BIT_USER_PROFILE_FIELDS				= ENUM_GRANTED.add(1099511627776L, "bit-user-profile-fields");
	public static final String	BIT_CHANGE_LOGIN_PW_POLICY			= ENUM_GRANTED.add(2199023255552L, "bit-change-login-pw-policy");
	public static final String	BIT_DELETE_USERS_GROUPS				= ENUM_GRANTED.add(4398046511104L, "bit-delete-users-groups");
	public static final String	BIT_MODIFY_CURRENT_USERS_GROUPS		= ENUM_GRANTED.add(8796093022208L, "bit-modify-current-users-groups");

	// EVENT super admin
	public static final String	BIT_CUSTOMIZATION			= ENUM_GRANTED.add(17592186044416L, "bit-customization");
	public static final String	BIT_COMPLIANCE				= ENUM_GRANTED.add(35184372088832L, "bit-compliance");
	public static final String	BIT_CHARGEBACKS				= ENUM_GRANTED.add(70368744177664L, "bit-chargebacks");
	public static final String BIT_VIEW_SYSTEM_USAGE_REPORTS = ENUM_GRANTED.add(140737488355328L, "bit-view-system-usage-reports");

	// Quota Notifications
	public static final String BIT_QUOTA_THRESHOLD_NOTIICATIONS = ENUM_GRANTED.add(281474976710656L, "bit-quota-threshold-notifications");

	/**
	 * Registered by its power-of-two value, 2^49, like the groups around it.
	 */
	public static final String BIT_PENDING = ENUM_GRANTED.add(562949953421312L, "bit-pending");

	// Hosting site super admin
	public static final String	BIT_VIEW_HOSTED_PRINCIPALS			= ENUM_GRANTED.add(1125899906842624L, "bit-view-hosted-principals");
	public static final String	BIT_MODIFY_HOSTED_PRINCIPALS		= ENUM_GRANTED.add(2251799813685248L, "bit-modify-hosted-principal");
	public static final String	BIT_VIEW_ACCOUNT_TEMPLATE			= ENUM_GRANTED.add(4503599627370496L, "bit-view-account-template");
	public static final String	BIT_MODIFY_ACCOUNT_TEMPLATE			= ENUM_GRANTED.add(9007199254740992L, "bit-modify-account-template");
	public static final String	BIT_HOSTED_SUPER_ADMIN				= ENUM_GRANTED.add(18014398509481984L, "bit-hosted-super-admin");
	public static final String	BIT_FMS_ACCOUNTS					= ENUM_GRANTED.add(36028797018963968L, "bit-fms-account");
	/**
	 * This is 2^56; the enum only sees the value and name, so the grouping comments above have no
	 * effect on it.
	 */
	public static final String	BIT_EVENT_SUPER_ADMIN				= ENUM_GRANTED.add(72057594037927936L, "bit-event-super-admin");
	
	//Centralized Questions
	public static final String	BIT_MANAGE_CQ_TEMPLATES				= ENUM_GRANTED.add(144115188075855872L, "bit-manage-cq-templates");
	/**
	 * The next line registers 2^59, the highest value here, which leaves bit positions 60 to 63
	 * without a name in this class.
	 */
	public static final String	BIT_TAG_ACL							= ENUM_GRANTED.add(288230376151711744L, "bit-tag-acl");

	// SAAS Analytic report permission
	public static final String BIT_VIEW_ANALYTIC_REPORT		 			= ENUM_GRANTED.add(576460752303423488L, "bit-view-analytic-report");

	public Permission ()
	{
	}

	/*
	 * Overrides
	 */

	@Override
	protected Fields getFields ()
	{
		// Returns the one static registry, so every Permission instance shares the same layout and
		// enum.
		return fields;
	}

	/**
	 * Adds nothing to es and throws nothing, so any GRANTED value passes, including bits that have
	 * no registered name.
	 */
	@Override
	protected void validate (Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
		; // noop
	}
}
