/*
 * Static holder for the one Note that MainActivity's sound loop creates lazily and reuses.
 */
package com.prirolor.magneticfield;

public class  SavedNotes {

    public static Note note1;

    public SavedNotes(){
    }
}
