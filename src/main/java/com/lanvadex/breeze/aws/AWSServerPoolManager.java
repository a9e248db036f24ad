/*
 * Gives static access to a pool of AWS streaming server instances kept in the database, passing
 * most calls straight to AWSServerDAL for registering, removing, listing, reserving and
 * health-tracking instances. The one with real logic is getFreeAWSInstances. It first resolves
 * which seminar session needs servers, then works out how many instances that session's
 * concurrent-user quota calls for, and only then asks the data layer to reserve them. The class
 * holds no state besides its logger and reads pooling settings from ConfigProperty.
 */
package com.lanvadex.breeze.aws;

import com.adobe.connect.dal.AWSServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AWSServerInfo;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSServerPoolManager {
  private static final Logger logger = LogManager.getLogger(AWSServerPoolManager.class);

  public static Row registerAWSInstance(Context ctx, String instanceid, String hostname, String externalname, long seminarId,
      long sessionId)
      throws Exception {
    return AWSServerDAL.registerAWSInstanceInDB(ctx, hostname, externalname, instanceid, seminarId, sessionId);

  }

  public static void unregisterAWSInstance(Context ctx, String instanceId, String hostname, String externalname)
      throws Exception {
    AWSServerDAL.removeAWSInstancesFromDB(ctx, instanceId);
  }

  public static List<String> getAWSInstancesToTerminate(Context ctx) throws Exception {
    return AWSServerDAL.getAWSInstancesForTermination(ctx);
  }

  /**
   * Loads the instance row by host id, stamps it with the session id and the current time as
   * acquire date, and writes it back; any exception from the fetch or update ends the call
   * silently.
   */
  public static void updateAWSInstance(Context ctx, Id hostid, long seminarId, long sessionId) {
    try {
      AWSServerInfo info = new AWSServerInfo(hostid);
      ctx.fetch(info);

      info.set(AWSServerInfo.SEMINAR_SESSION_ID, new Long(sessionId).longValue());
      info.set(AWSServerInfo.DATE_ACQUIRED, new Date());
      ctx.update(info);
    } catch (Exception e) {
    }
  }

  public static void updateAWSInstancesStatus(Context ctx, long seminarId, long sessionId, String state) {
  }

  /**
   * Returns null rather than throwing when pooling is off, the seminar id is null, no session is
   * found, one instance is enough, or any step fails; callers must treat null as no reserved
   * instances.
   */
  public static Rows getFreeAWSInstances(Context ctx, Id seminarId, long sessionId) throws Exception {

    Rows result = null;
    logger.info("Entering AWSServerPoolManger::getFreeAWSInstance with seminar id = "
        + ((seminarId != null) ? seminarId.getDatabaseId() : "NULL") + " , sessionId= " + sessionId);
    if (ConfigProperty.useAwsStreamingPool == false) {
      logger.info("AWS Pooling disabled. useAwsStreamingPool= " + ConfigProperty.useAwsStreamingPool);
      return result;
    }
    if (seminarId == null) {
      logger.error("AWSServerPoolManger::getFreeAWSInstance invalid null seminar id ");
      return result;
    }

    try {
      // first get the seminar session for which we are trying to get AWS instances
      long seminarSessionId = 0;
      // A positive sessionId is used as given; otherwise the session is looked up, first as one
      // running now and then as one starting soon.
      if (sessionId > 0)
        seminarSessionId = sessionId;
      else {
        Row session = QuotaManager.getSessionForSeminar(ctx, seminarId, ctx.getDate(), false);
        if (session == null) {
          // fetch a session that is going to start in next 12 hours
          session = ScoManager.getUpcomingLargeSeminarEventSession(ctx, seminarId, ctx.getDate());
          if (session != null) {
            Date begindate = session.getDate(Sco.DATE_BEGIN);
            // The 12-hour window is measured from the system clock, whereas the session lookups
            // above use ctx.getDate().
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR, 12);
            Date next12hr = now.getTime();
            if (begindate.before(next12hr)) {
              seminarSessionId = session.getLong(Sco.ID);
            } else
              logger.error("AWSServerPoolManger::getFreeAWSInstance. Next session is after 12 hrs at " + begindate.toString());
          }
        } else
          seminarSessionId = session.getLong(Sco.ID);
      }

      if (seminarSessionId > 0) {
        Row quotaRow = QuotaManager.getSeminarQuota(ctx, seminarId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        long quota = quotaRow.getLong(AclQuota.LIMIT);
        // Integer division plus one: a quota of 250 with capacity 100 gives 2 + 1 = 3 instances,
        // while any quota below the capacity gives 1.
        long noofinstances = (quota / ConfigProperty.fmssCapacity) + 1;

        // A single instance means the seminar fits on one server, so no pool instances are
        // reserved and null is returned.
        if (noofinstances == 1)
          return result;

        result = AWSServerDAL.getReservedAWSInstancesForSeminarSession(ctx, seminarId.getDatabaseId(), seminarSessionId,
            noofinstances);

      } else
        logger.error(
            "AWSServerPoolManger::getFreeAWSInstance: something is terribly bad as large seminar is being launched without any scheduled session in next 12 hr ");
    } catch (Exception e) {
      logger.error(
          "AWSServerPoolManger::getFreeAWSInstance: Could not get instances from AWS Pool due to  " + e.getMessage());
    }

    if (result == null) {
      logger
          .info("No AWS streaming server instances were found  for seminar= " + seminarId + " , sessionId= " + sessionId);
    }

    return result;
  }

  /**
   * Returns null when the data layer throws, as the exception is discarded.
   */
  public static Rows getAWSStreamingServersList(Context ctx) {
    Rows result = null;
    try {
      result = AWSServerDAL.getAllAWSInstances(ctx);
    } catch (Exception e) {
    }
    return result;
  }

  public static Rows getAWSStreamingServersList(Context ctx, String state) {
    Rows result = null;
    try {
      result = AWSServerDAL.getAllAWSInstances(ctx, state);
    } catch (Exception e) {
    }
    return result;
  }

  public static void updateServerStatusForMeetingEnded(Context ctx, long seminarid, long sessionid) {
    AWSServerDAL.updateServerStatusForMeetingEnded(ctx, seminarid, sessionid);
  }

  public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext, Long expiredFMSHealthCheckDuration)
      throws Exception {
    return AWSServerDAL.getFMSHealthCheckHostsFromDB(healthCheckContext, expiredFMSHealthCheckDuration);
  }

  public static void updateServerHealthStatus(Context ctx, Row host, String state) {
    AWSServerDAL.updateServerHealthStatus(ctx, host, state);
  }
}
