/*
 * Pairs one tuner filter with the configuration it was given; both are fixed at construction and
 * exposed as public final fields.
 */
package com.zenvarel.jcas.tuner.filter;

import android.media.tv.tuner.filter.Filter;
import android.media.tv.tuner.filter.FilterConfiguration;

/**
 * Class for Filter and its configuration.
 */
public class FilterInfo {
    public final Filter filter;
    public final FilterConfiguration filterConfiguration;

    public FilterInfo(Filter filter, FilterConfiguration filterConfiguration) {
        this.filter = filter;
        this.filterConfiguration = filterConfiguration;
    }
}
