package com.CyvaTra;

import java.io.Serializable;

//Koordinate: Laenge/Breite (X = lon, Y = lat, WGS84), Schweizer Koordinaten (X = E, Y = N)
//oder Pixel einer Karte (X, Y). Z ist ein Zusatzwert (Richtung bzw. Segmentnummer).
public class Ko implements Serializable
{
	private static final long serialVersionUID = 1L;
	public double X;
	public double Y;
	public int Z;

	//mittlerer Erdradius fuer die Distanz (Kugel)
	private static final double ErdRadius = 6371000.0;

	//UTM Zone 32N auf WGS84 (Krueger-Reihen 3. Ordnung)
	private static final double UtmA = 6378137.0;
	private static final double UtmF = 1.0 / 298.257223563;
	private static final double UtmK0 = 0.9996;
	private static final double UtmFalseEasting = 500000.0;
	private static final double UtmMittelmeridian = Math.toRadians(9.0);
	/**
	 * Third flattening n. The Krueger series coefficients below are powers of n up to the third.
	 */
	private static final double UtmN = UtmF / (2.0 - UtmF);
	private static final double UtmE = 2.0 * Math.sqrt(UtmN) / (1.0 + UtmN);
	private static final double UtmGrossA = UtmA / (1.0 + UtmN) * (1.0 + UtmN * UtmN / 4.0 + Math.pow(UtmN, 4) / 64.0);
	private static final double[] UtmAlpha = {
		UtmN / 2.0 - 2.0 * UtmN * UtmN / 3.0 + 5.0 * Math.pow(UtmN, 3) / 16.0,
		13.0 * UtmN * UtmN / 48.0 - 3.0 * Math.pow(UtmN, 3) / 5.0,
		61.0 * Math.pow(UtmN, 3) / 240.0 };
	private static final double[] UtmBeta = {
		UtmN / 2.0 - 2.0 * UtmN * UtmN / 3.0 + 37.0 * Math.pow(UtmN, 3) / 96.0,
		UtmN * UtmN / 48.0 + Math.pow(UtmN, 3) / 15.0,
		17.0 * Math.pow(UtmN, 3) / 480.0 };
	private static final double[] UtmDelta = {
		2.0 * UtmN - 2.0 * UtmN * UtmN / 3.0 - 2.0 * Math.pow(UtmN, 3),
		7.0 * UtmN * UtmN / 3.0 - 8.0 * Math.pow(UtmN, 3) / 5.0,
		56.0 * Math.pow(UtmN, 3) / 15.0 };

	//Konstruktor: (0,0) bedeutet "nicht gesetzt"
	public Ko()
	{
		X = 0.0;
		Y = 0.0;
		Z = 0;
	}
	//Konstruktor
	public Ko(double _X, double _Y)
	{
		X = _X;
		Y = _Y;
		Z = 0;
	}
	// Zuweisen
	public void CopyFrom(Ko Source)
	{
		this.X = Source.X;
		this.Y = Source.Y;
		this.Z = Source.Z;
	}

	//Grosskreis-Distanz in Meter (Haversine), beide Punkte in lon/lat
	public int DistanceTo(Ko Ziel)
	{
		double lat1 = Math.toRadians(Y);
		double lat2 = Math.toRadians(Ziel.Y);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(Ziel.X - X);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Math.min keeps rounding from pushing sqrt(h) above 1, where asin would return NaN. The
		// result is rounded to whole metres.
		return (int) Math.round(2.0 * ErdRadius * Math.asin(Math.min(1.0, Math.sqrt(h))));
	}

	//Punkt innerhalb des Rechtecks Min (unten links) bis Max (oben rechts)
	public boolean PointInRange(Ko Min, Ko Max)
	{
		// Min must hold the smaller value on both axes. Which way the axes point does not matter.
		return (X >= Min.X) && (X <= Max.X) && (Y >= Min.Y) && (Y <= Max.Y);
	}

	//Richtung von A nach B in ganzen Grad 0..359 (0 = Nord, 90 = Ost)
	public static int ZweiPWinkelVeranderung(Ko A, Ko B)
	{
		double lat1 = Math.toRadians(A.Y);
		double lat2 = Math.toRadians(B.Y);
		double dLon = Math.toRadians(B.X - A.X);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		int winkel = (int) Math.round(Math.toDegrees(Math.atan2(y, x)));
		// Maps atan2's -180..180 onto 0..359. For example -90 gives 270, and a rounded 360 gives
		// 0.
		return ((winkel % 360) + 360) % 360;
	}

