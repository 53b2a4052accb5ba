/*
 * Converts one angle between decimal degrees, degrees with decimal minutes, and degrees, minutes
 * and decimal seconds, and keeps every form in public fields both as numbers and as formatted
 * text. Both compound-input methods first reduce their input to decimal degrees and then call
 * kalkuliereVonDezimalgrad, which alone fills every field, so the fields describe the most recent
 * call. Text fields hold the bare number for editing, while the _String fields add the degree,
 * minute and second marks. The two cleanString methods turn typed text into numbers for feeding
 * back into the calculation.
 */
package Helpers;

public class DegreesMinutsSeconds
{
	// Dezimalgrad
	public double DezimalGrad = 0;
	public String DezimalGrad_TextFeld = "";
	public String DezimalGrad_String = "";
	// Grad, Dezimalminuten
	public int GradDezimalMinuten_Grad = 0;
	public String GradDezimalMinuten_Grad_TextFeld = "";
	public double GradDezimalMinuten_Dezimalminuten = 0;
	public String GradDezimalMinuten_Dezimalminuten_TextFeld = "";
	public String GradDezimalMinuten_String = "";
	// Grad, Minuten, Dezimalsekunden
	public int GradMinutenDezimalsekunden_Grad = 0;
	public String GradMinutenDezimalsekunden_Grad_TextFeld = "";
	public int GradMinutenDezimalsekunden_Minuten = 0;
	public String GradMinutenDezimalsekunden_Minuten_TextFeld = "";
	public double GradMinutenDezimalsekunden_Dezimalsekunden = 0;
	public String GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld = "";
	public String GradMinutenDezimalsekunden_String = "";
	
	// Hilfsvaribale
	boolean positiv = true;
	
