package com.zenvarel.jcas.dtvcommon;

public final class R {
}
