/*
 * Declares a one-method check that takes one EPC tag record and answers true or false.
 */
package com.melrero.device.reader.filter;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;

public interface EpcFilter {
    boolean preFilter(LogBaseEpcInfo epcInfo);
}
