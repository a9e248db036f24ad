package com.lanvadex.breeze.chat;

import com.lanvadex.airspeed.Id;

import java.io.File;
import java.io.FileWriter;

/**
 * Stores info about an open chat transcript.
 */
class ChatTranscript {
	/**
	 * The sco id associated with the chat transcript.
	 */
	protected Id scoId;

	/**
	 * The transcript file
	 */
	protected File transcriptFile;

	/**
	 * FileWriter used to append to transcript
	 */
	protected FileWriter transcriptFileWriter;

	/**
	 * The version of the newly created transcript.
	 */
	protected int transcriptVersion;
}
