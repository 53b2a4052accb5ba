// Stand-in for the app's tour-data server (www.tourdata-server.example, tiles on ms5.tourdata-server.example),
// for development and tests only. It is not the real server: it holds a handful of tours, POIs, places, partners,
// ad campaigns and accounts in the plain tab-separated files of stubs/server/data/ (described in data/README.txt),
// stores uploads under the store directory, and computes every answer from those files and the request, in the
// record format the app's parsers read (records end with VT \u000B, fields split by TAB, text in ISO-8859-1).
// Images (thumbnails, photos, logos, tiles) are plain generated PNGs of one colour per kind; no map is rendered.
// Licence and billing stay in force: unlock codes are always refused, nothing paid is offered, nothing is booked,
// no map unlock is sent, and accounts with KuId 1..5 are not loaded.
//
// Start:  java stubs/server/TourDataServer.java [port] [dataDir] [storeDir]
//         (defaults 18080, stubs/server/data, target/server-store); the app reaches it through the JVM proxy
//         settings http.proxyHost=127.0.0.1 http.proxyPort=<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class TourDataServer
{
	static final String SERVER = "http://www.tourdata-server.example/";
	static final char VT = '\u000B';

	record Tour(String id, String artNr, String titel, String text, String beschrieb, int hoch, int abstieg, double zeit,
			int hoPu, int schoen, int schwer, int hart, double popularitaet, int fotos, boolean profil, long modify,
			String startMap, String startZoom, String zustandsberichte, List<List<double[]>> segmente, List<String[]> wegpunkte) {}
	record Kat(int nr, String text, int oberNr, String oberText) {}
	record Poi(String id, int katNr, double x, double y, String titel, String beschrieb, int fotos, long lastUpdate,
			String audio, String link) {}
	record Ort(String art, String name, String zusatz, double x, double y) {}
	record Partner(String id, String name, String spruch, double x, double y, double radiusKm, List<String> touren,
			List<String> pois) {}
	record WebLink(String partnerId, String titel, String zusatz, String seite) {}
	record Kampagne(String id, String name, String text, double x, double y, double radiusKm) {}
	record Konto(String name, String passwort, String kuId) {}
	record Antwort(int status, String typ, byte[] daten) {}

	static Path dataDir, storeDir;
	static final Map<String, String[]> tourArten = new LinkedHashMap<>();   // ArtNr -> {Art, Netz}
	static final Map<String, Tour> touren = new LinkedHashMap<>();         // upper-case TrackId
	static final Map<Integer, Kat> kats = new LinkedHashMap<>();
	static final Map<String, Poi> pois = new LinkedHashMap<>();            // upper-case PoiId
	static final Map<String, List<String[]>> multimedia = new HashMap<>();  // upper-case TrackId -> {TrackId, PoiId, AutoplayRange}
	static final List<Ort> orte = new ArrayList<>();
	static final Map<String, Partner> partner = new LinkedHashMap<>();
	static final List<WebLink> webLinks = new ArrayList<>();
	static final List<Kampagne> kampagnen = new ArrayList<>();
	static final List<Konto> konten = new ArrayList<>();
	static final Map<String, String> einstellungen = new HashMap<>();
	static final Map<String, byte[]> bilder = new ConcurrentHashMap<>();
	static final Object storeLock = new Object();

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
		storeDir = Path.of(args.length > 2 ? args[2] : "target/server-store");
		Files.createDirectories(storeDir);
		ladeDaten();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", TourDataServer::bearbeite);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("TourDataServer (stand-in) on 127.0.0.1:" + port + ", data " + dataDir.toAbsolutePath() + ", store "
				+ storeDir.toAbsolutePath() + ": " + touren.size() + " tours, " + pois.size() + " POIs, " + orte.size()
				+ " places, " + partner.size() + " partners, " + kampagnen.size() + " campaigns, " + konten.size() + " accounts");
	}

	// ------------------------------------------------------------------------------------------------ data files

	static List<String[]> zeilen(String datei) throws IOException
	{
		List<String[]> liste = new ArrayList<>();
		for (String z : Files.readAllLines(dataDir.resolve(datei), StandardCharsets.UTF_8))
		{
			if (z.isBlank() || z.startsWith("#")) continue;
			String[] f = z.split("\t", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim().replace("\\n", "\n");
			liste.add(f);
		}
		return liste;
	}

	static void ladeDaten() throws IOException
	{
		for (String[] f : zeilen("settings.txt")) einstellungen.put(f[0], f[1]);
		for (String[] f : zeilen("tourarten.txt")) tourArten.put(f[0], new String[] {f[1], f[2]});
		Map<String, List<List<double[]>>> tracks = new HashMap<>();
		for (String[] f : zeilen("tracks.txt"))
		{
			List<double[]> punkte = new ArrayList<>();
			for (String p : f[1].trim().split("\\s+"))
			{
				String[] xy = p.split(",");
				punkte.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
			}
			tracks.computeIfAbsent(f[0].toUpperCase(), k -> new ArrayList<>()).add(punkte);
		}
		Map<String, List<String[]>> wegpunkte = new HashMap<>();
		for (String[] f : zeilen("waypoints.txt"))
			wegpunkte.computeIfAbsent(f[0].toUpperCase(), k -> new ArrayList<>()).add(new String[] {f[1], f[2], f[3], f[4]});
		for (String[] f : zeilen("tours.txt"))
		{
			String id = f[0].toUpperCase();
			touren.put(id, new Tour(id, f[1], f[2], f[3], f[4], zahl(f[5]), zahl(f[6]), dbl(f[7], 0), zahl(f[8]), zahl(f[9]),
					zahl(f[10]), zahl(f[11]), dbl(f[12], 0), zahl(f[13]), f[14].equals("1"), lang(f[15]), f[16], f[17], f.length > 18 ? f[18] : "",
					tracks.getOrDefault(id, List.of()), wegpunkte.getOrDefault(id, List.of())));
		}
		for (String[] f : zeilen("kats.txt")) kats.put(zahl(f[0]), new Kat(zahl(f[0]), f[1], zahl(f[2]), f[3]));
		for (String[] f : zeilen("pois.txt"))
			pois.put(f[0].toUpperCase(), new Poi(f[0].toUpperCase(), zahl(f[1]), dbl(f[2], 0), dbl(f[3], 0), f[4], f[5],
					zahl(f[6]), lang(f[7]), f[8], f[9]));
		for (String[] f : zeilen("multimedia.txt")) multimedia.computeIfAbsent(f[0].toUpperCase(), k -> new ArrayList<>()).add(f);
		for (String[] f : zeilen("places.txt")) orte.add(new Ort(f[0], f[1], f[2], dbl(f[3], 0), dbl(f[4], 0)));
		for (String[] f : zeilen("partners.txt"))
			partner.put(f[0], new Partner(f[0], f[1], f[2], dbl(f[3], 0), dbl(f[4], 0), dbl(f[5], 0), liste(f[6]), liste(f[7])));
		for (String[] f : zeilen("partner_web.txt")) webLinks.add(new WebLink(f[0], f[1], f[2], f[3]));
		for (String[] f : zeilen("ads.txt")) kampagnen.add(new Kampagne(f[0], f[1], f[2], dbl(f[3], 0), dbl(f[4], 0), dbl(f[5], 0)));
		for (String[] f : zeilen("accounts.txt"))
		{
			int kuId = zahl(f[2]);
			if (kuId >= 1 && kuId <= 5 || !f[2].matches("[0-9]+")) log("account " + f[0] + " skipped: KuId " + f[2] + " not allowed");
			else konten.add(new Konto(f[0], f[1], f[2]));
		}
	}

	static List<String> liste(String s)
	{
		List<String> l = new ArrayList<>();
		for (String t : s.split(",")) if (!t.isBlank()) l.add(t.trim().toUpperCase());
		return l;
	}

	// ------------------------------------------------------------------------------------------------ HTTP

	static void bearbeite(HttpExchange ex)
	{
		Antwort a;
		URI uri = ex.getRequestURI();
		String pfad = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/+", "");
		try
		{
			Map<String, String> p = new HashMap<>(), roh = new HashMap<>();
			leseParameter(uri.getRawQuery(), p, roh);
			if (ex.getRequestMethod().equals("POST"))
			{
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				leseParameter(body, p, roh);
			}
			if (pfad.equalsIgnoreCase("MobileApi01.aspx")) a = api(p, roh);
			else a = datei(URLDecoder.decode(pfad, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			a = new Antwort(500, "text/plain", "error".getBytes());
		}
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String q = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		log(ex.getRequestMethod() + " " + host + "/" + pfad + (q.length() > 160 ? q.substring(0, 160) + "..." : q) + " -> " + a.status());
		try
		{
			ex.getResponseHeaders().set("Content-Type", a.typ());
			ex.sendResponseHeaders(a.status(), a.daten().length == 0 ? -1 : a.daten().length);
			try (OutputStream os = ex.getResponseBody()) { os.write(a.daten()); }
		}
		catch (IOException e)
		{
			log("write failed: " + e);
		}
		ex.close();
	}

	static void leseParameter(String s, Map<String, String> p, Map<String, String> roh)
	{
		if (s == null) return;
		for (String teil : s.split("&"))
		{
			int i = teil.indexOf('=');
			if (i <= 0) continue;
			String k = teil.substring(0, i), v = teil.substring(i + 1);
			roh.put(k, v);
			p.put(k, dekodiere(v));
		}
	}

	static String dekodiere(String v)
	{
		try { return URLDecoder.decode(v, StandardCharsets.UTF_8); }
		catch (IllegalArgumentException e) { return v; }
	}

	static Antwort text(String s)
	{
		return new Antwort(200, "text/plain; charset=ISO-8859-1", s.getBytes(StandardCharsets.ISO_8859_1));
	}

	static final Antwort NICHT_DA = new Antwort(404, "text/plain", "not found".getBytes());

	// One record: fields joined by TAB, ended by VT; TAB, VT and CR inside values become blanks.
	static void satz(StringBuilder sb, Object... felder)
	{
		for (int i = 0; i < felder.length; i++)
		{
			if (i > 0) sb.append('\t');
			sb.append(String.valueOf(felder[i]).replace('\t', ' ').replace(VT, ' ').replace("\r", ""));
		}
		sb.append(VT);
	}

	// ------------------------------------------------------------------------------------------------ API

	static Antwort api(Map<String, String> p, Map<String, String> roh) throws Exception
	{
		String cmd = p.getOrDefault("cmd", "");
		double x = dbl(p.get("XKo"), 9.654235), y = dbl(p.get("YKo"), 47.426807);
		StringBuilder sb = new StringBuilder();
		switch (cmd)
		{
			case "GetNothing": return text("OK");
			case "GetGeneralInfos": return generalInfos(p, x, y);
			case "CheckLogin":
			{
				String name = p.getOrDefault("Benutzername", "");
				for (Konto k : konten)
					if (k.name().equalsIgnoreCase(name) && sha256(name + ":" + k.passwort()).equalsIgnoreCase(p.getOrDefault("KuPW", "")))
					{
						satz(sb, "KUID", k.kuId());
						return text(sb.toString());
					}
				return text("NEF");
			}
			case "GetTourenAmPunkt":
			{
				double radius = radius(p);
				for (Tour t : nachDistanz(touren.values(), t -> distanz(t, x, y), radius, t -> art(t.artNr())))
					satz(sb, art(t.artNr()), (int) distanz(t, x, y), t.id(), t.titel(), t.text(), t.fotos() > 0 ? "1" : "0",
							t.artNr(), f1(laenge(t.segmente())), t.hoch(), f2(t.zeit()), t.hoPu(), t.abstieg(), t.schoen(),
							f1(t.popularitaet()), t.schwer(), t.hart());
				return text(sb.toString());
			}
			case "GetPoisHeaderAmPunkt":
			{
				List<Poi> gefunden = nachDistanz(pois.values(), o -> distanz(o.x(), o.y(), x, y), radius(p), o -> String.format("%09d", o.katNr()));
				if (gefunden.isEmpty()) return text("");
				katsSatz(sb);
				for (Poi o : gefunden) satz(sb, f6(o.x()), f6(o.y()), o.katNr(), "", "", "", o.id(), o.titel(), o.fotos() > 0 ? "1" : "0");
				return text(sb.toString());
			}
			case "GetSuchenOrte": return suchen(p, x, y);
			case "GetPartnerContent":
			{
				Partner pa = partner.get(p.getOrDefault("Partner", ""));
				if (pa == null) return text("");
				katsSatz(sb);
				for (String id : pa.touren())
				{
					Tour t = touren.get(id);
					if (t != null) satz(sb, "TOUR", art(t.artNr()), "", t.id(), t.titel(), t.text(), t.fotos() > 0 ? "1" : "0", t.artNr());
				}
				for (String id : pa.pois())
				{
					Poi o = pois.get(id);
					if (o != null) satz(sb, "POI", f6(o.x()), f6(o.y()), o.katNr(), "", "", "", o.id(), o.titel(), o.fotos() > 0 ? "1" : "0");
				}
				for (WebLink w : webLinks)
					if (w.partnerId().equals(pa.id())) satz(sb, "WEB", w.titel(), w.zusatz(), SERVER + "Partner/" + pa.id() + "/" + w.seite());
				return text(sb.toString());
			}
			case "LoadTourFromServer":
			{
				Tour t = touren.get(p.getOrDefault("TrackId", "").toUpperCase());
				if (t == null) return NICHT_DA;   // the app's fail branch ends the run cleanly (message 48)
				satz(sb, "HEAD", t.titel(), t.beschrieb(), t.zustandsberichte(), "", 0, t.artNr(), art(t.artNr()));
				satz(sb, "PROPS", 1, t.schoen(), t.schwer(), t.hart(), f1(laenge(t.segmente())), t.hoch(), t.abstieg(), f2(t.zeit()),
						t.hoPu(), 0, 0, f1(t.popularitaet()), 0, t.modify());
				List<String> urls = new ArrayList<>(), legenden = new ArrayList<>();
				for (int n = 1; n <= Math.min(t.fotos(), 9); n++)
				{
					urls.add(SERVER + "Fotos/Touren/" + t.id() + "_" + n + ".png");
					legenden.add(t.titel() + " (" + n + ")");
				}
				satz(sb, "MEDIEN", t.fotos() > 0 ? "1" : "0", t.profil() ? "1" : "0", String.join("@", urls), String.join("@", legenden));
				satz(sb, "STARTMAP", t.startMap(), t.startZoom());
				trkSaetze(sb, t.segmente(), "0");
				List<String> wpt = new ArrayList<>(List.of("WPT"));
				for (String[] w : t.wegpunkte()) wpt.add(w[0] + "@" + w[1] + "@" + w[2].replace("@", "") + "@" + w[3]);
				if (wpt.size() > 1) satz(sb, wpt.toArray());
				for (String[] m : multimedia.getOrDefault(t.id(), List.of()))   // a multimedia tour: its POIs pop up within their range
				{
					Poi o = pois.get(m[1].toUpperCase());
					if (o == null) continue;
					Kat kat = kats.getOrDefault(o.katNr(), new Kat(o.katNr(), "", 0, ""));
					List<String> fotos = new ArrayList<>(), texte = new ArrayList<>();
					for (int n = 1; n <= Math.min(o.fotos(), 9); n++)
					{
						fotos.add(SERVER + "Fotos/Pois/" + o.id() + "_" + n + ".png");
						texte.add(o.titel() + " (" + n + ")");
					}
					satz(sb, "MMPOI", o.id(), f6(o.x()), f6(o.y()), o.titel(), o.beschrieb(), o.katNr(), kat.text(), kat.oberNr(), kat.oberText(),
							String.join("@", fotos), String.join("@", texte), o.audio().isEmpty() ? "" : SERVER + "Audio/" + o.audio(), 0, o.link(), zahl(m[2]));
				}
				return text(sb.toString());
			}
			case "LoadNetzwerkFromServer":
			{
				String netz = p.getOrDefault("Art", "X02");
				satz(sb, "HEAD", art(netz), "Wege im Umkreis von 15 km um " + f6(x) + "/" + f6(y), "", netz, art(netz));
				for (Tour t : nachDistanz(touren.values(), t -> distanz(t, x, y), 15000, t -> ""))
					if (netz.equals(tourArten.getOrDefault(t.artNr(), new String[] {"", ""})[1])) trkSaetze(sb, t.segmente(), "A");
				return text(sb.toString());
			}
			case "NetworkSucheWegXxx": return routing(p);
			case "GetTourVorschaukarte":
				return touren.containsKey(p.getOrDefault("TrackId", "").toUpperCase()) ? bild("vorschau", 400, 400, 0xE9E4C9) : NICHT_DA;

			case "LoadPrivateTourFromServer":
			{
				Konto k = konto(p, true);
				Properties t = k == null ? null : lade(k, "touren", p.getOrDefault("TrackId", ""));
				if (t == null) return text("NEF");
				satz(sb, "HEAD", t.getProperty("PrTitel", ""), t.getProperty("PrRoute", ""), t.getProperty("PrOrdner", ""),
						t.getProperty("PrModify", "0"), t.getProperty("PrArt", "2"), art(t.getProperty("PrArt", "2")));
				satz(sb, "PROPS", t.getProperty("PrStatus", "1"), 0, 0, 0, t.getProperty("PrLang", "0"), t.getProperty("PrHoch", "0"),
						t.getProperty("PrAbstieg", "0"), t.getProperty("PrZeit", "0"), t.getProperty("PrHoPu", "0"), 0, 0, 0, 0,
						t.getProperty("PrModify", "0"));
				trkSaetze(sb, trackDaten(t.getProperty("TrackData", "")), "0");
				List<String> wpt = new ArrayList<>(List.of("WPT"));
				for (String w : t.getProperty("WaypointData", "").split("@"))
				{
					String[] f = w.split("\\|", 3);
					if (f.length == 3) wpt.add(f[0] + "@" + f[1] + "@" + f[2] + "@0");
				}
				if (wpt.size() > 1) satz(sb, wpt.toArray());
				return text(sb.toString());
			}
			case "SendPrivateTourToServer":
			{
				Konto k = konto(p, true);
				if (k == null) return text("NEF");
				String id = tourId(p.getOrDefault("TrackId", ""), k);
				Properties t = new Properties();
				for (String f : List.of("PrTitel", "PrRoute", "PrOrdner", "PrStatus", "PrArt", "PrLang", "PrZeit", "PrHoch",
						"PrAbstieg", "PrHoPu", "PrModify", "TrackData", "WaypointData"))
					t.setProperty(f, p.getOrDefault(f, ""));
				// length and climb from the points when they carry them, else as the phone sent them
				List<List<double[]>> seg = trackDaten(t.getProperty("TrackData"));
				if (seg.stream().mapToInt(List::size).sum() > 1) t.setProperty("PrLang", f2(laenge(seg)));
				double hoch = 0, abstieg = 0;
				boolean hoehen = false;
				for (List<double[]> s : seg)
					for (int i = 1; i < s.size(); i++)
					{
						double d = s.get(i)[2] - s.get(i - 1)[2];
						hoehen |= s.get(i)[2] != 0;
						if (d > 0) hoch += d; else abstieg -= d;
					}
				if (hoehen)
				{
					t.setProperty("PrHoch", String.valueOf(Math.round(hoch)));
					t.setProperty("PrAbstieg", String.valueOf(Math.round(abstieg)));
				}
				speichere(k, "touren", id, t);
				return text(String.join("@", id, t.getProperty("PrHoch"), t.getProperty("PrAbstieg"), t.getProperty("PrHoPu"),
						t.getProperty("PrZeit"), t.getProperty("PrLang"), "0", "0", "0", "0", "0"));
			}
			case "LoadPoiFromServer":
			{
				Poi o = pois.get(p.getOrDefault("PoiId", "").toUpperCase());
				if (o == null) return text("NEF");   // 200 without records: the app's fail branch never fires for this key
				Kat kat = kats.getOrDefault(o.katNr(), new Kat(o.katNr(), "", 0, ""));
				satz(sb, "HEAD", o.titel(), o.beschrieb(), o.katNr(), kat.text(), kat.oberNr(), kat.oberText(), o.lastUpdate(), 0);
				satz(sb, "KOO", f6(o.x()), f6(o.y()));
				for (int n = 1; n <= o.fotos(); n++) satz(sb, "FOTO", SERVER + "Fotos/Pois/" + o.id() + "_" + n + ".png", "");
				if (!o.audio().isEmpty()) satz(sb, "TON", SERVER + "Audio/" + o.audio(), 0);
				if (!o.link().isEmpty()) satz(sb, "JUMP", o.link());
				return text(sb.toString());
			}
			case "LoadPrivatePoiFromServer":
			{
				Konto k = konto(p, true);
				Properties o = k == null ? null : lade(k, "pois", p.getOrDefault("PoiId", ""));
				if (o == null) return text("NEF");
				int katNr = zahl(o.getProperty("Art", "0"));
				satz(sb, "HEAD", o.getProperty("Titel", ""), o.getProperty("Text", ""), katNr,
						kats.containsKey(katNr) ? kats.get(katNr).text() : "", o.getProperty("LastUpdate", "0"),
						o.getProperty("Status", "1"), o.getProperty("Ordner", ""));
				satz(sb, "KOO", f6(dbl(o.getProperty("KoX"), 0)), f6(dbl(o.getProperty("KoY"), 0)));
				return text(sb.toString());
			}
			case "SendPrivatePoiToServer":
			{
				Konto k = konto(p, true);
				if (k == null) return text("NEF");
				String id = sichereId(p.getOrDefault("PoiId", ""));
				Properties o = new Properties();
				for (String f : List.of("Titel", "Text", "Ordner", "Status", "Art", "KoX", "KoY", "LastUpdate"))
					o.setProperty(f, p.getOrDefault(f, ""));
				speichere(k, "pois", id, o);
				return text(id);   // the bare PoiId, nothing else
			}
			case "SynchGetTourenToDoListe": return synch(p, roh, "touren", "PriTrack", 2, 5);
			case "SynchGetPoisToDoListe": return synch(p, roh, "pois", "PriPoi", 2, 3);

			// licence and billing: always refused, nothing paid, nothing booked
			case "GetProdukteGuthaben":
				if (konto(p, true) == null) return text("NEF");
				satz(sb, "GUTHABEN", 0);   // a record, but no FRE product
				return text(sb.toString());
			case "CheckFreischaltcode":
			case "CheckSmartcode":
				return text("0");   // "code not found"
			case "MapLogUpdate":
				satz(sb, "STATU", "NIO");
				return text(sb.toString());
			default:
				return NICHT_DA;
		}
	}

	static Antwort generalInfos(Map<String, String> p, double x, double y) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		satz(sb, "REL", einstellungen.getOrDefault("REL", "1.00"));
		satz(sb, "OVERLAY_LASTUPDATE", einstellungen.getOrDefault("OVERLAY_LASTUPDATE", "101@".repeat(18)));
		Partner pa = null;
		if ("1".equals(p.get("PartnerWahlAutomatisch")))
		{
			double best = Double.MAX_VALUE;
			for (Partner k : partner.values())
			{
				double d = distanz(k.x(), k.y(), x, y);
				if (d <= k.radiusKm() * 1000 && d < best) { best = d; pa = k; }
			}
		}
		else pa = partner.get(p.getOrDefault("Partner", ""));
		if (pa == null) satz(sb, "PAR", "");
		else
		{
			satz(sb, "PAR", pa.id());
			satz(sb, "SPRUCH", pa.spruch());
			satz(sb, "LOGO", SERVER + "Werbung/Partner/" + pa.id() + ".png");
			List<Object> sel = new ArrayList<>(List.of("SELECTED_TOUREN", pa.name()));
			sel.addAll(pa.touren());
			satz(sb, sel.toArray());
			satz(sb, "SELECTED_POIS", String.join(",", pa.pois()));
		}
		List<Object> ads = new ArrayList<>(List.of("AdSense"));
		for (Kampagne k : kampagnen)
			if (k.radiusKm() <= 0 || distanz(k.x(), k.y(), x, y) <= k.radiusKm() * 1000)
				ads.add(k.id() + ";" + k.name().replace(";", ",") + ";" + SERVER + "Werbung/" + k.id() + ".html;" + k.text().replace(";", ","));
		if (ads.size() == 1) ads.add("");
		satz(sb, ads.toArray());
		satz(sb, "OPENSTREETMAPTILESERVER", einstellungen.getOrDefault("OPENSTREETMAPTILESERVER", ""), "");
		satz(sb, "OPENTOPOMAPTILESERVER", einstellungen.getOrDefault("OPENTOPOMAPTILESERVER", ""), "");
		if (einstellungen.containsKey("MITTEILUNG")) satz(sb, "MITTEILUNG", einstellungen.get("MITTEILUNG"));
		if (!p.getOrDefault("gANullFix", "").isEmpty()) satz(sb, "GA_NULL_FIX", "1");
		String statistik = p.getOrDefault("AdSense", "");
		if (!statistik.isEmpty())
			synchronized (storeLock)
			{
				Files.writeString(storeDir.resolve("adsense-statistik.txt"), LocalDateTime.now() + "\t" + p.getOrDefault("Imei", "")
						+ "\t" + statistik + "\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			}
		return text(sb.toString());
	}

	static Antwort suchen(Map<String, String> p, double x, double y)
	{
		String[] woerter = normal(p.getOrDefault("SearchTxt", "").replace("%20", " ")).trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		if ("1".equals(p.get("Touren")))
			for (Tour t : nachDistanz(touren.values(), t -> distanz(t, x, y), Double.MAX_VALUE, t -> ""))
				if (passt(woerter, t.titel(), t.text(), t.beschrieb()))
					satz(sb, "Touren", (int) distanz(t, x, y), t.id(), t.titel(), t.text(), t.fotos() > 0 ? "1" : "0");
		if ("1".equals(p.get("Pois")))
			for (Poi o : nachDistanz(pois.values(), o -> distanz(o.x(), o.y(), x, y), Double.MAX_VALUE, o -> ""))
			{
				String kat = kats.containsKey(o.katNr()) ? kats.get(o.katNr()).text() : "";
				if (passt(woerter, o.titel(), o.beschrieb(), kat))
					satz(sb, "Points of Interest", (int) distanz(o.x(), o.y(), x, y), o.id(), o.titel(), kat, o.fotos() > 0 ? "1" : "0");
			}
		for (String art : List.of("Geo", "Adr"))
			if ("1".equals(p.get(art)))
				for (Ort o : nachDistanz(orte, o -> distanz(o.x(), o.y(), x, y), Double.MAX_VALUE, o -> ""))
					if (o.art().equals(art) && passt(woerter, o.name(), o.zusatz()))
						satz(sb, art.equals("Geo") ? "Berge und Orte" : "Adressen", (int) distanz(o.x(), o.y(), x, y),
								f6(o.x()) + "/" + f6(o.y()), o.name(), o.zusatz(), "0");
		return text(sb.toString());
	}

	static boolean passt(String[] woerter, String... texte)
	{
		String alles = normal(String.join(" ", texte));
		for (String w : woerter) if (!w.isEmpty() && !alles.contains(w)) return false;
		return woerter.length > 0 && !woerter[0].isEmpty();
	}

	static String normal(String s)
	{
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	// No path network here: the route is the straight line, split into points about 100 m apart.
	static Antwort routing(Map<String, String> p)
	{
		double sx = dbl(p.get("StartX"), 0), sy = dbl(p.get("StartY"), 0), zx = dbl(p.get("ZielX"), 0), zy = dbl(p.get("ZielY"), 0);
		String netz = p.getOrDefault("RoutingNetz", "X02");
		double km = distanz(sx, sy, zx, zy) / 1000;
		double kmh = netz.equals("X01") ? 15 : netz.equals("X99") ? 50 : 4;
		int n = Math.max(2, Math.min(200, (int) (km * 10) + 1));
		List<double[]> punkte = new ArrayList<>();
		for (int i = 0; i <= n; i++) punkte.add(new double[] {sx + (zx - sx) * i / n, sy + (zy - sy) * i / n});
		StringBuilder sb = new StringBuilder();
		satz(sb, "HEAD", "aaaaa - bbbbb", "Route im " + art(netz) + ", " + f1(km) + " km (Luftlinie, ohne Wegnetz berechnet)", "",
				f1(km) + " km", f2(km), f2(km / kmh), 0, 0, 0);
		trkSaetze(sb, List.of(punkte), "0");
		return text(sb.toString());
	}

	// Sync: what the phone lists (Liste, raw "Kind|id|modify|...@" entries, parts URL-encoded) against the store.
	static Antwort synch(Map<String, String> p, Map<String, String> roh, String art, String kind, int modifyFeld, int statusFeld)
	{
		Konto k = konto(p, false);
		if (k == null) return text("NEF");
		Map<String, Properties> store = alle(k, art);
		String modifyName = art.equals("touren") ? "PrModify" : "LastUpdate", statusName = art.equals("touren") ? "PrStatus" : "Status";
		Set<String> gesehen = new HashSet<>();
		StringBuilder sb = new StringBuilder();
		for (String eintrag : roh.getOrDefault("Liste", "").split("@"))
		{
			String[] f = eintrag.split("\\|");
			if (f.length <= statusFeld || !f[0].equals(kind)) continue;
			String phoneId = dekodiere(f[1]);
			String id = art.equals("touren") ? tourId(phoneId, k) : sichereId(phoneId);
			gesehen.add(id.toUpperCase());
			Properties s = store.get(id.toUpperCase());
			long phone = lang(f[modifyFeld]), server = s == null ? -1 : lang(s.getProperty(modifyName, "0"));
			if (phone > server) satz(sb, kind, phoneId, 0, 1, 0);   // upload
			else if (phone < server)
			{
				if (s.getProperty(statusName, "1").equals("0")) satz(sb, kind, phoneId, 0, 0, 1);   // hidden on the server: delete
				else satz(sb, kind, s.getProperty("Id"), 1, 0, 0);   // download
			}
		}
		for (Properties s : store.values())
			if (!gesehen.contains(s.getProperty("Id").toUpperCase()) && !s.getProperty(statusName, "1").equals("0"))
				satz(sb, kind, s.getProperty("Id"), 1, 0, 0);
		return text(sb.toString());
	}

	// ------------------------------------------------------------------------------------------------ accounts, store

	// KuId and KuPW = lower-case hex SHA-256 of kuId + ":" + password; the sync lists carry no KuPW (only checked if sent)
	static Konto konto(Map<String, String> p, boolean pwNoetig)
	{
		String kuId = p.getOrDefault("KuId", ""), kuPw = p.get("KuPW");
		for (Konto k : konten)
			if (k.kuId().equals(kuId))
				return (kuPw == null && !pwNoetig) || (kuPw != null && sha256(k.kuId() + ":" + k.passwort()).equalsIgnoreCase(kuPw)) ? k : null;
		return null;
	}

	static String sha256(String s)
	{
		try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	static String sichereId(String id)
	{
		String s = id.replaceAll("[^A-Za-z0-9_-]", "_");
		return s.isEmpty() ? "Id" : s;
	}

	// private tour ids must contain "-" (the app picks the private loader by it)
	static String tourId(String id, Konto k)
	{
		String s = sichereId(id);
		return s.contains("-") ? s : s + "-" + k.kuId();
	}

	static Properties lade(Konto k, String art, String id)
	{
		return alle(k, art).get(sichereId(id).toUpperCase());
	}

	static Map<String, Properties> alle(Konto k, String art)
	{
		Map<String, Properties> m = new LinkedHashMap<>();
		synchronized (storeLock)
		{
			try (var dateien = Files.list(storeDir.resolve(k.kuId()).resolve(art)))
			{
				for (Path d : dateien.sorted().toList())
				{
					Properties pr = new Properties();
					try (Reader r = Files.newBufferedReader(d, StandardCharsets.UTF_8)) { pr.load(r); }
					m.put(pr.getProperty("Id").toUpperCase(), pr);
				}
			}
			catch (IOException e) { /* nothing stored yet */ }
		}
		return m;
	}

	static void speichere(Konto k, String art, String id, Properties pr) throws IOException
	{
		pr.setProperty("Id", id);
		synchronized (storeLock)
		{
			Path dir = Files.createDirectories(storeDir.resolve(k.kuId()).resolve(art));
			try (Writer w = Files.newBufferedWriter(dir.resolve(id.toUpperCase() + ".properties"), StandardCharsets.UTF_8))
			{
				pr.store(w, "uploaded " + art + " of KuId " + k.kuId());
			}
		}
	}

	// TrackData "X,Y,Z,Hohe,Zeit;..." -> one segment per Z, points {lon, lat, altitude}
	static List<List<double[]>> trackDaten(String s)
	{
		Map<String, List<double[]>> seg = new LinkedHashMap<>();
		for (String pt : s.split(";"))
		{
			String[] f = pt.split(",");
			if (f.length < 2) continue;
			seg.computeIfAbsent(f.length > 2 ? f[2] : "0", z -> new ArrayList<>())
					.add(new double[] {dbl(f[0], 0), dbl(f[1], 0), f.length > 3 ? dbl(f[3], 0) : 0});
		}
		return new ArrayList<>(seg.values());
	}

	// ------------------------------------------------------------------------------------------------ files and images

	static Antwort datei(String pfad) throws IOException
	{
		String name = pfad.substring(pfad.lastIndexOf('/') + 1);
		String basis = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		String id = basis.contains("_") ? basis.substring(0, basis.lastIndexOf('_')).toUpperCase() : basis.toUpperCase();
		int nr = basis.contains("_") ? zahl(basis.substring(basis.lastIndexOf('_') + 1)) : 0;
		if (name.toLowerCase().endsWith(".mp3"))
		{
			Path f = dataDir.resolve("audio").resolve(name);
			return Files.isRegularFile(f) ? new Antwort(200, "audio/mpeg", Files.readAllBytes(f)) : NICHT_DA;
		}
		if (pfad.startsWith("Fotos/ThumbNails/"))
			return touren.containsKey(id) && touren.get(id).fotos() > 0 ? bild("tourthumb", 80, 80, 0x4C9A2A) : NICHT_DA;
		if (pfad.startsWith("Fotos/PoiThumbs/"))
			return pois.containsKey(id) && pois.get(id).fotos() > 0 ? bild("poithumb", 80, 80, 0xE08A1E) : NICHT_DA;
		if (pfad.startsWith("Fotos/Touren/"))
			return touren.containsKey(id) && nr >= 1 && nr <= touren.get(id).fotos() ? bild("tourfoto", 640, 480, 0x6FA8DC) : NICHT_DA;
		if (pfad.startsWith("Fotos/Pois/"))
			return pois.containsKey(id) && nr >= 1 && nr <= pois.get(id).fotos() ? bild("poifoto", 640, 480, 0x9FC5E8) : NICHT_DA;
		if (pfad.startsWith("Profile/") && basis.endsWith("Profile"))
		{
			Tour t = touren.get(basis.substring(0, basis.length() - "Profile".length()).toUpperCase());
			return t != null && t.profil() ? bild("profil", 600, 200, 0xD9D9D9) : NICHT_DA;
		}
		if (pfad.startsWith("Werbung/Partner/")) return partner.containsKey(basis) ? bild("partnerlogo", 120, 60, 0xC0392B) : NICHT_DA;
		if (pfad.startsWith("Werbung/AdSense/"))
			return kampagnen.stream().anyMatch(k -> k.id().equals(basis)) ? bild("adsense", 200, 60, 0x8E44AD) : NICHT_DA;
		if (pfad.startsWith("Werbung/") && name.endsWith(".html"))
			for (Kampagne k : kampagnen) if (k.id().equals(basis)) return seite(k.name(), k.text());
		if (pfad.startsWith("Partner/") && name.endsWith(".html"))
			for (WebLink w : webLinks) if (pfad.equals("Partner/" + w.partnerId() + "/" + w.seite())) return seite(w.titel(), w.zusatz());
		if (pfad.startsWith("Produkte/Maps/")) return bild("produktlogo", 120, 60, 0x7F8C8D);
		if (name.matches(".*\\.(png|jpg|jpeg)"))   // map and overlay tiles, on ms5. or www.
		{
			if (pfad.startsWith("Over/")) return bild("overlay", 200, 200, 0x80C0392B);   // half see-through, so the layer shows
			if (pfad.startsWith("osm/")) return bild("osm", 256, 256, 0xF2EFE9);
			if (pfad.startsWith("otm/")) return bild("otm", 256, 256, 0xE3EBCF);
			if (pfad.startsWith("Maps/")) return bild("maps", 200, 200, 0xF4F1DC);
			if (pfad.startsWith("Mapd/"))
			{
				int g = pfad.startsWith("Mapd/K2000") ? 500 : pfad.startsWith("Mapd/K0500") ? 320
						: pfad.startsWith("Mapd/AT050") ? 200 : pfad.startsWith("Mapd/HW30M") ? 203 : 400;
				return bild("mapd" + g, g, g, 0xE8F0D8);
			}
			if (pfad.startsWith("Maph/")) return bild("maph", 256, 256, 0xDDE8F0);
		}
		return NICHT_DA;
	}

	// A PNG of one colour (farbe -1 = fully transparent; a colour with an alpha byte is see-through), made once per kind.
	static Antwort bild(String art, int b, int h, int farbe)
	{
		byte[] daten = bilder.computeIfAbsent(art, k -> {
			BufferedImage img = new BufferedImage(b, h, BufferedImage.TYPE_INT_ARGB);
			if (farbe != -1)
			{
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(farbe, (farbe >>> 24) != 0));
				g.fillRect(0, 0, b, h);
				g.dispose();
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try { ImageIO.write(img, "png", os); }
			catch (IOException e) { throw new IllegalStateException(e); }
			return os.toByteArray();
		});
		return new Antwort(200, "image/png", daten);
	}

	static Antwort seite(String titel, String text)
	{
		String html = "<html><head><meta charset=\"utf-8\"><title>" + titel + "</title></head><body><h1>" + titel + "</h1><p>"
				+ text + "</p></body></html>";
		return new Antwort(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------------------------------------ helpers

	// Track point: 12 characters, two zero-padded 6-digit base-36 groups of round((lon+180)*1e6) and round((lat+90)*1e6).
	static String punkt(double lon, double lat)
	{
		return b36(Math.round((lon + 180) * 1e6)) + b36(Math.round((lat + 90) * 1e6));
	}

	static String b36(long v)
	{
		String s = Long.toString(v, 36);
		return "0".repeat(Math.max(0, 6 - s.length())) + s;
	}

	static void trkSaetze(StringBuilder sb, List<List<double[]>> segmente, String label)
	{
		for (List<double[]> s : segmente)
		{
			if (s.isEmpty()) continue;
			List<Object> f = new ArrayList<>(List.of("TRK", label));
			for (double[] pt : s) f.add(punkt(pt[0], pt[1]));
			satz(sb, f.toArray());
		}
	}

	static void katsSatz(StringBuilder sb)
	{
		List<Object> f = new ArrayList<>(List.of("KATS"));
		for (Kat k : kats.values()) f.add(k.nr() + "@" + k.text() + "@" + k.oberNr() + "@" + k.oberText());
		satz(sb, f.toArray());
	}

	static String art(String artNr)
	{
		return tourArten.getOrDefault(artNr, new String[] {"Touren", ""})[0];
	}

	static double radius(Map<String, String> p)
	{
		double r = dbl(p.get("Radius"), 0);
		return r > 0 ? r : 30000;
	}

	// Items within radius metres, sorted by group key, then by distance.
	static <T> List<T> nachDistanz(Collection<T> alle, java.util.function.ToDoubleFunction<T> dist, double radius,
			java.util.function.Function<T, String> gruppe)
	{
		List<T> l = new ArrayList<>();
		for (T t : alle) if (dist.applyAsDouble(t) <= radius) l.add(t);
		l.sort(Comparator.comparing(gruppe).thenComparingDouble(dist));
		return l;
	}

	static double distanz(Tour t, double x, double y)
	{
		double d = Double.MAX_VALUE;
		for (List<double[]> s : t.segmente()) for (double[] pt : s) d = Math.min(d, distanz(pt[0], pt[1], x, y));
		return d;
	}

	static double distanz(double x1, double y1, double x2, double y2)
	{
		double r = 6371000, f1 = Math.toRadians(y1), f2 = Math.toRadians(y2);
		double a = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	static double laenge(List<List<double[]>> segmente)
	{
		double m = 0;
		for (List<double[]> s : segmente) for (int i = 1; i < s.size(); i++) m += distanz(s.get(i - 1)[0], s.get(i - 1)[1], s.get(i)[0], s.get(i)[1]);
		return m / 1000;
	}

	static String f1(double d) { return String.format(Locale.ROOT, "%.1f", d); }
	static String f2(double d) { return String.format(Locale.ROOT, "%.2f", d); }
	static String f6(double d) { return String.format(Locale.ROOT, "%.6f", d); }

	static double dbl(String s, double def)
	{
		try { return s == null || s.isBlank() ? def : Double.parseDouble(s.trim()); }
		catch (NumberFormatException e) { return def; }
	}

	static int zahl(String s) { return (int) dbl(s, 0); }
	static long lang(String s) { return (long) dbl(s, 0); }

	static void log(String s) { System.out.println(LocalDateTime.now().withNano(0) + " " + s); }
}
