package com.zenvarel.jcas.dtvfs;

/**
 * resource
 *
 * @hide
 */
public final class R {
}