	//Lon/Lat in absolute Pixel der Karte (Y waechst nach unten)
	public void CalcLlToPix(double Lon, double Lat, MapInfo Karte)
	{
		if (Karte.CalcSys.equals("OSM"))
		{
			//Web-Mercator, Welt = 256 * 2^Layer Pixel
			double welt = 256.0 * Math.pow(2, Karte.Layer);
			X = MercatorX(Lon) * welt;
			Y = MercatorY(Lat) * welt;
		}
		else if (Karte.CalcSys.equals("Lok"))
		{
			//Weltkarte: Mercator-Quadrat ueber MaxPixX x MaxPixY, Kacheln wie OSM (Layer/x/y)
			X = MercatorX(Lon) * Karte.MaxPixX;
			// Lok scales X and Y by their own extents, not one common world size.
			Y = MercatorY(Lat) * Karte.MaxPixY;
		}
		else
		{
			//Meter-Gitter: "Swiss" (LV03), sonst "Utm" (Zone 32N); Ursprung oben links
			if (Karte.CalcSys.equals("Swiss"))
				CalcLlToSwiss(Lon, Lat);
			else
				CalcLlToUtm(Lon, Lat);
			// Y is inverted because northing grows upward while pixel Y grows downward. With
			// PixelBreiteMeter 2.5, a point 250 m east of UtmShiftX and 500 m south of UtmShiftY
			// gives pixel (100, 200).
			X = (X - Karte.UtmShiftX) / Karte.PixelBreiteMeter;
			Y = (Karte.UtmShiftY - Y) / Karte.PixelBreiteMeter;
		}
	}

	//Absolute Pixel der Karte in Lon/Lat (Umkehrung von CalcLlToPix)
	public void CalcPixToLl(double Px, double Py, MapInfo Karte)
	{
		if (Karte.CalcSys.equals("OSM"))
		{
			double welt = 256.0 * Math.pow(2, Karte.Layer);
			X = MercatorLon(Px / welt);
			Y = MercatorLat(Py / welt);
		}
		else if (Karte.CalcSys.equals("Lok"))
		{
			X = MercatorLon(Px / Karte.MaxPixX);
			Y = MercatorLat(Py / Karte.MaxPixY);
		}
		else
		{
			// Exact inverse of the metre-grid step in CalcLlToPix.
			Ko meter = new Ko(Karte.UtmShiftX + Px * Karte.PixelBreiteMeter, Karte.UtmShiftY - Py * Karte.PixelBreiteMeter);
			if (Karte.CalcSys.equals("Swiss"))
				CalcSwissToLl(meter);
			else
				CalcUtmToLl(meter);
		}
	}

	private static double MercatorX(double Lon)
	{
		return (Lon + 180.0) / 360.0;
	}
	private static double MercatorY(double Lat)
	{
		double phi = Math.toRadians(Lat);
		// Valid only for |Lat| < 90, since cos(phi) reaches 0 at the poles. The equator gives 0.5.
		return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
	}
	private static double MercatorLon(double x)
	{
		return x * 360.0 - 180.0;
	}
	private static double MercatorLat(double y)
	{
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
	}

	//WGS84 -> Schweizer Landeskoordinaten LV03 (swisstopo Naeherungsformeln): X = E, Y = N
	public void CalcLlToSwiss(double Lon, double Lat)
	{
		// Degrees become arc seconds, shifted by the formula's reference point and scaled by
		// 1/10000, as the approximation expects.
		double phi = (Lat * 3600.0 - 169028.66) / 10000.0;
		double lambda = (Lon * 3600.0 - 26782.5) / 10000.0;
		X = 600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi - 0.36 * lambda * phi * phi - 44.54 * lambda * lambda * lambda;
		Y = 200147.07 + 308807.95 * phi + 3745.25 * lambda * lambda + 76.63 * phi * phi - 194.56 * lambda * lambda * phi + 119.79 * phi * phi * phi;
	}

