/*
 * Wraps one batch Action row together with a language code and an empty, publicly writable details
 * map. The getters read single fields of the held Action. updateStatus writes a new status to the
 * database and then mirrors it, with a modified date, into the held copy.
 */
package com.lanvadex.breeze.batch;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchAction {

  private static final Logger logger = LogManager.getLogger(BatchAction.class);

  public Action m_action;
  public Map<String, String> m_details;
  public String m_lang;

  public BatchAction(Action action, String lang) {
    this.m_action = action;
    this.m_details = new HashMap<String, String>();
    this.m_lang = lang;
  }

  // the following are the convenience methods to retrieve details for a batch
  // action.
  public String getActionType() throws StatusException.Invalid {
    return this.m_action.getString(Action.TYPE);
  }

  public Id getActionId() throws StatusException.Invalid {
    return this.m_action.getId(Action.ID);
  }

  public Action getAction() {
    return this.m_action;
  }

  public Id getAclId() throws StatusException.Invalid {
    return this.m_action.getId(Action.ACL_ID);
  }

  public String getActionStatus() throws StatusException.Invalid {
    return this.m_action.getString(Action.STATUS);
  }

  public Date getActionScheduledDate() throws StatusException.Invalid {
    return this.m_action.getDate(Action.DATE_SCHEDULED);
  }

  public Date getActionDateModified() throws StatusException.Invalid {
    return this.m_action.getDate(Action.DATE_MODIFIED);
  }

  public void updateStatus(Context ctx, String status) throws Exception {
    // A fresh Action carrying only the id, the status and possibly the completion date is passed
    // to ctx.update, rather than the whole held row.
    Action action = new Action();
    action.set(Action.ID, this.getActionId());
    action.set(Action.STATUS, status);
    // A null status throws here, before anything is written; the completion date is set only for
    // the complete status, compared ignoring case.
    if (status.equalsIgnoreCase(Action.STATUS_COMPLETE)) {
      action.set(Action.DATE_COMPLETED, ctx.getDate());
    }
    ctx.update(action);
    // The held copy changes only after ctx.update returns, so if the write fails it keeps its old
    // status.
    this.m_action.set(Action.STATUS, status);
    this.m_action.set(Action.DATE_MODIFIED, ctx.getDate());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    try {

      sb.append("Action Id:");
      sb.append(getActionId().getDatabaseId());
      sb.append(", Acl Id:");
      sb.append(getAclId().getDatabaseId());
      sb.append(", Type:");
      sb.append(getActionType());
      sb.append(", Status:");
      sb.append(getActionStatus());
      sb.append(", Scheduled Date:");
      sb.append(getActionScheduledDate());

    } catch (StatusException.Invalid se) {
      sb.append("StatusException.Invalid thrown in BatchAction.toString()");
    }
    return sb.toString();
  }

}
