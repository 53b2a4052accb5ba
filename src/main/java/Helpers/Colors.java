package Helpers;

import Records.GlobalRef;

import android.graphics.Color;

import com.CyvaTra.CyvaTra;

/**
 * Maps track color numbers 0 to 9 to ARGB colors and English names, and picks an automatic color
 * number from a track's type number. Unknown numbers fall back to black, and the one-argument
 * getColor takes its alpha from the global TrackTransparenz setting. The automatic choice uses
 * fixed bands of 100000 for high type numbers and, below 100000, the user's main route and variant
 * colors.
 */
public class Colors {
	
	public static int getColor(int colorNr) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef; 
		return Colors.getColor(globalRef.TrackTransparenz, colorNr);
	}
	/**
	 * Alpha is passed straight to Color.argb; any colorNr outside 0 to 9 keeps the black set
	 * before the switch.
	 */
	public static int getColor(int transparenz, int colorNr) {
		int TrColor = Color.argb(transparenz, 0, 0, 0);
		switch(colorNr) {
		case 0:		TrColor = Color.argb(transparenz, 0, 0, 0);       break;	// schwarz
		case 1:		TrColor = Color.argb(transparenz, 0, 0, 255);     break;	// blau
		case 2:		TrColor = Color.argb(transparenz, 0, 255, 0);     break;	// hellgrün
		case 3:		TrColor = Color.argb(transparenz, 255, 0, 0);     break;	// Liebesrot
		case 4:		TrColor = Color.argb(transparenz, 0, 255, 255);   break;	// hellblau
		case 5:		TrColor = Color.argb(transparenz, 255, 0, 255);   break;	// magenta
		case 6:		TrColor = Color.argb(transparenz, 255, 255, 0);   break;	// gelb
		case 7:		TrColor = Color.argb(transparenz, 0, 125, 0);     break;	// dunkelgrün
		case 8:		TrColor = Color.argb(transparenz, 125, 0, 0);     break;	// dunkelrot
		case 9:		TrColor = Color.argb(transparenz, 0, 0, 125);     break;	// dunkelblau
		}
		return TrColor;
	}	

	/**
	 * Uses the same numbering as getColor; unknown numbers return "Black".
	 */
	public static String getColorName(int colorNr) { 
			String szColorName = "Black";
		switch(colorNr) {
		case 0:		szColorName = "Black";        break;	// schwarz
		case 1:		szColorName = "Blue";         break;	// blau
		case 2:		szColorName = "Light Green";  break;	// hellgrün
		case 3:		szColorName = "Red";          break;	// Liebesrot
		case 4:		szColorName = "Light Blue";   break;	// hellblau
		case 5:		szColorName = "Magenta";      break;	// magenta
		case 6:		szColorName = "Yellow";       break;	// gelb
		case 7:		szColorName = "Dark Green";   break;	// dunkelgrün
		case 8:		szColorName = "Dark Red";     break;	// dunkelrot
		case 9:		szColorName = "Dark Blue";    break;	// dunkelblau
		}
		return szColorName;
	}

	public static int getTrackAutoColorForArtNr(int segment) {
		return Colors.getColor(getTrackAutoColorNrForArtNr(segment));
	}

	/**
	 * Each band of 100000 maps to one color number; for example 450000 gives 4, light blue. Values
	 * of 900000 and up give black, and no band gives 9.
	 */
	public static int getTrackAutoColorNrForArtNr(int segment) {
		// automatische Colorwahl der Tracks-Variante nach Tracks-Art	
		int iColor = 0;											// schwarz
		if(     segment >= 900000) iColor = 0;	// schwarz
		else if(segment >= 800000) iColor = 8;	// dunkelrot
		else if(segment >= 700000) iColor = 7;	// dunkelgrün
		else if(segment >= 600000) iColor = 6;	// gelb
		else if(segment >= 500000) iColor = 5;	// magenta
		else if(segment >= 400000) iColor = 4;	// hellblau
		else if(segment >= 300000) iColor = 3;	// Liebesrot
		else if(segment >= 200000) iColor = 2;	// hellgrün
		else if(segment >= 100000) iColor = 1;	// blau
		else {
			GlobalRef globalRef = CyvaTra.getInstance().globalRef;
			// Below 100000, values under 100 take the configured main route color and the rest
			// take the variant color.
			if(segment < 100)  iColor = globalRef.TrackColorHauptroute;
			else               iColor = globalRef.TrackColorVariante;
		}
		return iColor;
	}
}
