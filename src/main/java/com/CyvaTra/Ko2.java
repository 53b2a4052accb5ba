/*
 * Extends the coordinate type Ko with a timestamp, height, pulse and temperature, which stay zero
 * unless set or copied from another Ko2. The constructors and CopyFrom(Ko) fill only X, Y and Z
 * and zero the extras, while CopyFrom(Ko2) copies all seven fields.
 */
package com.CyvaTra;

import java.io.Serializable;

public class Ko2 extends Ko implements Serializable
{
    private static final long serialVersionUID = 2L;
    //Kurzzeit-Koordinaten mit Zeit
    public long Zeit = 0;
    public int Hohe = 0;
    public int Puls = 0;
    public int Temperatur = 0;

    //Konstruktor
    public Ko2()
    {
        // Ko's constructor runs first, and the assignments here then overwrite X, Y and Z.
        super();
        X = 0.0;
        Y = 0.0;
        Z = 0;
    }
    //Konstruktor
    public Ko2(double _X, double _Y)
    {
        super();
        X = _X;
        Y = _Y;
        Z = 0;
    }
    //Konstruktor
    public Ko2(double _X, double _Y, int _Z)
    {
        super();
        X = _X;
        Y = _Y;
        Z = _Z;
    }
    //Konstruktor Konvertierung
    public Ko2(Ko Source)
    {
        super();
        this.X = Source.X;
        this.Y = Source.Y;
        this.Z = Source.Z;
        this.Zeit = 0;
        this.Hohe = 0;
        this.Puls = 0;
        this.Temperatur = 0;
    }
    // Zuweisen
    public void CopyFrom(Ko2 Source)
    {
        this.X = Source.X;
        this.Y = Source.Y;
        this.Z = Source.Z;
        this.Zeit = Source.Zeit;
        this.Hohe = Source.Hohe;
        this.Puls = Source.Puls;
        this.Temperatur = Source.Temperatur;
    }
    // Zuweisen
    @Override
    public void CopyFrom(Ko Source)
    {
        // The overload is chosen by static type: a Ko2 held in a Ko variable lands here, and its
        // Zeit, Hohe, Puls and Temperatur are reset to zero instead of copied.
        this.X = Source.X;
        this.Y = Source.Y;
        this.Z = Source.Z;
        this.Zeit = 0;
        this.Hohe = 0;
        this.Puls = 0;
        this.Temperatur = 0;
    }
}