	/**
	 * The sign is handled by working on the magnitude and writing a leading minus by hand, so
	 * minutes and seconds are always non-negative and only the degree parts carry the sign. All
	 * decimals are cast to float before formatting, so printed digits carry float precision.
	 * Example: 12.5125 gives 12 degrees, 0.5125 * 60 = 30.75 minutes, then 30 minutes and 0.75 *
	 * 60 = 45.0 seconds, printed as 12° 30.750000' and 12° 30' 45.0".
	 */
	public void kalkuliereVonDezimalgrad(double dezimalGrad)
	{
		this.DezimalGrad = dezimalGrad;
		//
		if (this.DezimalGrad<0) 
		{
			positiv = false;
			// From here on the degree fields are positive, so the "-%d" patterns print -12 rather
			// than --12; the values are negated back at the end.
			DezimalGrad = DezimalGrad * -1;
			//
			DezimalGrad_String = String.format("-%.6f"+ '\u00B0', (float)DezimalGrad);
			DezimalGrad_TextFeld = String.format("-%.6f", (float)DezimalGrad);		
			GradDezimalMinuten_Grad = (int) Math.floor(DezimalGrad); // einfach das ganze abschneiden.
			GradDezimalMinuten_Grad_TextFeld = String.format("-%d", GradDezimalMinuten_Grad);
			GradDezimalMinuten_Dezimalminuten = (DezimalGrad - (double)GradDezimalMinuten_Grad) * 60.;
			GradDezimalMinuten_Dezimalminuten_TextFeld = String.format("%.6f", (float)GradDezimalMinuten_Dezimalminuten);
			if (GradDezimalMinuten_Dezimalminuten<10.) // führende Null bei einstelligen Minuten
			{
				GradDezimalMinuten_String  = String.format("-%d"+'\u00B0'+" 0%.6f'",GradDezimalMinuten_Grad, (float)GradDezimalMinuten_Dezimalminuten);
			}
			else
			{
				GradDezimalMinuten_String  = String.format("-%d"+'\u00B0'+" %.6f'",GradDezimalMinuten_Grad, (float)GradDezimalMinuten_Dezimalminuten);
			}
			GradMinutenDezimalsekunden_Grad = GradDezimalMinuten_Grad;
			GradMinutenDezimalsekunden_Grad_TextFeld = String.format("-%d", GradMinutenDezimalsekunden_Grad);
			GradMinutenDezimalsekunden_Minuten = (int) Math.floor(GradDezimalMinuten_Dezimalminuten);
			GradMinutenDezimalsekunden_Minuten_TextFeld = String.format("%d", GradMinutenDezimalsekunden_Minuten);
			GradMinutenDezimalsekunden_Dezimalsekunden = (GradDezimalMinuten_Dezimalminuten - (double)GradMinutenDezimalsekunden_Minuten) * 60.;
			GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld = String.format("%.1f", (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			// Seconds get the same padding, so 7.5 seconds prints as 07.5, whereas %2d pads
			// single-digit minutes with a space, not a zero.
			if (GradMinutenDezimalsekunden_Dezimalsekunden<10.)
			{
				GradMinutenDezimalsekunden_String =  String.format("-%d"+'\u00B0'+" %2d' 0%.1f\"",GradMinutenDezimalsekunden_Grad, GradMinutenDezimalsekunden_Minuten, (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			}
			else
			{
				GradMinutenDezimalsekunden_String =  String.format("-%d"+'\u00B0'+" %2d' %.1f\"",GradMinutenDezimalsekunden_Grad, GradMinutenDezimalsekunden_Minuten, (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			}
			//
			// Set back:
			DezimalGrad = DezimalGrad * -1 ;
			// Only DezimalGrad and the degree values get their sign back: -12.5125 leaves -12
			// degrees with 30.75 minutes and 45.0 seconds.
			GradDezimalMinuten_Grad = GradDezimalMinuten_Grad * -1 ;
			GradMinutenDezimalsekunden_Grad = GradMinutenDezimalsekunden_Grad * -1 ;
		}
		else
		{
			positiv = true;
			//
			DezimalGrad_String = String.format("%.6f"+'\u00B0', (float)DezimalGrad);
			DezimalGrad_TextFeld = String.format("%.6f", (float)DezimalGrad);		
			GradDezimalMinuten_Grad = (int) Math.floor(DezimalGrad); // einfach das ganze abschneiden.
			GradDezimalMinuten_Grad_TextFeld = String.format("%d", GradDezimalMinuten_Grad);
			GradDezimalMinuten_Dezimalminuten = (DezimalGrad - (double)GradDezimalMinuten_Grad) * 60.;
			GradDezimalMinuten_Dezimalminuten_TextFeld = String.format("%.6f", (float)GradDezimalMinuten_Dezimalminuten);
			if (GradDezimalMinuten_Dezimalminuten<10.) // führende Null bei einstelligen Minuten
			{
				GradDezimalMinuten_String  = String.format("%d"+'\u00B0'+" 0%.6f'",GradDezimalMinuten_Grad, (float)GradDezimalMinuten_Dezimalminuten);
			}
			else
			{
				GradDezimalMinuten_String  = String.format("%d"+'\u00B0'+" %.6f'",GradDezimalMinuten_Grad, (float)GradDezimalMinuten_Dezimalminuten);
			}
			GradMinutenDezimalsekunden_Grad = GradDezimalMinuten_Grad;
			GradMinutenDezimalsekunden_Grad_TextFeld = String.format("%d", GradMinutenDezimalsekunden_Grad);
			GradMinutenDezimalsekunden_Minuten = (int) Math.floor(GradDezimalMinuten_Dezimalminuten);
			GradMinutenDezimalsekunden_Minuten_TextFeld = String.format("%d", GradMinutenDezimalsekunden_Minuten);
			GradMinutenDezimalsekunden_Dezimalsekunden = (GradDezimalMinuten_Dezimalminuten - (double)GradMinutenDezimalsekunden_Minuten) * 60.;
			GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld = String.format("%.1f", (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			if (GradMinutenDezimalsekunden_Dezimalsekunden<10.)
			{
				GradMinutenDezimalsekunden_String =  String.format("%d"+'\u00B0'+" %2d' 0%.1f\"",GradMinutenDezimalsekunden_Grad, GradMinutenDezimalsekunden_Minuten, (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			}
			else
			{
				GradMinutenDezimalsekunden_String =  String.format("%d"+'\u00B0'+" %2d' %.1f\"",GradMinutenDezimalsekunden_Grad, GradMinutenDezimalsekunden_Minuten, (float)GradMinutenDezimalsekunden_Dezimalsekunden);
			}
		}
	}
	
	/**
	 * Negative degrees apply the minutes away from zero: -12 and 30.75 give -(12 + 0.5125) =
	 * -12.5125, which is then expanded into every other form.
	 */
	public void kalkuliereVonGradDezimalMinuten(int gradDezimalMinuten_Grad, double gradDezimalMinuten_Dezimalminuten)
	{
		
		// Convert to Gezimalgrad
		if (gradDezimalMinuten_Grad < 0)
		{
			DezimalGrad = (gradDezimalMinuten_Grad*-1) + (gradDezimalMinuten_Dezimalminuten/60.);
			DezimalGrad = DezimalGrad *-1;
		}
		else
		{
			DezimalGrad = (gradDezimalMinuten_Grad) + (gradDezimalMinuten_Dezimalminuten/60.);
		}
		// and start automatic kalcko.
		kalkuliereVonDezimalgrad(DezimalGrad);
   }
	
	/**
	 * Works like the decimal-minutes variant, with seconds divided by 3600: -12, 30, 45.0 give
	 * -(12 + 0.5 + 0.0125) = -12.5125.
	 */
	public void kalkuliereVonGradMinutenDezimalsekunden(int gradMinutenDezimalsekunden_Grad, int gradMinutenDezimalsekunden_Minuten, double gradMinutenDezimalsekunden_Dezimalsekunden)
	{
		// Convert to Gezimalgrad
		if (gradMinutenDezimalsekunden_Grad < 0)
		{
			DezimalGrad = (gradMinutenDezimalsekunden_Grad*-1) + (gradMinutenDezimalsekunden_Minuten/60.) + (gradMinutenDezimalsekunden_Dezimalsekunden/3600.);
			DezimalGrad = DezimalGrad *-1;
		}
		else
		{
			DezimalGrad = (gradMinutenDezimalsekunden_Grad) + (gradMinutenDezimalsekunden_Minuten/60.) + (gradMinutenDezimalsekunden_Dezimalsekunden/3600.);
		}
		// and start automatic kalcko.
		
		kalkuliereVonDezimalgrad(DezimalGrad);
	}
	
	
	/**
	 * Strips apostrophes and turns commas into dots before handing the text to
	 * Constants.tryParseInt, so a typed 12' becomes 12; a NumberFormatException leaves the result
	 * at 0.
	 */
	public int cleanStringForInt(String input)
	{
		int i = 0;
		try
		{
			i = Constants.tryParseInt(input.replace("'", "").replace(',', '.'));
			
		}
		catch (NumberFormatException e)
		{
		}
		return i;
	}
	
	/**
	 * Uses the same preprocessing as cleanStringForInt, so "30,75'" parses as 30.75; text that
	 * Double.parseDouble rejects yields 0 instead of an exception.
	 */
	public double cleanStringForDouble(String input)
	{
		double i = 0;
		try
		{
			i = Double.parseDouble(input.replace("'", "").replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
		}
		return i;
	}
}
