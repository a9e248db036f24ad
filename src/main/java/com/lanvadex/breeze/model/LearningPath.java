/*
 * Describes one link inside a curriculum between a current SCO and a target SCO, identified by the
 * three ids together. Its numeric path-type column takes ten enum values registered against the
 * curriculum key: 0 to 3 for prerequisite rules, 4 to 7 for preassessment and 8 to 9 for
 * completion. The access strings are plain constants outside that enum. The three-id constructor
 * is the only one that fills the key, and validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a "learning path", the data describing ways to navigate a curriculum, in particular:
 *
 *  -  prerequisite relationships among curriculum nodes
 *  -  preassessment rules
 *  -  completion rules
 */
public class LearningPath extends Info
{
	private static final Logger logger = LogManager.getLogger(LearningPath.class);

	private static final Fields fields = new Fields("PPS_LEARNING_PATH");

	public static final String CURRICULUM_ID       = fields.primaryKey("curriculum-id");
	public static final String CURRENT_SCO_ID     = fields.addKey("current-sco-id");
	public static final String TARGET_SCO_ID      = fields.addKey("target-sco-id");

	public static final String PATH_TYPE          = fields.addLong("path-type");
	public static final String ACCESS				   = "access";
	/**
	 * Must be declared after PATH_TYPE and before the add calls below, because static initializers
	 * run in textual order. If it moved below them, those calls would run on a null enum and
	 * throw.
	 */
	public static final Enum   ENUM_PATH_TYPE     = fields.addEnum(CURRICULUM_ID, PATH_TYPE);

	/** prerequisite path types */
						                             public static final String PREREQ_NONE	   = ENUM_PATH_TYPE.add((long)0, "prereq-none");
	/**
	 * Each add pairs a stored long with a label, so a row whose path-type holds 2 reads as
	 * prereq-suggested. All three groups share one column, so their numbers must stay distinct
	 * from each other.
	 */
	public static final String PREREQ_REQUIRED	         = ENUM_PATH_TYPE.add((long)1, "prereq-required");
	public static final String PREREQ_SUGGESTED     = ENUM_PATH_TYPE.add((long)2, "prereq-suggested");
	public static final String PREREQ_HIDDEN	       = ENUM_PATH_TYPE.add((long)3, "prereq-hidden");

	/** preassessment path types */
						public static final String PREASS_NONE	   		= ENUM_PATH_TYPE.add((long)4, "preass-none");
	public static final String PREASS_OPTIONAL    = ENUM_PATH_TYPE.add((long)5, "preass-optional");
	public static final String PREASS_BLOCKED		  = ENUM_PATH_TYPE.add((long)6, "preass-blocked");
	public static final String PREASS_HIDDEN	    = ENUM_PATH_TYPE.add((long)7, "preass-hidden");

	/** completion path types */
						public static final String COMPLETION_NONE	   		= ENUM_PATH_TYPE.add((long)8, "completion-none");
	public static final String COMPLETION_REQUIRED    = ENUM_PATH_TYPE.add((long)9, "completion-required");

	// access values, not part of the PATH_TYPE enum
						public static final String ACCESS_OPEN	   		= "access-open";
	public static final String ACCESS_PASS    		= "access-pass";
	public static final String ACCESS_OPTIONAL    = "access-optional";
	public static final String ACCESS_BLOCKED		  = "access-blocked";
	public static final String ACCESS_HIDDEN	    = "access-hidden";

	@Override
	protected Fields getFields()
	{
		return fields;
	}

	public LearningPath() {}

	public LearningPath(Row row) {
		super(row);
	}

	public LearningPath(Id curriculumId, Id currentScoId, Id targetScoId) throws StatusException {
		set(CURRICULUM_ID, curriculumId);
		set(CURRENT_SCO_ID, currentScoId);
		set(TARGET_SCO_ID, targetScoId);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{

	}
}
