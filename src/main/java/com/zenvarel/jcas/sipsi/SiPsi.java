package com.zenvarel.jcas.sipsi;

/**
* Constants of interest to the SiPsi user API
*/
public class SiPsi {
    // Log tag
    public static final String TAG = "JCas_SiPsi";
}
