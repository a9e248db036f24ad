/*
 * Deletes expired identity tickets through the data layer using a caller-given cut-off date. It
 * logs the deleted count and returns it, and data-layer exceptions reach the caller unchanged.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;

import java.util.Date;

import org.apache.log4j.Logger;

public class IdentityTicketManager extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger( IdentityTicketManager.class );
    
    public static int cleanupOldTickets( Context ctx, Date dateThreshold ) throws Exception
    {
        int deletedTicketCount = ScoDAL.deleteExpiredIdentityTickets( ctx, dateThreshold );
        logger.info( "Deleted " + deletedTicketCount + " expired identity tickets" );
        return deletedTicketCount;
    }
    
}
