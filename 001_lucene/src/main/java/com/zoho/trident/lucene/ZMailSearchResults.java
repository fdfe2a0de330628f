/*
 * Carries one search response: a status string, a total hit count, a list of EmailDocument results
 * and whether they are ordered by time. The total is a separate field and nothing ties it to the
 * list size.
 */
package com.zoho.trident.lucene;

import java.util.List;

public class ZMailSearchResults
{
  private String status;
  private long total;
  private List<EmailDocument> results;
  private boolean isSortByTime;

  public ZMailSearchResults(){

  }

  public ZMailSearchResults(String status, long total, List<EmailDocument> results, boolean isSortByTime)
  {
    this.status = status;
    this.isSortByTime = isSortByTime;
    // The list is kept by reference, so later changes the caller makes to it show up here.
    this.results = results;
    this.total = total;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public long getTotal()
  {
    return total;
  }

  public void setTotal(long total)
  {
    this.total = total;
  }

  public List<EmailDocument> getResults()
  {
    return results;
  }

  public void setResults(List<EmailDocument> results)
  {
    this.results = results;
  }

  /**
   * Because of the "getIs" and "setIs" accessor names, bean tools see this property as
   * "isSortByTime".
   */
  public boolean getIsSortByTime()
  {
    return isSortByTime;
  }

  public void setIsSortByTime(boolean isSortByTime)
  {
    this.isSortByTime = isSortByTime;
  }
}
