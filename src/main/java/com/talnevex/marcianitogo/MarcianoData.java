/*
 * A plain record kept in the saved list. Gson maps its public fields by name, so renaming one
 * changes the JSON stored under "m_data", and older saves lose that value.
 */
package com.talnevex.marcianitogo;

public class MarcianoData {
    public String name;
    public int id;
    public int pc, real;
    public float weight, height;
    public boolean isFav, isMale;

    public MarcianoData(String name, int id, int pc, int real, float weight, float height, boolean isFav, boolean isMale) {
        this.name = name;
        this.id = id;
        this.pc = pc;
        this.real = real;
        this.weight = weight;
        this.height = height;
        this.isFav = isFav;
        this.isMale = isMale;
    }
}
