/*
 * Holds the payload of the dynamic host response: a country-to-domain mapping kept as one raw
 * string, and a refresh interval. Gson fills the fields by name, and no format or unit is checked
 * for either value here.
 */
package com.platform.account.net.netrequest.bean;

import androidx.annotation.Keep;

@Keep
public class DynamicHostResponse {

    private String countryDomainMapping;

    /**
     * Stays 0 when the JSON omits the field.
     */
    private long refreshInterval;

    public String getCountryDomainMapping() {
        return countryDomainMapping;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setCountryDomainMapping(String countryDomainMapping) {
        this.countryDomainMapping = countryDomainMapping;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Override
    public String toString() {
        return "DynamicHostResponse{" +
                "countryDomainMapping='" + countryDomainMapping + '\'' +
                ", refreshInterval=" + refreshInterval +
                '}';
    }
}
