/*
 * Callback that receives a parsed MPEG conditional access table as a Cat.
 */
package com.zenvarel.jcas.tuner.listener;

import com.zenvarel.jcas.sipsi.mpeg.Cat;

public interface TsCatListener {
    void onCat(Cat cat);
}
