/*
 * A common type for session records that can be written out as a Row.
 */
package com.lanvadex.breeze.cache.vo;

import com.lanvadex.airspeed.Row;

import java.io.Serializable;

public interface Session extends Serializable {
    public Row toRow();
}
