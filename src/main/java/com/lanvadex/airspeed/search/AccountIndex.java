/*
 * Keeps one AccountIndex per account id in a static map and serializes writes to that account's
 * Lucene index directory. The first lookup for an account builds the instance and clears any write
 * lock left in the directory before caching it. Each index or deindex call takes the instance's
 * monitor, opens a fresh IndexWriter, hands it to DocumentIndexer and closes it in a finally
 * block, so no writer stays open between calls.
 */
package com.lanvadex.airspeed.search;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.IOUtils;

public class AccountIndex
{


	private static final Logger logger = LogManager.getLogger(AccountIndex.class);
	/**
	 * Maps account id to AccountIndex; access is guarded by the map's own monitor as well as by
	 * the class lock that getInstance takes.
	 */
	private static Map instances = new HashMap();
	private File m_accountRoot;
	private IndexWriter m_writer;
	private volatile boolean m_haveWriter;


	private AccountIndex(File accountRoot)
	{
		super();
		m_accountRoot = accountRoot;
	}

	/**
	 * The root is used only when the account is first seen; later calls return the cached instance
	 * and ignore the accountRoot argument. removeLocks runs before the instance is put in the map,
	 * so if it throws, nothing is cached and the next call tries again.
	 */
	static synchronized AccountIndex getInstance(File accountRoot, String account) throws Exception
	{
		AccountIndex ai;
		synchronized (instances)
		{
			if (instances.containsKey(account))
				ai = (AccountIndex) instances.get(account);
			else
			{
				ai = new AccountIndex(accountRoot);
				ai.removeLocks();
				instances.put(account, ai);
			}
		}
		return ai;
	}

	/*
	 * Opens and returns an IndexWriter for writing to the index
	 */
	private IndexWriter openWriter() throws Exception
	{
		if (m_haveWriter)
			throw new Exception("Can't have two writers at once!");
		Directory indexDirectory = FSDirectory.open(Paths.get(m_accountRoot.getPath()));

		IndexWriterConfig iwc = new IndexWriterConfig(new DocumentAnalyzer());
		// CREATE_OR_APPEND creates a new index when the directory holds none and otherwise adds to
		// the existing one.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		m_writer = new IndexWriter(indexDirectory, iwc);
		m_haveWriter = true;

		return m_writer;
	}

	/*
	 * Must be called to ensure that all resources are released
	 */
	private void closeWriter() throws Exception
	{
		if (!m_haveWriter)
		{
			logger.info("Tried to close an unopened IndexWriter");
			return;
		}

		try
		{
			m_writer.close();
		}
		finally
		{
			// Cleared in finally so that a failing close still lets the next openWriter proceed
			// instead of throwing.
			m_writer = null;
			m_haveWriter = false;
		}
	}

	protected void deindexAsset(String assetId) throws Exception
	{
		synchronized (this)
		{
			try
			{
				// The writer is opened per call and closed in finally; with Lucene's default
				// config, closing commits the added documents.
				openWriter();

				long docs = DocumentIndexer.deIndex(m_writer, assetId);
				logger.info("deleteDocument deleted " + docs + " indexes");
			}
			finally
			{
				closeWriter();
			}
		}
	}

	protected void indexAsset(String dataFile, String assetId) throws Exception
	{
		synchronized (this)
		{
			try
			{
				openWriter();

				DocumentIndexer.index(m_writer, dataFile, assetId);
			}
			finally
			{
				closeWriter();
			}
		}
	}

	/*
	 * Releases a write lock left behind in the index dir
	 */
	private void removeLocks() throws Exception
	{
		if (!m_accountRoot.exists())
			return;

		Directory indexDirectory = FSDirectory.open(Paths.get(m_accountRoot.getPath()));

		IndexWriterConfig iwc = new IndexWriterConfig(new DocumentAnalyzer());
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		IndexWriter writer = null;
		try
		{
			// Opening a writer succeeds only when no write lock is held; the finally block closes
			// it straight away.
			writer = new IndexWriter(indexDirectory, iwc);
		}
		catch (LockObtainFailedException lofe)
		{
			logger.info("Removing lock for index " + m_accountRoot.getPath());
			try
			{
				// Acquires the write lock directly and releases it at once; if another holder
				// still has it, this throws again and is only logged.
				Lock writeLock = indexDirectory.obtainLock(IndexWriter.WRITE_LOCK_NAME);
				IOUtils.closeWhileHandlingException(writeLock);
			}
			catch (LockObtainFailedException held)
			{
				logger.info("Write lock still held for index " + m_accountRoot.getPath());
			}
		}
		finally
		{
			if (writer != null)
				writer.close();
		}
	}

}
