package com.lanvadex.breeze.cluster;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The assets this host knows, keyed by asset id, each with the time until which it is kept and
 * whether its folder is installed here. The row handed out carries "cached" (true once the folder
 * was installed through the cache). A sweep drops expired entries and has the subclass delete the
 * installed ones, then clears old temp and live meeting folders.
 */
abstract class AssetCache {
    private static final Logger logger = LogManager.getLogger(AssetCache.class);
    private static final String CACHED = "cached";

    private static class Entry {
        Row asset;
        long expires;
        boolean installed;
    }

    /**
     * LinkedHashMap keeps insertion order, so dumps list entries oldest-added first. Every access
     * holds the lock on this.
     */
    private final Map<String, Entry> m_entries = new LinkedHashMap<String, Entry>();
    /**
     * Changed only through setLocked; it is reported in the state and dump, and the sweep does not
     * use it.
     */
    private long m_lockedBytes = 0;

    abstract void deleteAsset(Context ctx, Row asset) throws Exception;

    abstract void deleteTempFolders(Context ctx) throws Exception;

    abstract void deleteLiveMeetingFolders(Context ctx) throws Exception;

    /**
     * Adds or refreshes an entry; the later expiry wins and an installed entry stays installed.
     */
    synchronized Row add(Row asset, long expires, boolean installed) throws Exception {
        String id = asset.getString(Asset.ID);
        Entry e = m_entries.get(id);
        if (e == null) {
            e = new Entry();
            e.asset = Row.copyRow(asset);
            m_entries.put(id, e);
        }
        // A new entry starts at 0, so its first add takes the given expiry. An entry at 500
        // refreshed with 300 stays at 500.
        e.expires = Math.max(e.expires, expires);
        e.installed = e.installed || installed
                || (asset.contains(CACHED) && !asset.isNull(CACHED) && asset.getBoolean(CACHED));
        // The handed-out row's flag is rewritten on every add so it always mirrors installed.
        e.asset.set(CACHED, e.installed);
        return e.asset;
    }

    /**
     * The cached row of the asset, fetched from the database when it is not cached yet.
     */
    Row getOrFetch(Context ctx, Asset asset, long expires, long fetchExpires) throws Exception {
        // This refresh uses expires; fetchExpires applies only to a freshly fetched row. The
        // method is not synchronized as a whole, so two callers may both fetch; add merges them
        // into one entry.
        Row row = get(asset.getString(Asset.ID), expires, false);
        if (row != null)
            return row;
        return add(ctx.fetch(asset), fetchExpires, false);
    }

    /**
     * Refreshes the entry's expiry (and marks it installed when asked); null if it is not cached.
     */
    synchronized Row get(String assetId, long expires, boolean installed) throws Exception {
        Entry e = m_entries.get(assetId);
        if (e == null)
            return null;
        e.expires = Math.max(e.expires, expires);
        // installed only ever turns true here; it never goes back to false.
        if (installed && !e.installed) {
            e.installed = true;
            e.asset.set(CACHED, true);
        }
        return e.asset;
    }

    synchronized void remove(String assetId) {
        // Drops the entry without deleteAsset, so an installed folder stays on disk.
        m_entries.remove(assetId);
    }

    /**
     * Bytes on disk that the cache cannot free (orphans left in place).
     */
    synchronized void setLocked(long bytes) {
        m_lockedBytes = bytes;
    }

    void sweep(Context ctx) throws Exception {
        long now = ctx.getDate().getTime();
        List<Entry> expired = new ArrayList<Entry>();
        // Expired entries are collected under the lock, and the deletes run after it is released,
        // so disk work does not block add or get.
        synchronized (this) {
            for (Iterator<Entry> i = m_entries.values().iterator(); i.hasNext();) {
                Entry e = i.next();
                // Strictly less than: an entry expiring exactly now survives this sweep.
                if (e.expires < now) {
                    i.remove();
                    // Only installed entries have a folder to delete; the others are simply
                    // dropped.
                    if (e.installed)
                        expired.add(e);
                }
            }
        }
        for (Entry e : expired) {
            try {
                deleteAsset(ctx, e.asset);
            } catch (Exception ex) {
                logger.info("cannot purge asset " + e.asset.getString(Asset.ID) + ": " + ex.getMessage());
            }
        }
        // Exceptions from the temp and live folder cleanup reach the caller.
        deleteTempFolders(ctx);
        deleteLiveMeetingFolders(ctx);
    }

    synchronized String getAssetCacheState() {
        int installed = 0;
        for (Entry e : m_entries.values()) {
            if (e.installed)
                installed++;
        }
        // For example: "entries=3, installed=1, locked-bytes=0".
        return "entries=" + m_entries.size() + ", installed=" + installed + ", locked-bytes=" + m_lockedBytes;
    }

    synchronized void dumpAssetCacheToLog() {
        // The nested call re-enters the same lock, which Java monitors allow.
        logger.debug("asset cache: " + getAssetCacheState());
        for (Map.Entry<String, Entry> me : m_entries.entrySet()) {
            logger.debug("  asset " + me.getKey() + " expires=" + me.getValue().expires + " installed="
                    + me.getValue().installed);
        }
    }

    synchronized Row dump() throws Exception {
        int installed = 0;
        for (Entry e : m_entries.values()) {
            if (e.installed)
                installed++;
        }
        Row r = Row.emptyRow();
        r.set("count", m_entries.size());
        r.set("installed", installed);
        r.set("locked-bytes", m_lockedBytes);
        return r;
    }

    /**
     * Runs the asset verifier as the orphan asset sweeper.
     */
    void sweepOrphanAssets() {
        Context ctx = null;
        try {
            ctx = new Context("orphan-asset-sweeper");
            ActionRequest req = new ActionRequest(new HashMap(), ctx);
            req.set("orphan-sweep", true);
            // The response is discarded; only an exception reports a failure, and it is logged
            // below.
            ctx.dispatch("asset-verify", req, new ActionResponse());
        } catch (Exception e) {
            logger.error("orphan asset sweep failed", e);
        } finally {
            // Closing has its own try so a close failure cannot replace the sweep's exception; it
            // is logged at info.
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception e) {
                logger.info("cannot close orphan sweep context: " + e.getMessage());
            }
        }
    }
}
