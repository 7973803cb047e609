/*
 * Callback through which the grid view hands over each traced word.
 */
package com.welvoza.wordfind;

public interface AcceptWord {

    public void newWord(String newWord);
    
}
