/*
 * Static entry point that maps an account id to its index directory and forwards index and deindex
 * requests to that account's shared AccountIndex.
 */
package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexManager
{
  private static final Logger logger = LogManager.getLogger(IndexManager.class);

  private static Set m_openPaths = new HashSet();

  private static AccountIndex getAccountIndex(String account) throws Exception
  {
    return AccountIndex.getInstance(getAccountRoot(account), account);
  }

  public static synchronized File getAccountRoot(String acct) throws Exception
  {
    // The account id is appended directly to ConfigProperty.contentPath, so with a base ending in
    // a separator, account 'acme' resolves to base + 'acme/index5'.
    File root = new File(ConfigProperty.contentPath + acct + "/index5");
    if (!m_openPaths.contains(root))
      m_openPaths.add(root);
    return root;
  }

  public static void deindexAsset(String acctId, String assetId) throws Exception
  {
    AccountIndex ai = getAccountIndex(acctId);
    ai.deindexAsset(assetId);
  }

  public static void indexAsset(String acctId, String assetId, String dataFile) throws Exception
  {
    AccountIndex ai = getAccountIndex(acctId);
    ai.indexAsset(dataFile, assetId);
  }
 
}
