package com.zenvarel.jcas;

public final class R {
}
