package com.zenvarel.jcas.sipsi;

public final class R {}
