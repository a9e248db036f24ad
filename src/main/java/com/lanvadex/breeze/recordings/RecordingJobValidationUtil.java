/*
 * Checks whether a status change is permitted, using one fixed transition table for conversion-job
 * statuses from RecordingConversionJob and one for literal encoder-service statuses. Both methods
 * accept any new status when there is no current status, and return false for any pair not listed,
 * including unknown current statuses.
 */
package com.lanvadex.breeze.recordings;

import com.lanvadex.breeze.model.RecordingConversionJob;

public class RecordingJobValidationUtil
{
	/**
	 * Validates whether the status transition is allowed.
	 */
	public static Boolean validateStatusTransition(String currentStatus, String newStatus)
	{
		// A null current status allows any first status.
		if(currentStatus == null)
			return true;
		
		// From here on, newStatus must be non-null, since equals is called on it.
		if(currentStatus.equals(RecordingConversionJob.STATUS_QUEUE))
		{
			if (newStatus.equals(RecordingConversionJob.STATUS_QUEUE) ||
					newStatus.equals(RecordingConversionJob.STATUS_PENDING) ||
					newStatus.equals(RecordingConversionJob.STATUS_ERROR) ||
					newStatus.equals(RecordingConversionJob.STATUS_CANCELLED))
			{
				return true;
			}
		}
		else if(currentStatus.equals(RecordingConversionJob.STATUS_PENDING))
		{
			if (newStatus.equals(RecordingConversionJob.STATUS_PENDING) ||
					newStatus.equals(RecordingConversionJob.STATUS_DOWNLOADING) ||
					newStatus.equals(RecordingConversionJob.STATUS_ERROR))
			{
				return true;
			}
		}
		else if(currentStatus.equals(RecordingConversionJob.STATUS_DOWNLOADING))
		{
			if (newStatus.equals(RecordingConversionJob.STATUS_DOWNLOADING) ||
					newStatus.equals(RecordingConversionJob.STATUS_PENDING) ||
					newStatus.equals(RecordingConversionJob.STATUS_COMPLETED) ||
					newStatus.equals(RecordingConversionJob.STATUS_ERROR))
			{
				return true;
			}
		}
		else if(currentStatus.equals(RecordingConversionJob.STATUS_ERROR))
		{
			// ERROR may only move to CANCELLED; COMPLETED and CANCELLED have no branch, so no
			// transition leaves them.
			if (newStatus.equals(RecordingConversionJob.STATUS_CANCELLED))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Validates whether the encoder service status transition is allowed.
	 */
	public static Boolean validateEncoderServiceStatusTransition(String currentStatus, String newStatus)
	{
		if(currentStatus == null)
			return true;
		
		// Matching is case-sensitive on these literals, and QUEUED may skip WORKING; for example,
		// (QUEUED, COMPLETE) is true while (COMPLETE, WORKING) is false.
		if(currentStatus.equals("QUEUED"))
		{
			if (newStatus.equals("QUEUED") ||
					newStatus.equals("WORKING") ||
					newStatus.equals("COMPLETE") ||
					newStatus.equals("ERROR"))
			{
				return true;
			}
		}
		else if(currentStatus.equals("WORKING"))
		{
			if (newStatus.equals("WORKING") ||
					newStatus.equals("COMPLETE") ||
					newStatus.equals("ERROR"))
			{
				return true;
			}
		}
	
		return false;
	}

}
