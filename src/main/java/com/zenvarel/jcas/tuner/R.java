package com.zenvarel.jcas.tuner;

/**
 * Stub
 */
public final class R {
}
