/*
 * Holds one search hit for display and orders hits by their numeric position.
 */
package com.lanvadex.airspeed.search;

public class Hit implements Comparable
{
  public String m_position;
  public String m_type;
  public String m_thumbnail;
  public String m_url;

  public Hit(String position, String type, String thumbnail, String url)
  {
    super();
    m_position = position;
    m_type = type;
    m_thumbnail = (null == thumbnail) ? "" : thumbnail;
    m_url = (null == url) ? "" : url;
  }

  public int compareTo(Object o)
  {
    Hit h = (Hit) o;
    // Compares positions as integers, so '9' sorts before '10'; a non-numeric position throws
    // NumberFormatException.
    return new Integer(m_position).compareTo(new Integer(h.m_position));
  }
}