	//Schweizer Landeskoordinaten LV03 (Swiss.X = E, Swiss.Y = N) -> WGS84 (X = lon, Y = lat)
	public void CalcSwissToLl(Ko Swiss)
	{
		// In the swisstopo formula y is East and x is North, both in units of 1000 km.
		double y = (Swiss.X - 600000.0) / 1000000.0;
		double x = (Swiss.Y - 200000.0) / 1000000.0;
		double lambda = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y;
		double phi = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x - 0.0447 * y * y * x - 0.0140 * x * x * x;
		// lambda and phi are in units of 10000 arc seconds, and 100/36 converts them to degrees.
		X = lambda * 100.0 / 36.0;
		Y = phi * 100.0 / 36.0;
		//Die beiden Naeherungen sind nur auf ~1 m gegenseitig invers: mit drei Korrekturschritten
		//fuehrt CalcLlToSwiss wieder genau auf Swiss zurueck (Pixel -> Lon/Lat -> Pixel ohne Drift)
		Ko vorwaerts = new Ko();
		for (int i = 0; i < 3; i++)
		{
			vorwaerts.CalcLlToSwiss(X, Y);
			// Maps the residual metres back to degrees through the leading linear coefficient of
			// the inverse formula.
			X += (Swiss.X - vorwaerts.X) * 4.728982e-6 * 100.0 / 36.0;
			Y += (Swiss.Y - vorwaerts.Y) * 3.238272e-6 * 100.0 / 36.0;
		}
	}

	//WGS84 -> UTM Zone 32N: X = E, Y = N
	private void CalcLlToUtm(double Lon, double Lat)
	{
		double phi = Math.toRadians(Lat);
		double dLambda = Math.toRadians(Lon) - UtmMittelmeridian;
		double sinPhi = Math.sin(phi);
		// Conformal latitude term of the Krueger series.
		double t = Math.sinh(atanh(sinPhi) - UtmE * atanh(UtmE * sinPhi));
		double xi = Math.atan2(t, Math.cos(dLambda));
		double eta = atanh(Math.sin(dLambda) / Math.sqrt(1.0 + t * t));
		double e = eta;
		double n = xi;
		for (int j = 1; j <= 3; j++)
		{
			e += UtmAlpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			n += UtmAlpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		X = UtmFalseEasting + UtmK0 * UtmGrossA * e;
		// No false northing is added, so results hold for the northern hemisphere only.
		Y = UtmK0 * UtmGrossA * n;
	}

	//UTM Zone 32N (Utm.X = E, Utm.Y = N) -> WGS84 (X = lon, Y = lat)
	private void CalcUtmToLl(Ko Utm)
	{
		double xi = Utm.Y / (UtmK0 * UtmGrossA);
		double eta = (Utm.X - UtmFalseEasting) / (UtmK0 * UtmGrossA);
		double xiS = xi;
		double etaS = eta;
		for (int j = 1; j <= 3; j++)
		{
			xiS -= UtmBeta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			etaS -= UtmBeta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xiS) / Math.cosh(etaS));
		double phi = chi;
		for (int j = 1; j <= 3; j++)
		{
			phi += UtmDelta[j - 1] * Math.sin(2 * j * chi);
		}
		// The longitude is measured from the 9 degree central meridian of zone 32.
		X = Math.toDegrees(UtmMittelmeridian + Math.atan2(Math.sinh(etaS), Math.cos(xiS)));
		Y = Math.toDegrees(phi);
	}

	private static double atanh(double x)
	{
		// Defined only for |x| < 1. At plus or minus 1 the result is infinite.
		return 0.5 * Math.log((1.0 + x) / (1.0 - x));
	}

	//Trackpunkt aus dem Server-Format: 12 Zeichen, 2 x 6 Ziffern Basis 36,
	//round((lon + 180) * 1e6) und round((lat + 90) * 1e6). Z bleibt erhalten.
	public void UncompressKoordinate(String Komprimiert)
	{
		// A null or too-short string leaves X and Y unchanged. Characters after the twelfth are
		// ignored.
		if (Komprimiert == null || Komprimiert.length() < 12)
			return;
		try
		{
			// Six base-36 digits reach 2176782335, which is above 360e6. Lon 8.5 is stored as
			// 188500000.
			long lon = Long.parseLong(Komprimiert.substring(0, 6), 36);
			long lat = Long.parseLong(Komprimiert.substring(6, 12), 36);
			// Both parses run before any assignment, so a bad character leaves X and Y untouched.
			X = lon / 1000000.0 - 180.0;
			Y = lat / 1000000.0 - 90.0;
		}
		catch (NumberFormatException e)
		{
		}
	}
}
